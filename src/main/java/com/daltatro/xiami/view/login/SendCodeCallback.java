/*
 * Receives the outcome of the SMS code request and updates the CodeLoginView2 that started it.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.callback.RequestMobileCodeCallback;

import com.daltatro.xiami.utils.Tools;

final class SendCodeCallback extends RequestMobileCodeCallback {
    final private PhoneLookupCallback lookupCallback;

    SendCodeCallback(PhoneLookupCallback phoneLookupCallback) {
        this.lookupCallback = phoneLookupCallback;
    }

    @Override
    public void done(LCException ex) {

        Tools.getInstance().HideHud();

        // Runs for every outcome and clears the captcha result, so the next get-code press needs
        // the new image answered.
        lookupCallback.activity.requestCaptcha();
        if (ex == null) {
            lookupCallback.activity.startCountdown(lookupCallback.phone);
        } else if(ex.getCode()==601){
                Tools.getInstance().ShowToast(lookupCallback.activity, "每个号码最多一分钟一条，每天每个号码限制10条，请检查操作是否过于频繁。");
                lookupCallback.activity.getCodeButton.setEnabled(true);
        }
        else {
            // Other errors still set phoneNumber, so a login attempt will use that number.
            lookupCallback.activity.phoneNumber = lookupCallback.phone;
            lookupCallback.activity.getCodeButton.setEnabled(true);

            Tools.getInstance().ShowError(lookupCallback.activity, ex);
        }
    }
}
