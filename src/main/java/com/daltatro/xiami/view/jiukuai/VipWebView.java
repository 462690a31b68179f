/*
 * Hosts a Tencent X5 WebView that loads the page named by the "websiteUrl" intent extra. It
 * catches navigations whose URLs carry markers or app schemes and turns them into native actions:
 * VIP purchase, phone top-up checks, hand-offs to other apps and the invite-code dialog. A
 * purchase runs as follows: startAlipay or startWxPay asks a LeanCloud cloud function for a signed
 * order and launches the payment SDK. When payment succeeds, buyVip asks the server to confirm and
 * then reloads the page. Alipay results come back through payHandler; WeChat results come back
 * through the shared Tools.wxpaySuc flag, checked in onResume using the orderId saved in
 * startWxPay.
 */
package com.daltatro.xiami.view.jiukuai;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.js.ShareSDKUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.BarUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.fulishe.JiZanActivity;
import com.daltatro.xiami.view.me.Invite2Activity;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.PayResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Overrides getLayoutId and initView from MyBaseActivity, and keeps its views and payment state in
 * instance fields shared by the callbacks below.
 */
public class VipWebView extends MyBaseActivity {
    /**
     * Built in code in initView and added to webGroup rather than inflated. onDestroy sets it back
     * to null, and the delayed reload in buyVip checks for that.
     */
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Read from the intent in initView. When it is absent, initView returns before loading
     * anything.
     */
    private String websiteUrl;
    private TextView titleView;
    /**
     * Fixed title from the "title" extra, turned into an empty string when missing.
     * onReceivedTitle shows it instead of the page title only when it is longer than 2 characters.
     */
    private String title;
    private ImageView loadingImg;
    /**
     * Assigned in initView only after websiteUrl is known to be non-null. It is shown for pages
     * whose URL contains "invite_vip" and hidden again when the user navigates back.
     */
    private ViewGroup inviteBtn;
    private ViewGroup webGroup;
    /**
     * Holds milliseconds after startAlipay but seconds after startWxPay, because the two build
     * their order keys in different units.
     */
    long timestamp = 0;
    /**
     * Written on the background thread in startWxPay from the "order_id" field of the sign
     * response. onResume later passes it to buyVip once WeChat reports success.
     */
    private String orderId;

    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            // Only messages with what == 1 are handled, matching the value startAlipay sets.
            if (msg.what == 1) {
                PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                Map<String, String> map = (Map<String, String>) msg.obj;
                String resultInfo = payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // Status "9000" is the only one treated as success, and it is the only branch that
                // goes on to buyVip.
                if (TextUtils.equals(resultStatus, "9000")) {
                    Tools.getInstance().ShowHud(VipWebView.this,"稍等，处理中...");
                    // Despite its key, this holds the composite order key from startAlipay in the
                    // form "<objectId>,<millis>,<type>", not a phone number.
                    String phone = map.get("xmzk_phone");
                    String paytype = map.get("xmzk_type");
                    Handler handler1 = new Handler(Looper.getMainLooper());
                    Runnable r1 = new Runnable() {
                        public void run() {
                            buyVip(phone);
                        }
                    };
                    // buyVip runs 3000 ms later on the main looper, and the HUD shown just above
                    // stays up meanwhile. buyVip shows the HUD again and hides it in its own
                    // callback.
                    handler1.postDelayed(r1, 3000);
                } else if (TextUtils.equals(resultStatus, "8000")) {
                    Toast.makeText(VipWebView.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(resultStatus, "4000")) {
                    Toast.makeText(VipWebView.this, "订单支付失败", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(resultStatus, "5000")) {
                    Toast.makeText(VipWebView.this, "重复请求", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(resultStatus, "6001")) {
                    Toast.makeText(VipWebView.this, "用户中途取消", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(resultStatus, "6002")) {
                    Toast.makeText(VipWebView.this, "网络连接出错", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.equals(resultStatus, "6004")) {
                    Toast.makeText(VipWebView.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(VipWebView.this, "未知错误,请联系客服", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };


    @Override
    protected int getLayoutId() {
        // The layout must contain the ids looked up in initToolbar and initView, such as webGroup,
        // loading_img and invite_btn.
        return R.layout.activity_selitemweb;
    }

    /**
     * Returns true when the app has taken over the URL, so the WebView does not load it, and false
     * to let the WebView load it. Checks run in order and the first match wins. Most tests are
     * plain contains() calls that also match query strings, so a URL containing both "toxieyi" and
     * "vip_pay" only takes the toxieyi branch.
     */
    private boolean handleUrl(final WebView view, final String url) {
        if (url.contains("toxieyi")) {
            // The target is pulled out by Tools.getParam under the name "toxieyi" and handed to
            // Tools.handleAdClick.
            final String path = Tools.getInstance().getParam(url, "toxieyi");
            // Targets containing "fuli_buy" need the cached current user's is_vip to be exactly 1.
            // Any other value shows the "super members only" toast and nothing opens.
            if (path.contains("fuli_buy")) {
                LCUser currentUser = LCUser.getCurrentUser();
                int is_vip = currentUser.getInt("is_vip");
                if (is_vip == 1) {
                    Tools.getInstance().handleAdClick(VipWebView.this, path);
                } else {
                    Tools.getInstance().ShowToast(VipWebView.this, "超级会员才能领取哦～");
                }
            } else {
                Tools.getInstance().handleAdClick(VipWebView.this, path);
            }
            return true;
        }

        if (url.contains("vip_pay")) {
            // Position 0 in the dialog list is Alipay and any other position is WeChat Pay. Either
            // way the extracted value travels on as the pay type.
            final String type = Tools.getInstance().getParam(url, "vip_pay");
            new XPopup.Builder(VipWebView.this)
                    .asCenterList("选择支付方式", new String[]{"支付宝支付", "微信支付"},
                            new OnSelectListener() {
                                @Override
                                public void onSelect(int position, String text) {
                                    if (position == 0) {
                                        startAlipay(type);
                                    } else {
                                        startWxPay(type);
                                    }
                                }
                            })
                    .show();
            return true;
        }

        // The number after the "huafei" marker must be exactly 11 characters and all digits. An
        // 11-digit string passes; a 10-digit one, or one containing a dash, gets the "wrong phone
        // number" toast. StringUtils.isNumeric is false for an empty string.
        if (url.startsWith("huafei:")) {
            final String phone = Tools.getInstance().getParam(url, "huafei");
            boolean isR = false;
            if (phone != null && phone.length() == 11 && StringUtils.isNumeric(phone)) {
                isR = true;
            }
            if (isR) {
                Tools.getInstance().ShowHud(VipWebView.this);
                Map<String, Object> params = new HashMap<>();
                params.put("phone", phone);
                // The check_mobilephone cloud function replies with a JSON string. A "code" of 0
                // lets the user pick a payment method; any other code shows the reply's "msg"
                // text. A transport error is shown through Tools.ShowError after the HUD is
                // hidden.
                LCCloud.<String>callFunctionInBackground("check_mobilephone", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String res, LCException e) {
                        Tools.getInstance().HideHud();
                        if (e != null) {
                            Tools.getInstance().ShowError(VipWebView.this, e);
                        } else {
                            JSONObject obj = JSON.parseObject(res);
                            int code = obj.getIntValue("code");
                            if (code == 0) {
                                new XPopup.Builder(VipWebView.this)
                                        .asCenterList("选择支付方式", new String[]{"支付宝支付", "微信支付"},
                                                new OnSelectListener() {
                                                    @Override
                                                    public void onSelect(int position, String text) {
                                                        if (position == 0) {
                                                            // Here the whole intercepted URL, not the extracted
                                                            // number, is passed as the type to startAlipay and
                                                            // startWxPay.
                                                            startAlipay(url);
                                                        } else {
                                                            startWxPay(url);
                                                        }
                                                    }
                                                })
                                        .show();
                            } else {
                                String err = obj.getString("msg");
                                Tools.getInstance().ShowToast(VipWebView.this, err);
                            }
                        }
                    }
                }));
            } else {
                Tools.getInstance().ShowToast(VipWebView.this, "手机号填写错误!");
            }
            return true;
        }

        if (url.contains("yybt")) {
            // Opening the page in SelItemWeb waits for BindWxUtils to call onbind. The target URL
            // carries the current user's object id as user_id.
            BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                @Override
                public void onbind() {
                    LCObject user = LCUser.getCurrentUser();
                    Intent intent = new Intent(VipWebView.this, SelItemWeb.class);
                    intent.putExtra("websiteUrl", "https://vipshop.example/mdbuy?user_id=" + user.getObjectId());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }, VipWebView.this);
            return true;
        }

        if (url.contains("toweb")) {
            // The extracted path is loaded in this same WebView, and returning true keeps the
            // marker URL itself from loading.
            final String path = Tools.getInstance().getParam(url, "toweb");
            view.loadUrl(path);
            return true;
        }

        if (url.startsWith("weixin://")) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // FLAG_ACTIVITY_NEW_TASK starts the target app in its own task. When no app can
                // handle the URI, the catch shows a "WeChat not installed" toast.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(VipWebView.this, "没有安装微信!", Toast.LENGTH_SHORT).show();
            }
            return true;
        }

        if (url.startsWith("pinduoduo://")) {
            // Installation is checked through Tools before the intent is sent. When the app is
            // missing, or the intent fails, the URL is still reported as handled, so nothing
            // happens on screen.
            boolean is_installed = Tools.getInstance().isPddExist(VipWebView.this);
            if (is_installed) {
                Uri uri = Uri.parse(url);
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
            return true;
        }

        // For these app schemes a failed hand-off returns false, so the WebView goes on and tries
        // to load the URL itself.
        if (url.startsWith("alipays://") || url.startsWith("alipay://")
                || url.startsWith("me.ele://")
                || url.startsWith("com.sankuai.meituan://")
                || url.startsWith("tbopen://")) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                return false;
            }
            return true;
        }

        // Same hand-off as above for the mqqapi scheme, again returning false when no app can take
        // it.
        if (url.startsWith("mqqapi://")) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException | SecurityException e) {
                return false;
            }
            return true;
        }

