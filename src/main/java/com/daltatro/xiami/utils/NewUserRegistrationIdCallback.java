/*
 * Receives the MobPush registration id for a just-created user, stores it on that user as gt_token
 * and saves it, with SaveGtTokenCallback continuing the chain after the save.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCObject;
import cn.leancloud.convertor.ObserverBuilder;

import com.mob.pushsdk.MobPushCallback;

import io.reactivex.Observable;

class NewUserRegistrationIdCallback implements MobPushCallback<String> {
    final SaveNewWxUserCallback parent;
    NewUserRegistrationIdCallback(SaveNewWxUserCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCallback(String data) {
        // The id is prefixed rather than stored raw, so an id of abc is saved as mob:abc, the same
        // form RegistrationIdCallback compares against.
        String mob_token = "mob:" + data;
        parent.parent.newUser.put("gt_token", mob_token);
        Observable<? extends LCObject> observer = parent.parent.newUser.saveInBackground();
        observer.subscribe(ObserverBuilder.buildSingleObserver(new SaveGtTokenCallback(this)));
    }
}
