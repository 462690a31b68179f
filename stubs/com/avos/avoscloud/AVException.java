// Stand-in for the old LeanCloud SDK's com.avos.avoscloud.AVException: carries the code and message
// of the cn.leancloud error it wraps.
package com.avos.avoscloud;

import cn.leancloud.LCException;

public class AVException extends Exception {
    public static final int OBJECT_NOT_FOUND = LCException.OBJECT_NOT_FOUND;
    private final int code;

    public AVException(int code, String message) {
        super(message);
        this.code = code;
    }

    static AVException of(Throwable t) {
        return new AVException(t instanceof LCException ? ((LCException) t).getCode() : -1, t.getMessage());
    }

    public int getCode() {
        return code;
    }
}
