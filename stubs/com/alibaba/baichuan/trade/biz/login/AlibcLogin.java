// Stand-in for the old Alibc SDK's AlibcLogin (not served): no Taobao sign-in here, so showLogin ends
// in onFailure on the main thread.
package com.alibaba.baichuan.trade.biz.login;

import android.os.Handler;
import android.os.Looper;

public class AlibcLogin {
    private static final AlibcLogin instance = new AlibcLogin();

    public static AlibcLogin getInstance() { return instance; }

    public void showLogin(AlibcLoginCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(-1, "Taobao login unavailable"));
    }
}
