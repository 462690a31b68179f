/*
 * Shows a feed of discounted items from a cloud query on the "item" class, in a pull-to-refresh
 * list that starts with one header row of type 34 followed by item rows of type 33. The first load
 * comes from an auto refresh when the page first becomes visible. A refresh replaces the rows with
 * the newest 20 matches, and load-more appends the next 20 rows older than the last row's
 * createdAt. One loading flag, shared by refresh, load-more and the scroll trigger, keeps queries
 * from overlapping, and an empty page stops further paging. The adapter's banner runs only between
 * onResume and onPause.
 */
package com.daltatro.xiami.view.subsidy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.view.home.DealRow;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SubsidyNewFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private ImageView fabButton;
    private CanRefreshLayout refreshLayout;
    /**
     * Set when a refresh or load-more is accepted and cleared in that query's callback, whether it
     * succeeds or fails.
     */
    private boolean loading = false;
    /**
     * Cleared when load-more gets an empty page; set again by a successful refresh.
     */
    private boolean hasMore = true;
    private HomeNewAdapter adapter;
    private List<DealRow> items = new ArrayList<>();
    /**
     * The view type for item rows; the header row uses 34.
     */
    private int itemViewType = 33;
    /**
     * Set by SubsidyFragmentAdapter before the view is created; when it is null, the list keeps
     * its own pool.
     */
    RecyclerView.RecycledViewPool sharedViewPool;
    /**
     * Makes sure the auto refresh happens only the first time the page is shown.
     */
    private boolean hasLoadedOnVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home_new, container, false);
            refreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnLoadMoreListener(this);
            refreshLayout.setOnRefreshListener(this);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            recyclerView.setHasFixedSize(true);
            fabButton = (ImageView) rootView.findViewById(R.id.fab);
            fabButton.setVisibility(View.GONE);
            fabButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recyclerView.scrollToPosition(0);
                }
            });

            LinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
            layoutManager.setRecycleChildrenOnDetach(true);
            recyclerView.setLayoutManager(layoutManager);
            if (sharedViewPool != null) {
                recyclerView.setRecycledViewPool(sharedViewPool);
            }
            // The header is added only to an empty list, so a rebuilt view never gets a second
            // header.
            if (items.size() < 1) {
                DealRow itemRow = new DealRow(34);
                items.add(itemRow);
            }
            adapter = new HomeNewAdapter(getActivity(), this, -1, items);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(createScrollListener(layoutManager));
            recyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (FixMemLeak.ActivityNoDestory(getActivity())) {
                        ImageView iv = (ImageView) holder.itemView.findViewById(R.id.postImage);
                        if (iv != null) {
                            Glide.with(SubsidyNewFragment.this).clear(iv);
                        }
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible && hasLoadedOnVisible == false) {
            hasLoadedOnVisible = true;
            refreshLayout.autoRefresh();
        }
    }


    RecyclerView.OnScrollListener createScrollListener(final LinearLayoutManager linearLayoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                final int lastItem = linearLayoutManager.findLastVisibleItemPosition();
                // The scroll-to-top button appears once the last visible position is past 8.
                if (lastItem > 8) {
                    fabButton.setVisibility(View.VISIBLE);
                } else {
                    fabButton.setVisibility(View.GONE);
                }
                // The list counts as near the end when the last visible row is within 6 of the
                // final position: with 41 rows (final index 40), this fires at position 34 or
                // later.
                boolean nearEnd = lastItem >= SubsidyNewFragment.this.recyclerView.getAdapter().getItemCount() - 1 - 6;
                // The size check keeps a list holding only the header, or little more, from
                // paging.
                if (loading == false && nearEnd && hasMore && items.size() > 2) {
                    // The flag is set in onLoadMore and cleared in the query callback, so scrolling
                    // cannot start overlapping loads.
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
        if (loading == false) {
            loading = true;
            // Posting runs the query on a later turn of the UI thread, after the refresh callback
            // returns.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        } else {
            // A refresh requested during another load only stops its spinner.
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // Like onRefresh, this is ignored while another load is still running.
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadMoreData();
            }
        });
    }

    /**
     * Matches items priced from 0.50 to 15 (through an AND of two queries), with rate of at least
     * 20, sell_num of at least 200 and quan_start_time not in the future, newest first, 20 per
     * page. loadMoreData repeats this filter, so both must change together or the pages will not
     * line up.
     */
    protected void refreshData() {
        AVQuery<AVObject> query1 = new AVQuery<>("item");
        query1.whereGreaterThanOrEqualTo("discount_price", 0.50);
        AVQuery<AVObject> query2 = new AVQuery<>("item");
        query2.whereLessThanOrEqualTo("discount_price", 15);
        AVQuery<AVObject> query = AVQuery.and(Arrays.asList(query1, query2));
        query.whereGreaterThanOrEqualTo("rate", 20);
        query.whereGreaterThanOrEqualTo("sell_num", 200);
        query.whereLessThanOrEqualTo("quan_start_time", new Date());
        query.orderByDescending("createdAt");
        query.limit(20);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> objectList, AVException e) {
                if (e == null) {
                    // On success the old rows are dropped, the header is re-added first, and then
                    // the new results follow.
                    items.clear();
                    hasMore = true;
                    recyclerView.getAdapter().notifyDataSetChanged();
                    DealRow itemRow = new DealRow(34);
                    items.add(itemRow);
                    for (int i = 0; i < objectList.size(); i++) {
                        itemRow = new DealRow(itemViewType, objectList.get(i));
                        items.add(itemRow);
                    }
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                // The spinner stops and the flag clears on failure too; on failure the existing
                // rows stay as they are.
                refreshLayout.refreshComplete();
                loading = false;
            }
        });
    }

    protected void loadMoreData() {
        AVQuery<AVObject> query1 = new AVQuery<>("item");
        query1.whereGreaterThanOrEqualTo("discount_price", 0.50);
        AVQuery<AVObject> query2 = new AVQuery<>("item");
        query2.whereLessThanOrEqualTo("discount_price", 15);
        AVQuery<AVObject> query = AVQuery.and(Arrays.asList(query1, query2));
        query.whereGreaterThanOrEqualTo("rate", 20);
        query.whereGreaterThanOrEqualTo("sell_num", 200);
        query.whereLessThanOrEqualTo("quan_start_time", new Date());
        query.orderByDescending("createdAt");
        query.limit(20);
        // The createdAt cursor is applied only when the last row holds an object of class "item";
        // otherwise the query has no lower bound and returns the newest page.
        if (items.size() > 0) {
            AVObject lastItem = items.get(items.size() - 1).avObject;
            if (lastItem != null && lastItem.getClassName().equals("item")) {
                // Only rows created strictly before the last shown row are asked for, which
                // continues the newest-first order.
                query.whereLessThan("createdAt", items.get(items.size() - 1).avObject.getDate("createdAt"));
            }
        }
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> objectList, AVException e) {
                if (e == null) {
                    if (objectList.size() > 0) {
                        DealRow itemRow;
                        for (int i = 0; i < objectList.size(); i++) {
                            itemRow = new DealRow(itemViewType, objectList.get(i));
                            items.add(itemRow);
                        }
                        recyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        // An empty page stops scroll-triggered paging until a successful refresh.
                        hasMore = false;
                    }
                }
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner is checked for null because the adapter may not have created one; it is
        // started here and stopped in onPause.
        if (adapter.banner != null) {
            adapter.banner.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter.banner != null) {
            adapter.banner.stop();
        }
    }
}
