// Stand-in for the Vip union SDK's CheckAuthorizeCallBack (not served).
package com.union.sdk.callback;

public interface CheckAuthorizeCallBack {
    void checkAuthorizeSuccess();
    void checkAuthorizeFail(int code, Exception e);
    void showAuthorizeDialog();
}
