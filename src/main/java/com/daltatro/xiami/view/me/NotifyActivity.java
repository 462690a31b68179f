/*
 * Shows the signed-in user's notify records from LeanCloud in a one-column list, newest first,
 * with pull-to-refresh, paging and a back-to-top button. initView wires the refresh layout, list
 * and scroll listener, and starts a refresh when the list is empty and a user is logged in.
 * onRefresh and onLoadMore share the loading flag. They set it before a 50 ms delayed call, and
 * the query callbacks in refreshNotifies and loadMoreNotifies clear it, so only one request runs
 * at a time. notifies is the list the adapter reads: a refresh replaces it, and paging appends to
 * it using the last item's createdAt as the cursor.
 */
package com.daltatro.xiami.view.me;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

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
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotifyActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener,CanRefreshLayout.OnLoadMoreListener {

    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    /**
     * True from the moment onRefresh or onLoadMore accepts a request until its query callback, or
     * its no-user branch, finishes. It guards both paths and the scroll-triggered paging.
     */
    private boolean loading  = false;
    /**
     * Cleared when a page comes back empty and set again by a successful non-empty refresh; while
     * it is false, scrolling never asks for more.
     */
    private boolean hasMore = true;
    /**
     * The adapter holds this same list, so items added or cleared here show up after
     * notifyDataSetChanged without handing over a new list.
     */
    public List<LCObject> notifies = new ArrayList<>();
    private NotifyRecyclerViewAdapter adapter;
    /**
     * Tracks whether the button was last shown, so the scroll listener calls show or hide only
     * when that state changes.
     */
    private boolean fabVisible = false;

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_notify;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup mWarp = findViewById(R.id.toolbar);
        // Pushes the toolbar down by the status bar height so it is not drawn under the status
        // bar.
        BarUtils.addMarginTopEqualStatusBarHeight(mWarp);
        // The view returned by the status bar call gets the gradient drawable as its background.
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Hidden at start; the scroll listener shows it once the user scrolls up away from the
        // top.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the button first, then jumps to the first item without animating.
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        TextView app_name = (TextView)findViewById(R.id.app_name);
        app_name.setText("消息");



        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);

        // Uses one span, which is why the listener can read the last visible position from a
        // one-element array.
        final MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);
        adapter = new NotifyRecyclerViewAdapter(this, null, notifies);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        LCUser currentUser = LCUser.getCurrentUser();
        // Loads the first page only when nothing is shown yet and someone is logged in.
        if (notifies.size() < 1 && currentUser!= null) {
            refreshLayout.autoRefresh();
        }

    }


    /**
     * Fetches the newest 20 notify records whose user_id matches the current user, sorted by
     * createdAt descending. A non-empty reply replaces the list and resets hasMore, while an empty
     * reply leaves both the shown list and hasMore as they were. Either way the spinner stops and
     * loading is cleared, and this also happens when no user is logged in.
     */
    protected  void refreshNotifies(){
        LCObject currentUser = LCUser.getCurrentUser();
        if (currentUser!= null) {
            LCQuery<LCObject> query = new LCQuery<>("notify");
            query.whereEqualTo("user_id", currentUser.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(20);
            query.findInBackground()
                    .subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                        @Override
                        public void done(List<LCObject> objectList, LCException e) {
                            if (e == null) {
                                if (objectList.size() > 0) {
                                    hasMore = true;
                                    notifies.clear();
                                    adapter.notifyDataSetChanged();
                                    notifies.addAll(objectList);
                                    adapter.notifyDataSetChanged();
                                    // Saves the local time of this refresh as text in the pattern
                                    // yyyy-MM-dd HH:mm:ss under last_notify_time in the SP store.
                                    MMKV mmkv = MMKV.mmkvWithID("SP");
                                    SharedPreferences.Editor editor = mmkv.edit();
                                    Date date = new Date();
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                                    String time = sdf.format(date);
                                    editor.putString("last_notify_time", time);
                                }
                            } else {
                                // On error the list and hasMore stay unchanged.
                                Tools.getInstance().ShowError(NotifyActivity.this,e);
                            }
                            refreshLayout.refreshComplete();
                            loading = false;
                        }
                    }));
        }else {
            // Without a user no query is sent, but the spinner and the flag are still reset so
            // later requests are not blocked.
            refreshLayout.refreshComplete();
            loading = false;
        }
    }

    /**
     * Takes the same layout manager the list uses, so the positions it reports match the adapter.
     * On every scroll event it updates the button and may trigger paging.
     */
    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] positions = new int[1];
                positions = layoutManager.findLastVisibleItemPositions(positions);
                int lastVisibleItem = positions[0];
                // dy is this event's vertical delta: positive moves toward later items, negative
                // back toward the top.
                if (dy > 0 && fabVisible) {
                    // Scroll Down
                    fabVisible = false;
                    fab.hide();
                } else if (dy < 0 && !fabVisible) {
                    // Scroll Up
                    fabVisible = true;
                    fab.show();
                }
                // Near the top, with the last visible index between 0 and 8, the button is hidden
                // even after an upward scroll, so it only stays visible further down the list.
                if (lastVisibleItem <= 8) {
                    if (fabVisible) {
                        fabVisible = false;
                        fab.hide();
                    }
                }

                // Worked example: if the adapter reports 20 items the threshold is 13, so paging
                // starts once index 13 or later is the last visible item. The notifies.size()
                // check below keeps an empty list from paging before the first refresh.
                boolean loadMore = lastVisibleItem >= adapter.getItemCount() - 7;
                if (!loading && loadMore && hasMore && notifies.size()>0) {
                    // onLoadMore sets loading before the delayed call, so scroll events that
                    // arrive before the reply do not queue more pages.
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The back key closes the screen with the same slide animation as the toolbar button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }


    /**
     * Also reached from the refresh layout's own pull-up. A request that arrives while another is
     * running is dropped, not queued.
     */
    @Override
    public void onLoadMore() {
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        // The 50 ms delay posts the query to the view's message queue, so it runs after the
        // current event returns.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreNotifies();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // A refresh that arrives while a request is running is dropped, not queued; only its
        // spinner stops.
        if (loading) {
            refreshLayout.refreshComplete();
            return;
        }
        // Set here rather than in refreshNotifies, so a second trigger that arrives within the 50
        // ms delay is already refused.
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshNotifies();
            }
        }, 50);
    }

    /**
     * Fetches the next 20 records older than the last shown one, with the same filter and order as
     * refreshNotifies. For example, if the last item was created at time T, only records with
     * createdAt before T come back, so pages do not overlap. With an empty list the filter is left
     * off and the newest page is fetched. An empty reply sets hasMore to false, while errors leave
     * it alone.
     */
    protected  void loadMoreNotifies(){
        LCObject currentUser = LCUser.getCurrentUser();
        if (currentUser!= null) {
            LCQuery<LCObject> query = new LCQuery<>("notify");
            query.whereEqualTo("user_id", currentUser.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(20);
            if (notifies.size() > 0){
                LCObject item = notifies.get(notifies.size() - 1);
                query.whereLessThan("createdAt", item.getCreatedAt());
            }
            query.findInBackground()
                    .subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                        @Override
                        public void done(List<LCObject> objectList, LCException e) {
                            if (e == null) {
                                if (objectList.size() > 0) {
                                    notifies.addAll(objectList);
                                    adapter.notifyDataSetChanged();
                                }
                                else {
                                    hasMore = false;
                                }
                            } else {
                                Tools.getInstance().ShowError(NotifyActivity.this,e);
                            }
                            // Stops the load-more spinner and frees loading whatever the outcome,
                            // so the next scroll can ask again.
                            refreshLayout.loadMoreComplete();
                            loading = false;
                        }
                    }));
        }else {
            refreshLayout.loadMoreComplete();
            loading = false;
        }
    }

}
