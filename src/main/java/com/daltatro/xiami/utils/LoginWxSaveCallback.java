/*
 * Completion handler for the save that writes wx_union_id and loginWx to an existing user; its
 * outcome is not acted on.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class LoginWxSaveCallback extends SaveCallback<LCObject> {
    final LeanCloudLoginCallback owner;

    LoginWxSaveCallback(LeanCloudLoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCException e) {

    }
}
