// Stand-in for Mob SecVerify one-key login (not served): no operator login here, so preVerify and
// verify end in onFailure on the main thread and the app's own fallback runs.
package com.mob.secverify;

import android.os.Handler;
import android.os.Looper;

import com.mob.secverify.common.exception.VerifyException;
import com.mob.secverify.datatype.UiSettings;

public class SecVerify {
    public static void setTimeOut(int millis) {
    }

    public static void setUiSettings(UiSettings settings) {
    }

    public static void OtherOAuthPageCallBack(OAuthPageEventCallback callback) {
    }

    public static void preVerify(PreVerifyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new VerifyException("one-key login unavailable")));
    }

    public static void verify(VerifyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onFailure(new VerifyException("one-key login unavailable")));
    }
}
