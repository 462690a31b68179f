/*
 * Shows one of two deal web pages in a WebView built in code, with two tabs to switch between
 * them, a loading GIF, a retry overlay for failed loads, and link interception that opens item
 * links in ItemDetailActivity instead. Setup is lazy: initView must run exactly once, and only
 * after the root view is inflated and the fragment has become visible, so onCreateView and
 * fragmentVisible each check the other's condition before calling it. Every navigation the page
 * starts goes through checkUrl, which either lets the WebView load the URL or takes the link over
 * and opens the detail screen, possibly after a cloud lookup.
 */
package com.daltatro.xiami.view.jiukuai;

import android.annotation.TargetApi;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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
import com.daltatro.xiami.widget.GlideApp;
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

public class DtkFragment extends MyBaseFragment {
    /**
     * Page to load; tab clicks overwrite it and initView loads it, so setting it before the
     * fragment initialises picks the first page shown.
     */
    public String nowUrl = "https://app.deals.example/rank2.html";
    /**
     * Compared with "秒杀" in initView (negative top margin) and in checkUrl (hour check on detail
     * links); any other value skips both.
     */
    public String title = "热卖";
    private WebView mWebView;
    private ImageView loading_img;
    private TextView rank;
    private TextView nine;

    private View mView;
    /**
     * isInit stops initView from running twice; isVisible records visibility that arrives before
     * the view is inflated, so onCreateView can start initialisation later.
     */
    private boolean isInit = false;
    private boolean isVisible = false;

    @Override
    public void fragmentVisible() {
        super.fragmentVisible();
        isVisible = true;
        if (mView != null && !isInit) {//防止重载
            isInit = true;
            initView();
        }
    }

    @Override
    public void fragmentInvisible() {
        super.fragmentInvisible();
    }

    /**
     * Guards the overlay so it is added to the WebView at most once and removed only when it is
     * actually present.
     */
    boolean mIsErrorPage = false;//记录当前是否是错误页面
    private View mErrorView;//错误页面布局

