/*
 * Shows one category's items in a single-column staggered grid inside a pull-to-refresh layout,
 * and loads the first page only when the fragment is first shown. Pull-down, pull-up and scrolling
 * near the bottom all go through onRefresh or onLoadMore. Those two methods share the isLoading
 * flag, so a new request is not started while one is pending. Each response callback parses the
 * JSON reply, moves the min_id cursor and hasMore, and edits the items list in place, since the
 * adapter holds that same list. Adapter notifications are posted through the handler, and
 * onDestroy drops any still queued.
 */
package com.daltatro.xiami.view.douyin;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.FunctionCallback;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Paged list of items for one category, fetched from the "hdk_getDouYin" cloud function 20 at a
 * time. onRefresh() refetches the first page and onLoadMore() appends the next one.
 */
public class DyItemFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener{
    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    /**
     * If assigned before the view is built, onCreateView hands this pool to the RecyclerView so
     * view holders can be reused from it; otherwise the RecyclerView keeps its own pool.
     */
    RecyclerView.RecycledViewPool recycledViewPool;
    private DouyinRecyclerViewAdapter adapter;
    private ImageView scrollTopButton;

    /**
     * True from the moment a refresh or load-more is accepted until its response is handled;
     * onRefresh, onLoadMore and the scroll listener all check it before starting work.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more page returns fewer than 20 rows and set back to true by a
     * successful refresh; while false, scrolling to the bottom starts no request.
     */
    private boolean hasMore = true;
    /**
     * The same list instance is given to the adapter, so adds and clears here are what the adapter
     * shows once it is notified.
     */
    private List<JSONObject> items = new ArrayList<>();

    /**
     * Makes the automatic first refresh happen only on the first change to visible.
     */
    private boolean isLoaded = false;
    /**
     * Created with the constructing thread's looper; adapter notifications are posted through it,
     * and its queue is cleared in onDestroy.
     */
    private Handler handler = new Handler();

    /**
     * Category id sent as cat_id with every request and passed to the adapter.
     */
    String catId = "0";
    /**
     * Paging cursor: the min_id from the last successful response is sent back by loadMore, while
     * refreshData always starts again from 1.
     */
    private int minId = 1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept when the view is recreated, so inflating and wiring run once and later
        // calls return the same tree with its list and scroll position.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);

            refreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnLoadMoreListener(this);
            refreshLayout.setOnRefreshListener(this);

            recyclerView = rootView.findViewById(R.id.can_content_view);
            StaggeredGridLayoutManager layoutManager = null;
            // One span makes the staggered grid a single vertical column, which is why the scroll
            // listener asks for exactly one last-visible position.
            int spanCount = 1;

            layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setHasFixedSize(true);
            recyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (FixMemLeak.ActivityNoDestory(DyItemFragment.this.getActivity())) {
                        View itemView = holder.itemView;
                        {
                            ViewGroup left_cell = itemView.findViewById(R.id.left_cell);
                            if (left_cell != null) {
                                ImageView itemImage = left_cell.findViewById(R.id.itemImage);
                                if (itemImage != null) {
                                    Glide.with(DyItemFragment.this).clear(itemImage);
                                }
                            }
                        }
                        {
                            ViewGroup right_cell = itemView.findViewById(R.id.right_cell);
                            if (right_cell != null) {
                                ImageView itemImage = right_cell.findViewById(R.id.itemImage);
                                if (itemImage != null) {
                                    Glide.with(DyItemFragment.this).clear(itemImage);
                                }
                            }
                        }

                    }
                }
            });

            if (null != recycledViewPool) {
                recyclerView.setRecycledViewPool(recycledViewPool);
            }

            scrollTopButton = rootView.findViewById(R.id.fab);
            // Stays hidden until the scroll listener sees a last visible position past 8.
            scrollTopButton.setVisibility(View.GONE);
            scrollTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recyclerView.scrollToPosition(0);
                }
            });

            recyclerView.setLayoutManager(layoutManager);
            adapter = new DouyinRecyclerViewAdapter(getContext(), this, items, this.catId);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(createScrollListener(layoutManager));
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Calls autoRefresh at most once, the first time ViewPagerFragment reports the page as
        // visible; later visibility changes keep the loaded list.
        if (isVisible && !isLoaded) {
            isLoaded = true;
            refreshLayout.autoRefresh();
        }
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean isBottom = false;
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastPos = lastPositions[0];
                // Example: once row 9 or later is the last visible row the scroll-to-top button
                // appears, and for rows 0 to 8 it stays hidden.
                if (lastPos <= 8) {
                    scrollTopButton.setVisibility(View.GONE);
                } else {
                    scrollTopButton.setVisibility(View.VISIBLE);
                }
                // Near the bottom means within the last three adapter rows: with 20 rows, a last
                // visible position of 17 or more counts.
                if (lastPos >= adapter.getItemCount() - 3) {
                    isBottom = true;
                }
                // items.size() > 0 stops an empty list from loading before the first page arrives.
                // onLoadMore sets isLoading so further scroll events don't start duplicate requests.
                if (!isLoading && isBottom && hasMore && items.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
    }

    @Override
    public void onRefresh() {
        // Accepted only when nothing is loading. Otherwise the refresh indicator is closed at once
        // so it does not keep spinning with no request behind it.
        if (!isLoading) {
            isLoading = true;
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    DyItemFragment.this.refreshData();
                }
            });
        } else {
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // While a request is pending, this only closes the load-more indicator.
        if (isLoading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                // With no more pages, the flag and the indicator are reset without contacting the
                // server.
                if (hasMore) {
                    DyItemFragment.this.loadMore();
                } else {
                    isLoading = false;
                    refreshLayout.loadMoreComplete();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping queued posts stops pending notifyDataSetChanged tasks from running after
        // destruction.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        recycleViewTree(rootView);
    }

    /**
     * Walks the tree depth first. It clears each background drawable's callback so the drawable no
     * longer points back at its view, then empties each ViewGroup after its children are handled.
     * AdapterView subclasses are not emptied, because their removeAllViews throws
     * UnsupportedOperationException.
     */
    protected void recycleViewTree(View view) {
        if (view == null) {
            return;
        }
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleViewTree(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Requests the first 20 rows for catId with min_id 1. On code 1 it stores the returned min_id,
     * sets hasMore back to true and replaces items with the returned rows; an empty data array
     * leaves the current list as it was. Every failure shows a toast, and every path ends by
     * closing the refresh indicator and clearing isLoading.
     */
    protected void refreshData() {
        Map<String,String> map = new HashMap<String,String>();
        map.put("cat_id", catId);
        map.put("min_id", "1");
        map.put("back", String.valueOf(20));
        // The result is cast to String, and a reply of the literal "error" is handled the same as
        // a null reply.
        AVCloud.callFunctionInBackground("hdk_getDouYin", map, new FunctionCallback() {
            public void done(Object respone, AVException e) {
                handleResponse((String)respone, e);
            }

            private void handleResponse(String response, AVException e) {
                if (e == null) {
                    if (response != null && !response.equals("error")) {
                        try{
                            JSONObject result = JSONObject.parseObject(response);
                            // 成功
                            if(result.getIntValue("code") == 1) {
                                minId = result.getIntValue("min_id");
                                hasMore = true;
                                JSONArray data = result.getJSONArray("data");
                                if(data.size() > 0) {
                                    // The list is cleared and refilled in place rather than
                                    // replaced, because the adapter keeps a reference to this
                                    // exact instance.
                                    items.clear();
                                    notifyDataSetChangedSafely(handler, recyclerView, adapter);
                                    for(int i = 0;i < data.size(); i++) {
                                        items.add(data.getJSONObject(i));
                                    }
                                    notifyDataSetChangedSafely(handler, recyclerView, adapter);
                                }
                            }
                            else {
                                Tools.getInstance().ShowToast(getActivity(),"网络错误，请重试 或 联系客服");
                            }
                        }
                        catch(JSONException ej) {
                            ej.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(),"网络错误，请重试 或 联系客服");
                        }
                    }
                    else {
                        Tools.getInstance().ShowToast(getContext(),"网络错误，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(),e);
                }
                refreshLayout.refreshComplete();
                isLoading = false;
            }
        });

    }

    /**
     * Fetches the next 20 rows after the stored minId and appends them to items. A reply with code
     * 1 advances the cursor, and a short page turns paging off. Errors show a toast and leave
     * items and hasMore unchanged, so scrolling can retry with the same cursor.
     */
    protected void loadMore() {
        isLoading = true;
        Map<String,String> map = new HashMap<String,String>();
        map.put("cat_id", catId);
        map.put("min_id", String.valueOf(minId));
        map.put("back", String.valueOf(20));
        AVCloud.callFunctionInBackground("hdk_getDouYin", map, new FunctionCallback() {
            public void done(Object respone, AVException e) {
                handleResponse((String)respone, e);
            }

            private void handleResponse(String response, AVException e) {
                isLoading = false;
                if (e == null) {
                    if(response!=null && !response.equals("error"))
                    {
                        try{
                            JSONObject result = JSONObject.parseObject(response);
                            // 成功
                            if(result.getIntValue("code") == 1) {
                                // The min_id from this reply becomes the cursor for the following
                                // page.
                                minId = result.getIntValue("min_id");
                                JSONArray data = result.getJSONArray("data");
                                if(data.size() > 0) {
                                    for(int i = 0;i < data.size(); i++) {
                                        items.add(data.getJSONObject(i));
                                    }
                                    notifyDataSetChangedSafely(handler, recyclerView, adapter);
                                }
                                // A short page ends paging. A full 20 rows keeps hasMore true,
                                // while 7 rows, or 0, sets it false, and no more pages are loaded
                                // until a refresh succeeds.
                                if(data.size() < 20) {
                                    hasMore = false;
                                }
                            }
                            else {
                                Tools.getInstance().ShowToast(getContext(),"网络错误，请重试 或 联系客服");
                            }
                        }
                        catch (JSONException ej)
                        {
                            ej.printStackTrace();
                            Tools.getInstance().ShowToast(getContext(),"网络错误，请重试 或 联系客服");
                        }
                    }
                    else
                    {
                        Tools.getInstance().ShowToast(getContext(),"网络错误，请重试 或 联系客服");
                    }
                }
                else {
                    Tools.getInstance().ShowError(getActivity(),e);
                }
                // The load-more indicator closes on every path, including errors, so the layout
                // can accept the next pull.
                refreshLayout.loadMoreComplete();
                isLoading = false;
            }
        });

    }

    /**
     * Posts notifyDataSetChanged to the handler. If the RecyclerView is in the middle of computing
     * layout when the task runs, it posts itself again instead, because RecyclerView rejects
     * notifications during layout. It keeps retrying until a run finds layout finished.
     */
    protected void notifyDataSetChangedSafely(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }
                else {
                    notifyDataSetChangedSafely(handler, recyclerView, adapter);
                }
            }
        });
    }
}
