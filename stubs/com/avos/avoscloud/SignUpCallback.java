// Stand-in for the old LeanCloud SDK's callback com.avos.avoscloud.SignUpCallback (the app overrides done).
package com.avos.avoscloud;

public abstract class SignUpCallback {
    public abstract void done(AVException e);
}
