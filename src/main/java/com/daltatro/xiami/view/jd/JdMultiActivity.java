/*
 * Shows a fixed tab strip over a ViewPager whose tab titles and theme ids come from the launching
 * intent as comma-separated strings. initData parses those extras, and initView then sets the
 * toolbar title and calls setupViewPager, which passes both lists to JdThemeFragmentAdapter.
 * initData must therefore run before initView. The toolbar back button and the hardware back key
 * both finish with the same slide-out animation.
 */
package com.daltatro.xiami.view.jd;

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
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.Arrays;
import java.util.List;

public class JdMultiActivity extends MyBaseActivity {
    private List<String> themeIdList;
    private List<String> titleList;
    private JdThemeFragmentAdapter pagerAdapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private String themeIdsString = "";
    private String titlesString = "";
    private String title = "";

    private void setupViewPager() {
        tabLayout = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        // Tabs are fixed rather than scrollable, so all titles share the strip's width.
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        pagerAdapter = new JdThemeFragmentAdapter(getSupportFragmentManager(),titleList,themeIdList);
        // The page change listener added below has only empty callbacks.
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
    protected int getLayoutId() {
        return R.layout.activity_jd_multi;
    }

    @Override
    protected void initData() {
        // The themeIds and titles extras are split on commas and paired by index, so themeIds
        // "a,b" with titles "X,Y" gives tab X for theme a. Both extras are required for the split.
        themeIdsString = getIntent().getStringExtra("themeIds");
        themeIdList = Arrays.asList(themeIdsString.split(","));
        titlesString = getIntent().getStringExtra("titles");
        titleList = Arrays.asList(titlesString.split(","));
        title = getIntent().getStringExtra("title");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);
        // Pushes the toolbar down by the status bar height so it is not drawn underneath it.
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));

        // The returned status bar view gets the drawable resource in place of its plain white
        // fill.
        View statusBar = BarUtils.setStatusBarColor(JdMultiActivity.this, getResources().getColor(R.color.white));
        statusBar.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        TextView app_name = findViewById(R.id.app_name);
        app_name.setText(title);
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
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }
}
