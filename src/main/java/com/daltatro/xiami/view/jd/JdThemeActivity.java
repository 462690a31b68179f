/*
 * Shows one theme's items as a paged, single-column list fed by the "jd_api_v2" cloud function,
 * with the theme id and title read from the launching intent. Pull-to-refresh runs
 * downRefreshFunc, which asks for page 1 and replaces the list. Load-more comes from the layout's
 * footer or from the scroll listener near the end, and runs upRefreshFunc, which appends page
 * mPage. The shared isLoading flag lets one request run at a time: each entry point sets it before
 * posting the request 50 ms later, and each reply callback clears it after ending the layout's
 * animation. List changes reach the adapter only through postAndNotifyAdapter.
 */
package com.daltatro.xiami.view.jd;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JdThemeActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private JdThemeRecyclerViewAdapter adapter;
    /**
     * Set by onRefresh and onLoadMore before a request is posted, and cleared at the end of each
     * reply callback on success or failure; while true, new refreshes and load-mores only end
     * their animation.
     */
    private boolean isLoading = false;
    /**
     * Once false, scroll-triggered loading stops until a refresh replaces the list.
     */
    private boolean hasMoreData = true;
    /**
     * Passed to the adapter; rows are added and cleared here and then announced through
     * postAndNotifyAdapter.
     */
    private List<JSONObject> data = new ArrayList<>();
    /**
     * Next page upRefreshFunc will request; a non-empty first page leaves it at 2, and each
     * load-more reply that parses adds one.
     */
    private int mPage = 1;
    /**
     * Bound to the main looper, so adapter notifications run on the UI thread whatever thread the
     * cloud callback uses.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageView upfab;
    private String themeId = "";
    private String title = "";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tqg;
    }

    @Override
    protected void initData() {
        super.initData();
        // getStringExtra returns null for an absent extra, replacing the "" initializers; themeId
        // is sent as eliteId and title becomes the toolbar text.
        themeId = getIntent().getStringExtra("themeId");
        title = getIntent().getStringExtra("title");

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup contentView = findViewById(R.id.toolbar);
        // Pushes the toolbar below the status bar, then colours the status bar and gives the view
        // it returns the shape_liner_color3 background.
        BarUtils.addMarginTopEqualStatusBarHeight(contentView);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));

        ((TextView)findViewById(R.id.app_name)).setText(title);
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnLoadMoreListener(this);
        refreshLayout.setOnRefreshListener(this);

        recyclerView = findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        //    返回按钮
        ((ImageButton) findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Called after finish() to replace the default exit transition with the slide-out
                // animation.
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        upfab = findViewById(R.id.fab);
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.scrollToPosition(0);
            }
        });


        // One span, so findLastVisibleItemPositions in the scroll listener fills a single
        // position.
        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new JdThemeRecyclerViewAdapter(this, null, data);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
        // On first creation the list is empty, so the first page is requested through the layout's
        // refresh rather than by calling downRefreshFunc directly.
        if (data.size() < 1) {
            refreshLayout.autoRefresh();
        }

    }

    @Override
    public void onLoadMore() {
        // Guards and sets isLoading itself, since the layout calls this as well as the scroll
        // listener; a load-more during an in-flight request only ends the footer.
        if (isLoading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // isLoading is already true before the 50 ms delay, so triggers arriving in between are
        // turned away.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // Mirrors onLoadMore: a refresh while a request runs only closes the header instead of
        // racing it with a page-1 reload.
        if (!isLoading) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        } else {
            refreshLayout.refreshComplete();
        }
    }

    /**
     * Requests page 1 at 20 items per page; a non-empty reply replaces the list and resets paging,
     * while an empty array leaves the current rows in place.
     */
    protected void downRefreshFunc() {
        // 调用函数

        Map<String, Object> dcl = new HashMap<>();
        dcl.put("api_type", "GET_ITEMS");
        dcl.put("eliteId", themeId);
        dcl.put("page", "1");
        dcl.put("page_size", String.valueOf(20));
        dcl.put("sort_name", "");
        dcl.put("sort","");

        // The callback expects the reply text to be the literal "error" or a JSON array of item
        // objects; text that fails to parse lands in the JSONException branch.
        LCCloud.<String>callFunctionInBackground("jd_api_v2", dcl).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String reply, LCException error) {
                if (null == error) {
                    if (reply.equals("error")) {
                        Tools.getInstance().ShowToast(JdThemeActivity.this, "没有了");
                    } else {
                        try {
                            JSONArray ia = JSON.parseArray(reply);
                            if (ia.size() > 0) {
                                // Clearing and resetting before appending also sets hasMoreData
                                // back to true, so scroll paging resumes after an earlier empty
                                // page.
                                data.clear();
                                mPage = 1;
                                hasMoreData = true;
                                // Both notifications are posted rather than run directly, so each
                                // runs later on the main thread against the list as it stands
                                // then.
                                postAndNotifyAdapter(handler, recyclerView, adapter);

                                for (int i = 0; i < ia.size(); i++) {
                                    data.add(ia.getJSONObject(i));
                                }

                                postAndNotifyAdapter(handler, recyclerView, adapter);
                            }

                            // After a non-empty page this moves mPage from 1 to 2, so the next
                            // load-more asks for page 2.
                            mPage++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Tools.getInstance().ShowToast(JdThemeActivity.this, "网络错误，请重试 或 联系客服");
                        }
                    }

                } else {
                    Tools.getInstance().ShowError(JdThemeActivity.this, error);
                }

                // Ends the header and frees isLoading on every outcome, including server errors
                // and parse failures, so later refreshes aren't blocked.
                refreshLayout.refreshComplete();
                isLoading = false;
            }
        }));


    }

    RecyclerView.OnScrollListener getOnBottomListener(StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] lastVisibleItems = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItem = lastVisibleItems[0];

                // The back-to-top button stays hidden while the last visible position is 0 to 8
                // and shows from 9 on.
                if (lastVisibleItem <= 8) {
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }

                // Seven-item margin: with 20 items the threshold is 13, so loading starts once
                // position 13 or later is visible.
                boolean isBottom = lastVisibleItem >= adapter.getItemCount() - 7;

                // data.size() > 0 keeps scrolling from loading page mPage before the first page
                // has arrived.
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * While the RecyclerView is computing a layout, when notifyDataSetChanged is not allowed, this
     * re-posts itself and tries again on a later message.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    /**
     * Appends page mPage; an empty array sets hasMoreData false, and mPage still advances after
     * any reply that parses.
     */
    protected void upRefreshFunc() {
        Map<String, Object> dcl = new HashMap<>();
        dcl.put("api_type", "GET_ITEMS");
        dcl.put("eliteId", themeId);
        dcl.put("page_size", String.valueOf(20));
        dcl.put("sort_name", "");
        dcl.put("sort","");
        dcl.put("page",String.valueOf(mPage));


        LCCloud.<String>callFunctionInBackground("jd_api_v2", dcl).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String reply, LCException error) {
                if (null == error) {
                    if (reply.equals("error")) {
                        Tools.getInstance().ShowToast(JdThemeActivity.this, "没有了");
                    } else {
                        try {
                            JSONArray ia = JSON.parseArray(reply);
                            if (ia.size() > 0) {
                                for (int i = 0; i < ia.size(); i++) {
                                    data.add(ia.getJSONObject(i));
                                }

                                // One notification is enough here because rows are only appended.
                                postAndNotifyAdapter(handler, recyclerView, adapter);
                            } else {
                                hasMoreData = false;
                            }

                            mPage++;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Tools.getInstance().ShowToast(JdThemeActivity.this, "网络错误，请重试 或 联系客服");
                        }
                    }

                } else {
                    Tools.getInstance().ShowError(JdThemeActivity.this, error);
                }
                // Closes the footer and frees isLoading on every outcome, as downRefreshFunc does
                // for the header.
                refreshLayout.loadMoreComplete();
                isLoading = false;
            }
        }));


    }
}
