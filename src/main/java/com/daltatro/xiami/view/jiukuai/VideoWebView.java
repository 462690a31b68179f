/*
 * Builds its web view in code with script on and media allowed to start without a tap, then loads
 * the video address directly. The toolbar title comes only from the extra, because no title
 * callback is set. Refresh reloads the address. Back, by button or key, closes the screen at once
 * rather than walking web history, and onDestroy detaches and destroys the view before the
 * activity's teardown.
 */
package com.daltatro.xiami.view.jiukuai;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseActivity;

/**
 * Plays the video at "videoUrl" in the web view's own player, under "title".
 */
public class VideoWebView extends MyBaseActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdd_webview;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initWebToolbar();
        TextView titleView = findViewById(R.id.title);
        titleView.setText(getIntent().getStringExtra("title"));
        findViewById(R.id.back_btn).setOnClickListener(v -> close());
        ImageButton refreshBtn = findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        progressBar = findViewById(R.id.webview_progress);
        ViewGroup webGroup = findViewById(R.id.webGroup);
        webView = new WebView(this);
        webGroup.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.getSettings().setJavaScriptEnabled(true);
        // This lets the page's player start on load; with the default setting, playback waits for
        // a user gesture.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Past 70 the bar is set INVISIBLE, so its space stays reserved; at 70 or below it
                // shows.
                progressBar.setVisibility(newProgress > 70 ? View.INVISIBLE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("videoUrl"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) webView.getParent()).removeView(webView);
        webView.destroy();
        super.onDestroy();
    }
}
