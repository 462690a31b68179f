/*
 * Shows every row of the current user in the next_agent_order_2 table that matches one order id,
 * newest first. A refresh collects rows page by page into a fresh list, and each request skips the
 * rows gathered so far. Only when an empty page arrives does it replace the displayed data, in one
 * step. isLoading blocks further refreshes until that final callback. The view is set up in
 * onCreateView and then onViewCreated, which starts an automatic refresh when no rows are held.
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

public class FindNext2AgentOrderFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener {
    /**
     * Stays true across all page requests of one refresh, so a pull during the loop does not start
     * a second loop.
     */
    private boolean isLoading = false;
    private CanRefreshLayout canRefreshLayout;

    private RecyclerView mRecyclerView;
    private MyAgentOrderRecyclerViewAdapter recyclerViewAdapter;
    private List<LCObject> data = new ArrayList<>();

    public String taobao_order_id;

    private Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_agent_order, container, false);
        canRefreshLayout = (CanRefreshLayout) view.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);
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
            // The first page request starts 50 ms after the pull rather than inside the listener
            // call.
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        }
    }

    protected void downRefreshFunc() {
        // A new list for each refresh means the skip count starts at 0 each time and rows from an
        // earlier refresh are never counted.
        downRefreshPage(new ArrayList<LCObject>());
    }

    /**
     * Fetches the rows page by page, skipping those already fetched, until a page comes back empty.
     */
    private void downRefreshPage(final List<LCObject> fetched) {
        LCObject user = LCUser.getCurrentUser();
        LCQuery<LCObject> query = new LCQuery<>("next_agent_order_2");
        query.whereEqualTo("taobao_order_id", taobao_order_id);
        // Assumes a signed-in user; only rows carrying the current user's object id are returned.
        query.whereEqualTo("user_id", user.getObjectId());
        query.orderByDescending("createdAt");
        // Example: if the server answers with 100, 100 and then 40 rows, the requests skip 0, 100,
        // 200 and 240. The fourth returns empty and ends the loop with 240 rows. No limit is set,
        // so each page holds as many rows as the server returns by default.
        query.skip(fetched.size());
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> avObjects, LCException e) {
                // A non-empty page always leads to another request, so the loop ends only on an
                // empty page or an error.
                if (e == null && !avObjects.isEmpty()) {
                    fetched.addAll(avObjects);
                    downRefreshPage(fetched);
                    return;
                }
                // Reached either after the empty page or on an error; on error, the rows gathered
                // so far are dropped and the shown list stays as it was.
                if (e == null) {
                    data.clear();
                    // Both notifications are posted, so each runs later on the main looper and
                    // sees the list as it stands then.
                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                    data.addAll(fetched);
                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Called on both the success and error paths so the spinner stops and isLoading
                // resets.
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

        // An automatic refresh starts only when no rows are held, so a rebuilt view over a
        // fragment that kept its rows shows them without a query.
        if (data.size() < 1) {
            canRefreshLayout.autoRefresh();
        }
    }

    protected void postAndNotifyAdapter(final Handler mHandler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A notify during a layout pass makes RecyclerView throw an IllegalStateException,
                // so the runnable re-posts itself until the layout pass is over.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(mHandler, recyclerView, adapter);
                }
            }
        });
    }
}
