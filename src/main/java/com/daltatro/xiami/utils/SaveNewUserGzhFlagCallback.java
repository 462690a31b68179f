/*
 * Ends the new-user is_gzh branch: the save result is received but done takes no action on either
 * success or error.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class SaveNewUserGzhFlagCallback extends SaveCallback<LCObject> {
    final NewUserWechatQueryCallback parent;
    SaveNewUserGzhFlagCallback(NewUserWechatQueryCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCException e) {
    }
}
