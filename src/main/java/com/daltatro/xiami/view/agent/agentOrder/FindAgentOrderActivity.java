/*
 * Shows a two-tab pager of agent order lists, all filtered by one order id read from the launching
 * intent. initData reads the id. initView styles the status bar and toolbar, wires the back
 * button, then builds the tabs and hands the id to FindAgentOrderFragmentAdapter, which passes it
 * into each page fragment. The on-screen back button and the hardware back key both finish with
 * the same slide-out animation.
 */
package com.daltatro.xiami.view.agent.agentOrder;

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
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class FindAgentOrderActivity extends MyBaseActivity {
    private ViewPager viewPager;
    private String taobaoOrderId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_agent_order;
    }

    @Override
    protected void initData() {
        // Null when the intent carries no such extra; the value goes unchanged to the adapter and
        // from there into each fragment's query filter.
        taobaoOrderId = getIntent().getStringExtra("taobao_order_id");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);
        ImageButton mBtnBack = (ImageButton) findViewById(R.id.back_btn);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // The transition override comes right after finish so the closing screen slides
                // out to the right instead of using the default animation.
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        setupTabsAndPager();
    }

    /**
     * The adapter is built with taobaoOrderId, so the id must already be read from the intent
     * before this runs; otherwise every page queries with a null id.
     */
    private void setupTabsAndPager() {
        //绑定
        TabLayout mTablayout = (TabLayout) findViewById(R.id.tab_FindFragment_title);
        //设置模式
        mTablayout.setTabMode(TabLayout.MODE_FIXED);
        // The adapter's page count is the size of this list, so only positions 0 and 1 are ever
        // created; a third title would make the adapter build its third fragment type.
        List<String> list_title = new ArrayList<>();
        list_title.add("我的订单");
        list_title.add("好友订单");

        //创建adapter
        FindAgentOrderFragmentAdapter mAdapter = new FindAgentOrderFragmentAdapter(getSupportFragmentManager(), list_title, taobaoOrderId);
        viewPager.setAdapter(mAdapter);

        //viewpager滑动监听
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
        //tablayou绑定viewpager
        mTablayout.setupWithViewPager(viewPager);
        //设置默认加载首页id
        viewPager.setCurrentItem(0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }

        // Returns false for every key, the back key included after finishing, so the event is
        // reported as not consumed.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls HideHud on the shared Tools instance each time the activity comes to the
        // foreground, including the first resume after creation.
        Tools.getInstance().HideHud();
    }
}