    /**
     * 初始化错误界面
     */
    protected void initErrorPage() {
        // 加载错误页面布局
        if (mErrorView == null) {
            // Inflated on first use and then reused, so the retry listener below is attached only
            // once.
            mErrorView = View.inflate(getContext(), R.layout.web_error, null);
            RelativeLayout errorLayout = (RelativeLayout) mErrorView.findViewById(R.id.online_error_btn_retry);// 错误页面的事件和点击刷新
            errorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWebView.reload();//刷新webview
                    hideErrorPage();//隐藏错误页面
                }
            });
            mErrorView.setOnClickListener(null);// 错误页面拦截点击，不传给下层webView
        }
    }

    /**
     * 展示错误界面
     */
    protected void showErrorPage() {
        initErrorPage();//初始化页面
        if (!mIsErrorPage) {//如果当前不是错误页面
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The overlay is added as a child of the WebView itself, so it covers the web content
            // and is taken off again by removeView in hideErrorPage.
            mWebView.addView(mErrorView, 0, params);// 添加错误页面
            mIsErrorPage = true;
        }
    }

    /**
     * 隐藏错误界面
     */
    protected void hideErrorPage() {
        if (mIsErrorPage) {
            mIsErrorPage = false;
            mWebView.removeView(mErrorView);
        }
    }

    /**
     * Needs mView to be inflated. loading_img is only assigned near the end, but the listeners and
     * callbacks that use it run only after this method returns and the page starts loading.
     */
    protected void initView() {
        rank = (TextView) mView.findViewById(R.id.rank);
        rank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tab sets its own URL and highlight style, resets the other tab's style,
                // clears any error overlay left from the previous page, then loads and shows the
                // loading GIF again.
                nowUrl = "https://app.deals.example/rank2.html";
                rank.setTextColor(getResources().getColor(R.color.white));
                rank.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_bg));
                nine.setTextColor(getResources().getColor(R.color.colorPrimary));
                nine.setBackgroundColor(getResources().getColor(R.color.white));
                hideErrorPage();
                mWebView.loadUrl(nowUrl);
                loading_img.setVisibility(View.VISIBLE);
            }
        });

        nine = (TextView) mView.findViewById(R.id.nine);
        nine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nowUrl = "https://app.deals.example/nine2.html";
                nine.setTextColor(getResources().getColor(R.color.white));
                nine.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.button_bg));
                rank.setTextColor(getResources().getColor(R.color.colorPrimary));
                rank.setBackgroundColor(getResources().getColor(R.color.white));
                hideErrorPage();
                mWebView.loadUrl(nowUrl);
                loading_img.setVisibility(View.VISIBLE);
            }
        });

        ViewGroup main_view = (ViewGroup) mView.findViewById(R.id.main_view);
        LinearLayout.LayoutParams fp0 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // The flash-sale page gets a -24dp top margin, so the WebView moves up; every other title
        // gets 10dp. dip2px converts dp to pixels.
        if (title != null && title.equals("秒杀")) {
            fp0.topMargin = QiandaoUtil.dip2px(getContext(), -24);
        } else {
            fp0.topMargin = QiandaoUtil.dip2px(getContext(), 10);
        }
        // Created in code and appended to main_view, which is why the toolbar and loading image
        // are brought to the front later to stay above it.
        mWebView = new WebView(getActivity());
        mWebView.setLayoutParams(fp0);
        main_view.addView(mWebView);

        //设置保存密码
        mWebView.getSettings().setSavePassword(false);
        mWebView.getSettings().setSaveFormData(true);

        // A cache folder is set only while the activity is alive and its external pictures
        // directory exists; otherwise app cache is still enabled, just without an explicit path.
        if (!Tools.getInstance().isActivityDestory(getActivity()) && getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
            String cachePath = Tools.getInstance().getImageCachePath(getActivity());
            File myPath = new File(cachePath);
            // mkdir creates only the last folder level and its result is not checked, so the path
            // is used even if creation failed.
            if (!myPath.exists()) {
                myPath.mkdir();
            }
            //缓存路径
            mWebView.getSettings().setAppCachePath(Tools.getInstance().getImageCachePath(getActivity()));
        }
        mWebView.getSettings().setAppCacheEnabled(true);//缓存
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setUseWideViewPort(true);// 设置此属性，可任意比例缩放
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        //告诉 WebView 以最佳的方式布局：
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);//加载图片
        mWebView.getSettings().setJavaScriptEnabled(true);// 支持js

        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);// 设置本地存储空间
        mWebView.setVerticalScrollBarEnabled(false);// 垂直不显示滚动条
        mWebView.requestFocusFromTouch();// 获取焦点

        // Mixed-content mode is an API 21 setting, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            mWebView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            //网页加载报错时
            @TargetApi(21)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                //这里进行无网络或错误处理，具体可以根据error的错误类型进行处理
                if (request.isForMainFrame()) {
                    showErrorPage();
                }
            }

            //网页加载http报错时
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                //这里进行无网络或错误处理，具体可以根据response.getStatusCode()的错误类型进行处理
                if (request.isForMainFrame()) { // 判断是否是主页面
                    // 获取状态码
                    int statusCode = errorResponse.getStatusCode();
                    // Only 404 and 500 count; any other error status such as 403 or 503 shows
                    // whatever the server returned.
                    if (404 == statusCode || 500 == statusCode) {
                        showErrorPage();//显示错误页面
                    }
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // Cancelling stops the load on any certificate error, so such a page shows nothing
                // and, for the main frame, no overlay either.
                handler.cancel();
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return checkUrl(request.getUrl().toString());
                } else {
                    return checkUrl(request.toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return checkUrl(url);
            }
        };

        mWebView.setWebViewClient(client);

        WebChromeClient wvcc = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                //判断网页标题加载到WebView上是否包含错误信息
                if (Build.VERSION.SDK_INT < 23) {
                    if (title.contains("404") || title.contains("500") || title.contains("找不到网页") || title.contains("网页无法打开")) {
                        showErrorPage();//显示错误界面
                    }
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // 加载接近完成时隐藏加载动画
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the GIF once progress passes 90, e.g. at 91 or 100 but not at exactly 90;
                // it is never shown again except by a tab click.
                if (newProgress > 90) {
                    loading_img.setVisibility(View.INVISIBLE);
                }
            }
        };
        mWebView.setWebChromeClient(wvcc);

        ViewGroup toolbar = (ViewGroup) mView.findViewById(R.id.toolbar);
        // bringChildToFront moves the child to the end of main_view's drawing order, above the
        // WebView added earlier.
        main_view.bringChildToFront(toolbar);

        loading_img = (ImageView) mView.findViewById(R.id.loading_img);
        int screen_width = Tools.getInstance().screenWidth;
        // Size of the GIF comes from screen width: 1080px wide gives 324 by 162 pixels; the casts
        // truncate fractions.
        int my_width = (int) (screen_width * 0.3);
        int my_height = (int) (my_width * 0.5);

        GlideApp.with(getActivity()).asGif()
                .load(R.drawable.web_load)
                .override(my_width, my_height)
                .into(loading_img);
        main_view.bringChildToFront(loading_img);

        ImageButton refresh_btn = (ImageButton) mView.findViewById(R.id.refresh_btn);
        refresh_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry from the toolbar reloads the current page and drops the overlay; a new
                // failure will add it again through the callbacks.
                mWebView.reload();
                hideErrorPage();
            }
        });

        //webview 加载 url
        mWebView.loadUrl(nowUrl);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is inflated once and kept; later calls to onCreateView return the same
        // view after detaching it below.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_dtk_web, container, false);
            if (isVisible) {
                if (!isInit) {//防止重载
                    isInit = true;
                    initView();
                }
            }
        }
        // 缓存的rootView需要判断是否已经被加过parent， 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }
        return mView;
    }

    /**
     * Does nothing before initialisation, so calling it early does not create or load the WebView.
     */
    public void reloadData() {
        if (isInit) {//防止重载
            if (mWebView != null) {
                mWebView.reload();
            }
        }
    }

    /**
     * Returns true when the link is taken over and the WebView must not load it. Three sources
     * fill goods_id or start work: detail links with an id, shopping links resolved through the
     * cloud, and toxieyi links. The final block then opens the detail screen from what was found;
     * any other URL returns false and loads normally.
     */
    private boolean checkUrl(String new_url) {
        String itemid = "";
        String goods_id = "";
        boolean ret = false;

        if (new_url.startsWith("http")) {

            // Detail links need an id query value of at least 4 characters; "123" or no id leaves
            // ret false, so the WebView opens the link itself.
            if (new_url.contains("r=p/d") || new_url.contains("r=/detail/tb")) {
                Uri uri = Uri.parse(new_url);
                goods_id = uri.getQueryParameter("id");
                if (goods_id != null && goods_id.length() >= 4) {
                    if (title != null && title.equals("秒杀")) {
                        //如果未到秒杀时间，提示
                        String source = uri.getQueryParameter("source");
                        // The number taken from source is read as the hour the sale opens. If it
                        // gives 14 at 12:00, 14 > 12 blocks it; if it gives 0, it is blocked from
                        // 13:00 on and allowed before 13:00.
                        if (source != null && source.contains("d")) {
                            String sh = Tools.getInstance().getNumbers(source);
                            if (sh != null && sh.length() > 0) {
                                int sh1 = Integer.valueOf(sh);
                                Date date = new Date();
                                Calendar calendar = new GregorianCalendar();
                                calendar.setTime(date);
                                int nowh = calendar.get(Calendar.HOUR_OF_DAY);
                                if (sh1 > nowh) {
                                    goods_id = "";
                                    Tools.getInstance().ShowToast(getContext(), "时间还没到！");
                                } else if (nowh >= 13) { //第二场
                                    if (sh1 == 0) {
                                        goods_id = "";
                                        Tools.getInstance().ShowToast(getContext(), "时间还没到！");
                                    }
                                }
                            }
                        }
                    }
                    // ret is set even when the hour check showed a toast. goods_id is then
                    // empty, so the final step opens nothing.
                    ret = true;
                }
            } else if (new_url.contains("s.click.taobao") || new_url.contains("uland.taobao") || new_url.contains("tmall.com/item.htm") || (new_url.contains("h5.m.taobao.com") && new_url.contains("detail.htm"))) {
                // ret is true at once, so the WebView never loads the link whatever the lookup
                // returns; navigation happens in the callback, not in the final block, because
                // itemid and goods_id stay empty.
                ret = true;
                itemid = "";
                // The HUD is shown before the async call and hidden first thing in the callback,
                // for errors as well as success.
                Tools.getInstance().ShowHud(getActivity());
                Map<String, Object> map = new HashMap<String, Object>();
                try {
                    // The whole link is URL-encoded and sent as the itemid argument of the
                    // get_item_info cloud function.
                    map.put("itemid", URLEncoder.encode(new_url, "utf-8"));
                    LCCloud.<String>callFunctionInBackground("get_item_info", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String s, LCException e) {
                            Tools.getInstance().HideHud();
                            // The result can arrive after the fragment has been detached;
                            // returning then avoids using getActivity or starting an activity
                            // without a host.
                            if (!isAdded()) return;
                            if (e == null) {
                                if (s != null && !s.equals("error")) {
                                    try {
                                        JSONObject json = JSON.parseObject(s);
                                        if (json != null) {
                                            // Only code 0 opens the detail screen, with
                                            // data.auctionId as item_id. A nonzero code, a null or
                                            // unparsable body, or the literal "error" all show the
                                            // "活动结束了" toast, while an LCException goes to
                                            // ShowError.
                                            int code = json.getIntValue("code");
                                            if (code == 0) {
                                                JSONObject item_data = json.getJSONObject("data");

                                                Intent intent = new Intent(getContext(), ItemDetailActivity.class);
                                                intent.putExtra("item_id", item_data.getString("auctionId"));
                                                startActivity(intent);
                                                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            } else {
                                                Tools.getInstance().ShowToast(getActivity(), "活动结束了");
                                            }
                                        } else {
                                            Tools.getInstance().ShowToast(getActivity(), "活动结束了");
                                        }
                                    } catch (JSONException exception) {
                                        exception.printStackTrace();
                                        Tools.getInstance().ShowToast(getActivity(), "活动结束了");
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(getActivity(), "活动结束了");
                                }
                            } else {
                                Tools.getInstance().ShowError(getActivity(), e);
                            }
                        }
                    }));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // If encoding fails, no request is sent and the link stays blocked, since ret
                    // is already true.
                    Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                }
            }
        } else if (new_url.startsWith("toxieyi")) {
            if (new_url.contains("itemid")) {
                goods_id = Tools.getInstance().getParam(new_url, "itemid");
                ret = true;
            } else if (new_url.contains("msg")) {
                itemid = "";
                String msg = Tools.getInstance().getParam(new_url, "msg");
                try {
                    // Decode failures keep the raw msg text, so the toast still shows something.
                    msg = URLDecoder.decode(msg, "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    // 解码失败时显示原始内容
                }
                Tools.getInstance().ShowToast(getActivity(), msg);
                ret = true;
            }
        }


        if (ret) {

            if (itemid.length() > 1) {
                Intent intent = new Intent(getContext(), ItemDetailActivity.class);
                intent.putExtra("item_id", itemid);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            } else if (goods_id.length() > 0) {
                // A value containing "{" is read as a JSON object with item_id, quan_id,
                // quan_price, discount_price and price.
                if (goods_id.contains("{")) {
                    JSONObject data;
                    try {
                        data = JSON.parseObject(goods_id);
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                        // Malformed JSON still returns true: the WebView does not load the link
                        // and no screen opens.
                        return ret;
                    }
                    String auctionId = data.getString("item_id");
                    String quan_id = data.getString("quan_id");
                    int quan_price = data.getIntValue("quan_price");
                    double discount_price = data.getDoubleValue("discount_price");
                    double price = data.getDoubleValue("price");

                    Intent intent = new Intent(getContext(), ItemDetailActivity.class);
                    intent.putExtra("item_id", auctionId);
                    // Coupon extras are passed only when quan_id is longer than 10 characters;
                    // missing numeric fields read as 0 through getIntValue and getDoubleValue.
                    if (quan_id != null && quan_id.length() > 10) {
                        intent.putExtra("quan_id", quan_id);
                        intent.putExtra("quan_price", quan_price);

                        intent.putExtra("discount_price", discount_price);
                        intent.putExtra("price", price);
                    }
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else {
                    // A plain id string is passed as item_id unchanged.
                    Intent intent = new Intent(getContext(), ItemDetailActivity.class);
                    intent.putExtra("item_id", goods_id);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        }

        return ret;
    }
}
