// Stand-in for the Vip union SDK's ExceptionUtils (not served).
package com.union.common.utils;

public class ExceptionUtils {
    public static String describe(Throwable t) {
        return t.getClass().getName() + ": " + t.getMessage();
    }
}
