/*
 * Shows a home feed: a RecyclerView with six fixed header rows followed by product rows.
 * Pull-to-refresh calls downRefreshFunc2, which replaces the list with the newest 20 hdk_wire_info
 * records. Load-more comes from the refresh layout or the near-bottom scroll listener and calls
 * upRefreshFunc2, which appends older records using the last row's createdAt as a cursor. All
 * requests share isLoading so only one runs at a time, and each callback clears it and stops its
 * spinner. The first visible moment triggers a refresh, and later a global needRefreshHomeNew flag
 * asks for one. The cloud-function variants page by number and put two products in each row.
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
import cn.leancloud.LCQuery;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.YmjApplication;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeNewFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {


    private HomeNewAdapter mHomeNewAdapter;
    private CanRefreshLayout canRefreshLayout;
    /**
     * True from the moment a refresh or load-more starts until its callback runs. onRefresh,
     * onLoadMore, the scroll listener and refresh() all check it so that requests never overlap.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more returns no rows or a cloud call fails. Only a successful
     * downRefreshFunc2 sets it back to true, so load-more is refused until then.
     */
    private boolean hasMoreData = true;
    private List<HomeItem> data = new ArrayList<>();
    /**
     * Row type given to every product row appended after the header rows.
     */
    private int cellType = 37;

    private boolean isInit = false;
    private boolean isViewVisible = false;
    /**
     * Set when downRefreshFunc falls back to getAiRecommens; upRefreshFunc reads it so that paging
     * continues with the same cloud function.
     */
    private boolean isRank = false;

    /**
     * Set by HomeNewFragmentAdapter before the view is built, so onCreateView can attach the
     * shared pool.
     */
    RecyclerView.RecycledViewPool mPool;
    private int min_id = 1;

    private ImageView upfab;
    private RecyclerView mRecyclerView;
    /**
     * Next page number for the cloud-function feeds. A first-page load sets it to 2, and each
     * successful load-more sends it as page_no and then increments it.
     */
    private int page = 0;
    private String utdid; //设备id


    /**
     * Loads page 1 of getTbYouLike for this device and rebuilds the list from it.
     */
    protected void downRefreshFunc() {
        // Without a usable device id, fall back to the recommendation feed
        if (YmjApplication.getOaid() == null || YmjApplication.getOaid().length() <= 5 || YmjApplication.getOaid().contains("0000-0000-") || YmjApplication.getOaid().contains("00000000")) {
            isRank = true;
            downRefreshFunc3();
            return;
        }
        // Remembered so later load-more calls keep using getTbYouLike.
        isRank = false;

        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("sys", "android");
        mapParams.put("device_value", YmjApplication.getOaid());
        mapParams.put("page_size", "20");
        mapParams.put("page_no", "1");
        LCCloud.<String>callFunctionInBackground("getTbYouLike", mapParams).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                // A failed call, a null result or the literal "error" leaves the list untouched;
                // the spinner and isLoading are still reset below.
                if (e == null && result != null && !result.equals("error")) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        if (jsonObject.getIntValue("code") == 1) {
                            // Page 1 was just fetched, so the next load-more asks for page 2.
                            page = 2;
                            JSONArray array = jsonObject.getJSONArray("data");
                            // An empty page keeps the rows already shown instead of cutting the
                            // list back to headers only.
                            if (array.size() > 0) {
                                data.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();

                                // Header rows are re-added in the same order onCreateView seeds
                                // them, so product rows start at index 6.
                                HomeItem homeItemBanner = new HomeItem(1);
                                data.add(homeItemBanner);

                                HomeItem homeItemServer = new HomeItem(24);
                                data.add(homeItemServer);

                                HomeItem itemHomeItemLine = new HomeItem(2);
                                data.add(itemHomeItemLine);

                                HomeItem homeItemSales = new HomeItem(35);
                                data.add(homeItemSales);

                                HomeItem itemNotice = new HomeItem(29);
                                data.add(itemNotice);

                                HomeItem itemTitle = new HomeItem(10);
                                data.add(itemTitle);

                                // Items are taken in pairs, one row per pair, and with an odd
                                // count the last item is dropped. For example, 5 items give rows
                                // (0,1) and (2,3), and item 4 is skipped because 5 is not below 5.
                                for (int i = 0; i < array.size(); i+=2) {
                                    int nexti = i+1;
                                    if (nexti < array.size()){
                                        LCObject ar = Tools.getInstance().convertJsonToLCObject(array.getJSONObject(i));
                                        LCObject ar2 = Tools.getInstance().convertJsonToLCObject(array.getJSONObject(nexti));
                                        HomeItem homeItemNew = new HomeItem(cellType, ar, ar2);
                                        data.add(homeItemNew);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
                // Runs after both the success and the failure branches, ending the refresh and
                // letting new requests start.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));

    }

    /**
     * Replaces the list with the 20 newest hdk_wire_info records, one per row; this is what
     * pull-to-refresh runs.
     */
    protected void downRefreshFunc2() {
        LCQuery<LCObject> query = new LCQuery<>("hdk_wire_info");
        query.orderByDescending("createdAt");
        query.limit(20);
        // A cached result up to 60000 ms (one minute) old is used without going to the network.
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(60000*1);

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> avObjects, LCException e) {
                // On error the current rows stay; only the spinner and isLoading are reset.
                if (e == null) {
                    // A successful refresh re-enables load-more after an earlier empty page.
                    hasMoreData = true;
                    data.clear();
                    mRecyclerView.getAdapter().notifyDataSetChanged();

                    HomeItem homeItemBanner = new HomeItem(1);
                    data.add(homeItemBanner);

                    HomeItem homeItemServer = new HomeItem(24);
                    data.add(homeItemServer);

                    HomeItem itemHomeItemLine = new HomeItem(2);
                    data.add(itemHomeItemLine);

                    HomeItem homeItemSales = new HomeItem(35);
                    data.add(homeItemSales);

                    HomeItem itemNotice = new HomeItem(29);
                    data.add(itemNotice);

                    HomeItem itemTitle = new HomeItem(10);
                    data.add(itemTitle);

                    for (int i = 0; i < avObjects.size(); i++) {
                        HomeItem homeItemNew = new HomeItem(cellType, avObjects.get(i));
                        data.add(homeItemNew);
                    }
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Same flow as downRefreshFunc but against getAiRecommens, sending the default pid and the
     * stored device value for page 1 with 20 items.
     */
    protected void downRefreshFunc3() {

        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("pid", Tools.getInstance().default_pid);
        mapParams.put("device_type", "UTDID");
        mapParams.put("device_value", Tools.getInstance().imei);
        mapParams.put("page_size", "20");
        mapParams.put("page_no", "1");
        mapParams.put("material_id", "28026");
        LCCloud.<String>callFunctionInBackground("getAiRecommens", mapParams).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null && result != null && !result.equals("error")) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        if (jsonObject.getIntValue("code") == 1) {
                            page = 2;
                            JSONArray array = jsonObject.getJSONArray("data");
                            if (array.size() > 0) {
                                data.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();

                                HomeItem homeItemBanner = new HomeItem(1);
                                data.add(homeItemBanner);

                                HomeItem homeItemServer = new HomeItem(24);
                                data.add(homeItemServer);

                                HomeItem itemHomeItemLine = new HomeItem(2);
                                data.add(itemHomeItemLine);

                                HomeItem homeItemSales = new HomeItem(35);
                                data.add(homeItemSales);

                                HomeItem itemNotice = new HomeItem(29);
                                data.add(itemNotice);

                                HomeItem itemTitle = new HomeItem(10);
                                data.add(itemTitle);

                                for (int i = 0; i < array.size(); i+=2) {
                                    int nexti = i+1;
                                    if (nexti < array.size()){
                                        LCObject ar = Tools.getInstance().convertJsonToLCObject(array.getJSONObject(i));
                                        LCObject ar2 = Tools.getInstance().convertJsonToLCObject(array.getJSONObject(nexti));
                                        HomeItem homeItemNew = new HomeItem(cellType, ar, ar2);
                                        data.add(homeItemNew);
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
     * Builds the scroll listener that toggles the back-to-top button and starts load-more near the
     * end of the list.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Near the end means within 7 rows of the last one. For example, with 26 rows,
                // reaching position 19 counts.
                boolean isBottom =
                        layoutManager.findLastVisibleItemPosition() >= mRecyclerView.getAdapter().getItemCount() - 7;
                // The button stays hidden while the last visible row is among positions 0 to 8.
                if (layoutManager.findLastVisibleItemPosition() <= 8) {
                    upfab.setVisibility(View.GONE);
                }else{
                    upfab.setVisibility(View.VISIBLE);
                }

                // Load-more is skipped while a request runs or after the feed has reported no more
                // rows.
                if (!isLoading && isBottom) {
                    if (!hasMoreData) {
                        return;
                    }
                    // More than 6 rows means at least one product row exists beyond the header
                    // rows, so a feed showing only headers does not page.
                    if (data.size() > 6){
                        // onLoadMore sets isLoading itself, before the request goes out.
                        onLoadMore();
                    }
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is built once and kept in rootView, so a later call returns the same view with
        // its list and scroll position.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_home_new, container, false);

            //RefreshLayout
            canRefreshLayout = rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);

            //RecyclerView
            mRecyclerView = rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            utdid = InitUtil.getUTDID(getActivity());

            upfab = rootView.findViewById(R.id.fab);
            upfab.setVisibility(View.GONE);
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Jumps without animation to the first header row.
                    mRecyclerView.scrollToPosition(0);
                }
            });

            LinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
            // Child views go back to the pool when the list is detached, where other lists sharing
            // the pool can reuse them.
            layoutManager.setRecycleChildrenOnDetach(true);
            mRecyclerView.setLayoutManager(layoutManager);
            // mPool stays null unless the creator assigned one, and the list then keeps its own
            // pool.
            if (mPool != null){
                mRecyclerView.setRecycledViewPool(mPool);
            }

            // Header rows are seeded only when the list is empty, so rows loaded earlier are kept.
            if (data.size() < 1){
                HomeItem homeItemBanner = new HomeItem(1);
                data.add(homeItemBanner);

                HomeItem homeItemServer = new HomeItem(24);
                data.add(homeItemServer);

                HomeItem itemHomeItemLine = new HomeItem(2);
                data.add(itemHomeItemLine);

                HomeItem itemNotice = new HomeItem(35);
                data.add(itemNotice);

                HomeItem homeItemSales = new HomeItem(29);
                data.add(homeItemSales);

                HomeItem itemTitle = new HomeItem(10);
                data.add(itemTitle);

            }
            mHomeNewAdapter = new HomeNewAdapter(getActivity(), this, -1, data);

            mRecyclerView.setAdapter(mHomeNewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (!FixMemLeak.ActivityNoDestory(getActivity())) {
                        return;
                    }
                    final ImageView imgV = (ImageView) holder.itemView.findViewById(R.id.postImage);
                    if (null != imgV) {
                        // Cancels the row's image request and lets Glide release its image before
                        // the holder is reused.
                        Glide.with(HomeNewFragment.this).clear(imgV);
                    }
                }
            });
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        isViewVisible = isVisible;

        if (isViewVisible && !isInit) {
            // isInit makes the automatic refresh happen once per fragment instance.
            isInit = true;
            canRefreshLayout.autoRefresh();
        } else if (isViewVisible && Tools.getInstance().needRefreshHomeNew) {
            refresh();
        }
    }

    @Override
    public void onRefresh() {
        // Ignored while any refresh or load-more is running; its spinner is then stopped at once.
        if (!isLoading) {
            isLoading = true;
            // post runs the query on a later turn of the main loop; isLoading is set first so a
            // second call in between is refused.
            canRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc2();
                }
            });
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        if (isLoading || !hasMoreData) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        canRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc2();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    public void refresh() {
        // The flag is consumed at once. When a load is in progress, it is set again after 300 ms
        // and the check repeats.
        if (Tools.getInstance().needRefreshHomeNew && isViewVisible) {
            Tools.getInstance().needRefreshHomeNew = false;
            if (!isLoading) {
                canRefreshLayout.autoRefresh();
            } else {
                // The retry runs on the main thread, where canRefreshLayout may be touched.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Tools.getInstance().needRefreshHomeNew = true;
                        refresh();
                    }
                }, 300);
            }
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }


    /**
     * Appends the next page of the cloud-function feed chosen by the last downRefreshFunc call:
     * getTbYouLike, or upRefreshFunc3 when isRank is set.
     */
    protected void upRefreshFunc() {
        if (!isRank) {
            Map<String, Object> mapParams = new HashMap<>();
            mapParams.put("sys", "android");
            mapParams.put("device_value", YmjApplication.getOaid());
            mapParams.put("page_size", "20");
            mapParams.put("page_no", String.valueOf(page));
            LCCloud.<String>callFunctionInBackground("getTbYouLike", mapParams).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    if (e == null && result != null && !result.equals("error")) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(result);
                            if (jsonObject.getIntValue("code") == 1) {
                                // page advances only when the code is 1; any other code leaves it
                                // unchanged, so the same page is asked for next time.
                                page++;
                                JSONArray array = jsonObject.getJSONArray("data");
                                if (array.size() > 0) {
                                    for (int i = 0; i < array.size(); i+=2) {
                                        int nexti = i+1;
                                        if (nexti < array.size()){
                                            LCObject ar = Tools.getInstance().convertJsonToLCObject(array.getJSONObject(i));
                                            LCObject ar2 = Tools.getInstance().convertJsonToLCObject(array.getJSONObject(nexti));
                                            HomeItem homeItemNew = new HomeItem(cellType, ar, ar2);
                                            data.add(homeItemNew);
                                        }
                                    }
                                    mRecyclerView.getAdapter().notifyDataSetChanged();
                                } else {
                                    // An empty page stops paging until downRefreshFunc2 resets
                                    // hasMoreData.
                                    hasMoreData = false;
                                }
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    } else {
                        // A failed call also stops paging.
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
     * Appends up to 20 hdk_wire_info records older than the last row, one per row; this is what
     * load-more runs.
     */
    protected void upRefreshFunc2() {

        LCQuery<LCObject> query = new LCQuery<>("hdk_wire_info");
        query.orderByDescending("createdAt");
        query.limit(20);

        // Cursor paging: the last row's first object supplies the createdAt bound, so each page
        // continues where the previous one ended. When that row holds no hdk_wire_info object, no
        // bound is set and the newest 20 are fetched.
        if (data.size() > 0) {
            //1. find object
            LCObject lastLeanObject = data.get(data.size() - 1).leanObjectFirst;

            if (lastLeanObject != null && lastLeanObject.getClassName().equals("hdk_wire_info")) {
                // The bound is strict, so the last record already shown is not fetched again.
                query.whereLessThan("createdAt", data.get(data.size() - 1).leanObjectFirst.getDate("createdAt"));
            }
        }

        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> avObjects, LCException e) {
                // An error leaves hasMoreData as it was, so a later scroll can retry; an empty
                // result stops paging.
                if (e == null) {
                    if (avObjects.size() > 0) {
                        for (int i = 0; i < avObjects.size(); i++) {
                            HomeItem homeItemNew = new HomeItem(cellType,avObjects.get(i));
                            data.add(homeItemNew);
                        }
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        hasMoreData = false;
                    }
                }
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Load-more counterpart of downRefreshFunc3: it sends the same parameters, takes page_no from
     * page, and pairs two products per row.
     */
    protected void upRefreshFunc3() {
        Map<String, Object> mapParams = new HashMap<>();
        mapParams.put("pid", Tools.getInstance().default_pid);
        mapParams.put("device_type", "UTDID");
        mapParams.put("device_value", Tools.getInstance().imei);
        mapParams.put("page_size", "20");
        mapParams.put("page_no", String.valueOf(page));
        mapParams.put("material_id", "28026");
        LCCloud.<String>callFunctionInBackground("getAiRecommens", mapParams).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

            @Override
            public void done(String result, LCException e) {
                if (e == null && result != null && !result.equals("error")) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(result);
                        if (jsonObject.getIntValue("code") == 1) {
                            page++;
                            JSONArray array = jsonObject.getJSONArray("data");
                            if (array.size() > 0) {
                                for (int i = 0; i < array.size(); i+=2) {
                                    int nexti = i+1;
                                    if (nexti < array.size()){
                                        LCObject ar = Tools.getInstance().convertJsonToLCObject(array.getJSONObject(i));
                                        LCObject ar2 = Tools.getInstance().convertJsonToLCObject(array.getJSONObject(nexti));
                                        HomeItem homeItemNew = new HomeItem(cellType, ar, ar2);
                                        data.add(homeItemNew);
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
}
