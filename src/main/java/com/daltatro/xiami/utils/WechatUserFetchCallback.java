/*
 * Receives the wechat_user lookup for a newly created account. When a row matched, it sets is_gzh
 * to 1 on the new user and saves. A null result writes nothing.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

class WechatUserFetchCallback extends GetCallback<LCObject> {
    final NewUserTokenSaveCallback owner;

    WechatUserFetchCallback(NewUserTokenSaveCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCObject wechatUser, LCException e) {
        if(wechatUser != null){
            // The chain runs NewUserTokenSaveCallback, NewUserRegistrationCallback,
            // NewUserSaveCallback, NewUserLoginCallback, which holds newUser.
            owner.owner.owner.owner.newUser.put("is_gzh",1);
            owner.owner.owner.owner.newUser.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new WechatUserGzhSaveCallback(this)));
        }
    }
}
