/*
 * Shows coupon search results for a keyword taken from the launching intent, fetched page by page
 * from the getHdkSuperSearch cloud function. A refresh asks for the first page and replaces
 * products; it starts on launch, on a pull, or when a sort button is tapped. Load-more starts on a
 * pull-up or when scrolling comes within seven rows of the end; it sends the min_id and tb_p
 * cursors from the last response and appends the results. The loading flag keeps load-more from
 * overlapping another request, and searchSeq lets a newer refresh discard older responses. Rows
 * priced under 0.1 or with no sales are dropped before display.
 */
package com.daltatro.xiami.view.superclass;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubClassActivity extends MyBaseActivity implements CanRefreshLayout.OnLoadMoreListener,CanRefreshLayout.OnRefreshListener {
    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;
    /**
     * Set before any request is posted and cleared in that request's callback; onLoadMore returns
     * early while it is set, but onRefresh does not check it.
     */
    private boolean loading = false;
    /**
     * Cleared when a response's data array holds fewer than 20 entries; only a sort change or a
     * good first page sets it back.
     */
    private boolean hasMore = true;
    private SubClassRecyclerViewAdapter adapter;
    /**
     * Shared with the adapter, so changes show after notifyDataSetChanged.
     */
    public List<JSONObject> products = new ArrayList<>();
    private ImageView fab;
    private TextView defaultSortView;
    private TextView saleSortView;
    private TextView priceSortView;
    private TextView timeSortView;
    /**
     * Sent as back on every request.
     */
    private int pageSize = 20;
    /**
     * Server-supplied paging cursors, together with tbPage; loadMoreSearch sends them and each
     * successful response replaces them, and a sort change puts both back to 1.
     */
    private int minId = 1;
    private int tbPage = 1;
    /**
     * One of 0, 2, 4 or 1, set by the default, sales, price and time buttons, and sent as sort.
     */
    private int sortType = 0;
    /**
     * Never null after initView, because a missing extra becomes empty.
     */
    private String keyword= "";
    /**
     * Stays empty unless the logged-in user has a relation_id_and_pid value longer than three
     * characters.
     */
    private String relationId = "";
    /**
     * Bumped by every refresh, so responses to searches started before it are dropped.
     */
    private int searchSeq = 0;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        keyword = getIntent().getStringExtra("searchword");
        if (keyword == null) keyword ="";

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.scrollToPosition(0);
            }
        });

        TextView title = (TextView) findViewById(R.id.app_name);
        // The title shows the first space-separated word: phone case gives phone, and an empty
        // keyword gives an empty title, since split returns one empty element.
        String[] keyw = keyword.split(" ");
        title.setText(keyw[0]);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // 排序按钮
        defaultSortView = (TextView) findViewById(R.id.moren);
        defaultSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the sort already chosen does nothing. Otherwise the button is coloured
                // and the others reset, both cursors go back to 1, the list empties at once, and a
                // refresh starts with hasMore restored.
                if(sortType != 0) {
                    sortType = 0;
                    defaultSortView.setTextColor(ContextCompat.getColor(SubClassActivity.this, R.color.colorPrimary));
                    saleSortView.setTextColor(Color.BLACK);
                    priceSortView.setTextColor(Color.BLACK);
                    timeSortView.setTextColor(Color.BLACK);
                    minId = 1;
                    tbPage = 1;
                    products.clear();
                    adapter.notifyDataSetChanged();
                    hasMore = true;
                    refreshLayout.autoRefresh();
                }
            }
        });
        saleSortView = (TextView) findViewById(R.id.sale);
        saleSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps as the default button, for sort 2.
                if(sortType != 2) {
                    sortType = 2;
                    saleSortView.setTextColor(ContextCompat.getColor(SubClassActivity.this, R.color.colorPrimary));
                    defaultSortView.setTextColor(Color.BLACK);
                    priceSortView.setTextColor(Color.BLACK);
                    timeSortView.setTextColor(Color.BLACK);
                    minId = 1;
                    tbPage = 1;
                    products.clear();
                    adapter.notifyDataSetChanged();
                    hasMore = true;
                    refreshLayout.autoRefresh();
                }
            }
        });
        priceSortView = (TextView) findViewById(R.id.price);
        priceSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps again, for sort 4.
                if(sortType != 4) {
                    sortType = 4;
                    priceSortView.setTextColor(ContextCompat.getColor(SubClassActivity.this, R.color.colorPrimary));
                    saleSortView.setTextColor(Color.BLACK);
                    defaultSortView.setTextColor(Color.BLACK);
                    timeSortView.setTextColor(Color.BLACK);
                    minId = 1;
                    tbPage = 1;
                    products.clear();
                    adapter.notifyDataSetChanged();
                    hasMore = true;
                    refreshLayout.autoRefresh();
                }
            }
        });
        timeSortView = (TextView) findViewById(R.id.time);
        timeSortView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same steps again, for sort 1.
                if(sortType != 1) {
                    sortType = 1;
                    timeSortView.setTextColor(ContextCompat.getColor(SubClassActivity.this, R.color.colorPrimary));
                    saleSortView.setTextColor(Color.BLACK);
                    priceSortView.setTextColor(Color.BLACK);
                    defaultSortView.setTextColor(Color.BLACK);
                    minId = 1;
                    tbPage = 1;
                    products.clear();
                    adapter.notifyDataSetChanged();
                    hasMore = true;
                    refreshLayout.autoRefresh();
                }
            }
        });

        // 获取淘宝联盟id
        AVUser loginUser = AVUser.getCurrentUser();
        if (loginUser != null){
            String relation_id_and_pid = loginUser.getString("relation_id_and_pid");
            // The part before the first comma is used; for example, 123,456 gives 123.
            if (relation_id_and_pid != null && relation_id_and_pid.length() > 3){
                relationId = relation_id_and_pid.split(",")[0];
            }
        }


        refreshLayout = (CanRefreshLayout) this.findViewById(R.id.refresh);

        refreshLayout.setStyle(1, 1);

        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setOnLoadMoreListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);

        // 视图回收机制
        recyclerView.addRecyclerListener(new RecyclerView.RecyclerListener(){
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // Clears the image loads in a recycled row's left and right cells, each only if
                // the row has that cell, and only while the activity is not destroyed.
                if (FixMemLeak.ActivityNoDestory(SubClassActivity.this)){
                    View rView = holder.itemView;
                    ViewGroup leftCell = (ViewGroup) rView.findViewById(R.id.left_cell);
                    if (leftCell != null){
                        ImageView imageView = (ImageView) leftCell.findViewById(R.id.itemImage);
                        if (imageView != null){
                            Glide.with(SubClassActivity.this).clear(imageView);
                        }
                    }

                    ViewGroup rightCell = (ViewGroup) rView.findViewById(R.id.right_cell);
                    if (rightCell != null){
                        ImageView imageView = (ImageView) rightCell.findViewById(R.id.itemImage);
                        if (imageView != null){
                            Glide.with(SubClassActivity.this).clear(imageView);
                        }
                    }
                }
            }
        });

        // With one span, the staggered grid lays rows out as a single column, and the scroll
        // listener reads that span's last position.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new SubClassRecyclerViewAdapter(this, null, products);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(createScrollListener(layoutManager));
        // products starts empty, so this normally starts the first search.
        if (products.size() < 1){
            refreshLayout.autoRefresh();
        }
    }

    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager){
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The array needs one slot per span, which is one here.
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);

                //可用作显示回到顶部按钮
                int last = lastPositions[0];
                // The back-to-top button shows from the tenth row (position 9) onward.
                if (last <= 8){
                    fab.setVisibility(View.GONE);
                }else{
                    fab.setVisibility(View.VISIBLE);
                }

                //当前RecyclerView显示出来的最后一个的item的position
                boolean isBottom = (last>=adapter.getItemCount() - 7);
                //时候满足更新条件
                if (!loading && isBottom && hasMore && products.size() > 0) {
                    onLoadMore();
                }
            }
        };

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sub_class;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the root main_view to the inherited unbindDrawables after the base teardown.
        unbindDrawables(findViewById(R.id.main_view));
    }

    @Override
    public void onRefresh() {
        // A refresh supersedes any search still in flight, whose response is then dropped.
        searchSeq++;
        // Because loading is set without a check, a refresh can be posted while another request
        // runs; searchSeq decides whose response counts.
        loading = true;
        // onRefresh moves searchSeq from N to N+1, and reloadSearch moves it to N+2. A load-more
        // queued with N then skips its request, and one already sent with N drops its response.
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadSearch();
            }
        }, 50);
    }

    @Override
    public void onLoadMore() {
        if (loading) {
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        // If a refresh bumps searchSeq before the 50 ms delay ends, the posted run only ends the
        // spinner.
        final int seq = searchSeq;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (seq == searchSeq) {
                    loadMoreSearch();
                } else {
                    refreshLayout.loadMoreComplete();
                }
            }
        }, 50);
    }

    /**
     * 重置分页后重新搜索
     */
    protected void reloadSearch(){
        // The first page is asked for without touching the cursors or products, which are
        // replaced when it arrives. The sort buttons reset both themselves before a reload.
        final int seq = ++searchSeq;
        // The first page always goes out with min_id and tb_p at 1, whatever the current cursors
        // hold; is_coupon 1 and is_tmall 0 are fixed on every request.
        Map<String,String>  params = new HashMap<>();
        params.put("keyword",keyword);
        params.put("back",String.valueOf(pageSize));
        params.put("min_id","1");
        params.put("tb_p","1");
        params.put("sort",String.valueOf(sortType));
        params.put("is_coupon","1");
        params.put("is_tmall","0");
        params.put("relation_id",relationId);

        loading = true;
        // The callback casts the result to String, so any other result type fails that cast.
        AVCloud.callFunctionInBackground("getHdkSuperSearch", params, new FunctionCallback() {
            @Override
            public void done(Object o, AVException e) {
                handleResponse((String)o,e);
            }

            public void handleResponse(String result, AVException e){
                // A superseded response returns before touching products, the cursors or the
                // spinner, and leaves them to the newer request's callback.
                if (seq != searchSeq) return;
                // The text error counts as failure, like an exception or a null result; in every
                // failure case products stay as they are.
                if (e == null && result != null && !result.equals("error")){
                    try {
                        JSONObject  jsonObject = JSON.parseObject(result);
                        int code = jsonObject.getIntValue("code");
                        if (code == 1){
                            // Old rows are dropped only now, once a good first page has arrived;
                            // any code other than 1 leaves the list unchanged.
                            products.clear();
                            hasMore = true;
                            // getIntValue gives 0 for a missing key, so a response without cursors
                            // makes the next load-more send 0.
                            minId = jsonObject.getIntValue("min_id");
                            tbPage = jsonObject.getIntValue("tb_p");
                            JSONArray dataList = jsonObject.getJSONArray("data");
                            for(int i = 0; i < dataList.size(); i++){
                                JSONObject itemJ = dataList.getJSONObject(i);
                                // 宝贝返回值前台过滤一下，价格低于0.1的屏蔽
                                if (itemJ.getDouble("itemendprice") >= 0.1 && itemJ.getIntValue("itemsale") > 0) {
                                    products.add(itemJ);
                                }
                            }
                            // This counts raw entries before filtering and compares them with a
                            // fixed 20, not pageSize. If 20 come back and 3 are filtered out, 17
                            // rows show and load-more stays on; if 19 come back, it stops.
                            if(dataList.size() < 20) {
                                hasMore = false;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // Reached for every current-generation response, success or not, so the spinner
                // stops and load-more can start again.
                refreshLayout.refreshComplete();
                loading = false;
            }
        });
    }

    protected void loadMoreSearch(){
        // Captured as the request is built, after onLoadMore has already checked it once before
        // posting.
        final int seq = searchSeq;
        Map<String,String>  params = new HashMap<>();
        params.put("keyword",keyword);
        params.put("back",String.valueOf(pageSize));
        params.put("min_id",String.valueOf(minId));
        params.put("tb_p",String.valueOf(tbPage));
        params.put("sort",String.valueOf(sortType));
        params.put("is_coupon","1");
        params.put("is_tmall","0");
        params.put("relation_id",relationId);

        loading = true;
        AVCloud.callFunctionInBackground("getHdkSuperSearch", params, new FunctionCallback() {
            @Override
            public void done(Object o, AVException e) {
                handleResponse((String)o,e);
            }

            public void handleResponse(String result, AVException e){
                // A superseded load-more only ends its spinner; the newer refresh's callback
                // clears loading.
                if (seq != searchSeq) {
                    refreshLayout.loadMoreComplete();
                    return;
                }
                if (e == null && result != null && !result.equals("error")){
                    try {
                        JSONObject  jsonObject = JSON.parseObject(result);
                        int code = jsonObject.getIntValue("code");
                        if (code == 1){
                            // Cursors move forward only on code 1, so after a failure the next
                            // load-more asks for the same page again.
                            minId = jsonObject.getIntValue("min_id");
                            tbPage = jsonObject.getIntValue("tb_p");
                            JSONArray dataList = jsonObject.getJSONArray("data");
                            for(int i = 0; i < dataList.size(); i++){
                                JSONObject itemJ = dataList.getJSONObject(i);
                                // 宝贝返回值前台过滤一下，价格低于0.1的屏蔽
                                if (itemJ.getDouble("itemendprice") >= 0.1 && itemJ.getIntValue("itemsale") > 0) {
                                    products.add(itemJ);
                                }
                            }
                            // Same fixed threshold on the raw count as in reloadSearch.
                            if(dataList.size() < 20) {
                                hasMore = false;
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // Runs after every current-generation response, which lets scrolling trigger the
                // next page.
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK: // 返回键
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                break;
        }
        // Every key, back included, returns false, so the press is reported as not handled.
        return false;
    }
}
