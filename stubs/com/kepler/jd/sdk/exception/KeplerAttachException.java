// Stand-in for JD Kepler's KeplerAttachException (not served).
package com.kepler.jd.sdk.exception;

public class KeplerAttachException extends Exception {
}
