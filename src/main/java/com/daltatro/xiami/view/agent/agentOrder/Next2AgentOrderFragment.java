/*
 * Shows the signed-in user's records from the "next_agent_order_2" class in a single list with
 * pull-to-refresh, load-more and four status filter tabs. A refresh (onRefresh, then
 * downRefreshFunc) bumps loadGeneration and replaces the data list with the newest 30 records. A
 * load-more (onLoadMore or the scroll listener, then postLoadMore and upRefreshFunc) appends up to
 * 30 records older than the last loaded createdAt. Both paths share isLoading, hasMoreData and
 * data, and adapter notifications are posted to the main looper. onCreateView must run before
 * onViewCreated, which builds the adapter and starts the first refresh when the list is empty.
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

public class Next2AgentOrderFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    private MyAgentOrderRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView mRecyclerView;
    private CanRefreshLayout canRefreshLayout;
    /**
     * isLoading stops a second query from starting while one is queued or running; hasMoreData
     * turns false when a load-more returns an empty page and back to true on a successful refresh.
     */
    private boolean isLoading = false, hasMoreData = true;
    // Bumped by each refresh query; callbacks from an older generation are dropped.
    private int loadGeneration = 0;
    /**
     * Given to the adapter in onViewCreated; refresh clears and refills this same list and
     * load-more appends, so the last element has the oldest createdAt and is the cursor for the
     * next page.
     */
    private List<LCObject> data = new ArrayList<>();

    /**
     * Tracks whether the scroll-to-top button is shown, so show and hide are called only when it
     * changes.
     */
    private boolean isUpVisible = false;
    private FloatingActionButton upfab;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Selected filter tab: -1 all, 0 pay, 1 suc, 2 fail; both query methods map it to a condition
     * on the state column.
     */
    private int state = -1;
    private TextView all, pay, suc, fail;

    public Next2AgentOrderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_xiami_normal_record, container, false);

        canRefreshLayout = view.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);


        mRecyclerView = view.findViewById(R.id.can_content_view);

        mRecyclerView.setHasFixedSize(true);

        upfab = view.findViewById(R.id.fab);
        // Hidden until the user scrolls up; a click jumps to the first item and hides it again.
        upfab.hide();
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upfab.hide();
                mRecyclerView.scrollToPosition(0);
            }
        });


        all = view.findViewById(R.id.all);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the already selected tab does nothing; otherwise that tab turns red, the
                // others black, and autoRefresh reloads the first page under the new state.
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
        pay = view.findViewById(R.id.pay);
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
        suc = view.findViewById(R.id.suc);
        suc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != 1) {
                    state = 1;
                    suc.setTextColor(Color.RED);
                    pay.setTextColor(Color.BLACK);
                    all.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });
        fail = view.findViewById(R.id.fail);
        fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state != 2) {
                    state = 2;
                    fail.setTextColor(Color.RED);
                    pay.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    all.setTextColor(Color.BLACK);
                    canRefreshLayout.autoRefresh();
                }
            }
        });
        return view;
    }

    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                // Only the first column's last visible position is read.
                int[] lastPositions = layoutManager.findLastVisibleItemPositions(new int[1]);
                int lastVisibleItemPosition = lastPositions[0];


                // Scrolling down (dy > 0) hides the up button and scrolling up shows it, each only
                // when its visibility actually changes.
                if (dy > 0 && isUpVisible) {
                    isUpVisible = false;
                    upfab.hide();
                } else if (dy < 0 && (!isUpVisible)) {
                    isUpVisible = true;
                    upfab.show();
                }
                // Near the top, with the last visible position at 8 or less, the button is hidden
                // even while scrolling up.
                if (lastVisibleItemPosition <= 8 && isUpVisible) {
                    isUpVisible = false;
                    upfab.hide();
                }


                // Loading starts once the last visible item is within 7 of the end: with 30 items,
                // position 23 or later counts as bottom.
                boolean isBottom =
                        lastVisibleItemPosition >= recyclerViewAdapter.getItemCount() - 7;
                // data.size() > 0 keeps the scroll listener from loading before the first refresh
                // has filled the list; isLoading is set before posting so repeated scroll events
                // queue only one load.
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    isLoading = true;
                    postLoadMore();
                }
            }
        };

    }

    @Override
    public void onLoadMore() {
        // While a load is running the load-more indicator is stopped at once instead of starting a
        // second query.
        if (isLoading) {
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        postLoadMore();
    }

    private void postLoadMore() {
        // The query is deferred by 50 ms through the refresh layout's view, so it runs on the main
        // thread after the current callback returns.
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                upRefreshFunc();
            }
        }, 50L);
    }

    @Override
    public void onRefresh() {
        // A refresh always runs; results of a load still in flight are dropped. isLoading is only
        // cleared in the query callbacks or when no user is signed in.
        isLoading = true;
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                downRefreshFunc();
            }
        }, 50L);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        MyStaggeredGridLayoutManager staggeredGridLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(staggeredGridLayoutManager);

        recyclerViewAdapter =
                new MyAgentOrderRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);


        mRecyclerView.addOnScrollListener(getOnBottomListener(staggeredGridLayoutManager));

        // Only an empty list triggers autoRefresh; when the view is recreated and the field still
        // holds rows, they are shown without reloading.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }


    /**
     * Posts notifyDataSetChanged to the given handler, and if the RecyclerView is computing layout
     * when the runnable runs, reposts itself until it is not, because RecyclerView rejects change
     * notifications during layout.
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


    protected void downRefreshFunc() {
        // The pre-increment gives this query a new generation; any earlier refresh or load-more
        // callback that arrives later sees a mismatch and is ignored.
        final int generation = ++loadGeneration;

        LCObject user = LCUser.getCurrentUser();
        if (user != null) {

            LCQuery<LCObject> query;
            // Filter mapping: -1 has no state condition, 0 means state == 0, 1 means state 1 or 2
            // through an OR of two subqueries, 2 means state >= 3; any other value falls back to
            // no condition.
            if (state == -1) {
                query = new LCQuery<>("next_agent_order_2");
            } else if (state == 0) {
                query = new LCQuery<>("next_agent_order_2");
                query.whereEqualTo("state", state);
            } else if (state == 1) {
                LCQuery<LCObject> child1 = new LCQuery<>("next_agent_order_2");
                child1.whereEqualTo("state", 1);
                LCQuery<LCObject> child2 = new LCQuery<>("next_agent_order_2");
                child2.whereEqualTo("state", 2);

                query = LCQuery.or(Arrays.asList(child1, child2));
            } else if (state == 2) {
                query = new LCQuery<>("next_agent_order_2");
                query.whereGreaterThanOrEqualTo("state", 3);
            } else query = new LCQuery<>("next_agent_order_2");
            // Every branch is then narrowed to the current user's rows, newest first, 30 per page.
            query.whereEqualTo("user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(30);
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> list, LCException e) {
                    if (generation != loadGeneration) {
                        return;
                    }
                    if (e == null) {
                        // On success the list is replaced in place and hasMoreData is reset, so
                        // loading can resume under the new filter after an earlier empty page.
                        data.clear();
                        hasMoreData = true;
                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                        data.addAll(list);
                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                    } else {
                        // On failure the previous rows are kept and the error is shown;
                        // refreshComplete and the isLoading reset run in both cases.
                        Tools.getInstance().ShowError(getActivity(), e);
                    }
                    canRefreshLayout.refreshComplete();

                    isLoading = false;
                }
            }));
        } else {
            // With no signed-in user nothing is queried; only the spinner is stopped and the flag
            // cleared.
            canRefreshLayout.refreshComplete();
            isLoading = false;
        }
    }


    protected void upRefreshFunc() {
        // Reads but does not bump the generation, so a refresh started while this query runs makes
        // its result stale.
        final int generation = loadGeneration;
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query;
            if (state == -1) {
                query = new LCQuery<>("next_agent_order_2");
            } else if (state == 0) {
                query = new LCQuery<>("next_agent_order_2");
                query.whereEqualTo("state", state);
            } else if (state == 1) {
                LCQuery<LCObject> child1 = new LCQuery<>("next_agent_order_2");
                child1.whereEqualTo("state", 1);
                LCQuery<LCObject> child2 = new LCQuery<>("next_agent_order_2");
                child2.whereEqualTo("state", 2);

                query = LCQuery.or(Arrays.asList(child1, child2));
            } else if (state == 2) {
                query = new LCQuery<>("next_agent_order_2");
                query.whereGreaterThanOrEqualTo("state", 3);
            } else query = new LCQuery<>("next_agent_order_2");
            query.whereEqualTo("user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(30);
            // Cursor paging: only rows strictly older than the last loaded row are fetched; with
            // an empty list the newest page is fetched instead.
            if (data.size() > 0) {
                query.whereLessThan("createdAt", data.get(data.size() - 1).getCreatedAt());
            }
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> list, LCException e) {
                    // A stale result is dropped but the load-more indicator is still stopped;
                    // isLoading is left to the refresh that replaced this load.
                    if (generation != loadGeneration) {
                        canRefreshLayout.loadMoreComplete();
                        return;
                    }
                    if (e == null) {
                        // An empty page sets hasMoreData false, which stops the scroll listener's
                        // loading until the next successful refresh; onLoadMore does not check it.
                        if (list.size() > 0) {
                            data.addAll(list);
                            postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                        } else {
                            hasMoreData = false;
                        }

                    } else {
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
