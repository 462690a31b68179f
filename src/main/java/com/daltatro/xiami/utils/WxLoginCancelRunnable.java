/*
 * Shows the login-failed toast on the listener's activity when WeChat authorization is cancelled.
 */
package com.daltatro.xiami.utils;

class WxLoginCancelRunnable implements Runnable {
    final WxLoginListener listener;
    WxLoginCancelRunnable(WxLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Tools.getInstance().ShowToast(listener.activity, "微信登录失败");
    }
}
