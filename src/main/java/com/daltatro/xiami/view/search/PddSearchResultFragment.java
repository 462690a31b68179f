/*
 * Shows item search results from the "pdd_api" LeanCloud cloud function in a one-column list,
 * pages through them, and switches to a second, split-keyword result set when the direct search
 * runs short. A first load starts when the page first becomes visible, or when a sort tab or the
 * coupon switch changes. That path goes downRefreshFunc, then the PddAuthUtils onauth callback,
 * then searchItemLCDown for page 1. Later pages come from the scroll listener or the layout's
 * load-more through onLoadMore and upRefreshFunc, which continue with searchItemLCUp while type is
 * 0 and with getRecommendData once type is 1. searchData and recommendData are the same list
 * objects the adapter reads. Every cloud callback compares its captured generation with searchGen
 * and drops results from an older load.
 */
package com.daltatro.xiami.view.search;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PddSearchResultFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener,
                                                                        CanRefreshLayout.OnRefreshListener {

    /**
     * True while a page request is queued or in flight; onLoadMore and the scroll listener start
     * nothing while it is set.
     */
    private boolean isLoading = false;

    /**
     * Cleared when a page comes back with fewer than 20 items, an error or no split word;
     * upRefreshFunc then turns load-more off. Only the sort and coupon handlers set it back.
     */
    private boolean hasMoreData = true;

    private RecyclerView mRecyclerView;

    /**
     * Direct search results in page order. The adapter holds this same list, so every change must
     * be followed by notifyDataSetChanged.
     */
    public List<JSONObject> searchData = new ArrayList<JSONObject>();

    /**
     * Fallback results, filled through addItem once isRecommend is true.
     */
    public List<JSONObject> recommendData = new ArrayList<JSONObject>();

    /**
     * Lets downRefreshFunc start a first-page load. It is cleared when a load starts and set again
     * only by the sort tabs and the coupon switch.
     */
    private boolean canRefresh = true;

    /**
     * Moves on each first-page load started by downRefreshFunc. Callbacks of requests started
     * under an older value are ignored.
     */
    private int searchGen = 0;

    /**
     * Next direct-search page to request. It becomes 2 after a page-1 load that does not fall
     * back, and grows by one after each full page in searchItemLCUp.
     */
    private int page = 1;

    /**
     * Selects the list addItem writes to. It is set once the fallback returns at least one item.
     */
    private boolean isRecommend = false;

    /**
     * Next fallback page. It is reset to 1 by a refreshing fallback call and by the filter
     * handlers.
     */
    private int recommend_page = 1;

    /**
     * 0 means load-more continues the direct search; getRecommendData sets it to 1 so later pages
     * come from the fallback.
     */
    private int type = 0;

    /**
     * Makes the first visibility change start exactly one load.
     */
    private boolean isInit = false;

    /**
     * Sent as order_by. The four tabs set it to 0, 6, 9 or 8.
     */
    private int sort = 0;

    /**
     * Mirrors the switch as 1 or 0 and is sent as with_coupon "true" or "false".
     */
    private int is_coupon = 0;

    /**
     * Last switch state, so a callback with an unchanged value does nothing.
     */
    private boolean isQuan = false;

    /**
     * Sort tabs: the selected one is tinted colorPrimary and the others black.
     */
    private TextView moren;
    private TextView sale;
    private TextView price;
    private TextView quan_price;
    private Switch mSwitch;

    /**
     * Pull-to-refresh and load-more container. Each load path ends with refreshComplete or
     * loadMoreComplete to stop its indicator.
     */
    private CanRefreshLayout canRefreshLayout;

    private PddSearchResultRecyclerViewAdapter recyclerViewAdapter;

    /**
     * Shared view pool. It is applied only if it is non-null when the view is first built.
     */
    RecyclerView.RecycledViewPool mPool;


    //添加数据
    public boolean addItem(JSONObject item){
        //去重
        String id = item.getString("item_id");
        // Skips an item whose item_id already appears in searchData; both branches scan
        // searchData. Example: with ids "a" and "b" present, an incoming "b" returns false and
        // nothing is stored.
        boolean isDuplicate = false;

        if (isRecommend) {
            //去重
            int i = 0;
            for (i = 0; i < searchData.size(); i++) {
                String tmpid = searchData.get(i).getString("item_id");
                if (id.equals(tmpid)) {
                    isDuplicate = true;
                    break;
                }
            }
            if (i >= searchData.size()) {
                isDuplicate = false;
            }
        } else {
            //去重
            int i = 0;
            for (i = 0; i < searchData.size(); i++) {
                String tmpid = searchData.get(i).getString("item_id");
                if (id.equals(tmpid)) {
                    isDuplicate = true;
                    break;
                }
            }
            if (i >= searchData.size()) {
                isDuplicate = false;
            }

        }

        // A new item goes to recommendData in fallback mode and to searchData otherwise. The
        // return value tells the caller whether it was stored.
        if (!isDuplicate) {
            if (isRecommend) {
                recommendData.add(item);
            } else {
                searchData.add(item);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts a first-page load only when canRefresh allows it. Bumping searchGen first makes
     * callbacks still pending from the previous filter return without touching the lists.
     */
    protected void downRefreshFunc() {


        if (canRefresh) {
            canRefresh = false;
            searchGen++;
            // The search request is sent only from the onauth callback.
            PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                @Override
                public void onauth() {
                    searchItemLCDown();
                }
            }, getActivity());

        }else{
            // Nothing to load, so only the pull-refresh spinner is stopped.
            canRefreshLayout.refreshComplete();
        }
    }

    /**
     * Triggers onLoadMore once the last visible position reaches itemCount - 7. Example: with 40
     * items, position 33 starts the next page. The int[1] matches the single span set in
     * onCreateView. No scroll load starts while searchData is empty.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean isBottom =  layoutManager.findLastVisibleItemPositions(new int[1])[0] >= recyclerViewAdapter.getItemCount() - 7;
                //滑动到倒数第7个位置的时候触发更新
                if(!isLoading && isBottom && hasMoreData && searchData.size() > 0){
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Fallback search. While the split word still equals the search word, a word longer than 18
     * characters is first sent to "get_split_word" and the answer stored as the split word; a word
     * of 18 characters or fewer ends the list. Example: a 25-character word is split first, while
     * a 10-character word leaves hasMoreData false. Once the words differ, it goes straight to
     * getRecommendData2.
     */
    protected void getRecommendData(final boolean refresh) {

        // Set before any request so the next load-more goes through the fallback.
        type = 1;
        final int gen = searchGen;
        if (refresh) {
            recommend_page = 1;
        }

        if (Tools.getInstance().mSplitWord.equals(Tools.getInstance().mSearchWord)) {
            if (Tools.getInstance().mSplitWord.length() > 18) {
                Tools.getInstance().ShowHud(getActivity());
                Map<String, Object> splitparam = new HashMap<String, Object>();
                splitparam.put("word", Tools.getInstance().mSplitWord);

                LCCloud.<String>callFunctionInBackground("get_split_word", splitparam).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

                    @Override
                    public void done(String messageString, LCException e) {
                        Tools.getInstance().HideHud();
                        // A newer load has started; only the load-more indicator is stopped.
                        if (gen != searchGen) {
                            canRefreshLayout.loadMoreComplete();
                            return;
                        }
                        // A failed or "error" split ends the list. On a refreshing call,
                        // pull-refresh is also turned off.
                        if( e != null || messageString == null || messageString.equals("error")) {
                            hasMoreData =false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;

                            if (refresh) {
                                canRefreshLayout.refreshComplete();
                                canRefreshLayout.setRefreshEnabled(false);
                            }else{
                                canRefreshLayout.loadMoreComplete();
                            }
                        } else {
                            //得到结果
                            Tools.getInstance().mSplitWord = messageString;
                            // The split word now differs from the search word unless the service
                            // echoed it back, so later calls skip the split.
                            getRecommendData2(refresh);
                        }

                    }
                }));

            } else {
                hasMoreData =false;
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                if (refresh) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                }else{
                    canRefreshLayout.loadMoreComplete();
                }

            }
        } else {
            getRecommendData2(refresh);
        }

    }

    /**
     * Requests page recommend_page of 20 items using the split word, with the same sort and coupon
     * settings as the direct search.
     */
    protected void getRecommendData2(final boolean refresh) {

        if (refresh) {
            recommend_page = 1;
        }

        Map<String, Object> searchparam = new HashMap<String, Object>();
        searchparam.put("api_type", "SEARCH_ITEMS_3");
        searchparam.put("keyword", Tools.getInstance().mSplitWord);
        searchparam.put("page", String.valueOf(recommend_page));
        searchparam.put("page_size", String.valueOf(20));
        searchparam.put("order_by", String.valueOf(sort));
        searchparam.put("with_coupon", is_coupon == 1 ? "true" : "false");


        // Set here as well because getRecommendData reaches this method from paths that have not
        // set it.
        isLoading = true;
        final int gen = searchGen;

        LCCloud.<String>callFunctionInBackground("pdd_api", searchparam).subscribe(ObserverBuilder.buildSingleObserver (new FunctionCallback<String>() {
            @Override
            public void done(String messageString, LCException e) {
                // Stale response from an earlier filter; only the load-more indicator is stopped.
                if (gen != searchGen) {
                    canRefreshLayout.loadMoreComplete();
                    return;
                }
                if( e == null) {

                    if(!messageString.equals("error")) {
                        //得到结果
                        try {
                            JSONArray arr = JSON.parseArray(messageString);
                            // The first non-empty fallback page switches addItem to recommendData
                            // and tells the adapter an extra section exists.
                            if (arr.size() > 0) {
                                isRecommend = true;
                                recyclerViewAdapter.setHasExtra(true);
                                for (int i = 0; i < arr.size(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    addItem(obj);

                                }
                            }
                            // A short page means the fallback has no further pages.
                            if (arr.size() < 20) {
                                hasMoreData = false;
                            }

                            // Advanced only after a successful parse, so a JSONException leaves
                            // the same page to be asked for again.
                            recommend_page ++;

                        } catch (JSONException e1) {

                        }

                    }else{
                        hasMoreData = false;
                    }
                } else {
                    hasMoreData = false;
                }


                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;

                // A refreshing call ends pull-refresh and disables it; a paging call only stops
                // the load-more indicator.
                if (refresh) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                }else{
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }));

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        // The view is built once and kept in rootView, so listeners, adapter and layout manager
        // are not set up again when the pager recreates the view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_pdd_search_result, container, false);

            ImageView fab = (ImageView) rootView.findViewById(R.id.fab);

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps back to the first item.
                    mRecyclerView.scrollToPosition(0);
                }
            });

            moren = (TextView) rootView.findViewById(R.id.moren);

            moren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores a tap on the selected tab. Otherwise both paging states are reset,
                    // both lists cleared, and a new first-page load started.
                    if (sort != 0) {
                        sort = 0;
                        moren.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        sale.setTextColor(Color.BLACK);
                        price.setTextColor(Color.BLACK);
                        quan_price.setTextColor(Color.BLACK);
                        page = 1;

                        type = 0;
                        recommend_page = 1;
                        isRecommend = false;
                        recommendData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();

                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        // Must be true before downRefreshFunc, or that call would only stop the
                        // refresh spinner.
                        canRefresh = true;
                        hasMoreData = true;

                        downRefreshFunc();
                    }
                }
            });

            sale = (TextView) rootView.findViewById(R.id.sale);

            sale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same reset as the default tab, with order_by 6.
                    if (sort != 6) {
                        sort = 6;
                        sale.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        moren.setTextColor(Color.BLACK);
                        price.setTextColor(Color.BLACK);
                        quan_price.setTextColor(Color.BLACK);
                        page = 1;
                        type = 0;
                        recommend_page = 1;
                        isRecommend = false;
                        recommendData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();

                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        canRefresh = true;
                        hasMoreData = true;
                        downRefreshFunc();
                    }
                }
            });

            price = (TextView) rootView.findViewById(R.id.price);
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same reset, with order_by 9.
                    if (sort != 9) {
                        sort = 9;
                        price.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        moren.setTextColor(Color.BLACK);
                        sale.setTextColor(Color.BLACK);
                        quan_price.setTextColor(Color.BLACK);
                        page = 1;
                        type = 0;
                        recommend_page = 1;
                        isRecommend = false;
                        recommendData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();

                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        canRefresh = true;
                        hasMoreData = true;
                        downRefreshFunc();
                    }
                }
            });

            quan_price = (TextView) rootView.findViewById(R.id.quan_price);
            quan_price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same reset, with order_by 8.
                    if (sort != 8) {
                        sort = 8;
                        quan_price.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        moren.setTextColor(Color.BLACK);
                        sale.setTextColor(Color.BLACK);
                        price.setTextColor(Color.BLACK);
                        page = 1;
                        type = 0;
                        recommend_page = 1;
                        isRecommend = false;
                        recommendData.clear();

                        recyclerViewAdapter.notifyDataSetChanged();

                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        canRefresh = true;
                        hasMoreData = true;
                        downRefreshFunc();
                    }
                }
            });

            mSwitch = (Switch) rootView.findViewById(R.id.s_v);

            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only a real change of the checked state reloads; is_coupon follows the new
                    // state.
                    if (isQuan != isChecked) {
                        isQuan = isChecked;
                        is_coupon = isQuan ? 1 : 0;
                        page = 1;
                        type = 0;
                        recommend_page = 1;
                        isRecommend = false;
                        recommendData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        canRefresh = true;
                        hasMoreData = true;
                        downRefreshFunc();
                    }
                }
            });


            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            // Pull-refresh starts disabled; the first load comes from onFragmentVisibleChange, not
            // a pull.
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);
            canRefreshLayout.setRefreshEnabled(false);


            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);

            // Item changes do not resize the RecyclerView itself.
            mRecyclerView.setHasFixedSize(true);


            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
                    if (FixMemLeak.ActivityNoDestory(getContext())) {
                        final View itemView = viewHolder.itemView;

                        ViewGroup left_cell = (ViewGroup) itemView.findViewById(R.id.left_cell);
                        if (left_cell != null) {
                            ImageView goodsImg = (ImageView) (left_cell.findViewById(R.id.itemImage));
                            if (goodsImg != null) {
                                if (getContext() != null) {
                                    Glide.with(getContext()).clear(goodsImg);
                                }
                            }
                        }
                        ViewGroup right_cell = (ViewGroup) itemView.findViewById(R.id.right_cell);
                        if (right_cell != null) {
                            ImageView goodsImg = (ImageView) (right_cell.findViewById(R.id.itemImage));
                            if (goodsImg != null) {
                                if (getContext() != null) {
                                    Glide.with(getContext()).clear(goodsImg);
                                }
                            }
                        }
                    }
                }
            });


            // One column; getOnBottomListener depends on this single span.
            MyStaggeredGridLayoutManager myStaggeredGridLayoutManager = new MyStaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(myStaggeredGridLayoutManager);

            // The adapter gets the same list instances, so later add and clear calls show up after
            // notifyDataSetChanged. isRecommend is false at this point.
            recyclerViewAdapter = new PddSearchResultRecyclerViewAdapter(getContext(), null, searchData, recommendData, isRecommend);
            // 给RecyclerView设置适配器
            mRecyclerView.setAdapter(recyclerViewAdapter);

            mRecyclerView.addOnScrollListener(getOnBottomListener(myStaggeredGridLayoutManager));

            // Lets this list share views with another RecyclerView that uses the same pool.
            if (mPool != null) {
                mRecyclerView.setRecycledViewPool(mPool);
            }

        }


        return rootView;

    }


    /**
     * Loads only the first time the page becomes visible; later visibility changes keep the
     * current results.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {

        if (isVisible) {
            if (!isInit) {
                isInit = true;
                downRefreshFunc();
            }
        }
    }


    /**
     * Loads page 1 of the direct search. A failure or "error" response goes to the fallback from
     * its first page. A full page of 20 sets page to 2. A short page also goes to the fallback,
     * unless the search word is a link: then a non-empty result hands the first item's title to
     * the fallback, and an empty one ends loading.
     */
    protected void searchItemLCDown() {

        canRefresh = false;
        isLoading = true;
        page = 1;
        final int gen = searchGen;

        // The HUD is hidden in the callback before the stale check, so an outdated response still
        // removes it.
        Tools.getInstance().ShowHud(getContext(), "惠汪努力的寻找优惠券中...");

        Map<String, Object> searchparam = new HashMap<String, Object>();
        searchparam.put("api_type", "SEARCH_ITEMS_3");
        searchparam.put("keyword", Tools.getInstance().mSearchWord);
        searchparam.put("page", String.valueOf(1));
        searchparam.put("page_size", String.valueOf(20));
        searchparam.put("order_by", String.valueOf(sort));
        searchparam.put("with_coupon", is_coupon == 1 ? "true" : "false");

        LCCloud.<String>callFunctionInBackground("pdd_api", searchparam).subscribe(ObserverBuilder.buildSingleObserver (new FunctionCallback<String>() {
            @Override
            public void done(String messageString, LCException e) {

                Tools.getInstance().HideHud();
                // A newer load owns the lists and the refresh layout, so this response is dropped.
                if (gen != searchGen) {
                    return;
                }
                if( e == null && messageString != null) {

                    if(messageString.equals("error")) {
                        //禁用下提刷新
                        canRefreshLayout.setRefreshEnabled(false);

                        // Fallback starts from recommend page 1 and ends the refresh itself.
                        getRecommendData(true);
                        return;
                    }

                    //禁用下提刷新
                    canRefreshLayout.setRefreshEnabled(false);

                    //得到结果
                    try {
                        JSONArray arr = JSON.parseArray(messageString);
                        if (arr.size() > 0) {
                            for (int i = 0; i < arr.size(); i++) {
                                JSONObject obj = arr.getJSONObject(i);
                                // Appended directly, without addItem's id check.
                                searchData.add(obj);

                            }
                        }

                        // A search word containing any of these three host markers is a pasted
                        // link, not keywords.
                        boolean isPayLink = Tools.getInstance().mSearchWord != null && (Tools.getInstance().mSearchWord.contains("yangkeduo") || Tools.getInstance().mSearchWord.contains("a.toutiaonanren.com") || Tools.getInstance().mSearchWord.contains("p.pinduoduo.com"));


                        if (arr.size() < 20) {
                            if (isPayLink) {
                                if (arr.size() > 0) {
                                    // Example: a link search returning one item uses that item's
                                    // title as both search and split word, so getRecommendData
                                    // skips the split check and fetches directly.
                                    Tools.getInstance().mSearchWord = arr.getJSONObject(0).getString("title");
                                    Tools.getInstance().mSplitWord = Tools.getInstance().mSearchWord;
                                    getRecommendData(true);
                                } else {

                                    // A link with no result: paging is turned off rather than
                                    // falling back.
                                    page = 2;

                                    recyclerViewAdapter.notifyDataSetChanged();
                                    isLoading = false;

                                    canRefreshLayout.refreshComplete();

                                    canRefreshLayout.loadMoreComplete();
                                    canRefreshLayout.setLoadMoreEnabled(false);

                                    isLoading = false;
                                }
                            } else {
                                getRecommendData(true);
                            }

                        } else {
                            // A full first page; the next direct page is 2.
                            page = 2;

                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;

                            canRefreshLayout.refreshComplete();
                            // A link search stops load-more after its first page; searchItemLCUp
                            // also returns at once for links.
                            if (isPayLink) {
                                canRefreshLayout.loadMoreComplete();
                                canRefreshLayout.setLoadMoreEnabled(false);
                                isLoading = false;
                            }
                        }

                    } catch (JSONException e1) {
                        // An unparseable response only stops the indicators; no fallback is tried.
                        recyclerViewAdapter.notifyDataSetChanged();
                        isLoading = false;

                        canRefreshLayout.refreshComplete();
                    }

                } else {
                    // A cloud error or null result falls back to the split-keyword search.
                    getRecommendData(true);
                }
            }
        }));
    }

    /**
     * Continues the current mode: direct search while type is 0, otherwise the fallback without
     * resetting its page. With no more data, load-more is disabled and a toast is shown.
     */
    protected void upRefreshFunc() {

        if (hasMoreData) {
            if (type == 0) {
                searchItemLCUp();
            } else {
                getRecommendData(false);
            }
        } else {
            canRefreshLayout.loadMoreComplete();
            canRefreshLayout.setLoadMoreEnabled(false);
            isLoading = false;
            Tools.getInstance().ShowToast(getContext(), "没有更多您要找的宝贝");
        }
    }


    @Override
    public void onLoadMore() {
        // A load is already running, so this request only stops its own indicator.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        // Set before the 50 ms delay so scroll events in that gap cannot queue a second load.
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
        // Pull-refresh goes through the same canRefresh guard as other first-page loads.
        downRefreshFunc();
    }

    /**
     * Loads the next direct-search page at the current page number. A link search returns at once.
     */
    protected void searchItemLCUp() {

        String title = Tools.getInstance().mSearchWord;
        boolean isPayLink = title != null && (title.contains("yangkeduo") || title.contains("a.toutiaonanren.com") || title.contains("p.pinduoduo.com"));
        if (isPayLink) {
            return;
        }
        isLoading = true;
        final int gen = searchGen;

        Map<String, Object> searchparam = new HashMap<String, Object>();
        searchparam.put("api_type", "SEARCH_ITEMS_3");
        searchparam.put("keyword", Tools.getInstance().mSearchWord);
        searchparam.put("page", String.valueOf(page));
        searchparam.put("page_size", String.valueOf(20));
        searchparam.put("order_by", String.valueOf(sort));
        searchparam.put("with_coupon", is_coupon == 1 ? "true" : "false");

        LCCloud.<String>callFunctionInBackground("pdd_api", searchparam).subscribe(ObserverBuilder.buildSingleObserver (new FunctionCallback<String>() {
            @Override
            public void done(String messageString, LCException e) {
                if (gen != searchGen) {
                    canRefreshLayout.loadMoreComplete();
                    return;
                }
                if( e == null && messageString != null ){

                    if(!messageString.equals("error")) {
                        //得到结果
                        try {
                            JSONArray arr = JSON.parseArray(messageString);
                            if (arr.size() > 0) {
                                for (int i = 0; i < arr.size(); i++) {
                                    JSONObject obj = arr.getJSONObject(i);
                                    searchData.add(obj);

                                }
                            }

                            // A short page hands paging to the fallback, which continues from the
                            // current recommend_page.
                            if (arr.size() < 20) {

                                getRecommendData(false);
                            } else {
                                // Advanced only after a full page, so the next call asks for the
                                // following page.
                                page ++;

                                recyclerViewAdapter.notifyDataSetChanged();
                                isLoading = false;

                                canRefreshLayout.loadMoreComplete();
                            }

                        } catch (JSONException e1) {
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;

                            canRefreshLayout.loadMoreComplete();
                        }

                    }else{
                        // An "error" reply switches to the fallback instead of ending the list.
                        getRecommendData(false);
                    }
                } else {
                    // A cloud failure keeps type unchanged, so the next load-more retries the same
                    // direct page; the error is shown through Tools.ShowError.
                    recyclerViewAdapter.notifyDataSetChanged();
                    isLoading = false;

                    canRefreshLayout.loadMoreComplete();
                    Tools.getInstance().ShowError(getContext(), e);
                }
            }
        }));

    }
}
