/*
 * Receives ShareSDK's WeChat authorization outcome and moves each case onto the activity's UI
 * thread. A completed authorization with platform data starts WxLoginTask; a cancel, an error or
 * missing platform data each show the login-failed toast. The tools, activity and callback it
 * holds are read later by the rest of the login chain.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

class WxLoginListener implements PlatformActionListener {
    final Tools tools;
    final Activity activity;
    final Tools.Callback callback;
    WxLoginListener(Tools tools, Activity activity, Tools.Callback callback) {
        this.tools = tools;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onCancel(Platform platform,int action) {
        activity.runOnUiThread(new WxLoginCancelRunnable(this));
    }

    @Override
    public void onComplete(Platform platform, int action,HashMap<String, Object> res) {
        // Both the platform and its database are required, since WxLoginTask reads the token, open
        // id and unionid from that database.
        if (platform != null && platform.getDb() != null) {
            activity.runOnUiThread(new WxLoginTask(this, platform));
        } else {
            activity.runOnUiThread(new WxLoginNoPlatformRunnable(this));
        }
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        activity.runOnUiThread(new WxLoginErrorRunnable(this));
    }
}