        // Returns false so the invite page still loads in the WebView, with the invite button
        // brought above it.
        if (url.contains("invite_vip")) {
            webGroup.bringChildToFront(inviteBtn);
            inviteBtn.setVisibility(View.VISIBLE);
            return false;
        }

        if (url.contains("zero_vip")) {
            // Opening JiZanActivity waits until BindWxUtils reports the WeChat binding through
            // onbind.
            BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                @Override
                public void onbind() {
                    Intent intent = new Intent(VipWebView.this, JiZanActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }, VipWebView.this);
            return true;
        }

        // Only after binding does the VIP check run. A user with is_vip 1 gets a toast, and
        // everyone else gets the invite-code dialog.
        if (url.contains("code_or_invite")) {
            BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                @Override
                public void onbind() {
                    LCUser nouser = LCUser.getCurrentUser();
                    int is_vip = nouser.getInt("is_vip");
                    if (is_vip == 1) {
                        Tools.getInstance().ShowToast(VipWebView.this, "您已经是超级会员了");
                    } else {
                        showInviteDialog();
                    }
                }
            }, VipWebView.this);
            return true;
        }

        // Any URL not matched above loads normally in the WebView.
        return false;
    }

    /**
     * The "xmzk_vip_fuka" type is blocked only when is_vip is 0; any other value, including 1,
     * passes. The order key sent to the server as "phone" is "<objectId>,<millis>,<type>", and the
     * same key returns in the result map so buyVip can confirm it.
     */
    final void startAlipay(final String type) {
        LCObject user = LCUser.getCurrentUser();
        if (type.equals("xmzk_vip_fuka")) {
            int isVip = user.getInt("is_vip");
            if (isVip == 0) {
                Tools.getInstance().ShowToast(VipWebView.this, "超级会员才能购买副卡，赠送好友");
                return;
            }
        }
        Date d = new Date();
        // Milliseconds here, unlike the seconds used in startWxPay.
        timestamp = d.getTime();
        String phone = user.getObjectId() + "," + timestamp + "," + type;
        final String fphone = phone;
        Tools.getInstance().ShowHud(VipWebView.this);
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("phone", phone);
        // get_pay_sign returns the signed Alipay order string. The HUD is hidden first on both the
        // error and success paths.
        LCCloud.<String>callFunctionInBackground("get_pay_sign", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String res, LCException e) {
                Tools.getInstance().HideHud();
                if (e != null) {
                    Tools.getInstance().ShowError(VipWebView.this, e);
                } else {
                    final String orderInfo = res;
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // payV2 blocks until the Alipay screen returns, so it runs on a new
                            // thread rather than the main thread. Its result can only reach the UI
                            // through payHandler.
                            PayTask alipay = new PayTask(VipWebView.this);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            // These keys are added to the SDK's result map so payHandler can read
                            // the order key back without touching shared fields.
                            result.put("xmzk_type", type);
                            result.put("xmzk_phone", fphone);
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            payHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }
        }));
    }

    /**
     * Applies the same "xmzk_vip_fuka" VIP rule as startAlipay, but builds a shorter key from the
     * user's invite_id and the time in seconds. For example, invite_id 12345 at second 1000 gives
     * "12345-1000".
     */
    final void startWxPay(final String type) {
        LCObject user = LCUser.getCurrentUser();
        if (type.equals("xmzk_vip_fuka")) {
            int isVip = user.getInt("is_vip");
            if (isVip == 0) {
                Tools.getInstance().ShowToast(VipWebView.this, "超级会员才能购买副卡，赠送好友");
                return;
            }
        }
        Date d = new Date();
        timestamp = d.getTime() / 1000;
        int iid = user.getInt("invite_id");
        String phone = iid + "-" + timestamp;

        Tools.getInstance().ShowHud(VipWebView.this);
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("phone", phone);
        // A null reply, or the literal string "error", stops the flow with a message. Otherwise
        // the reply is JSON with "order_id" and the WeChat request fields.
        LCCloud.<String>callFunctionInBackground("get_wxpay_sign", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String res, LCException e) {
                Tools.getInstance().HideHud();
                if (e != null || res == null) {
                    Tools.getInstance().ShowError(VipWebView.this, e);
                } else {
                    final String orderInfo = res;
                    if (orderInfo.equals("error")) {
                        Tools.getInstance().ShowToast(VipWebView.this, "网络错误，请重试");
                    } else {
                        Runnable payRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // orderId is written on this background thread and read later on
                                // the main thread in onResume, after the WeChat screen returns.
                                JSONObject jobj = JSON.parseObject(orderInfo);
                                orderId = jobj.getString("order_id");
                                PayReq request = new PayReq();
                                request.appId = jobj.getString("appId");
                                request.partnerId = jobj.getString("partnerId");
                                request.prepayId = jobj.getString("prepayId");
                                // The package value is fixed to "Sign=WXPay" rather than taken
                                // from the server reply.
                                request.packageValue = "Sign=WXPay";
                                request.nonceStr = jobj.getString("nonceStr");
                                request.timeStamp = jobj.getString("timeStamp");
                                request.sign = jobj.getString("sign");
                                // The request goes through the shared API object held by Tools. No
                                // result comes back here; success is only seen through
                                // Tools.wxpaySuc in onResume.
                                Tools.getInstance().miniprograme_api.sendReq(request);
                            }
                        };
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    }
                }
            }
        }));
    }

    /**
     * Wires up the toolbar's back, refresh and close buttons. Back walks the web history first and
     * only closes the activity when there is no history left.
     */
    private void initToolbar() {
        ViewGroup toolbar = findViewById(R.id.toolbar);
        // Pushes the toolbar down by the status bar height, so the page header sits below the
        // status bar.
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);

        // The view returned by BarUtils.setStatusBarColor then gets the shape_liner_color3
        // drawable as its background.
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        titleView = (TextView) findViewById(R.id.title);
        // A placeholder that onReceivedTitle replaces once the page title arrives.
        titleView.setText("加载中...");

        ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                    // The invite button belongs to the invite_vip page, so it is hidden when
                    // leaving that page by going back.
                    if (inviteBtn.getVisibility() == View.VISIBLE) {
                        inviteBtn.setVisibility(View.GONE);
                    }
                } else {
                    finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                }
            }
        });

        ImageButton refeshBtn = (ImageButton) findViewById(R.id.refresh_btn);
        refeshBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                webView.reload();
            }
        });

        ImageButton closeBtn = (ImageButton) findViewById(R.id.close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    /**
     * The cloud function vip_buy gets the order key as "phone". That key is the composite string
     * on the Alipay path and the order id on the WeChat path. Only an "ok" reply refreshes
     * anything; every other reply shows a toast.
     */
    private void buyVip(final String phone) {
        Tools.getInstance().ShowHud(VipWebView.this);
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        LCCloud.<String>callFunctionInBackground("vip_buy", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String res, LCException e) {
                Tools.getInstance().HideHud();
                if (e != null) {
                    Tools.getInstance().ShowError(VipWebView.this, e);
                } else {
                    // A null reply and "wrong get alipay_order" share the same "system error, tap
                    // to retry" toast, while "no get alipay_order" reports that nothing was paid.
                    if (res == null) {
                        Tools.getInstance().ShowToast(VipWebView.this, "系统错误, 请点击重试");
                    } else if (res.equals("wrong get alipay_order")) {
                        Tools.getInstance().ShowToast(VipWebView.this, "系统错误, 请点击重试");
                    } else if (res.equals("no get alipay_order")) {
                        Tools.getInstance().ShowToast(VipWebView.this, "未支付");
                    } else if (res.equals("no user")) {
                        Tools.getInstance().ShowToast(VipWebView.this, "不存在该用户");
                    } else if (res.equals("ok")) {
                        // After "ok", the HUD is shown again, and 2000 ms later r1 posts r2, which
                        // hides the HUD and refreshes the page and user.
                        Tools.getInstance().ShowHud(VipWebView.this);
                        Handler handler1 = new Handler(Looper.getMainLooper());
                        Runnable r1 = new Runnable() {
                            public void run() {
                                Handler handler2 = new Handler(Looper.getMainLooper());
                                Runnable r2 = new Runnable() {
                                    public void run() {
                                        Tools.getInstance().HideHud();
                                        // The activity may be destroyed during the 2-second wait,
                                        // and onDestroy sets webView to null, so the reload is
                                        // skipped then.
                                        if (webView != null) {
                                            webView.reload();
                                        }
                                        LCUser user = LCUser.getCurrentUser();
                                        // The cached user is fetched again so the new VIP state is
                                        // current before Tools.refreshMeView runs. The callback
                                        // ignores any fetch error.
                                        user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                            @Override
                                            public void done(LCObject lcObject, LCException e) {
                                                Tools.getInstance().refreshMeView();
                                            }
                                        }));
                                    }
                                };
                                handler2.post(r2);
                            }
                        };
                        handler1.postDelayed(r1, 2000);
                    } else if (res.equals("error")) {
                        Tools.getInstance().ShowToast(VipWebView.this, "购买失败");
                    } else {
                        Tools.getInstance().ShowToast(VipWebView.this, "未知错误，请重试 或 联系客服");
                    }
                }
            }
        }));
    }

    /**
     * inviteId must be digits only, because Integer.valueOf below would throw on anything else;
     * showInviteDialog only passes digit strings. A code equal to the user's own invite_id is
     * refused at once.
     */
    private void bindInviteCode(final String inviteId) {
        LCObject user = LCUser.getCurrentUser();
        int myid = user.getInt("invite_id");
        if (inviteId.equals(String.valueOf(myid))) {
            Tools.getInstance().ShowToast(VipWebView.this, "不能填写自己的邀请码");
        } else {
            // Accepts 5 to 9 characters. "1234" is refused, and "123456789" is accepted and stays
            // below the int limit of 2,147,483,647, so the parse cannot overflow.
            if (inviteId.length() >= 5 && inviteId.length() < 10) {
                    Tools.getInstance().ShowHud(VipWebView.this);
                    // Looks up the owner of the code in the _User class by its numeric invite_id,
                    // taking the first match.
                    LCQuery<LCUser> query = new LCQuery<>("_User");
                    query.whereEqualTo("invite_id", Integer.valueOf(inviteId));
                    query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCUser>() {
                        @Override
                        public void done(final LCUser parentuser, LCException e) {
                            if (parentuser != null) {
                                final LCUser user = LCUser.getCurrentUser();
                                int isvip = parentuser.getInt("is_vip");
                                int card_count = parentuser.getInt("vip_card_count");
                                final String userParentId = user.getString("parent_user_id");
                                final String parentuserid = parentuser.getString("parent_user_id");
                                // the code of a friend invited by this user is refused unless this user already has a parent
                                if ((userParentId != null && userParentId.length() >= 1)
                                        || parentuserid == null || !parentuserid.equals(user.getObjectId())) {
                                        // The code's owner must have is_vip exactly 1 and at least
                                        // one vip_card_count left, or the user gets a toast and
                                        // the HUD is hidden.
                                        if (isvip == 1) {
                                            if (card_count < 1) {
                                                Tools.getInstance().HideHud();
                                                Tools.getInstance().ShowToast(VipWebView.this, "太晚了，副卡已经被领完了！");
                                            } else {
                                                // A user whose parent_user_id is longer than 6
                                                // characters already has a parent, so only a VIP
                                                // card is claimed via get_super_vip_card. A user
                                                // without one first gets an invite record and then
                                                // invite_friend_suc_new.
                                                if (userParentId != null && userParentId.length() > 6) {
                                                    Map<String, Object> params = new HashMap<>();
                                                    params.put("user_id", user.getObjectId());
                                                    params.put("friend_id", parentuser.getObjectId());
                                                    LCCloud.<Number>callFunctionInBackground("get_super_vip_card", params)
                                                            .subscribe(ObserverBuilder.buildSingleObserver(
                                                                    new FunctionCallback<Number>() {
                                                                        @Override
                                                                        public void done(Number res, LCException e) {
                                                                            Tools.getInstance().HideHud();
                                                                            if (e == null) {
                                                                                // A result of 1 means success and triggers a user
                                                                                // refresh. The values -1, -2 and -3 map to network
                                                                                // error, owner not a super member, and no cards
                                                                                // left; anything else is "unknown error".
                                                                                int i = res.intValue();
                                                                                if (i == 1) {
                                                                                    user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(
                                                                                            new GetCallback<LCObject>() {
                                                                                                @Override
                                                                                                public void done(LCObject lcObject, LCException e) {
                                                                                                    Tools.getInstance().refreshMeView();
                                                                                                }
                                                                                            }
                                                                                    ));
                                                                                } else {
                                                                                    if (i == -1) {
                                                                                        Tools.getInstance().ShowToast(VipWebView.this, "网络错误");
                                                                                    } else if (i == -2) {
                                                                                        Tools.getInstance().ShowToast(VipWebView.this, "该邀请码所属的用户不是超级会员!");
                                                                                    } else if (i == -3) {
                                                                                        Tools.getInstance().ShowToast(VipWebView.this, "太晚了，副卡已经被领完了！");
                                                                                    } else {
                                                                                        Tools.getInstance().ShowToast(VipWebView.this, "未知错误");
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                Tools.getInstance().ShowError(VipWebView.this, e);
                                                                            }
                                                                        }
                                                                    }
                                                            ));
                                                } else {
                                                    // Records the invitation in wx_invite_user with the
                                                    // user's WeChat union id, nickname and image, and
                                                    // with state and is_vip both set to 1.
                                                    final LCObject invite = new LCObject("wx_invite_user");
                                                    invite.put("wx_union_id", user.getString("wx_union_id"));
                                                    invite.put("invite_user_id", parentuser.getObjectId());
                                                    invite.put("name", user.getString("nickname"));
                                                    invite.put("image", user.getString("image"));
                                                    invite.put("user_id", user.getObjectId());
                                                    invite.put("state", 1);
                                                    invite.put("is_vip", 1);
                                                    invite.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                                        @Override
                                                        public void done(LCException e) {
                                                            // A failed save ends the chain here.
                                                            // invite_friend_suc_new is never called, and the HUD
                                                            // is hidden with the error shown.
                                                            if (e != null) {
                                                                Tools.getInstance().HideHud();
                                                                Tools.getInstance().ShowError(VipWebView.this, e);
                                                                return;
                                                            }
                                                            Map<String, Object> params = new HashMap<>();
                                                            params.put("unionid", user.getString("wx_union_id"));
                                                            params.put("user_id", user.getObjectId());
                                                            params.put("friend_id", parentuser.getObjectId());
                                                            // The code travels as the string "1", not a number.
                                                            params.put("code", "1");
                                                            LCCloud.<Number>callFunctionInBackground("invite_friend_suc_new", params)
                                                                    .subscribe(ObserverBuilder.buildSingleObserver(
                                                                            new FunctionCallback<Number>() {
                                                                                @Override
                                                                                public void done(Number res, LCException e) {
                                                                                    Tools.getInstance().HideHud();
                                                                                    if (e == null) {
                                                                                        // Same result handling as above, except that -2
                                                                                        // means the user was already invited and -3 means
                                                                                        // the inviter cannot be someone the user invited.
                                                                                        int i = res.intValue();
                                                                                        if (i == 1) {
                                                                                            user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(
                                                                                                    new GetCallback<LCObject>() {
                                                                                                        @Override
                                                                                                        public void done(LCObject lcObject, LCException e) {
                                                                                                            Tools.getInstance().refreshMeView();
                                                                                                        }
                                                                                                    }
                                                                                            ));
                                                                                        } else {
                                                                                            if (i == -1) {
                                                                                                Tools.getInstance().ShowToast(VipWebView.this, "网络错误");
                                                                                            } else if (i == -2) {
                                                                                                Tools.getInstance().ShowToast(VipWebView.this, "已经是被邀请的");
                                                                                            } else if (i == -3) {
                                                                                                Tools.getInstance().ShowToast(VipWebView.this, "不能被邀请的好友的邀请");
                                                                                            } else {
                                                                                                Tools.getInstance().ShowToast(VipWebView.this, "未知错误");
                                                                                            }
                                                                                        }
                                                                                    } else {
                                                                                        Tools.getInstance().ShowError(VipWebView.this, e);
                                                                                    }
                                                                                }
                                                                            }
                                                                    ));
                                                        }
                                                    }));
                                                }
                                            }
                                        } else {
                                            Tools.getInstance().HideHud();
                                            Tools.getInstance().ShowToast(VipWebView.this, "该邀请码所属的用户不是超级会员!");
                                        }
                                } else {
                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowToast(VipWebView.this, "不能填[被你邀请的好友]的邀请码");
                                }
                            } else {
                                // No owner was found. OBJECT_NOT_FOUND, or a null error, becomes
                                // the "code does not exist" toast; any other error is shown as is.
                                Tools.getInstance().HideHud();
                                if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                                    Tools.getInstance().ShowError(VipWebView.this, e);
                                } else {
                                    Tools.getInstance().ShowToast(VipWebView.this, "不存在该邀请码");
                                }
                            }
                        }
                    }));
            } else {
                Tools.getInstance().ShowToast(VipWebView.this, "邀请码不正确");
            }
        }
    }

    /**
     * Matches the pattern [0-9]* against the whole string, so "12345" gives true, "12a" gives
     * false, and an empty string gives true.
     */
    private boolean isDigits(String str) {
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Accepts either a bare code of at least 5 digits, or text with the code wrapped between the
     * first and last '*'. For "abc*12345*xyz", the first '*' is at 3 and the last at 9; since 9 >=
     * 3 + 5, "12345" is used.
     */
    private void showInviteDialog() {
        new XPopup.Builder(VipWebView.this)
                .asInputConfirm("填写邀请码", "填超级会员的邀请码，获得长达6个月的超级会员有效期", new OnInputConfirmListener() {
                    @Override
                    public void onConfirm(String text) {
                        if (text != null && (text.length() >= 5)) {
                            boolean is_digit = isDigits(text);
                            if (is_digit) {
                                bindInviteCode(text);
                            } else {
                                int l1 = text.indexOf("*");
                                int l2 = text.lastIndexOf("*");
                                // The bound l2 >= l1 + 5 allows as few as 4 characters between the
                                // stars, and bindInviteCode then rejects anything under 5. A
                                // single '*' fails because then l1 equals l2.
                                if (l1 != -1 && l2 != -1 && l2 >= l1 + 5 && isDigits(text.substring(l1 + 1, l2))) {
                                    String invite_code = text.substring(l1 + 1, l2);
                                    LCUser user = LCUser.getCurrentUser();
                                    int myid = user.getInt("invite_id");
                                    if (invite_code.equals(String.valueOf(myid))) {
                                        Tools.getInstance().ShowToast(VipWebView.this, "不能填写自己的邀请码");
                                    } else {
                                        bindInviteCode(invite_code);
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(VipWebView.this, "邀请码不正确");
                                }
                            }
                        } else {
                            Tools.getInstance().ShowToast(VipWebView.this, "邀请码不正确");
                        }
                    }
                }).show();
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Order matters here: the WebView and both clients are set up before loadUrl, and the
        // early return for a missing URL comes before the invite button is wired.
        super.initView(savedInstanceState);
        initToolbar();
        progressBar = (ProgressBar) findViewById(R.id.webview_progress);
        webGroup = (ViewGroup) findViewById(R.id.webGroup);
        LinearLayout.LayoutParams layoutpar = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Fills webGroup with MATCH_PARENT in both directions. The progress bar, the loading GIF
        // and the invite button are later brought in front of it.
        webView = new WebView(this);
        webView.setLayoutParams(layoutpar);
        webGroup.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);                        //设置放大缩小的功能
        webSettings.setLoadWithOverviewMode(true);             //自适应宽度与屏幕一样大
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);        // 支持内容重新布局
        // Pages need JavaScript and DOM storage. Password saving is turned off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.requestFocusFromTouch();
        // Downloads are not handled in the app; the URL is passed to any app that can view it,
        // through a browsable ACTION_VIEW intent.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The offsets count from the start of the URL. When a URL begins with the nine
                // characters "totaobao:", the rest goes to BuyUtil; when it begins with the six
                // characters "toweb:", the rest is loaded here.
                if (url.contains("totaobao")) {
                    final String url2 = url.substring(9);
                    BuyUtil.ShowTaobaoByUrl(VipWebView.this, url2);
                } else if (url.contains("toweb")) {
                    final String path = url.substring(6);
                    view.loadUrl(path);
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                // Any SSL error cancels the load, so pages with certificate problems never show.
                sslErrorHandler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // On API 21 and up, the URL comes from request.getUrl(); below that,
                // request.toString() is used instead. Either way handleUrl decides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return handleUrl(view, request.getUrl().toString());
                }
                return handleUrl(view, request.toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                // The older string-based callback goes to the same handleUrl, so both callback
                // forms behave the same.
                return handleUrl(webView, s);
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading GIF hides once progress passes 70. It shows again at 70 or below
                // only if it is currently INVISIBLE, which covers the next page load.
                if (newProgress > 70) {
                    loadingImg.setVisibility(View.INVISIBLE);
                } else {
                    if (loadingImg.getVisibility() == View.INVISIBLE) {
                        loadingImg.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String tit) {
                // The action bar, when present, always gets the page title. The titleView prefers
                // the intent's title when it is longer than 2 characters, so "VIP" would win over
                // the page title while a 2-character title would not.
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(tit);
                }
                if (titleView != null) {
                    if (title != null && title.length() > 2) {
                        titleView.setText(title);
                    } else {
                        // Page titles containing "http" are not shown, and the previous text
                        // stays.
                        if (titleView != null && !tit.contains("http")) {
                            titleView.setText(tit);
                        }
                    }
                }
            }
        });

        // Read after the clients are installed but before loadUrl. onReceivedTitle only fires
        // after a page starts loading, so the title is ready by then.
        title = getIntent().getStringExtra("title");
        if (title == null) title = "";

        webGroup.bringChildToFront(progressBar);
        progressBar.setVisibility(View.GONE);
        loadingImg = (ImageView) findViewById(R.id.loading_img);
        // The GIF is 30% of the screen width and half as tall. For example, a screen width of 1080
        // gives 324 by 162.
        int imageWidth = (int) (Tools.getInstance().screenWidth * 0.30);
        int imageHeight = (int) (imageWidth * 0.5);
        int drawId = R.drawable.web_load;
        GlideApp.with(this).asGif().load(drawId).override(imageWidth, imageHeight).into(loadingImg);
        webGroup.bringChildToFront(loadingImg);
        // Runs before the first loadUrl, with the same client object that handles URL
        // interception.
        ShareSDKUtils.prepare(webView, webViewClient);

        websiteUrl = getIntent().getStringExtra("websiteUrl");
        // Returning here leaves the page blank and inviteBtn unassigned.
        if (websiteUrl == null) return;
        webView.loadUrl(websiteUrl);
        inviteBtn = (ViewGroup) findViewById(R.id.invite_btn);
        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening Invite2Activity waits until LoginUtils reports a logged-in user through
                // onlogin.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(VipWebView.this, Invite2Activity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, VipWebView.this);
            }
        });
        // shouldOverrideUrlLoading is not called for the page loaded through loadUrl, so the
        // invite_vip check in handleUrl never sees the first URL. It is repeated here for that
        // reason.
        if (websiteUrl.contains("invite_vip")) {
            webGroup.bringChildToFront(inviteBtn);
            inviteBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Blanks the page and clears its history, removes the WebView from its parent, destroys
        // it, and sets the field to null. The delayed reload in buyVip checks for that null.
        if (null != webView) {
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Back with history goes back one page and hides the invite button. Other keys, and Back with
     * no history left, fall through to the default handling, which closes the activity.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if (webView.canGoBack()) {
                webView.goBack();
                if (inviteBtn.getVisibility() == View.VISIBLE) {
                    inviteBtn.setVisibility(View.GONE);
                }
            } else {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tools.wxpaySuc is shared state set outside this class. It is cleared before use so a
        // later onResume does not confirm the same payment twice.
        if (Tools.getInstance().wxpaySuc) {
            Tools.getInstance().wxpaySuc = false;
            Tools.getInstance().ShowHud(VipWebView.this, "稍等，处理中...");
            Handler handler1 = new Handler(Looper.getMainLooper());
            Runnable r1 = new Runnable() {
                public void run() {
                    // The WeChat path confirms with the order id from get_wxpay_sign, whereas the
                    // Alipay path passes its composite key. The 2000 ms delay keeps the HUD up
                    // before the server check.
                    buyVip(orderId);
                }
            };
            handler1.postDelayed(r1, 2000);
        }
    }
}
