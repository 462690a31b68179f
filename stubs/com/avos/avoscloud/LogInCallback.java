// Stand-in for the old LeanCloud SDK's callback com.avos.avoscloud.LogInCallback (the app overrides done).
package com.avos.avoscloud;

public abstract class LogInCallback<T extends AVUser> {
    public abstract void done(T user, AVException e);
}
