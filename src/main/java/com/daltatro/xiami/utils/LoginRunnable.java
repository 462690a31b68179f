/*
 * Starts the WeChat-to-LeanCloud login. It builds an auth map from the platform's stored token,
 * expiry and openid, then logs a new LCUser in with the union id. It hands the reply, that LCUser
 * and the map to LeanCloudLoginCallback, which reuses the map if the account must be created.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCUser;
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.framework.Platform;

import java.util.HashMap;
import java.util.Map;

class LoginRunnable implements Runnable {
    final WxLoginListener owner;
    final Platform platform;

    LoginRunnable(WxLoginListener owner, Platform platform) {
        this.owner = owner;
        this.platform = platform;
    }

    @Override
    public void run() {
        Tools.getInstance().HideHud();

        Map<String, Object> authData = new HashMap<String, Object>();
        authData.put("access_token", platform.getDb().getToken());
        authData.put("expires_in", platform.getDb().getExpiresIn());
        authData.put("openid", platform.getDb().getUserId());
        Tools.getInstance().ShowHud(owner.activity);

        LCUser newUser = new LCUser();

        // The final true makes this attempt fail for an unknown account instead of creating it,
        // and that failure reaches the callback as code 211.
        newUser.loginWithAuthData(authData, "weixinapp1", platform.getDb().get("unionid"), "weixin", true, true).subscribe(ObserverBuilder.buildSingleObserver(new LeanCloudLoginCallback(this,newUser,authData)));
    }
}
