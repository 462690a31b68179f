/*
 * Shows paged product search results from the "pdd_api" LeanCloud cloud function in a one-column
 * staggered list, and switches to paged recommendations once the search results run out. A new
 * search starts in downRefreshFunc, called on first visibility, on a sort button, on the coupon
 * switch or on pull-down; it bumps searchSeq so that replies from older requests are dropped.
 * Further pages come from the bottom-scroll listener or pull-up, both going through onLoadMore and
 * then upRefreshFunc, which picks search or recommendation paging by type. Paging state (page,
 * recommend_page, type, isRecommend, hasMoreData, isLoading) is shared by all these callbacks.
 * Results go into searchData and recommendData, which the adapter reads directly.
 */
package com.daltatro.xiami.view.search;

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

public class PddSearchWordFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener , CanRefreshLayout.OnRefreshListener {
    private TextView moren;
    private TextView sale;
    private TextView price;
    private TextView quan_price;
    private Switch mSwitch;

    private CanRefreshLayout canRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * When set before the view is built, this pool replaces the list's own recycled view pool.
     */
    RecyclerView.RecycledViewPool mPool;
    private PddSearchResultRecyclerViewAdapter recyclerViewAdapter;
    /**
     * True while a page request is in flight; the scroll listener and onLoadMore check it so
     * pull-up loads don't overlap.
     */
    private boolean isLoading = false;
    /**
     * Cleared once recommendations come back short, fail, or can't be requested; upRefreshFunc
     * then stops paging and disables load-more.
     */
    private boolean hasMoreData = true;
    /**
     * The adapter is given these two list objects, so they are only cleared and appended in place
     * and followed by notifyDataSetChanged, never replaced.
     */
    public List<JSONObject> searchData = new ArrayList<>();
    public List<JSONObject> recommendData = new ArrayList<>();

    /**
     * downRefreshFunc starts a search only while this is true and then clears it, so a repeat
     * pull-down just ends the animation; the sort buttons and coupon switch set it back to true.
     */
    private boolean canRefresh = true;
    /**
     * Generation counter: each request captures it, and a reply whose captured value no longer
     * matches is ignored.
     */
    private int searchSeq = 0;
    private String searchword;
    /**
     * Next search page to request; set to 2 after a full first page and advanced by one after each
     * full later page.
     */
    private int page = 1;
    /**
     * Routes addItem into recommendData; set by the first non-empty recommendation reply and
     * cleared when the sort or coupon filter changes.
     */
    private boolean isRecommend = false;
    private int recommend_page = 1;
    /**
     * 0 makes upRefreshFunc page through search results, 1 through recommendations;
     * getRecommendData sets it to 1.
     */
    private int type = 0;
    /**
     * Ensures the first search runs only on the first time the fragment becomes visible.
     */
    private boolean isInit = false;
    /**
     * Sent as order_by; 0, 6, 9 or 8 depending on which sort button was last chosen.
     */
    private int sort = 0;
    /**
     * 1 while the switch is on, sent as with_coupon "true", otherwise "false".
     */
    private int is_coupon = 0;
    private boolean isQuan = false;
    /**
     * Category id chosen from the classify mapping in onCreateView; search requests include it
     * only when non-empty.
     */
    private String cid = "";
    /**
     * Only read when the view is first built; if true then, the search word is split into a
     * keyword and a category label.
     */
    public boolean isClassify = false;

    /**
     * Adds obj to recommendData while isRecommend is set, otherwise to searchData, and returns
     * whether it was added. In both cases it linearly scans searchData for the same item_id and
     * skips obj if found, so a recommendation repeating a search hit is not shown twice.
     */
    public boolean addItem(JSONObject obj){
        String itemId = obj.getString("item_id");
        Integer index = 0;
        if(isRecommend){
            while ((index < searchData.size()) && !itemId.equals(searchData.get(index).getString("item_id"))){
                index++;
            }
            if(index>=searchData.size()){
                recommendData.add(obj);
                return true;
            }
            return false;
        }else{
            while ((index < searchData.size()) && !itemId.equals(searchData.get(index).getString("item_id"))){
                index++;
            }
            if(index>=searchData.size()){
                searchData.add(obj);
                return true;
            }
            return false;
        }
    }

