/*
 * Main-thread follow-up for a resolved douyin.com link: it takes an id from the landing URL,
 * records it and resumes resolveLinks at the next index.
 */
package com.daltatro.xiami.view.me;

import com.daltatro.xiami.utils.Tools;

class RedirectSuccess implements Runnable {
    final DouyinRedirectTask task;
    final String redirectedUrl;
    RedirectSuccess(DouyinRedirectTask task, String redirectedUrl) {
        this.task = task;
        this.redirectedUrl = redirectedUrl;
    }
    @Override
    public void run() {
        String sid = "";
        // A landing URL with source=groupbuy is typed "dybd" and read from activity_id; any other
        // is typed "dy" and read from id.
        if (redirectedUrl.contains("source=groupbuy")) {
            sid = Tools.getInstance().getUrlParam(redirectedUrl, "activity_id");
            task.activity.types.add("dybd");
        } else {
            sid = Tools.getInstance().getUrlParam(redirectedUrl, "id");
            task.activity.types.add("dy");
        }
        // An id of 5 characters or fewer is stored as "error".
        if (sid.length() > 5) {
            task.activity.resultUrls.add(sid);
        } else {
            task.activity.resultUrls.add("error");
        }
        task.activity.resolveLinks(task.index + 1, task.callback);
    }
}
