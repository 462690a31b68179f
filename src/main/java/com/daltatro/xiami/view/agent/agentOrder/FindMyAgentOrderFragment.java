/*
 * Shows the current user's rows from the agent_order table that match one order id, newest first,
 * at most 30. onCreateView finds the refresh layout and the list. onViewCreated attaches the
 * layout manager and adapter and starts an automatic refresh when no rows are held yet, and
 * onRefresh then runs the query after a short delay. The isLoading flag blocks a second refresh
 * until the query callback finishes, on success or on error. The data list instance is handed to
 * the adapter, so it is cleared and refilled in place and never replaced.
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
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class FindMyAgentOrderFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener {
    /**
     * Set in onRefresh and cleared only in the query callback, so a pull while a query is pending
     * is ignored.
     */
    private boolean isLoading = false;
    private CanRefreshLayout canRefreshLayout;

    private RecyclerView mRecyclerView;
    private MyAgentOrderRecyclerViewAdapter recyclerViewAdapter;
    private List<LCObject> data = new ArrayList<>();

    /**
     * Written by the pager adapter after each instantiation; a null value goes straight into the
     * query's equality filter.
     */
    public String taobao_order_id;
    private Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_agent_order, container, false);
        canRefreshLayout = (CanRefreshLayout) view.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
        // Only pull-down refresh is enabled, since the query loads a single batch with no
        // follow-up requests.
        canRefreshLayout.setLoadMoreEnabled(false);
        canRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);
        return view;
    }

    @Override
    public void onRefresh() {
        if (!isLoading) {
            isLoading = true;
            // The query starts 50 ms after the pull rather than inside the listener call itself.
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        }
    }

    protected void downRefreshFunc() {
        LCObject user = LCUser.getCurrentUser();
        LCQuery<LCObject> query = new LCQuery<>("agent_order");
        query.whereEqualTo("taobao_order_id", taobao_order_id);
        // Assumes a signed-in user; the current user's object id limits the rows to that user's
        // own.
        query.whereEqualTo("user_id", user.getObjectId());
        query.orderByDescending("createdAt");
        // Only the 30 newest matching rows are fetched; older ones are never shown.
        query.limit(30);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> avObjects, LCException e) {
                if (e == null) {
                    // Both notifications are posted to the main looper, so each runs later and
                    // sees the list as it is then, not as it was when posted.
                    data.clear();
                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                    data.addAll(avObjects);
                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on both branches so the spinner stops and isLoading resets even after an
                // error, which leaves the earlier rows in place.
                canRefreshLayout.refreshComplete();
                isLoading = false;
            }
        }));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //瀑布流
        StaggeredGridLayoutManager mLayoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        recyclerViewAdapter = new MyAgentOrderRecyclerViewAdapter(getContext(), this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);

        // When the fragment instance keeps its rows and only its view is rebuilt, no automatic
        // refresh starts and the held rows are shown.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    protected void postAndNotifyAdapter(final Handler mHandler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Notifying while RecyclerView computes its layout throws an
                // IllegalStateException, so the runnable re-posts itself and retries on later
                // passes of the main looper until layout is done.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(mHandler, recyclerView, adapter);
                }
            }
        });
    }
}
