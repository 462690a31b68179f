/*
 * Shows the top 20 agent_rank records by money, ten at a time, with two tabs that switch between
 * the first ten and the second ten. initView builds the views and starts one LeanCloud query. Its
 * callback stores every result in allItems and copies the current window into visibleItems, the
 * list the adapter draws. switchRange later refills visibleItems from allItems without another
 * query, and both paths hand rangeStart to the adapter as rankOffset.
 */
package com.daltatro.xiami.view.moments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MoneyRankActivity extends MyBaseActivity {
    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;
    /**
     * visibleItems is the list given to the adapter; allItems keeps the full query result, so
     * switching tabs needs no new request.
     */
    public List<LCObject> visibleItems = new ArrayList<>();
    public List<LCObject> allItems = new ArrayList<>();
    private MoneyRankRecyclerViewAdapter adapter;
    private TextView todayTab,sDaysTab;
    /**
     * Start index of the visible window in allItems, either 0 or 10; it begins at 10, so the
     * second ten is shown first.
     */
    private int rangeStart = 10;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_agent_rank;
    }
    /**
     * Each call flips the range, then restyles both tabs. todayTab is
     * highlighted when rangeStart is 0.
     */
    private void switchRange() {
        if (rangeStart == 10) {
            rangeStart = 0;
            sDaysTab.setBackgroundColor(Color.WHITE);
            sDaysTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            todayTab.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            todayTab.setTextColor(Color.WHITE);
        } else {
            rangeStart = 10;
            todayTab.setBackgroundColor(Color.WHITE);
            todayTab.setTextColor(getResources().getColor(R.color.colorPrimary));
            sDaysTab.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            sDaysTab.setTextColor(Color.WHITE);
        }
        // The window is cleared and notified before it is refilled, then notified again once
        // rankOffset is set. Example: with 15 results and rangeStart 10, indices 10 to 14 are
        // copied, five rows; with 8 results that window stays empty.
        visibleItems.clear();
        adapter.notifyDataSetChanged();
        for (int i = rangeStart; i < rangeStart + 10 && i < allItems.size() ; i++) {
            visibleItems.add(allItems.get(i));
        }
        adapter.rankOffset = rangeStart;
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initData() {
        super.initData();
    }
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(MoneyRankActivity.this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        TextView tvTitle=(TextView)findViewById(R.id.app_name);
        tvTitle.setText("收入榜");
        todayTab = (TextView) findViewById(R.id.today);
        todayTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switchRange toggles rather than taking a target, so each tab calls it only while
                // the other range is shown, and a tap on the active tab does nothing.
                if (rangeStart != 0) {
                    switchRange();
                }
            }
        });
        sDaysTab = (TextView) findViewById(R.id.sDays);
        sDaysTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rangeStart != 10) {
                    switchRange();
                }
            }
        });

        ImageButton toback=(ImageButton)findViewById(R.id.back_btn);
        toback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });


        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);

        // Pull-to-refresh and load-more are both turned off because the whole ranking comes from
        // the single query below.
        refreshLayout.setRefreshEnabled(false);
        refreshLayout.setLoadMoreEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MoneyRankRecyclerViewAdapter(this, null, visibleItems);
        recyclerView.setAdapter(adapter);

        LCQuery<LCObject> query=new LCQuery<>("agent_rank");
        // A cached result no older than 10 minutes is used without a network call; otherwise the
        // query goes to the network.
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(10));
        query.orderByDescending("money");
        // Twenty rows, highest money first, fill exactly the two ten-row windows.
        query.limit(20);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                if(e==null) {
                    // An empty result leaves the existing lists untouched; a failure is passed to
                    // ShowError instead.
                    if(list.size()>0) {
                        allItems.clear();
                        visibleItems.clear();
                        adapter.notifyDataSetChanged();
                        allItems.addAll(list);
                        // Reads the current rangeStart, so a tab chosen before the result arrived
                        // decides which window is filled.
                        for (int i = rangeStart; i < rangeStart + 10 && i < allItems.size(); i++) {
                            visibleItems.add(allItems.get(i));
                        }
                        adapter.rankOffset = rangeStart;
                        adapter.notifyDataSetChanged();
                    }
                }else{
                    Tools.getInstance().ShowError(MoneyRankActivity.this,e);
                }
            }
        }));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes with the same slide-out animation as the toolbar back button.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }
}
