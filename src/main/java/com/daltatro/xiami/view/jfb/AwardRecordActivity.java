/*
 * Shows the signed-in user's award_record rows, newest first, in a single-column list with
 * pull-to-refresh and paging of 20 rows. onRefresh and onLoadMore both go through the shared
 * loading flag and a 50 ms post before refreshRecords or loadMoreRecords queries the server. Each
 * query callback completes the layout's indicator and clears loading. The scroll listener also
 * triggers onLoadMore near the end of the list and shows the back-to-top button while scrolling
 * upward. records is shared with AwardRecyclerViewAdapter, which reads it directly, so every
 * change is followed by notifyDataSetChanged.
 */
package com.daltatro.xiami.view.jfb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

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

public class AwardRecordActivity extends MyBaseActivity implements
        CanRefreshLayout.OnRefreshListener,
        CanRefreshLayout.OnLoadMoreListener
{
    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private AwardRecyclerViewAdapter adapter;
    private FloatingActionButton fab;
    /**
     * Stays true from the moment a refresh or load-more is scheduled until its query callback, or
     * the no-user early return, finishes. This keeps requests from overlapping.
     */
    private boolean loading = false;
    /**
     * Only an empty load-more page clears this, and a refresh that returns records sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Sort field for both queries, set to createdAt in initData.
     */
    private String orderField;
    public List<LCObject> records = new ArrayList<LCObject>();
    /**
     * Mirrors whether fab is shown, so hide and show are called only when the state changes.
     */
    private boolean fabVisible = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_award_record;
    }

    @Override
    protected void initData() {
        super.initData();
        orderField = "createdAt";
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));

        View parent = BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
        parent.setBackground(ContextCompat.getDrawable(this ,R.drawable.shape_liner_color3));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The button starts hidden, and scrolling up reveals it.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        LCObject user = LCUser.getCurrentUser();
        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        // A single span makes this a plain vertical list, and the scroll listener relies on that
        // span count of 1 for its one-element position array.
        MyStaggeredGridLayoutManager  layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new AwardRecyclerViewAdapter(this , null, records);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        // Only a signed-in user with an empty list starts the first load, which goes through the
        // refresh layout.
        if ( records.size() < 1 && user != null) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Replaces the list with the first 20 records for the current user; with no user it only ends
     * the refresh state.
     */
    protected void refreshRecords()
    {
        LCObject user = LCUser.getCurrentUser();
        if (user == null) {
            refreshLayout.refreshComplete();
            loading = false;
            return;
        }
        LCQuery<LCObject> query = new LCQuery<>("award_record");
        query.whereEqualTo("user_id", user.getObjectId());
        query.orderByDescending(orderField);

        query.limit(20);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> objects, LCException e) {
                if (e == null) {
                    // An empty result clears the list too.
                    records.clear();
                    adapter.notifyDataSetChanged();
                    if(objects.size()>0) {

                        records.addAll(objects);
                        adapter.notifyDataSetChanged();
                        hasMore = true;
                    }
                } else {
                    // 异常处理
                    Tools.getInstance().ShowError(AwardRecordActivity.this,e);
                }
                refreshLayout.refreshComplete();
                loading = false;
            }
        }));

    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager){
        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] lastPositions = new int[1];
                layoutManager.findLastVisibleItemPositions(lastPositions);
                int lastVisibleItemPosition = lastPositions[0];
                // Loading starts when the last visible position is within 7 of the end. With 20
                // records, position 13 or later qualifies.
                boolean loadMore = lastVisibleItemPosition >= adapter.getItemCount()-7;
                // Scrolling down hides the button and scrolling up shows it.
                if( dy > 0 && fabVisible){
                    fabVisible = false;
                    fab.hide();
                }else if( dy < 0 && !fabVisible ){
                    fabVisible = true;
                    fab.show();
                }
                // At position 8 or less the button is hidden, even while scrolling up.
                if( lastVisibleItemPosition <= 8 && fabVisible){
                    fabVisible = false;
                    fab.hide();
                }
                // The records check keeps an empty list from paging before the first refresh has
                // filled it.
                if ( !loading && loadMore && hasMore && records.size() > 0) {
                    onLoadMore();
                }
            }
        };
        return onScrollListener;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    public void onLoadMore() {
        // This sets loading itself, so the scroll listener and the layout's own gesture share it.
        if (loading) {
            // A request already in flight ends this gesture at once, so the footer does not stay
            // in its loading state.
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            public void run() {
                // refreshLayout对象调用loadMoreComplete方法设置加载完成,否则控件将一直处于加载状态
                loadMoreRecords();

            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // A refresh that arrives during another request is not queued; its indicator is closed
        // straight away.
        if( !loading ) {
            loading = true;
            refreshLayout.postDelayed(new Runnable() {
                public void run() {
                    // refreshLayout对象调用refreshComplete方法设置刷新完成,否则控件将一直处于刷新状态
                    refreshRecords();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    /**
     * Appends the next page of 20 records older than the last one held. An empty page sets hasMore
     * to false, which stops further paging until a refresh brings records back.
     */
    protected void loadMoreRecords() {
        LCObject user = LCUser.getCurrentUser();
        if (user == null) {
            refreshLayout.loadMoreComplete();
            loading = false;
            return;
        }
        LCQuery<LCObject> query = new LCQuery<>("award_record");
        query.whereEqualTo("user_id", user.getObjectId());
        query.orderByDescending(orderField);

        query.limit(20);
        if (records.size() > 0) {
            // Uses the last record's creation time as a cursor, and because the list is sorted
            // descending this fetches strictly older records. The cursor reads getCreatedAt
            // directly, so it matches the sort only while orderField is createdAt.
            query.whereLessThan(orderField, records.get(records.size() - 1).getCreatedAt());
        }

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> objects, LCException e) {
                if (e == null) {
                    if(objects.size()>0) {
                        records.addAll(objects);
                        adapter.notifyDataSetChanged();
                    }else{
                        hasMore = false;
                    }
                } else {
                    // 异常处理
                    Tools.getInstance().ShowError(AwardRecordActivity.this,e);
                }
                // Runs on both success and failure, so the footer and the loading flag are
                // released either way.
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        }));
    }
}
