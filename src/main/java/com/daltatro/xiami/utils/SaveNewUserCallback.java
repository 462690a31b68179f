/*
 * Runs after a returning user's first app login is saved, then calls the create_newbie_gift cloud
 * function with an empty parameter map and passes its reply to CreateNewbieGiftCallback.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import io.reactivex.Observable;

import java.util.HashMap;

class SaveNewUserCallback extends SaveCallback<LCObject> {
    final WxAuthLoginCallback parent;
    SaveNewUserCallback(WxAuthLoginCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCException e) {
        //新用户
        Observable<String> call = LCCloud.callFunctionInBackground("create_newbie_gift", new HashMap<>());
        call.subscribe(ObserverBuilder.buildSingleObserver(new CreateNewbieGiftCallback(this)));
    }
}
