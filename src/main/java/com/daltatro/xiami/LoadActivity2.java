/*
 * Splash screen that makes sure the shared Tools singleton holds app configuration before the main
 * screen opens. On the first launch in a process, initView applies the config cached in MMKV, or
 * built-in defaults if there is none. It then fetches the app_config record from LeanCloud, caches
 * it under config_data2 and applies it. After a short delay it hides the progress HUD and starts
 * MainActivity. If Tools.isStart is already set, the screen just finishes. Separately, initData
 * records a click parameter from the launching link and acknowledges the MobPush notification
 * click.
 */
package com.daltatro.xiami;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCParcelableObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.mob.pushsdk.MobPush;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class LoadActivity2 extends MyBaseActivity {
    @Override
    protected int getLayoutId() {
        return R.layout.activity_load;
    }

    /**
     * Delay in milliseconds before leaving the splash screen; the first-launch path in initView
     * uses 300 instead.
     */
    private static final int LOAD_DISPLAY_TIME = 200;
    /**
     * Fills Tools from the config last cached in the default MMKV store, so the app has values
     * even if the network fetch fails. With no cache, or a cache that unwraps to a null object, it
     * clears the ad, activity and search lists and installs fixed defaults.
     */
    void initConfigData() {
        LCParcelableObject config2 = MMKV.defaultMMKV().decodeParcelable("config_data2", LCParcelableObject.class);
        LCObject configobj = null;
        if (config2 != null) configobj = config2.object();
        if( configobj == null ) {
            // 没有缓存的配置，使用默认值
            Tools.getInstance().mQQStr = "Bht4obFlCjnhdgytZrC31IGrdCI2iknZ";
            Tools.getInstance().mAdPics.clear();
            Tools.getInstance().mAdUrl.clear();
            Tools.getInstance().mAdPics2.clear();
            Tools.getInstance().mAdUrl2.clear();
            Tools.getInstance().mMeAdPics.clear();
            Tools.getInstance().mMeAdUrl.clear();
            Tools.getInstance().mActPics.clear();
            Tools.getInstance().mActUrl.clear();
            Tools.getInstance().mHotSearchWords.clear();
            // Hot-search keywords are one comma-separated string split into ten list entries.
            Tools.getInstance().mHotSearchWords.addAll(Arrays.asList("手机壳,睡衣,小白鞋,水杯,耳环,书包,拖鞋,玩具,拉杆箱,牛仔".split(",")));
            Tools.getInstance().mQuanTotalNum = "268万";

            Tools.getInstance().mQuanTotalNum = "629876";

            Tools.getInstance().mIsUpSearchWord  = "629876";

            Tools.getInstance().mQuanTotalNum = "629876";

            Tools.getInstance().isJiZan = false;
        } else {
            // Uses the same setConfig call as a fresh network result, so cached and remote configs
            // are applied the same way.
            Tools.getInstance().setConfig(this, configobj, null);
        }

    }

    /**
     * Returning users (is_old_user in the share_data store) go home after the delay; others wait
     * on the remote config fetch. Only a fetch that returns an object marks the user as returning,
     * so a failed fetch leads to another fetch next time.
     */
    private void startApp() {
        MMKV pMMkv = MMKV.mmkvWithID("share_data");
        boolean oldUser = pMMkv.decodeBool("is_old_user", false);
        if (oldUser) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadActivity2.this.gotoHome();
                }
            }, LOAD_DISPLAY_TIME);
        } else {
            Tools.getInstance().ShowHud(this, "初始化中");
            LCQuery<LCObject> query = new LCQuery<>("app_config");
            query.getInBackground("5b76b6b8fe88c20039d25620").subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject object, LCException e) {
                    if (object != null) {
                        MMKV mv = MMKV.defaultMMKV();
                        mv.encode("config_data2", new LCParcelableObject(object));
                        Tools.getInstance().setConfig(LoadActivity2.this, object, null);
                        MMKV pMMkv = MMKV.mmkvWithID("share_data");
                        pMMkv.encode("is_old_user",true);
                    }

                    // Runs whether or not the fetch returned an object, so a network error still
                    // hides the HUD and moves on to the home screen.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Tools.getInstance().HideHud();
                            LoadActivity2.this.gotoHome();
                        }
                    }, LOAD_DISPLAY_TIME);
                }
            }));
        }
    }

    /**
     * NEW_TASK plus finish() keeps the splash screen out of the back stack, so Back from
     * MainActivity does not return here.
     */
    private void gotoHome() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        finish();
    }
    private void gotoHome2() {
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent() calls see the latest launch data rather than
        // the first one.
        setIntent(intent);
        dealPushResponse(this.getIntent());
    }
    private void dealPushResponse(Intent data) {
    }
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only the translucent-status bit, leaving the other window flags as they
        // were.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        Window window = this.getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        // 4.4以上设置透明状态栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        DisplayMetrics dm = this.getResources().getDisplayMetrics();
        Tools.getInstance().screenWidth = dm.widthPixels;
        Tools.getInstance().screenHeight = dm.heightPixels;

        // isStart lives on the Tools singleton and outlives this activity. A second launch of the
        // splash in the same process skips loading and just closes itself.
        if(!Tools.getInstance().isStart) {
            Tools.getInstance().isStart = true;
            // Applying the cached config first means Tools is populated before the async fetch
            // completes.
            initConfigData();


            Tools.getInstance().ShowHud(this, "加载中，请稍等");
            LCQuery<LCObject> query = new LCQuery<>("app_config");
            query.getInBackground("5b76b6b8fe88c20039d25620").subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject object, LCException e) {
                    if (object != null) {
                        MMKV mv = MMKV.defaultMMKV();
                        mv.encode("config_data2", new LCParcelableObject(object));
                        Tools.getInstance().setConfig(LoadActivity2.this, object, null);
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            Tools.getInstance().HideHud();
                            LoadActivity2.this.gotoHome();
                        }
                    }, 300);
                }
            }));
        }
        else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    LoadActivity2.this.gotoHome2();
                }
            }, LOAD_DISPLAY_TIME);
        }

    }
    @Override
    protected void initData() {
        super.initData();

        try {
            Uri outerUri = this.getIntent().getData();
            if (outerUri != null) {
                // Only a click value longer than two characters is URL-decoded as GBK. A shorter
                // or missing value becomes an empty string, e.g. ?click=ab gives "". A malformed
                // escape leaves the raw value in place.
                Tools.getInstance().xgStr = outerUri.getQueryParameter("click");
                if(Tools.getInstance().xgStr != null && Tools.getInstance().xgStr.length() > 2)  {
                    try {
                        Tools.getInstance().xgStr = java.net.URLDecoder.decode(Tools.getInstance().xgStr,"GBK");
                    } catch (UnsupportedEncodingException | IllegalArgumentException e){
                        e.printStackTrace();
                    }
                }
                else {
                    Tools.getInstance().xgStr = "";
                }
            }
            else {
                dealPushResponse(this.getIntent());
            }
            // Reports the notification click to MobPush. Any exception here or above is caught and
            // printed, so a bad intent does not stop the splash flow.
            MobPush.notificationClickAck(this.getIntent());

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
