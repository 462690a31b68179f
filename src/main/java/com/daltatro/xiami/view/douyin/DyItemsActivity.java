/*
 * Hosts a scrollable tab strip over a ViewPager whose pages come from DyItemFragmentAdapter, built
 * from a fixed list of 18 category titles. MyBaseActivity supplies the layout id and calls the
 * initView and initData hooks; initView sets the title, the back button and the tabs. The back
 * button and the hardware back key both finish the activity with the same slide-out animation.
 */
package com.daltatro.xiami.view.douyin;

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
import java.util.Arrays;

public class DyItemsActivity extends MyBaseActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private DyItemFragmentAdapter pagerAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dy_items;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);
        TextView title = findViewById(R.id.app_name);
        title.setText("抖音神券");
        ImageButton back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DyItemsActivity.this.finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        setupTabs();
    }

    private void setupTabs() {
        tabLayout = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        ArrayList<String> titles = new ArrayList<>(Arrays.asList("热门","百变穿搭","时尚潮男","舒适好物","美妆达人","魅力配饰","步履不停","包罗万象","萌娃驾到","宝妈神器","居家好物","吃货专区","数码达人","用电能手","伴你前行","学习娱乐","萌宠世界","其他"));

        pagerAdapter = new DyItemFragmentAdapter(getSupportFragmentManager(), titles);
        viewPager.setAdapter(pagerAdapter);

        // Keeps three pages on each side of the current one alive, so nearby category fragments
        // keep their loaded lists while the user swipes between them.
        viewPager.setOffscreenPageLimit(3);

        // All three callbacks are empty, so this listener does not affect paging.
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
        // Links tabs and pages both ways; the tab labels come from the pager adapter's
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the exit animation. The method returns false for every key, including
        // back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DyItemsActivity.this.finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }
}
