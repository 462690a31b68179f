/*
 * Completion handler for the push token save started by RegistrationIdCallback; the result and any
 * error are not acted on.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class PushTokenSaveCallback extends SaveCallback<LCObject> {
    final RegistrationIdCallback owner;

    PushTokenSaveCallback(RegistrationIdCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(LCException e) {

    }
}
