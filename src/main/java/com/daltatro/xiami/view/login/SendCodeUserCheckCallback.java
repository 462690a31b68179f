/*
 * Handles the lookup of a user by phone number before an SMS login code is sent. A lookup error
 * other than not-found shows the error. A found user blocks the send with a toast. Otherwise it
 * disables the code button and requests the SMS with the view's captcha token, passing the reply
 * to SmsCodeRequestCallback.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.LCUser;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.leancloud.sms.LCSMS;
import cn.leancloud.sms.LCSMSOption;

import com.daltatro.xiami.utils.Tools;

    class SendCodeUserCheckCallback extends GetCallback<LCUser> {
        SendCodeUserCheckCallback(SendCodeClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void done(LCUser lcUser, LCException e) {
            Tools.getInstance().HideHud();
            // OBJECT_NOT_FOUND is treated as "no such user": with that error and a null user,
            // control reaches the last branch and the code is sent.
            if(e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                Tools.getInstance().ShowError(listener.view, e);
            }else if(lcUser != null) {
                Tools.getInstance().ShowToast(listener.view, "您的手机已经使用微信或另一个手机号登录过了");
            }else {
                // The button is disabled before the request so the same number cannot be sent
                // twice while it runs.
                listener.view.getCodeButton.setEnabled(false);
                Tools.getInstance().ShowHud(listener.view);
                LCSMSOption option = new LCSMSOption();
                option.setTtl(10); // 设置 ttl 为 10 分钟
                option.setApplicationName("乐淘");
                option.setOperation("登录");
                option.setCaptchaValidateToken(listener.view.captchaResult.getValidateToken());
                LCSMS.requestSMSCodeInBackground(listener.phone, option)
                        .subscribe(ObserverBuilder.buildSingleObserver(new SmsCodeRequestCallback(this)));
            }
        }

        /**
         * Supplies the view (its HUD, code button and captcha result) and the phone number used
         * above.
         */
        final SendCodeClickListener listener;
    }
