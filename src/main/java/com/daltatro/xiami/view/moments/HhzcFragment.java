/*
 * Lists records from the LeanCloud class hdk_hhzc, newest first, using the fragment_moments layout
 * with its show_fanli group hidden. A refresh, or the first visible show while the list is empty,
 * loads the newest six records through downRefreshFunc and replaces the list. Load-more gestures
 * and scrolling near the end call upRefreshFunc, which appends six older records keyed on the last
 * item's createdAt. The isLoading flag, set before each posted query and cleared in its callback,
 * keeps gestures and scrolling from starting a second query. postAndNotifyAdapter delivers every
 * change to the adapter on the main looper.
 */
package com.daltatro.xiami.view.moments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;

public class HhzcFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private RecyclerView mRecyclerView;  //内容列表
    private CanRefreshLayout canRefreshLayout;   //上拉下拉刷新控件
    private FloatingActionButton upfab;    //在需要的时候显示，回顶部
    private HomeNewAdapter mHomeNewAdapter;
    /**
     * Guards against overlapping queries; reset in every query callback, including failures.
     */
    private boolean isLoading = false; //是否请求数据中
    /**
     * Cleared when a page comes back empty and restored by a non-empty refresh; while false,
     * scrolling requests no more pages.
     */
    private boolean hasMoreData = true; //判断是否有加载数据
    /**
     * Backing list for the adapter; its last item's createdAt bounds the next page query.
     */
    private List<HomeItem> data = new ArrayList<>();
    /**
     * Main-looper handler through which adapter notifications are posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isUpVisible = false; //返回顶部按钮是否显示
    /**
     * Ensures the automatic first refresh is attempted at most once.
     */
    private boolean isInit = false;

    private void initData() {
        data.clear();
    }

    /**
     * First page: six hdk_hhzc rows by descending createdAt, from a cached result under five
     * minutes old when one exists, else from the network.
     */
    protected void downRefreshFunc() {
        LCQuery<LCObject> query = new LCQuery<>("hdk_hhzc");
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(5 * 60 * 1000);
        query.orderByDescending("createdAt");
        query.limit(6);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                if (e == null) {
                    // Only a non-empty result clears and refills the list; an empty result keeps
                    // what is shown.
                    if (list.size() > 0) {
                        data.clear();
                        hasMoreData = true;
                        // Notifies after the clear and again after the refill, each through the
                        // handler.
                        postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                        for (int i = 0; i < list.size(); i++) {
                            HomeItem homeItem = new HomeItem(25,list.get(i));
                            data.add(homeItem);
                        }
                        postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                    }

                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Reached on success and failure alike, so the indicator stops and isLoading is
                // released.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Scroll listener that toggles the back-to-top button by direction and starts paging near the
     * end.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final LinearLayoutManager layoutManager) {
        RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Last visible adapter index, used for the top threshold and for the paging
                // trigger.
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                /*滑动的时候显示按钮**/
                if (dy > 0) {
                    //向下滚动
                    if (isUpVisible) {
                        // Positive dy hides the button, negative dy shows it; the flag avoids
                        // repeated calls.
                        isUpVisible = false;
                        upfab.hide();
                    }
                } else if (dy < 0) {
                    //向上滚动
                    if (!isUpVisible) {
                        isUpVisible = true;
                        upfab.show();
                    }
                }
                //小于等于8，觉得不需要在现实
                if (lastPosition <= 8) {
                    // Near the top, with the last visible index at 8 or below, the button is kept
                    // hidden whatever the direction.
                    if (isUpVisible) {
                        isUpVisible = false;
                        upfab.hide();
                    }
                }
                // Fires within seven rows of the end; with 18 items it fires once the last visible
                // index is 11 or more.
                boolean isRefreshable = lastPosition >= mHomeNewAdapter.getItemCount() - 7;
                if (!isLoading && isRefreshable && hasMoreData) {
                    // No paging before the first page has filled the list.
                    if(data.size() > 0){
                        onLoadMore();}
                }

            }
        };
        return mOnScrollListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // Built only once; later calls reuse rootView and its attached listeners and adapter.
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_moments, container, false);
            canRefreshLayout = rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);
            mRecyclerView = rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            upfab = rootView.findViewById(R.id.fab);
            upfab.hide();
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upfab.hide();
                    mRecyclerView.scrollToPosition(0);
                }
            });
            ViewGroup view_gp  = rootView.findViewById(R.id.show_fanli);
            // This list has no switch, so the show_fanli group is hidden.
            view_gp.setVisibility(View.GONE);
            if(data.size()<1) {
                initData();
            }

            LinearLayoutManager manager = new MyLinearLayoutManager(getActivity());
            manager.setRecycleChildrenOnDetach(true);
            mRecyclerView.setLayoutManager(manager);
            // The adapter receives data, the list that the query callbacks fill.
            mHomeNewAdapter = new HomeNewAdapter(getActivity(),null,-1,data);
            mRecyclerView.setAdapter(mHomeNewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(manager));
        }
        return rootView;
    }


    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // On the first visible show with an empty list, asks the refresh layout to start a
        // refresh.
        if (isVisible) {
            if(!isInit) {
                isInit = true;
                if(data.size()<1) {
                    canRefreshLayout.autoRefresh();
                }
            }
        }
    }

    @Override
    public void onLoadMore() {
        // While a query is pending, a load-more request only ends the indicator.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        // Set before the post so repeated scroll events in the meantime do not queue more pages.
        isLoading = true;
        canRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        });
    }

    @Override
    public void onRefresh() {
        if(!isLoading) {
            isLoading = true;
            canRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            });
        } else {
            // While a query is pending, a refresh request is ended without starting another.
            canRefreshLayout.refreshComplete();
        }
    }

    /**
     * If the RecyclerView is computing a layout when the posted task runs, the task posts itself
     * again rather than notifying, since RecyclerView rejects notifications during layout.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    /**
     * Next older page: up to six rows with createdAt earlier than the last item's leanObjectFirst,
     * cached like the first page.
     */
    protected void upRefreshFunc() {
        LCQuery<LCObject> query = new LCQuery<LCObject>("hdk_hhzc");
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(5 * 60 * 1000);
        query.orderByDescending("createdAt");
        query.limit(6);
        // On an empty list no bound is set, so the newest rows come back.
        if(data.size()>0) {
            query.whereLessThan("createdAt", data.get(data.size()-1).leanObjectFirst.getCreatedAt());
        }
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                if (e == null) {
                    // Rows are appended; an empty page sets hasMoreData to false and ends
                    // scroll-driven paging.
                    if (list.size() > 0) {
                        // 数据存在，继续向下加载
                        for (int i = 0; i < list.size(); i++) {
                            HomeItem homeItem = new HomeItem(25,list.get(i));
                            data.add(homeItem);
                        }
                        postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                    } else {
                        //无数据不加载
                        hasMoreData = false;
                    }
                } else {
                    //显示错误
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Always stops the load-more indicator and clears isLoading, after errors too.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
}
