/*
 * Shows one category of the sales ranking as a single-column list. Each getHdkSalesList2 cloud
 * call loads 20 entries, and refresh and load-more are triggered by both the refresh layout and a
 * scroll listener. The loading flag allows one request at a time: onRefresh waits for a running
 * load by re-posting itself, while onLoadMore gives up. loadFirstPage replaces items, the list the
 * adapter shows, and loadNextPage appends to it, with page and hasMore tracking paging. The sort
 * comes from the shared Tools.sale_rank_sort, and the page reloads when that value differs from
 * the one it last used.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RankFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {

    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private RankRecyclerViewAdapter adapter;
    private ImageView backToTopButton;
    /**
     * True from the moment a refresh or load-more is scheduled until its cloud callback finishes;
     * checked by onRefresh, onLoadMore and the scroll listener.
     */
    private boolean loading = false;
    /**
     * The same list instance is handed to the adapter, so changes made here show up after
     * notifyDataSetChanged.
     */
    private List<JSONObject> items = new ArrayList<>();
    /**
     * Category sent with every request. The adapter gets the value held when onCreateView runs, so
     * setCid must be called before that for both to match.
     */
    private int cid = 0;
    private boolean hasMore = true;
    /**
     * Next page number for loadNextPage; loadFirstPage resets it to 2 after a non-empty first
     * page.
     */
    private int page = 1;
    private boolean sortInitialized = false;//第一次加载需要刷新sort
    /**
     * Sort value this page last loaded with, compared against the shared one when visibility
     * changes.
     */
    private String sortType = "1";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is inflated once and reused, so the listeners and adapter below are set up only
        // once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);

            refreshLayout =  (CanRefreshLayout)rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setOnLoadMoreListener(this);

            recyclerView = (RecyclerView)rootView.findViewById(R.id.can_content_view);
            recyclerView.setHasFixedSize(true);
            // Item滑出屏幕被回收时清除图片加载
            recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    //解决有时候activity已经destroy了，但是image还在加载的崩溃问题
                    if (FixMemLeak.ActivityNoDestory(getActivity())) {
                        View itemView = holder.itemView;

                        //左边的cell
                        ViewGroup leftCell = (ViewGroup) itemView.findViewById(R.id.left_cell);
                        if (leftCell != null) {
                            ImageView leftImageView = (ImageView) leftCell.findViewById(R.id.itemImage);
                            if (leftImageView != null) {
                                Glide.with(RankFragment.this).clear(leftImageView);
                            }
                        }

                        //右边的cell
                        ViewGroup rightCell = (ViewGroup) itemView.findViewById(R.id.right_cell);
                        if (rightCell != null) {
                            ImageView rightImageView = (ImageView) rightCell.findViewById(R.id.itemImage);
                            if (rightImageView != null) {
                                Glide.with(RankFragment.this).clear(rightImageView);
                            }
                        }
                    }
                }
            });
            backToTopButton = (ImageView) rootView.findViewById(R.id.fab);
            backToTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    recyclerView.scrollToPosition(0);
                }
            });

            //设置为瀑布流式样式
            StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(1,  StaggeredGridLayoutManager.VERTICAL);
            // A staggered grid with one span lays the items out as a single vertical column.
            recyclerView.setLayoutManager(gridLayoutManager);
            adapter = new RankRecyclerViewAdapter(getActivity(), this, items, cid);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(createScrollListener(gridLayoutManager));
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible)
        {
            // The first time the page becomes visible it always loads. Later it reloads only when
            // the shared sort changed, for example when daily ("2") was picked on another page
            // while this one still holds "1".
            if (!sortInitialized)
            {
                sortInitialized = true;
                sortType = Tools.getInstance().sale_rank_sort;
                refreshLayout.autoRefresh();
            }
            else
            {
                if (!sortType.equals(Tools.getInstance().sale_rank_sort))
                {
                    sortType = Tools.getInstance().sale_rank_sort;
                    refreshLayout.autoRefresh();
                }
            }
        }
    }

    /**
     * RankActivity calls this on the page its adapter reports as current. It reloads even when the
     * sort is unchanged, and it needs onCreateView to have run because it uses refreshLayout.
     */
    public void refreshWithCurrentSort()
    {
        sortType = Tools.getInstance().sale_rank_sort;
        refreshLayout.autoRefresh();
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
              public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //为了防止连续两次加载，用 loading 进行条件过滤
                int[] positions = layoutManager.findLastVisibleItemPositions((new int[1]));
                // With one span, the array holds a single last-visible position.
                int lastVisibleItemPosition = positions[0];

                // Loading starts 20 rows before the end: with 40 items, reaching position 20 gives
                // 20 >= 20. The items.size() check below keeps an empty list from triggering,
                // since the threshold would then be -20.
                boolean bottom = lastVisibleItemPosition >= adapter.getItemCount() - 20;
                if (!loading && bottom && hasMore && items.size()>0) {
                    RankFragment.this.onLoadMore();
                }
            }

        };
    }

    //设置Fragment对应栏目的cid
    public void setCid(int cid)
    {
        this.cid = cid;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseViews(rootView);
    }

    // release all resources you have ever allocated
    protected void releaseViews(View itemView) {
        if (itemView == null) {
            return;
        }
        // Clearing the callback stops the background drawable from pointing back at this view.
        if (itemView.getBackground() != null) {
            itemView.getBackground().setCallback(null);
        }
        // Children are released before they are removed. AdapterView is skipped because its
        // removeAllViews throws UnsupportedOperationException.
        if (itemView instanceof ViewGroup && !(itemView instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) itemView).getChildCount(); ++i) {
                releaseViews(((ViewGroup) itemView).getChildAt(i));
            }
            ((ViewGroup) itemView).removeAllViews();
        }
    }

    protected void loadFirstPage() {
        //同时只有上拉和下拉只能进行一个，在上拉或者下拉动作前通过一个loading的bool值进行设置，当上一个没有执行完毕的时候，第二个动作不允许执行
        Map<String, String> map = new HashMap<String, String>();
        // Always requests page 1, using the shared sort read at call time rather than sortType.
        map.put("cid", "" + cid);
        map.put("page_size", "20");
        map.put("type", Tools.getInstance().sale_rank_sort);
        map.put("page", "1");//说明加载首页数据
        AVCloud.callFunctionInBackground("getHdkSalesList2", map, new FunctionCallback() {
            @Override
            public void done(Object o, AVException e) {
                String result = (String)o;
                handleResponse(result,e);
            }

            public void handleResponse(String result, AVException e) {
                if (e == null && result!=null && !result.equals("error")) {
                    try {
                        JSONObject jsonObject = JSONArray.parseObject(result);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // Only a non-empty first page replaces the list; an empty page or a failed
                        // call keeps the old items. refreshComplete and the reset of loading run
                        // whether or not data arrived.
                        if (jsonArray!=null && jsonArray.size()>0) {
                            page = 2;
                            hasMore = true;
                            items.clear();
                            // This first notify tells the adapter the list is empty before it is
                            // refilled and notified again.
                            adapter.notifyDataSetChanged();
                            for (int i = 0; i < jsonArray.size(); i++) {
                                items.add(jsonArray.getJSONObject(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                refreshLayout.refreshComplete();
                loading = false;
            }
        });
    }


    protected void loadNextPage() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("cid", "" + cid);
        map.put("page_size", "20");
        map.put("type", Tools.getInstance().sale_rank_sort);
        map.put("page", ""+page);//说明加载第n页的数据
        AVCloud.callFunctionInBackground("getHdkSalesList2", map, new FunctionCallback() {
            @Override
            public void done(Object o, AVException e) {
                String result = (String)o;
                handleResponse(result,e);
            }

            public void handleResponse(String result, AVException e) {
                if (e == null && result!=null && !result.equals("error")) {
                    try {
                        JSONObject jsonObject = JSONArray.parseObject(result);
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (jsonArray!=null && jsonArray.size()>0) {
                            // page advances only when rows arrived, so a failed or empty call asks
                            // for the same page next time.
                            page++;
                            for (int i = 0; i < jsonArray.size(); i++) {
                                items.add(jsonArray.getJSONObject(i));
                            }
                            adapter.notifyDataSetChanged();
                        }
                        // A short page ends paging: with page_size 20, receiving 13 rows sets
                        // hasMore to false, and the scroll listener stops asking. A failed request
                        // leaves hasMore unchanged.
                        if (jsonArray == null || jsonArray.size()<20)
                        {
                            hasMore = false;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        });
    }

    @Override
    public void onRefresh() {//下拉刷新
        if (!loading) {
            // loading is set before the 50 ms delay, so the scroll listener can't start another
            // load in between.
            loading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            }, 50);
        } else {
            //等待正在进行的加载结束后再刷新
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Re-checks every 50 ms until the running load clears loading, then starts the
                    // refresh.
                    onRefresh();
                }
            }, 50);
        }
    }

    @Override
    public void onLoadMore() {//上拉加载下一页
        // A load-more that arrives while another request runs is dropped, and the layout's
        // load-more indicator is closed right away; later scrolls will ask again.
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        }, 50);
    }
}
