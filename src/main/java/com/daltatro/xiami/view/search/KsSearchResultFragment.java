/*
 * Shows paged product search results fetched from LeanCloud cloud functions, and falls back to a
 * second "recommendation" search when the main search comes up short. The first time the fragment
 * becomes visible, downRefreshFunc calls searchItemLCDown for page 1. Scrolling near the bottom
 * goes through onLoadMore and upRefreshFunc, which call either searchItemLCUp or getRecommendData
 * depending on type. A search page with fewer than 20 items, or a failed one, hands over to
 * getRecommendData and getRecommendData2, which page through recommendations and merge them into a
 * second list. Each page-1 load bumps loadGeneration, and every callback compares the generation
 * it captured so replies from an abandoned chain are dropped.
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

/**
 * Implements the load-more listener so that both the refresh layout's pull-up gesture and the
 * scroll listener built in getOnBottomListener end up in onLoadMore.
 */
public class KsSearchResultFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener{

    /**
     * Applied to the RecyclerView only if it has already been set when onCreateView builds the
     * view; nothing in this class assigns it.
     */
    RecyclerView.RecycledViewPool mPool;
    private RecyclerView mRecyclerView;

    private KsSearchResultRecyclerViewAdapter recyclerViewAdapter;
    private CanRefreshLayout canRefreshLayout;
    /**
     * True while a request chain is in flight. It is set by onLoadMore, searchItemLCDown and
     * getRecommendData2, and cleared when a chain finishes or fails; the scroll listener and
     * onLoadMore both check it before starting another load.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a recommendation page returns fewer than 20 items or fails; upRefreshFunc then
     * turns off load-more instead of requesting again.
     */
    private boolean hasMoreData = true;
    /**
     * Both lists are handed to the adapter by reference, so mutating them here and calling
     * notifyDataSetChanged is how rows appear; recommendData is filled only through addItem, which
     * drops ids already in searchData.
     */
    public List<JSONObject> searchData = new ArrayList<JSONObject>();
    public List<JSONObject> recommendData = new ArrayList<JSONObject>();
    /**
     * One-shot gate for downRefreshFunc: it is cleared when a page-1 load starts, and only the
     * sort tabs set it back to true.
     */
    private boolean canRefresh = true;
    private boolean isInit = false;
    /**
     * Index of the next search page to request; after a full first page of 20 it is 2.
     */
    private int page = 1;
    private boolean isRecommend = false;
    private int recommend_page = 1;
    /**
     * Incremented only by searchItemLCDown; a callback whose captured value no longer matches
     * belongs to a superseded load and ignores its result.
     */
    private int loadGeneration = 0;
    /**
     * 0 means load-more pages the main search, 1 means it pages recommendations; getRecommendData
     * sets 1 and only the sort tabs reset it to 0.
     */
    private int type = 0;
    /**
     * "" means default order; "DISCOUNT" and "PRICE" send the code held in sort as the "sort"
     * parameter, which is omitted whenever sortname is empty.
     */
    private String sortname = "";
    private String sort = "";
    private String searchWord = "";
    /**
     * Read in onCreateView, so it must be set before the view is created for the keyword trimming
     * to apply.
     */
    public boolean isClassify = false;

    private TextView moren, sale, price;

    /**
     * In both branches the duplicate check scans only searchData by item_id. In recommend mode a
     * new id is appended to recommendData, otherwise to searchData; it returns whether the item
     * was added. Example: searchData holds ids A and B while isRecommend is true, so B returns
     * false and C is appended to recommendData.
     */
    public boolean addItem(JSONObject item){
        String item_id = item.getString("item_id");
        int i = 0;
        if (this.isRecommend){
            for (; i < this.searchData.size(); ++i){
                String item_id2 = this.searchData.get(i).getString("item_id");
                if (item_id.equals(item_id2)) break;
            }
            if (i >= this.searchData.size()){
                this.recommendData.add(item);
                return true;
            }else{
                return false;
            }
        }else{
            for (; i < this.searchData.size(); ++i){
                String item_id2 = this.searchData.get(i).getString("item_id");
                if (item_id.equals(item_id2)) break;
            }
            if (i >= this.searchData.size()){
                this.searchData.add(item);
                return true;
            }else{
                return false;
            }
        }
    }

