/*
 * Shows a pull-to-refresh list that loads more as it scrolls, fetched page by page from the
 * LeanCloud cloud function jd_api with api_type GET_CIRCLE and ten rows per page. A pull, the
 * first visible showing with an empty list, or a flip of the switch runs downRefreshFunc, which
 * replaces the list with page one. Scrolling near the bottom runs onLoadMore, which posts
 * upRefreshFunc to append page mPage. The isLoading flag is shared by all these paths: it is set
 * before a request is posted and cleared at the end of its callback, so onRefresh, onLoadMore and
 * the scroll listener start nothing while a request is pending. The list belongs to the fragment
 * and is handed to HomeNewAdapter, so every change is followed by postAndNotifyAdapter.
 */
package com.daltatro.xiami.view.moments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdCircleFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    private HomeNewAdapter mHomeNewAdapter;
    private boolean isLoading = false,hasMoreData=true;
    /**
     * Backing list, passed by reference to mHomeNewAdapter; the callbacks change it in place and
     * changes appear on screen only after a notify.
     */
    private List<HomeItem> data = new ArrayList<>();
    /**
     * Bound to the main looper, so adapter notifications are queued on the UI thread whatever
     * thread the cloud callback runs on.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private FloatingActionButton upfab;
    /**
     * Tracks whether upfab is shown, so show and hide are called only when the state changes.
     */
    private boolean isUpVisible = false;
    private boolean isInit=false;
    /**
     * Mirror of the switch state, read from and written to the MMKV store xmzk under the key
     * jd_circle_share_fanli.
     */
    private boolean share_fanli=false;
    /**
     * Page index that load-more asks for next: it is 1 until a refresh succeeds, then 2, and it
     * goes up by one after each successful append.
     */
    private int mPage=1;

    private void initData() {
        data.clear();
    }

    /**
     * Replaces the list with the first page. If the result array is empty, the items
     * already shown stay as they are.
     */
    protected void downRefreshFunc() {
        // Always asks for page 1, whatever mPage holds.
        Map<String, Object> params=new HashMap<>();
        params.put("api_type","GET_CIRCLE");
        params.put("pageindex","1");
        params.put("pagesize","10");
        LCCloud.<String>callFunctionInBackground("jd_api",params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null && s != null) {
                    // A bare error string instead of JSON only shows a toast, and the list and
                    // mPage stay unchanged.
                    if (s.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(),"没有了");
                    } else {
                        try {
                            JSONObject jsonObject = JSON.parseObject(s);
                            // Only return 0 counts as success; any other code keeps the list and
                            // mPage as they are.
                            if(jsonObject.getIntValue("return")==0){
                                JSONObject result = jsonObject.getJSONObject("result");
                                JSONArray rows = result.getJSONArray("data");
                                if(rows.size()>0){
                                    // Clearing here, not before the request, keeps the old rows on
                                    // screen until a non-empty page has arrived.
                                    data.clear();
                                    postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                                    for (int i=0;i<rows.size();i++){
                                        HomeItem mItem = new HomeItem(36,rows.getJSONObject(i));
                                        data.add(mItem);
                                    }
                                    postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                                }
                                // Set even when the page came back empty, so the next load-more
                                // asks for page 2.
                                mPage=2;
                            }else {
                                Tools.getInstance().ShowToast(getActivity(),"网络错误，请重试 或 联系客服");
                            }
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(),"网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(),e);
                }
                // Every branch that returns normally reaches these two lines, so the refresh
                // spinner stops and isLoading is released after success, the error string and
                // failures alike.
                canRefreshLayout.refreshComplete();
                isLoading=false;
            }
        }));

    }

    RecyclerView.OnScrollListener getOnBottomListener(LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                // Example: with 20 items the threshold is 13, so load-more starts once the row at
                // index 13 or later is on screen, seven rows before the end.
                boolean canLoadMore =
                        lastVisibleItemPosition >= mHomeNewAdapter.getItemCount() - 7;
                // Scrolling down (dy > 0) hides the back-to-top button and scrolling up shows it;
                // isUpVisible limits this to one call per change of direction.
                if (dy > 0 && isUpVisible) {
                    isUpVisible = false;
                    upfab.hide();
                } else if (dy < 0 && !isUpVisible) {
                    isUpVisible = true;
                    upfab.show();
                }
                // While no row past index 8 is visible the button stays hidden even when scrolling
                // up, so it shows only once the user is past the first nine rows.
                if(lastVisibleItemPosition<=8 && isUpVisible ) {
                    isUpVisible = false;
                    upfab.hide();
                }
                // The size check stops load-more from firing before the first page arrives.
                // onLoadMore sets isLoading before the post, so scroll events in the meantime
                // cannot start a second request.
                if (!isLoading && canLoadMore && hasMoreData && data.size()>0) {
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is inherited and kept across calls, so when the fragment's view is recreated
        // the existing list, adapter and listeners are returned instead of being built again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_moments, container, false);
            canRefreshLayout = rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            upfab=rootView.findViewById(R.id.fab);
            upfab.hide();
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    upfab.hide();
                    mRecyclerView.scrollToPosition(0);
                }
            });

            Switch s=rootView.findViewById(R.id.s_v);
            MMKV kv = MMKV.mmkvWithID("xmzk");
            this.share_fanli=kv.getBoolean("jd_circle_share_fanli",false);
            s.setChecked(this.share_fanli);
            s.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // A flip resets paging and empties the list at once, then reloads page one;
                    // isLoading is set before the post so scroll events and onLoadMore start
                    // nothing in between.
                    share_fanli=b;
                    kv.edit().putBoolean("jd_circle_share_fanli",share_fanli);
                    mPage=1;
                    data.clear();
                    postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                    isLoading=true;
                    canRefreshLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            downRefreshFunc();
                        }
                    });
                }
            });



            if (data.size()<1) {
                initData();
            }
            MyLinearLayoutManager mMyLinearLayoutManager=new MyLinearLayoutManager(getActivity());
            mMyLinearLayoutManager.setRecycleChildrenOnDetach(true);
            mRecyclerView.setLayoutManager(mMyLinearLayoutManager);
            mHomeNewAdapter = new HomeNewAdapter(getActivity(),null,-1,data);
            mRecyclerView.setAdapter(mHomeNewAdapter);
            // Added only inside the rootView check, so recreating the view does not stack a second
            // listener.
            mRecyclerView.addOnScrollListener(getOnBottomListener(mMyLinearLayoutManager));


        }

        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Only on the first visible showing, and only if nothing is loaded yet, the layout's auto
        // refresh is started; later visibility changes do nothing.
        if (isVisible && !isInit) {
            isInit = true;
            if (data.size()<1) {
                canRefreshLayout.autoRefresh();
            }
        }
    }


    @Override
    public void onLoadMore() {
        // With a request already pending, the load-more indicator is closed at once instead of
        // waiting on a request this call did not start.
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
    public void onRefresh() {
        // Same guard as onLoadMore: a pull while another request is pending only closes the
        // refresh spinner.
        if (!isLoading) {
            isLoading = true;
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




    /**
     * RecyclerView throws if its adapter is notified while it computes a layout, so this checks
     * isComputingLayout on the main thread and reposts itself until the notify can run.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    // still laying out: try again on a later pass
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    protected void upRefreshFunc() {
        Map<String, Object> params=new HashMap<>();
        params.put("api_type","GET_CIRCLE");
        // Uses the current mPage; the callback advances it only when the response has return 0.
        params.put("pageindex",mPage+"");
        params.put("pagesize","10");
        LCCloud.<String>callFunctionInBackground("jd_api",params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null && s != null) {
                    if(s.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(),"没有了");
                    } else {
                        try {
                            JSONObject jsonObject = JSON.parseObject(s);
                            if(jsonObject.getIntValue("return")==0) {
                                JSONObject result = jsonObject.getJSONObject("result");
                                JSONArray rows = result.getJSONArray("data");
                                // Rows are appended after the existing ones; an empty page adds
                                // nothing, but mPage still advances.
                                if(rows.size()>0) {
                                    for (int i = 0; i < rows.size(); i++) {
                                        HomeItem mItem = new HomeItem(36, rows.getJSONObject(i));
                                        data.add(mItem);
                                    }
                                    postAndNotifyAdapter(handler, mRecyclerView, mHomeNewAdapter);
                                }
                                mPage++;
                            } else {
                                Tools.getInstance().ShowToast(getActivity(),"网络错误，请重试 或 联系客服");
                            }
                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(),"网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(),e);
                }
                // As in downRefreshFunc, every normally returning branch ends here, closing the
                // load-more indicator and releasing isLoading.
                canRefreshLayout.loadMoreComplete();
                isLoading=false;
            }
        }));
    }
}
