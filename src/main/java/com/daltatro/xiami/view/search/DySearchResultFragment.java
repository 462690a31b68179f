/*
 * Shows a single-column list of products fetched page by page from the douyin_api cloud function,
 * with tabs that switch the sort order. Once search pages run short, it tops the list up with
 * recommended items. A refresh starts in searchItemLCDown, which bumps requestSerial so that
 * replies to older requests are dropped. Load-more goes through onLoadMore and upRefreshFunc,
 * which choose search or recommendation paging from type. Recommendations come from
 * getRecommendData, which may first ask get_split_word for a shorter keyword, then call
 * getRecommendData2. The flags isLoading, hasMoreData and canRefresh, together with the two lists
 * shared with the adapter, are the state these paths coordinate.
 */
package com.daltatro.xiami.view.search;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class DySearchResultFragment
        extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener {
    private RecyclerView mRecyclerView;
    private CanRefreshLayout canRefreshLayout;
    private DySearchResultRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Set while a request chain is in flight; both onLoadMore and the scroll listener refuse to
     * start another while it is true.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a recommendation page fails or holds fewer than 20 items, or when no split word
     * is available; only a sort-tab click sets it back to true.
     */
    private boolean hasMoreData = true;
    public List<JSONObject> searchData = new ArrayList<>();
    public List<JSONObject> recommendData = new ArrayList<>();
    /**
     * Lets downRefreshFunc start one full reload, then blocks further ones until a sort tab resets
     * it.
     */
    private boolean canRefresh = true;
    private boolean isInit = false;
    /**
     * One-based index of the next search page to request; it becomes 2 after a full first page.
     */
    private int page = 1;
    /**
     * Decides which list addItem appends to; it becomes true as soon as a recommendation page
     * returns items.
     */
    private boolean isRecommend=false;
    private int recommend_page = 1;
    /**
     * 0 pages through search results and 1 pages through recommendations; upRefreshFunc reads it
     * to pick the request.
     */
    private int type = 0;
    /**
     * Incremented only by searchItemLCDown. Each callback compares the value it captured with the
     * current one and ignores its reply if a newer reload has started since.
     */
    private int requestSerial = 0;
    private TextView moren;
    private TextView price;
    private TextView sale;
    /**
     * An empty sortname means the default order, and then no sort parameter is sent at all. sort
     * holds the value that goes out with a non-default tab.
     */
    private String sortname="";
    private String sort ="";
    private String searchWord="";
    /**
     * Must be set before onCreateView runs, because the search word is derived there.
     */
    public boolean isClassify = false;
    /**
     * Returns false for an item whose item_id is already in searchData. Recommended items are
     * checked against searchData only, so a recommendation repeated across recommendation pages is
     * still added.
     */
    public boolean addItem(JSONObject item){
        String itemId = item.getString("item_id");
        if (isRecommend) {
            int i;
            for (i=0; i<searchData.size(); i++){
                JSONObject savedItem = searchData.get(i);
                if (itemId.equals(savedItem.getString("item_id"))){
                    break;
                }
            }
            if (i>=searchData.size()){
                recommendData.add(item);
                return true;
            }
        }else {
            int i;
            for (i=0; i<searchData.size(); i++){
                JSONObject savedItem = searchData.get(i);
                if (itemId.equals(savedItem.getString("item_id"))){
                    break;
                }
            }
            if (i>=searchData.size()){
                searchData.add(item);
                return true;
            }
        }
        return false;
    }
    /**
     * Starts a reload only once per canRefresh grant; otherwise it just stops the pull-down
     * spinner.
     */
    protected void downRefreshFunc(){
        if (canRefresh) {
            canRefresh = false;
            searchItemLCDown();
        }else {
            canRefreshLayout.refreshComplete();
        }
    }
    /**
     * Applied only if it is non-null when the view is first created.
     */
    RecyclerView.RecycledViewPool mPool;
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                // The grid has one span, so a one-element array receives the last visible
                // position. With 40 items, showing position 33 triggers a load, because 33 >= 40 -
                // 7.
                boolean isBottom =
                        layoutManager.findLastVisibleItemPositions(new int[1])[0] >=
                                recyclerViewAdapter.getItemCount() - 7;
                if (!isLoading && isBottom && hasMoreData) {
                        // No load-more starts until the first search or recommendations have
                        // returned items.
                        if (searchData.size() > 0 || recommendData.size() > 0) {
                        onLoadMore();
                    }
                }
            }
        };
    }
    /**
     * Switches load-more to recommendation paging and restarts from recommendation page 1 on a
     * refresh.
     */
    protected void getRecommendData(final boolean refresh) {
        type = 1;
        if (refresh) {
            recommend_page = 1;
        }
        // The split word still equals the search word, so no shorter keyword has been derived yet.
        // Only keywords longer than 18 characters are sent for splitting; shorter ones end the
        // list with no recommendations.
        if (Tools.getInstance().mSplitWord.equals(Tools.getInstance().mSearchWord)) {
            //分词
            if (Tools.getInstance().mSplitWord.length() > 18) {
                Tools.getInstance().ShowHud(getActivity());
                // Captures the current serial without incrementing it, so a reload started
                // meanwhile makes this reply stale.
                final int serial = requestSerial;
                Map<String, Object> params = new HashMap<>();
                params.put("word", Tools.getInstance().mSplitWord);
                LCCloud.<String>callFunctionInBackground("get_split_word", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String split_word, LCException e) {
                        // A stale reply touches no data; on load-more it only stops the footer
                        // spinner.
                        if (serial != requestSerial) {
                            if (!refresh) canRefreshLayout.loadMoreComplete();
                            return;
                        }
                        Tools.getInstance().HideHud();
                        if (e == null && split_word != null && !split_word.equals("error")) {
                            // Stored globally, so the next getRecommendData call skips the split
                            // step and goes straight to getRecommendData2.
                            Tools.getInstance().mSplitWord = split_word;
                            getRecommendData2(refresh);
                        } else {
                            hasMoreData = false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                            if (refresh) {
                                canRefreshLayout.refreshComplete();
                                // Pull-down stays disabled after a refresh; new reloads come only
                                // from the sort tabs or the first visibility.
                                canRefreshLayout.setRefreshEnabled(false);
                            }else {
                                canRefreshLayout.loadMoreComplete();
                            }
                        }
                    }
                }));
            } else {
                hasMoreData = false;
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                if (refresh) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                }else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }else {
            getRecommendData2(refresh);
        }
    }
    /**
     * Fetches one page of 20 recommendations for the split word, with the same sort as the search,
     * and merges it through addItem.
     */
    protected void getRecommendData2(final boolean refresh) {
        if (refresh) {
            recommend_page = 1;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", Tools.getInstance().mSplitWord);
        params.put("pageindex", String.valueOf(recommend_page));
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("sort", sort);
        }
        // Set here as well because getRecommendData can reach this method without passing through
        // onLoadMore or searchItemLCDown.
        isLoading=true;
        final int serial = requestSerial;
        LCCloud.<String>callFunctionInBackground("douyin_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (serial != requestSerial) {
                    if (!refresh) canRefreshLayout.loadMoreComplete();
                    return;
                }
                if (e == null && result != null) {
                    if (!result.equals("error")) {
                        try {
                            JSONArray items = JSON.parseArray(result);
                            if (items.size() > 0) {
                                isRecommend = true;
                                // Tells the adapter to show a section separating recommendations
                                // from search results.
                                recyclerViewAdapter.setSectionEnabled(true);
                                for (int i = 0; i<items.size();i++){
                                    JSONObject item = items.getJSONObject(i);
                                    addItem(item);
                                }
                            }
                            // A short page is taken as the last one. For example, 13 items end
                            // recommendation paging, while 20 items leave it open.
                            if (items.size()<20){
                                hasMoreData=false;
                            }
                            // Advances even when the page came back empty.
                            recommend_page+=1;
                        }catch (JSONException exception){

                        }
                    }else {
                        hasMoreData=false;
                    }
                }else {
                    hasMoreData=false;
                }
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                if (refresh) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                }else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives across calls, so all the views and listeners are built only the first
        // time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_dy_search_result, container, false);
            ImageView fab = (ImageView)rootView.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRecyclerView.scrollToPosition(0);
                }
            });
            searchWord = Tools.getInstance().mSearchWord;
            // For classify searches, only the first word is kept. It is followed by the second
            // word if that word is one character long, or by 男 or 女 if it contains one of them. So
            // "外套 男士" becomes "外套 男", and any words after the second are dropped.
            if (isClassify){
                String[] temp = searchWord.split(" ");
                if (temp.length>1){
                    searchWord = temp[0];
                    String sex = temp[1];
                    if (sex.contains("男")){
                        sex = "男";
                    }else if (sex.contains("女")){
                        sex = "女";
                    }
                    if (sex.length()==1){
                        searchWord += " "+sex;
                    }
                }
            }
            moren = (TextView)rootView.findViewById(R.id.moren);
            moren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The default tab clears sortname but leaves sort as it was; the request still
                    // omits sort because sortname is empty.
                    String str = "";
                    String oldSortName = sortname;
                    // Clicking the tab that is already active does nothing.
                    if (!oldSortName.equals(str)) {
                        sortname = str;
                        moren.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                        sale.setTextColor(Color.BLACK);
                        price.setTextColor(Color.BLACK);
                        // Resets paging and both lists so the reload starts from search page 1
                        // instead of recommendations.
                        page=1;
                        type=0;
                        recommend_page=1;
                        isRecommend=false;
                        recommendData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        // Re-arms downRefreshFunc, whose reload bumps requestSerial so that any
                        // in-flight reply for the old sort is ignored.
                        canRefresh=true;
                        hasMoreData=true;
                        downRefreshFunc();
                    }
                }
            });
            sale = (TextView)rootView.findViewById(R.id.sale);
            sale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String str = "DISCOUNT";
                    String oldSortName = sortname;
                    if (!oldSortName.equals(str)) {
                        sortname = str;
                        // Picking this tab sends sort value "1" with every later search and
                        // recommendation request until another tab is chosen.
                        sort = "1";
                        sale.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                        moren.setTextColor(Color.BLACK);
                        price.setTextColor(Color.BLACK);
                        page=1;
                        type=0;
                        recommend_page=1;
                        isRecommend=false;
                        recommendData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        canRefresh=true;
                        hasMoreData=true;
                        downRefreshFunc();
                    }
                }
            });
            price = (TextView)rootView.findViewById(R.id.price);
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String str = "PRICE";
                    String oldSortName = sortname;
                    if (!oldSortName.equals(str)) {
                        sortname = str;
                        // Picking this tab sends sort value "4" with every later search and
                        // recommendation request until another tab is chosen.
                        sort="4";
                        price.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                        moren.setTextColor(Color.BLACK);
                        sale.setTextColor(Color.BLACK);
                        page=1;
                        type=0;
                        recommend_page=1;
                        isRecommend=false;
                        recommendData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();
                        canRefresh=true;
                        hasMoreData=true;
                        downRefreshFunc();
                    }
                }
            });
            canRefreshLayout = (CanRefreshLayout)rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            // Pull-down refresh stays off; reloads come only from the tabs and the first
            // visibility.
            canRefreshLayout.setRefreshEnabled(false);
            mRecyclerView = (RecyclerView)rootView.findViewById(R.id.can_content_view);
            mRecyclerView. addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (FixMemLeak.ActivityNoDestory(getContext())==true){
                        View viewCell = holder.itemView;
                        ViewGroup leftCell = (ViewGroup) viewCell.findViewById(R.id.left_cell);
                        if (leftCell!=null){
                            ImageView itemImage = (ImageView) leftCell.findViewById(R.id.itemImage);
                            if (itemImage != null && getContext()!=null){
                                Glide.with(getContext()).clear(itemImage);
                            }
                        }
                        ViewGroup rightCell = (ViewGroup) viewCell.findViewById(R.id.right_cell);
                        if (rightCell!=null){
                            ImageView itemImage = (ImageView) rightCell.findViewById(R.id.itemImage);
                            if (itemImage!=null && getContext()!=null){
                                Glide.with(getContext()).clear(itemImage);
                            }
                        }
                    }
                }
            });
            mRecyclerView.setHasFixedSize(true);
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(layoutManager);
            // The fragment mutates searchData and recommendData in place and then calls
            // notifyDataSetChanged on this adapter.
            recyclerViewAdapter = new DySearchResultRecyclerViewAdapter(this.getContext(), null, searchData, recommendData,isRecommend);
            mRecyclerView.setAdapter(recyclerViewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));

            if (mPool!=null) {
                mRecyclerView.setRecycledViewPool(mPool);
            }
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible) {
            // The first search starts when the page first becomes visible, and only once.
            if (!isInit) {
                isInit = true;
                downRefreshFunc();
            }
        }
    }

    @Override
    public void onLoadMore() {
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The actual request runs 50 ms later, but isLoading is already set, so repeated triggers
        // in between are rejected.
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);
    }
    protected void searchItemLCDown() {
        canRefresh = false;
        page = 1;
        isLoading = true;
        // Incrementing here invalidates every callback still waiting from earlier requests.
        final int serial = ++requestSerial;
        Tools.getInstance().ShowHud(getContext(),"惠汪努力的寻找优惠券中...");

        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", searchWord);
        params.put("pageindex", "1");
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("sort", sort);
        }
        LCCloud.<String>callFunctionInBackground("douyin_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                // A stale reply is dropped before it can touch the lists.
                if (serial != requestSerial) return;
                Tools.getInstance().HideHud();
                if (e == null && result!=null && !result.equals("error")) {
                    try {
                        JSONArray items = JSON.parseArray(result);
                        if (items.size() > 0) {
                            for (int i = 0; i < items.size(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                searchData.add(item);
                            }
                        }
                        // A first page with fewer than 20 items hands over to recommendations,
                        // which also finish the refresh. For example, 12 results lead to a fetch
                        // of recommendation page 1, and load-more then stays on recommendations.
                        if (items.size()<20){
                            getRecommendData(true);
                        }else {
                            page+=1;
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                            canRefreshLayout.refreshComplete();
                            canRefreshLayout.loadMoreComplete();
                        }
                    }catch (JSONException exception){
                        recyclerViewAdapter.notifyDataSetChanged();
                        isLoading = false;
                        canRefreshLayout.refreshComplete();
                        canRefreshLayout.loadMoreComplete();
                    }
                }else {
                    // A failed or "error" search still falls through to recommendations instead of
                    // leaving the list empty.
                    getRecommendData(true);
                }
            }
        }));
    }
    /**
     * Uses the current serial without incrementing it, so a reload from a tab click makes this
     * page's reply stale.
     */
    protected void searchItemLCUp() {
        final int serial = requestSerial;
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", searchWord);
        params.put("pageindex", String.valueOf(page));
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("sort", sort);
        }
        LCCloud.<String>callFunctionInBackground("douyin_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (serial != requestSerial) {
                    canRefreshLayout.loadMoreComplete();
                    return;
                }
                if (e == null && result!=null && !result.equals("error")) {
                    try {
                        JSONArray items = JSON.parseArray(result);
                        if (items.size() > 0) {
                            for (int i = 0; i < items.size(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                searchData.add(item);
                            }
                            // Advances only when items arrived, so an empty reply does not skip a
                            // page.
                            page+=1;
                        }
                        // A short page ends search paging; getRecommendData sets type to 1, so
                        // every later load-more asks for recommendations.
                        if (items.size()<20){
                            getRecommendData(false);
                        }else {
                            isLoading = false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            canRefreshLayout.loadMoreComplete();
                        }
                    }catch (JSONException exception){
                        exception.printStackTrace();
                        isLoading = false;
                        canRefreshLayout.loadMoreComplete();
                    }
                }else {
                    getRecommendData(false);
                }
            }
        }));
    }
    /**
     * Chooses the next page source from type. Once hasMoreData is false, it disables the load-more
     * footer and tells the user that nothing more matches.
     */
    protected void upRefreshFunc(){
        if (hasMoreData==true){
            if (type==0) {
                searchItemLCUp();
            }else {
                getRecommendData(false);
            }
        }else {
            canRefreshLayout.loadMoreComplete();
            canRefreshLayout.setLoadMoreEnabled(false);
            isLoading = false;
            Tools.getInstance().ShowToast(getContext(),"没有更多您要找的宝贝");
        }
    }
}
