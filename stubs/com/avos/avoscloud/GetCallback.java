// Stand-in for the old LeanCloud SDK's callback com.avos.avoscloud.GetCallback (the app overrides done).
package com.avos.avoscloud;

public abstract class GetCallback<T extends AVObject> {
    public abstract void done(T object, AVException e);
}
