/*
 * Downloads the poster background on a worker thread into the activity's shareBitmap, then posts
 * WatermarkTask to the UI thread to finish the poster.
 */
package com.daltatro.xiami.view.fulishe;

import com.daltatro.xiami.utils.ShareUtil;

class ShareImageTask implements Runnable {
    final JiZanActivity activity;
    final String channel;

    ShareImageTask(JiZanActivity activity, String channel) {
        this.activity = activity;
        this.channel = channel;
    }

    @Override
    public void run() {
        activity.shareBitmap = ShareUtil.downloadImg2("https://static.example/hb23_1.jpg");
        activity.runOnUiThread(new WatermarkTask(this));
    }
}
