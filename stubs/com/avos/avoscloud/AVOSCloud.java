// Stand-in for the old LeanCloud SDK's com.avos.avoscloud.AVOSCloud: SMS codes and the server date go
// through cn.leancloud (LCSMS, LeanCloud); results reach the callbacks on the main thread.
package com.avos.avoscloud;

import com.avos.avoscloud.callback.AVServerDateCallback;

import cn.leancloud.core.LeanCloud;
import cn.leancloud.sms.LCSMS;
import cn.leancloud.sms.LCSMSOption;

public class AVOSCloud {
    public static void requestSMSCodeInBackground(String phone, String name, String op, int ttl, RequestMobileCodeCallback cb) {
        LCSMSOption opt = new LCSMSOption();
        opt.setApplicationName(name);
        opt.setOperation(op);
        opt.setTtl(ttl);
        AVObject.call(LCSMS.requestSMSCodeInBackground(phone, opt), (v, e) -> cb.done(e));
    }

    public static void verifySMSCodeInBackground(String code, String phone, AVMobilePhoneVerifyCallback cb) {
        AVObject.call(LCSMS.verifySMSCodeInBackground(code, phone), (v, e) -> cb.done(e));
    }

    public static void getServerDateInBackground(AVServerDateCallback cb) {
        AVObject.call(LeanCloud.getServerDateInBackground().map(d -> d.getDate()), cb::done);
    }
}
