/*
 * Shows one page of product search results fetched from the cloud function "getHdkSuperSearch",
 * and fills a second "recommend" list once plain search results run out or fall short. The first
 * time the page becomes visible, downRefreshFunc calls searchItemCloud or getRecommendData. After
 * that, scrolling near the bottom calls onLoadMore, which runs upRefreshFunc, and upRefreshFunc
 * picks the source from type. Both lists are shared by reference with the adapter, and the paging
 * cursors and the isLoading and hasMoreData flags live in fields. Each down refresh bumps
 * requestSerial, and every callback compares it with the value it captured, so answers to
 * superseded requests are dropped. Every sort or filter control resets all of this state and
 * starts a new down refresh.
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
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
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
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CanRefreshLayout calls onLoadMore through this listener, and the scroll listener from
 * getOnBottomListener calls it directly as well.
 */
public class HdkSearchResultFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener {
    private HdkSearchResultRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView mRecyclerView;
    private TextView zonghe, sale, price;
    private TextView tmall;
    private Switch mSwitch;
    private CanRefreshLayout canRefreshLayout;

    /**
     * Set to true just before a page request and cleared when the request chain settles. While it
     * is true, both onLoadMore and the scroll listener start no new load.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a recommend page comes back short or fails. Once it is false, upRefreshFunc
     * turns load-more off for good, until a filter control sets it back to true.
     */
    private boolean hasMoreData = true;
    /**
     * The adapter holds this same list object, so it is cleared and appended in place and never
     * reassigned. New items enter through addItem, apart from the preloaded item in
     * downRefreshFunc.
     */
    public List<JSONObject> searchData = new ArrayList<>();
    /**
     * downRefreshFunc only sends requests while this is true. It turns false after a down refresh
     * fills a full page, or at once on the is_parse_tkl path. Every filter control sets it back to
     * true.
     */
    private boolean canRefresh = true;
    private boolean isInit = false;

    /**
     * Appended only while isRecommend is true, and held by the adapter as well.
     */
    public List<JSONObject> recommendData = new ArrayList<>();
    /**
     * Once true, addItem puts new items into recommendData and also checks them against
     * searchData. The adapter's section display follows it through setSectionEnabled.
     */
    private boolean isRecommend = false;

    private boolean isQuan = false;
    /**
     * Set by the filter controls. It is read only when downRefreshFunc runs with canRefresh false,
     * where it makes the list redraw and jump to the top instead of just ending the refresh
     * spinner.
     */
    private boolean isRefresh = false;

    /**
     * Sent to the server as "back". The page-complete checks below compare against the literal 20,
     * so changing this value does not move those thresholds.
     */
    private int page_size = 20;
    /**
     * min_id and tb_p are paging cursors. The server returns new values in each response, they are
     * sent back with the next request, and they reset to 1 on a down refresh.
     */
    private int min_id = 1;
    private int tb_p = 1;
    /**
     * Set to 0, 2 or 4 by the three sort controls and passed to the server unchanged.
     */
    private int sort = 0;
    private int is_tmall = 0;// 1表示天猫，0表示所有商品。
    private int is_coupon = 0;//是否优惠券商品，1是，0否

    /**
     * At 0, a load-more goes to searchItemCloud. getRecommendData sets it to 1, so later
     * load-mores stay with recommendations until a control resets it to 0.
     */
    private int type = 0;

    /**
     * These are the recommend-list counterparts of min_id and tb_p. They are kept apart so that
     * switching sources does not disturb the search cursors.
     */
    private int recommend_min_id = 1;
    private int recommend_tb_p = 1;
    /**
     * Counts the extra search pages fetched inside one refresh or load-more to fill a page. Once
     * two have been fetched, searchItemCloud switches to recommendations.
     */
    private int get_count = 0;
    /**
     * Bumped only in downRefreshFunc. A callback whose captured serial differs from this value
     * treats its response as stale.
     */
    private int requestSerial = 0;
    /**
     * Taken from the current user's "relation_id_and_pid" in onCreateView. It stays an empty
     * string when there is no user or the value is too short.
     */
    private String relation_id = "";

