/*
 * Shows a paged ranking list fetched from the cloud function douyin_api, with pull-to-refresh and
 * load-more. onViewCreated builds the adapter over the shared data list and starts an automatic
 * refresh when that list is empty. onRefresh and onLoadMore each set isLoading and, after 50 ms,
 * call downRefreshFunc or upRefreshFunc. Their callbacks fill data, advance mPage and clear
 * isLoading. A scroll listener triggers onLoadMore near the end of the list and toggles a
 * back-to-top button, and adapter notifications go through postAndNotifyAdapter so they never run
 * during a layout pass.
 */
package com.daltatro.xiami.view.home;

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

public class DyFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private String mItemCat;
    private RecyclerView mRecyclerView;
    /**
     * True from the moment a refresh or load is scheduled until its callback finishes, so the two
     * requests never overlap.
     */
    private boolean isLoading = false;
    /**
     * Set false when a load-more page comes back empty, which stops scroll-triggered loads; a
     * refresh that returns items sets it true again.
     */
    private boolean hasMoreData = true;
    /**
     * Shared with the adapter by reference, so adding or clearing here changes what the adapter
     * shows once it is notified.
     */
    private List<JSONObject> data = new ArrayList<>();
    /**
     * Next page to request on load-more; a refresh always fetches page 1 and then resets this to
     * 2.
     */
    private int mPage = 1;
    private Handler handler = new Handler(Looper.getMainLooper());
    private DyRecyclerViewAdapter recyclerViewAdapter;
    private CanRefreshLayout canRefreshLayout;
    private View mView;
    private ImageView upfab;

    /**
     * 下拉刷新
     */
    protected void downRefreshFunc() {
        // Always requests page 1 with 20 items, whatever mPage holds.
        Map paramsMap=new HashMap();
        paramsMap.put("api_type","GET_RANK");
        paramsMap.put("pageindex", "1");
        paramsMap.put("pagesize", "20");

        LCCloud.<String>callFunctionInBackground("douyin_api", paramsMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

            @Override
            public void done(String result, LCException avException) {
                if(avException==null){
                    // The literal string "error" in place of an array only shows a toast; data,
                    // mPage and hasMoreData are left as they were.
                    if(result.equals("error")){
                       Tools.getInstance().ShowToast(getActivity(),"没有了");
                    }else{
                        try {
                            JSONArray resultArray= JSON.parseArray(result);
                            // An empty array leaves the current list on screen; only a non-empty
                            // first page replaces it.
                            if(resultArray.size()>0){
                                hasMoreData=true;
                                data.clear();
                                // Both notifications are queued to the main looper, and each reads
                                // data when it runs, not when it was posted.
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter );
                                for(int i=0;i<resultArray.size();i++){
                                    data.add(resultArray.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter );
                            }
                            // Page 1 is loaded, so the next load-more asks for page 2; this also
                            // runs when the array was empty.
                            mPage=2;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(),"网络错误，请重试 或 联系客服");
                        }
                    }
                }else{
                    Tools.getInstance().ShowError(getActivity(),avException);
                }
                // Reached on every handled outcome (success, "error" or failure), so the spinner
                // stops and isLoading is released.
                canRefreshLayout.refreshComplete();
                isLoading=false;
            }
        }));
    }


    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The layout manager is built with one span, so a one-element array holds its
                // single last visible position.
                int[] positions=new int[1];
                positions=layoutManager.findLastVisibleItemPositions(  positions);
                // This counts adapter rows, not items, since each row of DyRecyclerViewAdapter
                // holds two items.
                int lastPosition=positions[0];

                // The back-to-top button appears once the last visible row is past row 8.
                if(lastPosition<=8){
                    upfab.setVisibility(View.GONE);
                }else{
                    upfab.setVisibility(View.VISIBLE);
                }
                // Loading starts when the last visible row is within 7 of the end: with 40 items
                // the adapter has 20 rows, so it starts once row 13 is visible.
                boolean isBottom =
                        lastPosition >= recyclerViewAdapter.getItemCount()-7;
                if (!isLoading && isBottom && hasMoreData) {
                    // While data is empty, scrolling cannot ask for a later page before the first
                    // refresh has filled the list.
                    if(data.size()>0){
                        onLoadMore();
                    }

                }
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mView=inflater.inflate(
                R.layout.fragment_jiukuai_detail, container, false);

        canRefreshLayout=mView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);

        mRecyclerView=mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);

        upfab=mView.findViewById(R.id.fab);
        upfab.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.scrollToPosition(0);
            }
        } );
        return mView;
    }

    RecyclerView.RecycledViewPool mPool;
    @Override
    public void onLoadMore() {
        // Both the scroll listener and the layout's pull-up call here, so the flag is checked and
        // set here.
        if(isLoading){
            canRefreshLayout.loadMoreComplete();
            return;
        }
        // The flag is set before the delayed post, so another call within the 50 ms is turned away
        // above.
        isLoading=true;
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {

                upRefreshFunc();
            }
        }, 50);

    }

    @Override
    public void onRefresh() {
        // A refresh while any request is in flight is dropped, and its indicator is closed at
        // once.
        if(!isLoading){
            isLoading=true;
            canRefreshLayout.postDelayed( new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        }else{
            canRefreshLayout.refreshComplete();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // One span column; the adapter draws each row as two side-by-side cells.
        MyStaggeredGridLayoutManager layoutManager=new MyStaggeredGridLayoutManager( 1,StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager( layoutManager );
        recyclerViewAdapter=new DyRecyclerViewAdapter(getContext() , this , data);
        mRecyclerView.setAdapter(  recyclerViewAdapter);

        mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
        // data is a field of the fragment, so when only the view is rebuilt the old items are
        // reused and no automatic refresh runs.
        if(data.size()<1){
            canRefreshLayout.autoRefresh();
        }
    }

    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // RecyclerView throws if notifyDataSetChanged is called during a layout pass, so
                // the call is re-posted until the layout is done.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                }else {
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    public void setItemCat(String cat) {
        mItemCat=cat;
        // The tag is the class name followed by the category, so fragments for different
        // categories get different tags.
        mFragmentTag=DyFragment.class.getSimpleName()+mItemCat;
    }

    /**
     * 上拉加载更多
     */
    protected void upRefreshFunc() {
        Map paramsMap=new HashMap();
        paramsMap.put("api_type","GET_RANK");
        // Uses mPage as the page index, with 20 per page to match the refresh size.
        paramsMap.put("pageindex", String.valueOf(mPage));
        paramsMap.put("pagesize", String.valueOf(20));

        LCCloud.<String>callFunctionInBackground("douyin_api", paramsMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

            @Override
            public void done(String result, LCException avException) {
                if(avException==null){
                    if(result.equals("error")){
                        Tools.getInstance().ShowToast(getActivity(),"没有了");
                    }else{
                        try {
                            JSONArray resultArray= JSON.parseArray(result);

                            // Items are only appended here, never replaced; an empty page ends
                            // scroll paging through hasMoreData.
                            if(resultArray.size()>0){
                                for(int i=0;i<resultArray.size();i++){
                                    data.add(resultArray.getJSONObject(i));
                                }
                                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter );
                            }else{
                                hasMoreData=false;
                            }
                            // Advances even on an empty page, so a later manual pull-up asks for
                            // the page after it.
                            mPage++;

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(),"网络错误，请重试 或 联系客服");
                        }
                    }
                }else{
                    Tools.getInstance().ShowError(getActivity(),avException);
                }
                // As on the refresh path, this runs on each handled outcome, so the footer closes
                // and isLoading clears.
                canRefreshLayout.loadMoreComplete();
                isLoading=false;
            }
        }));
    }

}
