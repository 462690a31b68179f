/*
 * Shows search results for a keyword passed in the launching Intent, as six platform tabs over a
 * ViewPager. initView reads the keyword, title, cid and starting tab index from the Intent and
 * normalizes the keyword. It then calls cleanKeyword, which strips "@" and runs setupViews
 * followed by setupTabs. Before building the SWFragmentAdapter, setupTabs copies the keyword, cid,
 * flag and item into fields of the Tools singleton. Leaving through the toolbar button or the
 * hardware back key finishes the screen with a slide-right animation.
 */
package com.daltatro.xiami.view.search;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.Arrays;
import java.util.List;

/**
 * 搜索结果界面
 */
public class SearchWordActivity extends MyBaseActivity {


    private TabLayout tabLayout;
    private ViewPager viewPager;
    private SWFragmentAdapter pagerAdapter;
    public String title = "";//头部标题
    public String keyword;
    /**
     * Read from the "cid" extra and passed to Tools unchanged; it may be null.
     */
    public String cid;
    /**
     * Index of the tab selected after setup, taken from the "type" extra; the default of 0 selects
     * the first tab.
     */
    public int type = 0;//tab类型
    /**
     * Copied to Tools.mHasTkl; nothing in this class ever sets it to true.
     */
    private boolean hasTkl = false;

    /**
     * Removes every "@", then builds the views with no item, so setupTabs stores null in
     * mSearchHdkItem. Example: "a@b" becomes "ab".
     */
    private void cleanKeyword() {
        if (this.keyword.contains("@")) {
            this.keyword = this.keyword.replace("@", "");
        }

        setupViews(null);
    }

    private void setupViews(JSONObject mSearchHdkItem) {
        viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);

        // Keeps two pages alive on each side of the current one, so moving between nearby tabs
        // does not rebuild their fragments.
        viewPager.setOffscreenPageLimit(2);

        TextView searchText = findViewById(R.id.app_name);
        // A non-empty title takes priority; otherwise the header shows the quoted keyword followed
        // by 搜索结果.
        if (title.length() > 0) {
            searchText.setText(title);
        } else {
            searchText.setText("\"" + keyword + "\"" + "搜索结果");
        }

        ImageButton imgBack = findViewById(R.id.back_btn);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        /**
         * 导航栏
         * */
        setupTabs(mSearchHdkItem);
    }

    private void setupTabs(JSONObject mSearchHdkItem) {
        tabLayout = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // 定义存放tab名称的list
        List<String> titles = Arrays.asList("淘宝", "拼多多", "京东", "唯品会", "抖音", "快手");

        // 添加tab选项卡
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(1)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(2)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(3)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(4)));
        tabLayout.addTab(tabLayout.newTab().setText(titles.get(5)));

        // These singleton fields are set before the adapter is created, and mSearchWord and
        // mSplitWord both receive the cleaned keyword.
        Tools.getInstance().mSearchWord = keyword;
        Tools.getInstance().mSplitWord = keyword;
        Tools.getInstance().mSearchHdkItem = mSearchHdkItem;
        Tools.getInstance().mHasTkl = hasTkl;
        Tools.getInstance().mSuperClassCid = cid;
        pagerAdapter = new SWFragmentAdapter(getSupportFragmentManager(), titles, keyword);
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
        // Links the tab strip to the pager so that selecting one moves the other, and fills the
        // tabs from the adapter's page titles.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(type);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_result_new;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup vTop = (ViewGroup) findViewById(R.id.toolbar);

        BarUtils.addMarginTopEqualStatusBarHeight(vTop);

        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        // The "keyword" extra is required; if it is missing, the replace calls below throw.
        keyword = getIntent().getStringExtra("keyword");
        title = getIntent().getStringExtra("title");
        cid = getIntent().getStringExtra("cid");
        if (title == null) title = "";
        type = getIntent().getIntExtra("type", 0);

        keyword = keyword.replace('\u3000', ' ');
        keyword = keyword.replace('\u00a0', ' ');
        keyword = keyword.trim();

        cleanKeyword();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Tools.getInstance().HideHud();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with the same slide-right transition as the toolbar button. The
        // method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }
}
