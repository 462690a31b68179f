/*
 * Shows one category of goods as a paged, single-column RecyclerView, fetched through the
 * "pdd_api" LeanCloud cloud function in pages of 20. A pull-down refresh (downRefreshFunc)
 * replaces the list from offset 0, and a load-more (upRefreshFunc) appends the page at mPage * 20;
 * both run through onRefresh or onLoadMore, which share the isLoading flag so only one request is
 * in flight at a time. The list is shared by reference with PDDRecyclerViewAdapter, and every
 * change is followed by postAndNotifyAdapter on the main-thread handler. The first request is
 * started only when the fragment first becomes visible, and the chosen sort key is kept per
 * category in Tools.orderData under the fragment tag.
 */
package com.daltatro.xiami.view.pdd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDDDetailFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    /**
     * Sort key sent as "order_by"; "0" unless a stored or newly chosen key replaces it.
     */
    public String mOrderKey;
    /**
     * Optional view pool set by the pager adapter before the view is built, so sibling category
     * pages can reuse row views.
     */
    RecyclerView.RecycledViewPool mPool;
    private CanRefreshLayout canRefreshLayout;
    private String mItemCat;
    /**
     * Set by onRefresh or onLoadMore before a request and cleared in the request's callback, so a
     * second refresh or load-more is rejected while one is pending.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more returns an empty page. After that, scrolling no longer triggers
     * loads until a refresh succeeds.
     */
    private boolean hasMoreData = true;
    private RecyclerView mRecyclerView;
    /**
     * The same list object is handed to the adapter, so it is changed only here and then announced
     * through postAndNotifyAdapter.
     */
    private List<JSONObject> data = new ArrayList<JSONObject>();
    private PDDRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Number of pages already loaded; the next load-more asks for offset mPage * 20.
     */
    private int mPage = 1;
    /**
     * Bound to the main looper so adapter notifications posted from network callbacks run on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isInit = false;
    private ImageView upfab;

    /**
     * Stores the new key where onCreateView will find it again, then starts a refresh so the list
     * is reloaded in the new order.
     */
    public void changeOrder(String orderKey) {
        mOrderKey = orderKey;
        Tools.getInstance().orderData.put(mFragmentTag + "_order", mOrderKey);
        canRefreshLayout.autoRefresh();
    }

    /**
     * Reloads the first page; the request is built inside the IAuth callback, so it is sent only
     * when PddAuthUtils invokes onauth.
     */
    protected void downRefreshFunc() {
        PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
            @Override
            public void onauth() {
                Map<String, Object> params = new HashMap<>();
                params.put("api_type", "RECOMMEND_GOODS_QUERY2");
                params.put("channel_type", "4");
                // Offset 0 and limit 20 fetch the first page.
                params.put("offset", "0");
                params.put("limit", String.valueOf(20));
                params.put("order_by", mOrderKey);
                params.put("cat_id", mItemCat);
                LCObject user = LCUser.getCurrentUser();
                // The user's id and the agent pid are added only for a logged-in user; anonymous
                // requests omit both keys.
                if (user != null) {
                    params.put("custom_parameters", user.getObjectId());
                    params.put("pid", Tools.getInstance().pdd_agent_pid);
                }
                LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, cn.leancloud.LCException e) {
                        if (e == null) {
                            // The cloud function can answer with the literal string "error"; that
                            // and a null body are both reported as a network error and leave the
                            // list as it was.
                            if (s == null || s.equals("error")) {
                                Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                            } else {
                                try {
                                    JSONArray dataSet = JSON.parseArray(s);
                                    // The result replaces the list, and an empty response clears
                                    // it too, as mPage resets to 1.
                                    data.clear();
                                    // The clearing is announced at once, so the adapter never
                                    // keeps showing rows that the list no longer holds.
                                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                    if(dataSet.size()>0){
                                        for (int j = 0; j < dataSet.size(); j++) {
                                            data.add(dataSet.getJSONObject(j));
                                        }
                                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                    }
                                    // Resetting mPage to 1 makes the next load-more ask for offset
                                    // 20, right after this first page; hasMoreData is reopened for
                                    // the new list.
                                    mPage = 1;
                                    hasMoreData = true;
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                                }
                            }
                        } else {
                            Tools.getInstance().ShowError(getActivity(), e);
                        }
                        // Runs on every outcome, success or failure, so the refresh indicator
                        // always stops and isLoading is released.
                        canRefreshLayout.refreshComplete();
                        isLoading = false;
                    }
                }));
            }
        }, getActivity());
    }

    /**
     * Builds the scroll listener that toggles the back-to-top button and starts loading more near
     * the end of the list.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //获取最后一个可见的itemposition
                int[] lastVisibleItemPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                // The layout manager has a single span, so one slot in the array is enough.
                int lastVisibleItemPosition = lastVisibleItemPositions[0];
                // The button stays hidden while item 8 or an earlier one is the last visible row.
                if (lastVisibleItemPosition <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }

                // Counts as bottom once the last visible row is within 7 of the end: with 20
                // items, from position 13 on.
                boolean isBottom = lastVisibleItemPosition >= recyclerViewAdapter.getItemCount() - 7;

                // The data.size() test keeps scrolling from loading a second page before the first
                // refresh has filled the list.
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            mOrderKey = "0";
            rootView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
            canRefreshLayout = rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            // Without a shared pool the RecyclerView keeps its own default pool.
            if (mPool != null) {
                mRecyclerView.setRecycledViewPool(mPool);
            }
            // Clears Glide requests on the images in both cells of a recycled row, so a late image
            // load cannot land in a row that has been rebound to other data.
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (FixMemLeak.ActivityNoDestory(getActivity())) {
                        View itemView = holder.itemView;
                        ViewGroup left_cell = itemView.findViewById(R.id.left_cell);
                        if (left_cell != null) {
                            ImageView image = left_cell.findViewById(R.id.itemImage);
                            if (image != null) {
                                Glide.with(PDDDetailFragment.this).clear(image);
                            }
                        }
                        ViewGroup right_cell = itemView.findViewById(R.id.right_cell);
                        if (right_cell != null) {
                            ImageView image = right_cell.findViewById(R.id.itemImage);
                            if (image != null) {
                                Glide.with(PDDDetailFragment.this).clear(image);
                            }
                        }
                    }
                }
            });
            upfab = (ImageView) rootView.findViewById(R.id.fab);
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecyclerView.scrollToPosition(0);
                }
            });

            // The key is stored under the fragment tag, which setItemCat makes from the category
            // id, so each category keeps its own sort order; a missing entry is seeded with "0".
            String key = Tools.getInstance().orderData.get(mFragmentTag + "_order");
            if (key == null) {
                Tools.getInstance().orderData.put(mFragmentTag + "_order", "0");
                mOrderKey = "0";
            } else {
                mOrderKey = key;
            }
            // One column in a vertical staggered grid, which works as a plain vertical list.
            final StaggeredGridLayoutManager staggeredGridLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
            recyclerViewAdapter = new PDDRecyclerViewAdapter(getContext(), this, data);
            mRecyclerView.setAdapter(recyclerViewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(staggeredGridLayoutManager));
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops notification runnables still queued on the handler so they do not run after the
        // fragment is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        unbindDrawables(rootView);
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // isInit makes the first visible moment the only one that triggers an automatic refresh;
        // later visibility changes keep the loaded list.
        if (isVisible && !isInit) {
            // 请求
            isInit = true;
            canRefreshLayout.autoRefresh();
        }
    }

    @Override
    public void onLoadMore() {
        // A request is already pending, so the load-more indicator is stopped at once instead of
        // starting a second request.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The request starts 50 ms later, posted on the refresh layout.
        canRefreshLayout.postDelayed(new Runnable() {
            public void run() {
                upRefreshFunc();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // Same guard as onLoadMore: a refresh while a request is pending just ends the pull-down
        // animation.
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

    /**
     * RecyclerView throws if notifyDataSetChanged is called while it is computing a layout, so the
     * notification is posted again until the layout pass is over.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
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
     * Sets both the category sent as "cat_id" and the fragment tag that keys the stored sort
     * order, so it must be called before onCreateView looks up that order.
     */
    public void setItemCat(String itemCat) {
        this.mItemCat = itemCat;

        mFragmentTag = PDDDetailFragment.class.getSimpleName() + this.mItemCat;
    }

    /**
     * Walks the view tree depth-first, removing each background's drawable callback and then the
     * children of every ViewGroup; AdapterView is left alone because it does not support
     * removeAllViews.
     */
    protected void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Fetches the next page and appends it; unlike downRefreshFunc it sends the request directly,
     * without the PddAuthUtils callback.
     */
    protected void upRefreshFunc() {
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "RECOMMEND_GOODS_QUERY2");
        params.put("channel_type", "4");
        // Example: after a refresh mPage is 1, so this asks for offset 20, and the next call asks
        // for 40.
        params.put("offset", String.valueOf(mPage * 20));
        params.put("limit", String.valueOf(20));
        params.put("order_by", mOrderKey);
        params.put("cat_id", mItemCat);
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            params.put("custom_parameters", user.getObjectId());
            params.put("pid", Tools.getInstance().pdd_agent_pid);
        }
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, cn.leancloud.LCException e) {
                if (e == null) {
                    if (s == null || s.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                    } else {
                        try {
                            JSONArray dataSet = JSON.parseArray(s);
                            if (dataSet.size() > 0) {
                                for (int j = 0; j < dataSet.size(); j++) {
                                    data.add(dataSet.getJSONObject(j));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            } else {
                                // An empty page stops scroll-driven loading until a refresh sets
                                // hasMoreData again.
                                hasMoreData = false;
                            }
                            // mPage advances after any parsed response, including an empty one.
                            mPage = mPage + 1;
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on every outcome, so the load-more indicator stops and isLoading is
                // released.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
}
