/*
 * Shows one category tab's article list with pull-to-refresh and load-more over "hdk_article",
 * newest first, ten records per page. `onRefresh` and `onLoadMore` guard on `isLoading` and post
 * their query 50 ms later; the scroll listener calls `onLoadMore` near the end of the list.
 * `downRefreshFunc` swaps in a fresh first page. `upRefreshFunc` pages backwards, using the oldest
 * shown record's creation time. Both callbacks release `isLoading` and stop the layout's
 * indicator. `notifyData` is shared with the adapter and changed in place. The category is set
 * through `setItemCat` before the first load, which starts the first time the fragment becomes
 * visible.
 */
package com.daltatro.xiami.view.article;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ArticleFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private RecyclerView mRecyclerView;
    private ArticleRecyclerViewAdapter recyclerViewAdapter;

    private CanRefreshLayout canRefreshLayout;
    /**
     * True from the moment a query is posted until its callback returns, which blocks concurrent
     * queries.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page comes back with fewer than ten records; set again by a successful
     * refresh.
     */
    private boolean hasMoreData = true;
    /**
     * The same list object is handed to the adapter, so replacing it would disconnect the adapter.
     */
    public List<LCObject> notifyData = new ArrayList<>();
    private FloatingActionButton upfab;
    /**
     * Tracks the top button's visibility so it only toggles on a change.
     */
    private boolean isUpVisible = false;
    /**
     * The category number, where 0 means unfiltered; it is sent to the server as a decimal string.
     */
    private int mItemCat = 0;
    /**
     * Guards the one-time automatic refresh on first visibility.
     */
    private boolean isInit = false;

    /**
     * Assigned by the pager adapter; applied only when the list is first created.
     */
    RecyclerView.RecycledViewPool mPool;

    protected void downRefreshFunc() {
        // 创建查询对象
        LCQuery<LCObject> query = new LCQuery<>("hdk_article");
        if (mItemCat > 0) {
            query.whereEqualTo("talentcat", String.valueOf(mItemCat));
        }

        query.orderByDescending("createdAt");

        // Within ten minutes, a cached result is used instead of a network fetch.
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(10));
        query.limit(10);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> articles, LCException e) {
                // 返回满足条件的 articles
                if (e == null) {
                    // Resetting `hasMoreData` lets load-more run again after a refresh. The list
                    // is cleared and the adapter notified before the new page is added.
                    hasMoreData = true;
                    notifyData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    notifyData.addAll(articles);
                    recyclerViewAdapter.notifyDataSetChanged();
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Always reached, so an error also ends the spinner and unlocks loading.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));

    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                boolean isBottom = false;
                // There is one slot for the single span of this layout manager.
                int[] lastPositions = new int[1];
                layoutManager.findLastVisibleItemPositions(lastPositions);
                int lastVisibleItemPosition = lastPositions[0];
                // Moving toward the end hides the top button; moving back toward the start shows
                // it.
                if (dy > 0 && isUpVisible == true) {
                    isUpVisible = false;
                    //向下滚动 隐藏
                    upfab.hide();
                } else if (dy < 0 && isUpVisible == false) {
                    isUpVisible = true;
                    //向上滚动 显示
                    upfab.show();
                }

                // Near the top (last visible position 8 or less), the button is forced hidden.
                if (lastVisibleItemPosition <= 8 && isUpVisible == true) {
                    isUpVisible = false;
                    //靠近顶部 隐藏
                    upfab.hide();
                }

                // Example: with 10 items, positions 3 and up count as the bottom, so the first
                // page alone can trigger a load-more.
                if (lastVisibleItemPosition >= recyclerViewAdapter.getItemCount() - 1 - 6) {
                    isBottom = true;
                }
                // An empty list never triggers load-more; the first page must come from a refresh.
                if (!ArticleFragment.this.isLoading && isBottom && ArticleFragment.this.hasMoreData && notifyData.size() > 0) {
                    ArticleFragment.this.onLoadMore();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // `rootView` persists, so the inflation and setup run only on the first call.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.fragment_article,
                    container, false);

            upfab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            upfab.hide();
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    upfab.hide();
                    mRecyclerView.scrollToPosition(0);
                }
            });


            canRefreshLayout = rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnRefreshListener(this);
            canRefreshLayout.setOnLoadMoreListener(this);


            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);

            // The pool is shared across category pages so cell views can be reused between them.
            if (mPool != null) {
                mRecyclerView.setRecycledViewPool(mPool);
            }

            // Set the adapter

            StaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

            mRecyclerView.setLayoutManager(layoutManager);
            // Passes false where `ArticleAllFragment` passes true; the list passed is `notifyData`
            // itself.
            recyclerViewAdapter = new ArticleRecyclerViewAdapter(
                    getActivity(), this, notifyData, false);
            mRecyclerView.setAdapter(recyclerViewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // The automatic refresh happens once, on the first visible event.
        if (isVisible && !isInit) {
            isInit = true;
            canRefreshLayout.autoRefresh();
        }
    }


    @Override
    public void onLoadMore() {
        // The 50 ms delay posts the query to the layout's handler; a load-more is dropped while any
        // load is running.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);

    }

    @Override
    public void onRefresh() {
        // If busy, the pull gesture is ended immediately and no query is posted.
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);

        } else {
            canRefreshLayout.refreshComplete();
        }

    }

    /**
     * Also sets the fragment tag; for example, category 2 yields "ArticleFragment2".
     */
    public void setItemCat(int itemCat) {
        mItemCat = itemCat;
        mFragmentTag = ArticleFragment.class.getSimpleName() + mItemCat;
    }


    protected void upRefreshFunc() {

        // 创建查询对象
        LCQuery<LCObject> query = new LCQuery<>("hdk_article");
        if (mItemCat > 0) {
            query.whereEqualTo("talentcat", String.valueOf(mItemCat));
        }
        query.orderByDescending("createdAt");

        // Records strictly older than the last (oldest) shown item form the next page; with no
        // items, the query returns the newest page.
        if (notifyData.size() > 0) {
            query.whereLessThan("createdAt", notifyData.get(notifyData.size() - 1).getDate("createdAt"));

        }
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(10));
        query.limit(10);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> articles, LCException e) {
                // 返回满足条件的 articles
                if (e == null) {
                    notifyData.addAll(articles);
                    recyclerViewAdapter.notifyDataSetChanged();
                    // A short page, for example 4 records, marks the end of the data.
                    if (articles.size() < 10) {
                        hasMoreData = false;
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on every outcome so the footer stops and `isLoading` clears.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));

    }


}
