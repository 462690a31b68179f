/*
 * Shows a pageable list of discounted item records from the AVOS cloud store inside a view pager,
 * and loads the first page only when the fragment first becomes visible. Pull-to-refresh runs
 * refreshData, which replaces the list with the top 20 rows. Pulling up, or scrolling near the
 * end, runs loadMoreData, which appends the next 20 rows below the last row's sortField value.
 * Both paths check and set the loading flag before posting a query, and only the query callback
 * clears it, so at most one query runs at a time. Adapter updates go through
 * refreshAdapterWhenIdle on the shared handler, whose queue is emptied in onDestroy.
 */
package com.daltatro.xiami.view.subsidy;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bumptech.glide.Glide;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.DealRow;
import com.daltatro.xiami.view.home.HomeNewAdapter;
import com.daltatro.xiami.widget.MyLinearLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class SubsidyNormalFragment extends ViewPagerFragment implements CanRefreshLayout.OnLoadMoreListener,CanRefreshLayout.OnRefreshListener {

    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;
    /**
     * Set when a refresh or load-more is posted and cleared only in that query's callback; while
     * it is set, onRefresh and onLoadMore end the spinner at once instead of querying.
     */
    private boolean loading = false;
    /**
     * Cleared when a load-more page comes back empty, which stops scroll-triggered loading.
     */
    private boolean hasMore = true;
    ImageView fab;
    /**
     * Shared view-holder pool; it is applied only while onCreateView first builds the
     * RecyclerView, so it must be assigned before that.
     */
    public RecyclerView.RecycledViewPool recycledViewPool;
    /**
     * The adapter holds this same list; each row wraps one AVObject, and the last row supplies the
     * paging cursor.
     */
    private List<DealRow> items = new ArrayList<>();
    public List<AVObject> avObjects = new ArrayList<>();
    private HomeNewAdapter adapter;
    /**
     * Value matched against my_parent_cid_2; zero or more applies the filter, and a negative value
     * drops it.
     */
    private int parentCid = 0;
    /**
     * Carries the posted adapter notifications; onDestroy removes whatever is still queued.
     */
    private Handler handler = new Handler();
    private boolean loaded = false;
    public String sortField;
    /**
     * Passed to every DealRow built from a query result.
     */
    private int viewType = 33;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept and returned on later calls, so listeners, adapter and layout
        // manager are set up once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_home_new, container, false);
            refreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnLoadMoreListener(this);
            refreshLayout.setOnRefreshListener(this);

            recyclerView = rootView.findViewById(R.id.can_content_view);
            recyclerView.setHasFixedSize(true);

            fab = (ImageView) rootView.findViewById(R.id.fab);
            // Stays hidden until the scroll listener sees the list past its ninth row.
            fab.setVisibility(View.GONE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recyclerView.scrollToPosition(0);
                }
            });
            sortField = "createdAt";
            MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(getContext());
            layoutManager.setRecycleChildrenOnDetach(true);
            recyclerView.setLayoutManager(layoutManager);

            if (this.recycledViewPool != null) {
                recyclerView.setRecycledViewPool(this.recycledViewPool);
            }


            // 视图回收机制
            recyclerView.addRecyclerListener(new RecyclerView.RecyclerListener(){
                @Override
                public void onViewRecycled(RecyclerView.ViewHolder holder) {
                    if (FixMemLeak.ActivityNoDestory(getActivity())){
                        ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.postImage);
                        if (imageView != null){
                            Glide.with(SubsidyNormalFragment.this).clear(imageView);
                        }
                    }
                }
            });

            // The adapter gets the items list itself, so changes to items show after
            // notifyDataSetChanged.
            adapter = new HomeNewAdapter(getActivity(),this,this.parentCid,items);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(createScrollListener(layoutManager));
        }

        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        // Only the first visible call goes on; later visibility changes, and any call while
        // hidden, do nothing.
        if (!(isVisible && !loaded)) {
            return;
        }
        loaded = true;
        refreshLayout.autoRefresh();
    }

    RecyclerView.OnScrollListener createScrollListener(final LinearLayoutManager layoutManager){
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With 20 rows, a last visible position of 13 meets 13 >= 20 - 7, so loading
                // starts seven rows before the end; the button shows from position 9 onward.
                int lastPositions = layoutManager.findLastVisibleItemPosition();

                if (lastPositions <= 8){
                    fab.setVisibility(View.GONE);
                }else{
                    fab.setVisibility(View.VISIBLE);
                }

                //当前RecyclerView显示出来的最后一个的item的position
                boolean isBottom = (lastPositions>=adapter.getItemCount() - 7);
                //时候满足更新条件
                if (!loading && isBottom && hasMore && items.size() > 1) {
                    onLoadMore();
                }
            }
        };

    }

    public void setCategoryId(int id){
        this.parentCid = id;
        // The tag joins the class name and the id; for example, id 3 gives
        // SubsidyNormalFragment_3.
        mFragmentTag = getClass().getSimpleName()+"_"+this.parentCid;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    @Override
    public void onRefresh() {

        if (!loading){
            loading = true;
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshData();
                }
            });
        } else {
            // A query is already running, so the pull just ends without starting another.
            refreshLayout.refreshComplete();
        }
    }

    @Override
    public void onLoadMore() {
        if (loading){
            refreshLayout.loadMoreComplete();
            return;
        }
        loading = true;
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                loadMoreData();
            }
        });
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Drops adapter notifications still queued, so none run after destruction.
            handler.removeCallbacksAndMessages(null);
        }

        recycleViewTree(rootView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    protected void refreshData(){
        // The price window of 0.5 to 15 is an AND of two item queries, each holding one bound;
        // rate, sell_num and quan_start_time filters follow.
        AVQuery<AVObject> q1 = new AVQuery<AVObject>("item");
        q1.whereGreaterThanOrEqualTo("discount_price", 0.5);
         AVQuery<AVObject> q2 = new AVQuery<AVObject>("item");
        q2.whereLessThanOrEqualTo("discount_price",15);
        AVQuery<AVObject> query = AVQuery.and(Arrays.asList(q1, q2));
        if (this.parentCid > -1){
            query.whereEqualTo("my_parent_cid_2", this.parentCid);
        }

            query.whereGreaterThanOrEqualTo("rate", 20);
            query.whereGreaterThanOrEqualTo("sell_num", 200);
        query.whereLessThanOrEqualTo("quan_start_time", new Date());
        query.orderByDescending(sortField);
        query.limit(20);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null){
                    // An empty page leaves the current rows and hasMore as they were.
                    if (list.size() > 0){
                        hasMore = true;
                        items.clear();
                        refreshAdapterWhenIdle(handler,recyclerView,adapter);
                        for (int i = 0; i < list.size(); i++){
                            DealRow dealRow = new DealRow(viewType,list.get(i));
                            items.add(dealRow);
                        }
                        refreshAdapterWhenIdle(handler,recyclerView,adapter);
                    }
                }else{
                    Tools.getInstance().ShowError(getActivity(),e);
                }

                // Reached on success, on an empty page and on error alike, so the spinner always
                // stops and loading is released.
                refreshLayout.refreshComplete();
                loading = false;
            }
        });
    }

    protected void loadMoreData(){
        AVQuery<AVObject> q1 = new AVQuery<AVObject>("item");
        q1.whereGreaterThanOrEqualTo("discount_price", 0.5);
        AVQuery<AVObject> q2 = new AVQuery<AVObject>("item");
        q2.whereLessThanOrEqualTo("discount_price",15);
        AVQuery<AVObject> query = AVQuery.and(Arrays.asList(q1, q2));
        if (this.parentCid > -1){
            query.whereEqualTo("my_parent_cid_2",this.parentCid);
        }

            query.whereGreaterThanOrEqualTo("rate", 20);
            query.whereGreaterThanOrEqualTo("sell_num", 200);
        query.whereLessThanOrEqualTo("quan_start_time", new Date());
        query.orderByDescending(sortField);
        query.limit(20);
        // Keyset paging: the next page asks for rows strictly below the last row's sortField
        // value, so rows that tie with the last one are not returned. With no rows no
        // cursor is set and the query starts from the top again.
        if (items.size() > 0){
            query.whereLessThan(sortField,items.get(items.size()-1).avObject.get(sortField));
        }
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null){
                    if (list.size() > 0){

                        for (int i = 0; i < list.size(); i++){
                            DealRow dealRow = new DealRow(viewType,list.get(i));
                            items.add(dealRow);
                        }
                        refreshAdapterWhenIdle(handler,recyclerView,adapter);
                    }else{
                        // refreshData sets hasMore back to true once a nonempty page arrives.
                        hasMore = false;
                        Tools.getInstance().ShowToast(getActivity(),"没有更多的优惠商品了");
                    }
                }else{
                    Tools.getInstance().ShowError(getActivity(),e);
                }

                // As in refreshData, this runs in every outcome, which releases loading for the
                // next scroll.
                refreshLayout.loadMoreComplete();
                loading = false;
            }
        });
    }




    /**
     * 在合适的时候刷新Adapter
     * @param handler
     * @param recyclerView
     * @param adapter
     */
    protected void refreshAdapterWhenIdle(final Handler handler, final RecyclerView recyclerView, final HomeNewAdapter adapter) {
        // RecyclerView rejects notifications while it computes layout, so each attempt is posted
        // as a new message and re-posted until layout is done.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    // retry on the next message
                    refreshAdapterWhenIdle(handler, recyclerView, adapter);
                }
            }
        });
    }

    /**
     * Walks the tree depth first: clears every background drawable's callback, recurses into each
     * ViewGroup's children and then removes them. AdapterView is skipped because it does not
     * support removeAllViews.
     */
    private void recycleViewTree(View view) {
        if (view == null)
            return;

        if (view.getBackground() != null)
            view.getBackground().setCallback(null);

        if (view instanceof ViewGroup
                && !(view instanceof AdapterView)) {
            for (int i = 0, count = ((ViewGroup) view).getChildCount(); i < count; i++)
                recycleViewTree(((ViewGroup) view).getChildAt(i));

            ((ViewGroup) view).removeAllViews();
        }
    }
}
