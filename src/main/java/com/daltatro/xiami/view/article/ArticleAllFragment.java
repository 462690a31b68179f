/*
 * Shows the first, unfiltered tab: a pull-to-refresh, load-more list of "hdk_article" records,
 * newest first, ten per request. `onRefresh` and `onLoadMore` each set `isLoading` and post a
 * query 50 ms later; the scroll listener also calls `onLoadMore` near the list end.
 * `downRefreshFunc` replaces the contents of `notifyData`. `upRefreshFunc` appends records older
 * than the last one shown. Both callbacks clear `isLoading` and end the layout's indicator.
 * `notifyData` is the same list the adapter reads, so it is changed in place and then followed by
 * `notifyDataSetChanged`. The first load starts only when the fragment first becomes visible.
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

public class ArticleAllFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private RecyclerView mRecyclerView;
    private ArticleRecyclerViewAdapter recyclerViewAdapter;

    private CanRefreshLayout canRefreshLayout;
    /**
     * Set before a query is posted and cleared in that query's callback, so refresh and load-more
     * never overlap.
     */
    private boolean isLoading = false;
    /**
     * Becomes false once a page returns fewer than ten records; only a successful full refresh
     * sets it back to true.
     */
    private boolean hasMoreData = true;
    /**
     * The adapter is built over this exact list, so it must be mutated, never reassigned.
     */
    public List<LCObject> notifyData = new ArrayList<>();
    private FloatingActionButton upfab;
    /**
     * Records whether the top button is showing, so `show` and `hide` are only called when the
     * state changes.
     */
    private boolean isUpVisible = false;
    /**
     * 0 means no category filter; any positive value filters on "talentcat" as its decimal string.
     */
    private int mItemCat = 0;
    /**
     * Makes sure the automatic first refresh happens only once per fragment instance.
     */
    private boolean isInit = false;

    /**
     * An optional shared pool; it only takes effect if assigned before `onCreateView` first builds
     * the list.
     */
    RecyclerView.RecycledViewPool mPool;

    protected void downRefreshFunc() {
        // 创建查询对象
        LCQuery<LCObject> query = new LCQuery<>("hdk_article");
        if (mItemCat > 0) {
            query.whereEqualTo("talentcat", String.valueOf(mItemCat));
        }

        query.orderByDescending("createdAt");

        // With `CACHE_ELSE_NETWORK` and a ten-minute max age, a cached result younger than ten
        // minutes is returned instead of making a network request.
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(10));
        query.limit(10);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> articles, LCException e) {
                // 返回满足条件的 articles
                if (e == null) {
                    // The list is cleared and the adapter notified before new rows are added. A
                    // refresh that returns zero records therefore leaves an empty list.
                    notifyData.clear();
                    hasMoreData = true;
                    recyclerViewAdapter.notifyDataSetChanged();
                    notifyData.addAll(articles);
                    recyclerViewAdapter.notifyDataSetChanged();
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // This runs on both success and error, so the spinner always stops and later loads
                // are unblocked.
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
                // The array has one slot because the layout manager is built with a single span.
                int[] lastPositions = new int[1];
                layoutManager.findLastVisibleItemPositions(lastPositions);
                int lastVisibleItemPosition = lastPositions[0];
                // When `dy` is positive (moving toward the list end), the button hides; when `dy`
                // is negative, it shows.
                if (dy > 0 && isUpVisible == true) {
                    isUpVisible = false;
                    //向下滚动 隐藏
                    upfab.hide();
                } else if (dy < 0 && isUpVisible == false) {
                    isUpVisible = true;
                    //向上滚动 显示
                    upfab.show();
                }

                // While the last visible position is 8 or less, the button is hidden, even right
                // after an upward scroll showed it.
                if (lastVisibleItemPosition <= 8 && isUpVisible == true) {
                    isUpVisible = false;
                    //靠近顶部 隐藏
                    upfab.hide();
                }

                // Example: with 20 items the threshold is 20 − 1 − 6 = 13, so loading starts once
                // item 13 or later is visible.
                if (lastVisibleItemPosition >= recyclerViewAdapter.getItemCount() - 1 - 6) {
                    isBottom = true;
                }
                // `notifyData.size() > 0` stops load-more from firing before the first page has
                // arrived.
                if (!ArticleAllFragment.this.isLoading && isBottom && ArticleAllFragment.this.hasMoreData && notifyData.size() > 0) {
                    ArticleAllFragment.this.onLoadMore();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // `rootView` is kept across calls, so views, listeners and the adapter are built only once
        // and reused when the view is recreated.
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

            if (mPool != null) {
                mRecyclerView.setRecycledViewPool(mPool);
            }

            // Set the adapter

            StaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

            mRecyclerView.setLayoutManager(layoutManager);
            // The adapter receives `notifyData` itself, plus a true flag that `ArticleFragment`
            // passes as false.
            recyclerViewAdapter = new ArticleRecyclerViewAdapter(
                    getActivity(), this, notifyData, true);
            mRecyclerView.setAdapter(recyclerViewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Only the first visible event starts a load, through the refresh layout's automatic
        // refresh.
        if (isVisible && !isInit) {
            isInit = true;
            canRefreshLayout.autoRefresh();
        }
    }


    @Override
    public void onLoadMore() {
        // A load-more is ignored while another load is in flight. The query itself runs
        // 50 ms later on the layout's handler.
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
        // If a load is already running, the pull indicator is ended at once and no second query is
        // posted.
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
     * Also derives the fragment tag from the category; for example, category 3 gives
     * "ArticleAllFragment3".
     */
    public void setItemCat(int itemCat) {
        mItemCat = itemCat;
        mFragmentTag = ArticleAllFragment.class.getSimpleName() + mItemCat;
    }


    protected void upRefreshFunc() {

        // 创建查询对象
        LCQuery<LCObject> query = new LCQuery<>("hdk_article");
        if (mItemCat > 0) {
            query.whereEqualTo("talentcat", String.valueOf(mItemCat));
        }
        query.orderByDescending("createdAt");

        // The list is sorted newest first, so its last item is the oldest. Asking for records
        // strictly older than it gives the next page; an empty list gets the first page instead.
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
                    // Example: a page of 7 records sets `hasMoreData` to false, and
                    // scroll-triggered loads stop until the next refresh.
                    if (articles.size() < 10) {
                        hasMoreData = false;
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on both success and failure, so the footer always finishes and `isLoading`
                // is released.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));

    }


}
