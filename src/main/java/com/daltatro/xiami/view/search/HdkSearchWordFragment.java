/*
 * Shows a paged list of goods fetched from the LeanCloud cloud function "dtk_getGoodsList", with
 * three sort buttons and a Tmall toggle. The first time the fragment becomes visible,
 * downRefreshFunc starts a first-page fetch through searchItemCloud(true). Scrolling near the
 * bottom calls onLoadMore, which after 50 ms runs upRefreshFunc and searchItemCloud(false) to
 * append the next page. searchData is the same list object the adapter reads, so every change here
 * is followed by notifyDataSetChanged. The flags isLoading, hasMoreData, canRefresh and isRefresh,
 * with min_id and requestSeq, decide which requests may start and which replies are applied.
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
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HdkSearchWordFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener {

    private HdkSearchWordRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView mRecyclerView;

    /**
     * The adapter keeps a reference to this same list, so any add or clear here must be followed
     * by an adapter notify before the next layout pass.
     */
    public List<JSONObject> searchData = new ArrayList<>();

    private TextView zonghe;    // 综合
    private TextView sale;    // 销量
    private TextView price;   // 价格
    private TextView tmall;     // 天猫


    private String searchWord;
    /**
     * Set by onLoadMore and searchItemCloud and cleared once a reply is applied or endLoading
     * runs; while true, scroll events and onLoadMore start no new request.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page comes back with fewer than page_size items; only the filter buttons set
     * it back to true.
     */
    private boolean hasMoreData = true;

    /**
     * Lets downRefreshFunc start a fetch. It starts true so the first visibility loads data, and
     * it is cleared as soon as that fetch starts.
     */
    private boolean canRefresh = true;

    /**
     * Ensures onFragmentVisibleChange triggers the first load only once.
     */
    private boolean isInit = false;
    /**
     * Set by the filter buttons. downRefreshFunc reads it only when canRefresh is already false.
     */
    private boolean isRefresh = false;

    private int requestSeq = 0;          // 每次刷新请求递增，用于丢弃旧回复

    private int page_size = 20;          // 每页数量

    /**
     * Incremented after each successfully parsed page, so the next load-more asks for the
     * following page.
     */
    private int min_id = 1;          // 页码，作为 pageId 传入
    /**
     * Holds 0, 2 or 6, set by the sort buttons, and is sent as the "sort" parameter.
     */
    private int sort = 0;

    /**
     * Toggled between 0 and 1 by the Tmall button; the "tmall" parameter is sent only when it is
     * 1.
     */
    private int is_tmall = 0;

    private CanRefreshLayout canRefreshLayout;

    /**
     * When canRefresh is set, clears it and fetches page 1. Otherwise it either redraws the
     * current list and scrolls to the top (consuming isRefresh) or just closes the refresh
     * indicator.
     */
    protected void downRefreshFunc() {

        if (canRefresh) {
            canRefresh = false;
            searchItemCloud(true);
        } else {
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
     * Runs from onLoadMore's delayed task. When no pages remain it closes and disables load-more
     * and clears isLoading itself, because no request will come back to clear it.
     */
    protected void upRefreshFunc() {

        if (hasMoreData) {
            searchItemCloud(false);
        } else {

            canRefreshLayout.loadMoreComplete();
            canRefreshLayout.setLoadMoreEnabled(false);
            isLoading = false;
            Tools.getInstance().ShowToast(getContext(), "没有找到更多");
        }
    }

    /**
     * The layout manager is built with one span, so a one-element array is enough for
     * findLastVisibleItemPositions.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastPos = lastPositions[0];
                // Each adapter item is a row of two goods. With 20 goods the count is 10 rows, so
                // loading starts once row 3 or later is visible.
                boolean isBottom = lastPos >= recyclerViewAdapter.getItemCount() - 7;
                // The size check keeps an empty list from starting a load-more before the first
                // page exists. onLoadMore sets isLoading so that repeated scroll events
                // between now and the reply start only one request.
                if (!isLoading && isBottom && hasMoreData && searchData.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across view recreation, so inflation, listeners and the adapter are set
        // up only on the first call.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.activity_taobao_search_word, container, false);

            String tem = Tools.getInstance().mSearchWord;
            // Keeps only the text before the first space, e.g. "a b" gives "a".
            String tem_word = tem.split(" ")[0];
            searchWord = tem_word;

            ImageView mFab = (ImageView) rootView.findViewById(R.id.fab);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRecyclerView.scrollToPosition(0);
                }
            });

            zonghe = (TextView) rootView.findViewById(R.id.moren);
            zonghe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A sort button acts only when it changes the sort. It recolours the three
                    // sort labels, returns to page 1, empties the list and sets canRefresh so
                    // downRefreshFunc fetches at once.
                    if (sort != 0) {
                        sort = 0;
                        zonghe.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        sale.setTextColor(Color.BLACK);
                        price.setTextColor(Color.BLACK);
                        min_id = 1;
                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();

                        canRefresh = true; isRefresh = true; hasMoreData = true;
                        downRefreshFunc();
                    }
                }
            });

            sale = (TextView) rootView.findViewById(R.id.sale);
            sale.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sort != 2) {
                        sort = 2;
                        sale.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        zonghe.setTextColor(Color.BLACK);
                        price.setTextColor(Color.BLACK);
                        min_id = 1;
                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();

                        canRefresh = true; isRefresh = true; hasMoreData = true;
                        downRefreshFunc();
                    }
                }
            });

            
            price = (TextView) rootView.findViewById(R.id.price);
            price.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sort != 6) {
                        sort = 6;
                        price.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                        zonghe.setTextColor(Color.BLACK);
                        sale.setTextColor(Color.BLACK);
                        min_id = 1;
                        searchData.clear();
                        recyclerViewAdapter.notifyDataSetChanged();

                        canRefresh = true; isRefresh = true; hasMoreData = true;
                        downRefreshFunc();
                    }
                }
            });

            tmall = (TextView) rootView.findViewById(R.id.is_tmall);
            tmall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the sort buttons, every click flips the filter and refetches from
                    // page 1.
                    is_tmall = (is_tmall == 1) ? 0 : 1;

                    if (is_tmall == 1) {
                        tmall.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    } else {
                        tmall.setTextColor(Color.BLACK);
                    }

                    min_id = 1;
                    searchData.clear();
                    recyclerViewAdapter.notifyDataSetChanged();

                    canRefresh = true; isRefresh = true; hasMoreData = true;
                    downRefreshFunc();
                }
            });

            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            // Pull-to-refresh is turned off, so new data arrives only through the button handlers,
            // the first visibility and load-more.
            canRefreshLayout.setRefreshEnabled(false);

            // Set the adapter
            mRecyclerView = rootView.findViewById(R.id.can_content_view);
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (!FixMemLeak.ActivityNoDestory(getContext())) return;

                    View cellView = holder.itemView;
                    ViewGroup left = cellView.findViewById(R.id.left_cell);
                    if (left != null) {
                        ImageView iv = left.findViewById(R.id.itemImage);
                        if (iv != null && getContext() != null) {
                            Glide.with(getContext()).clear(iv);
                        }
                    }

                    ViewGroup right = cellView.findViewById(R.id.right_cell);
                    if (right != null) {
                        ImageView iv = right.findViewById(R.id.itemImage);
                        if (iv != null && getContext() != null) {
                            Glide.with(getContext()).clear(iv);
                        }
                    }
                }
            });
            mRecyclerView.setHasFixedSize(true);
            // One vertical span: each adapter item is a full-width row that holds two goods side
            // by side.
            MyStaggeredGridLayoutManager manager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(manager);

            recyclerViewAdapter = new HdkSearchWordRecyclerViewAdapter(searchData);
            mRecyclerView.setAdapter(recyclerViewAdapter);
            mRecyclerView.addOnScrollListener(getOnBottomListener(manager));
        }

        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Only the first visible event loads data; later visibility changes keep the existing
        // list.
        if (!isVisible || isInit) return;
        isInit = true;
        downRefreshFunc();
    }

    @Override
    public void onLoadMore() {
        // A second trigger while a request is running only closes the indicator the layout opened
        // for it.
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

    protected void searchItemCloud(final boolean refresh) {

        // Only a refresh shows the HUD, and only refresh paths hide it again.
        if (refresh) Tools.getInstance().ShowHud(getContext());

        if (refresh) min_id = 1;

        Map<String, Object> params = new HashMap<>();
        params.put("pageSize", String.valueOf(page_size));
        params.put("pageId", String.valueOf(min_id));
        params.put("sort", String.valueOf(sort));
        // Every value is sent as a string; scid comes from the shared Tools instance.
        params.put("scid", Tools.getInstance().mSuperClassCid);

        if (is_tmall == 1) {
            params.put("tmall", String.valueOf(is_tmall));
        }

        // Set here as well because a refresh does not pass through onLoadMore.
        isLoading = true;

        // Only a refresh advances the counter, so load-more requests share the current number. For
        // example, a load-more sent under seq 3 whose reply arrives after a filter click has
        // raised it to 4 is discarded.
        if (refresh) requestSeq++;
        final int seq = requestSeq;

        LCCloud.<String>callFunctionInBackground("dtk_getGoodsList", params)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                // A reply to a request made before the latest refresh is dropped.
                if (seq != requestSeq) {
                    // A discarded load-more reply still closes its indicator. isLoading is left
                    // for the newer request to clear.
                    if (!refresh) canRefreshLayout.loadMoreComplete();
                    return;
                }
                // A null reply, an error, or the literal reply "error" all count as a network
                // failure.
                if (e == null && object != null && !object.equals("error")) {
                    try {
                        JSONObject json = JSON.parseObject(object);
                        // Any non-zero "code" is treated as a server error, and the list is left
                        // unchanged.
                        if (json.getIntValue("code") != 0) {
                            Tools.getInstance().ShowToast(getContext(), "错误，请重试 或 联系客服");
                            endLoading(refresh);
                            return;
                        }
                        JSONArray data = json.getJSONObject("data").getJSONArray("list");

                        // Incremented before the refresh/append split so both paths move to the
                        // next page.
                        min_id++;

                        if (refresh) {

                            // The old items are cleared and the adapter notified before refilling,
                            // so it never counts stale rows.
                            searchData.clear();
                            recyclerViewAdapter.notifyDataSetChanged();

                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                searchData.add(obj);
                            }

                            // A short page ends paging, e.g. 13 items when page_size is 20.
                            if (data.size() < page_size) {
                                hasMoreData = false;
                            }

                            Tools.getInstance().HideHud();

                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;

                            // Prevents later downRefreshFunc calls from fetching again until a
                            // button sets canRefresh.
                            canRefresh = false;
                            canRefreshLayout.refreshComplete();
                            canRefreshLayout.setRefreshEnabled(false);

                        } else {

                            // Load-more appends in server order after the existing items.
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject obj = data.getJSONObject(i);
                                searchData.add(obj);
                            }

                            if (data.size() < page_size) {
                                hasMoreData = false;
                            }

                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                            canRefreshLayout.loadMoreComplete();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Tools.getInstance().ShowToast(getContext(), "错误，请重试 或 联系客服");
                        endLoading(refresh);
                    }
                } else {
                    Tools.getInstance().ShowToast(getContext(), "网络错误，请重试 或 联系客服");
                    endLoading(refresh);
                }
            }
        }));
    }

    /**
     * Shared failure exit: clears isLoading and closes whichever indicator the request used,
     * hiding the HUD only for a refresh, since only a refresh showed it.
     */
    private void endLoading(boolean refresh) {
        isLoading = false;
        if (refresh) {
            Tools.getInstance().HideHud();
            canRefreshLayout.refreshComplete();
        } else {
            canRefreshLayout.loadMoreComplete();
        }
    }
}
