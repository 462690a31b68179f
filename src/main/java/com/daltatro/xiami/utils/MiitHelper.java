package com.daltatro.xiami.utils;

import android.content.Context;

/**
 * Reads the device's OAID. That needs the device makers' identifier SDK, which this app does not
 * carry, so every request ends with an empty id.
 */
public class MiitHelper {

    public interface AppIdsUpdater {
        void onIdsValid(String ids);
    }

    private final AppIdsUpdater listener;

    public MiitHelper(AppIdsUpdater listener) {
        this.listener = listener;
    }

    public void getDeviceIds(Context context) {
        if (listener != null) {
            listener.onIdsValid("");
        }
    }
}
