/*
 * Lists the products of one shop, whose id comes in the launching Intent. An optional JSON header
 * item, also from the Intent, is shown as the first row (type 13). Products are fetched from the
 * LeanCloud "item" class, newest first, 20 per page, and packed two per row (type 6) into
 * feedItems, which the HomeNewAdapter displays. A pull-to-refresh rebuilds the list. Load-more
 * appends older items, using the createdAt of the last loaded object as a cursor. The refreshing
 * and hasMore flags are shared between the layout listeners and the query callbacks. Every adapter
 * notification goes through a main-thread Handler.
 */
package com.daltatro.xiami.view.itemDetail;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class ShopItemActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener{

    private RecyclerView recyclerView;
    private FloatingActionButton backTopFab;
    private HomeNewAdapter adapter;
    private CanRefreshLayout refreshLayout;
    /**
     * Set in onRefresh and cleared when a query callback finishes; it stops a second refresh from
     * starting while one is in flight.
     */
    private boolean refreshing = false;
    /**
     * True only after a refresh returned a full page of 20; onLoadMore queries only while this is
     * true.
     */
    private boolean hasMore = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Parsed in initData; it must be set before initView runs, because initView adds the header
     * row from it.
     */
    private JSONObject headerItem = null;


    private String shopId  = "";

    private List<HomeItem> feedItems = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_shop_item;
    }

    @Override
    protected void initData() {
        super.initData();
        shopId = getIntent().getStringExtra("shop_id");
        String itemStr = getIntent().getStringExtra("item");
        // A null or empty extra leaves headerItem null, and then no header row is ever added.
        if(itemStr!=null&&itemStr.length()>=1){
            headerItem = JSON.parseObject(itemStr);
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        ViewGroup myToolbar = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(myToolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        backTopFab = (FloatingActionButton) findViewById(R.id.fab);
        backTopFab.hide();
        backTopFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backTopFab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        refreshLayout = findViewById(R.id.refresh);
        // Any position change is forced back to zero, so the fab only reappears if something
        // outside this file shows it.
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        recyclerView = findViewById(R.id.can_content_view);

        LinearLayoutManager layoutManager = new MyLinearLayoutManager(ShopItemActivity.this);
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // When a row is recycled, pending Glide loads into both half-cell images are
                // cleared, so a late image cannot land in a reused row. Rows without a left or
                // right cell are skipped by the null checks.
                if (FixMemLeak.ActivityNoDestory(ShopItemActivity.this)) {
                    View view = holder.itemView;
                    ViewGroup gu = (ViewGroup) view.findViewById(R.id.left_cell);
                    if (gu != null) {
                        ImageView iv = (ImageView) gu.findViewById(R.id.itemImage);
                        if (iv != null) {
                            Glide.with(ShopItemActivity.this).clear(iv);
                        }
                    }
                    gu = (ViewGroup) view.findViewById(R.id.right_cell);
                    if (gu != null) {
                        ImageView iv = (ImageView) gu.findViewById(R.id.itemImage);
                        if (iv != null) {
                            Glide.with(ShopItemActivity.this).clear(iv);
                        }
                    }
                }
            }
        });

        adapter = new HomeNewAdapter(
                ShopItemActivity.this, null, -1, feedItems);
        recyclerView.setAdapter(adapter);

        if(headerItem!=null)
        {
            HomeItem homeItem = new HomeItem(13, headerItem);
            feedItems.add(homeItem);
        }

        // No query is made directly here; the first page arrives through onRefresh once the layout
        // begins refreshing.
        refreshLayout.autoRefresh();

    }


    /**
     * Fetches the newest 20 items of the shop and rebuilds feedItems from scratch, header first.
     * Items are paired in order. For example, 7 results give rows (0,1), (2,3), (4,5), (6,null),
     * and since 7 < 20, hasMore becomes false.
     */
    protected void refreshItems(){
        LCQuery<LCObject> query = new LCQuery<>("item");
        query.whereEqualTo("shop_id", shopId);
        query.orderByDescending("createdAt");

        query.limit(20);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> liked, LCException e) {
                if (e == null) {
                    feedItems.clear();
                    notifyAdapterSafely(handler, recyclerView, adapter);

                    // The clear above removed the header row, so it is added back before the
                    // product rows.
                    if(headerItem!=null)
                    {
                        HomeItem homeItem = new HomeItem(13, headerItem);
                        feedItems.add(homeItem);
                    }
                    if (liked.size() > 0) {

                        for(int i=0; i<liked.size(); i=i+2){
                            LCObject like2 = null;
                            if(i+1<liked.size()){
                                like2 = liked.get(i+1);
                            }
                            HomeItem feeditem = new HomeItem(6,liked.get(i), like2 );
                            feedItems.add(feeditem);
                        }
                        if(liked.size()<20){
                            hasMore = false;
                        } else {
                            hasMore = true;
                        }
                    } else {
                        hasMore = false;
                    }
                } else {
                    // On error feedItems is left as it was, but the spinner is still stopped and
                    // refreshing is reset below.
                    Tools.getInstance().ShowError(ShopItemActivity.this, e);
                }

                notifyAdapterSafely(handler, recyclerView, adapter);
                refreshLayout.refreshComplete();
                refreshing = false;
            }
        }));
    }

    /**
     * Posts notifyDataSetChanged to the main thread. If the RecyclerView is in the middle of a
     * layout pass, which would make RecyclerView throw, the runnable posts itself again until the
     * pass is over.
     */
    protected void notifyAdapterSafely(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    notifyAdapterSafely(handler, recyclerView, adapter);
                }
            }
        });
    }

    protected void loadMoreItems(){
        LCQuery<LCObject> query = new LCQuery<>("item");
        query.whereEqualTo("shop_id", shopId);
        query.orderByDescending("createdAt");

        query.limit(20);
        // The cursor is the last row's second object, or its first when that row holds only one.
        // Querying createdAt below it with the same descending order continues with the next older
        // items.
        if(feedItems.size()>2){
            LCObject lastItem = feedItems.get(feedItems.size()-1).leanObjectSecond;
            if(lastItem==null){
                lastItem = feedItems.get(feedItems.size()-1).leanObjectFirst;
            }
            query.whereLessThan("createdAt", lastItem.getCreatedAt());
        }
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> liked, LCException e) {
                if (e == null) {
                    if (liked.size() > 0) {

                        // New results form new pairs; a last row with an empty second slot is not
                        // filled.
                        for(int i=0; i<liked.size(); i=i+2){
                            LCObject like2 = null;
                            if(i+1<liked.size()){
                                like2 = liked.get(i+1);
                            }
                            HomeItem feeditem = new HomeItem(6,liked.get(i), like2 );
                            feedItems.add(feeditem);
                        }
                        // With no results, hasMore becomes false and nothing is notified, since
                        // feedItems did not change.
                        notifyAdapterSafely(handler, recyclerView, adapter);
                    } else {
                        hasMore = false;
                    }
                } else {
                    Tools.getInstance().ShowError(ShopItemActivity.this, e);
                }

                refreshLayout.loadMoreComplete();
                refreshing = false;
            }
        }));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(handler!=null) {
            // Drops queued notifications, including any self-reposting notifyAdapterSafely loop,
            // so none run after the activity is destroyed.
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the page with the same slide-right animation as the toolbar back button;
        // false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            return false;
        }
        return false;
    }

    @Override
    public void onLoadMore() {
        // Without more pages, the load-more indicator is completed at once so it does not stay
        // spinning.
        if(hasMore){
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadMoreItems();
                }
            }, 50);
        }else {
            refreshLayout.loadMoreComplete();
        }
    }

    @Override
    public void onRefresh() {
        // Repeated pulls are ignored until refreshItems' callback clears refreshing; the query
        // itself is delayed 50 ms.
        if (!refreshing) {
            refreshing = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshItems();
                }
            }, 50);
        }
    }
}
