/*
 * Receives the save result for back-filling app_wx_openid on a returning user; done ignores both
 * success and error.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class SaveOpenIdCallback extends SaveCallback<LCObject> {
    final WxAuthLoginCallback parent;
    SaveOpenIdCallback(WxAuthLoginCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCException e) {
    }
}
