/*
 * Customer service contact screen that shows a remote logo with rounded corners, plus the WeChat
 * name and id read from the Tools singleton. One button copies the id to the clipboard, and
 * another launches WeChat's launcher activity when the package is installed. The back button and
 * the hardware back key both finish with the same slide-out animation pair.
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

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.Locale;

public class WechatKefu2Activity extends MyBaseActivity {
    @Override
    protected void initView(Bundle savedInstanceState) {
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);

        View statusBarView = BarUtils.setStatusBarColor(WechatKefu2Activity.this, getResources().getColor(R.color.white));
        statusBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton backBtn = (ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // The RoundedCorners radius of 20 pixels is applied as a bitmap transform, so the image is
        // cut to rounded corners before it is shown.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));

        ImageView kefu_pic = findViewById(R.id.wechat_image);
        // Glide.with(this) ties the load to this activity's lifecycle, so a pending request stops
        // when the activity is destroyed.
        Glide.with(this).load("https://static.app.example/logo2025.png")
                .apply(options)
                .into(kefu_pic);

        TextView wechatName = findViewById(R.id.wechat_name);
        // The values are read once, when the view is built; a later change to mWeChatName or
        // mWeChatId is not reflected until the screen is recreated. A null field formats as the
        // text "null".
        wechatName.setText(String.format(Locale.CHINESE, "微信客服：%s", Tools.getInstance().mWeChatName));

        TextView wechatId = findViewById(R.id.wechat_id);
        wechatId.setText(String.format(Locale.CHINESE, "微信号：%s", Tools.getInstance().mWeChatId));

        TextView copyBtn = findViewById(R.id.copy);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) WechatKefu2Activity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                // Only mWeChatId is copied, so the pasted text matches the id shown on screen, not
                // the name.
                ClipData clip = ClipData.newPlainText("示例合伙人", Tools.getInstance().mWeChatId);
                clipboard.setPrimaryClip(clip);
                Tools.getInstance().ShowToast(WechatKefu2Activity.this, "微信号已经复制");
            }
        });
        TextView openBtn = findViewById(R.id.open);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast is shown before startActivity, so it appears even in the instant
                // before WeChat comes to the front.
                if (isPackageInstalled(WechatKefu2Activity.this, "com.tencent.mm")) {
                    //微信已安装
                    Tools.getInstance().ShowToast(WechatKefu2Activity.this, "打开微信中");
                    Intent intent = new Intent();
                    ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                    intent.setAction("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(cmp);
                    startActivity(intent);
                } else {
                    Tools.getInstance().ShowToast(WechatKefu2Activity.this, "本机未安装微信应用");
                }

            }
        });
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_wechat_kefu2;
    }

    /**
     * Null or empty names return false. Otherwise the lookup either succeeds, giving true, or
     * throws NameNotFoundException, giving false.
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
        // Returning false for every key, back included, reports the event as unhandled after
        // finish() has already run.
        return false;
    }
}
