/*
 * Shows a personalised product feed in a RecyclerView, with pull-down refresh and load-more by
 * pull-up or by scrolling near the end. The first time the fragment becomes visible, it triggers
 * autoRefresh, which leads to onRefresh and then downRefreshFunc. downRefreshFunc picks one of two
 * cloud functions: getTbYouLike, keyed by the OAID, or getAiRecommens when the OAID fails its
 * checks. isRank records that choice so that upRefreshFunc keeps paging the same source. Every
 * reply is parsed as JSON and kept only when code is 1, and its data array is grouped two items
 * per HomeItem row. All requests share data, page, isLoading and hasMoreData.
 */
package com.daltatro.xiami.view.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.YmjApplication;
import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeYouLikeFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private String utdid;
    private CanRefreshLayout canRefreshLayout;
    private boolean isLoading = false; // 是否正在加载中
    private boolean hasMoreData = true; // 是否还有更多数据
    private List<HomeItem> data = new ArrayList<HomeItem>();
    private HomeNewAdapter mHomeNewAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Category index handed to HomeNewAdapter and built into mFragmentTag by setItemCat.
     */
    private int mItemCat = 0;
    /**
     * Next page number that load-more will request; a successful refresh sets it to 2 because
     * refresh always fetches page 1.
     */
    private int page = 0;
    /**
     * True when the last refresh fell back to getAiRecommens, so upRefreshFunc pages that same
     * source instead of getTbYouLike.
     */
    private boolean isRank = false;
    /**
     * Bound to the main looper, so adapter notifications posted through it run on the UI thread
     * even when they are queued from a cloud callback.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    RecyclerView.RecycledViewPool mPool;
    /**
     * Ensures that only the first time the fragment becomes visible starts an automatic refresh;
     * later visibility changes leave the list as it is.
     */
    private boolean isInit = false;
    /**
     * Cell type passed to every HomeItem built here, so every row uses the same two-item layout.
     */
    private int cellType = 6;
    /**
     * Scroll-to-top button, hidden until the list has scrolled past its first rows.
     */
    ImageView upfab;

    // Retries on the next loop until the RecyclerView is no longer computing its layout.
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {
        handler.post(new Runnable() {
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    // The retry is queued as a new post rather than run in place, so the check
                    // happens again after the current layout pass instead of spinning inside it.
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }


    /**
     * autoRefresh sends the layout into its refreshing state, which calls onRefresh, so the first
     * load goes through the same isLoading guard as a manual pull.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible) {
            if (!isInit) {
                isInit = true;
                canRefreshLayout.autoRefresh();
            }
        }
    }

    /**
     * Replaces the list with page 1 of the recommendations, or hands off to downRefreshFunc3 when
     * the device id cannot be used. Whatever the outcome, the callback ends the refresh animation
     * and clears isLoading, which onRefresh set.
     */
    protected void downRefreshFunc() {
        String DEVICE_ID = YmjApplication.getOaid();
        // An OAID is rejected when it is null, five characters or shorter, or contains a run of
        // zeros, such as one made up only of zero groups. In that case the fallback source is used
        // and isRank is set, so that load-more follows it.
        if (DEVICE_ID == null || DEVICE_ID.length() <= 5 || DEVICE_ID.contains("0000-0000-") || DEVICE_ID.contains("00000000")) {
            //直接用rank代替
            isRank = true;
            downRefreshFunc3();
            return;
        } else {
            isRank = false;
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("sys", "android");
        parameters.put("device_value", DEVICE_ID);
        parameters.put("page_size", "20");
        parameters.put("page_no", "1");
        // The callback runs after the cloud call completes. A failed call, a null reply or the
        // literal "error" skips parsing, so the current list is left as it was.
        LCCloud.<String>callFunctionInBackground("getTbYouLike", parameters).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String response, LCException e) {
                if (e == null && response != null && !response.equals("error")) {
                    try {
                        JSONObject mJSONObject = JSON.parseObject(response);
                        // A reply whose code is not 1 changes nothing: page and hasMoreData keep
                        // their values and the old rows stay.
                        if (mJSONObject.getIntValue("code") == 1) {
                            page = 2;
                            hasMoreData = true;
                            JSONArray jsonArray = mJSONObject.getJSONArray("data");
                            // The list is cleared only when the new page has items, so an empty
                            // first page keeps the rows already shown.
                            if (jsonArray.size() > 0) {
                                // The adapter is told right away that the list was emptied, so it
                                // does not keep positions beyond the cleared list while the rows
                                // are rebuilt.
                                data.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                // items are paired two per row
                                for (int i = 0; i < jsonArray.size(); i = i + 2) {
                                    // An odd trailing item is dropped: with 5 items, i=0 pairs 0
                                    // and 1, i=2 pairs 2 and 3, and at i=4 the check 5<5 fails. A
                                    // full page of 20 items gives 10 rows.
                                    if (i + 1 < jsonArray.size()) {
                                        LCObject tmp = Tools.getInstance().convertJsonToLCObject(jsonArray.getJSONObject(i));
                                        LCObject tmp2 = Tools.getInstance().convertJsonToLCObject(jsonArray.getJSONObject(i + 1));
                                        HomeItem item = new HomeItem(cellType, tmp, tmp2);
                                        data.add(item);
                                    }
                                }
                                // The final notify is posted and retried until layout is idle,
                                // because this callback may arrive while the RecyclerView is
                                // computing its layout.
                                HomeYouLikeFragment.this.postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                            }
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));

    }

    /**
     * Fallback refresh, used when the OAID is unusable. It requests page 1 from getAiRecommens,
     * keyed by the device value and pid stored in Tools rather than by the OAID. Replies are
     * handled exactly as in downRefreshFunc, except that the final notify is made directly instead
     * of being posted.
     */
    protected void downRefreshFunc3() {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("pid", Tools.getInstance().default_pid);
        parameters.put("device_type", "UTDID");
        parameters.put("device_value", Tools.getInstance().imei);
        parameters.put("page_size", "20");
        parameters.put("page_no", "1");
        parameters.put("material_id", "28026");
        LCCloud.<String>callFunctionInBackground("getAiRecommens", parameters).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

            @Override
            public void done(String response, LCException e) {
                if (e == null && response != null && !response.equals("error")) {
                    try {

                        JSONObject mJSONObject = JSON.parseObject(response);
                        if (mJSONObject.getIntValue("code") == 1) {
                            page = 2;
                            hasMoreData = true;
                            JSONArray jsonArray = mJSONObject.getJSONArray("data");
                            if (jsonArray.size() > 0) {
                                data.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                for (int i = 0; i < jsonArray.size(); i = i + 2) {
                                    if (i + 1 < jsonArray.size()) {
                                        LCObject tmp = Tools.getInstance().convertJsonToLCObject(jsonArray.getJSONObject(i));
                                        LCObject tmp2 = Tools.getInstance().convertJsonToLCObject(jsonArray.getJSONObject(i + 1));
                                        HomeItem item = new HomeItem(cellType, tmp, tmp2);
                                        data.add(item);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }

        }));

    }


    /**
     * Appends the next page from whichever source the last refresh chose. Each successful reply
     * advances page, and the callback always ends the load-more animation and clears isLoading,
     * which onLoadMore set.
     */
    protected void upRefreshFunc() {
        // The OAID is not checked again here; it is sent as is because isRank is false only after
        // downRefreshFunc has accepted it.
        if (!isRank) {

            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("sys", "android");
            parameters.put("device_value", YmjApplication.getOaid());
            parameters.put("page_size", "20");
            parameters.put("page_no", String.valueOf(page));
            LCCloud.<String>callFunctionInBackground("getTbYouLike", parameters).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String response, LCException e) {
                    if (e == null && response != null && !response.equals("error")) {
                        try {

                            JSONObject mJSONObject = JSON.parseObject(response);
                            if (mJSONObject.getIntValue("code") == 1) {
                                // page is advanced before the array is checked, so an empty reply
                                // still moves it forward, for example from 3 to 4.
                                page++;
                                JSONArray jsonArray = mJSONObject.getJSONArray("data");
                                if (jsonArray.size() > 0) {
                                    for (int i = 0; i < jsonArray.size(); i = i + 2) {
                                        if (i + 1 < jsonArray.size()) {
                                            LCObject tmp = Tools.getInstance().convertJsonToLCObject(jsonArray.getJSONObject(i));
                                            LCObject tmp2 = Tools.getInstance().convertJsonToLCObject(jsonArray.getJSONObject(i + 1));
                                            HomeItem item = new HomeItem(cellType, tmp, tmp2);
                                            data.add(item);
                                        }
                                    }
                                    mRecyclerView.getAdapter().notifyDataSetChanged();
                                } else {
                                    // An empty page ends paging: once hasMoreData is false, both
                                    // onLoadMore and the scroll listener stop making requests
                                    // until a refresh sets it back to true.
                                    hasMoreData = false;
                                }
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        // A failed call, a null reply or "error" also ends paging; a parsed reply
                        // whose code is not 1 leaves hasMoreData unchanged.
                        hasMoreData = false;
                    }
                    canRefreshLayout.loadMoreComplete();
                    isLoading = false;
                }

            }));
        } else {
            upRefreshFunc3();
        }

    }

    /**
     * Load-more for the fallback source. It sends the current page to getAiRecommens with the same
     * fixed parameters as downRefreshFunc3, and has the same rules as upRefreshFunc for advancing
     * page and ending paging.
     */
    protected void upRefreshFunc3() {

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("pid", Tools.getInstance().default_pid);
        parameters.put("device_type", "UTDID");
        parameters.put("device_value", Tools.getInstance().imei);
        parameters.put("page_size", "20");
        parameters.put("page_no", String.valueOf(page));
        parameters.put("material_id", "28026");
        LCCloud.<String>callFunctionInBackground("getAiRecommens", parameters).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

            @Override
            public void done(String response, LCException e) {
                if (e == null && response != null && !response.equals("error")) {
                    try {

                        JSONObject mJSONObject = JSON.parseObject(response);
                        if (mJSONObject.getIntValue("code") == 1) {
                            page++;
                            JSONArray jsonArray = mJSONObject.getJSONArray("data");
                            if (jsonArray.size() > 0) {
                                for (int i = 0; i < jsonArray.size(); i = i + 2) {
                                    if (i + 1 < jsonArray.size()) {
                                        LCObject tmp = Tools.getInstance().convertJsonToLCObject(jsonArray.getJSONObject(i));
                                        LCObject tmp2 = Tools.getInstance().convertJsonToLCObject(jsonArray.getJSONObject(i + 1));
                                        HomeItem item = new HomeItem(cellType, tmp, tmp2);
                                        data.add(item);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                hasMoreData = false;
                            }
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    hasMoreData = false;
                }
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }

        }));

    }


    /**
     * Builds the listener that shows or hides the scroll-to-top button and starts load-more near
     * the end of the list.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                // The button appears only once a position past 8 is visible, that is, from the
                // tenth row on.
                if (lastPosition <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }
                // Load-more starts seven rows before the end: with 10 rows, it fires once the last
                // visible position reaches 3. The check data.size() > 2 stops it from firing on a
                // list that is empty or barely filled.
                boolean isBottom = lastPosition >= mHomeNewAdapter.getItemCount() - 7;
                if (!isLoading && isBottom && hasMoreData && data.size() > 2) {
                    // onLoadMore sets isLoading before the request, so further scroll events do
                    // not start another request. The done callbacks clear it.
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reused when it already exists, so the views, the adapter and the scroll
        // listener are built only once even if the fragment's view is requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_normal, container, false);
            utdid = InitUtil.getUTDID(getActivity());
            ((ViewGroup) rootView.findViewById(com.daltatro.xiami.R.id.sort_bar)).setVisibility(View.GONE);
            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(com.daltatro.xiami.R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);

            mRecyclerView = (RecyclerView) rootView.findViewById(com.daltatro.xiami.R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            upfab = (ImageView) rootView.findViewById(com.daltatro.xiami.R.id.fab);
            upfab.setVisibility(View.GONE);
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRecyclerView.scrollToPosition(0);
                }
            });
            // The layout manager recycles its children when it is detached, and the recycled view
            // pool is shared only when one has been assigned to mPool.
            final LinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
            layoutManager.setRecycleChildrenOnDetach(true);
            mRecyclerView.setLayoutManager(layoutManager);
            if (mPool != null) {
                mRecyclerView.setRecycledViewPool(mPool);
            }
            // The adapter gets the same data list that the cloud callbacks fill, so the callbacks
            // only need to call notifyDataSetChanged after changing it.
            mHomeNewAdapter = new HomeNewAdapter(getActivity(), this, mItemCat, data);

            mRecyclerView.setAdapter(mHomeNewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
        }
        return rootView;
    }

    /**
     * Builds the tag from the class name and category, for example category 3 gives
     * HomeYouLikeFragment_3.
     */
    public void setItemCat(int itemCat) {
        this.mItemCat = itemCat;
        mFragmentTag = HomeYouLikeFragment.class.getSimpleName() + "_" + mItemCat;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    /**
     * Called both by the refresh layout on a pull-up and by the scroll listener; when it returns
     * early, it still ends the layout's load-more animation.
     */
    @Override
    public void onLoadMore() {
        // isLoading and hasMoreData are checked here for both the scroll listener and pull-up.
        if (isLoading || !hasMoreData) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The request is posted to the refresh layout, so it starts on the UI thread after the
        // current event has been handled; isLoading is already set by then, which blocks a second
        // request.
        canRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        });
    }

    /**
     * Pull-down entry point, also reached through autoRefresh.
     */
    @Override
    public void onRefresh() {
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            });

        } else {
            // A refresh requested while another request is running is dropped, and only its
            // animation is ended.
            canRefreshLayout.refreshComplete();
        }
    }


}
