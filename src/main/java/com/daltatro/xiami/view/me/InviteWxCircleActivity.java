/*
 * Runs a portrait screen where the signed-in user pages through invite posters and shares the
 * chosen one to one of five social platforms. loadInviteConfigs fills two lists matched by index:
 * poster image URLs, and layout boxes for the QR code and the invite-code text. A cloud call in
 * onCreate may replace the default download link in shareUrl with a short one. Each share button
 * clamps the gallery position and calls shareToPlatform, which either reuses the composed bitmap
 * or downloads the poster off the UI thread, stamps the QR code and, from index 4 on, the code
 * text, then calls itself again to send it.
 */
package com.daltatro.xiami.view.me;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FunctionCallback;
import com.xgallery.android.XGallery;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.ShareManager;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.InviteConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Registers itself as the gallery's page listener so that swiping keeps currentPosition in step
 * with the visible poster.
 */
public class InviteWxCircleActivity extends AppCompatActivity implements XGallery.OnGalleryPageSelectListener {
    public static int orientation = 1;
    public static int lastIndex;
    private String imageCachePath;
    /**
     * Holds the downloaded poster and then the finished composite; it is written on a worker
     * thread, read on the UI thread and recycled in onDestroy.
     */
    private Bitmap shareBitmap;
    /**
     * Poster index that shareBitmap was composed for. It starts at -1, which matches no gallery
     * position, so the first share always takes the download path.
     */
    private int selectedIndex = -1;
    /**
     * Multiplies every box coordinate and the text size. It stays 1 in this class, so box values
     * are passed through unchanged: a box left of 732 becomes 732.0f.
     */
    private float scale = 1f;
    /**
     * Set by onGalleryPageSelected and overwritten, after clamping, by each share button before
     * shareToPlatform reads it.
     */
    private int currentPosition = 0;
    /**
     * Index i here names the image whose layout is inviteConfigs.get(i); shareToPlatform reads
     * both lists with the same position.
     */
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<InviteConfig> inviteConfigs = new ArrayList<>();
    private XGallery gallery;
    /**
     * Starts as the default download link and is replaced only if the short-URL cloud call
     * succeeds; it feeds both the QR code and the share text.
     */
    private String shareUrl = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";

