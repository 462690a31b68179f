// Stand-in for the old Alibc SDK's AlibcLoginCallback (not served).
package com.alibaba.baichuan.trade.biz.login;

public interface AlibcLoginCallback {
    void onSuccess(int loginResult);
    void onFailure(int code, String msg);
}
