/*
 * Shows the signed-in user's rows from the "vip_point_record" class, newest first, in a one-column
 * list with pull-to-refresh and endless scrolling. A refresh replaces the shared records list with
 * the newest 20 rows. A load-more appends the next 20 rows older than the last row held, using
 * that row's creation time as the cursor. The adapter reads the same list object, so each change
 * is followed by notifyDataSetChanged. The loading flag keeps requests from overlapping: onRefresh
 * and onLoadMore set it before posting a query, and the query callback or early return clears it.
 */
package com.daltatro.xiami.view.jfb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class VipRecordActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    /**
     * Set before a query is posted and cleared when that query finishes or returns early; while
     * true, new refresh and load-more requests are dropped.
     */
    private boolean loading = false;
    /**
     * Becomes false once a load-more query returns no rows. After that, scrolling no longer pages
     * until a refresh reloads the first page.
     */
    private boolean hasMore = true;

    /**
     * Handed to the adapter as the same object, so it is changed in place with clear and addAll;
     * reassigning it would leave the list view on the old list.
     */
    public List<LCObject> records = new ArrayList<>();

    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;
    private VipRecyclerViewAdapter adapter;
    private FloatingActionButton fab;

    /**
     * Sort field for both queries; the load-more cursor compares it with the last row's creation
     * time, so the two only match while this stays "createdAt".
     */
    private String orderKey;

    /**
     * Mirrors whether the back-to-top button is shown, so show and hide are only called on a
     * change.
     */
    private boolean fabShown = false;

    @Override
    protected void initData() {
        super.initData();
        orderKey = "createdAt";
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(
                ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        fab = findViewById(R.id.fab);
        fab.hide();    //初始化時隱藏
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                // Jumps to the first row without a smooth scroll and hides the button, which the
                // scroll listener would hide near the top anyway.
                recyclerView.scrollToPosition(0);
            }
        });

        ((TextView)findViewById(R.id.app_name)).setText("\u6210\u957f\u503c\u660e\u7ec6");
        ImageButton back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        LCUser currentUser = LCUser.getCurrentUser();

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);
        recyclerView = findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        // A single span, so findLastVisibleItemPositions fills one slot.
        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new VipRecyclerViewAdapter(VipRecordActivity.this, null, records);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        // Loads the first page automatically only for a signed-in user with an empty list;
        // otherwise the list stays empty until a pull.
        if (records.size() < 1 && currentUser != null)
            refreshLayout.autoRefresh();

    }

    /**
     * Fetches the newest 20 rows whose user_id equals the current user's object id and replaces
     * the list with them. Without a signed-in user it stops the spinner and clears loading, and no
     * query is sent.
     */
    protected void loadRecords() {
        LCObject currentUser = LCUser.getCurrentUser();
        if (currentUser == null) {
            refreshLayout.refreshComplete();
            loading = false;
            return;
        }
        LCQuery<LCObject> query = new LCQuery<>("vip_point_record");
        query.whereEqualTo("user_id", currentUser.getObjectId());
        query.orderByDescending(orderKey);

        query.limit(20);

        //執行查詢的方法
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> results, LCException e) {
                if (e == null) {
                    // The list is replaced by the reply, which empties it when the reply has no rows.
                    records.clear();
                    adapter.notifyDataSetChanged();
                    if (results.size() > 0) {
                        records.addAll(results);
                        adapter.notifyDataSetChanged();
                        // Turns paging back on once the first page has rows; an empty first page
                        // leaves the flag unchanged.
                        hasMore = true;
                    }
                } else {
                    // On failure the rows already shown are kept; the spinner is still stopped
                    // below.
                    Tools.getInstance().ShowError(VipRecordActivity.this, e);
                }
                // Runs after both outcomes, so the spinner stops and the next request is not
                // blocked.
                refreshLayout.refreshComplete();
                loading = false;
            }
        }));
    }

    /**
     * Returns the listener run on every scroll step. It toggles the back-to-top button by scroll
     * direction and starts a load-more near the end.
     */
    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItem = lastVisibleItems[0];

                // Down (dy > 0) hides the button and up (dy < 0) shows it; fabShown avoids
                // repeated calls on every step.
                if (dy > 0 && fabShown) {
                    fabShown = false;
                    fab.hide();
                } else if (dy < 0 && !fabShown){
                    fabShown = true;
                    fab.show();
                }
                // Keeps the button hidden while row 8 or an earlier row is the last one visible,
                // even when scrolling up.
                if(lastVisibleItem <= 8 && fabShown) {
                    fabShown = false;
                    fab.hide();
                }

                // True when the last visible row is within 7 of the end. For example, with 40
                // items it holds from position 33 on.
                boolean loadMore = lastVisibleItem >= adapter.getItemCount() - 7;
                // This is where hasMore stops paging for scroll events, and the size check keeps
                // an empty list from paging.
                if (!loading && loadMore && hasMore && records.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the toolbar button's exit animation; false is
        // returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    public void onLoadMore() {
        // A load-more requested while any query is in flight only stops the footer.
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        // Set before the 50 ms delay, so triggers arriving inside that window see loading and are
        // dropped.
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreRecords();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // A refresh requested while any query is in flight is dropped and its spinner stopped.
        if (!loading) {
            loading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadRecords();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    /**
     * Appends the next 20 rows for the current user that are older than the last row held. Without
     * a signed-in user it stops the footer and clears loading.
     */
    protected void loadMoreRecords() {
        LCObject currentUser = LCUser.getCurrentUser();
        if (currentUser == null) {
            refreshLayout.loadMoreComplete();
            loading = false;
            return;
        }
        LCQuery<LCObject> query = new LCQuery<>("vip_point_record");
        query.whereEqualTo("user_id", currentUser.getObjectId());
        query.orderByDescending(orderKey);
        query.limit(20);

        // Cursor for the next page. If the last row held was created at 09:30, this page holds the
        // newest 20 rows created before 09:30. The cursor is skipped only when the list is empty.
        if (records.size() > 0)
            query.whereLessThan(orderKey, records.get(records.size() - 1).getCreatedAt());

        //執行查詢的方法
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> results, LCException e) {
                if (e == null) {
                    if (results.size() > 0) {
                        records.addAll(results);
                        adapter.notifyDataSetChanged();
                    } else {
                        // Paging stays off until a refresh reloads the first page and resets
                        // this flag.
                        hasMore = false;
                    }
                } else {
                    // On failure hasMore is left as it is, so a later scroll near the end tries
                    // again.
                    Tools.getInstance().ShowError(VipRecordActivity.this, e);
                }
                // Runs after both outcomes, so the footer stops and the next request can run.
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        }));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_vip_point_record;
    }
}
