/*
 * Shows the current user's unused coupons whose spending threshold fits one item's discounted
 * price, loading them page by page from the LeanCloud "xiami_coupon" class into a pull-to-refresh
 * list. initView reads the item JSON from the Intent, wires the toolbar, floating button and
 * refresh layout, hands couponList to the adapter by reference and starts the first load.
 * onRefresh and onLoadMore are guarded by the isLoading flag and defer to loadCoupons or
 * loadMoreCoupons, whose callbacks change couponList, close the spinner and clear the flag. A
 * scroll listener toggles the floating button and asks for the next page near the end of the list,
 * and the adapter calls refreshCoupons after a coupon is spent.
 */
package com.daltatro.xiami.view.fulishe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyLinearLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XmCouponBuyActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener
, CanRefreshLayout.OnLoadMoreListener  {
    private RecyclerView recyclerView;
    private XmCouponBuyRecyclerViewAdapter adapter;
    private CanRefreshLayout refreshLayout;
    /**
     * Set by onRefresh and onLoadMore and cleared in every query callback and in the no-user
     * branches, so a refresh and a load-more never run their queries at the same time.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more returns zero rows and set again by a full refresh; while false the
     * scroll listener stops asking for pages.
     */
    private boolean hasMore = true;
    /**
     * The same list object the adapter reads; only this activity adds or removes entries, then
     * notifies the adapter.
     */
    private List<LCObject> couponList = new ArrayList<>();
    private boolean isFabVisible = false;
    private FloatingActionButton fab;
    private JSONObject itemData = null;
    /**
     * Upper bound for a coupon's "use_price" in both queries; it stays 0 if the "data" extra does
     * not parse to an object, and getDoubleValue also gives 0 when "discount_price" is absent.
     */
    private double discountPrice = 0;
    private String activityId = "";
    private int quanPrice = 0;

    /**
     * Bound to the main looper so the runnables posted by notifyListSafely run on the UI thread,
     * whatever thread delivers the query callbacks.
     */
    private android.os.Handler mainHandler;

    public XmCouponBuyActivity() {
        mainHandler = new android.os.Handler(Looper.getMainLooper());
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        Intent intent = getIntent();
        String data = intent.getStringExtra("data");
        // Without a "data" extra the method returns before any listener, adapter or query is set
        // up, leaving the screen inert.
        if (data == null || data.length() < 1) {
            return;
        }

        this.activityId = getIntent().getStringExtra("activity_id");
        this.quanPrice = getIntent().getIntExtra("quan_price", 0);

        ViewGroup container = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(container);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        itemData = JSON.parseObject(data);
        if (itemData != null) {
            discountPrice = itemData.getDoubleValue("discount_price");
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Starts hidden; only an upward scroll past the top rows shows it.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        ImageButton back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        TextView use_coupon = findViewById(R.id.use_coupon);
        use_coupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(XmCouponBuyActivity.this, XmCouponActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        refreshLayout = (CanRefreshLayout)findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(this);
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter keeps a reference to couponList, so its item count follows every change made
        // here.
        adapter = new XmCouponBuyRecyclerViewAdapter(this, null, couponList, itemData, activityId, quanPrice);
        recyclerView.setAdapter(adapter);

        RecyclerView.OnScrollListener onScrollListener = createScrollListener(linearLayoutManager);
        recyclerView.addOnScrollListener(onScrollListener);

        // A new activity has an empty list, so the first page is requested through the refresh
        // layout.
        if(couponList.size() < 1){
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    public void onLoadMore() {
        // isLoading is set here; a pull-up while another query runs only stops its spinner.
        if (isLoading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        // The query starts 50 ms later from the layout's queue; isLoading is already true, so
        // further pulls or scroll triggers in between are dropped.
        isLoading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreCoupons();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // Same guard as onLoadMore: pulling down while a query runs only closes the refresh
        // header.
        if (isLoading) {
            refreshLayout.refreshComplete();
            return;
        }
        isLoading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadCoupons();
            }
        }, 50);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Tools.getInstance().HideHud();
    }

    /**
     * First page: up to 20 coupons of the logged-in user with state 0 and use_price not above
     * discountPrice, newest updatedAt first; the result replaces the whole list.
     */
    protected void loadCoupons() {

        LCObject user = LCUser.getCurrentUser();
        if(user != null){
            LCQuery<LCObject> query = new LCQuery<>("xiami_coupon");
            query.orderByDescending("updatedAt");
            query.whereEqualTo("user_id", user.getObjectId());
            query.whereEqualTo("state", 0);
            query.whereLessThanOrEqualTo("use_price", discountPrice);
            query.limit(20);
            query.findInBackground().subscribe(ObserverBuilder
                    .buildCollectionObserver(new FindCallback<LCObject>() {
                        @Override
                        public void done(List<LCObject> results, LCException e) {
                            if(null == e){
                                // The list is emptied and refilled with this page, so a refresh
                                // drops anything appended by earlier load-more calls.
                                couponList.clear();
                                notifyListSafely(mainHandler, recyclerView, adapter);
                                couponList.addAll(results);
                                // Reset so paging resumes after a refresh even if an earlier
                                // load-more had reached the end.
                                hasMore = true;

                                // The refresh time, formatted as yyyy-MM-dd HH:mm:ss, is put under
                                // "LAST_COUPON_TIME" in the MMKV instance "SP".
                                SharedPreferences.Editor editor = MMKV.mmkvWithID("SP").edit();
                                Date date = new Date();
                                String lastTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE).format(date);
                                editor.putString("LAST_COUPON_TIME", lastTime);

                                notifyListSafely(mainHandler, recyclerView, adapter);
                            }else{
                                Tools.getInstance().ShowError(XmCouponBuyActivity.this, e);
                            }
                            // Runs after both success and error so the header closes and the next
                            // refresh is allowed.
                            refreshLayout.refreshComplete();
                            isLoading = false;
                        }
                    }));
        }else{
            // No logged-in user: nothing is queried, only the spinner and flag are reset.
            refreshLayout.refreshComplete();
            isLoading = false;
        }
    }

    RecyclerView.OnScrollListener createScrollListener(final LinearLayoutManager linearLayoutManager){
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastPosition = linearLayoutManager.findLastVisibleItemPosition();
                boolean shouldLoadMore = false;
                // Downward scrolling (dy > 0) hides the button and upward scrolling shows it;
                // isFabVisible keeps show and hide from being called on every scroll event.
                if (dy > 0 && isFabVisible) {
                    isFabVisible = false;
                    fab.hide();
                }else if (dy < 0 && !isFabVisible) {
                    isFabVisible = true;
                    fab.show();
                }

                // Near the top, with the last visible position 8 or less, the button is hidden
                // even while scrolling up.
                if(lastPosition <= 8 && isFabVisible){
                    isFabVisible = false;
                    fab.hide();
                }

                // Prefetch threshold: with 20 rows, a last visible position of 13 or more (20 - 7)
                // counts as near the end.
                if(lastPosition >= adapter.getItemCount() - 7)
                {
                    shouldLoadMore = true;
                }

                // Paging also needs more than 2 rows, so an empty or tiny first page never
                // triggers a load-more.
                if (!isLoading && shouldLoadMore && hasMore && couponList.size() > 2) {
                    onLoadMore();
                }
            }
        };
    }


    // Retries on the next main-loop pass while the RecyclerView is still computing its layout.
    protected void notifyListSafely(final android.os.Handler handler, final RecyclerView recyclerView,
                                    final XmCouponBuyRecyclerViewAdapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(recyclerView.isComputingLayout() == false){
                    adapter.notifyDataSetChanged();
                }else{
                    notifyListSafely(handler, recyclerView, adapter);
                }
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_xmcoupon_buy;
    }

    /**
     * Called by the adapter after a coupon save so the list reloads, and the spent coupon, no
     * longer state 0, drops out.
     */
    public void refreshCoupons() {
        refreshLayout.autoRefresh();
    }

    /**
     * Next page with the same filters as loadCoupons, continuing after the oldest row already
     * shown.
     */
    protected void loadMoreCoupons() {
        LCObject user = LCUser.getCurrentUser();
        if(user != null){
            LCQuery<LCObject> query = new LCQuery<>("xiami_coupon");
            query.whereEqualTo("state", 0);
            query.orderByDescending("updatedAt");
            query.whereLessThanOrEqualTo("use_price", discountPrice);
            query.whereEqualTo("user_id", user.getObjectId());
            query.limit(20);

            // Cursor on the last row's updatedAt: if the 20th row has time T, this fetches up to
            // 20 rows older than T; with an empty list the condition is left out and the newest
            // rows come back.
            if(couponList.size() > 0){
                query.whereLessThan("updatedAt", couponList.get(couponList.size() - 1).getUpdatedAt());
            }

            query.findInBackground().subscribe(ObserverBuilder
                    .buildCollectionObserver(new FindCallback<LCObject>() {

                        @Override
                        public void done(List<LCObject> results, LCException e) {
                            if(null == e){
                                if(results.size() > 0){
                                    couponList.addAll(results);
                                    notifyListSafely(mainHandler, recyclerView, adapter);
                                }else{
                                    // An empty page marks the end; the list and adapter are left
                                    // untouched.
                                    hasMore = false;
                                }
                            }else{
                                Tools.getInstance().ShowError(XmCouponBuyActivity.this, e);
                            }
                            refreshLayout.loadMoreComplete();
                            isLoading = false;
                        }
                    }));
        }else{
            refreshLayout.loadMoreComplete();
            isLoading = false;
        }
    }
}
