/*
 * Shows the article section as five swipeable tabs, each holding an article list. `initView` sets
 * up the toolbar inset and status bar and stores the pager. It then sets the title and the back
 * button, and last calls `setupViewPager`, which needs that stored pager. `setupViewPager` builds
 * the tab titles, wraps them in an `ArticleFragmentAdapter` and links the `TabLayout` to the
 * `ViewPager`. The on-screen back button and the hardware back key both finish the activity with
 * the same slide-right exit animation.
 */
package com.daltatro.xiami.view.article;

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

import java.util.ArrayList;
import java.util.List;

public class ArticleActivity extends MyBaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ArticleFragmentAdapter pagerAdapter;

    /**
     * The size of `titList` sets the page count (five here). The adapter makes position 0 the
     * unfiltered list and gives every later position a category filter equal to its index.
     * `viewPager` must already be assigned by `initView`.
     */
    private void setupViewPager(){

        // 设置TabItem
        tabLayout = (TabLayout)findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        List<String> titList = new ArrayList<String>();
        titList.add("全部");
        titList.add("好物");
        titList.add("潮流");
        titList.add("美食");
        titList.add("生活");

        // 初始化PagerAdapter
        pagerAdapter = new ArticleFragmentAdapter(getSupportFragmentManager(),titList);
        viewPager.setAdapter(pagerAdapter);
        // Every callback is empty, so page changes trigger no extra work here.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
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

        // 绑定TabLayout与ViewPager
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup toolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        View status_height = BarUtils.setStatusBarColor(this,
                getResources().getColor(R.color.white));
        // The view returned by `setStatusBarColor` gets the gradient drawable as its background,
        // which replaces the solid white colour set just before.
        status_height.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        // This must run before `setupViewPager` below, which calls methods on `viewPager`.
        viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);

        TextView textView = (TextView) findViewById(R.id.app_name);
        textView.setText("好物说");

        ImageButton imageButton = (ImageButton) findViewById(R.id.back_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 结束你的activity
                finish();
                // The exit animation is set right after `finish()` so it applies to this
                // activity's close.
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        setupViewPager();

    }

    @Override
    protected void initData() {

    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_article;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // `KEYCODE_BACK` is a static constant reached through the event instance. The method
        // returns false for every key, the back key included, so no key is reported as consumed.
        if (keyCode == event.KEYCODE_BACK) {

            // 结束你的activity
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);

        }
        return false;

    }
}
