// Stand-in for PLDroidPlayer's PLVideoView (not served): a plain view with no decoder; it keeps the
// path and the playing state it is told and reports prepared on the main thread when given a path.
package com.pili.pldroid.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;

public class PLVideoView extends FrameLayout {
    private PLOnPreparedListener preparedListener;
    private String path;
    private boolean playing;

    public PLVideoView(Context context) { super(context); }
    public PLVideoView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAVOptions(AVOptions options) {}
    public void setLooping(boolean looping) {}
    public void setBufferingIndicator(View indicator) {}
    public void setDisplayAspectRatio(int ratio) {}
    public void setOnPreparedListener(PLOnPreparedListener l) { preparedListener = l; }
    public void setOnInfoListener(PLOnInfoListener l) {}
    public void setOnErrorListener(PLOnErrorListener l) {}

    public void setVideoPath(String path) {
        this.path = path;
        long start = System.currentTimeMillis();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (preparedListener != null) preparedListener.onPrepared((int) (System.currentTimeMillis() - start));
        });
    }

    public void start() { playing = path != null; }
    public void pause() { playing = false; }
    public void stopPlayback() { playing = false; }
    public boolean isPlaying() { return playing; }
}
