/*
 * Shows the paged theme list inside a pager page: themes come ten per page from the pdd_api cloud
 * function and are appended to themeData for a one-column list. onCreateView builds the view tree
 * once and keeps it in rootView. The first load waits until onFragmentVisibleChange first reports
 * the fragment visible, and even then runs only if themeData is empty. onRefresh runs
 * downRefreshFunc for page 1 and onLoadMore runs upRefreshFunc for the current page; both are
 * guarded by isLoading and posted 50 ms later. The scroll listener triggers onLoadMore near the
 * end and toggles the back-to-top button by scroll direction.
 */
package com.daltatro.xiami.view.pdd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PddThemeListFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    private FloatingActionButton upfab;
    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    private PddThemeListRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Shared by both loaders: set before a request is posted and cleared in its callback, so the
     * first page and later pages never overlap.
     */
    private boolean isLoading = false;
    public List<JSONObject> themeData = new ArrayList<>();
    /**
     * Set false when a page returns fewer than 10 themes. After that, neither the scroll listener
     * nor onLoadMore issues requests.
     */
    private boolean hasMoreData = true;
    private boolean isUpVisible = false;// 回到顶部
    /**
     * Set on the first visible callback, so the initial load is considered only once per fragment
     * instance.
     */
    private boolean isInit = false;
    /**
     * Next page to request. It stays 1 until the first page parses, then goes up by one after each
     * parsed reply.
     */
    private int page = 1;

    /**
     * First-page load, reached through onRefresh. It always asks for page 1 and appends to
     * themeData. Pull-to-refresh is disabled once it has loaded, so it runs once; a failed load
     * can be pulled again.
     */
    protected void downRefreshFunc() {
        Map<String, Object> data = new HashMap<>();
        data.put("api_type", "GET_THEME_LIST");
        data.put("page", "1");
        data.put("page_size", "10");
        data.put("pid", Tools.getInstance().pdd_default_pid);

        LCCloud.<String>callFunctionInBackground("pdd_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null) {
                    // A literal "error" reply only shows a toast. page stays at 1, so refresh
                    // remains enabled and can be pulled again.
                    if (!result.equals("error")) {

                        try {
                            JSONObject response = JSON.parseObject(result);

                            JSONArray data = response.getJSONObject("theme_list_get_response").getJSONArray("theme_list");
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                themeData.add(obj);
                            }
                            recyclerViewAdapter.notifyDataSetChanged();

                            // For example, 10 themes keep hasMoreData true and page becomes 2. 6
                            // themes clear it, and the scroll listener never pages.
                            if (data.size() < 10) {
                                hasMoreData = false;
                            }
                            page++;

                        } catch (JSONException ee) {
                            ee.printStackTrace();
                        }
                    } else {
                        Tools.getInstance().ShowToast(getContext(), "没有了");
                    }
                } else {
                    // 输出错误信息
                    Tools.getInstance().ShowError(getActivity(), e);
                }

                // Reached on every outcome so the spinner stops and isLoading clears. Refresh is
                // switched off once the first page has loaded (page moved on to 2).
                canRefreshLayout.refreshComplete();
                isLoading = false;
                canRefreshLayout.setRefreshEnabled(page == 1);
            }
        }));
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager){
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //加载更多
                int lastPositions[] = layoutManager.findLastVisibleItemPositions(new int[1]);
                // With one span, the single entry is the last visible adapter position.
                int lastPos = lastPositions[0];
                // Positive dy hides the button while moving toward the end; negative dy shows it.
                if (dy > 0 && isUpVisible) {
                    isUpVisible = false;
                    upfab.hide();
                } else if (dy < 0 && !isUpVisible) {
                    isUpVisible = true;
                    upfab.show();
                }

                // Near the top, with a last visible position of 8 or less, the button stays hidden
                // whatever the direction.
                if (lastPos <= 8) {
                    if (isUpVisible) {
                        isUpVisible = false;
                        upfab.hide();
                    }
                }

                // If the adapter reports 10 themes, a last visible position of 3 or more already
                // counts as the bottom. The second page is therefore requested as soon as item 3
                // shows.
                boolean isBottom = lastPos >= recyclerViewAdapter.getItemCount() - 7;
                if (!isLoading && isBottom) {
                    // onLoadMore checks and sets isLoading. An empty list never pages.
                    if (hasMoreData && themeData.size() > 0) {
                        onLoadMore();
                    }
                }


            }
        };
    }

    /**
     * Inflates and wires the views only while the inherited rootView is still null. Later calls
     * return the same tree, so listeners and the adapter are set up once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_pdd_theme_list, container, false);
            upfab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            upfab.hide();

            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upfab.hide();
                    mRecyclerView.scrollToPosition(0);
                }
            });

            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnRefreshListener(this);
            canRefreshLayout.setOnLoadMoreListener(this);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);

            // One vertical span, matching the one-slot array read in the scroll listener.
            final StaggeredGridLayoutManager mSGLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(mSGLayoutManager);

            recyclerViewAdapter = new PddThemeListRecyclerViewAdapter(getActivity(), null, themeData);
            mRecyclerView.setAdapter(recyclerViewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(mSGLayoutManager));

        }
        return rootView;
    }

    /**
     * Acts only the first time the fragment becomes visible; isInit blocks every later call.
     * canRefreshLayout must already exist, so onCreateView has to run before this first visible
     * callback.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (!isVisible) {
            return;
        }

        if (isVisible && !isInit) {
            isInit = true;
        } else {
            return;
        }

        // A list that already holds themes is not reloaded.
        if (themeData.size() < 1) canRefreshLayout.autoRefresh();
    }

    /**
     * While a request is pending, or after the last page, this only completes the load-more state.
     * Otherwise it claims isLoading and posts upRefreshFunc 50 ms later.
     */
    @Override
    public void onLoadMore() {
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        if (hasMoreData) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    upRefreshFunc();
                }
            }, 50L);
        } else {
            canRefreshLayout.loadMoreComplete();
        }
    }

    @Override
    public void onRefresh() {
        // A pull while any request is pending is completed at once, so the spinner does not hang.
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50L);
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

    /**
     * Requests the current page with page size 10 and the default pid, and appends the results
     * like downRefreshFunc. A failure or "error" reply leaves page unchanged, so the next trigger
     * retries the same page.
     */
    protected void upRefreshFunc() {
        Map<String, Object> data = new HashMap<>();
        data.put("api_type", "GET_THEME_LIST");
        data.put("page", String.valueOf(page));
        data.put("page_size", "10");
        data.put("pid", Tools.getInstance().pdd_default_pid);

        LCCloud.<String>callFunctionInBackground("pdd_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null) {
                    try {
                        if (!result.equals("error")) {

                            JSONObject response = JSON.parseObject(result);

                            JSONArray data = response.getJSONObject("theme_list_get_response").getJSONArray("theme_list");
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                themeData.add(obj);
                            }
                            recyclerViewAdapter.notifyDataSetChanged();

                            if (data.size() < 10) {
                                hasMoreData = false;
                            }
                            page++;

                        } else {
                            Tools.getInstance().ShowToast(getContext(), "没有了");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                } else {
                    // 输出错误信息
                    Tools.getInstance().ShowError(getActivity(), e);
                }

                // Runs on every outcome, so the load-more spinner stops and isLoading frees the
                // way for the next request.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
}
