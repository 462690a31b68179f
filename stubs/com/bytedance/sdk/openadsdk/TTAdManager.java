// Stand-in for Pangle's TTAdManager (not served): no ads here, so every reward video load ends in
// onError (no fill) on the main thread.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdManager {
    public TTAdNative createAdNative(Context context) {
        return (slot, listener) -> new Handler(Looper.getMainLooper()).post(() -> listener.onError(20001, "no fill"));
    }

    public void requestPermissionIfNecessary(Context context) {}
}
