/*
 * Completion handler for the save that marks a new user with is_gzh 1; its outcome is not acted
 * on.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class WechatUserGzhSaveCallback extends SaveCallback<LCObject> {
    final WechatUserFetchCallback owner;

    WechatUserGzhSaveCallback(WechatUserFetchCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCException e) {

    }
}
