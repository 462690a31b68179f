// Stand-in for ShareSDK's ShareSDK (not served): one Platform per name.
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;

public class ShareSDK {
    private static final HashMap<String, Platform> platforms = new HashMap<>();

    public static synchronized Platform getPlatform(String name) {
        Platform p = platforms.get(name);
        if (p == null) platforms.put(name, p = new Platform(name));
        return p;
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }
}
