/*
 * Lists items created during yesterday, sorted by sell_num and then by createdAt, both descending,
 * under a title showing yesterday's month and day. The page has pull-to-refresh and a back-to-top
 * button but no load-more. onRefresh sets isLoading and posts downRefreshFunc 50 ms later; its
 * callback replaces hotData, which the adapter shares, and clears the flag. The scroll listener
 * only shows or hides the button. On destroy, unbindDrawables walks the view tree from main_view,
 * dropping drawable callbacks and child views.
 */
package com.daltatro.xiami.view.me;

import android.content.pm.ActivityInfo;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class YesterdayHotActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener {


    private RecyclerView mRecyclerView;
    /**
     * Set by onRefresh and cleared in the query callback, so a pull made during a query starts
     * nothing.
     */
    private boolean isLoading = false;
    /**
     * Passed to the adapter by reference; each refresh changes it in place.
     */
    public List<AVObject> hotData = new ArrayList<>();
    private FloatingActionButton upfab;
    private YesterdayHotRecyclerViewAdapter recyclerViewAdapter;
    private CanRefreshLayout canRefreshLayout;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_yesterday_hot;
    }

    @Override
    protected String getPageTag() {
        return "昨日爆款";
    }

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
        // The start of today minus one day is yesterday's midnight; Calendar.MONTH counts from
        // zero, hence the +1, so a MONTH value of 1 prints as 2月.
        Calendar lastdate = Calendar.getInstance();
        lastdate.add(Calendar.HOUR_OF_DAY, lastdate.get(Calendar.HOUR_OF_DAY) * -1);
        lastdate.add(Calendar.MINUTE, lastdate.get(Calendar.MINUTE) * -1);
        lastdate.add(Calendar.SECOND, lastdate.get(Calendar.SECOND) * -1);
        lastdate.add(Calendar.DAY_OF_MONTH, -1);
        TextView mytitle = (TextView) findViewById(R.id.mytitle);
        mytitle.setText("- "+(lastdate.get(Calendar.MONTH) + 1)+"月"+lastdate.get(Calendar.DAY_OF_MONTH)+"日 领券过万宝贝 -");
        ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YesterdayHotActivity.this.finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        canRefreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        StaggeredGridLayoutManager mStaggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);
        // The listener reads only the layout manager and the button flag, so it can be added
        // before the adapter is set.
        mRecyclerView.addOnScrollListener(getOnBottomListener(mStaggeredGridLayoutManager));
        recyclerViewAdapter = new YesterdayHotRecyclerViewAdapter(YesterdayHotActivity.this, null, hotData);
        // 将适配器对象设置给RecyclerView
        mRecyclerView.setAdapter(recyclerViewAdapter);
        // Only pull-to-refresh is used here; this page has no paging.
        canRefreshLayout.setLoadMoreEnabled(false);
        if (hotData.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx,
                                   int dy) {
                //获取第一个可见项的位置
                int[] firstVisibleItems = layoutManager.findFirstVisibleItemPositions(new int[1]);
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

                // Near the top, with the first visible position at 8 or less, the button is hidden
                // whatever the scroll direction.
                if (pastVisibleItems <= 8) {
                    if (isUpVisible) {
                        isUpVisible = false;
                        upfab.hide();
                    }
                }


            }
        };
    }

    protected void downRefreshFunc() {
        // Midnight at the start of today, used as the exclusive upper bound.
        Calendar nowtime = Calendar.getInstance();
        nowtime.add(Calendar.HOUR_OF_DAY, nowtime.get(Calendar.HOUR_OF_DAY) * -1);
        nowtime.add(Calendar.MINUTE, nowtime.get(Calendar.MINUTE) * -1);
        nowtime.add(Calendar.SECOND, nowtime.get(Calendar.SECOND) * -1);

        // Midnight at the start of yesterday, used as the exclusive lower bound; together the two
        // bounds keep createdAt within yesterday.
        Calendar lastdate = Calendar.getInstance();
        lastdate.add(Calendar.HOUR_OF_DAY, lastdate.get(Calendar.HOUR_OF_DAY) * -1);
        lastdate.add(Calendar.MINUTE, lastdate.get(Calendar.MINUTE) * -1);
        lastdate.add(Calendar.SECOND, lastdate.get(Calendar.SECOND) * -1);
        lastdate.add(Calendar.DAY_OF_MONTH, -1);

        AVQuery<AVObject> q1 = new AVQuery<>("item");
        q1.whereGreaterThan("createdAt", lastdate.getTime());

        AVQuery<AVObject> q2 = new AVQuery<>("item");
        q2.whereLessThan("createdAt", nowtime.getTime());

        // AVQuery.and combines the two conditions on createdAt so that both apply to one query.
        AVQuery<AVObject> query = AVQuery.and(Arrays.asList(q1, q2));
        query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(21600L);
        // Highest sell_num comes first; items with equal sell_num are ordered newest first.
        query.orderByDescending("sell_num");
        query.addDescendingOrder("createdAt");
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> avObjects, AVException e) {
                if (e == null) {
                    // An empty result leaves the previous list on screen.
                    if (avObjects.size() > 0) {
                        hotData.clear();
                        hotData.addAll(avObjects);
                        recyclerViewAdapter.notifyDataSetChanged();
                    }
                } else {
                    Tools.getInstance().ShowError(YesterdayHotActivity.this, e.getCode());
                }
                // The refresh is closed and isLoading cleared on every outcome, so the next pull
                // can run.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        });

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            YesterdayHotActivity.this.finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    public void onRefresh() {
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Starts the walk from the view with id main_view after super.onDestroy has run.
        unbindDrawables(findViewById(R.id.main_view));
    }

    protected void unbindDrawables(View view) {
        // Clearing the callback detaches the background drawable from its view.
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException;
        // other view groups are walked child by child before their children are removed.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }


}
