// Stand-in for XUpdate (com.github.xuexiangjys:XUpdate, not served).
package com.xuexiang.xupdate;

import android.content.Context;

public class XUpdate {
    public static UpdateManager.Builder newBuild(Context context) { return new UpdateManager.Builder(context); }
}
