/*
 * Shows one category's products as a paged, pull-to-refresh list, two products per row, loaded
 * from the LeanCloud cloud function "dtk_getGoodsList2". The first time the fragment becomes
 * visible, autoRefresh runs. onRefresh and onLoadMore check isLoading, then post downRefreshFunc
 * or upRefreshFunc. Their callbacks fill the data list, which the adapter shares, and notify it
 * through postAndNotifyAdapter on the main looper. A refresh that arrives mid-request is replayed
 * afterwards through refreshPending. The sort buttons keep their key in Tools orderData under
 * mFragmentTag, so setItemCat should run before onCreateView to give the right tag and cid.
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
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 主页
 * fragment 一级分类
 */
public class HomeNormalFragment2 extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    /**
     * Sort value sent as "sort" with every request; onCreateView restores it from Tools orderData
     * for this fragment's tag, defaulting to "0".
     */
    public String mOrderKey;
    /**
     * Shared view pool; it is only attached if assigned before onCreateView builds the
     * RecyclerView.
     */
    public RecyclerView.RecycledViewPool mPool;
    private HomeNewAdapter mHomeNewAdapter;
    /**
     * Set before a request is posted and cleared at the end of its callback, so a refresh and a
     * load-more never run at the same time.
     */
    private boolean isLoading = false;
    /**
     * Reset by each pull-down refresh; cleared when a load-more page returns fewer than two
     * entries.
     */
    private boolean hasMoreData = true;
    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * The adapter holds this same list, so rows added here appear after the next notify. Index 0
     * is a HomeItem of type 3; product rows follow.
     */
    private List<HomeItem> data = new ArrayList<HomeItem>();
    /**
     * Sent as "cid"; assigned through setItemCat.
     */
    private int mItemCat = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isInit = false; // 是否初始化过
    /**
     * Set when onRefresh arrives while a request runs; the finishing callback clears it and calls
     * onRefresh again.
     */
    private boolean refreshPending = false;

    /**
     * Type given to every HomeItem that holds a pair of products.
     */
    private int cellType = 6;

    ImageView upfab;

    private TextView moren, youhui, jiage, xiaoliang;


    /**
     * Next page for load-more: a pull-down resets it to 1, and each successful response adds one,
     * so after the first page it is 2.
     */
    private int pageId = 1;

    /**
     * Walks the view tree depth-first, detaching background drawable callbacks, then empties each
     * ViewGroup after its children are visited; AdapterViews are skipped because they do not
     * support removeAllViews.
     */
    private void unbindDrawables(View view) {
        if (view == null) return;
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
     * Stores the key before refreshing so a recreated view restores it; if the RecyclerView is
     * mid-layout, no refresh starts here and the key is used by the next request.
     */
    public void changeOrder(String orderKey) {
        mOrderKey = orderKey;
        Tools.getInstance().orderData.put(mFragmentTag + "_order", mOrderKey);
        if (!mRecyclerView.isComputingLayout()) {
            canRefreshLayout.autoRefresh();
        }
    }

    /**
     * Reloads from page 1, replacing all rows; always requests page "1", not pageId.
     */
    protected void downRefreshFunc() {
        pageId = 1;
        hasMoreData = true;
        Map<String, Object> map = new HashMap<>();
        map.put("pageSize", String.valueOf(20));
        map.put("pageId", String.valueOf("1"));
        map.put("sort", mOrderKey);
        map.put("cid", String.valueOf(mItemCat));

        isLoading = true;
        // Callback order: clear the list, queue a notify, re-add the header, add rows, queue a
        // second notify, close the refresh header, release isLoading.
        LCCloud.<String>callFunctionInBackground("dtk_getGoodsList2", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String jsons, LCException e) {
                // 将请求结果写入 data 中, 并通知 Adapter 更新界面
                data.clear();
                // Posted, not run directly, so the adapter is told the list changed before it can
                // lay out stale positions.
                postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                // The header is re-added whether or not the request succeeds, so the list is never
                // empty after a refresh.
                HomeItem recommentItem = new HomeItem(3);
                data.add(recommentItem);
                // A reply of "error" counts as a failure, like an exception or a null reply.
                if (e == null && jsons != null && !jsons.equals("error")) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(jsons);
                        int code = jsonObject.getIntValue("code");
                        if (code == 0) {
                            jsonObject = jsonObject.getJSONObject("data");

                            pageId++;
                            // 分页获取的数据存入data
                            JSONArray its = jsonObject.getJSONArray("list");
                            // Entries are paired as (i, i+1) into one row; with an odd count, the
                            // last entry is dropped. For example, 5 entries give rows (0,1) and
                            // (2,3), and entry 4 is not shown.
                            for (int i = 0; i < its.size(); i = i + 2) {
                                if ((i + 1) < its.size()) {
                                    HomeItem item = new HomeItem(cellType, Tools.getInstance().convertDtkJsonToLCObject(its.getJSONObject(i)), Tools.getInstance().convertDtkJsonToLCObject(its.getJSONObject(i + 1)));
                                    data.add(item);
                                }
                            }
                        } else {
                            Tools.getInstance().ShowToast(getContext(), "错误，请重试 或 联系客服");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Tools.getInstance().ShowToast(getContext(), "错误，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowToast(getContext(), "网络错误，请重试 或 联系客服");
                }

                postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                // 通知下拉刷新执行完毕
                canRefreshLayout.refreshComplete();
                isLoading = false;
                // Replayed only after isLoading is cleared, so onRefresh does not just defer
                // again.
                if (refreshPending) {
                    refreshPending = false;
                    onRefresh();
                }
            }
        }));


    }

    /**
     * The scroll-to-top button shows once the last visible position passes 8. Load-more starts
     * when the last visible position is within 7 of the end. For example, header plus 10 rows
     * gives 11 items, so loading starts at position 4.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean isBottom = layoutManager.findLastVisibleItemPosition() >= mHomeNewAdapter.getItemCount() - 7;
                int lastPostion = layoutManager.findLastVisibleItemPosition();
                if (lastPostion <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }
                if (!isLoading && isBottom) {
                    // A size of 1 means only the header is present, as after a failed refresh, so
                    // nothing is paged.
                    if (!hasMoreData || data.size() <= 1) {
                        return;
                    } else {
                        // onLoadMore sets isLoading before posting so that further scroll events
                        // cannot queue duplicate page requests.
                        onLoadMore();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view tree is built once and reused, so listeners, adapter and scroll listener are
        // attached only on the first call.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_normal, container, false);

            moren = rootView.findViewById(R.id.moren);
            // Red marks the active sort button; the others are set to black.
            moren.setTextColor(0xffff0000); //设置文字颜色
            moren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moren.setTextColor(0xffff0000);
                    jiage.setTextColor(0xff000000);
                    xiaoliang.setTextColor(0xff000000);
                    youhui.setTextColor(0xff000000);
                    changeOrder("0");
                }
            });


            youhui = rootView.findViewById(R.id.youhui);
            // This button is hidden, though its listener is still set.
            youhui.setVisibility(View.GONE);
            youhui.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moren.setTextColor(0xff000000);
                    jiage.setTextColor(0xff000000);
                    xiaoliang.setTextColor(0xff000000);
                    youhui.setTextColor(0xffff0000);
                    changeOrder("2");
                }
            });


            jiage = rootView.findViewById(R.id.jiage);
            jiage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moren.setTextColor(0xff000000);
                    jiage.setTextColor(0xffff0000);
                    youhui.setTextColor(0xff000000);
                    xiaoliang.setTextColor(0xff000000);
                    changeOrder("6");
                }
            });

            xiaoliang = rootView.findViewById(R.id.xiaoliang);
            xiaoliang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    moren.setTextColor(0xff000000);
                    jiage.setTextColor(0xff000000);
                    youhui.setTextColor(0xff000000);
                    xiaoliang.setTextColor(0xffff0000);
                    changeOrder("2");
                }
            });


            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);

            mRecyclerView.setHasFixedSize(true);

            upfab = rootView.findViewById(R.id.fab);

            upfab.setVisibility(View.GONE);

            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRecyclerView.scrollToPosition(0);
                }
            });

            // The header is added only when the list is empty, so a recreated view keeps the rows
            // already loaded.
            if (data.size() < 1) {
                HomeItem recommentItem = new HomeItem(3);
                data.add(recommentItem);
            }

            mOrderKey = "0";

            // The stored key survives this fragment's view being rebuilt; a missing entry is
            // seeded with "0".
            String order = Tools.getInstance().orderData.get(mFragmentTag + "_order");
            if (order == null) {
                Tools.getInstance().orderData.put(mFragmentTag + "_order", "0");
                order = "0";
            }
            mOrderKey = order;

            // All buttons are reset, then the one matching the key is highlighted; key "2"
            // highlights xiaoliang.
            moren.setTextColor(0xff000000);
            youhui.setTextColor(0xff000000);
            jiage.setTextColor(0xff000000);
            xiaoliang.setTextColor(0xff000000);

            if (mOrderKey.equals("0")) {
                moren.setTextColor(0xffff0000);
            } else if (mOrderKey.equals("6")) {
                jiage.setTextColor(0xffff0000);
            } else if (mOrderKey.equals("2")) {
                xiaoliang.setTextColor(0xffff0000);
            }


            LinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
            layoutManager.setRecycleChildrenOnDetach(true); // 项目移出屏幕外时，自动释放

            mRecyclerView.setLayoutManager(layoutManager);
            // Set after the layout manager and before the adapter.
            if (null != mPool) {
                mRecyclerView.setRecycledViewPool(mPool);
            }
            // When a holder is recycled, pending Glide loads on the left and right cell images are
            // cancelled.
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    // 如果activity被销毁，则不做任何操作
                    if (!FixMemLeak.ActivityNoDestory(getActivity())) {
                        return;
                    }
                    View mView = holder.itemView;
                    // 清除左右图片
                    ViewGroup mViewLeft = mView.findViewById(R.id.left_cell);
                    if (mViewLeft != null) {
                        ImageView i = mViewLeft.findViewById(R.id.itemImage);
                        if (i != null) {
                            Glide.with(HomeNormalFragment2.this).clear(i);
                        }
                    }

                    ViewGroup mViewRight = mView.findViewById(R.id.right_cell);
                    if (mViewRight != null) {
                        ImageView i = mViewRight.findViewById(R.id.itemImage);
                        if (i != null) {
                            Glide.with(HomeNormalFragment2.this).clear(i);
                        }
                    }
                }
            });

            // Receives the data list itself, not a copy, so the callbacks' changes reach it.
            mHomeNewAdapter = new HomeNewAdapter(getActivity(),this,mItemCat, data);
            mRecyclerView.setAdapter(mHomeNewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));

        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued notify runnables so none run after the fragment is destroyed.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Releases drawables and empties the cached rootView tree.
        unbindDrawables(rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Only the first time the fragment becomes visible triggers a load; later visibility changes
     * keep the existing rows.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible) {
            // 如果还没 加载 过，则进行加载，之后则不再加载
            if (!isInit) {
                isInit = true;
                canRefreshLayout.autoRefresh();
            }

        }
    }

    /**
     * When busy, closes the load-more footer at once; otherwise it claims isLoading and posts
     * upRefreshFunc to the layout's message queue.
     */
    @Override
    public void onLoadMore() {
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        canRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        });
    }

    /**
     * Posts downRefreshFunc to the layout's queue after claiming isLoading.
     */
    @Override
    public void onRefresh() {
        // Overlapping pulls are deferred until the running request's callback clears isLoading.
        if (isLoading) {
            refreshPending = true;
            return;
        }
        isLoading = true;
        canRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                downRefreshFunc();
            }

        });
    }


    /**
     * Re-posts itself while the RecyclerView is computing layout, because notifyDataSetChanged
     * during layout throws IllegalStateException. It waits until the layout pass ends.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {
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
     * Also builds the tag that keys the stored order; for example c = 3 gives
     * "HomeNormalFragment2_3" and the key "HomeNormalFragment2_3_order".
     */
    public void setItemCat(int c) {
        mItemCat = c;
        mFragmentTag = HomeNormalFragment2.class.getSimpleName() + "_" + mItemCat;
    }

    /**
     * Requests page pageId and appends rows to data without clearing it; isLoading was already set
     * by onLoadMore.
     */
    protected void upRefreshFunc() {
        Map<String, Object> map = new HashMap<>();
        map.put("pageSize", String.valueOf(20));
        map.put("pageId", String.valueOf(pageId));
        map.put("sort", mOrderKey);
        map.put("cid", String.valueOf(mItemCat));
        LCCloud.<String>callFunctionInBackground("dtk_getGoodsList2", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String jsons, LCException e) {
                // 将请求结果写入 data 中, 并通知 Adapter 更新界面
                if (e == null && jsons != null && !jsons.equals("error")) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(jsons);
                        int code = jsonObject.getIntValue("code");
                        if (code == 0) {
                            jsonObject = jsonObject.getJSONObject("data");
                            // pageId advances only on a successful response, so a failed request
                            // retries the same page on the next load.
                            pageId++;
                            // 分页获取的数据存入data
                            JSONArray its = jsonObject.getJSONArray("list");
                            // A page with zero or one entry ends paging; hasMoreData stays false
                            // until the next pull-down refresh.
                            if (its.size() > 1) {
                                for (int i = 0; i < its.size(); i = i + 2) {
                                    if ((i + 1) < its.size()) {
                                        HomeItem item = new HomeItem(cellType, Tools.getInstance().convertDtkJsonToLCObject(its.getJSONObject(i)), Tools.getInstance().convertDtkJsonToLCObject(its.getJSONObject(i + 1)));

                                        data.add(item);
                                    }
                                }

                                // A notify is queued only when rows were added.
                                postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                            } else {
                                hasMoreData = false;
                                Tools.getInstance().ShowToast(getActivity(), "没有更多的优惠商品了");
                            }
                        } else {
                            Tools.getInstance().ShowToast(getContext(), "错误，请重试 或 联系客服");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Tools.getInstance().ShowToast(getContext(), "错误，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowToast(getContext(), "网络错误，请重试 或 联系客服");
                }
                // 通知上拉加载执行完毕
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
                if (refreshPending) {
                    refreshPending = false;
                    onRefresh();
                }
            }
        }));

    }
}
