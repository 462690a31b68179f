/*
 * Sets up the toolbar first: the title extra or loading text, back through history, and reload.
 * Then it sets up the rebate button, and finally a web view created in code, with script, DOM
 * storage and location turned on before the address is loaded. Addresses starting with http stay
 * in the web view. Any other scheme is handed to the system as a view intent and never loads in
 * the page. Back, by button or key, walks the page history before closing the screen, and
 * onDestroy detaches and destroys the view.
 */
package com.daltatro.xiami.view.jiukuai;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.view.me.FanliDescActivity;
import com.daltatro.xiami.widget.MyBaseActivity;

/**
 * Opens a shop's tracked page ("websiteUrl") for cash back. "rate" and "desc" feed the rebate
 * explanation behind the bottom button; without a rate the button is hidden.
 */
public class FanliWebView extends MyBaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private TextView titleView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_store_webview;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initWebToolbar();
        titleView = findViewById(R.id.title);
        // A given title stays until a loaded page reports a title without "http" in it.
        String title = getIntent().getStringExtra("title");
        titleView.setText(title == null ? "加载中..." : title);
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

        // This is final so the click listener can capture it. The desc extra, by contrast, is read
        // only at click time, from the same intent.
        final String rate = getIntent().getStringExtra("rate");
        TextView descBtn = findViewById(R.id.search_btn);
        // Presence decides, not value: an empty rate string still shows the button.
        if (rate == null) {
            descBtn.setVisibility(View.GONE);
        } else {
            descBtn.setText("返利说明");
            descBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FanliWebView.this, FanliDescActivity.class);
                    intent.putExtra("rate", rate);
                    intent.putExtra("desc", getIntent().getStringExtra("desc"));
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
        }

        progressBar = findViewById(R.id.webview_progress);
        ViewGroup webGroup = findViewById(R.id.webGroup);
        webView = new WebView(this);
        webGroup.addView(webView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The settings are applied before loadUrl, so the first page already runs with them.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("http")) {
                    return false;
                }
                // shop pages hand over to their app by scheme; without the app the page stays
                try {
                    // When nothing can handle the scheme, startActivity throws
                    // ActivityNotFoundException, which lands in the empty catch; true is returned
                    // either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            // the caller asked for the location permission before opening these pages
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                // Access is granted for this origin but not retained, so each later prompt is
                // answered the same way again.
                callback.invoke(origin, true, false);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // From 71 upward the bar is set INVISIBLE, which keeps its layout space; at 70 it
                // still shows.
                progressBar.setVisibility(newProgress > 70 ? View.INVISIBLE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // A title that contains "http", as a page reporting its own address would, is
                // skipped, and the previous text stays.
                if (title != null && !title.contains("http")) {
                    titleView.setText(title);
                }
            }
        });
        webView.loadUrl(getIntent().getStringExtra("websiteUrl"));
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
        webView.destroy();
        super.onDestroy();
    }
}
