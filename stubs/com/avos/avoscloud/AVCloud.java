// Stand-in for the old LeanCloud SDK's com.avos.avoscloud.AVCloud: cloud functions go through
// cn.leancloud LCCloud; the result reaches the callback on the main thread.
package com.avos.avoscloud;

import java.util.Map;

import cn.leancloud.LCCloud;

public class AVCloud {
    @SuppressWarnings("unchecked")
    public static <T> void callFunctionInBackground(String name, Map<String, ?> params, FunctionCallback<T> cb) {
        AVObject.call(LCCloud.<T>callFunctionInBackground(name, (Map<String, Object>) params), cb::done);
    }
}