    /**
     * Adds an item unless its itemid is already listed, and returns whether it was added. Ids are
     * compared on the text after the first '-', so "ab-123" and "123" both reduce to "123" and
     * count as duplicates. In recommend mode, both lists are checked and the item goes into
     * recommendData. Otherwise only searchData is checked and appended. Every object must carry an
     * "itemid", because a null value would fail at contains.
     */
    public boolean addItem(JSONObject object) {
        String itemid = object.getString("itemid");
        // indexOf finds the first dash, so "a-b-c" reduces to "b-c".
        if(itemid.contains("-")){
            itemid = itemid.substring(itemid.indexOf("-") + 1);
        }
        int index;
        if (isRecommend) {
            for (index = 0; index < recommendData.size(); index++) {
                String itemid1 = recommendData.get(index).getString("itemid");
                if(itemid1.contains("-")){
                    itemid1 = itemid1.substring(itemid1.indexOf("-") + 1);
                }
                if (itemid.equals(itemid1)) {
                    break;
                }

            }
            // The loop reaches index == size only when nothing matched, so a smaller index means a
            // duplicate.
            if (index < recommendData.size()) {
                return false;
            } else {
                for (index = 0; index < searchData.size(); index++) {
                    String itemid1 = searchData.get(index).getString("itemid");
                    if(itemid1.contains("-")){
                        itemid1 = itemid1.substring(itemid1.indexOf("-") + 1);
                    }
                    if (itemid.equals(itemid1)) {
                        break;
                    }
                }
                if (index < searchData.size()) {
                    return false;
                } else {
                    recommendData.add(object);
                    return true;
                }
            }
        } else {
            for (index = 0; index < searchData.size(); index++) {
                String itemid1 = searchData.get(index).getString("itemid");
                if(itemid1.contains("-")){
                    itemid1 = itemid1.substring(itemid1.indexOf("-") + 1);
                }
                if (itemid.equals(itemid1)) {
                    break;
                }
            }
            if (index < searchData.size()) {
                return false;
            } else {
                searchData.add(object);
                return true;
            }
        }
    }

    /**
     * Starts a fresh first page. get_count is reset on every call, but a request is sent only
     * while canRefresh is true. Bumping requestSerial first makes any callback still in flight
     * discard its result.
     */
    protected void downRefreshFunc() {
        get_count = 0;
        if (canRefresh) {
            requestSerial++;
            if (Tools.getInstance().is_parse_tkl) {
                int count = 0;
                if (Tools.getInstance().mSearchHdkItem != null) {
                    // The preloaded item goes straight into searchData, skipping addItem. It still
                    // takes part in later duplicate checks, and count = 1 makes it count toward
                    // the 20-item page target.
                    searchData.add(Tools.getInstance().mSearchHdkItem);
                    count = 1;
                }
                // On this path canRefresh drops before any answer arrives. The plain search path
                // only clears it after a full page.
                canRefresh = false;
                if (Tools.getInstance().mHasTkl) {
                    getRecommendData(true);
                } else {
                    searchItemCloud(true, count);
                }
            } else {
                searchItemCloud(true, 0);
            }
        } else {
            // Reached only when canRefresh is already false. Either redraw and scroll to the top,
            // or just close the pull-refresh spinner.
            if (isRefresh) {
                isRefresh = false;
                recyclerViewAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(0);
            } else {
                canRefreshLayout.refreshComplete();
            }
        }

    }

