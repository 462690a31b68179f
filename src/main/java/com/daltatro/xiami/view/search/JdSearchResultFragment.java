/*
 * Shows a paged list of products from the "jd_api" LeanCloud cloud function and, once the keyword
 * search runs out, fills the list with recommendations fetched for a split form of the search
 * word. The first visible-time load and every sort or coupon change go through downRefreshFunc to
 * searchItemLCDown, which bumps requestSerial. Later pages come from scrolling near the bottom or
 * the layout's load-more, through onLoadMore and upRefreshFunc, which picks searchItemLCUp while
 * type is 0 or getRecommendData once type is 1. Every cloud callback compares its captured serial
 * with requestSerial, so replies to a superseded query are dropped. searchData and recommendData
 * are shared with the adapter, while isLoading, hasMoreData and the page counters decide which
 * request may run next.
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
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered as the refresh layout's load-more listener in onCreateView, so a pull-up gesture and
 * the scroll listener both end in onLoadMore.
 */
public class JdSearchResultFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener {

    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    private JdSearchResultRecyclerViewAdapter recyclerViewAdapter;
    /**
     * True while a page request is in flight; onLoadMore refuses to start another and the scroll
     * listener ignores the bottom until a callback clears it.
     */
    private boolean isLoading = false;
    /**
     * Cleared when the recommendation source returns fewer than 20 items or fails; after that
     * upRefreshFunc only shows a toast and disables load-more. Only the sort and coupon handlers
     * set it back to true.
     */
    private boolean hasMoreData = true;
    /**
     * Keyword results in server order; the adapter holds this same list, so changes appear after
     * notifyDataSetChanged. addItem also checks item_id against it.
     */
    public List<JSONObject> searchData = new ArrayList<>();
    /**
     * Filled through addItem once isRecommend is true; cleared together with searchData by each
     * sort or coupon change.
     */
    public List<JSONObject> recommendData = new ArrayList<>();
    /**
     * Allows one down-refresh per query: searchItemLCDown clears it and only the sort and coupon
     * handlers set it back, so a repeated downRefreshFunc just ends the refresh indicator.
     */
    private boolean canRefresh = true;
    /**
     * Makes onFragmentVisibleChange start the first load only the first time the page becomes
     * visible.
     */
    private boolean isInit = false;
    /**
     * Next keyword page to request; searchItemLCDown restarts at 1 and moves to 2 after a full
     * first page, and searchItemLCUp advances it only when a page is non-empty.
     */
    private int page = 1;
    /**
     * 1 when the coupon switch is on, else 0; sent as iscoupon with every jd_api call.
     */
    private int is_coupon = 0;
    private boolean isQuan = false;
    /**
     * Once true, addItem routes items to recommendData instead of searchData.
     */
    private boolean isRecommend = false;
    /**
     * Reset to 1 when getRecommendData runs with isClear, and incremented after each parsed reply
     * even if it was empty.
     */
    private int recommend_page = 1;
    /**
     * 0 makes load-more ask for keyword pages, 1 for recommendation pages; getRecommendData sets 1
     * and the sort and coupon handlers set 0.
     */
    private int type = 0;
    /**
     * Generation of the current query. searchItemLCDown increments it while load-more and
     * recommendation calls only capture it, so a reply whose captured value differs belongs to an
     * older query and is discarded.
     */
    private int requestSerial = 0;
    private TextView moren, sale, price;
    /**
     * Empty means default order, and then neither sortname nor sort is sent; sort holds asc or
     * desc for the chosen field.
     */
    private String sortname = "";
    private String sort = "";
    private Switch mSwitch;
    private String searchWord = "";
    /**
     * Optional pool supplied from outside; it is attached only if set before the view is first
     * created.
     */
    RecyclerView.RecycledViewPool mPool;
    /**
     * When true, onCreateView trims the search word to its first token plus at most a
     * one-character second token.
     */
    public boolean isClassify = false;
    public JdSearchResultFragment() {

    }

