// Stand-in for the old LeanCloud SDK's callback com.avos.avoscloud.AVMobilePhoneVerifyCallback (the app overrides done).
package com.avos.avoscloud;

public abstract class AVMobilePhoneVerifyCallback {
    public abstract void done(AVException e);
}
