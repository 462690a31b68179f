/*
 * Shows the same category tabs and pages as a standalone screen with a title bar and a back
 * button. initView looks up the pager, sets the title text, wires the back button and then calls
 * setupTabs, which binds a scrollable TabLayout to a ViewPager fed by JiukuaiFragmentAdapter. Both
 * the back button and the hardware back key close the screen with the same slide-out animation.
 */
package com.daltatro.xiami.view.jiukuai;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.List;

public class JiukuaiActivity extends MyBaseActivity{
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private JiukuaiFragmentAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jiukuai;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        viewPager=(ViewPager)findViewById(R.id.vp_FindFragment_pager);

        TextView app_name = (TextView)findViewById(R.id.app_name);
        app_name.setText("9块9包邮");

        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // setupTabs needs viewPager, which is found above.
        setupTabs();
    }

    @Override
    protected void initData() {

    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        //为TabLayout添加tab名称
        List<String> titles = Tools.getInstance().mTitles;

        // Pages are managed by the activity's fragment manager, since no parent fragment hosts
        // them here.
        adapter = new JiukuaiFragmentAdapter(getSupportFragmentManager(), titles);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Binding after setAdapter lets the TabLayout build one tab per page title.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key closes the screen; every key, the back key included, returns false, so
        // the event is reported as not consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

}
