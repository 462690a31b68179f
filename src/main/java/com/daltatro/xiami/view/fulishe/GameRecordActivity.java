/*
 * Lists the signed-in user's "game_record" entries, newest first, with pull-to-refresh and
 * load-more. Only records whose owner_id matches the current user's objectId are fetched. The
 * first 40 replace lastData, and later pages of 40 are appended using the last shown createdAt as
 * a cursor. lastData is shared with the adapter. isLoading is shared by the refresh, load-more and
 * scroll paths so one query runs at a time, and hasMoreData stops paging after an empty page. With
 * no signed-in user, no query is sent and both operations simply end their indicators.
 */
package com.daltatro.xiami.view.fulishe;

import android.content.pm.ActivityInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class GameRecordActivity extends MyBaseActivity implements CanRefreshLayout.OnLoadMoreListener,CanRefreshLayout.OnRefreshListener {

    private GameRecordRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView mRecyclerView;
    private StaggeredGridLayoutManager staggeredGridLayoutManager;
    private CanRefreshLayout canRefreshLayout;
    private FloatingActionButton upfab;

    private boolean isLoading = false;
    private boolean hasMoreData = true;

    /**
     * Passed by reference to the adapter, so it is only cleared or appended to, never replaced.
     */
    public List<AVObject> lastData = new ArrayList<AVObject>();

    /**
     * Remembers the back-to-top button's state so the listener only toggles it on a change.
     */
    private boolean isUpVisible=false;



    @Override
    protected int getLayoutId() {
        return R.layout.activity_history;
    }

    @Override
    protected String getPageTag() {
          return "我的抽奖";
    }

    @Override
    protected void initView() {
           super.initView();
        //竖屏浏览
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        TextView title = (TextView) findViewById(R.id.app_name);
        title.setText("我的抽奖");


        upfab = (FloatingActionButton) findViewById(R.id.fab);
        upfab.hide();
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upfab.hide();
                mRecyclerView.scrollToPosition(0);
            }
        });

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);

            }
        });

        canRefreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnRefreshListener(this);
        canRefreshLayout.setOnLoadMoreListener(this);


        mRecyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        // A single span gives a vertical list and lets the scroll listener read positions with a
        // one-element array.
        staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        // The null fragment makes image loading use this activity's context.
        recyclerViewAdapter = new GameRecordRecyclerViewAdapter(this, null, lastData);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(staggeredGridLayoutManager));


        AVUser current_user = AVUser.getCurrentUser();
        // Without a signed-in user there is nothing to fetch, so no automatic refresh is started.
        if (lastData.size() < 1 && current_user!=null) {
            canRefreshLayout.autoRefresh() ;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the page with the slide-right exit animation, as the title-bar back button
        // does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }




    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] lastPositions = new int[1];
                // Although named lastVisibleItem, this is the first visible position.
                int lastVisibleItem = layoutManager.findFirstVisibleItemPositions(lastPositions)[0];

                // Paging starts ten items from the end; with 80 items loaded, that is once
                // position 70 is the first visible.
                boolean isBottom = lastVisibleItem >= recyclerViewAdapter.getItemCount() - 10;

                if(dy>0 && isUpVisible){
                    isUpVisible=false;
                    upfab.hide();
                }else if(dy<0 && !isUpVisible){
                    isUpVisible=true;
                    upfab.show();
                }

                // Near the top (position 8 or lower) the button is hidden whatever the scroll
                // direction.
                if (lastVisibleItem <= 8 && isUpVisible){
                    isUpVisible = false;
                    upfab.hide();
                }
                // Requires a filled list, so the scroll listener can only page after a successful
                // refresh.
                if (!isLoading && isBottom && hasMoreData && lastData.size()>0) {

                    onLoadMore();
                }
            }
        };
    }


    @Override
    public void onLoadMore() {
        // Both the scroll listener and the pull-up gesture call here, so the flag is checked and
        // set in this method.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        // Set before the post, so repeated calls in the 50 ms window are turned away above.
        isLoading = true;
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        },50L);
    }

    @Override
    public void onRefresh() {
        // If a load is already running, the refresh is dropped and its indicator closed right
        // away.
        if(!isLoading){
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            },50L);
        } else {
            canRefreshLayout.refreshComplete();
        }
    }


    protected void downRefreshFunc() {
        // The user is read again on each refresh, so signing out makes later refreshes stop
        // without a query.
        AVUser current_user = AVUser.getCurrentUser();

        if(current_user!=null) {

            AVQuery<AVObject> query = new AVQuery<>("game_record");
            query.whereEqualTo("owner_id",current_user.getObjectId());
            // A cached result is used while it is younger than the max age set next; otherwise the
            // network is queried.
            query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
            query.setMaxCacheAge(60L);
            query.orderByDescending("createdAt");
            query.limit(40);

            query.findInBackground(new FindCallback<AVObject>() {
                public void done(List<AVObject> list, AVException e) {
                    if (e == null) {

                        // No records leaves the existing list in place.
                        if (list.size() > 0) {


                            lastData.clear();
                            lastData.addAll(list);

                            recyclerViewAdapter.notifyDataSetChanged();
                            // Lets paging resume after a previous page came back empty.
                            hasMoreData = true;
                        }
                    } else {
                        Tools.getInstance().ShowError(GameRecordActivity.this, e.getCode());
                    }
                    // Reached on success, empty result and error alike, so isLoading never stays
                    // set after a query returns.
                    canRefreshLayout.refreshComplete();
                    isLoading = false;
                }
            });
        } else {
            // The no-user branch must also clear isLoading; otherwise every later refresh and
            // load-more would be ignored.
            canRefreshLayout.refreshComplete();
            isLoading = false;
        }
    }

    protected void upRefreshFunc() {
        AVUser current_user = AVUser.getCurrentUser();

        if(current_user!=null) {
            AVQuery<AVObject> query = new AVQuery<>("game_record");
            query.whereEqualTo("owner_id",current_user.getObjectId());
            query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
            query.setMaxCacheAge(60L);
            query.orderByDescending("createdAt");
            query.limit(40);
            if (lastData.size() > 0) {
                // Fetches only records created strictly before the last one shown, so pages follow
                // on from each other in order.
                query.whereLessThan("createdAt", lastData.get(lastData.size() - 1).getCreatedAt());
            }

            query.findInBackground(new FindCallback<AVObject>() {
                public void done(List<AVObject> list, AVException e) {
                    if (e == null) {
                        if (list.size() > 0) {


                            // New records go to the end, after the older-dated tail of the list.
                            lastData.addAll(list);


                            recyclerViewAdapter.notifyDataSetChanged();

                        } else {
                            // An empty page marks the end; scrolls send no further queries
                            // until a refresh.
                            hasMoreData = false;
                            Tools.getInstance().ShowToast(GameRecordActivity.this, "没有更多抽奖记录了");
                        }
                    } else {
                        Tools.getInstance().ShowError(GameRecordActivity.this, e.getCode());
                    }
                    // Ends the load-more indicator and frees the flag after every outcome.
                    canRefreshLayout.loadMoreComplete();
                    isLoading = false;
                }
            });
        } else {
            // Without a user no page is fetched, but the indicator and flag are still reset so the
            // screen is not left loading.
            canRefreshLayout.loadMoreComplete();
            isLoading = false;
        }
    }
}
