// Stand-in for alibcextend's AuthCallback (not served).
package com.randy.alibcextend.auth;

public interface AuthCallback {
    void onSuccess(String accessToken, String expireTime);
    void onError(String code, String msg);
}
