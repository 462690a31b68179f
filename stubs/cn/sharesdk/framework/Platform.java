// Stand-in for ShareSDK's Platform (not served): no sign-in to the platforms here, so authorize and
// showUser end in onError, unless a test has set the platform's user with setTestUser (a null id
// clears it): then they fill the PlatformDb and report onComplete with the user's fields. One
// request is in flight at a time: a later authorize/showUser replaces a pending one. Callbacks come
// on the main thread.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {
    public static final int ACTION_AUTHORIZING = 1, ACTION_USER_INFOR = 8;
    private static final HashMap<String, String[]> testUsers = new HashMap<>();
    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private int request;

    Platform(String name) {
        this.name = name;
    }

    public static void setTestUser(String platformName, String id, String unionId, String token, String name, String icon) {
        if (id == null) testUsers.remove(platformName);
        else testUsers.put(platformName, new String[]{id, unionId, token, name, icon});
    }

    public PlatformDb getDb() { return db; }
    public void setPlatformActionListener(PlatformActionListener l) { listener = l; }
    public void SSOSetting(boolean disabled) {}
    public boolean isAuthValid() { return db.getToken() != null; }
    public void removeAccount(boolean removeCookie) { db.data.clear(); }
    public void authorize() { request(ACTION_AUTHORIZING); }
    public void showUser(String account) { request(ACTION_USER_INFOR); }

    private void request(int action) {
        int r = ++request;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (r != request || listener == null) return;
            String[] u = testUsers.get(name);
            if (u == null) {
                listener.onError(this, action, new Throwable(name + " sign-in unavailable"));
                return;
            }
            db.put("userID", u[0]);
            db.put("unionid", u[1]);
            db.put("token", u[2]);
            db.put("nickname", u[3]);
            db.put("icon", u[4]);
            HashMap<String, Object> res = new HashMap<>();
            res.put("openid", u[0]);
            res.put("unionid", u[1]);
            res.put("nickname", u[3]);
            res.put("headimgurl", u[4]);
            listener.onComplete(this, action, res);
        });
    }
}
