/*
 * Decides how the SMS code request proceeds once the phone lookup returns, and carries the screen
 * and phone for the callbacks after it. Banned accounts stop here with a toast. With a device id
 * longer than 5 characters, a phone without an account first goes through the per-device check in
 * DeviceUserQueryCallback, while an existing account gets its SMS directly through
 * ExistingUserSmsCallback. With no usable id the SMS is sent straight away through
 * NewUserSmsCallback.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.leancloud.sms.LCSMS;
import cn.leancloud.sms.LCSMSOption;

import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.Tools;

class PhoneCheckCallback extends GetCallback<LCUser> {
    /**
     * Read by the later callbacks to reach the screen's button, captcha result, phoneNumber and
     * countdown.
     */
    CodeLoginView codeLoginView;
    String phone;

    PhoneCheckCallback(CodeLoginView codeLoginView, String phone) {
        this.codeLoginView = codeLoginView;
        this.phone = phone;
    }

    @Override
    public void done(LCUser object, LCException e) {

        Tools.getInstance().HideHud();

        // OBJECT_NOT_FOUND only means no account has this phone, so it is treated as a null result
        // rather than an error.
        if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND){
            Tools.getInstance().ShowError(codeLoginView, e);
            return;
        }

        // is_white == -1 marks a banned account
        int is_white = 1;
        if (object != null){
            int isWhite = object.getInt("is_white");
            if (isWhite == -1){
                is_white = -1;
            }
        }


        if (is_white != -1){

            String utdid = InitUtil.getUTDID(codeLoginView);

            // E.g. a null or 5-character id skips the device check and falls through to the direct
            // request below.
            if (utdid != null && utdid.length() > 5){
                if (object == null){
                    Tools.getInstance().ShowHud(codeLoginView);


                    LCQuery<LCUser> query2 = new LCQuery<>("_User");
                    query2.whereEqualTo("deviceid", utdid);
                    query2.orderByDescending("createdAt");

                    query2.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new DeviceUserQueryCallback(this)));
                } else {
                    codeLoginView.getCodeButton.setEnabled(false);
                    Tools.getInstance().ShowHud(codeLoginView);

                    LCSMSOption smsOption = new LCSMSOption();
                    // Each SMS request here sets a TTL of 10, the app name, the login operation
                    // and the token from captchaResult, which the get-code flow sets before
                    // reaching this point.
                    smsOption.setTtl(10);
                    smsOption.setApplicationName("示例应用");
                    smsOption.setOperation("登录");
                    smsOption.setCaptchaValidateToken(codeLoginView.captchaResult.getValidateToken());
                    LCSMS.requestSMSCodeInBackground(phone, smsOption).subscribe(ObserverBuilder.buildSingleObserver(new ExistingUserSmsCallback(this)));
                }

                // Keeps the direct request below for the case with no usable device id.
                return;
            }


            codeLoginView.getCodeButton.setEnabled(false);

            Tools.getInstance().ShowHud(codeLoginView);
            LCSMSOption smsOption = new LCSMSOption();
            smsOption.setTtl(10);
            smsOption.setApplicationName("示例应用");
            smsOption.setOperation("登录");
            smsOption.setCaptchaValidateToken(codeLoginView.captchaResult.getValidateToken());
            LCSMS.requestSMSCodeInBackground(phone, smsOption).subscribe(ObserverBuilder.buildSingleObserver(new NewUserSmsCallback(this)));

        } else {
            Tools.getInstance().ShowToast(codeLoginView,"您的账号已经被封禁，有问题请联系客服");
        }
    }
}
