/*
 * Hosts a set of prize-draw web pages in a web view and turns special links clicked in those pages
 * into native actions. Every navigation goes through handleUrlScheme, which either consumes the
 * link or lets the web view load it. A consumed link may call a LeanCloud cloud function, share an
 * invite poster, or open another page in a new instance of this activity. The video path runs
 * claimPreLookBonus, then a permission request, then a rewarded video, then reportAdWatched, which
 * reloads the page and offers the next round. The prize id it reports is the one claimPreLookBonus
 * stored, and playCount, currentUrl, the invite link and the poster are shared by these callbacks.
 */
package com.daltatro.xiami.view.jiukuai;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.anythink.rewardvideo.api.ATRewardVideoAutoEventListener;
import com.blankj.utilcode.util.BarUtils;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.tencent.mmkv.MMKV;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.NetWorkUtils;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jfb.AwardRecordActivity;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.InviteConfig;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FreePrizeWebView extends MyBaseActivity {

    /**
     * Created in initView rather than taken from the layout, and set to null in onDestroy, which
     * is why the asynchronous callbacks test it before use.
     */
    private WebView webView;
    private TextView titleView;
    /**
     * Title from the intent extra "title", or empty when absent; when longer than two characters
     * it wins over the titles the pages report.
     */
    private String pageTitle;
    /**
     * URL shown by this instance: the intent's "websiteUrl" at start, replaced by drawRandomPrize.
     * handleUrlScheme compares clicked links against it so the same page is not opened again.
     */
    private String currentUrl;
    private ImageView loadingImage;
    private Bitmap posterBitmap;
    /**
     * Last "duobao_pre_look" or "duobao_no_look" link clicked; both claim methods read prize_id
     * from it, so it must be set before either runs, including when a dialog calls them again.
     */
    private String pendingUrl;
    /**
     * Short invite link fetched by shareInvite on first use in this instance, then reused for
     * later shares and for the QR code.
     */
    private String inviteUrl;
    /**
     * Prize id stored by claimPreLookBonus and sent by both ad reports, so a report always refers
     * to the last prize claimed with a video.
     */
    private String prizeId;
    /**
     * Set by onReward during a video, then checked and cleared when the video closes, so one
     * rewarded view leads to one watched report.
     */
    private Boolean rewarded;
    /**
     * Coupons gained on the current prize in this screen, raised by both coupon flows; from 3 up
     * the dialogs steer to another prize, and drawRandomPrize puts it back to 0.
     */
    private int playCount = 0;
    /**
     * Chooses between the two poster images and share texts; changed through setBonusInvite so a
     * cached poster never belongs to the other type.
     */
    private Boolean bonusInvite = false;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_freeprize;
    }

    /**
     * Builds the screen: registers the reward-video placement that showRewardVideo uses, creates
     * the web view in code, wires its clients, starts the loading animation, and loads the start
     * URL from the intent.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        this.prizeId = null;
        this.rewarded = false;
        this.inviteUrl = null;
        ATRewardVideoAutoAd.addPlacementId("YOUR_PLACEMENT_ID");

        setupToolbar();

        // The web view sits 50 dp below the top of main_view, leaving room for the toolbar;
        // BarUtils then adds the status bar height to that margin.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView = new WebView(FreePrizeWebView.this);
        lp.topMargin = QiandaoUtil.dip2px(FreePrizeWebView.this, 50);
        webView.setLayoutParams(lp);
        ViewGroup mainView = findViewById(R.id.main_view);
        mainView.addView(webView);

        BarUtils.addMarginTopEqualStatusBarHeight(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        // JavaScript and DOM storage are turned on for the pages' scripts, while password saving
        // is turned off.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.requestFocusFromTouch();

        // Downloads are not handled inside the web view; the URL goes to whatever app answers a
        // browsable VIEW intent.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            startActivity(intent);
        });

        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String s) {
                super.onPageFinished(webView, s);
            }

            @Override
            public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                super.onPageStarted(webView, s, bitmap);
                // A page URL containing "toweb" is loaded again with its first six characters
                // dropped, so a URL of the form toweb:<target> loads <target>.
                if(s.contains("toweb")){
                    String url = s.substring(6);
                    webView.loadUrl(url);
                }
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Both overloads route through handleUrlScheme; returning true stops the web view
                // from loading the link itself.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return handleUrlScheme(request.getUrl().toString());
                } else {
                    return handleUrlScheme(request.toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                return handleUrlScheme(url);
            }
        };
        webView.setWebViewClient(client);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView webView, String url, String message, JsResult jsResult) {
                return super.onJsAlert(webView, url, message, jsResult);
            }
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The loading animation is hidden once progress passes 70 percent, before the page
                // has fully finished.
                if (newProgress > 70){
                    loadingImage.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onReceivedTitle(WebView webView, String s) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setTitle(s);
                }
                // With no title extra, pageTitle is "" (length 0), so the page's own title is
                // shown unless it contains "http", which keeps a bare URL out of the toolbar.
                if (titleView != null) {
                    if (pageTitle != null && pageTitle.length() > 2) {
                        titleView.setText(pageTitle);
                    }else {
                        if (titleView != null && !s.contains("http")) {
                            titleView.setText(s);
                        }
                    }
                }
            }
        });

        pageTitle = getIntent().getStringExtra("title");
        if(pageTitle == null){
            pageTitle = "";
        }

        // The web view was added after the toolbar and the loading image, so both are raised above
        // it again.
        mainView.bringChildToFront(findViewById(R.id.toolbar));

        loadingImage = findViewById(R.id.loading_img);

        // Animation size is 30% of the screen width by half of that; on a 1080-pixel-wide screen
        // that is 324 by 162.
        int gif_width = (int)(Tools.getInstance().screenWidth * 0.3);
        int gif_height = (int)(0.5 * gif_width);

        GlideApp.with(this)
                .asGif()
                .load(R.drawable.web_load)
                .override(gif_width, gif_height)
                .into(loadingImage);

        mainView.bringChildToFront(loadingImage);

        currentUrl = getIntent().getStringExtra("websiteUrl");
        // Loaded only after both clients are set, so the first page's events already reach them.
        webView.loadUrl(currentUrl);

    }

    /**
     * Maps special links to native actions by substring test, in this order, and returns true for
     * each one handled. Order matters: a "bonus_invite:" link also contains "invite:", so it must
     * be tested before the plain invite branch. Links that match nothing, and listed site pages
     * equal to currentUrl, return false and load in place.
     */
    private boolean handleUrlScheme(String s) {
        if(s.contains("toxieyi:")){
            String adUrl = Tools.getInstance().getParam(s, "toxieyi");
            Tools.getInstance().handleAdClick(this,adUrl);

            return true;
        }else if(s.contains("pdd:")){
            // The "pdd" parameter carries its own query string, from which item_id and record_id
            // are read.
            String pdd_config = Tools.getInstance().getParam(s, "pdd");
            String item_id = Tools.getInstance().getUrlParam(pdd_config, "item_id");
            String record_id = Tools.getInstance().getUrlParam(pdd_config, "record_id");

            openPddGoods(item_id, record_id);
            return true;
        }else if(s.contains("invite_by_prize:")){
            // Both "invite_by_prize:" and "invite:" share the normal poster; only "bonus_invite:"
            // switches to the bonus poster and text.
            setBonusInvite(false);
            shareInvite();
            return true;
        }else if(s.contains("bonus_invite:")){

            setBonusInvite(true);
            shareInvite();
            return true;
        } else if(s.contains("go_duobao:")){
            // Closes this screen with the slide-right exit animation, going back to the previous
            // screen.
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            return true;
        } else if(s.contains("invite:")){
            setBonusInvite(false);
            shareInvite();
            return true;
        } else if(s.contains("award_record:")){
            // Opens AwardRecordActivity on top of this screen with the slide-left enter animation.
            Intent browserIntent = new Intent(this, AwardRecordActivity.class);
            startActivity(browserIntent);
            overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

            return true;
        } else if(s.contains("fulupay:")) {
            // The "fulupay" parameter is a JSON object whose fields, with the current user, fill
            // the cloud call.
            String fulu_config = Tools.getInstance().getParam(s, "fulupay");
            JSONObject config = JSON.parseObject(fulu_config);
            LCObject user = LCUser.getCurrentUser();
            Date nowTime = new Date();
            // The "phone" value packs five comma-separated fields: item_id, item_index, the user's
            // object id, account and the current time in milliseconds, for example
            // "12,0,u1,acct,<millis>".
            String phoneString = String.format("%s,%s,%s,%s,%s", config.getString("item_id"), config.getString("item_index"), user.getObjectId(), config.getString("account"), nowTime.getTime());

            Map<String, Object> dic = new HashMap<>();
            dic.put("phone", phoneString);
            dic.put("record_id", config.getString("record_id"));
            dic.put("invite_id", user.getString("invite_id"));

            LCCloud.<String>callFunctionInBackground("fulu_buy_free", dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    // On "ok" or "error" the page goes back one step, on "has_handle" it reloads,
                    // and any other reply only shows a toast.
                    if (e == null && result != null) {
                        if(result.equals("ok")){
                            Tools.getInstance().ShowToast(FreePrizeWebView.this, "领取成功");
                            if (webView != null) {
                                webView.goBack();
                            }
                        } else if(result.equals("error")){
                            Tools.getInstance().ShowToast(FreePrizeWebView.this, "领取失败");
                            if (webView != null) {
                                webView.goBack();
                            }
                        } else if(result.equals("has_handle")){
                            Tools.getInstance().ShowToast(FreePrizeWebView.this, "请勿重复领取");
                            if (webView != null) {
                                webView.reload();
                            }
                        } else {
                            Tools.getInstance().ShowToast(FreePrizeWebView.this, "未知错误，请重试 或 联系客服");
                        }

                    } else {
                        Tools.getInstance().ShowToast(FreePrizeWebView.this, "系统错误，请点击重新");
                    }
                }
            }));

            return true;
        } else if(s.contains("duobao_pre_look")){
            // The clicked link is kept so the claim method can read its prize_id.
            pendingUrl = s;
            claimPreLookBonus();

            return true;
        } else if(s.contains("duobao_no_look")) {
            pendingUrl = s;
            claimNoLookCoupon();
            return true;
        }else if(s.contains("https://shopbonus.example/duobao5") || s.contains("https://shopbonus.example/db_prize") || s.contains("https://shopbonus.example/db_code") || s.contains("https://shopbonus.example/db_records") || s.contains("https://shopbonus.example/db_rule") || s.contains("https://shopbonus.example/db_rank") || s.contains("https://shopbonus.example/db_history") || s.contains("https://shopbonus.example/redpacket3")){
            if(!s.equals(currentUrl)) {
                // One exception: moving to the duobao5 page from the records or awards page closes
                // this instance instead of stacking another.
                if ((s.contains("https://shopbonus.example/duobao5") && (currentUrl.contains("https://shopbonus.example/db_records") || currentUrl.contains("https://shopbonus.example/db_awards")))) {
                    finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);

                } else {
                    Intent intent = new Intent(FreePrizeWebView.this, FreePrizeWebView.class);
                    intent.putExtra("websiteUrl", s);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                }
                // Only a URL different from currentUrl is intercepted; the same URL falls through
                // to false and loads in place.
                return true;
            }

        }

        return false;
    }

    /**
     * The poster is cached per invite type, so switching between normal and bonus invite drops it
     * and forces the other background to be downloaded.
     */
    private void setBonusInvite(boolean bonus) {
        if (bonusInvite != bonus) {
            posterBitmap = null;
        }
        bonusInvite = bonus;
    }

    /**
     * Claims a coupon without watching a video. The public IP is looked up first and the cloud
     * call runs inside that callback, so prize_id is read from pendingUrl only at that moment.
     */
    private void claimNoLookCoupon() {
        NetWorkUtils.deviceWANIPAddress(FreePrizeWebView.this, new NetWorkUtils.OnIpListener() {
            @Override
            public void OnListener(String ip) {
                String prizeId = Tools.getInstance().getUrlParam(pendingUrl, "prize_id");
                LCObject user = LCUser.getCurrentUser();

                Tools.getInstance().ShowHud(FreePrizeWebView.this);
                Map<String, Object> dic = new HashMap<>();
                dic.put("prize_id", prizeId);
                dic.put("user_ip", ip);
                dic.put("user_id", user.getObjectId());
                dic.put("user_name", user.getString("nickname"));
                dic.put("user_image", user.getString("image"));

                LCCloud.<String>callFunctionInBackground("duobao_no_look", dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        Tools.getInstance().HideHud();
                        // Reply "ok" starts the next-round dialog, "no time" means no skip coupons
                        // remain, "error" is a network failure, and any other text is shown as it
                        // is.
                        if (e == null && result != null) {
                            if(result.equals("ok")){
                                // After one second the page reloads to show the new coupon and
                                // playCount grows. A first claim makes playCount 1, so the dialog
                                // offers another skip claim; at the third, playCount is 3 and the
                                // dialog offers the video flow through claimPreLookBonus.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (webView != null) {
                                                    webView.reload();
                                                }

                                                playCount = playCount + 1;
                                                if(playCount < 3){
                                                    Tools.getInstance().showAd2(FreePrizeWebView.this, "获得一张夺宝券", "夺宝券越多，中奖机会越大", "中奖概率翻倍", "不了", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            claimNoLookCoupon();
                                                        }
                                                    }, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                        }
                                                    });
                                                } else {
                                                    Tools.getInstance().showAd2(FreePrizeWebView.this, "获得一张夺宝券", "夺宝券越多，中奖机会越大", "知道了", "不了", new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            claimPreLookBonus();
                                                        }
                                                    }, new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {

                                                        }
                                                    });
                                                }
                                            }
                                        });

                                    }
                                }, 1000);
                            } else if(result.equals("no time")){
                                Tools.getInstance().ShowToast(FreePrizeWebView.this, "没有免看券可用了");
                            } else if(result.equals("error")){
                                Tools.getInstance().ShowToast(FreePrizeWebView.this, "网络错误，请重试 或 联系客服");
                            } else {
                                Tools.getInstance().ShowToast(FreePrizeWebView.this, result);
                            }
                        } else {
                            Tools.getInstance().ShowToast(FreePrizeWebView.this, "系统错误，请点击重新");
                        }
                    }
                }));

            }
        });
    }

    /**
     * Asks the server whether the prize in pendingUrl may be drawn with a video. On "ok" it goes
     * on to the permission request and then the reward video, while the other replies show a limit
     * dialog or a toast. prizeId is stored here for the later ad reports.
     */
    private void claimPreLookBonus() {
        prizeId = Tools.getInstance().getUrlParam(pendingUrl, "prize_id");

        Tools.getInstance().ShowHud(FreePrizeWebView.this);
        Map<String, Object> dic = new HashMap<>();
        dic.put("prize_id", prizeId);

        LCCloud.<String>callFunctionInBackground("duobao_pre_look_bonus", dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                Tools.getInstance().HideHud();

                if (e == null && result != null) {
                    if(result.equals("ok")){
                        requestStoragePermission();
                    } else {
                        if(result.equals("no time")){
                            // Replies "no time" and "no count" are the round and daily limits;
                            // both dialogs only close.
                            Tools.getInstance().showAd(FreePrizeWebView.this, "5分钟后会再有5次机会", "本轮的夺宝次数用完了，休息5分钟，再回来哦～", "好的，5分钟后再回来", "好的", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });
                        } else if(result.equals("no count")) {
                            Tools.getInstance().showAd(FreePrizeWebView.this, "今天的夺宝机会全部用完了", "今天的夺宝机会全部用完了，明天要再记得回来夺宝哦～", "好的，明天再回来", "好的", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });
                        } else if(result.equals("一个奖品一天只能夺宝3次")){
                            // The per-prize daily limit arrives as this exact text, and its dialog
                            // can switch to a random prize.
                            Tools.getInstance().showAd2(FreePrizeWebView.this, "一个奖品一天只能夺宝3次", "一个奖品一天只能夺宝3次,换个别的奖品继续", "继续夺宝，获得更多现金分红", "不了", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    drawRandomPrize();
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            });
                        } else if(result.equals("error")){
                            Tools.getInstance().ShowToast(FreePrizeWebView.this, "网络错误，请重试 或 联系客服");
                        } else {
                            Tools.getInstance().ShowToast(FreePrizeWebView.this, result);
                        }
                    }

                } else {
                    Tools.getInstance().ShowToast(FreePrizeWebView.this, "系统错误，请点击重新");
                }
            }
        }));
    }
    
    // Counts the reward videos watched today; the counter restarts at 1 on a new day.
    private int updateTodayVideoCount() {
        // Stays 1 in each branch that starts a new count; only the same-day branch returns the
        // raised value.
        int newVideoCount = 1;
        MMKV mmkv = MMKV.mmkvWithID("SP");
        int todayVideoCount = mmkv.getInt("todayVideoCount",0);

        SharedPreferences.Editor editor = mmkv.edit();
        // A stored count of 0 means there is no earlier record, so the else branch starts fresh.
        if(todayVideoCount != 0){
            Date d = null;
            String videoTime = mmkv.getString("bonus_video_time", "0");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
            try {
                // If the stored time cannot be parsed, including the default "0", d stays null and
                // the count restarts at 1.
                d = formatter.parse(videoTime);
            } catch (ParseException f) {
                f.printStackTrace();
            }
            if(d != null){
                Calendar c1 = Calendar.getInstance();
                c1.setTime(d);
                Calendar c2 = Calendar.getInstance();
                c2.setTime(new Date());
                int value1 = c1.get(Calendar.YEAR);
                int value2 = c2.get(Calendar.YEAR);
                int moth1 = c1.get(Calendar.MONTH) + 1;
                int moth2 = c2.get(Calendar.MONTH) + 1;
                int day1 = c1.get(Calendar.DATE);
                int day2 = c2.get(Calendar.DATE);

                // Same-day test in the device's calendar: a stored count of 4 with a time earlier
                // today becomes 5 and 5 is returned, while a time from yesterday resets the count
                // to 1.
                if( (value1 == value2) && (moth1 == moth2) && (day1 == day2) ){
                    editor.putString("bonus_video_time", formatter.format(new Date()));
                    todayVideoCount = todayVideoCount + 1;
                    newVideoCount = todayVideoCount;

                    editor.putInt("todayVideoCount",todayVideoCount);

                } else {
                    editor.putString("bonus_video_time", formatter.format(new Date()));
                    editor.putInt("todayVideoCount",1);

                }
            } else {
                editor.putString("bonus_video_time", formatter.format(new Date()));
                editor.putInt("todayVideoCount",1);

            }

        } else {
            Date date=new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
            String dateString = formatter.format(date);

            editor.putString("bonus_video_time", dateString);
            editor.putInt("todayVideoCount", 1);
        }

        return newVideoCount;
    }


    /**
     * Asks the server for a random prize id and loads that prize page in this instance, with
     * playCount reset because the per-prize count starts over. The page URL is built from the
     * returned id and the current user's object id.
     */
    private void drawRandomPrize() {
        Tools.getInstance().ShowHud(FreePrizeWebView.this);
        Map<String, Object> dic = new HashMap<>();
        LCCloud.<String>callFunctionInBackground("duobao_random", dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                Tools.getInstance().HideHud();

                // A reply of "error" shows a toast; any other reply is used as the prize id.
                if (e == null) {
                    if (result.equals("error")) {
                        Tools.getInstance().ShowToast(FreePrizeWebView.this, "网络错误，请重试 或 联系客服");
                    } else {
                        playCount = 0;
                        LCObject user = LCUser.getCurrentUser();
                        currentUrl = String.format(Locale.CHINESE, "https://shopbonus.example/db_prize?prize_id=%s&user_id=%s", result, user.getObjectId());

                        if (webView != null) {
                            webView.loadUrl(currentUrl);
                        }
                    }

                } else {
                    //弹出错误信息
                    Tools.getInstance().ShowError(FreePrizeWebView.this, e);
                }
            }
        }));
    }

    /**
     * Pads the toolbar below the status bar, colors the status bar white and sets its bar's
     * background drawable, then wires the back button to close with a slide-right animation.
     */
    private void setupToolbar(){
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        View appBarLayout = BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
        Drawable myDrawable = ContextCompat.getDrawable(this, R.drawable.shape_liner_color3);
        appBarLayout.setBackground(myDrawable);
        titleView = findViewById(R.id.title);
        // Placeholder text until onReceivedTitle replaces it.
        titleView.setText("加载中...");
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);

        });
        TextView guizeBtn = findViewById(R.id.guize);
        // The rules button starts hidden; its listener opens the rules page in SelItemWeb.
        guizeBtn.setVisibility(View.INVISIBLE);
        guizeBtn.setOnClickListener(view -> {
            Intent intent = new Intent(FreePrizeWebView.this, SelItemWeb.class);
            intent.putExtra("websiteUrl", "https://shopbonus.example/db_rule");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

        });
    }

    /**
     * Plays the reward video when one is ready, otherwise shows a wait toast. A playback failure
     * reports has_look "0", and closing the video sends the watched report only if onReward fired
     * during this view.
     */
    private void showRewardVideo(){

        if(ATRewardVideoAutoAd.isAdReady("YOUR_PLACEMENT_ID")){
            ATRewardVideoAutoAd.show(this, "YOUR_PLACEMENT_ID", new ATRewardVideoAutoEventListener() {
                @Override
                public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                }

                @Override
                public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {

                }

                @Override
                public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                    Tools.getInstance().ShowToast(FreePrizeWebView.this, adError.getDesc());
                    reportAdPlayFailed();
                }

                @Override
                public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                    // The flag is cleared before reporting, so a single rewarded view leads to a
                    // single report.
                    if(rewarded) {
                        rewarded = false;
                        reportAdWatched();

                    }
                }

                @Override
                public void onReward(ATAdInfo atAdInfo) {
                    rewarded = true;

                }

                @Override
                public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {

                }
            });
        } else {
            Tools.getInstance().ShowToast(this, "视频还没准备好，请稍等几秒再尝试");
        }
    }

    /**
     * Asks for phone state and storage permissions before the video; the callback moves on to
     * onPermissionGranted whatever isGranted holds.
     */
    private void requestStoragePermission() {
        Tools.getInstance().requestPermission(this, "当前页面需要用到存储权限与手机状态，请同意", new Tools.PermissionCallback() {
            @Override
            public void permissionCallback(boolean isGranted) {
                onPermissionGranted();

            }
        }, Arrays.asList(new IPermission[]{PermissionLists.getReadPhoneStatePermission(), PermissionLists.getWriteExternalStoragePermission()}));
    }

    private void onPermissionGranted() {
        // The reward flag is cleared before each video, so a reward from an earlier view is not
        // counted again.
        rewarded = false;
        showRewardVideo();
    }

    /**
     * Runs two chained cloud calls. check_pdd_item_is_outtime checks the record first, and on "ok"
     * pdd_api generates a promotion link whose first entry is opened through Tools.openPdd2. The
     * hud is shown for each call and hidden in each callback.
     */
    private void openPddGoods(String item_id, String record_id) {
        Tools.getInstance().ShowHud(this);
        Map<String, Object> dic = new HashMap<>();

        dic.put("item_id", item_id);
        dic.put("record_id", record_id);
        LCCloud.<String>callFunctionInBackground("check_pdd_item_is_outtime", dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null && result != null) {
                    if (result.equals("ok")) {
                        Tools.getInstance().ShowHud(FreePrizeWebView.this);
                        Map<String, Object> dic = new HashMap<>();
                        dic.put("api_type", "GENERATE_URL");
                        // record_id travels as custom_parameters, so the generated link carries
                        // the record it belongs to.
                        dic.put("pid", "YOUR_PDD_PID");
                        dic.put("goods_id", item_id);
                        dic.put("short_url", "true");
                        dic.put("custom_parameters", record_id);
                        dic.put("auth", "true");

                        LCCloud.<String>callFunctionInBackground("pdd_api", dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String str, LCException e) {
                                Tools.getInstance().HideHud();
                                if (e == null && str != null) {
                                    if(!str.equals("error")) {
                                        try {
                                            JSONObject response = JSON.parseObject(str);

                                            // The reply must hold
                                            // goods_promotion_url_generate_response.goods_promotion_url_list
                                            // with at least one entry; a missing object or an
                                            // empty list shows an error toast instead of throwing.
                                            JSONObject generated = response.getJSONObject("goods_promotion_url_generate_response");
                                            JSONArray urlList = generated == null ? null : generated.getJSONArray("goods_promotion_url_list");
                                            if (urlList != null && urlList.size() > 0) {
                                                JSONObject oriObj = urlList.getJSONObject(0);
                                                Tools.getInstance().openPdd2(FreePrizeWebView.this, oriObj);
                                            } else {
                                                Tools.getInstance().ShowToast(FreePrizeWebView.this, "出错，请重试 或 联系客服");
                                            }
                                        } catch (JSONException je){
                                            je.printStackTrace();
                                            Tools.getInstance().ShowToast(FreePrizeWebView.this, "出错，请重试 或 联系客服");
                                        }
                                    } else {
                                        Tools.getInstance().ShowError(FreePrizeWebView.this, e);
                                    }
                                } else {
                                    Tools.getInstance().ShowError(FreePrizeWebView.this, e);
                                }
                            }
                        }));

                    } else if (result.equals("has_handle")) {
                        // "has_handle" means already claimed; the page reloads to show its current
                        // state.
                        Tools.getInstance().ShowToast(FreePrizeWebView.this, "请勿重复领取");
                        if (webView != null) {
                            webView.reload();
                        }
                    } else if (result.equals("out")) {
                        // "out" means the item is no longer sold; the page reloads to show the
                        // changed state.
                        Tools.getInstance().ShowToast(FreePrizeWebView.this, "由于商家不再售卖该商品，故将原价的现金，已转入您账户，可提现");
                        if (webView != null) {
                            webView.reload();
                        }
                    } else {
                        Tools.getInstance().ShowToast(FreePrizeWebView.this, "网络错误，请重试 或 联系客服");
                    }

                } else {
                    // A failed first call with no result shows a network toast; otherwise the
                    // error is shown through Tools.ShowError.
                    if (result == null) {
                        Tools.getInstance().ShowToast(FreePrizeWebView.this, "网络错误，请重试 或 联系客服");
                    } else {
                        Tools.getInstance().ShowError(FreePrizeWebView.this, e);
                    }
                }
            }
        }));
    }

    /**
     * Tells duobao_after_look_bonus that the video was not watched (has_look "0") for prizeId,
     * with the user's id, nickname and image; the reply only hides the hud.
     */
    private void reportAdPlayFailed(){
        LCObject user = LCUser.getCurrentUser();

        Tools.getInstance().ShowHud(FreePrizeWebView.this);
        Map<String, Object> dic = new HashMap<>();
        dic.put("prize_id", prizeId);
        dic.put("has_look", "0");
        dic.put("user_id", user.getObjectId());
        dic.put("user_name", user.getString("nickname"));
        dic.put("user_image", user.getString("image"));

        LCCloud.<String>callFunctionInBackground("duobao_after_look_bonus", dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null && result != null) {
                    if (result.equals("suc")) {

                    }else if (result.equals("error")){

                    }
                }
            }
        }));
    }


    /**
     * Sends the same report with has_look "1". On "suc" it waits one second, reloads the page,
     * counts the coupon in playCount and in the daily video count, and opens the next-round
     * dialog.
     */
    private void reportAdWatched() {
        LCObject user = LCUser.getCurrentUser();

        Tools.getInstance().ShowHud(FreePrizeWebView.this);
        Map<String, Object> dic = new HashMap<>();
        dic.put("prize_id", prizeId);
        dic.put("has_look", "1");
        dic.put("user_id", user.getObjectId());
        dic.put("user_name", user.getString("nickname"));
        dic.put("user_image", user.getString("image"));

        LCCloud.<String>callFunctionInBackground("duobao_after_look_bonus", dic).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null && result != null) {
                    if (result.equals("suc")) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (webView != null) {
                                            webView.reload();
                                        }

                                        playCount = playCount + 1;
                                        int todayCount = updateTodayVideoCount();

                                        // Below 10 videos today, the button shows how many remain,
                                        // so a daily count of 7 reads 3 more. Below 3 coupons on
                                        // this prize the next round stays on it; from the third on
                                        // it moves to a random prize.
                                        if(todayCount < 10){
                                            if(playCount < 3){
                                                Tools.getInstance().showAd2(FreePrizeWebView.this, "获得一张夺宝券", "夺宝券越多，中奖机会越大", String.format(Locale.CHINESE, "继续夺宝，还差%d次得现金分红", 10 - todayCount), "不了", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        claimPreLookBonus();
                                                    }
                                                }, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {

                                                    }
                                                });
                                            } else {
                                                Tools.getInstance().showAd2(FreePrizeWebView.this, "获得一张夺宝券", "夺宝券越多，中奖机会越大\n一个奖品一天只能夺宝3次,换个别的奖品继续", String.format(Locale.CHINESE, "继续夺宝，还差%d次得现金分红", 10 - todayCount), "不了", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        drawRandomPrize();
                                                    }
                                                }, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {

                                                    }
                                                });
                                            }

                                        } else {
                                            // From 10 videos on, the same choice is offered
                                            // without a remaining count.
                                            if(playCount < 3){
                                                Tools.getInstance().showAd2(FreePrizeWebView.this, "获得一张夺宝券", "夺宝券越多，中奖机会越大", "继续夺宝，获得更多现金分红", "不了", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        claimPreLookBonus();
                                                    }
                                                }, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {

                                                    }
                                                });
                                            } else {
                                                Tools.getInstance().showAd2(FreePrizeWebView.this, "获得一张夺宝券", "夺宝券越多，中奖机会越大\n一个奖品一天只能夺宝3次,换个别的奖品继续", "继续夺宝，获得更多现金分红", "好的", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        drawRandomPrize();
                                                    }
                                                }, new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {

                                                    }
                                                });
                                            }

                                        }
                                    }
                                });

                            }
                        }, 1000);
                    } else if (result.equals("error")) {
                        Tools.getInstance().ShowToast(FreePrizeWebView.this, "网络错误，请重试 或 联系客服");

                    } else {
                        Tools.getInstance().ShowToast(FreePrizeWebView.this, result);
                    }

                } else {
                    Tools.getInstance().ShowToast(FreePrizeWebView.this, "网络错误，请重试 或 联系客服");
                }
            }
        }));

    }

    /**
     * Fetches the short invite link once through get_normal_short_url for the user's invite page,
     * then builds or reuses the poster. On error the hud is hidden and the error shown, and
     * inviteUrl stays null so the next tap retries.
     */
    private void shareInvite() {
        LCObject user = LCUser.getCurrentUser();
        if (inviteUrl == null) {
            Tools.getInstance().ShowHud(FreePrizeWebView.this);
            String normal_url = "https://db_invite.sharelink.example/invite3?userId=" + user.getObjectId();
            Map<String, Object> params = new HashMap<>();
            params.put("normal_url", normal_url);
            LCCloud.<String>callFunctionInBackground("get_normal_short_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String object, LCException e) {
                    Tools.getInstance().HideHud();
                    if (e == null) {
                        inviteUrl = object;
                        showSharePoster();
                    } else {
                        Tools.getInstance().ShowError(FreePrizeWebView.this, e);
                    }
                }
            }));
        } else {
            showSharePoster();
        }
    }

    /**
     * Works in two passes. With no cached poster it downloads the background on a new thread, then
     * on the UI thread draws the invite QR code onto it and calls itself again. With a cached
     * poster it opens the share menu with the poster and a text that holds the user's invite_id
     * and inviteUrl.
     */
    private void showSharePoster() {
        if (posterBitmap == null) {
            Tools.getInstance().ShowHud(FreePrizeWebView.this);

            new Thread(() -> {
                // Background chosen by bonusInvite; setBonusInvite makes sure any cached poster
                // matches this choice.
                String imgUrl = "https://static.shopbonus.example/hb17.png";
                if(bonusInvite) {
                    imgUrl = "https://static.shopbonus.example/hb21.png";
                }
                posterBitmap = ShareUtil.downloadImg2(imgUrl);
                runOnUiThread(() -> {
                    if (posterBitmap == null) {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(FreePrizeWebView.this, "生成推广图出错，请重试 或 联系客服");
                    } else {
                        InviteConfig config = new InviteConfig();
                        config.url = Tools.getInstance().download_url;
                        config.code_color = 0xffff0000;
                        config.code_center = true;
                        // The QR code is 176 by 176 pixels (818 - 642 and 1742 - 1566), drawn with
                        // its top-left corner at (642, 1566) on the poster.
                        config.qr_size = new Rect(642, 1566, 818, 1742);
                        config.code_size = new Rect(0, 905, 750, 1030);

                        Bitmap qrCode = QRCodeUtil.createQRCodeBitmap(inviteUrl, config.qr_size.width(), config.qr_size.width());

                        // If QR generation fails, the downloaded background is dropped, so the
                        // next attempt downloads it again.
                        if (qrCode == null) {
                            posterBitmap = null;
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(FreePrizeWebView.this, "生成推广图出错，请重试 或 联系客服");
                        } else {
                            posterBitmap = ImageUtil.createWaterMaskImage(posterBitmap, qrCode, config.qr_size.left, config.qr_size.top);

                            Tools.getInstance().HideHud();
                            // posterBitmap is now set, so this call takes the sharing branch.
                            showSharePoster();
                        }
                    }

                });

            }).start();
        } else {
            LCObject user = LCUser.getCurrentUser();
            // The share text embeds the user's numeric invite_id and the short link; bonus invites
            // only change the opening line.
            String title = String.format(Locale.CHINESE, "购物返现全网最高，极速提现，每日分红，客服良心服务！\n------\n复制这条信息*%d*\n打开优选APP，限时领取5次夺宝机会\n------\n下载链接:✅%s", user.getInt("invite_id"), inviteUrl);
            if(bonusInvite){
                title = String.format(Locale.CHINESE, "快来和我一起每天分红吧！\n------\n复制这条信息*%d*\n打开优选APP，限时领取5次夺宝机会\n------\n下载链接:✅%s", user.getInt("invite_id"), inviteUrl);
            }
            ShareUtil.showShareMenuWithBitmap(FreePrizeWebView.this, posterBitmap, title);
        }
    }

    /**
     * Blanks the page and clears its history, detaches the web view from its parent before
     * destroying it, and nulls the field so later callbacks skip it.
     */
    @Override
    protected void onDestroy() {
        if (webView != null) {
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
        // Back key goes back one page while the web view has history
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
