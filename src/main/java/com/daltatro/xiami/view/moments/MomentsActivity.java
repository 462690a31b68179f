/*
 * Hosts three swipeable tabs whose titles are passed in tab order to MomentsFragmentAdapter, which
 * maps positions 0, 1 and 2 to CircleFragment, JdCircleFragment and HhzcFragment. initView styles
 * the status bar and toolbar, wires the back button and then calls setupTabs. The hardware back
 * key and the back button both finish with the same slide-out animation.
 */
package com.daltatro.xiami.view.moments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MomentsActivity extends MyBaseActivity {
    private ViewPager viewPager;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_moments;
    }

    private void setupTabs() {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The number of titles sets the adapter's page count, and their order has to match its
        // position-to-fragment mapping.
        List<String> titles = new ArrayList<String>();
        titles.add("淘宝实时");
        titles.add("京东实时");
        titles.add("爆款直播");
        viewPager =  findViewById(R.id.vp_FindFragment_pager);
        MomentsFragmentAdapter myFragmentAdapter = new MomentsFragmentAdapter(getSupportFragmentManager(), titles);
        viewPager.setAdapter(myFragmentAdapter);
        // A limit of 3 keeps all three pages alive while swiping between them, so each list keeps
        // the data it has already loaded.
        viewPager.setOffscreenPageLimit(3);
        // setupWithViewPager takes the tab labels from getPageTitle, so the tabs show the titles
        // list.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setCurrentItem(0);

    }
    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(MomentsActivity.this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton toback=(ImageButton)findViewById(R.id.back_btn);
        toback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });
        setupTabs();

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }
}
