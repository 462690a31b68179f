// Stand-in for ShareSDK's PlatformDb (not served): the authorised account's fields.
package cn.sharesdk.framework;

import java.util.HashMap;

public class PlatformDb {
    final HashMap<String, String> data = new HashMap<>();

    public String get(String key) { return data.get(key); }
    public void put(String key, String value) { data.put(key, value); }
    public String getUserId() { return data.get("userID"); }
    public String getToken() { return data.get("token"); }
    public String getUserName() { return data.get("nickname"); }
    public String getUserIcon() { return data.get("icon"); }
    public long getExpiresIn() { return num("expiresIn"); }
    public long getExpiresTime() { return num("expiresTime"); }

    private long num(String key) {
        String v = data.get(key);
        return v == null ? 0 : Long.parseLong(v);
    }
}
