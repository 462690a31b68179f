/*
 * Shows a web page inside an X5 WebView built at runtime and turns special links on that page into
 * native actions. Every navigation goes through handleUrlLoading, which matches marker words or
 * URL schemes. A match can start a payment, call a LeanCloud cloud function, open another app,
 * open a share screen or an item detail screen. Otherwise the WebView loads the page itself. For
 * payment, startAlipayPay gets an order string from get_pay_sign and runs PayTask on a worker
 * thread. payHandler then takes the result on the main thread and calls purchaseFulu, whose reply
 * reloads the page with an order list. initView registers for EventBus and onDestroy unregisters;
 * messages can reload the page, close the activity or rewrite websiteUrl.
 */
package com.daltatro.xiami.view.jiukuai;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.js.ShareSDKUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.RegexUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnInputConfirmListener;
import com.tencent.mmkv.MMKV;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.login.BindCashAccount;
import com.daltatro.xiami.view.me.SharePicActivity;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.PayResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity owns one WebView, created in initView and destroyed in onDestroy. Most callbacks
 * reach the page through the webView field, so they assume it is still set when they run.
 */
public class SelItemWeb extends MyBaseActivity {
    private WebView webView;
    /**
     * Holds the callback from the latest onShowFileChooser until onFileChooserResult answers it. A
     * second chooser request before an answer replaces the first callback.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Read from the "websiteUrl" extra in initView. obtionMsg may later rewrite it by replacing
     * the token "xmzk_user_id".
     */
    private String websiteUrl;
    /**
     * Set from the "checkGuide" extra and only acted on when the loaded URL also contains
     * newbie_guide.htm.
     */
    private boolean checkGuide = false;//是否检测新手攻略
    private ProgressBar progressBar;
    private ImageView loadingImg;
    /**
     * Set from the "isJianlou" extra. When true, the first branch of handleUrlLoading sends links
     * with the listed domain strings to BuyUtil.openJd instead of loading them.
     */
    private boolean jianlouEnabled = false;
    private TextView titleView;
    /**
     * Copied from the "title" extra, with null turned into "". onReceivedTitle shows it in place
     * of the page title when it is longer than two characters.
     */
    private String title;

