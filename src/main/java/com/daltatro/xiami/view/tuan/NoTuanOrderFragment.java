/*
 * Lists the current user's pending orders: the first 20 state-0 "taobao" orders from the last 360
 * hours, newest first. A pull on the refresh layout, or the first time the page becomes visible,
 * calls onRefresh. onRefresh waits 50 ms and then calls loadOrders, whose callback refills the
 * orders list that the adapter also holds. The loading flag stops a new query while one is still
 * pending and is cleared on every path out of loadOrders. A scroll listener shows a back-to-top
 * button when the user scrolls up and hides it when scrolling down or near the top.
 */
package com.daltatro.xiami.view.tuan;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class NoTuanOrderFragment extends ViewPagerFragment implements CanRefreshLayout.OnRefreshListener {


    private NoTuanRecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private CanRefreshLayout refreshLayout;
    private ImageView backToTopButton;

    private boolean loading = false;
    private boolean firstLoad = true;

    /**
     * The same list object is handed to the adapter, so the adapter shows whatever this list holds
     * after a notify; it must be changed in place, never reassigned.
     */
    public List<AVObject> orders = new ArrayList<>();

    private boolean backToTopVisible = false;
    private boolean hasLoadedOnVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(rootView==null) {
            // The view is built only once and returned again on later calls, so the adapter,
            // listeners and loaded rows survive view recreation.
            rootView = inflater.inflate(R.layout.fragment_jiukuai_detail, container, false);

            backToTopButton = (ImageView) rootView.findViewById(R.id.fab);
            backToTopButton.setVisibility(View.GONE);
            backToTopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    backToTopButton.setVisibility(View.GONE);
                    recyclerView.scrollToPosition(0);
                }
            });

            refreshLayout = (CanRefreshLayout) rootView.findViewById(R.id.refresh);
            refreshLayout.setStyle(1, 1);
            refreshLayout.setOnRefreshListener(this);
            // Only pull-to-refresh is enabled; no paging exists, so the list never holds more than
            // the query limit.
            refreshLayout.setLoadMoreEnabled(false);

            recyclerView = (RecyclerView) rootView.findViewById(R.id.can_content_view);

            recyclerView.setHasFixedSize(true);

            // Set the adapter
            StaggeredGridLayoutManager layoutManager = null;
            layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new NoTuanRecyclerViewAdapter(getActivity(), this, orders);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(createScrollListener(layoutManager));
        }

        return rootView;
    }

    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible) {
            //可见并且没有刷新过
            if (!hasLoadedOnVisible) {
                hasLoadedOnVisible = true;
                // hasLoadedOnVisible makes this automatic refresh happen only on the first time
                // the page becomes visible; later loads come only from a pull.
                refreshLayout.autoRefresh();
            }
        }
    }

    RecyclerView.OnScrollListener createScrollListener(StaggeredGridLayoutManager layoutManager) {
        final StaggeredGridLayoutManager layoutManager2 = layoutManager;

        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With a single span, findLastVisibleItemPositions fills one slot, the last
                // visible position.
                int[] info = new int[1];
                info = layoutManager2.findLastVisibleItemPositions(info);
                int lastVisibleItem = info[0];

                if(dy > 0 && backToTopVisible) {
                    backToTopVisible = false;
                    backToTopButton.setVisibility(View.GONE);
                }else if(dy < 0 && !backToTopVisible) {
                    backToTopVisible = true;
                    backToTopButton.setVisibility(View.VISIBLE);
                }

                // Positions 0 to 8 count as near the top, where the button is hidden even while
                // scrolling up.
                if(lastVisibleItem <=8){
                    if(backToTopVisible) {
                        backToTopVisible = false;
                        backToTopButton.setVisibility(View.GONE);
                    }
                }
            }

        };
    }

    @Override
    public void onRefresh() {
        // Drops a refresh that arrives while a query is still pending, so two callbacks cannot
        // refill the list at once.
        if (loading) {
            return;
        }
        loading = true;

        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadOrders();
            }
        }, 50);
    }

    protected void loadOrders() {
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser != null) {

            AVQuery<AVObject> query = new AVQuery<>("order");
            query.whereEqualTo("user_id", currentUser.getObjectId());
            query.whereEqualTo("state", 0);
            query.whereEqualTo("mall", "taobao");

            Date nowDate = new Date();
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(nowDate.getTime());
            // Moving back 360 hours gives a cutoff 15 days before now, despite the variable's
            // name.
            cal.add(GregorianCalendar.HOUR, -360);//前15天
            Date threeDaysBefore = cal.getTime();
            query.whereGreaterThanOrEqualTo("createdAt", threeDaysBefore);

            query.orderByDescending("createdAt");
            query.limit(20);
            query.findInBackground(new FindCallback<AVObject>() {
                public void done(List<AVObject> itemList, AVException e) {

                    // A failed result leaves the current list unchanged. An empty one empties it.
                    if (e == null) {
                        // The list is cleared and refilled in place so the adapter, which holds
                        // the same reference, sees the new rows.
                        orders.clear();
                        adapter.notifyDataSetChanged();

                        orders.addAll(itemList);
                        adapter.notifyDataSetChanged();

                    }
                    refreshLayout.refreshComplete();
                    loading = false;
                }
            });
        } else {
            // With no signed-in user the refresh still completes and the flag is reset, so a later
            // pull can run; the list is left as it was.
            refreshLayout.refreshComplete();
            loading = false;
        }
    }
}
