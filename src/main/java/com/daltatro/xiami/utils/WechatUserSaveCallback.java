/*
 * Completion handler for a save started from WechatUserQueryCallback; done leaves the result and
 * any error unhandled.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class WechatUserSaveCallback extends SaveCallback<LCObject> {
    final WechatUserQueryCallback owner;

    WechatUserSaveCallback(WechatUserQueryCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCException e) {

    }
}
