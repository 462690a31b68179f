/*
 * Runs the app's main tabbed screen: it builds a five-tab bottom bar bound to a ViewPager, loads
 * the remote app config, shows a notice banner, pop-up and red-packet dialogs, acts on clipboard
 * text, and computes a badge count. onCreate calls initData first, because every dialog width
 * comes from the screen width stored there, and then initViews, which builds the tabs and starts
 * either loadAppConfig or a direct config fetch. Both config paths end in showNotice, which
 * schedules showPopAd, which in turn calls checkAppUpdate and fetchUserPop. The badge count runs
 * as a chain of four backend count queries that add into totalBadgeCount before updateBadge. State
 * is shared through the Tools singleton and several MMKV stores ("SP", "share_data", "xmzk" and
 * the default store).
 */
package com.daltatro.xiami;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCParcelableObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.CountCallback;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitialAutoAd;
import com.anythink.interstitial.api.ATInterstitialAutoLoadListener;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoLoadListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.hjq.permissions.XXPermissions;
import com.mob.pushsdk.MobPush;
import com.mob.pushsdk.MobPushCallback;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.dao.HistoryDao;
import com.daltatro.xiami.dao.QueryDao;
import com.daltatro.xiami.dao.RecordsDao;
import com.daltatro.xiami.dao.StoreDao;
import com.daltatro.xiami.utils.BadgeUtils;
import com.daltatro.xiami.utils.ClipBoardUtil;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.MD5Utils;
import com.daltatro.xiami.utils.SearchUtil;
import com.daltatro.xiami.utils.TabDB;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.fulishe.XmCouponActivity;
import com.daltatro.xiami.view.jfb.AwardRecordActivity;
import com.daltatro.xiami.view.jiukuai.FreePrizeWebView;
import com.daltatro.xiami.view.jiukuai.VipWebView;
import com.daltatro.xiami.view.me.Invite2Activity;
import com.daltatro.xiami.view.me.OneKeyTransActivity;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MarqueeTextView;
import com.daltatro.xiami.widget.SpecialTab;
import com.daltatro.xiami.widget.floatwindow.FloatWindowManager2;
import com.xuexiang.xupdate.UpdateManager;
import com.xuexiang.xupdate.XUpdate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.majiajie.pagerbottomtabstrip.NavigationController;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

