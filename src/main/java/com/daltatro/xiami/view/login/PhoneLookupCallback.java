/*
 * Handles the _User lookup that CodeLoginView2 starts for a typed number. A number held by another
 * user is refused with a toast. The user's own number is refreshed and the bind finished through
 * FetchUserCallback. A free number gets an SMS code request, whose reply goes to SendCodeCallback.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.leancloud.sms.LCSMS;
import cn.leancloud.sms.LCSMSOption;

import com.daltatro.xiami.utils.Tools;

final class PhoneLookupCallback extends GetCallback<LCUser> {
    final String phone;
    final CodeLoginView2 activity;

    PhoneLookupCallback(CodeLoginView2 codeLoginView2, String phone) {
        this.activity = codeLoginView2;
        this.phone = phone;
    }

    @Override
    public void done(LCUser owner, LCException e) {
        // OBJECT_NOT_FOUND means no user holds the number and is handled like an empty result. Any
        // other error hides the HUD and is shown.
        if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
            Tools.getInstance().HideHud();
            Tools.getInstance().ShowError(this.activity, e);
            return;
        }
        if (owner != null) {

            LCObject currentUser = LCUser.getCurrentUser();
            if(currentUser.getObjectId().equals(owner.getObjectId())){
                currentUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new FetchUserCallback(this)));
            } else {
                Tools.getInstance().ShowToast(this.activity, "这个手机号已经有人绑定过了");
            }
        } else {
            this.activity.getCodeButton.setEnabled(false);
            Tools.getInstance().ShowHud(this.activity);

            LCSMSOption option = new LCSMSOption();
            option.setTtl(10);
            option.setApplicationName("惠汪");
            option.setOperation("登录");
            // captchaValidateResult is non-null here, because checkPhoneAndRequestCode runs only
            // after a captcha has been verified. The get-code button stays disabled until
            // SendCodeCallback answers.
            option.setCaptchaValidateToken(this.activity.captchaValidateResult.getValidateToken());
            LCSMS.requestSMSCodeInBackground(phone, option).
                    subscribe(ObserverBuilder.buildSingleObserver(new SendCodeCallback(this)));
        }
    }
}
