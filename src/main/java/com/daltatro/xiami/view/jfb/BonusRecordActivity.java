/*
 * Shows the signed-in user's bonus records from the LeanCloud "bonus_record" class in a one-column
 * list with pull-to-refresh and paging. A refresh runs loadRecords, which replaces the records
 * list with the newest 20 rows. Load-more and the scroll listener run loadMoreRecords, which
 * appends the next 20 rows that are older by createdAt. The records list is the same object the
 * adapter reads, so every change to it is followed by notifyDataSetChanged. The isLoading and
 * hasMore flags are read by both load paths and the scroll listener, and decide when a new query
 * may start.
 */
package com.daltatro.xiami.view.jfb;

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
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 分红明细
 */
public class BonusRecordActivity extends MyBaseActivity implements
        CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;

    private BonusRecyclerViewAdapter adapter;

    private FloatingActionButton fab;

    /**
     * Set by onRefresh and onLoadMore before they post a query, and cleared in every completion
     * path. Those two paths therefore do not start a second query while one is pending.
     */
    private boolean isLoading = false;
    /**
     * Becomes false once a page query returns no rows. After that, scrolling no longer asks for
     * more until a refresh returns rows.
     */
    private boolean hasMore = true;
    /**
     * The field both queries sort and page on, set to "createdAt" in initData. Paging compares it
     * with each row's getCreatedAt, so it must stay a creation-time field for pages to line up.
     */
    private String sortKey;

    /**
     * Public, and handed to the adapter as its items list, so the adapter reads this same list.
     * Change its contents in place; if the field were reassigned, the adapter would keep showing
     * the old list.
     */
    public List<LCObject> records = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_award_record;
    }


    @Override
    protected void initData() {
        super.initData();

        // Must be set before either query runs, since both order and filter on it.
        sortKey = "createdAt";
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // Pushes the toolbar down by the status bar height, then gives the view returned by
        // setStatusBarColor a gradient drawable as its background.
        ViewGroup statusBarView=findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(statusBarView);
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));
        TextView title = (TextView)findViewById(R.id.app_name);
        title.setText("分红明细");

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The back-to-top button starts hidden; the scroll listener shows it once the user scrolls
        // up.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        //返回
        ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        // Read here only to decide whether to start the first load; each query fetches the current
        // user again.
        LCUser user = LCUser.getCurrentUser();

        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);

        refreshLayout.setStyle(1,1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);


        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);

        recyclerView.setHasFixedSize(true);
        // One span, so findLastVisibleItemPositions in the scroll listener fills a single-element
        // array.
        StaggeredGridLayoutManager sglm=new MyStaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(sglm);

        adapter = new BonusRecyclerViewAdapter(this, null, records);

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(sglm));
        // The first load starts only when the list is empty and a user is signed in; with no user,
        // no query starts here.
        if(records.size()<1&&user!=null){
            refreshLayout.autoRefresh();
        }
    }



    /**
     * Tracks whether the back-to-top button is showing, so the scroll listener calls show or hide
     * only when that state changes.
     */
    private boolean fabShown = false;

    /**
     * Replaces the list with the newest 20 records of the current user. An empty result empties
     * the list, and an error is shown through Tools. Every path stops the refresh
     * spinner and clears isLoading.
     */
    protected void loadRecords(){

        // With no signed-in user, the spinner is stopped and isLoading is cleared here. Without
        // this, the flag would stay set and block every later refresh and page.
        final LCObject user = LCUser.getCurrentUser();
        if(user==null){
            refreshLayout.refreshComplete();
            isLoading = false;
            return;
        }
        LCQuery query = new LCQuery<>("bonus_record");

        // Only this user's rows, newest first, one page of at most 20.
        query.whereEqualTo("user_id",user.getObjectId());
        query.orderByDescending(sortKey);
        query.limit(20);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>(){
            @Override
            public void done(final List<LCObject> records, LCException error) {
                if (error == null) {
                    // Old rows are cleared only on success; after an error the list keeps what it
                    // had.
                    BonusRecordActivity.this.records.clear();
                    adapter.notifyDataSetChanged();
                    if(records.size()>0) {
                        // An empty refresh leaves hasMore as it was.
                        hasMore = true;
                        BonusRecordActivity.this.records.addAll(records);
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Tools.getInstance().ShowError(BonusRecordActivity.this,error);
                }
                refreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    // Toggles the back-to-top button and loads more when the end of the list comes near
    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager){

        RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {

                // Index of the last visible item in the single span.
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItem = lastPositions[0];


                // Scrolling down (dy > 0) hides the button and scrolling up (dy < 0) shows it.
                if (dy > 0 && fabShown) {
                    fabShown = false;
                    fab.hide();
                } else if (dy < 0 && !fabShown) {
                    fabShown = true;
                    fab.show();
                }

                // While the last visible item is at index 8 or less, the button is hidden even
                // when scrolling up.
                if(lastVisibleItem<=8&&fabShown){
                    fabShown = false;
                    fab.hide();
                }

                // Asks for the next page seven items before the end. With 20 items loaded, a
                // lastVisibleItem of 13 or more counts.
                boolean isLast = lastVisibleItem >= adapter.getItemCount()-7;

                if(!isLoading && isLast && hasMore){
                    // An empty list is never paged from here; it needs a refresh first, because
                    // the page filter uses the last row.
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
        // Back closes with the same slide-out as the back button. Returning false reports every
        // key as not consumed.
        if (keyCode==KeyEvent.KEYCODE_BACK){
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }

    @Override
    public void onLoadMore() {

        // A page request that arrives while a query is pending only stops the load-more indicator.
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
        // The query starts 50 ms later on the main thread through the layout's handler. isLoading
        // is already set, so scroll events in between post no second request.
        refreshLayout.postDelayed(r,50);
    }

    @Override
    public void onRefresh() {

        // A refresh requested while a query is pending is dropped and its spinner stopped.
        if(isLoading) {
            refreshLayout.refreshComplete();
        } else {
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
        }
    }


    /**
     * Appends the next page of up to 20 rows older than the last row shown. An empty page sets
     * hasMore to false, which stops the scroll listener from asking again. Every path stops the
     * load-more indicator and clears isLoading.
     */
    protected void loadMoreRecords(){

        final LCObject user = LCUser.getCurrentUser();
        if(user==null){
            refreshLayout.loadMoreComplete();
            isLoading = false;
            return;
        }
        LCQuery query = new LCQuery<>("bonus_record");

        query.whereEqualTo("user_id",user.getObjectId());
        query.orderByDescending(sortKey);
        query.limit(20);

        if(records.size()>0){
            // Keyset paging: only rows created strictly before the last loaded row are returned.
            // If the last shown row was created at time T, the next page starts with the newest
            // row older than T.
            query.whereLessThan(sortKey,records.get(records.size()-1).getCreatedAt());
        }
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>(){
            @Override
            public void done(final List<LCObject> records, LCException error) {
                if (error == null) {
                    // Each page is older than the rows already held, so appending keeps the list
                    // newest first.
                    if(records.size()>0) {
                        BonusRecordActivity.this.records.addAll(records);
                        adapter.notifyDataSetChanged();
                    }
                    else{
                        hasMore = false;
                    }
                } else {
                    // An error leaves hasMore and the list unchanged, so a later scroll can try
                    // again.
                    Tools.getInstance().ShowError(BonusRecordActivity.this,error);
                }
                refreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
}