    /**
     * Returns without adding anything when no user is signed in. Otherwise every config gets the
     * same code string, a fixed label followed by the user's invite_id read as a long. The url
     * field is not read in this class, because the QR code encodes shareUrl instead.
     */
    protected void loadInviteConfigs() {
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // The order of this list fixes the indexes; positions 0 to 3 are the ones that later get a
        // QR code but no code text.
        imageUrls.add("https://static.app.example/huiw_hb6.jpg");
        imageUrls.add("https://static.app.example/huiw_hb1.jpg");
        imageUrls.add("https://static.app.example/huiw_hb2.jpg");
        imageUrls.add("https://static.app.example/huiw_hb3.jpg");

        InviteConfig config6 = new InviteConfig();
        config6.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config6.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config6.code_color      = Color.RED;
        config6.code_center     = true;
        // The QR code is drawn as a square whose side is this box's width: 916 - 732 = 184, placed
        // with its top-left at (732, 1478).
        config6.qr_size         = new Rect( 732, 1478, 916,  1662);
        config6.code_size       = new Rect( 0,  905, 750, 1030);
        inviteConfigs.add(config6);

        InviteConfig config7 = new InviteConfig();
        config7.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config7.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config7.code_color      = Color.RED;
        config7.code_center     = true;
        config7.qr_size         = new Rect( 642, 1566, 817,  1738);
        config7.code_size       = new Rect( 0,  905, 750, 1030);
        inviteConfigs.add(config7);

        InviteConfig config = new InviteConfig();
        config.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config.code_color      = Color.RED;
        config.code_center     = true;
        config.qr_size         = new Rect( 110, 1550,  280,  1720);
        config.code_size       = new Rect( 0,  905, 750, 1030);
        inviteConfigs.add(config);

        InviteConfig config5 = new InviteConfig();
        config5.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config5.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config5.code_color      = Color.RED;
        config5.code_center     = true;
        config5.qr_size         = new Rect( 182, 1138,  336,  1292);
        config5.code_size       = new Rect( 0,  905, 750, 1030);
        inviteConfigs.add(config5);

        // Index 4, the first poster that gets code text. With scale 1 the text starts at (381,
        // 1168), wraps within 750 - 381 = 369 wide, and uses size 40.
        InviteConfig config2 = new InviteConfig();
        config2.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config2.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config2.code_color      = Color.RED;
        config2.code_center     = false;
        config2.qr_size         = new Rect( 111,  1024,  311,  1224);
        config2.code_size       = new Rect( 381,  1168,  750,  1291);
        inviteConfigs.add(config2);

        InviteConfig config3 = new InviteConfig();
        config3.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config3.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config3.code_color      = Color.RED;
        config3.code_center     = false;
        config3.qr_size         = new Rect( 71,  694,  241,  964);
        config3.code_size       = new Rect( 40,  970, 600, 1030);
        inviteConfigs.add(config3);

        InviteConfig config4 = new InviteConfig();
        config4.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config4.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config4.code_color      = Color.YELLOW;
        config4.code_center     = false;
        config4.qr_size         = new Rect( 297, 1057,  452,  1212);
        // Only left, top and width of code_size are read when drawing, so a bottom smaller than
        // top here does not change the result.
        config4.code_size       = new Rect( 450, 1238, 750, 1030);
        inviteConfigs.add(config4);

        InviteConfig config8 = new InviteConfig();
        config8.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config8.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config8.code_color      = Color.WHITE;
        config8.code_center     = false;
        config8.qr_size         = new Rect( 45, 1059,  210,  1225);
        config8.code_size       = new Rect( 448, 1242, 750, 1030);
        inviteConfigs.add(config8);

        InviteConfig config9 = new InviteConfig();
        config9.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config9.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config9.code_color      = Color.WHITE;
        config9.code_center     = false;
        config9.qr_size         = new Rect( 523, 540,  680,  697);
        config9.code_size       = new Rect( 440, 1248, 750, 1030);
        inviteConfigs.add(config9);

        InviteConfig config10 = new InviteConfig();
        config10.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config10.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config10.code_color      = Color.YELLOW;
        config10.code_center     = false;
        config10.qr_size         = new Rect( 297, 1057,  452,  1212);
        config10.code_size       = new Rect( 444, 1238, 750, 1030);
        inviteConfigs.add(config10);

        InviteConfig config11 = new InviteConfig();
        config11.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config11.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config11.code_color      = Color.WHITE;
        config11.code_center     = false;
        config11.qr_size         = new Rect( 45, 985,  240,  1180);
        config11.code_size       = new Rect( 435, 1235, 750, 1030);
        inviteConfigs.add(config11);

        InviteConfig config12 = new InviteConfig();
        config12.url             = "https://a.app.qq.com/o/simple.jsp?pkgname=com.daltatro.xiami";
        config12.code            = "邀请码: " + (currentUser.getLong("invite_id"));
        config12.code_color      = Color.WHITE;
        config12.code_center     = false;
        config12.qr_size         = new Rect( 520, 670,  670,  820);
        config12.code_size       = new Rect( 435, 1250, 750, 1030);
        inviteConfigs.add(config12);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_invite_circle);

        // Returning here skips initViews, so no buttons get listeners and the screen shows only
        // the inflated layout.
        AVUser currentUser = AVUser.getCurrentUser();
        if (currentUser == null) {
            return;
        }

        loadInviteConfigs();

        initViews();

        // The progress HUD stays up until the cloud callback runs, on success or error.
        Tools.getInstance().ShowHud(this);
        // The long link carries the user's object id; the cloud function get_normal_short_url
        // receives it under the key normal_url and answers with a string.
        String url = "https://invite.app.example/invite3?userId="+currentUser.getObjectId();
        Map<String, String> params = new HashMap<>();
        params.put("normal_url", url);
        AVCloud.callFunctionInBackground("get_normal_short_url", params, new FunctionCallback<String>() {
            @Override
            public void done(String object, AVException e) {
                Tools.getInstance().HideHud();
                // On error shareUrl keeps its default value, so sharing still works with the
                // long-form link.
                if (e == null) {
                    shareUrl = object;
                }
            }
        });

