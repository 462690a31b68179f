// Stand-in for the old LeanCloud SDK's callback com.avos.avoscloud.FunctionCallback (the app overrides done).
package com.avos.avoscloud;

public abstract class FunctionCallback<T> {
    public abstract void done(T result, AVException e);
}
