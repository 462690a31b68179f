/*
 * Runs as a foreground service with a low-importance notification that opens MainActivity when
 * tapped. It does no other work, and binding is refused by returning null.
 */
package com.daltatro.xiami.widget;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;

/**
 * Foreground service that keeps the process, and so the clipboard float window, alive while the
 * window is shown. FloatWindowManager2 starts it with the window and stops it on removal.
 */
public class FloatClipboardService extends Service {
    private static final String CHANNEL_ID = "float_window";

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android 8 (API 26); creating a channel with an id
        // that already exists has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "悬浮助手", NotificationManager.IMPORTANCE_LOW));
        }
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is given.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Called in onCreate, so the notification goes up once per service instance, before the
        // first onStartCommand.
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_icon2)
                .setContentTitle("悬浮助手运行中")
                .setContentText("复制商品链接后点悬浮窗查券")
                .setContentIntent(pendingIntent)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it kills the process.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
