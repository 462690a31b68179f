/*
 * Hosts the "正在拼团" screen: a scrollable tab strip over a pager of TuaningFragment pages, one per
 * category. The tab titles are "最新" followed by entries 1 through 10 of Tools' mTitles where they
 * exist, and TuaningFragmentAdapter maps each page position to a category. initView finds the
 * pager, sets the title and back button, then builds the tabs. Both back paths finish with a
 * slide-right exit.
 */
package com.daltatro.xiami.view.tuan;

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

import java.util.ArrayList;
import java.util.List;

public class TuaningActivity extends MyBaseActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TuaningFragmentAdapter pagerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jiukuai;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);

        final TextView title = (TextView) findViewById(R.id.app_name);
        title.setText("正在拼团");

        final ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TuaningActivity.this.finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        setupTabs();
    }

    @Override
    protected void initData() {

    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        // Scrollable mode, because there can be as many as eleven tabs.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        List<String> titles = new ArrayList<String>();
        titles.add("最新");
        // Starts at index 1 and stops before 11 or at the list's end, so at most ten titles are
        // copied; with an mTitles of size 4 the tabs are "最新" plus entries 1 to 3.
        for (int i = 1; i < 11 && i < Tools.getInstance().mTitles.size(); i++) {
            titles.add(Tools.getInstance().mTitles.get(i));
        }
        // The adapter sizes itself from this list, so its length sets how many category pages
        // exist.
        pagerAdapter = new TuaningFragmentAdapter(getSupportFragmentManager(), titles);
        viewPager.setAdapter(pagerAdapter);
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

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        // Returns false for every key, even after finishing on back.
        return false;
    }
}
