/*
 * Main-thread follow-up when fetching a short link throws: the link is still typed "taobao", its
 * original URL is the result, and resolution moves to the next index.
 */
package com.daltatro.xiami.view.me;

/**
 * 淘宝链接解析失败回调
 */
class TaobaoParseFailure implements Runnable {
    final TaobaoFetchTask task;
    TaobaoParseFailure(TaobaoFetchTask task) { this.task = task; }
    @Override
    public void run() {

        task.activity.types.add("taobao");
        // 解析失败，添加原始URL
        task.activity.resultUrls.add(task.originalUrl);
        task.activity.resolveLinks(task.index + 1, task.callback);
    }
}
