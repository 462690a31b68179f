// Stand-in for the Mob SDK's MobSDK (not served): keeps the application context.
package com.mob;

import android.content.Context;

public class MobSDK {
    static Context context;

    public static Context getContext() {
        return context;
    }

    public static void submitPolicyGrantResult(boolean granted) {
    }
}
