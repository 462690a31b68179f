/*
 * Shows items of one category from the cloud "item" table in a single-column list with
 * pull-to-refresh and load-more, 20 rows per query. initData reads the category id and name from
 * the intent; initView builds the list and asks for a refresh when nothing is loaded yet.
 * onRefresh and onLoadMore share the loading flag so one query runs at a time, and a refresh asked
 * for during a query is kept in refreshPending and replayed by that query's callback.
 * loadFirstPage replaces loadedItems, loadNextPage appends to it using the last loaded sortKey
 * value as a cursor, and both notify the adapter through the handler.
 */
package com.daltatro.xiami.view.home;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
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
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class HomeCatActivity extends MyBaseActivity implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {
    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private HomeCatActivityRecyclerViewAdapter adapter;
    /**
     * True from the moment a load is scheduled until its query callback finishes.
     */
    private boolean loading = false;
    /**
     * Cleared when a next page comes back empty, set again by a non-empty first page.
     */
    private boolean hasMore = true;
    private boolean refreshPending = false;
    /**
     * The same list instance is handed to the adapter and changed in place by both loaders, so a
     * notify is all the adapter needs.
     */
    private List<AVObject>  loadedItems = new ArrayList<AVObject>();
    /**
     * In this class it is only handed to the adapter.
     */
    public List<AVObject> allItems = new ArrayList<AVObject>();

    /**
     * The query filter applies to any value above -1, so the default 0 still filters on category
     * 0.
     */
    private int categoryId = 0;
    private String categoryName = "";
    public String sortKey ;// 排序字段

    private boolean fabVisible = false;
    private Handler handler = new Handler();
    @Override
    protected void initData() {
        super.initData();

        // A missing extra yields 0; getStringExtra returns null when "name" is absent.
        categoryId = getIntent().getIntExtra("item_cat", 0);
        categoryName = getIntent().getStringExtra("name");

        // Queries sort descending on this key, so by default the newest items come first.
        sortKey = "createdAt";
    }

    @Override
    protected String getPageTag() {
        // Makes each category's tag distinct, e.g. the base tag plus "_12" for category 12.
        return super.getPageTag()+"_"+ categoryId;
    }
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnLoadMoreListener(this);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Starts hidden to match fabVisible being false.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        TextView _title = findViewById(R.id.app_name);
        _title.setText(categoryName);

        // 返回按钮
        ImageButton _back = findViewById(R.id.back_btn);
        _back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // A staggered grid with one span acts as a single vertical column.
        StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manager);

        adapter = new HomeCatActivityRecyclerViewAdapter(this, null, loadedItems, categoryId, allItems);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(manager));

        // 加载第一页
        if(loadedItems.size() < 1){
            refreshLayout.autoRefresh();
        }

    }


    RecyclerView.OnScrollListener  createScrollListener( final StaggeredGridLayoutManager manager){
       return  new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The array size must equal the span count, which is 1 here.
                int []lastPositions = manager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItem = lastPositions[0];
                if(dy > 0 && fabVisible){
                    fabVisible = false;
                    fab.hide();
                }else if(dy < 0 &&  !fabVisible){
                    fabVisible = true;
                    fab.show();
                }
                // Near the top (last visible index 8 or less) the button is hidden even while
                // scrolling up.
                if( lastVisibleItem <= 8  &&   fabVisible) {
                    fabVisible = false;
                    fab.hide();
                }

                // Prefetches before the end: with 20 items loaded, the load starts once the last
                // visible index reaches 13.
                boolean shouldLoadNext = lastVisibleItem >= adapter.getItemCount() - 7;

                // Requires a loaded first page so loadNextPage has a last item for its cursor.
                // onLoadMore() checks and sets loading itself.
                if(!loading && shouldLoadNext && hasMore  && loadedItems.size() > 0){
                    HomeCatActivity.this.onLoadMore();
                }

            }
        };
    }


    /**
     * Changing the key must restart from the first page, because loadNextPage's cursor compares
     * values of the current sortKey.
     */
    public  void setSortKey(String key){
        sortKey = key;
        Tools.getInstance().orderData.put(mPageTag + "_order", sortKey);
        refreshLayout.autoRefresh();
    }


    /**
     * Deferred while a query is running, until its callback clears loading. The load itself runs
     * 50 ms later through the layout's message queue.
     */
    @Override
    public void onRefresh(){
            if (!loading) {
                loading = true;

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


    @Override
    public void onLoadMore() {
        if (loading) {
            // Unlike a refresh, a load-more asked for while busy is dropped and its indicator
            // closed at once.
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        }, 50);

    }

    protected void loadFirstPage(){
        AVQuery  query = new AVQuery<>("item");
        // A negative id skips the filter and queries every category.
        if( categoryId> -1){
            query.whereEqualTo("my_parent_cid_2", categoryId);
        }
        // Cached results up to 600000 ms (ten minutes) old are used before going to the network.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(600000);

        query.orderByDescending(sortKey);
        query.limit(20);

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    // An empty first page leaves the current items and hasMore as they were.
                    if( list.size() > 0){
                        hasMore = true;
                        // The shared list is replaced in place, so the adapter sees the new page.
                        loadedItems.clear();
                        postNotifyDataSetChanged(handler, recyclerView, adapter);

                        loadedItems.addAll(list);
                        postNotifyDataSetChanged(handler, recyclerView, adapter);
                    }
                }else{
                    Tools.getInstance().ShowError(HomeCatActivity.this, e);
                }
                // Runs after success, empty results and errors alike, so the indicator always
                // stops and the flag is released.
                refreshLayout.refreshComplete();
                loading = false;
                // Replays a refresh that onRefresh deferred while this query ran.
                if (refreshPending) {
                    refreshPending = false;
                    onRefresh();
                }
            }
        });
    }

    protected void loadNextPage(){
        AVQuery  query = new AVQuery<>("item");
        if( categoryId> -1){
            query.whereEqualTo("my_parent_cid_2", categoryId);
        }
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(600000);
        query.orderByDescending(sortKey);
        query.limit(20);
        // Keyset paging: with descending order, the next page is every row at or below the last
        // loaded sortKey value, minus loaded rows sharing that value, so no offset is needed.
        if(loadedItems.size() > 0) {
            // Example: if the last two loaded rows A and B both have value 5, the query asks for
            // values ≤ 5 excluding A and B, so other rows with 5 are still reached.
            Object last = loadedItems.get(loadedItems.size() -1).get(sortKey);
            List<String> sameIds = new ArrayList<String>();
            for (AVObject item : loadedItems) {
                // The null check keeps equals from being called on a missing value, leaving
                // sameIds empty in that case.
                if (last != null && last.equals(item.get(sortKey))) {
                    sameIds.add(item.getObjectId());
                }
            }
            query.whereLessThanOrEqualTo(sortKey, last);
            query.whereNotContainedIn("objectId", sameIds);
        }

        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {
                    if( list.size() > 0){
                        loadedItems.addAll(list);
                        postNotifyDataSetChanged(handler, recyclerView, adapter);
                    }else{
                        // Stops scroll-triggered loads until a later non-empty first page sets
                        // hasMore again.
                        hasMore = false;
                        Tools.getInstance().ShowToast(HomeCatActivity.this, "没有更多的优惠商品了");
                    }
                }else{
                    Tools.getInstance().ShowError(HomeCatActivity.this, e);
                }
                refreshLayout.loadMoreComplete();
                loading = false;
                if (refreshPending) {
                    refreshPending = false;
                    onRefresh();
                }
            }
        });
    }




    /**
     * Re-posts itself until the RecyclerView is not computing a layout, because RecyclerView
     * throws IllegalStateException when notified mid-layout.
     */
    protected void postNotifyDataSetChanged(final Handler handler, final RecyclerView recycler, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recycler.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postNotifyDataSetChanged(handler, recycler, adapter);
                }
            }
        });
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_cat;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }

        // Returns false for every key, reporting the event as unhandled even after the back key
        // has finished the activity.
        return false;
    }



}
