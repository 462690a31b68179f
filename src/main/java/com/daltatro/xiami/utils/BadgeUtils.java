/*
 * setCount either stores the count in Tools for a later setXiaomiBadge or broadcasts it together
 * with the package name and the launch activity's class name. setXiaomiBadge posts a single
 * notification under a fixed id that carries the count.
 */
package com.daltatro.xiami.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The launcher icon's badge count. Launchers that take the badge broadcast get it at once; on
 * Xiaomi the count is kept in Tools.xiaomiBadge and shown through a notification when the app goes
 * to the background, as that launcher counts notifications.
 */
public class BadgeUtils {

    private static final int BADGE_ID = 1001;

    public static void setCount(int count, Context context) {
        // The maker name is compared case-insensitively. On these devices no broadcast is sent,
        // and the count only waits in Tools.
        if (Build.MANUFACTURER.equalsIgnoreCase("xiaomi") || Build.MANUFACTURER.equalsIgnoreCase("redmi")) {
            Tools.getInstance().xiaomiBadge = count;
            return;
        }
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        // Requires a launch intent for the app's own package; getLaunchIntentForPackage returns
        // null when there is no launcher activity.
        intent.putExtra("badge_count_class_name", context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
        context.sendBroadcast(intent);
    }

    public static void setXiaomiBadge(int count, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Notification channels exist from API 26 on, so the channel is created first. Creating a
        // channel that already exists adds no second one.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel("badge", "badge", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, "badge");
        } else {
            builder = new Notification.Builder(context);
        }
        Notification notification = builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setNumber(count).setAutoCancel(true).build();
        try {
            // Reflection on a field that only some system builds have. On any other build it
            // throws, and the empty catch leaves the setNumber count in place.
            Object extra = notification.getClass().getDeclaredField("extraNotification").get(notification);
            extra.getClass().getDeclaredMethod("setMessageCount", int.class).invoke(extra, count);
        } catch (Exception e) {
        }
        // Because the id is fixed, each call replaces the previous badge notification instead of
        // adding one.
        manager.notify(BADGE_ID, notification);
    }
}
