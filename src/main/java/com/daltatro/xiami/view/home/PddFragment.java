/*
 * Shows goods from the LeanCloud cloud function "pdd_api" in a one-column staggered list, with
 * pull-to-refresh and paging in steps of 20. A pull-to-refresh or changeOrder call leads to
 * downRefreshFunc, which reloads from offset 0. Scrolling near the end, or the layout's load-more,
 * leads to upRefreshFunc, which appends the next page. Both write into the shared data list that
 * the adapter reads and share the isLoading, hasMoreData and mPage state. The sort key is kept in
 * Tools' orderData under a key built from mFragmentTag, so the chosen order survives when the view
 * is recreated.
 */
package com.daltatro.xiami.view.home;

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
import com.daltatro.xiami.view.pdd.PDDRecyclerViewAdapter;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PddFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private View mView;
    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Category set by setItemCat; it forms part of mFragmentTag and of the stored order key.
     */
    private String mItemCat;
    /**
     * Sort key sent as order_by on every request; it starts as "0" unless a saved key exists.
     */
    public String mOrderKey;
    RecyclerView.RecycledViewPool mPool;
    private PDDRecyclerViewAdapter recyclerViewAdapter;
    private ImageView upfab;

    /**
     * Guards against overlapping requests. onRefresh and onLoadMore set it before requesting, and
     * both request callbacks clear it on every outcome.
     */
    private boolean isLoading = false;

    /**
     * Becomes false when a load-more returns an empty array, and true again after a successful
     * refresh.
     */
    private boolean hasMoreData = true;

    /**
     * The adapter gets this same list instance, so appends and clears show up once the adapter is
     * notified.
     */
    private List<JSONObject> data = new ArrayList<>();

    /**
     * Counts pages of 20 already loaded; a refresh resets it to 1, so the first load-more asks for
     * offset 20.
     */
    private int mPage = 1;

    /**
     * Main-looper handler for adapter notifications; onDestroy clears its pending posts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Saves the new order under this fragment's key before refreshing, so a recreated view
     * restores it.
     */
    public void changeOrder(String order) {
        mOrderKey = order;
        Tools.getInstance().orderData.put(mFragmentTag + "_order", mOrderKey);
        // Only starts the layout's refresh; the request with the new order_by happens through the
        // refresh path.
        canRefreshLayout.autoRefresh();
    }

    /**
     * Reposts itself on every pass until the RecyclerView is not computing layout, with no retry
     * limit.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            public void run() {
                /*
                 * The recyclerview might be in 'locked' state and in that case notifyDataSetChanged() would
                 * crash.  We have to wait until the recyclerview is done with whatever it is doing
                 */
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    /*
                     * Sadly we have to post() again to try again..
                     */
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    protected void upRefreshFunc() {
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "RECOMMEND_GOODS_QUERY2");
        params.put("channel_type", "1");
        // The offset is mPage times 20: right after a refresh it is 20 (items 20–39), and after
        // one more page it is 40.
        params.put("offset", String.valueOf(mPage * 20));
        params.put("limit", String.valueOf(20));
        params.put("order_by", mOrderKey);
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String json, LCException e) {
                if (e == null) {
                    // The literal reply "error" is treated like a network failure and only shows a
                    // toast.
                    if (json != null && !json.equals("error")) {
                        try {
                            JSONArray itemArray = JSON.parseArray(json);
                            // An empty array means paging has ended, which stops further load-more
                            // attempts.
                            if (itemArray.size() > 0) {
                                for (int i = 0; i < itemArray.size(); i++) {
                                    JSONObject object = itemArray.getJSONObject(i);
                                    data.add(object);
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            } else {
                                hasMoreData = false;
                            }
                            // mPage advances even when the page was empty, but hasMoreData is
                            // false by then, so no more pages are requested.
                            mPage++;
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    } else {
                        Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on success and on every failure branch, so the footer always stops and
                // isLoading is always released.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }

        }));

    }


    /**
     * Skips while a request runs or paging has ended, and sets isLoading itself.
     */
    public void onLoadMore() {
        // Calling loadMoreComplete here ends the footer indicator that the layout may have shown,
        // even though no request is made.
        if (isLoading || !hasMoreData) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The request starts 50 ms later, but isLoading is already true, so repeated scroll events
        // cannot queue a second page.
        canRefreshLayout.postDelayed(new Runnable() {
            public void run() {
                upRefreshFunc();
            }
        }, 50);
    }


    /**
     * isLoading is shared with load-more, so a pull during a page load is dropped and only its
     * animation ends.
     */
    public void onRefresh() {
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

    protected void downRefreshFunc() {
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "RECOMMEND_GOODS_QUERY2");
        params.put("channel_type", "1");
        params.put("offset", "0");
        params.put("limit", String.valueOf(20));
        params.put("order_by", mOrderKey);
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            public void done(String json, LCException e) {
                if (e == null) {
                    // An empty array leaves the current list in place, yet still resets paging, so
                    // load-more becomes possible again.
                    if (json != null && !json.equals("error")) {
                        try {
                            JSONArray arr = JSON.parseArray(json);
                            //获取整个数组
                            if (arr.size() > 0) {
                                // Clearing happens only when new rows arrived, so a failed or
                                // empty reply never blanks the list.
                                data.clear();
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                                for (int j = 0; j < arr.size(); j++) {
                                    JSONObject jsonObject = arr.getJSONObject(j);
                                    data.add(jsonObject);
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            }
                            // Paging restarts after any parsed reply, including an empty one.
                            mPage = 1;
                            hasMoreData = true;
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    } else {
                        Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }


    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    /**
     * Builds the tag from the class name plus the category, so each category keeps its own saved
     * order.
     */
    public void setItemCat(String itemCat) {
        mItemCat = itemCat;
        mFragmentTag = PddFragment.class.getSimpleName() + mItemCat;
    }


    /**
     * mFragmentTag must already be set when this runs, since the saved order is read under
     * mFragmentTag + "_order".
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mOrderKey = "0";
        mView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
        canRefreshLayout = mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {

            @Override
            public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
                if (FixMemLeak.ActivityNoDestory(getActivity())) {
                    View itemView = viewHolder.itemView;
                    ViewGroup leftCell = itemView.findViewById(R.id.left_cell);
                    if (leftCell != null) {
                        ImageView itemImage = leftCell.findViewById(R.id.itemImage);
                        if (itemImage != null) {
                            Glide.with(PddFragment.this).clear(itemImage);
                        }
                    }
                    ViewGroup rightCell = itemView.findViewById(R.id.right_cell);
                    if (rightCell != null) {
                        ImageView itemImage = rightCell.findViewById(R.id.itemImage);
                        if (itemImage != null) {
                            Glide.with(PddFragment.this).clear(itemImage);
                        }
                    }
                }
            }
        });
        upfab = mView.findViewById(R.id.fab);
        //设置浮动按钮的点击事件监听
        upfab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Jumps without animation to the first row.
                mRecyclerView.scrollToPosition(0);
            }
        });
        mOrderKey = "0";
        // On the first visit nothing is stored, so "0" is recorded; later visits restore the order
        // chosen by changeOrder.
        String saveKey = Tools.getInstance().orderData.get(mFragmentTag + "_order");
        if (saveKey == null) {
            Tools.getInstance().orderData.put(mFragmentTag + "_order", "0");
        } else {
            mOrderKey = saveKey;
        }
        return mView;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Span count 1 gives a single vertical column, so the last-visible-positions array has
        // exactly one entry.
        final StaggeredGridLayoutManager mStaggeredGridLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mStaggeredGridLayoutManager);
        recyclerViewAdapter = new PDDRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(mStaggeredGridLayoutManager));
        // A list kept from an earlier view is shown again without a new request; only an empty
        // list triggers the first refresh.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }

    }


    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] positions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastPos = positions[0];
                // The scroll-to-top button stays hidden while the last visible row is one of the
                // first nine (positions 0–8).
                if (lastPos <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }

                // The bottom counts as reached within seven rows of the end: with 40 items,
                // lastPos 33 or more qualifies.
                boolean isBottom = lastPos >= recyclerViewAdapter.getItemCount() - 7;

                // Requiring a non-empty list stops load-more from firing before the first refresh
                // has filled the data.
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Removes pending adapter-notify posts, including any that are repeating, so none run
            // after destroy.
            handler.removeCallbacksAndMessages(null);
        }
        unbindDrawables(mView);
    }

    /**
     * Walks the view tree depth-first, detaching background drawable callbacks and then removing
     * each group's children.
     */
    protected void unbindDrawables(View view) {
        if (view == null) return;
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView is skipped because its removeAllViews throws UnsupportedOperationException;
        // RecyclerView is not an AdapterView, so it is walked.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
}
