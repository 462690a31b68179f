/*
 * Lists the current user's records from the LeanCloud class "next_agent_order", newest first, in
 * pages of 20, with four tabs that narrow the query by each record's state. A refresh goes through
 * onRefresh and downRefreshFunc, which replace the list. A load-more, from the layout or from the
 * scroll listener, goes through onLoadMore and upRefreshFunc, which append rows older than the
 * last one shown. The isLoading flag lets one request run at a time, and a refresh that arrives
 * during a load is kept in refreshPending and started when that load ends. The data list is shared
 * with the adapter, and each change to it is followed by a notification posted to the main thread.
 */
package com.daltatro.xiami.view.agent.agentOrder;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.Arrays;
import java.util.List;

public class NextAgentOrderFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

    /**
     * Set before a request is posted and cleared in every completion path of downRefreshFunc and
     * upRefreshFunc, including errors and a missing user, so a finished or failed request never
     * blocks later loads.
     */
    private boolean isLoading = false;
    /**
     * Set by onRefresh when a load is already running. runPendingRefresh consumes it after each
     * load, so a tab change made mid-load still reloads with the new state.
     */
    private boolean refreshPending = false;
    /**
     * Cleared when a load-more page comes back empty, which stops the scroll listener from asking
     * for more. A successful refresh sets it again.
     */
    private boolean hasMoreData = true;
    /**
     * The same list object is handed to the adapter in onViewCreated, so rows added or removed
     * here are what the list shows once the adapter is notified.
     */
    private List<LCObject> data = new ArrayList<>();
    private CanRefreshLayout canRefreshLayout;
    private MyAgentOrderRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView mRecyclerView;
    private FloatingActionButton upfab;
    private boolean isUpVisible = false;
    private TextView all, pay, suc, fail;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The filter chosen by the tabs. -1 matches every state, 0 matches state 0, 1 matches state 1
     * or 2, and 2 matches state 3 or above. Any other value falls back to no state filter.
     */
    private int state = -1;
    public NextAgentOrderFragment() {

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
        all = root.findViewById(R.id.all);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicking the tab that is already selected does nothing. Otherwise the new state
                // is stored before the refresh starts, so the reload's query reads the new filter;
                // the other three tabs follow the same steps with their own state value.
                if (state != -1) {
                    state = -1;
                    all.setTextColor(Color.RED);
                    pay.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });
        pay = root.findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != 0) {
                    state = 0;
                    pay.setTextColor(Color.RED);
                    all.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });
        suc = root.findViewById(R.id.suc);
        suc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != 1) {
                    state = 1;
                    suc.setTextColor(Color.RED);
                    all.setTextColor(Color.BLACK);
                    pay.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });
        fail = root.findViewById(R.id.fail);
        fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != 2) {
                    state = 2;
                    fail.setTextColor(Color.RED);
                    all.setTextColor(Color.BLACK);
                    pay.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });
        return root;
    }

    @Override
    public void onLoadMore() {
        // A load-more is dropped while any load is running; otherwise it sets isLoading itself.
        if (isLoading) {
            // Closes the layout's footer even though nothing is fetched, so the layout does not
            // keep waiting for this dropped request.
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The request starts 50 ms later on the layout's message queue. isLoading is already true,
        // so no other request can start in between.
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50);
    }

    @Override
    public void onRefresh() {
        // When no load runs, the refresh is posted after 50 ms like onLoadMore. Otherwise the
        // refresh header is left open and is closed by the refreshComplete of the deferred
        // downRefreshFunc.
        if (!isLoading) {
            isLoading = true;
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        } else {
            // A refresh asked for while a load runs starts once that load is done.
            refreshPending = true;
        }
    }

    /**
     * Called at the end of every completion path. The flag is cleared before onRefresh, so a
     * refresh is replayed once, and because isLoading was just cleared the replay starts at once
     * instead of being deferred again.
     */
    private void runPendingRefresh() {
        if (refreshPending) {
            refreshPending = false;
            onRefresh();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A one-column vertical staggered grid, so findLastVisibleItemPositions in the scroll
        // listener fills a single position.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerViewAdapter = new MyAgentOrderRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(staggeredGridLayoutManager));
        // The fragment keeps data when only its view is rebuilt, so the first fetch happens only
        // when no rows are held yet.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    /**
     * notifyDataSetChanged throws IllegalStateException while RecyclerView is computing layout, so
     * the call is posted to the handler and reposted until layout is finished. Each call ends in
     * exactly one notification.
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
                // With 20 rows this turns true once the last visible position reaches 13 (20 - 7),
                // so the next page is requested before the end of the list is shown.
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
                // Near the top, where the last visible row is within the first nine positions, the
                // button is hidden whatever the scroll direction.
                if (lastVisiblePosition <= 8 && isUpVisible) {
                    isUpVisible = false;
                    upfab.hide();
                }
                // data.size() > 0 keeps load-more from running before the first page exists, since
                // upRefreshFunc needs the last row as its cursor. onLoadMore sets isLoading, which
                // blocks repeat triggers from further scroll events.
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    onLoadMore();
                }
            }
        };
    }

    /**
     * Builds the query for the current state, keeps rows whose user_id equals the current user's
     * object id, and fetches the newest 20. On success the list is replaced by the result, even an
     * empty one, and hasMoreData is reset. On error the old rows stay and the error goes to
     * Tools.ShowError.
     */
    protected void downRefreshFunc () {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query;
            if (state == -1) {
                query = new LCQuery<LCObject>("next_agent_order");
            } else if (state == 0) {
                query = new LCQuery<LCObject>("next_agent_order");
                query.whereEqualTo("state", state);
            } else if (state == 1) {
                LCQuery<LCObject> orOpe1 = new LCQuery<LCObject>("next_agent_order");
                orOpe1.whereEqualTo("state", 1);
                LCQuery<LCObject> orOpe2 = new LCQuery<LCObject>("next_agent_order");
                orOpe2.whereEqualTo("state", 2);
                // For state 1, two queries are combined with or, matching rows whose state is 1 or
                // 2.
                query = LCQuery.or(Arrays.asList(orOpe1, orOpe2));
            } else if (state == 2) {
                query = new LCQuery<LCObject>("next_agent_order");
                query.whereGreaterThanOrEqualTo("state", 3);
            } else {
                query = new LCQuery<LCObject>("next_agent_order");
            }
            query.whereEqualTo("user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(20);
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> list, LCException e) {
                    if (e == null) {
                        data.clear();
                        hasMoreData = true;
                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                        data.addAll(list);
                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                    } else {
                        // 异常处理
                        Tools.getInstance().ShowError(getActivity(), e);
                    }
                    // Every outcome, success or error, closes the header, clears isLoading and
                    // then replays a deferred refresh, in that order. Replaying before isLoading
                    // is cleared would only defer the refresh again.
                    canRefreshLayout.refreshComplete();
                    isLoading = false;
                    runPendingRefresh();
                }
            }));
        } else {
            // With no logged-in user nothing is fetched, but the same closing steps run, so the
            // layout and flags are not left in a loading state.
            canRefreshLayout.refreshComplete();
            isLoading = false;
            runPendingRefresh();
        }
    }

    /**
     * Uses the same filters and page size as downRefreshFunc, so each page continues the list that
     * the refresh began. Rows are appended, never replaced.
     */
    protected void upRefreshFunc () {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query;
            if (state == -1) {
                query = new LCQuery<LCObject>("next_agent_order");
            } else if (state == 0) {
                query = new LCQuery<LCObject>("next_agent_order");
                query.whereEqualTo("state", state);
            } else if (state == 1) {
                LCQuery<LCObject> orOpe1 = new LCQuery<LCObject>("next_agent_order");
                orOpe1.whereEqualTo("state", 1);
                LCQuery<LCObject> orOpe2 = new LCQuery<LCObject>("next_agent_order");
                orOpe2.whereEqualTo("state", 2);
                query = LCQuery.or(Arrays.asList(orOpe1, orOpe2));
            } else if (state == 2) {
                query = new LCQuery<LCObject>("next_agent_order");
                query.whereGreaterThanOrEqualTo("state", 3);
            } else {
                query = new LCQuery<LCObject>("next_agent_order");
            }
            query.whereEqualTo("user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(20);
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
                            // An empty page marks the end of the list and stops the scroll
                            // listener from loading. A later successful refresh sets the flag
                            // again.
                            hasMoreData = false;
                        }
                    } else {
                        // 异常处理
                        Tools.getInstance().ShowError(getActivity(), e);
                    }
                    canRefreshLayout.loadMoreComplete();
                    isLoading = false;
                    runPendingRefresh();
                }
            }));
        } else {
            canRefreshLayout.loadMoreComplete();
            isLoading = false;
            runPendingRefresh();
        }
    }

}
