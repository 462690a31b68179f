/*
 * Handles the answer to an SMS login-code request at the end of the chain from
 * SendCodeClickListener through SendCodeUserCheckCallback. It hides the HUD and refreshes the
 * captcha whatever the outcome. It then starts the countdown on success or enables the code button
 * again on failure.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.callback.RequestMobileCodeCallback;

import com.daltatro.xiami.utils.Tools;

class SmsCodeRequestCallback extends RequestMobileCodeCallback {
    final SendCodeUserCheckCallback userCheckCallback;

    SmsCodeRequestCallback(SendCodeUserCheckCallback userCheckCallback) {
        this.userCheckCallback = userCheckCallback;
    }

    @Override
    public void done(LCException e) {
        Tools.getInstance().HideHud();
        SendCodeClickListener listener = userCheckCallback.listener;
        listener.view.refreshCaptcha();
        if (e == null) {
            listener.view.startCountdown(listener.phone);
        } else if (e.getCode() == 601) {
            Tools.getInstance().ShowToast(listener.view, "每个号码最多一分钟一条，每天每个号码限制10条，请检查操作是否过于频繁。");
            listener.view.getCodeButton.setEnabled(true);
        } else {
            listener.view.phoneNumber = listener.phone;
            listener.view.getCodeButton.setEnabled(true);
            Tools.getInstance().ShowError(listener.view, e);
        }
    }
}
