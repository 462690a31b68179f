/*
 * Shows a paged product list from the vip_api cloud function (api_type GOODS_LIST) inside a
 * pull-to-refresh layout, where pull-down reloads and load-more or scrolling near the end fetches
 * the next page. onRefresh and onLoadMore set isLoading and, after 50 ms, call downRefreshFunc or
 * upRefreshFunc. Their callbacks change the shared data list, mPage and hasMoreData, then clear
 * isLoading and close the layout's indicator. onViewCreated hands the same data list to
 * VipNewRecyclerViewAdapter, attaches the scroll listener and starts the first load, so it relies
 * on onCreateView having found the views first.
 */
package com.daltatro.xiami.view.vip;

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

public class VipNewFragment extends MyBaseFragment  implements CanRefreshLayout.OnRefreshListener,
        CanRefreshLayout.OnLoadMoreListener {

    private CanRefreshLayout  canRefreshLayout;
    private View mView;
    private RecyclerView mRecyclerView;
    /**
     * Set before a request is scheduled and cleared only in that request's callback, so a reload
     * and a load-more do not run at the same time.
     */
    private boolean isLoading = false;
    private VipNewRecyclerViewAdapter recyclerViewAdapter;
    private ImageView  upfab;
    /**
     * Only the scroll listener reads this; a load-more started by the layout itself in onLoadMore
     * does not check it.
     */
    private boolean hasMoreData = true;

    /**
     * The adapter holds this same list object, so it is changed in place and never reassigned.
     */
    private List<JSONObject> data = new ArrayList<>();
    // 页码控制
    private int mPage = 1;
    /**
     * Bound to the main looper so adapter notifications run on the UI thread, whatever thread the
     * cloud callback uses.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void setArguments(Bundle bundle){
        super.setArguments(bundle);
    }

    protected void downRefreshFunc() {
        // Always page 1 with 20 items; the other keys match upRefreshFunc so both read the same
        // list.
        Map<String, Object> dParams = new HashMap<>();
        dParams.put("api_type","GOODS_LIST");
        dParams.put("pageindex","1");
        dParams.put("pagesize",String.valueOf(20));
        dParams.put("channelType","1");
        dParams.put("sourceType","0");
        LCCloud.<String>callFunctionInBackground("vip_api", dParams).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException error) {
                if (error == null && result != null) {
                    // A literal "error" result means the server has nothing to give; a toast is
                    // shown and the list is left as it was.
                    if (result.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray  goods = JSON.parseArray(result);
                            // An empty first page leaves the current rows on screen instead of
                            // blanking them.
                            if (goods.size() > 0) {
                                // Clearing first makes a reload replace rows instead of
                                // duplicating them; both notifications are queued on the main
                                // looper rather than run inline.
                                data.clear();
                                postAndNotifyAdapter(handler,mRecyclerView,recyclerViewAdapter);
                                for(int i= 0;i < goods.size();i++) {
                                    data.add(goods.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler,mRecyclerView,recyclerViewAdapter);
                            }
                            // Page 1 is now loaded, so the next load-more asks for page 2;
                            // hasMoreData is true only when this page had items.
                            mPage =2;
                            hasMoreData = goods.size() > 0;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    // Also reached when there is no error but the result is null, so ShowError may
                    // receive a null error.
                    Tools.getInstance().ShowError(getActivity(), error);
                }
                // Runs on every outcome, parse failure included, so the spinner stops and
                // isLoading lets later loads through.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }
    /**
     * Appends page mPage to the list. An empty page clears hasMoreData, and only a reload sets it
     * back to true, so the scroll trigger stays off until then.
     */
    protected void upRefreshFunc() {
        Map<String, Object> dParams = new HashMap<>();
        dParams.put("api_type","GOODS_LIST");
        dParams.put("pageindex",""+ mPage);
        dParams.put("pagesize",String.valueOf(20));
        dParams.put("channelType","1");
        dParams.put("sourceType","0");
        LCCloud.<String>callFunctionInBackground("vip_api", dParams).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException error) {
                if (error == null) {
                    if (result.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray  goods = JSON.parseArray(result);
                            if (goods.size() > 0) {
                                for(int i= 0;i < goods.size();i++) {
                                    data.add(goods.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler,mRecyclerView,recyclerViewAdapter);
                            }else{
                                hasMoreData = false;
                            }
                            // Advances after an empty page too; with pages 2 and 3 loaded and page
                            // 4 empty, mPage becomes 5.
                            mPage++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), error);
                }
                // Closes the load-more indicator opened by the layout or by onLoadMore.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager staggeredGridLayoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The layout manager has span count 1, so a one-element array holds the last
                // visible adapter row, where row 0 is the header and each later row holds two
                // items.
                int[] lastPositions = staggeredGridLayoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItemPosition = lastPositions[0];

                // The back-to-top button shows once row 9 or a later row is visible.
                if (lastVisibleItemPosition > 8) {
                    upfab.setVisibility(View.VISIBLE);
                }else{
                    upfab.setVisibility(View.GONE);
                }
                // Counts rows, not items: with 20 items the adapter has 11 rows, so the bottom is
                // reached once row 4 is visible.
                boolean isBottom =
                        lastVisibleItemPosition >= recyclerViewAdapter.getItemCount() -7;
                // onLoadMore sets isLoading before its 50 ms delay. Otherwise later
                // scroll events in that gap would queue more requests. data.size() > 0 stops
                // load-more from firing before the first refresh has filled the list.
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }



    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Only views are looked up here; the layout manager and adapter are attached in
        // onViewCreated.
        mView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
        canRefreshLayout = mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView )mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);
        upfab = mView.findViewById(R.id.fab);
        upfab.setOnClickListener( new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Jumps to the header row without animating.
                mRecyclerView.scrollToPosition(0);
            }
        });
        return mView;
    }

    @Override
    public void onLoadMore() {
        // A load-more while another request runs is refused, and its indicator is closed so it
        // does not stay open.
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
            // A refresh while a request runs is refused and its indicator closed at once.
            canRefreshLayout.refreshComplete();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // One column, because each adapter row already lays out two products side by side.
        StaggeredGridLayoutManager mLayoutManager = new MyStaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        recyclerViewAdapter = new VipNewRecyclerViewAdapter(this.getContext(),this,data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener((StaggeredGridLayoutManager) mRecyclerView.getLayoutManager()));
        // Loads only when the list is empty; the data field outlives a recreated view, so existing
        // rows are kept.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }
    protected void postAndNotifyAdapter(
            final Handler handler,
            final RecyclerView recyclerView,
            final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // RecyclerView throws if notifyDataSetChanged is called while it computes layout,
                // so the runnable posts itself again until the layout pass has ended.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

}
