/*
 * Shows the signed-in user's "score_record" rows, newest first, in a one-column list that grows in
 * pages of 20. Pull-to-refresh runs onRefresh, which calls loadRecords to replace the shared
 * records list. A load-more from the layout or from the scroll listener runs onLoadMore, which
 * calls loadMoreRecords to append rows created before the last row held. The adapter holds the
 * same list, so each change is followed by notifyDataSetChanged. isLoading allows one query at a
 * time, and hasMore halts scroll paging after an empty page.
 */
package com.daltatro.xiami.view.jfb;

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

public class ScoreRecordActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener
{

    private FloatingActionButton fab;
    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ScoreRecyclerViewAdapter adapter;

    /**
     * Raised before each posted query and lowered on every exit of both load methods; a missed
     * reset would block all later loads.
     */
    private boolean isLoading=false;
    /**
     * Cleared by an empty appended page and set again only by a refresh that returns rows; the
     * scroll listener checks it.
     */
    private boolean hasMore=true;
    /**
     * Sort field for both queries; the cursor value comes from getCreatedAt, so it matches only
     * while this is "createdAt".
     */
    private String orderField;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_award_record;
    }

    @Override
    protected void initData() {
        super.initData();

        orderField="createdAt";
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup toolbar=findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));

        fab=findViewById(R.id.fab);
        // Hidden at start; upward scrolls reveal it, and a click scrolls back to row 0.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        TextView titleTV=findViewById(R.id.app_name);
        titleTV.setText("金币明细");

        ImageButton backBtn=findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        LCUser loginerInfo=LCUser.getCurrentUser();

        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);

        // A single span, so the scroll listener reads one last-visible position.
        final MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // records is passed by reference, so the activity's clear and addAll calls are what the
        // adapter renders after a notify.
        adapter = new ScoreRecyclerViewAdapter(this, null, records);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        // Auto-loads only for a signed-in user with an empty list.
        if (records.size() < 1 && loginerInfo != null)
            refreshLayout.autoRefresh();
    }


    protected void loadRecords()
    {
        final LCUser loginerInfo=LCUser.getCurrentUser();
        if (loginerInfo==null) {
            refreshLayout.refreshComplete();
            isLoading=false;
            return;
        }

        // First page: the user's 20 newest rows, with no cursor.
        LCQuery<LCObject> query=new LCQuery<>("score_record");
        query.whereEqualTo("user_id",loginerInfo.getObjectId());
        query.orderByDescending(orderField);
        query.limit(20);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> records, LCException e) {
                if (e==null)
                {
                    // Clearing happens only on success; on error the previous rows stay.
                    ScoreRecordActivity.this.records.clear();
                    adapter.notifyDataSetChanged();
                    if (records.size()>0)
                    {
                        // Unlike an appended page, a refresh that returns nothing leaves hasMore
                        // as it was, so the end state from an earlier append persists.
                        hasMore=true;
                        ScoreRecordActivity.this.records.addAll(records);
                        adapter.notifyDataSetChanged();
                    }

                }
                else
                    Tools.getInstance().ShowError(ScoreRecordActivity.this,e);

                // Reached on both outcomes, so the spinner stops and the flag drops even after an
                // error.
                refreshLayout.refreshComplete();
                isLoading=false;
            }
        }));
    }


    /**
     * Newest-first list shared with the adapter; the last entry's creation time is the next page's
     * cursor.
     */
    public List<LCObject> records = new ArrayList<>();
    /**
     * Mirrors whether the FAB is shown, so show and hide fire only on transitions.
     */
    private boolean fabVisible=false;

    @Override
    public void onRefresh() {
        // Marking loading before the 50 ms post turns away repeat triggers in that window, and
        // their spinner is closed immediately.
        if(!isLoading) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                public void run() {
                    loadRecords();
                }
            }, 50);
        } else
            refreshLayout.refreshComplete();
    }

    @Override
    public void onLoadMore() {
        if (!isLoading) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                public void run() {
                    loadMoreRecords();
                }
            }, 50);
        } else
            refreshLayout.loadMoreComplete();
    }

    protected void loadMoreRecords()
    {
        final LCUser loginerInfo=LCUser.getCurrentUser();
        if (loginerInfo==null) {
            refreshLayout.loadMoreComplete();
            isLoading=false;
            return;
        }

        LCQuery<LCObject> query=new LCQuery<>("score_record");
        query.whereEqualTo("user_id",loginerInfo.getObjectId());
        query.orderByDescending(orderField);
        query.limit(20);
        // Cursor paging: for example, after 40 rows the query asks for rows created before the
        // 40th, so new rows at the top cannot duplicate or skip entries. An empty list yields the
        // first page again.
        if (records.size()>0)
            query.whereLessThan(orderField, records.get(records.size()-1).getCreatedAt());
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> records, LCException e) {
                // The callback parameter hides the field, hence ScoreRecordActivity.this.records.
                if (e==null)
                {
                    // No rows back means the end, and scroll paging stops until a refresh returns
                    // rows.
                    if (records.size()>0) {
                        ScoreRecordActivity.this.records.addAll(records);
                        adapter.notifyDataSetChanged();
                    } else
                        hasMore=false;
                }
                else
                    Tools.getInstance().ShowError(ScoreRecordActivity.this,e);

                refreshLayout.loadMoreComplete();
                isLoading=false;
            }
        }));
    }


    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager)
    {
        return new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItem = lastPositions[0];

                // The scroll direction toggles the FAB: dy > 0 hides it and dy < 0 shows it.
                if (dy>0 && fabVisible)
                {
                    fabVisible=false;
                    fab.hide();
                }
                else if (dy<0 && !fabVisible)
                {
                    fabVisible=true;
                    fab.show();
                }

                // While position 8 or an earlier one is the last visible, the FAB stays hidden
                // regardless of direction.
                if (lastVisibleItem<=8 && fabVisible)
                {
                    fabVisible=false;
                    fab.hide();
                }

                // Prefetch rule: with 40 rows the threshold is 40 - 7 = 33, so position 33
                // becoming visible starts the next page.
                boolean loadMore=lastVisibleItem >=adapter.getItemCount() - 7;
                if (!isLoading && loadMore && hasMore)
                {
                    // Does nothing until the first page exists; the refresh path loads that.
                    if (records.size() > 0) {
                        onLoadMore();
                    }
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back finishes with the toolbar button's slide-out animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

}
