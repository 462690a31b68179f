// Stand-in for JD Kepler's KeplerAttachParameter (not served): the attached key/values.
package com.kepler.jd.sdk.bean;

import com.kepler.jd.sdk.exception.KeplerAttachException;
import com.kepler.jd.sdk.exception.KeplerBufferOverflowException;

import java.util.HashMap;

public class KeplerAttachParameter {
    final HashMap<String, String> params = new HashMap<>();

    public void putKeplerAttachParameter(String key, String value) throws KeplerAttachException, KeplerBufferOverflowException {
        params.put(key, value);
    }
}
