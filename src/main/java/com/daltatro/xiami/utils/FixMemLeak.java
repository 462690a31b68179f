package com.daltatro.xiami.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Guards callbacks that arrive after their screen has gone.
 */
public class FixMemLeak {

    /**
     * True while the activity behind the context is neither finishing nor destroyed; a context that
     * belongs to no activity counts as alive, a null one does not.
     */
    public static boolean ActivityNoDestory(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return context != null;
    }
}
