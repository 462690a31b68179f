/*
 * Completion handler for the background save started in BuildResultCallback; the save outcome is
 * ignored and nothing is shown.
 */
package com.daltatro.xiami.view.me;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;

class SaveDoneCallback extends SaveCallback<LCObject> {
    SaveDoneCallback(BuildResultCallback build) {}
    @Override
    public void done(LCException e) {

    }
}
