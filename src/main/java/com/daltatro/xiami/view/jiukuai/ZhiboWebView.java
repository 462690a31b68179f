/*
 * An Android screen that shows a logged-in user's shop page in a Tencent X5 WebView, which it
 * builds in code and adds to the inflated layout. initWebView, called once from onCreate, wires
 * every WebView callback: link interception through handleUrl, "toweb:" redirects, download
 * hand-off, the loading GIF that hides as progress rises, and a JavaScript bridge. Page links with
 * custom prefixes are sent to Tools.handleAdClick instead of being loaded. The back key walks the
 * web history before closing the screen, and onDestroy tears the WebView down and nulls the shared
 * field.
 */
package com.daltatro.xiami.view.jiukuai;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;

public class ZhiboWebView extends AppCompatActivity {

    private WebView webView;
    private String currentUrl;
    private ImageView loadingImage;

    private boolean handleUrl(WebView view, String url) {
        if (url.contains("toxieyi:")) {
            String adUrl = Tools.getInstance().getParam(url, "toxieyi");
            Tools.getInstance().handleAdClick(ZhiboWebView.this, adUrl);
            return true;
        } else if (url.contains("gobuy:") || url.contains("tb_detail:")) {
            if (url.contains("tb_detail:") && url.contains("/") ) {
                //是http开头的淘宝链接,只需要取后半部分
                int pos = url.lastIndexOf('/');
                url = url.substring(pos+1);
            }
            final String target = url;
            // The hand-off is posted to the UI thread because the caller's thread is not fixed
            // here.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Tools.getInstance().handleAdClick(ZhiboWebView.this, target);
                }
            });
            return true;
        }

        return false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Both this and getResources pass the same fixed scale of 1.0 to DisplayUtil, so the
        // context and the resources it returns agree.
        float scale = 1.0f;
        newBase = DisplayUtil.attachBaseContext(newBase, scale);
        super.attachBaseContext(newBase);
    }

    protected void initWebView() {
        ViewGroup flRootView = (ViewGroup) findViewById(R.id.webGroup);
        LinearLayout.LayoutParams webParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        webView = new WebView(ZhiboWebView.this);
        webView.setLayoutParams(webParams);
        // The WebView is added after the layout is inflated, so it lands on top of its siblings
        // until they are brought to the front below.
        flRootView.addView(webView);
        WebSettings webSettings = webView.getSettings();
        //设置自适应屏幕，两者合用
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS); //适应内容大小
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.requestFocusFromTouch();

        // Downloads are not handled in the page: the URL goes to whatever app answers ACTION_VIEW,
        // and startActivity throws if no app can.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        WebViewClient client = new WebViewClient() {


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                //处理 toweb 链接
                if (url.startsWith("toweb:")) {
                    String target = url.substring(6);
                    String scheme = Uri.parse(target).getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        view.loadUrl(target);
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                // Any certificate error stops that load, since the request is always cancelled.
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= 21) {
                    return handleUrl(view, request.getUrl().toString());
                } else {
                    return handleUrl(view, request.toString());
                }
            }
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }
        };
        webView.setWebViewClient(client);
        WebChromeClient m_wvcc = new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress runs from 0 to 100; past 70 the loading GIF is hidden, ahead of the
                // page fully finishing.
                if (progress > 70) {
                    loadingImage.setVisibility(View.INVISIBLE);
                }
            }
        };
        webView.setWebChromeClient(m_wvcc);

        // bringChildToFront moves the child to the end of the drawing order, keeping the toolbar
        // and loading image above the WebView.
        flRootView.bringChildToFront((ViewGroup) findViewById(R.id.toolbar));

        loadingImage = (ImageView) findViewById(R.id.loading_img);
        // The GIF box is 30% of the screen width and half that high: a 1080-pixel screen gives 324
        // by 162.
        int loadImgWidth = (int) (0.3*Tools.getInstance().screenWidth);
        int loadImgHeight = (int) (0.5*loadImgWidth);
        GlideApp.with(this)
                .asGif()
                .load(R.drawable.web_load)
                .override(loadImgWidth, loadImgHeight)
                .into(loadingImage);
        flRootView.bringChildToFront(loadingImage);

        ImageButton backButton = (ImageButton)findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });

        // Without a logged-in user nothing is loaded and no bridge is registered, leaving a blank
        // page.
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            currentUrl = "https://shop.example/jianlou2?type=2&user_id=" + user.getObjectId();
            webView.loadUrl(currentUrl);

            // Page scripts reach PicViewBridge.goPicView through the global name "partyMethod".
            webView.addJavascriptInterface(new PicViewBridge(), "partyMethod");
        }
    }

    @Override
    public Resources getResources() {
        float scale = 1.0f;
        return DisplayUtil.getResources(this,super.getResources(),scale);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_jianlou);

        initWebView();
    }

    @Override
    protected void onDestroy() {
        // The null check makes teardown run once; emptying the page and history first, then
        // detaching the view from its parent before destroy, releases the page before the native
        // WebView is freed.
        if (webView!=null){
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
        // Back first steps through page history and closes the screen only when there is none
        // left.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Exposed to page JavaScript; its calls arrive off the UI thread, so showPic is posted to it.
     */
    public class PicViewBridge {
        @JavascriptInterface
        @SuppressLint("JavascriptInterface")
        public void goPicView(String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Tools.getInstance().showPic(ZhiboWebView.this, url);
                }
            });
        }
    }
}
