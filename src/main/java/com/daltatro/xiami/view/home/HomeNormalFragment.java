/*
 * Shows a pull-to-refresh list of LeanCloud "item" records for one category, sorted descending by
 * a key the user picks from four tabs, with more rows appended as the user scrolls. The first time
 * the page becomes visible it triggers the refresh layout, whose listener is this fragment;
 * onRefresh runs downRefreshFunc, which rebuilds data as two header entries plus rows of two
 * objects. Scrolling near the end calls onLoadMore and then upRefreshFunc, which appends rows
 * after a cursor taken from the last shown object. isLoading allows one query at a time, and
 * refreshPending replays a refresh that arrived during a query. The chosen sort key is kept in the
 * shared Tools.orderData map under the fragment tag, so it survives a recreated view.
 */
package com.daltatro.xiami.view.home;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.avos.avoscloud.AVObject;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomeNormalFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    /**
     * Set before a query is posted and cleared at the end of every query callback, on success and
     * on error alike.
     */
    private boolean isLoading = false;
    /**
     * Cleared only when a load-more page returns fewer than two objects; set again by a refresh
     * that returns at least one object.
     */
    private boolean hasMoreData = true;
    /**
     * Records a refresh requested while a query was running; each query callback replays it once
     * through onRefresh.
     */
    private boolean refreshPending = false;
    /**
     * Adapter list: the first two entries are the headers built with types 8 and 3, and every
     * later entry is a row of two objects, so a size above 2 means at least one row is loaded.
     */
    private List<HomeItem> data = new ArrayList<>();
    public List<AVObject> rankData = new ArrayList<>();
    /**
     * Category id; any value above -1 filters queries on my_parent_cid_2, while -1 or lower
     * queries every item.
     */
    private int mItemCat = 0;
    /**
     * Main-looper handler for adapter notifications; its queued callbacks are dropped in
     * onDestroy.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Makes only the first visible change start a refresh, so paging back to this fragment keeps
     * its rows.
     */
    private boolean isInit = false;
    /**
     * Row type given to every paired HomeItem.
     */
    private int cellType = 6;
    /**
     * Field that queries sort on, in descending order.
     */
    public String mOrderKey;

    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    private HomeNewAdapter mHomeNewAdapter;
    /**
     * Optional pool shared with other lists; it must be assigned before onCreateView to be
     * applied.
     */
    public RecyclerView.RecycledViewPool mPool;

    private TextView moren, youhui, jiage, xiaoliang;

    /**
     * Walks the view tree depth first, detaching background drawable callbacks and then emptying
     * each ViewGroup; AdapterView is skipped because its removeAllViews throws
     * UnsupportedOperationException.
     */
    private void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * The key is stored under mFragmentTag + "_order" so onCreateView restores it; the refresh is
     * skipped while the list computes layout, in which case the stored key takes effect on the
     * next refresh.
     */
    public void changeOrder(String key) {
        mOrderKey = key;
        Tools.getInstance().orderData.put(mFragmentTag + "_order", mOrderKey);
        if (!mRecyclerView.isComputingLayout())
            canRefreshLayout.autoRefresh();
    }

    /**
     * Scroll listener that toggles the back-to-top button and starts paging near the end of the
     * list.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = mHomeNewAdapter.getItemCount();

                // The button appears only once a position past 8 is the last one visible.
                if (lastVisibleItemPosition <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }

                // Loading starts seven rows before the end. onLoadMore sets isLoading first so further
                // scroll events don't start a second query while one is running.
                boolean isBottom = lastVisibleItemPosition >= totalItemCount - 7;
                // The size check keeps paging from starting before a refresh has added rows.
                // Example: with 20 adapter items, loading starts once position 13 is the last one
                // visible.
                if (!isLoading && isBottom && hasMoreData && data.size() > 2) {
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once; later calls return the same rootView with its adapter and
        // data, so the list keeps its rows when the view is recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_normal, container, false);

            // Each tab's click listener turns that tab red and the others black, then calls
            // changeOrder with its key; this initial red is overwritten below from the stored key.
            moren = rootView.findViewById(R.id.moren);
            moren.setTextColor(Color.RED);
            moren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moren.setTextColor(Color.RED);
                    jiage.setTextColor(Color.BLACK);
                    xiaoliang.setTextColor(Color.BLACK);
                    youhui.setTextColor(Color.BLACK);
                    changeOrder("createdAt");
                }
            });

            youhui = rootView.findViewById(R.id.youhui);
            youhui.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moren.setTextColor(Color.BLACK);
                    jiage.setTextColor(Color.BLACK);
                    xiaoliang.setTextColor(Color.BLACK);
                    youhui.setTextColor(Color.RED);
                    changeOrder("zk_order_key");
                }
            });

            jiage = rootView.findViewById(R.id.jiage);
            jiage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moren.setTextColor(Color.BLACK);
                    jiage.setTextColor(Color.RED);
                    youhui.setTextColor(Color.BLACK);
                    xiaoliang.setTextColor(Color.BLACK);
                    changeOrder("price_order_key");
                }
            });

            xiaoliang = rootView.findViewById(R.id.xiaoliang);
            xiaoliang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moren.setTextColor(Color.BLACK);
                    jiage.setTextColor(Color.BLACK);
                    youhui.setTextColor(Color.BLACK);
                    xiaoliang.setTextColor(Color.RED);
                    changeOrder("sell_num_order_key");
                }
            });

            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            // The fragment handles both callbacks; both route through the isLoading guard.
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);

            mRecyclerView = rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);

            //置顶
            upfab = (ImageView) rootView.findViewById(R.id.fab);
            // Hidden until the scroll listener sees the list past position 8.
            upfab.setVisibility(View.GONE);
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecyclerView.scrollToPosition(0);
                }
            });

            // The headers are added only to an empty list, so the rows of an earlier view are
            // kept.
            if (data.size() < 1) {
                HomeItem banner = new HomeItem(8);
                data.add(banner);
                HomeItem gridHead = new HomeItem(3);
                data.add(gridHead);
            }

            final LinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(getContext());

            mOrderKey = "createdAt";
            // Restores this tab's stored key; on first use it records createdAt so changeOrder and
            // later views find a value.
            String order = Tools.getInstance().orderData.get(mFragmentTag + "_order");
            if (order == null) {
                Tools.getInstance().orderData.put(mFragmentTag + "_order", "createdAt");
                order = "createdAt";
            }
            mOrderKey = order;

            // Highlights the tab matching the stored key; a key outside the four known ones leaves
            // every tab black.
            moren.setTextColor(Color.BLACK);
            jiage.setTextColor(Color.BLACK);
            xiaoliang.setTextColor(Color.BLACK);
            youhui.setTextColor(Color.BLACK);
            if (mOrderKey.equals("createdAt")) {
                moren.setTextColor(Color.RED);
            } else if (mOrderKey.equals("price_order_key")) {
                jiage.setTextColor(Color.RED);
            } else if (mOrderKey.equals("sell_num_order_key")) {
                xiaoliang.setTextColor(Color.RED);
            } else if (mOrderKey.equals("zk_order_key")) {
                youhui.setTextColor(Color.RED);
            }

            // Detached children go back to the recycled pool, which can be shared through mPool.
            linearLayoutManager.setRecycleChildrenOnDetach(true);
            mRecyclerView.setLayoutManager(linearLayoutManager);

            if (mPool != null) mRecyclerView.setRecycledViewPool(mPool);

            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (FixMemLeak.ActivityNoDestory(getActivity())) {
                        View view = holder.itemView;

                        ViewGroup leftCell = view.findViewById(R.id.left_cell);
                        if (leftCell != null) {
                            ImageView leftItemImage = leftCell.findViewById(R.id.itemImage);
                            if (leftItemImage != null) {
                                Glide.with(HomeNormalFragment.this).clear(leftItemImage);
                            }
                        }

                        ViewGroup rightCell = view.findViewById(R.id.right_cell);
                        if (rightCell != null) {
                            ImageView rightItemImage = rightCell.findViewById(R.id.itemImage);
                            if (rightItemImage != null) {
                                Glide.with(HomeNormalFragment.this).clear(rightItemImage);
                            }
                        }
                    }
                }
            });


            // The adapter holds the same list object, so changes to data appear after the next
            // notify.
            mHomeNewAdapter = new HomeNewAdapter(getActivity(), this, mItemCat, data);
            mRecyclerView.setAdapter(mHomeNewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(linearLayoutManager));
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        unbindDrawables(rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible) {
            if (!isInit) {
                isInit = true;
                canRefreshLayout.autoRefresh();
            }
        }
    }

    @Override
    public void onLoadMore() {
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        canRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        });
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    /**
     * The tag also keys the stored order, so call this before onCreateView. Example: category 5
     * gives "HomeNormalFragment_5", with its order stored under "HomeNormalFragment_5_order".
     */
    public void setItemCat(int ItemCat) {
        mItemCat = ItemCat;
        mFragmentTag = HomeNormalFragment.class.getSimpleName() + "_" + mItemCat;
    }


    @Override
    public void onRefresh() {
        // A pull-to-refresh is deferred while another query is in flight, until its callback
        // clears isLoading.
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            });
        } else {
            refreshPending = true;
        }
    }

    /**
     * Notifying an adapter while its RecyclerView computes layout throws IllegalStateException.
     * This posts to the handler and posts itself again until layout has finished.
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
     * Loads the first page, up to 20 objects or 10 rows. CACHE_ELSE_NETWORK serves a cached result
     * younger than 10 minutes before going to the network.
     */
    protected void downRefreshFunc() {
        final LCQuery<LCObject> query = new LCQuery<>("item");

        if (mItemCat > -1)
            query.whereEqualTo("my_parent_cid_2", mItemCat);
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(10));
        query.orderByDescending(mOrderKey);
        query.limit(20);

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            public void done(List<LCObject> itemsData, LCException avErr) {
                if (avErr == null) {
                    // An empty result leaves the current rows in place; only a non-empty one
                    // clears data and rebuilds the headers.
                    if (itemsData.size() > 0) {
                        data.clear();
                        postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                        HomeItem banner = new HomeItem(8);
                        data.add(banner);
                        HomeItem gridHead = new HomeItem(3);
                        data.add(gridHead);
                        hasMoreData = true;

                        // Objects are paired into rows and an odd last object is dropped. Example:
                        // 7 objects give rows (0,1), (2,3) and (4,5), and object 6 is not shown.
                        for (int i = 0; i < itemsData.size(); i = i + 2) {
                            if ((i + 1) < itemsData.size()) {
                                HomeItem linear = new HomeItem(cellType, itemsData.get(i), itemsData.get(i + 1));
                                data.add(linear);
                            }
                        }
                        postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                    }
                } else {
                    // The completion calls below run after errors too, so the layout and isLoading
                    // never stay stuck.
                    Tools.getInstance().ShowError(getActivity(), avErr);
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
                // Replays a refresh asked for during this query, now that isLoading is false.
                if (refreshPending) {
                    refreshPending = false;
                    onRefresh();
                }
            }
        }));
    }

    ImageView upfab;

    /**
     * Same query as downRefreshFunc. Once rows exist, a cursor from the last shown object narrows
     * it to the next page.
     */
    protected void upRefreshFunc() {
        final LCQuery<LCObject> query = new LCQuery<>("item");

        if (mItemCat > -1)
            query.whereEqualTo("my_parent_cid_2", mItemCat);
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(10));
        query.orderByDescending(mOrderKey);
        query.limit(20);

        if (data.size() > 2) {

            // Keyset paging: the next page is every object at or below the sort value of the last
            // shown object, minus shown objects sharing that value.
            // createdAt is compared as a date and other keys by their string value.
            HomeItem.pageAfter(query, data, mOrderKey);


        }

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            public void done(List<LCObject> itemsData, LCException avErr) {
                if (avErr == null) {
                    if (itemsData.size() > 1) {
                        // Objects are shown in pairs, one row of two cells. An odd trailing object
                        // is left out of this batch. It sorts at or below the cursor taken from the
                        // last paired object and is not shown, so it comes back in the next page.
                        for (int i = 0; i < itemsData.size(); i = i + 2) {
                            if ((i + 1) < itemsData.size()) {
                                HomeItem linear = new HomeItem(cellType, itemsData.get(i), itemsData.get(i + 1));
                                data.add(linear);
                            }
                        }
                        postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                    } else {
                        // Only a page with fewer than two objects stops further loading. A short
                        // page still lets the scroll listener ask again.
                        hasMoreData = false;
                        Tools.getInstance().ShowToast(getActivity(), "没有更多的优惠商品了");
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), avErr);
                }

                // The pending refresh is replayed after load-more as well, so a pull during paging
                // still reloads the list.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
                if (refreshPending) {
                    refreshPending = false;
                    onRefresh();
                }

            }
        }));
    }
}
