// Stand-in for MMKV (com.tencent.mmkv): its native library can't load here, so each id is kept in
// android's SharedPreferences file "mmkv_<id>", each value written at once as MMKV writes it.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.util.Map;
import java.util.Set;

public class MMKV implements SharedPreferences, SharedPreferences.Editor {
    private static Context context;
    private final SharedPreferences sp;

    private MMKV(String id) {
        // If initialize has not run yet, context is still null and this line throws a
        // NullPointerException, whereas MMKV throws an IllegalStateException asking for
        // MMKV.initialize() to be called first.
        sp = context.getSharedPreferences("mmkv_" + id, Context.MODE_PRIVATE);
    }

    public static String initialize(Context c) {
        context = c.getApplicationContext();
        return c.getFilesDir() + "/mmkv";
    }

    public static MMKV defaultMMKV() {
        return new MMKV("mmkv.default");
    }

    public static MMKV mmkvWithID(String id) {
        return new MMKV(id);
    }

    public boolean encode(String k, String v) { return sp.edit().putString(k, v).commit(); }
    public boolean encode(String k, boolean v) { return sp.edit().putBoolean(k, v).commit(); }

    public boolean encode(String k, Parcelable v) {
        Parcel p = Parcel.obtain();
        v.writeToParcel(p, 0);
        String s = Base64.encodeToString(p.marshall(), Base64.NO_WRAP);
        p.recycle();
        return encode(k, s);
    }

    public String decodeString(String k, String d) { return sp.getString(k, d); }
    public boolean decodeBool(String k, boolean d) { return sp.getBoolean(k, d); }

    @SuppressWarnings("unchecked")
    public <T extends Parcelable> T decodeParcelable(String k, Class<T> c) {
        String s = sp.getString(k, null);
        if (s == null) return null;
        byte[] b = Base64.decode(s, Base64.NO_WRAP);
        Parcel p = Parcel.obtain();
        try {
            p.unmarshall(b, 0, b.length);
            p.setDataPosition(0);
            return ((Parcelable.Creator<T>) c.getField("CREATOR").get(null)).createFromParcel(p);
        } catch (Exception e) {
            return null;
        } finally {
            p.recycle();
        }
    }

    public void removeValueForKey(String k) { sp.edit().remove(k).commit(); }

    // SharedPreferences
    public Map<String, ?> getAll() { return sp.getAll(); }
    public String getString(String k, String d) { return sp.getString(k, d); }
    public Set<String> getStringSet(String k, Set<String> d) { return sp.getStringSet(k, d); }
    public int getInt(String k, int d) { return sp.getInt(k, d); }
    public long getLong(String k, long d) { return sp.getLong(k, d); }
    public float getFloat(String k, float d) { return sp.getFloat(k, d); }
    public boolean getBoolean(String k, boolean d) { return sp.getBoolean(k, d); }
    public boolean contains(String k) { return sp.contains(k); }
    public Editor edit() { return this; }
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { sp.registerOnSharedPreferenceChangeListener(l); }
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { sp.unregisterOnSharedPreferenceChangeListener(l); }

    // SharedPreferences.Editor: each put is written at once, as in MMKV
    public Editor putString(String k, String v) { sp.edit().putString(k, v).commit(); return this; }
    public Editor putStringSet(String k, Set<String> v) { sp.edit().putStringSet(k, v).commit(); return this; }
    public Editor putInt(String k, int v) { sp.edit().putInt(k, v).commit(); return this; }
    public Editor putLong(String k, long v) { sp.edit().putLong(k, v).commit(); return this; }
    public Editor putFloat(String k, float v) { sp.edit().putFloat(k, v).commit(); return this; }
    public Editor putBoolean(String k, boolean v) { sp.edit().putBoolean(k, v).commit(); return this; }
    public Editor remove(String k) { removeValueForKey(k); return this; }
    public Editor clear() { sp.edit().clear().commit(); return this; }
    public boolean commit() { return true; }
    public void apply() { }
}
