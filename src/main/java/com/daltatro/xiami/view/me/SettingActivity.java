/*
 * Settings screen with two switches stored as 1/0 ints in the "SP" MMKV store, cache clearing, an
 * update check, an about page, and account logout or deletion through LeanCloud. onCreate locks
 * portrait, sets the layout and then runs setupViews, which needs those views to exist.
 * attachBaseContext and getResources both route through DisplayUtil with factor 1.0f. The logout
 * and deletion rows appear only while LCUser has a current user.
 */
package com.daltatro.xiami.view.me;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DataCleanManager;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity  extends AppCompatActivity {


    private Switch pushSwitch;
    private Switch musicSwitch;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0f));
    }

    /**
     * 初始化控件
     */
    protected void setupViews() {

        ViewGroup mWarp = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(mWarp);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));

        ImageButton back_btn = (ImageButton)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });


        TextView beian_link = (TextView)findViewById(R.id.beian_link);
        beian_link. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://beian.miit.gov.cn");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent. addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });


        pushSwitch = findViewById(R.id.s_v);
        musicSwitch = findViewById(R.id.s_v2);

        // With no one logged in the switch shows on. When logged in, a stored 0 turns it off,
        // while any other value or a missing key (default 1) leaves it on.
        boolean isTure = true;
        if(LCUser.getCurrentUser() !=null) {
            MMKV mmkv = MMKV.mmkvWithID("SP");
            int push = mmkv.getInt("app_tuisong", 1);
            isTure = push != 0;
        }
        pushSwitch.setChecked(isTure);
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MMKV mmkv = MMKV.mmkvWithID("SP");
                // Writes 1 when checked and 0 otherwise under app_tuisong, the key read above.
                mmkv.edit().putInt("app_tuisong",isChecked?1:0);
            }
        });

        boolean isTure2 = true;
        if(LCUser.getCurrentUser() !=null) {
            MMKV mmkv = MMKV.mmkvWithID("SP");
            int push = mmkv.getInt("app_music", 1);
            isTure2 = push != 0;
        }
        musicSwitch.setChecked(isTure2);
        musicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MMKV mmkv = MMKV.mmkvWithID("SP");
                // Same 1/0 scheme under app_music.
                mmkv.edit().putInt("app_music",isChecked?1:0);
            }
        });

        ViewGroup about = findViewById(R.id.about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, AboutUs.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
            }
        });

        ViewGroup update = findViewById(R.id.update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().CheckUpdate(SettingActivity.this);
            }
        });

        ViewGroup clear = findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Glide's clearDiskCache has to run off the main thread, hence the worker thread;
                // the toast below shows without waiting for it.
                Thread thread = new Thread(){
                    @Override
                    public void run() {
                        Glide.get(SettingActivity.this).clearDiskCache();
                    }
                };
                thread.start();
                DataCleanManager.clearAllCache(getApplicationContext());
                Tools.getInstance().ShowToast(SettingActivity.this,"清除完成!");
            }
        });

        ViewGroup zhuxiao = findViewById(R.id.zhuxiao);
        zhuxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LCUser.getCurrentUser() != null) {
                    // Asks for confirmation first; the second listener does nothing, so declining
                    // leaves everything as it was.
                    Tools.getInstance().showAd(SettingActivity.this, "注销账号", "注销账号后，所有数据将删除，确认？", "确认", "不了", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tools.logout clears local state before the request. LCUser.logOut
                            // runs only after the server answers "ok", so the cloud function is
                            // called while the LeanCloud user is still signed in.
                            Tools.getInstance().logout();
                            Tools.getInstance().ShowHud(SettingActivity.this);
                            Map<String, Object> params = new HashMap<>();
                            // Calls the del_user cloud function with an empty parameter map and
                            // expects a string reply.
                            LCCloud.<String>callFunctionInBackground("del_user", params)
                                    .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String finalResultObj, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && finalResultObj != null) {
                                                // "ok" means success: the user is signed out, the me
                                                // view is refreshed, tab 0 is selected and the
                                                // screen closes. Any other string is shown to the
                                                // user as it is.
                                                if (finalResultObj.equals("ok")) {
                                                    LCUser.logOut();
                                                    Tools.getInstance().refreshMeView();
                                                    Tools.getInstance().ShowToast(SettingActivity.this,"注销成功");
                                                    Tools.getInstance().setCurTab(0);
                                                    finish();
                                                }else{
                                                    Tools.getInstance().ShowToast(SettingActivity.this, finalResultObj);
                                                }
                                            } else {
                                                Tools.getInstance().ShowError(SettingActivity.this, e);
                                            }
                                        }
                                    }));
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }
            }
        });

        ViewGroup logout = findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the same local and LeanCloud sign-out as a successful deletion, without
                // calling the server.
                if(LCUser.getCurrentUser() !=null) {
                    Tools.getInstance().logout();
                    LCUser.logOut();
                    Tools.getInstance().refreshMeView();
                    Tools.getInstance().setCurTab(0);
                    finish();
                }
            }
        });

        // Both account rows are hidden when no user is signed in. When one is, only logout is made
        // visible here, and zhuxiao keeps the visibility set in the layout.
        if(LCUser.getCurrentUser() ==null) {
            logout.setVisibility(View.GONE);
            zhuxiao.setVisibility(View.GONE);
        }
        else{
            logout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this, super.getResources(), 1.0f);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed to portrait before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_setting);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key finishes with the same slide animation as the toolbar button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }
}