    //开始支付
    long lastPayTime =0;
    /**
     * Builds a comma-joined payload from the item JSON and the current user, and sends it to the
     * get_pay_sign cloud function as "phone" with type "8". The returned string is handed
     * unchanged to PayTask. The current user must be logged in, because its objectId is read
     * without a null check.
     */
    private void startAlipayPay(JSONObject itemInfo) {
        Date tempD = new Date() ;
        lastPayTime = tempD.getTime();

        LCObject user = LCUser.getCurrentUser();
        // Example: item_id 12, item_index 0, user objectId u1, account acc and time 1700000000000
        // give "12,0,u1,acc,1700000000000".
        String dataStr = itemInfo.getString("item_id")+","+itemInfo.getString("item_index")+","+ user.getObjectId()+","+itemInfo.getString("account")+","+lastPayTime;

        // The hud stays up during the cloud call and is hidden in the callback on both the error
        // and the success branch.
        Tools.getInstance().ShowHud(this);
        Map<String, Object> params = new HashMap<>();
        params.put("type", "8");
        params.put("phone", dataStr);
        LCCloud.<String>callFunctionInBackground("get_pay_sign", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String payInfo, LCException e) {
                Tools.getInstance().HideHud();
                if(e!=null) {
                    Tools.getInstance().ShowError(SelItemWeb.this,e);
                }else {
                    // PayTask.payV2 blocks until the payment screen returns, so it runs on a new
                    // thread rather than in this callback.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(SelItemWeb.this);
                            Map<String,String> result = alipay.payV2(payInfo, true);
                            // The payload and type are stored in the result map so that payHandler
                            // can recover them later. The message carries only this map.
                            result.put("xmzk_type", "8");
                            result.put("xmzk_phone", dataStr);
                            Message msg = new Message();
                            // A what value of 1 selects the payHandler branch that finishes with
                            // purchaseFulu.
                            msg.what = 1;
                            msg.obj = result;
                            // payHandler is bound to the main looper, so toasts and the later
                            // cloud call run on the UI thread even though this line runs on the
                            // pay thread.
                            payHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
            }
        }));
    }

    /* Choose an image from the file system */
    private void openFileChooser(int fileChooserMode) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");

        startActivityForResult(Intent.createChooser(i, "File Chooser"), fileChooserRequestCode);
    }

    // Mode passed to the file chooser
    private int fileChooserMode = 1;

    // Defines Request code for displaying file chooser intent
    int fileChooserRequestCode = 10001;

    /**
     * Answers the page's pending file request with a one-element Uri array, or with null when the
     * user cancelled or no Uri came back. A null answer tells the page that no file was chosen.
     */
    private void onFileChooserResult(int resultCode, Intent data) {
        // No pending request, for example a result arriving after the callback was already
        // answered.
        if(null == filePathCallback)
            return;

        Uri[] results = null;

        if (data != null && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null) {
                results = new Uri[]{uri};
            }
        }
        filePathCallback.onReceiveValue(results);
        // Cleared after the single answer so that a later activity result cannot deliver to the
        // same callback again.
        filePathCallback = null;
    }

    /**
     * Runs on the main looper and receives PayTask results as a Map<String, String>. what 1
     * continues to purchaseFulu and what 2 continues to purchaseXmzk with the stored item id.
     * Every status other than "9000" only shows a toast and makes no server call.
     */
    @SuppressLint("HandlerLeak")
    private Handler payHandler = new Handler(Looper.getMainLooper()){
        @Override
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        // This hud is replaced by the one purchaseFulu shows and is hidden in that
                        // call's callback.
                        Tools.getInstance().ShowHud(SelItemWeb.this, "稍等，处理中...");
                        final String phone = result.get("xmzk_phone");
                        final String type = result.get("xmzk_type");
                        // The cloud purchase call is posted to run 3000 ms later on the main
                        // looper instead of running right away.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                purchaseFulu( phone);
                            }
                        }, 3000);
                    } else {
                        // Each known failure status maps to its own toast, and any unrecognised
                        // status falls to the last branch.
                        if (TextUtils.equals(resultStatus, "8000")) {
                            //结果未知,请联系客服
                            Toast.makeText(SelItemWeb.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "4000")) {
                            //订单支付失败
                            Toast.makeText(SelItemWeb.this, "订单支付失败", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "5000")) {
                            //重复请求
                            Toast.makeText(SelItemWeb.this, "重复请求", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            //用户中途取消
                            Toast.makeText(SelItemWeb.this, "用户中途取消", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            //网络连接出错
                            Toast.makeText(SelItemWeb.this, "网络连接出错", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "6004")) {
                            //支付结果未知,请联系客服
                            Toast.makeText(SelItemWeb.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
                        } else {
                            //未知错误,请联系客服
                            Toast.makeText(SelItemWeb.this, "未知错误,请联系客服", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                case 2: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    @SuppressWarnings("unchecked")
                    Map<String, String> result = (Map<String, String>) msg.obj;
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        Tools.getInstance().ShowHud(SelItemWeb.this, "稍等，处理中...");
                        final String phone = result.get("xmzk_phone");
                        final String type = result.get("xmzk_type");
                        // Only this branch reads xmzk_item_id. The map must carry it for
                        // purchaseXmzk to build its return URL.
                        final String item_id = result.get("xmzk_item_id");
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                purchaseXmzk(phone,  item_id);
                            }
                        }, 3000);
                    } else {
                        if (TextUtils.equals(resultStatus, "8000")) {
                            //结果未知,请联系客服
                            Toast.makeText(SelItemWeb.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "4000")) {
                            //订单支付失败
                            Toast.makeText(SelItemWeb.this, "订单支付失败", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "5000")) {
                            //重复请求
                            Toast.makeText(SelItemWeb.this, "重复请求", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            //用户中途取消
                            Toast.makeText(SelItemWeb.this, "用户中途取消", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            //网络连接出错
                            Toast.makeText(SelItemWeb.this, "网络连接出错", Toast.LENGTH_SHORT).show();
                        } else if (TextUtils.equals(resultStatus, "6004")) {
                            //支付结果未知,请联系客服
                            Toast.makeText(SelItemWeb.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
                        } else {
                            //未知错误,请联系客服
                            Toast.makeText(SelItemWeb.this, "未知错误,请联系客服", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Sends the user's invite_id (an int turned into a string, e.g. 1234 → "1234") and the comma
     * payload to fulu_buy. The reply is a status token. "ok" and "error" both load the cz_order
     * page into the WebView, and every other token only shows a toast.
     */
    private void purchaseFulu(final String phone) {
        final LCObject user = LCUser.getCurrentUser();
        Tools.getInstance().ShowHud(SelItemWeb.this);
        Map<String, Object> params = new HashMap<>();
        params.put("invite_id", String.valueOf(user.getInt("invite_id")));
        params.put("phone", phone);

        LCCloud.<String>callFunctionInBackground("fulu_buy", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String type, LCException e) {
                Tools.getInstance().HideHud();
                if(e!=null) {
                    Tools.getInstance().ShowError(SelItemWeb.this,e);
                }else {
                    // A null reply without an exception is handled like the system-error token.
                    if(type==null) {
                        Tools.getInstance().ShowToast(SelItemWeb.this, "系统错误, 请点击重试");
                    }else {
                        // The URL is built for every token but loaded only for "ok" and "error".
                        // Example: user u1 gives the cz_order page with query
                        // user_id=u1&sys=Android.
                        String callBackurl = "https://shop.example/cz_order"+
                                "?user_id="+ LCUser.getCurrentUser().getObjectId();
                        callBackurl+="&sys=Android";
                        if(type.equals("wrong get alipay_order")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "系统错误, 请点击重试");
                        }else if(type.equals("no get alipay_order")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "未支付");
                        }else if(type.equals("ok")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "购买成功");
                            webView.loadUrl(callBackurl);
                        }else if(type.equals("error")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "购买失败");
                            webView.loadUrl(callBackurl);
                        }else if(type.equals("no get cz_order")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "没有该充值订单");
                        }else if(type.equals("cz_order handling")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "已经在处理中");
                        }else {
                            Tools.getInstance().ShowToast(SelItemWeb.this, "未知错误，请重试 或 联系客服");
                        }

                    }
                }
            }
        }));
    }

    /**
     * Same flow as purchaseFulu, but it sends the user's objectId as user_id to xmzk_buy. It
     * returns to the xmzk_order page with the item id appended. It is reached only through
     * payHandler's what 2 branch.
     */
    private void purchaseXmzk(final String phone, final String item_id) {
        final LCObject user = LCUser.getCurrentUser();
        Tools.getInstance().ShowHud(SelItemWeb.this);
        Map<String, Object> params = new HashMap<>();
        params.put("user_id", user.getObjectId());
        params.put("phone", phone);
        LCCloud.<String>callFunctionInBackground("xmzk_buy", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String type, LCException e) {
                Tools.getInstance().HideHud();
                if(e!=null) {
                    Tools.getInstance().ShowError(SelItemWeb.this,e);
                }else {
                    if(type==null) {
                        Tools.getInstance().ShowToast(SelItemWeb.this, "系统错误, 请点击重试");
                    }else {
                        String callBackurl = "https://shop.example/xmzk_order"+
                                "?user_id="+ LCUser.getCurrentUser().getObjectId();
                        // Example: user u1 and item_id 7 give the query
                        // user_id=u1&sys=Android&item_id=7.
                        callBackurl+="&sys=Android&item_id="+item_id;
                        if(type.equals("wrong get alipay_order")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "系统错误, 请点击重试");
                        }else if(type.equals("no get alipay_order")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "未支付");
                        }else if(type.equals("ok")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "购买成功");
                            webView.loadUrl(callBackurl);
                        }else if(type.equals("error")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "购买失败");
                            webView.loadUrl(callBackurl);
                        }else if(type.equals("no get cz_order")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "没有该充值订单");
                        }else if(type.equals("cz_order handling")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "已经在处理中");
                        }else {
                            Tools.getInstance().ShowToast(SelItemWeb.this, "未知错误，请重试 或 联系客服");
                        }
                    }
                }
            }
        }));
    }

    /**
     * 处理url跳转
     */
    private boolean handleUrlLoading(WebView view, final String url) {
        // This branch applies only when jianlouEnabled is set. A URL with both a listed domain and
        // qq.com falls through to the later checks.
        if(this.jianlouEnabled && (url.contains("jd.com")|| url.contains("jdh.com") || url.contains("jd.hk"))&& !url.contains("qq.com")){
            BuyUtil.openJd(SelItemWeb.this, url, url, true);
            return true;
        }
        if (url.contains("toxieyi")) {
            // The text after the marker, as extracted by Tools.getParam, is passed to the ad-click
            // handler.
            String param = Tools.getInstance().getParam(url, "toxieyi");
            Tools.getInstance().handleAdClick(SelItemWeb.this, param);
            return true;
        }
        if (url.contains("share_gzh")) {
            String param = Tools.getInstance().getParam(url, "share_gzh");
            ShareUtil.shareGzh(SelItemWeb.this);
            return true;
        }

        // The value after the marker must be a JSON object with item_id, item_index and account,
        // the keys startAlipayPay reads.
        if (url.contains("toalipay")) {
            String orderId = Tools.getInstance().getParam(url, "toalipay");
            JSONObject itemInfo = JSON.parseObject(orderId);
            startAlipayPay(itemInfo);
            return true;
        }
        if (url.contains("toalipay2")) {
            String orderId = Tools.getInstance().getParam(url, "toalipay");
            JSONObject itemInfo = JSON.parseObject(orderId);
            startAlipayPay(itemInfo);
            return true;
        }
        // Requesting the payout requires a bound cash account. Both account and account_name must
        // be non-empty, they must differ, and account_name must pass RegexUtils.isZh. Otherwise
        // the binding screen opens and this order id is not kept, so the page link has to be
        // tapped again after binding.
        if (url.contains("fulu_pay_back")) {
            String cz_order_id = Tools.getInstance().getParam(url, "fulu_pay_back");
                 //设置支付宝账号
            LCObject user = LCUser.getCurrentUser();
            String account = user.getString("account");
            String accountName = user.getString("account_name");
            // Example: account "a1" with account_name "a1" fails the check because the two are
            // equal, so the binding screen opens.
            if(account==null || account.length()<1 || accountName == null || accountName.length()<1 || account.equals(accountName) || !RegexUtils.isZh(accountName)) {
                startActivity(new Intent(SelItemWeb.this, BindCashAccount.class));
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }else {
                fuluPayBack(cz_order_id);
            }
            return true;
        }
        // Asks the user for the account to recharge in an input popup, then retries the order for
        // the phone value taken from the URL.
        if (url.contains("fulu_retry")) {
            //重试
            final String phone = Tools.getInstance().getParam(url, "fulu_retry");

            new XPopup.Builder(SelItemWeb.this)
                    .asInputConfirm("填写充值的账号", "输入要充值的账号", new OnInputConfirmListener() {
                        @Override
                        public void onConfirm(String text) {
                            // Only input longer than 8 characters is accepted. An 8-character
                            // entry gets the toast and a 9-character entry goes to fuluRetry.
                            if(text==null || text.length()<=8){
                                Tools.getInstance().ShowToast(SelItemWeb.this, "请输入正确的账号");
                            }else {
                                fuluRetry(phone, text);
                            }
                        }
                    })
                    .show();
            return true;
        }
        if (url.contains("totaobao")) {
            // The value after the marker goes to BuyUtil.ShowTaobaoByUrl as a command string, not
            // as a full URL.
            String taokouling = Tools.getInstance().getParam(url, "totaobao");

            BuyUtil.ShowTaobaoByUrl(this, taokouling);
            return true;
        } else if (url.contains("help_double_click")) {
            String urlParam = Tools.getInstance().getParam(url, "help_double_click");
            // Rebuilds the marker form for handleAdClick. Example: a parameter "x" becomes
            // "help_double_click:x".
            String fakeUrl = "help_double_click:" + urlParam;

            Tools.getInstance().handleAdClick(SelItemWeb.this, fakeUrl);
            return true;
        } else if (url.contains("uland.taobao")) {
            // Here the whole URL, not an extracted value, goes to BuyUtil.
            BuyUtil.ShowTaobaoByUrl(this, url);
            return true;
        } else if (url.contains("to_search_item_detail")) {
            String objectId = Tools.getInstance().getParam(url, "to_search_item_detail");
            LCQuery<LCObject> query = new LCQuery<>("search_item");
            query.getInBackground(objectId).subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject itemData, LCException e) {
                    if (e == null && itemData != null ) {
                        Intent intent = new Intent(SelItemWeb.this, ItemDetailActivity.class);
                        intent.putExtra("item_id", itemData.getString("item_id"));
                        SelItemWeb.this.startActivity(intent);
                    }else {
                        Tools.getInstance().ShowToast(SelItemWeb.this, "需要跳转的商品优惠时间已经到了");
                    }
                }
            }));
            return true;
        } else if (url.contains("to_item_detail")) {
            String objectId = Tools.getInstance().getParam(url, "to_item_detail");
            LCQuery<LCObject> query = new LCQuery<>("item");
            query.getInBackground(objectId).subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject item, LCException e) {
                    if (e == null && item != null ) {
                        Intent intent = new Intent(SelItemWeb.this, ItemDetailActivity.class);
                        intent.putExtra("item_id", item.getString("item_id"));
                        SelItemWeb.this.startActivity(intent);
                    }else {
                        Tools.getInstance().ShowToast(SelItemWeb.this, "需要跳转的商品优惠时间已经到了");
                    }
                }
            }));
            return true;
        } else if (url.contains("toweb")) {
            // The extracted address is loaded in this same WebView, so it passes through
            // handleUrlLoading again.
            String hurl = Tools.getInstance().getParam(url, "toweb");
            view.loadUrl(hurl);
            return true;
        } else if (url.startsWith("weixin://")) { //微信
            try {
                Uri weixinUrl = Uri.parse(url);
                Intent weixinIntent = new Intent(Intent.ACTION_VIEW, weixinUrl);
                weixinIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(weixinIntent);
            } catch (android.content.ActivityNotFoundException e) {
                Toast.makeText(this, "没有安装微信!", Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (url.startsWith("pinduoduo://")) { //拼多多
            // When the app check fails the link is still consumed, so nothing happens on tap.
            if (Tools.getInstance().isPddExist(this)) {
                Uri pddUrl = Uri.parse(url);
                try {
                    Intent pddIntent = new Intent(Intent.ACTION_VIEW, pddUrl);
                    pddIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(pddIntent);
                } catch (android.content.ActivityNotFoundException e){
                }
            }
            return true;
        } else if (url.startsWith("taobaolite://")) { //轻淘宝
            // Same pattern, with the target checked by its package name before launching.
            if(Tools.getInstance().isAppExist(this, "com.taobao.litetao")){
                Uri taobaoliteUrl = Uri.parse(url);
                try {
                    Intent taobaoliteIntent = new Intent(Intent.ACTION_VIEW, taobaoliteUrl);
                    taobaoliteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(taobaoliteIntent);
                } catch (android.content.ActivityNotFoundException e){
                }
            }
            return true;
        } else if (url.startsWith("alipays://")
                || url.startsWith("alipay://")
                || url.startsWith("me.ele://")
                || url.startsWith("eleme://")
                || url.startsWith("com.sankuai.meituan://")
                || url.startsWith("imeituan://")
                || url.startsWith("tbopen://")
                || url.startsWith("vipshop://")
                || url.startsWith("suning://")
                || url.startsWith("yanxuan://")
                || url.startsWith("kaola://")
                || url.startsWith("dangdanghd://")
                || url.startsWith("CtripWireless://")
                || url.startsWith("androidamap://route")
                || url.startsWith("tctclient")) {
            // A missing app counts as handled and nothing is shown. A SecurityException returns
            // false, which lets the WebView try to load the URL itself.
            try {
                Uri alipaysUrl = Uri.parse(url);
                Intent alipaysIntent = new Intent(Intent.ACTION_VIEW, alipaysUrl);
                alipaysIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(alipaysIntent);
                return true;
            } catch (android.content.ActivityNotFoundException ee) {
                return true;
            } catch (SecurityException e) {
                return false;
            }
        } else if (url.startsWith("mqqapi://")) { //QQ
            // Same handling as the scheme list above: a missing app is silently consumed and a
            // SecurityException falls back to the WebView.
            try {
                Uri qqUrl = Uri.parse(url);
                Intent qqIntent = new Intent(Intent.ACTION_VIEW, qqUrl);
                qqIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(qqIntent);
                return true;
            } catch (ActivityNotFoundException e) {
                return true;
            }catch (SecurityException e) {

                return false;
            }
        }else if (url.startsWith("share:")){
            // The share screen is opened from the onlogin callback given to LoginUtils.setIlogin,
            // and the URL is parsed only inside that callback.
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    String shareParam = Tools.getInstance().getParam(url, "share");
                    // The value is split on ';' and needs at least six fields: image URL, invite
                    // URL, description, then left, top and width. Integer.valueOf parses the last
                    // three. Example: "img;inv;d;10;20;300" gives left 10, top 20 and width 300.
                    String [] shareParams = shareParam.split(";");
                    if(shareParams.length>=6){
                        String shareImageUrl = shareParams[0];
                        String shareUrlContent = shareParams[1];
                        String shareDesc = shareParams[2];

                        int left = Integer.valueOf(shareParams[3]);
                        int top = Integer.valueOf(shareParams[4]);
                        int width = Integer.valueOf(shareParams[5]);
                        Intent intent = new Intent(SelItemWeb.this, SharePicActivity.class);
                        intent.putExtra("share_pic_url", shareImageUrl);
                        intent.putExtra("invite_url", shareUrlContent);
                        intent.putExtra("desc", shareDesc);
                        intent.putExtra("left", left);
                        intent.putExtra("top", top);
                        intent.putExtra("width", width);

                        startActivity(intent);
                    }else {
                        Tools.getInstance().ShowToast(SelItemWeb.this, "请退出本页面，再进");
                    }
                }
            }, this);
            return true;
        }else if (url.startsWith("share2:")){
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    String shareParam = Tools.getInstance().getParam(url, "share2");
                    String [] shareParams = shareParam.split(";");
                    // Needs at least two ';' fields, the image URL and the description, and passes
                    // no position values.
                    if(shareParams.length>=2){
                        String shareImageUrl = shareParams[0];
                        String shareDesc = shareParams[1];

                        Intent intent = new Intent(SelItemWeb.this, SharePicActivity.class);
                        intent.putExtra("share_pic_url", shareImageUrl);
                        intent.putExtra("desc", shareDesc);


                        startActivity(intent);
                    }else {
                        Tools.getInstance().ShowToast(SelItemWeb.this, "请退出本页面，再进");
                    }
                }
            }, this);
            return true;
        }

        // For these pages a missing uid parameter is appended and the page is reloaded. Example:
        // "…?a=1" becomes "…?a=1&uid=u1". The appended '&' assumes the URL already has a query
        // string. The reloaded URL then has a uid, so it is not rewritten a second time.
        if (url.contains("doubill.com") && !url.contains("H5Recharge")) {
            //缺少uid时追加用户id
            String uid = Tools.getInstance().getUrlParam(url, "uid");
            if (uid==null || uid.length()<1){
                String newUrl = url+"&uid="+ LCUser.getCurrentUser().getObjectId();
                view.loadUrl(newUrl);
                return true;
            }else {
                return false;
            }
        }
        // No marker matched, so the WebView loads the URL normally.
        return false;
    }

    /**
     * Sends the order id to fulu_pay_back, which replies with a JSON string holding code and msg.
     * A code of 0 shows the success toast and opens the cz_order page, and any other code shows
     * the server's msg as a toast.
     */
    private  void fuluPayBack(final String czOrderId) {
        Tools.getInstance().ShowHud(SelItemWeb.this);
        Map<String, Object> params = new HashMap<>();
        params.put("cz_order_id", czOrderId);
        LCCloud.<String>callFunctionInBackground("fulu_pay_back", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String type, LCException e) {
                Tools.getInstance().HideHud();
                if(e!=null) {
                    Tools.getInstance().ShowError(SelItemWeb.this,e);
                }else {
                    if(type==null) {
                        Tools.getInstance().ShowToast(SelItemWeb.this, "系统错误, 请点击重试");
                    }else {
                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(type);
                        if(jsonObject.getIntValue("code")==0){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "申请成功，请等待到账短信");
                            String callBackurl = "https://shop.example/cz_order"+
                                    "?user_id="+ LCUser.getCurrentUser().getObjectId();
                            callBackurl+="&sys=Android";
                            webView.loadUrl(callBackurl);
                        }else {
                            Tools.getInstance().ShowToast(SelItemWeb.this, jsonObject.getString("msg"));
                        }
                    }
                }
            }
        }));
    }

    /**
     * Same request and reply handling as purchaseFulu, plus the account the user typed in the
     * popup. It calls fulu_retry instead of fulu_buy.
     */
    private void fuluRetry(final String phone, String account) {
        final LCObject user = LCUser.getCurrentUser();
        Tools.getInstance().ShowHud(SelItemWeb.this);
        Map<String, Object> params = new HashMap<>();
        params.put("invite_id", String.valueOf(user.getInt("invite_id")));
        params.put("phone", phone);
        params.put("account", account);
        LCCloud.<String>callFunctionInBackground("fulu_retry", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String type, LCException e) {
                Tools.getInstance().HideHud();
                if(e!=null) {
                    Tools.getInstance().ShowError(SelItemWeb.this,e);
                }else {
                    if(type==null) {
                        Tools.getInstance().ShowToast(SelItemWeb.this, "系统错误, 请点击重试");
                    }else {
                        String callBackurl = "https://shop.example/cz_order"+
                                "?user_id="+ LCUser.getCurrentUser().getObjectId();
                        callBackurl+="&sys=Android";
                        if(type.equals("wrong get alipay_order")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "系统错误, 请点击重试");
                        }else if(type.equals("no get alipay_order")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "未支付");
                        }else if(type.equals("ok")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "购买成功");
                            webView.loadUrl(callBackurl);
                        }else if(type.equals("error")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "购买失败");
                            webView.loadUrl(callBackurl);
                        }else if(type.equals("no get cz_order")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "没有该充值订单");
                        }else if(type.equals("cz_order handling")){
                            Tools.getInstance().ShowToast(SelItemWeb.this, "已经在处理中");
                        }else {
                            Tools.getInstance().ShowToast(SelItemWeb.this, "未知错误，请重试 或 联系客服");
                        }
                    }
                }
            }
        }));
    }

    /**
     * Wires the toolbar buttons. They read the webView field only when clicked, so this can run
     * before initView creates the WebView. Back first steps through the page history and only then
     * closes, while close always finishes.
     */
    private void initToolbar() {
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText("加载中...");
        // Stored for onReceivedTitle, which needs it non-null; the toolbar shows "加载中..." until a
        // title arrives.
        title = getIntent().getStringExtra("title");
        if (title == null)
            title = "";


        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    SelItemWeb.this.finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                }
            }
        });
        findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.reload();
            }
        });
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SelItemWeb.this.finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    /**
     * Inflated once by ensureErrorView and reused for every error.
     */
    private View errorView;

    /**
     * Keeps the error view from being added twice, or removed when it is not attached.
     */
    boolean errorShown = false;
    /**
     * Puts the error view inside the WebView at child index 0, sized to fill it. It is called for
     * main-frame load errors and for 404 or 500 responses.
     */
    protected void showErrorView(){
        ensureErrorView();
        if (!errorShown) {
            LinearLayout.LayoutParams parmas = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            webView.addView(errorView, 0, parmas);
            errorShown=true;
        }
    }

    protected void hideErrorView() {
        if (errorShown) {
            errorShown=false;
            webView.removeView(errorView);
        }
    }

    /**
     * The retry button reloads the page and removes the error view. Setting any click listener,
     * even null, makes the root view clickable, so taps on it do not reach the page beneath.
     */
    protected void ensureErrorView() {
        if (errorView == null) {
            errorView =  View.inflate(this, R.layout.web_error, null);
            ((RelativeLayout)errorView.findViewById(R.id.online_error_btn_retry)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webView.reload();
                    hideErrorView();
                }
            });
            errorView.setOnClickListener(null);
        }
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_selitemweb;
    }

    /**
     * Setup order: EventBus registration, the toolbar (which fills title), the WebView with its
     * settings and clients, the extras, the loading gif and ShareSDK. Only then is the URL loaded.
     * Without a websiteUrl extra it returns before loading anything, which also skips the guide
     * check.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        EventBus.getDefault().register(this);
        initToolbar();

        progressBar = (ProgressBar)findViewById(R.id.webview_progress);;
        ViewGroup webGroup = (ViewGroup)findViewById(R.id.webGroup);

        LinearLayout.LayoutParams parmas;
        parmas = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        if (title != null) {
            title.equals("大牌餐券");
        }


        // Built in code and added to webGroup instead of being declared in the layout. onDestroy
        // removes it from the same parent.
        webView = new WebView(this);
        webView.setLayoutParams(parmas);
        webGroup.addView(webView);

        WebSettings webSettings = webView.getSettings();

        // Wide viewport together with overview mode makes pages lay out at their own width and
        // then zoom out to fit the screen.
        webSettings.setUseWideViewPort(true);

        webSettings.setSupportZoom(true);
        webSettings.setGeolocationEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        if (webView.getSettingsExtension() != null) {
            webView.getSettingsExtension().setContentCacheEnable(true);
        }
        webView.requestFocusFromTouch();
        // Compatibility mode lets some plain-HTTP content load inside HTTPS pages.
        webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Downloads are not handled in-app. The URL is handed to another app through ACTION_VIEW
        // with the BROWSABLE category.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }


            // Handles the prefix forms of two markers when a page starts loading. Example:
            // "toweb:x" loads "x" and "totaobao:abc" passes "abc" to BuyUtil.
            @Override
            public void onPageStarted(WebView view, String url,Bitmap favicon) {
                super.onPageStarted(view, url,favicon);

                if (url.startsWith("totaobao:")) {
                    String taokouling = url.substring("totaobao:".length(), url.length());
                    BuyUtil.ShowTaobaoByUrl(SelItemWeb.this, taokouling);
                }else  if (url.startsWith("toweb:")) {
                    String hurl = url.substring("toweb:".length(), url.length());
                    view.loadUrl(hurl);
                }
            }

            // Only a failure of the main document shows the error view; failed images or scripts
            // are ignored.
            @Override
            public void onReceivedError(WebView webView, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(webView, request, error);
                if (request.isForMainFrame()) {
                    showErrorView();
                }
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(webView, request, errorResponse);
                if (request.isForMainFrame()) {
                    int statusCode = errorResponse.getStatusCode();
                    // Only these two status codes replace the page with the error view; other
                    // error codes leave the server's page visible.
                    if (404 == statusCode || 500 == statusCode) {
                        showErrorView();
                    }
                }


            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView,  sslErrorHandler,  sslError);
                sslErrorHandler.cancel();//证书错误时不继续加载
            }

            // Both overloads go through handleUrlLoading, so the request-based and the
            // string-based callback behave the same.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,  WebResourceRequest request) {
                return handleUrlLoading(view, request.getUrl().toString());
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrlLoading(view, url);
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissionsCallback geolocationPermissionsCallback) {
                // Grants location to every requesting origin. The false third argument means the
                // grant is not remembered.
                geolocationPermissionsCallback.invoke(s, true, false);
                super.onGeolocationPermissionsShowPrompt(s, geolocationPermissionsCallback);
            }


            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading gif hides once progress passes 70 and shows again when a new load
                // reports 70 or less. loadingImg is assigned later in initView but before the
                // first loadUrl, so it is set by the time progress arrives.
                if (newProgress > 70) {
                    loadingImg.setVisibility(View.INVISIBLE);
                } else {
                    if(loadingImg.getVisibility() == View.INVISIBLE){
                        loadingImg.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String t) {
                if(getSupportActionBar() != null){
                    getSupportActionBar().setTitle(t);
                }
                if(titleView != null){
                    // Example: an extra title "ab" has two characters, so the page title is shown
                    // instead, unless it contains "http".
                    if(title!=null && title.length()>2){
                        titleView.setText(title);
                    }else if(t!=null && !t.contains("http")){
                        titleView.setText(t);
                    }
                }
            }


            // Keeps the callback for onFileChooserResult and opens the image chooser. Returning
            // true tells the WebView that the app will answer the callback.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                SelItemWeb.this.filePathCallback = filePathCallback;

                // Keeps the mode at 1 or more.
                fileChooserMode = fileChooserMode > 1 ? fileChooserMode : 1;

                SelItemWeb.this.openFileChooser(fileChooserMode);
                return true;
            }
        });

        this.jianlouEnabled = getIntent().getBooleanExtra("isJianlou", false);
        this.checkGuide = getIntent().getBooleanExtra("checkGuide", false);
        webGroup.bringChildToFront(progressBar);
        progressBar.setVisibility(View.GONE);
        loadingImg = (ImageView)findViewById(R.id.loading_img);
        // Sizes the gif from the screen width. Example: a width of 1080 gives 324 by 162.
        int loadingWidth = (int)(Tools.getInstance().screenWidth*0.3);
        int loadingHeight = (int)(loadingWidth*0.5);
        GlideApp.with(this).asGif().load(R.drawable.web_load).override(loadingWidth,loadingHeight).into(loadingImg);
        webGroup.bringChildToFront(loadingImg);

        // Hands the WebView and its client to ShareSDKUtils before the first page load.
        ShareSDKUtils.prepare(webView, webViewClient);
        websiteUrl = getIntent().getStringExtra("websiteUrl");
        if(websiteUrl==null) {

            return;
        }
        // The autoplay setting can only be applied through the X5 extension, so it is skipped when
        // getX5WebViewExtension returns null.
        if (websiteUrl.contains("shop.example/app_guide/video.html")) {
            //直接能播放视频
            if(webView.getX5WebViewExtension() != null) {
                Bundle data = new Bundle();
                data.putBoolean("require", false);
                webView.getX5WebViewExtension().invokeMiscMethod("setVideoPlaybackRequiresUserGesture", data);
            }
        }

        webView.loadUrl(websiteUrl);

        // The guide visit is reported at most once. It needs a newbie_guide.htm URL, the
        // checkGuide extra, a logged-in user, and a false check_guide flag in the mission_data
        // MMKV store. The local checkGuide here shadows the field.
        if(websiteUrl.contains("newbie_guide.htm") && checkGuide){
            //新手攻略
            MMKV mmkv = MMKV.mmkvWithID("mission_data");
            Boolean checkGuide = mmkv.decodeBool("check_guide", false);

            if (LCUser.getCurrentUser()!=null && !checkGuide) {
                Tools.getInstance().ShowHud(SelItemWeb.this);
                Map<String, Object> params = new HashMap<>();
                params.put("type", "check_guide");
                LCCloud.<String>callFunctionInBackground("set_user_info", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String statue, LCException e) {
                        Tools.getInstance().HideHud();
                        // Anything other than the exact reply "ok" counts as failure and leaves
                        // the stored flag false, so the report is tried again on the next visit.
                        if(e!=null || statue==null ||!statue.equals("ok")) {
                            Tools.getInstance().ShowToast(SelItemWeb.this, "网络错误，请重试 或 联系客服！");
                        }else {
                            // The flag is written only after the server accepted the report, which
                            // keeps the reward sound and popup to a single time.
                            mmkv.putBoolean("check_guide", true);

                            Tools.getInstance().playSound(R.raw.coin);
                            Tools.getInstance().refreshMissionView();
                            Tools.getInstance().showAd(SelItemWeb.this, "查看省钱攻略 奖励200金币", "还有不明白的，可以咨询客服哦～", "好的", "知道了", new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            }, new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        }
                    }
                }));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the chooser's request code is routed; other results are left to the superclass.
        if(requestCode == fileChooserRequestCode)
            onFileChooserResult(resultCode, data);
    }

    /**
     * Unregisters from EventBus first so that no message reaches a destroyed WebView. The WebView
     * is then emptied, its history cleared, and it is detached from its parent before destroy().
     * The field is set to null so the null checks in obtionMsg skip it.
     */
    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if(webView !=null){
            webView.loadDataWithBaseURL(null, "", "text/html","utf-8", null);
            webView.clearHistory();

            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     *  返回键：网页可后退时先后退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back through page history while there is history. Otherwise the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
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

    /**
     * Receives EventBus messages on the main thread. Type 0 reloads the page, type 1 closes the
     * activity and type 2 puts the current user's objectId into websiteUrl and loads it. Example
     * for type 2: "…?uid=xmzk_user_id" becomes "…?uid=u1".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void obtionMsg(EventBusMessage msg) {
        if (msg.getType()==0) {
            if (webView!=null) {
                webView.reload();
            }
        }else if (msg.getType() ==1) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }else if (msg.getType() ==2) {
            LCObject user = LCUser.getCurrentUser();
            if (user!=null) {
                if(websiteUrl.contains("xmzk_user_id")){
                    // The replacement is stored back into the field, so later type-2 messages find
                    // no token and do nothing.
                    websiteUrl = websiteUrl.replace("xmzk_user_id", user.getObjectId());
                    if (webView!=null) {
                        webView.loadUrl(websiteUrl);
                    }
                }
            }
        }
    }
}
