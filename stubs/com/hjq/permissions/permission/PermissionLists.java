// Stand-in for XXPermissions' PermissionLists (com.github.getActivity:XXPermissions, not served): each permission
// checks itself with android's own calls (Settings.canDrawOverlays, PowerManager, ContextCompat.checkSelfPermission).
package com.hjq.permissions.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.hjq.permissions.permission.base.IPermission;

public final class PermissionLists {
    private static IPermission of(final String name) {
        return new IPermission() {
            public String getPermissionName() { return name; }

            public boolean isGrantedPermission(Context context) {
                // These two checks call Android 6 APIs with no version check in this stub.
                // XXPermissions reports both special permissions as granted below Android 6.
                if (name.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) return Settings.canDrawOverlays(context);
                if (name.equals(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS))
                    return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(context.getPackageName());
                return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
            }
        };
    }

    public static IPermission getRequestIgnoreBatteryOptimizationsPermission() { return of(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS); }
    public static IPermission getSystemAlertWindowPermission() { return of(Manifest.permission.SYSTEM_ALERT_WINDOW); }
    public static IPermission getReadPhoneStatePermission() { return of(Manifest.permission.READ_PHONE_STATE); }
    public static IPermission getWriteExternalStoragePermission() { return of(Manifest.permission.WRITE_EXTERNAL_STORAGE); }
    public static IPermission getAccessFineLocationPermission() { return of(Manifest.permission.ACCESS_FINE_LOCATION); }
    public static IPermission getAccessCoarseLocationPermission() { return of(Manifest.permission.ACCESS_COARSE_LOCATION); }
}
