package com.daltatro.xiami.view.me;

import com.daltatro.xiami.utils.ShareUtil;

/**
 * Downloads the selected poster image off the UI thread, then posts composition back to the UI
 * thread.
 */
class ImageDownloadTask implements Runnable {
    final LoginShareCallback callback;
    /**
     * The page selected when the share was tapped; a swipe during the download does not change it.
     */
    final int index;

    ImageDownloadTask(LoginShareCallback _callback) {
        this.callback = _callback;
        this.index = _callback.activity.selectedIndex;
    }

    @Override
    public void run() {
        callback.activity.posterBitmap = ShareUtil.downloadImg2(callback.activity.imageUrls.get(index));
        callback.activity.runOnUiThread(new PosterComposeTask(this));
    }
}
