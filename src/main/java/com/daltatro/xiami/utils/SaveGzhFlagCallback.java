/*
 * Receives the save result for setting is_gzh on the current user; done does nothing with success
 * or error, so it ends that branch.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class SaveGzhFlagCallback extends SaveCallback<LCObject> {
    final WechatUserQueryCallback parent;
    SaveGzhFlagCallback(WechatUserQueryCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCException e) {
    }
}
