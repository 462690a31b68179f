// Stand-in for the old LeanCloud SDK's callback com.avos.avoscloud.RequestMobileCodeCallback (the app overrides done).
package com.avos.avoscloud;

public abstract class RequestMobileCodeCallback {
    public abstract void done(AVException e);
}
