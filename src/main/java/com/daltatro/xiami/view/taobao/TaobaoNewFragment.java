/*
 * Shows a refreshable, paged list filled from the LeanCloud cloud function "get_tb_items", ordered
 * by createdAt. A pull-down refresh, or the first time the fragment becomes visible, rebuilds data
 * as the header HomeItem(31) plus one HomeItem per returned object. Load-more, started by the
 * refresh layout or by scrolling near the end, appends the next batch using the last item's
 * createdAt as the lastItem cursor. The isLoading flag is shared by both paths so only one request
 * runs at a time, and hasMoreData stops scroll paging after an empty batch until the next refresh.
 */
package com.daltatro.xiami.view.taobao;

import android.os.Bundle;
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
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaobaoNewFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    /**
     * When non-null at view creation, it is installed as the RecyclerView's view pool.
     */
    RecyclerView.RecycledViewPool mPool;
    private RecyclerView mRecyclerView;
    private HomeNewAdapter mHomeNewAdapter;
    /**
     * Set in onRefresh or onLoadMore before posting a request and cleared only in that request's
     * callback, whatever its outcome.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more returns an empty array and set again by each successful refresh;
     * only the scroll listener checks it.
     */
    private boolean hasMoreData=true;

    private ImageView upfab;
    /**
     * Holds a HomeItem(31) header at index 0, followed by one item cell per object from the cloud
     * function.
     */
    private List<HomeItem> data = new ArrayList<HomeItem>();
    private CanRefreshLayout canRefreshLayout;
    /**
     * View type given to every fetched object; the header uses 31 instead.
     */
    private int cellType=5;
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }
    protected void downRefreshFunc(){
        Map<String, Object> params = new HashMap<>();
        params.put("orderKey", "createdAt");
        LCCloud.<String>callFunctionInBackground("get_tb_items", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException ex) {
                // A failed call, a null body or the literal "error" leaves data untouched, but the
                // spinner is still stopped and isLoading cleared below.
                if (ex == null && s != null && !s.equals("error")) {
                    JSONArray jsonobj;
                    try {
                        jsonobj = JSON.parseArray(s);
                        // parseArray runs before the list is touched, so a body it rejects keeps
                        // the old list; on success the header goes back at index 0 and objects
                        // follow in returned order.
                        data.clear();
                        hasMoreData=true;
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                        HomeItem fanliCell=new HomeItem(31);
                        data.add(fanliCell);
                        for (int i = 0; i < jsonobj.size(); i++) {
                            LCObject object= LCObject.parseLCObject(jsonobj.getString(i));
                            HomeItem fanliCell1=new HomeItem(cellType,object);
                            data.add(fanliCell1);
                        }
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                canRefreshLayout.refreshComplete();
                isLoading=false;
            }
        }));
    }
    RecyclerView.OnScrollListener getOnBottomListener(final LinearLayoutManager layoutManager){
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItem=layoutManager.findLastVisibleItemPosition();
                //滑过第8项后显示回到顶部按钮
                if(lastVisibleItem <= 8){
                    upfab.setVisibility(View.GONE);
                }else {
                    upfab.setVisibility(View.VISIBLE);
                }
                // Bottom means within seven of the end: with 30 entries, header included, last
                // visible positions 23 and up count.
                boolean isBottom =  lastVisibleItem >=  mRecyclerView.getAdapter().getItemCount() -7;
                if (!isLoading&&isBottom&&hasMoreData){
                    // Two or fewer entries (the header and at most one item) never trigger paging
                    // from scrolling.
                    if (data.size()<=2){
                        return;
                    }
                    // onLoadMore sets isLoading before posting so that later scroll events cannot
                    // queue a second load. It is cleared in the upRefreshFunc callback.
                    onLoadMore();
                }
            }
        };
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is reused, so views, listeners and the adapter are built only on the first call
        // and data is kept when the view is requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home_new, container, false);
            canRefreshLayout=(CanRefreshLayout) rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1,1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);
            mRecyclerView = rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            upfab=rootView.findViewById(R.id.fab);
            upfab.setVisibility(View.GONE);

            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecyclerView.scrollToPosition(0);
                }
            });
            final LinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
            layoutManager.setRecycleChildrenOnDetach(true);
            mRecyclerView.setLayoutManager(layoutManager);
            if (mPool != null) mRecyclerView.setRecycledViewPool(mPool);
            // Gives the adapter the header entry before any load has returned.
            if (data.size()<1){
                HomeItem fanliCell=new HomeItem(31);
                data.add(fanliCell);
            }
            mHomeNewAdapter = new HomeNewAdapter(getActivity(),this,-1, data);
            mRecyclerView.setAdapter(mHomeNewAdapter);
            //创建并设置Adapter
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
            //item被回收时清除其图片加载
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if(!FixMemLeak.ActivityNoDestory(getActivity())) return;
                    ImageView img = holder.itemView.findViewById(R.id.postImage);
                    if (null != img) {
                        Glide.with(TaobaoNewFragment.this).clear(img);
                    }
                }
            });
        }
        return rootView;
    }
    private boolean isInit = false;
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // isInit limits this to one autoRefresh per fragment instance; later visibility changes
        // load nothing.
        if (isVisible && !isInit) {
            isInit = true;
            canRefreshLayout.autoRefresh();
        }
    }
    @Override
    public void onLoadMore() {
        // A second request during any load only ends the load-more indicator, since no callback
        // would come to end it.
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

    @Override
    public void onPause() {
        super.onPause();
        // Stops the adapter's banner while paused, when it has one; onResume starts it again.
        if (null != mHomeNewAdapter.banner)  mHomeNewAdapter.banner.stop();
    }

    @Override
    public void onRefresh() {
        // Mirrors onLoadMore: isLoading is taken before posting downRefreshFunc, and a refresh
        // asked for during any load just ends the pull-down indicator.
        if (!isLoading) {
            isLoading=true;
            canRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            });
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != mHomeNewAdapter.banner)  mHomeNewAdapter.banner.start();
    }
    protected void upRefreshFunc(){
        Map<String, Object> params = new HashMap<>();
        params.put("orderKey", "createdAt");
        // lastItem is sent only when the last entry holds an object of class "item"; otherwise the
        // request carries just orderKey, like a refresh.
        if (data.size() > 0) {
            HomeItem fanliCell1=data.get(data.size() - 1);
            LCObject lastOne=fanliCell1.leanObjectFirst;
            if (null!=lastOne && lastOne.getClassName().equals("item")){
                params.put("lastItem", data.get(data.size() - 1).leanObjectFirst.getDate("createdAt"));
            }
        }
        LCCloud.<String>callFunctionInBackground("get_tb_items", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException ex) {
                if (ex == null && s != null && !s.equals("error")) {
                    JSONArray jsonobj;
                    try {
                        jsonobj = JSON.parseArray(s);
                        // An empty array marks the end of data and leaves the list unchanged; a
                        // non-empty batch is appended after existing entries without any duplicate
                        // check.
                        if (jsonobj.size() > 0) {
                            for (int i = 0; i < jsonobj.size(); i++) {
                                LCObject object = LCObject.parseLCObject(jsonobj.getString(i));
                                HomeItem fanliCell=new HomeItem(cellType,object);
                                data.add(fanliCell);
                            }
                            mRecyclerView.getAdapter().notifyDataSetChanged();
                        }
                        else{
                            hasMoreData=false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every outcome, errors included, so the footer stops and a later load can
                // start.
                canRefreshLayout.loadMoreComplete();
                isLoading=false;
            }
        }));
    }
}
