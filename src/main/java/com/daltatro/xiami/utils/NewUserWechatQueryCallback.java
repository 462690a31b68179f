/*
 * Handles the wechat_user lookup by union id for a newly created user, and marks that user with
 * is_gzh set to 1 when a matching row exists.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import io.reactivex.Observable;

class NewUserWechatQueryCallback extends GetCallback<LCObject> {
    final SaveGtTokenCallback parent;
    NewUserWechatQueryCallback(SaveGtTokenCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCObject data, LCException e) {
        // A null result, whether from no match or a failed query, leaves the user unchanged and
        // ends this branch.
        if (data != null) {
            //用户在微信公众号关注了我们
            parent.parent.parent.parent.newUser.put("is_gzh", 1);
            // saveInBackground 保存到云端
            Observable<? extends LCObject> observer = parent.parent.parent.parent.newUser.saveInBackground();
            observer.subscribe(ObserverBuilder.buildSingleObserver(new SaveNewUserGzhFlagCallback(this)));
        }
    }
}
