// Stand-in for AnyThink's ATRewardVideoAutoAd (not served): no ad is ever ready, unless a test calls
// setTestReady(true): then show plays a finished video, calling onRewardedVideoAdPlayStart,
// onRewardedVideoAdPlayEnd, onReward and onRewardedVideoAdClosed on the main thread.
package com.anythink.rewardvideo.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.anythink.core.api.ATAdInfo;

import java.util.Map;

public class ATRewardVideoAutoAd {
    private static boolean ready;

    public static void setTestReady(boolean isReady) { ready = isReady; }

    public static void init(Context context, String[] placementIds, ATRewardVideoAutoLoadListener listener) {}
    public static void addPlacementId(String... placementIds) {}
    public static void setLocalExtra(String placementId, Map<String, Object> extra) {}
    public static boolean isAdReady(String placementId) { return ready; }

    public static void show(Activity activity, String placementId, ATRewardVideoAutoEventListener l) {
        if (!ready) return;
        ATAdInfo info = new ATAdInfo();
        new Handler(Looper.getMainLooper()).post(() -> {
            l.onRewardedVideoAdPlayStart(info);
            l.onRewardedVideoAdPlayEnd(info);
            l.onReward(info);
            l.onRewardedVideoAdClosed(info);
        });
    }
}
