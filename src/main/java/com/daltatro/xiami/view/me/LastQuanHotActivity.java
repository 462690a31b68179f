/*
 * Lists coupon items whose quan_end_time falls before the start of tomorrow, newest first. Rows
 * come from AVQuery in pages of 40, and the screen also has a countdown to midnight, a back-to-top
 * button, pull-to-refresh and load-more. Queries start only through onRefresh and onLoadMore: each
 * sets isLoading and posts downRefreshFunc or upRefreshFunc 50 ms later, and the query callback
 * clears the flag. downRefreshFunc replaces lastData, while upRefreshFunc appends rows older than
 * the last one loaded; both change the list the adapter holds and then notify it. The scroll
 * listener drives the button and calls onLoadMore near the end.
 */
package com.daltatro.xiami.view.me;

import android.content.pm.ActivityInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import cn.iwgang.countdownview.CountdownView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LastQuanHotActivity extends MyBaseActivity implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {


    private RecyclerView mRecyclerView;
    /**
     * isLoading keeps queries from overlapping; hasMoreData turns false after an empty page and
     * true again after a non-empty refresh.
     */
    private boolean isLoading = false,hasMoreData = true;
    /**
     * Shared with the adapter by reference, so changes here appear after notifyDataSetChanged
     * without handing over a new list.
     */
    public List<AVObject> lastData = new ArrayList<>();
    private FloatingActionButton upfab;
    private LastQuanRecyclerViewAdapter recyclerViewAdapter;
    private CanRefreshLayout canRefreshLayout;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_last_quan;
    }

    @Override
    protected String getPageTag() {
        return "秒杀";
    }

    /**
     * Tracks whether the back-to-top button is shown, so show and hide are called only when the
     * state changes.
     */
    private boolean isUpVisible = false;

    @Override
    protected void initView() {
        super.initView();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        upfab = (FloatingActionButton) findViewById(R.id.fab);
        upfab.hide();
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upfab.hide();
                mRecyclerView.scrollToPosition(0);
            }
        });
        ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LastQuanHotActivity.this.finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        // Subtracting the current hour, minute and second gives the start of today (milliseconds
        // are left as they are), and adding a day gives the next midnight; at 21:30:00 the
        // countdown starts near 9,000,000 ms, which is 2.5 hours.
        Calendar lastdate = Calendar.getInstance();
        lastdate.add(Calendar.HOUR_OF_DAY, lastdate.get(Calendar.HOUR_OF_DAY) * -1);
        lastdate.add(Calendar.MINUTE, lastdate.get(Calendar.MINUTE) * -1);
        lastdate.add(Calendar.SECOND, lastdate.get(Calendar.SECOND) * -1);
        lastdate.add(Calendar.DAY_OF_MONTH, 1);
        Calendar calendar = Calendar.getInstance();
        CountdownView mCvCountdownView = (CountdownView) findViewById(R.id.cv_countdownView);
        mCvCountdownView.start(lastdate.getTime().getTime() - calendar.getTime().getTime());
        canRefreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnRefreshListener(this);
        canRefreshLayout.setOnLoadMoreListener(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);
        // Uses a single span column because each adapter row already holds two items side by side.
        StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);
        recyclerViewAdapter = new LastQuanRecyclerViewAdapter(LastQuanHotActivity.this, null, lastData);
        // 将适配器对象设置给RecyclerView
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(mStaggeredGridLayoutManager));
        // Loads the first page only when the list is empty.
        if (lastData.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //获取第一个可见项的位置
                int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions(new int[1]);
                // This is an adapter row index, and each row holds two items.
                int pastVisibleItems = firstVisibleItems[0];
                if (dy > 0) {//向下滚动时隐藏
                    if (isUpVisible) {
                        isUpVisible = false;
                        upfab.hide();
                    }

                } else if (dy < 0) {
                    if (!isUpVisible) {
                        isUpVisible = true;
                        upfab.show();
                    }
                }
                // Within the first nine rows the button stays hidden, whatever the scroll
                // direction.
                if (pastVisibleItems <= 8) {
                    if (isUpVisible) {
                        isUpVisible = false;
                        upfab.hide();
                    }
                }
                //判断是否滚动到底部
                boolean isBottom =
                        pastVisibleItems >= recyclerViewAdapter.getItemCount() - 10;

                // onLoadMore checks and sets isLoading; the query callback clears it. No page is
                // appended before the first page exists, or after an empty page has set
                // hasMoreData to false.
                if (!isLoading && isBottom) {
                    // isBottom compares rows with rows: 40 items make 20 rows, so a first visible
                    // row of 10 or more asks for the next page.
                    if (hasMoreData && lastData.size() > 0) {
                        onLoadMore();
                    }
                }
            }
        };
    }


    protected void upRefreshFunc() {

        // The cutoff is the next midnight, built as in initView, so only coupons ending before
        // tomorrow are listed.
        Calendar lastdate = Calendar.getInstance();
        lastdate.add(Calendar.HOUR_OF_DAY, lastdate.get(Calendar.HOUR_OF_DAY) * -1);
        lastdate.add(Calendar.MINUTE, lastdate.get(Calendar.MINUTE) * -1);
        lastdate.add(Calendar.SECOND, lastdate.get(Calendar.SECOND) * -1);
        lastdate.add(Calendar.DAY_OF_MONTH, 1);
        AVQuery<AVObject> query = new AVQuery<>("item");
        // A repeated identical query within the cache age can be answered from the local cache
        // instead of the network.
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(120L);
        if (lastData.size() > 0) {
            // Keyset paging: because results are sorted by createdAt descending, asking for rows
            // older than the last loaded row returns the next page without an offset.
            query.whereLessThan("createdAt", lastData.get(lastData.size() - 1).getCreatedAt());
        }
        query.orderByDescending("createdAt");
        query.whereLessThan("quan_end_time", lastdate.getTime());
        query.limit(40);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {
                    if (avObjects.size() > 0) {
                        lastData.addAll(avObjects);
                        recyclerViewAdapter.notifyDataSetChanged();
                    } else {
                        // An empty page stops scroll-triggered loads until a refresh brings rows
                        // again.
                        hasMoreData = false;
                        Tools.getInstance().ShowToast(LastQuanHotActivity.this, "没有更多秒杀宝贝了");
                    }
                } else {
                    Tools.getInstance().ShowError(LastQuanHotActivity.this, e.getCode());
                }
                // The load-more indicator is closed and isLoading cleared after success, an empty
                // page or an error alike, so after an error scrolling can try the same page again.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        });
    }

    protected void downRefreshFunc() {

        Calendar lastdate = Calendar.getInstance();
        lastdate.add(Calendar.HOUR_OF_DAY, lastdate.get(Calendar.HOUR_OF_DAY) * -1);
        lastdate.add(Calendar.MINUTE, lastdate.get(Calendar.MINUTE) * -1);
        lastdate.add(Calendar.SECOND, lastdate.get(Calendar.SECOND) * -1);
        lastdate.add(Calendar.DAY_OF_MONTH, 1);
        AVQuery<AVObject> query = new AVQuery<>("item");
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(120L);
        // This is the same query as in upRefreshFunc without the createdAt bound, so it fetches
        // the newest 40 from the start.
        query.orderByDescending("createdAt");
        query.whereLessThan("quan_end_time", lastdate.getTime());
        query.limit(40);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {
                    // An empty result leaves both the current list and hasMoreData unchanged.
                    if (avObjects.size() > 0) {
                        hasMoreData = true;
                        lastData.clear();
                        lastData.addAll(avObjects);
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Tools.getInstance().ShowError(LastQuanHotActivity.this, e.getCode());
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the page with the same slide-out animation as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            LastQuanHotActivity.this.finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    public void onRefresh() {
        // While a query is running, a new pull is closed at once rather than queued.
        if (!isLoading) {
            isLoading = true;
            // The query starts 50 ms later from the view's message queue, on the main thread.
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // The indicator is closed right away so that it does not spin for a query it did not
        // start.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);

    }


}
