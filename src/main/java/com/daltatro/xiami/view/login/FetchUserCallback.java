/*
 * Finishes the bind once the current user, found as the owner of the number, has been fetched. It
 * marks the activity bound, stops its timer and closes it whatever the fetch outcome, since
 * neither argument is read.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.GetCallback;

final class FetchUserCallback extends GetCallback<LCObject> {

    final private PhoneLookupCallback lookupCallback;

    FetchUserCallback(PhoneLookupCallback phoneLookupCallback) {
        this.lookupCallback = phoneLookupCallback;
    }

    @Override
    public void done(LCObject user, LCException e) {
        lookupCallback.activity.bBind = true;
        lookupCallback.activity.cancelTimer();
        lookupCallback.activity.finish();
    }
}
