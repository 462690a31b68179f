// Stand-in for the old LeanCloud SDK's com.avos.avoscloud.AVObject: wraps a cn.leancloud LCObject and
// hands each call on to it; callbacks run on the main thread. Parcelled as the object's JSON.
package com.avos.avoscloud;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.Transformer;
import io.reactivex.Observable;

public class AVObject implements Parcelable {
    final LCObject o;
    private final Set<String> puts = new HashSet<>();

    public AVObject(String className) {
        o = new LCObject(className);
    }

    AVObject(LCObject o) {
        this.o = o;
    }

    static AVObject wrap(LCObject o) {
        if (o == null) return null;
        if (o instanceof LCUser) return new AVUser((LCUser) o);
        return "_User".equals(o.getClassName()) ? new AVUser(Transformer.transform(o, LCUser.class)) : new AVObject(o);
    }

    // A call that ends with no item (a query finding nothing) reports null, as the old SDK did.
    static <T> void call(Observable<? extends T> ob, BiConsumer<T, AVException> cb) {
        Handler h = new Handler(Looper.getMainLooper());
        ob.toList().subscribe(l -> h.post(() -> cb.accept(l.isEmpty() ? null : l.get(0), null)), t -> h.post(() -> cb.accept(null, AVException.of(t))));
    }

    public String getObjectId() { return o.getObjectId(); }
    public String getClassName() { return o.getClassName(); }
    public Date getCreatedAt() { return o.getCreatedAt(); }
    public Date getUpdatedAt() { return o.getUpdatedAt(); }
    public void put(String key, Object value) {
        o.put(key, value instanceof AVObject ? ((AVObject) value).o : value);
        puts.add(key);
    }

    public Object get(String key) {
        Object v = "createdAt".equals(key) ? o.getCreatedAt() : "updatedAt".equals(key) ? o.getUpdatedAt() : o.get(key);
        return v instanceof LCObject ? wrap((LCObject) v) : v;
    }

    public String getString(String key) { return o.getString(key); }
    public int getInt(String key) { return o.getInt(key); }
    public long getLong(String key) { return o.getLong(key); }
    public double getDouble(String key) { return o.getDouble(key); }
    public Number getNumber(String key) { return o.getNumber(key); }
    public Date getDate(String key) { return o.getDate(key); }
    public AVUser getAVUser(String key) { return (AVUser) wrap(o.getLCObject(key)); }
    public void increment(String key, Number amount) { o.increment(key, amount); }
    public void setFetchWhenSave(boolean b) { o.setFetchWhenSave(b); }
    public boolean isDataAvailable() { return o.isDataAvailable(); }

    public void saveInBackground() {
        o.saveInBackground().subscribe(v -> { }, t -> { });
    }

    public void saveInBackground(SaveCallback cb) {
        call(o.saveInBackground(), (v, e) -> cb.done(e));
    }

    public void saveEventually() {
        try {
            o.saveEventually();
        } catch (LCException e) {
            // the old SDK reported nothing without a callback
        }
    }

    public <T extends AVObject> void fetchInBackground(GetCallback<T> cb) {
        call(o.fetchInBackground(), (v, e) -> cb.done(e == null ? (T) this : null, e));
    }

    public int describeContents() {
        return 0;
    }

    // unsaved puts travel as data, as the old SDK's parcel carried them
    public void writeToParcel(Parcel p, int flags) {
        LCObject c = new LCObject(o);
        for (String k : puts) if (o.get(k) != null) c.getServerData().put(k, o.get(k));
        p.writeString(c.toJSONString());
    }

    public static final Creator<AVObject> CREATOR = new Creator<AVObject>() {
        public AVObject createFromParcel(Parcel p) {
            return wrap(LCObject.parseLCObject(p.readString()));
        }

        public AVObject[] newArray(int n) {
            return new AVObject[n];
        }
    };
}
