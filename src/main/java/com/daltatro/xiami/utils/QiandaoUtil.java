/*
 * Runs a once-a-day sign-in for the logged-in user, and converts between dp and px. QianDao
 * registers its work as the ILogin callback through LoginUtils.setIlogin. Inside that callback it
 * compares the user's stored qiandao date with today, and only when they differ does it call the
 * cloud function qiandao_7 with the user's object id. On an "ok" reply it waits one second,
 * refetches the user, shows a reward dialog built from qiandao_days and reports "ok" to the
 * caller's Callback. The Context passed in must be an Activity, because it is cast to one on
 * several paths.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.daltatro.xiami.R;

import java.util.Calendar;
import java.util.Locale;

public class QiandaoUtil {

    /**
     * Receives the outcome of QianDao; it is only ever passed the string "ok", and only after a
     * successful sign-in and refetch.
     */
    public interface Callback {
        void qiandaoCallback(String res);
    }

    /**
     * callback may be null; it is checked before it is used.
     */
    public static void QianDao(Context mContext, Callback callback) {

        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {
                // The qiandao date holds the last sign-in time; when it is null the user has never
                // signed in, and control goes to the second branch below.
                final LCUser user = LCUser.getCurrentUser();
                if (user.getDate("qiandao") != null) {
                    Calendar today = Calendar.getInstance();
                    today.setTime(new java.util.Date());
                    Calendar last = Calendar.getInstance();
                    last.setTime(user.getDate("qiandao"));
                    // It is the same day only when day of month, month and year all match in the
                    // device's default time zone. For example, a last sign-in on 5 March of last
                    // year and a today of 5 March differ only in YEAR, so signing in is allowed.
                    if ((today.get(Calendar.DATE) == last.get(Calendar.DATE)) && (today.get(Calendar.MONTH) == last.get(Calendar.MONTH))
                            && (today.get(Calendar.YEAR) == last.get(Calendar.YEAR))){
                        // The user already signed in today, so there is only a toast: no network
                        // call and no callback.
                        Tools.getInstance().ShowToast(mContext, "今天已经签到过了哦～");
                    } else {
                        Tools.getInstance().ShowHud(mContext);
                        java.util.Map<String, Object> params = new java.util.HashMap<>();
                        params.put("user_id", user.getObjectId());
                        // The server decides the result: "ok" means the sign-in was recorded, and
                        // any other non-null reply is shown to the user as the toast text.
                        LCCloud.<String>callFunctionInBackground("qiandao_7", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            public void done(String object, LCException e) {
                                if (e == null && object != null) {
                                    if (!object.equals("ok")) {
                                        Tools.getInstance().ShowToast(mContext, object);
                                    } else {
                                        // Waits 1000 ms on the main looper before refetching.
                                        // Because this Runnable already runs on the main thread,
                                        // runOnUiThread below runs its body at once.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        final LCUser currentUser = LCUser.getCurrentUser();
                                                        currentUser.setFetchWhenSave(true);
                                                        // 此时会出现网络请求
                                                        currentUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                            public void done(LCObject p, LCException e) {
                                                                Tools.getInstance().HideHud();
                                                                Tools.getInstance().playSound(R.raw.coin);
                                                                String dialogTitle2 = String.format(Locale.CHINESE, "已经连续签到%d天", currentUser.getInt("qiandao_days"));
                                                                // The reward table repeats every 7 days through the
                                                                // index (qiandao_days - 1) % 7. Day 1 gives 50
                                                                // coins, day 7 gives 120, and day 8 starts again at
                                                                // 50.
                                                                int[] birdNestCoins = {50, 60, 70, 80, 90, 100, 120};
                                                                String message = String.format(Locale.CHINESE, "得%d金币，看视频再赚50金币", birdNestCoins[(currentUser.getInt("qiandao_days") - 1) % 7]);
                                                                // showAd presents the streak title, the reward text
                                                                // and a 50-coin video offer; both click listeners
                                                                // are empty, so this class adds no action to either
                                                                // button.
                                                                Tools.getInstance().showAd((Activity) mContext, dialogTitle2, "明天记得来签到哦~", message,
                                                                        "不继续赚了", 50, "签到看视频再赚",
                                                                        false, false, new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                            }
                                                                        }, new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                            }
                                                                        });
                                                                // The profile view is refreshed before the caller is
                                                                // told "ok".
                                                                Tools.getInstance().refreshMeView();
                                                                if (null != callback) {
                                                                    callback.qiandaoCallback("ok");
                                                                }
                                                            }
                                                        }));
                                                    }
                                                });
                                            }
                                        }, 1000);
                                    }
                                } else {
                                    // Network and cloud-function errors go to ShowError together
                                    // with the Activity.
                                    Tools.getInstance().ShowError((Activity) mContext, e);
                                }
                            }
                        }));
                    }
                }
                else{
                        // First sign-in: the same cloud call and reward dialog as the branch
                        // above, with the two differences noted below.
                        Tools.getInstance().ShowHud(mContext);
                        java.util.Map<String, Object> params = new java.util.HashMap<>();
                        params.put("user_id", user.getObjectId());
                        LCCloud.<String>callFunctionInBackground("qiandao_7", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            public void done(String object, LCException e) {
                                if (e == null && object != null) {
                                    if (!object.equals("ok")) {
                                        // In this branch, any reply other than "ok" shows a fixed
                                        // message asking the user to log out and back in, instead
                                        // of the server's text.
                                        Tools.getInstance().ShowToast(mContext, "找不到这个用户，请退出并重新登录");
                                    } else {
                                        // The current user is captured before the 1000 ms delay,
                                        // whereas the branch above reads it inside the Runnable.
                                        final LCUser currentUser = LCUser.getCurrentUser();
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                ((Activity) mContext).runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        currentUser.setFetchWhenSave(true);
                                                        // 此时会出现网络请求
                                                        currentUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                            public void done(LCObject p, LCException e) {
                                                                Tools.getInstance().HideHud();
                                                                Tools.getInstance().playSound(R.raw.coin);
                                                                String dialogTitle2 = String.format(Locale.CHINESE, "已经连续签到%d天", currentUser.getInt("qiandao_days"));
                                                                int[] birdNestCoins = {50, 60, 70, 80, 90, 100, 120};
                                                                int days = currentUser.getInt("qiandao_days");
                                                                // Clamps the streak to at least 1 so the index (days
                                                                // - 1) % 7 is never negative; a value of 0 becomes 1
                                                                // and yields 50 coins. The title built above still
                                                                // shows the unclamped number.
                                                                if (days < 1) {
                                                                    days = 1;
                                                                }
                                                                String message = String.format(Locale.CHINESE, "得%d金币，看视频再赚50金币", birdNestCoins[(days - 1) % 7]);
                                                                Tools.getInstance().showAd((Activity) mContext, dialogTitle2, "明天记得来签到哦~", message,
                                                                        "不继续赚了", 50, "签到看视频再赚",
                                                                        false, false, new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                            }
                                                                        }, new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                            }
                                                                        });
                                                                Tools.getInstance().refreshMeView();
                                                                if (null != callback) {
                                                                    callback.qiandaoCallback("ok");
                                                                }
                                                            }
                                                        }));
                                                    }
                                                });
                                            }
                                        }, 1000);
                                    }
                                } else {
                                    Tools.getInstance().ShowError((Activity) mContext, e);
                                }
                            }
                        }));

                }
            }
        }, (Activity) mContext);
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating. At density 3.0, 10 dp gives
     * 30.5, which casts to 30, and 10.2 dp gives 31.1, which casts to 31. A null context returns
     * 0.
     */
    public static int dip2px(Context context, float dpValue) {

        if (context == null) {
            return 0;
        }
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * The inverse of dip2px, with the same rounding: at density 3.0, 45 px gives 15.5, which casts
     * to 15.
     */
    public static int px2dip(Context context, float pxValue) {
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }

}
