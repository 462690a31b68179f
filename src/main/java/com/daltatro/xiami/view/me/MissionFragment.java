/*
 * Builds and shows a scrollable list of reward missions. Entries read from a shared mission JSON
 * array are mixed with fixed entries, and whether each appears depends on the current LeanCloud
 * user's fields and on flags stored in MMKV. The first time the fragment is both visible and has a
 * view, initView fills missionArr through initData and initData2 and then binds the list to a
 * MissionRecyclerViewAdapter. Later visits reload only when the login state differs from hasUser.
 * Each mission carries its own click callback, which opens another screen, shows the invite-code
 * dialog or starts the reward-video flow. Both the invite flow and the video flow end in LeanCloud
 * cloud functions, and after a rebuild the adapter is notified through postAndNotifyAdapter on the
 * main-thread handler.
 */
package com.daltatro.xiami.view.me;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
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
import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener;
import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.hjq.permissions.permission.PermissionLists;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.fulishe.JiZanActivity;
import com.daltatro.xiami.view.fulishe.PingfenActivity;
import com.daltatro.xiami.view.fulishe.XmCouponActivity;
import com.daltatro.xiami.view.jfb.ScoreRecordActivity;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.search.SearchActivity;
import com.daltatro.xiami.widget.MissionData;
import com.daltatro.xiami.widget.MyBaseFragment;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one cached root view plus the mission list, which the adapter reads directly, so any
 * change to missionArr appears on screen only after a notify. isInit makes initialisation run
 * once, whichever of onCreateView or fragmentVisible comes last. hasUser records the login state
 * seen at the last load, so fragmentVisible can tell when it changed. isWatchVideoAd carries the
 * reward event of one ad showing over to its close callback.
 */
public class MissionFragment extends MyBaseFragment {

    /**
     * 缓存view
     */
    private View mView;
    /**
     * 刷新控件
     */
    private CanRefreshLayout canRefreshLayout;
    /**
     * 展示用的控件
     */
    private RecyclerView mRecyclerView;
    /**
     * 任务数据数组
     */
    public List<MissionData> missionArr = new ArrayList<>();

    /**
     * RecyclerView的适配器
     */
    private MissionRecyclerViewAdapter recyclerViewAdapter;

    /**
     * 主线程handler，用于刷新适配器
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 界面是否已经初始化
     */
    private boolean isInit = false;
    /**
     * 当前是否有用户
     */
    private boolean hasUser = false;

    /**
     * 当前是否给用户看
     */
    private boolean isVisible = false;

    /**
     * 回到界面时提示的获得金币数
     */
    int getScore = 0;

    //用户信息
    private LCObject userInfo = null;
    /**
     * 是否观看视频广告
     */
    private boolean isWatchVideoAd = false;


