/*
 * Shows the login-failed toast when authorization completes without usable platform data.
 */
package com.daltatro.xiami.utils;

class WxLoginNoPlatformRunnable implements Runnable {
    final WxLoginListener listener;
    WxLoginNoPlatformRunnable(WxLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Tools.getInstance().ShowToast(listener.activity, "微信登录失败");
    }
}
