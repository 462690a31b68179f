/*
 * Shows product search results in a one-column list, loaded in pages of 20 from the LeanCloud
 * cloud function vip_api, and switches to a recommendation list once the search runs out. The
 * first load runs when the fragment is first shown, or after a sort tab is picked, through
 * downRefreshFunc, which needs a vip_openid on the current LCUser before searchItemLCDown runs.
 * Scrolling near the end calls onLoadMore, which after 50 ms goes to searchItemLCUp while type is
 * 0, or to getRecommendData once type is 1. A search page shorter than 20 items, or an error
 * reply, switches to recommendations keyed by Tools' mSplitWord, and those items go to
 * recommendData. The flags, page counters and searchGen are shared by every callback, and
 * searchGen lets a callback see that its request was superseded.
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
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.utils.VipAuthUtils;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VipSearchResultFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener {
    /*
    * sortname: 默认为空, 价格 PRICE, 折扣 DISCOUNT
    * sort: 排序方向
    * */
    private boolean isLoading = false;
    /**
     * Cleared when a search or recommendation page returns fewer than 20 items or fails. Once it
     * is false, upRefreshFunc turns load-more off and shows a toast instead of fetching.
     */
    private boolean hasMoreData = true;

    /**
     * Search hits and recommendations are kept in separate lists. These same two list objects are
     * passed to the adapter, and this class only clears and appends them, calling
     * notifyDataSetChanged after each change.
     */
    public List<JSONObject> searchData = new ArrayList<>();
    public List<JSONObject> recommendData = new ArrayList<>();

    /**
     * Lets downRefreshFunc run the first-page load only once. It goes false when that load starts
     * and back to true only through the sort tabs.
     */
    private boolean canRefresh = true;
    // Moves on each first-page load; answers to requests started before it are dropped.
    private int searchGen = 0;
    /**
     * Set on the first visible change, so the first load happens when the page is first shown
     * rather than when its view is built.
     */
    private boolean isInit = false;
    /**
     * The next search page to request, counting from 1. It becomes 2 after a full first page, and
     * searchItemLCUp moves it on only when a page has items.
     */
    private int page = 1;
    /**
     * Chooses which list addItem fills. getRecommendData2 turns it on when a non-empty
     * recommendation batch arrives, and the sort tabs turn it off.
     */
    private boolean isRecommend = false;
    /**
     * The next recommendation page. It is reset to 1 on a refresh and moved on after every parsed
     * reply, including an empty one.
     */
    private int recommend_page = 1;
    /**
     * getRecommendData sets this to 1 as soon as it starts, so every later load-more fetches
     * recommendations. Only the sort tabs set it back to 0.
     */
    private int type = 0; // 0更新全部 1只更新猜你喜欢
    private String sortname = "";
    private String sort = "";
    private TextView moren;
    private TextView price;
    private TextView sale;
    /**
     * Copied from Tools' mSearchWord once, when the view is first built, and possibly shortened on
     * classify pages. Recommendations use mSplitWord instead.
     */
    private String searchWord = "";
    /**
     * Read only when the view is first built, so it has to be set before onCreateView to have any
     * effect.
     */
    public boolean isClassify = false;
    private VipSearchResultRecyclerViewAdapter recyclerViewAdapter;
    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Applied to the list only if it is set before the view is first built.
     */
    RecyclerView.RecycledViewPool mPool;
    /**
     * Returns true when the item was added, and false when its item_id is already in searchData.
     * In recommendation mode the item is checked only against searchData, not against earlier
     * recommendations, and then goes into recommendData. Otherwise it goes into searchData.
     * item_id must be present whenever searchData isn't empty, because iid is dereferenced in the
     * loop.
     */
    public boolean addItem(JSONObject item) {
        String iid = item.getString("item_id");
        if (isRecommend) {
            int i;
            for (i = 0; i < searchData.size(); ++i) {
                JSONObject lcItem = searchData.get(i);
                String lciid = lcItem.getString("item_id");
                if (iid.equals(lciid)) {
                    break;
                }
            }
            // i reaches the size only when the loop found no match. For example, with 3 search
            // hits and no match, i ends at 3.
            if (i >= searchData.size()) {
                recommendData.add(item);
                return true;
            }
        } else {
            int i;
            for (i = 0; i < searchData.size(); ++i) {
                JSONObject lcItem = searchData.get(i);
                String lciid = lcItem.getString("item_id");
                if (iid.equals(lciid)) {
                    break;
                }
            }
            if (i >= searchData.size()) {
                searchData.add(item);
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a fresh first-page search. searchGen is bumped first, so any reply still in flight
     * from an earlier request drops its result. Being logged in here means the current LCUser has
     * a non-empty vip_openid. When canRefresh is already false, the pull gesture is simply closed.
     */
    protected void downRefreshFunc() {
        //拉起刷新数据
        if (canRefresh) {
            canRefresh = false;
            searchGen++;
            boolean isLogin = false;
            LCUser user = LCUser.getCurrentUser();
            if (user != null) {
                String openid = user.getString("vip_openid");
                if (openid != null && !openid.isEmpty()) {
                    isLogin = true;
                }
            }
            if (isLogin) {
                //存在就调用搜索函数
                searchItemLCDown();
            } else {
                // Without a login, a callback is registered with the auth utility for the hosting
                // activity, and the search starts only from onauth. canRefresh stays false
                // meanwhile, so repeat calls don't start a second search.
                VipAuthUtils.setIAuth(new VipAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        searchItemLCDown();
                    }
                }, getActivity());
            }
        } else {
            canRefreshLayout.refreshComplete();
        }
    }

    /**
     * Fires onLoadMore once the last visible position is within 7 of the item count. With 40 items
     * it fires from position 33 onward. The int[1] matches the layout manager's single span.
     * isLoading blocks repeats while a page is in flight, and the searchData check stops it firing
     * before any results exist.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean isBottom =
                        layoutManager.findLastVisibleItemPositions(new int[1])[0] >=
                                recyclerViewAdapter.getItemCount() - 7;
                if (!isLoading && isBottom && hasMoreData && searchData.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Entry point for recommendations. Setting type to 1 sends later load-mores back here. If
     * mSplitWord still equals the raw search word and is longer than 18 characters, it is first
     * sent to get_split_word. If it is 18 characters or fewer, the list ends with no
     * recommendations. Any other mSplitWord goes straight to getRecommendData2.
     */
    protected void getRecommendData(final boolean isRefresh){
        type = 1;
        final int gen = searchGen;
        if (isRefresh)
            recommend_page = 1;

        if (Tools.getInstance().mSplitWord.equals(Tools.getInstance().mSearchWord)){
            if (Tools.getInstance().mSplitWord.length() > 18) {
                Tools.getInstance().ShowHud(getActivity());
                Map<String, Object> params = new HashMap<>();
                params.put("word", Tools.getInstance().mSplitWord);
                LCCloud.<String>callFunctionInBackground("get_split_word", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, LCException e) {
                        Tools.getInstance().HideHud();
                        // A stale reply hides the progress hud and closes the load-more indicator,
                        // but changes no state.
                        if (gen != searchGen) {
                            canRefreshLayout.loadMoreComplete();
                            return;
                        }
                        // A null reply, an "error" reply or an exception ends the list. A refresh
                        // also turns pull-to-refresh off, and a load-more closes its indicator.
                        if (e == null && s != null && !s.equals("error")){
                            // Storing the split word normally makes mSplitWord differ from
                            // mSearchWord, so later recommendation pages skip the split call.
                            Tools.getInstance().mSplitWord = s;
                            getRecommendData2(isRefresh);
                        }
                        else {
                            hasMoreData = false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                            if (isRefresh){
                                canRefreshLayout.refreshComplete();
                                canRefreshLayout.setRefreshEnabled(false);
                            } else {
                                canRefreshLayout.loadMoreComplete();
                            }
                        }

                    }
                }));
            } else {
                hasMoreData = false;
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                if (isRefresh){
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                } else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        } else {
            getRecommendData2(isRefresh);
        }
    }

    /**
     * Fetches one page of 20 recommendations for mSplitWord, using the current sort. Each item
     * goes through addItem. An "error" reply or an exception ends the list. A parse error leaves
     * hasMoreData unchanged and skips the recommend_page step. When isRefresh is true, the refresh
     * indicator is closed and pull-to-refresh is turned off.
     */
    protected void getRecommendData2(final boolean isRefresh){
        if (isRefresh)
            recommend_page = 1;
        // 猜你喜欢
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", Tools.getInstance().mSplitWord);
        params.put("pageindex", String.valueOf(recommend_page));
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("fieldName", sortname);
            params.put("order", sort);
        }
        isLoading = true;
        final int gen = searchGen;
        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (gen != searchGen) {
                    canRefreshLayout.loadMoreComplete();
                    return;
                }
                if (e == null) {
                    JSONArray recommends = null;
                    if (!s.equals("error")) {
                        try {
                            recommends = JSON.parseArray(s);
                            if (recommends.size() > 0) {
                                // The first non-empty batch turns on recommendation mode and the
                                // adapter's extra section before any item is added, so addItem
                                // sends these items to recommendData.
                                isRecommend = true;
                                recyclerViewAdapter.setShowExtra(true);
                                for (int i = 0; i < recommends.size(); ++i) {
                                    addItem(recommends.getJSONObject(i));
                                }
                            }
                            // For example, a reply of 12 items adds them and stops paging, while a
                            // reply of 20 keeps hasMoreData set for the next load-more.
                            if (recommends.size() < 20)
                                hasMoreData = false;
                            recommend_page += 1;
                        } catch (com.alibaba.fastjson.JSONException e1) {
                        }
                    } else {
                        hasMoreData = false;
                    }
                } else {
                    hasMoreData = false;
                }
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                if (isRefresh){
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                } else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only while rootView is null. Later calls return the same view, so the
        // listeners, adapter and searchWord are set up once per fragment.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_vip_search_result, container, false);
            ImageView fab = (ImageView) rootView.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The floating button jumps the list back to its first row.
                    mRecyclerView.scrollToPosition(0);
                }
            });
            searchWord = Tools.getInstance().mSearchWord;
            // On classify pages, the word keeps only its first term plus a one-character gender.
            // For example, "外套 男装" becomes "外套 男" and "外套 童" stays as it is, while a two-character
            // term with no gender, such as "儿童", is dropped along with any third term.
            if (this.isClassify) {
                String[] words = searchWord.split(" ");
                if (words.length > 1) {
                    searchWord = words[0];
                    String sex = words[1];
                    if (sex.contains("男"))
                        sex = "男";
                    else if (sex.contains("女"))
                        sex = "女";
                    if (sex.length() == 1) {
                        searchWord += (" " + sex);
                    }
                }
            }
            moren = (TextView) rootView.findViewById(R.id.moren);
            // Each sort tab does nothing if it is already active. Otherwise it recolours the tabs,
            // resets paging, type and both lists, and re-arms canRefresh so downRefreshFunc can
            // start a new first-page search. The default tab empties sortname, so requests leave
            // out fieldName and order.
            moren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
                    if (!sortname.equals("DISCOUNT")) {
                        // The order sent is always "0" for both discount and price.
                        sortname = "DISCOUNT";
                        sort = "0";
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
                    if (!sortname.equals("PRICE")) {
                        sortname = "PRICE";
                        sort = "0";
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

            // Pull-to-refresh starts disabled, so the first load comes from visibility rather than
            // a gesture, while load-more is reported to this fragment.
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setRefreshEnabled(false);
            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener(){
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (FixMemLeak.ActivityNoDestory(VipSearchResultFragment.this.getContext())) {
                        View item = holder.itemView;
                        ViewGroup cell = item.findViewById(R.id.left_cell);
                        if (cell != null) {
                            ImageView itemImage = cell.findViewById(R.id.itemImage);
                            if (itemImage != null) {
                                if (getContext() != null)
                                    Glide.with(getContext()).clear(itemImage);
                            }
                        }
                        cell = item.findViewById(R.id.right_cell);
                        if (cell != null) {
                            ImageView itemImage = cell.findViewById(R.id.itemImage);
                            if (itemImage != null) {
                                if (getContext() != null)
                                    Glide.with(getContext()).clear(itemImage);
                            }
                        }
                    }

                }
            });
            mRecyclerView.setHasFixedSize(true);
            // A vertical layout with a single span, which is why the bottom check reads a
            // one-element position array.
            final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(layoutManager);
            // isRecommend is still false at this point. The later switch reaches the adapter
            // through setShowExtra.
            recyclerViewAdapter = new VipSearchResultRecyclerViewAdapter(getContext(), null, searchData, recommendData, isRecommend);
            mRecyclerView.setAdapter(recyclerViewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
            if (mPool != null)
                mRecyclerView.setRecycledViewPool(mPool);
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean visible) {
        // Only the first time the page becomes visible triggers a load. Later visibility changes
        // leave the list as it is.
        if (visible && !isInit){
            isInit = true;
            downRefreshFunc();
        }
    }

    /**
     * Called by CanRefreshLayout and by the scroll listener. A call made while loading just closes
     * the indicator. isLoading is set before the 50 ms delay, so scroll events in that gap don't
     * queue more loads.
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
        },50);
    }

    /**
     * Loads page 1 behind a progress hud. A full page of 20 moves page to 2 and closes both
     * indicators. A shorter page, even an empty one, is appended and then chains into a
     * recommendation refresh, which keeps isLoading true until it answers. An error reply goes
     * straight to recommendations. A parse error only clears isLoading and closes the indicators.
     * A stale reply only hides the hud.
     */
    protected void searchItemLCDown(){
        canRefresh = false;
        page = 1;
        isLoading = true;
        final int gen = searchGen;
        Tools.getInstance().ShowHud(getContext(), "惠汪努力的寻找优惠券中...");
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", this.searchWord);
        params.put("pageindex", "1");
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("fieldName", sortname);
            params.put("order", sort);
        }
        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                Tools.getInstance().HideHud();
                if (gen != searchGen) {
                    return;
                }

                if (e == null && s != null && !s.equals("error")) {
                    JSONArray jas = null;
                    try {
                        // 搜索阶段
                        jas = JSON.parseArray(s);

                        if (jas.size() > 0) {
                            // 把数据加进列表
                            for (int i = 0; i < jas.size(); ++i) {
                                searchData.add(jas.getJSONObject(i));
                            }
                        }
                        // 判断是否还有更多数据
                        if (jas.size() < 20) {
                            getRecommendData(true);
                        } else {
                            page += 1;
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                            canRefreshLayout.refreshComplete();
                            canRefreshLayout.loadMoreComplete();
                        }
                    } catch (com.alibaba.fastjson.JSONException ejson) {
                        recyclerViewAdapter.notifyDataSetChanged();
                        isLoading = false;
                        canRefreshLayout.refreshComplete();
                        canRefreshLayout.loadMoreComplete();
                    }
                } else {
                    getRecommendData(true); // 猜你喜欢
                }
            }
        }));
    }

    /**
     * Loads the search page at page and appends it without an id check. page moves on only when
     * items came back. A reply under 20 items, or an error reply, hands over to recommendations,
     * which set type to 1. A parse error leaves type at 0 and page unchanged, so the next
     * load-more asks for the same page again.
     */
    protected void searchItemLCUp() {
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", this.searchWord);
        params.put("pageindex", String.valueOf(page));
        params.put("pagesize", "20");
        if (!sortname.equals("")) {
            params.put("fieldName", sortname);
            params.put("order", sort);
        }
        final int gen = searchGen;

        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (gen != searchGen) {
                    canRefreshLayout.loadMoreComplete();
                    return;
                }
                if (e == null && s != null && !s.equals("error")) {
                    JSONArray jas = null;
                    try {
                        jas = JSON.parseArray(s);

                        if (jas.size() > 0) {
                            for (int i = 0; i < jas.size(); ++i) {
                                searchData.add(jas.getJSONObject(i));
                            }
                            page += 1;
                        }

                        if (jas.size() < 20) {
                            getRecommendData(false); // 猜你喜欢
                        } else {
                            isLoading = false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            canRefreshLayout.loadMoreComplete();
                        }
                    } catch (com.alibaba.fastjson.JSONException ejson) {
                        ejson.printStackTrace();
                        isLoading = false;
                        canRefreshLayout.loadMoreComplete();
                    }
                } else {
                    getRecommendData(false);
                }
            }

        }));

    }

    /**
     * Runs 50 ms after onLoadMore. While hasMoreData holds, type picks between the next search
     * page and the next recommendation page. Otherwise load-more is switched off, isLoading is
     * cleared and a toast says nothing more was found.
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
            Tools.getInstance().ShowToast(getContext(),"没有更多您要找的宝贝");
        }
    }

}
