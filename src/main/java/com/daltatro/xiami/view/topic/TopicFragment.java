/*
 * Shows the same LeanCloud topic list as a ViewPager page. Its views are built once into the
 * inherited rootView, and the first load waits until the page first becomes visible. Refresh and
 * load-more share one path: a guarded entry point sets loading and posts the query, and the
 * callback updates the shared items list, notifies the adapter through notifyAdapter and clears
 * loading. Here onRefresh itself resets hasMore, and queries are posted without a delay.
 */
package com.daltatro.xiami.view.topic;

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
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;

public class TopicFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {
    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * Set by onRefresh or onLoadMore before posting and cleared only in the query callback, so at
     * most one query runs at a time.
     */
    private boolean loading = false;
    private boolean hasMore = true ;
    private HomeNewAdapter adapter;
    /**
     * List given to the adapter when the view is first built and changed in place by both loaders.
     */
    private List<HomeItem> items=new ArrayList<>();
    private Handler handler= new Handler(Looper.getMainLooper());
    private FloatingActionButton fab;
    private boolean fabVisible = false;
    /**
     * Makes sure the automatic first refresh happens only on the first visible change, not on
     * every later return to this page.
     */
    private boolean loadedOnce = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the page is shown again, the inflated view is reused, so listeners and the adapter
        // are attached only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_topic, container, false);
            refreshLayout = rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnLoadMoreListener(this);
            refreshLayout.setOnRefreshListener(this);
            recyclerView = rootView.findViewById(R.id.can_content_view);
            recyclerView.setHasFixedSize(true);
            fab = rootView.findViewById(R.id.fab);
            fab.hide();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fab.hide();
                    recyclerView.scrollToPosition(0);
                }
            });
            MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(TopicFragment.this.getActivity());
            layoutManager.setRecycleChildrenOnDetach(true);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new HomeNewAdapter(TopicFragment.this.getActivity(), null, -1, items);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(createScrollListener(layoutManager));
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // A page with rows already loaded is not refreshed when it first becomes visible.
        if (isVisible && !loadedOnce) {
            loadedOnce = true;
            if (items.size() < 1) {
                refreshLayout.autoRefresh();
            }
        }
    }

    RecyclerView.OnScrollListener createScrollListener(LinearLayoutManager layoutManager){
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                // For example, with 12 adapter rows, loading starts once the last visible position
                // reaches 5 (12 − 7).
                boolean shouldLoad = lastPosition >= adapter.getItemCount() - 7;
                if (dy > 0 && fabVisible) {
                    fabVisible = false;
                    fab.hide();
                } else if (dy < 0 && !fabVisible) {
                    fabVisible = true;
                    fab.show();
                }
                // Near the top (last visible position 8 or less) the fab is hidden even after an
                // upward scroll.
                if(lastPosition<=8 && fabVisible){
                    fabVisible = false;
                    fab.hide();
                }
                // Needs more than two rows already loaded. onLoadMore() sets loading and guards
                // against overlap itself.
                if (!loading && shouldLoad && hasMore && items.size()>2) {
                    TopicFragment.this.onLoadMore();
                }
            }
        };
    }
    @Override
    public void onRefresh() {
        if (!loading){
            loading = true;
            // Each refresh re-enables paging, even if that refresh then fails.
            hasMore = true;
            // loading is set before posting, so a scroll event that arrives before the query
            // starts cannot queue a load-more.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    loadTopics();
                }
            });
        } else {
            // Ends the refresh spinner at once when another load already holds the flag.
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        if (loading) {
            // A load-more that arrives while busy is dropped, and the footer is closed.
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadMoreTopics();
            }
        });
    }

    protected void loadTopics() {
        LCQuery<LCObject> query = new LCQuery<>("topic");
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // Results cached within the last hour (3600 × 1000 ms) are used before the network is
        // queried.
        query.setMaxCacheAge(3600 * 1000);
        query.orderByDescending("createdAt");
        query.limit(6);

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>(){
            @Override
            public void done(List<LCObject> data, LCException e) {
                if(e == null) {
                    // On an empty result the current rows stay; the list is only cleared when a
                    // new page is in hand.
                    if (data.size() > 0) {
                        items.clear();
                        notifyAdapter(handler, recyclerView, adapter);
                        for(int i=0 ; i<data.size() ;i++){
                            HomeItem hnew = new HomeItem(23, data.get(i));
                            items.add(hnew);
                        }
                        notifyAdapter(handler, recyclerView, adapter);
                    }
                } else {
                    Tools.getInstance().ShowError(TopicFragment.this.getActivity(),e);
                }
                // Called on every outcome so the spinner stops and later loads can run.
                refreshLayout.refreshComplete();
                loading = false;
            }
        }));
    }

    protected void loadMoreTopics() {
        LCQuery<LCObject> query = new LCQuery<>("topic");
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(3600 * 1000);
        query.orderByDescending("createdAt");
        query.limit(6);
        // Without rows there is no cursor, so the newest page is fetched; otherwise only rows
        // older than the last row's leanObjectFirst createdAt come back.
        if (items.size() > 0) {
            query.whereLessThan("createdAt", items.get(items.size()-1).leanObjectFirst.getCreatedAt());
        }

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>(){
            @Override
            public void done(List<LCObject> data, LCException e) {
                if(e == null) {
                    if (data.size() > 0) {
                        for(int i=0; i<data.size() ;i++){
                            HomeItem hnew = new HomeItem(23,data.get(i));
                            items.add(hnew);
                        }
                        notifyAdapter(handler, recyclerView, adapter);
                    }else{
                        // hasMore stays false until the next onRefresh, so scrolling no longer
                        // triggers load-more.
                        hasMore = false;
                    }
                } else {
                    Tools.getInstance().ShowError(TopicFragment.this.getActivity(),e);
                }
                // Closes the footer and frees the flag after success, empty page or error.
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        }));
    }

    // Retries on the handler until the RecyclerView is not in a layout pass
    protected void notifyAdapter(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Adapter changes during a RecyclerView layout pass are not allowed, so the post
                // is repeated until the pass has finished.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }else {
                    notifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

}
