/*
 * Shows a store web page in an X5 WebView and turns product pages into in-app detail screens.
 * initView builds the WebView, reads the title and websiteUrl extras, attaches a WebViewClient
 * that intercepts navigation and a WebChromeClient that drives the progress bar and title, then
 * loads websiteUrl. Three fields are shared across these callbacks: websiteUrl picks which site's
 * rules apply, while currentUrl and pageTitle track the page on screen. The search button extracts
 * an item id from currentUrl and either opens a detail or search screen directly or first asks the
 * jd_api cloud function for item data. Back handling walks WebView history before closing, and
 * onDestroy tears the WebView down.
 */
package com.daltatro.xiami.view.jiukuai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.search.SearchResultActivity;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Expects the launching intent to carry a websiteUrl extra; link interception and onDestroy call
 * contains on it without a null check.
 */
public class StoreWebView extends MyBaseActivity {

    /**
     * Built in initView from the application context and released in onDestroy, where it is also
     * set to null.
     */
    private WebView webView;
    /**
     * URL of the page being shown. It starts as websiteUrl, is updated for every http(s) link in
     * shouldOverrideUrlLoading and by onProgressChanged when the view reports a different URL, and
     * is read by the search button to find an item id.
     */
    private String currentUrl;
    /**
     * Entry URL from the intent; whether it contains taobao, tmall, tb.cn, yangkeduo or jd selects
     * which product-URL rules the link interception and the search button apply.
     */
    private String websiteUrl;
    /**
     * Holds the intent's title extra (or empty), later replaced by each received page title that
     * does not contain http; the search button refuses taobao-family lookups while it contains
     * http.
     */
    private String pageTitle;
    /**
     * Shown and updated only while load progress is at or below 70 percent, hidden above that.
     */
    private ProgressBar progressBar;
    private TextView titleView;
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;

    /**
     * Both views are looked up and hidden in initView and not shown again here.
     */
    private ViewGroup searchView, searchTip;
    private TextView searchButton;

