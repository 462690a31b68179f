/*
 * Shows a web page in a fragment and catches page navigations, sending product links to
 * ItemDetailActivity instead of loading them. The layout is inflated once in onCreateView.
 * initView builds the WebView only after the fragment is both inflated and visible, whichever
 * happens last, and isInit keeps it to a single run. Navigation callbacks pass each URL to
 * checkUrl. It reads an id from the query, resolves shop links through the get_item_info cloud
 * function, or shows a message carried in the URL. Main-frame load failures lay an error view over
 * the WebView until the retry button is pressed.
 */
package com.daltatro.xiami.view.jiukuai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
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
import com.daltatro.xiami.widget.MyBaseFragment;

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
 * The WebView is created in code rather than from the layout, so every member that touches
 * mWebView assumes initView has already run.
 */
public class DtkFragment2 extends MyBaseFragment {

    private View mView;
    /**
     * Set by whichever of onCreateView or fragmentVisible runs initView first, so the WebView is
     * never built twice.
     */
    private boolean isInit = false;
    /**
     * Records that the fragment was shown before its view existed, so onCreateView can build the
     * page straight away.
     */
    private boolean isVisible = false;
    /**
     * Read only when initView calls loadUrl, so a change after the first build has no effect until
     * the page is reloaded by other means.
     */
    public String nowUrl = "https://app.shop.example/miaosha.html";
    private WebView mWebView;

    /**
     * Besides filling the toolbar text, the value "秒杀" turns on the hour gate in checkUrl and the
     * negative top margin in initView.
     */
    public String title = "秒杀";

    private View mErrorView;
    /**
     * True while mErrorView is attached to mWebView; it stops the overlay from being added twice.
     */
    boolean mIsErrorPage = false;

    /**
     * Both are cleared at the start of every checkUrl call, so an id from an earlier URL can never
     * open a detail page again.
     */
    private String goodsId, itemid;

    public DtkFragment2() {

    }

