/*
 * Lists selected themes ten at a time from the pdd_api cloud function. Pull-to-refresh loads the
 * first page and scrolling loads the rest. initView starts a refresh when themeData is empty.
 * onRefresh and onLoadMore both claim the shared isLoading flag and, 50 ms later, call
 * loadFirstPage or loadNextPage. Both loaders append the reply's theme_list array to themeData,
 * advance page, and clear hasMoreData when fewer than ten items return. The scroll listener calls
 * onLoadMore when the last visible item nears the end, and moves the back-to-top button with the
 * scroll direction.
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
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 拼多多精选专题
 */
public class PddThemeListActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    private FloatingActionButton upFab;

    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private PddThemeListRecyclerViewAdapter adapter;
    /**
     * Shared by both loaders: set before a request is posted and cleared in its callback, so a
     * first-page and a next-page request never overlap.
     */
    private boolean isLoading = false;
    /**
     * All loaded themes in the order pages arrived. Nothing in this class clears it; entries are
     * only appended.
     */
    public List<JSONObject> themeData = new ArrayList<>();
    /**
     * Cleared when a page returns fewer than 10 items. Once false, the scroll listener and
     * onLoadMore stop requesting.
     */
    private boolean hasMoreData = true;
    private boolean isUpVisible = false;// 回到顶部
    /**
     * Next page to request. It starts at 1 and goes up by one after each parsed reply, so after
     * the first page it is 2 and loadNextPage asks for page 2.
     */
    private int page = 1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notify;
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup mToolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(mToolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        upFab = (FloatingActionButton) findViewById(R.id.fab);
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
        mTitle.setText("精选主题");

        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        // The layout's own load-more is switched off. Paging comes from the scroll listener
        // calling onLoadMore directly.
        refreshLayout.setLoadMoreEnabled(false);

        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);

        // One vertical span, matching the one-slot array read in the scroll listener.
        final StaggeredGridLayoutManager mSGLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(mSGLayoutManager);

        adapter = new PddThemeListRecyclerViewAdapter(this, null, themeData);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(getOnBottomListener(mSGLayoutManager));

        // An empty list means nothing has loaded yet, so this starts the first page without a
        // pull.
        if (themeData.size() < 1) refreshLayout.autoRefresh();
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

    /**
     * Reached from the scroll listener. While a request is pending, or after the last page, it
     * only completes the load-more state. Otherwise it claims isLoading and posts loadNextPage 50
     * ms later.
     */
    @Override
    public void onLoadMore() {
        if (isLoading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        if (hasMoreData) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextPage();
                }
            }, 50L);
        } else {
            refreshLayout.loadMoreComplete();
        }
    }

    @Override
    public void onRefresh() {
        // A pull while any request is pending is completed at once, so the spinner does not hang.
        if (!isLoading) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            }, 50L);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    /**
     * Always asks for page 1, with page size 10 and the default pid from Tools. It appends the
     * theme_list array found under theme_list_get_response. themeData is not cleared first; after
     * a parsed reply, the refresh switch at the end disables further pulls.
     */
    protected void loadFirstPage() {
        Map<String, Object> data = new HashMap<>();
        data.put("api_type", "GET_THEME_LIST");
        data.put("page", "1");
        data.put("page_size", "10");
        data.put("pid", Tools.getInstance().pdd_default_pid);

        LCCloud.<String>callFunctionInBackground("pdd_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null) {
                    // The cloud function reports failure with the literal reply "error". That case
                    // only shows a toast and leaves page at 1.
                    if (!result.equals("error")) {

                        try {
                            JSONObject response = JSON.parseObject(result);

                            JSONArray data = response.getJSONObject("theme_list_get_response").getJSONArray("theme_list");
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                themeData.add(obj);
                            }
                            adapter.notifyDataSetChanged();

                            // A short page counts as the last one. For example, 10 items keep
                            // paging on, while 7 items end it.
                            if (data.size() < 10) {
                                hasMoreData = false;
                            }
                            // Advanced even after a short page. No further request follows,
                            // because hasMoreData is now false.
                            page++;

                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                    } else {
                        Tools.getInstance().ShowToast(PddThemeListActivity.this, "没有了");
                    }
                } else {
                    // 输出错误信息
                    Tools.getInstance().ShowError(PddThemeListActivity.this, e);
                }

                // Reached on every outcome, so the spinner stops and isLoading clears. Refresh is
                // disabled once the first page has loaded (page moved on to 2), so a failed load can
                // still be pulled again.
                refreshLayout.refreshComplete();
                isLoading = false;
                refreshLayout.setRefreshEnabled(page == 1);
            }
        }));
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //加载更多
                int lastPositions[] = layoutManager.findLastVisibleItemPositions(new int[1]);
                // With one span, the single entry is the last visible adapter position.
                int lastPos = lastPositions[0];

                // Positive dy hides the button while moving toward the end; negative dy shows it.
                if (dy > 0 && isUpVisible) {
                    isUpVisible = false;
                    upFab.hide();
                } else if (dy < 0 && !isUpVisible) {
                    isUpVisible = true;
                    upFab.show();
                }

                // Near the top, with a last visible position of 8 or less, the button stays hidden
                // whatever the direction.
                if (lastPos <= 8) {
                    if (isUpVisible) {
                        isUpVisible = false;
                        upFab.hide();
                    }
                }

                // Prefetch threshold: if the adapter reports 20 items, a last visible position of
                // 13 already counts as the bottom. The next page is then requested while positions
                // 14 to 19 are still unseen.
                boolean isBottom = lastPos >= adapter.getItemCount() - 7;
                if (!isLoading && isBottom) {
                    // onLoadMore checks and sets isLoading. An empty list never pages,
                    // so the first load is left to onRefresh.
                    if (hasMoreData && themeData.size() > 0) {
                        onLoadMore();
                    }
                }


            }
        };
    }

    /**
     * Requests the current page and appends its themes the same way loadFirstPage does. It leaves
     * refresh state alone. A failed or "error" reply leaves page and hasMoreData unchanged, so the
     * next trigger asks for the same page again.
     */
    protected void loadNextPage() {
        Map<String, Object> data = new HashMap<>();
        data.put("api_type", "GET_THEME_LIST");
        data.put("page", String.valueOf(page));
        data.put("page_size", "10");
        data.put("pid", Tools.getInstance().pdd_default_pid);

        LCCloud.<String>callFunctionInBackground("pdd_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null) {
                    try {
                        if (!result.equals("error")) {

                            JSONObject response = JSON.parseObject(result);

                            // Items are appended after the earlier pages, so the order of pages is
                            // the order of replies.
                            JSONArray data = response.getJSONObject("theme_list_get_response").getJSONArray("theme_list");
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                themeData.add(obj);
                            }
                            adapter.notifyDataSetChanged();

                            if (data.size() < 10) {
                                hasMoreData = false;
                            }
                            page++;

                        } else {
                            Tools.getInstance().ShowToast(PddThemeListActivity.this, "没有了");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // 输出错误信息
                    Tools.getInstance().ShowError(PddThemeListActivity.this, e);
                }

                // Reached on every outcome, so the load-more spinner stops and the next scroll can
                // page again.
                refreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
}
