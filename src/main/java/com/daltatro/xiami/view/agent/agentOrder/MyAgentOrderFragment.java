/*
 * Shows the current user's agent_order rows in a one-column list, filtered by one of four tab
 * labels, with pull-to-refresh and paging. A refresh goes onRefresh → downRefreshFunc and replaces
 * data with the newest 20 matching rows. A load-more comes from the layout or the scroll listener
 * and goes onLoadMore → upRefreshFunc, appending the next 20 rows older than the last one shown.
 * Both paths share isLoading, loadGeneration and hasMoreData to keep one fetch in flight and to
 * drop stale results, and every change to data is followed by postAndNotifyAdapter. While visible,
 * the fragment is registered on EventBus, and a type 5 message reloads the first page behind a
 * progress HUD.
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
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyAgentOrderFragment extends MyBaseFragment implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener{
    /**
     * Keeps a load-more from starting while a fetch runs. Every callback path, including the
     * no-user branch, must set it back to false, or paging stops for good.
     */
    private boolean isLoading=false;
    /**
     * Bumped by each refresh so that results of an older query are dropped.
     */
    private int loadGeneration=0;
    /**
     * Cleared when a load-more page comes back empty. A tab switch or a reload of the first page
     * sets it back to true.
     */
    private boolean hasMoreData = true;
    /**
     * Rows shown by the list, newest createdAt first. A refresh replaces them and a load-more
     * appends, and the last element's createdAt is the cursor for the next page.
     */
    private List<LCObject> data = new ArrayList<>();
    private FloatingActionButton upfab;
    /**
     * Mirrors whether upfab is shown, so show and hide are only called when the state actually
     * changes.
     */
    private boolean isUpVisible=false;
    private MyAgentOrderRecyclerViewAdapter recyclerViewAdapter;
    private CanRefreshLayout canRefreshLayout;
    /**
     * Bound to the main looper, so postAndNotifyAdapter runs its adapter notifications on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Selected tab: -1 shows every state, 0 shows state 0, 1 shows state 1 or 2, and 2 shows state
     * 3 and above. Any other value queries with no state filter. In the shown code, only the tab
     * click listeners change it.
     */
    private int state=-1;
    /**
     * Tab labels; the selected one is drawn red and the rest black.
     */
    private TextView all;
    private TextView pay;
    private TextView suc;
    private TextView fail;

    private RecyclerView mRecyclerView;
    public MyAgentOrderFragment() {
    }


    /**
     * Loads the first page for the current tab and replaces data with it. It captures
     * loadGeneration first, so a refresh started later makes this callback return without touching
     * data.
     */
    protected void downRefreshFunc(){
        LCObject currLoginUser = LCUser.getCurrentUser();
        if(currLoginUser!=null) {
            final int generation = loadGeneration;
            LCQuery<LCObject> query = null;
            // The same state-to-filter chain appears in upRefreshFunc and obtionMsg, so changing a
            // tab's filter means editing all three.
            if(state==-1){
                query = new LCQuery<>("agent_order");
            }else if(state==0){
                query = new LCQuery<>("agent_order");
                query.whereEqualTo("state",state);
            }else if(state==1){
                LCQuery<LCObject> query1 = new LCQuery<>("agent_order");
                query1.whereEqualTo("state",1);
                LCQuery<LCObject> query2 = new LCQuery<>("agent_order");
                query2.whereEqualTo("state",2);
                List<LCQuery<LCObject>> queryList = new ArrayList<>();
                queryList.add(query1);
                queryList.add(query2);
                // The is_del, user_id, order and limit constraints added below go onto this
                // combined query, so they apply to both state branches.
                query = LCQuery.or(queryList);
            }else if(state==2){
                query = new LCQuery<>("agent_order");
                query.whereGreaterThanOrEqualTo("state",3);
            }else{
                query = new LCQuery<>("agent_order");
            }
            query.whereEqualTo("is_del",0);
            query.whereEqualTo("user_id", currLoginUser.getObjectId());
            query.orderByDescending("createdAt");
            // Page size is 20 here and in upRefreshFunc and obtionMsg.
            query.limit(20);
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> list, LCException e) {
                    // A stale result leaves refreshComplete and isLoading alone; the newer refresh
                    // that bumped the generation releases both when it finishes.
                    if (generation != loadGeneration) {
                        return;
                    }
                    if (e == null) {
                        data.clear();
                        postAndNotifyAdapter(handler, mRecyclerView,recyclerViewAdapter);
                        data.addAll(list);
                        postAndNotifyAdapter(handler, mRecyclerView,recyclerViewAdapter);
                        // Reset after a successful reload so a tab whose paging had ended can page
                        // again.
                        hasMoreData = true;
                    } else {
                        // On error, the rows already shown are kept; the spinner and isLoading are
                        // still released below.
                        Tools.getInstance().ShowError(getActivity(),e);
                    }
                    canRefreshLayout.refreshComplete();
                    isLoading = false;
                }
            }));
        }else{
            // With no logged-in user, nothing is fetched, but the spinner and isLoading must still
            // be released.
            canRefreshLayout.refreshComplete();
            isLoading = false;
        }
    }
    /**
     * Fetches the next page for the current tab using createdAt as the cursor. For example, if the
     * last shown row has createdAt T, it asks for up to 20 rows with createdAt before T, newest
     * first, and appends them.
     */
    protected void upRefreshFunc(){
        LCObject currLoginUser = LCUser.getCurrentUser();
        if(currLoginUser!=null) {
            final int generation = loadGeneration;
            LCQuery<LCObject> query = null;
            if(state==-1){
                query = new LCQuery<>("agent_order");
            }else if(state==0){
                query = new LCQuery<>("agent_order");
                query.whereEqualTo("state",state);
            }else if(state==1){
                LCQuery<LCObject> query1 = new LCQuery<>("agent_order");
                query1.whereEqualTo("state",1);
                LCQuery<LCObject> query2 = new LCQuery<>("agent_order");
                query2.whereEqualTo("state",2);
                List<LCQuery<LCObject>> queryList = new ArrayList<>();
                queryList.add(query1);
                queryList.add(query2);
                query = LCQuery.or(queryList);
            }else if(state==2){
                query = new LCQuery<>("agent_order");
                query.whereGreaterThanOrEqualTo("state",3);
            }else{
                query = new LCQuery<>("agent_order");
            }
            query.whereEqualTo("user_id", currLoginUser.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(20);
            query.whereEqualTo("is_del",0);
            // With an empty list there is no cursor, so this fetches the newest rows, just as a
            // refresh would.
            if (data.size() > 0) {
                query.whereLessThan("createdAt", data.get(data.size() - 1).getCreatedAt());
            }
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                @Override
                public void done(List<LCObject> list, LCException e) {
                    // A refresh started after this page was requested owns isLoading, so only the
                    // load-more spinner is ended here.
                    if (generation != loadGeneration) {
                        canRefreshLayout.loadMoreComplete();
                        return;
                    }
                    if (e == null) {
                        if (list.size() > 0) {
                            data.addAll(list);
                            postAndNotifyAdapter(handler, mRecyclerView,recyclerViewAdapter);
                        } else {
                            // Paging stops only on an empty page. A final page of fewer than 20
                            // rows leaves hasMoreData true, so one more request is made before the
                            // end is known.
                            hasMoreData = false;
                        }
                    } else {
                        Tools.getInstance().ShowError(getActivity(),e);
                    }
                    canRefreshLayout.loadMoreComplete();
                    isLoading = false;
                }
            }));
        }else{
            canRefreshLayout.loadMoreComplete();
            isLoading = false;
        }
    }
    /**
     * Builds the list's scroll listener, which toggles upfab by scroll direction and starts a
     * load-more near the end of the list.
     */
    RecyclerView.OnScrollListener getOnBottomListener(final StaggeredGridLayoutManager layoutManager) {
        return new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The layout manager is built with one span in onViewCreated, so the array needs
                // one slot, one per span.
                int positions[] = new int[1];
                int lastitem = layoutManager.findLastVisibleItemPositions(positions)[0];
                // Prefetches before the real end: with 20 items, isBottom turns true once position
                // 13 or later is visible.
                boolean isBottom = lastitem >= recyclerViewAdapter.getItemCount() - 7;
                if (dy > 0) {// 向下滚动
                    if(isUpVisible) {
                        isUpVisible = false;
                        upfab.hide();
                    }
                } else if (dy < 0) {// 向上滚动
                    if(!isUpVisible) {
                        isUpVisible = true;
                        upfab.show();
                    }
                }
                // Near the top, with last visible position 8 or less, the button stays hidden even
                // while scrolling up.
                if(lastitem<=8&&isUpVisible){
                    isUpVisible = false;
                    upfab.hide();
                }
                if (!isLoading && isBottom && hasMoreData && data.size() > 0) {
                    // onLoadMore sets isLoading itself.
                    onLoadMore();
                }
            }
        };
    };
    /**
     * Runs on the main thread. A type 5 message reloads the first page of the current tab. Unlike
     * downRefreshFunc, it neither checks nor bumps loadGeneration and leaves isLoading and
     * canRefreshLayout untouched. HideHud is called from the callback whether or not the query
     * failed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void obtionMsg(EventBusMessage msg){
        if(msg.getType()==5){
            Tools.getInstance().ShowHud(getContext());
            LCObject currLoginUser = LCUser.getCurrentUser();
            if(currLoginUser!=null) {
                LCQuery<LCObject> query = null;
                if(state==-1){
                    query = new LCQuery<>("agent_order");
                }else if(state==0){
                    query = new LCQuery<>("agent_order");
                    query.whereEqualTo("state",state);
                }else if(state==1){
                    LCQuery<LCObject> query1 = new LCQuery<>("agent_order");
                    query1.whereEqualTo("state",1);
                    LCQuery<LCObject> query2 = new LCQuery<>("agent_order");
                    query2.whereEqualTo("state",2);
                    List<LCQuery<LCObject>> queryList = new ArrayList<>();
                    queryList.add(query1);
                    queryList.add(query2);
                    query = LCQuery.or(queryList);
                }else if(state==2){
                    query = new LCQuery<>("agent_order");
                    query.whereGreaterThanOrEqualTo("state",3);
                }else{
                    query = new LCQuery<>("agent_order");
                }
                query.whereEqualTo("is_del",0);
                query.whereEqualTo("user_id", currLoginUser.getObjectId());
                query.orderByDescending("createdAt");
                query.limit(20);
                query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
                    @Override
                    public void done(List<LCObject> list, LCException e) {
                        if (e == null) {
                            data.clear();
                            postAndNotifyAdapter(handler, mRecyclerView,recyclerViewAdapter);
                            data.addAll(list);
                            postAndNotifyAdapter(handler, mRecyclerView,recyclerViewAdapter);
                            hasMoreData = true;
                        }
                        Tools.getInstance().HideHud();
                    }
                }));
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This fragment is both the refresh and the load-more listener of canRefreshLayout, and
        // the RecyclerView is the layout's content view.
        View view = inflater.inflate(R.layout.fragment_xiami_normal_record, container, false);
        canRefreshLayout = (CanRefreshLayout) view.findViewById(R.id.refresh);
        canRefreshLayout.setStyle(1, 1);// 刷新模式和刷新视图
        canRefreshLayout.setOnLoadMoreListener(this);
        canRefreshLayout.setOnRefreshListener(this);
        mRecyclerView =  view.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);
        upfab =  view.findViewById(R.id.fab);
        // Starts hidden to match isUpVisible being false.
        upfab.hide();
        upfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upfab.hide();
                // The button hides itself and jumps straight to the first row.
                mRecyclerView.scrollToPosition(0);
            }
        });
        all = view.findViewById(R.id.all);
        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the tab that is already selected does nothing. Otherwise it switches
                // state, recolours the four tabs, re-enables paging and calls autoRefresh on the
                // layout, whose refresh listener is this fragment.
                if(state!=-1) {
                    state = -1;
                    all.setTextColor(Color.RED);
                    pay.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    hasMoreData = true;
                    canRefreshLayout.autoRefresh();
                }
            }
        });

        // Same pattern as the all tab, selecting state 0.
        pay = view.findViewById(R.id.pay);
        pay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(state!=0) {
                    state = 0;
                    pay.setTextColor(Color.RED);
                    all.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    hasMoreData = true;
                    canRefreshLayout.autoRefresh();
                }
            }
        });
        // Same pattern, selecting state 1, which covers rows with state 1 or 2.
        suc = view.findViewById(R.id.suc);
        suc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(state!=1) {
                    state = 1;
                    suc.setTextColor(Color.RED);
                    pay.setTextColor(Color.BLACK);
                    all.setTextColor(Color.BLACK);
                    fail.setTextColor(Color.BLACK);
                    hasMoreData = true;
                    canRefreshLayout.autoRefresh();
                }
            }
        });
        // Same pattern, selecting state 2, which covers rows with state 3 and above.
        fail = view.findViewById(R.id.fail);
        fail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(state!=2) {
                    state = 2;
                    fail.setTextColor(Color.RED);
                    pay.setTextColor(Color.BLACK);
                    suc.setTextColor(Color.BLACK);
                    all.setTextColor(Color.BLACK);
                    hasMoreData = true;
                    canRefreshLayout.autoRefresh();
                }
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // A single vertical column; the scroll listener's one-slot position array depends on this
        // span count of 1.
        final MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // The adapter is given this fragment and the data list, and is notified of changes through
        // postAndNotifyAdapter.
        recyclerViewAdapter = new MyAgentOrderRecyclerViewAdapter(getContext(),this, data);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        mRecyclerView.addOnScrollListener(getOnBottomListener(layoutManager));
        // The first load happens only when data is empty, so a view recreated while rows are still
        // held shows them without reloading.
        if(data.size()<1) {
            canRefreshLayout.autoRefresh();
        }
    }
    /**
     * Entry point for a load-more from the layout or the scroll listener.
     */
    @Override
    public void onLoadMore() {
        if(isLoading || !hasMoreData) {
            // A rejected request still ends the layout's load-more spinner so it does not hang.
            canRefreshLayout.loadMoreComplete();
            return;
        }
        isLoading = true;
        // The generation is captured before the 50 ms delay. If a refresh starts within that
        // delay, the page is never requested and isLoading stays owned by that refresh.
        final int generation = loadGeneration;
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation == loadGeneration) {
                    upRefreshFunc();
                } else {
                    canRefreshLayout.loadMoreComplete();
                }
            }
        }, 50);
    }



    /**
     * Refresh entry point, reached from pull-down, the tabs and the first load in onViewCreated.
     */
    @Override
    public void onRefresh() {
        // A pull-to-refresh during a running load supersedes it, and the older results are dropped.
        loadGeneration++;
        // Set before the 50 ms delay so the scroll listener cannot start a load-more while this
        // refresh is pending.
        isLoading = true;
        canRefreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                downRefreshFunc();
            }
        },50);
    }
    /**
     * Posts notifyDataSetChanged to the handler. RecyclerView rejects that call while it is
     * computing layout, so in that case the method re-posts itself and tries again on a later
     * pass, with no retry limit.
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(handler, recyclerView,adapter);
                }
            }
        });

    }
    /**
     * Registering and unregistering here limits events to the time the fragment is visible. The
     * two calls must alternate, since EventBus rejects registering a subscriber that is already
     * registered.
     */
    @Override
    public void fragmentVisible(){
        super.fragmentVisible();
        EventBus.getDefault().register(this);
    }
    @Override
    public void fragmentInvisible(){
        super.fragmentInvisible();
        EventBus.getDefault().unregister(this);
    }
}
