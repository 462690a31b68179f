/*
 * Help screen that sends the user to a WeChat official account in one of three ways: copy the
 * account name and launch WeChat, open a mini program page, or save a bundled image to the album
 * and then launch WeChat. Each path first calls isPackageInstalled with the WeChat package name
 * and only shows a toast when it is absent. The mini program path uses the request API and id held
 * by the Tools singleton, so Tools must have them ready before the button is tapped. The back
 * button and the hardware back key both finish with the same animation pair.
 */
package com.daltatro.xiami.view.me;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.hjq.permissions.permission.PermissionLists;
import com.hjq.permissions.permission.base.IPermission;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.Arrays;

public class WechatHelpActivity extends MyBaseActivity {

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The toolbar gets a top margin equal to the status bar height, so its content starts
        // below the status bar rather than under it.
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);

        // setStatusBarColor returns the status bar view, and its background is then replaced by
        // the shared drawable, so the white colour is only the initial fill.
        View statusBarView = BarUtils.setStatusBarColor(WechatHelpActivity.this, getResources().getColor(R.color.white));
        statusBarView.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // This has to run right after finish() so the exit animation applies: anim_no
                // keeps the screen underneath still while this one slides out to the right.
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        TextView copyOpenBtn = findViewById(R.id.copy_open);
        copyOpenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyAndOpenWechat();
            }
        });

        TextView open2 = findViewById(R.id.open2);
        open2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The install check runs before any request is built; without WeChat, only the
                // toast is shown.
                if (isPackageInstalled(WechatHelpActivity.this, "com.tencent.mm")) {
                    //微信已安装
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = Tools.getInstance().miniprograme_gc_id; // 小程序原始id
                    req.path = "pages/forApp/gzh/gzh";                      // 拉起小程序页面的可带参路径，不填默认拉起小程序首页，对于小游戏，可以只传入 query 部分，来实现传参效果，如：传入 "?foo=bar"。
                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                    // The request goes through miniprograme_api on Tools, which this activity
                    // neither creates nor registers, and it opens the release build of the page
                    // set in path.
                    Tools.getInstance().miniprograme_api.sendReq(req);
                } else {
                    Tools.getInstance().ShowToast(WechatHelpActivity.this, "本机未安装微信应用");
                }
            }
        });

        TextView save = findViewById(R.id.save_image);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storage permission is requested through the Tools helper with a rationale
                // message; when the callback reports false, nothing further happens.
                Tools.getInstance().requestPermission(WechatHelpActivity.this, "保存图片需要用到存储权限，请同意", new Tools.PermissionCallback() {
                    @Override
                    public void permissionCallback(boolean b) {
                        if (b) {
                            // The bundled drawable is decoded on each tap and written to the album
                            // as JPEG before the toast and the WeChat launch, so the image is
                            // saved even if WeChat turns out to be missing.
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.gzh);
                            ImageUtils.save2Album(bitmap, Bitmap.CompressFormat.JPEG);
                            Tools.getInstance().HideHud();
                            Toast.makeText(WechatHelpActivity.this, "图片已保存，正在打开微信", Toast.LENGTH_SHORT).show();
                            if (isPackageInstalled(WechatHelpActivity.this, "com.tencent.mm")) {
                                //微信已安装
                                Intent intent = new Intent();
                                // An explicit component with MAIN and LAUNCHER opens WeChat the
                                // same way as tapping its home-screen icon; NEW_TASK starts it in
                                // its own task.
                                ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                                intent.setAction("android.intent.action.MAIN");
                                intent.addCategory("android.intent.category.LAUNCHER");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setComponent(cmp);
                                startActivity(intent);
                            } else {
                                Tools.getInstance().ShowToast(WechatHelpActivity.this, "本机未安装微信应用");
                            }
                        }
                    }
                }, Arrays.asList(new IPermission[]{PermissionLists.getWriteExternalStoragePermission()}));

            }
        });

    }

    /**
     * Null or empty names return false without a lookup. Otherwise getApplicationInfo throws
     * NameNotFoundException for an unknown package, which becomes false. For example,
     * "com.tencent.mm" returns true only when the package manager knows it.
     * GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept their data.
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

    /**
     * The clipboard is written only when WeChat is installed. The label "示例服务号" is metadata; the
     * text "示例公众号" is what the user pastes. After the toast, the same launcher intent as the save
     * path opens WeChat.
     */
    @SuppressLint({"QueryPermissionsNeeded"})
    private void copyAndOpenWechat() {
        if (isPackageInstalled(WechatHelpActivity.this, "com.tencent.mm")) {
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("示例服务号", "示例公众号");
            clipboard.setPrimaryClip(clip);
            Tools.getInstance().ShowToast(WechatHelpActivity.this, "公众号名称已经复制, 打开微信中");
            Intent intent = new Intent();
            ComponentName cmp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(cmp);
            startActivity(intent);
        } else {
            //微信未安装
            Tools.getInstance().ShowToast(WechatHelpActivity.this, "本机未安装微信应用");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wechat_help;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //捕捉手机上的返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        // Back finishes with the same animation as the back button. False is returned for every
        // key, including back, so the event is reported as unhandled.
        return false;
    }
}
