/*
 * Runs Alibaba's trade SDK inside a WebView: AlibcTrade.openByUrl loads the "websiteUrl" intent
 * extra with this activity's own WebViewClient and WebChromeClient. Every navigation passes
 * through handleUrl. A URL containing "toRelationId" sends the stored Taobao fields to the
 * "save_tb_info" cloud function, then refreshes the current LeanCloud user, posts EventBusMessage
 * code 12 and closes. A URL containing "error" shows a dialog picked by further substrings. The
 * toolbar buttons and the back key move through the WebView history. onDestroy empties and
 * detaches the WebView before destroying it, and shuts down the trade SDK.
 */
package com.daltatro.xiami.view.jiukuai;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.baichuan.android.trade.AlibcTrade;
import com.alibaba.baichuan.android.trade.AlibcTradeSDK;
import com.alibaba.baichuan.trade.biz.AlibcTradeCallback;
import com.alibaba.baichuan.trade.biz.context.AlibcTradeResult;
import com.blankj.utilcode.util.BarUtils;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class TbWebView extends MyBaseActivity {

    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Starts as websiteUrl and is updated only while a page is below 70% progress, and only if it
     * is not null.
     */
    private String currentUrl;
    /**
     * Begins as the "title" extra, or "" when that is absent, and is replaced by page titles that
     * do not contain "http".
     */
    private String title;
    private String websiteUrl;
    private TextView titleView;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_tb_webview;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        setupToolbar();
        progressBar = findViewById(R.id.webview_progress);
        ViewGroup webGroup = findViewById(R.id.webGroup);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.getInstance().screenWidth, Tools.getInstance().screenHeight);
        // Built with the application context rather than the activity, and sized to the full
        // screen dimensions kept by Tools.
        webView = new WebView(getApplicationContext());
        webView.setLayoutParams(layoutParams);
        webGroup.addView(webView);
        WebSettings settings = webView.getSettings();

        settings.setSavePassword(false);
        settings.setSaveFormData(true);
        // The cache folder is set up only when external storage for pictures is available.
        // File.mkdir creates just the last path level, so it fails quietly if a parent directory
        // is missing.
        if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {

            String imageCachePath = Tools.getInstance().getImageCachePath(TbWebView.this);
            File file = new File(imageCachePath);
            if(!file.exists())
            {
                file.mkdir();
            }
            settings.setAppCachePath(Tools.getInstance().getImageCachePath(TbWebView.this));
            settings.setAppCacheEnabled(true);
        }



        settings.setGeolocationEnabled(true);
        settings.setUseWideViewPort(true);

        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAllowFileAccess(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        webView.requestFocusFromTouch();

        // setMixedContentMode exists only from API 21, so older devices keep the WebView default.
        if (Build.VERSION.SDK_INT >= 21) {
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // Both shouldOverrideUrlLoading forms send the URL to handleUrl: newer WebViews call the
        // request form and older ones the string form. Returning true stops the WebView from
        // loading that URL.
        webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleUrl(url);
            }
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            public void onPageFinished(WebView webView, final String url) {
                super.onPageFinished(webView, url);

            }
        };

        webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks console messages as handled, so the WebView does not log
                // them.
                return true;
            }
            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // The action bar, if there is one, takes every page title. The toolbar text
                // changes only for titles without "http", so a page whose title is its own address
                // keeps the previous title.
                if (getSupportActionBar() != null){
                    getSupportActionBar().setTitle(title);
                }
                if (titleView != null && title!= null && title.contains("http") == false) {
                    TbWebView.this.title = title;
                    titleView.setText(title);
                }
            }
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // The bar is hidden once progress passes 70. Below that it is shown again if it
                // was hidden, and its value is updated.
                if (newProgress > 70) {
                    TbWebView.this.progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (TbWebView.this.progressBar.getVisibility() == View.INVISIBLE) {
                        TbWebView.this.progressBar.setVisibility(View.VISIBLE);
                    }

                    TbWebView.this.progressBar.setProgress(newProgress);
                    if (TbWebView.this.currentUrl != null && !TbWebView.this.currentUrl.equals(webView.getUrl())) {
                        TbWebView.this.currentUrl = webView.getUrl();
                    }

                }
            }


        };


        // The WebView was added to webGroup after the layout was inflated, so the progress bar is
        // moved in front of it to stay visible.
        webGroup.bringChildToFront(progressBar);
        title = getIntent().getStringExtra("title");
        if(title == null){
            title = "";
        }
        websiteUrl = getIntent().getStringExtra("websiteUrl");
        currentUrl = websiteUrl;
        // openByUrl loads currentUrl into webView through the two clients above. A failure only
        // shows the SDK's message as a toast, and a success does nothing here.
        AlibcTrade.openByUrl(TbWebView.this, "trade", currentUrl, webView, webViewClient, webChromeClient, null, null, null, new AlibcTradeCallback() {
            @Override
            public void onTradeSuccess(AlibcTradeResult tradeResult) {
            }
            @Override
            public void onFailure(int code, String msg) {
                Tools.getInstance().ShowToast(TbWebView.this, msg);
            }
        });

    }
    private boolean handleUrl(String url){
        // This check runs before the "error" check, so a URL containing both substrings takes this
        // branch.
        if (url.contains("toRelationId")) {
            Tools.getInstance().ShowHud(TbWebView.this);
            // After 1800 ms the work is posted once more to the main looper and the current user
            // is fetched. The HUD is hidden, message 12 is posted and the activity closes whether
            // or not the fetch failed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            LCUser.getCurrentUser().fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                @Override
                                public void done(LCObject user, LCException e) {
                                    Tools.getInstance().HideHud();
                                    EventBus.getDefault().post(new EventBusMessage(12, ""));
                                    finish();
                                }
                            }));
                        }
                    });
                }
            }, 1800);
            // Values come from the MMKV instance "SP" and default to "", so the cloud function
            // gets empty strings, never nulls, for missing fields. This call starts at once,
            // alongside the delayed close. Its error only shows a message and does not stop the
            // close.
            MMKV kv = MMKV.mmkvWithID("SP");
            String tbUserId = kv.getString("tb_user_id", "");
            String tb_image = kv.getString("tb_image", "");
            String tb_openid = kv.getString("tb_openid", "");
            Map<String,Object> params = new HashMap<>();
            params.put("tb_user_id",tbUserId);
            params.put("tb_image",tb_image);
            params.put("tb_openid",tb_openid);
            LCCloud.callFunctionInBackground("save_tb_info",params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback() {
                @Override
                public void done(Object o, LCException e) {
                    handleResult((String) o, e);
                }

                public void handleResult(String result, LCException e) {
                    if (e != null) {
                        Tools.getInstance().ShowError(TbWebView.this, e);
                    }
                }
            }));

            // Returning true keeps the WebView from loading the relation URL itself.
            return true;
        }else if(url.contains("error")){
            // The substrings are checked in order: "has_beian", then "chongqi", then
            // "beian_error". Any other error URL shows its "msg" query parameter. Every dialog's
            // confirm button closes the activity.
            if(url.contains("has_beian")){
                Tools.getInstance().ShowDialogOneBtn(this,"授权失败","您这个淘宝账号已经授权给其他账号了，建议您更换淘宝账号授权或联系客服", new com.lxj.xpopup.interfaces.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }
                });
            }else if(url.contains("chongqi")){
                // In the "chongqi" case, confirming refreshes the user and posts message 12, as
                // the success path does, before closing.
                Tools.getInstance().ShowDialogOneBtn(this,"已授权","您已经授权了", new com.lxj.xpopup.interfaces.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        LCUser.getCurrentUser().fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                            @Override
                            public void done(LCObject user, LCException e) {
                                EventBus.getDefault().post(new EventBusMessage(12, ""));
                                finish();
                            }
                        }));
                    }
                });
            }else if(url.contains("beian_error")){
                Tools.getInstance().ShowDialogOneBtn(this,"授权失败","建议您尝试重新授权或联系客服", new com.lxj.xpopup.interfaces.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }
                });
            }else{
                String msg = Tools.getInstance().getUrlParam(url,"msg");
                Tools.getInstance().ShowDialogOneBtn(this,"授权失败",msg, new com.lxj.xpopup.interfaces.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        finish();
                    }
                });
            }
            return true;
        }else{
            // Any other URL is left for the WebView to load normally.
            return false;
        }
    }

    private void setupToolbar() {
        ViewGroup toolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        View statusBarView = BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
        statusBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        titleView = findViewById(R.id.title);
        titleView.setText("加载中...");
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button steps back through WebView history when it can. Otherwise it
                // closes the activity with a slide-out animation.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                }
            }
        });
        findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With page history, the back key goes back a page and the event is consumed; without it,
        // the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }

    }
    @Override
    protected void onDestroy() {
        if (webView != null) {
            // The WebView is emptied and its history cleared, then it is removed from its parent
            // before destroy is called. Finally the field is set to null so no later code touches
            // the destroyed view.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        // The trade SDK is shut down every time this activity is destroyed, before the superclass
        // cleanup.
        AlibcTradeSDK.destory();
        super.onDestroy();
    }
}
