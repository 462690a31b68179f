// Stand-in for the old Alibc SDK's AlibcTradeCallback (not served).
package com.alibaba.baichuan.trade.biz;

import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;

public interface AlibcTradeCallback {
    void onTradeSuccess(AlibcTradeResult result);
    void onFailure(int code, String msg);
}
