/*
 * Hosts a prize-draw page inside a WebView that is built at runtime, and turns custom links tapped
 * on that page into native actions: cloud function calls for draws and redemptions, a reward video
 * ad, an external shopping link and an invite poster share. Setup runs once, from whichever of
 * onCreateView and fragmentVisible first finds the view inflated and the fragment visible. After
 * that, each visibility only reloads the main page for the signed-in user. A draw flows from
 * shouldOverrideUrlLoading to duobao_pre_look, then showRewardAd and loadRewardVideo, then
 * reportAdWatched or reportAdSkipped, which share the prizeId and rewardVerified fields. An invite
 * flows from prepareInvite to shareInvitePoster, which cache the short URL and the composed poster
 * in fields so later invites skip the network.
 */
package com.daltatro.xiami.view.jiukuai;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.NetWorkUtils;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.ShareManager;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.InviteConfig;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FreePrizeFragment extends MyBaseFragment {
    /**
     * Inflated on the first onCreateView and reused on later calls, so the WebView and its loaded
     * page survive the view being recreated.
     */
    private View rootView;
    /**
     * Set by fragmentVisible and never cleared in this class. onCreateView builds the page only
     * when this is already true.
     */
    private boolean visible = false;
    /**
     * Guards setupWebView so it runs at most once per fragment instance, whichever of the two
     * entry points reaches it first.
     */
    private boolean pageInitialized = false;
    private WebView webView;
    /**
     * URL of the main page last loaded here. shouldOverrideUrlLoading compares tapped prize-site
     * links against it to decide whether this WebView may load them itself.
     */
    private String currentUrl;
    private TTAdNative adNative;
    /**
     * Holds the loaded ad only while listeners are attached and it is shown. onRewardVideoAdLoad
     * sets it back to null right after showRewardVideoAd.
     */
    private TTRewardVideoAd rewardVideoAd;
    /**
     * Set by onRewardVerify and read once by onAdClose. It is boxed, but setupWebView and
     * showRewardAd both set it to false before any ad can load, so onAdClose never unboxes null.
     */
    private Boolean rewardVerified;
    /**
     * Prize of the draw in progress. It is set in the duobao_pre_look branch and sent by both
     * reportAdWatched and reportAdSkipped, and it stays null after setup until the first pre-look
     * link is tapped.
     */
    private String prizeId;
    /**
     * Cached result of get_normal_short_url. Null means prepareInvite must fetch it before
     * sharing, and setupWebView resets it to null.
     */
    private String shortInviteUrl;
    /**
     * Poster with the QR code drawn on it. It is built on the first share and reused by every
     * later share.
     */
    private Bitmap shareBitmap;

    /**
     * Kept public and argument-free because the platform recreates fragments through this
     * constructor; all state is filled in later.
     */
    public FreePrizeFragment() {
        // Required empty public constructor
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates only on the first call. Later calls return the same cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_freeprize, container, false);
            // Covers the case where fragmentVisible ran before the view existed. Otherwise
            // fragmentVisible does the setup once rootView is set.
            if (visible && !pageInitialized) {
                pageInitialized = true;
                setupWebView();
                //初始化申请相关权限
                if(!Tools.getInstance().isTesting) {
                    // Asks for the ad SDK's permissions only on this path, and only when Tools is
                    // not in testing mode. The fragmentVisible setup path makes no such request.
                    TTAdSdk.getAdManager().requestPermissionIfNecessary(getActivity());
                }
            }
        }

        // The cached view may still be attached to a container from an earlier creation. Detaching
        // it first avoids the exception that addView throws for a child that already has a parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        return rootView;
    }

    @Override
    public void fragmentVisible() {
        super.fragmentVisible();
        visible = true;
        // Before the view exists nothing happens here. The visible flag lets onCreateView finish
        // setup instead.
        if(rootView != null) {
            if (!pageInitialized) {
                pageInitialized = true;
                setupWebView();
            }else {
                // On every visibility after setup, the main URL is rebuilt from the current user's
                // objectId and reloaded, so a change of user shows up. With no user, the login
                // check runs unless the activity is already destroyed.
                AVUser user = AVUser.getCurrentUser();
                if(user != null) {
                    currentUrl = "http://shop.example/duobao5?user_id="+user.getObjectId();
                    webView.loadUrl(currentUrl);
                    // The HUD shown here is hidden by onProgressChanged once loading passes 30
                    // percent.
                    Tools.getInstance().ShowHud(getActivity());
                } else {
                    if(!Tools.getInstance().isActivityDestory(this.getActivity()))
                        Tools.getInstance().isLogin(this.getActivity());
                }
            }
        }
    }

    /**
     * Resets the draw and invite state, creates the ad loader, builds and configures a WebView,
     * attaches the link and progress handlers, then loads the main page if a user is signed in. It
     * must run after rootView is inflated, because it looks up main_view and toolbar inside it.
     */
    protected void setupWebView() {
        prizeId = null;
        rewardVerified = false;
        shortInviteUrl = null;

        // adNative must exist before showRewardAd can run, and that only happens from links on the
        // page loaded below.
        adNative = TTAdSdk.getAdManager().createAdNative(getActivity());
        placeholder();

        final ViewGroup main_view = (ViewGroup) rootView.findViewById(R.id.main_view);
        // Height is screenHeight minus 43 dp and 50 dp, plus 60 dp, each converted separately by
        // dip2px. For example, if those conversions give 129, 150 and 180 px, a 2000 px screen
        // yields 2000 - 279 + 180 = 1901 px. The 50 dp top margin starts the page below the
        // toolbar area.
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(Tools.getInstance().screenWidth, Tools.getInstance().screenHeight-(QiandaoUtil.dip2px(getContext(),43)+QiandaoUtil.dip2px(getContext(),50))+QiandaoUtil.dip2px(getContext(),60));
        rl.topMargin = QiandaoUtil.dip2px(getContext(),50);
        webView = new WebView(getActivity());
        webView.setLayoutParams(rl);
        main_view.addView(webView);

        WebSettings setting = webView.getSettings();
        setting.setUseWideViewPort(true);//设定支持viewport
        setting.setSupportZoom(true);          //支持缩放
        setting.setLoadWithOverviewMode(true);
        setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Gives the WebView focus, so fields on the page can take input from touch.
        webView.requestFocusFromTouch();
        int sdkVersion = Build.VERSION.SDK_INT;
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // Downloads are not handled in the app. The URL is handed to whichever activity
                // resolves a browsable VIEW intent.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        WebViewClient mWebViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                if (url.contains("toweb")) {
                    webView.loadUrl(url.substring(6));
                }
            }

            @Override
            public void onPageFinished(WebView webView, final String url) {
                super.onPageFinished(webView, url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
                // On a certificate error the load is cancelled rather than continued, so such
                // pages do not display.
                handler.cancel();
            }

            // Checks the tapped URL against markers in a fixed order, and the first match wins.
            // Returning true stops the WebView from navigating; false lets it load the URL. For
            // example, a URL containing both "pdd:" and "invite:" takes the pdd branch.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, final String url) {
                if(url.contains("toxieyi:")) {
                    // The part that Tools.getParam returns for the toxieyi marker is passed
                    // unchanged to handleAdClick.
                    String uri = Tools.getInstance().getParam(url, "toxieyi");
                    Tools.getInstance().handleAdClick(getActivity(), uri);
                    return true;
                }
                if(url.contains("pdd:")) {
                    final String uri = Tools.getInstance().getParam(url, "pdd");
                    // item_id and record_id are read from the extracted value and passed to
                    // openPddItem, which checks the item on the server before any link is built.
                    String item_id = Tools.getInstance().getUrlParam(uri, "item_id");
                    String record_id = Tools.getInstance().getUrlParam(uri, "record_id");
                    openPddItem(item_id, record_id);
                    return true;
                }
                // Both invite markers start the same flow. The longer "invite_by_prize:" is tested
                // first, though it would also match the "invite:" test below.
                if(url.contains("invite_by_prize:")) {
                    prepareInvite();
                    return true;
                }
                if(url.contains("invite:")) {
                    prepareInvite();
                    return true;
                }
                // Shows an information dialog whose only button just closes it. The dialog is
                // skipped when the activity is gone, since building one needs a live window.
                if(url.contains("q_miankanquan:")) {
                    if(!Tools.getInstance().isActivityDestory(getActivity())) {
                        new MaterialDialog.Builder(getActivity())
                                .titleColorRes(R.color.colorPrimary)
                                .contentColorRes(R.color.colorPrimary)
                                .positiveColorRes(R.color.colorPrimary)
                                .negativeColorRes(R.color.colorPrimary)
                                .widgetColorRes(R.color.colorPrimary)
                                .linkColorRes(R.color.colorPrimary)
                                .title("什么是免看券?")
                                .content("\n不需要看视频即可进行一次抽奖 \n\n如何获取免看券？\n\n1.邀请好友 +10张免看券\n\n2.确认收货 +1张免看券\n\n3.连续签到5天 +1张免看券")
                                .positiveText("知道了")
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                    }
                                })
                                .show();
                    }
                    return true;
                }
                if(url.contains("fulupay:")) {
                    String param = Tools.getInstance().getParam(url, "fulupay");
                    // The marker value is parsed as a JSON object carrying item_id, item_index,
                    // account and record_id.
                    JSONObject jsonObject = JSONObject.parseObject(param);
                    final AVUser currentUser = AVUser.getCurrentUser();
                    long recordTime = new Date().getTime();
                    // Joins item_id, item_index, the user's objectId, account and the current time
                    // in milliseconds with commas, e.g. "7,2,u1,acc,T". The string is sent under
                    // the key "phone".
                    String order = jsonObject.getString("item_id")+","+jsonObject.getString("item_index")+","+currentUser.getObjectId()+","+jsonObject.getString("account")+","+recordTime;
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", order);
                    params.put("record_id", jsonObject.getString("record_id"));
                    params.put("invite_id", currentUser.getString("invite_id"));
                    AVCloud.callFunctionInBackground("fulu_buy_free", params, new FunctionCallback() {
                        @Override
                        public void done(Object o, AVException e) {
                            handleResult((String) o, e);
                        }
                        public void handleResult(String result, AVException e) {
                            // "ok" and "error" both step the WebView back, "has_handle" reloads
                            // it, and any other string or a failed call only shows a toast.
                            if(e == null && result != null){
                                if(result.equals("ok")) {
                                    Tools.getInstance().ShowToast(getActivity(), "领取成功");
                                    if(webView != null)
                                        webView.goBack();
                                } else if(result.equals("error")) {
                                    Tools.getInstance().ShowToast(getActivity(), "领取失败");
                                    if(webView != null)
                                        webView.goBack();
                                } else if(result.equals("has_handle")) {
                                    Tools.getInstance().ShowToast(getActivity(), "请勿重复领取");
                                    if(webView != null)
                                        webView.reload();
                                } else {
                                    Tools.getInstance().ShowToast(getActivity(), "未知错误，请重试 或 联系客服");
                                }
                            } else {
                                Tools.getInstance().ShowToast(getActivity(), "系统错误，请点击重新");
                            }
                        }
                    });
                    return true;
                }
                if(url.contains("duobao_pre_look")) {
                    // The public IP is fetched asynchronously, so the cloud call is made inside
                    // the listener. The request carries the prize, the IP and the user id.
                    NetWorkUtils.deviceWANIPAddress(getActivity(), new NetWorkUtils.OnIpListener() {
                        @Override
                        public void OnListener(final String user_ip) {
                            String prize_id = Tools.getInstance().getUrlParam(url, "prize_id");
                            final AVUser user = AVUser.getCurrentUser();
                            // Saved here so the report sent after the ad names the same prize.
                            prizeId = prize_id;
                            Tools.getInstance().ShowHud(getActivity());
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("prize_id", prize_id);
                            params.put("user_ip", user_ip);
                            params.put("user_id", user.getObjectId());
                            AVCloud.callFunctionInBackground("duobao_pre_look", params, new FunctionCallback() {
                                @Override
                                public void done(Object o, AVException e) {
                                    handleResult((String) o, e);
                                }
                                public void handleResult(String result, AVException e) {
                                    Tools.getInstance().HideHud();
                                    if(e == null && result != null){
                                        // "ok" starts the reward ad. "no time" opens a dialog
                                        // whose first button starts the invite flow and whose
                                        // second does nothing. Any other string is shown as a
                                        // toast.
                                        if(result.equals("ok")) {
                                            showRewardAd();
                                        } else if(result.equals("no time")) {
                                            Tools.getInstance().showAd(getActivity(), "4小时后会再有5次机会", "次数用完了，休息一下",
                                                    "邀好友奖10张免看券","好的", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            prepareInvite();
                                                        }
                                                    }, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                        }
                                                    });
                                        } else if(result.equals("error")) {
                                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                                        } else {
                                            Tools.getInstance().ShowToast(getActivity(), result);
                                        }
                                    } else {
                                        Tools.getInstance().ShowToast(getActivity(), "系统错误，请点击重新");
                                    }
                                }
                            });
                        }
                    });

                    return true;
                }

                // Sends the same request as the pre-look branch plus nickname and image, but no ad
                // follows and prizeId is left unchanged.
                if(url.contains("duobao_no_look")) {
                    NetWorkUtils.deviceWANIPAddress(getActivity(), new NetWorkUtils.OnIpListener() {
                        @Override
                        public void OnListener(final String user_ip) {
                            String prize_id = Tools.getInstance().getUrlParam(url, "prize_id");
                            final AVUser user = AVUser.getCurrentUser();
                            Tools.getInstance().ShowHud(getActivity());
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("prize_id", prize_id);
                            params.put("user_ip", user_ip);
                            params.put("user_id", user.getObjectId());
                            params.put("user_name", user.getString("nickname"));
                            params.put("user_image", user.getString("image"));
                            AVCloud.callFunctionInBackground("duobao_no_look", params, new FunctionCallback() {
                                @Override
                                public void done(Object o, AVException e) {
                                    handleResult((String) o, e);
                                }
                                public void handleResult(String result, AVException e) {
                                    Tools.getInstance().HideHud();
                                    if(e == null && result != null){
                                        if(result.equals("ok")) {
                                            // On success, waits 1000 ms and then moves to the UI
                                            // thread to reload and toast. If the fragment has lost
                                            // its activity by then, nothing happens.
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                public void run() {
                                                    if(getActivity() == null)
                                                        return;
                                                    getActivity().runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if(webView != null)
                                                                webView.reload();
                                                            Tools.getInstance().ShowToast(getActivity(), "中奖概率提高了！");
                                                        }
                                                    });
                                                }
                                            }, 1000);
                                        } else if(result.equals("no time")) {
                                            Tools.getInstance().ShowToast(getActivity(), "没有免看券可用了");
                                        } else if(result.equals("error")) {
                                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                                        } else {
                                            Tools.getInstance().ShowToast(getActivity(), result);
                                        }
                                    } else {
                                        Tools.getInstance().ShowToast(getActivity(), "系统错误，请点击重新");
                                    }
                                }
                            });
                        }
                    });

                    return true;
                }
                // Prize-site pages are either loaded in place or opened in a separate
                // FreePrizeWebView screen. URLs matching no marker fall through to return false
                // and load in place.
                if(url.contains("http://shop.example/duobao5") || url.contains("http://shop.example/db_prize") || url.contains("http://shop.example/db_code")
                        || url.contains("http://shop.example/db_records") || url.contains("http://shop.example/db_rule")
                        || url.contains("http://shop.example/db_history") || url.contains("http://shop.example/db_rank") || url.contains("http://shop.example/redpacket3")) {
                    // Only the exact current main URL loads in this WebView; returning false lets
                    // it navigate normally.
                    if(url.equals(currentUrl))
                        return false;

                    // Opens a new screen unless the link points to duobao5 while currentUrl is on
                    // db_records or db_awards; in that case the tap is dropped. From the main
                    // page, a db_rule link opens FreePrizeWebView, and so does a duobao5 link
                    // whose query differs from currentUrl.
                    if(!url.contains("http://shop.example/duobao5") || (!currentUrl.contains("http://shop.example/db_records") && !currentUrl.contains("http://shop.example/db_awards"))) {
                        Intent intent = new Intent(getActivity(), FreePrizeWebView.class);
                        intent.putExtra("websiteUrl", url);
                        startActivity(intent);
                        // Plays a slide-in animation for the new screen in place of the default
                        // transition.
                        getActivity().overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                    }
                    return true;
                }
                return false;
            }
        };

        webView.setWebViewClient(mWebViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the HUD once progress passes 30, so the spinner from ShowHud goes away
                // before the page has fully loaded.
                if(newProgress > 30) {
                    Tools.getInstance().HideHud();
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            // Empty override, so page titles are not used.
            @Override
            public void onReceivedTitle(WebView view, String title) {

            }
        });

        // The WebView was added last and would draw over the toolbar. Bringing the toolbar to the
        // front keeps it visible.
        main_view.bringChildToFront((ViewGroup) rootView.findViewById(R.id.toolbar));
        //加载需要显示的网页
        final AVUser user = AVUser.getCurrentUser();
        // With no signed-in user nothing is loaded, and currentUrl keeps its earlier value.
        if(user != null) {
            currentUrl = "http://shop.example/duobao5?user_id="+user.getObjectId();
            webView.loadUrl(currentUrl);
            Tools.getInstance().ShowHud(getActivity());
        }
    }

    /**
     * Chains two cloud calls: one checks the item's status for this record, and only on "ok" the
     * second asks pdd_api for a purchase link, which is opened in the external app or in an in-app
     * page. The HUD is shown before each call and hidden in each callback.
     */
    private void openPddItem(final String item_id, final String record_id) {
        Tools.getInstance().ShowHud(getActivity());
        Map<String, String> params = new HashMap<String, String>();
        params.put("item_id", item_id);
        params.put("record_id", record_id);
        // "ok" moves on to link generation. "has_handle" and "out" show a message and reload the
        // page. Any other string shows the network toast.
        AVCloud.callFunctionInBackground("check_pdd_item_is_outtime", params, new FunctionCallback() {
            @Override
            public void done(Object o, AVException e) {
                handleResult((String) o, e);
            }
            public void handleResult(String result, AVException e) {
                Tools.getInstance().HideHud();
                if(e == null && result != null){
                    if(result.equals("ok")) {
                        Tools.getInstance().ShowHud(getActivity());
                        Map<String, String> pddParams = new HashMap<String, String>();
                        pddParams.put("api_type", "GENERATE_URL");
                        pddParams.put("pid", "YOUR_PDD_PID");
                        pddParams.put("goods_id", item_id);
                        pddParams.put("short_url", "true");
                        pddParams.put("custom_parameters", record_id);
                        AVCloud.callFunctionInBackground("pdd_api", pddParams, new FunctionCallback() {
                            @Override
                            public void done(Object o, AVException e) {
                                handleResult((String) o, e);
                            }
                            public void handleResult(String result, AVException e) {
                                Tools.getInstance().HideHud();
                                // A result of "error", a null result or a failed call goes to
                                // ShowError with e.
                                if(e == null && result != null && !result.equals("error")) {
                                    try {
                                        JSONObject json = JSONObject.parseObject(result);
                                        // Expected shape is
                                        // goods_promotion_url_generate_response.goods_promotion_url_list[0],
                                        // holding url, short_url and we_app_web_view_url. A
                                        // missing response object or an empty list shows the retry
                                        // toast.
                                        JSONObject response = json.getJSONObject("goods_promotion_url_generate_response");
                                        JSONArray urlArray = response == null ? null : response.getJSONArray("goods_promotion_url_list");
                                        if(urlArray != null && urlArray.size() > 0) {
                                            JSONObject urlInfo = urlArray.getJSONObject(0);
                                            String url = urlInfo.getString("url");
                                            try {
                                                // The web host in url is replaced with an app scheme
                                                // so the VIEW intent opens the shopping app
                                                // directly. NEW_TASK starts it in its own task.
                                                url = url.replace("https://mobile.yangkeduo.com", "pinduoduo://com.xunmeng.pinduoduo");
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(intent);
                                                Tools.getInstance().ShowToast(getActivity(), "付款后，记得刷新本页面");
                                            } catch (ActivityNotFoundException ex) {
                                                url = urlInfo.getString("short_url");
                                                if(Tools.getInstance().isAppExist(getActivity(), "com.tencent.mm")) {
                                                    url = urlInfo.getString("we_app_web_view_url");
                                                }

                                                Intent intent = new Intent(getActivity(), SelItemWeb.class);
                                                intent.putExtra("websiteUrl", url);
                                                startActivity(intent);
                                            }
                                        } else {
                                            Tools.getInstance().ShowToast(getActivity(), "出错，请重试 或 联系客服");
                                        }
                                    } catch (JSONException err) {
                                        err.printStackTrace();
                                        Tools.getInstance().ShowToast(getActivity(), "出错，请重试 或 联系客服");
                                    }
                                }else{
                                    Tools.getInstance().ShowError(getActivity(), e);
                                }
                            }
                        });
                    } else if(result.equals("has_handle")) {
                        Tools.getInstance().ShowToast(getActivity(), "请勿重复领取");
                        if(webView != null)
                        webView.reload();
                    } else if(result.equals("out")) {
                        Tools.getInstance().ShowToast(getActivity(), "由于商家不再售卖该商品，故将原价的现金，已转入您账户，可提现");
                        if(webView != null)
                           webView.reload();
                    }  else {
                        Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                    }
                } else if(result == null) {
                    Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                } else {
                    Tools.getInstance().ShowError(getActivity(), e);
                }
            }
        });
    }

    /**
     * Ensures a short invite URL exists, then shares the poster. The short URL is fetched once and
     * reused.
     */
    private void prepareInvite() {
        AVUser user = AVUser.getCurrentUser();
        // Only the first successful lookup reaches the server; later calls go straight to
        // shareInvitePoster.
        if(shortInviteUrl == null) {
            Tools.getInstance().ShowHud(getActivity());
            String longUrl = "http://invite.example/invite3?userId="+user.getObjectId();
            Map<String, String> params = new HashMap<String, String>();
            params.put("normal_url", longUrl);
            AVCloud.callFunctionInBackground("get_normal_short_url", params, new FunctionCallback() {
                @Override
                public void done(Object o, AVException e) {
                    handleResult((String) o, e);
                }
                public void handleResult(String shortUrl, AVException e) {
                    Tools.getInstance().HideHud();
                    // When e is null, shortUrl is stored even if it is null. A null value leaves
                    // the cache empty, so the next call fetches again.
                    if(e == null) {
                        shortInviteUrl = shortUrl;
                        shareInvitePoster();
                    } else {
                        Tools.getInstance().ShowError(getActivity(), e);
                    }
                }
            });
        } else {
            shareInvitePoster();
        }
    }

    /**
     * Runs in two passes. The first pass downloads the poster, draws the QR on it and stores
     * shareBitmap, then calls itself. That second call, or any later call, takes the share branch.
     */
    private void shareInvitePoster() {
        if(shareBitmap == null) {
            Tools.getInstance().ShowHud(getActivity());
            final Activity activity = getActivity();

            // The download runs off the main thread. The activity is captured beforehand, so
            // runOnUiThread still has a target if the fragment detaches in the meantime.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap poster = ShareManager.downloadImg2(activity, "https://static.shop.example/hb17.png");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the fragment has detached by the time the download finishes, the
                            // HUD is hidden and nothing else is done.
                            if(getActivity() == null) {
                                Tools.getInstance().HideHud();
                                return;
                            }
                            if(poster == null) {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(getActivity(),"生成推广图出错，请重试 或 联系客服");
                                return;
                            }
                            int code_color = Color.RED;
                            boolean code_center = true;
                            String url = "http://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
                            InviteConfig config = new InviteConfig();
                            config.url = url;
                            config.code_color = code_color;
                            config.code_center = code_center;
                            // Places the code at left 642, top 1566, and makes it 176 px wide and
                            // tall (818 - 642 and 1742 - 1566) in the poster's pixel space. Only
                            // its width sizes the square QR bitmap below.
                            config.qr_size = new Rect(642, 1566, 818, 1742);
                            config.code_size = new Rect(0, 905, 750, 1030);
                            // The QR encodes shortInviteUrl, so this must run after prepareInvite
                            // has filled it.
                            Bitmap QR = QRCodeUtil.createQRCodeBitmap(shortInviteUrl, config.qr_size.width(), config.qr_size.width());
                            if(QR == null) {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(getActivity(),"生成推广图出错，请重试 或 联系客服");
                                return;
                            }
                            // Passes the poster, the QR and the top-left corner 642, 1566 of
                            // qr_size. Setting shareBitmap before the call below makes that call
                            // share instead of rebuilding.
                            shareBitmap = ImageUtil.createWaterMaskImage(poster, QR, config.qr_size.left, config.qr_size.top);
                            Tools.getInstance().HideHud();
                            shareInvitePoster();
                        }
                    });

                }
            }).start();
        } else {
            AVUser user = AVUser.getCurrentUser();
            // invite_id is read with getInt and filled into %d, and the short URL goes into %s.
            // Locale.CHINESE fixes how the number is formatted.
            String desc = String.format(Locale.CHINESE, "购物返现全网最高，极速提现，每日分红，客服良心服务！\n------\n复制这条信息*%d*\n打开乐享APP，限时领取5次夺宝机会\n------\n下载链接:%s", user.getInt("invite_id"), shortInviteUrl);
            ShareUtil.share(getActivity(), shareBitmap, desc, shortInviteUrl);
        }
    }

    /**
     * Clears the flag before loading, so a verification left over from an earlier ad cannot count
     * for this one.
     */
    private void showRewardAd() {
        rewardVerified = false;
        Tools.getInstance().ShowHud(getActivity());
        // Passes orientation 1 as given to loadRewardVideo.
        loadRewardVideo("YOUR_REWARD_AD_CODE_ID", 1);
    }

    /**
     * Builds an ad request tied to the current user and a named reward, loads it, and shows it as
     * soon as it is loaded. Each outcome ends in reportAdWatched or reportAdSkipped, except
     * closing without verification.
     */
    private void loadRewardVideo(String CodeId, int orientation) {
        final AVUser user = AVUser.getCurrentUser();
        //创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(CodeId)
                .setSupportDeepLink(true)
                //期望模板广告的大小,单位dp
                .setExpressViewAcceptedSize(500, 500)
                .setImageAcceptedSize(1080,1920)
                .setRewardName("免费抽奖") //奖励的名称
                .setRewardAmount(1)   //奖励的数量
                .setUserID(user.getObjectId())//用户id
                .setMediaExtra("duobao") //附加参数
                .setOrientation(orientation) //期望视频的播放方向
                .build();
        // A load error shows the SDK message and reports the draw as not watched, so the server
        // still receives a result for prizeId.
        adNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                Tools.getInstance().ShowToast(getActivity(), message);
                reportAdSkipped();
            }

            //视频资源缓存到本地的回调
            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
            }

            //视频广告的素材加载完毕的回调
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                // Listeners are attached before showRewardVideoAd, so no callback from the shown
                // ad is missed.
                rewardVideoAd = ad;
                rewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        // Reports a watch only when onRewardVerify passed true. Resetting the flag
                        // first stops a second close from reporting again. A close without
                        // verification reports nothing here.
                        if(rewardVerified) {
                            rewardVerified = false;
                            //广告完整播放了
                            reportAdWatched();
                        }
                    }

                    //视频播放完成回调
                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onVideoError() {
                        //视频播放出错了
                        reportAdSkipped();
                    }

                    //奖励验证回调
                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                        //视频完整播放了
                        rewardVerified = rewardVerify;
                    }

                    @Override
                    public void onSkippedVideo() {
                        //跳过了广告
                        reportAdSkipped();
                    }
                });
                rewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {

                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {

                    }
                });
                //该方法直接展示广告
                rewardVideoAd.showRewardVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "duobao_score");

                // Cleared right after showing, so the field never keeps an ad that has already
                // been shown.
                rewardVideoAd = null;
            }
        });
    }

    /**
     * Sends duobao_after_look with has_look "1" for the saved prizeId. On "ok" it waits 1000 ms,
     * then reloads and toasts on the UI thread. "error" or a failed call shows a network toast,
     * and any other string is shown as is.
     */
    private void reportAdWatched() {
        //统计
        NetWorkUtils.deviceWANIPAddress(getActivity(), new NetWorkUtils.OnIpListener() {
            @Override
            public void OnListener(final String user_ip) {
                final AVUser user = AVUser.getCurrentUser();
                Tools.getInstance().ShowHud(getActivity());
                Map<String, String> params = new HashMap<String, String>();
                params.put("prize_id", prizeId);
                params.put("has_look", "1");
                params.put("user_id", user.getObjectId());
                params.put("user_ip", user_ip);
                params.put("user_name", user.getString("nickname"));
                params.put("user_image", user.getString("image"));
                AVCloud.callFunctionInBackground("duobao_after_look", params, new FunctionCallback() {
                    @Override
                    public void done(Object o, AVException e) {
                        handleResult((String) o, e);
                    }
                    public void handleResult(String result, AVException e) {
                        Tools.getInstance().HideHud();
                        if (e == null && result != null) {
                            if (result.equals("ok")) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        if(getActivity() == null)
                                            return;
                                        getActivity().runOnUiThread(new Runnable() {
                                            public void run() {
                                                if(webView != null)
                                                    webView.reload();
                                                Tools.getInstance().ShowToast(getActivity(), "中奖概率提高了！");
                                            }
                                        });
                                    }
                                }, 1000);
                            } else if (result.equals("error")) {
                                Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                            } else {
                                Tools.getInstance().ShowToast(getActivity(), result);
                            }
                        } else {
                            Tools.getInstance().ShowToast(getActivity(), "网络错误，请重试 或 联系客服");
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the same report with has_look "0". The result is not shown to the user; only the HUD
     * is hidden.
     */
    private void reportAdSkipped() {
        //统计
        NetWorkUtils.deviceWANIPAddress(getActivity(), new NetWorkUtils.OnIpListener() {
            @Override
            public void OnListener(final String user_ip) {
                final AVUser user = AVUser.getCurrentUser();
                Tools.getInstance().ShowHud(getActivity());
                Map<String, String> params = new HashMap<String, String>();
                params.put("prize_id", prizeId);
                params.put("has_look", "0");
                params.put("user_id", user.getObjectId());
                params.put("user_ip", user_ip);
                params.put("user_name", user.getString("nickname"));
                params.put("user_image", user.getString("image"));
                AVCloud.callFunctionInBackground("duobao_after_look", params, new FunctionCallback() {
                    @Override
                    public void done(Object o, AVException e) {
                        handleResult((String) o, e);
                    }
                    public void handleResult(String result, AVException e) {
                        Tools.getInstance().HideHud();
                        if (e == null && result != null) {
                            if (result.equals("ok")) {

                            } else if (result.equals("error")) {

                            } else {

                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Has an empty body, so the call from setupWebView has no effect.
     */
    private void placeholder() {

    }
}
