/*
 * Shows stored history records from HistoryDao in a one-column list with pull-to-refresh and
 * automatic load-more. onRefresh and onLoadMore set isLoading and post refreshRecords or
 * loadMoreRecords 50 ms later on the refresh layout's thread. Those methods read a page from the
 * DAO, update the shared records list that the adapter displays, close the layout's indicator and
 * clear isLoading. The scroll listener toggles the scroll-to-top button by scroll direction and
 * calls onLoadMore when the last visible row nears the end. A fresh screen starts with an empty
 * list, so initView starts a refresh right away.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.HistoryDao;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private HistoryRecyclerViewAdapter historyAdapter;
    private FloatingActionButton fab;
    /**
     * Guards against overlapping reads. It is set true by onRefresh or onLoadMore and cleared only
     * at the end of refreshRecords or loadMoreRecords.
     */
    private boolean isLoading = false;
    /**
     * Set false when a load-more page comes back empty, which stops automatic loading. A refresh
     * that returns data sets it true again.
     */
    private boolean hasMore = true;
    HistoryDao historyDao;
    /**
     * The same list instance is handed to the adapter at construction, so it is changed in place
     * and followed by notifyDataSetChanged rather than replaced.
     */
    public List<String> records = new ArrayList<>();
    /**
     * Tracks whether the button is shown, so show and hide are called only when the state changes.
     */
    private boolean fabVisible = false;


    @Override
    protected void initData() {
        super.initData();
        historyDao = new HistoryDao(this);

    }


    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        //顶部区域大小自适应
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));

        fab = findViewById(R.id.fab);
        // The button starts hidden and appears only after an upward scroll.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                recyclerView.scrollToPosition(0);
            }
        });

        TextView title = findViewById(R.id.app_name);
        title.setText("历史记录");

        //结束当前页面
        ImageButton imageButton = findViewById(R.id.back_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        //先初始化一下下拉刷新哦
        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        //现在正式开始初始化recyclerview
        recyclerView = findViewById(R.id.can_content_view);
        //先设置recyclerview大小长度一致
        recyclerView.setHasFixedSize(true);
        // A staggered grid with a span count of 1 lays items out as a plain vertical list.
        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        historyAdapter = new HistoryRecyclerViewAdapter(this, null, records);
        recyclerView.setAdapter(historyAdapter);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));


        // records is empty on a new activity, so the first initView always starts a refresh
        // through the layout.
        if (records.size() < 1) {
            refreshLayout.autoRefresh();
        }

    }


    //重新读取第一页记录
    protected void refreshRecords() {
        // Offset 0 reads the first page. The current list is replaced only when that page is
        // non-null and non-empty; otherwise the old records stay shown.
        List<String> newdata = historyDao.getRecordsList(0);
        if (historyDao != null && newdata != null && newdata.size() != 0) {
                records.clear();
                historyAdapter.notifyDataSetChanged();
                records.addAll(newdata);
                historyAdapter.notifyDataSetChanged();
                hasMore = true;
        }

        // This runs whether or not data came back, so the refresh indicator always closes and
        // later loads are unblocked.
        refreshLayout.refreshComplete();
        isLoading = false;
    }

    RecyclerView.OnScrollListener createScrollListener(StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, final int dx, int dy) {
                //基于X-Axis 和Y-Axis 判断当前滚动的方向
                int lastPositions[] = new int[1];
                // With one span, the returned array has one slot, holding the adapter position of
                // the last visible row.
                int lastPosition = layoutManager.findLastVisibleItemPositions(lastPositions)[0];
                // Loading starts when the last visible row is within 7 of the end. For example,
                // with 20 items, lastPosition 13 gives 13 >= 13, which is true.
                boolean loadMore = lastPosition >= historyAdapter.getItemCount() - 7;

                // A positive dy means the content moved up, so the button is hidden. A negative dy
                // shows it again.
                if (dy > 0 && fabVisible) {

                    //下滑 fab消失
                    fabVisible = false;
                    fab.hide();
                }
                //如果是上滑bat出现的
                else if (dy < 0 && !fabVisible) {
                    fabVisible = true;

                    fab.show();
                }

                // While the last visible row is at position 8 or less, the list is near the top,
                // so the button is hidden even on an upward scroll.
                if (lastPosition <= 8 && fabVisible) {
                    fabVisible = false;
                    fab.hide();
                }

                //接近底部时加载更多
                if (!isLoading && loadMore && hasMore && records.size() > 0) {
                    onLoadMore();
                }

            }
        };
    }

    protected void loadMoreRecords() {

        // The current record count is the offset of the next page. For example, 20 loaded records
        // request the page starting at 20.
        List<String> newData = historyDao.getRecordsList(records.size());
        if(newData.size() != 0)
        {
            records.addAll(newData);
            historyAdapter.notifyDataSetChanged();
        }else {
            hasMore = false;
        }
        refreshLayout.loadMoreComplete();
        isLoading = false;

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_history;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back behaves like the back button. false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);

        }
        return false;
    }

    @Override
    public void onLoadMore() {
        // A read is already pending, so only the load-more indicator is closed and no second read
        // is queued.
        if (isLoading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        //延迟50ms
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreRecords();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // Same guard as onLoadMore. While a read is pending, the pull only closes the refresh
        // indicator.
        if (!isLoading) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshRecords();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }

    }
}
