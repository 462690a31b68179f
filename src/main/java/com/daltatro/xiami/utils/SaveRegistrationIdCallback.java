/*
 * Ends the registration-id sync: the gt_token save result reaches done, which takes no action on
 * it.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class SaveRegistrationIdCallback extends SaveCallback<LCObject> {
    final RegistrationIdCallback parent;
    SaveRegistrationIdCallback(RegistrationIdCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCException e) {
    }
}
