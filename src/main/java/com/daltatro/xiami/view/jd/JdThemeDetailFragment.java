/*
 * Loads one theme's items for a single pager page, using the theme id that JdThemeFragmentAdapter
 * stores in mThemeId, through the "jd_api_v2" cloud function. onCreateView inflates the views and
 * wires the refresh layout and back-to-top button. onViewCreated then attaches the single-column
 * layout manager, adapter and scroll listener, and starts a refresh if the list is empty. Refresh
 * requests page 1 and replaces the list, load-more appends page mPage, and one isLoading flag
 * keeps the two from overlapping; adapter updates go through postAndNotifyAdapter.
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

public class JdThemeDetailFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {


    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    private View mView;
    private JdThemeRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Set by JdThemeFragmentAdapter to one pool shared by every page, so item views recycled in
     * one page can be reused by another; stays null when nothing assigns it.
     */
    RecyclerView.RecycledViewPool mPool;
    /**
     * True from the moment onRefresh or onLoadMore accepts a trigger until its reply callback
     * finishes; other triggers in that time only end their animation.
     */
    private boolean isLoading = false;
    /**
     * Cleared by an empty load-more page and set back to true by a non-empty refresh; while false
     * the scroll listener stops loading.
     */
    private boolean hasMoreData = true;
    private List<JSONObject> data = new ArrayList<>();
    /**
     * Next page to request; a refresh reply that parses sets it to 2, and each load-more reply
     * that parses adds one.
     */
    private int mPage = 1;
    /**
     * Main-looper handler, so adapter notifications run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageView upfab;
    /**
     * Read each time a request is built, so it must be set before onViewCreated triggers the first
     * refresh.
     */
    public String mThemeId;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);

        canRefreshLayout = mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);

        mRecyclerView = mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);

        // Installs the shared pool before onViewCreated attaches the layout manager and adapter.
        if (null != mPool)
            mRecyclerView.setRecycledViewPool(mPool);

        upfab = mView.findViewById(R.id.fab);
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRecyclerView.scrollToPosition(0);
            }
        });

        return mView;
    }

    @Override
    public void onLoadMore() {
        // A load-more during an in-flight request is ignored.
        if (!isLoading) {
            // Set before the 50 ms delay so the scroll listener and footer cannot queue a second
            // request in between.
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upRefreshFunc();
                }
            }, 50);
        } else {
            canRefreshLayout.loadMoreComplete();
        }
    }

    @Override
    public void onRefresh() {
        // A refresh while a request is in flight only closes the header.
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

        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter gets this fragment as well as the data list; rows are changed here and
        // announced via postAndNotifyAdapter.
        recyclerViewAdapter = new JdThemeRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
        // Fields outlive the view, so a recreated view whose fragment already holds rows keeps
        // them without a new request.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    RecyclerView.OnScrollListener getOnBottomListener(StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // With one span the array holds a single entry, the adapter position of the last
                // visible item.
                int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItem = lastVisibleItems[0];

                // Back-to-top stays hidden for last visible positions 0 to 8 and shows from 9.
                if (lastVisibleItem <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }

                // Seven-item margin: with 40 items the threshold is 33, so loading starts once
                // position 33 is visible.
                boolean isBottom = lastVisibleItem >= recyclerViewAdapter.getItemCount() - 7;

                // data.size() > 0 stops scrolling from requesting later pages before page 1 has
                // arrived.
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Requests page 1 at 20 items; a non-empty reply replaces the list, while an empty array keeps
     * the current rows.
     */
    protected void downRefreshFunc() {
        // 调用函数

        Map<String, Object> dcl = new HashMap<>();
        dcl.put("api_type", "GET_ITEMS");
        dcl.put("eliteId", mThemeId);
        dcl.put("page", "1");
        dcl.put("page_size", String.valueOf(20));
        dcl.put("sort_name", "");
        dcl.put("sort", "");


        LCCloud.<String>callFunctionInBackground("jd_api_v2", dcl).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String reply, LCException error) {
                if (null == error) {
                    if (reply.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray ia = JSON.parseArray(reply);
                            if (ia.size() > 0) {
                                // Reset before the clear so scroll paging resumes even if an
                                // earlier load-more reached the end.
                                hasMoreData = true;
                                data.clear();
                                // Posted rather than run directly, so the notification runs later
                                // on the main thread against the list as it stands then.
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);

                                for (int i = 0; i < ia.size(); i++) {
                                    data.add(ia.getJSONObject(i));
                                }

                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            }

                            // Set after every reply that parses, whatever its size, so the next
                            // load-more asks for page 2.
                            mPage = 2;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }

                } else {
                    Tools.getInstance().ShowError(getActivity(), error);
                }

                // Ends the header and frees isLoading on every outcome, including errors and parse
                // failures.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));


    }

    /**
     * Appends page mPage; an empty page sets hasMoreData false until a refresh reloads page 1.
     */
    protected void upRefreshFunc() {
        Map<String, Object> dcl = new HashMap<>();
        dcl.put("page", String.valueOf(mPage));
        dcl.put("api_type", "GET_ITEMS");
        dcl.put("eliteId", mThemeId);
        dcl.put("page_size", String.valueOf(20));
        dcl.put("sort_name", "");
        dcl.put("sort", "");

        LCCloud.<String>callFunctionInBackground("jd_api_v2", dcl).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String reply, LCException error) {
                if (null == error) {
                    if (reply.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray ia = JSON.parseArray(reply);
                            if (ia.size() > 0) {
                                for (int i = 0; i < ia.size(); i++) {
                                    data.add(ia.getJSONObject(i));
                                }

                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            } else {
                                // Stops scroll-triggered paging; mPage is still advanced below.
                                hasMoreData = false;
                            }

                            mPage++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }

                } else {
                    Tools.getInstance().ShowError(getActivity(), error);
                }
                // Closes the footer and frees isLoading on every outcome.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));


    }

    /**
     * While the RecyclerView is computing a layout, when notifyDataSetChanged is not allowed, this
     * re-posts itself and retries on a later message.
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
    public void setArguments(@Nullable Bundle args) {
        super.setArguments(args);

    }

}
