/*
 * Activity that shows the "websiteUrl" intent extra in a com.tencent.smtt WebView and intercepts
 * in-page navigation. Both shouldOverrideUrlLoading overloads pass the URL to handleJdUrl. For
 * recognised "jd" URLs it pulls out a numeric item id. For recognised "vip" URLs it pulls out a
 * product reference. It then calls the LeanCloud cloud functions "jd_api" or "vip_api" and opens
 * JdItemDetailActivity or VipItemDetailActivity with the JSON they return. The "isBuy" extra, read
 * in initView before the first load, switches this interception off. currentUrl is written both by
 * handleJdUrl and by onProgressChanged.
 */
package com.daltatro.xiami.view.jiukuai;

import android.content.Intent;
import android.graphics.Bitmap;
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

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 京东 WebView
 */
public class JdWebView extends MyBaseActivity {

    private ProgressBar progressBar;
    private WebView webView;
    /**
     * Read from the "websiteUrl" extra and loaded once, as the last step of initView.
     */
    private String websiteUrl;
    /**
     * Stays null until handleJdUrl first sees an http URL with "jd" or "vip"; onProgressChanged
     * only keeps it in step with the page once it is non-null.
     */
    private String currentUrl;
    private TextView titleView;
    /**
     * Starts from the "title" extra (null becomes ""), then is overwritten by each received page
     * title that does not contain "http".
     */
    private String title;
    /**
     * When true, handleJdUrl returns false for every URL, so the WebView loads all links itself
     * and no item lookup starts.
     */
    private boolean isBuy = false;

    /**
     * Runs inside initView before webView exists; its click handlers read webView only when
     * tapped, by which time initView has assigned it.
     */
    private void initToolbar() {
        ViewGroup vg = findViewById(R.id.toolbar);
        // Pushes the toolbar down by the status bar height so the two do not overlap.
        BarUtils.addMarginTopEqualStatusBarHeight(vg);

        // BarUtils returns the view it uses as the status bar, and that view's background is then
        // replaced with the shape_liner_color3 drawable.
        BarUtils.setStatusBarColor(this, this.getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        titleView = findViewById(R.id.title);
        // Placeholder text that stays until onReceivedTitle supplies a page title without "http".
        titleView.setText("加载中...");

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button steps back through the page history first and closes the
                // activity only when there is no earlier page.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                    // Called right after finish so the closing screen uses the slide_right exit
                    // animation.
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
        // Shares its layout with PddWebView; the layout must provide the toolbar, title, back_btn,
        // refresh_btn, close_btn, webview_progress and webGroup ids.
        return R.layout.activity_pdd_webview;
    }

    /**
     * Return value follows shouldOverrideUrlLoading: true means the WebView does not load the URL,
     * false means it loads it normally. It returns true while a lookup is started, false when
     * isBuy is set or no usable id is found, and true for every URL that does not start with
     * "http" or contains neither "jd" nor "vip".
     */
    private boolean handleJdUrl(String jdUrl) {

        if (this.isBuy) {
            return false;
        }

        // Tested before the "vip" branch, so a URL containing both substrings is only ever handled
        // as a "jd" link.
        if (jdUrl.startsWith("http") && jdUrl.contains("jd")) {
            currentUrl = jdUrl;
            String skuId = "";

            // Branch order matters: the specific path patterns are tried first, and the generic
            // "jd.com" and "jd.hk" fallbacks only run when none of them match.
            if (currentUrl.contains("jd.com/product/") || currentUrl.contains("jdh.com/product/") || currentUrl.contains("jd.hk/product/")) {
                int i1 = currentUrl.indexOf("product/");
                if (i1 != -1) {
                    int i2 = currentUrl.indexOf(".htm", i1);
                    if (i2 != -1) {
                        // The +8 skips "product/". For example, a path ending
                        // "jd.hk/product/1234567.html" yields "1234567".
                        skuId = currentUrl.substring(i1 + 8, i2);
                    }
                }
            } else if (currentUrl.contains("m.jd.com/ware") && currentUrl.contains("wareId")) {
                // The wareId value runs to the next '&', or to the end of the URL. The +7 skips
                // "wareId=".
                int i1 = currentUrl.indexOf("wareId=");
                if (i1 != -1) {
                    int i2 = currentUrl.indexOf("&", i1);
                    if (i2 == -1) {
                        i2 = currentUrl.length();
                    }
                    skuId = currentUrl.substring(i1 + 7, i2);
                }
            } else if (currentUrl.contains("jd.com/pingou/item") || currentUrl.contains("jingxi.com/item")) {
                // The +4 skips "sku=". As with wareId, the value runs to the next '&' or to the
                // end of the URL.
                int i1 = currentUrl.indexOf("sku=");
                if (i1 != -1) {
                    int i2 = currentUrl.indexOf("&", i1);
                    if (i2 == -1) {
                        i2 = currentUrl.length();
                    }
                    skuId = currentUrl.substring(i1 + 4, i2);
                }
            } else if (currentUrl.contains("jd.com")) {
                int i1 = currentUrl.indexOf("jd.com/");
                if (i1 != -1) {
                    int i2 = currentUrl.indexOf(".htm", i1);
                    if (i2 != -1) {
                        skuId = currentUrl.substring(i1 + 7, i2);
                    }
                }
            } else if (currentUrl.contains("jd.hk")) {
                int i1 = currentUrl.indexOf("jd.hk/");
                if (i1 != -1) {
                    int i2 = currentUrl.indexOf(".htm", i1);
                    if (i2 != -1) {
                        // The +6 skips "jd.hk/"; as above, the id ends at ".htm".
                        skuId = currentUrl.substring(i1 + 6, i2);
                    }
                }
            }

            // The id must be more than 5 characters and accepted by Tools.isNumber. "12345" is
            // rejected and "123456" passes. An empty id, left when no pattern matched, falls
            // through to return false, so the page simply loads.
            if (skuId.length() > 5 && Tools.getInstance().isNumber(skuId)) {
                // The HUD is hidden first thing in the callback, on both the success and the error
                // path.
                Tools.getInstance().ShowHud(this);

                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("api_type", "ITEM_DETAIL_2");
                dataMap.put("goods_id", skuId);

                LCCloud.<String>callFunctionInBackground("jd_api", dataMap)
                        .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String result, LCException e) {
                                Tools.getInstance().HideHud();

                                // Success is judged by the raw reply containing the substring
                                // "title" anywhere. On success the "itemData" object is forwarded
                                // as a JSON string in the "data" extra; otherwise the reply's
                                // "msg" field is shown as a toast.
                                if (e == null && result != null) {
                                    JSONObject jsonObject = JSON.parseObject(result);
                                    if (result.contains("title")) {
                                        Intent intent = new Intent(JdWebView.this, JdItemDetailActivity.class);
                                        intent.putExtra("data", jsonObject.getJSONObject("itemData").toJSONString());
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else {
                                        Tools.getInstance().ShowToast(JdWebView.this, jsonObject.getString("msg"));
                                    }

                                } else {
                                    Tools.getInstance().ShowToast(JdWebView.this, "网络错误，请重试");
                                }
                            }
                        }));

                // Consumes the navigation so the WebView stays on the current page while the
                // lookup runs.
                return true;
            }

