/*
 * Shows a paged, single-column list of items fetched as JSON from a LeanCloud cloud function, with
 * pull-to-refresh, load-more and a scroll-to-top button. A refresh requests page 1, replaces the
 * shared data list and sets the next page to 2. Each load-more requests the current page, appends
 * its items and advances the page. Both paths share the isLoading flag, so only one request runs
 * at a time, and each clears it in its response callback. Adapter updates go through
 * postAndNotifyAdapter so notifyDataSetChanged never runs while the RecyclerView is computing its
 * layout.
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
 * Acts as its own refresh and load-more listener, so pull gestures and the scroll listener both
 * end in onRefresh or onLoadMore.
 */
public class JdNewFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private View mView;

    private RecyclerView mRecyclerView;
    private CanRefreshLayout canRefreshLayout;
    private JdNewRecyclerViewAdapter recyclerViewAdapter;
    private ImageView upfab;

    /**
     * Set from the moment a refresh or load-more is scheduled until its callback finishes, and it
     * guards both paths at once.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more returns an empty array and set again only by a refresh that returns
     * items, so automatic paging stops at the first empty page.
     */
    private boolean hasMoreData = true;

    /**
     * The same list object is handed to the adapter, so items added or cleared here are what the
     * adapter shows after the next notify.
     */
    private List<JSONObject> data = new ArrayList<>();
    /**
     * Next page to request on load-more; a refresh fetches page 1 and sets this to 2.
     */
    private int mPage = 1;
    /**
     * Bound to the main looper so adapter notifications posted from the cloud callback run on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public JdNewFragment() {
    }


    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);

        canRefreshLayout = mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);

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
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MyStaggeredGridLayoutManager manager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(manager);
        recyclerViewAdapter = new JdNewRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(manager));

        // The data list outlives the view, so when the view is recreated with items already loaded
        // no automatic refresh is started.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }

    }



     RecyclerView.OnScrollListener getOnBottomListener(StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With one span the array has a single entry, the position of the last visible
                // item.
                int[] lastVisiblePositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int mLastVisibleItemPosition = lastVisiblePositions[0];
                boolean needLoad = false;
                // The top button appears only once the last visible position passes 8, for example
                // at position 9.
                if (mLastVisibleItemPosition <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }

                // Load the next page when the last visible item is within 7 of the end
                if (mLastVisibleItemPosition >= recyclerViewAdapter.getItemCount() - 7)
                    needLoad = true;

                // The data check keeps scrolling from paging before the first refresh fills the
                // list. onLoadMore sets isLoading, which stops later scroll events from starting
                // another load before this one finishes.
                if (!isLoading && needLoad && hasMoreData && data.size() > 0) {
                    // With 20 items loaded, scrolling until position 13 is last visible (13 >= 20
                    // - 7) requests page mPage.
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public void onLoadMore() {
        // A second load-more while a request is running only stops the footer indicator, so no
        // duplicate page request is sent.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The request starts 50 ms later on the layout's message queue; isLoading is already set,
        // so scroll events during the delay cannot schedule another.
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // A pull during a running request is dismissed at once rather than queued, so list and
        // page changes from two requests never interleave.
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

    // Retries on the next loop iteration while the RecyclerView is computing its layout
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

    protected void downRefreshFunc() {
        // All values are strings; sort fields are sent empty, and page is fixed at 1 with 20 items
        // per page.
        Map map = new HashMap();
        map.put("api_type", "GET_ITEMS");
        map.put("eliteId", "2");
        map.put("page", "1");
        map.put("page_size", String.valueOf(20));
        map.put("sort_name", "");
        map.put("sort", "");
        LCCloud.<String>callFunctionInBackground("jd_api_v2", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String data1, LCException e) {
                // A null error with a null result falls to the else branch, which passes the null
                // error to ShowError.
                if (e == null && data1 != null) {
                    // The literal string "error" from the cloud function is treated as no items: a
                    // toast is shown and the list is left unchanged.
                    if (data1.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");

                    } else {
                        try {
                            JSONArray jsonArray = JSON.parseArray(data1);
                            // An empty array keeps the existing items and hasMoreData unchanged,
                            // but mPage is still reset to 2.
                            if (jsonArray.size() > 0) {
                                hasMoreData = true;
                                // The list is cleared only after a non-empty response has parsed,
                                // so a failed refresh keeps the old items on screen.
                                data.clear();
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);

                                for (int i = 0; i < jsonArray.size(); i++) {
                                    data.add(jsonArray.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);

                            }
                            mPage = 2;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }

                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on every outcome, including errors and parse failures, so the refresh
                // indicator stops and isLoading is released.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }


    /**
     * Builds the same request as downRefreshFunc but with page set to mPage, and appends the
     * result instead of replacing the list.
     */
    protected void upRefreshFunc() {
        Map map1 = new HashMap();
        map1.put("api_type", "GET_ITEMS");
        map1.put("eliteId", "2");
        map1.put("page_size", String.valueOf(20));
        map1.put("sort_name", "");
        map1.put("sort", "");
        map1.put("page", String.valueOf(mPage));


        LCCloud.<String>callFunctionInBackground("jd_api_v2", map1).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String data1, LCException e) {
                if (e == null) {

                    if (data1.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray jsonArray = JSON.parseArray(data1);

                            // An empty page clears hasMoreData, which stops the scroll listener
                            // from calling onLoadMore, though a manual pull-up still reaches it.
                            if (jsonArray.size() > 0) {
                                for (int i = 0; i < jsonArray.size(); i++) {
                                    data.add(jsonArray.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);


                            } else {
                                hasMoreData = false;
                            }
                            // Advances after any parsed response, empty or not; a response to page
                            // 3 moves the next request to page 4.
                            mPage += 1;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }

                    }

                } else {
                    Tools.getInstance().ShowError(getActivity(), e);

                }
                // Like the refresh path, releases the footer indicator and isLoading whether the
                // request succeeded, failed or returned "error".
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));


    }

}
