// Stand-in for the old LeanCloud SDK's callback com.avos.avoscloud.SaveCallback (the app overrides done).
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
