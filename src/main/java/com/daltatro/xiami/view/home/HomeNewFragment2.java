/*
 * Shows a home feed of product cards in a pull-to-refresh RecyclerView, filled from LeanCloud
 * cloud functions or queries chosen by the current mall string. A pull-down (onRefresh) or a
 * scroll near the end (through onLoadMore) picks one down or up loader by mall. Each loader parses
 * the returned JSON, rebuilds or extends the shared data list behind HomeNewAdapter, moves the
 * shared page cursor, then completes the layout's spinner and clears isLoading. Every rebuild
 * starts with the same five header items, followed by product rows that mostly hold two products
 * each. EventBus messages can retint a menu or switch the mall and reload, and visibility changes
 * from ViewPagerFragment drive the first load, deferred refreshes and the banner's start and stop.
 */
package com.daltatro.xiami.view.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.YmjApplication;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.search.SearchActivity;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as both the refresh listener and the load-more listener of its CanRefreshLayout, so the
 * layout calls onRefresh and onLoadMore on this instance.
 */
public class HomeNewFragment2  extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    /**
     * Chooses which backend the refresh and load-more dispatchers use; it starts at the value of
     * the default recommendation path, and an EventBus type-10 message replaces it.
     */
    private String mall = "taobao";
    /**
     * Allows one request at a time. onRefresh and onLoadMore set it to true before posting a
     * loader, and each loader callback sets it back to false at its end, whatever the outcome.
     */
    private boolean isLoading = false;
    /**
     * Every pull-down resets it to true. A load-more page that comes back empty sets it to false,
     * and so does a failed call on the two default-path load-more loaders. The scroll listener
     * stops asking for pages while it is false.
     */
    private boolean hasMoreData = true;

    /**
     * Backing list handed to HomeNewAdapter. The loaders change it in place and then call
     * notifyDataSetChanged on the RecyclerView's adapter.
     */
    private List<HomeItem> data = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private HomeNewAdapter mHomeNewAdapter;

    /**
     * Optional view pool. When it is non-null at view creation, it replaces the RecyclerView's own
     * pool.
     */
    RecyclerView.RecycledViewPool mPool;
    private CanRefreshLayout canRefreshLayout;
    /**
     * Scroll-to-top button, hidden until the last visible position passes 8.
     */
    private ImageView upfab;

    private String utdid;
    /**
     * Row type passed to every product HomeItem the loaders create.
     */
    private int cellType = 6;
    /**
     * Set on the first visible change, so the automatic first load happens only once.
     */
    private boolean isInit = false;
    /**
     * Last visibility reported by onFragmentVisibleChange; refresh() does nothing while it is
     * false.
     */
    private boolean isViewVisible = false;
    /**
     * Chosen by downRefreshFunc. It is true when the device id is unusable and the ranking loaders
     * take over, so upRefreshFunc keeps using the same source the last default pull-down picked.
     */
    private boolean isRank = false;

    private int min_id = 1;

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Pull-down loader for one mall value. It fetches page 1 of 20 items from a cloud function,
     * replaces the list with the five headers plus paired rows, and sets page to 2 so the next
     * load-more asks for page 2.
     */
    protected void JdDownRefreshFunc() {
        Map<String, Object> params = new HashMap<>();// 下拉刷新 参数
        params.put("api_type", "GET_ITEMS");
        params.put("eliteId", "22");
        params.put("page", "1");
        params.put("page_size", String.valueOf(20));
        params.put("sort_name", "");
        params.put("sort", "");
        LCCloud.<String>callFunctionInBackground("jd_api_v2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                // A null result falls to the ShowError branch together with a non-null exception.
                // The literal "error" string shows a toast and leaves the list unchanged.
                if (e == null && object != null) {
                    if (object.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray jsonrootarray = JSON.parseArray(object);
                            // The list is cleared only when the response has items, so an empty
                            // array leaves the current feed on screen.
                            if (jsonrootarray.size() > 0) {
                                // Notifying straight after clear lets the adapter drop its old
                                // rows before the list is rebuilt; the second notify below then
                                // shows the new rows.
                                data.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                // Every rebuilt feed starts with the same five header items in
                                // this order, ahead of the product rows.
                                HomeItem bannerCell = new HomeItem(1);
                                data.add(bannerCell);
                                HomeItem category = new HomeItem(38);
                                data.add(category);
                                HomeItem myzone = new HomeItem(35);
                                data.add(myzone);
                                HomeItem iconpan = new HomeItem(29);
                                data.add(iconpan);
                                HomeItem hand = new HomeItem(2);
                                data.add(hand);

                                // Products are paired two per row, and with an odd count the last
                                // item gets no row. For example, 20 items give 10 rows and 7 items
                                // give 3 rows.
                                for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                    if ((i + 1) >= jsonrootarray.size()) {
                                        break;
                                    } else {
                                        HomeItem post = new HomeItem(cellType, Tools.getInstance().convertJdJson(jsonrootarray.getJSONObject(i)), Tools.getInstance().convertJdJson(jsonrootarray.getJSONObject(i + 1)));
                                        data.add(post);
                                    }
                                }

                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }

                            // Set even when the array was empty, so the following load-more still
                            // requests page 2.
                            page = 2;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on every outcome, including errors, so the spinner stops and the next
                // request is allowed.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Load-more for the same backend as JdDownRefreshFunc. It requests the current page, appends
     * paired rows, then advances page. For example, after a refresh page is 2, so this asks for
     * page 2 and leaves page at 3.
     */
    protected void JdUpRefreshFunc() {
        Map<String, Object> params = new HashMap<>();// 上拉加载更多 参数
        params.put("api_type", "GET_ITEMS");
        params.put("eliteId", "22");
        params.put("page_size", String.valueOf(20));
        params.put("sort_name", "");
        params.put("sort", "");
        params.put("page", String.valueOf(page));

        LCCloud.<String>callFunctionInBackground("jd_api_v2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if (e == null) {
                    if (object.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray jsonrootarray = JSON.parseArray(object);
                            if (jsonrootarray.size() > 0) {

                                for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                    if ((i + 1) >= jsonrootarray.size()) {
                                        break;
                                    } else {
                                        HomeItem post = new HomeItem(cellType, Tools.getInstance().convertJdJson(jsonrootarray.getJSONObject(i)), Tools.getInstance().convertJdJson(jsonrootarray.getJSONObject(i + 1)));
                                        data.add(post);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                // An empty page ends paging until the next pull-down resets
                                // hasMoreData.
                                hasMoreData = false;
                            }
                            // Incremented after both a full and an empty page. It is not
                            // incremented on an "error" string, an exception or a parse failure,
                            // so those cases ask for the same page again next time.
                            page++;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Completes the load-more spinner, not the refresh spinner.
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
    /**
     * Pull-down loader that pages by offset and limit (offset 0, limit 20). Unlike the other
     * pull-downs it sets page to 1, because its load-more turns page into an offset.
     */
    protected void PddDownRefreshFunc() {
        Map<String, Object> params = new HashMap<>();// 下拉刷新 参数
        params.put("api_type", "RECOMMEND_GOODS_QUERY2");
        params.put("channel_type", "1");
        params.put("offset", "0");
        params.put("limit", String.valueOf(20));

        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if (e == null) {
                    // A null or "error" result shows the generic network toast, not the other
                    // toast that the page-based loaders show.
                    if (object!= null && !object.equals("error")) {
                        try {
                            JSONArray jsonrootarray = JSON.parseArray(object);
                            if (jsonrootarray.size() > 0) {
                                data.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                HomeItem bannerCell = new HomeItem(1);
                                data.add(bannerCell);
                                HomeItem category = new HomeItem(38);
                                data.add(category);
                                HomeItem myzone = new HomeItem(35);
                                data.add(myzone);
                                HomeItem iconpan = new HomeItem(29);
                                data.add(iconpan);
                                HomeItem hand = new HomeItem(2);
                                data.add(hand);

                                for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                    if ((i + 1) >= jsonrootarray.size()) {
                                        break;
                                    } else {
                                        HomeItem post = new HomeItem(cellType, Tools.getInstance().convertPddJson(jsonrootarray.getJSONObject(i)), Tools.getInstance().convertPddJson(jsonrootarray.getJSONObject(i + 1)));
                                        data.add(post);
                                    }
                                }

                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }

                            // Here page counts the pages already loaded: 1 after this 20-item
                            // fetch.
                            page = 1;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    } else {
                        Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Turns page into an offset of page*20. After a refresh page is 1, so the first call asks for
     * offset 20, the next for 40, and each request lines up with the 20-item limit.
     */
    protected void PddUpRefreshFunc() {
        Map<String, Object> params = new HashMap<>();// 上拉加载更多 参数
        params.put("api_type", "RECOMMEND_GOODS_QUERY2");
        params.put("channel_type", "1");
        params.put("offset", String.valueOf(page*20));
        params.put("limit", String.valueOf(20));

        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if (e == null) {
                    if (object!= null && !object.equals("error")) {
                        try {
                            JSONArray jsonrootarray = JSON.parseArray(object);
                            if (jsonrootarray.size() > 0) {

                                for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                    if ((i + 1) >= jsonrootarray.size()) {
                                        break;
                                    } else {
                                        HomeItem post = new HomeItem(cellType, Tools.getInstance().convertPddJson(jsonrootarray.getJSONObject(i)), Tools.getInstance().convertPddJson(jsonrootarray.getJSONObject(i + 1)));
                                        data.add(post);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                hasMoreData = false;
                            }
                            // Advanced on any parsed response, even an empty one, so the offset
                            // moves on by 20 each time.
                            page++;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    } else {
                        Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
    /**
     * Pull-down loader with 1-based page indexing. It fetches pageindex 1 with 20 items per page
     * and sets page to 2 for the next load-more.
     */
    protected void VipDownRefreshFunc() {
        Map<String, Object> params = new HashMap<>();// 下拉刷新 参数
        params.put("api_type", "GOODS_LIST");
        params.put("pageindex", "1");
        params.put("pagesize", String.valueOf(20));
        params.put("channelType", "1");
        params.put("sourceType", "0");

        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                // A null result or an exception goes to ShowError; "error" only shows a toast and
                // keeps the current list.
                if (e == null && object != null) {
                    if (object.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray jsonrootarray = JSON.parseArray(object);
                            if (jsonrootarray.size() > 0) {
                                data.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                                HomeItem bannerCell = new HomeItem(1);
                                data.add(bannerCell);
                                HomeItem category = new HomeItem(38);
                                data.add(category);
                                HomeItem myzone = new HomeItem(35);
                                data.add(myzone);
                                HomeItem iconpan = new HomeItem(29);
                                data.add(iconpan);
                                HomeItem hand = new HomeItem(2);
                                data.add(hand);

                                for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                    if ((i + 1) >= jsonrootarray.size()) {
                                        break;
                                    } else {
                                        HomeItem post = new HomeItem(cellType, Tools.getInstance().convertVipJson(jsonrootarray.getJSONObject(i)), Tools.getInstance().convertVipJson(jsonrootarray.getJSONObject(i + 1)));
                                        data.add(post);
                                    }
                                }

                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }

                            page = 2;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Requests pageindex page, appends paired rows, and increments page on any parsed response,
     * even an empty one.
     */
    protected void VipUpRefreshFunc() {
        Map<String, Object> params = new HashMap();// 上拉加载更多 参数
        params.put("api_type", "GOODS_LIST");
        params.put("pageindex", ""+page);
        params.put("pagesize", String.valueOf(20));
        params.put("channelType", "1");
        params.put("sourceType", "0");

        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if (e == null) {
                    if (object.equals("error")) {
                        Tools.getInstance().ShowToast(getActivity(), "没有了");
                    } else {
                        try {
                            JSONArray jsonrootarray = JSON.parseArray(object);
                            if (jsonrootarray.size() > 0) {

                                for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                    if ((i + 1) >= jsonrootarray.size()) {
                                        break;
                                    } else {
                                        HomeItem post = new HomeItem(cellType, Tools.getInstance().convertVipJson(jsonrootarray.getJSONObject(i)), Tools.getInstance().convertVipJson(jsonrootarray.getJSONObject(i + 1)));
                                        data.add(post);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                hasMoreData = false;
                            }
                            page++;
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
    /**
     * Default pull-down path. With a usable device id from YmjApplication.getOaid() it loads
     * recommendations. An id that is null, five characters or shorter, or contains either run of
     * zeros checked here sends the call to the ranking loader instead, and that choice is stored
     * in isRank.
     */
    protected void downRefreshFunc() {
        if(YmjApplication.getOaid() != null && YmjApplication.getOaid().length()>5 && !YmjApplication.getOaid().contains("0000-0000-") && !YmjApplication.getOaid().contains("00000000")) {
            isRank = false;
            Map<String, Object> params = new HashMap<>();
            params.put("sys", "android");
            params.put("device_value", YmjApplication.getOaid());
            params.put("page_size", "20");
            params.put("page_no", "1");
            LCCloud.<String>callFunctionInBackground("getTbYouLike", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String object, LCException e) {
                    // Any failure, including a null or "error" result, leaves the list unchanged
                    // without a toast; only the spinner and isLoading are reset below.
                    if (e == null && object != null && !object.equals("error")) {

                        try {
                            JSONObject jsonObject = JSON.parseObject(object);

                            // Only a response whose code field is 1 counts as success. page is set
                            // to 2 before the data array is checked, so an empty array still moves
                            // the cursor.
                            if (jsonObject.getIntValue("code") == 1) {
                                page = 2;

                                JSONArray jsonrootarray = jsonObject.getJSONArray("data");
                                if (jsonrootarray.size() > 0) {

                                    data.clear();
                                    mRecyclerView.getAdapter().notifyDataSetChanged();

                                    HomeItem bannerCell = new HomeItem(1);
                                    data.add(bannerCell);
                                    HomeItem category = new HomeItem(38);
                                    data.add(category);
                                    HomeItem myzone = new HomeItem(35);
                                    data.add(myzone);
                                    HomeItem iconpan = new HomeItem(29);
                                    data.add(iconpan);
                                    HomeItem hand = new HomeItem(2);
                                    data.add(hand);

                                    for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                        if ((i + 1) >= jsonrootarray.size()) {
                                            break;
                                        } else {
                                            // Each raw JSON product becomes an LCObject, so rows
                                            // from this source use the same two-object HomeItem
                                            // constructor as the other loaders.
                                            LCObject obj1 = Tools.getInstance().convertJsonToLCObject(jsonrootarray.getJSONObject(i));
                                            LCObject obj2 = Tools.getInstance().convertJsonToLCObject(jsonrootarray.getJSONObject(i + 1));
                                            HomeItem post = new HomeItem(cellType, obj1, obj2);
                                            data.add(post);
                                        }
                                    }

                                    mRecyclerView.getAdapter().notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    // Reached on every outcome, so a failed fetch never leaves the spinner
                    // running.
                    canRefreshLayout.refreshComplete();
                    isLoading = false;
                }
            }));
        } else {
            isRank = true;
            downRefreshFunc3();
        }
    }

    /**
     * Follows the source the last default pull-down picked. While isRank is false it sends page_no
     * page to the recommendation call; otherwise it hands over to the ranking loader.
     */
    protected void upRefreshFunc() {
        if(!isRank) {
            Map<String, Object> params = new HashMap<>();
            params.put("sys", "android");
            params.put("device_value", YmjApplication.getOaid());
            params.put("page_size", "20");
            params.put("page_no", String.valueOf(page));
            LCCloud.<String>callFunctionInBackground("getTbYouLike", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String object, LCException e) {
                    if (e == null && object != null && !object.equals("error")) {

                        try {
                            JSONObject jsonObject = JSON.parseObject(object);

                            // On code 1, page advances before the data is inspected. An empty page
                            // therefore still moves the cursor while it sets hasMoreData to false.
                            if (jsonObject.getIntValue("code") == 1) {
                                page++;

                                JSONArray jsonrootarray = jsonObject.getJSONArray("data");
                                if (jsonrootarray.size() > 0) {
                                    for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                        if ((i + 1) >= jsonrootarray.size()) {
                                            break;
                                        } else {
                                            LCObject obj1 = Tools.getInstance().convertJsonToLCObject(jsonrootarray.getJSONObject(i));
                                            LCObject obj2 = Tools.getInstance().convertJsonToLCObject(jsonrootarray.getJSONObject(i + 1));

                                            HomeItem post = new HomeItem(cellType, obj1, obj2);
                                            data.add(post);
                                        }
                                    }
                                    mRecyclerView.getAdapter().notifyDataSetChanged();
                                } else {
                                    hasMoreData = false;
                                }
                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        // A failed call or an "error" string ends paging here. The mall-specific
                        // load-more loaders leave hasMoreData untouched on failure.
                        hasMoreData = false;
                    }
                    canRefreshLayout.loadMoreComplete();
                    isLoading = false;
                }
            }));
        } else {
            upRefreshFunc3();
        }
    }

    /**
     * Pull-down from a LeanCloud query instead of a cloud function. It takes the newest 20 objects
     * of the class by createdAt, served from the local cache while the cache is under 60 seconds
     * old, else from the network. Each object gets its own row through the single-object HomeItem
     * constructor, and the list is rebuilt even when nothing comes back, leaving just the headers.
     */
    protected void downRefreshFunc2() {
        LCQuery<LCObject> query = new LCQuery<>("hdk_wire_info");
        query.orderByDescending("createdAt");
        query.limit(20);
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(60 * 1000);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            public void done(List<LCObject> postList, LCException e) {
                if (e == null) {
                    data.clear();
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    HomeItem bannerCell = new HomeItem(1);
                    data.add(bannerCell);
                    HomeItem category = new HomeItem(38);
                    data.add(category);
                    HomeItem myzone = new HomeItem(35);
                    data.add(myzone);
                    HomeItem iconpan = new HomeItem(29);
                    data.add(iconpan);
                    HomeItem hand = new HomeItem(2);
                    data.add(hand);

                    for (int i = 0; i < postList.size(); i++) {
                        HomeItem post = new HomeItem(cellType, postList.get(i));
                        data.add(post);
                    }

                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
                // A query error keeps the old list; in every case the spinner is completed.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Pages by key instead of by page number: it asks for objects strictly older than the
     * createdAt of the last row's first object. For example, if that object was created at
     * 10:00:05, the next 20 all come from before that moment.
     */
    protected void upRefreshFunc2() {
        LCQuery<LCObject> query = new LCQuery<>("hdk_wire_info");
        query.orderByDescending("createdAt");
        query.limit(20);
        if(data.size() > 0) {
            // The cursor is applied only when the last row holds an object of this same class. A
            // last row without one leaves the query unfiltered, so it returns the newest 20 again.
            if(data.get(data.size() - 1).leanObjectFirst != null && data.get(data.size() - 1).leanObjectFirst.getClassName().equals("hdk_wire_info")) {
                query.whereLessThan("createdAt", data.get(data.size() - 1).leanObjectFirst.getDate("createdAt"));
            }
        }
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            public void done(List<LCObject> postList, LCException e) {
                if (e == null) {
                    if (postList.size() > 0) {
                        for (int i = 0; i < postList.size(); i++) {
                            HomeItem post = new HomeItem(cellType, postList.get(i));
                            data.add(post);
                        }
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    } else {
                        hasMoreData = false;
                    }
                }
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }
    /**
     * Pull-down over the item class. It takes the newest 20 objects with sell_num of at least
     * 1000, cached for up to 300 seconds (five minutes), and pairs them two per row like the
     * cloud-function loaders.
     */
    protected void downRefreshFunc2_1() {
        LCQuery<LCObject> query = new LCQuery<>("item");
        query.orderByDescending("createdAt");
        query.whereGreaterThanOrEqualTo("sell_num",1000);
        query.limit(20);
        query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
        query.setMaxCacheAge(300 * 1000);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            public void done(List<LCObject> postList, LCException e) {
                if (e == null) {
                    data.clear();
                    mRecyclerView.getAdapter().notifyDataSetChanged();
                    HomeItem bannerCell = new HomeItem(1);
                    data.add(bannerCell);
                    HomeItem category = new HomeItem(38);
                    data.add(category);
                    HomeItem myzone = new HomeItem(35);
                    data.add(myzone);
                    HomeItem iconpan = new HomeItem(29);
                    data.add(iconpan);
                    HomeItem hand = new HomeItem(2);
                    data.add(hand);

                    for (int i = 0; i < postList.size(); i += 2) {
                        if ((i + 1) >= postList.size()) {
                            break;
                        } else {
                            HomeItem post = new HomeItem(cellType, postList.get(i), postList.get(i + 1));
                            data.add(post);
                        }
                    }

                    mRecyclerView.getAdapter().notifyDataSetChanged();
                }
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Ranking pull-down used when isRank is true. It asks for pageId 1 with 20 items per page and
     * rankType 8. On a success code of 0 (not 1 as in downRefreshFunc) it rebuilds the feed and
     * sets page to 2.
     */
    protected void downRefreshFunc3() {
        Map<String,Object> params = new HashMap<>();// 下拉刷新 参数
        params.put("pageSize", "20");
        params.put("pageId", "1");
        params.put("rankType", "8");
        LCCloud.<String>callFunctionInBackground("dtk_getRankList", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if (e == null && object!= null && !object.equals("error")) {

                    try {
                        JSONObject jsonObject = JSON.parseObject(object);

                        if(jsonObject.getIntValue("code") == 0) {
                            page = 2;

                            JSONArray jsonrootarray = jsonObject.getJSONArray("data");
                            if (jsonrootarray.size() > 0) {

                                data.clear();
                                mRecyclerView.getAdapter().notifyDataSetChanged();

                                HomeItem bannerCell = new HomeItem(1);
                                data.add(bannerCell);
                                HomeItem category = new HomeItem(38);
                                data.add(category);
                                HomeItem myzone = new HomeItem(35);
                                data.add(myzone);
                                HomeItem iconpan = new HomeItem(29);
                                data.add(iconpan);
                                HomeItem hand = new HomeItem(2);
                                data.add(hand);

                                for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                    if ((i + 1) >= jsonrootarray.size()) {
                                        break;
                                    } else {
                                        // Ranking entries go through their own converter into
                                        // LCObjects before pairing.
                                        LCObject obj1 = Tools.getInstance().convertDtkJsonToLCObject(jsonrootarray.getJSONObject(i));
                                        LCObject obj2 = Tools.getInstance().convertDtkJsonToLCObject(jsonrootarray.getJSONObject(i + 1));
                                        HomeItem post = new HomeItem(cellType, obj1, obj2);
                                        data.add(post);
                                    }
                                }

                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            }
                        }


                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Load-more for the ranking source. It requests pageId page and increments page on code 0. An
     * empty data array, a failed call or an "error" string turns hasMoreData off.
     */
    protected void upRefreshFunc3() {
        Map<String,Object> params = new HashMap<>();// 上拉加载更多 参数
        params.put("pageSize", "20");
        params.put("pageId", String.valueOf(page));
        params.put("rankType", "8");
        LCCloud.<String>callFunctionInBackground("dtk_getRankList", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if (e == null && object!= null && !object.equals("error")) {

                    try {
                        JSONObject jsonObject = JSON.parseObject(object);

                        if(jsonObject.getIntValue("code") == 0) {
                            page++;

                            JSONArray jsonrootarray = jsonObject.getJSONArray("data");
                            if (jsonrootarray.size() > 0) {
                                for (int i = 0; i < jsonrootarray.size(); i += 2) {
                                    if ((i + 1) >= jsonrootarray.size()) {
                                        break;
                                    } else {
                                        LCObject obj1 = Tools.getInstance().convertDtkJsonToLCObject(jsonrootarray.getJSONObject(i));
                                        LCObject obj2 = Tools.getInstance().convertDtkJsonToLCObject(jsonrootarray.getJSONObject(i + 1));

                                        HomeItem post = new HomeItem(cellType, obj1, obj2);
                                        data.add(post);
                                    }
                                }
                                mRecyclerView.getAdapter().notifyDataSetChanged();
                            } else {
                                hasMoreData = false;
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } else {
                    hasMoreData = false;
                }
                canRefreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }

    /**
     * Shared paging cursor for whichever loader ran last. Its meaning depends on the source: the
     * next page number for most, the pages already loaded for the offset-based loader. Successful
     * pull-downs reset it before any load-more uses it.
     */
    private int page = 0;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is a ViewPagerFragment field. When it is already set, all setup below is
        // skipped and the same view is returned, which also keeps EventBus registration to a
        // single call.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_home_new2, container, false);

            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            // This fragment handles both gestures; see onRefresh and onLoadMore.
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);

            if(getActivity() != null) {
                // Switches to dark status-bar icons and moves the search bar down by the
                // status-bar height, so the bar does not draw under it.
                BarUtils.setStatusBarLightMode(getActivity().getWindow(), true);
                BarUtils.addMarginTopEqualStatusBarHeight(rootView.findViewById(R.id.search_bar));
            }

            utdid = InitUtil.getUTDID(getActivity());

            upfab = (ImageView) rootView.findViewById(R.id.fab);
            // Starts hidden; the scroll listener shows it once the last visible position passes 8.
            upfab.setVisibility(View.GONE);
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRecyclerView.scrollToPosition(0);
                }
            });

            ViewGroup search = (ViewGroup) rootView.findViewById(R.id.search);
            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

            // Pairs with the guarded unregister in onDestroy; obtionMsg receives the messages on
            // the main thread.
            EventBus.getDefault().register(this);

            // For a logged-in user, clear_notify runs at most once every seven days. The last run
            // is tracked by a timestamp string in the MMKV store named SP.
            LCObject currentUser = LCUser.getCurrentUser();
            if(currentUser != null) {
                boolean getNotify = true;

                MMKV prefs = MMKV.mmkvWithID("SP");
                // The default "0" means no timestamp has been stored yet, which goes straight to
                // the call.
                String lastget = prefs.getString("get_notify_count", "0");
                if(!lastget.equals("0")) {
                    SimpleDateFormat myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINESE);
                    try {
                        Date currentDate = new Date();
                        Date lastDate = myDate.parse(lastget);

                        // 7*24*60*60*1000L is 604,800,000 ms. A timestamp three days old gives a
                        // smaller diff and skips the call; one eight days old does not. A
                        // timestamp that fails to parse leaves getNotify true.
                        long diff = currentDate.getTime() - lastDate.getTime();
                        if(diff < 7*24*60*60*1000L) { //七天
                            getNotify = false;
                        }
                    } catch (ParseException pe) {
                        pe.printStackTrace();
                    }
                }
                if(getNotify) {
                    // The timestamp is written before the call, and the empty callback ignores the
                    // result, so after a failed call the next attempt still waits seven days.
                    prefs.edit().putString("get_notify_count", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINESE).format(new Date()));
                    Map<String, Object> params = new HashMap<>();
                    params.put("user_id", currentUser.getObjectId());

                    LCCloud.<String>callFunctionInBackground("clear_notify", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String object, LCException e) {
                        }
                    }));
                }
            }

            LinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
            // Lets the layout manager recycle its children into the pool when the RecyclerView is
            // detached from the window.
            layoutManager.setRecycleChildrenOnDetach(true);
            mRecyclerView.setLayoutManager(layoutManager);

            if (mPool != null) {
                // 这样就设置好缓存池了
                mRecyclerView.setRecycledViewPool(mPool);
            }

            // Adds the header rows only when the list is empty, so the banner and menus show
            // before any load completes.
            if(data.size()<1) {
                HomeItem bannerCell = new HomeItem(1);
                data.add(bannerCell);
                HomeItem category = new HomeItem(38);
                data.add(category);
                HomeItem myzone = new HomeItem(35);
                data.add(myzone);
                HomeItem iconpan = new HomeItem(29);
                data.add(iconpan);
                HomeItem hand = new HomeItem(2);
                data.add(hand);
            }
            mHomeNewAdapter = new HomeNewAdapter(getActivity(), this, -1, data);
            mRecyclerView.setAdapter(mHomeNewAdapter);
            // Paging is triggered by scroll position, not only by the layout's own load-more
            // gesture.
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));

            // 添加回收监听，清除图片加载
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
                    if (FixMemLeak.ActivityNoDestory(getActivity())) {
                        ImageView cellha = (ImageView) viewHolder.itemView.findViewById(R.id.postImage);
                        if(cellha != null) {
                            Glide.with(HomeNewFragment2.this).clear(cellha);
                        }
                    }
                }
            });
            // Publishes this fragment on the shared Tools instance so other code can reach it.
            Tools.getInstance().homeNewFragment = this;
        }
        return rootView;
    }

    /*
       *分页主要滑动事件
       * */
    RecyclerView.OnScrollListener getOnBottomListener(final LinearLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll step. For example, with 5 headers and 10 product rows the
                // count is 15, so isBottom becomes true once the last visible position reaches 8;
                // the top button shows once that position passes 8.
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                if (lastVisibleItemPosition > 8) {
                    upfab.setVisibility(View.VISIBLE);
                } else {
                    upfab.setVisibility(View.GONE);
                }

                // The trigger fires seven rows before the end, so the next page is requested
                // before the user reaches the bottom.
                boolean isBottom =
                        lastVisibleItemPosition >= mRecyclerView.getAdapter().getItemCount() - 7;

                if (!isLoading && isBottom) {
                    // data.size() > 6 needs at least two product rows beyond the five headers, so
                    // a feed of headers alone never starts a load-more.
                    if (hasMoreData && data.size() > 6) {
                        // onLoadMore sets isLoading, and every load-more callback clears it again.
                        onLoadMore();
                    }
                }

            }
        };
    }

    /**
     * Type 9 tints the adapter's gridMenu background. Type 10 switches the mall and reloads.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void obtionMsg(EventBusMessage eventbusmessage) {
        // For type 9 the message must be a decimal integer colour, because Integer.valueOf throws
        // NumberFormatException otherwise. A null or empty message, a missing adapter or a missing
        // gridMenu skips the tint.
        if(eventbusmessage.getType() == 9) {
            String mes = eventbusmessage.getMessage();
            if(mes!=null && mes.length() > 0 && mHomeNewAdapter != null && mHomeNewAdapter.gridMenu != null) {
                DrawableCompat.setTint(mHomeNewAdapter.gridMenu.getBackground(), Integer.valueOf(mes));
            }
        }else if(eventbusmessage.getType() == 10) {
            // The mall is switched even while a load is running; only the reload is refused, so
            // the next pull-down or load-more already uses the new source.
            mall = eventbusmessage.getMessage();
            if(!isLoading) {
                canRefreshLayout.autoRefresh();
            } else {
                Tools.getInstance().ShowToast(getContext(), "请稍后再刷新");
            }
        }
    }

    @Override
    public void onRefresh() {
        // A pull-down that arrives during a load is ignored, and its spinner is completed at once.
        if(!isLoading) {
            isLoading = true;
            // A pull-down restarts paging, so a source that ran out of pages can load more again.
            hasMoreData = true;
            // The loader is posted, not called directly, so it starts from the layout's message
            // queue after this callback returns.
            canRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if(mall.equals("taobao")) {
                        downRefreshFunc();
                    } else if(mall.equals("jd")) {
                        JdDownRefreshFunc();
                    } else if(mall.equals("pdd")) {
                        PddDownRefreshFunc();
                    } else if(mall.equals("vip")) {
                        VipDownRefreshFunc();
                    }
                }
            });
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        // Runs on the refresh layout's message queue. A load-more is dropped while another load
        // is still running.
        if (isLoading) {
            // Completing here stops any load-more spinner the gesture started.
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        canRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                if(mall.equals("taobao")) {
                    upRefreshFunc();
                } else if(mall.equals("jd")) {
                    JdUpRefreshFunc();
                } else if(mall.equals("pdd")) {
                    PddUpRefreshFunc();
                } else if(mall.equals("vip")) {
                    VipUpRefreshFunc();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Unregistration happens in onDestroy, not when the view goes away, matching the single
        // registration made in onCreateView.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }



    /**
     * Refreshes only when Tools.needRefreshHomeNew is set and the page is visible. The flag is
     * cleared first, so calls made while a retry is pending do nothing and only one retry is
     * queued.
     */
    public void refresh() {
        if(Tools.getInstance().needRefreshHomeNew && isViewVisible) {
            Tools.getInstance().needRefreshHomeNew = false;
            if(!isLoading) {
                canRefreshLayout.autoRefresh();
            } else {
                // If a load is running, the flag is set again after 300 ms and the check repeats.
                android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Tools.getInstance().needRefreshHomeNew = true;
                        refresh();
                    }
                }, 300);
            }
        }
    }

    /**
     * Called by ViewPagerFragment with the new visibility. The branches are exclusive: the first
     * visibility loads the feed, a later visibility with needRefreshHomeNew set refreshes, any
     * other visibility restarts the banner, and hiding stops it.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        isViewVisible = isVisible;
        //如果fragment是第一次加载，且需要延迟加载
        if (isVisible && !isInit) {
            isInit = true;
            // Lazy first load: nothing is fetched until the page is first shown.
            canRefreshLayout.autoRefresh();
        } else if (isVisible && Tools.getInstance().needRefreshHomeNew) {
            refresh();
        } else if(isVisible) {
            if(mHomeNewAdapter.banner != null) {
                mHomeNewAdapter.banner.start();
            }
        } else {
            if(mHomeNewAdapter.banner != null) {
                mHomeNewAdapter.banner.stop();
            }
        }

        // Reapplies the light status-bar mode and the whitesmoke colour each time the page becomes
        // visible and has a view and an activity.
        if (isVisible && rootView != null && getActivity() != null) {
            BarUtils.setStatusBarLightMode(getActivity().getWindow(), true);
            BarUtils.setStatusBarColor(getActivity(), getResources().getColor(R.color.whitesmoke));
        }
    }

}
