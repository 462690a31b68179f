/*
 * Hosts a WebView that loads the URL passed in the intent and bridges its pages to native
 * features. Every navigation goes through handleUrlOverride, which matches marker substrings or
 * app schemes in the URL. A match becomes a cloud-function call, an Alipay payment, a native
 * screen or an external app launch, and it returns true when the WebView must not load the URL
 * itself. A payment flows from startAlipayPay (server signing) to PayTask on a worker thread, then
 * to payHandler on the main thread, which after 3 seconds asks requestFuluBuy to confirm and show
 * the order page. Two toolbar tabs swap between fixed page pairs chosen by isWaimai, and an error
 * overlay covers the WebView on main-frame failures.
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
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.PayResult;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Activity whose views are all built in initView, with the layout supplied by getLayoutId; webView
 * is created there in code rather than taken from the layout.
 */
public class DyKsWeb extends MyBaseActivity {
  private WebView webView;
  private String url;
  /**
   * Read from the "isJianlou" intent extra in initView; when true, handleUrlOverride hands links
   * on the tested shopping domains to BuyUtil.openJd instead of loading them.
   */
  private boolean isJianlou = false;
  /**
   * Read from the "isWaimai" intent extra before initToolbar runs, because it decides both the tab
   * labels and which URL pair the two tabs load.
   */
  private boolean isWaimai = false;
  private ProgressBar progressBar;
  private String phoneCache = "";
  private String typeCache = "";
  /**
   * Set in initView to the Tools cache path plus a trailing slash.
   */
  private String imageCachePath;
  /**
   * Set by onShowFileChooser and answered exactly once in handleFileChooserResult, which then
   * clears it; until it is answered the page's file input stays waiting.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Epoch milliseconds taken at the start of startAlipayPay and appended as the last field of the
   * payInfo string.
   */
  long payStartTime = 0;
  private TextView rankTab,nineTab;
  private ImageView loadingImage;
  // 文件选择模式
  private int fileChooserMode = 1;
  /**
   * Only results arriving with this request code are routed to handleFileChooserResult in
   * onActivityResult.
   */
  int fileChooserRequestCode = 10001;
  /**
   * Bound to the main looper so the result posted from the payment worker thread can show toasts
   * and the HUD. Case 1 handles messages sent by startAlipayPay; case 2 expects an extra
   * "xmzk_item_id" entry and confirms through requestXmzkBuy instead.
   */
  @SuppressLint("HandlerLeak")
  private Handler payHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what){
        case 1:{
          // msg.obj is the map returned by PayTask.payV2 plus the xmzk_ keys added by the sender;
          // PayResult reads the status from it, while tempMap reads those added keys directly.
          PayResult payResult = new PayResult((Map<String, String>) msg.obj);
          Map<String,String> tempMap = (Map<String,String>)msg.obj;
          /**
           * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
           */
          String resultInfo = payResult.getResult();// 同步返回需要验证的信息
          String resultStatus = payResult.getResultStatus();
          // 判断resultStatus 为9000则代表支付成功
          if (TextUtils.equals(resultStatus, "9000")) {
            // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
            Tools.getInstance().ShowHud(DyKsWeb.this,"稍等，处理中...");
            // "xmzk_phone" carries the whole comma-joined payInfo string built in startAlipayPay,
            // and that string is what requestFuluBuy later sends as "phone".
            final String phone = tempMap.get("xmzk_phone");
            String pay_type = tempMap.get("xmzk_type");

            // The confirmation is deferred 3000 ms on the main looper; the HUD shown above stays
            // up until requestFuluBuy shows and then hides its own.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
              public void run() {
                requestFuluBuy(phone);
              }
            }, 3000);
          } else {
            // 判断resultStatus 为非"9000"则代表可能支付失败
            // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
            if (TextUtils.equals(resultStatus, "8000")) {
              // Both "8000" and "6004" lead to the same ask-support toast, and any status not
              // listed falls through to the generic unknown-error toast.
              Toast.makeText(DyKsWeb.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "4000")) {
              Toast.makeText(DyKsWeb.this, "订单支付失败", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "5000")) {
              Toast.makeText(DyKsWeb.this, "重复请求", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "6001")) {
              Toast.makeText(DyKsWeb.this, "用户中途取消", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "6002")) {
              Toast.makeText(DyKsWeb.this, "网络连接出错", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "6004")) {
              Toast.makeText(DyKsWeb.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(DyKsWeb.this, "未知错误,请联系客服", Toast.LENGTH_SHORT).show();
            }
          }
          break;
        }
        // Same status handling as case 1, except the confirmation goes to requestXmzkBuy with the
        // item id so the order page URL can include it.
        case 2:{
          PayResult payResult = new PayResult((Map<String, String>) msg.obj);
          Map<String,String> tempMap = (Map<String,String>)msg.obj;
          /**
           * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
           */
          String resultInfo = payResult.getResult();// 同步返回需要验证的信息
          String resultStatus = payResult.getResultStatus();
          // 判断resultStatus 为9000则代表支付成功
          if (TextUtils.equals(resultStatus, "9000")) {
            // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
            Tools.getInstance().ShowHud(DyKsWeb.this,"稍等，处理中...");
            final String phone = tempMap.get("xmzk_phone");
            String pay_type = tempMap.get("xmzk_type");
            final String item_id = tempMap.get("xmzk_item_id");

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
              public void run() {
                requestXmzkBuy(phone,item_id);
              }
            }, 3000);
          } else {
            // 判断resultStatus 为非"9000"则代表可能支付失败
            // "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
            if (TextUtils.equals(resultStatus, "8000")) {
              Toast.makeText(DyKsWeb.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "4000")) {
              Toast.makeText(DyKsWeb.this, "订单支付失败", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "5000")) {
              Toast.makeText(DyKsWeb.this, "重复请求", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "6001")) {
              Toast.makeText(DyKsWeb.this, "用户中途取消", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "6002")) {
              Toast.makeText(DyKsWeb.this, "网络连接出错", Toast.LENGTH_SHORT).show();
            } else if (TextUtils.equals(resultStatus, "6004")) {
              Toast.makeText(DyKsWeb.this, "支付结果未知,请联系客服", Toast.LENGTH_SHORT).show();
            } else {
              Toast.makeText(DyKsWeb.this, "未知错误,请联系客服", Toast.LENGTH_SHORT).show();
            }
          }
          break;
        }
      }
    }
  };
  /**
   * Inflated lazily once by initErrorView and then reused for every later error.
   */
  private View errorView;

  @Override
  protected int getLayoutId() {
    return R.layout.activity_dyksweb;
  }

  /**
   * Fits the toolbar below the status bar and wires back and close (both finish with the same
   * slide-out animation) and refresh (reloads the current page). It then sets up the two page
   * tabs.
   */
  private void initToolbar(){
    BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) this.findViewById(R.id.toolbar));
    BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));
    ImageButton backBtn = (ImageButton) findViewById(R.id.back_btn);
    backBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
      }
    });
    ImageButton refreshBtn = (ImageButton) findViewById(R.id.refresh_btn);
    refreshBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        webView.reload();
      }
    });
    ImageButton closeBtn = (ImageButton) findViewById(R.id.close_btn);
    closeBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
      }
    });

    // When the Tools flag isdouyin is false, the whole tab row is hidden and a fixed title shown
    // instead, so the tab listeners below only matter when the flag is true.
    if(! Tools.getInstance().isdouyin){
      ViewGroup linearLayout = (ViewGroup) this.findViewById(R.id.btns);
      linearLayout.setVisibility(View.GONE);
      TextView titleTxtView = (TextView)findViewById(R.id.guize);
      titleTxtView.setText("快手");
      titleTxtView.setVisibility(View.VISIBLE);
    }

    rankTab = (TextView) findViewById(R.id.rank);
    // Each tab writes the shared url field, restyles both tabs so only one looks selected, and
    // shows loadingImage until onProgressChanged passes 70. nineTab is only read on click, by
    // which time it has been assigned below.
    rankTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
         url = "https://app.portal.example/tiktok_activity.html";
        if(isWaimai){
          url = "https://app.portal.example/mtwm.html";
        }
        rankTab.setTextColor(getResources().getColor(R.color.white));
        rankTab.setBackground(ContextCompat.getDrawable(DyKsWeb.this, R.drawable.button_bg5));
        nineTab.setTextColor(getResources().getColor(R.color.colorPrimary));
        nineTab.setBackgroundColor(getResources().getColor(R.color.white));
        webView.loadUrl(url);
        loadingImage.setVisibility(View.VISIBLE);
      }
    });
    nineTab = (TextView) findViewById(R.id.nine);
    nineTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        url = "https://app.portal.example/ks_shop.html";
        if(isWaimai){
          url = "https://app.portal.example/ele3.html";
        }
        nineTab.setTextColor(getResources().getColor(R.color.white));
        nineTab.setBackground(ContextCompat.getDrawable(DyKsWeb.this, R.drawable.button_bg5));
        rankTab.setTextColor(getResources().getColor(R.color.colorPrimary));
        rankTab.setBackgroundColor(getResources().getColor(R.color.white));
        webView.loadUrl(url);
        loadingImage.setVisibility(View.VISIBLE);
      }
    });
    // Relabels the tabs to match the alternate URL pair chosen in the listeners above.
    if(isWaimai){
      rankTab.setText("美团外卖");
      nineTab.setText("饿了么");
    }
  }

  /**
   * Calls the "fulu_pay_back" cloud function with the order id taken from the page URL. The reply
   * is a JSON string: code 0 means accepted and loads the current user's order list, while any
   * other code shows the server's "msg" text.
   */
  private void requestFuluPayBack(String id) {

    Tools.getInstance().ShowHud(DyKsWeb.this);
    Map<String, Object> params = new HashMap<>();
    params.put("cz_order_id", id);
    LCCloud.<String>callFunctionInBackground("fulu_pay_back", params).subscribe(ObserverBuilder.buildSingleObserver(
      new FunctionCallback<String>() {
        @Override
        public void done(String result, LCException e) {
          Tools.getInstance().HideHud();
          if (e!=null){
            Tools.getInstance().ShowError(DyKsWeb.this, e);
          }else{
            // A null reply without an exception is reported as a system error, so the user can
            // retry from the page.
            if (result==null){
              Tools.getInstance().ShowToast(DyKsWeb.this,"系统错误, 请点击重试");
            }else{
              JSONObject remoteParams = JSON.parseObject(result);

            int code = remoteParams.getIntValue("code");
            if (code == 0 ) {
              Tools.getInstance().ShowToast(DyKsWeb.this, "申请成功，请等待到账短信");
              String fuluUrl = "https://portal.example/cz_order?user_id="+LCUser.getCurrentUser().getObjectId()+"&sys=Android";
              webView.loadUrl(fuluUrl);
            }else {
              Tools.getInstance().ShowToast(DyKsWeb.this, remoteParams.getString("msg"));
            }
            }

          }
        }
      }
    ));
  }

  /**
   * Calls the "fulu_retry" cloud function with the user's invite_id, phone and account. The
   * plain-string reply uses the same codes as requestFuluBuy: only "ok" and "error" reload the
   * order page, and the other known codes only toast.
   */
  private void retryFuluRecharge(String phone, String account) {
    LCObject user = LCUser.getCurrentUser();
    Tools.getInstance().ShowHud(DyKsWeb.this);
    Map<String, Object> params = new HashMap<>();
    params.put("invite_id", String.valueOf(user.getInt("invite_id")));
    params.put("phone", phone);
    params.put("account", account);
    LCCloud.<String>callFunctionInBackground("fulu_retry", params).subscribe(ObserverBuilder.buildSingleObserver(
      new FunctionCallback<String>() {
        @Override
        public void done(String result, LCException e) {
          Tools.getInstance().HideHud();
          if (e!=null){
            Tools.getInstance().ShowError(DyKsWeb.this, e);
          }else{
            if (result==null){
              Tools.getInstance().ShowToast(DyKsWeb.this,"系统错误, 请点击重试");
            }else{
              String jishuaUrl = "https://portal.example/cz_order?user_id="+LCUser.getCurrentUser().getObjectId()+"&sys=Android";

              if (result.equals("wrong get alipay_order")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "系统错误, 请点击重试");
              } else if (result.equals("no get alipay_order")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "未支付");
              } else if (result.equals("ok")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "购买成功");
                webView.loadUrl(jishuaUrl);
              } else if (result.equals("error")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "购买失败");
                webView.loadUrl(jishuaUrl);
              } else if (result.equals("no get cz_order")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "没有该充值订单");
              } else if (result.equals("cz_order handling")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "已经在处理中");
              } else {
                Tools.getInstance().ShowToast(DyKsWeb.this, "未知错误，请重试 或 联系客服");
              }
            }

          }
        }
      }
    ));
  }

  /**
   * Wraps the single picked Uri in an array. A cancelled result or a missing intent yields
   * result[0] == null, so the callback gets null, which tells the WebView that nothing was chosen.
   * The callback is then cleared so the next chooser starts fresh.
   */
  private void handleFileChooserResult(int resultCode, Intent intent) {
    if (filePathCallback != null) {
      Uri[] result = new Uri[]{(intent == null || resultCode != RESULT_OK) ? null : intent.getData()};
      filePathCallback.onReceiveValue(result[0] != null ? result : null);
      filePathCallback = null;
    }
  }

  /**
   * Branches are tested top to bottom, and the first match wins. Most use contains on the whole
   * URL, so a marker anywhere (query included) triggers it. Returning true stops the WebView from
   * loading the URL; false lets it load normally.
   */
  private boolean handleUrlOverride(WebView view, String url) {
    // Only in this mode: the URL must contain one of the three shopping domains and must not
    // contain qq.com.
    if (isJianlou && ((url.contains("jd.com")||url.contains("jdh.com")|| url.contains("jd.hk")) && !url.contains("qq.com") )) {
      BuyUtil.openJd(this, url, url, true);
      return true;
    }
    // The value after the marker goes to Tools.handleAdClick, which decides what to open.
    if (url.contains("toxieyi")) {
      String param = Tools.getInstance().getParam(url, "toxieyi");
      Tools.getInstance().handleAdClick(this, param);
      return true;
    }
    if (url.contains("share_gzh")) {
      Tools.getInstance().getParam(url, "share_gzh");
      ShareUtil.shareGzh(this);
      return true;
    }
    // The value after the marker must be a JSON object; startAlipayPay reads its item_id,
    // item_index and account fields.
    if (url.contains("toalipay")) {
      String param = Tools.getInstance().getParam(url, "toalipay");
      startAlipayPay(JSON.parseObject(param));
      return true;
    }
    if (url.contains("toalipay2")) {
      String param = Tools.getInstance().getParam(url, "toalipay");
      startAlipayPay(JSON.parseObject(param));
      return true;
    }

    // Before a payout request, the user must have a bound cash account: account and account_name
    // must both be non-empty, differ from each other, and the name must pass RegexUtils.isZh.
    // Otherwise BindCashAccount opens and the request is dropped; for example an account equal to
    // its name goes straight to the bind screen.
    if (url.contains("fulu_pay_back")) {
      String param = Tools.getInstance().getParam(url, "fulu_pay_back");

      LCObject user = LCUser.getCurrentUser();
      String phone = user.getString("account");
      String name = user.getString("account_name");
      if (phone == null || phone.length() < 1
        || name == null || name.length() < 1
        || phone.equals(name) ) {
        startActivity(new Intent(this, BindCashAccount.class));
        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
        return true;
      }
      if (!RegexUtils.isZh(name)) {
        startActivity(new Intent(this, BindCashAccount.class));
        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
        return true;
      }
      requestFuluPayBack(param);
      return true;
    }
    if (url.contains("fulu_retry")) {
      // The marker value is captured before the popup, because the confirm listener runs later and
      // needs it together with the typed account.
      final String account = Tools.getInstance().getParam(url, "fulu_retry");
      new XPopup.Builder(this)
        .asInputConfirm("填写充值的账号", "输入要充值的账号", new OnInputConfirmListener() {
          @Override
          public void onConfirm(String input) {
            // Input must be longer than 8 characters: a 9-character entry is sent, but an
            // 8-character one only shows the error toast.
            if (input != null && input.length() > 8) {
              retryFuluRecharge(account, input);
            }else {
              Tools.getInstance().ShowToast(DyKsWeb.this,"请输入正确的账号");
            }
          }
        }).show();
      return true;
    }

    if (url.contains("totaobao")) {
      String args = Tools.getInstance().getParam(url, "totaobao");
      BuyUtil.ShowTaobaoByUrl(this, args);
      return true;
    }
    // The marker prefix is put back in front of the parameter so handleAdClick receives the same
    // "name:value" form it gets for other ad clicks.
    if (url.contains("help_double_click")) {
      String adParam = "help_double_click:" + Tools.getInstance().getParam(url, "help_double_click");
      Tools.getInstance().handleAdClick(this, adParam);
      return true;
    }

    // Unlike "totaobao", the whole URL is passed to BuyUtil rather than an extracted parameter.
    if (url.contains("uland.taobao")) {
      BuyUtil.ShowTaobaoByUrl(this, url);
      return true;
    }
    // The parameter is an objectId in the "search_item" class. Its "item_id" field opens
    // ItemDetailActivity, and a failed lookup or a missing record shows the expired-offer toast.
    if (url.contains("to_search_item_detail")) {
      String param = Tools.getInstance().getParam(url, "to_search_item_detail");
      LCQuery<LCObject> query = new LCQuery<>("search_item");
      query.getInBackground(param).subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
        @Override
        public void done(LCObject avObject, LCException e) {
          if (e == null && avObject != null) {
            Intent intent = new Intent(DyKsWeb.this, ItemDetailActivity.class);
            intent.putExtra("item_id", avObject.getString("item_id"));
            DyKsWeb.this.startActivity(intent);
          } else {
            Tools.getInstance().ShowToast(DyKsWeb.this, "需要跳转的商品优惠时间已经到了");
          }
        }
      }));
      return true;
    }
    // Same flow as the branch above, but the lookup uses the "item" class.
    if (url.contains("to_item_detail")) {
      String param = Tools.getInstance().getParam(url, "to_item_detail");
      LCQuery<LCObject> query = new LCQuery<>("item");
      query.getInBackground(param).subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
        @Override
        public void done(LCObject avObject, LCException e) {
          if (e == null && avObject != null) {
            Intent intent = new Intent(DyKsWeb.this, ItemDetailActivity.class);
            intent.putExtra("item_id", avObject.getString("item_id"));
            DyKsWeb.this.startActivity(intent);
          } else {
            Tools.getInstance().ShowToast(DyKsWeb.this, "需要跳转的商品优惠时间已经到了");
          }
        }
      }));
      return true;
    }
    // Loads the target URL in this same WebView instead of an external app.
    if (url.contains("toweb")) {
      String toUrl = Tools.getInstance().getParam(url, "toweb");
      view.loadUrl(toUrl);
      return true;
    }
    // Always returns true; a missing handler only produces a toast, so the WebView never tries to
    // render the custom scheme.
    if (url.startsWith("weixin://")) {
      try {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

      } catch (ActivityNotFoundException e) {
        Toast.makeText(this, "没有安装微信!", Toast.LENGTH_SHORT).show();
      }
      return true;
    }
    // Launches only when the app check passes; otherwise nothing happens, and true is still
    // returned so the page does not load the scheme.
    if (url.startsWith("pinduoduo://")) {
      if (Tools.getInstance().isPddExist(this)) {
        try {
          Uri uri = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);

        } catch (ActivityNotFoundException e) {
        }
      }
      return true;
    }
    // Same pattern as the branch above, with the check done by package name.
    if (url.startsWith("taobaolite://")) {
      String pkName = "com.taobao.litetao";

      if (Tools.getInstance().isAppExist(this, pkName)) {
        try {
          Uri uri = Uri.parse(url);
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
      }
      return true;
    }
    // Unlike the branches above, a failed launch returns false here, so the WebView then handles
    // the URL itself. Note that "tctclient" is matched without "://".
    if (url.startsWith("alipays://")
      || url.startsWith("alipay://")
      || url.startsWith("me.ele://")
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
      try {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        return true;
      } catch (android.content.ActivityNotFoundException ex) {
        return false;
      } catch (SecurityException ex) {
        return false;
      }
    }
    if (url.startsWith("mqqapi://")) {
      try {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        return true;
      } catch (android.content.ActivityNotFoundException ex) {
        return false;
      } catch (SecurityException ex) {
        return false;
      }
    }
    // The share work is wrapped in a LoginUtils.ILogin callback. The parameter is split on ';' and
    // needs at least six fields: image URL, full URL, description, then left, top and width as
    // integers. For example, "a.png;b;hi;10;20;300" gives left 10, top 20 and width 300. Fewer
    // fields show the re-enter toast.
    if (url.startsWith("share:")) {
      LoginUtils.setIlogin(new LoginUtils.ILogin() {
        @Override
        public void onlogin() {
          String param = Tools.getInstance().getParam(url, "share");
          String[] items = param.split(";");
          if (items.length >= 6) {
            String imgUrl = items[0];
            String imgFullUrl = items[1];
            String desc = items[2];
            int left = Integer.valueOf(items[3]);
            int top = Integer.valueOf(items[4]);
            int width = Integer.valueOf(items[5]);
            Intent intent = new Intent(DyKsWeb.this, SharePicActivity.class);
            intent.putExtra("share_pic_url", imgUrl);
            intent.putExtra("invite_url", imgFullUrl);
            intent.putExtra("desc", desc);
            intent.putExtra("left", left);
            intent.putExtra("top", top);
            intent.putExtra("width", width);
            startActivity(intent);
          } else {
            Tools.getInstance().ShowToast(DyKsWeb.this, "请退出本页面，再进");
          }
        }
      }, this);
      return true;
    } else if (url.startsWith("share2:")) {
      LoginUtils.setIlogin(new LoginUtils.ILogin() {
        @Override
        public void onlogin() {
          String param = Tools.getInstance().getParam(url, "share2");
          String[] items = param.split(";");
          if (items.length >= 2) {
            String imgUrl = items[0];
            String desc = items[1];
            Intent intent = new Intent(DyKsWeb.this, SharePicActivity.class);
            intent.putExtra("share_pic_url", imgUrl);
            intent.putExtra("desc", desc);
            startActivity(intent);
          } else {
            Tools.getInstance().ShowToast(DyKsWeb.this, "请退出本页面，再进");
          }
        }
      }, this);
      return true;
    }

    // On the tested domain (except its H5Recharge pages), a URL without a uid is reloaded with the
    // current user's objectId appended. "?" or "&" is chosen by whether a query already exists:
    // ".../a" becomes ".../a?uid=<id>", and ".../a?x=1" becomes ".../a?x=1&uid=<id>".
    if(url.contains("doubill.com") && ! url.contains("H5Recharge")){
      String uid = Tools.getInstance().getUrlParam(url,"uid");
      if(uid == null || uid.length() < 1){
        view.loadUrl(url + (url.contains("?") ? "&" : "?") + "uid=" + LCUser.getCurrentUser().getObjectId());
        return true;
      }
    }

    return false ;
  }

  /**
   * Runs 3 seconds after a successful payment. It sends invite_id and the payInfo string to
   * "fulu_buy", then maps the plain-string reply to toasts. The webView null checks matter because
   * onDestroy nulls the field, and this callback can arrive after the activity is gone.
   */
  private void requestFuluBuy(String phone) {
    LCObject user = LCUser.getCurrentUser();
    Tools.getInstance().ShowHud(DyKsWeb.this);
    Map<String, Object> params = new HashMap<>();
    params.put("invite_id", String.valueOf(user.getInt("invite_id")));
    params.put("phone", phone);
    LCCloud.<String>callFunctionInBackground("fulu_buy", params).subscribe(ObserverBuilder.buildSingleObserver(
      new FunctionCallback<String>() {
        @Override
        public void done(String result, LCException e) {
          Tools.getInstance().HideHud();
          if (e!=null){
            Tools.getInstance().ShowError(DyKsWeb.this, e);
          }else{
            if (result==null){
              Tools.getInstance().ShowToast(DyKsWeb.this,"系统错误, 请点击重试");
            }else{
              String jishuaUrl = "https://portal.example/cz_order?user_id="+LCUser.getCurrentUser().getObjectId()+"&sys=Android";

              if (result.equals("wrong get alipay_order")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "系统错误, 请点击重试");
              } else if (result.equals("no get alipay_order")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "未支付");
              } else if (result.equals("ok")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "购买成功");
                if (webView!=null)
                  webView.loadUrl(jishuaUrl);
              } else if (result.equals("error")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "购买失败");
                if (webView!=null)
                  webView.loadUrl(jishuaUrl);
              } else if (result.equals("no get cz_order")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "没有该充值订单");
              } else if (result.equals("cz_order handling")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "已经在处理中");
              } else {
                Tools.getInstance().ShowToast(DyKsWeb.this, "未知错误，请重试 或 联系客服");
              }
            }

          }
        }
      }
    ));
  }

  /**
   * Sends the user's objectId and the phone string to "xmzk_buy". item_id is not sent; it is only
   * used to build the order page URL loaded after "ok" or "error".
   */
  private void requestXmzkBuy(String phone, String item_id) {
    LCObject user = LCUser.getCurrentUser();
    Tools.getInstance().ShowHud(DyKsWeb.this);
    Map<String, Object> params = new HashMap<>();
    params.put("user_id", user.getObjectId());
    params.put("phone", phone);
    LCCloud.<String>callFunctionInBackground("xmzk_buy", params).subscribe(ObserverBuilder.buildSingleObserver(
      new FunctionCallback<String>() {
        @Override
        public void done(String result, LCException e) {
          Tools.getInstance().HideHud();
          if (e!=null){
            Tools.getInstance().ShowError(DyKsWeb.this, e);
          }else{
            if (result==null){
              Tools.getInstance().ShowToast(DyKsWeb.this,"系统错误, 请点击重试");
            }else{
              String jishuaUrl = "https://portal.example/xmzk_order?user_id="+LCUser.getCurrentUser().getObjectId()+"&sys=Android&item_id="+item_id;

              if (result.equals("wrong get alipay_order")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "系统错误, 请点击重试");
              } else if (result.equals("no get alipay_order")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "未支付");
              } else if (result.equals("ok")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "购买成功");
                if (webView!=null)
                  webView.loadUrl(jishuaUrl);
              } else if (result.equals("error")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "购买失败");
                if (webView!=null)
                  webView.loadUrl(jishuaUrl);
              } else if (result.equals("no get cz_order")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "没有该充值订单");
              } else if (result.equals("cz_order handling")) {
                Tools.getInstance().ShowToast(DyKsWeb.this, "已经在处理中");
              } else {
                Tools.getInstance().ShowToast(DyKsWeb.this, "未知错误，请重试 或 联系客服");
              }
            }

          }
        }
      }
    ));
  }

  /**
   * Builds payInfo as item_id,item_index,userObjectId,account,payStartTime. For example, item "7",
   * index "2" and account "u" give "7,2,<objectId>,u,<millis>". A key missing from the JSON
   * returns null and concatenates as the text "null". The string is sent as "phone" with type "8"
   * to "get_pay_sign", and the reply is the signed order string passed to payV2.
   */
  private void startAlipayPay(JSONObject param) {

    payStartTime = new Date().getTime();
    LCObject user = LCUser.getCurrentUser();
    final String payInfo = param.getString("item_id") + "," + param.getString("item_index") + "," + user.getObjectId() + "," + param.getString("account") + "," + payStartTime;
    Tools.getInstance().ShowHud(DyKsWeb.this);
    Map<String, Object> params = new HashMap<>();
    params.put("type", "8");
    params.put("phone", payInfo);
    LCCloud.<String>callFunctionInBackground("get_pay_sign", params).subscribe(ObserverBuilder.buildSingleObserver(
      new FunctionCallback<String>() {
        @Override
        public void done(final String result, LCException e) {
          Tools.getInstance().HideHud();
          if (e!=null){
            Tools.getInstance().ShowError(DyKsWeb.this, e);
          }else{
            final Runnable payRunnable = new Runnable() {

              @Override
              public void run() {
                PayTask alipay = new PayTask(DyKsWeb.this);
                // payV2 blocks until the payment UI finishes. The xmzk_ keys are added so
                // payHandler can tell what to confirm, and what = 1 routes the map to its first
                // case.
                Map<String, String> result_arr = alipay.payV2(result, true);
                result_arr.put("xmzk_type", "8");
                result_arr.put("xmzk_phone", payInfo);

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result_arr;
                payHandler.sendMessage(msg);
              }
            };
            // 必须异步调用
            Thread payThread = new Thread(payRunnable);
            payThread.start();
          }
        }
      }
    ));
  }

  /**
   * Asks for any openable image through the system chooser; the pick comes back to
   * onActivityResult under fileChooserRequestCode.
   */
  private void openFileChooser(int mode) {
    Intent chooserIntent = new Intent(Intent.ACTION_GET_CONTENT);
    chooserIntent.addCategory(Intent.CATEGORY_OPENABLE);
    chooserIntent.setType("image/*");
    startActivityForResult(Intent.createChooser(chooserIntent, "File Chooser"), fileChooserRequestCode);
  }


  /**
   * Guards against adding errorView to the WebView twice and against removing it when it is not
   * attached.
   */
  boolean errorViewShown = false;

  /**
   * The overlay is added as the WebView's first child and fills it.
   */
  protected void showErrorPage(){
    initErrorView();
    if (!errorViewShown) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
      webView.addView(errorView, 0, params);
      errorViewShown = true;
    }
  }

  protected void hideErrorPage(){
    if (errorViewShown) {
      errorViewShown = false;
      webView.removeView(errorView);
    }
  }

  /**
   * Retry reloads the page and removes the overlay. Setting a null click listener still marks the
   * root clickable, so taps on the overlay are consumed instead of reaching the page under it.
   */
  protected void initErrorView() {
    if (errorView == null) {
      errorView = View.inflate(this, R.layout.web_error, null);
      RelativeLayout errorBtn = (RelativeLayout)errorView.findViewById(R.id.online_error_btn_retry);
      errorBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          webView.reload();
          hideErrorPage();
        }
      });
      errorView.setOnClickListener(null);
    }
  }

  /**
   * Order matters here: isWaimai is read before initToolbar, the clients are set before any load,
   * and the intent URL is loaded last. A missing "websiteUrl" returns early, leaving a blank
   * WebView with working tabs.
   */
  @Override
  protected void initView(Bundle savedInstanceState) {
    super.initView(savedInstanceState);
    isWaimai = getIntent().getBooleanExtra("isWaimai",false);
    imageCachePath = Tools.getInstance().getImageCachePath(this) + "/";
    initToolbar();
    progressBar = (ProgressBar)findViewById(R.id.webview_progress);
    ViewGroup _webLayout = (ViewGroup) findViewById(R.id.webGroup);
    LinearLayout.LayoutParams mWebViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    webView = new WebView(this);
    webView.setLayoutParams(mWebViewLayoutParams);
    _webLayout.addView(webView);

    //设置自适应屏幕，两者合用
    WebSettings webSettings = webView.getSettings();
    webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
    webSettings.setSupportZoom(true); // 支持缩放
    webSettings.setGeolocationEnabled(true);
    webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
    webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setDomStorageEnabled(true);
    webView.getSettings().setSavePassword(false);
    webView.requestFocusFromTouch();
    // On API 21 and above, mixed http/https content is allowed in compatibility mode.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    // Downloads are handed to any browsable app through ACTION_VIEW; if none can handle the URL,
    // the download is silently ignored.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri download = Uri.parse(url);
        i.setData(download);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
        }
      }
    });

    // Kept in a local variable so the same client can also be given to ShareSDKUtils.prepare at
    // the end of initView.
    WebViewClient svc = new WebViewClient() {

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        // Catches URLs with these prefixes that start loading without passing
        // shouldOverrideUrlLoading; the text after the prefix is the argument.
        if (url.startsWith("totaobao:")) {
          String args = url.substring("totaobao:".length());
          BuyUtil.ShowTaobaoByUrl(DyKsWeb.this, args);
        } else if (url.startsWith("toweb:")) {
          String param = url.substring("toweb:".length());
          view.loadUrl(param);
        }
      }

      @Override
      public void onReceivedError(WebView webView, WebResourceRequest webRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webRequest, webResourceError);

        // Only main-frame failures show the overlay; failed images or scripts leave the page as it
        // is.
        if (webRequest.isForMainFrame()) {
          showErrorPage();//show error page when httperror
        }
      }

      @Override
      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        if (request.isForMainFrame()) {// callback only on main frame
          int code = errorResponse.getStatusCode();
          // Only these two status codes trigger the overlay; other HTTP errors show the server's
          // own page.
          if (404 == code || 500 == code) {
            showErrorPage();//show error page when 404 and 500
          }
        }
      }

      @Override
      public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
        // Any certificate error cancels the load, so the page never proceeds past it.
        sslErrorHandler.cancel();
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Below API 21 the request URL accessor is unavailable, so the request's string form is
        // passed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          return handleUrlOverride(webView, webResourceRequest.getUrl().toString());
        } else {
          return handleUrlOverride(webView, webResourceRequest.toString());
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String strUrl) {
        return handleUrlOverride(webView, strUrl);
      }
    };
    webView.setWebViewClient(svc);

    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onGeolocationPermissionsShowPrompt(String s, GeolocationPermissionsCallback callback) {
        // Grants location to the requesting origin without retaining the grant.
        callback.invoke(s, true, false);
        super.onGeolocationPermissionsShowPrompt(s, callback);
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
      }

      @Override
      public void onProgressChanged(WebView view, int progress) {
          // Above 70% progress the loading gif hides; at or below it reappears if hidden, so a new
          // load after a tab click shows it again.
          if(progress>70){
            loadingImage.setVisibility(View.INVISIBLE);
          }else{
            if(loadingImage.getVisibility() == View.INVISIBLE){
              loadingImage.setVisibility(View.VISIBLE);
            }
          }
      }

      @Override
      public void onReceivedTitle(WebView webview, String s) {
        // The page title is applied only when an action bar exists.
        if(getSupportActionBar()!= null) {
          getSupportActionBar().setTitle(s);
        }
      }

      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Stored for handleFileChooserResult; the mode is kept at a minimum of 1.
        DyKsWeb.this.filePathCallback = filePathCallback;

        DyKsWeb.this.fileChooserMode = fileChooserMode > 1 ? fileChooserMode : 1;
        DyKsWeb.this.openFileChooser(fileChooserMode);
        return true;
      }
    });
    isJianlou = getIntent().getBooleanExtra("isJianlou", false);
    _webLayout.bringChildToFront(progressBar);
    progressBar.setVisibility(View.GONE);

    //加载loading
    loadingImage = (ImageView)findViewById(R.id.loading_img);
    // The gif is sized to 30% of screen width and half that height; a 1080-pixel-wide screen gives
    // 324 by 162.
    int width = (int) (Tools.getInstance().screenWidth * 0.3);
    int height = (int) (width*0.5);

    GlideApp.with(this).asGif().load(R.drawable.web_load).override(width, height).into(loadingImage);
    _webLayout.bringChildToFront(loadingImage);
    ShareSDKUtils.prepare(webView,svc);

    url = getIntent().getStringExtra("websiteUrl");
    if (url == null) {
      return;
    }
    webView.loadUrl(url);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Other request codes are ignored here and left to the superclass.
    if (requestCode == fileChooserRequestCode ) {
      handleFileChooserResult(resultCode, data);
    }
  }

  @Override
  protected void onDestroy() {
    if (webView!=null) {
      // A blank page is loaded and history cleared before the view is detached and destroyed. The
      // field is then nulled so late cloud callbacks skip their page loads.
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
    // Back always closes the activity rather than stepping back through WebView history.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      finish();
      overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }


}
