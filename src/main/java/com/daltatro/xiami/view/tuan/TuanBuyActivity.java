/*
 * Lets the signed-in user take one of their recent pending shop orders for a single item and turn
 * it into a group-buy record, either opening a new group or joining the group passed in by the
 * caller. initData reads the mode, item and target group from the intent, and initView wires the
 * buttons, the order list and the guide pages, then starts the first load. Orders are read from
 * the backend "order" class by loadOrders on pull-to-refresh, by the throttled refreshOrderList on
 * the refresh button, and by the timed checkOrderAfterPay polling that onResume starts after the
 * user returns from the shop app. A chosen order goes through checkDuplicateOrder, which routes to
 * createOpenTuanOrder or createJoinTuanOrder; each calls a cloud function, saves a "tuan_order"
 * object and posts "notify" objects. After a group is opened, createdOrder feeds the share and
 * help popups, which fetch a short link and build a share image.
 */
package com.daltatro.xiami.view.tuan;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnLayoutInflatedListener;
import com.app.hubert.guide.model.GuidePage;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.PackageUtil;
import com.daltatro.xiami.utils.ShareManager;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.RewritePopwindow;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Implements the refresh listener so that pulling the list down, or calling autoRefresh, ends up
 * in onRefresh.
 */
public class TuanBuyActivity extends MyBaseActivity implements CanRefreshLayout.OnRefreshListener {
    private CanRefreshLayout refreshLayout;
    /**
     * isKaiTuan is true to open a new group and false to join the group in canOrder. It is fixed
     * in initData and read by the title, the button labels and visibility, the guide pages, the
     * adapter and checkDuplicateOrder. tuanJoined becomes true only after an open or join save
     * succeeds, and it makes both exit paths set result code 1000.
     */
    private boolean isKaiTuan = false, tuanJoined = false;
    /**
     * Every order query filters on item_id equal to this value, so it must match the item the user
     * buys in the shop app.
     */
    private String itemId = "";
    /**
     * itemData is the source item that supplies prices, title and image for opening a group and
     * for the share images. canOrder is the existing group record and is read only on the join
     * path.
     */
    private AVObject itemData = null, canOrder = null;
    private TuanBuyRecyclerViewAdapter adapter;
    private TextView shareButton;
    private ViewGroup shareFriendLayout;
    /**
     * pendingPayCheck is set just before leaving for the shop app and is consumed once by onResume
     * to ask whether the user paid.
     */
    private boolean waitingForResult = false, pendingPayCheck = false;
    /**
     * Counts empty results during one polling round. openTaobaoOrder resets it, and
     * checkOrderAfterPay stops polling once it exceeds 4.
     */
    private int fetchRetryCount = 0;
    /**
     * Holds the pending 5-second polling timer so onDestroy can cancel it. Each poll replaces it
     * with a new timer.
     */
    private CountDownTimer fetchTimer = null;
    /**
     * Time in milliseconds of the last refresh-button press. It is 0 until the first press, and
     * refreshOrderList updates it on every press, accepted or rejected.
     */
    private long lastRefreshTime = 0;
    private MaterialDialog dialog = null;
    /**
     * The tuan_order built by createOpenTuanOrder. It is assigned before the save finishes and
     * reset to null if the save fails. The share and help actions check it for null before using
     * it.
     */
    private AVObject createdOrder = null;
    /**
     * Keeps pull-to-refresh from queuing a second load while one is running. Every branch of
     * loadOrders clears it.
     */
    private boolean isLoading = false;
    private boolean firstLoad = true;

    @Override
    protected int getLayoutId() {
        // The layout must contain every view that initView looks up by id, such as refresh_btn,
        // tuanBtn, shareBtn, shareFriendBtn, refresh and can_content_view.
        return R.layout.activity_tuan_buy;
    }

