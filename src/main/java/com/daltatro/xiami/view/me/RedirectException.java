package com.daltatro.xiami.view.me;

/**
 * Main-thread follow-up when the douyin.com request throws: it records type "dy" with result
 * "error" and resumes resolveLinks at the next link.
 */
class RedirectException implements Runnable {
    final DouyinRedirectTask task;
    RedirectException(DouyinRedirectTask task) { this.task = task; }
    @Override
    public void run() {

        task.activity.types.add("dy");
        task.activity.resultUrls.add("error");
        task.activity.resolveLinks(task.index + 1, task.callback);
    }
}
