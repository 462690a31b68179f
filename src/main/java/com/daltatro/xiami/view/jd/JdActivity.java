/*
 * Shows a scrollable tab strip over a ViewPager whose pages come from JdFragmentAdapter, under a
 * toolbar pushed below the status bar. The base class supplies the layout through getLayoutId and
 * calls initView. initView looks up viewPager, sets up the header and back button, and only then
 * calls setupViewPager, which needs viewPager already assigned. The toolbar back button and the
 * hardware back key both finish the activity with the same slide-out animation.
 */
package com.daltatro.xiami.view.jd;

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

public class JdActivity extends MyBaseActivity {
    private JdFragmentAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * Tabs are built from the adapter's page titles, one per title, which is why
     * setupWithViewPager runs only after setAdapter.
     */
    private void setupViewPager() {
        tabLayout = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        pagerAdapter = new JdFragmentAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // All three callbacks are empty, so page changes trigger no extra work here.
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
    protected int getLayoutId() {
        return R.layout.activity_jd;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);
        // Adds a top margin equal to the status bar height so the toolbar is not drawn under the
        // status bar.
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));

        // setStatusBarColor returns the status bar view, whose plain white fill is then replaced
        // by the drawable resource.
        View statusBar = BarUtils.setStatusBarColor(JdActivity.this, getResources().getColor(R.color.white));
        statusBar.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        TextView app_name = findViewById(R.id.app_name);
        app_name.setText("京东 90%的商品都有返现");
        TextView store = findViewById(R.id.store);
        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The target page is handed to JdWebView through the websiteUrl extra and slides
                // in from the side.
                Intent intent = new Intent(JdActivity.this, JdWebView.class);
                intent.putExtra("websiteUrl", "https://m.jd.com/");
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
            }
        });
        store.setVisibility(View.GONE);
        ImageButton back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        setupViewPager();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same exit animation as the toolbar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }
}
