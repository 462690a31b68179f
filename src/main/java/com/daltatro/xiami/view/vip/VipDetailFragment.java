/*
 * Shows one category's goods as a single-column list fed by the LeanCloud cloud function vip_api,
 * twenty items per page. Pull-to-refresh runs onRefresh and then downRefreshFunc, which reloads
 * page 1. Scrolling near the end, or the layout's load-more gesture, runs onLoadMore and then
 * upRefreshFunc, which appends the page held in mPage. isLoading keeps these requests from
 * overlapping and is cleared at the end of each callback, and hasMoreData stops scroll-triggered
 * loads after an empty page. Adapter updates go through postAndNotifyAdapter on the main-thread
 * handler.
 */
package com.daltatro.xiami.view.vip;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * mPool is assigned by VipFragmentAdapter before the view is created, so the category lists it
 * creates share one view pool.
 */
public class VipDetailFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {    RecyclerView.RecycledViewPool mPool;
    private CanRefreshLayout canRefreshLayout;
    private List<JSONObject> data = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set to false when a page comes back empty, and set to true again by a full refresh.
     */
    private boolean hasMoreData = true;
    /**
     * True from the moment a refresh or load-more is scheduled until its callback finishes,
     * whether it succeeded or not.
     */
    private boolean isLoading = false;
    private String mItemCat;
    /**
     * The next page to request; page 1 is always fetched by downRefreshFunc.
     */
    private int mPage = 1;
    private View mView;
    private RecyclerView mRecyclerView;
    private ImageView upfab;
    private VipRecyclerViewAdapter recyclerViewAdapter;

    protected void downRefreshFunc() {
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GOODS_LIST");
        params.put("sourceType", "1");
        params.put("jxCode", mItemCat);
        params.put("pageindex", "1");
        params.put("pagesize", String.valueOf(20));
        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>(){
            public void done(String jsonString, LCException e) {
                if (e == null) {
                    // A literal "error" reply is treated as no data, and the list and mPage stay
                    // as they were.
                    if (jsonString.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray jsonArray = JSON.parseArray(jsonString);
                            // An empty result leaves the current list on screen rather than
                            // clearing it.
                            if (jsonArray.size() > 0) {
                                data.clear();
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    data.add(jsonArray.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            }
                            // Page 1 has just been loaded, so the next load-more asks for page 2.
                            // This and the hasMoreData reset happen even when the result was
                            // empty.
                            mPage = 2;
                            hasMoreData = true;
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on every outcome, errors included, so the refresh spinner stops and new
                // requests are allowed again.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }
        ));
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The list has one column, so a one-slot array receives its last visible position.
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItemPosition = lastPositions[0];
                // The back-to-top button appears once the last visible position passes 8.
                if (lastVisibleItemPosition <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }
                // 判断是否滚动到接近底部
                if (lastVisibleItemPosition >= recyclerViewAdapter.getItemCount() - 7) {
                    if (!isLoading && hasMoreData && data.size() > 0) {
                        onLoadMore();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
        canRefreshLayout = (CanRefreshLayout)mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView)mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);
        // mPool is only set when VipFragmentAdapter made the fragment; otherwise the RecyclerView
        // keeps its own pool.
        if (mPool != null) {
            mRecyclerView.setRecycledViewPool(mPool);
        }
        upfab = mView.findViewById(R.id.fab);
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mRecyclerView.scrollToPosition(0);
            }
        });
        return mView;
    }

    @Override
    public void onLoadMore() {
        // When a load is already in progress, this gesture only has its loading indicator stopped.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The request starts 50 ms later on the layout's message queue. isLoading is set
        // beforehand, so repeat triggers during the delay are ignored.
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);
    }

    /**
     * Uses the same guard as onLoadMore: while any request is running, the pull is ended at once.
     */
    public void onRefresh() {
        if (!isLoading) {
            isLoading = true;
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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        recyclerViewAdapter = new VipRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
        // Only an empty list triggers an automatic refresh, so a rebuilt view for a fragment that
        // still holds its items shows them without a new request.
        if (this.data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            public void run() {
                // RecyclerView rejects notifyDataSetChanged while it is computing a layout, so the
                // notify is posted to the handler again until the layout pass is over.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
    }

    public void setItemCat(String itemCat) {
        mItemCat = itemCat;
        // The tag joins the class name with the category code, so each category page gets its own
        // tag.
        mFragmentTag = VipDetailFragment.class.getSimpleName() + mItemCat;
    }

    protected void upRefreshFunc() {
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GOODS_LIST");
        params.put("sourceType", "1");
        params.put("jxCode", mItemCat);
        params.put("pageindex", String.valueOf(mPage));
        params.put("pagesize", String.valueOf(20));
        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>(){

            public void done(String jsonString, LCException e) {
                if (e == null) {
                    if (jsonString.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray jsonArray = JSON.parseArray(jsonString);
                            if (jsonArray.size() > 0) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    data.add(jsonArray.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            } else {
                                // An empty page stops scroll-triggered paging until the next
                                // pull-to-refresh resets hasMoreData.
                                hasMoreData = false;
                            }
                            // Advances on every parsed reply, empty or not. After a refresh sets
                            // it to 2, later loads ask for pages 2, 3 and so on.
                            mPage++;
                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Always runs, so the load-more indicator stops and isLoading is cleared even
                // after an error.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
}
