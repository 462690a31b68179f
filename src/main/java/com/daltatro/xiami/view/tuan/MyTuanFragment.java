/*
 * Shows the logged-in user's tuan_order records, newest first, in a one-column list with
 * pull-to-refresh, load-more and a back-to-top button. The first time the fragment becomes visible
 * it triggers a refresh. onRefresh and onLoadMore both check the loading flag, so only one query
 * runs at a time, and each posts its query 50 ms later. A refresh replaces the list with the 20
 * newest orders, while load-more fetches 20 orders created before the last one held and appends
 * them. The tuanOrders list is shared with the adapter, so each change is followed by
 * notifyDataSetChanged.
 */
package com.daltatro.xiami.view.tuan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MyTuanFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {

    private CanRefreshLayout refreshLayout;
    private MyTuanRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private ImageView backToTopButton;
    /**
     * Set before a query is posted and cleared only in the query callback or when no user is
     * logged in; while it is set, further refresh and load-more requests end at once.
     */
    private boolean loading = false;
    /**
     * Becomes false when a load-more returns no rows, which stops scroll-triggered paging until a
     * non-empty refresh sets it back.
     */
    private boolean hasMore = true;
    public List<AVObject> tuanOrders = new ArrayList<>();
    /**
     * Mirrors the back-to-top button's visibility, so visibility is only changed when this state
     * flips.
     */
    private boolean backToTopShown = false;
    /**
     * Makes the visibility-triggered refresh happen only once per fragment instance.
     */
    private boolean visibleLoaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The view tree and listeners are built only once; later calls return the cached
            // rootView.
            rootView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
            backToTopButton = (ImageView) rootView.findViewById(R.id.fab);
            backToTopButton.setVisibility(View.GONE);

            backToTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backToTopButton.setVisibility(View.GONE);
                    // Jumps without animation to the first row.
                    recyclerView.scrollToPosition(0);
                }
            });

            refreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setOnLoadMoreListener(this);

            // Set the adapter
            recyclerView = ((RecyclerView) rootView.findViewById(R.id.can_content_view));
            recyclerView.setHasFixedSize(true);
            StaggeredGridLayoutManager mStaggeredGridLayoutManager;

            mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(mStaggeredGridLayoutManager);

            // The adapter gets the fragment's own list, which the load methods change in place.
            adapter = new MyTuanRecyclerViewAdapter(getActivity(), this, tuanOrders);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(createScrollListener(mStaggeredGridLayoutManager));
        }
        return rootView;
    }

    // 数据懒加载
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        boolean loadData = isVisible;//只在可见时加载数据
        if (loadData && !visibleLoaded) {
            //标记已加载,防止重复加载
            visibleLoaded = true;
            refreshLayout.autoRefresh();
            SharedPreferences sp = MMKV.mmkvWithID("SP");
            SharedPreferences.Editor editor = sp.edit();
            Date today = new Date();
            SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            editor.putString("LAST_TUAN_TIME", datetime.format(today));
        }
    }


    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItems[] = new int[1];
                // With a single span the array has one entry.
                lastVisibleItems = layoutManager.findLastVisibleItemPositions(lastVisibleItems);
                int lastVisibleItem = lastVisibleItems[0];
                // Scrolling down hides the button and scrolling up shows it.
                if (dy > 0) {
                    if (backToTopShown) {
                        backToTopShown = false;
                        backToTopButton.setVisibility(View.GONE);
                    }
                }
                if (dy < 0) {
                    if (!backToTopShown) {
                        backToTopShown = true;
                        backToTopButton.setVisibility(View.VISIBLE);
                    }
                }
                // Checked after the direction tests, so while any of the first nine rows is the
                // last visible one the button stays hidden, even when scrolling up.
                if (lastVisibleItem <= 8) {
                    if (backToTopShown) {
                        backToTopShown = false;
                        backToTopButton.setVisibility(View.GONE);
                    }
                }
                // True within seven rows of the end, e.g. with 40 rows in the adapter once row 33
                // is visible.
                boolean atEnd = lastVisibleItem >= adapter.getItemCount() - 1 - 6;
                // Load more when close to the end of the list
                if (!loading && atEnd && hasMore && tuanOrders.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }


    @Override
    public void onRefresh() {
        // A refresh that arrives while loading is ended at once, so the spinner stops without
        // starting a second query.
        if (!loading) {
            loading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadLatestOrders();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // Both the scroll listener and the refresh layout call this, so the guard is checked here.
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreOrders();
            }
        }, 50);
    }

    /**
     * Replaces the list with the current user's 20 newest orders; an error or an empty result
     * leaves the list as it was.
     */
    protected void loadLatestOrders() {
        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            AVQuery<AVObject> query = new AVQuery<>("tuan_order");
            query.whereEqualTo("user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(20);
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> avObjects, AVException e) {
                    if (e == null && avObjects.size() > 0) {
                        tuanOrders.clear();
                        // A successful refresh turns paging back on after an earlier empty
                        // load-more switched it off.
                        hasMore = true;
                        adapter.notifyDataSetChanged();
                        tuanOrders.addAll(avObjects);
                        adapter.notifyDataSetChanged();
                    }
                    // Runs on success and failure alike, so the loading flag is always cleared
                    // when the query returns.
                    refreshLayout.refreshComplete();
                    loading = false;
                }
            });
        } else {
            refreshLayout.refreshComplete();
            loading = false;
        }
    }

    /**
     * Pages by createdAt: the list is sorted newest first, so its last entry is the oldest, and
     * only orders created before it are fetched.
     */
    protected void loadMoreOrders() {
        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            AVQuery<AVObject> query = new AVQuery<>("tuan_order");
            query.whereEqualTo("user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(20);
            if (tuanOrders.size() > 0) {
                query.whereLessThan("createdAt", tuanOrders.get(tuanOrders.size() - 1).getCreatedAt());
            }
            query.findInBackground(new FindCallback<AVObject>() {
                @Override
                public void done(List<AVObject> avObjects, AVException e) {
                    // An error leaves hasMore unchanged, so the next scroll can retry; only an
                    // empty page marks the end.
                    if (e == null) {
                        if (avObjects.size() > 0) {
                            tuanOrders.addAll(avObjects);
                            adapter.notifyDataSetChanged();
                        } else {
                            hasMore = false;
                        }
                    }
                    refreshLayout.loadMoreComplete();
                    loading = false;
                }
            });
        } else {
            // With no user nothing is fetched, but the spinner and the loading flag are still
            // reset.
            refreshLayout.loadMoreComplete();
            loading = false;
        }
    }

}
