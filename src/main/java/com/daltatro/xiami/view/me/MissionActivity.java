/*
 * Builds a scrollable list of reward tasks for the current user and runs each task's action when
 * its row is tapped. loadMissions counts the user's invites on the LeanCloud backend.
 * buildMissionList then turns that count, the signed-in user's fields, a shared dynamic task JSON
 * array and a per-day MMKV record of hidden tags into MissionData rows, and notifyAdapterWhenIdle
 * pushes the rows to the RecyclerView. Taps call cloud functions, open other screens, or play a
 * reward video whose completion is reported to the server before the list is reloaded. Two fields
 * hold reward state between callbacks: rewardCoins is announced on the next onResume, and
 * rewardPending links the video's reward callback to its close callback.
 */
package com.daltatro.xiami.view.me;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.CountCallback;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitialAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener;
import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.fulishe.PingfenActivity;
import com.daltatro.xiami.view.fulishe.XmCouponActivity;
import com.daltatro.xiami.view.jfb.ScoreRecordActivity;
import com.daltatro.xiami.view.jiukuai.FreePrizeWebView;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.widget.MissionData;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class MissionActivity extends MyBaseActivity {

    private CanRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private MissionRecyclerViewAdapter adapter;
    /**
     * The one list instance handed to the adapter in initViews. buildMissionList clears and
     * refills this same object, so each rebuild only needs the adapter notified, not a new list.
     * Its order is the display order: dynamic tasks first, then the fixed tasks in the order
     * buildMissionList adds them.
     */
    public List<MissionData> missions = new ArrayList<>();
    /**
     * Bound to the main looper, so tasks posted by notifyAdapterWhenIdle run on the UI thread
     * whichever thread made the call.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Coin amount that onResume announces after the user returns from a dynamic task's page. It is
     * set from the tapped task's score when the server allows a reward, and reset to 0 once shown,
     * so each grant is announced only once. Zero means there is nothing to show.
     */
    private int rewardCoins = 0;
    /**
     * True only between the ad SDK's onReward callback and the close callback of the same
     * playback. playRewardVideo clears it before every show, so closing an ad that never granted a
     * reward cannot claim coins.
     */
    private boolean rewardPending = false;

    @Override
    protected int getLayoutId() {
        // The layout must contain toolbar, score_record, refresh_btn, back_btn, refresh and
        // can_content_view, because initView and initViews look up these ids and use them without
        // null checks.
        return R.layout.fragment_mission;
    }

    @Override
    protected void initData() {
        super.initData();

        // The mission_no_ad flag defaults to true. On the first run it is flipped to false and no
        // ad placements are registered. On every later run the reward-video and interstitial
        // placement ids are registered, and playRewardVideo depends on them to find a ready ad.
        MMKV mmkv = MMKV.mmkvWithID("share_data");
        if (mmkv.decodeBool("mission_no_ad", true)) {
            mmkv.encode("mission_no_ad", false);
        } else {
            ATRewardVideoAutoAd.addPlacementId("REWARD_PLACEMENT_ID_1", "REWARD_PLACEMENT_ID_2", "REWARD_PLACEMENT_ID_3", "REWARD_PLACEMENT_ID_4");
            ATInterstitialAutoAd.addPlacementId("INTERSTITIAL_PLACEMENT_ID");
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        // Turns status-bar light mode off and pushes the toolbar down by the status bar height so
        // it is not drawn under the bar. The status bar view then gets the gradient drawable as
        // its background on top of the white color.
        BarUtils.setStatusBarLightMode(getWindow(), false);
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        // initViews must run before loadMissions. notifyAdapterWhenIdle captures recyclerView and
        // adapter by value at call time, so calling it before they are assigned would post a task
        // that holds nulls.
        initViews();

        LCUser user = LCUser.getCurrentUser();
        // The HUD is shown only for a signed-in user because only loadMissions' signed-in branch
        // hides it, inside the invite count callback. The signed-out branch builds the list at
        // once and never touches the HUD.
        if (user != null) {
            Tools.getInstance().ShowHud(this);
        }

        loadMissions();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Entry point for building the list. For a signed-in user it first counts wx_invite_user rows
     * whose invite_user_id is this user and whose state is 3, then builds the list with that
     * count. For a signed-out user it builds immediately with a count of 0. The count only drives
     * the progress bar of the invite-friends task.
     */
    protected void loadMissions() {
        LCUser user = LCUser.getCurrentUser();
        if (user != null) {
            //初始化
            LCQuery<LCObject> invite_query = new LCQuery<>("wx_invite_user");
            invite_query.whereEqualTo("invite_user_id", user.getObjectId());
            invite_query.whereEqualTo("state", 3);
            invite_query.orderByDescending("createdAt");

            invite_query.countInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CountCallback() {
                public void done(int invite_count, LCException e) {
                    //建立任务列表
                    Tools.getInstance().HideHud();
                    // Returns early if the activity was destroyed while the count query ran, so no
                    // rows are built for a screen that is gone. The HUD is hidden before this
                    // check so it never stays up in either case.
                    if (Tools.getInstance().isActivityDestory(MissionActivity.this)) {
                        return;
                    }
                    buildMissionList(invite_count);
                    //刷新适配器
                    notifyAdapterWhenIdle(handler, recyclerView, adapter);
                }
            }));
        } else {
            // Signed out: the list is built synchronously with zero invites, which shows the
            // invite task at 0 of 5.
            buildMissionList(0);
            //刷新适配器
            notifyAdapterWhenIdle(handler, recyclerView, adapter);
        }
    }

    /**
     * Rebuilds missions from scratch in a fixed order, and each block adds a row only when its
     * condition holds. isTesting hides most tasks. User fields such as parent_user_id, is_first,
     * jiesuan_order_num, pingfen and is_vip hide tasks the user has already done. The channel
     * meta-data hides a few tasks in test builds. Every row's OnMissionClick re-posts its work to
     * the UI thread with runOnUiThread before acting.
     */
    protected void buildMissionList(int invite_count) {
        //初始化任务
        missions.clear();
        // Posts a notify for the cleared list. The posted task runs later on the main handler, so
        // by the time it runs it may already see the rows added below.
        notifyAdapterWhenIdle(handler, recyclerView, adapter);
        LCUser user = LCUser.getCurrentUser();
        int is_vip = 0;
        if (user != null) {
            // is_vip stays 0 when signed out, which keeps the membership-card task visible further
            // down.
            is_vip = user.getInt("is_vip");
        }
        //动态任务
        if (Tools.getInstance().mMissionJson != null && !Tools.getInstance().isTesting) {
            String[] finish_tags = null;
            if (user != null) {
                // Per-user MMKV entry holding JSON with nowDate, the day it was written formatted
                // as yyyy-MM-dd, and tags, a comma-separated list of the dynamic task tags the
                // server reported as hidden or used up on that day.
                String key = "dynamic_mission_hidden_" + user.getObjectId();
                MMKV mmkv = MMKV.mmkvWithID("share_data");
                String value = mmkv.decodeString(key, "");
                if (value != null && value.length() > 0) {
                    JSONObject mdic = JSON.parseObject(value);
                    Date now = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
                    String nowDate = sdf.format(now);
                    // Stored tags apply only on the day they were written. An entry from any
                    // earlier day is deleted, so finish_tags stays null and every dynamic task
                    // shows as open again. Completed marks therefore reset daily.
                    if (mdic.getString("nowDate").equals(nowDate)) {
                        String finish_tags_string = mdic.getString("tags");
                        if (finish_tags_string != null && finish_tags_string.length() > 0) {
                            // Example: tags "a,b" splits into ["a","b"]. An entry created for a
                            // single task holds one tag with no comma, which splits into one
                            // element.
                            finish_tags = finish_tags_string.split(",");
                        }
                    } else {
                        mmkv.removeValueForKey(key);
                    }
                }
            }
            // Adds one row per array element, in array order, reading title, desc, btnTitle, icon,
            // url, tag, hot and score. getIntValue yields 0 for a missing hot or score, and a
            // score of 0 makes the tap open the url directly with no server call.
            for (int i = 0; i < Tools.getInstance().mMissionJson.size(); i++) {
                JSONObject item = Tools.getInstance().mMissionJson.getJSONObject(i);
                String tag = item.getString("tag");
                boolean isEnable = true;
                // A tag found in today's hidden list marks the task as done. The inner loop keeps
                // scanning after a match, which only repeats the same assignment.
                if (finish_tags != null) {
                    for (int n = 0; n < finish_tags.length; n++) {
                        if (finish_tags[n].equals(tag)) {
                            isEnable = false;
                        }
                    }
                }

                MissionData md = new MissionData();
                md.title = item.getString("title");
                // A done task is still listed and keeps the same click handler. Only its title
                // changes, with the completed suffix appended.
                if (!isEnable) {
                    md.title += "(已完成)";
                }
                md.desc = item.getString("desc");
                md.process_txt = "";
                md.btnTitle = item.getString("btnTitle");
                md.imgUrl = item.getString("icon");
                md.goUrl = item.getString("url");
                md.tag = item.getString("tag");
                md.hot = item.getIntValue("hot");
                md.score = item.getIntValue("score");
                md.mOnMissionClick = new MissionData.OnMissionClick() {
                    @Override
                    public void onClick(MissionData sender) {
                        MissionActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The action runs only when showBindWxView returns true. goUrl
                                // must be longer than 5 characters, so a missing, empty or very
                                // short url makes the tap do nothing.
                                if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                    if (sender.goUrl != null && sender.goUrl.length() > 5) {
                                        if (sender.score > 0) {
                                            Tools.getInstance().ShowHud(MissionActivity.this);
                                            LCUser user = LCUser.getCurrentUser();
                                            Map<String, Object> dicc = new HashMap<>();
                                            dicc.put("user_id", user.getObjectId());
                                            dicc.put("tag", sender.tag);
                                            // Asks the get_dynamic_score cloud function, with
                                            // user_id and tag, whether this user may still earn
                                            // the task's score. user is read inside the tap and
                                            // dereferenced at once, so a signed-in user is a
                                            // precondition; showBindWxView is the only gate in
                                            // front of it.
                                            LCCloud.<String>callFunctionInBackground("get_dynamic_score", dicc).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                @Override
                                                public void done(String result, LCException e) {
                                                    handleResult(result, e);
                                                }

                                                public void handleResult(String result, LCException e) {
                                                    Tools.getInstance().HideHud();
                                                    if (e == null) {
                                                        if (Tools.getInstance().isActivityDestory(MissionActivity.this)) {
                                                            return;
                                                        }
                                                        // Three replies open the task: ok, hidden, and the
                                                        // server's daily-limit text. hidden and the limit
                                                        // text also record the tag as done for today. Only
                                                        // the limit text leaves rewardCoins untouched, so no
                                                        // reward toast follows in onResume. error and any
                                                        // other string only show a toast, and the url is not
                                                        // opened.
                                                        if (result.equals("ok") || result.equals("hidden") || result.equals("今日可用次数已结束")) {
                                                            if (result.equals("hidden") || result.equals("今日可用次数已结束")) {
                                                                String key2 = "dynamic_mission_hidden_" + user.getObjectId();
                                                                MMKV mmkv2 = MMKV.mmkvWithID("share_data");
                                                                String value2 = mmkv2.decodeString(key2, "");
                                                                // Appends the tag to today's entry and keeps its
                                                                // stored nowDate; if there is no entry, a new one is
                                                                // created with today's date. Example: tags "a" plus
                                                                // tag b becomes "a,b", which the next
                                                                // buildMissionList splits back into two hidden tags.
                                                                if (value2.length() > 0) {
                                                                    JSONObject tmp = JSON.parseObject(value2);
                                                                    tmp.put("tags", tmp.getString("tags") + "," + sender.tag);
                                                                    mmkv2.encode(key2, tmp.toJSONString());
                                                                } else {
                                                                    Date now2 = new Date();
                                                                    SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
                                                                    String nowDate2 = sdf2.format(now2);
                                                                    JSONObject tmp = new JSONObject();
                                                                    tmp.put("nowDate", nowDate2);
                                                                    tmp.put("tags", sender.tag);
                                                                    mmkv2.encode(key2, tmp.toJSONString());
                                                                }
                                                                if (result.equals("今日可用次数已结束")) {
                                                                    Tools.getInstance().ShowToast(MissionActivity.this, "今日任务已完成,无奖励");
                                                                } else {
                                                                    rewardCoins = sender.score;
                                                                    Tools.getInstance().ShowToast(MissionActivity.this, "完成任务后，得金币");
                                                                }
                                                                // Calls Tools.refreshMissionView after the tag is
                                                                // saved, so a later rebuild can show the task with
                                                                // its completed suffix.
                                                                Tools.getInstance().refreshMissionView();
                                                            } else {
                                                                rewardCoins = sender.score;
                                                                Tools.getInstance().ShowToast(MissionActivity.this, "完成任务后，得金币");
                                                            }
                                                            // A title containing this marker is sent to
                                                            // handleAdClick with the fixed huafei: target
                                                            // instead of its own url. Every other allowed task
                                                            // passes its goUrl.
                                                            if (sender.title.contains("话费限时")) {
                                                                Tools.getInstance().handleAdClick(MissionActivity.this, "huafei:");
                                                            } else {
                                                                Tools.getInstance().handleAdClick(MissionActivity.this, sender.goUrl);
                                                            }
                                                        } else if (result.equals("error")) {
                                                            Tools.getInstance().ShowToast(MissionActivity.this, "网络错误，请重试 或 联系客服");
                                                        } else {
                                                            Tools.getInstance().ShowToast(MissionActivity.this, result);
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowError(MissionActivity.this, e);
                                                    }
                                                }
                                            }));
                                        } else {
                                            // With no score there is nothing to claim, so the url
                                            // is opened directly and rewardCoins keeps its value.
                                            Tools.getInstance().handleAdClick(MissionActivity.this, sender.goUrl);
                                        }
                                    }
                                }
                            }
                        });
                    }
                };
                missions.add(md);
            }
        }
        //填写邀请码奖励1元
        if (!Tools.getInstance().isTesting) {
            int is_first = 0;
            boolean isOldUser = false;
            // A signed-out user keeps these defaults. The disabling check below runs only for a
            // signed-in user, so a signed-out user always sees the invite-code task, and tapping
            // it then goes through isLogin.
            boolean parentIdIsNil = true;
            if (user != null) {
                if (user.getString("parent_user_id") != null && user.getString("parent_user_id").length() >= 1) {
                    parentIdIsNil = false;
                }
                is_first = user.getInt("is_first");
                // Marks accounts created before a fixed cutoff day as old users. Calendar.MONTH is
                // zero-based, hence the +1. The nested checks compare year, then month, then day
                // of month, so any earlier year, an earlier month in the cutoff year, or an
                // earlier day in the cutoff month counts as old.
                Date cd = user.getCreatedAt();
                if (cd != null) {
                    Calendar ct = Calendar.getInstance();
                    ct.setTime(cd);
                    if (ct.get(Calendar.YEAR) < 2019) {
                        isOldUser = true;
                    } else if (ct.get(Calendar.YEAR) == 2019) {
                        if (ct.get(Calendar.MONTH) + 1 < 5) {
                            isOldUser = true;
                        } else if (ct.get(Calendar.MONTH) + 1 == 5) {
                            if (ct.get(Calendar.DAY_OF_MONTH) < 18) {
                                isOldUser = true;
                            }
                        }
                    }
                }
            }
            boolean isEnable = true;
            if (user != null) {
                // The invite-code task is hidden once the user already has an inviter, is an old
                // user, or has is_first of 1 or more.
                if (!parentIdIsNil || isOldUser || is_first >= 1) {
                    isEnable = false;
                }
            }
            if (isEnable) {
                MissionData md = new MissionData();
                md.title = "填邀请码奖励1元";
                md.desc = "填写邀请码奖励1元现金";
                md.btnTitle = "+1元";
                md.image = R.drawable.yaoqingma;
                md.mOnMissionClick = new MissionData.OnMissionClick() {
                    @Override
                    public void onClick(MissionData sender) {
                        MissionActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (Tools.getInstance().isLogin(MissionActivity.this)) {
                                    new XPopup.Builder(MissionActivity.this)
                                            .asInputConfirm("填写邀请码", "邀请码数字或包含邀请码的文案",
                                                    new OnInputConfirmListener() {
                                                        @Override
                                                        public void onConfirm(String text) {
                                                            // Two inputs are accepted: a plain digit string, or
                                                            // any text with the code between the first and last
                                                            // '*'. Null text or text shorter than 5 characters
                                                            // is rejected before either path.
                                                            if (text == null || text.length() < 5) {
                                                                Tools.getInstance().ShowToast(MissionActivity.this, "邀请码不正确");
                                                                return;
                                                            }
                                                            // isNumeric accepts only ASCII digits, and the
                                                            // length check above already keeps an empty string
                                                            // from reaching this call.
                                                            if (isNumeric(text)) {
                                                                submitInviteCode(text);
                                                            } else {
                                                                int first = text.indexOf("*");
                                                                int last = text.lastIndexOf("*");
                                                                // Example: for "code *12345* copy", first is 5 and
                                                                // last is 11. 11 is not below 10, and substring(6,
                                                                // 11) is "12345", so that code is submitted. last <
                                                                // first + 5 demands at least four characters between
                                                                // the stars. A single star makes first equal last,
                                                                // which fails the same test.
                                                                if (first == -1 || last == -1 || last < first + 5 || !isNumeric(text.substring(first + 1, last))) {
                                                                    Tools.getInstance().ShowToast(MissionActivity.this, "邀请码不正确");
                                                                } else {
                                                                    String invite_id = text.substring(first + 1, last);
                                                                    // Rejects the user's own code on the pasted-text
                                                                    // path. submitInviteCode repeats the same
                                                                    // comparison, so the plain-digit path is covered as
                                                                    // well.
                                                                    if (invite_id.equals(String.valueOf(LCUser.getCurrentUser().getInt("invite_id")))) {
                                                                        Tools.getInstance().ShowToast(MissionActivity.this, "不能填写自己的邀请码");
                                                                    } else {
                                                                        submitInviteCode(invite_id);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }).show();
                                }
                            }
                        });
                    }
                };
                missions.add(md);
            }
            //邀请好友得红包
            MissionData md = new MissionData();
            md.title = "邀好友 赢红包";
            md.desc = "邀好友得红包，上不封顶";
            md.btnTitle = "+10元";
            // Shows progress toward the next batch of five invites. Example: invite_count 7 gives
            // 7 % 5 = 2 done and text asking for 3 more. A count of 0 or any multiple of 5 shows 0
            // done and 5 needed, because the bar restarts after each full batch.
            md.process_txt = String.format(Locale.CHINESE, "仅需%d位", 5 - invite_count % 5);
            md.process_now = invite_count % 5;
            md.process_max = 5;
            md.process_section_num = 5;
            md.image = R.drawable.linghongbao;
            md.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData sender) {
                    MissionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                Intent intent = new Intent(MissionActivity.this, Invite2Activity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }
                    });
                }
            };
            missions.add(md);
            //邀请微信公众号得10元
            boolean is_newbie = true;
            int is_white = 0;
            if (user != null) {
                // agent_total_order_num below 1 counts as newbie, and signed-out users stay
                // newbies. Only signed-in users with at least one such order and an is_white other
                // than -1 or 2 see the follow-account task.
                is_newbie = user.getInt("agent_total_order_num") < 1;
                is_white = user.getInt("is_white");
            }
            if (!is_newbie && is_white != -1 && is_white != 2) {
                MissionData md1 = new MissionData();
                md1.title = "好友关注公众号 得红包";
                md1.btnTitle = "+10元";
                md1.image = R.drawable.wx_icon;
                md1.desc = "不需要下载APP，锁定粉丝";
                md1.mOnMissionClick = new MissionData.OnMissionClick() {
                    @Override
                    public void onClick(MissionData sender) {
                        MissionActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                    Intent intent = new Intent(MissionActivity.this, InviteWechatActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }
                            }
                        });
                    }
                };
                missions.add(md1);
            }
        }

        //首次购物奖励2元
        boolean is_openxinshou = true;
        // The first-purchase task stays visible until the signed-in user's jiesuan_order_num
        // reaches 1. When isLogin2 is false it is always shown, unless the test-channel rule below
        // hides it.
        if (Tools.getInstance().isLogin2()) {
            int jiesuan_order_num = LCUser.getCurrentUser().getInt("jiesuan_order_num");
            if (jiesuan_order_num >= 1) {
                is_openxinshou = false;
            }
        }
        // Channel value from Tools.getAppMetaData under the key leancloud. Both the first-purchase
        // check and the promotion-link check below call equals on it, so a non-null value is
        // required.
        String UMENG_CHANNEL = Tools.getAppMetaData(this, "leancloud");
        // Hidden when the user has already settled an order, or in a test build running on either
        // of two specific channel values.
        if (is_openxinshou && !(Tools.getInstance().isTesting && (UMENG_CHANNEL.equals("xiaomi") || UMENG_CHANNEL.equals("meizu")))) {
            MissionData md2 = new MissionData();
            md2.title = "首次购物再额外奖励2元";
            md2.desc = "限淘宝天猫商品，确认收货7天后奖励2元现金";
            md2.btnTitle = "+2元";
            md2.image = R.drawable.linghongbao;
            md2.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData sender) {
                    MissionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Tools.getInstance().isLogin(MissionActivity.this)) {
                                Intent intent = new Intent(MissionActivity.this, SelItemWeb.class);
                                intent.putExtra("websiteUrl", "https://app.mission-shop.example/newbie_guide.html");
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }
                    });
                }
            };
            missions.add(md2);
        }
        //看视频奖励200金币
        if (!Tools.getInstance().isTesting) {
            MissionData md3 = new MissionData();
            md3.title = "看视频赚金币";
            md3.desc = "看视频，拿金币，每天最多1000";
            md3.btnTitle = "+200";
            md3.image = R.drawable.icon_video;
            md3.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData sender) {
                    MissionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            // user is read inside the tap, and showBindWxView is the only gate
                            // before its objectId is used.
                            if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                LCUser user = LCUser.getCurrentUser();
                                Tools.getInstance().ShowHud(MissionActivity.this);
                                // Counts this user's video_score_record rows created after local
                                // midnight today, and allows another video only below 5. Example:
                                // 4 rows today lets the fifth video play; 5 rows shows the
                                // daily-limit toast instead.
                                LCQuery<LCObject> query = new LCQuery<>("video_score_record");
                                query.whereEqualTo("user_id", user.getObjectId());
                                //获得今天0点时间
                                Calendar cal = Calendar.getInstance();
                                // Clearing the hour, minute, second and millisecond gives the
                                // start of the current day in the device's time zone, so the daily
                                // count resets at local midnight.
                                cal.set(Calendar.HOUR_OF_DAY, 0);
                                cal.set(Calendar.SECOND, 0);
                                cal.set(Calendar.MINUTE, 0);
                                cal.set(Calendar.MILLISECOND, 0);
                                Date today = cal.getTime();
                                query.whereGreaterThan("createdAt", today);
                                query.countInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CountCallback() {
                                    public void done(int count, LCException e) {
                                        Tools.getInstance().HideHud();
                                        if (e == null) {
                                            if (count < 5) {
                                                checkPermissionThenPlayVideo();
                                            } else {
                                                Tools.getInstance().ShowToast(MissionActivity.this, "一天只能完成5次");
                                            }
                                        } else {
                                            Tools.getInstance().ShowError(MissionActivity.this, e);
                                        }
                                    }
                                }));
                            }
                        }
                    });
                }
            };
            missions.add(md3);
        }

        //评分奖励1元
        if (!Tools.getInstance().isTesting) {
            // A missing pingfen field counts as "0", the same as signed out. The rating task is
            // hidden only when the field equals "1".
            String haoping_str = "0";
            if (user != null) {
                haoping_str = user.getString("pingfen");
                if (haoping_str == null) {
                    haoping_str = "0";
                }
            }
            if (!haoping_str.equals("1") && !Tools.getInstance().isTesting) {
                MissionData md4 = new MissionData();
                md4.title = "好评奖红包";
                md4.desc = "在应用市场为悦享APP，评价5星好评";
                md4.btnTitle = "+1元";
                md4.image = R.drawable.haoping;
                md4.mOnMissionClick = new MissionData.OnMissionClick() {
                    @Override
                    public void onClick(MissionData sender) {
                        MissionActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                Intent intent = new Intent(MissionActivity.this, PingfenActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        });
                    }
                };
                missions.add(md4);
            }
        }

        if (!Tools.getInstance().isTesting) {
            //每日夺宝赚现金红包
            MissionData md6 = new MissionData();
            md6.title = "每日夺宝10次得现金分红";
            md6.desc = "每天看视频3分钟，至少月入10元【可直接提现】";
            md6.btnTitle = "+10元";
            md6.image = R.drawable.linghongbao;
            md6.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData sender) {
                    MissionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                LCUser user = LCUser.getCurrentUser();
                                Intent intent = new Intent(MissionActivity.this, FreePrizeWebView.class);
                                // The page URL carries the user's objectId as its user_id
                                // parameter, read from a user that is assumed signed in once
                                // showBindWxView passes.
                                intent.putExtra("websiteUrl", "https://mission-shop.example/duobao5?user_id=" + user.getObjectId());
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }
                    });
                }
            };
            missions.add(md6);

            //超级会员 成长值
            if (is_vip == 0) {
                MissionData md5 = new MissionData();
                md5.title = "邀好友 0元得超级会员年卡";
                md5.desc = "1.每成功邀请1位有效好友，增加1600成长值\n2.满10000成长值后自动获得年卡，购物也能获得成长值\n3.好友完成首单任务后，算作有效好友";
                md5.btnTitle = "邀请好友";
                int grow_value = 0;
                if (user != null) {
                    grow_value = user.getInt("vip_point");
                }
                // Computes the ceiling of the remaining growth points divided by 1600 per invite.
                // Example: vip_point 3000 leaves 7000; 7000 / 1600 = 4 with 600 left over, so 5
                // invites are needed and the bar shows 7 - 5 = 2 of 7. With vip_point 0, 10000 /
                // 1600 = 6 remainder 400, giving 7 needed and 0 progress, which matches the bar's
                // 7 sections.
                int grow_need_invite_times = (10000 - grow_value) / 1600;
                if ((10000 - grow_value) - grow_need_invite_times * 1600 > 0) {
                    grow_need_invite_times += 1;
                }
                md5.process_txt = String.format(Locale.CHINESE, "还差%d人", grow_need_invite_times);
                md5.process_now = 7 - grow_need_invite_times;
                md5.process_max = 7;
                md5.process_section_num = 7;
                md5.image = R.drawable.vip;
                md5.mOnMissionClick = new MissionData.OnMissionClick() {
                    @Override
                    public void onClick(MissionData sender) {
                        MissionActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                    Intent intent = new Intent(MissionActivity.this, Invite2Activity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }
                            }
                        });
                    }
                };
                missions.add(md5);
            }
        }

        //返现送红包券
        if (user != null) {
            double agent_total_cash = user.getDouble("agent_total_cash");
            // Shows progress toward the next 15-unit step of accumulated agent_total_cash.
            // Example: 37.5 gives 2 full steps, 37.5 - 30 = 7.5 into the current step and 7.5
            // still needed, shown as "还差7.5元" with process_now 7 after truncation. An exact
            // multiple such as 30 gives 15 needed and 0 progress.
            int agent_total_cash_int = (int) (agent_total_cash / 15.0);
            double laveNeedMoney = 15.0 - (agent_total_cash - agent_total_cash_int * 15);
            MissionData md7 = new MissionData();
            md7.title = "返现送红包券";
            md7.desc = "返现累计每次满15元，就送一张红包券";
            md7.btnTitle = "红包券";
            md7.image = R.drawable.newbie_red_on;
            md7.process_txt = String.format(Locale.CHINESE, "还差%.1f元", laveNeedMoney);
            md7.process_max = 15;
            md7.process_now = (int) (15.0 - laveNeedMoney);
            md7.process_section_num = 5;
            md7.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData sender) {
                    MissionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                Intent intent = new Intent(MissionActivity.this, XmCouponActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }
                    });
                }
            };
            missions.add(md7);
        } else {
            // Signed-out users get the same coupon row with the full 15 still needed and no
            // progress. Its tap handler is the same as the signed-in one.
            MissionData md7 = new MissionData();
            md7.title = "返现送红包券";
            md7.desc = "返现累计每次满15元，就送一张红包券";
            md7.btnTitle = "红包券";
            md7.process_txt = String.format(Locale.CHINESE, "还差%.1f元", 15.0);
            md7.process_max = 15;
            md7.process_now = 0;
            md7.image = R.drawable.newbie_red_on;
            md7.process_section_num = 5;
            md7.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData sender) {
                    MissionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                Intent intent = new Intent(MissionActivity.this, XmCouponActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }
                    });
                }
            };
            missions.add(md7);
        }

        //金蛋
        if (!(Tools.getInstance().isTesting && (UMENG_CHANNEL.equals("xiaomi") || UMENG_CHANNEL.equals("meizu")))) {
            MissionData md9 = new MissionData();
            md9.title = "砸金蛋";
            md9.desc = "砸金蛋最高赚88元";
            md9.btnTitle = "+88元";
            md9.image = R.drawable.jindan;
            md9.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData sender) {
                    MissionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                LCUser user = LCUser.getCurrentUser();
                                Tools.getInstance().ShowHud(MissionActivity.this);
                                Map<String, Object> pdd_dic = new HashMap<>();
                                // Request parameters: api_type selects link generation, pid comes
                                // from Tools, channel_type picks the kind of promotion (12 here, 3
                                // and 2 for the next two rows), and custom_parameters carries the
                                // user's objectId.
                                pdd_dic.put("api_type", "GENERATE_RP_PROM_URL");
                                pdd_dic.put("pid", Tools.getInstance().pdd_agent_pid);
                                pdd_dic.put("channel_type", "12");
                                pdd_dic.put("custom_parameters", user.getObjectId());
                                LCCloud.<String>callFunctionInBackground("pdd_api", pdd_dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String object, LCException e) {
                                        handleResult(object, e);
                                    }

                                    public void handleResult(String object, LCException e) {
                                        Tools.getInstance().HideHud();
                                        // To go further, the reply must come without an exception,
                                        // be non-null, and not be the literal error. Otherwise
                                        // ShowError is called with whatever e holds. The reply
                                        // beian hands off to Tools.pddBeian instead of opening a
                                        // link.
                                        if (e == null && object != null && !object.equals("error")) {
                                            if (object.equals("beian")) {
                                                Tools.getInstance().pddBeian(MissionActivity.this);
                                            } else {
                                                try {
                                                    // Reads rp_promotion_url_generate_response.url_list
                                                    // and opens element 0 with openPdd2. A missing
                                                    // response object shows the network toast, and
                                                    // malformed JSON is caught as JSONException with the
                                                    // same toast.
                                                    JSONObject json = JSONObject.parseObject(object);
                                                    JSONObject response = json.getJSONObject("rp_promotion_url_generate_response");
                                                    if (response != null) {
                                                        JSONArray json_array = response.getJSONArray("url_list");
                                                        JSONObject info = json_array.getJSONObject(0);
                                                        Tools.getInstance().openPdd2(MissionActivity.this, info);
                                                    } else {
                                                        Tools.getInstance().ShowToast(MissionActivity.this, "网络错误，请重试 或 联系客服");
                                                    }
                                                } catch (JSONException e2) {
                                                    e2.printStackTrace();
                                                    Tools.getInstance().ShowToast(MissionActivity.this, "网络错误，请重试 或 联系客服");
                                                }
                                            }
                                        } else {
                                            Tools.getInstance().ShowError(MissionActivity.this, e);
                                        }
                                    }
                                }));
                            }
                        }
                    });
                }
            };
            missions.add(md9);

            MissionData md10 = new MissionData();
            md10.title = "刮刮卡";
            md10.desc = "刮卡最高可得20元";
            md10.btnTitle = "+20元";
            md10.image = R.drawable.ggk;
            md10.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData sender) {
                    MissionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                LCUser user = LCUser.getCurrentUser();
                                Tools.getInstance().ShowHud(MissionActivity.this);
                                Map<String, Object> pdd_dic = new HashMap<>();
                                pdd_dic.put("api_type", "GENERATE_RP_PROM_URL");
                                pdd_dic.put("pid", Tools.getInstance().pdd_agent_pid);
                                // Same flow as the egg task above, but with channel_type 3.
                                pdd_dic.put("channel_type", "3");
                                pdd_dic.put("custom_parameters", user.getObjectId());
                                LCCloud.<String>callFunctionInBackground("pdd_api", pdd_dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String object, LCException e) {
                                        handleResult(object, e);
                                    }

                                    public void handleResult(String object, LCException e) {
                                        Tools.getInstance().HideHud();
                                        if (e == null && object != null && !object.equals("error")) {
                                            if (object.equals("beian")) {
                                                Tools.getInstance().pddBeian(MissionActivity.this);
                                            } else {
                                                try {
                                                    JSONObject json = JSONObject.parseObject(object);
                                                    JSONObject response = json.getJSONObject("rp_promotion_url_generate_response");
                                                    if (response != null) {
                                                        JSONArray json_array = response.getJSONArray("url_list");
                                                        JSONObject info = json_array.getJSONObject(0);
                                                        Tools.getInstance().openPdd2(MissionActivity.this, info);
                                                    } else {
                                                        Tools.getInstance().ShowToast(MissionActivity.this, "网络错误，请重试 或 联系客服");
                                                    }
                                                } catch (JSONException e2) {
                                                    e2.printStackTrace();
                                                    Tools.getInstance().ShowToast(MissionActivity.this, "网络错误，请重试 或 联系客服");
                                                }
                                            }
                                        } else {
                                            Tools.getInstance().ShowError(MissionActivity.this, e);
                                        }
                                    }
                                }));
                            }
                        }
                    });
                }
            };
            missions.add(md10);

            MissionData md11 = new MissionData();
            md11.title = "天天拆红包";
            md11.desc = "拼多多红包专场，巨额福利天天有，试手气>>";
            md11.btnTitle = "+20元";
            md11.image = R.drawable.hongbao3;
            md11.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData sender) {
                    MissionActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            if (Tools.getInstance().showBindWxView(MissionActivity.this)) {
                                LCUser user = LCUser.getCurrentUser();
                                Tools.getInstance().ShowHud(MissionActivity.this);
                                Map<String, Object> pdd_dic = new HashMap<>();
                                pdd_dic.put("api_type", "GENERATE_RP_PROM_URL");
                                pdd_dic.put("pid", Tools.getInstance().pdd_agent_pid);
                                // Uses channel_type 2; everything else is identical to the two
                                // tasks above.
                                pdd_dic.put("channel_type", "2");
                                pdd_dic.put("custom_parameters", user.getObjectId());
                                LCCloud.<String>callFunctionInBackground("pdd_api", pdd_dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String object, LCException e) {
                                        handleResult(object, e);
                                    }

                                    public void handleResult(String object, LCException e) {
                                        Tools.getInstance().HideHud();
                                        if (e == null && object != null && !object.equals("error")) {
                                            if (object.equals("beian")) {
                                                Tools.getInstance().pddBeian(MissionActivity.this);
                                            } else {
                                                try {
                                                    JSONObject json = JSONObject.parseObject(object);
                                                    JSONObject response = json.getJSONObject("rp_promotion_url_generate_response");
                                                    if (response != null) {
                                                        JSONArray json_array = response.getJSONArray("url_list");
                                                        JSONObject info = json_array.getJSONObject(0);
                                                        Tools.getInstance().openPdd2(MissionActivity.this, info);
                                                    } else {
                                                        Tools.getInstance().ShowToast(MissionActivity.this, "网络错误，请重试 或 联系客服");
                                                    }
                                                } catch (JSONException e2) {
                                                    e2.printStackTrace();
                                                    Tools.getInstance().ShowToast(MissionActivity.this, "网络错误，请重试 或 联系客服");
                                                }
                                            }
                                        } else {
                                            Tools.getInstance().ShowError(MissionActivity.this, e);
                                        }
                                    }
                                }));
                            }
                        }
                    });
                }
            };
            missions.add(md11);
        }
    }

    /**
     * Validates a numeric code, then links the current user to the code's owner. Checks run in
     * order: the user's own code, a length of 5 to 9 digits, and an existing parent_user_id longer
     * than 6 characters. A passing code is looked up in _User by invite_id, a wx_invite_user
     * record with state 1 is saved, and the invite_friend_suc_new cloud function settles the
     * reward. The HUD shown here is hidden on each later exit path.
     */
    private void submitInviteCode(String invite_id) {
        LCUser user = LCUser.getCurrentUser();
        String parent_user_id = user.getString("parent_user_id");
        if (invite_id.equals(String.valueOf(user.getInt("invite_id")))) {
            Tools.getInstance().ShowToast(MissionActivity.this, "不能填写自己的邀请码");
        } else if (invite_id.length() < 5 || invite_id.length() >= 10) {
            Tools.getInstance().ShowToast(MissionActivity.this, "邀请码不正确");
        } else {
            if (parent_user_id != null && parent_user_id.length() > 6) {
                Tools.getInstance().ShowToast(MissionActivity.this, "您已经是被邀请的");
            } else {
                Tools.getInstance().ShowHud(MissionActivity.this);
                LCQuery<LCObject> query = new LCQuery<>("_User");
                // The digit string is queried as an integer. getFirstInBackground delivers at most
                // one matching user, and the no-match case reaches handleInviter with a null user.
                query.whereEqualTo("invite_id", Integer.valueOf(invite_id));
                query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                    @Override
                    public void done(LCObject object, LCException e) {
                        handleInviter((LCUser) object, e);
                    }

                    public void handleInviter(LCUser user2, LCException e) {
                        if (user2 != null) {
                            //判断是否相互填写
                            LCUser user = LCUser.getCurrentUser();
                            String to_parent_user_id = user2.getString("parent_user_id");
                            // Rejects the code if its owner was invited by the current user, so
                            // two users cannot each be the other's inviter.
                            if (to_parent_user_id != null && to_parent_user_id.equals(user.getObjectId())) {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(MissionActivity.this, "不能填[被你邀请的好友]的邀请码");
                            } else {
                                LCObject wx_invite_user = new LCObject("wx_invite_user");
                                wx_invite_user.put("wx_union_id", user.getString("wx_union_id"));
                                wx_invite_user.put("invite_user_id", user2.getObjectId());
                                wx_invite_user.put("name", user.getString("nickname"));
                                wx_invite_user.put("image", user.getString("image"));
                                wx_invite_user.put("user_id", user.getObjectId());
                                // The record is written with state 1. loadMissions counts only
                                // state 3 rows for an inviter, so this record does not raise the
                                // inviter's count until its state is changed somewhere else.
                                wx_invite_user.put("state", 1);

                                wx_invite_user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                    public void done(LCException e) {
                                        Map<String, Object> dicc = new HashMap<>();
                                        dicc.put("unionid", user.getString("wx_union_id"));
                                        dicc.put("user_id", user.getObjectId());
                                        dicc.put("friend_id", user2.getObjectId());
                                        dicc.put("code", "1");
                                        LCCloud.<Number>callFunctionInBackground("invite_friend_suc_new", dicc).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                                            @Override
                                            public void done(Number result, LCException e) {
                                                handleResult(result, e);
                                            }

                                            public void handleResult(Number result, LCException e2) {
                                                Tools.getInstance().HideHud();
                                                if (e2 == null) {
                                                    int state = result.intValue();
                                                    // Server result codes: 1 is success, -1 a network
                                                    // error, -2 already invited, and -3 means the owner
                                                    // was invited by this user. Any other number is
                                                    // shown as unknown.
                                                    if (state == 1) {
                                                        // On success the user is refetched, then the
                                                        // invite-code row is found by its exact title and
                                                        // removed, and the adapter is notified directly.
                                                        // Because the match is by title, the row title set
                                                        // in buildMissionList must stay identical to this
                                                        // string.
                                                        user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                            @Override
                                                            public void done(LCObject lcUser, LCException e) {
                                                                Tools.getInstance().ShowToast(MissionActivity.this, "已奖励1元");
                                                                for (int i = 0; i < missions.size(); i++) {
                                                                    if (missions.get(i).title.equals("填邀请码奖励1元")) {
                                                                        missions.remove(i);
                                                                        break;
                                                                    }
                                                                }
                                                                adapter.notifyDataSetChanged();
                                                            }
                                                        }));
                                                    } else if (state == -1) {
                                                        Tools.getInstance().ShowToast(MissionActivity.this, "网络错误");
                                                    } else if (state == -2) {
                                                        Tools.getInstance().ShowToast(MissionActivity.this, "已经是被邀请的");
                                                    } else if (state == -3) {
                                                        Tools.getInstance().ShowToast(MissionActivity.this, "不能被邀请的好友的邀请");
                                                    } else {
                                                        Tools.getInstance().ShowToast(MissionActivity.this, "未知错误");
                                                    }
                                                } else {
                                                    Tools.getInstance().ShowError(MissionActivity.this, e2);
                                                }
                                            }
                                        }));
                                    }
                                }));
                            }
                        } else {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(MissionActivity.this, "不存在该邀请码");
                        }
                    }
                }));
            }
        }
    }

    /**
     * Refetches the current user from the server and then rebuilds the list. The HUD shown here is
     * hidden by loadMissions' count callback. It runs after a successful video reward so that
     * changed user fields show up in the rows.
     */
    protected void reloadMissions() {
        LCUser user = LCUser.getCurrentUser();
        if (user != null) {
            Tools.getInstance().ShowHud(this);
            user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject user, LCException e) {
                    //建立任务列表
                    loadMissions();
                    //刷新适配器
                    notifyAdapterWhenIdle(handler, recyclerView, adapter);
                }
            }));
        } else {
            loadMissions();
            //刷新适配器
            notifyAdapterWhenIdle(handler, recyclerView, adapter);
        }
    }

    /**
     * Matches zero or more ASCII digits, so an empty string returns true and callers reject short
     * input first. A sign, a space or a decimal point makes it return false.
     */
    private boolean isNumeric(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        if (!pattern.matcher(str).matches()) {
            return false;
        }   // 是否是整数
        return true;
    }

    /**
     * Wires the header buttons and the list. It returns without doing anything if the activity is
     * already destroyed, which leaves recyclerView and adapter null.
     */
    protected void initViews() {
        if (Tools.getInstance().isActivityDestory(this)) {
            return;
        }
        TextView score_record = findViewById(R.id.score_record);
        score_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The score history opens only when isLogin allows it.
                if (Tools.getInstance().isLogin(MissionActivity.this)) {
                    Intent intent = new Intent(MissionActivity.this, ScoreRecordActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        });

        TextView refresh_btn = findViewById(R.id.refresh_btn);
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same steps as reloadMissions: refetch the user, then call loadMissions, whose
                // count callback hides the HUD shown here.
                LCUser user = LCUser.getCurrentUser();
                if (user != null) {
                    Tools.getInstance().ShowHud(MissionActivity.this);
                    user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                        @Override
                        public void done(LCObject user, LCException e) {
                            //建立任务列表
                            loadMissions();
                            //刷新适配器
                            notifyAdapterWhenIdle(handler, recyclerView, adapter);
                        }
                    }));
                } else {
                    loadMissions();
                    //刷新适配器
                    notifyAdapterWhenIdle(handler, recyclerView, adapter);
                }
            }
        });

        TextView back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // overridePendingTransition is called right after finish, so the slide-out
                // replaces the default exit animation.
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // Pull-to-refresh and load-more are both disabled, which leaves the refresh button as the
        // only manual reload.
        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setStyle(1, 1);
        refreshLayout.setRefreshEnabled(false);
        refreshLayout.setLoadMoreEnabled(false);

        recyclerView = findViewById(R.id.can_content_view);
        recyclerView.setHasFixedSize(true);
        // A staggered grid with one span lays the rows out as a single vertical column.
        final int spanCount = 1;
        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is passed the missions list. Rebuilds change this list object in place and
        // then only notify the adapter.
        adapter = new MissionRecyclerViewAdapter(this, null, missions);

        recyclerView.setAdapter(adapter);
    }

    /**
     * Outside test builds, asks for phone-state and all-files storage permissions with an
     * explanation, then plays the video in the callback whatever hasPermission says. Test builds
     * play right away.
     */
    private void checkPermissionThenPlayVideo() {
        if (!Tools.getInstance().isTesting) {
            String reason = "当前页面需要用到存储权限与手机状态，请同意";
            Tools.getInstance().requestPermission(this, reason, new Tools.PermissionCallback() {
                @Override
                public void permissionCallback(boolean hasPermission) {
                    playRewardVideo();
                }
            }, Manifest.permission.READ_PHONE_STATE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        } else {
            playRewardVideo();
        }
    }

    /**
     * Shows a rewarded video from the first placement if one is ready, and otherwise asks the user
     * to wait. Coins are claimed only when onReward fires before the ad closes: onReward sets
     * rewardPending, and the close handler uses it once and calls video_score with no parameters.
     * A result of -1 or -2 is an error; any other number is shown as a 200-coin grant, after which
     * the list is reloaded.
     */
    private void playRewardVideo() {
        rewardPending = false;
        String placementId = "REWARD_PLACEMENT_ID_1";
        // Readiness is checked for this single placement id only, one of the ids initData
        // registers.
        if (ATRewardVideoAutoAd.isAdReady(placementId)) {
            ATRewardVideoAutoAd.show(MissionActivity.this, placementId, new ATRewardVideoAutoEventListener() {
                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo aTAdInfo) {

                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo aTAdInfo) {

                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo aTAdInfo) {
                    // Play failure shows the ad SDK's error description as a toast and claims
                    // nothing.
                    Tools.getInstance().ShowToast(MissionActivity.this, adError.getDesc());
                }

                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo aTAdInfo) {

                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo aTAdInfo) {
                    if (rewardPending) {
                        // Cleared before the server call, so a second close callback cannot claim
                        // the same reward twice.
                        rewardPending = false;
                        Tools.getInstance().ShowHud(MissionActivity.this);
                        Map<String, Object> info_dic = new HashMap<>();
                        LCCloud.<Number>callFunctionInBackground("video_score", info_dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                            @Override
                            public void done(Number object, LCException e) {
                                handleResult(object, e);
                            }

                            public void handleResult(Number object, LCException e) {
                                Tools.getInstance().HideHud();
                                if (e == null) {
                                    if (object.intValue() == -1) {
                                        Tools.getInstance().ShowToast(MissionActivity.this, "找不到这个用户，请重试 或 联系客服");
                                    } else if (object.intValue() == -2) {
                                        Tools.getInstance().ShowToast(MissionActivity.this, "网络错误，请重试 或 联系客服");
                                    } else {
                                        Tools.getInstance().ShowToast(MissionActivity.this, "奖励200金币");
                                        Tools.getInstance().playSound(R.raw.coin);
                                        reloadMissions();
                                    }
                                } else {
                                    Tools.getInstance().ShowError(MissionActivity.this, e);
                                }
                            }
                        }));
                    }
                }

                @Override
                public void onReward(ATAdInfo aTAdInfo) {
                    rewardPending = true;
                }

            });
        } else {
            Tools.getInstance().ShowToast(MissionActivity.this, "视频还没准备好，请稍等几秒再尝试");
        }
    }

    /**
     * Posts to handler so the notify runs on the main looper after the current work finishes.
     * RecyclerView throws if notifyDataSetChanged is called while it is computing a layout, so in
     * that case the task posts itself again and retries on a later pass. The references are
     * captured at call time, and a null recyclerView makes the task do nothing.
     */
    protected void notifyAdapterWhenIdle(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) {
                    return;
                }
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    // 正在计算布局，稍后重试
                    notifyAdapterWhenIdle(handler, recyclerView, adapter);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Announces the coins from a dynamic task once the user comes back from its page, then
        // clears the amount so the toast appears only once.
        if (rewardCoins > 0) {
            Tools.getInstance().ShowToast(MissionActivity.this, String.format(Locale.CHINESE, "获得奖励 %d金币", rewardCoins));
            rewardCoins = 0;
        }
    }
}
