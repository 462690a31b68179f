/*
 * Shows one promotional picture, taken from a URL in the launching intent, and lets the user share
 * it, save it or copy its accompanying text. If the intent carries an invite URL longer than three
 * characters, onCreate builds a square QR region from the left, top and width extras. A share or
 * save request then first asks a LeanCloud cloud function for a short URL, downloads the picture
 * on a worker thread, and stamps a QR code of that short URL onto it at the region. The finished
 * bitmap is cached in shareBitmap, so later requests reuse it without any network calls.
 */
package com.daltatro.xiami.view.me;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.InviteConfig;
import com.youth.banner.Banner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SharePicActivity extends AppCompatActivity {

    /**
     * Passes the base context through DisplayUtil with a factor of 1.0f; getResources below
     * applies the same factor, so both routes to resources agree.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0f));
    }

    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this, super.getResources(), 1.0f);
    }

    /**
     * Multiplies the QR region's position and size. It stays 1 here, so the intent's numbers are
     * used as given: a width of 200 yields a 200x200 QR code.
     */
    private float scale = 1;
    /**
     * Null until a download succeeds. After that, every share or save uses it directly, including
     * the QR stamp if one was added.
     */
    private Bitmap shareBitmap;

    private InviteConfig inviteConfig = null;
    /**
     * These defaults are overwritten in onCreate by getStringExtra, which leaves null for any
     * missing extra.
     */
    private String shareImageUrl = "", inviteUrl = "", shortUrl = "", shareDesc = "";

    /**
     * Runs once from onCreate, after the extras are read, because the banner list is built from
     * shareImageUrl.
     */
    protected void initView() {
        ViewGroup toolbar = findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this, this.getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        Banner mBanner = (Banner) findViewById(R.id.xgallery);
        ArrayList<String> list = new ArrayList<>();
        // The banner holds exactly one page. If the "share_pic_url" extra was absent, that page's
        // entry is null.
        list.add(shareImageUrl);

        GlideImageAdapter xgaImageAdapter = new GlideImageAdapter(list);
        xgaImageAdapter.scaleType = ImageView.ScaleType.FIT_CENTER;

        mBanner.addBannerLifecycleObserver(this).setAdapter(xgaImageAdapter).isAutoLoop(false).start();
        mBanner.start();

        TextView invite = findViewById(R.id.invite);
        invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //邀请好友
                requestShare("share");
            }
        });

        TextView save = findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //保存图片
                requestShare("save");
            }
        });

        TextView copy = findViewById(R.id.copy);
        copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The null check is needed because shareDesc is null when the intent has no "desc"
                // extra.
                if (shareDesc != null && shareDesc.length() > 0) {
                    //分享文案
                    ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("desc", shareDesc);
                    cm.setPrimaryClip(mClipData);
                    Tools.getInstance().ShowToast(SharePicActivity.this, "文案已复制");
                } else {
                    Tools.getInstance().ShowToast(SharePicActivity.this, "没有文案可复制");
                }
            }
        });
    }

    /**
     * Takes one of three paths. With a cached bitmap it acts at once. Without one, and with an
     * invite config, it first fetches a short URL. Without either, it goes straight to
     * shareOrSaveImage, and no QR code is added. An action of "save" saves; any other value opens
     * the share menu.
     */
    public void requestShare(String action) {
        if (shareBitmap == null) {
            if (inviteConfig != null) {
                Tools.getInstance().ShowHud(this);
                Map<String, Object> params = new HashMap<>();
                // The cloud function receives the long invite URL under the key "normal_url".
                params.put("normal_url", inviteUrl);
                // The cloud function's result becomes the QR content. On success it continues into
                // building the picture; on error the progress is hidden, a toast is shown and
                // nothing is cached.
                LCCloud.<String>callFunctionInBackground("get_normal_short_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, LCException e) {
                        if (e == null) {
                            Tools.getInstance().HideHud();
                            // This must be set before shareOrSaveImage runs, because that method
                            // reads it as the QR content.
                            shortUrl = s;
                            shareOrSaveImage(action);
                        } else {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(SharePicActivity.this, "生成邀请图失败");
                        }
                    }
                }));
            } else {
                shareOrSaveImage(action);
            }
        } else {
            if (action.equals("save")) {
                ShareUtil.saveImage(this, shareBitmap, null, shareDesc);
            } else {
                ShareUtil.showShareMenuWithBitmap(this, shareBitmap, shareDesc);
            }
        }
    }

    /**
     * Downloads on a plain Thread, then composes and acts inside runOnUiThread. If the download
     * returns null, shareBitmap stays null, so the next tap retries the whole path.
     */
    public void shareOrSaveImage(final String action) {
        if (shareBitmap == null) {
            Tools.getInstance().ShowHud(this);
            new Thread(new Runnable() {
                public void run() {
                    shareBitmap = ShareUtil.downloadImg2(shareImageUrl);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (shareBitmap == null) {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(SharePicActivity.this, "生成推广图出错，请重试 或 联系客服");
                            } else {
                                if (inviteConfig != null) {
                                    // The region is square, so the width serves as both QR
                                    // dimensions. Example: left 40, top 600, width 200 and scale 1
                                    // give a 200x200 code placed at (40, 600).
                                    Bitmap qrcode = QRCodeUtil.createQRCodeBitmap(shortUrl, (int) (inviteConfig.qr_size.width() * scale), (int) (inviteConfig.qr_size.width() * scale));
                                    // The composed image replaces the download. The cache
                                    // therefore already holds the QR, and the cached path never
                                    // stamps it a second time.
                                    shareBitmap = ImageUtil.createWaterMaskImage(shareBitmap, qrcode, inviteConfig.qr_size.left * scale, inviteConfig.qr_size.top * scale);
                                }
                                Tools.getInstance().HideHud();
                                if (action.equals("save")) {
                                    ShareUtil.saveImage(SharePicActivity.this, shareBitmap, null, shareDesc);
                                } else {
                                    ShareUtil.showShareMenuWithBitmap(SharePicActivity.this, shareBitmap, shareDesc);
                                }
                            }
                        }
                    });
                }
            }).start();
        } else {
            if (action.equals("save")) {
                ShareUtil.saveImage(this, shareBitmap, null, shareDesc);
            } else {
                ShareUtil.showShareMenuWithBitmap(this, shareBitmap, shareDesc);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_share_pic);

        shareImageUrl = getIntent().getStringExtra("share_pic_url");
        shareDesc = getIntent().getStringExtra("desc");
        inviteUrl = getIntent().getStringExtra("invite_url");
        // A missing invite URL, or one of three characters or fewer, leaves inviteConfig null, and
        // the picture is shared exactly as downloaded.
        if (inviteUrl != null && inviteUrl.length() > 3) {
            int qrcode_x = getIntent().getIntExtra("left", 0);
            int qrcode_y = getIntent().getIntExtra("top", 0);
            int qrcode_width = getIntent().getIntExtra("width", 0);

            inviteConfig = new InviteConfig();
            // Builds a square region: right is left plus width and bottom is top plus width.
            // Missing extras default to 0, which gives a zero-size region at the origin.
            inviteConfig.qr_size = new Rect(qrcode_x, qrcode_y, qrcode_x + qrcode_width, qrcode_y + qrcode_width);
        }

        initView();
    }

    /**
     * The back key closes the activity with the same slide-out animation as the toolbar button.
     * The method returns false for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }
}
