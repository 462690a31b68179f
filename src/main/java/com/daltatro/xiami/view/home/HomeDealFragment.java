/*
 * Fetches recommended products from the getAiRecommens cloud function twenty at a time, pairs
 * consecutive results into DealRow objects and keeps them in dealRows, which HomeNewAdapter
 * received when it was created. The first load runs through autoRefresh the first time the
 * fragment becomes visible, and the scroll listener asks for later pages as the user nears the
 * end. One loadingMore flag is set before either request and cleared in its callback, so a refresh
 * and a page load never overlap. pageNo and hasMore carry the paging state between calls.
 */
package com.daltatro.xiami.view.home;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FunctionCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged list of recommended deals shown two per row. onRefresh() reloads the first page and onLoadMore() appends
 * the next one.
 */
public class HomeDealFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {
    private RecyclerView contentRecycler;

    private HomeNewAdapter adapter;

    private CanRefreshLayout refreshLayout;

    /**
     * True from the moment a request is scheduled until its callback finishes; both refresh and
     * load-more check it.
     */
    private boolean loadingMore = false;

    /**
     * Cleared when a next-page request fails or returns no data, which stops further page loads
     * until a successful first-page load sets it again.
     */
    private boolean hasMore = true;

    private List<DealRow> dealRows = new ArrayList<>();

    private int adapterMode = 0;

    /**
     * Page number the next loadNextPage call will request; set to 2 after page 1 succeeds and
     * raised by one after each successful next page.
     */
    private int pageNo = 0;

    private Handler handler = new Handler();

    /**
     * Makes the automatic refresh run only the first time the fragment becomes visible.
     */
    private boolean visibleLoaded = false;

    /**
     * Row type given to every DealRow built here.
     */
    private int dealType = 6;

    ImageView fabTop;

    /**
     * Applied only if it is assigned before the view is first created.
     */
    RecyclerView.RecycledViewPool sharedPool;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built once and reused, so the listeners and the adapter are not recreated
        // when the fragment's view is requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_normal, container, false);
            ViewGroup sortBar = (ViewGroup) rootView.findViewById(R.id.sort_bar);
            sortBar.setVisibility(View.GONE);

            refreshLayout = (CanRefreshLayout)rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnLoadMoreListener(this);
            refreshLayout.setOnRefreshListener(this);

            contentRecycler = (RecyclerView)rootView.findViewById(R.id.can_content_view);
            contentRecycler.setHasFixedSize(true);

