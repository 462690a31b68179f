// Stand-in for the old Alibc SDK's AlibcTradeResult (not served).
package com.alibaba.baichuan.trade.biz.context;

public class AlibcTradeResult {
}