            return false;

        } else if (jdUrl.startsWith("http") && jdUrl.contains("vip")) {

            currentUrl = jdUrl;
            String vipGoodsId = "";
            // A "vip.com/product" URL is sent whole as the content. For "vipglobal.hk/product"
            // only its product_id query value is sent. Any other "vip" URL leaves the id empty and
            // ends in return false.
            if (currentUrl.contains("vip.com/product")) {
                vipGoodsId = currentUrl;
            } else if (currentUrl.contains("vipglobal.hk/product")) {
                vipGoodsId = Tools.getInstance().getUrlParam(currentUrl, "product_id");
            }

            if (vipGoodsId.length() > 5) {

                Tools.getInstance().ShowHud(this);

                Map<String, Object> dataMap = new HashMap<>();
                // First of two chained calls: GET_ITEM_ID turns the link into an item id, and
                // GET_ITEM_DETAIL then fetches the detail for that id.
                dataMap.put("api_type", "GET_ITEM_ID");
                dataMap.put("content", vipGoodsId);

                LCCloud.<String>callFunctionInBackground("vip_api", dataMap)
                        .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String result, LCException e) {
                                Tools.getInstance().HideHud();

                                // A reply equal to the literal "error" is treated like an
                                // exception or a null result.
                                if (e == null && result != null && !result.equals("error")) {
                                    JSONObject jsonObject = JSON.parseObject(result);
                                    if (jsonObject.getIntValue("status_code") == 200) {
                                        JSONObject data = jsonObject.getJSONObject("data");
                                        String itemId = "";
                                        String channelId = "";
                                        if (data != null) {
                                            JSONObject successMap = data.getJSONObject("successMap");
                                            if (successMap != null) {
                                                // successMap is keyed by the full original URL, not
                                                // by the extracted product_id. linkType 1 takes
                                                // "goodsId" and linkType 2 or 9 takes "landUrl"; any
                                                // other type leaves itemId empty. "rid" becomes the
                                                // channel id, with null turned into "".
                                                JSONObject itemInfo = successMap.getJSONObject(jdUrl);
                                                if (itemInfo != null) {
                                                    int linkType = itemInfo.getIntValue("linkType");
                                                    if (linkType == 1) {
                                                        itemId = itemInfo.getString("goodsId");
                                                    } else if (linkType == 2 || linkType == 9) {
                                                        itemId = itemInfo.getString("landUrl");
                                                    }
                                                    channelId = itemInfo.getString("rid");
                                                    if (channelId == null) {
                                                        channelId = "";
                                                    }
                                                }
                                            }
                                        }

                                        // The detail call is skipped when itemId is null (field
                                        // missing), 3 characters or shorter, or contains "http". A
                                        // landUrl holding a web link therefore stops here with a
                                        // toast.
                                        if (itemId == null || itemId.length() <= 3) {
                                            Tools.getInstance().ShowToast(JdWebView.this, "没返现");
                                        } else if (itemId.contains("http")) {
                                            Tools.getInstance().ShowToast(JdWebView.this, "没返现");
                                        } else {
                                            Map<String, Object> dataMap = new HashMap<>();
                                            dataMap.put("api_type", "GET_ITEM_DETAIL");
                                            dataMap.put("goods_id", itemId);

                                            // Copied into an effectively final local so the nested
                                            // anonymous callback can capture it.
                                            String finalChannelId = channelId;

                                            LCCloud.<String>callFunctionInBackground("vip_api", dataMap)
                                                    .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                        @Override
                                                        public void done(String result, LCException e) {
                                                            // The HUD was already hidden when the first reply
                                                            // arrived, so no progress indicator shows during
                                                            // this second request.
                                                            if (e == null && result != null && !result.equals("error")) {
                                                                // The raw reply string is forwarded unparsed; the
                                                                // "rId" extra is added only when a non-empty rid
                                                                // came back.
                                                                if (result.contains("title")) {
                                                                    Intent intent = new Intent(JdWebView.this, VipItemDetailActivity.class);
                                                                    intent.putExtra("data", result);
                                                                    if (finalChannelId.length() > 0) {
                                                                        intent.putExtra("rId", finalChannelId);
                                                                    }
                                                                    startActivity(intent);
                                                                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                                } else {
                                                                    Tools.getInstance().ShowToast(JdWebView.this, "没返现");
                                                                }
                                                            } else {
                                                                Tools.getInstance().ShowToast(JdWebView.this, "网络错误，请重试 或 联系客服");
                                                            }
                                                        }
                                                    }));
                                        }
                                    } else {
                                        Tools.getInstance().ShowToast(JdWebView.this, "网络错误，请重试 或 联系客服");
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(JdWebView.this, "网络错误，请重试 或 联系客服");
                                }
                            }
                        }));

                // Returns true before either reply arrives, so the page does not navigate while
                // the two calls run.
                return true;
            } else {
                return false;
            }

        }

        // Reached for URLs that do not start with "http" and for http URLs with neither "jd" nor
        // "vip"; returning true means the WebView never loads them.
        return true;
    }

    /**
     * Order matters: toolbar first, then the WebView is built, configured and given its clients,
     * and only then are the extras read and the URL loaded. This way isBuy is set before any page
     * is loaded.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        initToolbar();

        progressBar = findViewById(R.id.webview_progress);
        ViewGroup mWebViewContainer = findViewById(R.id.webGroup);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.getInstance().screenWidth, Tools.getInstance().screenHeight);
        // Built with the application context and sized to Tools' screenWidth × screenHeight, then
        // added to the webGroup container.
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
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On Lollipop and later the URL is taken from the request; both overloads
                    // route into handleJdUrl.
                    return handleJdUrl(request.getUrl().toString());
                } else {
                    return handleJdUrl(request.toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleJdUrl(url);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Above 70% progress the bar is hidden. At 70% or below it is shown and updated,
                // and currentUrl is re-synced with the WebView's URL, but only once it has already
                // been set.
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
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Returning true marks every console message as handled, so the default console
                // output is suppressed.
                return true;
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (JdWebView.this.getSupportActionBar() != null) {
                    JdWebView.this.getSupportActionBar().setTitle(title);
                }
                // Titles containing "http" are skipped, so the toolbar keeps its previous text
                // instead of showing them.
                if (titleView != null && !title.contains("http")) {
                    JdWebView.this.title = title;
                    titleView.setText(title);
                }
            }
        });
        // The WebView was added to the container after the progress bar, so the bar has to be
        // raised to stay visible above it.
        mWebViewContainer.bringChildToFront(progressBar);

        title = getIntent().getStringExtra("title");
        if (title == null) {
            title = "";
        }
        websiteUrl = getIntent().getStringExtra("websiteUrl");
        // Defaults to false, which leaves URL interception on.
        isBuy = getIntent().getBooleanExtra("isBuy", false);

        webView.loadUrl(websiteUrl);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Teardown order: blank the page, clear history, detach from the parent, then destroy.
            // Nulling the field stops the block from running twice.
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
        // The back key is consumed only when the WebView has history. Otherwise it goes to
        // super.onKeyDown for default handling, without the slide_right animation the toolbar
        // buttons use.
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
