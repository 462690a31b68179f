/*
 * Bridge between the two passes: once resolveLinks has covered every link, it starts resolveTokens
 * at index 0. It wraps itself in a BuildResultCallback, which later reads the activity, the
 * cleaned text and the search record from it.
 */
package com.daltatro.xiami.view.me;

import cn.leancloud.LCObject;

// 链接处理完成后的回调,继续处理口令
class SearchCallback implements OneKeyTransActivity.UrlCallback {
    final OneKeyTransActivity activity;
    final String text;
    final LCObject item;
    SearchCallback(OneKeyTransActivity activity, String text, LCObject item) {
        this.activity = activity;
        this.text = text;
        this.item = item;
    }
    public void onResolved() {
        activity.resolveTokens(0, new BuildResultCallback(this));
    }
}
