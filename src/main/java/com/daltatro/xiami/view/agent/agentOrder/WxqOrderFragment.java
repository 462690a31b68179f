/*
 * Shows the logged-in user's records from the LeanCloud class "wxq_order" as a paged list, with
 * pull-to-refresh, load-more, a four-tab status filter and a scroll-to-top button. onRefresh,
 * onLoadMore and the scroll listener each schedule a query 50 ms later. downRefreshFunc replaces
 * the shared data list with the newest 20 matches, and upRefreshFunc appends the next 20 older
 * ones. The isLoading flag allows one query at a time, and a refresh asked for during a load is
 * held in refreshPending and started when that load ends. The adapter holds the same list
 * instance, so every change to data is followed by a posted notifyDataSetChanged.
 */
package com.daltatro.xiami.view.agent.agentOrder;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class WxqOrderFragment extends MyBaseFragment implements  CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener{
    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    private WxqOrderRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Set when a query is scheduled, before the 50 ms delay, and cleared only at the end of a
     * query callback or the no-user branch.
     */
    private boolean isLoading = false;
    /**
     * Set to false when a load-more page comes back empty, and back to true by each successful
     * refresh. Only the scroll-triggered paging checks it; onLoadMore does not.
     */
    private boolean hasMoreData = true;
    private boolean refreshPending = false;
    /**
     * Passed by reference to the adapter. Entries stay in descending createdAt order, which the
     * paging cursor in upRefreshFunc depends on.
     */
    private List<LCObject> data = new ArrayList<>();
    private FloatingActionButton upfab;
    private boolean isUpVisible = false;
    private Handler handler ;
    private TextView all, pay,suc,fail;
    /**
     * Status filter sent as order_state. A value of -1 means no filter; the tabs set -1, 0, 1 or
     * 2.
     */
    private int state = -1;

    public WxqOrderFragment() {
        // Bound to the main looper, so adapter notifications posted through it run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_xiami_normal_record, container, false);
        canRefreshLayout = (CanRefreshLayout) view.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);
        upfab = (FloatingActionButton) view.findViewById(R.id.fab);
        upfab.hide();
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upfab.hide();
                mRecyclerView.scrollToPosition(0);
            }
        });


        // Each tab turns itself red and the other three black, then asks the refresh layout to
        // reload. Tapping the tab that is already selected does nothing because state is
        // unchanged.
        all = (TextView) view.findViewById(R.id.all);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state!= -1){
                    state = -1;
                    all.setTextColor(Color.RED);
                    pay.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });

        pay= (TextView) view.findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state!= 0){
                    state = 0;
                    pay.setTextColor(Color.RED);
                    all.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });

        suc= (TextView) view.findViewById(R.id.suc);
        suc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state!= 1){
                    state = 1;
                    suc.setTextColor(Color.RED);
                    pay.setTextColor(Color.BLACK);
                    all.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });

        fail= (TextView) view.findViewById(R.id.fail);
        fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state!= 2){
                    state = 2;
                    fail.setTextColor(Color.RED);
                    pay.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    all.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });

        return view;
    }

    /**
     * Starts paging when the last visible index is within 7 of the end; with 20 items that happens
     * from index 13 on. The top button appears on upward scrolls and hides on downward ones. It is
     * also forced hidden while the last visible index is 8 or less, that is, near the top.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // One slot is enough because onViewCreated builds the layout manager with a single
                // span.
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItemPosition = lastPositions[0];
                boolean loadMore = lastVisibleItemPosition >= recyclerViewAdapter.getItemCount() - 7;
                if (dy > 0 && isUpVisible) {
                    isUpVisible = false;
                    upfab.hide();
                } else if (dy < 0 && !isUpVisible) {
                    isUpVisible = true;
                    upfab.show();
                }
                if (lastVisibleItemPosition <=8 && isUpVisible) {
                    isUpVisible = false;
                    upfab.hide();
                }
                // isLoading is set here, before the load is posted, so further scroll events cannot
                // start a second request. The size check keeps paging from starting before the
                // first page has arrived.
                if (!isLoading && loadMore && hasMoreData && data.size()>0) {
                    isLoading = true;
                    postUpRefresh();
                }
            }
        };
    }

    /**
     * If a load is already running, only the footer indicator is closed, so it does not keep
     * spinning. The pending load will finish the work.
     */
    @Override
    public void onLoadMore() {
        // 上拉更多
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        postUpRefresh();
    }

    /**
     * The caller must have set isLoading already. The delay lets the current scroll or gesture
     * event finish first.
     */
    private void postUpRefresh() {
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);
    }

    /**
     * Called at the end of every load path, after isLoading has been cleared. If isLoading were
     * still true, onRefresh would just set the flag again and the refresh would never run.
     */
    private void runPendingRefresh() {
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
        }
    }

    /**
     * Deferred while any load is in flight; it runs once that load ends. isLoading stays true
     * until the query callback or the no-user branch clears it.
     */
    @Override
    public void onRefresh() {
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);

        } else {
            refreshPending = true;
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One column laid out vertically, which makes the staggered grid behave as a plain list.
        final MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new WxqOrderRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
        // data is a fragment field, so it can outlive a recreated view. A first load is triggered
        // only when the list is empty.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }

    }
    /**
     * Fetches the first page: the newest 20 orders of the current user, filtered by order_state
     * when state is 0 or more. Success replaces the whole list. Failure leaves the list as it was
     * and shows the error.
     */
    protected void downRefreshFunc() {
        final LCObject currentUser = LCUser.getCurrentUser();
        if (currentUser != null) {
            LCQuery<LCObject> query = new LCQuery<>("wxq_order");
            if(state>=0){
                query.whereEqualTo("order_state", state);
            }
            query.whereEqualTo("user_id", currentUser.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(20);


            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> list, LCException e) {
                    if(e==null){
                        data.clear();
                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                        data.addAll(list);
                        hasMoreData = true;
                        // 发布任务到UI线程，以更新数据
                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);

                    }else{
                        Tools.getInstance().ShowError(getActivity(),e);
                    }
                    // Both outcomes close the refresh indicator, release isLoading and then run
                    // any refresh that was deferred.
                    canRefreshLayout.refreshComplete();
                    isLoading = false;
                    runPendingRefresh();
                }
            }));
        } else {
            // Without a logged-in user nothing is queried, but the indicator and flags are still
            // reset so later requests can proceed.
            canRefreshLayout.refreshComplete();
            isLoading = false;
            runPendingRefresh();
        }
    }
    /**
     * Calls notifyDataSetChanged on the handler's thread. RecyclerView rejects notifications while
     * it is computing a layout, so in that case the call re-posts itself and retries on a later
     * turn of the message loop.
     */
    protected void postAndNotifyAdapter(Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    /* 如果RecyclerView正在计算布局，就延迟一下以后重试 */
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }
    /**
     * Fetches the next 20 orders with the same user and filter as downRefreshFunc, using the last
     * loaded item's createdAt as a cursor. For example, if the last row was created at 10:00, only
     * orders created strictly before 10:00 are returned.
     */
    protected void upRefreshFunc() {
        final LCObject currentUser = LCUser.getCurrentUser();

        if (currentUser != null) {
            LCQuery<LCObject> query = new LCQuery<>("wxq_order");
            if (state>=0){
                query.whereEqualTo("order_state", state);
            }
            query.whereEqualTo("user_id", currentUser.getObjectId());
            query.limit(20);
            query.orderByDescending("createdAt");
            // With an empty list no cursor is added, so the newest page is fetched and appended.
            if (data.size()>0){
                query.whereLessThan("createdAt", data.get(data.size()-1).getCreatedAt());
            }

            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> list, LCException e) {
                    if(e==null){
                        // An empty page marks the end of the data. Scroll paging stays off until
                        // the next successful refresh.
                        if (list.size()>0){
                            data.addAll(list);
                            postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                        }else{
                            hasMoreData = false;
                        }
                    }else{
                        Tools.getInstance().ShowError(getActivity(),e);
                    }
                    canRefreshLayout.loadMoreComplete();
                    isLoading = false;
                    runPendingRefresh();
                }
            }));
        } else {
            canRefreshLayout.loadMoreComplete();
            isLoading = false;
            runPendingRefresh();
        }
    }


}
