// Stand-in for AnyThink's ATSplashAd (not served): no ad is ever ready; loadAd reports onNoAdError
// (no fill) on the main thread.
package com.anythink.splashad.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.anythink.core.api.AdError;

import java.util.Map;

public class ATSplashAd {
    private final ATSplashExListener listener;

    public ATSplashAd(Context context, String placementId, ATSplashExListener listener) {
        this.listener = listener;
    }

    public void setLocalExtra(Map<String, Object> extra) {}

    public boolean isAdReady() { return false; }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> listener.onNoAdError(new AdError("no fill")));
    }

    public void show(Activity activity, ViewGroup container) {}
}
