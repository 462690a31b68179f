/*
 * Handles the lookup of the newest user registered with this device's id; PhoneCheckCallback runs
 * it only for a phone that has no account yet.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.LCUser;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.leancloud.sms.LCSMS;
import cn.leancloud.sms.LCSMSOption;

import com.daltatro.xiami.utils.Tools;

class DeviceUserQueryCallback extends GetCallback<LCUser> {
    final PhoneCheckCallback phoneCheckCallback;

    DeviceUserQueryCallback(PhoneCheckCallback phoneCheckCallback) {
        this.phoneCheckCallback = phoneCheckCallback;
    }

    /**
     * A not-found error counts as no match. Any user found blocks the request; otherwise the
     * get-code button is disabled, the HUD shown again and a login SMS requested with the verified
     * captcha token, its result going to DeviceSmsCallback.
     */
    @Override
    public void done(LCUser object, LCException e) {
        Tools.getInstance().HideHud();

        if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
            Tools.getInstance().ShowError(phoneCheckCallback.codeLoginView, e);
            return;
        }

        // only one account may be registered per device
        if (object != null) {
            Tools.getInstance().ShowToast(phoneCheckCallback.codeLoginView,"一部手机只能注册一个账号");
        } else {
            phoneCheckCallback.codeLoginView.getCodeButton.setEnabled(false);
            Tools.getInstance().ShowHud(phoneCheckCallback.codeLoginView);

            LCSMSOption smsOption = new LCSMSOption();
            smsOption.setTtl(10);
            smsOption.setApplicationName("示例应用");
            smsOption.setOperation("登录");
            smsOption.setCaptchaValidateToken(phoneCheckCallback.codeLoginView.captchaResult.getValidateToken());
            LCSMS.requestSMSCodeInBackground(phoneCheckCallback.phone, smsOption).subscribe(ObserverBuilder.buildSingleObserver(new DeviceSmsCallback(this)));
        }
    }
}
