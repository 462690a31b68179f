/*
 * Shows one category's low-priced items from the "item" class of the AVOS cloud backend in a
 * single-column list, loading 20 at a time. The first page loads through a refresh started the
 * first time the page becomes visible; further pages load when scrolling nears the end, using the
 * last loaded item's sort-field value as a cursor. The loading flag, set before a load is posted
 * and cleared in each query callback, keeps at most one query in flight, and hasMore stops paging
 * after an empty page. Results go into pendingItems, which is handed to the adapter at
 * construction, and the adapter is notified through the handler once layout is idle.
 */
package com.daltatro.xiami.view.jiukuai;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

//九块九包邮商品
public class JiukuaiDetailFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {
    private JiukuaiRecyclerViewAdapter adapter;
    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private ImageView fab;
    /**
     * Field of the item objects used both for the descending order and as the paging cursor;
     * persisted per page in Tools orderData.
     */
    public String sortField;
    /**
     * Assigned by JiukuaiFragmentAdapter before the view is created, so that all pages of one
     * adapter share a view pool; left null when not set.
     */
    RecyclerView.RecycledViewPool recycledViewPool;

    private boolean loading = false;
    private boolean hasMore = true;
    /**
     * Loaded items in display order; its last element supplies the paging cursor.
     */
    private List<AVObject> pendingItems = new ArrayList<>();

