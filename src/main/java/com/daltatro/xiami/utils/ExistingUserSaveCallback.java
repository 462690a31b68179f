/*
 * Completion handler for the nickname and avatar save made for a returning app user; done leaves
 * the result and any error unhandled.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class ExistingUserSaveCallback extends SaveCallback<LCObject> {
    final LeanCloudLoginCallback owner;

    ExistingUserSaveCallback(LeanCloudLoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCException e) {

    }
}
