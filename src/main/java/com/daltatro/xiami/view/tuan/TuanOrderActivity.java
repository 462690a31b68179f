/*
 * Hosts the "拼团订单" screen: a fixed two-tab strip over a pager whose pages come from
 * TuanOrderFragmentAdapter. initView, called through the base activity, finds the pager, sets the
 * title, wires the back button and then builds the tabs, so viewPager is assigned before setupTabs
 * uses it. The on-screen back button and the hardware back key both close the screen with the same
 * slide-right exit animation.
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
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的订单
 */
public class TuanOrderActivity extends MyBaseActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TuanOrderFragmentAdapter pagerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tuan_order;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);

        final TextView title = (TextView) findViewById(R.id.app_name);
        title.setText("拼团订单");

        final ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TuanOrderActivity.this.finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        setupTabs();
    }

    @Override
    protected void initData() {
        super.initData();
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        // Fixed mode spreads the two tabs across the full width instead of letting them scroll.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        List<String> titles = new ArrayList<String>();
        titles.add("已开团");
        titles.add("已下单-未发起拼团或参团");
        // The page count follows this list's size, while the adapter picks each page's fragment by
        // position alone.
        pagerAdapter = new TuanOrderFragmentAdapter(getSupportFragmentManager(), titles);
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

        // Once linked, the tab labels are taken from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        // Returns false for every key, including back after finishing.
        return false;
    }
}
