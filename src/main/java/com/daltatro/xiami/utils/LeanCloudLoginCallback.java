/*
 * Handles the reply to the first LeanCloud login made with WeChat auth data and branches three
 * ways. On success it patches the LCUser the login ran on: it adds a device id and backfills the
 * openid, union id and loginWx flag. It then does either a first-time app setup (profile, device
 * string, channel, version, newbie-gift save, push id, wechat_user lookup) or a profile refresh
 * with an immediate "ok" result. On error 211 it fills a fresh LCUser and logs in again, passing
 * on to NewUserLoginCallback. Any other error is reported to the result callback and shown.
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

import java.util.Locale;
import java.util.Map;

class LeanCloudLoginCallback extends LogInCallback<LCUser> {
    /**
     * Gives access to the WxLoginListener (owner.owner) for the activity and result callback, and
     * to the platform holding the WeChat token, openid, union id, name and icon.
     */
    final LoginRunnable owner;
    /**
     * All writes and saves in done go to this instance, not to the leanCloudUser argument.
     */
    final LCUser user;
    /**
     * Kept so the creating login in the 211 branch can resend the same token, expiry and openid.
     */
    final Map authData;

    LeanCloudLoginCallback(LoginRunnable owner, LCUser user, Map authData) {
        this.owner = owner;
        this.user = user;
        this.authData = authData;
    }

    @Override
    public void done(LCUser leanCloudUser, LCException e) {

        if (e == null) {


            Tools.getInstance().HideHud();


            String deviceid = InitUtil.getUTDID(owner.owner.activity);

            // Only an id longer than 5 characters is written, so a null or short id leaves the
            // stored deviceid untouched.
            if (deviceid != null && deviceid.length() > 5) {
                user.put("deviceid", deviceid);
            }

            String app_wx_openid = user.getString("app_wx_openid");
            // Backfills when the stored openid is null or shorter than 5 characters, e.g. "abc" is
            // replaced but "abcde" is kept.
            if (app_wx_openid == null || app_wx_openid.length() < 5) {
                user.put("app_wx_openid", owner.platform.getDb().getUserId());

                // With fetchWhenSave on, LeanCloud returns the saved object's latest server values
                // after each save.
                user.setFetchWhenSave(true);
                // Each save is subscribed separately. One pass can start up to three saves of this
                // user, and nothing orders them.
                user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new AppWxOpenidSaveCallback(this)));
            }

            // Union id and loginWx are written together, so a user flagged 1 is not overwritten on
            // later logins.
            if (user.getInt("loginWx") == 0) {
                user.put("wx_union_id",owner.platform.getDb().get("unionid"));
                user.put("loginWx", 1);

                user.setFetchWhenSave(true);
                user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new LoginWxSaveCallback(this)));
            }

            // is_app 0 marks the first login through the app, which gets the full profile and gift
            // setup below.
            if (user.getInt("is_app") == 0) {
                user.put("nickname",owner.platform.getDb().getUserName());
                if(owner.platform.getDb().getUserIcon() != null && owner.platform.getDb().getUserIcon().length() > 0)
                    user.put("image",owner.platform.getDb().getUserIcon());

                String osname = DeviceUtils.getManufacturer();
                String brand = DeviceUtils.getModel();
                String osVersionName = DeviceUtils.getSDKVersionName();
                int osVersionCode = DeviceUtils.getSDKVersionCode();
                // E.g. manufacturer M, model X, SDK name "10" and code 29 give
                // "Android:M:X:android_10:29".
                String sys = String.format(Locale.CHINESE,"Android:%s:%s:android_%s:%d", osname, brand, osVersionName,osVersionCode);

                user.put("sys", sys);
                user.put("channel", Tools.getAppMetaData(owner.owner.activity, "leancloud"));
                user.put("version", PackageUtil.getPackageInfo(owner.owner.activity).versionName);

                // Setting is_app to 1 sends every later login of this user to the else branch.
                user.put("is_app", 1);

                user.setFetchWhenSave(true);

                // The HUD is shown before the save whose chain runs the create_newbie_gift cloud
                // function and then checkFriend.
                Tools.getInstance().ShowHud(owner.owner.activity);
                user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new NewbieGiftSaveCallback(this)));

                // The push registration id is requested while the save is still in flight, with
                // this handler as owner.
                MobPush.getRegistrationId(new RegistrationIdCallback(this));

                // Only the first wechat_user row whose union_id matches is fetched and handed to
                // WechatUserQueryCallback.
                LCQuery<LCObject> query = new LCQuery<>("wechat_user");
                query.whereEqualTo("union_id", owner.platform.getDb().get("unionid"));

                query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new WechatUserQueryCallback(this)));

            }
            else {
                user.put("nickname",owner.platform.getDb().getUserName());
                // The avatar is written only when non-empty, so a blank icon never clears a stored
                // image.
                if(owner.platform.getDb().getUserIcon() != null && owner.platform.getDb().getUserIcon().length() > 0)
                    user.put("image",owner.platform.getDb().getUserIcon());

                user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new ExistingUserSaveCallback(this)));

                // The view refresh and the "ok" result happen at once, without waiting for the
                // save to finish.
                Tools.getInstance().refreshMeView();
                if(owner.owner.callback != null)
                    owner.owner.callback.loginWxCallback("ok");
            }
        } else if(e.getCode() == 211){
            // no account linked to this WeChat login yet: create one
            final LCUser newUser = new LCUser();
            // These fields are set again after the creating login succeeds, in
            // NewUserLoginCallback.
            String deviceid = InitUtil.getUTDID(owner.owner.activity);

            if (deviceid != null && deviceid.length() > 5) {
                newUser.put("deviceid", deviceid);
            }
            newUser.put("app_wx_openid",owner.platform.getDb().getUserId());
            newUser.put("agent_lv",1);
            newUser.put("is_app",1);
            newUser.put("wx_union_id",owner.platform.getDb().get("unionid"));
            newUser.put("loginWx",1);
            newUser.put("nickname",owner.platform.getDb().getUserName());
            if(owner.platform.getDb().getUserIcon() != null && owner.platform.getDb().getUserIcon().length() > 0)
                newUser.put("image",owner.platform.getDb().getUserIcon());

            // The last argument is false here, where the first attempt in LoginRunnable passed
            // true and came back with 211.
            newUser.loginWithAuthData(authData, "weixinapp1", owner.platform.getDb().get("unionid"), "weixin", true, false).subscribe(ObserverBuilder.buildSingleObserver(new NewUserLoginCallback(this,newUser)));

        } else {
            // The callback hears "error" before the exception is shown on the activity.
            if(owner.owner.callback != null)
                owner.owner.callback.loginWxCallback("error");
            Tools.getInstance().ShowError(owner.owner.activity,e);
        }
    }
}
