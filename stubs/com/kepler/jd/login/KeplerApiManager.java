// Stand-in for JD Kepler's KeplerApiManager (not served): the JD apps are not installed here, so
// opening a page reports status 2 (no JD app) to the OpenAppAction on the main thread.
package com.kepler.jd.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;

import org.json.JSONException;

public class KeplerApiManager {
    private static final KeplerApiManager instance = new KeplerApiManager();

    public static KeplerApiManager getWebViewService() { return instance; }

    public void openJDUrlPage(String url, KeplerAttachParameter param, Context context, OpenAppAction action, int timeout) throws JSONException {
        new Handler(Looper.getMainLooper()).post(() -> action.onStatus(2));
    }

    public void openJXUrlPage(String url, KeplerAttachParameter param, Context context, OpenAppAction action, int timeout) {
        new Handler(Looper.getMainLooper()).post(() -> action.onStatus(2));
    }
}
