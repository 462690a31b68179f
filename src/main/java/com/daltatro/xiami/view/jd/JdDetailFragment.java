/*
 * Shows one category's product list in a single-column staggered RecyclerView, fed by the jd_api
 * cloud function, with pull-to-refresh and paged load-more. onRefresh and onLoadMore only schedule
 * downRefreshFunc or upRefreshFunc after 50 ms. The isLoading flag is set before scheduling and
 * cleared in each callback, so the two requests never overlap. Both requests write into the data
 * list the adapter was built with and then redraw it through postAndNotifyAdapter. A scroll
 * listener starts load-more near the end of the list and toggles the back-to-top button. mItemCat
 * is sent as cid1 and stays null until setItemCat is called.
 */
package com.daltatro.xiami.view.jd;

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

public class JdDetailFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    /**
     * Shared pool set from outside; when it is non-null, several lists reuse the same view
     * holders.
     */
    RecyclerView.RecycledViewPool mPool;
    private View mView;
    private String mItemCat;
    /**
     * Next page for load-more; a parsed page-1 refresh sets it to 2, and each parsed load-more
     * reply advances it by one.
     */
    private int mPage = 1;
    /**
     * True from the moment a refresh or load-more is scheduled until its callback ends, success or
     * failure, so only one request is in flight at a time.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more page comes back empty. A page-1 reload sets it back to true.
     */
    private boolean hasMoreData = true;
    /**
     * The same list object is held by recyclerViewAdapter. It is only changed in the request
     * callbacks, and each change is followed by postAndNotifyAdapter.
     */
    private List<JSONObject> data = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private ImageView upfab;
    private Handler handler = new Handler(Looper.getMainLooper());
    private CanRefreshLayout canRefreshLayout;
    private JdRecyclerViewAdapter recyclerViewAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
        canRefreshLayout = mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.can_content_view);
        // mPool is read only here, so it must be assigned before the view is created to take
        // effect.
        mRecyclerView.setHasFixedSize(true);
        if (mPool != null) {
            mRecyclerView.setRecycledViewPool(mPool);
        }
        upfab = (ImageView) mView.findViewById(R.id.fab);
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.scrollToPosition(0);
            }
        });
        return mView;
    }

    @Override
    public void onLoadMore() {
        // A request is already running, so the load-more indicator is closed at once and nothing
        // new starts.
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

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager staggeredGridLayoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With one span the array has a single slot, which holds the last visible
                // position.
                int[] into = new int[1];
                staggeredGridLayoutManager.findLastVisibleItemPositions(into);
                int lastVisibleItem = into[0];
                // Bottom means within 7 items of the end. With 40 items loaded, position 33 or
                // later counts, so the next page is requested before the user reaches the last
                // row.
                boolean isBottom = lastVisibleItem >= recyclerViewAdapter.getItemCount() - 7;
                // The back-to-top button stays hidden while the last visible position is 0 through
                // 8.
                if (lastVisibleItem <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }
                if (!isLoading && isBottom && hasMoreData) {
                    // Load-more is skipped while the list is empty, leaving the first load to
                    // refresh. With no items, getItemCount minus 7 is negative, so isBottom would
                    // always be true.
                    if (data.size() > 0) {
                        onLoadMore();
                    }
                }
            }
        };
    }

    @Override
    public void onRefresh() {
        // If a load is already running, this refresh is dropped and its indicator is closed at
        // once.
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
        MyStaggeredGridLayoutManager staggeredGridLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerViewAdapter = new JdRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(staggeredGridLayoutManager));
        // Auto-refreshes only when no data is held, so a recreated view keeps the fragment's
        // existing items instead of reloading them.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    /**
     * Requests page mPage with 20 items per page and appends the results. An empty array clears
     * hasMoreData, so the scroll listener stops asking; an error result only shows a toast. mPage
     * advances after any parsed reply, including an empty one. Whatever the outcome, the callback
     * closes the load-more indicator and clears isLoading.
     */
    protected void upRefreshFunc() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("api_type", "GOODS_LIST");
        params.put("cid1", mItemCat);
        params.put("pageindex", String.valueOf(mPage));
        params.put("pagesize", String.valueOf(20));
        LCCloud.<String>callFunctionInBackground("jd_api", params)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        if (null == e) {
                            if (result.equals("error")) {
                                Tools.getInstance().ShowToast(getActivity(), "没有了");
                            } else {
                                try {
                                    JSONArray array = JSONArray.parseArray(result);
                                    if (array.size() > 0) {
                                        for (int i = 0; i < array.size(); i++) {
                                            data.add(array.getJSONObject(i));
                                        }
                                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                    } else {
                                        hasMoreData = false;
                                    }
                                    mPage += 1;
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                                }
                            }
                        } else {
                            Tools.getInstance().ShowError(getActivity(), e);
                        }
                        canRefreshLayout.loadMoreComplete();
                        isLoading = false;
                    }
                }));
    }

    /**
     * Reloads page 1. Old items are cleared only when the new array is non-empty, so an empty or
     * failed reply leaves the current list in place. After any parsed reply, the next load-more
     * starts from page 2 and hasMoreData is set back to true.
     */
    protected void downRefreshFunc() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("api_type", "GOODS_LIST");
        params.put("cid1", mItemCat);
        params.put("pageindex", "1");
        params.put("pagesize", String.valueOf(20));
        LCCloud.<String>callFunctionInBackground("jd_api", params)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        if (null == e) {
                            if (result.equals("error")) {
                                Tools.getInstance().ShowToast(getActivity(), "没有了");
                            } else {
                                try {
                                    JSONArray array = JSONArray.parseArray(result);
                                    if (array.size() > 0) {
                                        data.clear();
                                        // Notifies once after clearing and again after refilling;
                                        // both notifications are posted to the handler in that
                                        // order.
                                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                        for (int i = 0; i < array.size(); i++) {
                                            data.add(array.getJSONObject(i));
                                        }
                                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                    }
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
                        canRefreshLayout.refreshComplete();
                        isLoading = false;
                    }
                }));
    }

    /**
     * notifyDataSetChanged throws while the RecyclerView is computing a layout. In that case the
     * call is posted to the handler again and retried until layout has finished.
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

    /**
     * Also sets mFragmentTag to the class's simple name followed by the category, so category 5
     * gets the tag JdDetailFragment5.
     */
    public void setItemCat(String itemCat) {
        mItemCat = itemCat;
        mFragmentTag = JdDetailFragment.class.getSimpleName() + mItemCat;
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }
}