    /**
     * 填写邀请码
     */
    private void invite(final String invite_code) {
        // Runs a chain of asynchronous steps: look up the inviter by invite_id, save a
        // wx_invite_user record, call the invite_friend_suc_new cloud function, then refetch the
        // user and drop the invite row from the list. The HUD shown before the query is hidden on
        // each branch that ends the chain.
        final LCObject me = LCUser.getCurrentUser();
        final String parent_id = me.getString("parent_user_id");
        if (invite_code.equals(String.valueOf(me.getInt("invite_id")))) {
            Tools.getInstance().ShowToast(getActivity(), "不能填写自己的邀请码");
        } else if (invite_code.length() < 5 || invite_code.length() >= 10 || !isNumeric(invite_code)) {
            Tools.getInstance().ShowToast(getActivity(), "邀请码不正确");
        } else {
            // A parent_user_id longer than six characters counts as an existing inviter link. A
            // null or shorter value lets the user go on to the server lookup.
            if (parent_id != null && parent_id.length() > 6) {
                Tools.getInstance().ShowToast(getActivity(), "您已经是被邀请的");
                return;
            }
            Tools.getInstance().ShowHud(getActivity());
            LCQuery<LCUser> query = new LCQuery<>("_User");
            query.whereEqualTo("invite_id", Integer.valueOf(invite_code));
            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCUser>() {
                @Override
                public void done(LCUser user, LCException e) {

                    // This branch checks only user, not e, so any result that comes back without a
                    // user ends here with the not-found toast.
                    if (user == null) {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(getActivity(), "不存在该邀请码");
                    } else {
                        final LCUser curUser = LCUser.getCurrentUser();
                        final LCUser inviter = user;
                        String friend_parent_id = inviter.getString("parent_user_id");
                        // Rejects an inviter who was already invited by the current user, so two
                        // users cannot each become the other's inviter.
                        if (friend_parent_id != null && friend_parent_id.equals(curUser.getObjectId())) {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(getActivity(), "不能填[被你邀请的好友]的邀请码");
                        } else {
                            // The invite record copies the current user's WeChat union id,
                            // nickname and image, and links it to the inviter's object id with
                            // state 1.
                            LCObject invite = new LCObject("wx_invite_user");
                            invite.put("wx_union_id", curUser.getString("wx_union_id"));
                            invite.put("invite_user_id", inviter.getObjectId());
                            invite.put("name", curUser.getString("nickname"));
                            invite.put("image", curUser.getString("image"));
                            invite.put("user_id", curUser.getObjectId());
                            invite.put("state", 1);
                            invite.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                @Override
                                public void done(LCException e) {
                                    // This runs whether or not the save succeeded, since e from
                                    // saveInBackground is not read. The cloud function receives
                                    // the same union id, user id and inviter id plus code "1".
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("unionid", curUser.getString("wx_union_id"));
                                    params.put("user_id", curUser.getObjectId());
                                    params.put("friend_id", inviter.getObjectId());
                                    params.put("code", "1");
                                    LCCloud.<Number>callFunctionInBackground("invite_friend_suc_new", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                                        @Override
                                        public void done(final Number object, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null) {
                                                // The cloud function answers with a number: 1 means
                                                // success, and -1, -2 and -3 map to the network,
                                                // already-invited and mutual-invite messages. Any
                                                // other value falls to the unknown-error toast.
                                                int err = object.intValue();
                                                if (err == 1) {
                                                    // Refetching updates the cached current user before
                                                    // the list changes. The toast and the row removal
                                                    // run in the callback even if the fetch reports an
                                                    // error.
                                                    curUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                        @Override
                                                        public void done(LCObject object, LCException e) {
                                                            Tools.getInstance().ShowToast(getActivity(), "已奖励1元");
                                                            // Finds the invite row by its exact title and
                                                            // removes only the first match. Here the adapter is
                                                            // notified directly rather than through
                                                            // postAndNotifyAdapter.
                                                            for (int i = 0; i < missionArr.size(); i++) {
                                                                if (missionArr.get(i).title.equals("填邀请码奖励1元")) {
                                                                    missionArr.remove(i);
                                                                    break;
                                                                }
                                                            }
                                                            recyclerViewAdapter.notifyDataSetChanged();
                                                        }
                                                    }));

                                                } else if (err == -1) {
                                                    Tools.getInstance().ShowToast(getActivity(), "网络错误");
                                                } else if (err == -2) {
                                                    Tools.getInstance().ShowToast(getActivity(), "已经是被邀请的");
                                                } else if (err == -3) {
                                                    Tools.getInstance().ShowToast(getActivity(), "不能被邀请的好友的邀请");
                                                } else {
                                                    Tools.getInstance().ShowToast(getActivity(), "未知错误");
                                                }
                                            } else {
                                                Tools.getInstance().ShowError(getActivity(), e);
                                            }
                                        }
                                    }));
                                }
                            }));
                        }
                    }
                }
            }));
        }
    }

    /**
     * 判断是否是新用户：2021年7月2日至7月底，或2022年及以后注册的用户
     */
    private boolean isNewUser(LCUser currentUser) {
        // Decides from the account's creation time alone. A creation year above the cutoff year
        // returns true. Inside the cutoff year, only days after the first of one month count, and
        // every earlier time returns false. Calendar.MONTH counts from 0, hence the +1 before
        // comparing with a calendar month number.
        Date create = currentUser.getCreatedAt();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(create);
        if (calendar.get(Calendar.YEAR) > 2021) {
            return true;
        } else if (calendar.get(Calendar.YEAR) == 2021) {
            if (calendar.get(Calendar.MONTH) + 1 == 7 && calendar.get(Calendar.DATE) > 1) {
                return true;
            }
        }
        return false;
    }


    /**
     * 判断字符串是否为数字
     */
    private boolean isNumeric(String str) {

        // The pattern uses *, so matches() also succeeds on an empty string; both callers apply
        // their own length checks first. matches() needs the whole string to fit, so "12345"
        // returns true and "12a45" returns false.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * 加载广告
     */
    private void loadVideoAd() {

        // Asks for the phone-state and external-storage permissions with an explanatory message.
        // It then calls loadVideoAd2 whatever state the callback reports, so a denial does not
        // stop the ad attempt.
        Tools.getInstance().requestPermission(getActivity(), "存储权限用于缓存视频\n手机状态权限用于推荐，请同意", new Tools.PermissionCallback() {
            @Override
            public void permissionCallback(boolean state) {
                loadVideoAd2();
            }
        }, Arrays.asList(PermissionLists.getReadPhoneStatePermission(), PermissionLists.getWriteExternalStoragePermission()));

    }

    /**
     * 加载广告2
     */
    private void loadVideoAd2() {
        // Clearing the flag first means a reward earned in an earlier showing cannot pay out when
        // this one closes without a reward.
        isWatchVideoAd = false;
        // Nothing is loaded here. An ad is shown only if the auto-loading placement registered in
        // initView already has one ready; otherwise the user is told to retry in a few seconds.
        if (ATRewardVideoAutoAd.isAdReady("YOUR_VIDEO_PLACEMENT_ID")) {
            ATRewardVideoAutoAd.show(getActivity(), "YOUR_VIDEO_PLACEMENT_ID", new ATRewardVideoAutoEventListener() {
                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo entity) {
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {
                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError error, ATAdInfo entity) {
                    Tools.getInstance().ShowToast(getActivity(), error.getDesc());
                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo entity) {
                    // Pays out only when onReward set the flag during this showing. The flag is
                    // cleared at once, so a repeated close callback cannot call video_score2 a
                    // second time.
                    if (isWatchVideoAd) {
                        isWatchVideoAd = false;
                        Tools.getInstance().ShowHud(getContext());
                        LCCloud.<Number>callFunctionInBackground("video_score2", new HashMap<>()).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                            @Override
                            public void done(Number result, LCException e) {
                                Tools.getInstance().HideHud();
                                if (e == null) {
                                    // video_score2 returns -1 for an unknown user and -2 for a
                                    // network failure. Any other number counts as success: it
                                    // plays the coin sound and calls refresh, which reloads the
                                    // user and rebuilds the list.
                                    if (result.intValue() == -1) {
                                        Tools.getInstance().ShowToast(getContext(), "找不到这个用户，请重试 或 联系客服");
                                    } else if (result.intValue() == -2) {
                                        Tools.getInstance().ShowToast(getContext(), "网络错误，请重试 或 联系客服");
                                    } else {
                                        Tools.getInstance().ShowToast(getContext(), "奖励100金币");
                                        Tools.getInstance().playSound(R.raw.coin);
                                        refresh();
                                    }

                                } else {
                                    Tools.getInstance().ShowError(getActivity(), e);
                                }
                            }
                        }));
                    }
                }

                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo entity) {
                }

                @Override
                public void onReward(ATAdInfo entity) {
                    isWatchVideoAd = true;
                }
            });
        } else {
            Tools.getInstance().ShowToast(getContext(), "视频还没准备好，请稍等几秒再尝试");
        }
    }


    /**
     * Called when the fragment becomes the visible page. If the view exists but was never
     * initialised, initialisation happens now. Otherwise the current LeanCloud user is compared
     * with hasUser, and the list reloads only after a login or logout since the last load, so
     * ordinary revisits keep it as it is. The status bar is restyled on every call.
     */
    @Override
    public void fragmentVisible() {
        super.fragmentVisible();
        isVisible = true;
        if (mView != null) {
            if (!isInit) {
                isInit = true;
                initView();
            } else {
                LCUser user = LCUser.getCurrentUser();
                // Example: hasUser is true and the user has since logged out, so getCurrentUser is
                // null. hasUser becomes false, and reloadData rebuilds the list without the rows
                // that need a logged-in user.
                if (hasUser && user == null) {
                    hasUser = false;
                    reloadData();
                } else if (!hasUser && user != null) {
                    hasUser = true;
                    reloadData();
                }
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.onShow();
                }
            }
        }
        // isVisible was set true above, so this block runs whenever a host activity exists.
        if (isVisible && getActivity() != null) {
            BarUtils.setStatusBarLightMode(getActivity().getWindow(), false);
            BarUtils.setStatusBarColor(getActivity(), getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.shape_liner_color3));
        }
    }

    /**
     * 加载任务数据并刷新列表
     */
    protected void initData() {
        // initData2 rebuilds missionArr synchronously, and the posted task asks the adapter to
        // redraw once the main looper gets to it. Before initView2 has run, mRecyclerView is still
        // null, so the posted task returns without notifying.
        initData2();
        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
    }

    /**
     * 获取数据2
     */
    protected void initData2() {
        //先清空之前的数据
        missionArr.clear();
        // The notify is posted, not run. When initData2 runs on the main thread, the notify
        // executes only after the whole rebuild has finished, so it sees the filled list rather
        // than an empty one.
        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
        //再重现获取数据
        //当前用户
        LCObject currentUser = LCUser.getCurrentUser();
        // Dynamic missions come first, and only when Tools holds a mission JSON array. A null
        // array skips straight to the fixed missions.
        if (Tools.getInstance().mMissionJson != null) {

            String[] tags = null;
            if (currentUser != null && getActivity() != null) {
                // Completed dynamic missions are remembered per user for a single day. The
                // share_data store holds, under this key, a JSON object with nowDate and a
                // comma-separated tags string. Only an entry whose nowDate equals today's
                // yyyy-MM-dd yields tags; for example, a stored "sign,share" becomes the array
                // [sign, share].
                String key = "dynamic_mission_hidden_" + currentUser.getObjectId();
                MMKV m = MMKV.mmkvWithID("share_data");
                String v = m.decodeString(key, "");
                if (v != null && v.length() > 0) {
                    JSONObject value = JSON.parseObject(v);
                    Date now = new Date();
                    String format = "yyyy-MM-dd";
                    SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINESE);
                    String nowDate = sdf.format(now);
                    if (value.getString("nowDate").equals(nowDate)) {
                        String s_tags = value.getString("tags");
                        if (s_tags != null && s_tags.length() > 0) {
                            tags = s_tags.split(",");
                        }
                    } else {
                        // An entry from any other day is deleted, so missions completed on an
                        // earlier day show as open again.
                        m.removeValueForKey(key);
                    }
                }
            }

            for (int i = 0; i < Tools.getInstance().mMissionJson.size(); i++) {
                JSONObject jsondata = Tools.getInstance().mMissionJson.getJSONObject(i);
                String tag = jsondata.getString("tag");
                // A tag found in today's list marks the mission done. The row is still added, only
                // with the "(已完成)" title suffix.
                boolean isEnable = true;
                // Tags are compared by exact string match. With tags [sign, share], a mission
                // tagged share gets the (已完成) suffix and one tagged shop does not.
                if (tags != null) {
                    for (int t = 0; t < tags.length; t++) {
                        if (tags[t].equals(tag)) {
                            isEnable = false;
                        }
                    }
                }
                MissionData missionData = new MissionData();
                missionData.title = jsondata.getString("title");
                if (!isEnable)
                    missionData.title = jsondata.getString("title") + "(已完成)";
                missionData.desc = jsondata.getString("desc");
                missionData.process_txt = "";
                missionData.btnTitle = jsondata.getString("btnTitle");
                missionData.imgUrl = jsondata.getString("icon");
                missionData.goUrl = jsondata.getString("url");
                missionData.tag = jsondata.getString("tag");
                // getIntValue gives 0 when hot or score is absent, so missing numeric fields do
                // not stop the row from being built.
                missionData.hot = jsondata.getIntValue("hot");
                missionData.score = jsondata.getIntValue("score");
                // Every dynamic mission shares the MissionClickHandler handler.
                missionData.mOnMissionClick = new MissionClickHandler(this);
                missionArr.add(missionData);
            }
        }
        // A logged-out visitor always gets the invite-code row. A logged-in user gets it only when
        // all three hold: parent_user_id is empty or missing, is_first is below 1, and the account
        // was not created before a fixed cutoff day. A missing creation time counts as not old.
        boolean isNewUser = false;
        //是新用户
        if (currentUser != null) {//登录了
            if (currentUser.getString("parent_user_id") == null || currentUser.getString("parent_user_id").length() < 1) {//没填邀请码
                int is_first = currentUser.getInt("is_first");
                boolean is_old_user = false;
                Date create = currentUser.getCreatedAt();
                if (create != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(create);
                    if (calendar.get(Calendar.YEAR) < 2019) {
                        is_old_user = true;
                    } else if (calendar.get(Calendar.YEAR) == 2019) {
                        // Marks as old every account from an earlier year, and any account created
                        // before the cutoff day within the cutoff year.
                        if (calendar.get(Calendar.MONTH) + 1 < 5) {
                            is_old_user = true;
                        } else if (calendar.get(Calendar.MONTH) + 1 == 5) {
                            if (calendar.get(Calendar.DATE) < 18) {
                                is_old_user = true;
                            }
                        }
                    }
                }
                if (!is_old_user && is_first < 1) {
                    isNewUser = true;
                }
            }
        } else {//没有登录可以填写
            isNewUser = true;
        }
        if (isNewUser) {
            MissionData missionData = new MissionData();
            missionData.title = "填邀请码奖励1元";
            missionData.desc = "填写邀请码奖励1元现金";
            missionData.btnTitle = "+1元";
            missionData.image = R.drawable.yaoqingma;
            missionData.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData data) {
                    // The click is moved onto the UI thread before the dialog is built. The dialog
                    // itself opens from the onlogin callback handed to LoginUtils.setIlogin.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                @Override
                                public void onlogin() {
                                    new XPopup.Builder(getContext())
                                            .asInputConfirm("填写邀请码", "邀请码数字或包含邀请码的文案", new OnInputConfirmListener() {
                                                @Override
                                                public void onConfirm(String text) {
                                                    // Accepts either a bare numeric code or pasted text
                                                    // that wraps the code in asterisks; texts shorter
                                                    // than five characters are rejected before either
                                                    // path. In text, the code is what lies between the
                                                    // first and last *, and i2 >= i1 + 5 requires at
                                                    // least four characters between them. Example: "copy
                                                    // *123456* now" gives i1 = 5 and i2 = 12, so the
                                                    // code is "123456".
                                                    if (text != null && text.length() >= 5) {
                                                        if (isNumeric(text)) {
                                                            invite(text);
                                                        } else {
                                                            int i1 = text.indexOf("*"), i2 = text.lastIndexOf("*");
                                                            if (i1 != -1 && i2 != -1 && i2 >= 5 + i1) {
                                                                String code = text.substring(i1 + 1, i2);
                                                                // The own-code check runs again on the extracted
                                                                // code. invite then applies its own length and digit
                                                                // rules to it as well.
                                                                if (code.equals(String.valueOf(LCUser.getCurrentUser().getInt("invite_id")))) {
                                                                    Tools.getInstance().ShowToast(getActivity(), "不能填写自己的邀请码");
                                                                } else {
                                                                    invite(code);
                                                                }
                                                            } else {
                                                                Tools.getInstance().ShowToast(getActivity(), "邀请码不正确");
                                                            }
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowToast(getActivity(), "邀请码不正确");
                                                    }
                                                }
                                            })
                                            .show();
                                }
                            }, getActivity());
                        }
                    });
                }
            };

            missionArr.add(missionData);
        }
        // The invite-friends row is added for every visitor, logged in or not. Its click goes
        // through BindWxUtils.setBindWx and opens Invite2Activity from the onbind callback.
        MissionData missionData = new MissionData();
        missionData.title = "邀好友 得红包";
        missionData.desc = "每位6元，还有提成奖励！";
        missionData.btnTitle = "+10元";
        missionData.image = R.drawable.hongbao5;
        missionData.mOnMissionClick = new MissionData.OnMissionClick() {
            @Override
            public void onClick(MissionData data) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                            @Override
                            public void onbind() {
                                Intent intent = new Intent(getActivity(), Invite2Activity.class);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }, getActivity());
                    }
                });
            }
        };
        missionArr.add(missionData);

        // The first-purchase row shows for logged-out visitors and for users whose
        // jiesuan_order_num is below 1. The || short-circuits, so getInt is never called on a null
        // user.
        boolean isNewUser3 = currentUser == null || currentUser.getInt("jiesuan_order_num") < 1;
        if (isNewUser3) {
            MissionData missionData21 = new MissionData();
            missionData21.title = "首次购物再额外奖励2元";
            missionData21.desc = "限淘宝天猫商品，确认收货7天后奖励2元现金";
            missionData21.btnTitle = "+2元";
            missionData21.image = R.drawable.hongbao3;
            missionData21.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData data) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getActivity(), FLActivity.class);
                            getActivity().startActivity(intent);
                            getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                }
            };
            missionArr.add(missionData21);
        }

        // The three guide rows share the mission_data store. Each row stays in the list while its
        // flag (check_guide, is_search or is_lingqu) is false or missing, and drops out on the
        // first rebuild after that flag is stored as true.
        MMKV guide = MMKV.mmkvWithID("mission_data");
        boolean isCheckGuide = guide.decodeBool("check_guide", false);
        if (!isCheckGuide) {
            MissionData data = new MissionData();
            data.title = "查看省钱攻略";
            data.desc = "简单三步 轻松领返现";
            data.process_txt = "";
            data.btnTitle = "+200";
            data.image = R.drawable.icon_zn;
            data.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData data) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                @Override
                                public void onlogin() {
                                    Intent intent = new Intent(getActivity(), SelItemWeb.class);
                                    intent.putExtra("websiteUrl", "https://app.shopping-helper.example/newbie_guide.html");
                                    intent.putExtra("checkGuide", true);
                                    getActivity().startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }
                            }, getActivity());
                        }
                    });
                }
            };
            missionArr.add(data);
        }

        boolean isSerach = guide.decodeBool("is_search", false);
        if (!isSerach) {
            MissionData data = new MissionData();
            data.title = "搜索隐藏优惠券";
            data.desc = "使用搜素功能，你想要的都有优惠券";
            data.process_txt = "";
            data.btnTitle = "+200";
            data.image = R.drawable.icon_zs;
            data.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData data) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                @Override
                                public void onlogin() {
                                    Intent intent = new Intent(getActivity(), SearchActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }
                            }, getActivity());

                        }
                    });
                }
            };
            missionArr.add(data);
        }

        boolean isLingqu = guide.decodeBool("is_lingqu", false);
        if (!isLingqu) {
            MissionData data = new MissionData();
            data.title = "领取隐藏优惠券";
            data.desc = "领券后便宜哦～";
            data.process_txt = "";
            data.btnTitle = "+200";
            data.image = R.drawable.icon_hbq;
            data.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData data) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                @Override
                                public void onlogin() {
                                    // This row opens no screen; after the login step it only calls
                                    // Tools.setCurTab(0).
                                    Tools.getInstance().setCurTab(0);
                                }
                            }, getActivity());
                        }
                    });
                }
            };
            missionArr.add(data);
        }

        // Needs both the Tools isJiZan switch and a logged-in user whose is_try is 0.
        if (Tools.getInstance().isJiZan && currentUser != null) {
            boolean isTry = currentUser.getInt("is_try") == 0;
            if (isTry) {
                MissionData data = new MissionData();
                data.title = "分享好友 立得红包";
                data.desc = "名额有限 速速参与！";
                data.process_txt = "";
                data.btnTitle = "现金红包";
                data.image = R.drawable.share;
                data.mOnMissionClick = new MissionData.OnMissionClick() {
                    @Override
                    public void onClick(MissionData data) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                    @Override
                                    public void onlogin() {
                                        Intent intent = new Intent(getActivity(), JiZanActivity.class);
                                        getActivity().startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    }
                                }, getActivity());
                            }
                        });
                    }
                };
                missionArr.add(data);
            }
        }

        if (currentUser != null && Tools.getInstance().isPingfen) {
            MMKV mmkv = MMKV.mmkvWithID("count");
            boolean hasRate = mmkv.getBoolean("hasRate", false);
            String has_1pingfen = currentUser.getString("pingfen");
            int total_order = currentUser.getInt("agent_total_order_num");
            // The rating row appears when the local hasRate flag in the count store is set. It
            // also appears when the user's pingfen field is not "1" and agent_total_order_num is
            // at least 1. Example: pingfen null with one order shows the row, while pingfen "1"
            // with ten orders hides it unless hasRate is true.
            if (hasRate || (!(has_1pingfen != null && has_1pingfen.equals("1")) && total_order >= 1)) {
                MissionData data = new MissionData();
                data.title = "帮我点赞 立得红包";
                data.desc = "名额有限 速速参与！";
                data.process_txt = "";
                data.btnTitle = "现金红包";
                data.image = R.drawable.linghongbao;
                data.mOnMissionClick = new MissionData.OnMissionClick() {
                    @Override
                    public void onClick(MissionData data) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                    @Override
                                    public void onlogin() {
                                        Intent intent = new Intent(getActivity(), PingfenActivity.class);
                                        getActivity().startActivity(intent);
                                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    }
                                }, getActivity());
                            }
                        });
                    }
                };
                missionArr.add(data);
            }
        }
        MissionData missionData2 = new MissionData();
        missionData2.title = "看视频赚金币";
        missionData2.desc = "看视频，拿金币，每天最多500";
        missionData2.btnTitle = "+100";
        missionData2.image = R.drawable.icon_video;
        missionData2.mOnMissionClick = new MissionData.OnMissionClick() {
            @Override
            public void onClick(MissionData data) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                            @Override
                            public void onbind() {
                                LCObject user = LCUser.getCurrentUser();
                                Tools.getInstance().ShowHud(getContext());
                                LCQuery<LCObject> query = new LCQuery<>("video_score_record");
                                query.whereEqualTo("user_id", user.getObjectId());
                                // Builds today's local midnight by zeroing the hour, minute,
                                // second and millisecond of the current time. It then counts this
                                // user's video_score_record rows created after that moment. Fewer
                                // than 5 rows starts the ad flow, and 5 or more shows the
                                // daily-limit toast; four rewarded videos today give count 4, so
                                // one more is allowed.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                query.whereGreaterThan("createdAt", calendar.getTime());
                                query.countInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CountCallback() {
                                    @Override
                                    public void done(int count, LCException e) {
                                        Tools.getInstance().HideHud();
                                        if (e == null) {
                                            if (count < 5) {
                                                //今天观看少于5次，加载视频广告
                                                loadVideoAd();
                                            } else {
                                                Tools.getInstance().ShowToast(getContext(), "一天只能完成5次");
                                            }
                                        } else {
                                            Tools.getInstance().ShowError(getActivity(), e);
                                        }
                                    }
                                }));
                            }
                        }, getActivity());
                    }
                });
            }
        };
        missionArr.add(missionData2);


        MissionData missionData3 = new MissionData();
        missionData3.title = "走路赚金币";
        missionData3.desc = "走路多多，金币多多";
        missionData3.btnTitle = "赚金币";
        missionData3.image = R.drawable.icon_run;
        missionData3.mOnMissionClick = new MissionData.OnMissionClick() {
            @Override
            public void onClick(MissionData data) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                            @Override
                            public void onbind() {
                                Intent intent = new Intent(getContext(), RunActivity.class);
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }, getActivity());
                    }
                });
            }
        };
        missionArr.add(missionData3);

        // is_white stays 0 for a logged-out visitor, but the condition below also requires a user,
        // so visitors never see this row. For logged-in users, the values -1 and 2 hide it.
        int is_white = 0;
        if (currentUser != null) {
            is_white = currentUser.getInt("is_white");
        }

        if (currentUser != null && is_white != -1 && is_white != 2) {
            MissionData missionData4 = new MissionData();
            missionData4.title = "邀好友关注小鹿公众号";
            missionData4.btnTitle = "+10元";
            missionData4.image = R.drawable.wx_icon;
            missionData4.desc = "奖红包，不需要下载APP，锁定粉丝";
            missionData4.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData data) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                                @Override
                                public void onbind() {
                                    Intent intent = new Intent(getActivity(), InviteWechatActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }
                            }, getActivity());
                        }
                    });
                }
            };
            missionArr.add(missionData4);
        }

        if (currentUser != null) {
            // The follow row needs is_gzh 0, is_white neither -1 nor 2, and get_gzh_hb 0. All
            // three are read from the cached current user object.
            boolean is_gzh = currentUser.getInt("is_gzh") == 0;
            int is_sj_white = currentUser.getInt("is_white");
            int get_gzh_hb = currentUser.getInt("get_gzh_hb");
            if (is_gzh && is_sj_white != -1 && is_sj_white != 2 && get_gzh_hb == 0) {
                MissionData missionData5 = new MissionData();
                missionData5.title = "关注\"小鹿助手\"公众号";
                missionData5.desc = "可领红包，取消关注将回收奖励";
                missionData5.image = R.drawable.wx_icon;
                missionData5.btnTitle = "领红包";
                missionData5.mOnMissionClick = new MissionData.OnMissionClick() {
                    @Override
                    public void onClick(MissionData data) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                                    @Override
                                    public void onbind() {
                                        // Launches a WeChat mini program through the WeChat open
                                        // SDK, using the mini program id held by Tools. The page
                                        // path carries the article address as its goUrl query
                                        // value, and Uri.encode escapes that address's ':' and '/'
                                        // so it stays inside that one parameter. The request
                                        // targets the released mini program and is sent through
                                        // the shared API object in Tools.
                                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                        req.userName = Tools.getInstance().miniprograme_gc_id;
                                        String goUrl = "https://article.shopping-helper.example/official-account-intro";
                                        String path = "/pages/forApp/goweb/goweb?goUrl=" + Uri.encode(goUrl);
                                        req.path = path;  //拉起的小程序页面路径
                                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 0为正式版
                                        Tools.getInstance().miniprograme_api.sendReq(req);
                                    }
                                }, getActivity());
                            }
                        });
                    }
                };
                missionArr.add(missionData5);
            }
        }


        if (currentUser != null) {
            // Progress toward the next coupon is agent_total_cash modulo 15. For 37.5: (int)(37.5
            // / 15) = 2, is_cash = 37.5 - 30 = 7.5 and lave = 7.5, so the text reads 还差7.5元 and
            // process_now = (int)(15 - 7.5) = 7 of process_max 15, drawn in 5 sections. An exact
            // multiple such as 30.0 gives is_cash 0 and lave 15, so the full amount shows as still
            // needed.
            double total_cash = currentUser.getDouble("agent_total_cash");
            double total_gid = 15.0;//每组的返现金额
            double is_cash = total_cash - (((int) (total_cash / total_gid)) * total_gid);
            double lave = total_gid - is_cash;
            MissionData data = new MissionData();
            data.title = "返现送红包券";
            data.desc = "返现累计每次满15元，就送一张红包券";
            data.btnTitle = "红包券";
            data.image = R.drawable.newbie_red_on;
            data.process_txt = String.format(Locale.CHINESE, "还差%.1f元", lave);
            data.process_max = 15;
            data.process_now = (int) (total_gid - lave);
            data.process_section_num = 5;
            data.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData data) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                                @Override
                                public void onbind() {
                                    Intent intent = new Intent(getActivity(), XmCouponActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }
                            }, getActivity());
                        }
                    });

                }
            };
            missionArr.add(data);
        } else {
            // Logged-out visitors get the same coupon row with nothing earned: the text shows 15.0
            // still needed and process_now is 0.
            MissionData data = new MissionData();
            data.title = "返现送红包券";
            data.desc = "返现累计每次满15元，就送一张红包券";
            data.btnTitle = "红包券";
            double total_gid = 15.0;
            data.process_txt = String.format(Locale.CHINESE, "还差%.1f元", total_gid);
            data.process_max = 15;
            data.process_now = (int) (total_gid - total_gid);
            data.image = R.drawable.newbie_red_on;
            data.process_section_num = 5;
            data.mOnMissionClick = new MissionData.OnMissionClick() {
                @Override
                public void onClick(MissionData data) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                                @Override
                                public void onbind() {
                                    Intent intent = new Intent(getActivity(), XmCouponActivity.class);
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }
                            }, getActivity());

                        }
                    });

                }
            };

            missionArr.add(data);
        }
    }


    protected void initView() {

        // Registers the two reward-video placement ids with the auto-loading SDK before any
        // mission can show an ad. Both branches run initData before initView2, so missionArr is
        // already filled when the new adapter receives it. The notify posted by initData meanwhile
        // finds a null RecyclerView and does nothing.
        ATRewardVideoAutoAd.addPlacementId("YOUR_VIDEO_PLACEMENT_ID", "YOUR_VIDEO_PLACEMENT_ID_2");

        if (LCUser.getCurrentUser() != null) {
            hasUser = true;
            initData();
            initView2();
        } else {
            userInfo = null;
            initData();
            initView2();

        }
    }

    protected void initView2() {
        // Stops before touching any view when Tools reports the host activity as destroyed.
        if (Tools.getInstance().isActivityDestory(getActivity())) return;
        TextView score_record = mView.findViewById(R.id.score_record);
        score_record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(getContext(), ScoreRecordActivity.class);
                        getActivity().startActivity(intent);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, getActivity());

            }
        });

        TextView back_btn = mView.findViewById(R.id.back_btn);
        back_btn.setVisibility(View.GONE);

        TextView refresh_btn = mView.findViewById(R.id.refresh_btn);
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts only after initialisation. With a user, it refetches the account
                // under the HUD and rebuilds the list in the callback even if the fetch failed.
                // Without a user, it clears userInfo and rebuilds at once.
                if (isInit) {
                    LCObject currentUser = LCUser.getCurrentUser();
                    if (currentUser != null) {
                        hasUser = true;
                        Tools.getInstance().ShowHud(getContext());
                        currentUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                            @Override
                            public void done(LCObject lcObject, LCException e) {
                                Tools.getInstance().HideHud();
                                initData();
                            }
                        }));

                    } else {
                        hasUser = false;
                        userInfo = null;
                        initData();

                    }
                }
            }
        });

        canRefreshLayout = mView.findViewById(R.id.refresh);
        // Pull-to-refresh and load-more are both turned off, so this layout only hosts the list.
        // Reloads come from the refresh button, refresh and reloadData.
        canRefreshLayout.setStyle(1, 1);
        canRefreshLayout.setRefreshEnabled(false);
        canRefreshLayout.setLoadMoreEnabled(false);

        mRecyclerView = mView.findViewById(R.id.can_content_view);
        mRecyclerView.setHasFixedSize(true);
        // A staggered grid with a single span lays the mission cards out in one vertical column.
        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter receives the same missionArr instance, so later clear and add calls on the
        // list change what it shows once it is notified.
        recyclerViewAdapter = new MissionRecyclerViewAdapter(getContext(), this, missionArr);
        mRecyclerView.setAdapter(recyclerViewAdapter);
        if (recyclerViewAdapter != null) recyclerViewAdapter.onShow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated and styled only once, then reused on every later onCreateView.
        // Initialisation starts here only if fragmentVisible already ran while no view existed
        // yet.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_mission, container, false);
            if (getActivity() != null) {
                BarUtils.setStatusBarLightMode(getActivity().getWindow(), false);
                ViewGroup stateBar = mView.findViewById(R.id.toolbar);
                // Gives the toolbar a top margin equal to the status bar height, so its content
                // sits below the status bar.
                BarUtils.addMarginTopEqualStatusBarHeight(stateBar);
                BarUtils.setStatusBarColor(getActivity(), getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.shape_liner_color3));
            }
            if (isVisible && !isInit) {
                isInit = true;
                initView();
            }
        }
        // A view can have only one parent, and adding the cached view while it is still attached
        // to the previous container would throw IllegalStateException. It is therefore detached
        // before being returned.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) parent.removeView(mView);
        // Stores this instance in the Tools singleton so other code can reach it; onDestroy clears
        // the reference again.
        Tools.getInstance().missionFragment = this;
        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Tools.getInstance().missionFragment = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A positive getScore is shown once as a coin toast when the fragment resumes, then reset
        // to 0. The next resume stays silent until the field is set again.
        if (getScore > 0) {
            Tools.getInstance().ShowToast(getActivity(), String.format(Locale.CHINESE, "获得奖励 %d金币", getScore));
            getScore = 0;
        }
    }

    /**
     * 在RecyclerView不处于布局计算时刷新adapter，否则重新post
     */
    protected void postAndNotifyAdapter(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
        // RecyclerView throws IllegalStateException if its adapter is notified while it computes a
        // layout. The task therefore reposts itself until isComputingLayout is false. A null
        // RecyclerView, as before initView2 has run, ends the attempt without notifying.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) {
                    return;
                }
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyDataSetChanged();
                } else {
                    postAndNotifyAdapter(handler, recyclerView, adapter);
                }
            }
        });
    }

    /**
     * 刷新
     */
    protected void refresh() {
        // Does nothing before initialisation. With a user, it shows the HUD, refetches the account
        // and rebuilds in the callback even if the fetch failed. Without one, it resets hasUser
        // and userInfo and rebuilds at once. initData already posts a notify, so each path posts a
        // second one.
        if (isInit) {
            LCObject currentUser = LCUser.getCurrentUser();
            if (currentUser != null) {
                hasUser = true;
                Tools.getInstance().ShowHud(getContext());
                currentUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                    @Override
                    public void done(LCObject lcObject, LCException e) {
                        Tools.getInstance().HideHud();
                        initData();
                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                    }
                }));

            } else {
                hasUser = false;
                userInfo = null;
                initData();
                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
            }
        }
    }

    /**
     * 重新加载数据
     */
    public void reloadData() {
        // Follows the same steps as refresh but without the HUD, so the reload that
        // fragmentVisible triggers on a login change shows no loading indicator. The fetch result
        // and any error are ignored, and the list is rebuilt either way.
        if (isInit) {
            LCObject currentUser = LCUser.getCurrentUser();
            if (currentUser == null) {
                hasUser = false;
                userInfo = null;
                initData();
                postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
            } else {
                hasUser = true;
                currentUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                    @Override
                    public void done(LCObject lcObject, LCException e) {
                        initData();
                        postAndNotifyAdapter(handler, mRecyclerView, recyclerViewAdapter);
                    }
                }));
            }
        }
    }

}
