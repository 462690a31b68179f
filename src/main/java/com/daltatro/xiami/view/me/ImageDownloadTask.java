package com.daltatro.xiami.view.me;

import com.daltatro.xiami.utils.ShareUtil;

/**
 * Downloads the selected poster image off the UI thread, then posts composition back to the UI
 * thread.
 */
class ImageDownloadTask implements Runnable {
    final LoginShareCallback callback;

    ImageDownloadTask(LoginShareCallback _callback) {
        this.callback = _callback;
    }

    @Override
    public void run() {
        callback.activity.posterBitmap = ShareUtil.downloadImg2(callback.activity.imageUrls.get(callback.activity.selectedIndex));
        callback.activity.runOnUiThread(new PosterComposeTask(this));
    }
}
