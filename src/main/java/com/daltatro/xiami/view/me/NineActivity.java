/*
 * Hosts an in-app browser on a fixed promotion page and turns taps on product links into the app's
 * own product screen. The WebView is created in code and added to main_view, with the toolbar and
 * progress bar raised above it; the chrome client feeds the page title and loading progress into
 * those views. shouldOverrideUrlLoading catches product links, stores the id query parameter in
 * itemId and calls the "dtk_getGoodsDetail" cloud function. A successful JSON reply goes to
 * openItemDetail, which copies its fields into a "search_item" record and starts
 * ItemDetailActivity. The back controls step back through the WebView history first and close the
 * activity only when there is no history left.
 */
package com.daltatro.xiami.view.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FunctionCallback;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NineActivity extends MyBaseActivity {

    private WebView webView;

    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;

    private ImageButton backButton;

    private ProgressBar progressBar;

    private TextView titleView;

    /**
     * Product id from the most recently intercepted link; written in shouldOverrideUrlLoading and
     * sent to the cloud function as "item_id".
     */
    private String itemId;

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        titleView = (TextView) findViewById(R.id.app_name);
        titleView.setText("加载中...");

        progressBar = (ProgressBar) findViewById(R.id.webview_progress);

        ViewGroup mainView = (ViewGroup) findViewById(R.id.main_view);
        // Full screen width and screen height plus 48dp, in pixels, using the sizes stored on
        // Tools.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(Tools.getInstance().screenWidth, Tools.getInstance().screenHeight + QiandaoUtil.dip2px(this, 48));
        webView = new WebView(this);
        webView.setLayoutParams(layoutParams);
        mainView.addView(webView);

        webView.getSettings().setSavePassword(true);
        webView.getSettings().setSaveFormData(true);

        // The cache path is set only when external picture storage is available.
        if (getExternalFilesDir(Environment.DIRECTORY_PICTURES) != null) {
            webView.getSettings().setAppCachePath(Tools.getInstance().getImageCachePath(this));
            webView.getSettings().setAppCacheEnabled(true);

        }

        webView.getSettings().setAppCacheEnabled(true);

        //开启地理定位
        webView.getSettings().setGeolocationEnabled(true);

        //支持viewport标签
        webView.getSettings().setUseWideViewPort(true);
        //可以缩放
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setVerticalScrollBarEnabled(false);

        webView.requestFocusFromTouch();


        // On API 21 and later, compatibility mode lets the HTTPS page load some insecure
        // subresources instead of blocking all of them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }


        webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                boolean support = false;

                // A link qualifies only when it starts with "http", contains "r=p/d" and carries
                // an id query parameter of at least four characters. For example, a query of
                // "r=p/d&id=12345" sets itemId to "12345" and the link is intercepted.
                if (url.startsWith("http") && url.contains("r=p/d")) {
                    Uri uri = Uri.parse(url);
                    itemId = uri.getQueryParameter("id");

                    if (itemId != null && itemId.length() >= 4) {
                        support = true;
                    }

                }

                if (support) {
                    // The progress overlay stays up until handleDetail hides it at the start of
                    // the callback.
                    Tools.getInstance().ShowHud(NineActivity.this);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("item_id", itemId);

                    AVCloud.callFunctionInBackground("dtk_getGoodsDetail", params, new FunctionCallback() {
                        @Override
                        public void done(Object ret, AVException avException) {

                            handleDetail((String) ret, avException);
                        }

                        public void handleDetail(String ret, AVException avException) {

                            Tools.getInstance().HideHud();

                            // A null reply, the literal string "error" or a cloud exception only
                            // hides the overlay; no message is shown in those cases.
                            if (avException == null && ret != null && !ret.equals("error")) {

                                try {
                                    JSONObject result = JSONArray.parseObject(ret);

                                    // A code of 0 means success, with the product under "data";
                                    // any other code shows a retry toast.
                                    if (result.getIntValue("code") == 0) {
                                        openItemDetail(result.getJSONObject("data"));
                                    } else {
                                        Tools.getInstance().ShowToast(NineActivity.this, "网络错误，请重试 或 联系客服");
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Tools.getInstance().ShowToast(NineActivity.this, "网络错误，请重试 或 联系客服");
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    Tools.getInstance().ShowToast(NineActivity.this, "网络错误，请重试 或 联系客服");
                                }

                            }

                        }
                    });

                    // Returning true stops the WebView from opening the product link; returning
                    // false lets every other link load in place.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);


            }

        };
        webView.setWebViewClient(webViewClient);
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (titleView != null) {
                    if (titleView != null) {
                        // Titles containing "http" are ignored. Other titles keep only the part
                        // before the first underscore, so "Shoes_Store" is shown as "Shoes".
                        if (!title.contains("http")) {
                            String[] ss = title.split("_");
                            titleView.setText(ss[0]);
                        }
                    }
                }

            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Above 90 percent the bar is hidden. At 90 or below it is shown again if it was
                // hidden, and set to the current value.
                if (progress > 90) {
                    progressBar.setVisibility(View.INVISIBLE);
                } else {
                    if (progressBar.getVisibility() == View.INVISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    progressBar.setProgress(progress);
                }
            }

        };
        webView.setWebChromeClient(webChromeClient);

        // The WebView was appended last and would draw over the toolbar and progress bar; moving
        // both to the end of the child order puts them back on top.
        mainView.bringChildToFront((ViewGroup) findViewById(R.id.toolbar));
        mainView.bringChildToFront(progressBar);

        backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Steps back through the page history first and closes the screen only when there
                // is no history left.
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);

                }

            }
        });

        ImageButton fresh = (ImageButton) findViewById(R.id.refresh_btn);
        fresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                webView.reload();

            }
        });


        ImageButton close = (ImageButton) findViewById(R.id.close_btn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);

            }
        });

        webView.loadUrl("https://shop.example/index.php?r=nine/wap");


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!tryGoBack()) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        }
        return false;
    }

    /**
     * Returns true when it used the back action by going back in the WebView, and false when the
     * WebView is missing or has no history.
     */
    public boolean tryGoBack() {

        if (webView != null) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a "search_item" record from the field names in the cloud reply and opens
     * ItemDetailActivity with it; a null item shows the error toast instead.
     */
    private void openItemDetail(JSONObject item) {
        if (item != null) {

            AVObject shopItem = new AVObject("search_item");

            shopItem.put("image", item.getString("mainPic"));

            // The coupon value is read as an int, while the original and actual prices are read as
            // doubles.
            shopItem.put("quan_price", item.getIntValue("couponPrice"));
            shopItem.put("price", item.getDouble("originalPrice"));
            shopItem.put("discount_price", item.getDouble("actualPrice"));
            shopItem.put("sell_num", Integer.valueOf(item.getString("monthSales")));

            shopItem.put("title", item.getString("title"));
            shopItem.put("taobao_title", item.getString("title"));
            shopItem.put("desc", item.getString("desc"));

            String itemUrl = "https://item.taobao.com/item.htm?id=" + item.getString("goodsId");

            // A shoptype of 1 switches item_url to the alternative detail address; any other value
            // keeps the first address.
            int shopType = item.getIntValue("shoptype");

            if (shopType == 1) {
                itemUrl = "https://detail.tmall.com/item.htm?id=" + item.getString("goodsId");
            }
            shopItem.put("item_url", itemUrl);
            shopItem.put("item_id", item.getString("goodsId"));

            String quanUrl = item.getString("couponLink");

            // A coupon link of six or more characters is searched for the activity id, first under
            // "activityId" and then under "activity_id". A shorter or missing link stores an empty
            // string.
            if (quanUrl != null && quanUrl.length() > 5) {
                Uri uri = Uri.parse(quanUrl);
                String tempId = uri.getQueryParameter("activityId");

                if (tempId == null) {
                    tempId = uri.getQueryParameter("activity_id");
                }

                shopItem.put("activity_id", tempId);
            } else {
                shopItem.put("activity_id", "");
            }

            Calendar calendar = new GregorianCalendar();

            String endTime = item.getString("couponendtime");
            // The end time is parsed as "yyyy-MM-dd HH:mm:ss" in the device's default time zone,
            // moved eight hours later and stored as a Date. A parse failure is only printed.
            if (endTime != null && endTime.length() > 5) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                try {
                    calendar.setTime(sdf.parse(endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                calendar.add(Calendar.HOUR, 8);
                shopItem.put("quan_end_time", calendar.getTime());
            }

            // The reply's commissionRate is stored under "tkRate".
            shopItem.put("tkRate", item.getDouble("commissionRate"));


            Intent intent = new Intent(NineActivity.this, ItemDetailActivity.class);
            intent.putExtra("data", shopItem);

            startActivity(intent);
            overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

        } else {
            Tools.getInstance().ShowToast(NineActivity.this, "网络错误，请重试 或 联系客服");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_nine;
    }
}