    public List<AVObject> items = new ArrayList<>();
    /**
     * Set through setCategoryId; a value of -1 or lower means the queries apply no category
     * filter.
     */
    private int categoryId = 0;
    /**
     * Ensures the automatic first refresh happens only once per fragment instance.
     */
    private boolean loaded = false;
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreations, so everything below runs only once per
        // fragment instance.
        if (rootView == null) {
            sortField = "createdAt";

            rootView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
            refreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnLoadMoreListener(this);
            refreshLayout.setOnRefreshListener(this);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (FixMemLeak.ActivityNoDestory(getActivity())) {
                    View viewtemp = holder.itemView;
                    ViewGroup leftlayout = (ViewGroup) viewtemp.findViewById(R.id.left_cell);
                    if(leftlayout != null) {
                        ImageView myImageView = (ImageView) leftlayout.findViewById(R.id.itemImage);
                        if(myImageView != null) {
                            Glide.with(JiukuaiDetailFragment.this).clear(myImageView);
                        }
                    }
                    ViewGroup rightlayout = (ViewGroup) viewtemp.findViewById(R.id.right_cell);
                    if(rightlayout != null) {
                        ImageView myImageView = (ImageView) rightlayout.findViewById(R.id.itemImage);
                        if(myImageView != null) {
                            Glide.with(JiukuaiDetailFragment.this).clear(myImageView);
                        }
                    }
                    }
                }
            });

            if (recycledViewPool !=null){
                recyclerView.setRecycledViewPool(recycledViewPool);
            }


            fab = (ImageView) rootView.findViewById(R.id.fab);
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recyclerView.scrollToPosition(0);

                }
            });

            sortField = "createdAt";
            // The key depends on mFragmentTag, which setCategoryId builds; for example category 5
            // gives the key JiukuaiDetailFragment5_order. With no saved value, createdAt is stored
            // and used.
            String tempTag = mFragmentTag + "_order";
            String temp = Tools.getInstance().orderData.get(tempTag);
            if (temp == null) {
                temp = "createdAt";
                Tools.getInstance().orderData.put(tempTag, sortField);
            }
            sortField = temp;

            // A single span makes this a vertical list, which is why the scroll listener passes a
            // one-element array.
            StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(gridLayoutManager);

            adapter = new JiukuaiRecyclerViewAdapter(getContext(), this, pendingItems, categoryId, items);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(createScrollListener(gridLayoutManager));
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Deferred until first visible, so pages kept off-screen by the pager do not query until
        // they are shown.
        if (isVisible && !loaded) {
            loaded = true;
            // load items
            refreshLayout.autoRefresh();
        }

    }

    RecyclerView.OnScrollListener   createScrollListener(final StaggeredGridLayoutManager gridLayoutManager ) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] lastPositions = gridLayoutManager.findLastVisibleItemPositions(new int[1]);

                int lastVisibleItem = lastPositions[0];

                // The back-to-top button appears only after scrolling past position 8.
                if (lastVisibleItem <= 8){
                    fab.setVisibility(View.GONE);
                }else{
                    fab.setVisibility(View.VISIBLE);
                }
                // Triggers within the last seven positions: with 20 items, once position 13 or
                // later is visible.
                boolean loadMore = lastVisibleItem >= adapter.getItemCount() - 7;


                // The paging cursor comes from the last item, so paging needs at least one loaded
                // item. Once an empty page sets hasMore to false, no further loads are triggered
                // here until a refresh loads a first page again.
                if (!loading && loadMore && hasMore && pendingItems.size() > 0) {
                    // onLoadMore() sets the flag before posting, so later scroll events do not
                    // queue duplicate loads.
                    onLoadMore();

                }
            }
        };
    }


    /**
     * Saving the choice under the same key read in onCreateView makes a new instance of this page
     * keep this order; the list then reloads from the first page.
     */
    public void setSortField(String sortfiled) {
        sortField = sortfiled;
        String order = mFragmentTag + "_order";
        Tools.getInstance().orderData.put(order, sortField);

        refreshLayout.autoRefresh();
    }


    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
        // Also renames the fragment tag, so this must run before onCreateView for the sort key to
        // include the category.
        mFragmentTag = this.getClass().getSimpleName() + this.categoryId;
    }

    @Override
    public void setArguments(Bundle b) {
        super.setArguments(b);

    }


    @Override
    public void onRefresh() {
        // If a load is already running, the refresh indicator is stopped at once and no second
        // query starts.
        if (!loading) {
            loading = true;
            // Posting runs the query after the current callback returns; loading is set first, so
            // scroll events in between cannot start another load.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            });
        } else {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // Same guard as onRefresh: a load in progress ends the load-more indicator immediately.
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {

                loadNextPage();
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            // Drops pending notify runnables, including ones re-posted by notifyWhenLaidOut, so
            // none touch the adapter after destruction.
            handler.removeCallbacksAndMessages(null);
        }
        releaseViews(rootView);

    }

    // Detaches background callbacks and removes child views recursively.
    protected void releaseViews(View view) {
        if (view == null) {
            return;
        }

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        // AdapterView does not support removeAllViews, and a plain View has no children, so the
        // recursion stops here.
        if (!(view instanceof ViewGroup) || (view instanceof AdapterView)) {
            return;
        }

        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            releaseViews(((ViewGroup) view).getChildAt(i));
        }
        ((ViewGroup) view).removeAllViews();

    }

    protected void loadFirstPage() {
        // start loading
        AVQuery<AVObject> query = new AVQuery<>("item");

        if (categoryId > -1) {
            query.whereEqualTo("my_parent_cid_2", categoryId);
        }
        // Results may come from a cached response up to 10 minutes old before the network is used.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(10));
        query.orderByDescending(sortField);
        query.whereLessThan("discount_price", 20);


        query.limit(20);

        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> results, AVException e) {
                if (e == null) {
                    // An empty or failed first page leaves the current list as it was; a non-empty
                    // one replaces it and re-enables paging.
                    if (results.size() > 0) {
                        hasMore = true;
                        pendingItems.clear();
                        notifyWhenLaidOut(handler, recyclerView, adapter);

                        pendingItems.addAll(results);
                        notifyWhenLaidOut(handler, recyclerView, adapter);

                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(),e);
                }
                // Runs on success and on error, so the indicator always stops and loading is
                // cleared for the next request.
                refreshLayout.refreshComplete();
                loading = false;
            }
        });
    }



    protected void loadNextPage() {
        AVQuery<AVObject> query = new AVQuery<>("item");
        if (categoryId > -1) {
            query.whereEqualTo("my_parent_cid_2", categoryId);
        }
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(10));
        query.orderByDescending(sortField);
        query.whereLessThan("discount_price", 20);


        query.limit(20);

        if (pendingItems.size() > 0) {
            // Cursor: asks only for items whose sort value is below the last loaded one; if the
            // last item's createdAt is T, the next page holds the 20 newest items older than T,
            // with the same price and category filters.
            query.whereLessThan(sortField, pendingItems.get(pendingItems.size() - 1).get(sortField));
        }

        query.findInBackground(new FindCallback<AVObject>() {
            public void done(List<AVObject> results, AVException e) {

                if (e == null) {
                    if (results.size() > 0) {
                        pendingItems.addAll(results);
                        notifyWhenLaidOut(handler, recyclerView, adapter);
                    } else {
                        // An empty page ends paging until a non-empty refresh sets hasMore again.
                        hasMore = false;
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(),e);
                }
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        });
    }


    // notify the adapter once the RecyclerView is not computing a layout, to prevent the crash
    // "Cannot call this method while RecyclerView is computing a layout or scrolling"
    protected void notifyWhenLaidOut(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {

        handler.post(new Runnable() {
            @Override
            public void run() {

                // While a layout pass is running, the notify is posted again and retried on each
                // handler turn until the list is idle.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    notifyWhenLaidOut(handler, recyclerView, adapter);
                }
            }
        });
    }

}
