/*
 * Lists the signed-in user's cash withdrawal orders from the LeanCloud "cash_order" class, twenty
 * at a time, newest first. Pull-to-refresh calls loadRecords, which swaps in the first page.
 * Load-more and the scroll listener call loadMoreRecords, which appends rows older than the last
 * one shown. The records list is shared by reference with the adapter, so each change is followed
 * by notifyDataSetChanged. isLoading and hasMore, read by both load paths and the scroll listener,
 * decide when a new query may start.
 */
package com.daltatro.xiami.view.jfb;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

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
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class CashRecordActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {


    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;

    private CashRecyclerViewAdapter adapter;

    private FloatingActionButton fab;

    /**
     * Set by onRefresh and onLoadMore before they post a query, and cleared in every completion
     * path, so those paths never overlap a pending query.
     */
    private boolean isLoading = false;
    /**
     * Becomes false once a page query returns no rows; scrolling then stops requesting pages until
     * a refresh returns rows.
     */
    private boolean hasMore = true;
    /**
     * Sort and paging field, set in initData. The page filter compares it with getCreatedAt of the
     * last row, so it must name the creation time.
     */
    private String sortKey;

    /**
     * The same object the adapter holds as items; change it in place and notify, and never
     * reassign it.
     */
    public List<LCObject> records = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_cash_record;
    }

    @Override
    protected void initData() {
        super.initData();

        // Both queries order by this field, so it has to be set before the first load.
        sortKey = "createdAt";
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);


        // Offsets the toolbar by the status bar height and sets a drawable as the background of
        // the status bar view.
        ViewGroup statusBarView=findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(statusBarView);
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Hidden at start, and shown only after the user scrolls upward.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });
        ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        // Only decides whether to start the first load; each query fetches the current user again.
        LCUser user = LCUser.getCurrentUser();

        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);

        refreshLayout.setStyle(1,1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);

        recyclerView.setHasFixedSize(true);
        // A single column, so the scroll listener needs only a one-element array for the last
        // visible positions.
        StaggeredGridLayoutManager sglm=new MyStaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(sglm);

        adapter = new CashRecyclerViewAdapter(this, null, records);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(sglm));
        // Loads automatically only for a signed-in user whose list is empty.
        if(records.size()<1&&user!=null){
            refreshLayout.autoRefresh();
        }
    }



    /**
     * Mirrors whether the back-to-top button is shown, so show and hide run only when it changes.
     */
    private boolean fabShown = false;

    /**
     * Replaces the list with the user's newest 20 cash orders. An empty result empties the list,
     * and an error is shown through Tools. Every path stops the spinner and clears
     * isLoading.
     */
    protected void loadRecords(){

        final LCObject user = LCUser.getCurrentUser();

        // Without a user, the else branch still stops the spinner and clears isLoading. Skipping
        // that would leave every later refresh and page blocked.
        if(user!=null) {
            LCQuery query = new LCQuery<>("cash_order");

            // This user's orders, newest first, at most 20.
            query.whereEqualTo("user_id", user.getObjectId());
            query.orderByDescending(sortKey);
            query.limit(20);
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(final List<LCObject> records, LCException error) {
                    if (error == null) {
                        // Cleared only after a successful query; an error leaves the old rows on
                        // screen.
                        CashRecordActivity.this.records.clear();
                        adapter.notifyDataSetChanged();
                        if (records.size() > 0) {
                            CashRecordActivity.this.records.addAll(records);
                            adapter.notifyDataSetChanged();
                            // Rows from a refresh turn paging back on; an empty refresh leaves
                            // hasMore unchanged.
                            hasMore = true;
                        }

                    } else {
                        Tools.getInstance().ShowError(CashRecordActivity.this,error);
                    }
                    refreshLayout.refreshComplete();
                    isLoading = false;
                }
            }));
        }
        else{
            refreshLayout.refreshComplete();
            isLoading = false;
        }
    }

    // Toggles the back-to-top button and loads more when the end of the list comes near
    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager){

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {

                // Last visible index; the array has one slot for the single span.
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItem = lastPositions[0];


                // Scrolling down (dy > 0) hides the button, and scrolling up (dy < 0) shows it.
                if (dy > 0 && fabShown) {
                    fabShown = false;
                    fab.hide();
                } else if (dy < 0 && !fabShown) {
                    fabShown = true;
                    fab.show();
                }

                // While the last visible item is at index 8 or less, the button stays hidden, even
                // when scrolling up.
                if(lastVisibleItem<=8&&fabShown){
                    fabShown = false;
                    fab.hide();
                }

                // Triggers within seven items of the end: with 40 rows loaded, a last visible
                // index of 33 or more.
                boolean isLast = lastVisibleItem >= adapter.getItemCount()-7;

                if(!isLoading && isLast && hasMore){
                    // An empty list is left to the refresh path, since the page filter needs a
                    // last row.
                    if(records.size()>0){
                        onLoadMore();
                    }
                }
            }
        };
        return onScrollListener;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes with the slide-out animation. false is returned for every key.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }

    @Override
    public void onLoadMore() {

        // If a query is pending, a second page request only stops the indicator.
        if(isLoading){
            refreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                loadMoreRecords();
            }
        };
        // Runs loadMoreRecords 50 ms later on the main thread. isLoading is set first, so scroll
        // events in the meantime post nothing.
        refreshLayout.postDelayed(r,50);
    }

    @Override
    public void onRefresh() {

        // Ignored while another query is pending; its spinner is stopped.
        if(!isLoading) {
            isLoading = true;
            Runnable r = new Runnable() {
                @Override
                public void run()
                {
                    loadRecords();
                }
            };

            // Same 50 ms posted delay as the page path.
            refreshLayout.postDelayed(r,50);
        } else {
            refreshLayout.refreshComplete();
        }
    }


    /**
     * Appends up to 20 orders older than the last one shown. An empty page sets hasMore to false;
     * an error leaves both hasMore and the list as they are. Every path stops the load-more
     * indicator and clears isLoading.
     */
    protected void loadMoreRecords(){

        final LCObject user = LCUser.getCurrentUser();
        if(user!=null){
            LCQuery query = new LCQuery<>("cash_order");

            query.whereEqualTo("user_id",user.getObjectId());
            query.orderByDescending(sortKey);
            query.limit(20);

            if(records.size()>0){
                // Rows created strictly before the last loaded row's createdAt form the next page;
                // with 20 rows shown, the filter uses the time of the row at index 19.
                query.whereLessThan(sortKey,records.get(records.size()-1).getCreatedAt());
            }
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>(){
                @Override
                public void done(final List<LCObject> records, LCException error) {
                    if (error == null) {
                        if(records.size()>0) {
                            // Each page is older than the rows already held, so appending keeps
                            // the list newest first.
                            CashRecordActivity.this.records.addAll(records);
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            hasMore = false;
                        }
                    } else {
                        Tools.getInstance().ShowError(CashRecordActivity.this,error);
                    }
                    refreshLayout.loadMoreComplete();
                    isLoading = false;
                }
            }));
        }
        else{
            // With no user, the indicator is ended and isLoading is freed so later requests are
            // not blocked.
            refreshLayout.loadMoreComplete();
            isLoading = false;
        }
    }
}
