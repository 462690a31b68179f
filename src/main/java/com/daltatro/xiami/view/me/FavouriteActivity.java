/*
 * Lists favourite record strings read from FavouriteDao in a one-column list with pull-to-refresh
 * and paging. Refresh asks the DAO for offset 0 and replaces the list, while load-more asks for
 * records from the current list size onward and appends them; both are posted 50 ms later and both
 * clear the shared loading flag. The delete methods remove one record by its id through the DAO
 * and, on success, start a refresh. Both loads use the DAO created in initData.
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
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class FavouriteActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    /**
     * Created in initData; both loads call it directly.
     */
    private FavouriteDao favouriteDao;
    private FloatingActionButton fab;
    private boolean loading = false, hasMore = true;
    private RecyclerView contentView;
    private FavouriteRecyclerViewAdapter adapter;
    /**
     * The adapter holds this same list, and its size is also the offset for the next page.
     */
    public List<String> records = new ArrayList<>();
    private CanRefreshLayout refreshLayout;
    private boolean fabShown = false;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_history;
    }

    @Override
    protected void initData() {
        super.initData();
        this.favouriteDao = new FavouriteDao(this);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // 自适应状态栏
        ViewGroup toolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        fab = findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                contentView.scrollToPosition(0);
            }
        });

        TextView pageTitle = findViewById(R.id.app_name);
        pageTitle.setText("收藏");

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FavouriteActivity.this.finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        contentView = findViewById(R.id.can_content_view);
        contentView.setHasFixedSize(true);
        MyStaggeredGridLayoutManager manager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        contentView.setLayoutManager(manager);
        adapter = new FavouriteRecyclerViewAdapter(FavouriteActivity.this, null, records);
        contentView.setAdapter(adapter);
        contentView.addOnScrollListener(createScrollListener(manager));

        // records is empty on a fresh instance, so a refresh is started at once to show the first
        // page.
        if (records.size() < 1) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Each delete goes through the DAO and reloads from offset 0 only when the DAO reports
     * success, also while another load is running.
     */
    protected void deleteDouyinItem(String douyinItemId) {
        if (null != this.favouriteDao && this.favouriteDao.delByDouyinItemId(douyinItemId)) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Same pattern as the method above, keyed by a plain item id; a false result from the DAO
     * leaves the list as it is.
     */
    protected void deleteItem(String itemId) {
        if (null != this.favouriteDao && this.favouriteDao.delByItemId(itemId)) {
            refreshLayout.autoRefresh();
        }
    }

    protected void deleteJdItem(String jdItemId) {
        if (null != this.favouriteDao && this.favouriteDao.delByJdItemId(jdItemId)) {
            refreshLayout.autoRefresh();
        }
    }

    protected void deleteKuaishouItem(String kuaishouItemId) {
        if (null != this.favouriteDao && this.favouriteDao.delByKuaishouItemId(kuaishouItemId)) {
            refreshLayout.autoRefresh();
        }
    }

    protected void deletePddItem(String pddItemId) {
        if (null != this.favouriteDao && this.favouriteDao.delPddByItemId(pddItemId)) {
            refreshLayout.autoRefresh();
        }
    }

    protected void deleteVipItem(String vipItemId) {
        if (null != this.favouriteDao && this.favouriteDao.delByVipItemId(vipItemId)) {
            refreshLayout.autoRefresh();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //监听手机物理按键Back keyEvent
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onLoadMore() {

        // Unlike onRefresh, this does not set loading; the scroll listener sets it before calling
        // here, and loadNextPage clears it.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // loading marks a load as running; the refresh is still scheduled so it always completes.
        if (!loading) {

            loading = true;
        }
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFirstPage();
            }
        }, 50);
    }

    protected void loadFirstPage() {
        // Offset 0 gives the first page; the page size is left to the DAO.
        List<String> result = favouriteDao.getRecordsList(0);
        if (null != this.favouriteDao && null != result) {
            // The list is replaced only when the DAO returns a list, so a null result keeps the
            // old rows, while an empty list clears the screen.
            records.clear();
            adapter.notifyDataSetChanged();
            records.addAll(result);
            adapter.notifyDataSetChanged();
            // A fresh first page re-enables paging even if an earlier page had turned hasMore off.
            hasMore = true;
        }
        // Reached on every path, so the refresh indicator stops and loading is released.
        refreshLayout.refreshComplete();
        loading = false;
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 最后一个可见的位置
                int lastVisibleViewPosition = layoutManager.findLastVisibleItemPositions(new int[1])[0];

                if (dy > 0 && fabShown) {
                    //dy>0表示列表向下滚动，隐藏按钮
                    fabShown = false;
                    fab.hide();
                } else if (dy < 0 && !fabShown) {
                    //dy<0表示列表向上滚动，显示按钮
                    fabShown = true;
                    fab.show();
                }
                // Within positions 0–8 the button is hidden even if the scroll direction just
                // showed it.
                if (lastVisibleViewPosition <= 8 && fabShown) {
                    //如果前8个位置，且按钮为显示状态，则隐藏按钮
                    fabShown = false;
                    fab.hide();
                }

                // Paging starts when the last visible row is within 7 of the adapter count; e.g.
                // with 10 rows it fires from position 3 on.
                boolean needLoad = lastVisibleViewPosition >= adapter.getItemCount() - 7;
                if (!loading && needLoad && hasMore && records.size() > 0) {
                    // loading is set here, before the 50 ms post, so further scroll events cannot
                    // queue a second load while this one waits.
                    loading = true;
                    onLoadMore();
                }
            }
        };
    }

    protected void loadNextPage() {
        // The current size is the offset, e.g. with 20 rows shown the DAO is asked for records
        // from position 20 on.
        List<String> moreList = this.favouriteDao.getRecordsList(records.size());
        if (moreList.size() != 0) {
            records.addAll(moreList);
            adapter.notifyDataSetChanged();
        } else {
            // An empty page stops scroll-triggered paging until the next first-page load.
            hasMore = false;
        }

        refreshLayout.loadMoreComplete();
        // Released on both branches so the next scroll near the end can page again.
        loading = false;
    }

}
