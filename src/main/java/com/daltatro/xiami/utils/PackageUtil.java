/*
 * Looks up the app's own PackageInfo. If the lookup fails, the empty PackageInfo has a null
 * versionName and a versionCode of 0, so callers get no version instead of an exception.
 */
package com.daltatro.xiami.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtil {

    /**
     * The app's own package info (version name and code).
     */
    public static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return new PackageInfo();
        }
    }
}
