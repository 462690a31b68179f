/*
 * Shows a paged list of items whose is_tqg field equals 1, newest first, fetched with AVQuery in
 * pages of 20 and laid out as rows of two. Pull-to-refresh replaces the rows, while both the
 * refresh layout's load-more and the scroll listener fetch the next page below the oldest row
 * shown. A single loading flag shared by both paths allows only one request at a time; it is set
 * before a request is posted and cleared in the query callback. A floating button returns to the
 * top and is shown only while scrolling upward away from the first rows.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.DealRow;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class TqgActivity extends MyBaseActivity implements CanRefreshLayout.OnLoadMoreListener
        , CanRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private HomeNewAdapter adapter;
    private CanRefreshLayout refreshLayout;
    /**
     * True from the moment a refresh or load-more is scheduled until its callback finishes; new
     * requests are refused while it is set.
     */
    private boolean loading = false;
    /**
     * Set to false when a load-more returns no items, which stops the scroll listener from asking
     * again; a non-empty refresh sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Each DealRow holds two consecutive query results. This is the list HomeNewAdapter displays,
     * so changes need a notify call to appear.
     */
    public List<DealRow> pairs = new ArrayList<>();
    private FloatingActionButton fab;
    private boolean fabShown = false;

    private int spanCount = 6;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        fab = findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        ImageButton btn = findViewById(R.id.back_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // 刷新容器
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setStyle(1,1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        // 列表视图
        recyclerView = findViewById(R.id.can_content_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a grid layout manager
        final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new HomeNewAdapter(this, null, 0, pairs);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        // An empty list means nothing has been fetched yet, so the first page is requested through
        // the refresh layout.
        if (pairs.size() < 1) {
            refreshLayout.autoRefresh();
        }
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The layout has one span, so the one-element array receives the single last
                // visible position.
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                final int lastVisiblePosition = lastPositions[0];
                // Scrolling down hides the button and scrolling up shows it; fabShown avoids
                // repeated show or hide calls.
                if (dy > 0 && fabShown) {
                    fabShown = false;
                    fab.hide();
                } else if (dy < 0 && !fabShown) {
                    fabShown = true;
                    fab.show();
                }
                // Near the top, when the last visible row is at position 8 or less, the button
                // stays hidden even while scrolling up.
                if (lastVisiblePosition <= 8 && fabShown) {
                    fabShown = false;
                    fab.hide();
                }

                // Fetching starts seven rows before the end: with 10 rows, it triggers once
                // position 3 is visible.
                boolean loadMore = lastVisiblePosition >= adapter.getItemCount() - 7;
                // Requiring pairs.size() > 0 keeps this from firing on the empty list before the
                // first refresh completes, a case the initial autoRefresh already covers.
                if (!TqgActivity.this.loading && loadMore && TqgActivity.this.hasMore
                        && pairs.size() > 0) {
                    // onLoadMore() checks and sets the flag itself.
                    TqgActivity.this.onLoadMore();
                }
            }
        };
    }

    @Override
    public void onRefresh() {
        // A refresh requested while another request runs only ends the pull indicator; the flag is
        // cleared only by the running request's callback.
        if (!loading) {
            loading = true;
            // The query starts 50 ms later through the refresh layout's handler.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshItems();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreItems();
            }
        }, 50);
    }

    protected void refreshItems() {
        AVQuery query = new AVQuery("item");
        query.whereEqualTo("is_tqg",1);

        // Results may come from a cached copy up to 600000 ms (ten minutes) old before the network
        // is tried.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(600000L);

        query.orderByDescending("createdAt");
        query.limit(20);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // An empty result keeps the existing rows instead of clearing them.
                    if (list.size() > 0) {
                        pairs.clear();
                        hasMore = true;
                        adapter.notifyDataSetChanged();

                        // Results are paired in order. With an odd count, the last item has no
                        // partner and is left out, so 7 results give 3 rows.
                        for (int i = 0; i < list.size(); i+=2) {
                            if(i+1<list.size()){
                                DealRow pair = new DealRow(spanCount, list.get(i), list.get(i + 1));
                                pairs.add(pair);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Tools.getInstance().ShowError(TqgActivity.this,e);
                }
                // Runs on success and on error alike, so the indicator stops and later requests
                // are allowed.
                refreshLayout.refreshComplete();
                loading = false;
            }
        });
    }

    protected void loadMoreItems() {
        AVQuery query = new AVQuery("item");
        query.whereEqualTo("is_tqg",1);
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(600000L);

        if(pairs.size()>0){
            // Pages by the creation time of the last row's second item. The next page holds only
            // items strictly older than it, so an unpaired leftover from the previous page is
            // fetched again.
            query.whereLessThan("createdAt",pairs.get(pairs.size()-1).leanObjectSecond.getCreatedAt());
        }
        query.orderByDescending("createdAt");
        query.limit(20);

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        for (int i = 0; i < list.size(); i+=2) {
                            if(i+1<list.size()){
                                DealRow pair = new DealRow(spanCount, list.get(i), list.get(i + 1));
                                pairs.add(pair);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // no data ..
                        hasMore = false;
                        Tools.getInstance().ShowToast(TqgActivity.this,"没有更多淘抢购宝贝了");
                    }
                } else {
                    Tools.getInstance().ShowError(TqgActivity.this,e);
                }
                // As in refreshItems, the flag is cleared whatever the outcome.
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        });
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back finishes with the same slide-out transition as the back button; the method returns
        // false for every key without calling the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }

        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tqg;
    }

}
