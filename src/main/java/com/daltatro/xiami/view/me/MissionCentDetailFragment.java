/*
 * Shows a single-column list of records from the cloud table "cent_items", filtered by this page's
 * type. The list loads on pull-to-refresh, or on its own the first time the page becomes visible.
 * onRefresh uses isLoading to stop overlapping loads and posts queryItems. The query callback
 * refills the items list and asks the adapter to redraw through notifyWhenReady. That list is the
 * same object handed to MissionCentRecyclerViewAdapter, so changing it changes what the adapter
 * shows. Both type and recycledPool must be set before the view is created, since onCreateView
 * reads them.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;

public class MissionCentDetailFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener {

    private CanRefreshLayout refreshLayout;

    private FloatingActionButton fab;
    private RecyclerView recyclerView;

    private boolean isLoading = false;
    private boolean canRefresh = true;

    private List<AVObject> items = new ArrayList<>();

    private MissionCentRecyclerViewAdapter adapter;
    /**
     * Pool supplied by the pager adapter so that pages can share cell views; when it is left
     * unset, each RecyclerView keeps its own pool.
     */
    RecyclerView.RecycledViewPool recycledPool;

    /**
     * Page index set by the pager adapter; it is the "type" filter in queryItems and is also
     * handed to the list adapter.
     */
    public int type = 0;


    private boolean shown = false;
    private boolean initialLoaded = false;

    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The view is built only once per fragment instance and is reused when the pager asks for
        // it again, so the adapter and its list keep their state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_kuaiqiang_detail, container, false);

            refreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);

            refreshLayout.setStyle(1, 1);

            refreshLayout.setOnRefreshListener(this);
            refreshLayout.setLoadMoreEnabled(false);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);
            recyclerView.setHasFixedSize(true);
            if (recycledPool != null) {
                recyclerView.setRecycledViewPool(recycledPool);
            }

            fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
            fab.hide();

            // A vertical staggered grid with one span lays the cells out as a plain single-column
            // list.
            StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            adapter = new MissionCentRecyclerViewAdapter(getContext(), this, items, type);

            recyclerView.setAdapter(adapter);
        }
        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {

        // initialLoaded makes the automatic refresh run only the first time the page becomes
        // visible, not every time the user swipes back to it.
        if (isVisible && !initialLoaded) {
            initialLoaded = true;

            refreshLayout.autoRefresh();
        }
    }

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);

    }

    @Override
    public void onRefresh() {
        // isLoading is cleared only in the query callback, so any refresh that arrives while a
        // query is running is dropped.
        if (!isLoading)
        {
            isLoading = true;

            refreshLayout.post(new Runnable()
            {
                @Override
                public void run()
                {

                    queryItems();

                }
            });
        }
    }

    protected void queryItems() {
        AVQuery<AVObject> query = new AVQuery<>("cent_items");
        query.whereEqualTo("type", type);
        query.orderByDescending("createdAt");
        // Newest records first, and at most two of them.
        query.limit(2);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> list, AVException e) {
                if (e == null) {

                    // An empty result leaves the earlier items on screen; only a non-empty list
                    // replaces them.
                    if (list.size() > 0) {
                        items.clear();

                        notifyWhenReady(handler, recyclerView, adapter);
                        items.addAll(list);


                        notifyWhenReady(handler, recyclerView, adapter);

                    }
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }

                // Runs on both success and error, so the refresh indicator always stops and a
                // later refresh is allowed.
                refreshLayout.refreshComplete();
                isLoading = false;

            }
        });
    }

    /**
     * RecyclerView throws if notifyDataSetChanged is called while it is computing a layout. The
     * call is therefore posted to the handler and posted again each time a layout is still
     * running, until a pass finds the view idle.
     */
    protected void notifyWhenReady(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {

        handler.post(new Runnable() {
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    notifyWhenReady(handler, recyclerView, adapter);
                }
            }
        });

    }


}
