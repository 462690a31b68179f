/*
 * Activity that shows the "websiteUrl" intent extra in a com.tencent.smtt WebView and turns
 * in-page product links into an in-app search. An http link whose "goods_id" query value is longer
 * than 3 characters opens SearchResultActivity with that id as the keyword instead of loading.
 * Downloads are handed to an external viewer via ACTION_VIEW. Toolbar buttons and the back key
 * walk the WebView history before finishing, and onDestroy detaches and destroys the WebView.
 */
package com.daltatro.xiami.view.jiukuai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.search.SearchResultActivity;
import com.daltatro.xiami.widget.MyBaseActivity;

/**
 * 拼多多 WebView
 */
public class PddWebView extends MyBaseActivity {

    private ProgressBar progressBar;
    private WebView webView;
    private String websiteUrl;
    /**
     * Set on each intercepted http URL; onProgressChanged only re-syncs it after that first
     * assignment.
     */
    private String currentUrl;
    private TextView titleView;
    /**
     * Starts from the "title" extra (null becomes ""), then is overwritten by page titles that do
     * not contain "http".
     */
    private String title;

    /**
     * Runs before webView is created; the click handlers only read webView when tapped, after
     * initView has assigned it.
     */
    private void initToolbar() {
        ViewGroup vg = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(vg);

        BarUtils.setStatusBarColor(this, this.getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        titleView = findViewById(R.id.title);
        // Placeholder text that stays until a page title without "http" arrives.
        titleView.setText("加载中...");

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back steps through page history first and closes the activity only when there is
                // no earlier page.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                }
            }
        });
        ImageButton refreshBtn = findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });

        ImageButton closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        // The layout must supply the toolbar, title, button, webview_progress and webGroup ids
        // used here.
        return R.layout.activity_pdd_webview;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        initToolbar();

        progressBar = findViewById(R.id.webview_progress);
        ViewGroup mWebViewContainer = findViewById(R.id.webGroup);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.getInstance().screenWidth, Tools.getInstance().screenHeight);
        // Built with the application context, sized to Tools' screenWidth × screenHeight and added
        // to webGroup.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(layoutParams);
        mWebViewContainer.addView(webView);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocusFromTouch();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Download links are not fetched inside the app; the URL is sent as a browsable
        // ACTION_VIEW intent to whatever activity handles it.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (url.startsWith("http")) {
                    currentUrl = url;
                    // A query of goods_id=1234 gives "1234" (length 4) and is intercepted;
                    // goods_id=123, or no goods_id at all, returns false and the page loads
                    // normally.
                    String goodsId = Uri.parse(currentUrl).getQueryParameter("goods_id");
                    if (goodsId == null || goodsId.length() <= 3) {
                        return false;
                    }

                    Intent intent = new Intent(PddWebView.this, SearchResultActivity.class);
                    intent.putExtra("keyword", goodsId);
                    // The id is passed as a search keyword with type 1 instead of opening a detail
                    // page directly.
                    intent.putExtra("type", 1);
                    PddWebView.this.startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                    return true;
                }

                // Non-http URLs, such as custom app schemes, are consumed and never loaded in the
                // WebView.
                return true;

            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Above 70% the bar hides. At or below 70% it shows progress and re-syncs
                // currentUrl once it is non-null.
                if (newProgress > 70) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (progressBar.getVisibility() == View.INVISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                    if (currentUrl != null && !currentUrl.equals(view.getUrl())) {
                        currentUrl = view.getUrl();
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (PddWebView.this.getSupportActionBar() != null) {
                    PddWebView.this.getSupportActionBar().setTitle(title);
                }
                // Titles containing "http" are ignored so the toolbar keeps its previous text.
                if (titleView != null && !title.contains("http")) {
                    PddWebView.this.title = title;
                    titleView.setText(title);
                }
            }

        });
        // The WebView was added after the bar, so the bar is raised to stay visible.
        mWebViewContainer.bringChildToFront(progressBar);

        title = getIntent().getStringExtra("title");
        if (title == null) {
            title = "";
        }
        websiteUrl = getIntent().getStringExtra("websiteUrl");

        // Loaded last, after both clients are installed, so interception applies to links followed
        // from this page.
        webView.loadUrl(websiteUrl);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Blank the page, clear history, detach from the parent, then destroy; nulling the
            // field prevents a second teardown.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed only when history exists; otherwise super.onKeyDown applies its
        // default handling without the custom exit animation.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