import org.apache.commons.lang3.time.DateUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Locks itself to portrait in onCreate and routes context and resources through DisplayUtil with a
 * 1f factor. The back key is handled by a double-press exit rather than by the normal finish.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in initTabs; switchPage dereferences it, so switchPage must not run before initTabs.
     */
    private ViewPager viewPager;
    /**
     * Badge counters. initData sets them to zero, and the count chain (loadAgentOrderCount →
     * loadNextAgentOrderCount → loadWxInviteCount → loadNotifyCount) only ever adds to them.
     */
    public int wxInviteCount;
    public int notifyCount;
    public int agentOrderCount;
    public int nextAgentOrderCount;
    /**
     * Running sum across the whole count chain. It is only pushed to the tab and launcher badge at
     * the end, by loadNotifyCount or the logged-out fallbacks.
     */
    public int totalBadgeCount;
    /**
     * Built in initTabs; updateBadge checks it for null before setting the number on tab index 4.
     */
    private NavigationController tabNavigation;
    /**
     * Flag in the "share_data" MMKV store. It is written true on the first launch, and the
     * clipboard is only read on launches after that.
     */
    private String firstTimeInKey = "FIRST_TIME_IN";

    /**
     * Time in ms of the last back press that showed the exit toast. Starting at 0 puts the first
     * press outside the 2000 ms window.
     */
    private long lastBackPressTime = 0;
    /**
     * The dialogs are held as fields so that their own click listeners, created inside the show
     * methods, can dismiss them.
     */
    private Dialog adDialog;
    private Dialog popAdDialog;
    private Dialog redPacketDialog;
    private Dialog redPacketGetDialog;

    /**
     * Background images for the first red-packet dialog. showRedPacketDialog picks an index as
     * (int)(Math.random() * length); with 13 entries that gives 0 to 12, so any entry can come up.
     */
    String[] redPacketImages = {
            "https://static.app.example/20210118-135946-eb6d.jpeg",
            "https://static.app.example/redpacket1.jpg",
            "https://static.app.example/redpacket2.jpg",
            "https://static.app.example/redpacket3.jpg",
            "https://static.app.example/redpacket4.jpg",
            "https://static.app.example/redpacket5.jpg",
            "https://static.app.example/redpacket6.jpg",
            "https://static.app.example/redpacket7.jpg",
            "https://static.app.example/redpacket8.jpg",
            "https://static.app.example/redpacket9.jpg",
            "https://static.app.example/redpacket10.jpg",
            "https://static.app.example/redpacket11.jpg",
            "https://static.app.example/redpacket12.jpg",
    };

    /**
     * Shows the square onboarding dialog; obtionMsg calls it 600 ms after an EventBus message of
     * type 6. Taps on the image, on the surrounding layout and on the close button all do the same
     * two things: call LoginUtils.setIlogin with no callback, then dismiss.
     */
    private void showAdDialog() {
        adDialog = new Dialog(this, R.style.edit_AlertDialog_style);
        adDialog.setContentView(R.layout.fragment_ad);

        // Rounds the corners with a 20 px radius, applied through Glide.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));

        // Two thirds of the screen width, multiplied before dividing: for a width of 1080, 1080 *
        // 2 = 2160, and 2160 / 3 = 720.
        int w = Tools.getInstance().screenWidth * 2/3;


        ImageView imageView =  adDialog.findViewById(R.id.ad_image);

        // Decodes the drawable at exactly w×w so the bitmap matches the square layout params set
        // just below.
        GlideApp.with(this).load(R.drawable.newbie_bg2).override(w, w).apply(options).into(imageView);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.height = w;
        lp.width = w;
        imageView.setLayoutParams(lp);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //如果没有登录，弹出登录页面
                LoginUtils.setIlogin(null, MainActivity.this);
                adDialog.dismiss();

            }
        });

        // The outer layout also takes taps, so tapping beside the image behaves like tapping the
        // image.
        ViewGroup innView =  (ViewGroup)adDialog.findViewById(R.id.ad_layout);
        innView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //如果没有登录，弹出登录页面
                LoginUtils.setIlogin(null, MainActivity.this);
                adDialog.dismiss();

            }
        });

        ImageView close =  adDialog.findViewById(R.id.ad_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //如果没有登录，弹出登录页面
                LoginUtils.setIlogin(null, MainActivity.this);
                adDialog.dismiss();
            }
        });


        // Shown before the window attributes are changed, because getWindow() attributes are
        // adjusted on the live dialog window. The y value shifts the window by 40 px.
        adDialog.show();
        adDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams wl = adDialog.getWindow().getAttributes();
        wl.x = 0;
        wl.y = 40;
        adDialog.onWindowAttributesChanged(wl);
        adDialog.setCancelable(true);


    }
    /**
     * Decides whether to show the pop-up ad, then starts the red-packet lookup and the badge
     * channel check. It runs 350 ms after showNotice schedules it, so it first checks that the
     * activity still exists.
     */
    private void showPopAd() {
        if (Tools.getInstance().isActivityDestory(this)) return;

        // One-time video guide. The flag is written before the guide is shown, so it appears on at
        // most one run even if it is closed abnormally; both of its button callbacks here do
        // nothing.
        MMKV mmkv = MMKV.mmkvWithID("share_data");
        boolean showVideoGuide = mmkv.decodeBool("show_video_guide2", false);
        if (!showVideoGuide){
            mmkv.encode("show_video_guide2", true);
            Tools.getInstance().showVideoGuide(this, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }

        // The "SP" store remembers the last shown pop ad id (default "0") and, for daily ads, when
        // it was last shown (default 0 ms).
        MMKV spStore = MMKV.mmkvWithID("SP");
        String popId = spStore.getString("pop_ad_id", "0");
        Long longTime = spStore.getLong("pop_time", 0);

        // When nothing has been saved, this is the epoch. isSameDay is then false, so a daily ad
        // shows on the first run.
        Date lastPopTime = new Date(longTime);
        Date now = new Date();

        // Needs a logged-in user and an ad id other than "0", plus any one of: id "2" not yet
        // shown today; id "1", which shows every time; or an id that differs from the stored one.
        // Example: stored "2" shown earlier today with current id "2" fails all three, so the else
        // branch runs checkAppUpdate instead.
        if (LCUser.getCurrentUser()!= null &&
                !Tools.getInstance().mPopAdId.equals("0") &&
                ((Tools.getInstance().mPopAdId.equals("2") && !DateUtils.isSameDay(lastPopTime, now)) ||
                        Tools.getInstance().mPopAdId.equals("1") ||
                        !popId.equals(Tools.getInstance().mPopAdId))) {
            //保存新的广告id
            SharedPreferences.Editor editor = spStore.edit();
            editor.putString("pop_ad_id", Tools.getInstance().mPopAdId);
            // Only the daily ad ("2") records when it was shown; the other ids rely on the stored
            // id alone.
            if (Tools.getInstance().mPopAdId.equals("2")) {
                editor.putLong("pop_time", now.getTime());
            }//每天弹出一次的广告还要保存弹出时间
            // The image is loaded through the application context, so the request is not tied to
            // this activity; that is why onResourceReady checks isDestroyed before building a
            // dialog.
            Glide.with(getApplicationContext())
                    .asBitmap()
                    .load(Tools.getInstance().mPopAdImageUrl)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                            // this is called when imageView is cleared on lifecycle call or for
                            // some other reason.
                            // if you are referencing the bitmap somewhere else too other than this imageView
                            // clear it here as you can no longer have the bitmap
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            if (MainActivity.this.isDestroyed()) return;
                            popAdDialog = new Dialog(MainActivity.this, R.style.edit_AlertDialog_style);
                            popAdDialog.setContentView(R.layout.fragment_ad);

                            // The width is 2/3 of the screen and the height is 1.3 times that: for
                            // a 1080 px screen, 720 × 936.
                            int w = Tools.getInstance().screenWidth * 2/3;

                            ImageView imageView =  popAdDialog.findViewById(R.id.ad_image);
                            imageView.setImageBitmap(bitmap);
                            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                            lp.height = (int)(w * 1.3);
                            lp.width = w;
                            imageView.setLayoutParams(lp);

                            // A tap on the ad image requires login. Only after login does it
                            // dismiss and open mPopAdUrl through handleAdClick; this path does not
                            // run the update check.
                            imageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                        @Override
                                        public void onlogin() {
                                            popAdDialog.dismiss();
                                            String url = Tools.getInstance().mPopAdUrl;
                                            Tools.getInstance().handleAdClick(MainActivity.this, url);
                                        }
                                    }, MainActivity.this);

                                }
                            });

                            // Dismissing through the outer layout or the close button runs
                            // checkAppUpdate. The update prompt therefore waits until the pop ad
                            // is closed this way.
                            ViewGroup innView =  (ViewGroup)popAdDialog.findViewById(R.id.ad_layout);
                            innView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    popAdDialog.dismiss();
                                    checkAppUpdate();
                                }
                            });

                            ImageView close =  popAdDialog.findViewById(R.id.ad_close);
                            close.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    popAdDialog.dismiss();
                                    checkAppUpdate();
                                }
                            });


                            popAdDialog.show();
                            popAdDialog.setCanceledOnTouchOutside(true);
                            WindowManager.LayoutParams wl = popAdDialog.getWindow().getAttributes();
                            wl.x = 0;
                            wl.y = 40;
                            popAdDialog.onWindowAttributesChanged(wl);
                            popAdDialog.setCancelable(true);
                        }



                        // On a failed load no dialog appears, and checkAppUpdate is not reached on
                        // this path.
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);

                        }
                    });

        } else {
            checkAppUpdate();
        }

        // Runs whichever pop-ad branch was taken, so a red-packet dialog can appear together with
        // the pop ad.
        fetchUserPop();

        //通知未开启时创建角标通知渠道
        MobPush.isNotificationsEnabled(new MobPushCallback<Boolean>() {
            @Override
            public void onCallback(Boolean isOpen) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!isOpen && !Tools.getInstance().isActivityDestory(MainActivity.this)) {
                        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (manager == null) {
                            return;
                        }
                        NotificationChannel channel = new NotificationChannel("badge", "badge",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        channel.setShowBadge(true);
                        manager.createNotificationChannel(channel);
                    }
                }
            }
        });

    }

    /**
     * Only acts when Tools.checkUpdate is set; XUpdate then fetches the update info from the given
     * URL and runs its own flow.
     */
    private void checkAppUpdate() {
        if (Tools.getInstance().checkUpdate) {

            UpdateManager.Builder xu = XUpdate.newBuild(MainActivity.this);
            xu.updateUrl("https://app.example/app_update");
            xu.update();

        }
    }
    /**
     * Looks for a pending red packet for the current user: the first "user_pop" row with state 0
     * whose end_time is still in the future. If one is found, the check_user_pop cloud function is
     * called with its id (the result is ignored) and the row's content and click are shown.
     * Otherwise the get_user_income function is asked, and its JSON reply, when usable, feeds the
     * same dialog.
     */
    private void fetchUserPop() {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query = new LCQuery<>("user_pop");
            query.whereEqualTo("user_id", user.getObjectId());
            query.whereGreaterThan("end_time", new Date());
            query.whereEqualTo("state", 0);
            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject lcObject, LCException e) {
                    if (lcObject != null) {
                        Map<String, Object> paramMap = new HashMap<>();
                        paramMap.put("pop_id", lcObject.getObjectId());
                        LCCloud.<String>callFunctionInBackground("check_user_pop", paramMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String s, LCException e) {

                            }
                        }));
                        showRedPacketDialog(lcObject.getString("content"), lcObject.getString("click"));
                    } else {
                        LCCloud.<String>callFunctionInBackground("get_user_income", new HashMap<>()).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String s, LCException e) {
                                // Skips null, the literal "error" and replies of two characters or
                                // fewer; "{}", for example, has length 2 and is ignored.
                                if (s != null && !s.equals("error") && s.length() > 2) {
                                    JSONObject transObj = JSON.parseObject(s);
                                    showRedPacketDialog(transObj.getString("content"), transObj.getString("click"));
                                }
                            }
                        }));
                    }
                }
            }));

        }
    }
    /**
     * First red-packet stage: a random background image sized w by 1.65w (720 × 1188 for a 1080 px
     * screen), plus the R.raw.red sound. Tapping it hands the same content and link on to
     * showRedPacketGetDialog.
     */
    private void showRedPacketDialog(String content, String linkUrl) {
        if (Tools.getInstance().isActivityDestory(this)) return;
        redPacketDialog = new Dialog(this, R.style.edit_AlertDialog_style);
        redPacketDialog.setContentView(R.layout.fragment_hb);

        int w = Tools.getInstance().screenWidth * 2/3;


        int index = (int) (Math.random() * redPacketImages.length) ;
        ImageView imageView = redPacketDialog.findViewById(R.id.ad_image);
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.height = (int)(w * 1.65);
        lp.width = w;

        // Glide is given the size computed just above, which matches the layout params applied on
        // the next step.
        GlideApp.with(this).load(redPacketImages[index]).override(lp.width, lp.height).into(imageView);

        imageView.setLayoutParams(lp);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redPacketDialog.dismiss();
                showRedPacketGetDialog(content, linkUrl);
            }
        });


        redPacketDialog.show();
        redPacketDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams wl = redPacketDialog.getWindow().getAttributes();
        wl.x = 0;
        wl.y = 40;
        redPacketDialog.onWindowAttributesChanged(wl);
        redPacketDialog.setCancelable(true);

        Tools.getInstance().playSound(R.raw.red);
    }
    /**
     * Second red-packet stage. It shows the content text over a fixed background, and the same
     * LayoutParams object, 1.65 times as tall as it is wide, is applied to both the background
     * layout and the image.
     */
    private void showRedPacketGetDialog(String content, String linkUrl) {
        redPacketGetDialog = new Dialog(this, R.style.edit_AlertDialog_style);
        redPacketGetDialog.setContentView(R.layout.fragment_hb2);

        int w = Tools.getInstance().screenWidth * 2/3;

        TextView text = redPacketGetDialog.findViewById(R.id.ad_text);
        text.setText(content);

        ViewGroup bgLayout = redPacketGetDialog.findViewById(R.id.ad_image_bg);
        ViewGroup.LayoutParams lp = bgLayout.getLayoutParams();
        lp.height = (int)(w * 1.65);
        lp.width = w;
        bgLayout.setLayoutParams(lp);

        ImageView imageView = redPacketGetDialog.findViewById(R.id.ad_image);
        GlideApp.with(this).load("https://static.app.example/redpacket_get_bg.png").into(imageView);
        imageView.setLayoutParams(lp);

        // Chooses a destination for the tap. A link longer than one character always wins.
        // Otherwise the content is tested against the keywords in the order written, and the first
        // match decides, so text containing both "金币" and "收入" goes to the tasks tab, not to the
        // income record. If nothing matches, the tap only dismisses the dialog.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                redPacketGetDialog.dismiss();
                if (linkUrl != null && linkUrl.length() > 1) {
                    Tools.getInstance().handleAdClick(MainActivity.this, linkUrl);
                    return;
                }
                // Keyword routes that open another activity go through LoginUtils.setIlogin, so
                // the target opens only from the onlogin callback.
                if (content.contains("红包券")) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Intent intent = new Intent(MainActivity.this, XmCouponActivity.class);
                            MainActivity.this.startActivity(intent);
                            MainActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                        }
                    }, MainActivity.this);

                    return;
                } else if (content.contains("夺宝")) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            LCObject user = LCUser.getCurrentUser();
                            Intent intent = new Intent(MainActivity.this, FreePrizeWebView.class);
                            // The user's object id is appended as the user_id query parameter of
                            // the page URL.
                            String url = "https://app.example/duobao5" + "?user_id="+user.getObjectId();
                            intent.putExtra("websiteUrl",url);
                            MainActivity.this.startActivity(intent);
                            MainActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                        }
                    }, MainActivity.this);
                    return;
                } else if (content.contains("金币")) {
                    //任务页
                    Tools.getInstance().refreshMissionView();
                    Tools.getInstance().setCurTab(3);
                    return;
                } else if (content.contains("【我的】")) {
                    //我的
                    Tools.getInstance().refreshMeView();
                    Tools.getInstance().setCurTab(4);
                    return;
                } else if (content.contains("新的好友")) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Intent intent = new Intent(MainActivity.this, Invite2Activity.class);
                            MainActivity.this.startActivity(intent);
                            MainActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                        }
                    }, MainActivity.this);

                    return;
                } else if (content.contains("收入")) {
                    //我的收入
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Intent intent = new Intent(MainActivity.this, AwardRecordActivity.class);
                            MainActivity.this.startActivity(intent);
                            MainActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                        }
                    }, MainActivity.this);

                    return;
                } else if (content.contains("超级会员")) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {

                            LCObject user = LCUser.getCurrentUser();
                            Intent intent = new Intent(MainActivity.this, VipWebView.class);
                            // Formats with a fixed Locale so that %d always renders ASCII digits;
                            // test is always 0 here.
                            String url = String.format(
                                    Locale.CHINESE,
                                    "https://app.example/app_vip2?user_id=%s&test=%d",
                                    user.getObjectId(), 0);
                            intent.putExtra("websiteUrl",url);
                            MainActivity.this.startActivity(intent);
                            MainActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                        }
                    }, MainActivity.this);

                    return;
                }
            }
        });


        redPacketGetDialog.show();
        redPacketGetDialog.setCanceledOnTouchOutside(true);
        WindowManager.LayoutParams wl = redPacketGetDialog.getWindow().getAttributes();
        wl.x = 0;
        wl.y = 40;
        redPacketGetDialog.onWindowAttributesChanged(wl);
        redPacketGetDialog.setCancelable(true);
    }
    /**
     * Fetches the app_config object only when the last hot search word is "huiw_app"; otherwise it
     * goes straight to showNotice. configLoading only records which of those two paths ran.
     */
    private void loadAppConfig()  {
        int configLoading = 0;
        if (Tools.getInstance().mHotSearchWords.size() > 0 &&
                (Tools.getInstance().mHotSearchWords.get(Tools.getInstance().mHotSearchWords.size()-1).equals("huiw_app"))) {
            LCQuery<LCObject> query = new LCQuery<>("app_config");
            query.getInBackground("5b76b6b8fe88c20039d25620").subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject lcObject, LCException e) {
                    if (lcObject != null) {
                        MMKV kv = MMKV.defaultMMKV();
                        // The previous config must be read before encode overwrites the same
                        // "config_data2" key, because setConfig receives both the new and the old
                        // object.
                        LCParcelableObject p = kv.decodeParcelable("config_data2", LCParcelableObject.class);
                        LCObject oldObj = null;
                        if (p != null) {
                            oldObj = p.object();
                        }
                        kv.encode("config_data2", new LCParcelableObject(lcObject));

                        Tools.getInstance().setConfig(MainActivity.this, lcObject, oldObj);
                    }
                    // Runs even when the fetch failed and lcObject is null, so the notice and
                    // pop-ad sequence always continues.
                    showNotice();
                    // The home refresh is delayed 300 ms and sets needRefreshHomeNew first;
                    // initViews clears that flag before calling this method.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Tools.getInstance().needRefreshHomeNew = true;
                            Tools.getInstance().refreshHomeNew();
                        }
                    }, 300);
                }
            }));
            configLoading = 1;
        }

        if (configLoading == 0) {
            showNotice();
        }
    }
    /**
     * Attaches per-load extra data to a reward-video placement: the user id, or a fixed test id
     * when logged out, and a custom string "userId_placementId_millis", for example
     * "abc_p1_123456". It is static so it can be called from the ad SDK listener.
     */
    public static void setRewardVideoExtra(String placementId) {
        LCObject user = LCUser.getCurrentUser();

        String userId = "test_userid_001";
        if (user != null) {
            userId = user.getObjectId();
        }
        String userCustomData = userId + "_" + placementId + "_" + System.currentTimeMillis();
        Map<String, Object> extra = new HashMap<>();
        extra.put("user_id", userId);
        extra.put("user_custom_data", userCustomData);
        ATRewardVideoAutoAd.setLocalExtra(placementId, extra);
    }
    /**
     * Builds exactly five tab items from the TabDB arrays (indexes 0 to 4), so each array needs at
     * least five entries. setupWithViewPager then binds them to the pager.
     */
    private void initTabs() {
        PageNavigationView tab = findViewById(R.id.tab);
        String[] tabsTxt = TabDB.getTabsTxt();
        int[] tabsImg = TabDB.getTabsImg();
        int[] selectedTabsImg = TabDB.getSelectedTabsImg();
        PageNavigationView.CustomBuilder builder = tab.custom();
        builder.addItem(createTab(tabsImg[0], selectedTabsImg[0], tabsTxt[0]));
        builder.addItem(createTab(tabsImg[1], selectedTabsImg[1], tabsTxt[1]));

        builder.addItem(createTab(tabsImg[2], selectedTabsImg[2],  tabsTxt[2]));


        builder.addItem(createTab(tabsImg[3], selectedTabsImg[3], tabsTxt[3]));
        builder.addItem(createTab(tabsImg[4], selectedTabsImg[4],  tabsTxt[4]));

        tabNavigation = builder.build();
        // 得到ViewPager对象
        viewPager = (ViewPager) findViewById(R.id.viewPager);

        // The adapter's page count, 5, has to equal the number of tab items added above so that
        // each tab has a page.
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), 5));


        tabNavigation.setupWithViewPager(viewPager);

        // Both tab callbacks are empty; page switching comes from setupWithViewPager alone.
        tabNavigation.addTabItemSelectedListener(new OnTabItemSelectedListener() {
            @Override
            public void onSelected(int index, int old) {

            }

            @Override
            public void onRepeat(int index) {

            }
        });




    }
    /**
     * Schedules showPopAd 350 ms later and sets up the notice banner from Tools.notice. The notice
     * must be longer than five characters and has the form "text,url".
     */
    private void showNotice() {

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showPopAd();
            }
        }, 350);
        String noticeStr = Tools.getInstance().notice;
        if (noticeStr != null && noticeStr.length() > 5) {



            // The close state is keyed by an MD5 of "gb_close:" plus the whole notice, so a
            // dismissed notice stays hidden until its text changes. Changed text gives a new key
            // and the banner shows again.
            String key = MD5Utils.MD5Encode("gb_close:" + noticeStr, "utf8");

            StoreDao storeDao = new StoreDao(this);
            String closeValue = storeDao.getValueByKey(key);
            // The close handler stores "has_show", which is 8 characters, so a length of at least
            // 3 means this exact notice was closed.
            if (closeValue != null && closeValue.length() >= 3) {
                ViewGroup noticeLayout =  findViewById(R.id.gb_vp);
                noticeLayout.setVisibility(View.GONE);
                return;
            }
            String[] noticeStrs = noticeStr.split(",");
            // With no comma there is no URL, and the banner stays in whatever state initViews left
            // it, which is hidden.
            if (noticeStrs.length > 1) {
                final String text = noticeStrs[0];
                final String url = noticeStrs[1];

                try {
                    MarqueeTextView noticeTextView = findViewById(R.id.notice_content);
                    noticeTextView.setText(text);
                    noticeTextView.setOnClickListener(new NoticeClickListener(this, text, url));
                    ImageView noticeClose = findViewById(R.id.gb_close);
                    // The full notice string rides on the tag so the close handler can rebuild the
                    // same MD5 key without capturing the local variable.
                    noticeClose.setTag(noticeStr);
                    noticeClose.setOnClickListener(new View.OnClickListener(){

                        @Override
                        public void onClick(View view) {
                            ViewGroup noticeLayout =  findViewById(R.id.gb_vp);
                            noticeLayout.setVisibility(View.GONE);
                            String key = MD5Utils.MD5Encode("gb_close:" + view.getTag(), "utf8");
                            StoreDao storeDao = new StoreDao(MainActivity.this);
                            storeDao.addValue(key, "has_show");
                        }
                    });

                    ViewGroup noticeLayout =  findViewById(R.id.gb_vp);
                    noticeLayout.setVisibility(View.VISIBLE);
                } catch (Exception ee) {

                }

            }
        } else {
            //隐藏公告
            ViewGroup noticeLayout =  findViewById(R.id.gb_vp);
            noticeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Creates one bottom-bar item with its normal and selected icons, black label text, and the
     * opaque ARGB color 0xFFF83600 for the selected label.
     */
    private BaseTabItem createTab(@DrawableRes int defaultIcon, @DrawableRes int selectedIcon, String text) {
        SpecialTab normalItemView = new SpecialTab(this);
        normalItemView.initialize(defaultIcon, selectedIcon, text);
        normalItemView.setTextDefaultColor(Color.BLACK);
        normalItemView.setTextCheckedColor(0xFFF83600);
        return normalItemView;
    }



    /**
     * Refreshes the "me" fragment only if Tools currently holds a reference to it.
     */
    public void refreshMeFragment() {
        if (Tools.getInstance().meFragment != null) {
            Tools.getInstance().meFragment.refresh();
        }
    }
    public void switchPage(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Puts the total on tab index 4 in the bottom bar and on the launcher icon badge through
     * BadgeUtils.
     */
    public void updateBadge(int total){
        if (tabNavigation != null) {
            tabNavigation.setMessageNumber(4,total);
        }

        BadgeUtils.setCount(total, MainActivity.this);
    }

    /**
     * attachBaseContext and getResources both go through DisplayUtil with the same 1f factor, so
     * resources reached through either path get the same adjustment.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1f));
    }

    @Override
    public Resources getResources() {
        Resources resources = DisplayUtil.getResources(this, super.getResources(), 1f);
        return resources;
    }

    /**
     * Must run before initViews and the dialogs, which read Tools.screenWidth; it also registers
     * this activity with Tools and starts Tools' network setup.
     */
    protected void initData() {
        //APP 适配
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Tools.getInstance().screenWidth = dm.widthPixels ;
        Tools.getInstance().screenHeight = dm.heightPixels;
        wxInviteCount = 0;
        notifyCount = 0;
        agentOrderCount = 0;
        nextAgentOrderCount = 0;
        totalBadgeCount = 0;
        Tools.getInstance().setmMainActivity(this);

        Tools.getInstance().initNetWork(this);
    }

    /**
     * EventBus subscriber delivered on the main thread. Only message type 6 is handled: it shows
     * the onboarding dialog after 600 ms.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void obtionMsg(EventBusMessage msg) {
        if (msg.getType() == 6) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showAdDialog();
                }
            }, 600);
        }
    }

    /**
     * Startup order matters here: the layout first, then SDK init, initData (screen size),
     * initViews (tabs, config, notice), device id, ad auto-loading, a delayed clipboard check, and
     * finally clearing of the local DAO tables.
     */
    @SuppressLint("HardwareIds")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_main);
        // If the activity is already finishing right after setContentView, it launches
        // LoadActivity in a new task and skips the rest of the setup.
        if (isFinishing()) {
            Intent intent = new Intent(getApplicationContext(), LoadActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        InitUtil.mainInitSdk(this);


        initData();

        initViews();

        LCUser user = LCUser.getCurrentUser();
        try {
            // The UTDID is MD5-hashed when longer than five characters. A null result becomes "",
            // and a SecurityException also leaves "", so later readers see an empty string instead
            // of null in those cases.
            Tools.getInstance().imei = InitUtil.getUTDID(this);
            if (Tools.getInstance().imei != null && Tools.getInstance().imei.length() > 5) {
                Tools.getInstance().imei = MD5Utils.MD5Encode(Tools.getInstance().imei, "utf8");
            }

            if (Tools.getInstance().imei == null) {
                Tools.getInstance().imei = "";
            }
        } catch (SecurityException ex) {
            Tools.getInstance().imei = "";
        }
        // After each automatic reward-video load, the placement gets fresh extra data through
        // setRewardVideoExtra; load failures are ignored.
        ATRewardVideoAutoAd.init(this, null, new ATRewardVideoAutoLoadListener() {
            @Override
            public void onRewardVideoAutoLoaded(String placementId) {
                setRewardVideoExtra(placementId);
            }

            @Override
            public void onRewardVideoAutoLoadFail(String placementId, AdError adError) {

            }
        });

        ATInterstitialAutoAd.init(this, null, new ATInterstitialAutoLoadListener() {
            @Override
            public void onInterstitialAutoLoadFail(String placementId, AdError adError) {

            }

            @Override
            public void onInterstitialAutoLoaded(String placementId) {

            }
        });


        // The clipboard check runs after two 300 ms delays, one posted on the decor view and one
        // on the main handler, giving the window time to be shown first.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //获取剪贴板
                        //非首次进入时才从剪切板读取数据
                        MMKV mmkv = MMKV.mmkvWithID("share_data");
                        String str = "";
                        // On the very first launch the flag is only set and str stays empty, so
                        // the empty-clipboard branch below runs and just handles pending links.
                        boolean firstTimeIn = mmkv.decodeBool(firstTimeInKey, false);
                        if (firstTimeIn) {
                            str = ClipBoardUtil.paste(MainActivity.this);
                        } else {
                            mmkv.encode(firstTimeInKey, true);
                        }

                        // Acts only on non-empty text other than "null", and only while
                        // Tools.isEnterMainActivity is unset. When neither branch matches, for
                        // example when that flag is already set, the pending xgStr and wxStr links
                        // are left alone.
                        if (str.length() >= 1 && !str.equals("null") && !Tools.getInstance().isEnterMainActivity) {
                            // Long clipboard text is cut to 500 characters before any parsing.
                            if (str.length() > 500) {
                                str = str.substring(0, 500);
                            }
                            int index1 = str.indexOf("&");
                            int index2 = str.lastIndexOf("&");
                            boolean isLJQ = false;
                            if (index1 != -1 && index2 != -1) {
                                // Activity code test: the last "&" must be 5 to 9 characters after
                                // the first, so the code between them has 4 to 8 characters.
                                // Example: "ab&12345&cd" has "&" at 2 and 8; 8 is between 7 and
                                // 11, so eventId is "12345".
                                if (index2 >= index1 + 5 &&
                                        index2 < index1 + 10) {
                                    String eventId = str.substring(index1+1, index2);

                                    // Only a numeric code counts. The clipboard is then cleared so
                                    // the same code is not picked up again, and the matching
                                    // xmzk_code row's url is opened.
                                    if (Tools.getInstance().isNumber(eventId)) {

                                        isLJQ = true;
                                        //清除剪贴板
                                        ClipBoardUtil.clear(MainActivity.this);
                                        Tools.getInstance().ShowHud(MainActivity.this);
                                        LCQuery<LCObject> query = new LCQuery<>("xmzk_code");
                                        // At most 8 digits, so Integer.valueOf cannot overflow:
                                        // 99999999 is below 2147483647.
                                        query.whereEqualTo("activity_id", Integer.valueOf(eventId));
                                        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                            @Override
                                            public void done(LCObject object, LCException e) {
                                                Tools.getInstance().HideHud();
                                                if (object != null) {
                                                    Tools.getInstance().handleAdClick(MainActivity.this, object.getString("url"));
                                                }
                                            }
                                        }));
                                    }
                                }
                            }

                            // Stored for every accepted clipboard text, whichever kind it turns
                            // out to be.
                            Tools.getInstance().showSearchWord = str;


                            boolean isHB = false;
                            if (!isLJQ) {
                                //不是活动口令时检查邀请码
                                index1 = str.indexOf("*");
                                index2 = str.lastIndexOf("*");
                                if (index1 != -1 && index2 != -1) {
                                    if (index2 >= index1 + 5 &&
                                            index2 < index1 + 10) {

                                        MMKV mmkv2 = MMKV.mmkvWithID("xmzk");
                                        String inviteId = str.substring(index1+1, index2);

                                            // isHB is set once the spacing fits, before the
                                            // numeric check, so a non-numeric span still skips the
                                            // search-guide path.
                                            isHB = true;
                                        if (Tools.getInstance().isNumber(inviteId)) {
                                            if (user == null) {
                                                mmkv2.edit().putString("xmzk_invite_id", inviteId);
                                            } else {
                                                // A logged-in user's own invite_id is not saved
                                                // again as the pending invite id.
                                                int invite_id = user.getInt("invite_id");
                                                if (!inviteId.equals(String.valueOf(invite_id))) {
                                                    mmkv2.edit().putString("xmzk_invite_id", inviteId);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Plain text that is neither kind of code. It is saved as
                                // last_word, and the search guide offers a coupon lookup, a link
                                // conversion or dismissal.
                                if (!isHB) {
                                    MMKV mmkv2 = MMKV.mmkvWithID("xmzk");
                                    String lastWord = mmkv2.getString("last_word", "");
                                    mmkv2.edit().putString("last_word", str);
                                    String finalStr = str.trim();
                                    // lastPopWord keeps the same trimmed text from prompting
                                    // twice. Each of the three buttons resets it to "", so the
                                    // same text can prompt again later.
                                    if (finalStr.length() > 0 && !Tools.getInstance().lastPopWord.equals(finalStr)) {
                                        if (!Tools.getInstance().isActivityDestory(MainActivity.this)) {
                                            Tools.getInstance().lastPopWord = finalStr;
                                            Tools.getInstance().showSearchGuide(MainActivity.this,
                                                    "查券 查返现",
                                                    str.substring(0, Math.min(str.length(), 50)),
                                                    "立即查券",
                                                    "使用原文转链",
                                                    "不了",
                                                    new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            ClipBoardUtil.clear(MainActivity.this);
                                                            Tools.getInstance().lastPopWord = "";
                                                            SearchUtil.parseContent(MainActivity.this, finalStr, true);

                                                        }
                                                    }, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Tools.getInstance().lastPopWord = "";
                                                            Intent intent1 = new Intent(MainActivity.this, OneKeyTransActivity.class);

                                                            MainActivity.this.startActivity(intent1);
                                                            MainActivity.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                                                        }
                                                    }, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            Tools.getInstance().lastPopWord = "";
                                                        }
                                                    });
                                        }
                                    }

                                }

                            }

                            // Marks the main screen as entered and then opens any pending xgStr or
                            // wxStr link once, clearing each field after use.
                            Tools.getInstance().isEnterMainActivity = true;
                            if (Tools.getInstance().xgStr != null && Tools.getInstance().xgStr.length() > 0) {

                                String urlStr = Tools.getInstance().xgStr;
                                Tools.getInstance().handleAdClick(MainActivity.this, urlStr);
                                Tools.getInstance().xgStr = "";
                            }
                            if (Tools.getInstance().wxStr != null && Tools.getInstance().wxStr.length() > 0) {

                                String wxStr = Tools.getInstance().wxStr;
                                Tools.getInstance().handleAdClick(MainActivity.this, wxStr);
                                Tools.getInstance().wxStr = "";
                            }
                        } else if (str == null || str.length() < 1) {
                            //无剪贴板信息
                            Tools.getInstance().isEnterMainActivity = true;
                            if (Tools.getInstance().xgStr != null && Tools.getInstance().xgStr.length() > 0) {

                                String urlStr = Tools.getInstance().xgStr;
                                Tools.getInstance().handleAdClick(MainActivity.this, urlStr);
                                Tools.getInstance().xgStr = "";
                            }
                            if (Tools.getInstance().wxStr != null && Tools.getInstance().wxStr.length() > 0) {

                                String wxStr = Tools.getInstance().wxStr;
                                Tools.getInstance().handleAdClick(MainActivity.this, wxStr);
                                Tools.getInstance().wxStr = "";
                            }
                        }

                    }
                }, 300);
            }
        }, 300);

        //清除以前的历史记录
        new HistoryDao(this).clearHistory();
        new FavouriteDao(this).clearHistory();
        new StoreDao(this).clearHistory();
        new RecordsDao(this).clearHistory();
        new QueryDao(this).clearHistory();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Two back presses less than 2000 ms apart end the process with System.exit(0). Example: a
     * press at 10000 ms shows the toast; a press at 11500 ms (1500 ms later) exits, but one at
     * 12500 ms (2500 ms later) shows the toast again. Returning true consumes the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        long keyDownTime = System.currentTimeMillis();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyDownTime - lastBackPressTime < 2000) {
                System.exit(0);
            } else {
                lastBackPressTime = System.currentTimeMillis();
                Tools.getInstance().ShowToast(this,"再按一次退出程序");

            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    /**
     * Left empty so the default finish never runs when onBackPressed is invoked; exiting goes only
     * through onKeyDown.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Entry point of the badge count chain, posted 1000 ms after initViews for a logged-in user;
     * the guard skips it if the activity is already gone.
     */
    public void loadCountsIfAlive() {
        if (Tools.getInstance().isActivityDestory(this)) return;
        loadAgentOrderCount();
    }

    /**
     * Last link of the chain. It counts the user's "notify" rows created after last_notify_time
     * ("yyyy-MM-dd HH:mm:ss"), served from the cache first with a max cache age of 60, then pushes
     * totalBadgeCount to updateBadge. An unparsable time drops the date filter and counts all
     * rows.
     */
    public void loadNotifyCount() {

        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query = new LCQuery<>("notify");
            query.whereEqualTo("user_id", user.getObjectId());
            query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
            query.setMaxCacheAge(60);
            MMKV mmkv = MMKV.mmkvWithID("SP");
            String lastNotifyTime = mmkv.getString("last_notify_time", "0");
            if (!lastNotifyTime.equals("0")) {
                SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                try{
                    Date date = myFmt.parse(lastNotifyTime);
                    query.whereGreaterThan("createdAt", date);
                } catch(ParseException ex){
                    ex.printStackTrace();
                }
            }

            query.countInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CountCallback() {
                @Override
                public void done(int count, LCException e) {
                    // Errors and zero counts leave the counters unchanged, but updateBadge still
                    // runs so the badge reflects the earlier links.
                    if (e == null && count > 0) {
                        notifyCount = count;
                        totalBadgeCount += notifyCount;
                    }
                    updateBadge(totalBadgeCount);
                }
            }));

        } else {
              updateBadge(totalBadgeCount);
        }

    }

    /**
     * Third link: it counts wx_invite_user rows naming this user as inviter, updated after
     * LAST_FRIEND_TIME, and no cache policy is set here. Every outcome continues to
     * loadNotifyCount.
     */
    public void loadWxInviteCount() {

        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query = new LCQuery<>("wx_invite_user");
            query.whereEqualTo("invite_user_id", user.getObjectId());
            MMKV mmkv = MMKV.mmkvWithID("SP");
            String lastFriendTime = mmkv.getString("LAST_FRIEND_TIME", "0");
            if (lastFriendTime != "0") {
                SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                try{
                    Date date = myFmt.parse(lastFriendTime);
                    query.whereGreaterThan("updatedAt", date);
                } catch(ParseException ex){
                    ex.printStackTrace();
                }
            }

            query.countInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CountCallback() {
                @Override
                public void done(int count, LCException e) {
                    if (e == null && count > 0) {
                        wxInviteCount = count;
                        totalBadgeCount += wxInviteCount;
                    }

                    loadNotifyCount();
                }
            }));

        } else {
            loadNotifyCount();
        }

    }

    /**
     * First link: it counts agent_order rows created after LAST_AGENT_TIME and always continues to
     * loadNextAgentOrderCount, even when logged out or on error.
     */
    public void loadAgentOrderCount() {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query = new LCQuery<>("agent_order");
            query.whereEqualTo("user_id", user.getObjectId());
            query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
            MMKV mmkv = MMKV.mmkvWithID("SP");
            String lastAgentTime = mmkv.getString("LAST_AGENT_TIME", "0");
            if (lastAgentTime != "0") {
                SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                try{
                    Date date = myFmt.parse(lastAgentTime);
                    query.whereGreaterThan("createdAt", date);
                } catch(ParseException ex){
                    ex.printStackTrace();
                }
            }

            query.countInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CountCallback() {
                @Override
                public void done(int count, LCException e) {
                    if (e == null && count > 0) {
                        agentOrderCount = count;
                        totalBadgeCount += agentOrderCount;
                    }
                    loadNextAgentOrderCount();
                }
            }));
        } else {
            loadNextAgentOrderCount();
        }

    }
    /**
     * Second link. The count is added to agentOrderCount as well as to the total, so
     * agentOrderCount ends as the sum of both order kinds. Example: 3 agent and 2 next-agent
     * orders give agentOrderCount 5 and nextAgentOrderCount 2; adding 1 invite and 4 notifies
     * gives a badge of 10.
     */
    public void loadNextAgentOrderCount() {
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            LCQuery<LCObject> query = new LCQuery<>("next_agent_order");
            query.whereEqualTo("user_id", user.getObjectId());
            query.setCachePolicy(LCQuery.CachePolicy.CACHE_ELSE_NETWORK);
            MMKV mmkv = MMKV.mmkvWithID("SP");
            String lastTime = mmkv.getString("LAST_NEXT_AGENT_TIME", "0");
            if (lastTime != null && !lastTime.equals("0")) {
                SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                try{
                    Date date = myFmt.parse(lastTime);
                    query.whereGreaterThan("createdAt", date);
                } catch(ParseException ex){
                    ex.printStackTrace();
                }
            }

            query.countInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CountCallback() {
                @Override
                public void done(int count, LCException e) {
                    if (e == null && count > 0) {
                        agentOrderCount += count;
                        totalBadgeCount += count;
                        nextAgentOrderCount = count;
                    }
                    loadWxInviteCount();
                }
            }));
        } else {
            loadWxInviteCount();
        }
    }


    /**
     * Builds the tabs first, then optionally the floating window, the rating check and the delayed
     * badge chain. The notice banner starts hidden until showNotice decides, and one of two config
     * paths runs.
     */
    protected void initViews() {
        ViewGroup box =  (ViewGroup)(findViewById(R.id.show_ad_vp));
        ViewGroup adBox =  (ViewGroup)(findViewById(R.id.ad_vp));

        initTabs();

        MMKV kvBS = MMKV.mmkvWithID("xmzk");
        boolean isShow = kvBS.getBoolean("show_hwzs", false);
        // The floating window is shown only when XXPermissions.isGrantedPermission(...) returns true and show_hwzs is set.
        if (XXPermissions.isGrantedPermission(this, com.hjq.permissions.permission.PermissionLists.getSystemAlertWindowPermission()) && isShow) {
            FloatWindowManager2.getInstance().initView(getApplication());
            FloatWindowManager2.getInstance().showFloatWindow();
        }

        // Tools.CheckRate is called once per initViews run, after the tabs and the optional
        // floating window exist.
        Tools.getInstance().CheckRate();

        // The badge chain is only scheduled for a logged-in user; otherwise the badge is not
        // updated from here.
        if (LCUser.getCurrentUser() != null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadCountsIfAlive();
                }
            }, 1000);
        }

        ViewGroup noticeLayout =  findViewById(R.id.gb_vp);
        noticeLayout.setVisibility(View.GONE);

        MMKV share_data_kv = MMKV.mmkvWithID("share_data");
        boolean isOldUser = share_data_kv.decodeBool("is_old_user", false);
        boolean isFirstIn = share_data_kv.decodeBool("is_first_in", true);
        // A user marked old, on a launch after the first, fetches the config directly without the
        // hot-word condition of loadAppConfig. It stores the config the same way and refreshes
        // home after 300 ms without setting needRefreshHomeNew.
        if (isOldUser && !isFirstIn) {
            LCQuery<LCObject> query = new LCQuery<>("app_config");
            query.getInBackground("5b76b6b8fe88c20039d25620").subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject lcObject, LCException e) {
                    if (lcObject != null) {
                        MMKV kv = MMKV.defaultMMKV();
                        LCParcelableObject p = kv.decodeParcelable("config_data2", LCParcelableObject.class);
                        LCObject oldObj = null;
                        if (p != null) {
                            oldObj = p.object();
                        }
                        kv.encode("config_data2", new LCParcelableObject(lcObject));

                        Tools.getInstance().setConfig(MainActivity.this, lcObject, oldObj);

                        MMKV share_data_kv3 = MMKV.mmkvWithID("share_data");
                        share_data_kv3.encode("is_old_user", true);
                    }
                    // Runs whether or not the fetch succeeded, so the notice and pop-ad sequence
                    // still starts.
                    showNotice();
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Tools.getInstance().refreshHomeNew();
                        }
                    }, 300);
                }
            }));
        } else {
            // On the first launch the first-in flag is cleared, so only later launches can take
            // the direct config path above.
            if (isFirstIn) {
                share_data_kv.encode("is_first_in", false);
            }
            // Cleared before loadAppConfig, which sets it back to true only when it actually
            // fetches a config.
            Tools.getInstance().needRefreshHomeNew = false;
            loadAppConfig();
        }
    }
}
