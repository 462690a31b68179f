// Stand-in for the old LeanCloud SDK's com.avos.avoscloud.AVQuery: hands each call on to a cn.leancloud
// LCQuery; found LCObjects come back wrapped as AVObject (AVUser for users), on the main thread.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.List;

import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;

public class AVQuery<T extends AVObject> {
    /**
     * Only CACHE_ELSE_NETWORK exists here, unlike the old SDK's enum, which also has policies such
     * as IGNORE_CACHE and NETWORK_ONLY; setCachePolicy maps it to LCQuery.CachePolicy by name.
     */
    public enum CachePolicy { CACHE_ELSE_NETWORK }

    final LCQuery q;

    public AVQuery(String className) {
        q = new LCQuery<>(className);
    }

    AVQuery(LCQuery q) {
        this.q = q;
    }

    public static <T extends AVObject> AVQuery<T> and(List<AVQuery<T>> queries) {
        List<LCQuery<LCObject>> l = new ArrayList<>();
        for (AVQuery<T> a : queries) l.add(a.q);
        return new AVQuery<>(LCQuery.and(l));
    }

    public AVQuery<T> whereEqualTo(String key, Object value) { q.whereEqualTo(key, value); return this; }
    public AVQuery<T> whereGreaterThan(String key, Object value) { q.whereGreaterThan(key, value); return this; }
    public AVQuery<T> whereGreaterThanOrEqualTo(String key, Object value) { q.whereGreaterThanOrEqualTo(key, value); return this; }
    public AVQuery<T> whereLessThan(String key, Object value) { q.whereLessThan(key, value); return this; }
    public AVQuery<T> whereLessThanOrEqualTo(String key, Object value) { q.whereLessThanOrEqualTo(key, value); return this; }
    public AVQuery<T> whereNotContainedIn(String key, java.util.Collection<? extends Object> values) { q.whereNotContainedIn(key, values); return this; }
    public AVQuery<T> orderByDescending(String key) { q.orderByDescending(key); return this; }
    public AVQuery<T> addDescendingOrder(String key) { q.addDescendingOrder(key); return this; }
    public AVQuery<T> include(String key) { q.include(key); return this; }
    public AVQuery<T> limit(int n) { q.limit(n); return this; }
    public AVQuery<T> setCachePolicy(CachePolicy p) { q.setCachePolicy(LCQuery.CachePolicy.valueOf(p.name())); return this; }
    public AVQuery<T> setMaxCacheAge(long age) { q.setMaxCacheAge(age); return this; }

    @SuppressWarnings("unchecked")
    public void findInBackground(FindCallback<T> cb) {
        AVObject.call(((io.reactivex.Observable<List<LCObject>>) q.findInBackground()).map(l -> {
            List<T> r = new ArrayList<>();
            for (LCObject x : l) r.add((T) AVObject.wrap(x));
            return r;
        }), cb::done);
    }

    @SuppressWarnings("unchecked")
    public void getFirstInBackground(GetCallback<T> cb) {
        AVObject.call(((io.reactivex.Observable<LCObject>) q.getFirstInBackground()).map(x -> (T) AVObject.wrap(x)), cb::done);
    }
}
