/*
 * Shows the same WeChat-login-failed toast as the other failure runnables, on the listener's
 * activity.
 */
package com.daltatro.xiami.utils;

class LoginErrorRunnable implements Runnable {
    final WxLoginListener owner;

    LoginErrorRunnable(WxLoginListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Tools.getInstance().ShowToast(owner.activity,"微信登录失败");
    }
}