    private boolean checkUrl(String url) {
        goodsId = "";
        itemid = "";
        boolean handled = false;

        if (url.startsWith("http")) {
            if (url.contains("r=p/d") || url.contains("r=/detail/tb")) {
                Uri uri = Uri.parse(url);
                goodsId = uri.getQueryParameter("id");
                // A missing id or one shorter than 4 characters returns false, so the WebView
                // loads the link normally.
                if (goodsId == null || goodsId.length() < 4) return false;
                handled = true;

                // For the 秒杀 page, the source parameter names an hour slot. If the number from
                // getNumbers is 10 and the current hour is 9, then 10 > 9, so goodsId is cleared
                // and the toast is shown.
                if (title != null && title.equals("秒杀")) {
                    String s = uri.getQueryParameter("source");
                    if (s != null && s.contains("d")) {
                        s = Tools.getInstance().getNumbers(s);
                        if (s != null && s.length() > 0) {
                            int i = Integer.valueOf(s);
                            Date date = new Date();
                            Calendar c = new GregorianCalendar();
                            c.setTime(date);
                            int nowT = c.get(Calendar.HOUR_OF_DAY);
                            if (i > nowT) {
                                goodsId = "";
                                Tools.getInstance().ShowToast(getContext(), "时间还没到！");
                            } else {
                                // Slot 0 is treated as not yet open from 13:00 onward. At 14:00
                                // with slot 0 the id is cleared, while at 08:00 the item opens.
                                if (nowT >= 13 && i == 0) {
                                    goodsId = "";
                                    Tools.getInstance().ShowToast(getContext(), "时间还没到！");
                                }
                            }
                        }
                    }
                }

            } else if (url.contains("s.click.taobao") || url.contains("uland.taobao") || url.contains("tmall.com/item.htm") || (url.contains("h5.m.taobao.com") && url.contains("detail.htm"))) {
                // Shop links are resolved on the server: the whole URL is encoded and sent as
                // "itemid". handled is set before the reply arrives, so the WebView stays on its
                // page. The synchronous tail below finds both ids empty and opens nothing, and the
                // detail screen opens later from the callback.
                itemid = "";
                handled = true;
                Tools.getInstance().ShowHud(getActivity());
                Map<String, Object> parameters = new HashMap<String, Object>();
                try {
                    parameters.put("itemid", URLEncoder.encode(url, "utf-8"));
                    LCCloud.<String>callFunctionInBackground("get_item_info", parameters).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String result, LCException e) {
                            Tools.getInstance().HideHud();
                            // The reply can arrive after the fragment is detached, when
                            // getActivity() would return null, so the callback stops here.
                            if (!isAdded()) return;
                            if (e == null) {
                                if (result != null && !result.equals("error")) {
                                    try {
                                        JSONObject jsonobject = JSON.parseObject(result);
                                        // Only code 0 opens the detail screen, using
                                        // data.auctionId. A non-zero code, an "error" result or an
                                        // unparsable body all show the same 活动结束了 toast.
                                        if (jsonobject != null && jsonobject.getIntValue("code") == 0) {
                                            JSONObject data = jsonobject.getJSONObject("data");
                                            Intent intent = new Intent(DtkFragment2.this.getContext(), ItemDetailActivity.class);
                                            intent.putExtra("item_id", data.getString("auctionId"));
                                            startActivity(intent);
                                            getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                        } else {
                                            Tools.getInstance().ShowToast(getActivity(), "活动结束了");
                                        }
                                    } catch (JSONException err) {
                                        err.printStackTrace();
                                        Tools.getInstance().ShowToast(getActivity(), "活动结束了");
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(getActivity(), "活动结束了");
                                }
                            } else {
                                // Cloud call failures go to ShowError rather than the
                                // activity-ended toast.
                                Tools.getInstance().ShowError(getActivity(), e);
                            }
                        }
                    }));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                }
            }
        } else if (url.startsWith("toxieyi")) {
            if (url.contains("itemid")) {
                goodsId = Tools.getInstance().getParam(url, "itemid");
                handled = true;
            } else if (url.contains("msg")) {
                itemid = "";
                String s = Tools.getInstance().getParam(url, "msg");
                try {
                    s = java.net.URLDecoder.decode(s, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                }
                Tools.getInstance().ShowToast(getActivity(), s);
                handled = true;
            }
        }
        // A handled URL returns true even when the hour gate cleared goodsId, so the current page
        // stays put and nothing opens.
        if (handled) {
            // itemid takes priority over goodsId when it is longer than one character.
            if (itemid.length() > 1) {
                Intent intent = new Intent(getContext(), ItemDetailActivity.class);
                intent.putExtra("item_id", itemid);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            } else {
                if (goodsId.length() > 0) {
                    Intent intent = new Intent(getContext(), ItemDetailActivity.class);
                    intent.putExtra("item_id", goodsId);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
            return true;
        } else {
            return false;
        }

    }

    public void fragmentInvisible() {
        super.fragmentInvisible();
    }

    /**
     * Pairs with onCreateView: whichever of the two runs second finds both conditions met and
     * builds the page.
     */
    public void fragmentVisible() {
        super.fragmentVisible();
        isVisible = true;
        if (mView != null && !isInit) {
            isInit = true;
            initView();
        }
    }

    /**
     * The same mView is returned on every call, so the WebView and its loaded page survive the
     * fragment view being recreated.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mView != null) {
        } else {
            mView = inflater.inflate(R.layout.fragment_dtk_web, container, false);
            if (isVisible && !isInit) {
                isInit = true;
                initView();
            }
        }
        // A view that still has a parent cannot be added to a new container, so it is detached
        // from any previous one first.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        return mView;
    }

    /**
     * Does nothing before initView has run, because there is no WebView to reload yet.
     */
    public void reloadData() {
        if (isInit) {
            if (mWebView != null) {
                mWebView.reload();
            }
        }
    }

    /**
     * The error view is inflated only once. Its retry button reloads the page and removes the
     * overlay in the same tap.
     */
    protected void initErrorPage() {
        if (mErrorView == null) {
            mErrorView = View.inflate(getContext(), R.layout.web_error, null); // 去报错提示页面
            RelativeLayout reload = (RelativeLayout) mErrorView.findViewById(R.id.online_error_btn_retry);
            reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebView.reload();
                    hideErrorPage();
                }
            });

            // 防止在错误页面点击到webview
            mErrorView.setOnClickListener(null);
        }
    }

    /**
     * initErrorPage runs first so mErrorView exists even on the first failure. The overlay goes in
     * at index 0 of the WebView with full-size layout parameters.
     */
    protected void showErrorPage() {
        initErrorPage();
        if (mIsErrorPage) {
            return;
        }
        LinearLayout.LayoutParams mErrorLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mWebView.addView(mErrorView, 0, mErrorLayoutParams);
        mIsErrorPage = true;
    }

    /**
     * Removes the overlay only when it is attached, so calling this repeatedly is harmless.
     */
    protected void hideErrorPage() {
        if (mIsErrorPage) {
            mIsErrorPage = false;
            mWebView.removeView(mErrorView);
        }
    }


    /**
     * Needs mView to be inflated already, since it looks up main_view, toolbar, app_name and
     * refresh_btn inside it.
     */
    protected void initView() {
        ViewGroup parent = (ViewGroup) mView.findViewById(R.id.main_view);
        LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        if (title != null && title.equals("秒杀")) {
            // On the 秒杀 page the WebView is pulled up by 24 dp, so it starts higher and overlaps
            // the space above it.
            LP.topMargin = QiandaoUtil.dip2px(getContext(), -24);
        }

        mWebView = new WebView(getActivity());
        mWebView.setLayoutParams(LP);
        parent.addView(mWebView);

        mWebView.getSettings().setSavePassword(false);  //取消保存密码弹框
        mWebView.getSettings().setSaveFormData(true);   //自动填充表单

        // The cache directory is set up only when the activity is still alive and external storage
        // for pictures is available. The line after this block turns app cache on in every case.
        if (!Tools.getInstance().isActivityDestory(getActivity())) {
            if (getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
                String cacheDirPath = Tools.getInstance().getImageCachePath(getActivity());
                File dir = new File(cacheDirPath);
                if (!dir.exists())
                    dir.mkdir();
                mWebView.getSettings().setAppCachePath(Tools.getInstance().getImageCachePath(getActivity()));
                mWebView.getSettings().setAppCacheEnabled(true);
            }
        }
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        //去除滚动条
        mWebView.setVerticalScrollBarEnabled(false);

        mWebView.requestFocusFromTouch();

        // From API 21 on, pages may mix secure and insecure content in compatibility mode. The
        // constant comes from the platform android.webkit class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        WebViewClient webClient = new WebViewClient() {
            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // When a detail URL enters the history, checkUrl opens the native detail screen.
                // goBack then returns the WebView to the page the user came from.
                if (url.contains("r=/detail/tb")) {
                    checkUrl(url);
                    mWebView.goBack();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                super.onPageStarted(view, url, facIcon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failure of the page itself shows the overlay. Failed images or scripts
                // leave the page as it is.
                if (request.isForMainFrame()) {
                    showErrorPage(); // 显示错误页面
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (request.isForMainFrame()) {
                    int statusCode = errorResponse.getStatusCode();
                    // Only status 404 and 500 on the main frame show the overlay. Other HTTP
                    // errors display whatever page the server sent.
                    if (404 == statusCode || 500 == statusCode) {
                        showErrorPage(); // 显示错误页面
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                // Pages with an invalid certificate are not loaded, and the error overlay is not
                // shown for them.
                sslErrorHandler.cancel();//ssl证书无效时停止加载
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Both overloads route the URL through checkUrl. Returning true cancels the load
                // because checkUrl has already acted on it.
                if (Build.VERSION.SDK_INT >= 21) {
                    return checkUrl(request.getUrl().toString());
                } else {
                    return checkUrl(request.toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return checkUrl(url);
            }
        };

        mWebView.setWebViewClient(webClient);

        final WebChromeClient webChromeClient = new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading HUD is hidden once progress passes 70, not when the page finishes.
                if (newProgress > 70) {
                    Tools.getInstance().HideHud();
                }
            }

            // Left empty so the page's own title never replaces the fixed text in the toolbar.
            @Override
            public void onReceivedTitle(WebView view, String title) {
            }
        };
        mWebView.setWebChromeClient(webChromeClient);

        // The WebView is added after the toolbar, and with the negative margin it could cover it,
        // so the toolbar is moved back on top.
        parent.bringChildToFront(mView.findViewById(R.id.toolbar));
        TextView titleText = (TextView) mView.findViewById(R.id.app_name);
        if (title != null) titleText.setText(title);
        ImageButton refresh_btn = (ImageButton) mView.findViewById(R.id.refresh_btn);
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebView.reload();
            }
        });

        // The HUD is shown after loading starts and is hidden by onProgressChanged once progress
        // passes 70.
        mWebView.loadUrl(nowUrl);
        Tools.getInstance().ShowHud(getActivity());

    }

}
