/*
 * Shows the current user's coupon records from the LeanCloud "xiami_coupon" class in a
 * pull-to-refresh list, most recently updated first. initView wires the views and starts an
 * automatic refresh while the list is empty. A refresh replaces the shared items list with the
 * newest 20 records. A load-more appends the next 20 records older than the last item's updatedAt,
 * and it is started either by the refresh layout or by the scroll listener near the list's end.
 * Both paths share isLoading so that only one query runs at a time, and every adapter update goes
 * through notifyAdapterWhenIdle on the main-thread handler.
 */
package com.daltatro.xiami.view.fulishe;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyLinearLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XmCouponActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;
    private HomeNewAdapter adapter;
    private FloatingActionButton fab;
    /**
     * Set before the query is posted and cleared in every callback branch (success, error, no
     * user), so a new refresh or load-more can start only after the previous one has finished.
     */
    private boolean isLoading = false; // 控制重复加载
    /**
     * Set back to true by each successful refresh and set to false when a load-more page comes
     * back empty; while false, the scroll listener stops asking for more pages.
     */
    private boolean hasMore = true;
    /**
     * Handed to the adapter at construction; the query callbacks change it in place and then post
     * notifyDataSetChanged.
     */
    private List<HomeItem> items = new ArrayList<>();
    // fab是否显示
    private boolean isFabShown = false;
    /**
     * Bound to the main looper, so runnables posted by notifyAdapterWhenIdle run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(XmCouponActivity.this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(XmCouponActivity.this, R.drawable.shape_liner_color3));

        fab = findViewById(R.id.fab);
        // Starts hidden to match isFabShown being false.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        ImageButton backButton = findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        recyclerView = findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(XmCouponActivity.this);
        linearLayoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new HomeNewAdapter(XmCouponActivity.this, null, -1, items);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(linearLayoutManager));

        // Triggers onRefresh through the refresh layout, so the first page loads without a pull
        // gesture.
        if (items.size() < 1) {
            refreshLayout.autoRefresh();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles the back key with the same exit animation as the toolbar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    public void onLoadMore() {
        // Closes the load-more indicator at once when a query is already running, so it does not
        // stay open with nothing behind it.
        if (isLoading) {
            refreshLayout.loadMoreComplete();
            return;
        }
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
        if (!isLoading) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshCoupons();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    /**
     * Loads the first page; on success, the old items are dropped and replaced by the fetched
     * records.
     */
    protected void refreshCoupons() {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query = new LCQuery<>("xiami_coupon");
            query.orderByDescending("updatedAt");
            query.whereEqualTo("user_id", user.getObjectId());
            // Page size of 20, matching loadMoreCoupons.
            query.limit(20);
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> _list, LCException e) {
                    if (e == null) {
                        items.clear();
                        // A fresh first page means older pages may exist again.
                        hasMore = true;
                        notifyAdapterWhenIdle(handler, recyclerView, adapter);
                        for (int i = 0; i < _list.size(); ++i) {
                            HomeItem item = new HomeItem(17, _list.get(i));
                            items.add(item);
                        }
                        // 从服务器上拉取了新数据，要将标志保存到本地
                        SharedPreferences.Editor editor = MMKV.mmkvWithID("SP").edit();
                        Date curDate = new Date(System.currentTimeMillis());
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                        editor.putString("LAST_COUPON_TIME", formatter.format(curDate));
                        notifyAdapterWhenIdle(handler, recyclerView, adapter);
                    } else {
                        Tools.getInstance().ShowError(XmCouponActivity.this, e);
                    }
                    // Runs on both success and error, so the refresh indicator closes and loading
                    // can start again.
                    refreshLayout.refreshComplete();
                    isLoading = false;
                }
            }));
        } else {
            // With no logged-in user, nothing is queried and the list stays as it was.
            refreshLayout.refreshComplete();
            isLoading = false;
        }

    }

    //使用addOnScrollListener监听加载更多数据
    RecyclerView.OnScrollListener createScrollListener(final LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //最后一个可见item的位置
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Scrolling down (dy > 0) hides the button; scrolling up shows it; the flag keeps
                // show and hide from repeating on every scroll event.
                if (dy > 0) { //向下滚动 隐藏fab
                    if (isFabShown) {
                        isFabShown = false;
                        fab.hide();
                    }
                } else if (dy < 0) { //向上滚动 显示fab
                    if (!isFabShown) {
                        isFabShown = true;
                        fab.show();
                    }
                }
                // Near the top, meaning the last visible position is 0 to 8, the button is hidden
                // even while scrolling up.
                if (lastVisibleItem <= 8 && isFabShown) {
                    isFabShown = false;
                    fab.hide();
                }
                // Prefetches before the end: if the adapter reports 20 items, paging starts once
                // position 13 is visible.
                boolean lastItemVisible = lastVisibleItem >= adapter.getItemCount() - 7;
                // Needs more than two items and no query in flight, so a short list or a running
                // request does not start another page.
                if (!isLoading && lastItemVisible && hasMore && items.size() > 2) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * notifyDataSetChanged must not be called while the RecyclerView is computing layout; in that
     * case the runnable posts itself again until a later pass finds the layout idle.
     */
    protected void notifyAdapterWhenIdle(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    notifyAdapterWhenIdle(handler, recyclerView, adapter);
                }
            }
        });

    }

    /**
     * Fetches the next 20 records older than the last loaded one and appends them to items.
     */
    protected void loadMoreCoupons() {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query = new LCQuery<>("xiami_coupon");
            query.orderByDescending("updatedAt");
            query.whereEqualTo("user_id", user.getObjectId());
            query.limit(20);
            // The cursor is the last item's updatedAt, using a strict less-than; with an empty
            // list, no cursor is set and the query returns the newest page.
            if (items.size() > 0) {
                query.whereLessThan("updatedAt", items.get(items.size() - 1).leanObjectFirst.getUpdatedAt());
            }
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> _list, LCException e) {
                    if (e == null) {
                        // An empty page marks the end of the data, so the scroll listener stops
                        // paging.
                        if (_list.size() > 0) {
                            for (int i = 0; i < _list.size(); ++i) {
                                HomeItem item = new HomeItem(17, _list.get(i));
                                items.add(item);
                            }
                            notifyAdapterWhenIdle(handler, recyclerView, adapter);
                        } else {
                            hasMore = false;
                        }
                    } else {
                        Tools.getInstance().ShowError(XmCouponActivity.this, e);
                    }
                    // Runs on both success and error, so the indicator closes and isLoading is
                    // reset.
                    refreshLayout.loadMoreComplete();
                    isLoading = false;
                }
            }));
        } else {
            refreshLayout.loadMoreComplete();
            isLoading = false;
        }
    }

    @Override
    protected int getLayoutId() {
        // Layout that holds the toolbar, the back_btn, the fab and the refresh layout with its
        // can_content_view list.
        return R.layout.activity_xmcoupon;
    }

}
