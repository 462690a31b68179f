// Stand-in for XUpdate's UpdateManager (com.github.xuexiangjys:XUpdate, not served): fetches the update URL on a
// background thread and reads XUpdate's default JSON (Code, UpdateStatus, VersionCode, VersionName, ModifyContent,
// DownloadUrl); when it names a newer versionCode than the app's, an AlertDialog offers the download link. A failed
// check is only logged, as XUpdate's default failure listener does.
package com.xuexiang.xupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateManager {
    public static class Builder {
        private final Context context;
        private String updateUrl;

        Builder(Context context) { this.context = context; }

        public Builder updateUrl(String url) {
            updateUrl = url;
            return this;
        }

        public void update() {
            new Thread(() -> {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(updateUrl).openConnection();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = c.getInputStream()) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    final JSONObject json = new JSONObject(out.toString("UTF-8"));
                    long current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
                    if (json.optInt("Code") != 0 || json.optInt("UpdateStatus") == 0 || json.optLong("VersionCode") <= current) return;
                    new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(context)
                            .setTitle("是否升级到" + json.optString("VersionName") + "版本？")
                            .setMessage(json.optString("ModifyContent"))
                            .setCancelable(json.optInt("UpdateStatus") != 2)
                            .setPositiveButton("升级", (d, w) -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(json.optString("DownloadUrl")))))
                            .show());
                } catch (Exception e) {
                    Log.e("XUpdate", "update check failed", e);
                }
            }).start();
        }
    }
}
