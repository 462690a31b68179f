/*
 * Shows a portrait list of LeanCloud "topic" records, six per page and newest first, with
 * pull-to-refresh, load-more and a floating button that jumps back to the top. Refresh goes
 * onRefresh → loadTopics and replaces the shared items list. Load-more goes onLoadMore →
 * loadMoreTopics and appends to that list. The adapter was built over the same list, so each
 * change is followed by notifyAdapter. The loading flag is set before a query is scheduled and
 * cleared in its callback, which keeps queries from overlapping.
 */
package com.daltatro.xiami.view.topic;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.widget.MyLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class TopicActivity extends AppCompatActivity implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {
    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * True from the moment a refresh or load-more is scheduled until its query callback ends; both
     * entry points turn away new work while it is set.
     */
    private boolean loading = false;
    /**
     * Cleared when a load-more page comes back empty and set again by a successful refresh; only
     * the scroll listener reads it.
     */
    private boolean hasMore = true ;
    private HomeNewAdapter adapter;
    /**
     * List handed to the adapter at construction and filled in place by both loaders, so any
     * change here must be followed by notifyAdapter.
     */
    private List<HomeItem> items=new ArrayList<>();
    private Handler handler= new Handler(Looper.getMainLooper());
    private FloatingActionButton fab;
    /**
     * Remembers the last fab state so show and hide are called only when the state actually
     * changes.
     */
    private boolean fabVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_topic);
        setupViews();
    }

    protected void setupViews() {
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(TopicActivity.this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(TopicActivity.this, R.drawable.shape_liner_color3));
        ((ImageButton) findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TopicActivity.this.finish();
                // Closing is paired with a slide-to-the-right exit animation.
                TopicActivity.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnLoadMoreListener(this);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        fab = findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(this);
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is given this activity's items list, which the loaders later fill in place.
        adapter = new HomeNewAdapter(this, null, -1, items);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));

        // The list is empty on first creation, so the first page is fetched through the refresh
        // layout's own refresh.
        if (items.size()<1) {
            refreshLayout.autoRefresh();
        }
    }
    RecyclerView.OnScrollListener createScrollListener(LinearLayoutManager layoutManager){
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                // Paging starts while the last visible row is within seven of the end; for
                // example, with 12 adapter rows, any last position of 5 or more qualifies.
                boolean shouldLoad = lastPosition >= adapter.getItemCount() - 7;
                // Scrolling down hides the fab and scrolling up shows it.
                if (dy > 0 && fabVisible) {
                    fabVisible = false;
                    fab.hide();
                } else if (dy < 0 && !fabVisible) {
                    fabVisible = true;
                    fab.show();
                }
                // When the last visible position is 8 or less, the fab stays hidden even while
                // scrolling up, because the top is already close.
                if(lastPosition<=8 && fabVisible){
                    fabVisible = false;
                    fab.hide();
                }
                // A first page of two rows or fewer never triggers load-more from scrolling. The
                // flag is checked and set inside onLoadMore().
                if (!loading && shouldLoad && hasMore && items.size()>2) {
                    TopicActivity.this.onLoadMore();
                }
            }
        };
    }
    @Override
    public void onRefresh() {
        if (!loading){
            loading = true;
            // loading is already true when the query is queued 50 ms later, so a scroll in that
            // gap cannot start a load-more.
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTopics();
                }
            }, 50);
        } else {
            // A refresh asked for while another load is running is ended at once so its spinner
            // does not stay up.
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        if (loading) {
            // The footer is closed and the request dropped; no load-more is queued for later.
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreTopics();
            }
        }, 50);
    }

    protected void loadTopics() {
        LCQuery<LCObject> query = new LCQuery<>("topic");
        // Cached results up to one hour old (3600 × 1000 ms) are used before the network is tried.
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(3600 * 1000);
        query.orderByDescending("createdAt");
        // The same page size of six is used for the first page and for every later page.
        query.limit(6);

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>(){
            @Override
            public void done(List<LCObject> data, LCException e) {
                if(e == null) {
                    // A successful refresh turns paging back on after an earlier empty page had
                    // switched it off.
                    hasMore = true;
                    // An empty result keeps the rows already shown instead of clearing them.
                    if (data.size() > 0) {
                        items.clear();
                        // Each notification is posted to the main-thread handler rather than run
                        // inline.
                        notifyAdapter(handler, recyclerView, adapter);
                        for(int i=0 ; i<data.size() ;i++){
                            HomeItem hnew = new HomeItem(23, data.get(i));
                            items.add(hnew);
                        }
                        notifyAdapter(handler, recyclerView, adapter);
                    }
                } else {
                    Tools.getInstance().ShowError(TopicActivity.this,e);
                }
                // Runs on success and on error alike, so the spinner stops and loading is released
                // either way.
                refreshLayout.refreshComplete();
                loading = false;
            }
        }));
    }

    protected void loadMoreTopics() {
        LCQuery<LCObject> query = new LCQuery<>("topic");
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(3600 * 1000);
        query.orderByDescending("createdAt");
        query.limit(6);
        // Keyset paging: the next page holds rows older than the last one shown, which relies on
        // the list staying in descending createdAt order. With an empty list no cursor is
        // applied, and the newest page is fetched.
        if (items.size() > 0) {
            query.whereLessThan("createdAt", items.get(items.size()-1).leanObjectFirst.getCreatedAt());
        }

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>(){
            @Override
            public void done(List<LCObject> data, LCException e) {
                if(e == null) {
                    // New rows go after the existing ones, which keeps the whole list in
                    // descending createdAt order for the next cursor.
                    if (data.size() > 0) {
                        for(int i=0; i<data.size() ;i++){
                            HomeItem hnew = new HomeItem(23,data.get(i));
                            items.add(hnew);
                        }
                        notifyAdapter(handler, recyclerView, adapter);
                    }else{
                        // An empty page ends scroll-triggered paging until the next successful
                        // refresh.
                        hasMore = false;
                    }
                } else {
                    Tools.getInstance().ShowError(TopicActivity.this,e);
                }
                // Runs after success, empty page or error, so the footer closes and loading is
                // released in every case.
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        }));
    }

    // Retries on the handler until the RecyclerView is not in a layout pass
    protected void notifyAdapter(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // RecyclerView forbids a data-set change during a layout pass, so the check
                // reposts itself until the pass is over.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }else {
                    notifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }
}
