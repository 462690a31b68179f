/*
 * Shows recommended products for the material_id, title and image passed in the intent. They are
 * fetched page by page from the LeanCloud cloud function getAiRecommens and shown through
 * HomeNewAdapter as HomeItem entries. Refresh runs loadFirstPage, which rebuilds items with an
 * optional header entry followed by product pairs. Load-more runs loadNextPage, which appends more
 * pairs. Both requests send the pid and device value held by Tools with a page_size of 20. The
 * loads share the fields isLoading, hasMore and page, and every adapter update goes through
 * notifyDataSetChangedSafely on the main thread.
 */
package com.daltatro.xiami.view.taobaotopic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.view.home.HomeItem;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TbAiMaterialActivity extends MyBaseActivity
        implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;
    private HomeNewAdapter adapter;
    private  ImageView backToTopButton;

    /**
     * Set true before a request is scheduled and cleared at the end of either load's done
     * callback, so the two load paths never overlap.
     */
    private boolean isLoading = false;
    /**
     * Set false only when loadNextPage receives the string "error"; an empty page does not clear
     * it. loadFirstPage sets it back to true on a code 1 response.
     */
    private boolean hasMore = true;
    /**
     * Each entry is either the header or one pair of products, so its size is about half the
     * product count.
     */
    public List<HomeItem> items = new ArrayList<HomeItem>();

    /**
     * page_no for the next loadNextPage; it moves only on code 1 responses.
     */
    private int page = 1;
    public String materialId;
    public String title;
    /**
     * In this file only its length is read, to decide whether loadFirstPage adds the header entry.
     */
    public String materialImage;
    private Handler handler = new Handler(Looper.getMainLooper());
    @Override
    protected int getLayoutId() {
        return R.layout.activity_sub_class;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));


        materialId = getIntent().getStringExtra("material_id");
        title = getIntent().getStringExtra("title");
        materialImage = getIntent().getStringExtra("image");

        backToTopButton = (FloatingActionButton) findViewById(R.id.fab);
        backToTopButton.setVisibility(View.GONE);
        backToTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.scrollToPosition(0);
            }
        });
        ViewGroup sort_bar_ll = (ViewGroup) findViewById(R.id.sort_bar);
        sort_bar_ll.setVisibility(View.GONE);

        TextView textView = (TextView)findViewById(R.id.app_name);

        textView.setText(title);

        ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);

        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new HomeNewAdapter(this,null,0,items);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener(layoutManager));


        // On a new activity items is empty, so the first page is requested through the refresh
        // layout's own refresh.
        if (items.size() < 1) {
            refreshLayout.autoRefresh();
        }
    }

    /**
     * Asks for page_no 1. A successful response sets page to 2, so the first loadNextPage asks for
     * page_no 2; a failed one leaves page where paging was.
     */
    protected void loadFirstPage() {
        Map<String, Object> params = new HashMap<>();
        params.put("pid", Tools.getInstance().default_pid);
        params.put("device_type", "UTDID");
        params.put("device_value",Tools.getInstance().imei);
        params.put("page_size","20");
        params.put("page_no","1");
        params.put("material_id",materialId);

        LCCloud.<String>callFunctionInBackground("getAiRecommens", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if(e == null){
                    // A null result or the literal "error" changes nothing here and shows no
                    // toast; only the spinner and isLoading are reset below.
                    if(object!=null && !object.equals("error")){
                        try {
                            JSONObject data = JSON.parseObject(object);
                            // fastjson's getIntValue yields 0 when code is absent, so such a
                            // response is handled like any code other than 1 and leaves the list
                            // unchanged.
                            int code = data.getIntValue("code");
                            if(code==1){
                                page = 2;
                                hasMore = true;
                                JSONArray arr = data.getJSONArray("data");

                                items.clear();
                                notifyDataSetChangedSafely(handler, recyclerView, adapter);

                                // header item for the material image
                                if (materialImage != null && materialImage.length() > 5) {
                                    HomeItem ad1 = new HomeItem(14);
                                    items.add(ad1);
                                }
                                if(arr.size()>0) {
                                    // two products per row item
                                    for (int i = 0; i < arr.size(); i+=2) {
                                        // Pairs are taken at indices (0,1), (2,3) and so on. With
                                        // 5 products, the product at index 4 has no partner and is
                                        // not added, while 20 products make 10 entries.
                                        if (i+1 < arr.size()) {
                                            HomeItem ad2 = new HomeItem(6,
                                                    Tools.getInstance().convertJsonToLCObject(arr.getJSONObject(i)),
                                                    Tools.getInstance().convertJsonToLCObject(arr.getJSONObject(i+1)));
                                            items.add(ad2);
                                        }
                                    }

                                    // Only reached when the array had products. With an empty
                                    // array, the earlier notify after clear leaves just the
                                    // header, if one was added.
                                    notifyDataSetChangedSafely(handler, recyclerView, adapter);
                                }
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Tools.getInstance().ShowToast(TbAiMaterialActivity.this,"网络错误，请重试 或 联系客服");
                        }
                    }
                }else{
                    Tools.getInstance().ShowError(TbAiMaterialActivity.this,e);
                }

                refreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same slide-right animation as the toolbar back button; every key
        // returns false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    public void onLoadMore() {
        // A load is in flight: close the pull-up spinner now and do not queue a second request.
        if (isLoading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        if (hasMore) {
            // isLoading is set before the 50 ms post, so scrolling during the delay cannot
            // schedule another load.
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadNextPage();
                }
            }, 50);
        } else {
            refreshLayout.loadMoreComplete();
        }

    }

    @Override
    public void onRefresh() {
        // A refresh that arrives during any load is dropped and its spinner closed.
        if (!isLoading) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFirstPage();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // One span means one slot; into[0] is the lowest visible position.
                int[] into = new int[1];
                layoutManager.findLastVisibleItemPositions(into);
                int lastViewPosition = into[0];

                // The back-to-top button shows from position 9 onward.
                if(lastViewPosition <= 8) {
                    backToTopButton.setVisibility(View.GONE);
                } else {
                    backToTopButton.setVisibility(View.VISIBLE);
                }

                // Load the next page when the user has scrolled within 7 items of the bottom of the list
                boolean reachedBottom = lastViewPosition >= (adapter.getItemCount() - 7);

                // items holds one entry per pair plus an optional header, so items.size()>0 is
                // already true after a first page that held only the header.
                if (!isLoading && reachedBottom && hasMore && items.size()>0) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Notifying RecyclerView during layout throws, so the notify runs from the handler. It reposts
     * itself on each turn of the message loop until no layout is being computed, then notifies
     * once.
     */
    protected void notifyDataSetChangedSafely (
            Handler handler,
            RecyclerView recyclerView,
            RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter
    ) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    notifyDataSetChangedSafely(handler, recyclerView, adapter);
                }
            }
        });
    }

    /**
     * Requests page_no equal to page with the same parameters as loadFirstPage. An "error" string
     * stops paging. A null result, another code or a parse error leaves page and hasMore
     * unchanged, so the next scroll near the bottom asks for the same page again.
     */
    protected void loadNextPage() {

        Map<String, Object> params = new HashMap<>();
        params.put("pid", Tools.getInstance().default_pid);
        params.put("device_type", "UTDID");
        params.put("device_value",Tools.getInstance().imei);
        params.put("page_size","20");
        params.put("page_no",String.valueOf(page));
        params.put("material_id",materialId);

        LCCloud.<String>callFunctionInBackground("getAiRecommens", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if(e == null){
                    if("error".equals(object)){
                        hasMore = false;
                    }else if(object != null){
                        try {
                            JSONObject data = JSON.parseObject(object);
                            int code = data.getIntValue("code");
                            if(code==1){
                                // Advanced before the array is read, so a code 1 response with no
                                // products still moves on to the next page, and hasMore stays
                                // true.
                                page += 1;
                                JSONArray arr = data.getJSONArray("data");
                                if(arr.size()>0) {
                                    // Same pairing as loadFirstPage: an odd last product on a page
                                    // is not appended.
                                    for (int i = 0; i < arr.size(); i+=2) {
                                        if (i+1 < arr.size()) {
                                            HomeItem ad2 = new HomeItem(6,
                                                    Tools.getInstance().convertJsonToLCObject(arr.getJSONObject(i)),
                                                    Tools.getInstance().convertJsonToLCObject(arr.getJSONObject(i+1)));
                                            items.add(ad2);
                                        }
                                    }

                                    notifyDataSetChangedSafely(handler, recyclerView, adapter);
                                }
                            }

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Tools.getInstance().ShowToast(TbAiMaterialActivity.this,"网络错误，请重试 或 联系客服");
                        }
                    }
                }else{
                    Tools.getInstance().ShowError(TbAiMaterialActivity.this,e);
                }
                // Reached after an LCException or a caught parse error too, so the footer spinner
                // and isLoading reset on those outcomes as well.
                refreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));
    }


}
