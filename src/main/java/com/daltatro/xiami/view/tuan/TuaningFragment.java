/*
 * Shows one category's open groups in a single-column list with pull-to-refresh, paging and four
 * sort tabs. A refresh runs queryTuans, which replaces the list with the first 20 tuan_order rows
 * with state 0, sorted by sortKey descending. Paging runs loadMoreTuans, which appends the next 20
 * after the last loaded key. Both share the loading flag, so only one query runs at a time, and
 * hasMore stops scroll paging once a page comes back empty. The first query waits until the page
 * first becomes visible, and sharedViewPool must be set before the view is created.
 */
package com.daltatro.xiami.view.tuan;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class TuaningFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;
    private TuaningRecyclerViewAdapter adapter;
    private boolean loading = false;
    /**
     * The adapter reads this list directly; each query changes it in place and then notifies.
     */
    public List<AVObject> tuans = new ArrayList<AVObject>();
    private FloatingActionButton fab;
    /**
     * Tracks whether the button is showing, so the scroll listener calls show or hide only on a
     * change.
     */
    private boolean fabShown = false;
    /**
     * Set by the pager adapter before onCreateView, so every category page shares one pool.
     */
    RecyclerView.RecycledViewPool sharedViewPool;
    /**
     * The field to sort by, always descending; paging also compares against this key.
     */
    private String sortKey;
    private TextView timeSortView;
    private TextView priceSortView;
    private TextView salesSortView;
    private TextView discountSortView;

    /**
     * Cleared when a page returns no rows and set again by each successful refresh.
     */
    private boolean hasMore = true;
    /**
     * Stays 0 unless setCategoryId is called; queries filter on cid whenever it is above -1, so 0
     * filters on cid 0 too.
     */
    private int categoryId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires everything only while rootView is null; a later call returns the
        // existing view with its listeners.
        if (rootView == null) {
            // Matches the time tab, which starts red.
            sortKey = "createdAt";
            rootView = inflater.inflate(R.layout.activity_tuaning, container, false);

            fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            // Hidden at first; the scroll listener shows it when the list scrolls up.
            fab.hide();
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fab.hide();
                    // Jumps straight back to the first row.
                    recyclerView.scrollToPosition(0);
                }
            });

            timeSortView = (TextView) rootView.findViewById(R.id.time);
            timeSortView.setTextColor(Color.RED);
            // Each sort tab sets sortKey, turns itself red and the other three black, then calls
            // refreshLayout.autoRefresh(). The discount, price and sales tabs below repeat this.
            timeSortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortKey = "createdAt";

                    timeSortView.setTextColor(Color.RED);
                    priceSortView.setTextColor(Color.BLACK);
                    salesSortView.setTextColor(Color.BLACK);
                    discountSortView.setTextColor(Color.BLACK);
                    refreshLayout.autoRefresh();
                }
            });

            discountSortView = (TextView) rootView.findViewById(R.id.youhui);
            discountSortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortKey = "zk_order_key";

                    timeSortView.setTextColor(Color.BLACK);
                    priceSortView.setTextColor(Color.BLACK);
                    salesSortView.setTextColor(Color.BLACK);
                    discountSortView.setTextColor(Color.RED);
                    refreshLayout.autoRefresh();
                }
            });

            priceSortView = (TextView) rootView.findViewById(R.id.jiage);
            priceSortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortKey = "price_order_key";

                    timeSortView.setTextColor(Color.BLACK);
                    priceSortView.setTextColor(Color.RED);
                    salesSortView.setTextColor(Color.BLACK);
                    discountSortView.setTextColor(Color.BLACK);
                    refreshLayout.autoRefresh();
                }
            });

            salesSortView = (TextView) rootView.findViewById(R.id.xiaoliang);
            salesSortView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sortKey = "sell_num_order_key";

                    timeSortView.setTextColor(Color.BLACK);
                    priceSortView.setTextColor(Color.BLACK);
                    salesSortView.setTextColor(Color.RED);
                    discountSortView.setTextColor(Color.BLACK);
                    refreshLayout.autoRefresh();
                }
            });

            refreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setOnLoadMoreListener(this);

            // 初始化数据
            recyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            recyclerView.setHasFixedSize(true);
            // 共享ViewPoll实现预加载
            if (sharedViewPool != null) {
                recyclerView.setRecycledViewPool(sharedViewPool);
            }

            // A span count of one gives a single vertical column.
            StaggeredGridLayoutManager mLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

            recyclerView.setLayoutManager(mLayoutManager);
            // The adapter receives this fragment and the same tuans list the queries fill.
            adapter = new TuaningRecyclerViewAdapter(getActivity(), this, tuans);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(createScrollListener(mLayoutManager));
        }

        return rootView;
    }

    private boolean loadedOnVisible = false;

    /**
     * Only the first time the page becomes visible calls refreshLayout.autoRefresh(). Later visits keep the
     * loaded rows.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (!isVisible) {
            return;
        }

        if (this.loadedOnVisible) {
            return;
        }
        this.loadedOnVisible = true;
        refreshLayout.autoRefresh();
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // With one span the array has one slot, which holds the last visible position.
                int lastVisibleItem = layoutManager.findLastVisibleItemPositions(new int[1])[0];
                if (dy > 0 && fabShown) {    //向下滑动
                    fabShown = false;
                    fab.hide();
                } else if (dy < 0 && !fabShown) {//向上滑动
                    fabShown = true;
                    fab.show();
                }

                // Near the top (last visible position 8 or less) the button is hidden even while
                // scrolling up.
                if (lastVisibleItem <= 8 && fabShown) {
                    fabShown = false;
                    fab.hide();
                }

                // Fires seven rows before the end: with 20 rows, position 13 being visible counts
                // as the bottom.
                boolean isBottom = (lastVisibleItem >= adapter.getItemCount() - 7);
                if (!loading && isBottom && hasMore) {
                    // An empty list means the first query has not filled it yet, so no paging is
                    // started. onLoadMore() sets loading itself.
                    if (tuans.size() > 0) {
                        TuaningFragment.this.onLoadMore();
                    }
                }
            }
        };
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
        // The tag joins the class name and the category, for example "TuaningFragment3" for
        // category 3, so each category's page gets its own tag.
        this.mFragmentTag = getClass().getSimpleName() + this.categoryId;
    }

    @Override
    public void onRefresh() {
        // A refresh while a query runs only closes the pull indicator and does not start a second
        // query.
        if (!loading) {
            loading = true;
            // The query runs 50 ms later through the layout's message queue; loading is already
            // set, so scroll paging cannot start in between.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryTuans();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // A load-more during a running query closes its indicator at once.
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreTuans();
            }
        }, 50);
    }

    protected void queryTuans() {
        AVQuery<AVObject> query = new AVQuery("tuan_order");
        query.whereEqualTo("state", 0);
        if (this.categoryId > -1) {
            query.whereEqualTo("cid", this.categoryId);
        }


        // Cached results up to five minutes old are used before going to the network, so a refresh
        // within that time can return the same rows.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(5 * 60 * 1000);
        query.orderByDescending(sortKey);

        query.limit(20);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // The list is cleared and the adapter notified before the new rows go in, so
                    // the adapter never holds positions the emptied list lacks.
                    tuans.clear();
                    // A fresh first page means later pages may exist again.
                    hasMore = true;
                    adapter.notifyDataSetChanged();
                    tuans.addAll(list);
                    adapter.notifyDataSetChanged();

                } else {
                    // On error the old rows stay in place.
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                refreshLayout.refreshComplete();
                // Cleared on success and on error alike, so the next refresh or page can run.
                loading = false;
            }
        });
    }

    protected void loadMoreTuans() {
        AVQuery<AVObject> query = new AVQuery("tuan_order");
        query.whereEqualTo("state", 0);
        if (this.categoryId > -1) {
            query.whereEqualTo("cid", this.categoryId);
        }
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(5 * 60 * 1000);
        query.orderByDescending(this.sortKey);
        query.limit(20);
        // With an empty list no cursor is added, and this asks for the first page.
        if (this.tuans.size() > 0) {
            // Descending order means the last row has the smallest key. If its key is 37, this
            // page asks for keys of 37 or below, minus the loaded rows whose key is 37.
            Object last = this.tuans.get(this.tuans.size() - 1).get(sortKey);
            List<String> sameIds = new ArrayList<String>();
            for (AVObject tuan : this.tuans) {
                // When the last row has no value for the key, no ids are collected.
                if (last != null && last.equals(tuan.get(sortKey))) {
                    sameIds.add(tuan.getObjectId());
                }
            }
            query.whereLessThanOrEqualTo(this.sortKey, last);
            query.whereNotContainedIn("objectId", sameIds);
        }
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if (list.size() > 0) {
                        tuans.addAll(list);
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page stops scroll-triggered paging until the next successful
                        // refresh.
                        hasMore = false;
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        });
    }
}
