// Stand-in for Mob SecVerify's VerifyException (not served).
package com.mob.secverify.common.exception;

public class VerifyException extends Exception {
    public VerifyException(String message) {
        super(message);
    }
}
