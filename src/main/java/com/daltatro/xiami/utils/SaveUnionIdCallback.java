/*
 * Receives the save result for recording wx_union_id and loginWx on a returning user; done ignores
 * the outcome.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class SaveUnionIdCallback extends SaveCallback<LCObject> {
    final WxAuthLoginCallback parent;
    SaveUnionIdCallback(WxAuthLoginCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCException e) {
    }
}
