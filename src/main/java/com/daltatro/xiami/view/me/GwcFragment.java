/*
 * Embeds a web view of a cart page in a fragment and turns taps on matching item-detail links into
 * a native detail screen. initWebView builds the web view lazily and runs from two places:
 * onCreateView once visibleFlag is set, and fragmentVisible once rootView exists, so whichever of
 * the two happens last creates it. For a matching link, the item id is read from the URL and sent
 * to the cloud function get_item_info. A code-0 reply is mapped by openItemDetail into an AVObject
 * that is handed to ItemDetailActivity. rootView is inflated once and reused whenever the view is
 * recreated.
 */
package com.daltatro.xiami.view.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FunctionCallback;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.CartItemData;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts a web view of the Taobao cart that is built the first time the fragment has both a view and
 * a visible signal. Item-detail links inside it open the native detail screen instead of loading.
 */
public class GwcFragment extends MyBaseFragment {
    /**
     * Inflated on the first onCreateView and kept afterwards, so the web view and its loaded page
     * survive when the fragment's view is torn down and recreated.
     */
    private View rootView;
    private WebView webView;
    private WebViewClient webViewClient;
    private WebChromeClient webChromeClient;
    private ProgressBar progressBar;

    private ArrayList<CartItemData> cartItems = new ArrayList<>();

