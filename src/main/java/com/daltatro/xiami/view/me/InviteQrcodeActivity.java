/*
 * Shows the logged-in user's invite page. The page has a share text with a download link and the
 * user's invite number, a copy button that puts that text on the clipboard, and a QR code of a
 * shortened invite link. onCreate sets the layout and wires the views through initViews. It then
 * asks a cloud function to shorten a link built from the user's object id, and on success stores
 * the result in inviteUrl and draws it as a 300×300 QR image. The text view is filled before that
 * reply arrives, while the copy button reads inviteUrl at tap time, so it picks up the short link
 * once it has come back.
 */
package com.daltatro.xiami.view.me;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InviteQrcodeActivity extends AppCompatActivity {
    /**
     * Starts as the shared download link and is replaced by the short link from the cloud function
     * in onCreate; the copy button formats whichever value is current when tapped.
     */
    private String inviteUrl = Tools.getInstance().download_url;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0f));
    }

    /**
     * 初始化控件
     */
    protected void initViews() {
        //设置工具栏
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        // setStatusBarColor returns a view, and that view's background is then replaced with the
        // shape drawable.
        View layout = BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
        layout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        final ImageButton imageButton = findViewById(R.id.back_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // overridePendingTransition after finish sets the exit animation used for this
                // closing.
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        final TextView invite = findViewById(R.id.invite_code);

        LCObject user = LCUser.getCurrentUser();

        // With no logged-in user the text keeps whatever the layout sets; otherwise %s takes
        // inviteUrl, %d takes the user's invite_id, and %% prints a literal percent sign.
        if (user != null)
        invite.setText(String.format(Locale.CHINESE,
                    "我用了几年了，客服良心服务！ \n" +
                            "------\n" +
                            "网购前，先去领隐藏优惠券～你可以比别人少花很多钱哦！\n" +
                            "关键的是，买完还能返现金，最高能返90%%！\n" +
                            "------\n" +
                            "下载链接:✅%s\n------\n复制这条信息*%d*\n" +
                            "打开惠汪APP，登录领取10元红包",
            inviteUrl,user.getInt("invite_id"))
                );

        final TextView copy_invite = findViewById(R.id.copy_code);

        copy_invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read again at click time, so the copied text uses the current user
                // and the current inviteUrl rather than the values from initViews.
                LCObject user = LCUser.getCurrentUser();
                //获取剪贴板管理器：
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // 创建普通字符型ClipData
                ClipData mClipData = ClipData.newPlainText("惠汪",String.format(Locale.CHINESE,
                        "我用了几年了，客服良心服务！ \n" +
                                "------\n" +
                                "网购前，先去领隐藏优惠券～你可以比别人少花很多钱哦！\n" +
                                "关键的是，买完还能返现金，最高能返90%%！\n" +
                                "------\n" +
                                "下载链接:✅%s\n------\n复制这条信息*%d*\n" +
                                "打开惠汪APP，登录领取10元红包",
                        inviteUrl,user.getInt("invite_id"))
                        );
                // 将ClipData内容放到系统剪贴板里。
                cm.setPrimaryClip(mClipData);
                Tools.getInstance().ShowToast(InviteQrcodeActivity.this, "邀请描述已复制");
            }
        });

    }

    @Override
    public Resources getResources() {//重点是这个方法
        // Uses the same 1.0 factor as attachBaseContext so the context and the resources agree.
        return DisplayUtil.getResources(this, super.getResources(), 1.0f);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the page to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_invite_qrcode);
        initViews();

        LCObject currentUser = LCUser.getCurrentUser();
        if (currentUser != null){
            // The HUD shown here is hidden first thing in the callback, on both success and error.
            Tools.getInstance().ShowHud(this);
            String normal_url = "https://invite.example/invite3?userId="+currentUser.getObjectId();
            Map<String, Object> params = new HashMap<>();
            params.put("normal_url", normal_url);
            LCCloud.<String>callFunctionInBackground("get_normal_short_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String object, LCException e) {
                    Tools.getInstance().HideHud();
                    // On error inviteUrl keeps the download link and the QR image stays unset.
                    if (e == null) {
                        inviteUrl = object;

                        ImageView qrImage = findViewById(R.id.qr_pic);

                        Bitmap bm = QRCodeUtil.createQRCodeBitmap(inviteUrl, 300, 300);
                        qrImage.setImageBitmap(bm);
                    }
                }
            }));

        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            // The back key closes the page with the same slide-out animation as the back button.
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }
}
