/*
 * Shows goods returned by the "vip_api" cloud function in a one-column staggered RecyclerView with
 * pull-to-refresh and load-more. A refresh asks for page 1 and replaces the rows, while load-more
 * asks for page mPage and appends to them. Both share the isLoading flag, so only one request runs
 * at a time, and the done callbacks clear it again. The adapter holds the same data list, so the
 * list changes first and a posted notifyDataSetChanged then redraws it. onCreateView must run
 * before onViewCreated, which builds the adapter and starts the first refresh.
 */
package com.daltatro.xiami.view.home;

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
import com.daltatro.xiami.view.vip.VipRecyclerViewAdapter;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VipFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener,
        CanRefreshLayout.OnLoadMoreListener {
    RecyclerView.RecycledViewPool mPool;
    private ImageView upfab;

    private CanRefreshLayout canRefreshLayout;
    private VipRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView mRecyclerView;
    private View mView;

    /**
     * Set before the 50 ms delayed request is posted and cleared only at the end of a done
     * callback, after a reply or an error, so refresh and load-more never overlap.
     */
    private boolean isLoading = false;
    /**
     * Becomes false only when a load-more page comes back as an empty array, which stops the
     * scroll trigger until a refresh sets it back to true.
     */
    private boolean hasMoreData = true;

    /**
     * The adapter is built on this same list in onViewCreated, so it must be changed in place and
     * never replaced.
     */
    private List<JSONObject> data = new ArrayList<>();
    /**
     * Page index for the next load-more request: a refresh sets it to 2 because it has just loaded
     * page 1.
     */
    private int mPage = 1;
    private Handler handler = new Handler(Looper.getMainLooper());
    private String mItemCat;

    /**
     * Reloads page 1 and swaps it in for the current rows; it is reached through onRefresh, which
     * has already set isLoading.
     */
    protected void downRefreshFunc() {
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("api_type", "GOODS_LIST");
        bodyMap.put("channelType", "1");
        bodyMap.put("sourceType", "0");
        bodyMap.put("pageindex", "1");
        bodyMap.put("pagesize",String.valueOf(20));
        // Every body value is sent as a string, and the page size is fixed at 20.
        LCCloud.<String>callFunctionInBackground("vip_api", bodyMap)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, LCException e) {
                        if (null == e) {
                            // A reply of "error" only shows a toast, leaving the rows, mPage and
                            // hasMoreData as they were.
                            if (s.equals("error")) {
                                Tools.getInstance().ShowToast(getActivity(), "没有了");
                            } else {
                                try {
                                    JSONArray datas = JSON.parseArray(s);
                                    if (datas.size() > 0) {
                                        // The old rows are cleared only when the new page has
                                        // rows, so an empty reply keeps the current list on
                                        // screen.
                                        data.clear();
                                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);

                                        for (int i = 0; i < datas.size(); i++) {
                                            data.add(datas.getJSONObject(i));
                                        }
                                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                    }
                                    // Runs for any reply that parses, even an empty one, so
                                    // load-more always goes on from page 2 after a refresh.
                                    mPage = 2;
                                    hasMoreData = true;
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                                }
                            }
                        } else {
                            Tools.getInstance().ShowError(getActivity(), e);
                        }
                        // Runs on every path, error or not, so the refresh indicator always closes
                        // and later requests are unblocked.
                        canRefreshLayout.refreshComplete();
                        isLoading = false;
                    }
                }));
    }

    RecyclerView.OnScrollListener getOnBottomListener(StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The array length must equal the span count, which is 1 in onViewCreated, or
                // StaggeredGridLayoutManager throws.
                int lastVisible =
                        layoutManager.findLastVisibleItemPositions(new int[1])[0];
                // 计算上限制
                int FirstNum = 8;
                // With FirstNum 8, the back-to-top button stays hidden while the last visible
                // position is 8 or less and appears from position 9 on.
                if (lastVisible <= FirstNum) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }
                // Loads early, within 7 items of the end: with 40 items, a last visible position
                // of 33 or more counts as the bottom.
                boolean isBottom = lastVisible >= recyclerViewAdapter.getItemCount() - 7;
                if (!isLoading && isBottom && hasMoreData) {
                    // An empty list does not trigger load-more, so the first page comes only from
                    // the refresh.
                    if (data.size() > 0) {
                        onLoadMore();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
        canRefreshLayout = mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);

        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);

        upfab = mView.findViewById(R.id.fab);
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerView.scrollToPosition(0);
            }
        });

        return mView;
    }

    /**
     * Reached from the layout's load-more gesture and from the scroll listener. It is ignored
     * while any request is in flight.
     */
    @Override
    public void onLoadMore() {
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upRefreshFunc();
                }
            }, 50);
        } else {
            // A load-more gesture made while a request is running is closed at once, so the footer
            // does not stay open with no request behind it.
            canRefreshLayout.loadMoreComplete();
        }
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
        } else {
            // As in onLoadMore, a pull made during a request only closes the indicator and sends
            // nothing.
            canRefreshLayout.refreshComplete();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MyStaggeredGridLayoutManager layoutManager =
                new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        recyclerViewAdapter = new VipRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));

        // The fragment's fields outlive its view, so a rebuilt view reuses the rows already loaded
        // and refreshes only when there are none.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    /**
     * RecyclerView throws IllegalStateException if the adapter is notified during a layout pass,
     * so the runnable posts itself again until isComputingLayout is false.
     */
    protected void postAndNotifyAdapter(Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    /**
     * Builds mFragmentTag from the class's simple name and the category, for example
     * "VipFragmentA" for "A", or "VipFragmentnull" for null, by string concatenation.
     */
    public void setItemCat(String itemCat) {
        mItemCat = itemCat;
        mFragmentTag = VipFragment.class.getSimpleName() + mItemCat;
    }

    /**
     * Fetches page mPage and appends it; it is reached through onLoadMore, which has already set
     * isLoading.
     */
    protected void upRefreshFunc() {
        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("api_type", "GOODS_LIST");
        bodyMap.put("channelType", "1");
        bodyMap.put("sourceType", "0");
        bodyMap.put("pageindex", String.valueOf(mPage));
        bodyMap.put("pagesize",String.valueOf(20));
        LCCloud.<String>callFunctionInBackground("vip_api", bodyMap)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, LCException e) {
                        if (null == e) {
                            if (s.equals("error")) {
                                Tools.getInstance().ShowToast(getActivity(), "没有了");
                            } else {
                                try {
                                    JSONArray datas = JSON.parseArray(s);
                                    if (datas.size() > 0) {
                                        for (int i = 0; i < datas.size(); i++) {
                                            data.add(datas.getJSONObject(i));
                                        }
                                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                    } else {
                                        // An empty page means the end of the list, so the scroll
                                        // listener stops asking for more.
                                        hasMoreData = false;
                                    }
                                    // Advances after every reply that parses, empty or not: with
                                    // mPage 3, page 3 is requested and mPage becomes 4.
                                    mPage += 1;
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                                }
                            }
                        } else {
                            Tools.getInstance().ShowError(getActivity(), e);
                        }
                        // Like the refresh path, this runs on every path so the footer closes and
                        // isLoading is cleared.
                        canRefreshLayout.loadMoreComplete();
                        isLoading = false;
                    }
                }));
    }
}