            fabTop = (ImageView) rootView.findViewById(R.id.fab);
            fabTop.setVisibility(View.GONE);
            fabTop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contentRecycler.scrollToPosition(0);
                }
            });

            MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
            layoutManager.setRecycleChildrenOnDetach(true);
            contentRecycler.setLayoutManager(layoutManager);

            if (sharedPool != null) {
                contentRecycler.setRecycledViewPool(sharedPool);
            }

            adapter = new HomeNewAdapter(getActivity(), this, adapterMode, dealRows);
            contentRecycler.setAdapter(adapter);

            contentRecycler.addOnScrollListener(createScrollListener(layoutManager));
        }

        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible && !visibleLoaded) {
            visibleLoaded = true;
            refreshLayout.autoRefresh();
        }
    }
    RecyclerView.OnScrollListener createScrollListener(final LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The back-to-top button appears once the last visible position is past 8.
                int lastItem = layoutManager.findLastVisibleItemPosition();

                if (lastItem <= 8) {
                    fabTop.setVisibility(View.GONE);
                } else {
                    fabTop.setVisibility(View.VISIBLE);
                }

                // Near the end means within seven rows of the adapter's item count: with 40 items,
                // a lastItem of 33 or more counts. Lists with fewer than three rows never start
                // paging from scrolling.
                boolean isNearEnd = lastItem >= adapter.getItemCount() - 7;
                if (!loadingMore && isNearEnd && hasMore && dealRows.size() > 2) {
                    // onLoadMore sets loadingMore before the request and its callback clears it,
                    // so scrolling does not queue duplicate page loads.
                    onLoadMore();
                }
            }

        };
    }

    @Override
    public void onRefresh() {
        // While a load is running, the pull gesture ends at once and no second request starts.
        if (!loadingMore) {
            loadingMore = true;
            // Posting runs the request from the layout's message queue, not inside the refresh
            // callback.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            });
        } else {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // Ends the load-more indicator at once if another request is still in flight.
        if (loadingMore) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loadingMore = true;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadNextPage();
            }
        });
    }

    /**
     * Always asks for page 1; the response must be a JSON string whose code is 1 and whose data
     * array holds the items.
     */
    protected void loadFirstPage() {
        final Map<String, String> param = new HashMap<>();
        param.put("pid", Tools.getInstance().default_pid);
        param.put("device_type", "UTDID");
        param.put("device_value", Tools.getInstance().imei);
        param.put("page_size", "20");
        param.put("page_no", "1");
        param.put("material_id", "4094");
        AVCloud.callFunctionInBackground("getAiRecommens", param, new FunctionCallback() {
            @Override
            public void done(Object res, AVException e) {
                handleResponse((String) res, e);
            }

            public void handleResponse(String res, AVException e) {
                // An exception, a null result or the literal error response leaves the current
                // rows and paging state untouched; the indicator and the flag are still reset
                // below.
                if (e == null && res != null && !res.equals("error")) {
                    try {
                        JSONObject resObj = JSON.parseObject(res);
                        if (resObj.getIntValue("code") == 1) {
                            pageNo = 2;
                            hasMore = true;

                            JSONArray items = resObj.getJSONArray("data");

                            // An empty first page keeps the old rows rather than clearing the
                            // list.
                            if (items.size() > 0) {
                                //clear
                                dealRows.clear();
                                // The adapter is told about the clear before rows are re-added, so
                                // it does not keep positions from the old list.
                                contentRecycler.getAdapter().notifyDataSetChanged();

                                // Items are taken two at a time, so an odd count drops the last
                                // item: 5 items give 2 rows.
                                for (int i = 0; i < items.size(); i += 2) {
                                    if (i + 1 < items.size()) {
                                        AVObject item1 = Tools.getInstance().convertJsonToAVObject(items.getJSONObject(i));
                                        AVObject item2 = Tools.getInstance().convertJsonToAVObject(items.getJSONObject(i + 1));
                                        DealRow row = new DealRow(dealType, item1, item2);
                                        dealRows.add(row);
                                    }
                                }

                                // The final notification waits until the RecyclerView is not
                                // laying out.
                                notifyWhenIdle(handler, contentRecycler, adapter);
                            }
                        }
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }
                }

                // Reached after success, after a failed request and after a caught JSONException,
                // so the pull indicator and loadingMore are released in each of those cases.
                refreshLayout.refreshComplete();

                loadingMore = false;
            }
        });
    }

    protected void loadNextPage() {
        Map<String, String> param = new HashMap<>();
        param.put("pid", Tools.getInstance().default_pid);
        param.put("device_type", "UTDID");
        param.put("device_value", Tools.getInstance().imei);
        param.put("page_size", "20");
        param.put("page_no", String.valueOf(pageNo));
        param.put("material_id", "4094");
        AVCloud.callFunctionInBackground("getAiRecommens", param, new FunctionCallback() {
            @Override
            public void done(Object res, AVException e) {
                handleResponse((String) res, e);
            }

            public void handleResponse(String res, AVException e) {
                // A failed request here marks the list as exhausted, unlike a failure when loading
                // the first page.
                if (e == null && res != null && !res.equals("error")) {
                    try {
                        JSONObject resObj = JSON.parseObject(res);
                        if (resObj.getIntValue("code") == 1) {
                            // The page counter moves on before the data is checked, so an empty
                            // page still advances it.
                            pageNo += 1;
                            JSONArray items = resObj.getJSONArray("data");

                            if (items.size() > 0) {
                                for (int i = 0; i < items.size(); i += 2) {
                                    if (i + 1 < items.size()) {
                                        AVObject item1 = Tools.getInstance().convertJsonToAVObject(items.getJSONObject(i));
                                        AVObject item2 = Tools.getInstance().convertJsonToAVObject(items.getJSONObject(i + 1));
                                        DealRow row = new DealRow(dealType, item1, item2);
                                        dealRows.add(row);
                                    }
                                }
                                contentRecycler.getAdapter().notifyDataSetChanged();



                            } else {
                                // An empty page ends paging.
                                hasMore = false;
                            }
                        }
                    } catch (JSONException ee) {
                        ee.printStackTrace();
                    }
                } else {
                    hasMore = false;
                }

                refreshLayout.loadMoreComplete();

                loadingMore = false;
            }
        });
    }

    /**
     * Reposts itself until the RecyclerView is outside a layout pass, since RecyclerView rejects
     * notifyDataSetChanged while it is computing a layout.
     */
    protected void notifyWhenIdle(final Handler handler, final RecyclerView recycler, final HomeNewAdapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recycler.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    notifyWhenIdle(handler, recycler, adapter);
                }
            }
        });
    }
}