    /**
     * Appends item unless its item_id already occurs in searchData, returning whether it was
     * added. In recommend mode it goes to recommendData but is still compared only with
     * searchData; in keyword mode it is compared with the list it joins. Each call is a linear
     * scan of searchData.
     */
    public boolean addItem(JSONObject item){

        int i;

        String itemid = item.getString("item_id");

        if(isRecommend){
            for(i = 0; i < searchData.size(); i++){
                if(itemid.equals(searchData.get(i).getString("item_id"))){
                    break;
                }
            }
            // i reaching the size means the loop found no matching item_id.
            if(i >= searchData.size()){
                recommendData.add(item);
                return true;
            }else{
                return false;
            }
        }else{
            for(i = 0; i < searchData.size(); i++){
                if(itemid.equals(searchData.get(i).getString("item_id"))){
                    break;
                }
            }
            if(i >= searchData.size()){
                searchData.add(item);
                return true;
            }else{
                return false;
            }
        }
    }


    /**
     * Starts the first-page load unless one was already started for this query, in which case it
     * only stops the refresh indicator.
     */
    protected void downRefreshFunc() {
        if (canRefresh) {
            canRefresh = false;
            searchItemLCDown();
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

    /**
     * Fires load-more when the last visible position comes within 7 of the end: with 40 items,
     * showing position 33 starts it. The layout has one span, so a one-element array receives that
     * span's position.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean isBottom =
                        layoutManager.findLastVisibleItemPositions(new int[1])[0] >=
                                recyclerViewAdapter.getItemCount() - 7;

                if (!isLoading && isBottom) {
                    if(hasMoreData){
                        // Skipped while both lists are empty, so scrolling before the first reply
                        // arrives fetches nothing.
                        if (searchData.size() > 0 || recommendData.size() > 0) {
                            // onLoadMore sets isLoading so later scroll events ignore the bottom
                            // until the request's callback clears the flag.
                            onLoadMore();
                        }
                    }
                }
            }
        };
    }

    /**
     * Switches load-more to the recommendation source and makes sure Tools.mSplitWord holds a
     * usable keyword. While it still equals the search word, a word longer than 18 characters is
     * first shortened by the get_split_word cloud function, and a shorter one ends paging with no
     * recommendations; once it differs, the request goes straight to getRecommendData2. isClear
     * tells whether this continues a first-page load, which decides whether the refresh or the
     * load-more indicator is ended.
     */
    protected void getRecommendData(final boolean isClear){
        type = 1;
        if(isClear){
            recommend_page = 1;
        }
        if(Tools.getInstance().mSplitWord.equals(Tools.getInstance().mSearchWord)){
            if(Tools.getInstance().mSplitWord.length() > 18){
                Tools.getInstance().ShowHud(getActivity());
                // Captured, not incremented: a newer searchItemLCDown makes this reply outdated.
                final int serial = requestSerial;
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("word", Tools.getInstance().mSplitWord);
                LCCloud.<String>callFunctionInBackground("get_split_word", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String object, LCException e) {
                        // An outdated reply leaves the HUD, isLoading and the lists to the newer
                        // query and only ends a pending load-more animation.
                        if (serial != requestSerial) {
                            if (!isClear) canRefreshLayout.loadMoreComplete();
                            return;
                        }
                        Tools.getInstance().HideHud();
                        // The stored word persists in the shared Tools instance, so later calls
                        // skip this request while it differs from mSearchWord.
                        if (e == null && null != object && !object.equals("error")) {
                            Tools.getInstance().mSplitWord = object;
                            getRecommendData2(isClear);
                        }else{
                            // No usable keyword: stop paging and end whichever indicator this load
                            // started; pull-to-refresh is also switched off after a first-page
                            // load.
                            hasMoreData = false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;

                            if (isClear) {
                                canRefreshLayout.refreshComplete();
                                canRefreshLayout.setRefreshEnabled(false);
                            } else {
                                canRefreshLayout.loadMoreComplete();
                            }
                        }
                    }
                }));
            }else{
                // Words of 18 characters or fewer get no split request and no recommendations.
                hasMoreData = false;
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;

                if (isClear) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                } else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }else{
            getRecommendData2(isClear);
        }
    }

    /**
     * Fetches one page of 20 recommendations for mSplitWord with the current sort and coupon
     * settings, adding new items through addItem.
     */
    protected void getRecommendData2(final boolean isClear){

        if(isClear){
            recommend_page = 1;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("api_type", "GOODS_LIST");
        params.put("keyword", Tools.getInstance().mSplitWord);
        params.put("pageindex", String.valueOf(recommend_page));
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("sortname", sortname);
            params.put("sort", sort);
        }
        params.put("iscoupon", String.valueOf(is_coupon));

        // Keeps load-more blocked until this reply is handled, whichever path started it.
        isLoading = true;
        final int serial = requestSerial;
        LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if (serial != requestSerial) {
                    if (!isClear) canRefreshLayout.loadMoreComplete();
                    return;
                }

                if (e == null && object != null) {

                    if(!object.equals("error")){
                        try{
                            JSONArray mArray = JSON.parseArray(object);

                            // Entering recommend mode before the loop makes addItem put these
                            // items into recommendData and shows the adapter's header.
                            if( mArray.size() > 0){
                                isRecommend = true;
                                recyclerViewAdapter.setShowHeader(true);
                                for(int i = 0; i < mArray.size(); i++){
                                    addItem(mArray.getJSONObject(i));
                                }
                            }

                            // A short page, e.g. 12 items, is treated as the last one.
                            if(mArray.size() < 20){
                                hasMoreData = false;
                            }

                            // Advanced even for an empty page; paging stops anyway because 0 is
                            // under 20.
                            recommend_page++;
                        }catch (JSONException ignored){

                        }
                    }else{
                        hasMoreData = false;
                    }

                }
                else{
                    hasMoreData = false;
                }

                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;

                // After a first-page load pull-to-refresh stays off; the list is reloaded only
                // through the sort and coupon controls.
                if (isClear) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                } else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }));
    }

    /**
     * Builds the view once and returns the same rootView on later calls, so listeners, adapter and
     * lists survive the pager recreating the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.activity_jd_search_result, container, false);
            final ImageView fab = rootView.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mRecyclerView.scrollToPosition(0);
                }
            });
            searchWord = Tools.getInstance().mSearchWord;
            // Keeps the first token and appends the second only if it is one character long after
            // being reduced to whichever of the two checked characters it contains; e.g. "coat
            // abc" containing neither becomes "coat", and any third token is dropped.
            if(isClassify){
                String[] array = searchWord.split(" ");
                if(array.length > 1){
                    searchWord = array[0];
                    String sex = array[1];
                    if(sex.contains("男"))
                        sex = "男";
                    else if(sex.contains("女"))
                        sex = "女";

                    if(sex.length() == 1){
                        searchWord += (" " + sex);
                    }
                }
            }

            moren = rootView.findViewById(R.id.moren);
            moren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each sort control does nothing if its order is already active; otherwise it
                    // resets both sources to their first page, empties the lists, re-arms the
                    // flags and reloads from the keyword search.
                    if(!sortname.equals("")){
                        sortname = "";
                        moren.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        sale.setTextColor(Color.BLACK);
                        price.setTextColor(Color.BLACK);

                        page = 1;
                        type = 0;
                        recommend_page = 1;
                        isRecommend = false;

                        // The adapter shares these lists, so it is notified right after each is
                        // cleared.
                        recommendData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();

                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();

                        // Without re-arming canRefresh, downRefreshFunc below would only end the
                        // refresh indicator instead of loading.
                        canRefresh = true;
                        hasMoreData = true;

                        downRefreshFunc();

                    }

                }
            });
            sale = rootView.findViewById(R.id.sale);
            sale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same reset as the default control, with this field sorted descending.
                    if(!sortname.equals("inOrderCount30Days")){
                        sortname = "inOrderCount30Days";
                        sort = "desc";
                        sale.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        moren.setTextColor(Color.BLACK);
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
            price = rootView.findViewById(R.id.price);
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same reset as the default control, with this field sorted ascending.
                    if(!sortname.equals("price")){
                        sortname = "price";
                        sort = "asc";
                        price.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        moren.setTextColor(Color.BLACK);
                        sale.setTextColor(Color.BLACK);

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
            mSwitch = rootView.findViewById(R.id.s_v);
            mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ignores a callback that reports the state already in effect, so no reload
                    // happens without a real change.
                    if(isQuan != isChecked){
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

            canRefreshLayout = rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);

            canRefreshLayout.setOnLoadMoreListener(this);
            // Pull-to-refresh starts disabled; the first load comes from onFragmentVisibleChange.
            canRefreshLayout.setRefreshEnabled(false);
            mRecyclerView = rootView.findViewById(R.id.can_content_view);
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if( FixMemLeak.ActivityNoDestory(JdSearchResultFragment.this.getContext()) ){
                        View view = holder.itemView;
                        ViewGroup l = view.findViewById(R.id.left_cell);
                        if(null != l){
                            ImageView imageView = l.findViewById(R.id.itemImage);
                            if(null != imageView && null != JdSearchResultFragment.this.getContext()){
                                Glide.with(JdSearchResultFragment.this.getContext()).clear(imageView);
                            }
                        }
                        ViewGroup r = view.findViewById(R.id.right_cell);
                        if(null != r){
                            ImageView imageView1 = r.findViewById(R.id.itemImage);
                            if(null != imageView1 && null != JdSearchResultFragment.this.getContext()){
                                Glide.with(JdSearchResultFragment.this.getContext()).clear(imageView1);
                            }
                        }
                    }
                }
            });
            mRecyclerView.setHasFixedSize(true);

            // One span in a staggered grid gives a single-column list; getOnBottomListener relies
            // on there being exactly one span.
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

            mRecyclerView.setLayoutManager(layoutManager);

            // The adapter receives the live lists, so later add and clear calls act on its data;
            // isRecommend is a boolean passed by value, so the adapter gets false here and later
            // mode changes do not reach it through this argument.
            recyclerViewAdapter = new JdSearchResultRecyclerViewAdapter(getContext(), null, searchData, recommendData, isRecommend);

            mRecyclerView.setAdapter(recyclerViewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
            if( null != mPool ){
                mRecyclerView.setRecycledViewPool(mPool);
            }
        }
        return rootView;
    }



    /**
     * Loads on first visibility rather than on creation, so pager pages that are never opened make
     * no request.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible && !isInit) {
            isInit = true;
            downRefreshFunc();
        }
    }

    /**
     * Ends the indicator and returns if a request is already running; otherwise claims isLoading
     * at once and runs upRefreshFunc 50 ms later on the layout's message queue.
     */
    @Override
    public void onLoadMore() {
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

    /**
     * Restarts the query: a new requestSerial invalidates every older callback, and page 1 of 20
     * is fetched with the HUD shown. A full page keeps paging on keywords with page set to 2;
     * fewer results, an error string or a failed call switch to recommendations with isClear true,
     * which also ends the refresh indicator.
     */
    protected void searchItemLCDown() {

        canRefresh = false;
        page = 1;
        isLoading = true;
        final int serial = ++requestSerial;
        Tools.getInstance().ShowHud(getContext(), "惠汪努力的寻找优惠券中...");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("api_type", "GOODS_LIST");
        params.put("keyword", searchWord);
        params.put("pageindex", "1");
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("sortname", sortname);
            params.put("sort", sort);
        }
        params.put("iscoupon", String.valueOf(is_coupon));
        LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                // Outdated replies return before hiding the HUD, leaving that to the newer
                // request's callback.
                if (serial != requestSerial) return;
                Tools.getInstance().HideHud();
                if (e == null && null != object) {

                    if (!object.equals("error")){
                        try{
                            JSONArray mArray = JSON.parseArray(object);

                            if( mArray.size() > 0){
                                for(int i = 0; i < mArray.size(); i++){
                                    // Added directly without the item_id check that
                                    // recommendations go through.
                                    searchData.add(mArray.getJSONObject(i));
                                }
                            }

                            // Example: 7 results are shown and getRecommendData(true) follows to
                            // fill the list; exactly 20 means more keyword pages may exist.
                            if(mArray.size() < 20){
                                getRecommendData(true);
                            }else{
                                page++;

                                recyclerViewAdapter.notifyDataSetChanged();
                                isLoading = false;

                                canRefreshLayout.refreshComplete();
                                canRefreshLayout.loadMoreComplete();
                            }
                        }catch (JSONException ignored){
                            // An unparsable reply shows whatever was added and stops; page stays 1
                            // and type 0, so the next load-more asks for page 1 again.
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;

                            canRefreshLayout.refreshComplete();
                            canRefreshLayout.loadMoreComplete();
                        }

                    }else{
                        getRecommendData(true);
                    }

                }
                else{
                    getRecommendData(true);
                }

            }
        }));
    }

    /**
     * Fetches the next keyword page under the current requestSerial, which it reads but never
     * changes. A full page is appended and keyword paging continues; a short page is appended and
     * load-more then continues with recommendations without clearing them.
     */
    protected void searchItemLCUp() {
        final int serial = requestSerial;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("api_type", "GOODS_LIST");
        params.put("keyword", searchWord);
        params.put("pageindex", String.valueOf(page));
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("sortname", sortname);
            params.put("sort", sort);
        }
        params.put("iscoupon", String.valueOf(is_coupon));
        LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                // An outdated reply only ends the load-more animation; isLoading is left for the
                // newer query.
                if (serial != requestSerial) {
                    canRefreshLayout.loadMoreComplete();
                    return;
                }

                if (e == null && null != object) {

                    if (!object.equals("error")){
                        try
                        {
                            JSONArray mArray = JSON.parseArray(object);

                            if( mArray.size() > 0){
                                for(int i = 0; i < mArray.size(); i++){
                                    searchData.add(mArray.getJSONObject(i));
                                }

                                // Advanced only for a non-empty page, so an empty reply leaves the
                                // page number as it was.
                                page++;
                            }

                            if(mArray.size() < 20){
                                // isLoading stays true here; getRecommendData2 or a
                                // no-recommendation branch clears it.
                                getRecommendData(false);
                            }else{
                                isLoading = false;
                                recyclerViewAdapter.notifyDataSetChanged();

                                canRefreshLayout.loadMoreComplete();
                            }
                        }catch (JSONException e1){
                            // A parse failure ends loading without notifying the adapter and keeps
                            // type 0 and page, so the next load-more requests the same page.
                            e1.printStackTrace();
                            isLoading = false;

                            canRefreshLayout.loadMoreComplete();
                        }
                    }else{
                        // An error reply or failed call ends this load-more, then loads
                        // recommendations from their first page with isClear true, which also ends
                        // the refresh indicator and disables pull-to-refresh.
                        canRefreshLayout.loadMoreComplete();
                        getRecommendData(true);
                    }

                }else{
                    canRefreshLayout.loadMoreComplete();
                    getRecommendData(true);
                }

            }
        }));
    }

    /**
     * Dispatches a load-more by type while hasMoreData holds; otherwise it disables load-more on
     * the layout, releases isLoading and shows a toast.
     */
    protected void upRefreshFunc() {
        if(hasMoreData){
            if (type == 0) {
                searchItemLCUp();
            } else {
                getRecommendData(false);
            }
        }else{
            canRefreshLayout.loadMoreComplete();
            canRefreshLayout.setLoadMoreEnabled(false);
            isLoading = false;

            Tools.getInstance().ShowToast(getContext(), "没有更多您要找的宝贝");
        }
    }
}
