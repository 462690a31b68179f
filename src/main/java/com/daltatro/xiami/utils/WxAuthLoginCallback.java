/*
 * Handles the result of logging in with WeChat auth data. On success it treats the account as
 * existing: it stores the device id, back-fills the open id and union id when they are missing,
 * then splits on is_app. A first app login records device and version details, saves the user and
 * starts the push-token sync and the follow lookup; a later login refreshes the profile and
 * reports ok at once. Error code 211 switches to creating a new user with the same auth data, and
 * other errors report "error".
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.LogInCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.DeviceUtils;
import com.mob.pushsdk.MobPush;

import io.reactivex.Observable;

import java.util.Locale;
import java.util.Map;

class WxAuthLoginCallback extends LogInCallback<LCUser> {
    final WxLoginTask parent;
    final LCUser user;
    final Map authData;
    WxAuthLoginCallback(WxLoginTask parent, LCUser user, Map authData) {
        super();
        this.parent = parent;
        this.user = user;
        this.authData = authData;
    }

    @Override
    public void done(LCUser avUser, LCException e) {
        // The HUD shown by WxLoginTask is hidden here; the first-app-login branch shows it again.
        if (e == null) {
            Tools.getInstance().HideHud();
            // 登录成功
            String deviceId = InitUtil.getUTDID(parent.listener.activity);
            // Device ids of five characters or fewer are skipped, so a short value never
            // overwrites deviceid.
            if (deviceId != null && deviceId.length() > 5) {
                user.put("deviceid", deviceId);
            }
            //已有用户登录，补全信息
            String openId = user.getString("app_wx_openid");
            // An open id shorter than five characters counts as missing and is replaced with the
            // WeChat user id.
            if (openId == null || openId.length() < 5) {
                user.put("app_wx_openid", parent.platform.getDb().getUserId());
                // Fetch-when-save asks the server to return the saved fields, keeping the local
                // user in step with them.
                user.setFetchWhenSave(true);
                // Each save below is issued separately and none waits for another, so up to three
                // saves of this user can be in flight at once.
                Observable<? extends LCObject> observer = user.saveInBackground();
                observer.subscribe(ObserverBuilder.buildSingleObserver(new SaveOpenIdCallback(this)));
            }
            // loginWx of 0 marks an account that has not linked WeChat yet; linking sets it to 1
            // along with the union id.
            if (user.getInt("loginWx") == 0) {
                user.put("wx_union_id", parent.platform.getDb().get("unionid"));
                user.put("loginWx", 1);
                user.setFetchWhenSave(true);
                Observable<? extends LCObject> observer = user.saveInBackground();
                observer.subscribe(ObserverBuilder.buildSingleObserver(new SaveUnionIdCallback(this)));
            }
            // is_app of 0 marks the first login from the app; saving is_app as 1 keeps later
            // logins on the else branch.
            if (user.getInt("is_app") == 0) { //新用户
                user.put("nickname", parent.platform.getDb().getUserName());
                if (parent.platform.getDb().getUserIcon() != null && parent.platform.getDb().getUserIcon().length()> 0) {
                    user.put("image", parent.platform.getDb().getUserIcon());
                }
                String brand = DeviceUtils.getManufacturer();
                String model = DeviceUtils.getModel();
                String verRelease = DeviceUtils.getSDKVersionName();
                int sdkVersion = DeviceUtils.getSDKVersionCode();
                // With brand B, model M, release 13 and SDK level 33 this yields
                // Android:B:M:android_13:33.
                String sys = String.format(Locale.CHINESE,"Android:%s:%s:android_%s:%d", brand, model, verRelease, sdkVersion);
                user.put("sys", sys);
                user.put("channel", Tools.getAppMetaData(parent.listener.activity, "leancloud"));
                user.put("version", PackageUtil.getPackageInfo(parent.listener.activity).versionName);
                user.put("is_app", 1);
                user.setFetchWhenSave(true);
                Tools.getInstance().ShowHud(parent.listener.activity);
                Observable<? extends LCObject> observer = user.saveInBackground();
                // SaveNewUserCallback goes on to create the newbie gift after this save.
                observer.subscribe(ObserverBuilder.buildSingleObserver(new SaveNewUserCallback(this)));
                // Started alongside the save, it updates gt_token only if the stored token
                // differs.
                MobPush.getRegistrationId(new RegistrationIdCallback(this));

                // The wechat_user lookup by unionid decides whether is_gzh is set on this user.
                LCQuery<LCObject> query = new LCQuery<>("wechat_user");
                query.whereEqualTo("union_id", parent.platform.getDb().get("unionid"));
                query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new WechatUserQueryCallback(this)));
            } else {
                user.put("nickname", parent.platform.getDb().getUserName());
                if (parent.platform.getDb().getUserIcon() != null && parent.platform.getDb().getUserIcon().length()> 0) {
                    user.put("image", parent.platform.getDb().getUserIcon());
                }
                Observable<? extends LCObject> observer = user.saveInBackground();
                observer.subscribe(ObserverBuilder.buildSingleObserver(new SaveExistingUserCallback(this)));
                // Ok is reported right after the save is started, without waiting for it to
                // finish.
                Tools.getInstance().refreshMeView();
                Tools.Callback t = parent.listener.callback;
                if (t != null) {
                    t.loginWxCallback("ok");
                }
            }
        } else if (e.getCode() == 211) {
            //新用户
            LCUser newUser = new LCUser();
            String deviceId = InitUtil.getUTDID(parent.listener.activity);
            // Only device ids longer than five characters are kept, as on the login path.
            if (deviceId != null && deviceId.length() > 5) {
                newUser.put("deviceid", deviceId);
            }
            newUser.put("app_wx_openid", parent.platform.getDb().getUserId());
            newUser.put("agent_lv", 1);
            newUser.put("is_app", 1);
            newUser.put("wx_union_id", parent.platform.getDb().get("unionid"));
            newUser.put("loginWx", 1);
            newUser.put("nickname", parent.platform.getDb().getUserName());
            if (parent.platform.getDb().getUserIcon() != null && parent.platform.getDb().getUserIcon().length()> 0) {
                newUser.put("image", parent.platform.getDb().getUserIcon());
            }
            // The same auth data as the first attempt is reused, now with the last flag false,
            // with NewWxUserLoginCallback filling in the rest once this login returns.
            Observable<LCUser> observer = newUser.loginWithAuthData(authData, "weixinapp1", parent.platform.getDb().get("unionid"), "weixin", true, false);
            observer.subscribe(ObserverBuilder.buildSingleObserver(new NewWxUserLoginCallback(this, newUser)));
        } else {
            // The caller's callback may be null; the error is shown regardless.
            Tools.Callback t = parent.listener.callback;
            if (t != null) {
                t.loginWxCallback("error");
            }
            Tools.getInstance().ShowError(parent.listener.activity, e);
        }
    }
}
