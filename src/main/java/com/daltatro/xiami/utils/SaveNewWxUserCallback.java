/*
 * Starts two independent steps once a new WeChat user has been saved: fetching the MobPush
 * registration id to store as gt_token, and calling create_newbie_gift.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.mob.pushsdk.MobPush;

import io.reactivex.Observable;

import java.util.HashMap;

class SaveNewWxUserCallback extends SaveCallback<LCObject> {
    final NewWxUserLoginCallback parent;
    SaveNewWxUserCallback(NewWxUserLoginCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCException e) {
        // Neither step waits for the other, so the gift reply and the gt_token save can complete
        // in either order.
        MobPush.getRegistrationId(new NewUserRegistrationIdCallback(this));

        Observable<String> call = LCCloud.callFunctionInBackground("create_newbie_gift", new HashMap<>());
        call.subscribe(ObserverBuilder.buildSingleObserver(new NewUserCreateNewbieGiftCallback(this)));
    }
}
