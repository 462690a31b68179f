/*
 * Shows the records of the hdk_kq class whose hour_type equals hourType, six at a time and newest
 * first, in a single-column list with a back-to-top button. Loading starts the first time the page
 * becomes visible. A refresh goes through onRefresh to loadLatest, which replaces the list;
 * load-more or scrolling near the end goes through onLoadMore to loadOlder, which appends the next
 * older page. Both paths share isLoading, so only one query runs at a time, and every adapter
 * update is routed through notifyWhenIdle.
 */
package com.daltatro.xiami.view.kuaiqiang;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;

public class KqDetailFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {

    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Pool shared by the pages of one KqFragmentAdapter; it is null on a page restored without
     * getItem, and then the list keeps its own pool.
     */
    RecyclerView.RecycledViewPool recycledViewPool;

    private KqRecyclerViewAdapter adapter;
    private FloatingActionButton fab;
    /**
     * Set to true before a query is posted and back to false in its callback, on success and on
     * error alike; onRefresh, onLoadMore and the scroll listener all refuse to start a query while
     * it is true.
     */
    private boolean isLoading = false;
    private boolean hasMore = true;
    /**
     * Backing list handed to KqRecyclerViewAdapter; it is changed in place and the adapter is told
     * about changes through notifyWhenIdle.
     */
    private List<AVObject> items = new ArrayList<>();

    /**
     * The hour_type value queried; it stays 0 until KqFragmentAdapter sets it or onCreateView
     * reads it from the arguments.
     */
    public int hourType = 0;

    //fab是否显示
    private boolean fabShown = false;

    //标记是否已经开始首次加载
    private boolean initialLoaded = false;

    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built only once, so the listeners, the adapter and the loaded items survive
        // the view being requested again.
        if (rootView == null) {
            if (getArguments() != null) {
                // The arguments win over the field, so a restored page, whose field is back at 0,
                // still queries its own hour_type.
                hourType = getArguments().getInt("hourType", hourType);
            }

            rootView = inflater.inflate(R.layout.fragment_kuaiqiang_detail, container, false);
            refreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnLoadMoreListener(this);
            refreshLayout.setOnRefreshListener(this);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            recyclerView.setHasFixedSize(true);

            if(recycledViewPool!=null)
                recyclerView.setRecycledViewPool(recycledViewPool);

            fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            // Starts hidden; the scroll listener shows it only while scrolling up beyond the first
            // nine rows.
            fab.hide();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fab.hide();
                    recyclerView.scrollToPosition(0);
                }
            });

            // With a single span, findLastVisibleItemPositions in the scroll listener fills only
            // one array slot.
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(
                    1, StaggeredGridLayoutManager.VERTICAL);

            recyclerView.setLayoutManager(staggeredGridLayoutManager);

            adapter = new KqRecyclerViewAdapter(getContext(),this, items,hourType);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(createScrollListener(staggeredGridLayoutManager));
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible){
            // Only the first time the page becomes visible triggers a load; later visits keep the
            // list and rely on pull-to-refresh.
            if(!initialLoaded){
                //fragment标记为已经加载
                initialLoaded=true;
                //开始载入数据
                refreshLayout.autoRefresh();
            }
        }
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager staggeredGridLayoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // 找到最后可见的itemPosition
                int maxBottomArray[] = new int[1];
                staggeredGridLayoutManager.findLastVisibleItemPositions(maxBottomArray);
                int max = maxBottomArray[0];

                // Scrolling down hides the button and scrolling up shows it; fabShown keeps show
                // and hide from being called again while the state is unchanged.
                if (dy > 0 && fabShown) {
                    fabShown = false;
                    fab.hide();
                } else if (dy < 0 && !fabShown) {
                    fabShown = true;
                    fab.show();
                }
                //如果还在前8个以内，就隐藏返回顶部按钮
                if(max<=8 && fabShown){
                    fabShown = false;
                    fab.hide();
                }

                // Paging starts when the last visible row is within seven of the end. With 12 rows
                // the threshold is 5; with only the first 6 rows it is -1, so any scroll event
                // requests the next page.
                Boolean shouldLoadMore = max >= adapter.getItemCount() - 7;
                // items.size() > 0 stops paging before the first refresh has filled the list.
                // onLoadMore() checks and sets isLoading itself.
                if (isLoading == false && shouldLoadMore && hasMore && items.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onRefresh() {
        // isLoading is set before posting, so a second trigger before loadLatest runs is turned
        // away; a rejected refresh still calls refreshComplete so the layout leaves its refreshing
        // state.
        if (isLoading == false) {
            isLoading = true;
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    loadLatest();
                }
            });
        } else {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // Same guard as onRefresh, with loadMoreComplete ending the load-more state when a query
        // is already running.
        if (isLoading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadOlder();
            }
        });
    }

    protected void loadLatest() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("hdk_kq");
        query.whereEqualTo("hour_type",hourType);
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // A cached result up to 600000 ms (ten minutes) old may be returned; the network is used
        // when no such cached result exists.
        query.setMaxCacheAge(600000L);
        query.orderByDescending("createdAt");
        query.limit(6);

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> parseObjects, AVException e) {
                if (e == null) {
                    // An empty result leaves the current list in place instead of clearing it.
                    if(parseObjects.size()>0){
                        items.clear();
                        notifyWhenIdle(handler,recyclerView,adapter);
                        items.addAll(parseObjects);
                        notifyWhenIdle(handler,recyclerView,adapter);
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(),e);
                }
                // Runs on success and on error, so the refresh state and isLoading are reset after
                // every query.
                refreshLayout.refreshComplete();
                isLoading = false;
            }
        });
    }

    protected void loadOlder() {
        AVQuery<AVObject> query = new AVQuery<AVObject>("hdk_kq");
        query.whereEqualTo("hour_type",hourType);

        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(600000L);
        query.orderByDescending("createdAt");
        query.limit(6);
        // Keyset paging: rows come newest first, so the last item is the oldest loaded, and only
        // rows created strictly before it are requested; with an empty list the query matches
        // loadLatest's first page.
        if(items.size()>0){
            AVObject object = items.get(items.size() - 1);
            Object fromDate = object.get("createdAt");
            query.whereLessThan("createdAt",fromDate);
        }

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> parseObjects, AVException e) {
                if (e == null) {
                    if(parseObjects.size()>0){
                        // Appends without removing anything, so each call grows the list by at
                        // most six rows.
                        items.addAll(parseObjects);
                        notifyWhenIdle(handler,recyclerView,adapter);
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(),e);
                }
                refreshLayout.loadMoreComplete();
                isLoading = false;
            }
        });
    }
    protected void notifyWhenIdle(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        // let RecyclerView finish current calculation and to enqueue next calculation at same time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Calling notifyDataSetChanged while RecyclerView is computing a layout throws
                // IllegalStateException, so the runnable posts itself again until the layout pass
                // is over.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    notifyWhenIdle(handler,recyclerView, adapter);
                }
            }
        });
    }
}
