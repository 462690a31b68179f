/*
 * After the push token save, whatever its outcome, finds the first wechat_user row whose union_id
 * equals the WeChat union id and passes it to WechatUserFetchCallback.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

class NewUserTokenSaveCallback extends SaveCallback<LCObject> {
    final NewUserRegistrationCallback owner;

    NewUserTokenSaveCallback(NewUserRegistrationCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCException e) {
        LCQuery<LCObject> query = new LCQuery<>("wechat_user");
        // The chain runs NewUserRegistrationCallback, NewUserSaveCallback, NewUserLoginCallback,
        // LeanCloudLoginCallback, LoginRunnable, which holds the platform.
        query.whereEqualTo("union_id", owner.owner.owner.owner.owner.platform.getDb().get("unionid"));

        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new WechatUserFetchCallback(this)));
    }
}
