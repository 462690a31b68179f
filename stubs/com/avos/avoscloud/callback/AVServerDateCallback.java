// Stand-in for the old LeanCloud SDK's callback com.avos.avoscloud.callback.AVServerDateCallback.
package com.avos.avoscloud.callback;

import com.avos.avoscloud.AVException;

import java.util.Date;

public abstract class AVServerDateCallback {
    public abstract void done(Date date, AVException e);
}
