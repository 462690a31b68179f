package com.daltatro.xiami.view.me;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;
import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitialAutoAd;
import com.anythink.interstitial.api.ATInterstitialAutoEventListener;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.InviteConfig;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Screen state lives in fields because the cloud and ad callbacks run after initView returns and
 * must reach the same views and caches; the coin layouts are the tap targets for the hourly bonus,
 * the bonus steps, the video reward and the lucky steps, in that order.
 */
public class RunActivity extends MyBaseActivity {
    /**
     * Set only by onReward and read when the video closes, so the video bonus is claimed only if
     * the ad reported a reward before it was closed.
     */
    private boolean rewardGranted = false;
    /**
     * Finished invite poster, built once with the QR code drawn on it and then reused by every
     * later share while this activity lives.
     */
    private Bitmap posterBitmap;
    /**
     * Hidden together with the share button once the user has 50 or more invites, since the invite
     * bonus can grow no further.
     */
    ViewGroup leftVpLayout;
    TextView totalRunNumText;//当日步数
    TextView runNumText;//可兑换步数
    TextView inviteNumText;//有效邀请
    TextView nowPercentText;//当前加成
    /**
     * Shows how much invite bonus is still to be earned, counted as 100 minus the current bonus.
     */
    TextView leftPercentText;
    TextView percentDescText;//×% 去提升
    /**
     * Opens the invite share flow; refreshStats hides it at 50 or more invites.
     */
    ViewGroup stepShareButton;
    TextView bonusStepsText;//+×步
    //任务倒计时
    CountdownView sharpCountdown;//一小时奖励倒计时
    CountdownView videoCountdown;//看视频倒计时
    TextView bonusLabel500;//500步
    TextView bonusLabel1000;//1000步
    TextView luckyNumText;//幸运步数
    /**
     * coin1 to coin4 are bound in initView before refreshStats first runs, and refreshStats turns
     * each one on, off or into a countdown.
     */
    ViewGroup coin1Layout;
    ViewGroup coin2Layout;
    ViewGroup coin3Layout;
    ViewGroup coin4Layout;
    /**
     * Short invite link from the get_normal_short_url cloud function; it stays null until the
     * first successful call and then skips that call on later shares.
     */
    private String shortShareUrl;

    @Override
    protected int getLayoutId() {
        // Layout that initView fills; every findViewById below depends on the ids in this layout.
        return R.layout.activity_run;
    }

