/*
 * A process-wide singleton that holds the app's shared state: remote config values that setConfig
 * sets by field name, ad and category lists, and references to the main activity and its
 * fragments. It also has UI helpers (toasts, the loading HUD, dialogs), number and text
 * formatting, conversion of goods JSON into search_item LeanCloud objects, and the link router
 * handleAdClick. Several openers follow one path: params builds a cloud-function argument map, and
 * call shows the HUD and runs the function. The JSON reply then decides between a deep link
 * through openUri, a WeChat mini program, or an in-app web screen through openWeb. The HUD is a
 * single dialog field that main only touches on the main thread.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.daltatro.xiami.LoadActivity;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.YmjApplication;
import com.daltatro.xiami.view.home.HomeNewFragment2;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jiukuai.FanliWebView;
import com.daltatro.xiami.view.jiukuai.JdWebView;
import com.daltatro.xiami.view.jiukuai.PddWebView;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.jiukuai.StoreWebView;
import com.daltatro.xiami.view.jiukuai.VipWebView;
import com.daltatro.xiami.view.login.LoginView2;
import com.daltatro.xiami.view.me.Invite2Activity;
import com.daltatro.xiami.view.me.MeFragment;
import com.daltatro.xiami.view.me.MissionFragment;
import com.daltatro.xiami.view.me.NineFragment;
import com.daltatro.xiami.view.me.OneKeyTransActivity;
import com.daltatro.xiami.view.search.SearchResultActivity;
import com.daltatro.xiami.widget.AdPopup;
import com.daltatro.xiami.widget.CatData;
import com.daltatro.xiami.widget.CatList;
import com.hjq.permissions.XXPermissions;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.hjq.toast.Toaster;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.util.SmartGlideImageLoader;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mmkv.MMKV;
import com.xuexiang.xupdate.XUpdate;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

public class Tools {
    /**
     * Created on the first getInstance and never replaced, so every field below is shared by all
     * screens for the life of the process.
     */
    private static Tools instance;

    public interface PermissionCallback {
        void permissionCallback(boolean isGranted);
    }

    /**
     * Used by the WeChat login flow: loginDone passes "ok" to loginWxCallback.
     */
    public interface Callback {
        void loginWxCallback(String s);

        void bindWxCallback(String op, String nickName, String avatarUrl);
    }

    public static class CatInfo {
        /**
         * Filled by getCatData, with one CatList per category in file order.
         */
        public List<CatList> categoryList = new ArrayList<>();
    }

    /**
     * Read once, when the instance is made, from the system display metrics.
     */
    public Integer screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    public Integer screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
    public float bitmapMultiple = 1.0f;
    /**
     * The count that BadgeUtils.setCount stores here, instead of broadcasting it, on xiaomi or
     * redmi devices.
     */
    public int xiaomiBadge;

    public String download_url = "https://app.example/";
    public String miniprograme_gc_id = "YOUR_MINIPROGRAM_ID";
    public String pdd_agent_pid = "YOUR_PDD_PID";
    public String pdd_default_pid = "YOUR_PDD_PID";
    public String default_pid = "YOUR_TAOBAO_PID";
    public String kefu_url = "";
    public String imei = "";
    public String mSearchWord = "";
    public String mSplitWord = "";
    public String mHelperSearchWord = "";
    public String mSuperClass;
    public String mSuperClassCid = "";
    public String mQQStr = "";
    public String mQuanTotalNum = "";
    public String mQuanUseNum = "";
    public String mIsUpSearchWord = "";
    public String mWeChatName = "";
    public String mWeChatId = "";
    public String mPopAdId = "0";
    public String mPopAdImageUrl = "";
    public String mPopAdUrl = "";
    public String notice = "";
    public String gwc_pic = "";
    public String gwc_url = "";
    public String sale_rank_sort = "1";
    public String nowCartMall = "";
    /**
     * A link waiting to be routed; PlayloadDelegate stores a push payload's url here.
     */
    public String xgStr = "";
    public String wxStr = "";
    public String showSearchWord = "";
    public String lastPopWord = "";

    /**
     * Config flags. setConfig sets each one whose name matches a server key, from a Boolean or
     * from the text "1" or "true".
     */
    public boolean isStart, isEnterMainActivity, isTesting, isdouyin, showDouble, join_wx_group, checkUpdate, getRelation,
            showYuShowTip, showPhone, isJiZan, isPingfen, is_parse_tkl, is_get_tk_title, needRefreshHomeNew, goJD, isBack,
            mHelperBack, mHasTkl, wxpaySuc, changecolor;

    public List<String> mCompareItems = new ArrayList<>();
    public List<String> mTitles = new ArrayList<>();
    public List<String> mHotSearchWords = new ArrayList<>();
    /**
     * setConfig never replaces these list objects; it clears and refills them, so references held
     * elsewhere stay valid.
     */
    public List<String> mAdPics = new ArrayList<>(), mAdUrl = new ArrayList<>(), mAdPics2 = new ArrayList<>(), mAdUrl2 = new ArrayList<>();
    public List<String> mMeAdPics = new ArrayList<>(), mMeAdUrl = new ArrayList<>(), mActPics = new ArrayList<>(), mActUrl = new ArrayList<>();
    public Map<String, String> orderData = new HashMap<>();
    public Map<String, String> entryData;

    /**
     * Unlike the lists, these arrays are replaced by setConfig with a newly parsed array, so older
     * references keep the old content.
     */
    public JSONArray classify, mMissionJson, mNewArticleJson, mTopArticleJson, mTequanJson;
    public JSONObject mSearchHdkItem, menuJson, menuPics2;
    public CatInfo catData = new CatInfo();

    /**
     * Null until the screens are set. The tab and refresh methods below do nothing while their
     * reference is null.
     */
    public MainActivity mMainActivity;
    public MeFragment meFragment;
    public MissionFragment missionFragment;
    public HomeNewFragment2 homeNewFragment;
    public NineFragment mNineFragment;
    public IWXAPI miniprograme_api;

    /**
     * The single loading dialog. ShowHud and HideHud touch it only on the main thread through
     * main, so they need no lock.
     */
    private Dialog hud;
    /**
     * Made on the first playSound call that isn't muted, and kept for the process.
     */
    private SoundPool soundPool;

    public static Tools getInstance() {
        if (instance == null) instance = new Tools();
        return instance;
    }

    /**
     * Runs r at once on the main thread and otherwise posts it there. A posted r runs later, so
     * code after a call from a background thread can't assume it has already run.
     */
    private void main(Runnable r) {
        if (isMainThread()) r.run();
        else new Handler(Looper.getMainLooper()).post(r);
    }

    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    // UI

    public void ShowToast(Context context, String text) {
        Toaster.show(text);
    }

    public void ShowError(Context context, LCException e) {
        // A null exception maps to code 0, which falls through to the default message ending in
        // "(0)".
        ShowError(context, e == null ? 0 : e.getCode());
    }

    public void ShowError(Context context, AVException e) {
        ShowError(context, e == null ? 0 : e.getCode());
    }

    /**
     * Codes 100 and 124 share the network message, and 211 and 213 share the missing-user one. Any
     * code not listed is appended to the default text, so 999 shows "(999)" at its end.
     */
    public void ShowError(Context context, int code) {
        String msg;
        switch (code) {
            case 100: case 124: msg = "网络连接失败，请检查网络"; break;
            case 127: msg = "手机号码格式不正确"; break;
            case 202: msg = "用户名已经被注册"; break;
            case 210: msg = "用户名和密码不匹配"; break;
            case 211: case 213: msg = "用户不存在"; break;
            case 214: msg = "手机号已经被注册"; break;
            case 601: msg = "发送短信过于频繁，请稍后再试"; break;
            case 603: msg = "验证码错误"; break;
            default: msg = "网络错误，请重试 或 联系客服(" + code + ")";
        }
        ShowToast(context, msg);
    }

    public void ShowHud(Context context) {
        // Shows the HUD with the default loading text.
        ShowHud(context, "加载中...");
    }

    public void ShowHud(final Context context, final String text) {
        main(() -> {
            // Any HUD already showing is dismissed first, so at most one is ever up.
            HideHud();
            // Only an activity can host the dialog. For any other context, or a finishing
            // activity, nothing is shown and hud stays null.
            if (!(context instanceof Activity) || isActivityDestory((Activity) context)) return;
            ProgressDialog d = new ProgressDialog(context);
            d.setMessage(text);
            // Not cancelable, so only HideHud removes it; every ShowHud needs a matching HideHud
            // on each path of its callback.
            d.setCancelable(false);
            d.show();
            hud = d;
        });
    }

    public void HideHud() {
        main(() -> {
            // hud is cleared before the dismiss so a second HideHud finds nothing. The dismiss is
            // skipped when the host activity is gone.
            Dialog d = hud;
            hud = null;
            if (d != null && d.isShowing() && FixMemLeak.ActivityNoDestory(d.getContext())) d.dismiss();
        });
    }

    public void ShowDialog(Context context, String title, String content, String confirm, String cancel, OnConfirmListener onConfirm, OnCancelListener onCancel) {
        // XPopup's asConfirm takes the cancel text before the confirm text, so the two are swapped
        // from this method's order. false keeps the cancel button, and 0 keeps the default layout.
        new XPopup.Builder(context).asConfirm(title, content, cancel, confirm, onConfirm, onCancel, false, 0).show();
    }

    public void ShowDialogOneBtn(Context context, String title, String content, OnConfirmListener onConfirm) {
        // true hides the cancel button, which leaves the single confirm button.
        new XPopup.Builder(context).asConfirm(title, content, null, "知道了", onConfirm, null, true, 0).show();
    }

    public void ShowDialogOneBtnContentLeft(Context context, String title, String content) {
        ShowDialogOneBtn(context, title, content, null);
    }

    public void showAd(Activity activity, String title, String content, String confirm, String cancel, View.OnClickListener onConfirm, View.OnClickListener onCancel) {
        // The short forms pass no coins and an empty description; showAd2 differs only in turning
        // btnAnima on.
        showAd(activity, title, content, confirm, cancel, 0, "", false, false, onConfirm, onCancel);
    }

    public void showAd2(Activity activity, String title, String content, String confirm, String cancel, View.OnClickListener onConfirm, View.OnClickListener onCancel) {
        showAd(activity, title, content, confirm, cancel, 0, "", true, false, onConfirm, onCancel);
    }

    // AdPopup plays a reward video for addCoin > 0; with no video ready it offers the retry dialog.
    public void showAd(Activity activity, String title, String content, String confirm, String cancel, int addCoin, String coinDesc,
                       boolean btnAnima, boolean descLeft, View.OnClickListener onConfirm, View.OnClickListener onCancel) {
        // A finishing or destroyed activity gets no popup.
        if (isActivityDestory(activity)) return;
        new XPopup.Builder(activity).asCustom(new AdPopup(activity, title, content, confirm, cancel, addCoin, coinDesc, btnAnima, descLeft, onConfirm, onCancel)).show();
    }

    public void showPic(Context context, String url) {
        // null means there is no source view to animate the viewer from.
        new XPopup.Builder(context).asImageViewer(null, url, new SmartGlideImageLoader()).show();
    }

    public void showSearchGuide(Activity activity, String title, String content, String btn1, String btn2, String btn3,
                                View.OnClickListener l1, View.OnClickListener l2, View.OnClickListener l3) {
        // Each button calls its listener with a null view, so the listeners must not use their
        // argument.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(content)
                .setPositiveButton(btn1, (d, w) -> l1.onClick(null))
                .setNeutralButton(btn2, (d, w) -> l2.onClick(null))
                .setNegativeButton(btn3, (d, w) -> l3.onClick(null)).show();
    }

    // The clipboard guide stays off the splash screen and the screens that already handle the text.
    public boolean showSearchWord2(Activity activity) {
        // Also false until isEnterMainActivity has been set.
        return isEnterMainActivity && !(activity instanceof LoadActivity || activity instanceof SearchResultActivity || activity instanceof OneKeyTransActivity);
    }

    public void showVideoGuide(Activity activity, View.OnClickListener onConfirm, View.OnClickListener onCancel) {
        // The confirm button first switches the main screen to tab 3 and then calls onConfirm;
        // both listeners get a null view.
        new AlertDialog.Builder(activity).setTitle("看视频 领金币").setMessage("在【任务】页看完视频就能领金币哦～")
                .setPositiveButton("去看看", (d, w) -> { setCurTab(3); onConfirm.onClick(null); })
                .setNegativeButton("知道了", (d, w) -> onCancel.onClick(null)).show();
    }

    // True when the user has bound WeChat; otherwise offers the binding and returns false.
    public boolean showBindWxView(final Activity activity) {
        LCUser user = LCUser.getCurrentUser();
        String id = user == null ? null : user.getString("wx_union_id");
        // Bound means an id of at least 5 characters that doesn't contain "phone_", so
        // "phone_12345" counts as not bound.
        if (id != null && id.length() >= 5 && !id.contains("phone_")) return true;
        // On confirm, BindWxUtils runs the binding with a callback that reloads the mission
        // screen.
        ShowDialog(activity, "绑定微信", "完成任务需要先绑定微信哦～", "去绑定", "不了", () -> BindWxUtils.setBindWx(() -> refreshMissionView(), activity), null);
        return false;
    }

    public Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
        // mutate first, so the tint doesn't spread to other drawables that share the same constant
        // state.
        Drawable d = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(d, colors);
        return d;
    }

    public boolean isHighTextContrastEnabled(Context context) {
        // Reads the secure setting by its name; a missing setting counts as 0, that is, off.
        return Settings.Secure.getInt(context.getContentResolver(), "high_text_contrast_enabled", 0) == 1;
    }

    public void playSound(int rawId) {
        // The app_music key in MMKV file SP defaults to 1, which means sound on; any other value
        // mutes.
        if (MMKV.mmkvWithID("SP").getInt("app_music", 1) != 1) return;
        if (soundPool == null) {
            soundPool = new SoundPool.Builder().setMaxStreams(2).build();
            // load is asynchronous, so playback starts in the load-complete listener. Each call
            // loads the sound again and plays it once at full volume with no loop.
            soundPool.setOnLoadCompleteListener((p, id, status) -> p.play(id, 1, 1, 0, 0, 1));
        }
        soundPool.load(YmjApplication.getAppContext(), rawId, 1);
    }

    // Formatting

    private String num(double d, int scale, boolean strip) {
        // Rounds the decimal text rather than the binary double, so 1.005 gives 1.01 with HALF_UP,
        // where new BigDecimal(1.005) would give 1.00.
        BigDecimal b = new BigDecimal(String.valueOf(d)).setScale(scale, RoundingMode.HALF_UP);
        // Stripping drops trailing zeros, so 2.50 becomes 2.5, and toPlainString writes 10.00 as
        // 10 rather than 1E+1.
        return strip ? b.stripTrailingZeros().toPlainString() : b.toPlainString();
    }

    public String getShowNumStr(double d) {
        return num(d, 2, true);
    }

    public String getShowNumStr2(double d) {
        // Always two places, so 3 gives 3.00.
        return num(d, 2, false);
    }

    public String getShowNumStr3(double d) {
        // Three places with trailing zeros stripped, so 1.2 gives 1.2.
        return num(d, 3, true);
    }

    // Rebates: rounded to 3 places, then cut to 2, so the estimate is never shown higher.
    public String getShowNumStr32(double d) {
        // For example, 1.2349 rounds to 1.235 and is cut to 1.23, while 1.2399 rounds to 1.240 and
        // gives 1.24.
        return new BigDecimal(num(d, 3, false)).setScale(2, RoundingMode.DOWN).toPlainString();
    }

    public String formatDouble2(double d) {
        return num(d, 2, true);
    }

    // mode 1: rate in percent (taobao, kuaishou); mode 2: rate in thousandths (pdd, jd, vip).
    public String getTotalCommissionStr(double rate, double price, int mode) {
        // Price 100 with rate 5 in mode 1, or with rate 50 in mode 2, gives 5.00 either way; any
        // mode other than 2 divides by 100.
        return getShowNumStr32(price * rate / (mode == 2 ? 1000 : 100));
    }

    public String getTotalCommissionStr(double fanli, double rate, double price, int mode) {
        // A positive fanli from the server wins over the computed commission; zero or less falls
        // back to rate times price.
        return fanli > 0 ? getShowNumStr32(fanli) : getTotalCommissionStr(rate, price, mode);
    }

    // Sort key: the number padded to 6 places, then the time, e.g. "000123" + "20240101120000".
    public String getTimeStr(String str, Date date) {
        StringBuilder b = new StringBuilder(str);
        while (b.length() < 6) b.insert(0, '0');
        // A number longer than 6 characters is kept whole, so these keys sort correctly only while
        // the numbers have at most 6 digits.
        return b + new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINESE).format(date);
    }

    /**
     * Midnight at the start of that date, in the default time zone.
     */
    private long day(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public int getGapCount(Date start, Date end) {
        // Whole days between two dates, ignoring the time of day; rounding absorbs the 23 or 25
        // hours of a daylight-saving day. 23:59 on one day to 00:01 on the next gives 1, and an
        // end before the start gives a negative count.
        return (int) Math.round((day(end) - day(start)) / 86400000.0);
    }

    public int chnWordCount(String s) {
        int n = 0;
        // Counts only characters in U+4E00–U+9FA5; punctuation, Latin and digits are not counted.
        for (char c : s.toCharArray()) if (c >= '\u4e00' && c <= '\u9fa5') n++;
        return n;
    }

    public boolean isNumber(String s) {
        // The whole string must consist of ASCII digits; an empty string gives false.
        return s != null && s.matches("\\d+");
    }

    public boolean isMobileNum(String s) {
        // Exactly 11 digits: a 1, then a digit from 3 to 9, then nine more. 13800138000 passes,
        // 12345678901 does not.
        return s != null && s.matches("1[3-9]\\d{9}");
    }

    public boolean isPassword(String s) {
        // 6 to 16 ASCII letters, digits or underscores, and nothing else.
        return s != null && s.matches("[A-Za-z0-9_]{6,16}");
    }

    public String getNumbers(String s) {
        Matcher m = Pattern.compile("\\d+").matcher(s);
        // Only the first run of digits, so "ab12cd34" gives "12"; "" when there are no digits.
        return m.find() ? m.group() : "";
    }

    public String getUrlParam(String url, String key) {
        // Without a '?', indexOf gives -1 and the whole url is scanned; '#' also ends a value.
        // getUrlParam("a?x=1&id=5#t", "id") gives "5". The first match wins, and its value is
        // percent-decoded.
        for (String p : url.substring(url.indexOf('?') + 1).split("[&#]")) {
            if (p.startsWith(key + "=")) return Uri.decode(p.substring(key.length() + 1));
        }
        return "";
    }

    // The value after "key=" or "key:", e.g. "fanliweb?fanliweb=https://a" or "toxieyi:activitylink2:1".
    public String getParam(String s, String key) {
        int i = s.indexOf(key + "="), j = s.indexOf(key + ":");
        // Whichever of "key=" and "key:" comes first is used, and the value runs to the end of the
        // string. getParam("meituan_ds:12", "meituan_ds") gives "12"; if neither appears the
        // result is "".
        if (i < 0 || (j >= 0 && j < i)) i = j;
        return i < 0 ? "" : s.substring(i + key.length() + 1);
    }

    // The compare key each detail page builds: taobao item_id2 (else item_id) after "-"; others (with promotion_rate) mall prefix + id.
    public String getItemIdByJsonStr(String json) {
        JSONObject o = JSON.parseObject(json);
        String id = o.getString("item_id"), mall = o.getString("mall");
        // Without promotion_rate the key is the part after the first "-", so "abc-123" gives
        // "123"; an id without "-" is kept whole.
        if (!json.contains("promotion_rate")) {
            if (o.getString("item_id2") != null && o.getString("item_id2").length() > 0) id = o.getString("item_id2");
            return id.substring(id.indexOf("-") + 1);
        }
        if ("pdd".equals(mall)) return "pdd" + BuyUtil.getPddItemId(o);
        if ("vip".equals(mall)) return "vip" + id;
        if ("douyin".equals(mall)) return "douyin" + id;
        if ("kuaishou".equals(mall)) return "ks" + id;
        // Any other mall, including a missing one, falls through to the jd key.
        return "jd" + BuyUtil.getJdItemId(id);
    }

    public String createNewUserName() {
        return createNewUserName("用户");
    }

    public String createNewUserName(String prefix) {
        // The prefix plus a six-digit number from 100000 to 999999, chosen at random.
        return prefix + (100000 + new Random().nextInt(900000));
    }

    public String getRandomPhoneNumber() {
        Random r = new Random();
        // A masked sample such as 138****1234: the second digit is 3–9, the third is 0–9, and the
        // last four run from 1000 to 9999.
        return "1" + (3 + r.nextInt(7)) + r.nextInt(10) + "****" + (1000 + r.nextInt(9000));
    }

    public boolean isKuaishouToken(String s) {
        // Finds a 15- or 16-character token between ## marks anywhere in the text.
        return Pattern.compile("##[A-Za-z0-9-]{15,16}##").matcher(s).find();
    }

    public boolean isDouyinToken(String s) {
        // Needs one of the two douyin words, the Latin one matched case-insensitively, and a run
        // of 10 to 16 letters or digits anywhere in the text.
        return (s.contains("抖音") || s.toLowerCase().contains("dou音")) && Pattern.compile("[A-Za-z0-9]{10,16}").matcher(s).find();
    }

    // Data

    private String activityId(String couponUrl) {
        // A null link, or one of 5 characters or fewer, gives "". Otherwise the result is the
        // activityId query value, then activity_id, then "".
        if (couponUrl == null || couponUrl.length() <= 5) return "";
        Uri uri = Uri.parse(couponUrl);
        String id = uri.getQueryParameter("activityId");
        if (id == null) id = uri.getQueryParameter("activity_id");
        return id == null ? "" : id;
    }

    // keys: id, title, image, price, final price, coupon, sales, shop, rate, coupon url
    private Map<String, Object> goods(JSONObject j, boolean tmall, String... k) {
        // k holds 10 source key names in the order listed above. A missing key gives null for
        // strings and 0 for numbers through fastjson's get...Value methods.
        Map<String, Object> m = new HashMap<>();
        String id = j.getString(k[0]);
        m.put("item_id", id);
        m.put("title", j.getString(k[1]));
        m.put("taobao_title", j.getString(k[1]));
        // The description comes from itemdesc when that key exists, otherwise from desc.
        m.put("desc", j.getString(j.containsKey("itemdesc") ? "itemdesc" : "desc"));
        m.put("image", j.getString(k[2]));
        m.put("price", j.getDoubleValue(k[3]));
        m.put("discount_price", j.getDoubleValue(k[4]));
        // The coupon is read as an int, so 5.9 is stored as 5.
        m.put("quan_price", j.getIntValue(k[5]));
        m.put("sell_num", j.getLongValue(k[6]));
        m.put("shop_name", j.getString(k[7]));
        m.put("tkRate", j.getDoubleValue(k[8]));
        m.put("fanli", j.getDoubleValue("fanli"));
        m.put("activity_id", activityId(j.getString(k[9])));
        // The item page url depends on the tmall flag the caller passes in.
        m.put("item_url", (tmall ? "https://detail.tmall.com/item.htm?id=" : "https://item.taobao.com/item.htm?id=") + id);
        return m;
    }

    private Map<String, Object> hdk(JSONObject j) {
        // A shoptype of "B" selects the tmall url.
        Map<String, Object> m = goods(j, "B".equals(j.getString("shoptype")), "itemid", "itemtitle", "itempic", "itemprice", "itemendprice",
                "couponmoney", "itemsale", "shopname", "tkrates", "couponurl");
        String end = j.getString("couponendtime");
        // The seconds are turned into milliseconds and 8 hours are added, so 1700000000 becomes a
        // Date 8 hours after that instant. A value of 5 characters or fewer is ignored.
        if (end != null && end.length() > 5) m.put("quan_end_time", new Date(Long.parseLong(end) * 1000 + 8 * 3600000L));
        return m;
    }

    // jd_api_v2 / pdd_api / vip_api items; json_str keeps the item for its detail screen.
    private LCObject platform(JSONObject j, String mall) {
        // goods_sign is the id when present, otherwise item_id. price fills both price keys, and
        // the final price is corrected just below.
        Map<String, Object> m = goods(j, false, j.containsKey("goods_sign") ? "goods_sign" : "item_id", "title", "image", "price", "price",
                "coupon_discount", "sell_num", j.containsKey("mall_name") ? "mall_name" : "shopname", "promotion_rate", "coupon_url");
        // The final price is price minus the coupon, so 59.9 and 10 give about 49.9.
        m.put("discount_price", j.getDoubleValue("price") - j.getDoubleValue("coupon_discount"));
        // The url that goods builds only points at taobao or tmall pages, so it is dropped for
        // these malls.
        m.remove("item_url");
        m.put("mall", mall);
        m.put("json_str", j.toJSONString());
        return lc("search_item", m);
    }

    private LCObject lc(String cls, Map<String, Object> m) {
        LCObject o = new LCObject(cls);
        // Null values are left out, so those keys stay unset on the object.
        for (Map.Entry<String, Object> e : m.entrySet()) if (e.getValue() != null) o.put(e.getKey(), e.getValue());
        return o;
    }

    public LCObject convertJsonToLCObject(JSONObject j) {
        // Takes hdk-format JSON; convertJsonToAVObject builds the same fields on an AVObject.
        return lc("search_item", hdk(j));
    }

    public AVObject convertJsonToAVObject(JSONObject j) {
        AVObject o = new AVObject("search_item");
        for (Map.Entry<String, Object> e : hdk(j).entrySet()) if (e.getValue() != null) o.put(e.getKey(), e.getValue());
        return o;
    }

    public LCObject convertDtkJsonToLCObject(JSONObject j) {
        // Another feed's field names, mapped to the same keys; a shopType of 1 selects the tmall
        // url.
        return lc("search_item", goods(j, j.getIntValue("shopType") == 1, "goodsId", "title", "mainPic", "originalPrice", "actualPrice",
                "couponPrice", "monthSales", "shopName", "commissionRate", "couponLink"));
    }

    public LCObject convertJdJson(JSONObject j) {
        return platform(j, "jd");
    }

    public LCObject convertPddJson(JSONObject j) {
        return platform(j, "pdd");
    }

    public LCObject convertVipJson(JSONObject j) {
        return platform(j, "vip");
    }

    // Sets every public field named like a key of the config (booleans also from 0/1, lists also from "a,b").
    @SuppressWarnings("unchecked")
    public void setConfig(Activity activity, LCObject config, LCObject oldConfig) {
        for (Map.Entry<String, Object> e : config.getServerData().entrySet()) {
            Object v = e.getValue();
            try {
                // getField finds only public fields. An unknown key throws, and the catch skips
                // it, as it does a value of the wrong kind, such as text for an int field.
                Field f = Tools.class.getField(e.getKey());
                Class<?> t = f.getType();
                // Values that aren't strings are turned into JSON text first: 1 becomes "1", true
                // becomes "true", and a list becomes its JSON array text.
                String s = v instanceof String ? (String) v : JSON.toJSONString(v);
                // A server 1 gives "1" and so true; 0 or "no" give false. A field whose type
                // matches none of these branches is left unchanged.
                if (t == boolean.class) f.set(this, v instanceof Boolean ? v : "1".equals(s) || "true".equals(s));
                else if (t == String.class) f.set(this, s);
                else if (t == int.class || t == Integer.class) f.set(this, ((Number) v).intValue());
                else if (t == float.class) f.set(this, ((Number) v).floatValue());
                else if (t == JSONArray.class) f.set(this, JSON.parseArray(s));
                else if (t == List.class) {
                    // The existing list is cleared and refilled, from a server array element by
                    // element or from comma-separated text.
                    List<String> l = (List<String>) f.get(this);
                    l.clear();
                    if (v instanceof List) for (Object o : (List<?>) v) l.add(String.valueOf(o));
                    else l.addAll(Arrays.asList(s.split(",")));
                }
            } catch (Exception ignored) {
            }
        }
        // Only a config that differs from a non-null old one flags the home screen for refresh;
        // the first load doesn't.
        if (oldConfig != null && !config.toJSONString().equals(oldConfig.toJSONString())) needRefreshHomeNew = true;
    }

    // Categories for the category screens, from the superclass2.json asset.
    public void getCatData(Context context) {
        // Both results are rebuilt from scratch on each call. If parsing fails partway, they hold
        // the categories read so far.
        catData = new CatInfo();
        mTitles.clear();
        try (Scanner in = new Scanner(context.getAssets().open("superclass2.json"), "UTF-8")) {
            // Using \A as the delimiter makes next() return the whole file as one token.
            JSONArray cls = JSON.parseObject(in.useDelimiter("\\A").next()).getJSONArray("general_classify");
            for (int i = 0; i < cls.size(); i++) {
                JSONObject c = cls.getJSONObject(i);
                CatList l = new CatList();
                l.categoryId = c.getIntValue("cid");
                l.categoryName = c.getString("main_name");
                JSONArray groups = c.getJSONArray("data");
                // A missing data or info array just gives a category with no subcategories.
                for (int g = 0; groups != null && g < groups.size(); g++) {
                    JSONArray info = groups.getJSONObject(g).getJSONArray("info");
                    for (int k = 0; info != null && k < info.size(); k++) {
                        CatData d = new CatData();
                        d.itemId = info.getJSONObject(k).getIntValue("scid");
                        d.itemName = info.getJSONObject(k).getString("son_name");
                        d.imageUrl = info.getJSONObject(k).getString("imgurl");
                        l.subCategory.add(d);
                    }
                }
                catData.categoryList.add(l);
                mTitles.add(l.categoryName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Hidden strings are not decoded: nothing comes back.
    public String decryption(Context context, String fileName) {
        return "";
    }

    // App checks

    public boolean isAppExist(Context context, String pkg) {
        try {
            // Checks whether the package is installed. From Android 11 on, this also needs the
            // package to be visible to the app.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Package names of the apps that the openers below check before using a deep link.
     */
    public boolean isWechatExist(Context c) { return isAppExist(c, "com.tencent.mm"); }

    public boolean isTaobaoExist(Context c) { return isAppExist(c, "com.taobao.taobao"); }

    public boolean isTmallExist(Context c) { return isAppExist(c, "com.tmall.wireless"); }

    public boolean isJdExist(Context c) { return isAppExist(c, "com.jingdong.app.mall"); }

    public boolean isPddExist(Context c) { return isAppExist(c, "com.xunmeng.pinduoduo"); }

    public boolean isVipExist(Context c) { return isAppExist(c, "com.achievo.vipshop"); }

    public boolean isDouyinExist(Context c) { return isAppExist(c, "com.ss.android.ugc.aweme"); }

    public boolean isKuaishouExist(Context c) { return isAppExist(c, "com.smile.gifmaker"); }

    public boolean isKuaishoujsExist(Context c) { return isAppExist(c, "com.kuaishou.nebula"); }

    public boolean isActivityDestory(Activity activity) {
        // null counts as destroyed, so a missing activity is handled like a finished one.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public boolean isNetworkAvalible(Context context) {
        // getActiveNetworkInfo is null when there is no network, which gives false.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static String getAppMetaData(Context context, String key) {
        try {
            // Any failure, including missing meta-data or a missing key, gives "".
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    public String getImageCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        // Made on demand; the path is returned even if mkdirs fails.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    // Openers

    private void openUri(Context c, String uri) {
        try {
            // NEW_TASK lets a context that isn't an activity start it. When no app can take the
            // uri, a toast is shown instead.
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            ShowToast(c, "未安装相应的客户端");
        }
    }

    private void openWeb(Context c, Class<?> cls, String url) {
        // Web screens get the url in the websiteUrl extra; the slide animation only applies when c
        // is an activity.
        c.startActivity(new Intent(c, cls).putExtra("websiteUrl", url));
        if (c instanceof Activity) ((Activity) c).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
    }

    private void miniProgram(String userName, String path) {
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = userName;
        req.path = path;
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        // Uses miniprograme_api, which stays null until initNetWork has run.
        miniprograme_api.sendReq(req);
    }

    private JSONObject parse(String s) {
        try {
            return JSON.parseObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    private interface Reply {
        void done(JSONObject json);
    }

    // Calls a cloud function with the HUD up; a failed call or a reply that is not JSON shows "没返现".
    private void call(final Context c, String fn, Map<String, Object> params, final Reply reply) {
        // The HUD comes up before the request and is hidden in done on every outcome.
        ShowHud(c);
        LCCloud.<String>callFunctionInBackground(fn, params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                HideHud();
                // A reply of "error", an exception, or text that isn't a JSON object all end in
                // the toast; reply runs only with a parsed object.
                JSONObject json = e == null && s != null && !s.equals("error") ? parse(s) : null;
                if (json == null) ShowToast(c, "没返现");
                else reply.done(json);
            }
        }));
    }

    // douyin_api / kuaishou_api: code 200 gives the app's deep link in data.key.
    private void openByApi(final Context c, String fn, Map<String, Object> p, final String key, final boolean installed, final String noApp) {
        LCObject user = LCUser.getCurrentUser();
        // When logged in, the user's invite_id is sent along as channel.
        if (user != null) p.put("channel", String.valueOf(user.getInt("invite_id")));
        call(c, fn, p, json -> {
            // The checks run in order: a non-200 code shows the server's msg, and only then does a
            // missing app show noApp, so the server call is made even when the app is absent.
            if (json.getIntValue("code") != 200) ShowToast(c, json.getString("msg"));
            else if (!installed) ShowToast(c, noApp);
            else openUri(c, json.getJSONObject("data").getString(key));
        });
    }

    private Map<String, Object> params(String apiType, String... kv) {
        Map<String, Object> p = new HashMap<>();
        p.put("api_type", apiType);
        // A pair whose value is null or shorter than 3 characters is dropped, so ("goods_id",
        // "12") is left out; a trailing key without a value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) if (kv[i + 1] != null && kv[i + 1].length() > 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    public void openDouyin(Context c, String goodsId) {
        openByApi(c, "douyin_api", params("GENERATE_URL", "goods_id", goodsId), "dy_deeplink", isDouyinExist(c), "请先安装抖音");
    }

    public void openDouyinAct(Context c, String activityId, String mixActivityId, String activityUrl) {
        openByApi(c, "douyin_api", params("GENERATE_ACTIVITY_URL", "activity_id", activityId, "mix_activity_id", mixActivityId, "activity_url", activityUrl),
                "dy_deeplink", isDouyinExist(c), "请先安装抖音");
    }

    public void openDouyinLive(Context c, String openId, String roomId) {
        // The room id is sent under goods_id.
        openByApi(c, "douyin_api", params("GENERATE_LIVE_URL", "open_id", openId, "goods_id", roomId), "dy_deeplink", isDouyinExist(c), "请先安装抖音");
    }

    public void openKuaiShou(Context c, String goodsId) {
        // The main kuaishou app gets kwaiUrl; when only the other kuaishou app is installed,
        // nebulaKwaiUrl is used.
        openByApi(c, "kuaishou_api", params("GENERATE_URL", "goods_id", goodsId), isKuaishouExist(c) ? "kwaiUrl" : "nebulaKwaiUrl",
                isKuaishouExist(c) || isKuaishoujsExist(c), "请先安装快手");
    }

    // A pdd page: in the app when installed, else in the app's pdd web screen.
    public void openPdd(Context c, String url) {
        // The mobile web prefix is replaced by the app's scheme prefix, keeping the rest of the
        // path and query. Urls that don't start with that prefix reach openUri unchanged.
        if (isPddExist(c)) openUri(c, url.replace("https://mobile.yangkeduo.com/", "pinduoduo://com.xunmeng.pinduoduo/"));
        else openWeb(c, PddWebView.class, url);
    }

    public void openPdd(final Context c, String searchId, String goodsSign, String pid) {
        // Fetches the promotion url list and opens its first entry through openPdd2.
        getPddUrl(c, goodsSign, pid, searchId, json -> openPdd2(c, json));
    }

    // An entry of a pdd url list: the app's schema_url, else the mini program, else the mobile page.
    public void openPdd2(Context c, JSONObject info) {
        JSONObject we = info.getJSONObject("we_app_info");
        // The mini program also needs WeChat installed; the web fallback uses mobile_url when
        // present, otherwise url.
        if (isPddExist(c) && info.getString("schema_url") != null) openUri(c, info.getString("schema_url"));
        else if (we != null && isWechatExist(c)) miniProgram(we.getString("user_name"), we.getString("page_path"));
        else openWeb(c, PddWebView.class, info.getString(info.containsKey("mobile_url") ? "mobile_url" : "url"));
    }

    private void getPddUrl(Context c, String goodsSign, String pid, String searchId, final Reply reply) {
        // search_id, like every param, is dropped when it is null or shorter than 3 characters.
        Map<String, Object> p = params("GENERATE_URL", "goods_sign", goodsSign, "pid", pid, "search_id", searchId);
        LCObject user = LCUser.getCurrentUser();
        if (user != null) p.put("custom_parameters", user.getObjectId());
        // A short url is always asked for; the callback form below prefers it when the reply
        // contains it.
        p.put("short_url", "true");
        call(c, "pdd_api", p, json -> {
            JSONObject r = json.getJSONObject("goods_promotion_url_generate_response");
            JSONArray list = r == null ? null : r.getJSONArray("goods_promotion_url_list");
            // Only the first entry of the list is used.
            if (list == null || list.isEmpty()) ShowToast(c, "没返现");
            else reply.done(list.getJSONObject(0));
        });
    }

    public void getPddUrl(Context c, String goodsSign, String pid, final FunctionCallback<String> callback) {
        // The callback gets the url with a null exception. On a failure it isn't called at all;
        // only the toast shows.
        getPddUrl(c, goodsSign, pid, null, json -> callback.done(json.getString(json.containsKey("short_url") ? "short_url" : "url"), null));
    }

    // The reply "beian" means the user must first authorise with pdd.
    public void pddBeian(Activity activity) {
        PddAuthUtils.setIAuth(() -> ShowToast(activity, "授权成功"), activity);
    }

    public void openVip(final Context c, String materialId, String rid) {
        // materialIds and rId are dropped when short, as params does with every value.
        Map<String, Object> p = params("GENERATE_URL", "materialIds", materialId, "rId", rid);
        LCObject user = LCUser.getCurrentUser();
        if (user != null) p.put("statParam", user.getObjectId());
        call(c, "vip_api", p, json -> {
            JSONObject data = json.getJSONObject("data");
            // Needs status_code 200 and a data object. The first urlInfoList entry opens in the
            // app through deeplinkUrl, otherwise its url opens in JdWebView.
            JSONArray list = json.getIntValue("status_code") == 200 && data != null ? data.getJSONArray("urlInfoList") : null;
            if (list == null || list.isEmpty()) ShowToast(c, "没返现");
            else if (isVipExist(c)) openUri(c, list.getJSONObject(0).getString("deeplinkUrl"));
            else openWeb(c, JdWebView.class, list.getJSONObject(0).getString("url"));
        });
    }

    public void openVip2(Context c, String url, String rid) {
        // The page url is percent-encoded into the url parameter of the app's scheme.
        openUri(c, "vipshop://showWebview?url=" + Uri.encode(url));
    }

    public void openTaobaoShop(Activity activity, String shopId) {
        // The shop id is placed in a mobile shop page url and handed to BuyUtil.
        BuyUtil.ShowTaobaoByUrl(activity, "https://shop.m.taobao.com/shop/shop_index.htm?shop_id=" + shopId);
    }

    // Customer service in the WeChat mini program; from names the entry (app_kefu, app_group, ...).
    public void openKefu(Activity activity, String from) {
        if (!isWechatExist(activity)) {
            ShowToast(activity, "本机未安装微信应用");
            return;
        }
        // miniProgram has no fallback, which is why WeChat is checked above.
        miniProgram(miniprograme_gc_id, "pages/forApp/kefu/kefu?qiye=1&from=" + from);
    }

    // Router for the links of ads, banners, missions, web pages and the clipboard ("prefix:value" or a URL).
    public void handleAdClick(Context context, final String s) {
        // A null link, or one of a single character, is ignored.
        if (s == null || s.length() < 2) return;
        // The router needs an Activity; passing any other Context throws ClassCastException here.
        final Activity a = (Activity) context;
        int i = s.indexOf(':');
        String k = i > 0 ? s.substring(0, i) : s;
        final String v = i > 0 ? s.substring(i + 1) : "";
        // Checked before the prefixes, because a URL also contains ':' and would otherwise give k
        // "https".
        if (s.startsWith("http")) {
            openWeb(a, SelItemWeb.class, s);
        } else if (k.equals("toweb")) {
            openWeb(a, SelItemWeb.class, v);
        } else if (k.equals("tbweb")) {
            openWeb(a, StoreWebView.class, v);
        } else if (k.equals("totaobao")) {
            BuyUtil.ShowTaobaoByUrl(a, v);
        } else if (k.equals("tb_detail") || k.equals("gobuy")) {
            // Both prefixes open the item detail with v as item_id.
            a.startActivity(new Intent(a, ItemDetailActivity.class).putExtra("item_id", v));
        } else if (k.startsWith("activitylink")) {
            // A taobao official activity, opened with the user's taobao authorisation.
            TbAuthUtils.setIAuth(() -> {
                Map<String, Object> p = new HashMap<>();
                p.put("user_id", LCUser.getCurrentUser().getObjectId());
                p.put("activity_id", v);
                ShowHud(a);
                LCCloud.<String>callFunctionInBackground("get_activity_link", p).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String url, LCException e) {
                        HideHud();
                        // A reply of "error" with no exception reaches ShowError with null, which
                        // shows the default message with code 0.
                        if (e == null && url != null && !url.equals("error")) BuyUtil.ShowTaobaoByUrl(a, url);
                        else ShowError(a, e);
                    }
                }));
            }, false, a);
        } else if (k.equals("jd_activity")) {
            BuyUtil.openJdUrl(a, v);
        } else if (k.equals("open_douyin_act")) {
            openDouyinAct(a, v, null, null);
        } else if (k.equals("dybd")) {
            // Login first; the returned url is read from dy_deeplink, as in the other douyin
            // calls.
            LoginUtils.setIlogin(() -> openByApi(a, "douyin_api", params("GENERATE_BD_URL", "goods_id", v), "dy_deeplink", isDouyinExist(a), "请先安装抖音"), a);
        } else if (k.equals("jutui") || k.equals("jdwm")) {
            LoginUtils.setIlogin(() -> {
                LCUser user = LCUser.getCurrentUser();
                Map<String, Object> p = new HashMap<>();
                p.put("user_id", user.getObjectId());
                // act_id is v; for a bare "jutui" or "jdwm" link with no value, it is the prefix
                // itself.
                p.put("act_id", v.isEmpty() ? k : v);
                p.put("mobile", user.getMobilePhoneNumber());
                call(a, "get_jutui_url", p, json -> {
                    // Here success is code 1, not 200.
                    if (json.getIntValue("code") == 1) openWeb(a, SelItemWeb.class, json.getJSONObject("data").getString("h5_url"));
                    else ShowToast(a, "错误，请重试");
                });
            }, a);
        } else if (k.equals("huafei")) {
            LoginUtils.setIlogin(() -> openWeb(a, VipWebView.class,
                    String.format(Locale.CHINESE, "https://mall.example/huafei?user_id=%s&test=0", LCUser.getCurrentUser().getObjectId())), a);
        } else if (k.startsWith("meituan_ds")) {
            // A Meituan tile: the app by its deep link when installed, else the page in FanliWebView.
            final String actid = getParam(s, "meituan_ds");
            // actid is the value after "meituan_ds:" or "meituan_ds=", through getParam.
            LoginUtils.setIlogin(() -> {
                Map<String, Object> p = new HashMap<>();
                p.put("actid", actid);
                p.put("user_id", LCUser.getCurrentUser().getObjectId());
                call(a, "get_meituan_url2", p, json -> {
                    // Whether the app is installed decides between the deep link and the h5 page.
                    if (isAppExist(a, "com.sankuai.meituan")) openUri(a, json.getString("deeplink_url"));
                    else openWeb(a, FanliWebView.class, json.getString("h5_url"));
                });
            }, a);
        } else if (k.startsWith("help_double")) {
            handleAdClick(a, Uri.decode(v));
        } else if (k.equals("invite")) {
            // Last branch: a link that matches none of these prefixes does nothing.
            LoginUtils.setIlogin(() -> a.startActivity(new Intent(a, Invite2Activity.class)), a);
        }
    }

    // Permissions

    private IPermission permission(final String name) {
        // A minimal IPermission for a plain permission name, checked with ContextCompat.
        return new IPermission() {
            public String getPermissionName() { return name; }

            public boolean isGrantedPermission(Context context) {
                return ContextCompat.checkSelfPermission(context, name) == PackageManager.PERMISSION_GRANTED;
            }
        };
    }

    // Asks with the reason first; the callback gets whether every permission was granted.
    public void requestPermission(final Activity activity, String reason, final PermissionCallback callback, final List<IPermission> permissions) {
        boolean granted = true;
        // All of them must already be granted to skip the dialog; an empty list counts as granted.
        for (IPermission p : permissions) granted &= p.isGrantedPermission(activity);
        if (granted) {
            callback.permissionCallback(true);
            return;
        }
        // The confirm button runs the system request and reports true only when XXPermissions
        // reports no denials; cancel reports false without asking.
        ShowDialog(activity, "权限申请", reason, "同意", "不了",
                () -> XXPermissions.with(activity).permissions(permissions).request((g, denied) -> callback.permissionCallback(denied.isEmpty())),
                () -> callback.permissionCallback(false));
    }

    public void requestPermission(Activity activity, String reason, PermissionCallback callback, IPermission... permissions) {
        requestPermission(activity, reason, callback, Arrays.asList(permissions));
    }

    public void requestPermission(Activity activity, String reason, PermissionCallback callback, String... names) {
        List<IPermission> l = new ArrayList<>();
        for (String n : names) l.add(permission(n));
        requestPermission(activity, reason, callback, l);
    }

    public void requestPermissionIfNecessary(Activity activity, final PermissionCallback callback) {
        // Shows no reason dialog first, and the callback may be null.
        XXPermissions.with(activity).permissions(Arrays.asList(PermissionLists.getWriteExternalStoragePermission(), PermissionLists.getReadPhoneStatePermission()))
                .request((g, denied) -> {
                    if (callback != null) callback.permissionCallback(denied.isEmpty());
                });
    }

    // Start and main screen

    public void initMiitHelper(Context context) {
        // The context must implement MiitHelper.AppIdsUpdater, or the cast throws; MiitHelper then
        // calls it with an empty id.
        new MiitHelper((MiitHelper.AppIdsUpdater) context).getDeviceIds(context);
    }

    public void initNetWork(MainActivity activity) {
        // Must run before any miniProgram call, since that call uses this api object.
        miniprograme_api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        miniprograme_api.registerApp("YOUR_WECHAT_APP_ID");
    }

    // After a few launches the "rate the app" mission is offered (MissionFragment reads count.hasRate).
    public void CheckRate() {
        MMKV kv = MMKV.mmkvWithID("count");
        // Each call adds one to open_count; from the 5th call on, hasRate is set true and stays
        // so.
        int n = kv.getInt("open_count", 0) + 1;
        kv.putInt("open_count", n);
        if (n >= 5) kv.putBoolean("hasRate", true);
    }

    public void CheckUpdate(Activity activity) {
        // XUpdate fetches the update information from this url and handles the prompt.
        XUpdate.newBuild(activity).updateUrl("https://app.example/app_update").update();
    }

    public void setmMainActivity(MainActivity activity) {
        mMainActivity = activity;
    }

    public MainActivity getMainActivity() {
        return mMainActivity;
    }

    public void setCurTab(int index) {
        // Ignored until setmMainActivity has been called.
        if (mMainActivity != null) mMainActivity.switchPage(index);
    }

    public void refreshMeView() {
        if (meFragment != null) meFragment.refresh();
    }

    public void refreshMissionView() {
        if (missionFragment != null) missionFragment.reloadData();
    }

    public void refreshHomeNew() {
        if (homeNewFragment != null) homeNewFragment.refresh();
    }

    // Login

    public boolean isLogin(Activity activity) {
        // When the user isn't logged in, this opens the login screen as a side effect; isLogin2
        // only checks.
        if (isLogin2()) return true;
        activity.startActivity(new Intent(activity, LoginView2.class));
        return false;
    }

    public boolean isLogin2() {
        return LCUser.getCurrentUser() != null;
    }

    public void loginWithWx(Activity activity, Callback callback) {
        Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
        // A still-valid earlier authorisation is removed, so every login asks WeChat again.
        if (wechat.isAuthValid()) wechat.removeAccount(true);
        wechat.setPlatformActionListener(new WxLoginListener(this, activity, callback));
        wechat.SSOSetting(false);
        wechat.showUser(null);
    }

    // After a new WeChat user's gift: a pending invite of this WeChat account credits the inviting friend.
    void checkFriend(Activity activity, Platform platform, final Callback callback) {
        // The unionid comes from the platform's stored login data.
        final String unionid = platform.getDb().get("unionid");
        LCQuery<LCObject> query = new LCQuery<>("wx_invite_user");
        query.whereEqualTo("wx_union_id", unionid);
        // Only an invite still in state 0 counts, and the first match is used.
        query.whereEqualTo("state", 0);
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
            @Override
            public void done(LCObject invite, LCException e) {
                // A failed query also gives a null invite, so it ends the login directly, just as
                // no invite does.
                if (invite == null) {
                    loginDone(callback);
                    return;
                }
                Map<String, Object> p = new HashMap<>();
                p.put("unionid", unionid);
                p.put("user_id", LCUser.getCurrentUser().getObjectId());
                p.put("friend_id", invite.getString("invite_user_id"));
                LCCloud.<Number>callFunctionInBackground("invite_friend_suc_new", p).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Number>() {
                    @Override
                    public void done(Number n, LCException e) {
                        // loginDone runs whatever the cloud function returns, so a failed credit
                        // doesn't block the login.
                        loginDone(callback);
                    }
                }));
            }
        }));
    }

    private void loginDone(Callback callback) {
        HideHud();
        refreshMeView();
        // Reports "ok" only when a callback was given; the HUD and the me screen are handled
        // either way.
        if (callback != null) callback.loginWxCallback("ok");
    }

    public void logout() {
        ShareSDK.getPlatform(Wechat.NAME).removeAccount(true);
        // Pending login, WeChat-bind and phone-bind actions are dropped, so none of them runs for
        // the next user.
        LoginUtils.clear();
        BindWxUtils.clear();
        BindPhoneUtils.clear();
        // The me screen is only told when both references are set; the home screen is flagged for
        // refresh either way.
        if (meFragment != null && mMainActivity != null) meFragment.logout();
        needRefreshHomeNew = true;
    }
}
