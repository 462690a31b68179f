/*
 * Handles the SMS request sent for a phone that already has an account when a device id longer
 * than 5 characters is available.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.callback.RequestMobileCodeCallback;

import com.daltatro.xiami.utils.Tools;

class ExistingUserSmsCallback extends RequestMobileCodeCallback {
    final PhoneCheckCallback phoneCheckCallback;

    ExistingUserSmsCallback(PhoneCheckCallback phoneCheckCallback) {
        this.phoneCheckCallback = phoneCheckCallback;
    }

    /**
     * Hides the HUD and refreshes the captcha whatever the outcome; success starts the countdown,
     * 601 shows a sending-too-often toast, and other errors record phoneNumber and show the error,
     * both failures re-enabling the button.
     */
    @Override
    public void done(LCException e) {
        Tools.getInstance().HideHud();
        phoneCheckCallback.codeLoginView.refreshCaptcha();
        if (e == null) {
            phoneCheckCallback.codeLoginView.startCountdown(phoneCheckCallback.phone);

        } else {
            if (e.getCode() == 601){
                Tools.getInstance().ShowToast(phoneCheckCallback.codeLoginView,"每个号码最多一分钟一条，每天每个号码限制10条，请检查操作是否过于频繁。");

                phoneCheckCallback.codeLoginView.getCodeButton.setEnabled(true);
            } else {
                phoneCheckCallback.codeLoginView.phoneNumber = phoneCheckCallback.phone;

                phoneCheckCallback.codeLoginView.getCodeButton.setEnabled(true);

                Tools.getInstance().ShowError(phoneCheckCallback.codeLoginView,e);
            }
        }
    }
}
