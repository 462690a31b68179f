// Stand-in for the old Alibc SDK's AlibcTradeSDK (not served).
package com.alibaba.baichuan.android.trade;

public class AlibcTradeSDK {
    public static void destory() {}
}
