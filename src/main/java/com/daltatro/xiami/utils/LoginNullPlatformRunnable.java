/*
 * Run as a Runnable, it shows the shared WeChat-login-failed toast on the WxLoginListener's
 * activity.
 */
package com.daltatro.xiami.utils;

class LoginNullPlatformRunnable implements Runnable {
    final WxLoginListener owner;

    LoginNullPlatformRunnable(WxLoginListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Tools.getInstance().ShowToast(owner.activity, "微信登录失败");
    }
}
