/*
 * Shows a pull-to-refresh, paged list of goods fetched from the "pdd_api" cloud function, sorted
 * by an order key that is saved per fragment tag in the shared Tools.orderData map. A refresh
 * requests offset 0 and replaces the list. A load-more requests offset mPage * 20 and appends to
 * it. The isLoading flag lets only one of these requests run at a time. Both callbacks change the
 * data list the adapter was given in place, then post notifyDataSetChanged to the main thread;
 * scrolling near the end starts a load-more.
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
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDDNewDetailFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    /**
     * Only used by setItemCat to build mFragmentTag, which is the key the saved order is stored
     * under.
     */
    private String mItemCat;

    /**
     * Set true before a request is scheduled and cleared at the end of its callback on every path,
     * success or failure, so scroll and pull events are ignored while a request is in flight.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more returns an empty page and set again only by a successful refresh.
     */
    private boolean hasMoreData = true;
    /**
     * Handed to the adapter by reference in onViewCreated and only mutated in place, never
     * reassigned, so the adapter always reads the current contents.
     */
    private List<JSONObject> data = new ArrayList<>();
    private PDDNewRecyclerViewAdapter recyclerViewAdapter;

    private View mView;
    private RecyclerView mRecyclerView;
    private ImageView upfab;
    private CanRefreshLayout canRefreshLayout;
    /**
     * Shared view pool, applied in onCreateView only when it is non-null at that point.
     */
    RecyclerView.RecycledViewPool mPool;
    /**
     * Pages already loaded; the next load-more starts at mPage * 20, so after a refresh (mPage 1)
     * it asks for offset 20, then 40, and so on.
     */
    private int mPage = 1;
    public String mOrderKey;
    /**
     * Bound to the main looper so the posted adapter notifications run on the UI thread whatever
     * thread the cloud callback uses.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Saves the key under the same tag + "_order" entry that onCreateView reads back, then
     * autoRefresh goes through onRefresh to downRefreshFunc with the new order; canRefreshLayout
     * must already exist, so call only after onCreateView.
     */
    public void changeOrder(String key) {
        mOrderKey = key;
        Tools.getInstance().orderData.put(mFragmentTag + "_order", mOrderKey);
        canRefreshLayout.autoRefresh();
    }

    /**
     * The layout manager passed in has a single span (see onViewCreated), so a one-element array
     * is enough for the last-visible lookup.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItem = lastVisibleItems[0];
                // The scroll-to-top button stays hidden while the last visible row is 0 to 8 and
                // appears from row 9 on.
                if (lastVisibleItem <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }
                // Prefetch threshold: with 30 rows, a load starts once row 23 or later is visible.
                boolean isBottom = lastVisibleItem >= recyclerViewAdapter.getItemCount() - 7;
                if (!isLoading && isBottom) {
                    // Requiring a non-empty list keeps scrolling from paging before the first
                    // refresh has filled it.
                    if (hasMoreData && data.size() > 0) {
                        onLoadMore();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mOrderKey = "0";
        mView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
        canRefreshLayout = (CanRefreshLayout) mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView) mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true); //设置recyclerview的大小不会变化

        if (mPool != null) {
            mRecyclerView.setRecycledViewPool(mPool);
        }
        // Cancels Glide loads on the item images in both cells of a recycled row, but only while
        // the activity is still alive.
        mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if(FixMemLeak.ActivityNoDestory(getActivity())) {
                    View itemView = holder.itemView;
                    ViewGroup viewGroup = (ViewGroup) itemView.findViewById(R.id.left_cell);
                    if (viewGroup != null) {
                        ImageView t_image = (ImageView) viewGroup.findViewById(R.id.itemImage);
                        if (t_image != null) {
                            Glide.with(PDDNewDetailFragment.this).clear(t_image);
                        }
                    }
                    ViewGroup viewGroup1 = (ViewGroup) itemView.findViewById(R.id.right_cell);
                    if (viewGroup1 != null) {
                        ImageView t_image = (ImageView) viewGroup1.findViewById(R.id.itemImage);
                        if (t_image != null) {
                            Glide.with(PDDNewDetailFragment.this).clear(t_image);
                        }
                    }
                }
            }
        });
        upfab = (ImageView) mView.findViewById(R.id.fab);
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerView.scrollToPosition(0);
            }
        });
        // Defaults to "0", then takes any order saved earlier under this tag so a recreated view
        // keeps its sort.
        mOrderKey = "0";
        if (Tools.getInstance().orderData.get(mFragmentTag + "_order") == null) {
            Tools.getInstance().orderData.put(mFragmentTag + "_order", mOrderKey);
        } else {
            mOrderKey = Tools.getInstance().orderData.get(mFragmentTag + "_order");
        }

        return mView;
    }

    /**
     * Walks the tree depth-first, detaching background callbacks and then removing children;
     * AdapterView is skipped because it does not support removeAllViews.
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

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending notify runnables so none touch the adapter after the fragment is
        // destroyed.
        if(handler!=null) {
            handler.removeCallbacksAndMessages(null);
        }
        unbindDrawables(mView);
    }

    @Override
    public void onLoadMore() {
        // A second request while one is running just closes the load-more indicator.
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

    /**
     * Same guard as onLoadMore: a busy fragment closes the refresh indicator; otherwise the fetch
     * runs 50 ms later on the layout's thread.
     */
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
            canRefreshLayout.refreshComplete();
        }
    }

    /**
     * Fetches the first 20 items in the current order. A response of "error", a null body, a parse
     * failure or a cloud exception shows a message, and the list and paging state are left
     * untouched in those cases.
     */
    protected void downRefreshFunc() {
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "RECOMMEND_GOODS_QUERY2");
        params.put("channel_type", "1");
        params.put("offset", "0");
        params.put("limit", String.valueOf(20));
        params.put("order_by", mOrderKey);
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null) {
                    if (s != null && !s.equals("error")) {
                        try {
                            JSONArray objectList = JSON.parseArray(s);
                            // The result replaces the list, and an empty response clears it too,
                            // as mPage resets to 1.
                            data.clear();
                            // Posted even when the response is empty, so the view reflects the
                            // cleared list.
                            postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            if (objectList.size() > 0) {
                                for (int i = 0; i < objectList.size(); i++) {
                                    data.add(objectList.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            }
                            // Resets paging so the next load-more asks for offset 20, and
                            // re-enables scroll-triggered loads.
                            mPage = 1;
                            hasMoreData = true;
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    } else {
                        Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Reached on every outcome, so the indicator always closes and new requests are
                // allowed again.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }

        }));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyStaggeredGridLayoutManager mLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        recyclerViewAdapter = new PDDNewRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(mLayoutManager));
        // Only an empty list triggers the first refresh, so a view recreated with data still in
        // memory does not reload.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    /**
     * Notifying while the RecyclerView is computing layout throws, so the runnable reposts itself
     * until layout is done and then calls notifyDataSetChanged.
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

    /**
     * Appends the next 20 items at offset mPage * 20 in the current order; error handling matches
     * downRefreshFunc.
     */
    protected void upRefreshFunc() {
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "RECOMMEND_GOODS_QUERY2");
        params.put("channel_type", "1");
        params.put("offset", String.valueOf(mPage * 20));
        params.put("limit", String.valueOf(20));
        params.put("order_by", mOrderKey);
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null) {

                    if (s != null && !s.equals("error")) {
                        try {
                            JSONArray objectList = JSON.parseArray(s);
                            if (objectList.size() > 0) {
                                for (int i = 0; i < objectList.size(); i++) {
                                    data.add(objectList.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            } else {
                                // An empty page stops all later scroll-triggered loads until a
                                // refresh succeeds.
                                hasMoreData = false;
                            }
                            // Advances even after an empty page, but hasMoreData is false by then,
                            // so no further scroll-triggered load uses it.
                            mPage++;
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    } else {
                        Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }

    @Override
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);
    }

    /**
     * Sets the tag the order key is stored under, so it has to be called before onCreateView or
     * changeOrder.
     */
    public void setItemCat(String itemCat) {
        mItemCat = itemCat;
        mFragmentTag = PDDNewDetailFragment.class.getSimpleName() + mItemCat;
    }
}
