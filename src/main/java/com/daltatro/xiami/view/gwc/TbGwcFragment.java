/*
 * Shows one mall's cart entries in a single-column list, loading them in pages from
 * QueryDao.queryByMall with the current list size as the offset. Pull-to-refresh reloads from
 * offset 0 and replaces the list; load-more, triggered by the refresh layout or by scrolling near
 * the end, appends rows until an empty page sets hasMoreData to false. Both paths share isLoading,
 * so only one of them is scheduled at a time, each after a 50 ms delay. On first visibility the
 * page registers with EventBus and refreshes. A type 11 message naming this mall, while this mall
 * is the current cart mall, scrolls to the top and refreshes again.
 */
package com.daltatro.xiami.view.gwc;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.QueryDao;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TbGwcFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    /**
     * Set when a refresh or load-more is scheduled, and cleared at the end of downRefreshFunc or
     * upRefreshFunc.
     */
    private boolean isLoading = false;
    /**
     * Becomes false after an empty page and true again after a successful refresh. While false,
     * scrolling no longer triggers loads.
     */
    private boolean hasMoreData = true;
    private RecyclerView mRecyclerView;
    RecyclerView.RecycledViewPool mPool;
    private ImageView upfab;
    private CanRefreshLayout canRefreshLayout;
    private String mItemCat;
    private QueryDao queryDao;
    private TbGwcRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Passed to TbGwcRecyclerViewAdapter. The methods here change it and then call
     * notifyDataSetChanged on that adapter.
     */
    public List<String> lastData = new ArrayList<>();
    private boolean isInit = false;
    private int mPage = 1;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by GwcFragmentAdapter before the fragment is added, and saved and restored under "mall".
     * It must be set before onCreateView, which passes it to the list adapter.
     */
    public  String mall="";


    /**
     * Queries offset 0. When the result is non-null, it replaces lastData and re-enables
     * load-more; a null result leaves the old rows. In every case the refresh indicator is stopped
     * and isLoading cleared.
     */
    protected void downRefreshFunc() {
        List<String> list = queryDao.queryByMall(mall, 0);

        if (queryDao!= null && list!= null){
            lastData.clear();
            recyclerViewAdapter.notifyDataSetChanged();
            lastData.addAll(list);
            recyclerViewAdapter.notifyDataSetChanged();
            hasMoreData = true;
        }

        canRefreshLayout.refreshComplete();
        isLoading = false;
    }

    /**
     * Each scroll reads the last visible position. The top button is hidden up to position 8 and
     * shown from 9 on. A load starts once that position reaches itemCount - 7 (with 20 items, at
     * position 13), but only if no load is running, more data may exist and the list is not empty.
     */
    RecyclerView.OnScrollListener getOnBottomListener(StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                // A one-element array fits because the layout manager is created with a single
                // span.
                int[] into = new int[1];
                into = layoutManager.findLastVisibleItemPositions(into);
                int findLastVisibleItemPosition = into[0];


                if (findLastVisibleItemPosition <= 8) {
                    //让一键回到顶部按钮隐藏
                    upfab.setVisibility(View.GONE);
                } else {
                    upfab.setVisibility(View.VISIBLE);
                }
                //列表再次处于底部位置，开始加载数据
                boolean flag = findLastVisibleItemPosition >= recyclerViewAdapter.getItemCount() - 7;
                if (!isLoading && flag && hasMoreData &&lastData.size()>0) {
                    onLoadMore();
                }
            }
        };
    }

    protected void postAndNotifyAdapter(Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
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
     * All four checks must pass: type 11, a message equal to this mall, nowCartMall equal to this
     * mall, and an existing view. autoRefresh goes through onRefresh, so the isLoading guard still
     * applies.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void obtionMsg(EventBusMessage msg) {
        if (msg.getType() == 11) {
            if (msg.getMessage().equals(mall)) {
                if (Tools.getInstance().nowCartMall.equals(mall)) {
                    if (mRecyclerView!= null && canRefreshLayout!= null){
                        mRecyclerView.scrollToPosition(0);
                        canRefreshLayout.autoRefresh();
                    }
                }

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);
            canRefreshLayout = rootView.findViewById(R.id.refresh);
            canRefreshLayout.setStyle(1, 1);
            canRefreshLayout.setOnLoadMoreListener(this);
            canRefreshLayout.setOnRefreshListener(this);

            mRecyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            mRecyclerView.setHasFixedSize(true);
            // queryDao, the adapter and canRefreshLayout are created only here, so the refresh and
            // load methods depend on onCreateView having run.
            queryDao = new QueryDao(getContext());


            //用于返回顶部的FAB
            upfab = rootView.findViewById(R.id.fab);
            upfab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mRecyclerView.scrollToPosition(0);
                }
            });


            MyStaggeredGridLayoutManager mLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            mRecyclerView.setLayoutManager(mLayoutManager);
            // The adapter receives mall as it is at this moment and does not see later changes.
            recyclerViewAdapter = new TbGwcRecyclerViewAdapter(getContext(), this, lastData,this.mall);

            mRecyclerView.setAdapter(recyclerViewAdapter);

            // 设置滑动监听
            mRecyclerView.addOnScrollListener(getOnBottomListener(mLayoutManager));
        }
        return rootView;
    }

    /**
     * Registration and the first refresh wait until the page is first shown, so pages that are
     * never viewed neither query nor receive messages. Every time the page is shown, it becomes
     * the current cart mall.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible && !isInit) {
            isInit = true;
            EventBus.getDefault().register(this);

            canRefreshLayout.autoRefresh();
        }
        if (isVisible){
            Tools.getInstance().nowCartMall  = this.mall;
        }
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
    }

    /**
     * On recreation, mall comes back from the saved state; if the key is absent, the current value
     * is kept.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mall = savedInstanceState.getString("mall", mall);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mall", mall);
    }

    /**
     * The isRegistered check is needed because registration happens only after the page is first
     * shown.
     */
    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * mFragmentTag becomes the simple class name followed by the item category, for example
     * "TbGwcFragment" + "x".
     */
    public void setItemCat(String itemCat) {
        mItemCat = itemCat;
        mFragmentTag = TbGwcFragment.class.getSimpleName() + mItemCat;
    }


    /**
     * Uses the loaded count as the offset: with 20 rows loaded it asks for queryByMall(mall, 20).
     * An empty result leaves the list unchanged and stops further scroll-triggered loads until a
     * refresh.
     */
    protected void upRefreshFunc() {
        List<String> list = queryDao.queryByMall(mall, lastData.size());

        if (!list.isEmpty()){
            lastData.addAll(list);
            recyclerViewAdapter.notifyDataSetChanged();
        }
        else
        {
            hasMoreData = false ;
        }
        canRefreshLayout.loadMoreComplete();
        isLoading = false;
    }

    /**
     * If a refresh or load is already running, the load-more indicator is ended at once and
     * nothing is scheduled.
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
     * A refresh requested while loading only ends the refresh indicator and does not reload.
     */
    @Override
    public void onRefresh() {
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        } else {
            canRefreshLayout.refreshComplete();
        }
    }
}