    @Override
    protected void initData() {
        super.initData();
        // With no isKaiTuan extra the screen defaults to join mode.
        isKaiTuan = getIntent().getBooleanExtra("isKaiTuan", false);
        itemId = getIntent().getStringExtra("item_id");
        // getParcelableExtra returns null when the extra is absent. itemData is dereferenced in
        // both the open and join paths and in the share code, so callers must always pass it.
        itemData = getIntent().getParcelableExtra("data");
        // canOrder is dereferenced only in createJoinTuanOrder, so only join-mode callers need to
        // supply it.
        canOrder = getIntent().getParcelableExtra("can_order");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // 标题
        TextView txtTitle = (TextView) findViewById(R.id.app_name);
        // The title tells the user whether the order they pick will open a group or join one.
        if (isKaiTuan) {
            txtTitle.setText("选择开团的订单");
        } else {
            txtTitle.setText("选择参团的订单");
        }
        // 刷新
        TextView refreshBtn = (TextView) findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The refresh button uses the throttled refreshOrderList with a progress HUD, not
                // the pull-to-refresh path through onRefresh.
                refreshOrderList();
            }
        });
        // 返回
        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // This button and the hardware back key in onKeyDown share the same logic: result
                // code 1000 only after a successful open or join, then finish with the slide-out
                // animation.
                if (tuanJoined == true) {
                    setResult(1000);
                }
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        // 去下单
        final TextView tuanBtn = (TextView) findViewById(R.id.tuanBtn);
        tuanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The reminder dialog has only a positive button, and only that button continues
                // to openTaobaoOrder. Dismissing the dialog any other way leaves the screen
                // unchanged.
                new MaterialDialog.Builder(TuanBuyActivity.this)
                        .titleColorRes(R.color.colorPrimary)
                        .contentColorRes(R.color.colorPrimary)
                        .positiveColorRes(R.color.colorPrimary)
                        .negativeColorRes(R.color.colorPrimary)
                        .widgetColorRes(R.color.colorPrimary)
                        .linkColorRes(R.color.colorPrimary)
                        .title("拼团须知")
                        .content("去淘宝按原价下单后，记得回来开团，否则没奖励！！！")
                        .positiveText("好的")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                openTaobaoOrder();
                            }
                        })
                        .show();
            }
        });
        // In join mode the same button keeps its click behaviour and only its label changes.
        if (isKaiTuan == false) {
            tuanBtn.setText("去付款，回来选择参团的订单");
        }
        // 分享给好友
        shareButton = (TextView) findViewById(R.id.shareBtn);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs the saved group's objectId for the link, so it is refused until
                // createOpenTuanOrder has set createdOrder.
                if (createdOrder == null) {
                    Tools.getInstance().ShowToast(TuanBuyActivity.this, "您还没开团");
                } else {
                    showSharePopup(createdOrder);
                }
            }
        });
        // The share and help controls are hidden in join mode. In open mode createOpenTuanOrder
        // makes them visible again after a successful save.
        if (isKaiTuan == false) {
            shareButton.setVisibility(View.GONE);
        }
        // 邀请好友
        shareFriendLayout = (ViewGroup) findViewById(R.id.shareFriendBtn);
        shareFriendLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MaterialDialog.Builder(TuanBuyActivity.this)
                        .titleColorRes(R.color.colorPrimary)
                        .contentColorRes(R.color.colorPrimary)
                        .positiveColorRes(R.color.colorPrimary)
                        .negativeColorRes(R.color.colorPrimary)
                        .widgetColorRes(R.color.colorPrimary)
                        .linkColorRes(R.color.colorPrimary)
                        .title("1秒成团")
                        .content("1位好友助力后(不需要购买)，你开的团将马上拼团成功，不需要再等待参团!\n\n注意：1位好友30天内只能帮你助力一次哦~")
                        .positiveText("马上发起助力")
                        .negativeText("不了")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // createdOrder is checked again here because the dialog can be
                                // shown before any group is opened.
                                if (createdOrder == null) {
                                    Tools.getInstance().ShowToast(TuanBuyActivity.this, "您还没开团");
                                } else {
                                    showHelpPopup();
                                }
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        })
                        .show();
            }
        });
        if (isKaiTuan == false) {
            shareFriendLayout.setVisibility(View.GONE);
        }

        refreshLayout = (CanRefreshLayout) findViewById(com.daltatro.xiami.R.id.refresh);
        // Sets the header and footer style of the refresh layout. The two arguments are passed to
        // CanRefreshLayout unchanged.
        refreshLayout.setStyle(1, 1);
        // 下拉刷新的监听
        refreshLayout.setOnRefreshListener(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        // A staggered grid with one column makes the list a plain vertical list.
        RecyclerView.LayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter receives the same orderList instance that every loader clears and refills in
        // place, so the field must never be reassigned or the list would stop updating. The field
        // initializer has already run by this point, so the list is non-null and empty.
        adapter = new TuanBuyRecyclerViewAdapter(TuanBuyActivity.this, orderList, isKaiTuan);
        recyclerView.setAdapter(adapter);
        // On a fresh screen the list is empty, so autoRefresh shows the spinner and triggers
        // onRefresh, which runs loadOrders.
        if (orderList.size() < 1) {
            refreshLayout.autoRefresh();
        }
        // 显示指引页面
        if (isKaiTuan == true) {
            // In open mode five guide pages highlight, in order, the pay button, the list twice,
            // the help button and the share button. Exceptions thrown while building or showing
            // the guide are caught and printed so the screen still works without it.
            try {
                NewbieGuide.with(TuanBuyActivity.this)
                        .setLabel("TuanBuyActivity_view_guide")
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(tuanBtn)
                                .setLayoutRes(R.layout.view_guide_rv1)
                                .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                                    @Override
                                    public void onLayoutInflated(View view, Controller controller) {
                                        TextView tv = (TextView) view.findViewById(R.id.tv);
                                        tv.setText("第一步：点击【去付款】去淘宝按券后价购买");
                                    }
                                }))
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(recyclerView)
                                .setLayoutRes(R.layout.view_guide_rv1)
                                .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                                    @Override
                                    public void onLayoutInflated(View view, Controller controller) {
                                        TextView tv = (TextView) view.findViewById(R.id.tv);
                                        tv.setText("第二步：返回乐购App, 稍等过一会儿，订单会显示在这里");
                                    }
                                }))
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(recyclerView)
                                .setLayoutRes(R.layout.view_guide_rv1)
                                .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                                    @Override
                                    public void onLayoutInflated(View view, Controller controller) {
                                        TextView tv = (TextView) view.findViewById(R.id.tv);
                                        tv.setText("最后一步：点击订单号右边的【开团】按钮，就开团成功啦！");
                                    }
                                }))
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(shareFriendLayout)
                                .setLayoutRes(R.layout.view_guide_rv1)
                                .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                                    @Override
                                    public void onLayoutInflated(View view, Controller controller) {
                                        TextView tv = (TextView) view.findViewById(R.id.tv);
                                        tv.setText("小秘密：好友助力能直接成团哦！");
                                    }
                                }))
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(shareButton)
                                .setLayoutRes(R.layout.view_guide_rv1)
                                .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                                    @Override
                                    public void onLayoutInflated(View view, Controller controller) {
                                        TextView tv = (TextView) view.findViewById(R.id.tv);
                                        tv.setText("分享给您的好友，一起拼团");
                                    }
                                }))
                        .show();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        } else {
            // Join mode has three pages and no page for the share or help controls, because those
            // views are hidden in this mode.
            try {
                NewbieGuide.with(TuanBuyActivity.this)
                        .setLabel("TuanBuyActivity_view_guide")
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(tuanBtn)
                                .setLayoutRes(R.layout.view_guide_rv1)
                                .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                                    @Override
                                    public void onLayoutInflated(View view, Controller controller) {
                                        TextView tv = (TextView) view.findViewById(R.id.tv);
                                        tv.setText("第一步：点击去淘宝按券后价购买");
                                    }
                                }))
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(recyclerView)
                                .setLayoutRes(R.layout.view_guide_rv1)
                                .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                                    @Override
                                    public void onLayoutInflated(View view, Controller controller) {
                                        TextView tv = (TextView) view.findViewById(R.id.tv);
                                        tv.setText("第二步：返回乐购App, 稍等过一会儿，订单会显示在这里");
                                    }
                                }))
                        .addGuidePage(GuidePage.newInstance()
                                .addHighLight(recyclerView)
                                .setLayoutRes(R.layout.view_guide_rv1)
                                .setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
                                    @Override
                                    public void onLayoutInflated(View view, Controller controller) {
                                        TextView tv = (TextView) view.findViewById(R.id.tv);
                                        tv.setText("最后一步：点击订单号右边的【参团】按钮，就参团成功啦！");
                                    }
                                }))
                        .show();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    // 去淘宝下单
    private void openTaobaoOrder() {
        // If the user is not logged in, nothing is marked pending, so onResume will not ask about
        // payment.
        if (Tools.getInstance().isLogin(TuanBuyActivity.this) == false) {
            return;
        }
        // Setting the flag before leaving makes onResume, on return from the shop app, ask whether
        // the user paid. Resetting the counter gives the new polling round its full five queries.
        pendingPayCheck = true;
        fetchRetryCount = 0;
        // The shop page is opened from the item's item_id and its integer quan_price. The last
        // argument is a source tag passed on to BuyUtil.
        BuyUtil.openTaobaoByItem(this, itemData.getString("item_id"), null, itemData.getInt("quan_price"), "tuan_buy");
    }

    // 刷新列表
    @Override
    public void onRefresh() {
        // The isLoading check drops repeated pull gestures while a load is pending. The 50 ms post
        // runs loadOrders from the refresh layout's message queue, not inside the listener call.
        if (isLoading == false) {
            isLoading = true;
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadOrders();
                }
            }, 50);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps a pending onFinish from starting another checkOrderAfterPay
        // poll after the screen is gone.
        if (fetchTimer != null) {
            fetchTimer.cancel();
            fetchTimer = null;
        }
    }

    /**
     * Fetches up to 20 of the current user's orders for itemId that have state 0, newest first,
     * and replaces the list with them. With no signed-in user it only stops the spinner.
     */
    protected void loadOrders() {
        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            // 获取15天内的订单
            AVQuery<AVObject> query = new AVQuery<AVObject>("order");
            query.whereEqualTo("item_id", itemId);
            query.whereEqualTo("user_id", user.getObjectId());
            query.whereEqualTo("state", 0);
            Date dateNow = new Date();
            Calendar calendarNow = new GregorianCalendar();
            calendarNow.setTimeInMillis(dateNow.getTime());
            // Subtracting 30 * 12 = 360 hours from now gives the cutoff. This query uses a strict
            // greater-than, while refreshOrderList includes the boundary.
            calendarNow.add(Calendar.HOUR, -30 * 12);
            query.whereGreaterThan("createdAt", calendarNow.getTime());
            query.orderByDescending("createdAt");
            query.limit(20);

            query.findInBackground(new FindCallback<AVObject>() {

                @Override
                public void done(List<AVObject> orders, AVException e) {
                    if (e == null) {
                        // Clearing and then adding refills the adapter's list in place, and the
                        // adapter is notified after each step. A successful empty result leaves
                        // the list empty with no message, unlike refreshOrderList.
                        orderList.clear();
                        adapter.notifyDataSetChanged();
                        orderList.addAll(orders);
                        adapter.notifyDataSetChanged();
                    } else {
                        Tools.getInstance().ShowError(TuanBuyActivity.this, e);
                    }
                    // The spinner is stopped and isLoading cleared on success and on error alike,
                    // otherwise later pulls would be ignored.
                    refreshLayout.refreshComplete();
                    isLoading = false;
                }
            });
        } else {
            // Without a signed-in user no query is made, but the spinner and the guard flag still
            // have to be reset.
            refreshLayout.refreshComplete();
            isLoading = false;
        }
    }

    /**
     * Runs the same query as loadOrders behind a HUD, with a 5-second throttle measured from the
     * last press. Example: presses at 0, 3000 and 7000 ms; the one at 3000 is rejected and moves
     * the mark to 3000, so the one at 7000 (4000 ms later) is rejected too.
     */
    protected void refreshOrderList() {
        Date dateNow = new Date();
        boolean canRefresh = true;
        if (lastRefreshTime == 0) {
            lastRefreshTime = dateNow.getTime();
        } else {
            // Only a press 5000 ms or more after the previous press, accepted or not, gets
            // through.
            if (dateNow.getTime() - lastRefreshTime < 5000) {
                Tools.getInstance().ShowToast(TuanBuyActivity.this, "请不要频繁刷新");
                canRefresh = false;
            }
            lastRefreshTime = dateNow.getTime();
        }
        if (canRefresh) {
            // The HUD is shown before the user check, so both the no-user branch and the query
            // callback must hide it.
            Tools.getInstance().ShowHud(TuanBuyActivity.this);
            final AVUser user = AVUser.getCurrentUser();
            if (user != null) {
                AVQuery<AVObject> query = new AVQuery<AVObject>("order");
                query.whereEqualTo("item_id", itemId);
                query.whereEqualTo("user_id", user.getObjectId());
                query.whereEqualTo("state", 0);
                Date queryDate = new Date();
                Calendar calendarNow = new GregorianCalendar();
                calendarNow.setTimeInMillis(queryDate.getTime());
                calendarNow.add(Calendar.HOUR, -30 * 12);
                // The lower bound here includes orders created exactly at the 360-hour cutoff.
                query.whereGreaterThanOrEqualTo("createdAt", calendarNow.getTime());
                query.orderByDescending("createdAt");
                query.limit(20);

                query.findInBackground(new FindCallback<AVObject>() {

                    @Override
                    public void done(List<AVObject> orders, AVException e) {
                        Tools.getInstance().HideHud();
                        if (e == null) {
                            orderList.clear();
                            adapter.notifyDataSetChanged();
                            orderList.addAll(orders);
                            adapter.notifyDataSetChanged();
                            // An empty result after a manual refresh tells the user the shop has
                            // not sent the order yet.
                            if (orders.size() < 1) {
                                Tools.getInstance().ShowToast(TuanBuyActivity.this, "淘宝还没发送订单过来，请稍等");
                            }
                        } else {
                            Tools.getInstance().ShowError(TuanBuyActivity.this, e);
                        }
                    }
                });
            } else {
                Tools.getInstance().HideHud();
            }
        }
    }

    /**
     * This list is shared with the adapter and filled only through clear and addAll, so the
     * adapter always sees the latest query result.
     */
    public List<AVObject> orderList = new ArrayList<>();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the screen with the same result-code rule as the back button. The
        // method returns false for every key, including back.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (tuanJoined == true) {
                setResult(1000);
            }
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides any HUD that was left showing when the user left for another app.
        Tools.getInstance().HideHud();
        // refreshLayout is set in initView, so this check keeps the payment prompt from running
        // before the views exist.
        if (refreshLayout != null) {
            // The flag is cleared before the dialog is built, so each trip to the shop app prompts
            // only once.
            if (pendingPayCheck == true) {
                pendingPayCheck = false;
                new MaterialDialog.Builder(TuanBuyActivity.this)
                        .titleColorRes(R.color.colorPrimary)
                        .contentColorRes(R.color.colorPrimary)
                        .positiveColorRes(R.color.colorPrimary)
                        .negativeColorRes(R.color.colorPrimary)
                        .widgetColorRes(R.color.colorPrimary)
                        .linkColorRes(R.color.colorPrimary)
                        .title("提示")
                        .content("是否已经付款")
                        .positiveText("已付款")
                        .negativeText("未付款")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Tools.getInstance().ShowHud(TuanBuyActivity.this, "获取订单中");
                                // With the interval equal to the total of 5000 ms the timer does
                                // no work on tick and fires once, after 5 seconds, to run the
                                // first poll.
                                fetchTimer = new CountDownTimer(5000, 5000) {
                                    @Override
                                    public void onTick(long l) {

                                    }

                                    @Override
                                    public void onFinish() {
                                        checkOrderAfterPay();
                                    }
                                };
                                fetchTimer.start();
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Polls for the freshly paid order every 5 seconds. Each empty result increments
     * fetchRetryCount and schedules the next poll. Trace: polls run with the count at 0, 1, 2, 3
     * and 4; an empty fifth result raises it to 5, and the next call shows the contact message and
     * stops. That makes at most five queries.
     */
    private void checkOrderAfterPay() {
        AVUser user = AVUser.getCurrentUser();
        // The timer can fire after the user has left, so a destroyed screen ends polling at once.
        if (Tools.getInstance().isActivityDestory(TuanBuyActivity.this)) {
            Tools.getInstance().HideHud();
            return;
        }
        if (fetchRetryCount > 4) {
            Tools.getInstance().ShowToast(TuanBuyActivity.this, "未获取到订单，请点击【获取订单】按钮，或联系客服");
            Tools.getInstance().HideHud();
            return;
        }
        // Unlike the list loaders, this query has no creation-date bound. It only needs any
        // pending order for this item and user.
        AVQuery<AVObject> query = new AVQuery<AVObject>("order");
        query.whereEqualTo("item_id", itemId);
        query.whereEqualTo("user_id", user.getObjectId());
        query.whereEqualTo("state", 0);
        query.orderByDescending("createdAt");
        query.limit(20);
        query.findInBackground(new FindCallback<AVObject>() {
            @Override
            public void done(List<AVObject> orders, AVException e) {
                // The query can finish after the screen is destroyed, so the result is dropped in
                // that case.
                if (Tools.getInstance().isActivityDestory(TuanBuyActivity.this)) {
                    return;
                }
                if (e == null && orders != null) {
                    Tools.getInstance().HideHud();
                    if (orders.size() < 1) {
                        fetchRetryCount++;
                        // The HUD shows the number of the next attempt: after the first empty
                        // result the count is 1 and the text shows attempt 2.
                        Tools.getInstance().ShowHud(TuanBuyActivity.this, String.format(Locale.CHINESE, "第%d次获取订单中", fetchRetryCount + 1));
                        fetchTimer = new CountDownTimer(5000, 5000) {
                            @Override
                            public void onTick(long l) {

                            }

                            @Override
                            public void onFinish() {
                                checkOrderAfterPay();
                            }
                        };
                        fetchTimer.start();
                    } else {
                        // When orders arrive, polling ends without scheduling another timer and
                        // the list is replaced with the result.
                        if (orderList == null || adapter == null) {
                            return;
                        }
                        if (Tools.getInstance().isActivityDestory(TuanBuyActivity.this)) {
                            return;
                        }
                        orderList.clear();
                        adapter.notifyDataSetChanged();
                        orderList.addAll(orders);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A query error is reported and no further poll is scheduled.
                    Tools.getInstance().ShowError(TuanBuyActivity.this, e);
                }
            }
        });
    }

    /**
     * 检查订单是否已参与团购，未参与则开团或参团
     *
     * @param order 选中的订单
     */
    public void checkDuplicateOrder(final AVObject order) {
        // Looks for an existing tuan_order with the same shop order id, and also the same
        // sub-order id when that id is longer than 10 characters, to avoid reusing an order.
        // Example: a sub-order id of 8 characters is ignored, so any group record with the same
        // order_id blocks this order.
        final String order_id = order.getString("taobao_order_id");
        final String sub_order_id = order.getString("sub_taobao_order_id");
        Tools.getInstance().ShowHud(TuanBuyActivity.this);
        AVQuery<AVObject> query = new AVQuery<AVObject>("tuan_order");
        query.whereEqualTo("order_id", order_id);
        if (sub_order_id != null && sub_order_id.length() > 10) {
            query.whereEqualTo("sub_order_id", sub_order_id);
        }
        query.orderByDescending("createdAt");
        query.getFirstInBackground(new GetCallback<AVObject>() {

            @Override
            public void done(AVObject item, AVException e) {
                // OBJECT_NOT_FOUND is treated as "no match" rather than as an error, so only other
                // failures are reported.
                if (e != null && e.getCode() != AVException.OBJECT_NOT_FOUND) {
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowError(TuanBuyActivity.this, e);
                } else if (item == null) {
                    // The HUD stays visible on this path. The create methods hide it in their save
                    // callbacks.
                    if (isKaiTuan == true) {
                        createOpenTuanOrder(order);
                    } else {
                        createJoinTuanOrder(order);
                    }
                } else {
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowToast(TuanBuyActivity.this, "该订单号已经参与团购了");
                }
            }
        });
    }

    /**
     * 开团
     *
     * @param order 选中的订单
     */
    public void createOpenTuanOrder(final AVObject order) {
        // 开新团，就删除该优惠券订单记录
        Map<String, String> params = new HashMap<String, String>();
        // Calls the del_order_2 cloud function with the order's objectId and the item's category
        // and title. The group is built only if there is no error and the reply contains "ok"; any
        // other reply is passed to ShowError.
        params.put("order_id", order.getObjectId());
        params.put("taobao_cid", itemData.getString("taobao_cid"));
        params.put("taobao_title", itemData.getString("taobao_title"));
        AVCloud.callFunctionInBackground("del_order_2", params, new FunctionCallback<String>() {
            @Override
            public void done(String result, AVException e) {
                if (e == null && result.contains("ok")) {
                    Date dateNow = new Date();
                    String order_id = order.getString("taobao_order_id");
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dateNow);
                    // The group closes 24 hours after it is opened. That end time is saved as
                    // tuan_end_time and copied by everyone who joins.
                    cal.add(Calendar.HOUR_OF_DAY, 24);

                    AVUser user = AVUser.getCurrentUser();
                    final AVObject tuanOrder = new AVObject("tuan_order");
                    tuanOrder.put("is_check", 1);
                    tuanOrder.put("type", itemData.getClassName());
                    tuanOrder.put("sys", "Android");
                    tuanOrder.put("channel", Tools.getAppMetaData(getApplicationContext(), "leancloud"));
                    tuanOrder.put("version", PackageUtil.getPackageInfo(getApplicationContext()).versionName);
                    // The group id is the current time in milliseconds as text. Joiners later copy
                    // it from canOrder.
                    tuanOrder.put("tuan_id", "" + System.currentTimeMillis());
                    tuanOrder.put("item_id", itemData.getString("item_id"));
                    tuanOrder.put("user_nickname", user.getString("nickname"));
                    tuanOrder.put("user_image", user.getString("image"));
                    tuanOrder.put("title", itemData.getString("title"));
                    String image = itemData.getString("image");
                    // An image value without "http" anywhere in it, such as a protocol-relative
                    // address, gets the "http:" scheme prepended.
                    if (image.contains("http") == false) {
                        image = "http:" + image;
                    }
                    tuanOrder.put("image", image);
                    tuanOrder.put("desc", itemData.getString("desc"));
                    tuanOrder.put("sell_num", itemData.getInt("sell_num"));
                    // For search_item sources the category comes from the cloud reply, from the
                    // text after the first comma. Example: a reply "ok,123" stores cid 123. With
                    // no comma, or nothing after it, no cid is stored. Other sources use
                    // my_parent_cid_2 from the item.
                    if (itemData.getClassName().equals("search_item")) {
                        int commaIndex = result.indexOf(",");
                        if (commaIndex >= 0) {
                            String cid = result.substring(commaIndex + 1);

                            if (cid.length() > 0) {
                                // Integer.parseInt throws NumberFormatException unless the text
                                // after the comma is a plain integer.
                                tuanOrder.put("cid", Integer.parseInt(cid));
                            }
                        }
                    } else {
                        tuanOrder.put("cid", itemData.getInt("my_parent_cid_2"));
                    }
                    String taobaoPics = itemData.getString("taobao_pics");
                    // taobao_pics is copied only when it is longer than 6 characters.
                    if (taobaoPics != null && taobaoPics.length() > 6) {
                        tuanOrder.put("taobao_pics", taobaoPics);
                    }
                    tuanOrder.put("order_id", order_id);
                    tuanOrder.put("sub_order_id", order.getString("sub_taobao_order_id"));
                    tuanOrder.put("user_id", user.getObjectId());
                    tuanOrder.put("user", user);
                    tuanOrder.put("source_id", itemData.getObjectId());
                    tuanOrder.put("source_type", itemData.getClassName());
                    tuanOrder.put("price", itemData.getDouble("price"));
                    Double orderIncome = order.getDouble("income");
                    // Worked example: an order income of 10 gives 10 / 0.95 = 10.526, times 0.9 =
                    // 9.474, times 0.7 = 6.632. With price 50 and quan_price 10, pinPrice = 50 -
                    // 10 - 6.632 = 33.368.
                    Double income = orderIncome / 0.95 * 0.9 * 0.7;
                    Double pinPrice = itemData.getDouble("price") - itemData.getInt("quan_price") - income;
                    // Formatting with one decimal and parsing the text back rounds the value, so
                    // 33.368 becomes 33.4. The Chinese locale uses a dot as the decimal separator,
                    // which keeps Double.valueOf able to parse it.
                    pinPrice = Double.valueOf(String.format(Locale.CHINESE, "%.1f", pinPrice));
                    tuanOrder.put("income", income);
                    tuanOrder.put("score", 0);
                    tuanOrder.put("pin_price", pinPrice);
                    // zheRate is the ratio of group price to original price; in the example 33.4 /
                    // 50 = 0.668.
                    tuanOrder.put("zheRate", pinPrice / itemData.getDouble("price"));
                    tuanOrder.put("tuan_end_time", cal.getTime());
                    Date now = new Date();
                    // The three sort keys are built by Tools.getTimeStr from a number string and
                    // the same timestamp, so all three share one time.
                    tuanOrder.put("sell_num_order_key", Tools.getInstance().getTimeStr("" + itemData.getInt("sell_num"), now));
                    double zheNum = 10.0;
                    zheNum *= pinPrice;
                    // The price key stores 999999 minus ten times the group price, so a cheaper
                    // group gets a larger number. In the example 33.4 gives 334 and 999665.
                    tuanOrder.put("price_order_key", Tools.getInstance().getTimeStr("" + (999999 - (int) zheNum), now));
                    // The ratio is rounded up to four decimals, so a tiny binary excess above a
                    // round value raises the last digit. In the example 0.668 gives 6680 and a key
                    // value of 999999 - 6680 = 993319.
                    BigDecimal zhebi = new BigDecimal(pinPrice / itemData.getDouble("price")).setScale(4, RoundingMode.UP);
                    tuanOrder.put("zk_order_key", Tools.getInstance().getTimeStr("" + ((int) (999999 - zhebi.doubleValue() * 10000.0)), now));
                    // createdOrder is set before the save so the later share and help code can use
                    // this object. The failure branch clears it again.
                    createdOrder = tuanOrder;
                    // Fetch-when-save makes the object carry the server's values after saving. Its
                    // objectId is what the share and help links are built from.
                    tuanOrder.setFetchWhenSave(true);
                    tuanOrder.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            Tools.getInstance().HideHud();
                            if (e == null) {
                                AVUser user = AVUser.getCurrentUser();
                                // On success a system notice is stored for the opener's own user
                                // id, telling them to fill the group within 24 hours.
                                AVObject notify = new AVObject("notify");
                                notify.put("user_image", "http://static.shop.example/xiaoxi.png");
                                notify.put("content", "【" + itemData.getString("title") + "】开团成功，抓紧在24小时内，凑齐拼团人数哦～");
                                notify.put("user_name", "系统消息");
                                notify.put("user_id", user.getObjectId());
                                notify.saveInBackground();
                                // Reloading the list shows the backend's order list as it is after
                                // the cloud call.
                                refreshLayout.autoRefresh();

                                new MaterialDialog.Builder(TuanBuyActivity.this)
                                        .titleColorRes(R.color.colorPrimary)
                                        .contentColorRes(R.color.colorPrimary)
                                        .positiveColorRes(R.color.colorPrimary)
                                        .negativeColorRes(R.color.colorPrimary)
                                        .widgetColorRes(R.color.colorPrimary)
                                        .linkColorRes(R.color.colorPrimary)
                                        .title("1秒成团")
                                        .content("1位好友助力后(不需要购买)，你开的团将马上拼团成功，不需要再等待参团!\n\n注意：1位好友30天内只能帮你助力一次哦~")
                                        .positiveText("马上发起助力")
                                        .negativeText("不了")
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                showHelpPopup();
                                            }
                                        })
                                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            }
                                        })
                                        .show();
                                // These steps run after the dialog is shown: they mark the exit
                                // result and reveal the share and help controls for the new group.
                                tuanJoined = true;
                                shareButton.setVisibility(View.VISIBLE);
                                shareFriendLayout.setVisibility(View.VISIBLE);
                            } else {
                                // A failed save leaves no group to share, so createdOrder goes
                                // back to null and the share actions are refused again.
                                createdOrder = null;
                                Tools.getInstance().ShowError(TuanBuyActivity.this, e);
                            }
                        }
                    });
                } else {
                    Tools.getInstance().ShowError(TuanBuyActivity.this, e);
                }
            }
        });
    }

    /**
     * 跟团
     */
    public void createJoinTuanOrder(final AVObject order) {
        // The join path calls del_order and continues only when the reply is exactly "ok", while
        // the open path accepts any reply containing "ok". The new record copies the group's id,
        // item, display data, zheRate, score, price and end time from canOrder, so it belongs to
        // the same group.
        final String order_id = order.getString("taobao_order_id");
        // 删除该优惠券订单记录
        Map<String, String> params = new HashMap<String, String>();
        params.put("order_id", order.getObjectId());
        AVCloud.callFunctionInBackground("del_order", params, new FunctionCallback<String>() {
            @Override
            public void done(String result, AVException e) {
                if (e == null && result.equals("ok")) {
                    AVUser user = AVUser.getCurrentUser();
                    final AVObject tuanOrder = new AVObject("tuan_order");
                    // type is taken from the shop order's class name here, while the open path
                    // uses the source item's class name.
                    tuanOrder.put("type", order.getClassName());
                    tuanOrder.put("sys", "Android");
                    tuanOrder.put("channel", Tools.getAppMetaData(getApplicationContext(), "leancloud"));
                    tuanOrder.put("version", PackageUtil.getPackageInfo(getApplicationContext()).versionName);
                    tuanOrder.put("is_check", 1);
                    tuanOrder.put("state", 3);
                    tuanOrder.put("tuan_id", canOrder.getString("tuan_id"));
                    tuanOrder.put("item_id", canOrder.getString("item_id"));
                    tuanOrder.put("user_nickname", user.getString("nickname"));
                    tuanOrder.put("user_image", user.getString("image"));
                    tuanOrder.put("title", canOrder.getString("title"));
                    tuanOrder.put("image", canOrder.getString("image"));
                    tuanOrder.put("sell_num", canOrder.getInt("sell_num"));
                    tuanOrder.put("desc", canOrder.getString("desc"));
                    tuanOrder.put("zheRate", canOrder.getDouble("zheRate"));
                    tuanOrder.put("score", canOrder.getInt("score"));
                    Double orderIncome = order.getDouble("income");
                    // income and pin_price use the same formula as the open path, but from this
                    // user's order income and itemData's prices rather than from canOrder.
                    Double income = orderIncome / 0.95 * 0.9 * 0.7;
                    Double pinPrice = itemData.getDouble("price") - itemData.getInt("quan_price") - income;
                    pinPrice = Double.valueOf(String.format(Locale.CHINESE, "%.1f", pinPrice));
                    tuanOrder.put("income", income);
                    tuanOrder.put("order_id", order_id);
                    tuanOrder.put("sub_order_id", order.getString("sub_taobao_order_id"));
                    tuanOrder.put("user_id", user.getObjectId());
                    tuanOrder.put("user", user);
                    tuanOrder.put("source_id", canOrder.getString("source_id"));
                    tuanOrder.put("source_type", canOrder.getString("source_type"));
                    tuanOrder.put("price", canOrder.getDouble("price"));
                    tuanOrder.put("pin_price", pinPrice);
                    tuanOrder.put("tuan_end_time", canOrder.getDate("tuan_end_time"));
                    tuanOrder.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(AVException e) {
                            // The HUD shown in checkDuplicateOrder is hidden as soon as the save
                            // returns, whether it succeeded or failed.
                            Tools.getInstance().HideHud();
                            if (e == null) {
                                // 别人的团购
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("itemId", canOrder.getObjectId());
                                // After the joiner's record is saved, tuan_suc is called with the
                                // group's objectId. Only when that call succeeds is the opener
                                // notified. The toast, the list reload and the joiner's own notice
                                // below run right away without waiting for it.
                                AVCloud.callFunctionInBackground("tuan_suc", params, new FunctionCallback<String>() {

                                    @Override
                                    public void done(String result, AVException e) {
                                        if (e != null) {
                                            Tools.getInstance().ShowError(TuanBuyActivity.this, e);
                                            return;
                                        }
                                        // 通知开团人拼团成功
                                        if (canOrder.getString("user_id").equals("xiami") == false) {
                                            AVObject notify = new AVObject("notify");
                                            notify.put("user_image", "http://static.shop.example/xiaoxi.png");
                                            notify.put("content", "【" + canOrder.getString("title") + "】你开的团已经拼成功，记得早点确认收货哦～,通过 我->我的拼团 可以查看拼团状态");
                                            notify.put("user_name", "系统消息");
                                            notify.put("user_id", canOrder.getString("user_id"));
                                            notify.saveInBackground();
                                        }
                                    }
                                });
                                // tuanJoined is set only here and in the open path, so leaving now
                                // returns result code 1000.
                                Tools.getInstance().ShowToast(TuanBuyActivity.this, "参团成功，确认收货后才有奖励哦～");
                                refreshLayout.autoRefresh();
                                tuanJoined = true;

                                // The joiner's own notice is stored under their user id and points
                                // them to their group list.
                                AVObject notify = new AVObject("notify");
                                notify.put("user_image", "http://static.shop.example/xiaoxi.png");
                                notify.put("content", "【" + canOrder.getString("title") + "】参团成功，记得早点确认收货哦～,通过 我->我的拼团 可以查看拼团状态");
                                notify.put("user_name", "系统消息");
                                notify.put("user_id", user.getObjectId());
                                notify.saveInBackground();
                            } else {
                                Tools.getInstance().ShowError(TuanBuyActivity.this, e);
                            }
                        }
                    });
                } else {
                    Tools.getInstance().ShowError(TuanBuyActivity.this, e);
                }
            }

        });
    }

    /**
     * The share popup is built once and reused. sharePopupOrder is updated on every show, so the
     * reused listener always shares the most recent group.
     */
    private RewritePopwindow sharePopup = null;
    private AVObject sharePopupOrder = null;

    /**
     * Shows the share popup for a saved group, or a toast when none is given. The click listener
     * picks the network from the tapped view, fetches a short link and hands everything to
     * ShareManager.createTuanShareImage.
     */
    private void showSharePopup(final AVObject createdOrder) {
        if (createdOrder != null) {
            sharePopupOrder = createdOrder;
            if (sharePopup == null) {
                sharePopup = new RewritePopwindow(TuanBuyActivity.this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sharePopup.dismiss();
                        sharePopup.backgroundAlpha(TuanBuyActivity.this, 1f);
                        final AVObject shareOrder = sharePopupOrder;
                        // An id that matches neither case keeps the literal "wechat" as the
                        // network name.
                        String shareNetworkName = "wechat";
                        switch (v.getId()) {
                            case R.id.weixinghaoyou:
                                shareNetworkName = Wechat.NAME;
                                break;
                            case R.id.pengyouquan:
                                shareNetworkName = WechatMoments.NAME;
                                break;
                            default:
                                break;
                        }
                        // 获得短网址
                        Tools.getInstance().ShowHud(TuanBuyActivity.this);
                        // The group link is built from the saved group's objectId. That id only
                        // exists after the save, which is why sharing requires createdOrder.
                        final String tuanUrl = "http://tuan.shop.example/tuan_detail?itemId=" + shareOrder.getObjectId();
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("normal_url", tuanUrl);
                        final String fShareNetworkName = shareNetworkName;
                        // A cloud function shortens the link. If the call fails, returns null or
                        // returns the text "error", the full link is used, so sharing still goes
                        // ahead.
                        AVCloud.callFunctionInBackground("get_normal_short_url", params, new FunctionCallback<String>() {
                            @Override
                            public void done(String object, AVException e) {
                                Tools.getInstance().HideHud();
                                String shortUrl = tuanUrl;
                                if (e == null && object != null && object.equals("error") == false) {
                                    shortUrl = object;
                                }
                                AVUser user = AVUser.getCurrentUser();
                                ShareManager shareManager = new ShareManager(TuanBuyActivity.this);
                                // The share image combines the user's nickname, the item image and
                                // title, and the group's pin_price and original price read from
                                // the shared order.
                                shareManager.createTuanShareImage(
                                        shortUrl,
                                        user.getString("nickname"),
                                        "邀你一起拼团，就差你了！",
                                        itemData.getString("image"),
                                        itemData.getString("title"),
                                        shareOrder.getDouble("pin_price"),
                                        shareOrder.getDouble("price"),
                                        fShareNetworkName);
                            }
                        });
                    }
                });
            }
            // The popup is set to its WeChat-only mode and the Moments tip is hidden before it is
            // shown above the share button.
            sharePopup.setOnlyShowWechat();
            sharePopup.hideWechatCircleTip();
            sharePopup.showAtLocation(shareButton, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
        } else {
            Tools.getInstance().ShowToast(TuanBuyActivity.this, "分享前，请先开团");
        }
    }

    // 弹出分享菜单
    private RewritePopwindow helpPopup = null;

    /**
     * Shows the help popup, built once and reused. Its listener maps the tapped view to WeChat,
     * Moments, QQ, Qzone or Weibo, defaulting to WeChat, and passes that network to shareHelpLink.
     */
    private void showHelpPopup() {
        if (helpPopup == null) {
            helpPopup = new RewritePopwindow(TuanBuyActivity.this, new View.OnClickListener() {
                public void onClick(View v) {
                    helpPopup.dismiss();
                    helpPopup.backgroundAlpha(TuanBuyActivity.this, 1f);
                    String shareNetworkName = Wechat.NAME;
                    switch (v.getId()) {
                        case R.id.weixinghaoyou:
                            shareNetworkName = Wechat.NAME;
                            break;
                        case R.id.pengyouquan:
                            shareNetworkName = WechatMoments.NAME;
                            break;
                        case R.id.qqhaoyou:
                            shareNetworkName = QQ.NAME;
                            break;
                        case R.id.qqkongjian:
                            shareNetworkName = QZone.NAME;
                            break;
                        case R.id.weibo:
                            shareNetworkName = SinaWeibo.NAME;
                            break;
                        default:
                            break;
                    }

                    shareHelpLink(shareNetworkName);
                }
            });
        }
        // This popup uses the same WeChat-only setup as the share popup and is anchored to the
        // help button.
        helpPopup.setOnlyShowWechat();
        helpPopup.hideWechatCircleTip();
        helpPopup.showAtLocation(shareFriendLayout, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0); // 设置layout在PopupWindow中显示的位置
    }

    /**
     * Shares the help version of the group link, marked with isHelp=1, using the same short-link
     * fallback as the share popup. createdOrder must be non-null here: the dialog at the help
     * button checks it, and the dialog after a successful open only appears once it is set.
     */
    private void shareHelpLink(String shareNetworkName) {
        Tools.getInstance().ShowHud(TuanBuyActivity.this);
        final String tuanUrl = "http://tuan.shop.example/tuan_detail?itemId=" + createdOrder.getObjectId() + "&isHelp=1";
        Map<String, String> params = new HashMap<String, String>();
        params.put("normal_url", tuanUrl);
        final String fShareNetworkName = shareNetworkName;
        AVCloud.callFunctionInBackground("get_normal_short_url", params, new FunctionCallback<String>() {
            @Override
            public void done(String object, AVException e) {
                Tools.getInstance().HideHud();
                String shortUrl = tuanUrl;
                if (e == null && object != null && object.equals("error") == false) {
                    shortUrl = object;
                }
                // The current user's nickname goes into the image, along with a help message in
                // place of the join message used for plain sharing.
                AVUser user = AVUser.getCurrentUser();
                ShareManager shareManager = new ShareManager(TuanBuyActivity.this);
                shareManager.createTuanShareImage(
                        shortUrl,
                        user.getString("nickname"),
                        "帮我助力一下，就差你了！",
                        itemData.getString("image"),
                        itemData.getString("title"),
                        createdOrder.getDouble("pin_price"),
                        createdOrder.getDouble("price"),
                        fShareNetworkName);
            }
        });
    }
}
