// Stand-in for Alibc's KernelContext (not served): the application's context.
package com.ali.auth.third.core.context;

import android.app.ActivityThread;
import android.content.Context;

public class KernelContext {
    public static Context getApplicationContext() {
        return ActivityThread.currentApplication();
    }
}