    /**
     * Starts a fresh page-1 search only when canRefresh allows it; otherwise it just closes the
     * refresh indicator so it does not spin forever.
     */
    protected void downRefreshFunc() {
        if (canRefresh) {
            canRefresh = false;
            searchItemLCDown();
        }else{
            canRefreshLayout.refreshComplete();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState){

        // The view is built once and cached in rootView, so a later call returns the same view
        // with its listeners, adapter and lists intact.
        if (null == rootView) {

            rootView = inflater.inflate(R.layout.activity_dy_search_result, container, false);

            ImageView fab = (ImageView) rootView.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRecyclerView.scrollToPosition(0);
                }
            });

            searchWord = Tools.getInstance().mSearchWord;
            // In classify mode only the first word is kept, plus the gender character if the
            // second word contains one. Example: "连衣裙 女装夏" becomes "连衣裙 女", while "鞋 运动" becomes
            // "鞋" because the unchanged suffix is longer than one character.
            if (isClassify) {
                String[] words = searchWord.split(" ");
                if (words.length > 1) {
                    searchWord = words[0];
                    String suffix = words[1];
                    if (suffix.contains("男")) {
                        suffix = "男";
                    } else if (suffix.contains("女")) {
                        suffix = "女";
                    }
                    if (suffix.length() == 1) {
                        searchWord += " " + suffix;
                    }
                }
            }

