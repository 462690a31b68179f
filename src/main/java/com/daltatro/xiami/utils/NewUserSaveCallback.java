/*
 * Runs after the new account's profile save, whether or not it failed, and starts two independent
 * branches. One fetches the push registration id, leading to the token save and wechat_user
 * lookup. The other calls create_newbie_gift with no parameters, leading to checkFriend.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.mob.pushsdk.MobPush;

import java.util.HashMap;

class NewUserSaveCallback extends SaveCallback<LCObject> {
    final NewUserLoginCallback owner;

    NewUserSaveCallback(NewUserLoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCException e) {
        MobPush.getRegistrationId(new NewUserRegistrationCallback(this));
        LCCloud.<String>callFunctionInBackground("create_newbie_gift", new HashMap<String,Object>()).subscribe(ObserverBuilder.<String>buildSingleObserver(new NewUserGiftFunctionCallback(this)));
    }
}
