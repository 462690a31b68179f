/*
 * Runs off the main thread to download the activity's share image into shareBitmap. It then posts
 * PosterBuildTask, which receives this task and its shareTarget, back to the UI thread.
 */
package com.daltatro.xiami.view.fulishe;

import com.daltatro.xiami.utils.ShareUtil;

class ShareMissionImageTask implements Runnable {

    final ShareMissionActivity activity;
    final String shareTarget;

    ShareMissionImageTask(ShareMissionActivity missionActivity, String to){
        activity = missionActivity;
        shareTarget = to;
    }

    @Override
    public void run() {
        activity.shareBitmap = ShareUtil.downloadImg2(activity.shareImageUrl);
        activity.runOnUiThread(new PosterBuildTask(this));
    }
}
