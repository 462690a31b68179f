/*
 * Hosts a web page from the intent's "url" extra in an X5 WebView with a custom toolbar, optional
 * scrolling tip bar and loading GIF, and turns some in-page navigation into native screens.
 * Navigation callbacks feed each URL into handleUrl, which either opens ItemDetailActivity
 * (directly, from a JSON id, or after a LeanCloud "get_item_info" lookup), opens another
 * DtkWebView for certain listing URLs, shows a toast, or lets the WebView load it. handleUrl
 * shares the targetParam and itemId fields with its own final dispatch step and reads title and
 * currentUrl, which initView sets from the intent. An error overlay is added into and removed from
 * the WebView, with the errorShown flag keeping it from being added twice.
 */
package com.daltatro.xiami.view.jiukuai;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MarqueeTextView;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Title text passed in by the starting intent; initView turns null into "" so the equals checks
 * here and in handleUrl never meet null.
 */
public class DtkWebView extends MyBaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    private ImageView loadingImage;
    private TextView titleView;
    private View errorView;
    private String title;
    /**
     * Text for the scrolling tip bar; the bar is shown, and the WebView pushed down 22dp, only
     * when it is longer than one character.
     */
    public String tip="";
    private String extraText="";
    /**
     * URL this instance was opened with, compared against navigations so a page does not reopen
     * itself and used to reload after the flash-sale redirect.
     */
    private String currentUrl="";
    /**
     * When true, the WebView is sized one screen wide and the screen height plus 48dp tall instead
     * of matching its parent.
     */
    private boolean hasBottomBar=false;
    /**
     * Per-call results of handleUrl: targetParam holds an item id or a JSON object string, itemId
     * a plain item id; both are reset at the start of every call.
     */
    private String targetParam;
    private String itemId;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_dtk_web;
    }


    /**
     * Wires the custom toolbar; the back button steps back through web history first and only
     * closes the screen when there is none.
     */
    private void initToolbar(){
        //状态栏颜色
        ViewGroup viewGroup = (ViewGroup)findViewById(R.id.toolbar);
        // Pushes the toolbar below the status bar so it is not drawn under it.
        BarUtils.addMarginTopEqualStatusBarHeight(viewGroup);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        titleView = (TextView)findViewById(R.id.app_name);
        titleView.setText("加载中...");
        ImageButton btnBack = (ImageButton)findViewById(R.id.back_btn);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(webView.canGoBack()){
                    webView.goBack();
                }else{
                    finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                }
            }
        });
        ImageButton btnRe = (ImageButton)findViewById(R.id.refresh_btn);
        btnRe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.reload();
            }
        });

        ImageButton btnClose = (ImageButton)findViewById(R.id.close_btn);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        initToolbar();

        tip = getIntent().getStringExtra("showTip");
        hasBottomBar=getIntent().getBooleanExtra("hasBot",false);
        title = getIntent().getStringExtra("title");
        if(title==null){
            title="";
        }


        progressBar = (ProgressBar)findViewById(R.id.webview_progress);

        ViewGroup root_view = (ViewGroup)findViewById(R.id.main_view);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        // Margins below are applied in order, so later matches win: with a tip and title "限时抢购"
        // the top margin ends at -24dp, not 22dp.
        if(hasBottomBar) {
            layoutParams = new RelativeLayout.LayoutParams(Tools.getInstance().screenWidth, Tools.getInstance().screenHeight + QiandaoUtil.dip2px(this,48.f));
        }
        if(tip!=null&&tip.length()>1) {
            layoutParams.topMargin = QiandaoUtil.dip2px(this, 22.f);
        }
        if(title.equals("限时抢购")){
            layoutParams.topMargin =  QiandaoUtil.dip2px(this, -24.f);
        }
        if(title.equals("猫超好货") || title.equals("9.9包邮")){
            layoutParams.topMargin =  QiandaoUtil.dip2px(this, 40.f);
        }

        // Built from the application context rather than the activity, then added to the layout in
        // code instead of being declared in XML.
        webView = new WebView(getApplicationContext());


        webView.setLayoutParams(layoutParams);

        // Adds the status bar height on top of whatever topMargin was chosen above.
        BarUtils.addMarginTopEqualStatusBarHeight(webView);
        root_view.addView(webView);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setSaveFormData(true);
        // The cache folder is only created and set when external picture storage is available.
        if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
            String imageCachePath = Tools.getInstance().getImageCachePath(this);
            File file = new File(imageCachePath);
            if(!file.exists()){
                file.mkdir();
            }
            webView.getSettings().setAppCachePath(Tools.getInstance().getImageCachePath(this));
            webView.getSettings().setAppCacheEnabled(true);
        }
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);//设置定位的数据库路径
        webView.getSettings().setUseWideViewPort(true);//设置此属性，可任意比例缩放
        webView.getSettings().setSupportZoom(true);//设置可以支持缩放
        webView.getSettings().setLoadWithOverviewMode(true);//自适应屏幕
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);//设置适应屏幕样式
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setVerticalScrollBarEnabled(false);
        webView.requestFocusFromTouch();
        if(Build.VERSION.SDK_INT >= 21){
            // From API 21, lets an HTTPS page load HTTP resources in compatibility mode.
            webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if(url.contains("r=/detail/tb")){
                    handleUrl(url);

                    webView.goBack();

                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);

                // Only for pages opened from the partner URL: when any resource from the deals
                // host starts loading, a new DtkWebView opens on the flash-sale page and this view
                // reloads its own URL. The check runs for every matching resource request.
                if(currentUrl.contains("partner.example")){
                    if(url.contains("deals.example/")){
                        Intent intent = new Intent(DtkWebView.this, DtkWebView.class);
                        intent.putExtra("url","https://deals.example/index.php?r=/flashsale");
                        intent.putExtra("title","整点限时抢");
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        view.loadUrl(currentUrl);
                    }
                }



            }

            /**
             *加载完毕
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only failures of the page itself show the error overlay; failed sub-resources
                // such as images are ignored.
                if(request.isForMainFrame()) {
                    showErrorView();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if(request.isForMainFrame()) {
                    // 这里主要处理onReceivedHttpError的404情况
                    int statusCode = errorResponse.getStatusCode();
                    // Only 404 and 500 on the main frame show the overlay; other HTTP codes leave
                    // the page as delivered.
                    if (404 == statusCode || 500 == statusCode) {
                        showErrorView();// 展示错误页面
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error is cancelled, so a page with a bad certificate does not
                // load rather than asking the user.
                handler.cancel();
            }

            /**
             * 是否响应url操作 ，想干哪些事拦截后干
             * @param view WebView
             * @param request WebResourceRequest
             * @return boolean
             */
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning true stops the WebView from loading the URL because handleUrl has
                // dealt with it; false lets it load normally.
                if(Build.VERSION.SDK_INT >= 21){
                    return handleUrl(request.getUrl().toString());
                }else{
                    return handleUrl(request.toString());
                }

            }


            /**
             *在webview跳转的在控制下，做些拦截url在响应操作，针对低版本安卓系统。
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // Shows the script's alert text as a toast, then lets the default handling run.
                Tools.getInstance().ShowToast(DtkWebView.this,message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the loading GIF once progress passes 70 and shows it again when a later
                // load reports 70 or less. loadingImage is assigned further down but before
                // loadUrl, so progress events only arrive after it is set.
                if (newProgress > 70) {
                    loadingImage.setVisibility(View.INVISIBLE);
                } else if (loadingImage.getVisibility() == View.INVISIBLE) {
                    loadingImage.setVisibility(View.VISIBLE);
                }
            }

            /**
             *获取网页标题
             */
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The parameter title shadows the field, so the intent's title is reached through
                // DtkWebView.this.title.
                ActionBar actionBar = getSupportActionBar();
                if(actionBar!=null) {
                    actionBar.setTitle(title);

                }
                if (titleView != null) {
                    // An intent title of three or more characters always wins; otherwise the page
                    // title is used up to its first underscore, e.g. "Shop_Home" shows "Shop", and
                    // titles containing "http" are skipped.
                    if (DtkWebView.this.title != null && DtkWebView.this.title.length()>2) {
                        titleView.setText(DtkWebView.this.title);
                    } else if (titleView != null && !title.contains("http")) {
                        String[] titleParts = title.split("_");
                        titleView.setText(titleParts[0]);
                    }
                }
            }

        });


        // The tip bar is brought forward only when shown, before the other views, so those views
        // end up above it.
        if(tip!=null&&tip.length()>1) {
            ViewGroup tip_view = (ViewGroup)findViewById(R.id.tip_vp);
            tip_view.setVisibility(View.VISIBLE);
            MarqueeTextView tip_bar =  (MarqueeTextView)findViewById(R.id.tip_bar);
            tip_bar.setText(tip);
            root_view.bringChildToFront(tip_view);
        }
        // Each bringChildToFront moves a view to the top, so the final order from back to front is
        // the WebView, webGroup, toolbar, progress bar, then loading image.
        ViewGroup web_view = (ViewGroup)findViewById(R.id.webGroup);
        root_view.bringChildToFront(web_view);
        root_view.bringChildToFront((ViewGroup)findViewById(R.id.toolbar));
        root_view.bringChildToFront(progressBar);
        progressBar.setVisibility(View.GONE);


        loadingImage = (ImageView) findViewById(R.id.loading_img);
        // The loading GIF is 30% of screen width and half as tall, e.g. 1080px wide gives 324 by
        // 162.
        int imageWidth = (int)(Tools.getInstance().screenWidth * 0.3);
        int imageHeight = (int)(imageWidth * 0.5);
        GlideApp.with(this)
                .asGif()
                .load(R.drawable.web_load)
                .override(imageWidth, imageHeight)
                .into(loadingImage);
        root_view.bringChildToFront(loadingImage);
        // Loading starts last, after every client and view used by the callbacks has been
        // assigned.
        currentUrl = getIntent().getStringExtra("url");
        webView.loadUrl(currentUrl);
    }

    ///标注是否已经显示了错误页面
    boolean errorShown = false;

    /**
     * @dw 隐藏错误页面
     */
    protected void hideErrorView() {
        // Detaches the overlay from the WebView only if showErrorView attached it.
        View errorView = this.errorView;// showErrorView时已经初始化了errorView

        if(errorShown) {
            errorShown = false;

            webView.removeView(errorView);
        }
    }

    /**
     * @dw 初始化错误页面
     */
    protected void initErrorView() {
        // Inflates the overlay once and reuses it for every later error.
        if (errorView == null) {
            errorView = View.inflate(this, R.layout.web_error, null);

            RelativeLayout errorBtnRetry = (RelativeLayout) errorView.findViewById(R.id.online_error_btn_retry);
            errorBtnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry reloads first and then removes the overlay; if the reload fails again,
                    // the error callbacks add it back.
                    webView.reload();// 重新加载
                    hideErrorView();// 隐藏错误页面
                }
            });
            // A click listener, even a null one, makes the view clickable, so taps on the overlay
            // are consumed instead of reaching the page underneath.
            errorView.setOnClickListener(null);// 避免 view 击穿, 点击透传到 webView
        }
    }

    /**
     * @dw 展示错误页面
     */
    protected void showErrorView() {
        // 初始化错误页面
        initErrorView();

        if(!errorShown) {
            errorShown = true;

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // Inserted at index 0 of the WebView, filling it, so the overlay covers the page.
            webView.addView(errorView, 0, params);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Blanks the page and history, then detaches the view from its parent before destroy()
            // frees it; the field is nulled so later code sees no WebView.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            // 清除历史记录
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }


    /**
     * 检测  返回键的 重写
     * @param keyCode 按键  keyCode
     * @param event 按键事件
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes back in web history while there is history; otherwise the default
        // handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // 假如当前页面可返回时，就返回前一页面
            if (webView.canGoBack()) {
                webView.goBack();
            }else{
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    /**
     * Decides whether a URL is handled natively; true means it was consumed (a screen opened, a
     * toast shown, or a lookup started) and the WebView must not load it.
     */
    private boolean handleUrl(String url){
        boolean handle = false;

        // Cleared on every call so a value left from a previous URL can never open a detail
        // screen.
        targetParam = "";
        itemId="";
        if(url.startsWith("http")){
            // Detail-page URLs carry the item in the "id" query parameter; ids shorter than four
            // characters are left for the WebView to load.
            if(url.contains("r=p/d") ||url.contains("r=/detail/tb")){

                Uri uri = Uri.parse(url);
                targetParam  = uri.getQueryParameter("id");
                if(targetParam!=null &&targetParam.length()>=4) {
                    handle=true;
                    String source = uri.getQueryParameter("source");
                    // Flash-sale items are checked against the clock. The number from source is an
                    // hour: if it is later than the current hour, both ids are cleared and a toast
                    // says it has not started, e.g. 14 at 10:00 is blocked. Hour 0 is also blocked
                    // from 13:00 on, e.g. 0 at 15:00, but 0 at 09:00 passes. The URL stays
                    // consumed either way.
                    if (title.equals("限时抢购")&&source != null && source.contains("d")) {
                        String time2 = Tools.getInstance().getNumbers(source);
                        if(time2!=null&&time2.length()>0) {
                            int timeInt = Integer.valueOf(time2);
                            Date now = new Date();
                            Calendar calendar = new GregorianCalendar();
                            calendar.setTime(now);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            if (timeInt > hour) {
                                itemId="";
                                targetParam="";
                                Tools.getInstance().ShowToast(this, "时间还没到！");
                            }else{
                                if(hour>=13 && timeInt==0){
                                    itemId="";
                                    targetParam="";
                                    Tools.getInstance().ShowToast(this, "时间还没到！");
                                }
                            }
                        }

                    }
                }
            }
            else if(url.contains("s.click.taobao")||url.contains("uland.taobao") ||url.contains("tmall.com/item.htm") || (url.contains("h5.m.taobao.com")&&url.contains("detail.htm")) ){

                // Shopping links are resolved by the "get_item_info" cloud function from the
                // URL-encoded full URL. The detail screen opens later in the callback, so itemId
                // and targetParam stay empty here and the final dispatch only returns true.
                itemId = "";
                Tools.getInstance().ShowHud(DtkWebView.this);
                Map<String ,Object> params = new HashMap<>();
                try {
                    params.put("itemid",URLEncoder.encode(url,"utf-8"));
                    LCCloud.
                            <String>callFunctionInBackground("get_item_info",params).
                            subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String s, LCException e) {
                                    if(e==null){
                                        if(s!=null&&!s.equals("error")){
                                            try {
                                                JSONObject json = JSON.parseObject(s);
                                                // A code of 0 opens the detail screen with
                                                // data.auctionId; any other code, an "error" reply,
                                                // a null reply or unparseable JSON shows "活动结束了".
                                                if(json!=null&&json.getIntValue("code")==0){
                                                    JSONObject data = json.getJSONObject("data");
                                                    Intent intent = new Intent(DtkWebView.this, ItemDetailActivity.class);
                                                    intent.putExtra("item_id",data.getString("auctionId"));
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                    // When the hosting page was the every/miu listing,
                                                    // this screen also closes after opening the detail
                                                    // screen.
                                                    if (currentUrl.contains("index.php?r=every/miu")) {
                                                        finish();
                                                        overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                                                    }
                                                }else
                                                    Tools.getInstance().ShowToast(DtkWebView.this,"活动结束了");
                                            } catch (JSONException j) {
                                                j.printStackTrace();
                                                Tools.getInstance().ShowToast(DtkWebView.this,"活动结束了");
                                            }
                                        }else
                                            Tools.getInstance().ShowToast(DtkWebView.this,"活动结束了");


                                    }else{
                                        // Cloud call failures go to the shared error display
                                        // rather than the "活动结束了" toast.
                                        Tools.getInstance().ShowError(DtkWebView.this,e);
                                    }
                                }
                            }));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Tools.getInstance().ShowToast(this,"网络错误，请重试 或 联系客服");
                }
                handle=true;
            }
        }else if(url.startsWith("toxieyi")){
            // Custom-scheme links: an itemid parameter becomes targetParam for the final dispatch,
            // and a msg parameter is URL-decoded and shown as a toast. If decoding fails, the raw
            // text is shown.
            if(url.contains("itemid")){
                //跳转商品详情
                targetParam = Tools.getInstance().getParam(url,"itemid");
                handle = true;
            }else if(url.contains("msg")){
                itemId="";
                String msg = Tools.getInstance().getParam(url,"msg");
                try {
                    msg = URLDecoder.decode(msg,"UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                }
                Tools.getInstance().ShowToast(this,msg);
                handle = true;
            }
        }

        // Final dispatch for handled URLs. A plain itemId of two or more characters wins;
        // otherwise a non-empty targetParam opens the detail screen, parsed as JSON when it
        // contains "{".
        if(handle){
            if(itemId.length()>1){
                Intent intent = new Intent(this, ItemDetailActivity.class);
                intent.putExtra("item_id",itemId);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }else if(targetParam.length()>0){
                if(targetParam.contains("{")){
                    JSONObject json;
                    try {
                        // Unparseable JSON still returns true, so the URL is consumed without
                        // opening anything.
                        json = JSONObject.parseObject(targetParam);
                    } catch (JSONException j) {
                        j.printStackTrace();
                        return true;
                    }
                    String itemId  = json.getString("item_id");
                    String quanId = json.getString("quan_id");
                    int quanPrice = json.getIntValue("quan_price");
                    double discountPrice = json.getDoubleValue("discount_price");
                    double price = json.getDoubleValue("price");
                    Intent intent = new Intent(DtkWebView.this, ItemDetailActivity.class);
                    intent.putExtra("item_id",itemId);
                    // Coupon extras are passed only when quan_id is longer than ten characters;
                    // otherwise only item_id is sent, e.g. an empty or short quan_id leaves the
                    // coupon fields unset.
                    if(quanId!=null &&quanId.length()>10) {
                        intent.putExtra("quan_id", quanId);
                        intent.putExtra("quan_price", quanPrice);
                        intent.putExtra("discount_price", discountPrice);
                        intent.putExtra("price", price);
                    }
                    DtkWebView.this.startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }else{
                    Intent intent = new Intent(DtkWebView.this, ItemDetailActivity.class);
                    intent.putExtra("item_id",targetParam);
                    DtkWebView.this.startActivity(intent);
                    DtkWebView.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
            return true;

        }

        // Listing URLs not consumed above each open in a new DtkWebView. The brand page is
        // excluded when it is this instance's own URL, so it can load here instead of reopening
        // itself endlessly.
        if (url.contains("https://deals.example/index.php?r=a/t&i=")||
                url.contains("https://deals.example/index.php?r=npoint9") ||
                url.contains("https://deals.example/index.php?r=every/miu") ||
                url.contains("https://deals.example/index.php?r=/brandsales") ||
                (url.startsWith("https://app.brandhub.example/brand/brand_detail.html") && !url.equals(currentUrl))) {
            Intent intent = new Intent(this, DtkWebView.class);
            intent.putExtra("url", url);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            return true;
        }
        // Anything not matched is loaded normally by the WebView.
        return false;
    }
}
