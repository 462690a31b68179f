/*
 * Shows one product subcategory as a scrolling list of two-cell rows loaded from the LeanCloud
 * "item" class. The list is filtered by the parent and sub category ids from the launching intent
 * and, in nine-yuan mode, by discount_price below 20. Four sort tabs set orderKey and start a
 * refresh: onRefresh runs loadFirstPage, which replaces the rows, and scrolling near the end calls
 * onLoadMore, which runs loadNextPage to append the next 20 objects after the last one shown. Both
 * loads share the isLoading flag, so one query runs at a time, and a refresh that arrives mid-load
 * is kept in refreshPending and started when that load ends.
 */
package com.daltatro.xiami.view.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.CatData;
import com.daltatro.xiami.widget.CatList;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeSubCatActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private RecyclerView contentView;
    private CanRefreshLayout refreshLayout;
    private HomeNewAdapter adapter;
    private ImageView scrollTopButton;

    /**
     * True from the moment a load is scheduled until its query callback returns, on success or
     * failure. Both load paths and the scroll listener check it.
     */
    private boolean isLoading = false;//是否在加载中
    /**
     * Set when onRefresh is called during a load. The finishing callback clears it and calls
     * onRefresh again, so several refreshes during one load run as a single refresh.
     */
    private boolean refreshPending = false;
    /**
     * Cleared when a next-page query returns no objects, which stops scroll-triggered paging. A
     * first-page query with results sets it back.
     */
    private boolean hasMore = true;
    private TextView defaultSortTab;
    private TextView youhuiTab;
    private TextView priceSortTab;
    private TextView salesSortTab;
    /**
     * Field name passed to orderByDescending in both loads and to HomeItem.pageAfter. It is set to
     * createdAt in initData and changed by the sort tabs.
     */
    private String orderKey;

    /**
     * Rows shown by the adapter, which receives this same list, so each change here must be
     * followed by notifyDataSetChanged. Each row pairs up to two objects.
     */
    public List<HomeItem> items = new ArrayList<HomeItem>();

    private int parentCatId = 0;
    private int subCatId = 0;
    /**
     * Cell type handed to every HomeItem created here.
     */
    private int cellType = 6;
    private boolean isNineYuan = false;
    private String title;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_sub_cat;
    }


    @Override
    protected void initData() {
        super.initData();
        // Missing extras fall back to id 0 and nine-yuan mode off.
        parentCatId = getIntent().getIntExtra("parentCatId", 0);
        subCatId = getIntent().getIntExtra("subCatId", 0);
        isNineYuan = getIntent().getBooleanExtra("isNine", false);
        this.orderKey = "createdAt";
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        //回到顶部按钮
        scrollTopButton = (ImageView) findViewById(R.id.fab);
        scrollTopButton.setVisibility(View.GONE);
        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contentView.scrollToPosition(0);
            }
        });

        //默认tab
        defaultSortTab = (TextView) findViewById(R.id.moren);
        // The default tab starts highlighted to match the createdAt order set in initData.
        defaultSortTab.setTextColor(Color.RED);
        defaultSortTab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each tab follows the same steps: set the sort key, color only itself red, then
                // start a refresh through refreshLayout, whose listener is this activity.
                // refreshLayout is assigned later in initView, before any click can run.
                orderKey = "createdAt";
                defaultSortTab.setTextColor(Color.RED);
                priceSortTab.setTextColor(Color.BLACK);
                salesSortTab.setTextColor(Color.BLACK);
                youhuiTab.setTextColor(Color.BLACK);
                refreshLayout.autoRefresh();
            }
        });
        //优惠tab
        youhuiTab = (TextView) findViewById(R.id.youhui);
        youhuiTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey = "zk_order_key";
                defaultSortTab.setTextColor(Color.BLACK);
                priceSortTab.setTextColor(Color.BLACK);
                salesSortTab.setTextColor(Color.BLACK);
                youhuiTab.setTextColor(Color.RED);
                refreshLayout.autoRefresh();
            }
        });
        //价格tab
        priceSortTab = (TextView) findViewById(R.id.jiage);
        priceSortTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey = "price_order_key";
                defaultSortTab.setTextColor(Color.BLACK);
                priceSortTab.setTextColor(Color.RED);
                salesSortTab.setTextColor(Color.BLACK);
                youhuiTab.setTextColor(Color.BLACK);
                refreshLayout.autoRefresh();
            }
        });
        //销量tab
        salesSortTab = (TextView) findViewById(R.id.xiaoliang);
        salesSortTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderKey = "sell_num_order_key";
                defaultSortTab.setTextColor(Color.BLACK);
                priceSortTab.setTextColor(Color.BLACK);
                salesSortTab.setTextColor(Color.RED);
                youhuiTab.setTextColor(Color.BLACK);
                refreshLayout.autoRefresh();
            }
        });


        TextView titleText = (TextView) findViewById(R.id.app_name);
        List<CatList> catLists = Tools.getInstance().catData.categoryList;
        CatList catList = null;
        // Linear search for the parent category. When no id matches, the loop ends with the last
        // category in catList, so that one is used.
        for (int i = 0; i < catLists.size(); i++) {
            catList = catLists.get(i);
            if (catList.categoryId == parentCatId) {
                break;
            }
        }

        if (catList == null) {
            catList = catLists.get(catLists.size() - 1);
        }
        List<CatData> subCats = catList.subCategory;

        CatData catData = null;
        // If no subcategory id matches, the last subcategory supplies the title. For example,
        // subCatId 0 with no subcategory of id 0 shows the last subcategory's name.
        for (int i = 0; i < subCats.size(); i++) {
            if (subCats.get(i).itemId == subCatId) {
                catData = subCats.get(i);
                break;
            }
        }

        if (catData == null) {
            catData = subCats.get(subCats.size() - 1);
        }

        // The title is reused in the toast shown when paging runs out.
        title = catData.itemName;
        if (isNineYuan) {
            title = title + " - 9.9包邮";
        }
        titleText.setText(title);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving by this button or by the back key plays the same exit animation.
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });


        //初始化刷新相关view
        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        contentView = (RecyclerView) findViewById(R.id.can_content_view);
        contentView.setHasFixedSize(true);

        // One span, vertical: each HomeItem takes a full row.
        final MyStaggeredGridLayoutManager manager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        contentView.setLayoutManager(manager);


        contentView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {

                if (FixMemLeak.ActivityNoDestory(HomeSubCatActivity.this)) {
                    View itemView = holder.itemView;
                    ViewGroup left = (ViewGroup) itemView.findViewById(R.id.left_cell);
                    if (left != null) {
                        ImageView leftImageView = (ImageView) left.findViewById(R.id.itemImage);
                        if (leftImageView != null) {
                            Glide.with(HomeSubCatActivity.this).clear(leftImageView);
                        }
                    }

                    ViewGroup right = (ViewGroup) itemView.findViewById(R.id.right_cell);
                    if (right != null) {
                        ImageView rightImageView = (ImageView) right.findViewById(R.id.itemImage);
                        if (rightImageView != null) {
                            Glide.with(HomeSubCatActivity.this).clear(rightImageView);
                        }
                    }
                }
            }
        });

        // The adapter gets this activity's items list itself, so the loads change its data by
        // editing items.
        adapter = new HomeNewAdapter(this, null, 0, this.items);
        contentView.setAdapter(adapter);
        contentView.addOnScrollListener(this.createScrollListener(manager));

        // items starts empty, so the first refresh is started here once the view is built.
        if (items.size() < 1) {
            refreshLayout.autoRefresh();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindDrawables(findViewById(R.id.main_view));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key returns false, which reports the event as not handled. Only the back key
        // finishes, with the slide-out animation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();// 返回前一个activity

            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }


    @Override
    public void onLoadMore() {
        // A load already pending keeps its own query; this pull only ends its indicator.
        if (isLoading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The query is posted 50 ms later on the layout's message queue. isLoading is already
        // true, so scroll events in between do not start another.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // The same flag guards paging, so a refresh that arrives while a page is loading runs
        // once that load ends. loadFirstPage's callback clears it.
        if (!isLoading) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            }, 50);

        } else {
            refreshPending = true;
        }
    }

    protected void loadFirstPage() {
        // Query for the first 20 objects of this subcategory in the chosen order.
        // CACHE_ELSE_NETWORK with a max age of 10 * 60 * 1000 = 600000 ms answers from a cached
        // result up to ten minutes old before going to the network.
        LCQuery<LCObject> query = new LCQuery<>("item");
        query.whereEqualTo("my_parent_cid_2", parentCatId);
        query.whereEqualTo("my_cid_2", subCatId);
        if (isNineYuan) {
            query.whereLessThan("discount_price", 20);
        }
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(10 * 60 * 1000);

        query.orderByDescending(this.orderKey);
        query.limit(20);

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                if (e == null) {
                    // An empty result leaves the current rows and hasMore unchanged. Only a
                    // non-empty one replaces them.
                    if (list.size() > 0) {
                        items.clear();
                        hasMore = true;
                        // The adapter is told of the emptied list before it is refilled.
                        adapter.notifyDataSetChanged();
                        // Objects are paired into two-cell rows, so 20 results give 10 rows; when
                        // the count is odd, the last row holds the last object alone.
                        for (int index = 0; index < list.size(); index = index + 2) {
                            HomeItem item = new HomeItem(cellType, list.get(index), (index + 1) < list.size() ? list.get(index + 1) : null);
                            items.add(item);
                        }
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Tools.getInstance().ShowError(HomeSubCatActivity.this, e);
                }
                // These steps run after success and failure alike, so the indicator stops and
                // isLoading is freed in both cases before a pending refresh starts.
                refreshLayout.refreshComplete();
                isLoading = false;
                if (refreshPending) {
                    refreshPending = false;
                    onRefresh();
                }
            }
        }));
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] visibleItems = null;
                // Single span, so a one-element array holds the last visible position.
                visibleItems = layoutManager.findLastVisibleItemPositions(new int[1]);
                int maxPositions = visibleItems[0];

                // The scroll-to-top button shows once a position past 8 is visible.
                if (maxPositions <= 8) {
                    scrollTopButton.setVisibility(View.GONE);
                } else {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }

                // Paging starts when the last visible position is within 7 of the end. With 10
                // items reported by the adapter, position 3 already qualifies, since 3 >= 10 - 7.
                boolean shouldLoadMore = (maxPositions >= (adapter.getItemCount() - 7));
                // isLoading is set in onLoadMore, before the delayed load, so further scroll events
                // cannot queue a second page. The load's callback clears it.
                if (!isLoading && shouldLoadMore && hasMore && items.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    protected void loadNextPage() {
        // Same filters, cache policy and order as loadFirstPage, so pages follow one result order.
        // Only the cursor added below differs.
        LCQuery<LCObject> query = new LCQuery<>("item");
        query.whereEqualTo("my_parent_cid_2", parentCatId);
        query.whereEqualTo("my_cid_2", subCatId);
        if (isNineYuan) {
            query.whereLessThan("discount_price", 20);
        }
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(10 * 60 * 1000);
        query.orderByDescending(this.orderKey);
        // Keyset paging: with descending order, the next page starts at or below the order value
        // of the last row's last object, which is the lowest one shown. With no rows yet, this
        // query is the same as the first page.
        if (this.items.size() > 0) {
            // For the default key, the cursor is the object's creation time. For the other keys,
            // it is read as a string field. Shown objects sharing the cursor value are left out.
            HomeItem.pageAfter(query, this.items, this.orderKey);
        }
        query.limit(20);

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> list, LCException e) {
                if (e == null) {

                    if (list.size() > 0) {
                        // Same pairing as the first page: an odd trailing object gets a row alone.
                        for (int index = 0; index < list.size(); index = index + 2) {
                            HomeItem item = new HomeItem(cellType, list.get(index), (index + 1) < list.size() ? list.get(index + 1) : null);
                            items.add(item);
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // An empty page ends paging until a refresh finds results, and the toast
                        // tells the user no more items of this title remain.
                        hasMore = false;
                        Tools.getInstance().ShowToast(HomeSubCatActivity.this, "没有更多" + title + "了");
                    }


                } else {
                    Tools.getInstance().ShowError(HomeSubCatActivity.this, e);
                }
                // As in loadFirstPage, a failure still stops the indicator, frees isLoading and
                // starts any pending refresh.
                refreshLayout.loadMoreComplete();
                isLoading = false;
                if (refreshPending) {
                    refreshPending = false;
                    onRefresh();
                }
            }
        }));
    }
}
