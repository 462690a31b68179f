/*
 * Lists the current user's rows from the next_agent_order table for one order id, newest first,
 * with no cap on the total. Each refresh requests page after page and gathers the results into its
 * own list, skipping what it has so far. It shows them only after a page comes back empty, so a
 * long loop leaves the previous rows on screen until the very end. onViewCreated attaches the
 * adapter to the shared data list and starts an automatic refresh when that list is empty.
 * isLoading guards the whole loop.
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

public class FindNextAgentOrderFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener {
    /**
     * Set once per refresh and cleared only by the final callback, after an empty page or an
     * error, so pulls during any page request are ignored.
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
            // The first request is scheduled 50 ms after the pull instead of running inside the
            // listener call.
            canRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    downRefreshFunc();
                }
            }, 50);
        }
    }

    protected void downRefreshFunc() {
        // Starting from an empty list makes the first request skip 0 rows, whatever the screen
        // currently shows.
        loadPage(new ArrayList<LCObject>());
    }

    /**
     * Fetches the page after the rows gathered so far, and shows all rows once a page comes back
     * empty.
     */
    private void loadPage(final List<LCObject> rows) {
        LCQuery<LCObject> query = new LCQuery<>("next_agent_order");
        query.whereEqualTo("taobao_order_id", taobao_order_id);
        // Dereferences the current user directly, so a signed-in user is required before any
        // refresh.
        query.whereEqualTo("user_id", LCUser.getCurrentUser().getObjectId());
        query.orderByDescending("createdAt");
        // Example: with pages of 100, 100 and 100 rows, the requests skip 0, 100, 200 and then
        // 300. The fourth comes back empty, and the 300 gathered rows are shown after four round
        // trips.
        query.skip(rows.size());
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> avObjects, LCException e) {
                if (e == null) {
                    // Another request follows each non-empty page; this return keeps the refresh
                    // from completing until the last, empty page.
                    if (!avObjects.isEmpty()) {
                        rows.addAll(avObjects);
                        loadPage(rows);
                        return;
                    }
                    // The shown list is swapped only here, after an empty page, so a partial
                    // result is never displayed.
                    data.clear();
                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                    data.addAll(rows);
                    postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                } else {
                    // An error on any page drops every row gathered in this refresh and keeps the
                    // earlier display.
                    Tools.getInstance().ShowError(getActivity(), e);
                }
                // Runs on both branches so the spinner stops and isLoading resets even after an
                // error.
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

        // No automatic refresh runs when the fragment kept its rows and only its view was rebuilt.
        if(data.size()<1){
            canRefreshLayout.autoRefresh();
        }
    }

    protected void postAndNotifyAdapter(final Handler mHandler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // RecyclerView throws an IllegalStateException if notified during a layout pass,
                // so the notify is re-posted until isComputingLayout returns false.
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(mHandler, recyclerView, adapter);
                }
            }
        });
    }
}
