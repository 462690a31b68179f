/*
 * Shows the goods of one theme, whose id and title come from intent extras, in a one-column list
 * that loads once. initView uses the themeName that initData reads, so the extras must be read
 * first. initView starts a refresh when goodsList is empty. onRefresh sets isLoading and, 50 ms
 * later, loadGoods asks the pdd_api cloud function for the theme's goods, refills goodsList, then
 * clears isLoading and switches pull-to-refresh off. A scroll listener shows or hides the
 * back-to-top button from the scroll direction and keeps it hidden near the top.
 */
package com.daltatro.xiami.view.pdd;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拼多多精选专题
 */
public class PddThemeItemsActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener {
    private FloatingActionButton upFab;

    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PDDThemeItemsRecyclerViewAdapter adapter;
    /**
     * Set by onRefresh and cleared in the loadGoods callback. A pull while it is set is ignored.
     */
    private boolean isLoading = false;
    /**
     * Goods rows, one JSON object per element of the reply array. loadGoods empties and refills
     * it, and each change is followed by notifyDataSetChanged.
     */
    public List<JSONObject> goodsList = new ArrayList<>();
    /**
     * Tracks whether upFab is shown, so show and hide run only when the state changes.
     */
    private boolean isUpVisible = false;// 回到顶部
    /**
     * Both are overwritten in initData by getStringExtra, which gives null when an extra is
     * absent. themeId goes into the cloud call and themeName into the title.
     */
    private String themeId = "";
    private String themeName = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tqg;
    }

    @Override
    protected void initData() {
        super.initData();

        themeId = getIntent().getStringExtra("theme_id");
        themeName = getIntent().getStringExtra("name");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup mToolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(mToolbar);
        // setStatusBarColor returns a status bar view, and that view gets the gradient drawable as
        // its background.
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        upFab = (FloatingActionButton) findViewById(R.id.fab);
        // Starts hidden. The scroll listener decides when it appears.
        upFab.hide();

        upFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upFab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        ImageButton mBackBtn = (ImageButton) findViewById(R.id.back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        TextView mTitle = (TextView) findViewById(R.id.app_name);
        mTitle.setText(themeName);

        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        // Only pull-to-refresh is used. The whole theme arrives in one reply, so there is no
        // paging.
        refreshLayout.setLoadMoreEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);

        // One vertical span, which is why the scroll listener reads positions into a one-slot
        // array.
        final StaggeredGridLayoutManager mSGLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mSGLayoutManager);

        adapter = new PDDThemeItemsRecyclerViewAdapter(this, null, goodsList);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(getOnBottomListener(mSGLayoutManager));

        // On a fresh activity the list is empty, so this starts the first load without a pull.
        if (goodsList.size() < 1) refreshLayout.autoRefresh();
    }

    /**
     * Sends api_type GET_THEME_GOODS with themeId to pdd_api. A reply that is not an exception and
     * not the literal "error" is parsed as an array. goodsList is then cleared and refilled in
     * reply order, with the adapter notified after the clear and after the fill. A JSONException
     * is only printed.
     */
    protected void loadGoods() {
        Map<String, Object> data = new HashMap<>();
        data.put("api_type", "GET_THEME_GOODS");
        data.put("theme_id", themeId);

        LCCloud.<String>callFunctionInBackground("pdd_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null && !result.equals("error")) {
                    try {
                        JSONArray data = JSON.parseArray(result);

                        goodsList.clear();
                        adapter.notifyDataSetChanged();

                        if (data.size() > 0) {
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                goodsList.add(obj);
                            }

                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

                // Runs whatever the outcome: the spinner stops, isLoading clears and
                // pull-to-refresh is disabled, even after a failed reply.
                refreshLayout.refreshComplete();
                isLoading = false;
                refreshLayout.setRefreshEnabled(false);
            }
        }));
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With one span the array holds a single entry, the last visible adapter position.
                int lastPositions[] = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastPos = lastPositions[0];

                // Positive dy means the list moved toward its end, so the button hides. Scrolling
                // back toward the top shows it.
                if (dy > 0 && isUpVisible) {
                    isUpVisible = false;
                    upFab.hide();
                } else if (dy < 0 && !isUpVisible) {
                    isUpVisible = true;
                    upFab.show();
                }

                // Overrides the direction rule near the top. If the last visible position is 0 to
                // 8, for example 5 while scrolling up, the button stays hidden.
                if (lastPos <= 8) {
                    if (isUpVisible) {
                        isUpVisible = false;
                        upFab.hide();
                    }
                }
            }
        };
    }

    /**
     * The back key closes the screen with the same slide-out animation as the back button. The
     * method returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { //监控/拦截/屏蔽返回键
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }

        return false;
    }

    @Override
    public void onRefresh() {
        // A pull while loadGoods is still pending is dropped. The 50 ms postDelayed queues the
        // load on the layout's message queue instead of running it inside this callback.
        if (!isLoading) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadGoods();
                }
            }, 50L);
        }
    }
}
