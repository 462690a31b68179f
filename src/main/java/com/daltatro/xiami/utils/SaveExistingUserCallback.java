/*
 * Receives the save result for a returning user's refreshed nickname and image; done ignores the
 * error, and the login has already reported ok without waiting for it.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class SaveExistingUserCallback extends SaveCallback<LCObject> {
    final WxAuthLoginCallback parent;
    SaveExistingUserCallback(WxAuthLoginCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCException e) {
    }
}
