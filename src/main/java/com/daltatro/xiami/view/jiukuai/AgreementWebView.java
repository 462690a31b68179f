/*
 * Sets up a toolbar with a reload button and a back button; both that button and the hardware back
 * key step back through the web view's history before closing. The web view is created in code and
 * inserted at index 0 of webGroup, so the group's other children are drawn above it. The progress
 * bar shows until loading reaches 100. Page titles replace the loading text unless they contain
 * the asset path. onDestroy detaches the view before destroying it.
 */
package com.daltatro.xiami.view.jiukuai;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseActivity;

/**
 * Shows a page shipped in the assets; the "type" extra is its file name (user_agreement.html,
 * yinsi.html).
 */
public class AgreementWebView extends MyBaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tb_webview;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initWebToolbar();
        titleView = findViewById(R.id.title);
        titleView.setText("加载中...");
        findViewById(R.id.back_btn).setOnClickListener(v -> {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                close();
            }
        });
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
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar hides only at exactly 100; at 99 it is still visible and reads 99.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title that contains the asset path, as a bare address would, is skipped, and
                // the previous text stays.
                if (title != null && !title.contains("android_asset")) {
                    titleView.setText(title);
                }
            }
        });
        // If the extra is missing, the concatenation ends in "null", so the path names a file that
        // is not an asset.
        webView.loadUrl("file:///android_asset/" + getIntent().getStringExtra("type"));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        ((ViewGroup) webView.getParent()).removeView(webView);
        // The view is destroyed only after it has been taken out of its parent, and before the
        // activity's own teardown runs.
        webView.destroy();
        super.onDestroy();
    }
}
