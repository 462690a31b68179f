// Stand-in for MobPush (not served): no push service here, so no registration id unless a test sets one;
// the notification switch is read from android's NotificationManager. Callbacks come on the main thread.
package com.mob.pushsdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mob.MobSDK;

public class MobPush {
    private static String registrationId;

    public static void setTestRegistrationId(String id) {
        registrationId = id;
    }

    public static void getRegistrationId(MobPushCallback<String> callback) {
        String id = registrationId;
        if (id != null) new Handler(Looper.getMainLooper()).post(() -> callback.onCallback(id));
    }

    public static void notificationClickAck(Intent intent) {
    }

    public static void isNotificationsEnabled(MobPushCallback<Boolean> callback) {
        NotificationManager nm = (NotificationManager) MobSDK.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        boolean on = nm.areNotificationsEnabled();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCallback(on));
    }
}
