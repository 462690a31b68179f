/*
 * Handles the wechat_user lookup made during a returning user's first app login, and sets is_gzh
 * to 1 on the signed-in user when a matching row exists.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import io.reactivex.Observable;

class WechatUserQueryCallback extends GetCallback<LCObject> {
    final Object parent;
    WechatUserQueryCallback(Object parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCObject data, LCException e) {
        // No match or a failed query leaves the user as it is.
        if (data != null) {
            //用户在微信公众号关注了我们
            LCObject user = LCUser.getCurrentUser();
            user.put("is_gzh", 1);
            // saveInBackground 保存到云端
            Observable<? extends LCObject> observer = user.saveInBackground();
            observer.subscribe(ObserverBuilder.buildSingleObserver(new SaveGzhFlagCallback(this)));
        }
    }
}
