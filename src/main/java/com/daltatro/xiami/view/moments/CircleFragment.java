/*
 * Shows records from the LeanCloud class hdk_jxdp, newest first, in a pull-to-refresh list with a
 * back-to-top button and a switch whose state is kept in MMKV. A pull-down refresh, the first
 * visible show or a switch change runs downRefreshFunc, which replaces the list with the newest
 * six records. A load-more gesture or scrolling near the end runs upRefreshFunc, which appends six
 * records older than the last item. The query callbacks, the scroll listener and the gesture
 * handlers share isLoading, hasMoreData and data, and every list change reaches the adapter
 * through postAndNotifyAdapter on the main thread.
 */
package com.daltatro.xiami.view.moments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;

public class CircleFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private RecyclerView mRecyclerView;  //内容列表
    private CanRefreshLayout canRefreshLayout;   //上拉下拉刷新控件
    private FloatingActionButton upfab;    //在需要的时候显示，回顶部
    private HomeNewAdapter mHomeNewAdapter;
    /**
     * Set true before a query is posted and reset at the end of each query callback, whether the
     * query succeeded or failed.
     */
    private boolean isLoading = false; //是否请求数据中
    /**
     * Becomes false when a page query returns no rows, and true again after a non-empty refresh;
     * while it is false the scroll listener stops calling onLoadMore.
     */
    private boolean hasMoreData = true; //判断是否有加载数据
    /**
     * Items handed to the adapter, newest first; downRefreshFunc clears and refills it,
     * upRefreshFunc extends it, and its last element supplies the createdAt bound for the next
     * page.
     */
    private List<HomeItem> data = new ArrayList<>();
    /**
     * Bound to the main looper so adapter notifications posted from query callbacks run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isUpVisible = false; //返回顶部按钮是否显示
    /**
     * Lets onFragmentVisibleChange start the automatic refresh only on the first visible show.
     */
    private boolean isInit = false;
    /**
     * Switch state, read from and written to the MMKV store xmzk under the key circle_share_fanli.
     */
    private boolean share_fanli = false;

    private void initData() {
        data.clear();
    }

    /**
     * Loads the newest page: six hdk_jxdp rows by descending createdAt, taken from the cache when
     * a cached result is under five minutes old (5*60*1000 = 300000 ms), otherwise from the
     * network.
     */
    protected void downRefreshFunc() {
        LCQuery<LCObject> query = new LCQuery<>("hdk_jxdp");
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(5 * 60 * 1000);
        query.orderByDescending("createdAt");
        query.limit(6);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                if (e == null) {
                    // An empty result leaves the current list and hasMoreData unchanged; only a
                    // non-empty result replaces the list.
                    if (list.size() > 0) {
                        data.clear();
                        hasMoreData = true;
                        // The adapter is notified once after the clear and again after the refill,
                        // and both notifications go through the handler.
                        postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                        for (int i = 0; i < list.size(); i++) {
                            HomeItem homeItem = new HomeItem(22,list.get(i));
                            data.add(homeItem);
                        }
                        postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                    }

                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on every outcome, so the refresh indicator stops and isLoading is freed for
                // the next request.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    RecyclerView.OnScrollListener getOnBottomListener(final LinearLayoutManager layoutManager) {
        RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Adapter index of the last visible row; it decides both whether the button is
                // hidden near the top and when paging starts.
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                /*滑动的时候显示按钮**/
                if (dy > 0) {
                    //向下滚动
                    if (isUpVisible) {
                        // Scrolling toward the end hides the button, and scrolling back shows it;
                        // isUpVisible stops hide or show from being repeated on every scroll
                        // event.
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
                    // This overrides the direction rule: while the last visible index is 8 or
                    // less, the button stays hidden even when scrolling back.
                    if (isUpVisible) {
                        isUpVisible = false;
                        upfab.hide();
                    }
                }
                // Paging starts within seven rows of the end; for example, with 12 items it fires
                // once the last visible index reaches 5.
                boolean isRefreshable = lastPosition >= mHomeNewAdapter.getItemCount() - 7;
                if (!isLoading && isRefreshable && hasMoreData) {
                    // An empty list means the first page has not arrived, so no page query starts
                    // and the first load is left to downRefreshFunc.
                    if(data.size() > 0){
                    onLoadMore();}
                }

            }
        };
        return mOnScrollListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        // The view is built once and cached in rootView; later calls return it with its listeners,
        // adapter and scroll listener already attached, so none of them is added twice.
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
            Switch s_v = rootView.findViewById(R.id.s_v);
            MMKV mmkv = MMKV.mmkvWithID("xmzk");
            // Restores the stored switch state, or false when nothing was saved.
            share_fanli = mmkv.getBoolean("circle_share_fanli", false);
            s_v.setChecked(share_fanli);
            s_v.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A change stores the new state, empties the list, marks a load in progress
                    // and posts a fresh first-page query.
                    share_fanli = isChecked;
                    MMKV.mmkvWithID("xmzk").edit().putBoolean("circle_share_fanli", share_fanli);
                    data.clear();
                    postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                    // Setting the flag here keeps the scroll listener and the gestures idle until
                    // the callback of downRefreshFunc clears it.
                    isLoading = true;
                    canRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            downRefreshFunc();
                        }
                    });
                }
            });
            if(data.size()<1) {
                initData();
            }

            LinearLayoutManager manager = new MyLinearLayoutManager(getActivity());
            manager.setRecycleChildrenOnDetach(true);
            mRecyclerView.setLayoutManager(manager);
            // The adapter is given data, the list that the query callbacks fill and that
            // postAndNotifyAdapter announces.
            mHomeNewAdapter = new HomeNewAdapter(getActivity(),null,-1,data);
            mRecyclerView.setAdapter(mHomeNewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(manager));
        }
        return rootView;
    }


    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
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
        // A load-more that arrives while a query is pending only ends the layout's load-more
        // indicator.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        // The flag is set before posting, so a second scroll event cannot start another page
        // before upRefreshFunc runs.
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
            // A refresh that arrives while a query is pending is ended at once and does not start
            // a second query.
            canRefreshLayout.refreshComplete();
        }
    }

    /**
     * Posts notifyDataSetChanged to the handler; if the RecyclerView is in a layout pass at that
     * moment, the call is posted again instead, because RecyclerView rejects data-change
     * notifications during layout.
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
     * Loads the next older page: up to six rows whose createdAt is earlier than that of the last
     * item's leanObjectFirst, under the same cache rules as the first page.
     */
    protected void upRefreshFunc() {
        LCQuery<LCObject> query = new LCQuery<LCObject>("hdk_jxdp");
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(5 * 60 * 1000);
        query.orderByDescending("createdAt");
        query.limit(6);
        // With an empty list no bound is set, and the query returns the newest rows.
        if(data.size()>0) {
        query.whereLessThan("createdAt", data.get(data.size()-1).leanObjectFirst.getCreatedAt());
        }
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                if (e == null) {
                    // A non-empty page is appended; an empty page sets hasMoreData to false, so
                    // scrolling stops asking for pages until the next non-empty refresh.
                    if (list.size() > 0) {
                       // 数据存在，继续向下加载
                        for (int i = 0; i < list.size(); i++) {
                            HomeItem homeItem = new HomeItem(22,list.get(i));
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
                // Always ends the load-more indicator and clears isLoading, also after an error
                // shown through Tools.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
}
