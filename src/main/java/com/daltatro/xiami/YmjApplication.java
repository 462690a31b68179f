/*
 * Sets up third-party SDKs when the process starts, holds the remaining setup until the user has
 * given privacy consent, and reacts each time the app comes back to the foreground. Without
 * consent it registers on EventBus, and a type-8 message later finishes the deferred part, after
 * which it unregisters. MobLink scene params and a clipboard scan on returning to the foreground
 * write into shared Tools singleton fields and the MMKV store "xmzk". onActivityResumed then
 * consumes those fields by passing them to handleAdClick. Memory callbacks keep a static level
 * that sets Tools.bitmapMultiple and trims Glide, and onIdsValid stores the id that getOaid
 * returns.
 */
package com.daltatro.xiami;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.blankj.utilcode.util.RomUtils;
import com.bumptech.glide.Glide;
import com.hjq.toast.Toaster;
import com.mob.MobApplication;
import com.mob.moblink.MobLink;
import com.mob.moblink.RestoreSceneListener;
import com.mob.moblink.Scene;
import com.tencent.mmkv.MMKV;
import com.umeng.commonsdk.UMConfigure;
import com.daltatro.xiami.utils.BadgeUtils;
import com.daltatro.xiami.utils.ClipBoardUtil;
import com.daltatro.xiami.utils.CommonUtils;
import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.MiitHelper;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.SearchUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.me.OneKeyTransActivity;
import com.daltatro.xiami.view.search.SearchResultActivity;
import com.daltatro.xiami.widget.EventBusMessage;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements MiitHelper.AppIdsUpdater so that the helper started through Tools.initMiitHelper can
 * deliver the device id to onIdsValid.
 */
public class YmjApplication extends MobApplication implements MiitHelper.AppIdsUpdater {
    /**
     * Each foreground clipboard scan reloads this from MMKV "last_word", and it is overwritten
     * with the new word when that word is not an activity code.
     */
    private String lastClipWord = "";
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * startedCount is the number of activities started and not yet stopped, so zero means no
     * activity is visible; stopCount is reset to 0 on every stop.
     */
    public int startedCount = 0,stopCount;
    /**
     * Key of the consent boolean in the "hwsq" SharedPreferences file, which onCreate reads with a
     * default of false.
     */
    String privacyFlagKey = "sp_privacy";
    /**
     * Stays -1 until a memory callback runs; only the three RUNNING_* trim levels are ever stored
     * here.
     */
    private static int memoryLevel = -1;

