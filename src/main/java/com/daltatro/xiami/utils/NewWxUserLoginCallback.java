/*
 * Runs after a brand-new user has been logged in with WeChat auth data. On success it fills that
 * user with device, channel, version and WeChat profile fields and saves them, and
 * SaveNewWxUserCallback takes over once the save completes. On failure it reports "error" to the
 * caller's callback and shows the error.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.LogInCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.DeviceUtils;

import io.reactivex.Observable;

import java.util.Locale;

class NewWxUserLoginCallback extends LogInCallback<LCUser> {
    final WxAuthLoginCallback parent;
    final LCUser newUser;
    NewWxUserLoginCallback(WxAuthLoginCallback parent, LCUser newUser) {
        super();
        this.parent = parent;
        this.newUser = newUser;
    }

    @Override
    public void done(LCUser user, LCException e) {
        if (e == null) {
            String brand = DeviceUtils.getManufacturer();
            String model = DeviceUtils.getModel();
            String verRelease = DeviceUtils.getSDKVersionName();
            int sdkVersion = DeviceUtils.getSDKVersionCode();
            // With brand B, model M, release 13 and SDK level 33 this yields
            // Android:B:M:android_13:33.
            String sys = String.format(Locale.CHINESE,"Android:%s:%s:android_%s:%d", brand, model, verRelease, sdkVersion);
            newUser.put("sys", sys);
            // The channel comes from the activity's manifest meta-data entry named leancloud.
            newUser.put("channel", Tools.getAppMetaData(parent.parent.listener.activity, "leancloud"));
            newUser.put("version", PackageUtil.getPackageInfo(parent.parent.listener.activity).versionName);
            String deviceId = InitUtil.getUTDID(parent.parent.listener.activity);
            // Ids of five characters or fewer are not stored, so deviceid stays unset rather than
            // holding a short value.
            if (deviceId != null && deviceId.length() > 5) {
                newUser.put("deviceid", deviceId);
            }
            newUser.put("wx_union_id", parent.parent.platform.getDb().get("unionid"));
            newUser.put("agent_lv", 1);
            newUser.put("is_app", 1);
            newUser.put("app_wx_openid", parent.parent.platform.getDb().getUserId());
            newUser.put("loginWx", 1);
            newUser.put("nickname", parent.parent.platform.getDb().getUserName());
            // Only a non-empty avatar URL replaces image; a null or empty one leaves the field as
            // set during account creation.
            if (parent.parent.platform.getDb().getUserIcon() != null && parent.parent.platform.getDb().getUserIcon().length()> 0) {
                newUser.put("image", parent.parent.platform.getDb().getUserIcon());
            }
            // The HUD is shown before the save; this class does not hide it in either path.
            Tools.getInstance().ShowHud(parent.parent.listener.activity);
            BadgeUtils.setCount(1, parent.parent.listener.activity);
            //新用户
            // saveInBackground 保存到云端
            Observable<? extends LCObject> observer = newUser.saveInBackground();
            // Saving the filled-in fields is what triggers the push-token and newbie-gift steps in
            // SaveNewWxUserCallback.
            observer.subscribe(ObserverBuilder.buildSingleObserver(new SaveNewWxUserCallback(this)));
        } else {
            // The callback may be null, so it is checked before reporting; the error is shown
            // either way.
            Tools.Callback t = parent.parent.listener.callback;
            if (t != null) {
                t.loginWxCallback("error");
            }
            Tools.getInstance().ShowError(parent.parent.listener.activity, e);
        }
    }
}
