// Stand-in for alibcextend's TopAuth (not served): no Taobao authorisation here, so showAuthDialog ends
// in onError on the main thread, unless a test has set a session with setTestAuth (null clears it).
package com.randy.alibcextend.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TopAuth {
    private static String accessToken, expireTime;

    public static void setTestAuth(String token, String expire) {
        accessToken = token;
        expireTime = expire;
    }

    public static void showAuthDialog(Activity activity, int iconRes, String appName, String appKey, AuthCallback callback) {
        String t = accessToken, e = expireTime;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (t == null) callback.onError("-1", "Taobao authorisation unavailable");
            else callback.onSuccess(t, e);
        });
    }
}
