/*
 * Shows item detail content in a WebView, loading the url field when it is set and the html string
 * otherwise. Both fields are read in initView from onCreateView, so they must be set before the
 * view is created. Scrolling the enclosing MyScrollView keeps PublicStaticClass.IsTop true only at
 * scroll position 0. The progress bar follows page loading until it passes 70, and onDestroyView
 * detaches background drawables and removes child views.
 */
package com.daltatro.xiami.view.itemDetail;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyScrollView;
import com.daltatro.xiami.widget.PublicStaticClass;

import org.apache.commons.lang3.StringUtils;

public class ItemDetailFragment extends Fragment {

    private WebView mWebView;
    View mView;
    private ProgressBar progressBarDeterminate;

    /**
     * Takes priority over html: when it is non-null, html is ignored.
     */
    public String url = null;
    public String html = null;

    final String mimeType = "text/html";
    final String encoding = "utf-8";

    public ItemDetailFragment() {
    }

    private void initView() {

        MyScrollView sv = (MyScrollView) mView.findViewById(R.id.oneScrollview);
        sv.setScrollListener(new MyScrollView.ScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                // Writes to static state, so the flag reflects whichever instance scrolled last.
                if (scrollY == 0) {
                    PublicStaticClass.IsTop = true;
                } else {
                    PublicStaticClass.IsTop = false;
                }
            }

            @Override
            public void notBottom() {

            }

            @Override
            public void onScrollToBottom() {

            }

            @Override
            public void onScrollToTop() {

            }
        });

        progressBarDeterminate = (ProgressBar) mView.findViewById(R.id.webview_progress);
        mWebView = (WebView) mView.findViewById(R.id.webView1);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setUseWideViewPort(true);
        //设置WebView是否支持缩放
        webSettings.setSupportZoom(true);
        //自适应屏幕
        webSettings.setLoadWithOverviewMode(true);
        //设置WebView布局
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        //启用支持javascript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Automatically load images
        mWebView.getSettings().setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Uses cached resources even when they are stale and goes to the network only when
            // nothing is cached.
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets an https page load some http content, such as images, under the platform's
            // compatibility rules.
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                StringUtils.contains(url, "about:blank");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true tells the WebView that the link is handled here; since nothing
                // else is done, link navigation is dropped and the first page stays.
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Above 70 the bar is hidden; otherwise it is shown again if hidden and set to the
                // value, so 50 shows a half-full bar and 80 hides it.
                if (newProgress > 70) {
                    progressBarDeterminate.setVisibility(View.INVISIBLE);
                } else {
                    if (progressBarDeterminate.getVisibility() == View.INVISIBLE) {
                        progressBarDeterminate.setVisibility(View.VISIBLE);
                    }
                    progressBarDeterminate.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        });
        if (url != null) {
            mWebView.loadUrl(url); // from web
        } else {
            // Reached when url is null, so html must already hold the markup, sent as text/html in
            // utf-8.
            mWebView.loadData(html, mimeType, encoding);
        }
    }

    /**
     * Walks the view tree depth first, clearing each background drawable's callback so the
     * drawable no longer refers back to its view.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        // AdapterView throws UnsupportedOperationException from removeAllViews, so its children
        // are neither walked nor removed.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_item_detail, container, false);
        initView();

        return mView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mView was set in onCreateView, so this assumes the view was created before it is
        // destroyed.
        unbindDrawables(mView);
    }
}
