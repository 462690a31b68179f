/*
 * Worker-thread step of resolveLinks for tb.cn and ltao.com links. It downloads the page with
 * fetchPage and cuts a target URL out of its text. It then posts TaobaoParseSuccess to the main
 * looper, or TaobaoParseFailure when fetching throws.
 */
package com.daltatro.xiami.view.me;

import android.os.Handler;
import android.os.Looper;

class TaobaoFetchTask implements Runnable {
    final OneKeyTransActivity activity;
    final String url;
    final String originalUrl; // 原始URL,用于回退
    final int index;
    final OneKeyTransActivity.UrlCallback callback;
    TaobaoFetchTask(OneKeyTransActivity activity, String url, String originalUrl, int index, OneKeyTransActivity.UrlCallback callback) {
        this.activity = activity;
        this.url = url;
        this.originalUrl = originalUrl;
        this.index = index;
        this.callback = callback;
    }

    @Override
    public void run() {
        String resultUrl = "";
        String page = "";
        try {
            page = activity.fetchPage(url);
            if (page != null) {
                // The URL runs from the first "http" after the marker text 目标地址 up to the first
                // single quote 30 or more characters later, and it is kept only at 35 characters
                // or more. A start of 100 and an end of 150 give 50 characters; an end at 132
                // gives nothing.
                int start = page.indexOf("目标地址");
                if (start != -1) {
                    start = page.indexOf("http", start);
                    if (start != -1) {
                        int end = page.indexOf("'", start + 30);
                        if (end != -1) {
                            int diff = end - start;
                            if (diff >= 35) {
                                resultUrl = page.substring(start, end);
                            }
                        }
                    }
                }
            }

            // A null page or a missing piece posts an empty string, which TaobaoParseSuccess turns
            // into the original link.
            new Handler(Looper.getMainLooper()).post(new TaobaoParseSuccess(this, resultUrl));
        } catch (Exception e) {
            e.printStackTrace();
            new Handler(Looper.getMainLooper()).post(new TaobaoParseFailure(this));
        }
    }
}
