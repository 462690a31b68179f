/*
 * Lists the current user's records from the LeanCloud class "next_agent_order_3", newest first, in
 * pages of 30. A pull-to-refresh replaces the list through downRefreshFunc, and a load-more
 * appends older rows through upRefreshFunc. One isLoading flag lets one request run at a time: a
 * load-more during a load is dropped, and a refresh during a load is closed at once without
 * fetching. The data list is shared with the adapter, and notifications go through the main-thread
 * handler once RecyclerView is not computing layout. A scroll listener requests the next page near
 * the bottom and toggles a button that jumps back to the first row.
 */
package com.daltatro.xiami.view.agent.agentOrder;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class TeamAgentOrderFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    /**
     * Set before a request is posted and cleared in every completion path, errors and a missing
     * user included, so later requests are never blocked.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a load-more returns no rows. It is set again only by a refresh that returns at
     * least one row.
     */
    private boolean hasMoreData = true;
    /**
     * The same list object the adapter holds, so changes show once the adapter is notified.
     */
    private List<LCObject> data = new ArrayList<>();
    private CanRefreshLayout canRefreshLayout;
    private MyAgentOrderRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView mRecyclerView;
    private FloatingActionButton upfab;
    private boolean isUpVisible = false;
    private Handler handler = new Handler(Looper.getMainLooper());
    public TeamAgentOrderFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_xiami_normal_record, container, false);
        canRefreshLayout = root.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = root.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);
        upfab = root.findViewById(R.id.fab);
        upfab.hide();
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upfab.hide();
                mRecyclerView.scrollToPosition(0);
            }
        });
        return root;
    }

    @Override
    public void onLoadMore() {
        // A load-more while any request runs is dropped. loadMoreComplete closes the footer so the
        // layout does not keep waiting.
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
            // A refresh during a load is not remembered: the header is closed and nothing is
            // fetched, so the user has to pull again.
            canRefreshLayout.refreshComplete();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        StaggeredGridLayoutManager staggeredGridLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerViewAdapter = new MyAgentOrderRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(staggeredGridLayoutManager));
        // Fetches only when no rows are held, so a rebuilt view reuses the rows already loaded.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    /**
     * notifyDataSetChanged throws IllegalStateException while RecyclerView computes layout, so
     * this reposts itself until layout is done. Each call ends in one notification.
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

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        //以下几个变量，是在RecyclerView滚动到底部时比用到
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int[] lastVisiblePositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                // With 30 rows this turns true once the last visible position reaches 23 (30 - 7).
                boolean isBottom = lastVisiblePositions[0] >= recyclerViewAdapter.getItemCount() - 7;
                int lastVisiblePosition = lastVisiblePositions[0];

                if(dy > 0) {
                    //大于0表示，正在向上滚动
                    if (isUpVisible) {
                        isUpVisible = false;
                        upfab.hide();
                    }
                } else if (dy < 0) {
                    //小于0 表示向下滚动
                    if (!isUpVisible) {
                        isUpVisible = true;
                        upfab.show();
                    }
                }
                // Within the first nine positions the button is hidden whatever the scroll
                // direction.
                if (lastVisiblePosition <= 8 && isUpVisible) {
                    isUpVisible = false;
                    upfab.hide();
                }
                // Load-more waits for a first page, because upRefreshFunc uses its last row as the
                // cursor. onLoadMore sets isLoading before it posts the request, so further scroll
                // events do not start a second request.
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Fetches the newest 30 rows whose user_id equals the current user's object id. An empty
     * result keeps the old rows and leaves hasMoreData as it was. Only a non-empty result replaces
     * the list and turns load-more back on.
     */
    protected void downRefreshFunc () {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query = new LCQuery<LCObject>("next_agent_order_3");
            query.whereEqualTo("user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(30);
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> list, LCException e) {
                    if (e == null) {
                        if (list.size() > 0) {
                            hasMoreData = true;
                            data.clear();
                            postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                            data.addAll(list);
                            postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                        }
                    } else {
                        // 异常处理
                        Tools.getInstance().ShowError(getActivity(), e);
                    }
                    // Success or error, the header closes and isLoading is cleared, so the next
                    // pull or load-more can start.
                    canRefreshLayout.refreshComplete();
                    isLoading = false;
                }
            }));
        } else {
            // With no logged-in user nothing is fetched, but the header still closes and isLoading
            // is cleared.
            canRefreshLayout.refreshComplete();
            isLoading = false;
        }
    }

    protected void upRefreshFunc () {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query = new LCQuery<LCObject>("next_agent_order_3");
            query.whereEqualTo("user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(30);
            // The createdAt of the last row is the cursor, so only strictly older rows come back.
            // With no rows yet there is no cursor and the newest page is fetched.
            if (data.size() > 0) {
                query.whereLessThan("createdAt", data.get(data.size() - 1).getCreatedAt());
            }
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> list, LCException e) {
                    if (e == null) {
                        if (list.size() > 0) {
                            data.addAll(list);
                            postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                        } else {
                            // An empty page marks the end of the list, and the scroll listener
                            // stops loading until a refresh returns rows.
                            hasMoreData = false;
                        }
                    } else {
                        // 异常处理
                        Tools.getInstance().ShowError(getActivity(), e);
                    }
                    canRefreshLayout.loadMoreComplete();
                    isLoading = false;
                }
            }));
        } else {
            canRefreshLayout.loadMoreComplete();
            isLoading = false;
        }
    }

}
