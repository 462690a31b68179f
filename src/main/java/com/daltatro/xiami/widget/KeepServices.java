package com.daltatro.xiami.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.widget.floatwindow.FloatWindowManager2;

/**
 * Brings the float window back when started while the user has it switched on (MMKV show_hwzs)
 * and the overlay permission is granted; showFloatWindow then stops this service and hands over
 * to FloatClipboardService.
 */
public class KeepServices extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (MMKV.mmkvWithID("xmzk").getBoolean("show_hwzs", false) && XXPermissions.isGrantedPermission(this, PermissionLists.getSystemAlertWindowPermission())) {
            FloatWindowManager2.getInstance().initView(getApplication());
            FloatWindowManager2.getInstance().showFloatWindow();
        } else {
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