    /**
     * Fires a load when the last visible position is within 7 of the item count. For example, with
     * 40 items, reaching position 33 triggers a load. The layout manager here has one span, so a
     * one-slot array is enough for findLastVisibleItemPositions.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                boolean isBottom = layoutManager.findLastVisibleItemPositions(new int[1])[0] >= recyclerViewAdapter.getItemCount() - 7;
                // onLoadMore sets isLoading so repeated scroll events don't queue more
                // loads. The size check keeps scrolling from paging before the first results
                // arrive.
                if (!isLoading && isBottom && hasMoreData && (searchData.size() > 0 || recommendData.size() > 0)) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Switches paging to recommendations (type = 1) and picks the keyword. If mSplitWord still
     * equals mSearchWord, a word longer than 18 characters is first sent to "get_split_word" for a
     * replacement. A shorter word ends paging with no recommend request. If the two words already
     * differ, the request goes straight to getRecommendData2.
     */
    protected void getRecommendData(boolean isDownRefresh) {
        type = 1;
        if (isDownRefresh == true) {
            recommend_min_id = 1;
            recommend_tb_p = 1;
        }
        if(Tools.getInstance().mSplitWord.equals(Tools.getInstance().mSearchWord)){
            if(Tools.getInstance().mSplitWord.length() > 18) {
                // Captured so that a reply arriving after a newer down refresh can be recognised
                // and ignored.
                final int serial = requestSerial;
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("word", Tools.getInstance().mSplitWord);
                LCCloud.<String>callFunctionInBackground("get_split_word", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    public void done(String s, LCException avException) {
                        // A stale reply only closes the load-more spinner, because the newer
                        // request owns the rest of the state.
                        if (serial != requestSerial) {
                            if (!isDownRefresh) canRefreshLayout.loadMoreComplete();
                            return;
                        }
                        if (avException == null && s != null && !s.equals("error")) {
                            // After this assignment mSplitWord differs from mSearchWord, so later
                            // calls skip the split request.
                            Tools.getInstance().mSplitWord = s;
                            getRecommendData2(isDownRefresh);
                        }else{
                            // A failed split ends paging entirely and closes whichever spinner
                            // matches the request kind.
                            hasMoreData = false;
                            isLoading = false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            Tools.getInstance().HideHud();
                            if (isDownRefresh) {
                                canRefreshLayout.refreshComplete();
                                // Pull-to-refresh is switched off again after each down refresh.
                                // It is also off from setup, so down refreshes come only from
                                // visibility and the controls.
                                canRefreshLayout.setRefreshEnabled(false);
                            } else {
                                canRefreshLayout.loadMoreComplete();
                            }
                        }
                    }
                }));
            }else{
                // A word of 18 characters or fewer gets no recommendations, and paging stops here.
                Tools.getInstance().HideHud();
                hasMoreData = false;
                isLoading = false;
                recyclerViewAdapter.notifyDataSetChanged();
                if (isDownRefresh) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                } else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }else{
            getRecommendData2(isDownRefresh);
        }
    }

    /**
     * Requests one page of recommendations for mSplitWord using the recommend cursors. The HUD is
     * shown only on a down refresh, but the callback hides it in every non-stale case.
     */
    protected void getRecommendData2(boolean isDownRefresh) {
        if (isDownRefresh == true) {
            Tools.getInstance().ShowHud(getContext());
        }
        if (isDownRefresh == true) {
            recommend_min_id = 1;
            recommend_tb_p = 1;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("keyword", Tools.getInstance().mSplitWord);
        params.put("back", String.valueOf(page_size));
        params.put("min_id", String.valueOf(recommend_min_id));
        params.put("tb_p", String.valueOf(recommend_tb_p));
        params.put("sort", String.valueOf(sort));
        params.put("is_coupon", String.valueOf(is_coupon));
        params.put("is_tmall", String.valueOf(is_tmall));
        params.put("relation_id", relation_id);
        // search_item_id is sent only with the first recommend page, and only when a preloaded
        // item exists.
        if(Tools.getInstance().mSearchHdkItem != null && recommend_min_id == 1 && recommend_tb_p == 1) {
            params.put("search_item_id", Tools.getInstance().mSearchHdkItem.getString("itemid"));
        }
        // Set here as well as in onLoadMore, because down refreshes and the internal fallbacks do
        // not pass through onLoadMore.
        isLoading = true;
        final int serial = requestSerial;
        LCCloud.<String>callFunctionInBackground("getHdkSuperSearch", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            public void done(String s, LCException avException) {
                // A stale response leaves the lists and the cursors untouched.
                if (serial != requestSerial) {
                    if (!isDownRefresh) canRefreshLayout.loadMoreComplete();
                    return;
                }
                Tools.getInstance().HideHud();
                if (avException == null && s != null && !s.equals("error")) {
                    JSONObject result_list = JSON.parseObject(s);
                    if (result_list.getIntValue("code") == 1) {
                        // Store the server's cursors so the next load-more continues from where
                        // this page ended.
                        recommend_min_id = result_list.getIntValue("min_id");
                        recommend_tb_p = result_list.getIntValue("tb_p");
                        JSONArray iarray = result_list.getJSONArray("data");
                        // Set before the loop, so that addItem sends these items to recommendData
                        // and drops any already in searchData.
                        isRecommend = true;
                        recyclerViewAdapter.setSectionEnabled(true);
                        for (int i = 0; i < iarray.size(); i++) {
                            JSONObject iobject = iarray.getJSONObject(i);
                            // Keeps only items priced above 0.1 with more than 1 sale.
                            // getDoubleValue and getIntValue give 0 for a missing field, so such
                            // items are skipped.
                            if (iobject.getDoubleValue("itemendprice") > 0.1 && iobject.getIntValue("itemsale") > 1) {
                                addItem(iobject);
                            }
                        }
                        // The check uses the raw page size before filtering and duplicate removal.
                        // A page of 20 rows keeps paging even if only a few were added.
                        if (iarray.size() < 20) {
                            hasMoreData = false;
                        }
                    } else {
                        hasMoreData = false;
                    }
                } else {
                    hasMoreData = false;
                }
                // Every non-stale outcome passes through here, so the list redraws and isLoading
                // clears whether the request worked or not.
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                if (isDownRefresh) {
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                } else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The setup below runs only while rootView is null. A later call returns the existing view
        // with its listeners already attached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_taobao_search_result, container, false);
        } else {
            return rootView;
        }

        ImageView fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRecyclerView.scrollToPosition(0);
            }
        });

        // Selects sort 0. This block, like the other sort and filter controls, resets both
        // cursors, both lists, type and isRecommend. It then sets canRefresh so that
        // downRefreshFunc really sends a new request and bumps requestSerial, which discards
        // answers to the old settings.
        zonghe = (TextView) rootView.findViewById(R.id.moren);
        zonghe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the sort that is already active does nothing.
                if (sort != 0) {
                    sort = 0;
                    zonghe.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    sale.setTextColor(Color.BLACK);
                    price.setTextColor(Color.BLACK);
                    type = 0;
                    min_id = 1;
                    tb_p = 1;
                    recommend_min_id = 1;
                    recommend_tb_p = 1;
                    isRecommend = false;
                    recyclerViewAdapter.setSectionEnabled(isRecommend);
                    searchData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    recommendData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    canRefresh = true;
                    isRefresh = true;
                    // Without this reset, a previous end of data would keep load-more off under
                    // the new sort.
                    hasMoreData = true;
                    downRefreshFunc();
                }
            }
        });

        sale = (TextView) rootView.findViewById(R.id.sale);
        sale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects sort 2, with the same full reset as the other controls.
                if (sort != 2) {
                    sort = 2;
                    sale.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    zonghe.setTextColor(Color.BLACK);
                    price.setTextColor(Color.BLACK);
                    type = 0;
                    min_id = 1;
                    tb_p = 1;
                    recommend_min_id = 1;
                    recommend_tb_p = 1;
                    isRecommend = false;
                    recyclerViewAdapter.setSectionEnabled(isRecommend);
                    searchData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    recommendData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    canRefresh = true;
                    isRefresh = true;
                    hasMoreData = true;
                    downRefreshFunc();
                }
            }
        });

        price = (TextView) rootView.findViewById(R.id.price);
        price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Selects sort 4, with the same full reset.
                if (sort != 4) {
                    sort = 4;
                    price.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    zonghe.setTextColor(Color.BLACK);
                    sale.setTextColor(Color.BLACK);
                    type = 0;
                    min_id = 1;
                    tb_p = 1;
                    recommend_min_id = 1;
                    recommend_tb_p = 1;
                    isRecommend = false;
                    recyclerViewAdapter.setSectionEnabled(isRecommend);
                    searchData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    recommendData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    canRefresh = true;
                    isRefresh = true;
                    hasMoreData = true;
                    downRefreshFunc();
                }
            }
        });

        tmall = (TextView) rootView.findViewById(R.id.is_tmall);
        tmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips between 1 and 0. Unlike the sort controls, every tap reloads the list.
                is_tmall = is_tmall == 1 ? 0 : 1;
                if (is_tmall == 1) {
                    tmall.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                } else {
                    tmall.setTextColor(Color.BLACK);
                }
                type = 0;
                min_id = 1;
                tb_p = 1;
                recommend_min_id = 1;
                recommend_tb_p = 1;
                isRecommend = false;
                recyclerViewAdapter.setSectionEnabled(isRecommend);
                searchData.clear();
                recyclerViewAdapter.notifyDataSetChanged();
                recommendData.clear();
                recyclerViewAdapter.notifyDataSetChanged();
                canRefresh = true;
                isRefresh = true;
                hasMoreData = true;
                downRefreshFunc();
            }
        });

        mSwitch = (Switch) rootView.findViewById(R.id.s_v);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Reacts only to a real change of state, and is_coupon follows it as 1 or 0.
                if (isQuan != isChecked) {
                    isQuan = isChecked;
                    type = 0;
                    is_coupon = isQuan == true ? 1 : 0;
                    min_id = 1;
                    tb_p = 1;
                    recommend_min_id = 1;
                    recommend_tb_p = 1;
                    isRecommend = false;
                    recyclerViewAdapter.setSectionEnabled(isRecommend);
                    searchData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    recommendData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();
                    canRefresh = true;
                    isRefresh = true;
                    hasMoreData = true;
                    downRefreshFunc();
                }
            }
        });

        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            String relation_id_and_pid = user.getString("relation_id_and_pid");
            // Keeps the text before the first comma, so "abc,def" gives "abc". A value with no
            // comma is used whole.
            if (relation_id_and_pid != null && relation_id_and_pid.length() > 3) {
                String[] cLines = relation_id_and_pid.split(",");
                relation_id = cLines[0];
            }
        }

        canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        // Load-more reaches this fragment through onLoadMore.
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setRefreshEnabled(false);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
        // When a row is recycled while its activity is alive, pending Glide loads are cleared from
        // the itemImage in the left and right cells. This stops an old image from landing in a
        // reused row.
        mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (FixMemLeak.ActivityNoDestory(getContext())) {
                    View itemview = holder.itemView;
                    ViewGroup left_cell = (ViewGroup) itemview.findViewById(R.id.left_cell);
                    if (left_cell != null) {
                        ImageView itemImage = (ImageView) left_cell.findViewById(R.id.itemImage);
                        if (itemImage != null && getContext() != null) {
                            Glide.with(getContext()).clear(itemImage);
                        }
                    }
                    ViewGroup right_cell = (ViewGroup) itemview.findViewById(R.id.right_cell);
                    if (right_cell != null) {
                        ImageView itemImage = (ImageView) right_cell.findViewById(R.id.itemImage);
                        if (itemImage != null && getContext() != null) {
                            Glide.with(getContext()).clear(itemImage);
                        }
                    }
                }
            }
        });
        mRecyclerView.setHasFixedSize(true);
        // A single-column staggered grid, which matches the one-slot array in getOnBottomListener.
        MyStaggeredGridLayoutManager sglm = new MyStaggeredGridLayoutManager(
                1,
                StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(sglm);
        // The adapter gets both shared lists. isRecommend is false at this point and is changed
        // later only through setSectionEnabled.
        recyclerViewAdapter = new HdkSearchResultRecyclerViewAdapter(searchData, recommendData, isRecommend);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(sglm));
        return rootView;
    }

    /**
     * Loads the first page the first time the page is shown. isInit keeps later visibility changes
     * from reloading.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible && !isInit) {
            isInit = true;
            downRefreshFunc();
        }
    }

    /**
     * While a load is running, this only closes the spinner. Otherwise it marks loading and runs
     * upRefreshFunc after a 50 ms post on the layout's view.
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
     * count is the number of new items already gained in this refresh or load-more, and it carries
     * across the follow-up calls below. For example, a first page that adds 12 items gives n_count
     * 12. Since 12 is under 20 and get_count is 0, another page is fetched with count 12. If that
     * page adds 9, the total of 21 finishes the cycle.
     */
    protected void searchItemCloud(boolean isDownRefresh, int count) {
        if (isDownRefresh == true) {
            Tools.getInstance().ShowHud(getContext());
        }
        if (isDownRefresh == true) {
            min_id = 1;
            tb_p = 1;
        }
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("keyword", Tools.getInstance().mSearchWord);
        params.put("back", String.valueOf(page_size));
        params.put("min_id", String.valueOf(min_id));
        params.put("tb_p", String.valueOf(tb_p));
        params.put("sort", String.valueOf(sort));
        params.put("is_coupon", String.valueOf(is_coupon));
        params.put("is_tmall", String.valueOf(is_tmall));
        params.put("relation_id", relation_id);
        // Set here because the down refresh path starts requests without going through onLoadMore.
        isLoading = true;
        final int serial = requestSerial;
        LCCloud.<String>callFunctionInBackground("getHdkSuperSearch", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            public void done(String s, LCException avException) {
                if (serial != requestSerial) {
                    if (!isDownRefresh) canRefreshLayout.loadMoreComplete();
                    return;
                }
                if (avException == null && s != null && !s.equals("error")) {
                    JSONObject result_list = JSON.parseObject(s);
                    if (result_list.getIntValue("code") == 1) {
                        // The server's cursors are stored before the items are processed, so a
                        // follow-up call continues from the next page.
                        min_id = result_list.getIntValue("min_id");
                        tb_p = result_list.getIntValue("tb_p");
                        JSONArray iarray = result_list.getJSONArray("data");
                        // A separate counter, because the parameter must remain final for use
                        // inside this callback.
                        int n_count = count;
                        for (int i = 0; i < iarray.size(); i++) {
                            JSONObject iobject = iarray.getJSONObject(i);
                            if (iobject.getDoubleValue("itemendprice") > 0.1 && iobject.getIntValue("itemsale") > 1) {
                                // Only items that addItem really adds count toward the page
                                // target, so filtered and duplicate rows do not.
                                if (addItem(iobject)) {
                                    n_count++;
                                }
                            }
                        }
                        // Down refresh only. When the search word is longer than 25 characters and
                        // no returned title contains it, a separate "jd_api" query for 2 items
                        // runs alongside. If one of those titles contains the word, the activity
                        // switches to tab 1. That callback does not check requestSerial.
                        if (isDownRefresh) {
                            if(Tools.getInstance().mSearchWord.length()> 25) {
                                boolean isIn = false;
                                for (int i = 0; i < iarray.size(); i++) {
                                    JSONObject iobject = iarray.getJSONObject(i);
                                    if (iobject.getString("itemtitle").contains(Tools.getInstance().mSearchWord) || iobject.getString("itemtitle").equals(Tools.getInstance().mSearchWord)) {
                                        isIn = true;
                                        break;
                                    }
                                }
                                if (!isIn) {
                                    Map<String, Object> params = new HashMap<String, Object>();
                                    params.put("api_type", "GOODS_LIST");
                                    params.put("keyword", Tools.getInstance().mSearchWord);
                                    params.put("pageindex", "1");
                                    params.put("pagesize", "2");
                                    params.put("iscoupon", "0");
                                    LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        public void done(String s, LCException avException) {
                                            if (avException == null && s != null && !s.equals("error")) {
                                                JSONArray result_list = JSON.parseArray(s);
                                                boolean isIn = false;
                                                for (int i = 0; i < result_list.size(); i++) {
                                                    JSONObject iobject = result_list.getJSONObject(i);
                                                    if (iobject.getString("title").contains(Tools.getInstance().mSearchWord) || iobject.getString("title").equals(Tools.getInstance().mSearchWord)) {
                                                        isIn = true;
                                                        break;
                                                    }
                                                }
                                                if (isIn) {
                                                    // The cast requires the hosting activity to be a
                                                    // SearchResultActivity.
                                                    FragmentActivity activity = getActivity();
                                                    if (!Tools.getInstance().isActivityDestory(activity)) {
                                                        Tools.getInstance().HideHud();
                                                        ((SearchResultActivity) activity).selectTab(1);
                                                    }
                                                }
                                            }
                                        }
                                    }));
                                }
                            }
                            // A short raw page means search is exhausted, so recommendations load
                            // as a down refresh, which shows the HUD and resets their cursors.
                            if (iarray.size() < 20) {
                                getRecommendData(true);
                            } else if(n_count >= 20) {
                                Tools.getInstance().HideHud();
                                recyclerViewAdapter.notifyDataSetChanged();
                                isLoading = false;
                                canRefresh = false;
                                canRefreshLayout.refreshComplete();
                                canRefreshLayout.setRefreshEnabled(false);
                            }else {
                                // Up to two extra search pages are fetched, then the cycle falls
                                // back to recommendations. The extra pages are requested as
                                // load-more calls, so their results go through the load-more
                                // branch below.
                                if(get_count >= 2) {
                                    getRecommendData(true);
                                } else {
                                    get_count++;
                                    searchItemCloud(false, n_count);
                                }
                            }
                        } else {
                            // getRecommendData(false) does not reset the recommend cursors, so
                            // they are reset here to start recommendations from their first page.
                            if (iarray.size() < 20) {
                                recommend_min_id = 1;
                                recommend_tb_p = 1;
                                getRecommendData(false);
                            } else if(n_count >= 20) {
                                // A full page was gathered during a load-more: hide the HUD,
                                // redraw, and close only the load-more spinner.
                                Tools.getInstance().HideHud();
                                recyclerViewAdapter.notifyDataSetChanged();
                                isLoading = false;
                                canRefreshLayout.loadMoreComplete();
                            }else {
                                // Same limit of two extra search pages as the down refresh branch,
                                // followed by recommendations from their first page.
                                if(get_count >= 2) {
                                    recommend_min_id = 1;
                                    recommend_tb_p = 1;
                                    getRecommendData(false);
                                } else {
                                    get_count++;
                                    searchItemCloud(false, n_count);
                                }
                            }
                        }
                    } else {
                        // A response code other than 1 also falls back to recommendations of the
                        // same request kind.
                        getRecommendData(isDownRefresh);
                    }
                } else {
                    // Any failed or "error" search call falls back to a recommendation request of
                    // the same kind, down refresh or load-more.
                    getRecommendData(isDownRefresh);
                }
            }
        }));
    }

    /**
     * Loads the next page from whichever source type names, after resetting get_count for this
     * cycle. With no more data, load-more is switched off and a toast is shown. isLoading is
     * cleared here because no request will clear it.
     */
    protected void upRefreshFunc() {
        get_count = 0;
        if (hasMoreData) {
            if (type == 0) {
                searchItemCloud(false, 0);
            } else {
                getRecommendData(false);
            }
        } else {
            canRefreshLayout.loadMoreComplete();
            canRefreshLayout.setLoadMoreEnabled(false);
            isLoading = false;
            Tools.getInstance().ShowToast(getContext(), "没有找到更多");
        }
    }
}