        Tools.getInstance().requestPermissionIfNecessary(this, null);
    }

    protected void initViews() {
        // Appends a slash so that file names can be concatenated directly onto the cache
        // directory.
        imageCachePath = Tools.getInstance().getImageCachePath(this)+"/";

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        gallery = (XGallery) findViewById(R.id.xgallery2);
        // SampleAdapter supplies the pages; the gallery reports page changes back through
        // onGalleryPageSelected.
        gallery.setAdapter(new SampleAdapter());
        gallery.setOnGalleryPageSelectListener(this);

        ImageButton shareBtn = findViewById(R.id.weixin);
        // The tag is the platform code that the click handler passes to shareToPlatform; 0 to 4
        // match the switch cases there.
        shareBtn.setTag(0);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps into the config range: with 12 configs, a position of 15 becomes 11 and
                // -1 becomes 0. An empty list gives size()-1 = -1, which the second check raises
                // to 0.
                currentPosition = gallery.getCurrentPosition();
                if (currentPosition>=inviteConfigs.size()) {
                    currentPosition = inviteConfigs.size()-1;
                }
                if (currentPosition<0) {
                    currentPosition = 0;
                }
                shareToPlatform((Integer) v.getTag());
            }
        });

        ImageButton shareBtn1 = findViewById(R.id.pengyouquan);
        shareBtn1.setTag(1);
        shareBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPosition = gallery.getCurrentPosition();
                if (currentPosition>=inviteConfigs.size()) {
                    currentPosition = inviteConfigs.size()-1;
                }
                if (currentPosition<0) {
                    currentPosition = 0;
                }
                shareToPlatform((Integer) v.getTag());
            }
        });

        ImageButton shareBtn2 = findViewById(R.id.qq);
        shareBtn2.setTag(2);
        shareBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPosition = gallery.getCurrentPosition();
                if (currentPosition>=inviteConfigs.size()) {
                    currentPosition = inviteConfigs.size()-1;
                }
                if (currentPosition<0) {
                    currentPosition = 0;
                }
                shareToPlatform((Integer) v.getTag());
            }
        });

        ImageButton shareBtn3 = findViewById(R.id.qzone);
        shareBtn3.setTag(3);
        shareBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPosition = gallery.getCurrentPosition();
                if (currentPosition>=inviteConfigs.size()) {
                    currentPosition = inviteConfigs.size()-1;
                }
                if (currentPosition<0) {
                    currentPosition = 0;
                }
                shareToPlatform((Integer) v.getTag());
            }
        });

        ImageButton shareBtn4 = findViewById(R.id.weibo);
        shareBtn4.setTag(4);
        shareBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPosition = gallery.getCurrentPosition();
                if (currentPosition>=inviteConfigs.size()) {
                    currentPosition = inviteConfigs.size()-1;
                }
                if (currentPosition<0) {
                    currentPosition = 0;
                }
                shareToPlatform((Integer) v.getTag());
            }
        });

        // The text is formatted once here from whatever shareUrl holds at this moment; a later
        // change to shareUrl does not update this view.
        TextView textView = (TextView)findViewById(R.id.invite_code);
        AVUser currentUser = AVUser.getCurrentUser();
        // The doubled percent sign in the format string produces a single literal percent sign in
        // the output.
        textView.setText(String.format(Locale.CHINESE,"我用了几年了，客服良心服务！ \n------\n网购前，先去领隐藏优惠券～你可以比别人少花很多钱哦！\n关键的是，买完还能返现金，最高能返90%%！\n------\n下载链接:%s", shareUrl));

        TextView codeView = (TextView)findViewById(R.id.copy_code);
        codeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads shareUrl at tap time, so the copied text has the short link if the cloud
                // call has already finished.
                AVUser currentUser = AVUser.getCurrentUser();

                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

                ClipData mClipData = ClipData.newPlainText("小助手", String.format(Locale.CHINESE,"我用了几年了，客服良心服务！ \n------\n网购前，先去领隐藏优惠券～你可以比别人少花很多钱哦！\n关键的是，买完还能返现金，最高能返90%%！\n------\n下载链接:%s", shareUrl));
                cmb.setPrimaryClip(mClipData);

                Tools.getInstance().ShowToast(InviteWxCircleActivity.this, "邀请描述已复制，记得粘贴哦～");
            }
        });
    }

    /**
     * Returns silently if Tools reports that the user is not logged in. Otherwise it shares the
     * cached composite, or builds one and then calls itself again from the UI thread.
     */
    public void shareToPlatform(int platform) {
        if (!Tools.getInstance().isLogin(this)) {
            return;
        }

        // Serves as a one-entry cache: the composite is reused only when it was built for the
        // poster now selected. Sharing the same poster to a second platform skips the download,
        // while picking another poster rebuilds it.
        if (shareBitmap != null && currentPosition == selectedIndex) {
            AVUser currentUser = AVUser.getCurrentUser();
            String shareText = String.format(Locale.CHINESE,"我用了几年了，客服良心服务！ \n------\n网购前，先去领隐藏优惠券～你可以比别人少花很多钱哦！\n关键的是，买完还能返现金，最高能返90%%！\n------\n下载链接:%s", shareUrl);
            // Tags 0 to 4 select WeChat friends, WeChat Moments, QQ, QZone and Sina Weibo; any
            // other value shares nothing.
            switch (platform) {
                case 0:{
                    ShareUtil.share(this, Wechat.NAME, shareBitmap, shareText, shareUrl);
                }
                break;
                case 1:{
                    ShareUtil.share(this, WechatMoments.NAME, shareBitmap, shareText, shareUrl);
                }
                break;
                case 2:{
                    ShareUtil.share(this, QQ.NAME, shareBitmap, shareText, shareUrl);
                }
                break;
                case 3:{
                    ShareUtil.share(this, QZone.NAME, shareBitmap, shareText, shareUrl);
                }
                break;
                case 4:{
                    ShareUtil.share(this, SinaWeibo.NAME, shareBitmap, shareText, shareUrl);
                }
                break;
            }
        } else {
            // The HUD shown here is hidden on both the error and the success path below.
            Tools.getInstance().ShowHud(this);
            // Captured as final so that the worker thread and the UI callback both use the index
            // current at the tap, even if the user swipes meanwhile.
            final int position = currentPosition;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // This runs off the UI thread. It uses the position captured when the tap was
                    // handled, and the same index picks the config on the UI thread below.
                    shareBitmap = ShareManager.downloadImg2(InviteWxCircleActivity.this, imageUrls.get(position));
                    // Bitmap composition and the HUD are handled on the UI thread once the
                    // download has finished.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result means the download failed; the HUD is closed and a
                            // toast is shown, and selectedIndex is left unchanged.
                            if (shareBitmap == null) {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(InviteWxCircleActivity.this, "生成推广图出错，请重试 或 联系客服");
                            } else {
                                InviteConfig config = inviteConfigs.get(position);

                                // Width and height both come from the box width, so the QR code is
                                // square even if the box is not.
                                Bitmap qrBitmap = QRCodeUtil.createQRCodeBitmap(shareUrl, (int)(config.qr_size.width()*scale), (int)(config.qr_size.width()*scale));
                                // Overlays the QR code at the box's top-left corner, and the
                                // returned image replaces the downloaded poster in shareBitmap.
                                shareBitmap = ImageUtil.createWaterMaskImage(shareBitmap, qrBitmap, config.qr_size.left*scale, config.qr_size.top*scale);

                                // the first four posters get only the QR code, no invite code text
                                if (position != 0
                                        && position != 1
                                        && position != 2
                                        && position != 3) {
                                    // Text size is 40 scaled; the box width limits the line width,
                                    // and code_center decides whether the text is centred in that
                                    // width.
                                    shareBitmap = ImageUtil.drawTextToBitmap(shareBitmap, config.code, config.code_size.left*scale, config.code_size.top*scale, (int)(40*scale), config.code_color, (int)(config.code_size.width()*scale), true, config.code_center);
                                }

                                Tools.getInstance().HideHud();

                                // Recording the index before the call makes the cache check pass,
                                // since shareBitmap is non-null and both indexes match, so the
                                // recursive call shares immediately and goes only one level deep.
                                currentPosition = position;
                                selectedIndex = currentPosition;
                                shareToPlatform(platform);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Back closes the screen with the same slide-out animation as the back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        // Returns false for every key, including Back after finishing, so the key is reported as
        // not handled.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Frees the composite's pixel memory when the screen is destroyed; setting the field to
        // null also keeps later checks from reusing a recycled bitmap.
        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
        }
    }

    @Override
    public void onGalleryPageSelected(int position) {
        // Only records the index. Share buttons re-read and clamp the gallery position on their
        // own before using it.
        currentPosition = position;
    }
}
