// Stand-in for JD Kepler's KeplerBufferOverflowException (not served).
package com.kepler.jd.sdk.exception;

public class KeplerBufferOverflowException extends Exception {
}