    /**
     * Set by fragmentVisible; lets onCreateView build the web view when the visible signal arrived
     * before the view existed.
     */
    private boolean visibleFlag = false;
    /**
     * Read only in initWebView: when true and the web view already exists, it makes the call
     * reload the page instead of building a new web view.
     */
    private boolean needsReload = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation happens only on the first call; later calls return the same view tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_gwc, container, false);

            if (visibleFlag) {
                initWebView();
            }
        }

        // A view can have only one parent, so the cached root is detached from the container it
        // was last added to before it is returned; otherwise adding it again would throw.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void fragmentVisible() {
        super.fragmentVisible();
        // initWebView does nothing while rootView is still null; in that case the flag set below
        // makes the later onCreateView build the web view.
        initWebView();
        visibleFlag = true;
    }

    protected void initWebView() {

        // Builds the web view only once, and only when a root view exists to hold it.
        if (webView == null && rootView != null) {
            progressBar = (ProgressBar) rootView.findViewById(R.id.webview_progress);
            ImageButton refreshBtn = (ImageButton) rootView.findViewById(R.id.refresh_btn);
            refreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    webView.reload();
                }
            });

            ViewGroup webGroup = (ViewGroup) rootView.findViewById(R.id.webGroup);

            // Sized to the full screen width and height from Tools rather than to its container.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Tools.getInstance().screenWidth,
                    Tools.getInstance().screenHeight);
            webView = new WebView(getActivity());
            webView.setLayoutParams(params);
            webGroup.addView(webView);

            webView.getSettings().setSavePassword(true);
            webView.getSettings().setSaveFormData(true);
            // The app cache goes into the same directory that Tools returns for image caching.
            webView.getSettings().setAppCachePath(Tools.getInstance().getImageCachePath(getContext()));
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

            // setMixedContentMode exists only from API 21, hence the version check. Compatibility
            // mode lets some non-HTTPS sub-resources load inside HTTPS pages.
            if (Build.VERSION.SDK_INT >= 21) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            }

            webViewClient = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Item detail pages are opened natively instead of in the web view
                    if (url.startsWith("http")
                            && (url.contains("m.tmall.com/item") || url.contains("m.tmall.hk/item")
                            || (url.contains("m.taobao.com") && url.contains("detail"))
                            || (url.contains("ju.taobao.com") && url.contains("item_id")))) {
                        // Prefers the item_id query parameter; when it is absent or shorter than
                        // five characters, the id parameter is used instead. For example, a link
                        // with id=123456789 and no item_id yields 123456789.
                        Uri uri = Uri.parse(url);
                        String itemId = uri.getQueryParameter("item_id");
                        if (itemId == null || itemId.length() < 5) {
                            itemId = uri.getQueryParameter("id");
                        }

                        // Only ids longer than five characters take the native path; otherwise the
                        // method falls through to return false and the web view loads the link
                        // itself.
                        if (itemId != null && itemId.length() > 5) {
                            // The HUD shown here is hidden at the start of handleResult, whatever
                            // the outcome.
                            Tools.getInstance().ShowHud(getContext());
                            Map<String, Object> objectMap = new HashMap<>();
                            objectMap.put("itemid", itemId);
                            AVCloud.callFunctionInBackground("get_item_info", objectMap, new
                                    FunctionCallback() {
                                        @Override
                                        public void done(Object o, AVException e) {
                                            handleResult((String) o, e);
                                        }

                                        public void handleResult(String result, AVException e) {
                                            Tools.getInstance().HideHud();
                                            // The reply arrives asynchronously. If the fragment
                                            // has been detached meanwhile, there is no context for
                                            // a toast or an activity launch, so the result is
                                            // dropped.
                                            if (!isAdded()) return;
                                            // An exception, a null result or the literal string
                                            // "error" are all ignored with no message to the user,
                                            // as are JSON parse errors below.
                                            if (e == null && result != null && !result.equals
                                                    ("error")) {
                                                try {
                                                    JSONObject jsonObject = JSONArray.parseObject
                                                            (result);
                                                    int code = jsonObject.getIntValue("code");
                                                    // Only code 0 goes on to openItemDetail with the
                                                    // data object; any other code shows the toast.
                                                    if (code == 0) {
                                                        JSONObject data = jsonObject.getJSONObject
                                                                ("data");
                                                        openItemDetail(data);
                                                    } else {
                                                        Tools.getInstance().ShowToast(getContext
                                                                (), "无佣金");
                                                    }
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                }
                                            }
                                        }

                                    });

                            // Returns true before the cloud call finishes, which stops the web
                            // view from loading the link at all.
                            return true;
                        }
                    }

                    // Links that don't match the patterns, or that lack a usable id, load normally
                    // in the web view.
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

            webChromeClient = new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Returning true marks console messages as handled, so the default handling
                    // does not pass them on.
                    return true;
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Above 90 the bar is hidden; otherwise it is made visible again if needed and
                    // set to the value. For example, 40 shows the bar at 40, while 95 hides it.
                    if (newProgress > 90) {
                        progressBar.setVisibility(View.INVISIBLE);
                    } else {
                        if (progressBar.getVisibility() == View.INVISIBLE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        progressBar.setProgress(newProgress);
                    }
                }
            };
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(webChromeClient);
            // The web view was added after the progress bar, so the bar is raised to stay drawn
            // above it.
            webGroup.bringChildToFront(progressBar);
            webView.loadUrl(BuyUtil.TAOBAO_CART_URL);
        } else if (webView != null && needsReload) {
            webView.reload();
        }

    }

    /**
     * Copies fields from the get_item_info data object into a search_item AVObject and passes it
     * as the "data" extra to ItemDetailActivity.
     */
    private void openItemDetail(JSONObject itemInfo) {
        if (itemInfo != null) {
            AVObject itemObj = new AVObject("search_item");
            itemObj.put("image", itemInfo.getString("pictUrl"));
            itemObj.put("quan_price", itemInfo.getIntValue("couponAmount"));
            itemObj.put("price", itemInfo.getDouble("zkPrice"));
            // discount_price is zkPrice minus couponAmount; for example, zkPrice 59.9 with
            // couponAmount 10 gives 49.9.
            itemObj.put("discount_price", itemInfo.getDouble("zkPrice") - itemInfo.getIntValue
                    ("couponAmount"));
            itemObj.put("sell_num", itemInfo.getIntValue("volume"));
            itemObj.put("title", itemInfo.getString("auctionTitle"));
            itemObj.put("taobao_title", itemInfo.getString("auctionTitle"));
            itemObj.put("desc", "");
            // auctionId is used twice: it is appended to the fixed detail prefix for item_url and
            // stored on its own as item_id.
            itemObj.put("item_url", "https://detail.tmall.com/item.htm?id=" + itemInfo
                    .getString("auctionId"));
            itemObj.put("item_id", itemInfo.getString("auctionId"));
            itemObj.put("activity_id", "");
            itemObj.put("tkRate", itemInfo.getDoubleValue("tkRate"));

            Intent intent = new Intent(getContext(), ItemDetailActivity.class);
            intent.putExtra("data", itemObj);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

        } else {
            // A null data object gets the same toast as a non-zero reply code.
            Tools.getInstance().ShowToast(getContext(), "无佣金");
        }
    }
}
