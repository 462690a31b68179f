/*
 * Handles the result of an SMS code request sent after the one-account-per-device check, reaching
 * the screen and phone through the DeviceUserQueryCallback and its PhoneCheckCallback.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.callback.RequestMobileCodeCallback;

import com.daltatro.xiami.utils.Tools;

class DeviceSmsCallback extends RequestMobileCodeCallback {
    final DeviceUserQueryCallback deviceUserQueryCallback;

    DeviceSmsCallback(DeviceUserQueryCallback deviceUserQueryCallback) {
        this.deviceUserQueryCallback = deviceUserQueryCallback;
    }

    /**
     * Hides the HUD and refreshes the captcha whatever the outcome, so the next request needs a
     * new captcha check. Success starts the countdown; error 601 shows a sending-too-often toast
     * and re-enables the button; any other error still records the phone in phoneNumber,
     * re-enables the button and shows the error.
     */
    @Override
    public void done(LCException e) {
        Tools.getInstance().HideHud();
        deviceUserQueryCallback.phoneCheckCallback.codeLoginView.refreshCaptcha();
        if (e == null) {
            deviceUserQueryCallback.phoneCheckCallback.codeLoginView.startCountdown(deviceUserQueryCallback.phoneCheckCallback.phone);

        } else {
            if (e.getCode() == 601){
                Tools.getInstance().ShowToast(deviceUserQueryCallback.phoneCheckCallback.codeLoginView,"每个号码最多一分钟一条，每天每个号码限制10条，请检查操作是否过于频繁。");

                deviceUserQueryCallback.phoneCheckCallback.codeLoginView.getCodeButton.setEnabled(true);
            } else {
                deviceUserQueryCallback.phoneCheckCallback.codeLoginView.phoneNumber = deviceUserQueryCallback.phoneCheckCallback.phone;

                deviceUserQueryCallback.phoneCheckCallback.codeLoginView.getCodeButton.setEnabled(true);

                Tools.getInstance().ShowError(deviceUserQueryCallback.phoneCheckCallback.codeLoginView,e);
            }
        }
    }
}