    /**
     * Binds the toolbar and its three buttons. Its click handlers touch webView only when clicked,
     * so it can run before initView creates the WebView.
     */
    private void initToolbar() {
        ViewGroup toolbar = findViewById(R.id.toolbar);
        // Pushes the toolbar below the status bar by adding a top margin equal to its height.
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white)) .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));;
        titleView = findViewById(R.id.title);
        titleView.setText("加载中...");
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through page history first; only when there is none does it close the
                // activity with the slide-right exit animation.
                if(webView.canGoBack())
                    webView.goBack();
                else{
                    finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                }
            }
        });
        ImageButton refreshBtn = findViewById(R.id.refresh_btn);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads whatever page is current, not websiteUrl.
                webView.reload();
            }
        });
        ImageButton closeBtn = findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes immediately regardless of page history.
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_store_webview;
    }

    @Override
    protected void initView(@Nullable Bundle savedInstanceState) {
        // The base class setup runs first, before any views here are bound.
        super.initView(savedInstanceState);

        initToolbar();
        progressBar = (ProgressBar) findViewById(R.id.webview_progress);
        ViewGroup webGroup = findViewById(R.id.webGroup);

        // Sizes the WebView to the full screen dimensions reported by Tools rather than to its
        // parent.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.getInstance().screenWidth, Tools.getInstance().screenHeight);
        webView = new WebView(this.getApplicationContext());
        webView.setLayoutParams(layoutParams);
        webGroup.addView(webView);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(true);
        // getExternalFilesDir returns null when external storage is unavailable, so the app cache
        // is set up only when it exists; mkdir creates just the last directory of the path.
        if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
            String appCachePath = Tools.getInstance().getImageCachePath(this);
            File appCacheDir = new File(appCachePath);
            if (!appCacheDir.exists()) {
                appCacheDir.mkdir();
            }
            webView.getSettings().setAppCachePath(Tools.getInstance().getImageCachePath(this));
            webView.getSettings().setAppCacheEnabled(true);
        }
        webView.getSettings().setGeolocationEnabled(true);
        // Wide viewport plus overview mode lets pages lay out at their own width and start zoomed
        // out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript and DOM storage are needed by the store pages' scripts; scripts may also open
        // windows without a user gesture.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.requestFocusFromTouch();
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
            }

            @Override
            public void onPageStarted(WebView webView,String url,Bitmap bitmap){
                super.onPageStarted(webView, url, bitmap);
            }

            // Returning true means this code handled the URL and the WebView does not load it;
            // returning false lets the WebView load it normally.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView,String url) {

                boolean shouldOpenItemDetail = false;
                String item_id = null;
                // The http prefix also covers https; only these URLs update currentUrl.
                if(url.startsWith("http")){
                    currentUrl = url;
                    //淘宝、天猫
                    if(websiteUrl.contains("taobao") || websiteUrl.contains("tmall") || websiteUrl.contains("tb.cn")){

                        // Product-page patterns for the taobao family: m.tmall.com/item,
                        // m.tmall.hk/item, m.taobao.com with detail, or ju.taobao.com with
                        // item_id. The search button repeats the same set, so a change here must
                        // be made there too.
                        if(currentUrl.contains("m.tmall.com/item")
                                //m.tmall.hk/item/570163851060.htm
                                || currentUrl.contains("m.tmall.hk/item")
                                || ( currentUrl.contains("m.taobao.com") && currentUrl.contains("detail") )
                                || ( currentUrl.contains("ju.taobao.com") && currentUrl.contains("item_id") )
                                ){
                            shouldOpenItemDetail = true;

                        }else{
                            // onUrlChanged is the shared hook for non-product navigation; its body
                            // is empty.
                            onUrlChanged();
                        }
                    }else{
                        onUrlChanged();
                    }
                }else{
                    // For this scheme, substring(8) drops the seven-letter prefix plus one
                    // separator, so toxieyi:abc passes abc to handleAdClick, and the link is
                    // consumed. Other non-http schemes fall through and are loaded unless they
                    // match the login check.
                    if(url.startsWith("toxieyi")){
                        String params = url.substring(8);
                        Tools.getInstance().handleAdClick(StoreWebView.this, params);

                        return true;
                    }
                }
                if(shouldOpenItemDetail){

                    // The id comes from item_id, falling back to id when item_id is missing or
                    // shorter than 5 characters; for a URL ending ?id=570163851060, item_id is
                    // null and id gives a 12-character value that passes the length check below.
                    Uri uri = Uri.parse(currentUrl);
                    item_id = uri.getQueryParameter("item_id");
                    if(item_id == null || item_id.length() < 5) {
                        item_id = uri.getQueryParameter("id");
                    }
                    //打开商品详情
                    if (item_id != null && item_id.length() > 5) {
                        // Opens the in-app detail screen and consumes the link, so the WebView
                        // stays on the previous page.
                        Intent intent = new Intent(StoreWebView.this, ItemDetailActivity.class);
                        intent.putExtra("item_id", item_id);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        return true;
                    }
                }

                // Login pages matching either substring are swallowed: the method returns true
                // without loading anything, so the current page stays.
                if (url.contains("yangkeduo.com/login") || url.contains("login.m.jd")) {
                    //拦截登录
                    return true;
                }

                // Every other URL, including product pages whose id was too short, loads in the
                // WebView.
                return false;
            }

        };
        webChromeClient = new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Above 70 the bar hides; at or below 70 it shows and advances, and only in that
                // range is the view's URL compared with currentUrl.
                if(newProgress > 70){
                    progressBar.setVisibility(View.INVISIBLE);
                }else{
                    if (progressBar.getVisibility() == View.INVISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(newProgress);
                    // Picks up URL changes that shouldOverrideUrlLoading did not record, and is
                    // skipped while currentUrl is null.
                    if(currentUrl != null){
                        if(!currentUrl.equals(view.getUrl())){
                            currentUrl = view.getUrl();
                            onUrlChanged();
                        }
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, final String title) {
                // Sets the action bar title too, when the activity has one.
                if (getSupportActionBar() != null)
                    getSupportActionBar().setTitle(title);

                if(titleView != null && title != null){
                    // Titles containing http are ignored, so pageTitle and the toolbar keep the
                    // last readable title.
                    if(!title.contains("http")){
                        pageTitle = title;
                        titleView.setText(title);
                    }
                }
            }
        };
        // Keeps the progress bar drawn above the WebView that was added to the same group.
        webGroup.bringChildToFront(progressBar);
        searchButton = findViewById(R.id.search_btn);
        // Chooses a lookup by websiteUrl, then checks currentUrl for a product page; every path
        // that finds no usable id shows the toast saying coupons can only be checked on a product
        // detail page.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(websiteUrl != null) {

                    // Taobao family: requires a known currentUrl matching the same product
                    // patterns used in link interception.
                    if(( websiteUrl.contains("taobao") || websiteUrl.contains("tmall") || websiteUrl.contains("tb.cn") ) && currentUrl != null){
                        if(currentUrl.contains("m.tmall.com/item")
                                || currentUrl.contains("m.tmall.hk/item")
                                || ( currentUrl.contains("m.taobao.com") && currentUrl.contains("detail") )
                                || currentUrl.contains("ju.taobao.com") && currentUrl.contains("item_id")){

                            // onReceivedTitle never stores a title with http, so this check can
                            // only fail on the title from the intent.
                            if(pageTitle.contains("http")){
                                Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                                return;
                            }
                            // Same id extraction as in shouldOverrideUrlLoading: item_id first,
                            // then id, accepted only when longer than 5 characters.
                            Uri uri = Uri.parse(currentUrl);
                            String item_id = uri.getQueryParameter("item_id");
                            if(item_id == null || item_id.length() < 5) {
                                item_id = uri.getQueryParameter("id");
                            }

                            if(item_id != null && item_id.length() > 5){
                                //打开商品详情
                                Intent intent = new Intent(StoreWebView.this,ItemDetailActivity.class);
                                intent.putExtra("item_id",item_id);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }else{
                                Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                            }

                        }else{
                            Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                        }

                    }else if(websiteUrl.contains("yangkeduo") && currentUrl != null){

                        // Product pages are recognised by goods.html; the goods_id parameter has
                        // any fragment after # cut off, so 123456789#top becomes 123456789.
                        if(currentUrl.contains("goods.html")){

                            String goods_id_str = "goods_id";
                            String goods_id = Tools.getInstance().getUrlParam(currentUrl, goods_id_str);
                            if(goods_id.contains("#")){
                                goods_id = goods_id.substring(0, goods_id.indexOf("#"));
                            }
                            if(goods_id.length() > 5){

                                //打开商品详情
                                Intent intent = new Intent(StoreWebView.this,SearchResultActivity.class);
                                // The goods id is passed as the search keyword with type 1 rather
                                // than to a detail screen.
                                intent.putExtra("keyword",goods_id);
                                intent.putExtra("type",1);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }else{
                                Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                            }

                        }else{
                            Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                        }

                    }else if(websiteUrl.contains("jd") && currentUrl != null) {

                        //m.jd.com/ware/view.action?wareId=25093293536
                        //item.m.jd.com/product/22307466307.html
                        if(currentUrl.contains("m.jd.com/product/")){

                            // Starts empty so a URL that fails to parse falls to the length check
                            // and shows the toast.
                            String goods_id = "";

                            String productStr = "product/";
                            // Takes the text between product/ and the next .htm; for
                            // item.m.jd.com/product/22307466307.html this yields 22307466307.
                            int recordIndex = currentUrl.indexOf(productStr);
                            if(recordIndex != -1){
                                int start = recordIndex + productStr.length();
                                int end = currentUrl.indexOf(".htm",start);
                                if(end != -1){
                                    goods_id = currentUrl.substring(start, end);
                                }
                            }

                            if(goods_id.length() > 5){

                                // The loading indicator is shown before the asynchronous call;
                                // every callback path hides it first.
                                Tools.getInstance().ShowHud(StoreWebView.this);
                                Map<String, Object> params = new HashMap<>();
                                params.put("api_type", "ITEM_DETAIL_2");
                                params.put("goods_id", goods_id);

                                // Asks the jd_api cloud function for ITEM_DETAIL_2 data for this
                                // goods id; the result string arrives in done.
                                LCCloud.<String>callFunctionInBackground("jd_api", params)
                                        .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String s, LCException e) {
                                                Tools.getInstance().HideHud();
                                                // Success needs no exception and a non-null result;
                                                // any occurrence of title in the raw text counts as
                                                // found, and the itemData object is passed on as a
                                                // JSON string, otherwise the response's msg field is
                                                // shown.
                                                if (e == null && s != null) {
                                                    JSONObject data = JSON.parseObject(s);
                                                    if(s.contains("title")){

                                                        //打开商品详情
                                                        Intent intent = new Intent(StoreWebView.this,JdItemDetailActivity.class);
                                                        intent.putExtra("data", data.getJSONObject("itemData").toJSONString());
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                                                    }else{
                                                        Tools.getInstance().ShowToast(StoreWebView.this, data.getString("msg"));
                                                    }
                                                } else {
                                                    // Shown when the call failed or returned null,
                                                    // asking the user to retry or contact support.
                                                    Tools.getInstance().ShowToast(StoreWebView.this, "网络错误，请重试 或 联系客服");
                                                }
                                            }
                                        }));
                            }else{
                                Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                            }

                        }else if(currentUrl.contains("m.jd.com/ware") && currentUrl.contains("wareId")){

                            // Same cloud lookup as the product branch, but the id is the wareId
                            // parameter value.
                            String goods_id = "";

                            String productStr = "wareId=";
                            int recordIndex = currentUrl.indexOf(productStr);
                            if(recordIndex != -1){
                                int start = recordIndex + productStr.length();
                                // The id ends at the next & or at the end of the URL; for
                                // m.jd.com/ware/view.action?wareId=25093293536 it is 25093293536.
                                int end = currentUrl.indexOf("&",start);
                                if(end == -1){
                                    end = currentUrl.length();
                                }
                                goods_id = currentUrl.substring(start, end);
                            }

                            if(goods_id.length() > 5){

                                Tools.getInstance().ShowHud(StoreWebView.this);
                                Map<String, Object> params = new HashMap<>();
                                params.put("api_type", "ITEM_DETAIL_2");
                                params.put("goods_id", goods_id);

                                LCCloud.<String>callFunctionInBackground("jd_api", params)
                                        .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String s, LCException e) {
                                                Tools.getInstance().HideHud();
                                                if (e == null && s != null) {
                                                    JSONObject data = JSON.parseObject(s);
                                                    if(s.contains("title")){

                                                        //打开商品详情
                                                        Intent intent = new Intent(StoreWebView.this,JdItemDetailActivity.class);
                                                        intent.putExtra("data", data.getJSONObject("itemData").toJSONString());
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                                                    }else{
                                                        Tools.getInstance().ShowToast(StoreWebView.this, data.getString("msg"));
                                                    }
                                                } else {
                                                    Tools.getInstance().ShowToast(StoreWebView.this, "网络错误，请重试 或 联系客服");
                                                }
                                            }
                                        }));
                            }else{
                                Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                            }

                        }else if(currentUrl.contains("jd.com/pingou/item")){
                            // Group-buy pages carry the id in sku=, read up to the next & or the
                            // end, so ?sku=100012345678&x=1 gives 100012345678.
                            String goods_id = "";
                            String productStr = "sku=";
                            int recordIndex = currentUrl.indexOf(productStr);
                            if(recordIndex != -1){
                                int start = recordIndex + productStr.length();
                                int end = currentUrl.indexOf("&",start);
                                if(end == -1){
                                    end = currentUrl.length();
                                }
                                goods_id = currentUrl.substring(start, end);
                            }
                            if(goods_id.length() > 5){
                                // Same cloud lookup and result handling as the other two branches.
                                Tools.getInstance().ShowHud(StoreWebView.this);
                                Map<String, Object> params = new HashMap<>();
                                params.put("api_type", "ITEM_DETAIL_2");
                                params.put("goods_id", goods_id);
                                LCCloud.<String>callFunctionInBackground("jd_api", params)
                                        .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String s, LCException e) {
                                                Tools.getInstance().HideHud();
                                                if (e == null && s != null) {
                                                    JSONObject data = JSON.parseObject(s);
                                                    if(s.contains("title")){
                                                        //打开商品详情
                                                        Intent intent = new Intent(StoreWebView.this,JdItemDetailActivity.class);
                                                        intent.putExtra("data", data.getJSONObject("itemData").toJSONString());
                                                        startActivity(intent);
                                                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                                                    }else{
                                                        Tools.getInstance().ShowToast(StoreWebView.this, data.getString("msg"));
                                                    }
                                                } else {
                                                    Tools.getInstance().ShowToast(StoreWebView.this, "网络错误，请重试 或 联系客服");
                                                }
                                            }
                                        }));
                            }else{
                                Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                            }
                        }else{
                            // Reached when currentUrl matches none of the three product-page
                            // patterns.
                            Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                        }

                    }else{
                        // Reached when websiteUrl matches no known site or currentUrl is null.
                        Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                    }
                }else{
                    Tools.getInstance().ShowToast(StoreWebView.this, "商品详情页才可查券");
                }
            }
        });

        // Defaulting to empty keeps the search button's contains check on pageTitle from seeing
        // null.
        pageTitle = getIntent().getStringExtra("title");
        if(pageTitle == null){
            pageTitle = "";
        }
        websiteUrl = getIntent().getStringExtra("websiteUrl");
        // Starting currentUrl at the entry URL lets the search button work before any navigation
        // happens.
        currentUrl = websiteUrl;

        searchView = findViewById(R.id.search_view);
        searchView.setVisibility(View.GONE);

        searchTip = findViewById(R.id.search_tip);
        searchTip.setVisibility(View.GONE);

        // Both clients are attached before loadUrl so the first page's progress and title reach
        // them.
        webView.setWebChromeClient(webChromeClient);
        webView.setWebViewClient(webViewClient);

        webView.loadUrl(websiteUrl);

    }

    // called when the loaded url changes; currently does nothing
    private void onUrlChanged(){
    }

    @Override
    protected void onDestroy() {
        if(webView != null){
            // Loads blank content and clears history, then removes the view from its parent before
            // destroying it and dropping the reference.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        if(websiteUrl.contains("taobao") || websiteUrl.contains("tmall") || websiteUrl.contains("tb.cn")){

        }
        // The base class teardown runs last, after the WebView is released.
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is intercepted only when the WebView has history to go back to; otherwise
        // default handling closes the activity without the custom animation.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if(webView.canGoBack())
                webView.goBack();
            else{
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
