// Stand-in for the Vip union SDK's UnionSdk (not served): no Vip authorisation here, so checkAuthorize
// ends in checkAuthorizeFail on the main thread, unless a test has called setTestAuthorized(true).
package com.union.sdk;

import android.app.ActivityThread;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.union.sdk.callback.CheckAuthorizeCallBack;

public class UnionSdk {
    public static final UnionSdk instance = new UnionSdk();
    private static boolean authorized;
    private static String userId;

    public static void setTestAuthorized(boolean isAuthorized) { authorized = isAuthorized; }

    public Context getContext() { return ActivityThread.currentApplication(); }

    public static void setUserId(String id) { userId = id; }

    public static void checkAuthorize(String appName, CheckAuthorizeCallBack callback) {
        boolean ok = authorized;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ok) callback.checkAuthorizeSuccess();
            else callback.checkAuthorizeFail(-1, new Exception("Vip authorisation unavailable"));
        });
    }
}
