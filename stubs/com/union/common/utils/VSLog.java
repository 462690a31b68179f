// Stand-in for the Vip union SDK's VSLog (not served): writes to android's Log.
package com.union.common.utils;

import android.util.Log;

public class VSLog {
    public static void debug(String msg) {
        Log.d("VSLog", msg);
    }
}
