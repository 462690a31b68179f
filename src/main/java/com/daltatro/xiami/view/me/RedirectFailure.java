package com.daltatro.xiami.view.me;

/**
 * Main-thread follow-up for a non-2xx douyin.com response: it keeps the lists aligned by storing
 * "dy" and "error", then moves to the next link.
 */
class RedirectFailure implements Runnable {
    final DouyinRedirectTask task;
    RedirectFailure(DouyinRedirectTask task) { this.task = task; }
    @Override
    public void run() {

        task.activity.types.add("dy");
        task.activity.resultUrls.add("error");
        task.activity.resolveLinks(task.index + 1, task.callback);
    }
}
