/*
 * Shows the login-failed toast on the listener's activity when WeChat authorization reports an
 * error.
 */
package com.daltatro.xiami.utils;

class WxLoginErrorRunnable implements Runnable {
    final WxLoginListener listener;
    WxLoginErrorRunnable(WxLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Tools.getInstance().ShowToast(listener.activity, "微信登录失败");
    }
}
