/*
 * A single pager page that shows a refreshable, paged product list for material_id. Products come
 * from the cloud function "getTbMaterial2", 20 per request, and are shown through
 * TbTopicRecyclerViewAdapter over the shared data list. Pull-to-refresh runs downRefreshFunc,
 * which fetches page 1 and replaces the list. Load-more comes from the pull-up gesture or from
 * scrolling near the end and runs upRefreshFunc, which fetches page mPage and appends. isLoading
 * is set before either request and cleared in its callback, so the two never overlap, and the
 * first load starts when the page first becomes visible.
 */
package com.daltatro.xiami.view.taobaotopic.multi;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.taobaotopic.TbTopicRecyclerViewAdapter;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiDetailFragment extends ViewPagerFragment
        implements CanRefreshLayout.OnRefreshListener,
        CanRefreshLayout.OnLoadMoreListener {

    /**
     * Set by MultiFragmentAdapter before the view is created, so all pages from one adapter reuse
     * each other's row views.
     */
    RecyclerView.RecycledViewPool mPool;
    /**
     * Set by the adapter before the fragment is shown, and sent with every request.
     */
    public String material_id;
    private RecyclerView mRecyclerView;
    private boolean isLoading = false;
    private boolean hasMoreData = true;
    /**
     * The same list object is handed to the adapter, so it is only cleared and appended to, never
     * replaced.
     */
    private List<JSONObject> data = new ArrayList<>();
    /**
     * The page the next load-more asks for: 1 at start and 2 after a successful refresh.
     */
    private int mPage = 1;
    private Handler handler = new Handler(Looper.getMainLooper());
    private TbTopicRecyclerViewAdapter recyclerViewAdapter;
    private ImageView upfab;
    private CanRefreshLayout canRefreshLayout;
    //是否已经初始化了数据,否则每次切换都去刷新
    private boolean isInit = false;

    /**
     * RecyclerView rejects notifyDataSetChanged while it is computing a layout, so the runnable
     * re-posts itself on the main handler until a pass finds the layout idle.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView,
                                        final RecyclerView.Adapter adapter) {
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (!recyclerView.isComputingLayout()) {
                            adapter.notifyDataSetChanged();
                        } else {
                            postAndNotifyAdapter(handler, recyclerView, adapter);
                        }
                    }
                }
        );
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // 最后一个可见元素的序号
                int[] i = new int[1];
                // The layout manager has a single span, so a one-element array holds the only
                // result. Positions are rows of two products.
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPositions(i)[0];
                // The scroll-to-top button appears once the last visible row index is above 8,
                // that is, from the tenth row.
                if (lastVisibleItemPosition <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }
                // Loading starts within seven rows of the end. For example, with 10 rows (20
                // products) it triggers once row 3 is visible.
                boolean isBottom = lastVisibleItemPosition >= recyclerViewAdapter.getItemCount() - 7;
                // data.size() > 0 keeps scrolling from starting paging before the first refresh
                // has filled the list.
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    // onLoadMore sets isLoading before the request. upRefreshFunc clears it in its
                    // callback, so scrolling cannot start a second load.
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
        // 内容布局复用
        if (rootView == null) {
            // The view is inflated only once. Later calls return the same root, so the list, its
            // adapter and its scroll position survive the fragment's view being re-created.
            rootView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            // 设置刷新模式
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);
            mRecyclerView = rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            if (this.mPool != null) {
                mRecyclerView.setRecycledViewPool(this.mPool);
            }
            upfab = rootView.findViewById(R.id.fab);
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecyclerView.scrollToPosition(0);
                }
            });
            // One column, because each adapter row already holds two product cells.
            MyStaggeredGridLayoutManager staggeredGridLayoutManager = new MyStaggeredGridLayoutManager(1,
                    MyStaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
            recyclerViewAdapter = new TbTopicRecyclerViewAdapter(getContext(), this, data);
            mRecyclerView.setAdapter(recyclerViewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(staggeredGridLayoutManager));
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Only the first time the page becomes visible starts a load; later visibility changes
        // keep the current data.
        if (!isVisible || isInit) {
            return;
        }
        // Set before the refresh starts, so repeated visibility callbacks cannot trigger a second
        // initial load.
        isInit = true;
        //初始化各种数据
        canRefreshLayout.autoRefresh();
    }

    @Override
    public void onLoadMore() {
        // If a load is already running, the load-more indicator is closed at once instead of
        // sending a second request.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        if (hasMoreData) {
            isLoading = true;
            // isLoading is set before the 50 ms delay, so any refresh or load-more that arrives in
            // that gap is rejected.
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upRefreshFunc();
                }
            }, 50);
        } else {
            canRefreshLayout.loadMoreComplete();
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh during any load, including a load-more, only closes the refresh
        // indicator.
        if (isLoading) {
            canRefreshLayout.refreshComplete();
            return;
        }
        isLoading = true;
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                downRefreshFunc();
            }
        }, 50);
    }

    protected void downRefreshFunc() {
        // Always asks for page 1. After a parsed response mPage becomes 2, so the next load asks
        // for page 2; a failed one leaves mPage where paging was.
        Map<String, Object> params = new HashMap<>();
        params.put("material_id", this.material_id);
        // The page number and size are sent as strings.
        params.put("page", "1");
        params.put("page_size", "20");
        LCCloud.<String>callFunctionInBackground("getTbMaterial2", params).subscribe(
            ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    if (null == e) {
                        // An "error" reply leaves the current list and mPage untouched and only
                        // shows a toast.
                        if (s.equals("error")) {
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        } else {
                            try {
                                JSONArray array =
                                        JSON.parseObject(s).getJSONArray("data");
                                // An empty or missing "data" array keeps the old list on screen.
                                if (array == null || array.size() <= 0) {
                                } else {
                                    data.clear();
                                    // Resetting hasMoreData lets paging resume after an earlier
                                    // load-more had hit the end.
                                    hasMoreData = true;
                                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                    for (int i = 0; i < array.size(); i++) {
                                        data.add(array.getJSONObject(i));
                                    }
                                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                }
                                mPage = 2;
                            } catch (JSONException ejson) {
                                ejson.printStackTrace();
                                Tools.getInstance().ShowToast(getActivity(), "没有了");
                            }
                        }
                    } else {
                        Tools.getInstance().ShowError(getActivity(),e);
                    }
                    // Runs after every outcome. Without clearing isLoading here, both the refresh
                    // and load-more paths would be blocked for good.
                    canRefreshLayout.refreshComplete();
                    isLoading = false;
                }
            })
        );
    }

    protected void upRefreshFunc() {
        Map<String, Object> params = new HashMap<>();
        params.put("material_id", this.material_id);
        params.put("page", String.valueOf(mPage));
        params.put("page_size", "20");
        LCCloud.<String>callFunctionInBackground("getTbMaterial2", params).subscribe(
            ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    if (null == e) {
                        if (s.equals("error")) {
                            // On load-more, an "error" reply is treated as the end of pages.
                            // Scroll-triggered and gesture loads then stop until a refresh with
                            // data sets hasMoreData again.
                            hasMoreData = false;
                            Tools.getInstance().ShowToast(getActivity(), "没有了");
                        } else {
                            try {
                                JSONArray array =
                                    JSON.parseObject(s).getJSONArray("data");
                                if (array == null || array.size() <= 0) {
                                    // An empty page also ends paging.
                                    hasMoreData = false;
                                } else {
                                    for (int i = 0; i < array.size(); i++) {
                                        data.add(array.getJSONObject(i));
                                    }
                                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                }
                                // Advances after any parsed reply, empty ones included. For
                                // example, if pages 1 and 2 load and page 3 comes back empty,
                                // mPage becomes 4 and hasMoreData is false.
                                mPage = mPage + 1;
                            } catch (JSONException ejson) {
                                ejson.printStackTrace();
                                Tools.getInstance().ShowToast(getActivity(), "没有了");
                            }
                        }
                    } else {
                        Tools.getInstance().ShowError(getActivity(),e);
                    }
                    // Always closes the load-more indicator and clears isLoading, whatever the
                    // outcome, so later loads can start.
                    canRefreshLayout.loadMoreComplete();
                    isLoading = false;
                }
            })
        );
    }
}
