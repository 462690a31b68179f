package com.daltatro.xiami.widget.floatwindow;

import android.content.Context;
import android.content.res.Resources;

/**
 * Heights of the system bars, from the platform's own dimensions (0 when it has none).
 */
public class SystemBarUtils {

    public static int getStatusBarHeight(Context context) {
        return height(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return height(context, "navigation_bar_height");
    }

    private static int height(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