    /**
     * Plays the rewarded video for the coin3 bonus and claims run_video_bonus only when the ad
     * both granted a reward and was closed; if no ad is loaded it only shows a toast.
     */
    private void showRewardVideo() {
        // Cleared before each show so a grant left over from an earlier video cannot release a
        // claim for this one.
        rewardGranted = false;
        // The placement is registered in initView, so an ad may be loading in the background;
        // isAdReady fails until it has finished.
        if (ATRewardVideoAutoAd.isAdReady("YOUR_REWARD_VIDEO_PLACEMENT_ID")) {
            ATRewardVideoAutoAd.show(RunActivity.this, "YOUR_REWARD_VIDEO_PLACEMENT_ID", new ATRewardVideoAutoEventListener() {
                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo entity) {


                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo entity) {


                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError errorCode, ATAdInfo entity) {
                    // A failed play only shows the ad error text; rewardGranted stays false, so
                    // nothing is claimed.
                    Tools.getInstance().ShowToast(RunActivity.this, errorCode.getDesc());
                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo entity) {
                    // The claim waits for the close event instead of running in onReward, so the
                    // server call happens after the user has left the video.
                    if (rewardGranted) {
                        // Reset before the network call, so a second close event for the same
                        // video cannot send a second claim.
                        rewardGranted = false;
                        LCUser.getCurrentUser();
                        // Sends an empty parameter map, unlike the other bonus calls that pass
                        // user_id.
                        LCCloud.<String>callFunctionInBackground("run_video_bonus", new HashMap<>()).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String o, LCException e) {
                                if (e != null) {
                                    Tools.getInstance().ShowError(RunActivity.this, e);
                                } else {
                                    // A null reply with no exception is treated as a server fault
                                    // and only shows a generic toast.
                                    if (o == null) {
                                        Tools.getInstance().ShowToast(RunActivity.this, "错误，请重试 或 联系客服");
                                    } else {
                                        JSONObject jsonObject = JSON.parseObject(o);
                                        int err_code = jsonObject.getIntValue("code");
                                        // Code 0 means the bonus was granted: the screen is
                                        // reloaded so the new counts and coin timers show, and the
                                        // coin sound plays.
                                        if (err_code == 0) {
                                            refreshStats();
                                            Tools.getInstance().playSound(R.raw.coin);
                                        } else {
                                            String msg = jsonObject.getString("errmsg");
                                            Tools.getInstance().ShowToast(RunActivity.this, msg);
                                        }
                                    }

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
                    // Only records the grant; the claim itself is made later in
                    // onRewardedVideoAdClosed.
                    rewardGranted = true;
                }
            });
        } else {
            Tools.getInstance().ShowToast(RunActivity.this, "视频还没准备好，请稍等几秒再尝试");
        }
    }

    /**
     * Reloads the user and their run_info record and redraws the screen from them; with no
     * logged-in user it shows fixed defaults at the end. Each coin follows one pattern: it is
     * shown and bobbing when the claim is open, hidden when the day's limit is reached, or for
     * coin1 and coin3 shown but not clickable with a countdown while the wait is still running.
     */
    private void refreshStats() {
        final LCUser currentUser = LCUser.getCurrentUser();

        if (currentUser != null) {
            // The run_info query is nested in this callback, so the step numbers are read only
            // after the user fetch has finished.
            currentUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject lcObject, LCException e) {
                    // Reads from currentUser itself and not from the callback argument, then uses
                    // the value for the invite bonus text.
                    int invite_num = currentUser.getInt("invite_num");
                    // Each invite adds 2 percent, so the bonus text only fits values below 100
                    // percent, which is why 50 is the cut-off.
                    if (invite_num < 50) {
                        inviteNumText.setText(String.format(Locale.CHINESE, "%d个", invite_num));
                        // With 12 invites this gives "24%" here and "76%" on the next line; %% in
                        // the format prints a single percent sign.
                        String nowPercent = String.format(Locale.CHINESE, "%d%%", invite_num * 2);
                        String leftPercent = String.format(Locale.CHINESE, "%d%%", 100 - invite_num * 2);
                        nowPercentText.setText(nowPercent);
                        leftPercentText.setText(leftPercent);
                        percentDescText.setText(String.format(Locale.CHINESE, "当前步数加成%s 去提升", nowPercent));
                    } else {
                        // At 50 or more invites the texts are left as they were and the share
                        // button and left panel are hidden.
                        stepShareButton.setVisibility(View.GONE);
                        leftVpLayout.setVisibility(View.GONE);
                    }


                    // Each user is expected to have one run_info row keyed by their objectId;
                    // getFirstInBackground takes the first match.
                    LCQuery<LCObject> query = new LCQuery<>("run_info");
                    query.whereEqualTo("user_id", currentUser.getObjectId());
                    query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                        @Override
                        public void done(LCObject o, LCException e) {
                            if (e == null) {
                                // No record yet: both counts show 0, the hourly and video coins
                                // are open, the bonus and lucky coins are hidden, and a new row is
                                // created for next time.
                                if (o == null) {
                                    totalRunNumText.setText("0");
                                    runNumText.setText("0");
                                    coin1Layout.setVisibility(View.VISIBLE);
                                    // Moves the coin from 0 to 22 pixels down over 500 ms and back
                                    // again without end, so the coin bobs up and down;
                                    // setFillAfter keeps the end position when it stops.
                                    TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, 22);
                                    animation1.setDuration(500);// 设置动画持续时间
                                    animation1.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                    animation1.setRepeatCount(Animation.INFINITE);
                                    animation1.setRepeatMode(Animation.REVERSE);
                                    coin1Layout.startAnimation(animation1);
                                    // clearAnimation comes before hiding because a running
                                    // fill-after animation can keep drawing the view.
                                    coin2Layout.clearAnimation();
                                    coin2Layout.setVisibility(View.INVISIBLE);

                                    coin3Layout.setVisibility(View.VISIBLE);
                                    TranslateAnimation animation3 = new TranslateAnimation(0, 0, 0, 18);
                                    animation3.setDuration(550);// 设置动画持续时间
                                    animation3.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                    animation3.setRepeatCount(Animation.INFINITE);
                                    animation3.setRepeatMode(Animation.REVERSE);
                                    coin3Layout.startAnimation(animation3);
                                    coin4Layout.clearAnimation();
                                    coin4Layout.setVisibility(View.INVISIBLE);

                                    //将记录保存下来
                                    LCObject run_info = new LCObject("run_info");
                                    // Links the new row to the user so the query above finds it
                                    // next time.
                                    run_info.put("user_id", currentUser.getObjectId());
                                    String parent_user_id = currentUser.getString("parent_user_id");
                                    // parent_user_id is copied only when it is longer than 10
                                    // characters, so empty or short values are not stored.
                                    if (parent_user_id != null && parent_user_id.length() > 10) {
                                        run_info.put("parent_user_id", parent_user_id);
                                    }
                                    // The save result is not checked; if the save fails, the next
                                    // refresh finds no record and tries again.
                                    run_info.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                        @Override
                                        public void done(LCException e) {

                                        }
                                    }));

                                } else {
                                    // One timestamp is shared by the sync, hourly, video and lucky
                                    // checks so they all judge the same moment.
                                    Date now = new Date();

                                    Date sync_time = o.getDate("sync_time");
                                    if (sync_time != null) {
                                        Calendar c = Calendar.getInstance();
                                        c.setTime(now);
                                        Calendar c1 = Calendar.getInstance();
                                        c1.setTime(sync_time);
                                        // Same day means matching day of month, month and year in
                                        // the device's default calendar, so the daily counts reset
                                        // at local midnight.
                                        if (c.get(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == c1.get(Calendar.MONTH) && c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)) {
                                            //同一天内
                                            int today_total_steps = o.getInt("today_total_steps");
                                            //当日总步数
                                            totalRunNumText.setText(String.valueOf(today_total_steps));
                                            //可兑换步数
                                            int exchange_steps = o.getInt("exchange_steps");
                                            runNumText.setText(String.valueOf(exchange_steps));

                                            //奖励步数
                                            int bonus_steps = o.getInt("bonus_steps");
                                            // Extra bonus steps turn coin2 on with its own
                                            // 20-pixel, 450 ms bob; at 0 or less the coin is
                                            // hidden.
                                            if (bonus_steps > 0) {
                                                bonusStepsText.setText(String.valueOf(bonus_steps));
                                                TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, 20);
                                                animation2.setDuration(450);// 设置动画持续时间
                                                animation2.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                                animation2.setRepeatCount(Animation.INFINITE);
                                                animation2.setRepeatMode(Animation.REVERSE);
                                                coin2Layout.startAnimation(animation2);
                                                coin2Layout.setVisibility(View.VISIBLE);
                                            } else {
                                                coin2Layout.clearAnimation();
                                                coin2Layout.setVisibility(View.INVISIBLE);
                                            }


                                        } else {
                                            // The last sync was on another day, so today's totals
                                            // show as 0 whatever the row still holds.
                                            totalRunNumText.setText("0");
                                            runNumText.setText("0");
                                            coin2Layout.clearAnimation();
                                            coin2Layout.setVisibility(View.INVISIBLE);
                                        }
                                    } else {
                                        // A row that has never been synced shows zero counts and
                                        // no bonus coin.
                                        totalRunNumText.setText("0");
                                        runNumText.setText("0");
                                        coin2Layout.clearAnimation();
                                        coin2Layout.setVisibility(View.INVISIBLE);
                                    }


                                    //检查1小时
                                    Date sharp_time = o.getDate("sharp_time");
                                    // sharp_time is the last hourly claim; no value, or a value
                                    // from another day, makes the coin claimable at once.
                                    if (sharp_time != null) {
                                        Calendar c = Calendar.getInstance();
                                        c.setTime(now);
                                        Calendar c1 = Calendar.getInstance();
                                        c1.setTime(sharp_time);
                                        if (c.get(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == c1.get(Calendar.MONTH) && c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)) {
                                            //间隔超过一小时
                                            long diff = now.getTime() - sharp_time.getTime();
                                            // Open only if more than one hour (3,600,000 ms) has
                                            // passed and fewer than 3 hourly bonuses were taken
                                            // today.
                                            if (diff > 60 * 60 * 1000 && o.getInt("sharp_bonus_count") < 3) {
                                                coin1Layout.setVisibility(View.VISIBLE);
                                                TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, 22);
                                                animation1.setDuration(500);// 设置动画持续时间
                                                animation1.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                                animation1.setRepeatCount(Animation.INFINITE);
                                                animation1.setRepeatMode(Animation.REVERSE);
                                                coin1Layout.startAnimation(animation1);
                                            } else {
                                                // Three claims today closes the hourly coin until
                                                // the date changes.
                                                if (o.getInt("sharp_bonus_count") >= 3) {
                                                    coin1Layout.clearAnimation();
                                                    coin1Layout.setVisibility(View.INVISIBLE);
                                                } else {
                                                    // Under 3 claims but within the hour: the coin stays
                                                    // on screen, its 500 label gives way to a countdown
                                                    // and it stops taking taps.
                                                    coin1Layout.setVisibility(View.VISIBLE);
                                                    TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, 22);
                                                    animation1.setDuration(500);// 设置动画持续时间
                                                    animation1.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                                    animation1.setRepeatCount(Animation.INFINITE);
                                                    animation1.setRepeatMode(Animation.REVERSE);
                                                    coin1Layout.startAnimation(animation1);
                                                    //条件不满，倒计时
                                                    bonusLabel500.setVisibility(View.INVISIBLE);
                                                    // If the last claim was 20 minutes ago, diff is
                                                    // 1,200,000 and the countdown starts at 2,400,000
                                                    // ms, that is 40 minutes.
                                                    long leftTime = 60 * 60 * 1000 - diff;
                                                    sharpCountdown.setVisibility(View.VISIBLE);
                                                    sharpCountdown.start(leftTime);
                                                    // Taps are blocked until sharpCountdown's end
                                                    // listener makes the coin clickable again and
                                                    // reloads the screen.
                                                    coin1Layout.setClickable(false);
                                                }
                                            }
                                        } else {
                                            // The last claim was on an earlier day, so today's
                                            // limit and wait start over.
                                            coin1Layout.setVisibility(View.VISIBLE);
                                            TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, 22);
                                            animation1.setDuration(500);// 设置动画持续时间
                                            animation1.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                            animation1.setRepeatCount(Animation.INFINITE);
                                            animation1.setRepeatMode(Animation.REVERSE);
                                            coin1Layout.startAnimation(animation1);
                                            //不是同一天，直接可领奖
                                        }
                                    } else {
                                        // No hourly claim has ever been recorded, so the coin is
                                        // open.
                                        coin1Layout.setVisibility(View.VISIBLE);
                                        TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, 22);
                                        animation1.setDuration(500);// 设置动画持续时间
                                        animation1.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                        animation1.setRepeatCount(Animation.INFINITE);
                                        animation1.setRepeatMode(Animation.REVERSE);
                                        coin1Layout.startAnimation(animation1);

                                    }


                                    //检查5分钟
                                    Date video_time = o.getDate("video_time");
                                    // video_time is the last video bonus; this follows the same
                                    // rules as the hourly coin but with a 5 minute wait and the
                                    // video_count limit.
                                    if (video_time != null) {
                                        Calendar c = Calendar.getInstance();
                                        c.setTime(now);
                                        Calendar c1 = Calendar.getInstance();
                                        c1.setTime(video_time);
                                        if (c.get(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == c1.get(Calendar.MONTH) && c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)) {
                                            //间隔超过5分钟
                                            long diff = now.getTime() - video_time.getTime();
                                            // Open only when more than 300,000 ms have passed and
                                            // fewer than 3 videos were claimed today.
                                            if (diff > 5 * 60 * 1000 && o.getInt("video_count") < 3) {
                                                coin3Layout.setVisibility(View.VISIBLE);
                                                TranslateAnimation animation3 = new TranslateAnimation(0, 0, 0, 18);
                                                animation3.setDuration(550);// 设置动画持续时间
                                                animation3.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                                animation3.setRepeatCount(Animation.INFINITE);
                                                animation3.setRepeatMode(Animation.REVERSE);
                                                coin3Layout.startAnimation(animation3);
                                            } else {
                                                // After 3 video bonuses today the coin is hidden
                                                // until the date changes.
                                                if (o.getInt("video_count") >= 3) {
                                                    coin3Layout.clearAnimation();
                                                    coin3Layout.setVisibility(View.INVISIBLE);
                                                } else {
                                                    coin3Layout.setVisibility(View.VISIBLE);
                                                    TranslateAnimation animation3 = new TranslateAnimation(0, 0, 0, 18);
                                                    animation3.setDuration(550);// 设置动画持续时间
                                                    animation3.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                                    animation3.setRepeatCount(Animation.INFINITE);
                                                    animation3.setRepeatMode(Animation.REVERSE);
                                                    coin3Layout.startAnimation(animation3);
                                                    //条件不满，倒计时
                                                    bonusLabel1000.setVisibility(View.INVISIBLE);
                                                    // A video claimed 2 minutes ago gives diff 120,000
                                                    // and a countdown of 180,000 ms, that is 3 minutes.
                                                    long leftTime = 5 * 60 * 1000 - diff;
                                                    videoCountdown.setVisibility(View.VISIBLE);
                                                    videoCountdown.start(leftTime);
                                                    // Made clickable again only by videoCountdown's end
                                                    // listener in initView.
                                                    coin3Layout.setClickable(false);
                                                }
                                            }
                                        } else {
                                            // A video bonus from an earlier day does not count
                                            // against today.
                                            coin3Layout.setVisibility(View.VISIBLE);
                                            TranslateAnimation animation3 = new TranslateAnimation(0, 0, 0, 18);
                                            animation3.setDuration(550);// 设置动画持续时间
                                            animation3.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                            animation3.setRepeatCount(Animation.INFINITE);
                                            animation3.setRepeatMode(Animation.REVERSE);
                                            coin3Layout.startAnimation(animation3);
                                            //不是同一天，直接可领奖
                                        }
                                    } else {
                                        // No video bonus has ever been recorded, so the coin is
                                        // open.
                                        coin3Layout.setVisibility(View.VISIBLE);
                                        TranslateAnimation animation3 = new TranslateAnimation(0, 0, 0, 18);
                                        animation3.setDuration(550);// 设置动画持续时间
                                        animation3.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                        animation3.setRepeatCount(Animation.INFINITE);
                                        animation3.setRepeatMode(Animation.REVERSE);
                                        coin3Layout.startAnimation(animation3);
                                    }

                                    //检查88分钟
                                    Date lucky_time = o.getDate("lucky_time");
                                    // lucky_time is the last lucky claim, with an 88 minute wait
                                    // and a limit of 5 a day; unlike the other two timers this
                                    // coin is simply hidden while waiting, with no countdown.
                                    if (lucky_time != null) {
                                        Calendar c = Calendar.getInstance();
                                        c.setTime(now);
                                        Calendar c1 = Calendar.getInstance();
                                        c1.setTime(lucky_time);
                                        if (c.get(Calendar.DAY_OF_MONTH) == c1.get(Calendar.DAY_OF_MONTH) && c.get(Calendar.MONTH) == c1.get(Calendar.MONTH) && c.get(Calendar.YEAR) == c1.get(Calendar.YEAR)) {
                                            //间隔超过88分钟
                                            long diff = now.getTime() - lucky_time.getTime();
                                            // 88 minutes is 5,280,000 ms; both the wait and a
                                            // count under 5 must hold.
                                            if (diff > 88 * 60 * 1000 && o.getInt("lucky_count") < 5) {
                                                coin4Layout.setVisibility(View.VISIBLE);
                                                TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, 22);
                                                animation1.setDuration(500);// 设置动画持续时间
                                                animation1.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                                animation1.setRepeatCount(Animation.INFINITE);
                                                animation1.setRepeatMode(Animation.REVERSE);
                                                coin4Layout.startAnimation(animation1);
                                                // The shown amount comes from MMKV and falls back to
                                                // 120 until a lucky claim has stored a new value;
                                                // the claim in initView sends this same stored
                                                // number.
                                                MMKV kv = MMKV.mmkvWithID("SP");
                                                int luckyNum = kv.getInt("luckyNum", 120);
                                                luckyNumText.setText(String.valueOf(luckyNum));
                                            } else {
                                                // Still waiting or already at 5 today: the coin is
                                                // hidden and the next refresh decides again.
                                                coin4Layout.clearAnimation();
                                                coin4Layout.setVisibility(View.INVISIBLE);
                                            }
                                        } else {
                                            // A lucky claim from an earlier day leaves the coin
                                            // open with the stored amount.
                                            coin4Layout.setVisibility(View.VISIBLE);
                                            TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, 22);
                                            animation1.setDuration(500);// 设置动画持续时间
                                            animation1.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                            animation1.setRepeatCount(Animation.INFINITE);
                                            animation1.setRepeatMode(Animation.REVERSE);
                                            coin4Layout.startAnimation(animation1);
                                            MMKV kv = MMKV.mmkvWithID("SP");
                                            int luckyNum = kv.getInt("luckyNum", 120);
                                            luckyNumText.setText(String.valueOf(luckyNum));
                                            //不是同一天，直接可领奖
                                        }
                                    } else {
                                        // No lucky claim has ever been recorded, so the coin opens
                                        // with the stored or default amount.
                                        coin4Layout.setVisibility(View.VISIBLE);
                                        TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, 22);
                                        animation1.setDuration(500);// 设置动画持续时间
                                        animation1.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
                                        animation1.setRepeatCount(Animation.INFINITE);
                                        animation1.setRepeatMode(Animation.REVERSE);
                                        coin4Layout.startAnimation(animation1);
                                        MMKV kv = MMKV.mmkvWithID("SP");
                                        int luckyNum = kv.getInt("luckyNum", 120);
                                        luckyNumText.setText(String.valueOf(luckyNum));
                                    }
                                }
                            }
                        }
                    }));


                }
            }));
        } else {
            // Logged out: fixed zero texts matching the 0-invite format, the hourly and video
            // coins bob, and the bonus and lucky coins are hidden.
            inviteNumText.setText("0个");
            nowPercentText.setText("0%");
            leftPercentText.setText("100%");
            percentDescText.setText("当前步数加成0% 去提升");
            totalRunNumText.setText("0");
            runNumText.setText("0");
            coin1Layout.setVisibility(View.VISIBLE);
            TranslateAnimation animation1 = new TranslateAnimation(0, 0, 0, 22);
            animation1.setDuration(500);// 设置动画持续时间
            animation1.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
            animation1.setRepeatCount(Animation.INFINITE);
            animation1.setRepeatMode(Animation.REVERSE);
            coin1Layout.startAnimation(animation1);
            coin2Layout.clearAnimation();
            coin2Layout.setVisibility(View.INVISIBLE);

            coin3Layout.setVisibility(View.VISIBLE);
            TranslateAnimation animation3 = new TranslateAnimation(0, 0, 0, 18);
            animation3.setDuration(550);// 设置动画持续时间
            animation3.setFillAfter(true);//动画结束后的状态是否是结束时的状态 true-是,false-不是
            animation3.setRepeatCount(Animation.INFINITE);
            animation3.setRepeatMode(Animation.REVERSE);
            coin3Layout.startAnimation(animation3);
            coin4Layout.clearAnimation();
            coin4Layout.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Delivered on the main thread because refreshStats touches views; only messages of type 3
     * cause a reload and any other type is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void obtionMsg(EventBusMessage msg) {
        if (msg.getType() == 3) {
            refreshStats();
        }
    }

    /**
     * Back unregisters from EventBus before finishing, matching the registration in initView, and
     * plays a slide-out to the right.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                EventBus.getDefault().unregister(this);
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                break;
        }
        // Returns false for every key, back included.
        return false;
    }

    /**
     * Binds views and click handlers, registers for EventBus and ad placements, then loads the
     * data; refreshStats is the last call because it writes to every view bound here.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Paired with the unregister calls on the back key and the back button; a second register
        // for the same object would make EventBus throw.
        EventBus.getDefault().register(this);
        // Adding both placements here lets the ads load early, so isAdReady has a chance to
        // succeed by the time a coin is tapped.
        ATRewardVideoAutoAd.addPlacementId("YOUR_REWARD_VIDEO_PLACEMENT_ID");
        ATInterstitialAutoAd.addPlacementId("YOUR_INTERSTITIAL_PLACEMENT_ID");

        // Same exit steps as the back key: unregister, finish and slide out to the right.
        ImageButton btn1 = findViewById(R.id.back_btn);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().unregister(RunActivity.this);
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // Manual reload of the same data shown at startup.
        TextView refreshView = findViewById(R.id.refresh);
        refreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshStats();
            }
        });

        leftVpLayout = findViewById(R.id.left_vp);
        coin1Layout = findViewById(R.id.coin_1);
        // Hourly bonus claim; while its countdown runs, refreshStats has turned taps off.
        coin1Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The claim is made only from the onbind callback handed to BindWxUtils.setBindWx,
                // so it waits on whatever that helper requires.
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        LCObject currentUser = LCUser.getCurrentUser();
                        Tools.getInstance().ShowHud(RunActivity.this);
                        Map<String, Object> params = new HashMap<>();
                        params.put("user_id", currentUser.getObjectId());
                        // The progress HUD shown before this call is hidden first in the callback,
                        // so it is removed on every outcome.
                        LCCloud.<String>callFunctionInBackground("run_sharptime_bonus", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String o, LCException e) {
                                Tools.getInstance().HideHud();
                                if (e != null) {
                                    Tools.getInstance().ShowError(RunActivity.this, e);
                                } else {
                                    if (o == null) {
                                        Tools.getInstance().ShowToast(RunActivity.this, "错误，请重试 或 联系客服");
                                    } else {
                                        JSONObject jsonObject = JSON.parseObject(o);
                                        int err_code = jsonObject.getIntValue("code");
                                        // After a granted claim the screen reloads, the coin sound
                                        // plays and an interstitial shows if one is ready.
                                        if (err_code == 0) {
                                            refreshStats();
                                            Tools.getInstance().playSound(R.raw.coin);
                                            showInterstitialAd();
                                        } else {
                                            String msg = jsonObject.getString("errmsg");
                                            Tools.getInstance().ShowToast(RunActivity.this, msg);
                                        }
                                    }

                                }
                            }
                        }));
                    }
                }, RunActivity.this);

            }
        });
        // Bonus steps claim; the coin is only visible when today's run_info row has bonus_steps
        // above 0.
        coin2Layout = findViewById(R.id.coin_2);
        coin2Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        LCObject currentUser = LCUser.getCurrentUser();
                        Tools.getInstance().ShowHud(RunActivity.this);
                        Map<String, Object> params = new HashMap<>();
                        params.put("user_id", currentUser.getObjectId());
                        // Same reply handling as the hourly claim, with run_bonus_steps as the
                        // cloud function.
                        LCCloud.<String>callFunctionInBackground("run_bonus_steps", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String o, LCException e) {
                                Tools.getInstance().HideHud();
                                if (e != null) {
                                    Tools.getInstance().ShowError(RunActivity.this, e);
                                } else {
                                    if (o == null) {
                                        Tools.getInstance().ShowToast(RunActivity.this, "错误，请重试 或 联系客服");
                                    } else {
                                        JSONObject jsonObject = JSON.parseObject(o);
                                        int err_code = jsonObject.getIntValue("code");
                                        if (err_code == 0) {
                                            refreshStats();
                                            Tools.getInstance().playSound(R.raw.coin);
                                            showInterstitialAd();
                                        } else {
                                            String msg = jsonObject.getString("errmsg");
                                            Tools.getInstance().ShowToast(RunActivity.this, msg);
                                        }
                                    }

                                }
                            }
                        }));
                    }
                }, RunActivity.this);


            }
        });
        // Video bonus: after the bind step it asks for phone state and storage permissions and
        // then plays the rewarded video.
        coin3Layout = findViewById(R.id.coin_3);
        coin3Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        Tools.getInstance().requestPermission(RunActivity.this, "当前功能需要用到存储权限与手机状态，请同意", new Tools.PermissionCallback() {
                            @Override
                            public void permissionCallback(boolean b) {
                                // showRewardVideo runs whatever the boolean says, so the video is
                                // tried even when a permission is refused.
                                showRewardVideo();
                            }
                        }, Arrays.asList(new IPermission[]{PermissionLists.getReadPhoneStatePermission(), PermissionLists.getWriteExternalStoragePermission()}));

                    }
                }, RunActivity.this);

            }
        });
        // Lucky steps claim; the amount sent is the stored luckyNum, the same number refreshStats
        // put on the coin.
        coin4Layout = findViewById(R.id.coin_4);
        coin4Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        LCObject currentUser = LCUser.getCurrentUser();
                        Tools.getInstance().ShowHud(RunActivity.this);
                        Map<String, Object> params = new HashMap<>();
                        params.put("user_id", currentUser.getObjectId());
                        MMKV kv = MMKV.mmkvWithID("SP");
                        // Sent as a string, with 120 when nothing is stored yet.
                        params.put("steps", String.valueOf(kv.getInt("luckyNum", 120)));
                        LCCloud.<String>callFunctionInBackground("run_lucky_bonus", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String o, LCException e) {
                                Tools.getInstance().HideHud();
                                if (e != null) {
                                    Tools.getInstance().ShowError(RunActivity.this, e);
                                } else {
                                    if (o == null) {
                                        Tools.getInstance().ShowToast(RunActivity.this, "错误，请重试 或 联系客服");
                                    } else {
                                        JSONObject jsonObject = JSON.parseObject(o);
                                        int err_code = jsonObject.getIntValue("code");
                                        if (err_code == 0) {
                                            Tools.getInstance().playSound(R.raw.coin);
                                            MMKV kv = MMKV.mmkvWithID("SP");
                                            Random random = new Random();
                                            // nextInt(60) returns 0 to 59, so the next lucky
                                            // amount is 90 to 149; for example a draw of 35 gives
                                            // 125.
                                            int luckyNum = random.nextInt(60) + 90;
                                            // Stored under the key that both refreshStats and the
                                            // next claim read, so the new amount shows after the
                                            // reload below.
                                            kv.edit().putInt("luckyNum", luckyNum);
                                            refreshStats();
                                            showInterstitialAd();
                                        } else {
                                            String msg = jsonObject.getString("errmsg");
                                            Tools.getInstance().ShowToast(RunActivity.this, msg);
                                        }
                                    }

                                }
                            }
                        }));
                    }
                }, RunActivity.this);
            }
        });
        // The text views are bound here, after the coin handlers but before any refreshStats call,
        // because only the closing call and later taps can use them.
        totalRunNumText = findViewById(R.id.total_run_num);
        runNumText = findViewById(R.id.run_num);
        inviteNumText = findViewById(R.id.invite_num);
        nowPercentText = findViewById(R.id.now_percent);
        leftPercentText = findViewById(R.id.left_percent);
        percentDescText = findViewById(R.id.percent_desc);
        // Labels for the hourly and video coins; refreshStats hides them while a countdown takes
        // their place, and the countdown end listeners show them again.
        bonusLabel500 = findViewById(R.id.txt_1);
        bonusLabel500.setVisibility(View.VISIBLE);
        bonusLabel500.setText("500");
        bonusLabel1000 = findViewById(R.id.txt_3);
        bonusLabel1000.setVisibility(View.VISIBLE);
        bonusLabel1000.setText("1000");
        luckyNumText = findViewById(R.id.txt_4);
        bonusStepsText = findViewById(R.id.txt_2);

        // Starts hidden; refreshStats shows and starts it only while the hourly wait is running.
        sharpCountdown = findViewById(R.id.time_1);
        sharpCountdown.setVisibility(View.INVISIBLE);
        // When the wait ends the coin takes taps again, the label comes back and the screen
        // reloads to check the daily count.
        sharpCountdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                coin1Layout.setClickable(true);
                sharpCountdown.setVisibility(View.INVISIBLE);
                bonusLabel500.setVisibility(View.VISIBLE);
                refreshStats();
            }
        });

        // Video countdown, managed the same way as the hourly one.
        videoCountdown = findViewById(R.id.time_3);
        videoCountdown.setVisibility(View.INVISIBLE);
        videoCountdown.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
            @Override
            public void onEnd(CountdownView cv) {
                coin3Layout.setClickable(true);
                videoCountdown.setVisibility(View.INVISIBLE);
                bonusLabel1000.setVisibility(View.VISIBLE);
                refreshStats();
            }
        });

        // Hidden at first so the bonus coin does not flash before refreshStats learns whether
        // bonus_steps is above 0.
        coin2Layout.setVisibility(View.INVISIBLE);
        // Opens the step page of the release mini program in WeChat so the user can sync steps
        // there; new steps show after a later refresh.
        TextView syncWXSteps = findViewById(R.id.sync_wx_steps_btn);
        syncWXSteps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        // userName takes the mini program id and the api object from Tools; path
                        // picks the page that opens.
                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                        req.userName = Tools.getInstance().miniprograme_gc_id; // 填小程序原始id
                        req.path = "pages/steps/steps";              //拉起小程序页面的路径
                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                        Tools.getInstance().miniprograme_api.sendReq(req);
                    }
                }, RunActivity.this);

            }
        });

        //赚步数
        stepShareButton = findViewById(R.id.step_share_btn);
        // Invite share: it waits for login, makes a short link once and then hands off to
        // shareInvitePoster.
        stepShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        LCUser currentUser = LCUser.getCurrentUser();
                        // The short link is requested only once per activity; later taps go
                        // straight to the poster.
                        if (shortShareUrl == null) {
                            Tools.getInstance().ShowHud(RunActivity.this);
                            //生成带邀请人的链接
                            String share_url = "https://invite.example/invite3?userId=" + currentUser.getObjectId();
                            //转换成短链接
                            Map<String, Object> params = new HashMap<>();
                            // The long invite link, holding the user's objectId, is sent to the
                            // cloud function to be shortened.
                            params.put("normal_url", share_url);
                            LCCloud.<String>callFunctionInBackground("get_normal_short_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String s, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if (e == null) {
                                        // The short link must be stored before shareInvitePoster
                                        // runs, since the poster's QR code encodes it.
                                        shortShareUrl = s;
                                        shareInvitePoster();
                                    } else {
                                        Tools.getInstance().ShowError(RunActivity.this, e);
                                    }
                                }
                            }));
                        } else {
                            shareInvitePoster();
                        }
                    }
                }, RunActivity.this);
            }
        });
        // Exchange: the server turns the user's exchangeable steps into score through
        // steps_to_score2.
        TextView exchangeBtn = findViewById(R.id.exchange_steps_btn);
        exchangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        LCObject currentUser = LCUser.getCurrentUser();
                        Tools.getInstance().ShowHud(RunActivity.this);
                        Map<String, Object> params = new HashMap<>();
                        params.put("user_id", currentUser.getObjectId());
                        LCCloud.<String>callFunctionInBackground("steps_to_score2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String o, LCException e) {
                                Tools.getInstance().HideHud();
                                if (e != null) {
                                    Tools.getInstance().ShowError(RunActivity.this, e);
                                } else {
                                    if (o == null) {
                                        Tools.getInstance().ShowToast(RunActivity.this, "错误，请重试 或 联系客服");
                                    } else {
                                        JSONObject jsonObject = JSON.parseObject(o);
                                        int err_code = jsonObject.getIntValue("code");
                                        if (err_code == 0) {
                                            // After success the mission view kept by Tools is
                                            // refreshed as well as this screen, then an
                                            // interstitial may show.
                                            Tools.getInstance().refreshMissionView();
                                            refreshStats();
                                            showInterstitialAd();
                                        } else {
                                            String msg = jsonObject.getString("errmsg");
                                            Tools.getInstance().ShowToast(RunActivity.this, msg);
                                        }
                                    }

                                }
                            }
                        }));
                    }
                }, RunActivity.this);
            }
        });
        //加载
        refreshStats();
    }

    /**
     * Shows an interstitial after a successful action only if one has already loaded; otherwise it
     * does nothing, and every listener callback is empty.
     */
    public void showInterstitialAd() {
        if (ATInterstitialAutoAd.isAdReady("YOUR_INTERSTITIAL_PLACEMENT_ID")) {
            ATInterstitialAutoAd.show(RunActivity.this, "YOUR_INTERSTITIAL_PLACEMENT_ID", new ATInterstitialAutoEventListener() {
                @Override
                public void onInterstitialAdClicked(ATAdInfo entity) {


                }

                @Override
                public void onInterstitialAdShow(ATAdInfo entity) {


                }

                @Override
                public void onInterstitialAdClose(ATAdInfo entity) {


                }

                @Override
                public void onInterstitialAdVideoStart(ATAdInfo entity) {


                }

                @Override
                public void onInterstitialAdVideoEnd(ATAdInfo entity) {


                }

                @Override
                public void onInterstitialAdVideoError(AdError errorCode) {


                }
            });

        }
    }

    /**
     * Builds the poster on its first call and shares it on the next; after the first build it
     * calls itself, and that call finds posterBitmap set and goes straight to the share menu.
     */
    public void shareInvitePoster() {
        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {
                // Only the first share downloads and composes the poster; later ones reuse the
                // finished bitmap.
                if (posterBitmap == null) {
                    Tools.getInstance().ShowHud(RunActivity.this);
                    // The image download runs off the main thread, and the HUD and all view work
                    // go back through runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            posterBitmap = ShareUtil.downloadImg2("https://static.example/hb23_1.jpg");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed download leaves posterBitmap null, so the next tap
                                    // tries the download again.
                                    if (posterBitmap == null) {
                                        Tools.getInstance().HideHud();
                                        Tools.getInstance().ShowToast(RunActivity.this, "生成推广图出错，请重试 或 联系客服");
                                    } else {
                                        LCObject currentUser = LCUser.getCurrentUser();
                                        InviteConfig inviteConfig = new InviteConfig();
                                        inviteConfig.url = Tools.getInstance().download_url;
                                        inviteConfig.code = "邀请码: " + currentUser.getLong("invite_id");
                                        inviteConfig.code_color = Color.RED;
                                        inviteConfig.code_center = true;
                                        // The QR box spans 732 to 916 on x and 1478 to 1662 on y,
                                        // a 184 by 184 square in poster pixels; the code box is
                                        // 750 wide and 125 high starting at y 905.
                                        inviteConfig.qr_size = new Rect(732, 1478, 916, 1662);
                                        inviteConfig.code_size = new Rect(0, 905, 750, 1030);
                                        String qr_text = shortShareUrl;
                                        // The QR code encodes the short link and uses the box
                                        // width for both sides, which works because the box is
                                        // square.
                                        Bitmap qr_bmp = QRCodeUtil.createQRCodeBitmap(qr_text, inviteConfig.qr_size.width(), inviteConfig.qr_size.width());
                                        if (qr_bmp == null) {
                                            Tools.getInstance().HideHud();
                                            Tools.getInstance().ShowToast(RunActivity.this, "生成推广图出错，请重试 或 联系客服");
                                        } else {
                                            // posterBitmap is replaced by the version with the QR
                                            // code drawn at the box's top-left corner, so the QR
                                            // code is added only once.
                                            posterBitmap = ImageUtil.createWaterMaskImage(posterBitmap, qr_bmp, inviteConfig.qr_size.left, inviteConfig.qr_size.top);
                                            Tools.getInstance().HideHud();
                                            // The second call goes to the share branch because
                                            // posterBitmap is no longer null.
                                            shareInvitePoster();
                                        }
                                    }
                                }
                            });
                        }
                    }).start();

                } else {
                    // %% prints a literal percent sign in the text and %s puts in the short link;
                    // the escaped pair in the string is a single emoji character.
                    String share_content = String.format(Locale.CHINESE, "我用了几年了，客服良心服务！ \n------\n网购前，先去领隐藏优惠券～你可以比别人少花很多钱哦！\n关键的是，买完还能返现金，最高能返90%%！\n------\n✅立即查券\uD83D\uDC49%s", shortShareUrl);
                    // Opens the share menu with the finished poster and the text built above.
                    ShareUtil.showShareMenuWithBitmap(RunActivity.this, posterBitmap, share_content);
                }
            }
        }, RunActivity.this);
    }
}
