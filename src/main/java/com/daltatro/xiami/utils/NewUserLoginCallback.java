/*
 * Completes account creation after the second, creating login. On success it fills the new LCUser
 * with a device description, channel, app version, device id, WeChat ids and profile. It then sets
 * the badge count to 1, shows the HUD and saves, passing on to NewUserSaveCallback. On failure it
 * sends "error" to the result callback and shows the exception.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCUser;
import cn.leancloud.callback.LogInCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.DeviceUtils;

import java.util.Locale;

class NewUserLoginCallback extends LogInCallback<LCUser> {
    final LeanCloudLoginCallback owner;
    /**
     * This is the instance the creating login ran on; every field and the save target it, not the
     * leanCloudUser argument.
     */
    final LCUser newUser;

    NewUserLoginCallback(LeanCloudLoginCallback owner, LCUser newUser) {
        this.owner = owner;
        this.newUser = newUser;
    }


    @Override
    public void done(LCUser leanCloudUser, LCException e) {
        if (e == null) {

            String osname = DeviceUtils.getManufacturer();
            String brand = DeviceUtils.getModel();
            String osVersionName = DeviceUtils.getSDKVersionName();
            int osVersionCode = DeviceUtils.getSDKVersionCode();
            // Same format as the first-login path, e.g. manufacturer M, model X, SDK "10", code 29
            // give "Android:M:X:android_10:29".
            String sys = String.format(Locale.CHINESE,"Android:%s:%s:android_%s:%d", osname, brand, osVersionName,osVersionCode);

            newUser.put("sys", sys);
            newUser.put("channel", Tools.getAppMetaData(owner.owner.owner.activity, "leancloud"));
            newUser.put("version", PackageUtil.getPackageInfo(owner.owner.owner.activity).versionName);
            String deviceid = InitUtil.getUTDID(owner.owner.owner.activity);
            // The id is written only when longer than 5 characters.
            if (deviceid != null && deviceid.length() > 5) {
                newUser.put("deviceid", deviceid);
            }
            newUser.put("wx_union_id",owner.owner.platform.getDb().get("unionid"));
            newUser.put("agent_lv",1);
            newUser.put("is_app",1);
            newUser.put("app_wx_openid",owner.owner.platform.getDb().getUserId());
            newUser.put("loginWx",1);
            newUser.put("nickname",owner.owner.platform.getDb().getUserName());

            // The image is set only for a non-empty icon URL.
            if(owner.owner.platform.getDb().getUserIcon() != null && owner.owner.platform.getDb().getUserIcon().length() > 0)
                newUser.put("image",owner.owner.platform.getDb().getUserIcon());

            Tools.getInstance().ShowHud(owner.owner.owner.activity);
            // The badge count is set to 1 before the save, so it happens even if the save fails.
            BadgeUtils.setCount(1, owner.owner.owner.activity);

            newUser.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new NewUserSaveCallback(this)));

        } else {
            if(owner.owner.owner.callback != null)
                owner.owner.owner.callback.loginWxCallback("error");
            Tools.getInstance().ShowError(owner.owner.owner.activity,e);
        }
    }
}