            moren = (TextView) rootView.findViewById(R.id.moren);
            moren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on the tab that is already active are ignored. Otherwise paging goes
                    // back to the start, both lists are emptied and canRefresh and hasMoreData are
                    // re-armed so downRefreshFunc really runs a new page-1 search. That search
                    // bumps loadGeneration, which makes any in-flight replies stale.
                    if (!sortname.equals("")) {
                        sortname = "";
                        moren.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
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

            sale = (TextView) rootView.findViewById(R.id.sale);
            sale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting this tab sends sort code "6" with every search and recommendation
                    // request until another tab is chosen.
                    if (!sortname.equals("DISCOUNT")) {
                        sortname = "DISCOUNT";
                        sort = "6";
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

            price = (TextView) rootView.findViewById(R.id.price);
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selecting this tab sends sort code "3" with every request, using the same
                    // reset sequence as the other tabs.
                    if (!sortname.equals("PRICE")) {
                        sortname = "PRICE";
                        sort = "3";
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

            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            // Pull-down refresh is disabled: page-1 loads come only from first visibility and the
            // sort tabs, and the load callbacks disable it again after completing a refresh.
            canRefreshLayout.setRefreshEnabled(false);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);

            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (FixMemLeak.ActivityNoDestory(getContext())) {
                        View viewItem = holder.itemView;
                        ViewGroup viewGroup = (ViewGroup) viewItem.findViewById(R.id.left_cell);
                        if (viewGroup != null) {
                            ImageView imageView = (ImageView) viewGroup.findViewById(R.id.itemImage);
                            if (imageView != null) {
                                if (getContext() != null) {
                                    Glide.with(getContext()).clear(imageView);
                                }
                            }
                        }
                        viewGroup = (ViewGroup) viewItem.findViewById(R.id.right_cell);
                        if (viewGroup != null) {
                            ImageView imageView = (ImageView) viewGroup.findViewById(R.id.itemImage);
                            if (imageView != null) {
                                if (getContext() != null) {
                                    Glide.with(getContext()).clear(imageView);
                                }
                            }
                        }
                    }
                }
            });

            mRecyclerView.setHasFixedSize(true);

            // Set layout manager to position the items
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(layoutManager);
            // Create an adapter
            recyclerViewAdapter = new KsSearchResultRecyclerViewAdapter(getContext(), null, searchData, recommendData, isRecommend);
            mRecyclerView.setAdapter(recyclerViewAdapter);

            // Check for scrolls
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));

            if (null != mPool) {
                mRecyclerView.setRecycledViewPool(mPool);
            }
        }
        return rootView;
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy)
            {
                int[] pos = layoutManager.findLastVisibleItemPositions(new int[1]);
                // Loading starts once the last visible position reaches seven from the end.
                // Example: with 40 items, position 33 or later counts as the bottom.
                boolean isBottom = (pos[0] >= (recyclerViewAdapter.getItemCount() - 7)) ? true : false;

                // onLoadMore sets isLoading so that later scroll events do not queue more
                // loads. The list checks keep paging from starting before the first page has
                // arrived.
                if (!isLoading && isBottom && hasMoreData && (searchData.size()>0 || recommendData.size()>0)) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Switches load-more into recommendation mode, so later calls from upRefreshFunc come here and
     * not to the search. If mSplitWord still equals the search word and is longer than 18
     * characters, get_split_word is asked for a replacement keyword first. If it is equal but
     * shorter, paging simply ends. If it already differs, as after a successful split, it goes
     * straight to getRecommendData2.
     */
    protected void getRecommendData(boolean isDown) {
        type = 1;
        if (isDown) {
            recommend_page = 1;
        }
        if (Tools.getInstance().mSplitWord.equals(Tools.getInstance().mSearchWord)) {
            if (Tools.getInstance().mSplitWord.length() > 18) {
                Tools.getInstance().ShowHud(getActivity());
                Map<String, Object> params = new HashMap<>();
                params.put("word", Tools.getInstance().mSplitWord);
                final int gen = loadGeneration;
                LCCloud.<String>callFunctionInBackground("get_split_word", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String object, LCException e) {
                        Tools.getInstance().HideHud();
                        // A newer page-1 load owns the refresh indicator, so a stale reply only
                        // closes a load-more indicator.
                        if (gen != loadGeneration) {
                            if (!isDown) canRefreshLayout.loadMoreComplete();
                            return;
                        }
                        // A failed split ends paging: with hasMoreData false, the next
                        // upRefreshFunc disables load-more and shows the "no more" toast.
                        if (e != null ||
                                object == null ||
                                object.equals("error")) {
                            hasMoreData = false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                            if (isDown) {
                                canRefreshLayout.refreshComplete();
                                canRefreshLayout.setRefreshEnabled(false);
                            } else {
                                canRefreshLayout.loadMoreComplete();
                            }
                        } else {
                            // Storing the returned word changes mSplitWord, so it no longer
                            // matches mSearchWord and later pages skip this call.
                            Tools.getInstance().mSplitWord = object;
                            getRecommendData2(isDown);
                        }
                    }
                }));
            } else {
                hasMoreData = false;
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                if (isDown) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                } else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        } else {
           getRecommendData2(isDown);
        }
    }

    /**
     * Requests recommendation page recommend_page using mSplitWord as the keyword, and uses isDown
     * to decide which indicator to close. It does not bump loadGeneration, because it continues
     * the chain started by searchItemLCDown.
     */
    protected void getRecommendData2(boolean isDown) {
        if (isDown)
            recommend_page = 1;

        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", Tools.getInstance().mSplitWord);
        final int gen = loadGeneration;

        params.put("pageindex", String.valueOf(recommend_page));
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("sort", sort);
        }

        // Set again because this is also reached directly from upRefreshFunc and from the
        // split-word callback.
        isLoading = true;
        LCCloud.<String>callFunctionInBackground("kuaishou_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if (gen != loadGeneration) {
                    if (!isDown) canRefreshLayout.loadMoreComplete();
                    return;
                }
                if (e != null || object == null){
                    hasMoreData = false;
                }else{
                    if (!object.equals("error")) {
                        try{
                            JSONArray ja = JSON.parseArray(object);
                            // isRecommend is switched on before the loop so that addItem sends
                            // these items into recommendData, not searchData.
                            if (ja.size() > 0) {
                                isRecommend = true;
                                recyclerViewAdapter.setHasExtra(true);
                                for (int i = 0; i < ja.size(); ++i) {
                                    addItem(ja.getJSONObject(i));
                                }
                            }
                            // A page of 20 keeps paging open; for example, a reply of 12 items
                            // marks the end. On a JSON parse error neither this nor the page
                            // counter changes, so the next load-more asks for the same page again.
                            if (ja.size() < 20) {
                                hasMoreData = false;
                            }
                            recommend_page++;
                        }catch (JSONException ex){}

                    } else {
                        hasMoreData = false;
                    }
                }
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                if (isDown) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                } else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }));
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (!isVisible) {
            return;
        }

        // Only the first time the fragment becomes visible triggers a load; later visibility
        // changes keep the existing results.
        if (!isInit) {
            isInit = true;
            downRefreshFunc();
        }
    }

    @Override
    public void onLoadMore() {
        // The refresh layout can call this while a load is already running, so the indicator it
        // opened is closed straight away.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        // Set before the 50 ms delay so that scroll events arriving in between do not queue a
        // second load.
        isLoading = true;
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);

    }

    /**
     * Bumping loadGeneration makes every callback from earlier chains stale. A full page of 20
     * moves page to 2 and finishes. A short page or a failure continues into recommendations as a
     * page-1 load, which closes the refresh indicator itself. Example: 7 results are added to
     * searchData, then getRecommendData(true) runs and the list is redrawn when it completes.
     */
    protected void searchItemLCDown(){
        canRefresh = false;
        page = 1;
        isLoading = true;
        loadGeneration++;
        final int gen = loadGeneration;
        Tools.getInstance().ShowHud(getContext(), "阿福努力的寻找优惠券中...");

        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", searchWord);

        params.put("pageindex", "1");
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("sort", sort);
        }

        LCCloud.<String>callFunctionInBackground("kuaishou_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                Tools.getInstance().HideHud();
                // Returns without touching the indicators because the newer load is responsible
                // for closing them.
                if (gen != loadGeneration) return;
                if (e != null || (object != null && object.equals("error")) || object == null) {
                    getRecommendData(true);
                } else {
                    try{
                        JSONArray items = JSON.parseArray(object);
                        if (items.size() > 0){
                            for (int i=0;i<items.size();++i) {
                                searchData.add(items.getJSONObject(i));
                            }
                        }
                        if (items.size() < 20) {
                            getRecommendData(true);
                        } else {
                            page++;
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                            canRefreshLayout.refreshComplete();
                            canRefreshLayout.loadMoreComplete();
                        }
                    }catch (JSONException ex){
                        // On a parse error nothing was added, so it just clears isLoading and
                        // closes both indicators, leaving type at 0.
                        recyclerViewAdapter.notifyDataSetChanged();
                        isLoading = false;
                        canRefreshLayout.refreshComplete();
                        canRefreshLayout.loadMoreComplete();
                    }
                }
            }
        }));

    }

    /**
     * Uses the current page without bumping loadGeneration, so a sort change during the request
     * makes its reply stale.
     */
    protected void searchItemLCUp() {
        final int gen = loadGeneration;
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", searchWord);

        params.put("pageindex", String.valueOf(page));
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("sort", sort);
        }

        LCCloud.<String>callFunctionInBackground("kuaishou_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                // This request came from load-more, so a stale reply still closes that indicator.
                if (gen != loadGeneration) {
                    canRefreshLayout.loadMoreComplete();
                    return;
                }
                // Any failure here falls back to recommendations as a load-more, like a short page.
                if (e != null || (object != null && object.equals("error")) || object == null) {
                    getRecommendData(false);
                } else {
                    try {
                        JSONArray items = JSON.parseArray(object);
                        if (items.size() > 0) {
                            for (int i = 0; i < items.size(); ++i) {
                                searchData.add(items.getJSONObject(i));
                            }
                            // page advances only when items arrived; an empty but valid reply goes
                            // to recommendations with page unchanged.
                            page++;
                        }
                        if (items.size() < 20) {
                            getRecommendData(false);
                        } else {
                            isLoading = false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            canRefreshLayout.loadMoreComplete();
                        }
                    }catch (JSONException ex){
                        // After a parse error page and hasMoreData stay the same, so the next
                        // load-more asks for the same page again.
                        ex.printStackTrace();
                        isLoading = false;
                        canRefreshLayout.loadMoreComplete();
                    }
                }
            }
        }));
    }

    /**
     * Runs 50 ms after onLoadMore with isLoading already set, and chooses the search or
     * recommendation path by type. When hasMoreData is false it turns off load-more, clears
     * isLoading and shows the "no more items" toast.
     */
    protected void upRefreshFunc() {
        if (hasMoreData) {

            if (type == 0){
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

}
