/*
 * Shows a one-column feed of records from the LeanCloud "item" class whose is_ju field equals 1,
 * newest first, with pull-to-refresh and infinite scroll. onRefresh and onLoadMore set the shared
 * loading flag and, after 50 ms, call loadLatestItems or loadMoreItems. Each query callback clears
 * loading and stops the matching spinner. Results are packed two records per HomeItem into items,
 * the list the adapter displays. The scroll listener toggles the back-to-top button and calls
 * onLoadMore near the end of the list while hasMore holds.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

public class JuActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private RecyclerView recyclerView;
    private HomeNewAdapter adapter;
    /**
     * True from the moment a refresh or load-more is scheduled until its query callback runs, so a
     * second request cannot start in between.
     */
    private boolean loading = false;
    /**
     * Set false when a load-more query returns no rows, which stops scroll-triggered paging; a
     * refresh that returns rows sets it back to true.
     */
    private boolean hasMore = true;
    /**
     * Backing list handed to the adapter; each entry holds two consecutive query results.
     */
    public List<HomeItem> items = new ArrayList<>();
    private CanRefreshLayout refreshLayout;
    private FloatingActionButton fab;
    /**
     * Mirrors whether the button was last shown, so show and hide are only called when the state
     * changes.
     */
    private boolean fabShown = false;
    private int itemType = 6;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ju;
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState){
        super.initView(savedInstanceState);

        ViewGroup container_headerbar = findViewById(R.id.toolbar);

        BarUtils.addMarginTopEqualStatusBarHeight(container_headerbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        fab = findViewById(R.id.fab);
        // Hidden at start; the scroll listener shows it when the user scrolls back up.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        recyclerView = findViewById(R.id.can_content_view);
        //设置固定大小
        recyclerView.setHasFixedSize(true);

        //创建瀑布流布局
        MyStaggeredGridLayoutManager manager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        //垂直方向
        //给RecyclerView设置布局管理器
        recyclerView.setLayoutManager(manager);

        adapter = new HomeNewAdapter(JuActivity.this, null, 0, items);
        //设置adapter
        recyclerView.setAdapter(adapter);

        //addOnScrollListener
        recyclerView.addOnScrollListener(createScrollListener(manager));

        // On a fresh start the list is empty, so the first page is fetched by triggering the
        // layout's refresh.
        if (items.size() < 1){
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Fetches the newest 20 matching records and replaces the list with them; an empty result
     * leaves the current list as is, and an error is shown through Tools.
     */
    protected void loadLatestItems(){
        LCQuery<LCObject> query = new LCQuery<>("item");
        query.whereEqualTo("is_ju", 1);
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // 如果 30 分钟以内已经更新过，则使用缓存的数据
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(30));
        query.orderByDescending("createdAt");
        query.limit(20);
        Observable<List<LCObject>> itemsRequests = query.findInBackground();

        itemsRequests.subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> requestItems, LCException e) {
                if (e == null){
                    if (requestItems.size() > 0){
                        // Clearing and notifying before refilling keeps the adapter from holding
                        // positions that no longer exist, and hasMore is reset so paging can
                        // resume after an earlier end of list.
                        items.clear();
                        hasMore = true;
                        adapter.notifyDataSetChanged();
                        // Records are paired in order: 20 results give 10 HomeItems from indices
                        // (0,1) to (18,19); with an odd count such as 7 the last record has no
                        // partner and is not added.
                        for (int i = 0; i < requestItems.size(); i += 2) {
                            if (i + 1 < requestItems.size()){
                                HomeItem item = new HomeItem(itemType, requestItems.get(i), requestItems.get(i + 1));
                                items.add(item);
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }

                }else {
                    Tools.getInstance().ShowError(JuActivity.this, e);
                }

                // Runs on success and failure alike, so the spinner stops and loading is released
                // either way.
                refreshLayout.refreshComplete();
                loading = false;
            }
        }));
    }

    /**
     * Back key closes the screen with the same slide-out animation as the back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }


    @Override
    public void onRefresh() {
        // A pull while any load is in flight only stops the spinner.
        if (!loading){
            loading = true;
            // Loading is already true when the 50 ms delay starts, so further pulls and scroll
            // triggers are turned away until the callback clears it.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadLatestItems();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    /**
     * Reached from the scroll listener and from the layout's own pull-up; a request while any
     * load is in flight only stops the footer.
     */
    @Override
    public void onLoadMore() {
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreItems();
            }
        }, 50);
    }

    /**
     * Built with the same manager given to the RecyclerView, so its last visible position matches
     * what is on screen.
     */
    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {

        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // The grid has one span, so a one-element array holds the only last visible
                // position.
                int [] out = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisiblePosition = out[0];

                // Scrolling down hides the back-to-top button and scrolling up shows it.
                if (dy > 0) {
                    //Scroll Down
                    if (fabShown) {
                        fabShown = false;
                        fab.hide();
                    }
                } else if (dy < 0) {
                    //Scroll Up
                    if (!fabShown) {
                        fabShown = true;
                        fab.show();
                    }

                }

                // Near the top, with last visible position 8 or less, the button is hidden even on
                // an upward scroll.
                if (lastVisiblePosition <= 8) {
                    if (fabShown) {
                        fabShown = false;
                        fab.hide();
                    }
                }

                int totalItemCount = adapter.getItemCount();

                boolean needLoad = false;

                // Prefetch threshold: with 30 rows the load starts once position 23 is visible.
                if (lastVisiblePosition >= totalItemCount - 7) {
                    needLoad = true;

                }

                // The items.size() > 0 check keeps paging from starting before the first refresh
                // has filled the list.
                if (!loading && needLoad && hasMore && items.size() > 0){
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Fetches the next 20 records older than the last one loaded and appends them as pairs; an
     * empty result marks the end of the list.
     */
    protected void loadMoreItems(){
        LCQuery<LCObject> query = new LCQuery<>("item");
        query.whereEqualTo("is_ju", 1);
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        // 如果 30 分钟以内已经更新过，则使用缓存的数据
        query.setMaxCacheAge(TimeUnit.MINUTES.toMillis(30));
        if (items.size() > 0){
            // Results arrive newest first, so the second record of the last pair is the oldest
            // shown, and its createdAt is the cursor for the next page.
            query.whereLessThan("createdAt", items.get(items.size() - 1).leanObjectSecond.getCreatedAt());
        }
        query.orderByDescending("createdAt");
        query.limit(20);
        Observable<List<LCObject>> itemsRequests = query.findInBackground();

        itemsRequests.subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> requestItems, LCException e) {
                if (e == null){
                    if (requestItems.size() > 0){
                        // Same pairing as the refresh path, so an odd trailing record is not added
                        // here either.
                        for (int i = 0; i < requestItems.size(); i += 2) {
                            if (i + 1 < requestItems.size()){
                                HomeItem item = new HomeItem(itemType, requestItems.get(i), requestItems.get(i + 1));
                                items.add(item);
                            }
                        }

                        adapter.notifyDataSetChanged();
                    }else {
                        hasMore = false;
                        Tools.getInstance().ShowToast(JuActivity.this, "没有更多聚划算宝贝了");
                    }

                }else {
                    Tools.getInstance().ShowError(JuActivity.this, e);
                }

                // Stops the footer and releases loading whatever the outcome.
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        }));
    }

}
