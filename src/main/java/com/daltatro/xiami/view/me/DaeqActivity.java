/*
 * Lists LeanCloud "item" records whose quan_price is at least 50, newest first, in a one-column
 * list with pull-to-refresh and load-more. onRefresh and onLoadMore set the shared loading flag
 * and post loadFirstPage or loadNextPage 50 ms later; each query callback clears loading and ends
 * its indicator. Records are grouped two per HomeItem, and the next page is keyed by the createdAt
 * of the last row's second record. A scroll listener toggles the back-to-top button and starts
 * load-more near the end of the list.
 */
package com.daltatro.xiami.view.me;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class DaeqActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private FloatingActionButton fab;
    /**
     * loading keeps queries from overlapping; hasMore turns false when a page comes back empty and
     * turns true again after a non-empty first page.
     */
    private boolean loading = false, hasMore = true;
    private RecyclerView contentView;
    private HomeNewAdapter adapter;
    /**
     * The adapter holds this same list, so adding to it and calling notifyDataSetChanged is how
     * new rows reach the screen.
     */
    public List<HomeItem> items = new ArrayList<>();
    private CanRefreshLayout refreshLayout;
    private boolean fabShown = false;
    /**
     * Passed as the first argument to every HomeItem this screen builds.
     */
    private int type = 6;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tqg;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // 自适应状态栏
        ViewGroup toolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        TextView pageTitle = findViewById(R.id.app_name);
        pageTitle.setText("大额券");

        fab = findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                contentView.scrollToPosition(0);
            }
        });

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        contentView = findViewById(R.id.can_content_view);
        contentView.setHasFixedSize(true);
        MyStaggeredGridLayoutManager manager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        contentView.setLayoutManager(manager);
        adapter = new HomeNewAdapter(DaeqActivity.this, null, 0, items);
        contentView.setAdapter(adapter);
        contentView.addOnScrollListener(createScrollListener(manager));

        // items is empty on a fresh instance, so a refresh is started at once and the first page
        // is requested without a user pull.
        if (items.size() < 1) {
            refreshLayout.autoRefresh();
        }
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 最后一个可见的位置
                int lastVisibleViewPosition = layoutManager.findLastVisibleItemPositions(new int[1])[0];

                if (dy > 0 && fabShown) {
                    //dy>0表示列表向下滚动，隐藏按钮
                    fabShown = false;
                    fab.hide();
                } else if (dy < 0 && !fabShown) {
                    //dy<0表示列表向上滚动，显示按钮
                    fabShown = true;
                    fab.show();
                }
                // This check runs after the direction logic, so within positions 0–8 the button is
                // hidden even while the list scrolls up.
                if (lastVisibleViewPosition <= 8 && fabShown) {
                    //如果前8个位置，且按钮为显示状态，则隐藏按钮
                    fabShown = false;
                    fab.hide();
                }

                // Paging starts when the last visible row is within 7 of the adapter count; e.g.
                // with 10 rows it fires once position 3 or later is visible.
                boolean needLoad = lastVisibleViewPosition >= adapter.getItemCount() - 7;
                // items.size()>0 keeps scrolling from paging before the first page has arrived.
                if (!loading && needLoad && hasMore && items.size()>0) {
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听手机物理按键Back keyEvent
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                 finish();
                 overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onLoadMore() {
        // A second request while one is running only ends the indicator and does not start another
        // query.
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        if (!loading) {

            loading = true;
            // The query runs from a runnable posted to the layout 50 ms later, not inside the
            // refresh callback itself.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            }, 50);
        } else {
            // As in onLoadMore, an overlapping refresh is dismissed without querying.
            refreshLayout.refreshComplete();
        }
    }

    protected void loadFirstPage() {
        LCQuery<LCObject> query = new LCQuery<>("item");
        query.whereGreaterThanOrEqualTo("quan_price", 50);
        // Results come from the local cache when one exists, otherwise from the network; a cached
        // result is accepted for up to 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes.
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(30 * 60 * 1000L);
        query.orderByDescending("createdAt");
        // 20 records per page give at most 10 rows, because each row holds two records.
        query.limit(20);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> previewList, LCException e) {
                if (null == e) {
                    if (previewList.size() > 0) {
                        hasMore = true;
                        // The list is cleared only after a non-empty result arrives, so an empty
                        // answer or an error keeps the old rows on screen.
                        items.clear();
                        adapter.notifyDataSetChanged();
                        // Records are paired in order (0,1), (2,3) and so on; a trailing odd
                        // record gets no row, e.g. 19 results give 9 rows.
                        for (int i = 0; i < previewList.size(); i+=2) {
                            if (i+1 < previewList.size()) {
                                HomeItem item = new HomeItem(type, previewList.get(i), previewList.get(i+1));
                                items.add(item);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Tools.getInstance().ShowError(DaeqActivity.this, e);
                }

                // Reached on success, empty result and error alike, so the indicator stops and
                // loading is released in every case.
                refreshLayout.refreshComplete();
                loading = false;
            }
        }));
    }

    protected void loadNextPage() {
        LCQuery<LCObject> query = new LCQuery<>("item");
        query.whereGreaterThanOrEqualTo("quan_price", 50);
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(30 * 60 * 1000L);
        if (items.size() > 0) {
            // Under descending createdAt order, the last row's second record is the oldest one
            // shown, so the next page holds only records created strictly before it; with an empty
            // list the query has no cutoff.
            query.whereLessThan("createdAt", items.get(items.size()-1).leanObjectSecond.getCreatedAt());
        }
        query.orderByDescending("createdAt");
        query.limit(20);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> previewList, LCException e) {
                if (null == e) {
                    if (previewList.size() > 0) {
                        for (int i = 0; i < previewList.size(); i+=2) {
                            if (i+1 < previewList.size()) {
                                HomeItem item = new HomeItem(type, previewList.get(i), previewList.get(i+1));
                                items.add(item);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page stops scroll-triggered loads until a later non-empty first
                        // page sets hasMore again.
                        hasMore = false;
                        Tools.getInstance().ShowToast(DaeqActivity.this, "没有更多淘抢购宝贝了");
                    }
                } else {
                    Tools.getInstance().ShowError(DaeqActivity.this, e);
                }

                // Runs after success, empty page or error, ending the load-more indicator and
                // releasing loading for the next page.
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        }));

    }

}
