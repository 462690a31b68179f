/*
 * Starts the LeanCloud login from WeChat authorization data on the UI thread, passing the user and
 * auth data to WxAuthLoginCallback, which decides between updating an existing account and
 * creating a new one.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCUser;
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.framework.Platform;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

class WxLoginTask implements Runnable {
    final WxLoginListener listener;
    final Platform platform;
    WxLoginTask(WxLoginListener listener, Platform platform) {
        this.listener = listener;
        this.platform = platform;
    }

    @Override
    public void run() {
        Tools.getInstance().HideHud();
        // The token, expiry and open id form the auth data; the same map is reused if a new
        // account has to be created.
        Map<String, Object> authData = new HashMap<>();
        authData.put("access_token", platform.getDb().getToken());
        authData.put("expires_in", platform.getDb().getExpiresIn());
        authData.put("openid", platform.getDb().getUserId());
        Tools.getInstance().ShowHud(listener.activity);

        LCUser user = new LCUser();
        // The unionid is passed alongside the auth data, with the last flag true here and false in
        // the account-creation retry.
        Observable<LCUser> observer = user.loginWithAuthData(authData, "weixinapp1", platform.getDb().get("unionid"), "weixin", true, true);
        observer.subscribe(ObserverBuilder.buildSingleObserver(new WxAuthLoginCallback(this, user, authData)));
    }
}
