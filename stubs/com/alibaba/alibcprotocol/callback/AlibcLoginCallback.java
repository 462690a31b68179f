// Stand-in for Alibc's alibcprotocol AlibcLoginCallback (not served).
package com.alibaba.alibcprotocol.callback;

public interface AlibcLoginCallback {
    void onSuccess(String openId, String nickName);
    void onFailure(int code, String msg);
}