    /**
     * Empty until onIdsValid receives an id longer than five characters.
     */
    private static String oaid = "";
    /**
     * Reads the watchdog daemon's static INSTANCE by reflection and invokes stop(), declared on
     * its superclass, so slow finalizers no longer trip its timeout. It does nothing unless the
     * ROM check passes. A missing class, field or method, or denied access, is caught and printed,
     * and the watchdog keeps running.
     */
    private void disableFinalizerWatchdog() {
        if(!RomUtils.isOppo()){
            return;
        }
        try {
            Class<?> clazz = Class.forName("java.lang.Daemons$FinalizerWatchdogDaemon");
            Method method = clazz.getSuperclass().getDeclaredMethod("stop");
            method.setAccessible(true);
            Field field = clazz.getDeclaredField("INSTANCE");
            field.setAccessible(true);
            Object o = field.get(null);

            method.invoke(o);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    public static Context getAppContext() {
        return appContext;
    }
    public static String getOaid(){
        return oaid;
    }
    /**
     * MobLink calls willRestoreScene with the incoming scene. The params are applied before the
     * path is looked up, so they take effect even when no activity is returned.
     */
    class SceneRestoreListener implements RestoreSceneListener {

        @Override
        public Class<? extends Activity> willRestoreScene(Scene scene) {
            String path = scene.getPath();
            handleSceneParams(scene.getParams());
            // A path found in PATH_MAP_LOCAL yields the activity class to open. A server path or
            // an unknown path yields null, so MobLink opens nothing and only the params take
            // effect.
            if(CommonUtils.PATH_MAP_LOCAL.containsKey(path)){
                //如果是本地页面，返回Activity对象
                return (Class<? extends Activity>) CommonUtils.PATH_MAP_LOCAL.get(path);
            }else if(CommonUtils.PATH_SERVER_MAP.containsKey(path)){
                //如果服务器端页面，则返回null
                return null;
            }else{
                //其他情况返回null
                return null;
            }
        }

        /**
         * completeRestore and notFoundScene are no-ops; all scene handling happens in
         * willRestoreScene.
         */
        @Override
        public void completeRestore(Scene scene) {
        }

        @Override
        public void notFoundScene(Scene scene) {
        }

    }

    /**
     * Acts only when "type" and "value" are both non-empty. Both are cast to String, so a value of
     * another type throws ClassCastException here.
     */
    private void handleSceneParams(HashMap<String, Object> params) {
        if(params != null){
            String type = (String)params.get("type");
            String value = (String) params.get("value");
            if(type!= null && !type.isEmpty() && value !=null && !value.isEmpty()){
                switch (type){
                    // An invite id is saved when nobody is logged in, or when it differs from the
                    // user's own invite_id. With invite_id 12345 and value "12345", nothing is
                    // saved.
                    case "invite":
                        LCUser user = LCUser.getCurrentUser();
                        if(user == null){
                            MMKV mmkv = MMKV.mmkvWithID("xmzk");
                            mmkv.edit().putString("xmzk_invite_id",value);
                        }else {
                            if(!value.equals(String.valueOf(((LCObject)user).getInt("invite_id")))) {
                                MMKV mmkv = MMKV.mmkvWithID("xmzk");
                                mmkv.edit().putString("xmzk_invite_id",value);
                            }
                        }
                        break;
                    // The URL-decoded value goes into xgStr, which onActivityResumed hands to
                    // handleAdClick. If decoding throws, web stays empty and xgStr is left
                    // unchanged.
                    case "web":
                         String web = "";
                        try {
                            web = URLDecoder.decode(value, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        if(web!= null&&!web.isEmpty()){
                            Tools.getInstance().xgStr = web;
                        }
                        break;
                    // Keeps the raw value behind a "help_double:" prefix in the same xgStr slot,
                    // for the same resume handler.
                    case "help_double":
                        Tools.getInstance().xgStr = "help_double:"+value;
                        break;
                    default:break;
                }

            }

        }
    }
    /**
     * Only type-8 messages act. Such a message repeats the crash-handler, watchdog and MiitHelper
     * steps that onCreate performs when consent already exists, then unregisters, so it runs at
     * most once per process.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void obtionMsg(EventBusMessage msg){
        if(msg.getType() == 8){
            if(RomUtils.isOppo()){
                final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                // Drops only a TimeoutException thrown on the thread named FinalizerWatchdogDaemon
                // and forwards every other uncaught exception to the handler that was installed
                // before.
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        if (t.getName().equals("FinalizerWatchdogDaemon") && e instanceof TimeoutException) {
                            return;
                        }
                        if (previousHandler != null) {
                            previousHandler.uncaughtException(t, e);
                        }
                    }
                });

                // The filtering handler is installed first, so a watchdog timeout that is still
                // raised if the stop fails is swallowed rather than crashing the app.
                disableFinalizerWatchdog();
            }
            Tools.getInstance().initMiitHelper(this);
            EventBus.getDefault().unregister(this);
        }
    }
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // From API 28, WebView does not allow two processes to share one data directory, so every
        // process other than the main package process gets its own suffix.
        if (Build.VERSION.SDK_INT >= 28) {
            String processName = getProcessName();
            if (!getPackageName().equals(processName)) {
                // set a different suffix
                WebView.setDataDirectorySuffix(processName);
            }
        }
        appContext = getApplicationContext();
        // The decrypted text is parsed as a string-to-string JSON map only when it is longer than
        // 10 characters; otherwise entryData keeps its previous value.
        String aes_key = Tools.getInstance().decryption(this, "mnr.mss");
        if(aes_key != null && aes_key.length() > 10) {
            Tools.getInstance().entryData = JSON.parseObject(aes_key, new TypeReference<Map<String, String>>() {
            });
        }
        Tools.getInstance().getCatData(this);
        MobLink.setRestoreSceneListener(new SceneRestoreListener());
        Toaster.init(this);
        // Only the pre-initialisation runs before consent; the channel comes from the manifest
        // meta-data entry "leancloud".
        UMConfigure.preInit(this, "YOUR_UMENG_APP_KEY", Tools.getAppMetaData(this,"leancloud"));
        SharedPreferences sp = getSharedPreferences("hwsq",MODE_PRIVATE);
        // On a first run the flag is absent and reads false, so the else branch waits for the
        // EventBus message instead of starting the SDKs.
        boolean isAgree = sp.getBoolean(privacyFlagKey,false);
        if(isAgree){
            if(RomUtils.isOppo()){
                final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        if (t.getName().equals("FinalizerWatchdogDaemon") && e instanceof TimeoutException) {
                            return;
                        }
                        if (previousHandler != null) {
                            previousHandler.uncaughtException(t, e);
                        }
                    }
                });

                disableFinalizerWatchdog();
            }
            // The MiitHelper is started before MMKV and the other SDKs on the consent path; on the
            // EventBus path, obtionMsg starts it.
            Tools.getInstance().initMiitHelper(this);
            InitUtil.initMMKV(this);
            InitUtil.applicationInitSdk(this);
        }else {
            EventBus.getDefault().register(this);
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The block runs only on the move from zero started activities to one, that is,
                // when the app returns to the foreground, and only after the main activity has
                // been entered.
                if(startedCount == 0){
                    if(Tools.getInstance().isEnterMainActivity){
                        Tools.getInstance().isBack = false;
                        // Two nested posts delay the clipboard work until the activity's view is
                        // attached and the main looper has finished its current queued work.
                        View decorView = activity.getWindow().getDecorView();
                        decorView.post(() -> {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A pending search request reopens SearchResultActivity with
                                    // mHelperSearchWord. If the foreground activity is already
                                    // that screen, it is finished and the new one is started from
                                    // the main activity, so only one copy stays on the stack.
                                    if(Tools.getInstance().mHelperBack){
                                        Tools.getInstance().mHelperBack = false;
                                        if (activity.getClass().getSimpleName().equals("SearchResultActivity")){
                                            activity.finish();
                                            activity.overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
                                            Intent intent = new Intent(activity, SearchResultActivity.class);
                                            intent.putExtra("keyword", Tools.getInstance().mHelperSearchWord);
                                            Tools.getInstance().getMainActivity().startActivity(intent);
                                            Tools.getInstance().getMainActivity().overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                                        }else {
                                            Intent intent = new Intent(activity, SearchResultActivity.class);
                                            intent.putExtra("keyword", Tools.getInstance().mHelperSearchWord);
                                            activity.startActivity(intent);
                                            activity.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                                        }
                                    }else {
                                        PddAuthUtils.goPddBeianBack();
                                        String word = ClipBoardUtil.paste(activity);
                                        // The literal text "null" is treated the same as an empty
                                        // clipboard; longer text is cut to 500 characters before
                                        // any parsing.
                                        if (!word.isEmpty() && !word.equals("null")) {
                                            if (word.length() > 500) word = word.substring(0, 500);
                                            MMKV mmkv = MMKV.mmkvWithID("xmzk");
                                            lastClipWord = mmkv.getString("last_word", "");
                                            // a number between two '&' is an activity code
                                            boolean isCodeV = false;
                                            int start1 = word.indexOf("&");
                                            int end1 = word.lastIndexOf("&");
                                            // The bounds allow 4 to 8 characters between the first
                                            // and last '&'. For "ab&12345&", start1=2 and end1=8,
                                            // which satisfies 8>=7 and 8<12, so the code is
                                            // "12345".
                                            if(start1 != -1&&end1 != -1 && end1 >= start1 + 5 && end1 < start1 + 10){
                                                String code = word.substring(start1+1,end1);
                                                boolean isNumber = Tools.getInstance().isNumber(code);
                                                // A numeric code clears the clipboard so it is not
                                                // read again, then looks up the first xmzk_code row
                                                // with that activity_id. The callback always hides
                                                // the HUD and opens the row's url only when a row
                                                // came back.
                                                if(isNumber){
                                                    ClipBoardUtil.clear(activity);
                                                    Tools.getInstance().ShowHud(activity);
                                                    isCodeV = true;
                                                    LCQuery<LCObject> query = new LCQuery<>("xmzk_code");
                                                    query.whereEqualTo("activity_id",Integer.valueOf(code));
                                                    query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(
                                                            new GetCallback<LCObject>() {
                                                                @Override
                                                                public void done(LCObject object, LCException e) {
                                                                    Tools.getInstance().HideHud();
                                                                    if(object != null) {
                                                                        Tools.getInstance().handleAdClick(activity, object.getString("url"));
                                                                    }
                                                                }
                                                            }
                                                    ));

                                                }
                                            }
                                            // Text that is not an activity code is remembered as
                                            // last_word and as showSearchWord before the invite
                                            // and search checks run.
                                            if (!isCodeV) {
                                                SharedPreferences.Editor editor = mmkv.edit();
                                                editor.putString("last_word", word);
                                                editor.apply();
                                                lastClipWord = word;
                                                Tools.getInstance().showSearchWord = word;
                                                LCUser user = LCUser.getCurrentUser();
                                                // a number between two '*' is an invite id
                                                boolean isInviteV = false;
                                                int start = word.indexOf("*");
                                                int end = word.lastIndexOf("*");
                                                // This uses the same 4-to-8-character window as the
                                                // activity code, with '*' as the marker. For
                                                // "x*123456*", start=1 and end=8, which gives the
                                                // invite "123456".
                                                if (start != -1 && end != -1 && end >= start + 5 && end < start + 10) {
                                                    String invite = word.substring(start + 1, end);
                                                    boolean m = Tools.getInstance().isNumber(invite);
                                                    if (m) {
                                                        isInviteV = true;
                                                        ClipBoardUtil.clear(activity);
                                                        if (user == null) {
                                                            // The editor is reused after the earlier apply, so
                                                            // this second apply writes only the invite id.
                                                            editor.putString("xmzk_invite_id", invite);
                                                            editor.apply();
                                                        } else {
                                                            if (!invite.equals(String.valueOf(((LCObject) user).getInt("invite_id")))) {
                                                                editor.putString("xmzk_invite_id", invite);
                                                                editor.apply();
                                                            }
                                                        }
                                                    }
                                                }

                                                // The search popup opens only for text that is
                                                // neither a code nor an invite, and only while the
                                                // activity is alive and showSearchWord2 allows it.
                                                if (!isInviteV) {
                                                    if (!Tools.getInstance().isActivityDestory(activity)) {
                                                        if (Tools.getInstance().showSearchWord2(activity)) {
                                                            String s = word.trim();
                                                            // Comparing against lastPopWord stops the same
                                                            // trimmed text from prompting on every return to the
                                                            // foreground. Each of the three buttons resets it to
                                                            // empty, so the same text can prompt again after the
                                                            // user has answered.
                                                            if (s != null && !s.isEmpty() && !Tools.getInstance().lastPopWord.equals(s)) {
                                                                Tools.getInstance().lastPopWord = s;
                                                                // The preview shows at most 50 characters of the
                                                                // untrimmed word, while the first button parses the
                                                                // trimmed text s.
                                                                Tools.getInstance().showSearchGuide(activity, "查券 查返现", word.substring(0, Math.min(word.length(), 50)), "立即查券", "使用原文转链", "不了", v -> {
                                                                    ClipBoardUtil.clear(activity);
                                                                    Tools.getInstance().lastPopWord = "";
                                                                    SearchUtil.parseContent(activity, s, true);
                                                                }, v -> {
                                                                    Tools.getInstance().lastPopWord = "";
                                                                    Intent intent2 = new Intent(activity, OneKeyTransActivity.class);
                                                                    activity.startActivity(intent2);
                                                                    activity.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                                }, v -> {
                                                                    Tools.getInstance().lastPopWord = "";
                                                                });
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        });
                    }

                }
                // The count is raised after the zero check, so the check sees how many activities
                // were started before this one.
                startedCount++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // A pending link is used only by an activity that is not destroyed and is not
                // LoadActivity or LoadActivity2. Otherwise the link stays queued for the next
                // resume, and it is cleared only after being handed off.
                if (!Tools.getInstance().xgStr.isEmpty()){
                    if(!Tools.getInstance().isActivityDestory(activity) && !activity.getClass().getSimpleName().equals("LoadActivity")&&!activity.getClass().getSimpleName().equals("LoadActivity2")){
                        String ms = Tools.getInstance().xgStr;
                        Tools.getInstance().handleAdClick(activity,ms);
                        Tools.getInstance().xgStr = "";
                    }
                }
                // wxStr is consumed by the same rules as xgStr, after it, so both can be handled
                // in one resume.
                if (!Tools.getInstance().wxStr.isEmpty()){
                    if(!Tools.getInstance().isActivityDestory(activity) && !activity.getClass().getSimpleName().equals("LoadActivity")&&!activity.getClass().getSimpleName().equals("LoadActivity2")){
                        String ms = Tools.getInstance().wxStr;
                        Tools.getInstance().handleAdClick(activity,ms);
                        Tools.getInstance().wxStr = "";
                    }
                }
            }
            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Reaching zero started activities marks the app as in the background through
                // isBack, which the next onActivityStarted clears.
                stopCount = 0;
                startedCount--;
                if (startedCount == 0) {
                    Tools.getInstance().isBack = true;
                }
                // The badge count is set again on every activity stop while xiaomiBadge is
                // positive and the manufacturer string matches either name.
                if ((Build.MANUFACTURER.equalsIgnoreCase("xiaomi") || Build.MANUFACTURER.equalsIgnoreCase("redmi"))
                        && Tools.getInstance().xiaomiBadge > 0) {
                    BadgeUtils.setXiaomiBadge(Tools.getInstance().xiaomiBadge, activity);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

            @Override
            public void onActivityDestroyed(Activity activity) { }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low memory counts as TRIM_MEMORY_RUNNING_LOW, which drops the bitmap multiplier to 0.8
        // before Glide's memory cache is cleared.
        memoryLevel = TRIM_MEMORY_RUNNING_LOW;
        applyBitmapMultiple();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int i) {
        super.onTrimMemory(i);
        // Other levels, such as UI_HIDDEN or the background levels, leave memoryLevel unchanged,
        // so the multiplier keeps the value set by the last running level. For example,
        // RUNNING_LOW followed by RUNNING_MODERATE restores 1.0.
        if(TRIM_MEMORY_RUNNING_CRITICAL == i || TRIM_MEMORY_RUNNING_MODERATE == i || TRIM_MEMORY_RUNNING_LOW == i){
            memoryLevel = i;
        }
        applyBitmapMultiple();

        // UI_HIDDEN empties Glide's whole memory cache, and every level is still passed on to
        // Glide's own trimMemory.
        if (i == TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory();
        }
        Glide.get(this).trimMemory(i);
    }

    /**
     * Only RUNNING_LOW gives 0.8. The initial -1, MODERATE and CRITICAL all give 1.0.
     */
    private void applyBitmapMultiple(){
        if(memoryLevel == TRIM_MEMORY_RUNNING_LOW){
            Tools.getInstance().bitmapMultiple = 0.8f;
        } else {
            Tools.getInstance().bitmapMultiple = 1.0f;
        }
    }

    @Override
    public void onIdsValid(String oidStr) {
        // Ids of five characters or fewer, and null, are ignored, so an earlier valid oaid is
        // kept.
        if(oidStr != null && oidStr.length() > 5){
            oaid = oidStr;
        }
    }
}
