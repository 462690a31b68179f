/*
 * Shows a tabbed product screen. initView styles the toolbar and status bar, sets the title, wires
 * the back button, and then calls initTabs, which attaches a VipFragmentAdapter to the ViewPager
 * and links the TabLayout to it. initTabs uses viewPager, so initView must look it up first;
 * calling initTabs earlier would hit a null pager. A store button that opens JdWebView on a web
 * URL is set up but hidden. Leaving by the back button or the back key finishes the screen with
 * the same slide-right exit animation.
 */
package com.daltatro.xiami.view.vip;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.view.jiukuai.JdWebView;
import com.daltatro.xiami.widget.MyBaseActivity;

public class VipActivity extends MyBaseActivity {    private VipFragmentAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Scrollable mode lets the ten tab titles run past the screen width instead of being squeezed
     * into it.
     */
    private void initTabs() {
        tabLayout = findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        //初始化标题
        pagerAdapter = new VipFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }
            @Override
            public void onPageSelected(int i) {
            }
            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // setupWithViewPager builds the tabs from the adapter's page titles, so it runs after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        viewPager = findViewById(R.id.vp_FindFragment_pager);
        TextView app_name = findViewById(R.id.app_name);
        app_name.setText("唯品会 90%的商品都有返现");
        TextView store = findViewById(R.id.store);
        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VipActivity.this, JdWebView.class);
                intent.putExtra("websiteUrl", "https://m.vip.com/index.html");
                startActivity(intent);
                VipActivity.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        // The view is hidden right after its listener is set, so the click handler only runs if
        // something makes the view visible again.
        store.setVisibility(View.GONE);
        ImageButton imageButton = findViewById(R.id.back_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        initTabs();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here, and false is returned for every key, including back after
        // finishing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            return false;
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jd;
    }
}
