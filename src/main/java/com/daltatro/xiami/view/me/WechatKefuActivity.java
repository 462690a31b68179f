/*
 * Contact card with a remote logo, WeChat name and id from Tools, a copy-id button and a button
 * that launches WeChat. A second open button goes through LoginUtils first. Its login callback
 * reads the current LeanCloud user and picks one of three routes: show an error, open a mini
 * program page, or open a customer service chat. The route depends on two user fields and on the
 * API level reported by the installed WeChat. Back handling matches the other contact screen.
 */
package com.daltatro.xiami.view.me;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.Locale;

public class WechatKefuActivity extends MyBaseActivity {
    @Override
    protected void initView(Bundle savedInstanceState) {
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);

        View statusBarView = BarUtils.setStatusBarColor(WechatKefuActivity.this, getResources().getColor(R.color.white));
        statusBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // The radius is 20 pixels, applied as a bitmap transform before display.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));

        ImageView kefu_pic = findViewById(R.id.wechat_image);
        Glide.with(this).load("https://static.app.example/logo2025.png")
                .apply(options)
                .into(kefu_pic);

        TextView wechatName = findViewById(R.id.wechat_name);
        wechatName.setText(String.format(Locale.CHINESE, "微信客服：%s", Tools.getInstance().mWeChatName));

        TextView wechatId = findViewById(R.id.wechat_id);
        // This text is formatted once at build time from the Tools field that the copy button also
        // reads.
        wechatId.setText(String.format(Locale.CHINESE, "微信号：%s", Tools.getInstance().mWeChatId));

        TextView copyBtn = findViewById(R.id.copy);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) WechatKefuActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("示例合伙人", Tools.getInstance().mWeChatId);
                clipboard.setPrimaryClip(clip);
                Tools.getInstance().ShowToast(WechatKefuActivity.this, "微信号已经复制");
            }
        });

        TextView openBtn = findViewById(R.id.open);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPackageInstalled(WechatKefuActivity.this, "com.tencent.mm")) {
                    //微信已安装
                    Tools.getInstance().ShowToast(WechatKefuActivity.this, "打开微信中");
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    startActivity(intent);
                } else {
                    Tools.getInstance().ShowToast(WechatKefuActivity.this, "本机未安装微信应用");
                }

            }
        });

        TextView openBtn2 = findViewById(R.id.open2);
        openBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Everything below runs only when LoginUtils invokes onlogin, with this activity
                // passed as its context.
                LoginUtils.setIlogin(new LoginUtils.ILogin(){
                    public void onlogin(){
                        LCObject userLC = LCUser.getCurrentUser();
                        // An is_white value of -1 stops the flow with a network error toast. This
                        // check comes before the install check, so such a user sees the error even
                        // when WeChat is missing.
                        if (userLC.getInt("is_white") == -1) {
                            Tools.getInstance().ShowToast(WechatKefuActivity.this, "网络错误");
                            return;
                        }

                        if (!isPackageInstalled(WechatKefuActivity.this, "com.tencent.mm")) {
                            Tools.getInstance().ShowToast(WechatKefuActivity.this, "本机未安装微信应用");
                            return;
                        }

                        // A count above zero selects the mini program route. For example, 3 opens
                        // the mini program directly, while 0 goes to the version check below.
                        boolean isDaili = userLC.getInt("agent_total_order_num") > 0;
                        if (isDaili) {
                            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                            req.userName = Tools.getInstance().miniprograme_gc_id; // 小程序原始id
                            req.path = "pages/forApp/kefu/kefu?qiye=1";                      // 拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                            Tools.getInstance().miniprograme_api.sendReq(req);
                        } else {
                            // A separate IWXAPI is created here from the app id instead of using
                            // miniprograme_api from Tools. getWXAppSupportAPI returns the API
                            // level that the installed WeChat supports.
                            IWXAPI api = WXAPIFactory.createWXAPI(WechatKefuActivity.this, "YOUR_WECHAT_APP_ID");
                            int wxSdkVersion = api.getWXAppSupportAPI();
                            // 微信版本支持直接打开企业微信客服时使用客服会话，否则退回小程序
                            if (wxSdkVersion >= 671090490) {
                                // The corp id and kefu_url from Tools together select the chat
                                // that opens.
                                WXOpenCustomerServiceChat.Req req = new WXOpenCustomerServiceChat.Req();
                                req.corpId = "YOUR_WECOM_CORP_ID"; // 企业ID
                                req.url = Tools.getInstance().kefu_url;
                                api.sendReq(req);
                            } else {
                                // This request is identical to the one for agents, so agents and
                                // users whose WeChat reports a lower level than the threshold land
                                // on the same page with qiye=1.
                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                req.userName = Tools.getInstance().miniprograme_gc_id; // 小程序原始id
                                req.path = "pages/forApp/kefu/kefu?qiye=1";                      // 拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
                                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                                Tools.getInstance().miniprograme_api.sendReq(req);
                            }

                        }


                    }
                }, WechatKefuActivity.this);

            }
        });

    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_wechat_kefu;
    }

    /**
     * Null or empty names return false; NameNotFoundException from the package manager also yields
     * false.
     */
    public boolean isPackageInstalled(Context context, String packagename) {
        if (packagename == null || "".equals(packagename))
            return false;
        try {
            context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //捕捉手机上的返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        // False is returned for every key, even after back has finished the activity.
        return false;
    }
}
