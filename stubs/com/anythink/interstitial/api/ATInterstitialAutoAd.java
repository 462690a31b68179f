// Stand-in for AnyThink's ATInterstitialAutoAd (not served): no ad is ever ready.
package com.anythink.interstitial.api;

import android.app.Activity;
import android.content.Context;

public class ATInterstitialAutoAd {
    public static void init(Context context, String[] placementIds, ATInterstitialAutoLoadListener listener) {}
    public static void addPlacementId(String... placementIds) {}
    public static boolean isAdReady(String placementId) { return false; }
    public static void show(Activity activity, String placementId, ATInterstitialAutoEventListener listener) {}
}
