/*
 * Links a WeChat account to the current LeanCloud user and reports success through a single IBind
 * callback. setBindWx first goes through LoginUtils. Once its login callback runs, the callback
 * and activity are stored in static fields, and isBind checks whether the user's wx_union_id
 * already looks bound. If it does not, a ShareSDK WeChat authorization and profile fetch runs, the
 * returned unionid is checked against other users, the auth data is linked, profile fields are
 * saved, and bindSuc notifies the callback on the main thread. Lookups in wechat_user and
 * wx_invite_user run beside that save, and the shared static state is nulled by clear when the
 * flow ends.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;
import android.os.Looper;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

public class BindWxUtils {
    /**
     * Callback for the current bind flow. It is static, so only one flow's callback is held at a
     * time, and a later login callback from setBindWx replaces it.
     */
    private static IBind iBind;
    /**
     * Activity used for toasts, the HUD and the app check by isBind and every listener it creates.
     * It is held statically until clear nulls it.
     */
    private static Activity activity;


    /**
     * Called once per flow, either when the bind saves or when the user is already bound. A
     * failure only shows a message and never calls it.
     */
    public interface IBind {
        void onbind();
    }

    /**
     * Called at the end of each failure branch and by bindSuc, so the static activity and callback
     * are not kept once a flow finishes.
     */
    public static void clear() {
        if (iBind != null) {
            iBind = null;
        }
        if (activity != null) {
            activity = null;
        }
    }

    /**
     * Nothing is stored directly here. The callback and activity are stored only when the
     * LoginUtils callback runs, so isBind sees them only after login has completed.
     */
    public static void setBindWx(IBind iBind, final Activity activity) {

        // An activity already reported as destroyed ends the call before any login callback is
        // registered.
        if (Tools.getInstance().isActivityDestory(activity)) {
            return;
        }

        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {

                // The activity is checked again when the callback runs, since it can be destroyed
                // between registration and login. In that case the static fields are left as they
                // were.
                if (Tools.getInstance().isActivityDestory(activity)) {
                    return;
                }

                BindWxUtils.iBind = iBind;// 回调
                BindWxUtils.activity = activity;
                isBind();
            }
        }, activity);
    }

    /**
     * Reads the static activity, so it must run after the login callback in setBindWx has stored
     * it.
     */
    public static void isBind() {
        // com.tencent.mm is the WeChat package name. If it is not installed, the flow stops with a
        // toast and clear.
        if (Tools.getInstance().isAppExist(activity, "com.tencent.mm")) {

            LCUser user = LCUser.getCurrentUser();

            // A union id that is null, shorter than 5 characters or containing phone_ counts as
            // unbound, so phone_138 and abc both start the WeChat flow. Any other value of 5 or
            // more characters goes straight to bindSuc.
            if (user.getString("wx_union_id") == null || user.getString("wx_union_id").length() < 5 || user.getString("wx_union_id").contains("phone_")) { //没绑定微信

                final Platform plat = ShareSDK.getPlatform(Wechat.NAME);


                if (plat != null) {
                    // The HUD shown here is hidden on each ending of the listener below: cancel,
                    // error, failed lookup, duplicate holder, failed link or the finished profile
                    // save.
                    Tools.getInstance().ShowHud(activity);
                    PlatformActionListener platformActionListener = new PlatformActionListener() {
                        @Override
                        public void onCancel(Platform plat, int action) {

                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(activity, "绑定失败");
                            clear();
                        }

                        @Override
                        public void onComplete(final Platform plat, int action, final HashMap<String, Object> hashMap) {

                            // Only the showUser result carries the profile map; the authorize
                            // completion is not handled here.
                            if (action != Platform.ACTION_USER_INFOR) {
                                return;
                            }


                            // The unionid is read from the platform's stored account data, not
                            // from the profile map passed to onComplete.
                            final String unionid = plat.getDb().get("unionid");

                            /**
                             * 判断这unionid 是否存在
                             *  不存在，保存至当当前user
                             */

                            LCQuery<LCUser> query = LCUser.getQuery();

                            // Looks for any user already holding this unionid. A match blocks the
                            // bind, so one WeChat account stays tied to one user.
                            query.whereEqualTo("wx_union_id", unionid);


                            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCUser>() {
                                @Override
                                public void done(LCUser object, LCException e) {


                                    // A failed lookup ends the flow. Only a lookup that finds no
                                    // other holder proceeds with the bind.
                                    if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                                        Tools.getInstance().HideHud();
                                        Tools.getInstance().ShowError(activity, e);
                                        clear();
                                        return;
                                    }
                                    // No holder was found, including the OBJECT_NOT_FOUND case, so
                                    // the current user can take this unionid.
                                    if (object == null) {

                                        // Auth data for associateWithAuthData, made of the token,
                                        // its expiry and the openid, all taken from the platform
                                        // database.
                                        Map<String, Object> dic = new HashMap<>();
                                        dic.put("access_token", plat.getDb().getToken());
                                        dic.put("expires_in", plat.getDb().getExpiresIn());
                                        dic.put("openid", plat.getDb().getUserId());


                                        // Links the WeChat auth data to the current user under the
                                        // weixinapp1 platform, with the unionid filed under
                                        // weixin. The profile fields are written only after this
                                        // link succeeds.
                                        user.associateWithAuthData(dic, "weixinapp1", plat.getDb().get("unionid"), "weixin", true).subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCUser>() {
                                            @Override
                                            public void done(LCException e) {

                                                if (e == null) {


                                                    // The device id is written only when it is longer
                                                    // than 5 characters, so a null or short value leaves
                                                    // deviceid unchanged.
                                                    String utdid = InitUtil.getUTDID(activity);

                                                    if (utdid != null && utdid.length() > 5) {
                                                        user.put("deviceid", utdid);
                                                    }
                                                    // These puts copy the bound account onto the user
                                                    // row, so the wx_union_id check in isBind passes on
                                                    // a later call.
                                                    user.put("app_wx_openid", plat.getDb().getUserId());
                                                    user.put("wx_union_id", plat.getDb().get("unionid"));
                                                    user.put("nickname", hashMap.get("nickname").toString());
                                                    user.put("image", hashMap.get("headimgurl").toString());
                                                    user.put("loginWx", 1);
                                                    user.put("is_app", 1);

                                                    // fetchWhenSave makes the save return the server's
                                                    // current field values into this user object.
                                                    user.setFetchWhenSave(true);
                                                    user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                        @Override
                                                        public void done(LCException saveerror) {
                                                            // The HUD closes either way. bindSuc runs only
                                                            // when the save worked.
                                                            Tools.getInstance().HideHud();
                                                            if (saveerror != null) {
                                                                Tools.getInstance().ShowError(activity, saveerror);
                                                                clear();
                                                                return;
                                                            }
                                                            Tools.getInstance().refreshMeView();
                                                            bindSuc();
                                                        }
                                                    }));


                                                    /**
                                                     * 检查是否关注公众号
                                                     */
                                                    LCQuery<LCObject> query = new LCQuery<>("wechat_user");

                                                    // Started right after the profile save is issued,
                                                    // not after it completes. This lookup and its is_gzh
                                                    // save therefore run alongside that save and do not
                                                    // affect bindSuc.
                                                    query.whereEqualTo("union_id", plat.getDb().get("unionid"));
                                                    query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {

                                                        @Override
                                                        public void done(LCObject wechatUser, LCException e) {
                                                            // Only a found wechat_user row sets is_gzh to 1. No
                                                            // row or an error leaves the user unchanged, and the
                                                            // outcome of that save is ignored.
                                                            if (wechatUser != null) {
                                                                user.put("is_gzh", 1);

                                                                user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                                    @Override
                                                                    public void done(LCException e) {

                                                                    }
                                                                }));
                                                            }
                                                        }
                                                    }));


                                                    /**
                                                     * 检查是否是受邀请用户
                                                     *
                                                     */
                                                    LCQuery<LCObject> query2 = new LCQuery<>("wx_invite_user");


                                                    // Only invite rows with state 0 match, and only the
                                                    // first one is used. The invite is handled in the
                                                    // background without delaying bindSuc.
                                                    query2.whereEqualTo("wx_union_id", plat.getDb().get("unionid"));
                                                    query2.whereEqualTo("state", 0);

                                                    query2.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {

                                                                                                                                    @Override
                                                                                                                                    public void done(final LCObject object, LCException e) {

                                                                                                                                        if (object != null) {

                                                                                                                                            // The cloud function receives the unionid and
                                                                                                                                            // objectId of the user being bound, plus the inviter
                                                                                                                                            // taken from invite_user_id.
                                                                                                                                            Map<String, Object> parsm = new HashMap<>();
                                                                                                                                            parsm.put("unionid", plat.getDb().get("unionid"));
                                                                                                                                            parsm.put("user_id", user.getObjectId());
                                                                                                                                            parsm.put("friend_id", object.getString("invite_user_id"));


                                                                                                                                            LCCloud.<Number>callFunctionInBackground("invite_friend_suc_new", parsm).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {

                                                                                                                                                @Override
                                                                                                                                                public void done(Number object2, LCException e) {


                                                                                                                                                    // The user is refetched only when the call returns 1
                                                                                                                                                    // without error. Any other result or error is
                                                                                                                                                    // ignored.
                                                                                                                                                    if (e == null && object2.intValue() == 1) {

                                                                                                                                                        //刷新用户信息
                                                                                                                                                        user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                                                                                                                            @Override
                                                                                                                                                            public void done(LCObject lcObject, LCException e) {
                                                                                                                                                            }
                                                                                                                                                        }));
                                                                                                                                                    }

                                                                                                                                                }
                                                                                                                                            }));
                                                                                                                                        }

                                                                                                                                    }
                                                                                                                                }));


                                                } else {
                                                    // Linking failed, so the flow ends without writing
                                                    // any profile fields.
                                                    Tools.getInstance().HideHud();
                                                    Tools.getInstance().ShowError(activity, e);
                                                    clear();
                                                }
                                            }
                                        }));
                                    } else {

                                        // Another user already holds this unionid, so the bind is
                                        // refused.
                                        Tools.getInstance().HideHud();
                                        Tools.getInstance().ShowToast(activity, "该微信号已经被其他账号绑定过了");
                                        clear();
                                    }


                                }
                            }));


                        }


                        @Override
                        public void onError(Platform plat, int action, Throwable throwable) {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(activity, "绑定失败");
                            clear();
                        }
                    };

                    // An existing valid authorization is removed first, so the user goes through a
                    // fresh WeChat authorization.
                    if (plat.isAuthValid()) {

                        plat.removeAccount(true);
                    }
                    // The listener is attached before authorize and showUser so that their results
                    // reach it. Its onComplete acts only on the showUser result.
                    plat.setPlatformActionListener(platformActionListener);
                    plat.authorize();
                    plat.SSOSetting(false);
                    plat.showUser(null);


                } else {

                    // ShareSDK returned no WeChat platform. No HUD was shown yet, so only a toast
                    // and clear follow.
                    Tools.getInstance().ShowToast(activity, "打开微信失败");
                    clear();
                }


            } else { //已经绑定了微信

                // Already bound, so success is reported without any network call or HUD.
                bindSuc();

            }


        } else {

            Tools.getInstance().ShowToast(activity, "请先安装微信");
            clear();
        }
    }


    /**
     * True when the caller runs on the thread of the main looper.
     */
    private static boolean isMainThread() {

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return true;
        }

        return false;
    }


    /**
     * Runs the callback on the main thread, either directly or by posting, and clears state after
     * the call. With no callback, it only clears.
     */
    private static void bindSuc() {

        if (iBind != null) {
            if (isMainThread()) {
                iBind.onbind();
                clear();
            } else {

                final IBind callback = iBind;
                // A Handler on the main looper moves the call onto the main thread, because
                // bindSuc is also reached from SDK save callbacks.
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // iBind is captured before posting, called on the main thread, then cleared
                        // after the call.
                        callback.onbind();
                        clear();
                    }
                });
            }


        } else {
            clear();
        }
    }
}
