/*
 * Receives the push registration id for a new account and saves it as gt_token with a "mob:"
 * prefix, so id "abc" becomes "mob:abc". It then continues to NewUserTokenSaveCallback.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.convertor.ObserverBuilder;

import com.mob.pushsdk.MobPushCallback;

class NewUserRegistrationCallback implements MobPushCallback<String> {
    final NewUserSaveCallback owner;

    NewUserRegistrationCallback(NewUserSaveCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onCallback(String s) {
        String gt_s = "mob:" + s;
        owner.owner.newUser.put("gt_token", gt_s);
        owner.owner.newUser.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new NewUserTokenSaveCallback(this)));
    }
}
