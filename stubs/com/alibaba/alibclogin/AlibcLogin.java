// Stand-in for Alibc's AlibcLogin (not served): no Taobao sign-in here, so showLogin ends in onFailure
// on the main thread, unless a test has set a user with setTestUser (a null openId clears it).
package com.alibaba.alibclogin;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.alibcprotocol.callback.AlibcLoginCallback;

import java.util.HashMap;
import java.util.Map;

public class AlibcLogin {
    private static final AlibcLogin instance = new AlibcLogin();
    private static Map<String, Object> testUser;
    private Map<String, Object> userInfo;

    public static AlibcLogin getInstance() { return instance; }

    public static void setTestUser(String openId, String nick, String topAccessToken) {
        testUser = null;
        if (openId == null) return;
        testUser = new HashMap<>();
        testUser.put("openId", openId);
        testUser.put("nick", nick);
        testUser.put("topAccessToken", topAccessToken);
    }

    public void showLogin(AlibcLoginCallback callback) {
        Map<String, Object> u = testUser;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (u == null) {
                callback.onFailure(-1, "Taobao login unavailable");
                return;
            }
            userInfo = u;
            callback.onSuccess((String) u.get("openId"), (String) u.get("nick"));
        });
    }

    public Map<String, Object> getUserInfo() { return userInfo; }
}
