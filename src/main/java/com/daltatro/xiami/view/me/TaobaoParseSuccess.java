/*
 * Main-thread follow-up to TaobaoFetchTask. It types the link "taobao" before any check, then
 * stores an item id taken from the extracted URL, or else the original link. Finally it resumes
 * resolveLinks at the next index.
 */
package com.daltatro.xiami.view.me;

import com.daltatro.xiami.utils.Tools;

class TaobaoParseSuccess implements Runnable {
    final TaobaoFetchTask task;
    final String pageUrl;
    TaobaoParseSuccess(TaobaoFetchTask task, String pageUrl) {
        this.task = task;
        this.pageUrl = pageUrl;
    }
    @Override
    public void run() {

        task.activity.types.add("taobao");

        // 检查解析结果是否为空
        if (pageUrl.length() < 1) {
            task.activity.resultUrls.add(task.originalUrl);
        } else {
            // Lookup order is the id parameter, then itemId, each needing more than 3 characters,
            // and then the path form below.
            String id = Tools.getInstance().getUrlParam(pageUrl, "id");
            if (id.length() > 3) {
                task.activity.resultUrls.add(id);
            } else {
                id = Tools.getInstance().getUrlParam(pageUrl, "itemId");
                if (id.length() > 3) {
                    task.activity.resultUrls.add(id);
                } else {
                    int start_id = pageUrl.indexOf("m.taobao.com/i");
                    if (start_id != -1) {
                        start_id = pageUrl.indexOf("m.taobao.com/i", start_id);
                        if (start_id != -1) {
                            int end_id = pageUrl.indexOf(".htm", start_id + 6);
                            if (end_id != -1) {
                                id = pageUrl.substring(start_id + 14, end_id);
                            }
                        }
                        if (id.length() > 3) {
                            task.activity.resultUrls.add(id);
                        } else {
                            // 回退:添加原始URL
                            task.activity.resultUrls.add(task.originalUrl);
                        }
                    } else {
                        // 回退:添加原始URL
                        task.activity.resultUrls.add(task.originalUrl);
                    }
                }
            }
        }
        task.activity.resolveLinks(task.index + 1, task.callback);
    }
}
