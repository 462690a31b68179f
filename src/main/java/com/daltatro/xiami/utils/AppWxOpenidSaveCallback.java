/*
 * Completion handler for the background save that backfills the WeChat openid on a logged-in user;
 * the outcome, including any error, is not acted on.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class AppWxOpenidSaveCallback extends SaveCallback<LCObject> {
    final LeanCloudLoginCallback owner;

    AppWxOpenidSaveCallback(LeanCloudLoginCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCException e) {

    }
}
