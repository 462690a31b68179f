/*
 * Shows a paged list of recommended goods, two per row, fetched from the "getAiRecommens" cloud
 * function. The first time the fragment becomes visible it triggers autoRefresh, which leads
 * through onRefresh to downRefreshFunc; that loads page 1 and replaces the list. Scrolling near
 * the end, or a load-more gesture, goes through onLoadMore to upRefreshFunc, which appends the
 * page held in page. Both paths share isLoading, so only one request runs at a time, and each
 * cloud callback clears it. The data list is the one the adapter was built with, so rows appear
 * once the adapter is notified.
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
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeLikeFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener{

 private CanRefreshLayout canRefreshLayout;
 private RecyclerView mRecyclerView;
 ImageView upfab;
 private HomeNewAdapter mHomeNewAdapter;
 private boolean isLoading = false;
 private boolean hasMoreData = true;
 private List<HomeItem> data = new ArrayList<>();
 /**
  * Passed to the adapter in onCreateView, so setItemCat must run before the view is created to
  * have any effect there.
  */
 private int mItemCat = 0;
 /**
  * Next page number for load-more: it is 0 until the first successful refresh sets it to 2, and
  * each successful load-more adds 1.
  */
 private int page = 0;
 private Handler handler = new Handler(Looper.getMainLooper());
 private boolean isInit = false;
 /**
  * Used as the view type of every HomeItem built here.
  */
 private int cellType = 6;
 /**
  * Applied to the RecyclerView only if it is non-null when onCreateView runs; this class never
  * assigns it.
  */
 RecyclerView.RecycledViewPool mPool;
 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
  // When the view already exists it is returned as is, so the listeners and adapter wired on first
  // creation are kept and not built again.
  if (rootView == null) {
   rootView = inflater.inflate(R.layout.fragment_normal, container, false);
  }
  else {
   return rootView;
  }

  rootView.findViewById(R.id.sort_bar).setVisibility(View.GONE);
  canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
  canRefreshLayout.setStyle(1, 1);
  canRefreshLayout.setOnLoadMoreListener(this);
  canRefreshLayout.setOnRefreshListener(this);
  mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
  mRecyclerView.setHasFixedSize(true);
  upfab = (ImageView) rootView.findViewById(R.id.fab);
  upfab.setVisibility(View.GONE);
  upfab.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    mRecyclerView.scrollToPosition(0);
   }
  });
  LinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(getContext());
  linearLayoutManager.setRecycleChildrenOnDetach(true);
  mRecyclerView.setLayoutManager(linearLayoutManager);
  if (mPool != null){
   mRecyclerView.setRecycledViewPool(mPool);
  }

  mHomeNewAdapter = new HomeNewAdapter(getActivity(), this, this.mItemCat, data);
  mRecyclerView.setAdapter(mHomeNewAdapter);
  mRecyclerView.addOnScrollListener(getOnBottomListener(linearLayoutManager));
  return rootView;
 }

 /**
  * Shows or hides the back-to-top button, and starts load-more as the list nears its end.
  */
 RecyclerView.OnScrollListener getOnBottomListener(LinearLayoutManager layoutManager) {
  return new RecyclerView.OnScrollListener() {
   @Override
   public void onScrolled(RecyclerView view, int dx, int dy) {
    int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
    // Counts as near the end within the last seven positions: with 20 adapter items the threshold
    // is 20-1-6 = 13, so any last visible position of 13 or more qualifies.
    boolean isNearEnd = lastVisibleItemPosition >= mHomeNewAdapter.getItemCount() - 1 - 6;
    // The back-to-top button appears only once the last visible position passes 8.
    if(lastVisibleItemPosition <= 8){
     upfab.setVisibility(View.GONE);
    }else{
     upfab.setVisibility(View.VISIBLE);
    }
    // onLoadMore sets isLoading so later scroll events don't start a second request;
    // data.size()>2 keeps this from firing before the first page has filled the list.
    if (!isLoading && isNearEnd && hasMoreData && data.size()>2) {
     onLoadMore();
    }

   }

  };
 }

 @Override
 protected void onFragmentVisibleChange(boolean isVisible) {
  // isInit limits autoRefresh to the first time the page becomes visible, and it relies on
  // onCreateView having already set canRefreshLayout.
  if (isVisible && !isInit) {
   isInit = true;
   canRefreshLayout.autoRefresh();
  }
 }

 @Override
 public void onLoadMore() {
  // A load-more is dropped while another load is still running.
  if (isLoading){
   canRefreshLayout.loadMoreComplete();
   return;
  }
  isLoading = true;
  // The request is posted to the layout's queue rather than started inside the listener call.
  canRefreshLayout.post(new Runnable() {
   @Override
   public void run() {
    upRefreshFunc();
   }
  });
 }

 @Override
 public void onRefresh() {
  // A pull-to-refresh is dropped, and its spinner stopped, while another load is still running.
  if (!isLoading){
   isLoading = true;
  }else{
   canRefreshLayout.refreshComplete();
   return;
  }

  canRefreshLayout.post(new Runnable() {
   @Override
   public void run() {
    downRefreshFunc();
   }
  });
 }

 protected void downRefreshFunc() {
  Map<String, Object> params = new HashMap<String, Object>();
  params.put("pid", Tools.getInstance().default_pid);
  params.put("device_type", "UTDID");
  params.put("device_value", Tools.getInstance().imei);
  params.put("page_size","20");
  // The page number is always 1 here; with page_size 20 this gives at most 10 rows.
  params.put("page_no","1");
  params.put("material_id","3756");
  LCCloud.<String>callFunctionInBackground("getAiRecommens", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
   @Override
   public void done(String object, LCException e) {
    // A failed call, a null body or the literal "error" skips parsing, but the spinner is still
    // stopped and isLoading cleared below.
    if (e == null && object != null && !object.equals("error")) {
     try {
      JSONObject jsonObject = JSON.parseObject(object);
      int code = jsonObject.getIntValue("code");
      if (code == 1){
       page = 2;
       // This resets the end-of-data flag, so load-more works again after an earlier empty page.
       hasMoreData = true;
       JSONArray list = jsonObject.getJSONArray("data");
       // An empty first page keeps the old rows instead of clearing them.
       if (list.size()>0){
        data.clear();
        // The adapter is told about the emptied list at once, before it is refilled, so it never
        // holds positions past the new size.
        mRecyclerView.getAdapter().notifyDataSetChanged();
        // Items are paired into rows, and an odd trailing item is dropped: 5 items give rows (0,1)
        // and (2,3), and item 4 is not shown.
        for (int i=0;i<list.size();i=i+2){
         if (i+1<list.size()){
          LCObject goods1 = Tools.getInstance().convertJsonToLCObject(list.getJSONObject(i));
          LCObject goods2 = Tools.getInstance().convertJsonToLCObject(list.getJSONObject(i+1));
          HomeItem item = new HomeItem(cellType, goods1, goods2);
          data.add(item);
         }
        }
        postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
       }
      }

     } catch (JSONException e1) {
      e1.printStackTrace();
     }

    }
    // This runs whether or not the response parsed, so a bad reply does not leave the spinner or
    // the isLoading lock stuck.
    canRefreshLayout.refreshComplete();
    isLoading = false;
   }
  }));
 }

 /**
  * 等 RecyclerView 布局计算结束后再刷新整个列表
  */
 protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {
  // Keeps re-posting to the main looper until the RecyclerView is no longer computing layout,
  // since notifying during a layout pass makes RecyclerView throw.
  handler.post(new Runnable() {
   @Override
   public void run() {
    if (!recyclerView.isComputingLayout()) {
     adapter.notifyDataSetChanged();
    }
    else {
     postAndNotifyAdapter(handler, recyclerView, adapter);
    }
   }
  });
 }

 protected void upRefreshFunc() {
  Map<String, Object> params = new HashMap<String, Object>();
  params.put("pid", Tools.getInstance().default_pid);
  params.put("device_type", "UTDID");
  params.put("device_value", Tools.getInstance().imei);
  params.put("page_size","20");
  // This is the value set by the last refresh or load-more; it reaches the server only as a
  // string.
  params.put("page_no",String.valueOf(page));
  params.put("material_id","3756");
  LCCloud.<String>callFunctionInBackground("getAiRecommens", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
   @Override
   public void done(String object, LCException e) {
    if (e == null && object != null && !object.equals("error")) {
     try {
      JSONObject jsonObject = JSON.parseObject(object);
      int code = jsonObject.getIntValue("code");
      if (code == 1){
       // The page advances only when code is 1, so a failed page is asked for again on the next
       // load-more.
       page = page + 1;
       JSONArray list = jsonObject.getJSONArray("data");
       if (list.size()>0) {
        for (int i=0;i<list.size();i=i+2){
         if (i+1<list.size()){
          LCObject goods1 = Tools.getInstance().convertJsonToLCObject(list.getJSONObject(i));
          LCObject goods2 = Tools.getInstance().convertJsonToLCObject(list.getJSONObject(i+1));
          HomeItem item = new HomeItem(cellType, goods1, goods2);
          data.add(item);
         }
        }
        // The adapter is notified directly here, without the deferral downRefreshFunc uses.
        mRecyclerView.getAdapter().notifyDataSetChanged();
       }else{
        // An empty page marks the end; scroll-driven load-more stops until a refresh resets
        // hasMoreData.
        hasMoreData = false;
       }

      }

     } catch (JSONException e1) {
      e1.printStackTrace();
     }
    }else{
     // A failed call or an "error" reply also stops further load-more until the next refresh.
     hasMoreData = false;
    }
    canRefreshLayout.loadMoreComplete();
    isLoading = false;
   }
  }));
 }

 @Override
 public void setArguments(Bundle args) {
  super.setArguments(args);
 }

 /**
  * mFragmentTag is built from the class name and the category, so category 3 gives
  * "HomeLikeFragment_3".
  */
 public void setItemCat(int itemCat){
  this.mItemCat = itemCat;
  mFragmentTag = HomeLikeFragment.class.getSimpleName() + "_" + mItemCat;
 }

}