    /**
     * Increments searchSeq before searchItemLCDown so every reply still in flight from the
     * previous search is discarded when it arrives.
     */
    protected void downRefreshFunc(){
        if (canRefresh){
            canRefresh = false;
            searchSeq++;
            searchItemLCDown();
        }else{
            canRefreshLayout.refreshComplete();
        }
    }

    /**
     * Returns a listener that loads the next page once the last visible position is within 7 of
     * the adapter's item count.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With the single span set up in onCreateView, a one-element array holds the only
                // column's last visible position.
                int lastPosition = layoutManager.findLastVisibleItemPositions(new int[1])[0];
                int totalItemCount = recyclerViewAdapter.getItemCount();
                // Example: 40 items and last visible position 33 gives 33 >= 33, so loading starts
                // seven rows before the end.
                boolean isBottom =  lastPosition >= totalItemCount - 7;
                // searchData must be non-empty so scrolling never pages before the first search
                // has filled the list. onLoadMore sets isLoading so later scroll events
                // don't queue more loads.
                if (!isLoading && isBottom && hasMoreData && searchData.size()>0) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Moves paging to recommendations (type 1) and chooses their keyword from the shared Tools
     * instance before calling getRecommendData2. isinit true means this follows a first-page
     * search, so recommend_page restarts at 1 and the pull-down refresh is ended and disabled when
     * done.
     */
    protected void getRecommendData(boolean isinit){
        type = 1;
        if(isinit)recommend_page = 1;
        // When mSplitWord already differs from mSearchWord it is used as it stands. Otherwise a
        // word over 18 characters is first sent to "get_split_word", and a word of 18 or fewer
        // ends the list with no recommendations.
        if(!Tools.getInstance().mSplitWord.equals(Tools.getInstance().mSearchWord)){
            getRecommendData2(isinit);
        }else{
            if(Tools.getInstance().mSplitWord.length()>18){
                Tools.getInstance().ShowHud(getActivity());
                Map<String, Object> params = new HashMap<>();
                params.put("word",Tools.getInstance().mSplitWord);
                // Captured so a reply that arrives after a newer search started is ignored.
                final int seq = searchSeq;
                LCCloud.<String>callFunctionInBackground("get_split_word", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        Tools.getInstance().HideHud();
                        if(seq != searchSeq){canRefreshLayout.loadMoreComplete();return;}
                        // A failed call, a null result or the literal "error" ends paging here,
                        // closing whichever refresh or load-more animation this call belongs to.
                        if(e != null || result == null || result.equals("error")){
                            hasMoreData = false;
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                            if(isinit){
                                canRefreshLayout.refreshComplete();
                                canRefreshLayout.setRefreshEnabled(false);
                            }else{
                                canRefreshLayout.loadMoreComplete();
                            }
                            return;
                        }
                        // Stored in the shared Tools instance; as long as the reply differs from
                        // mSearchWord, later calls skip the split request and go straight to
                        // getRecommendData2.
                        Tools.getInstance().mSplitWord = result;
                        getRecommendData2(isinit);
                    }
                }));

            }else{
                // Example: a 10-character search word that matches mSplitWord reaches this branch,
                // so hasMoreData turns false and upRefreshFunc will stop paging.
                hasMoreData = false;
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                if(isinit){
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                }else{
                    canRefreshLayout.loadMoreComplete();
                }
                return;
            }

        }
    }

    /**
     * Requests one page of 20 recommendations for the shared mSplitWord, using recommend_page, the
     * current sort and the coupon filter but never cid.
     */
    protected void getRecommendData2(boolean isinit){
        if(isinit)recommend_page = 1;
        Map<String, Object> params = new HashMap<>();
        params.put("api_type","SEARCH_ITEMS_3");
        params.put("keyword",Tools.getInstance().mSplitWord);
        params.put("page", String.valueOf(recommend_page));
        params.put("page_size", String.valueOf(20));
        params.put("order_by",String.valueOf(sort));
        params.put("with_coupon",(is_coupon==1)?"true":"false");
        isLoading = true;
        final int seq = searchSeq;
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                // Stale replies still finish the load-more animation so the layout is not left
                // spinning.
                if(seq != searchSeq){canRefreshLayout.loadMoreComplete();return;}
                if(e == null&&result!=null){
                    if(!result.equals("error")){
                        try {
                            com.alibaba.fastjson.JSONArray jsonArray = JSON.parseArray(result);
                            if(jsonArray.size()>0){
                                // isRecommend is set before the loop so addItem puts this batch
                                // into recommendData, and the adapter is told there is extra
                                // content to show.
                                isRecommend = true;
                                recyclerViewAdapter.setHasExtra(true);
                                for (int i=0;i<jsonArray.size();i++){
                                    addItem(jsonArray.getJSONObject(i));
                                }
                            }
                            // A page shorter than 20 is treated as the last one; e.g. 12 items
                            // sets hasMoreData false, while recommend_page still advances.
                            if(jsonArray.size()<20){
                                hasMoreData = false;
                            }
                            // Not reached when parsing throws; the list and page then stay
                            // unchanged and the load is still finished below.
                            recommend_page += 1;
                        }catch (JSONException jsonException){

                        }
                    } else{
                        hasMoreData = false;
                    }
                }else{
                    hasMoreData = false;
                }
                recyclerViewAdapter.notifyDataSetChanged();
                isLoading = false;
                // After the first-page search the pull-down refresh is disabled, so the
                // recommendation list can only grow by pulling up.
                if(isinit){
                    canRefreshLayout.refreshComplete();
                    canRefreshLayout.setRefreshEnabled(false);
                } else{
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and reused, so listeners, the classify mapping and the adapter
        // are set up only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_pdd_search_result, container, false);

            ImageView fab = (ImageView) rootView.findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Jumps back to the first row without touching the loaded data.
                    mRecyclerView.scrollToPosition(0);
                }
            });
            moren = (TextView)rootView.findViewById(R.id.moren);
            moren.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pressing the already chosen sort does nothing; otherwise the button is
                    // highlighted, the others are set to black and a new search starts.
                    if(sort!=0){
                        sort = 0;
                        moren.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                        sale.setTextColor(0xff000000);
                        price.setTextColor(0xff000000);
                        quan_price.setTextColor(0xff000000);
                        // Resets both lists and all paging so the new order starts from page 1 of
                        // search results; canRefresh must be true first or downRefreshFunc would
                        // only end the refresh animation.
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
                    // Same reset as the other sort buttons, with order_by 6.
                    if(sort!=6){
                        sort = 6;
                        sale.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                        moren.setTextColor(0xff000000);
                        price.setTextColor(0xff000000);
                        quan_price.setTextColor(0xff000000);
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
                    // Same reset as the other sort buttons, with order_by 9.
                    if(sort!=9){
                        sort = 9;
                        price.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                        moren.setTextColor(0xff000000);
                        sale.setTextColor(0xff000000);
                        quan_price.setTextColor(0xff000000);
                        page = 1;
                        type = 0;
                        recommend_page = 1;
                        isRecommend = false;
                        recommendData.clear();;
                        recyclerViewAdapter.notifyDataSetChanged();
                        searchData.clear();;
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
                    // Same reset as the other sort buttons, with order_by 8.
                    if(sort!=8){
                        sort = 8;
                        quan_price.setTextColor(ContextCompat.getColor(getActivity(),R.color.colorPrimary));
                        moren.setTextColor(0xff000000);
                        sale.setTextColor(0xff000000);
                        price.setTextColor(0xff000000);
                        page = 1;
                        type = 0;
                        recommend_page = 1;
                        isRecommend = false;
                        recommendData.clear();;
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
                    // Compares with isQuan so a change to the state already in use starts no
                    // search; a real change resets paging and searches with the new with_coupon
                    // value.
                    if(isQuan != isChecked){
                        isQuan = isChecked;
                        is_coupon = isQuan?1:0;
                        page = 1;
                        type = 0;
                        recommend_page = 1;
                        isRecommend = false;
                        recommendData.clear();;
                        recyclerViewAdapter.notifyDataSetChanged();
                        searchData.clear();;
                        recyclerViewAdapter.notifyDataSetChanged();
                        canRefresh = true;
                        hasMoreData = true;
                        downRefreshFunc();
                    }
                }
            });
            // The search word is read once here; searches from this fragment keep using this copy,
            // possibly rewritten below.
            searchword = Tools.getInstance().mSearchWord;
            if(isClassify){
                // Only the first two space-separated parts count: the first is the keyword and the
                // second picks a cid and may rewrite or blank the keyword. Example: "唇妆 美妆" gives
                // cid "16", then the keyword matches "唇妆", so cid becomes "505" and the keyword
                // becomes empty, leaving the cid alone to drive the search. A single word leaves
                // cid empty and the keyword unchanged.
                String[] kwords = searchword.split(" ");
                if(kwords.length>1){
                    searchword = kwords[0];
                    if(kwords[1].equals("女装")){
                        cid = "14";
                    }else if(kwords[1].equals("男装")){
                        cid = "743";
                    }else if(kwords[1].equals("美食")){
                        cid = "1";
                        // contains, not equals, so any keyword holding these words selects the
                        // sub-category and drops the keyword.
                        if(searchword.contains("水果")){
                            cid = "13";
                            searchword = "";
                        }
                        if(searchword.contains("茶酒")){
                            cid = "5968";
                            searchword = "";
                        }
                    }else if(kwords[1].equals("美妆")){
                        cid = "16";
                        if(searchword.equals("基础护肤")){
                            searchword = "护肤";
                        }
                        if(searchword.equals("眼部护理")){
                            cid = "73";
                            searchword = "";
                        }
                        if(searchword.equals("唇妆")){
                            cid = "505";
                            searchword = "";
                        }
                        if(searchword.equals("身体护理")){
                            cid = "70";
                            searchword = "";
                        }
                        if(searchword.equals("化妆工具")){
                            cid = "607";
                            searchword = "";
                        }
                        if(searchword.equals("眉妆")){
                            cid = "8012";
                            searchword = "";
                        }
                    }else if(kwords[1].equals("居家")){
                        cid = "15";
                        if(searchword.equals("纸品湿巾")){
                            cid = "330";
                            searchword = "";
                        }
                        if(searchword.equals("遮阳防潮")){
                            searchword = "遮阳";
                        }
                        if(searchword.equals("衣物晾晒")){
                            searchword = "晾晒";
                        }
                        if(searchword.equals("厨卫清洁")){
                            searchword = "清洁";
                        }
                        if(searchword.equals("沐浴香体")){
                            searchword = "沐浴";
                        }
                        if(searchword.equals("洗簌用品")){
                            searchword = "洗簌";
                        }
                        if(searchword.equals("医药保健")){
                            cid = "3279";
                            searchword = "";
                        }
                        if(searchword.equals("萌宠用品")){
                            searchword = "宠物";
                        }
                        if(searchword.equals("绿植园艺")){
                            searchword = "绿植";
                        }
                    }else if(kwords[1].equals("鞋品")){
                        cid = "1281";
                    }else if(kwords[1].equals("数码")){
                        // cid is cleared after the phone-case check, so in this category only the
                        // small-appliance keyword ends up with a cid.
                        if(searchword.contains("手机壳")){
                            searchword = "手机壳";
                        }
                        cid = "";
                        if(searchword.contains("小家电")){
                            searchword = "";
                            cid = "18";
                        }
                    }else if(kwords[1].equals("文娱车品")){
                        cid = "";
                        if(searchword.contains("车饰")){
                            searchword = "";
                            cid = "2048";
                        }
                        if(searchword.contains("书写")){
                            searchword = "";
                            cid = "2482";
                        }
                        if(searchword.contains("办公")){
                            searchword = "";
                            cid = "2486";
                        }
                        if(searchword.contains("考试")){
                            searchword = "";
                            cid = "3260";
                        }
                        if(searchword.contains("车载电器")){
                            searchword = "";
                            cid = "2050";
                        }
                        if(searchword.contains("画具画材")){
                            searchword = "";
                            cid = "3264";
                        }
                        if(searchword.contains("图书音像")){
                            searchword = "";
                            cid = "951";
                        }
                    }else if(kwords[1].equals("内衣")){
                        cid = "1282";
                        if(searchword.contains("绅士船袜")){
                            searchword = "男 袜";
                        }
                        if(searchword.contains("女士船袜")){
                            searchword = "女 袜";
                        }
                    }else if(kwords[1].equals("母婴")){
                        cid = "8587";
                        if(searchword.contains("萌宝潮搭")){
                            searchword = "童装";
                        }
                        if(searchword.contains("玩具乐器")){
                            searchword = "玩具";
                        }
                        // Needs both characters anywhere in the keyword, in any order, to turn it
                        // into the shoe keyword.
                        if(searchword.contains("童")&&searchword.contains("鞋")){
                            searchword = "童鞋";
                        }
                        // These checks run after the keyword rewrites above, so they see the
                        // possibly rewritten keyword.
                        if(searchword.contains("妈咪专区")){
                            cid = "34";
                            searchword = "";
                        }
                        if(searchword.contains("奶粉辅食")){
                            cid = "4935";
                            searchword = "";
                        }
                        if(searchword.contains("尿裤湿巾")){
                            cid = "5";
                            searchword = "";
                        }
                        if(searchword.contains("baby出行")){
                            cid = "5149";
                            searchword = "";
                        }
                    }else if(kwords[1].equals("箱包")){
                        cid = "1281";
                    }else if(kwords[1].equals("配饰")){
                        cid = "";
                    }else if(kwords[1].equals("家装家纺")){
                        cid = "";
                    }else if(kwords[1].equals("户外运动")){
                        cid = "1451";
                        if(searchword.contains("健身装备")){
                            searchword = "健身器材";
                        }
                        if(searchword.contains("健身服装")){
                            cid = "1453";
                            searchword = "";
                        }
                        if(searchword.contains("户外装备")){
                            cid = "1456";
                            searchword = "";
                        }
                        if(searchword.contains("球迷用品")){
                            cid = "1457";
                            searchword = "";
                        }
                        if(searchword.contains("游泳")){
                            cid = "1458";
                            searchword = "";
                        }
                        if(searchword.contains("瑜伽用品")){
                            searchword = "瑜伽";
                        }
                    }
                }
            }

            // Pull-down refresh starts disabled; the first search is started by
            // onFragmentVisibleChange, not by the user.
            canRefreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);
            canRefreshLayout.setRefreshEnabled(false);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if(!FixMemLeak.ActivityNoDestory(getContext()))return;
                    View itemView = holder.itemView;
                    ViewGroup leftCell = (ViewGroup) itemView.findViewById(R.id.left_cell);
                    if (leftCell != null){
                        ImageView leftImageView = (ImageView) leftCell.findViewById(R.id.itemImage);
                        if(leftImageView != null)
                            if(getContext() != null)
                                Glide.with(getContext()).clear(leftImageView);
                    }
                    ViewGroup rightCell = (ViewGroup) itemView.findViewById(R.id.right_cell);
                    if (rightCell != null){
                        ImageView rightImageView = (ImageView) rightCell.findViewById(R.id.itemImage);
                        if(rightImageView != null)
                            if(getContext() != null)
                                Glide.with(getContext()).clear(rightImageView);
                    }
                }
            });

            // One span makes the staggered grid a single column, which the scroll listener's
            // one-element array relies on.
            final StaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

            mRecyclerView.setLayoutManager(layoutManager);

            //加载
            recyclerViewAdapter = new PddSearchResultRecyclerViewAdapter(getContext(), null, searchData, recommendData, isRecommend);
            // The adapter holds searchData and recommendData themselves, so later in-place changes
            // need only notifyDataSetChanged.
            mRecyclerView.setAdapter(recyclerViewAdapter);
            //设置上拉加载更多监听器
            mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
            // Applied after the adapter is set, and only when a pool was assigned before the view
            // was built.
            if(mPool!=null){
                mRecyclerView.setRecycledViewPool(mPool);
            }
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Defers the first network search until the fragment is first shown; later visibility
        // changes do nothing.
        if(isVisible&&!isInit){
            isInit = true;
            downRefreshFunc();
        }
    }

    @Override
    public void onLoadMore() {
        // A load already in progress just closes the new load-more animation.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        // Set before the 50 ms delay so scroll events during the wait cannot post a second load.
        isLoading = true;
        //上拉加载更多
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        },50);
    }

    @Override
    public void onRefresh() {
        //下拉刷新
        downRefreshFunc();
    }

    /**
     * Builds and sends the first-page search inside onauth of the callback passed to
     * PddAuthUtils.setIAuth with the activity, so the request goes out only when that callback
     * runs.
     */
    protected void searchItemLCDown(){
        PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
            @Override
            public void onauth() {
        canRefresh = false;
        isLoading = true;
        // A new search always restarts at page 1, whatever the previous paging reached.
        page = 1;
                Tools.getInstance().ShowHud(getContext(),"惠汪努力的寻找优惠券中...");
        Map<String, Object> params = new HashMap<>();
        params.put("api_type","SEARCH_ITEMS_3");
        params.put("keyword",searchword);
        params.put("page", String.valueOf(page));
        params.put("page_size", String.valueOf(20));
        params.put("order_by",String.valueOf(sort));
        params.put("with_coupon",(is_coupon==1)?"true":"false");
                // Requests from the classify mapping with an empty keyword rely on this cid alone.
                if(cid.length()>0)params.put("cid",cid);
                final int seq = searchSeq;
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                        Tools.getInstance().HideHud();
                        // A stale reply is dropped after hiding the progress HUD, leaving the list
                        // to the newer search.
                        if(seq != searchSeq)return;
                if(e == null&&result!=null){
                    if(!result.equals("error")){
                            try{
                                com.alibaba.fastjson.JSONArray jsonArray = JSON.parseArray(result);
                            if(jsonArray.size()>0){
                                for (int i=0;i<jsonArray.size();i++){
                                    searchData.add(jsonArray.getJSONObject(i));
                                }
                            }
                            // Example: 12 results fill the first page and paging moves straight to
                            // recommendations with isinit true; 20 results mean more pages may
                            // exist, so page becomes 2.
                            if(jsonArray.size()<20){
                                getRecommendData(true);
                            } else{
                                page = 2;
                                recyclerViewAdapter.notifyDataSetChanged();
                                isLoading = false;
                                canRefreshLayout.refreshComplete();
                            }
                            }catch (JSONException jsonException){
                                // An unparsable reply ends the refresh with whatever the list
                                // holds and does not fall back to recommendations.
                                recyclerViewAdapter.notifyDataSetChanged();
                                isLoading = false;
                                canRefreshLayout.refreshComplete();
                            }
                    } else{
                        // An "error" reply or a failed call both fall back to recommendations, so
                        // the screen is not left empty.
                        getRecommendData(true);
                    }
                }else{
                    getRecommendData(true);
                }
            }
        }));
            }
        },getActivity());
    }

    /**
     * Loads the next search page (page) with the same keyword, sort, coupon filter and cid as the
     * first page.
     */
    protected void searchItemLCUp(){
        isLoading = true;
        Map<String, Object> params = new HashMap<>();
        params.put("api_type","SEARCH_ITEMS_3");
        params.put("keyword",searchword);
        params.put("page", String.valueOf(page));
        params.put("page_size", String.valueOf(20));
        params.put("order_by",String.valueOf(sort));
        params.put("with_coupon",(is_coupon==1)?"true":"false");
        if(cid.length()>0)params.put("cid",cid);
        final int seq = searchSeq;
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                // A stale reply only finishes the load-more animation and adds nothing.
                if(seq != searchSeq){canRefreshLayout.loadMoreComplete();return;}
                if(e == null&&result!=null){
                    if(!result.equals("error")){
                        try{
                            com.alibaba.fastjson.JSONArray jsonArray = JSON.parseArray(result);
                            if(jsonArray.size()>0){
                                for (int i=0;i<jsonArray.size();i++){
                                    searchData.add(jsonArray.getJSONObject(i));
                                }
                            }
                            // A short page hands paging to recommendations without resetting
                            // recommend_page; a full page advances page by one.
                            if(jsonArray.size()<20){
                                getRecommendData(false);
                            } else{
                                page += 1;
                                recyclerViewAdapter.notifyDataSetChanged();
                                isLoading = false;
                                canRefreshLayout.loadMoreComplete();
                            }
                        }catch (JSONException jsonException){
                            recyclerViewAdapter.notifyDataSetChanged();
                            isLoading = false;
                            canRefreshLayout.loadMoreComplete();
                        }

                    } else{
                        // The literal "error" moves on to recommendations, unlike a failed call
                        // below, which only ends this load.
                        getRecommendData(false);
                    }
                }else{
                    recyclerViewAdapter.notifyDataSetChanged();
                    isLoading = false;
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }));
    }

    /**
     * Reached from onLoadMore after its delay, with isLoading already true; type decides between
     * search and recommendation paging.
     */
    protected void upRefreshFunc(){
        if(hasMoreData){
            if(type==0){
                searchItemLCUp();
            }else{
                getRecommendData(false);
            }
        }else{
            canRefreshLayout.loadMoreComplete();
            // With nothing left, load-more is turned off and a toast tells the user there are no
            // more items.
            canRefreshLayout.setLoadMoreEnabled(false);
            isLoading = false;
            Tools.getInstance().ShowToast(getContext(),"没有更多您要找的宝贝");
        }
    }
}
