/*
 * After the first-app-login profile save of an existing account, and regardless of its outcome,
 * calls create_newbie_gift with an empty parameter map. It hands the result to
 * NewbieGiftFunctionCallback.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import java.util.HashMap;

class NewbieGiftSaveCallback extends SaveCallback<LCObject> {
    final LeanCloudLoginCallback owner;

    NewbieGiftSaveCallback(LeanCloudLoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCException e) {
        LCCloud.<String>callFunctionInBackground("create_newbie_gift", new HashMap<String,Object>()).subscribe(ObserverBuilder.<String>buildSingleObserver(new NewbieGiftFunctionCallback(this)));
    }
}
