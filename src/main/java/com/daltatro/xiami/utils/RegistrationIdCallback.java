/*
 * Syncs the MobPush registration id onto the current signed-in user's gt_token field and saves the
 * user only when the stored value differs.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.convertor.ObserverBuilder;

import com.mob.pushsdk.MobPushCallback;

import io.reactivex.Observable;

class RegistrationIdCallback implements MobPushCallback<String> {
    final Object parent;
    RegistrationIdCallback(Object parent) {
        this.parent = parent;
    }

    @Override
    public void onCallback(String data) {
        LCObject user = LCUser.getCurrentUser();
        // Without a current user there is nothing to update, so the id is dropped.
        if (user != null) {
            String gt_token = user.getString("gt_token");
            String mob_token = "mob:" + data;
            // A null or different token triggers a save; an equal one, such as mob:abc stored
            // against id abc, skips the network call.
            if (gt_token == null || !gt_token.equals(mob_token)) {
                user.put("gt_token", mob_token);
                Observable<? extends LCObject> observer = user.saveInBackground();
                observer.subscribe(ObserverBuilder.buildSingleObserver(new SaveRegistrationIdCallback(this)));
            }
        }
    }
}
