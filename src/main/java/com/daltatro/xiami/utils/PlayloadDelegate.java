package com.daltatro.xiami.utils;

import android.content.Context;
import android.os.Bundle;

/**
 * Reads a tapped push notification's payload (the extras of the intent that opened the app). A
 * payload "url" is queued in Tools.xgStr, as the app's own links are: the first screen after the
 * loading screen opens it through Tools.handleAdClick.
 */
public class PlayloadDelegate {

    public void playload(Context context, Bundle bundle) {
        if (bundle == null) {
            return;
        }
        Object url = bundle.get("url");
        if (url != null && url.toString().length() > 0) {
            Tools.getInstance().xgStr = url.toString();
        }
    }
}
