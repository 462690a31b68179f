/*
 * Shows the current user's invited friends, meaning the users whose parent_user_id equals the
 * current user's object id, newest first, in a pull-to-refresh list with paged loading. A
 * pull-down calls onRefresh, and a pull-up or a scroll near the end calls onLoadMore. Each one
 * sets isLoading and, after 50 ms, runs loadFriends or loadMoreFriends. Every query callback
 * updates friends, notifies the adapter through notifyWhenNotComputing and clears isLoading, so
 * loads never overlap. loadMoreFriends pages by the createdAt of the last loaded friend, and
 * hasMore stops paging once a page comes back empty. The scroll listener also shows or hides a
 * button that jumps back to the top.
 */
package com.daltatro.xiami.view.agent.agentUser;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.me.Invite2Activity;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyFriendsActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {
    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MyAgentUserRecyclerViewAdapter adapter;
    private FloatingActionButton fab;
    /**
     * Set before a query is scheduled and cleared in every callback branch and in the no-user
     * branch, so a second load cannot start while one is pending.
     */
    private boolean isLoading = false;
    /**
     * Cleared when a page query returns no rows and set again by a non-empty refresh. It gates
     * scroll-triggered loading.
     */
    private boolean hasMore = true;
    /**
     * The adapter holds this same list. It is changed only in query callbacks, and each change is
     * followed by a notify.
     */
    private List<LCUser> friends = new ArrayList<>();
    /**
     * Tracks the button's intended visibility, so show and hide are called only when it changes.
     */
    private boolean fabShown = false;
    /**
     * Main-looper handler that notifyWhenNotComputing posts its adapter notifications to.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Colors the status bar white, then sets the gradient drawable as the background of the
        // view BarUtils returns.
        BarUtils.setStatusBarColor(this, MyFriendsActivity.this.getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));
        refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setOnLoadMoreListener(this);
        refreshLayout.setOnRefreshListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        ((TextView)findViewById(R.id.invite)).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The invite screen opens from the onlogin callback handed to
                // LoginUtils.setIlogin, not directly from the click.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(MyFriendsActivity.this, Invite2Activity.class);
                        startActivity(intent);
                        MyFriendsActivity.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, MyFriendsActivity.this);
            }
        });
        ((ImageButton)findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyFriendsActivity.this.finish();
                MyFriendsActivity.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        fab = (FloatingActionButton)findViewById(R.id.fab);
        // Starts hidden, which matches fabShown starting false.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fab.hide();
                // scrollToPosition jumps to the first row without animation.
                recyclerView.scrollToPosition(0);
            }
        });
        // 设置邀请好友信息
        TextView invite_num = (TextView)findViewById(R.id.invite_num);
        // The total friend count comes from the cached current user, or 0 when no user is logged
        // in. The list queries never update it.
        LCObject me = LCUser.getCurrentUser();
        int inviteNum = 0;
        if (me != null) {
            inviteNum = me.getInt("invite_num");
        }
        invite_num.setText(String.format(Locale.CHINESE, "总好友数：%d", inviteNum));
        // A single-column staggered grid, so findLastVisibleItemPositions in the scroll listener
        // needs only a one-element array.
        MyStaggeredGridLayoutManager myStaggeredGridLayoutManager = new MyStaggeredGridLayoutManager(1,StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(myStaggeredGridLayoutManager);
        // Passes friends itself rather than a copy, so the adapter shows whatever the callbacks
        // put into this list.
        adapter = new MyAgentUserRecyclerViewAdapter(MyFriendsActivity.this, null, friends);
        recyclerView.setAdapter(adapter);
        RecyclerView.OnScrollListener scrollListener = createScrollListener(myStaggeredGridLayoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        // Starts the first load only when the list is still empty.
        if (friends.size() < 1){
            refreshLayout.autoRefresh();
        }
    }
    @Override
    public void onLoadMore() {
        // Ignores a load-more while any load is still running.
        if (isLoading) {
            // A rejected request still ends the pull-up state.
            refreshLayout.loadMoreComplete();
            return;
        }
        // Set before the 50 ms delay, so a second trigger inside that window is already rejected.
        this.isLoading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadMoreFriends();
            }
        }, 50);
    }
    @Override
    public void onRefresh() {
        if (isLoading) {
            // A rejected refresh still ends the pull-down state.
            refreshLayout.refreshComplete();
            return;
        }
        this.isLoading = true;
        refreshLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFriends();
            }
        }, 50);
    }
    /**
     * Fetches the newest 30 friends. A non-empty result replaces friends entirely and turns paging
     * back on. An empty result leaves the current list and hasMore untouched.
     */
    protected void loadFriends() {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCUser> query= new LCQuery<LCUser>("_User");
            query.whereEqualTo("parent_user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(30);
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCUser>() {
                @Override
                public void done(List<LCUser> list, LCException e) {
                    if (null == e) {
                        if (list.size() > 0){
                            // Both the clear and the add are followed by a notification posted to
                            // the main looper, not run inside this callback.
                            friends.clear();
                            notifyWhenNotComputing(handler, recyclerView, adapter);
                            friends.addAll(list);
                            hasMore = true;
                            notifyWhenNotComputing(handler, recyclerView, adapter);
                        }
                    } else {
                        Tools.getInstance().ShowError(MyFriendsActivity.this, e);
                    }
                    // Runs after success and after error, so the refresh indicator closes and
                    // isLoading is cleared in either case.
                    refreshLayout.refreshComplete();
                    isLoading = false;
                }
            }));
        } else {
            // With no logged-in user, the refresh ends without a query and friends stays
            // unchanged.
            refreshLayout.refreshComplete();
            isLoading = false;
        }
    }
    RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager staggeredGridLayoutManager) {
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                // One slot, because the layout has a single span.
                int positions[] = new int[1];
                boolean nearEnd = false;
                int lastVisibleItem = staggeredGridLayoutManager.findLastVisibleItemPositions(positions)[0];
                // A downward scroll hides the button and an upward scroll shows it, each only when
                // its state changes.
                if (dy > 0 && fabShown) {
                    fabShown = false;
                    fab.hide();
                } else if (dy < 0 && !fabShown){
                    fabShown = true;
                    fab.show();
                }
                // Near the top, with the last visible index at 8 or less, the button is hidden
                // even while scrolling up.
                if ((lastVisibleItem <= 8) && fabShown) {
                    fabShown = false;
                    fab.hide();
                }
                // Near the end means within 7 rows of the count. For example, with 30 items, a
                // lastVisibleItem of 23 or more qualifies.
                if (lastVisibleItem >= adapter.getItemCount() - 7) {
                    nearEnd = true;
                }
                //如果当前不是正在加载，且已接近列表末尾，且还有更多数据，就载入更多
                if (!isLoading && nearEnd && hasMore && friends.size() > 0){
                    onLoadMore();
                }
            }
        };
        return scrollListener;
    }

    /**
     * Posts notifyDataSetChanged to the handler's looper. If RecyclerView is computing a layout
     * when the post runs, it reposts itself until it is not, because RecyclerView rejects
     * notifications during layout computation.
     */
    protected void notifyWhenNotComputing(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter){
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(!recyclerView.isComputingLayout()){
                    adapter.notifyDataSetChanged();
                }
                else{
                    notifyWhenNotComputing(handler, recyclerView, adapter);
                }
            }
        });
    }
    /**
     * Fetches up to 30 friends older than the last one loaded. An empty page sets hasMore to
     * false, so the scroll listener stops asking, while an error leaves hasMore as it was.
     */
    protected void loadMoreFriends() {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCUser> query = new LCQuery<LCUser>("_User");
            query.whereEqualTo("parent_user_id", user.getObjectId());
            query.orderByDescending("createdAt");
            query.limit(30);
            // With an empty list no lower bound is set, so this fetches the first page.
            if (this.friends.size() > 0) {
                // Results are newest first, so the last element is the oldest loaded friend and
                // its createdAt is the bound.
                query.whereLessThan("createdAt", this.friends.get(this.friends.size() -1).getCreatedAt());
            }
            query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCUser>() {
                @Override
                public void done(List<LCUser> list, LCException e) {
                    if (null == e) {
                        if (list.size() > 0){
                            // Appended without clearing, since the createdAt bound makes these
                            // older than every existing row.
                            friends.addAll(list);
                            notifyWhenNotComputing(handler, recyclerView, adapter);
                        } else {
                            hasMore = false;
                        }
                    } else {
                        Tools.getInstance().ShowError(MyFriendsActivity.this, e);
                    }
                    // Closes the load-more state and clears isLoading whatever the outcome.
                    refreshLayout.loadMoreComplete();
                    isLoading = false;
                }
            }));
        } else {
            refreshLayout.loadMoreComplete();
            isLoading = false;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_myfriends;
    }
}
