// Stand-in for Alibc's alibcprotocol AlibcTradeCallback (not served).
package com.alibaba.alibcprotocol.callback;

public interface AlibcTradeCallback {
    void onSuccess(int code, Object result);
    void onFailure(int code, String msg);
}
