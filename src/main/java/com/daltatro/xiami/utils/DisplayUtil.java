/*
 * attachBaseContext returns a new context whose configuration copies the old one with only the
 * font scale replaced, for use as an activity's base context. getResources changes the scale of
 * the given Resources in place, and only when it differs.
 */
package com.daltatro.xiami.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Keeps a screen's font scale fixed, whatever the system font size is.
 */
public class DisplayUtil {

    public static Context attachBaseContext(Context context, float fontScale) {
        // Works on a copy, so the configuration held by the resources is not changed.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.fontScale = fontScale;
        return context.createConfigurationContext(config);
    }

    public static Resources getResources(Context context, Resources resources, float fontScale) {
        Configuration config = resources.getConfiguration();
        // An exact float compare is enough here: after one update the stored value equals the
        // given one, so later calls skip updateConfiguration.
        if (config.fontScale != fontScale) {
            config.fontScale = fontScale;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }
        return resources;
    }
}
