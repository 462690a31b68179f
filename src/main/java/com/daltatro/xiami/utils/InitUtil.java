/*
 * Startup helpers: a per-install id, the MMKV store, and the LeanCloud configuration and start.
 * applicationInitSdk reads the app id, key and server from the manifest meta-data, and places the
 * SDK's caches under the app's cache and files folders. It keeps the SDK's settings in
 * SharedPreferences through PrefsSetting and makes its callbacks run on the main looper. It must
 * run before any LeanCloud call; loadInitSdk only passes its context on to it.
 */
package com.daltatro.xiami.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mmkv.MMKV;

import java.util.Map;
import java.util.UUID;

import cn.leancloud.cache.SystemSetting;
import cn.leancloud.core.AppConfiguration;
import cn.leancloud.core.LeanCloud;
import io.reactivex.schedulers.Schedulers;

public class InitUtil {

    // A random id kept in the app's preferences, stable for the install.
    public static String getUTDID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("utdid", Context.MODE_PRIVATE);
        String id = sp.getString("utdid", null);
        // Only the first call writes the id, a UUID without dashes, which is 32 hex characters.
        // apply saves in the background, but the value is visible in memory at once, so a second
        // call in the same process returns the same id.
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("utdid", id).apply();
        }
        return id;
    }

    public static void initMMKV(Context context) {
        // Must run before any MMKV.mmkvWithID call, such as those Tools makes.
        MMKV.initialize(context);
    }

    // After the privacy consent, from LoadActivity.
    public static void loadInitSdk(Context context) {
        applicationInitSdk(context);
    }

    // The main screen's SDKs (push, ads) are stand-ins that need no start.
    public static void mainInitSdk(Context context) {
    }

    // LeanCloud at the server of meta-data leancloud_server, or of the system property leancloud.server when set.
    public static void applicationInitSdk(Context context) {
        Context app = context.getApplicationContext();
        Bundle meta;
        try {
            // GET_META_DATA is needed; without it metaData is null.
            meta = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed, so this is rethrown unchecked rather than
            // handled.
            throw new IllegalStateException(e);
        }
        // The files, query, command and analytics folders sit under the cache folder, which the
        // system or DataCleanManager.clearAllCache may empty. The data and documents folders sit
        // under the files folder, which neither of them clears.
        String cache = app.getCacheDir() + "/leancloud/", files = app.getFilesDir() + "/leancloud/";
        AppConfiguration.setApplicationPackageName(app.getPackageName());
        AppConfiguration.configCacheSettings(files + "data/", files + "documents/", cache + "files/", cache + "query/", cache + "command/", cache + "analytics/", new PrefsSetting(app));
        Handler main = new Handler(Looper.getMainLooper());
        // The scheduler posts each SDK callback to the main looper, so the done methods in Tools
        // can show toasts and dialogs directly.
        AppConfiguration.config(true, () -> Schedulers.from(main::post));
        // The manifest must declare meta-data, or meta is null here. An unset leancloud.server
        // system property falls back to the leancloud_server entry.
        LeanCloud.initialize(meta.getString("leancloud_app_id"), meta.getString("leancloud_app_key"), System.getProperty("leancloud.server", meta.getString("leancloud_server")));
    }

    // The SDK's settings, one SharedPreferences file per zone.
    static class PrefsSetting implements SystemSetting {
        /**
         * Is the application context, so the settings object never holds an activity.
         */
        final Context context;

        PrefsSetting(Context context) {
            this.context = context;
        }

        /**
         * A zone name is a SharedPreferences file name; Android caches these per name, so asking
         * for one on each call is cheap.
         */
        SharedPreferences zone(String zone) {
            return context.getSharedPreferences(zone, Context.MODE_PRIVATE);
        }

        public boolean getBoolean(String zone, String key, boolean def) { return zone(zone).getBoolean(key, def); }
        public int getInteger(String zone, String key, int def) { return zone(zone).getInt(key, def); }
        public float getFloat(String zone, String key, float def) { return zone(zone).getFloat(key, def); }
        public long getLong(String zone, String key, long def) { return zone(zone).getLong(key, def); }
        public String getString(String zone, String key, String def) { return zone(zone).getString(key, def); }
        public Map<String, Object> getAll(String zone) { return (Map<String, Object>) zone(zone).getAll(); }
        /**
         * Every write uses apply: it is saved in the background and visible to reads at once.
         */
        public void saveBoolean(String zone, String key, boolean value) { zone(zone).edit().putBoolean(key, value).apply(); }
        public void saveInteger(String zone, String key, int value) { zone(zone).edit().putInt(key, value).apply(); }
        public void saveFloat(String zone, String key, float value) { zone(zone).edit().putFloat(key, value).apply(); }
        public void saveLong(String zone, String key, long value) { zone(zone).edit().putLong(key, value).apply(); }
        public void saveString(String zone, String key, String value) { zone(zone).edit().putString(key, value).apply(); }
        public void removeKey(String zone, String key) { zone(zone).edit().remove(key).apply(); }
        /**
         * Clears every key in the zone's file, not just a single key.
         */
        public void removeKeyZone(String zone) { zone(zone).edit().clear().apply(); }
    }
}
