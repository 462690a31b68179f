/*
 * Loads a page whose address comes from the cloud function get_tuanyou_url, which is called with
 * the signed-in user's phone number. When the address arrives, setupWebView loads it, exposes an
 * ExtraHeaderBridge to script as czb, and installs the progress, title, download and URL-routing
 * handlers. The router adds the page's header to ordinary navigations and hands payment and amap
 * route links to other apps. Back navigation steps over amap pages through goBackPastMap, which
 * LocationWebActivity also calls.
 */
package com.daltatro.xiami.view.tuanyou;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebBackForwardList;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class TuanYouActivity extends FragmentActivity {
    private X5WebView webView;
    private String url = "";
    private ProgressBar progressBar;
    private TextView titleView;

    /**
     * The bridge lives only in this local variable, which the router below captures, so its key
     * and value are read again on each navigation.
     */
    private void setupWebView(String urlFormat){
        webView.loadUrl(urlFormat);
        ExtraHeaderBridge extraHeaderBridge = new ExtraHeaderBridge(this);
        webView.addJavascriptInterface(extraHeaderBridge, "czb");

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissionsCallback callback) {
                callback.invoke(origin, true, false);  //注意个函数，第二个参数就是是否同意定位权限，第三个是是否希望内核记住
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            //监听网页加载进度
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; any lower value shows it again with that progress.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            //监听网页标题修改
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title that contains http, such as a bare address, leaves the previous toolbar
                // text in place.
                if (titleView != null && !title.contains("http")){
                    titleView.setText(title);
                }
            }

        });

        //监听下载
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to an app that accepts browsable VIEW intents.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("url=", url);
                // Payment-app links step the web view back and open externally; if startActivity
                // throws, for example because no app takes the scheme, a message is shown.
                if(url.startsWith("weixin://")||url.contains("alipays://platformapi") ){
                    webView.goBack();
                    try{
                        Intent intent=new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch(Exception e){
                        Toast.makeText(TuanYouActivity.this, "未安装相应的客户端", Toast.LENGTH_LONG).show();
                    }
                    return true;
                }else if (url.startsWith("http://m.amap.com")) {
                    view.loadUrl(url);
                } else if (url.startsWith("androidamap://route")) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        Tools.getInstance().ShowToast(TuanYouActivity.this, "未安装高德的客户端");
                    }
                    return true;
                } else if (url.startsWith("http://ditu.amap.com") || url.startsWith("https://ditu.amap.com")){
                    return true;
                }else{
                    // Other URLs are loaded here, with the bridge's header when its key is set;
                    // for example, key X-Token with value abc sends X-Token: abc with this
                    // request.
                    if (extraHeaderBridge != null && extraHeaderBridge.getKey() != null){
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put(extraHeaderBridge.getKey(), extraHeaderBridge.getValue());
                        view.loadUrl(url, extraHeaders);
                    }else {
                        view.loadUrl(url);
                    }
                    return true;
                }
                return true;
            }
        });
    }

    /**
     * attachBaseContext and getResources both pass through DisplayUtil with the factor 1.0f, so
     * change them together.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0f));
    }

    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this, super.getResources(), 1.0f);
    }

    /**
     * Without a signed-in user, this method returns after wiring the buttons and nothing is
     * loaded. Otherwise a HUD is shown, and the callback hides it however the call ends.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.daltatro.xiami.R.layout.activity_webview);

        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(com.daltatro.xiami.R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(com.daltatro.xiami.R.color.white))
                .setBackground(ContextCompat.getDrawable(this, com.daltatro.xiami.R.drawable.shape_liner_color3));

        webView = (X5WebView) findViewById(com.daltatro.xiami.R.id.x5Webview);
        progressBar = (ProgressBar) findViewById(com.daltatro.xiami.R.id.progress);
        titleView = (TextView) findViewById(com.daltatro.xiami.R.id.title);
        titleView.setText("加载中...");

        ImageButton backButton = (ImageButton) findViewById(com.daltatro.xiami.R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    TuanYouActivity.this.finish();
                    overridePendingTransition(com.daltatro.xiami.R.anim.anim_no, com.daltatro.xiami.R.anim.slide_right);
                }
            }
        });
        ImageButton closeButton = (ImageButton) findViewById(com.daltatro.xiami.R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TuanYouActivity.this.finish();
                overridePendingTransition(com.daltatro.xiami.R.anim.anim_no, com.daltatro.xiami.R.anim.slide_right);
            }
        });

        ImageButton refreshButton = (ImageButton) findViewById(com.daltatro.xiami.R.id.refresh_btn);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

        LCUser user = LCUser.getCurrentUser();
        if (user == null){
            return;
        }
        Tools.getInstance().ShowHud(this);
        Map<String, Object> data = new HashMap<>();
        data.put("phone", user.getMobilePhoneNumber());
        // A result of "error", a null result or an exception all count as failure and show the
        // network message; the null check on webView covers a callback that arrives after
        // onDestroy has cleared the field.
        LCCloud.<String>callFunctionInBackground("get_tuanyou_url", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null && result != null && !result.equals("error")){
                    if (webView != null) {
                        setupWebView(result);
                    }
                } else {
                    Tools.getInstance().ShowToast(TuanYouActivity.this, "网络错误，请重试 或 联系客服！");
                }
            }
        }));

    }

    @Override
    protected void onDestroy() {
        // Blanks the page and clears history, detaches the view, then destroys it, and nulls the
        // field for the cloud callback's check.
        if (webView != null) {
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
        // The back key is always consumed here; leaving the page goes through goBackOrFinish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrFinish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void goBackOrFinish() {
        if (webView.canGoBack()) {
            goBackPastMap(webView);
        } else {
            this.finish();
        }
    }

    /** Goes back a page, and past the page before it too when that one is an amap page. */
    static void goBackPastMap(WebView webView) {
        WebBackForwardList history = webView.copyBackForwardList();
        // Callers check canGoBack first, so the current index is at least 1 and index - 1 exists.
        // For example, history [A, m.amap.com/x, C] at index 2 gives an amap prevUrl, and -2 lands
        // on A. With only two entries, canGoBackOrForward(-2) fails and a single goBack is used.
        String prevUrl = history.getItemAtIndex(history.getCurrentIndex() - 1).getUrl();
        if (prevUrl != null && (prevUrl.startsWith("http://m.amap.com") || prevUrl.startsWith("http://ditu.amap.com/")
                || prevUrl.startsWith("https://m.amap.com") || prevUrl.startsWith("https://ditu.amap.com/"))
                && webView.canGoBackOrForward(-2)) {
            webView.goBackOrForward(-2);
        } else {
            webView.goBack();
        }
    }
}
