/*
 * Shows a pull-to-refresh list of goods, two per row, loaded page by page from LeanCloud cloud
 * functions. A pull-down calls onRefresh, and a pull-up or the scroll listener nearing the end
 * calls onLoadMore. Each of these posts a request method whose callback fills the shared data list
 * and notifies the adapter. isLoading is set before each request and cleared only in its callback,
 * page holds the next page to ask for, and hasMoreData stops load-more after an empty or failed
 * page. The first time the fragment becomes visible it starts a refresh itself.
 */
package com.daltatro.xiami.view.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.YmjApplication;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeFanliFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    private HomeNewAdapter mHomeNewAdapter;
    /**
     * True from the moment a refresh or load-more is accepted until its cloud-function callback
     * runs. onRefresh, onLoadMore and the scroll listener all check it, so only one request is in
     * flight at a time.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more page comes back empty or fails. Only downRefreshFunc2 sets it back
     * to true, so after that the scroll listener stops asking for more until a ranking refresh
     * succeeds.
     */
    private boolean hasMoreData = true;
    /**
     * Backs the adapter directly. Index 0 holds the item built with 40, index 1 the item built
     * with 10, and every later entry holds two goods. Callbacks change it and then call
     * notifyDataSetChanged.
     */
    private List<HomeItem> data = new ArrayList<>();
    private int cellType = 6;
    private ImageView upfab;
    /**
     * Applied in onCreateView only when it was set before the view is built; the fragment never
     * assigns it itself.
     */
    RecyclerView.RecycledViewPool mPool;
    /**
     * Guards the one-time automatic refresh in onFragmentVisibleChange.
     */
    private boolean isInit=false;
    /**
     * Set by downRefreshFunc. True sends upRefreshFunc to the ranking request, false to
     * getTbYouLike.
     */
    private  boolean isRank=true;
    /**
     * Next page to request on load-more. Each first-page success sets it to 2 and each later
     * success adds 1. For example, a refresh followed by two load-mores requests pages 2 and 3 and
     * leaves it at 4.
     */
    private int page=0;
    private String rankType="8";
    @Override
    protected void onFragmentVisibleChange(boolean b) {
        // The first visible call starts the first load through autoRefresh and leaves the banner
        // alone. Later visible calls restart the adapter's banner and hidden calls stop it, each
        // only when the adapter has one.
        if(b&&(!isInit)){
            isInit=true;
            canRefreshLayout.autoRefresh();
        }else if (b){
            if(mHomeNewAdapter.banner!=null) {
                mHomeNewAdapter.banner.start();
            }
        }else{
            if(mHomeNewAdapter.banner!=null) {
                mHomeNewAdapter.banner.stop();
            }
        }
        // Runs on every visible call, the first one included, but only while the view and activity
        // exist. It turns status-bar light mode off and gives the bar a white color with a
        // drawable background.
        if (b&&rootView!=null&&getActivity()!=null) {
            BarUtils.setStatusBarLightMode(getActivity().getWindow(), false);
            BarUtils.setStatusBarColor(getActivity(),getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.shape_liner_color3));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // The view is built only once. Later calls return the cached rootView, so listeners,
        // adapter and scroll listener are not attached twice, and data survives the fragment's
        // view being recreated.
        if (rootView==null) {
            //初始化变量
            rootView=inflater.inflate(R.layout.fragment_fanli, container, false);
            //初始化下拉刷新控件
            canRefreshLayout =  rootView.findViewById(R.id.refresh);
            //设置下拉刷新样式
            canRefreshLayout.setStyle(1,1);
            //设置上拉加载监听
            canRefreshLayout.setOnLoadMoreListener(this);
            //设置下拉刷新监听
            canRefreshLayout.setOnRefreshListener(this);
            //初始化 RecyclerView
            mRecyclerView =  rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            if (getActivity()!=null) {
                //设置 SearchBar
                BarUtils.addMarginTopEqualStatusBarHeight(rootView.findViewById(R.id.search_bar));
            }
            upfab=rootView.findViewById(R.id.fab);
            // Stays hidden until the scroll listener sees a last visible position above 8.
            upfab.setVisibility(View.GONE);
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecyclerView.scrollToPosition(0);


                }
            });
            TextView shareActionView=(TextView) rootView.findViewById(R.id.share);
            shareActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareUtil.shareGzh(getActivity());
                }
            });
            final LinearLayoutManager manager = new MyLinearLayoutManager(getContext());
            // Children are recycled when the RecyclerView detaches, so their views go back to the
            // recycled-view pool.
            manager.setRecycleChildrenOnDetach(true);
            mRecyclerView.setLayoutManager(manager);
            if(mPool!=null){
                mRecyclerView.setRecycledViewPool(mPool);
            }
            // Seeds the two fixed items only when data is empty, so a reused list keeps its goods
            // rows.
            if (data.size()<1) {
                HomeItem header = new HomeItem(40);
                data.add(header);
                HomeItem footer = new HomeItem(10);
                data.add(footer);
            }

            //设置 mRecyclerView adapter
            mHomeNewAdapter = new HomeNewAdapter(getActivity(), this, -1, data);

            mRecyclerView.setAdapter(mHomeNewAdapter);
            //添加上拉加载监听到 mRecyclerView
            mRecyclerView.addOnScrollListener(getOnBottomListener(manager));
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {

                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (!FixMemLeak.ActivityNoDestory(getActivity())) {
                        return;
                    }
                    ImageView view = holder.itemView.findViewById(R.id.postImage);
                    if (view != null) {
                        Glide.with(HomeFanliFragment.this).clear(view);
                    }
                }
            });
            // When YmjApplication.getOaid() is null, 5 characters or shorter, or contains a run of
            // zeros, the ranking request uses rankType 9 instead of 8.
            if(YmjApplication.getOaid()==null||YmjApplication.getOaid().length()<=5||
                    YmjApplication.getOaid().contains("0000-0000-")||  YmjApplication.getOaid().contains("00000000")){
                rankType="9";
            }
        }
        return rootView;
    }

    RecyclerView.OnScrollListener getOnBottomListener(final LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The last visible adapter position drives both the top button and the load-more
                // test.
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                // Positions 0 to 8 hide the button; from 9 on it is shown.
                if (lastVisibleItem <= 8) {
                    upfab.setVisibility(View.GONE);
                }else{
                    upfab.setVisibility(View.VISIBLE);
                }
                // True within the last seven positions. With 22 items, any last visible position
                // of 15 or more counts as the bottom.
                boolean isBottom =
                        lastVisibleItem >= mRecyclerView.getAdapter().getItemCount() - 7;
                // data.size()>6 stops an almost empty list from triggering load-more, for example
                // one holding only the two fixed items before the first refresh has filled it.
                if (!isLoading && isBottom&&hasMoreData&&data.size()>6) {
                    // onLoadMore sets isLoading before the request and only the response callback
                    // clears it, so scrolling again cannot send the same page twice.
                    onLoadMore();

                }
            }

        };
    }

    @Override
    public void onLoadMore() {
        // A second load-more while any request runs just stops the pull-up spinner.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        // Set before posting, so a scroll event that arrives before the posted runnable sees the
        // load as already started.
        isLoading = true;
        // The request runs later from the layout's message queue. Load-more here always uses the
        // ranking request, upRefreshFunc2.
        canRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc2();
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // Ignores a pull-down while any load is still running. The refresh spinner is then stopped
        // at once.
        if(!isLoading) {
            isLoading = true;
            canRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    // A pull-down always reloads page 1 of the ranking list.
                    downRefreshFunc2();
                }
            });
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    protected void downRefreshFunc() {
        // With a missing, short or zero-run OAID it sets isRank and falls back to the ranking
        // refresh. Otherwise it asks getTbYouLike for page 1, with the device OAID and 20 items
        // per page.
        if(YmjApplication.getOaid()==null||YmjApplication.getOaid().length()<=5||
                YmjApplication.getOaid().contains("0000-0000-") ||
        YmjApplication.getOaid().contains("00000000")
        ){
            isRank=true;
            downRefreshFunc2();
            return;
        }
        // Remembered so that upRefreshFunc keeps paging from the same source as the first page.
        isRank=false;
        Map<String,Object> param=new HashMap<>();
        param.put("sys","android");
        param.put("device_value", YmjApplication.getOaid());
        param.put("page_size","20");
        param.put("page_no","1");
        LCCloud.<String>callFunctionInBackground("getTbYouLike", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                // An exception, a null result or the literal "error" skips parsing. The spinner is
                // still stopped and isLoading cleared below.
                if(e==null&&s!=null&&(!s.equals("error"))){
                    try{
                        JSONObject param = JSON.parseObject(s);
                        // This function reports success with code 1, whereas the ranking function
                        // uses 0.
                        if(param.getIntValue("code")==1) {
                            page=2;
                            JSONArray alist = param.getJSONArray("data");
                            // page has already been reset to 2 at this point. An empty list still
                            // keeps the old rows.
                            if (alist.size() > 0) {
                                data.clear();
                                // Tells the adapter the list is empty before the fixed items and
                                // new rows are added back.
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                HomeItem header = new HomeItem(40);
                                data.add(header);
                                HomeItem footer = new HomeItem(10);
                                data.add(footer);
                                // Pairs elements i and i+1 into one row. An odd last element has
                                // no partner and is left out: 5 entries give rows (0,1) and (2,3),
                                // and entry 4 is dropped.
                                for (int i = 0; i < alist.size(); i += 2) {
                                    int j = i + 1;
                                    if (j < alist.size()) {
                                        LCObject goodInfoObject = Tools.getInstance().convertJsonToLCObject(alist.getJSONObject(i));
                                        LCObject goodInfoObject2 = Tools.getInstance().convertJsonToLCObject(alist.getJSONObject(j));
                                        HomeItem cell = new HomeItem(cellType, goodInfoObject, goodInfoObject2);
                                        data.add(cell);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }catch (JSONException json){
                        // Malformed JSON is only logged, and the current rows stay.
                        json.printStackTrace();
                    }
                }
                // Reached on every outcome, so the spinner always stops and a new request can
                // start.
                canRefreshLayout.refreshComplete();
                isLoading=false;
            }
        }));
    }
    /**
     * Loads page 1 of the ranking list with the current rankType and rebuilds data the same way
     * downRefreshFunc does, with code 0 meaning success. It is also the only place that sets
     * hasMoreData back to true.
     */
    protected void downRefreshFunc2() {
        Map<String,Object> param=new HashMap<>();
        param.put("pageSize","20");
        param.put("pageId","1");
        param.put("rankType",rankType);
        LCCloud.<String>callFunctionInBackground("dtk_getRankList", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if(e==null&&s!=null&&(!s.equals("error"))){
                    try{
                        JSONObject param = JSON.parseObject(s);
                        if(param.getIntValue("code")==0) {
                            page=2;
                            hasMoreData=true;
                            JSONArray alist = param.getJSONArray("data");
                            if (alist.size() > 0) {
                                data.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                HomeItem header = new HomeItem(40);
                                data.add(header);
                                HomeItem footer = new HomeItem(10);
                                data.add(footer);
                                for (int i = 0; i < alist.size(); i += 2) {
                                    int j = i + 1;
                                    if (j < alist.size()) {
                                        HomeItem cell = new HomeItem(cellType, Tools.getInstance().convertDtkJsonToLCObject(alist.getJSONObject(i)),Tools.getInstance().convertDtkJsonToLCObject(alist.getJSONObject(j)));
                                        data.add(cell);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }
                    }catch (JSONException json){
                        json.printStackTrace();
                    }
                }
                canRefreshLayout.refreshComplete();
                isLoading=false;
            }
        }));
    }
    /**
     * Load-more for whichever source downRefreshFunc picked. The getTbYouLike branch sends the
     * current page and appends rows without clearing; when isRank is true it hands off to
     * upRefreshFunc2.
     */
    protected void upRefreshFunc() {
        if(!isRank){
            Map<String,Object> param=new HashMap<>();
            param.put("sys","android");
            param.put("device_value",YmjApplication.getOaid());
            param.put("page_size","20");
            param.put("page_no",String.valueOf(page));
            LCCloud.<String>callFunctionInBackground("getTbYouLike", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    if(e==null&&s!=null&&(!s.equals("error"))){
                        try{
                            JSONObject param = JSON.parseObject(s);
                            if(param.getIntValue("code")==1) {
                                // page advances only on code 1. Any other code leaves page and
                                // hasMoreData unchanged, so the same page is asked for again on
                                // the next load-more.
                                page++;
                                JSONArray alist = param.getJSONArray("data");
                                if(alist.size()>0) {
                                    for (int i = 0; i < alist.size(); i+=2) {
                                        int j=i+1;
                                        if(j<alist.size()) {
                                            LCObject goodInfoObject = Tools.getInstance().convertJsonToLCObject(alist.getJSONObject(i));
                                            LCObject goodInfoObject2 = Tools.getInstance().convertJsonToLCObject(alist.getJSONObject(j));
                                            HomeItem cell = new HomeItem(cellType, goodInfoObject,goodInfoObject2);
                                            data.add(cell);
                                        }
                                    }
                                    mRecyclerView.getAdapter().notifyDataSetChanged();
                                }else{
                                    // An empty page ends paging, and page has already advanced.
                                    hasMoreData=false;
                                }
                            }
                        }catch (JSONException json){
                            json.printStackTrace();
                        }
                    }else {
                        // An exception, a null result or "error" also stops paging.
                        hasMoreData=false;
                    }
                    // Always stops the pull-up spinner and clears isLoading, whatever the outcome.
                    canRefreshLayout.loadMoreComplete();
                    isLoading = false;
                }
            }));
        }else {
            upRefreshFunc2();
        }
    }
    /**
     * Requests the current page of the ranking list and appends its rows in pairs. It handles
     * results like upRefreshFunc, except that success is code 0.
     */
    protected void upRefreshFunc2() {
        Map<String,Object> param=new HashMap<>();
        param.put("pageSize","20");
        param.put("pageId",String.valueOf(page));
        param.put("rankType",rankType);
        LCCloud.<String>callFunctionInBackground("dtk_getRankList", param).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if(e==null&&s!=null&&(!s.equals("error"))){
                    try{
                        JSONObject param = JSON.parseObject(s);
                        if(param.getIntValue("code")==0) {
                            // Advances on code 0 even when the list is empty; the empty case then
                            // clears hasMoreData.
                            page++;
                            JSONArray alist = param.getJSONArray("data");
                            if(alist.size()>0) {
                                for (int i = 0; i < alist.size(); i+=2) {
                                    int j=i+1;
                                    if(j<alist.size()) {
                                        LCObject goodInfoObject = Tools.getInstance().convertDtkJsonToLCObject(alist.getJSONObject(i));
                                        LCObject goodInfoObject2 = Tools.getInstance().convertDtkJsonToLCObject(alist.getJSONObject(j));
                                        HomeItem cell = new HomeItem(cellType, goodInfoObject,goodInfoObject2);
                                        data.add(cell);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }else{
                                hasMoreData=false;
                            }
                        }
                    }catch (JSONException json){
                        json.printStackTrace();
                    }
                }else {
                    // After a failed call, paging resumes only once downRefreshFunc2 succeeds.
                    hasMoreData=false;
                }
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }

}
