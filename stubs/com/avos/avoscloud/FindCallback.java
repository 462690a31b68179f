// Stand-in for the old LeanCloud SDK's callback com.avos.avoscloud.FindCallback (the app overrides done).
package com.avos.avoscloud;

import java.util.List;

public abstract class FindCallback<T extends AVObject> {
    public abstract void done(List<T> objects, AVException e);
}
