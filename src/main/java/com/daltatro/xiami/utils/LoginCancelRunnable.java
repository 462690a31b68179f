/*
 * When run, shows the toast "WeChat login failed" (微信登录失败) on the listener's activity.
 */
package com.daltatro.xiami.utils;

class LoginCancelRunnable implements Runnable {
    final WxLoginListener owner;

    LoginCancelRunnable(WxLoginListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Tools.getInstance().ShowToast(owner.activity,"微信登录失败");
    }
}
