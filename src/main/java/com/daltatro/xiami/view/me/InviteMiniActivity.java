/*
 * Lets the user share invite posters and open a WeChat mini program. A Banner shows four poster
 * images. Tapping invite picks the poster for the current banner page, requires login through
 * LoginUtils, and, if no code string is cached yet, gets one from the get_mini_qrcode cloud
 * function. sharePoster then downloads the chosen poster on a background thread. On the UI thread
 * it draws the decoded code image and, for one poster, a text line onto it, then opens the share
 * menu. posterBitmap, sharedIndex and qrCodeUrl keep results between taps, so sharing the same
 * poster again skips both the download and the cloud call.
 */
package com.daltatro.xiami.view.me;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.InviteConfig;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class InviteMiniActivity extends AppCompatActivity {
    /**
     * The last composed poster. It is reused while sharedIndex equals selectedIndex and is
     * recycled in onDestroy.
     */
    private Bitmap posterBitmap;
    /**
     * Index of the poster held in posterBitmap. It starts at -1, so the first share always builds
     * a poster.
     */
    private int sharedIndex = -1;
    /**
     * Multiplier for the code's drawing offset. sharePoster resets it to 1 before use, so the
     * configured offsets are applied unchanged.
     */
    private float scale = 1;

    /**
     * Set from the banner page in the invite click handler and clamped to
     * 0..inviteConfigs.size()-1, which is 0..3 here.
     */
    private int selectedIndex = 0;
    /**
     * Index i in imageUrls, shareImageUrls and inviteConfigs refers to the same poster, so the
     * three must keep the same order.
     */
    private ArrayList<String> imageUrls = new ArrayList<String>();

    private static final String[] shareImageUrls = new String[]{
            "https://static.coupon-app.example/hb23_1.jpg",
            "https://static.coupon-app.example/poster_hb1.jpg",
            "https://static.coupon-app.example/poster_hb2.jpg",
            "https://static.coupon-app.example/mini_bg.png",
    };

    private ArrayList<InviteConfig> inviteConfigs = new ArrayList<InviteConfig>();
    /**
     * Holds the cloud function's string result. It is empty until the first success, and
     * requestQrCode treats any value shorter than 10 characters as missing.
     */
    private String qrCodeUrl = "";


    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context and getResources both go through DisplayUtil with the same 1f argument,
        // so the two calls should change together.
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1f));
    }

    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this, super.getResources(), 1f);
    }


    /**
     * Fills imageUrls and inviteConfigs with four entries each. It must run before any share,
     * because sharePoster indexes both lists with selectedIndex. Of each config, only qr_size's
     * left and top are read in this class.
     */
    protected void initConfigData() {
        imageUrls.add("https://static.coupon-app.example/hb23_1.jpg");
        imageUrls.add("https://static.coupon-app.example/poster_hb1.jpg");
        imageUrls.add("https://static.coupon-app.example/poster_hb2.jpg");
        imageUrls.add("https://static.coupon-app.example/mini_bg.png");


        InviteConfig inviteConfig_0 = new InviteConfig();
        inviteConfig_0.url = Tools.getInstance().download_url;
        inviteConfig_0.code = "";
        inviteConfig_0.code_color = Color.RED;
        inviteConfig_0.code_center = true;
        // qr_size.left and qr_size.top are the pixel offsets where the code image is drawn on the
        // downloaded poster. For this poster that is (732, 1478).
        inviteConfig_0.qr_size = new Rect(732, 1478, 916, 1662);
        inviteConfig_0.code_size = new Rect(0, 555, 600, 1030);
        inviteConfigs.add(inviteConfig_0);


        InviteConfig inviteConfig_1 = new InviteConfig();
        inviteConfig_1.url = Tools.getInstance().download_url;
        inviteConfig_1.code = "";
        inviteConfig_1.code_color = Color.RED;
        inviteConfig_1.code_center = true;
        inviteConfig_1.qr_size = new Rect(642, 1566, 817, 1738);
        inviteConfig_1.code_size = new Rect(0, 555, 600, 1030);
        inviteConfigs.add(inviteConfig_1);


        InviteConfig inviteConfig_2 = new InviteConfig();
        inviteConfig_2.url = Tools.getInstance().download_url;
        inviteConfig_2.code = "";
        inviteConfig_2.code_color = Color.RED;
        inviteConfig_2.code_center = true;
        inviteConfig_2.qr_size = new Rect(110, 1550, 280, 1720);
        inviteConfig_2.code_size = new Rect(0, 555, 600, 1030);
        inviteConfigs.add(inviteConfig_2);


        InviteConfig inviteConfig_3 = new InviteConfig();
        inviteConfig_3.url = Tools.getInstance().download_url;
        inviteConfig_3.code = "";
        inviteConfig_3.code_color = Color.RED;
        inviteConfig_3.code_center = true;
        inviteConfig_3.qr_size = new Rect(201, 295, 406, 1016);
        inviteConfig_3.code_size = new Rect(0, 555, 600, 1030);
        inviteConfigs.add(inviteConfig_3);

    }


    public void sharePoster() {
        // The poster is rebuilt when none exists yet or when the selected poster differs from the
        // one last built. Otherwise the cached bitmap is shared directly.
        if (posterBitmap == null || selectedIndex != sharedIndex) {
            Tools.getInstance().ShowHud(InviteMiniActivity.this);
            // The download runs off the UI thread. Drawing, HUD calls and the share menu are
            // posted back with runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    posterBitmap = ShareUtil.downloadImg2(imageUrls.get(selectedIndex));
                    InviteMiniActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (posterBitmap == null) {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(InviteMiniActivity.this, "生成推广图出错，请重试 或 联系客服");
                            } else {
                                scale = 1;
                                InviteConfig config = inviteConfigs.get(selectedIndex);
                                // The cached cloud string is converted into a bitmap on every
                                // rebuild. If that conversion yields null, the poster is shared
                                // without the code.
                                Bitmap qr_code_bitmap = ImageUtil.stringtoBitmap(qrCodeUrl);
                                if (qr_code_bitmap != null) {
                                    // Since selectedIndex stays within 0..3, only index 2 is
                                    // rescaled here, to 140x140. Indices 0, 1 and 3 draw the code
                                    // at its decoded size.
                                    if (selectedIndex == 4) {
                                        qr_code_bitmap = ImageUtil.scaleImage(qr_code_bitmap, 176, 176);
                                    } else if (selectedIndex == 2) {
                                        qr_code_bitmap = ImageUtil.scaleImage(qr_code_bitmap, 140, 140);
                                    }
                                    // Draws the code image onto the poster at the config's offsets
                                    // times scale. For example, index 1 draws at (642, 1566).
                                    posterBitmap = ImageUtil.createWaterMaskImage(posterBitmap, qr_code_bitmap, config.qr_size.left * scale, config.qr_size.top * scale);
                                }

                                // Index 3 is the only one of 0..3 that gets a line of white text,
                                // drawn across the poster's full width.
                                if (selectedIndex == 4) {
                                    LCObject user = LCUser.getCurrentUser();
                                    posterBitmap = ImageUtil.drawTextToBitmapCenter(posterBitmap, "" + user.getLong("invite_id"), 100, 2551, 35, Color.WHITE, posterBitmap.getWidth(), true);

                                } else if (selectedIndex == 3) {
                                    posterBitmap = ImageUtil.drawTextToBitmapCenter(posterBitmap, "邀请你使用【省心购】", 0, 150, 35, Color.WHITE, posterBitmap.getWidth(), true);
                                }

                                Tools.getInstance().HideHud();
                                // Records which poster posterBitmap now holds, so the next share
                                // of the same page takes the cached branch.
                                sharedIndex = selectedIndex;
                                // Uses the same caption string as the cached branch below, so any
                                // change to the caption must be made in both places.
                                ShareUtil.showShareMenuWithBitmap(InviteMiniActivity.this, posterBitmap, "\u63a8\u8350\u4e00\u5bb6\u975e\u5e38\u7ed9\u529b\u7684\u4f18\u60e0\u5238\u5e73\u53f0\uff01\u4e70\u4e1c\u897f\u4e4b\u524d\uff0c\u5148\u53bb\u9886\u5238\uff5e\u4f60\u53ef\u4ee5\u6bd4\u522b\u4eba\u5c11\u82b1\u5f88\u591a\u94b1\u54e6\uff01\u5173\u952e\u7684\u662f\uff0c\u4e70\u5b8c\u8fd8\u80fd\u8fd4\u73b0\u91d1\uff0c\u6700\u9ad8\u80fd\u8fd490%\uff01");
                            }

                        }
                    });
                }
            }).start();
        } else {
            ShareUtil.showShareMenuWithBitmap(InviteMiniActivity.this, posterBitmap, "\u63a8\u8350\u4e00\u5bb6\u975e\u5e38\u7ed9\u529b\u7684\u4f18\u60e0\u5238\u5e73\u53f0\uff01\u4e70\u4e1c\u897f\u4e4b\u524d\uff0c\u5148\u53bb\u9886\u5238\uff5e\u4f60\u53ef\u4ee5\u6bd4\u522b\u4eba\u5c11\u82b1\u5f88\u591a\u94b1\u54e6\uff01\u5173\u952e\u7684\u662f\uff0c\u4e70\u5b8c\u8fd8\u80fd\u8fd4\u73b0\u91d1\uff0c\u6700\u9ad8\u80fd\u8fd490%\uff01");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed in code, before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_invite_mini);
        // initConfigData runs before initView, so the lists are filled before the invite button
        // can be tapped.
        initConfigData();
        initView();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (posterBitmap != null) {
            // The poster bitmap is released and the field cleared when the activity is destroyed.
            posterBitmap.recycle();
            posterBitmap = null;
        }
    }
    Banner banner;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // false is returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }

        return false;
    }

    /**
     * Copies shareImageUrls into a new list for the banner adapter, in the same order as
     * imageUrls.
     */
    public List<String> getPosterUrls() {
        List<String> posterUrls = new ArrayList<>();
        for (String onePosterUrl : shareImageUrls) {
            posterUrls.add(onePosterUrl);
        }
        return posterUrls;

    }

    protected void initView() {
        //顶部区域大小自适应
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        //状态栏背景
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));

        ImageButton imageButton = findViewById(R.id.back_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        TextView t1 = findViewById(R.id.open_mini);
        t1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The mini program is launched only if WeChat is present, and only from
                // BindWxUtils' onbind callback. The request uses the release build and the ID held
                // by Tools.
                if (Tools.getInstance().isWechatExist(InviteMiniActivity.this)) {
                    BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                        @Override
                        public void onbind() {
                            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                            req.userName = Tools.getInstance().miniprograme_gc_id; // 填小程序原始id
                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                            Tools.getInstance().miniprograme_api.sendReq(req);

                        }
                    }, InviteMiniActivity.this);
                } else {
                    Tools.getInstance().ShowToast(InviteMiniActivity.this, "请先安装微信");
                }
            }
        });

        banner = (Banner) findViewById(R.id.xgallery);
        GlideImageAdapter glideImageAdapter = new GlideImageAdapter(getPosterUrls());
        glideImageAdapter.scaleType = ImageView.ScaleType.FIT_CENTER;
        // The banner is tied to this activity's lifecycle and does not loop automatically, so the
        // page only changes when the user swipes.
        banner.addBannerLifecycleObserver(this)
                .setAdapter(glideImageAdapter)
                .setIndicator(new CircleIndicator(this))
                .isAutoLoop(false).start();


        TextView t2 = findViewById(R.id.invite);
        t2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The banner's current item minus one, clamped into range, becomes the poster
                // index. For example, item 1 gives 0, item 0 gives -1 then 0, and item 5 gives 4
                // then 3.
                selectedIndex = banner.getCurrentItem() - 1;

                if (selectedIndex >= inviteConfigs.size()) {
                    selectedIndex = inviteConfigs.size() - 1;
                }
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }

                requestQrCode();
            }
        });


    }

    /**
     * The body runs inside LoginUtils' onlogin callback, so the current user and its invite_id are
     * read only once LoginUtils has called back.
     */
    public void requestQrCode() {
        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {
                LCObject user = LCUser.getCurrentUser();
                // A cached code string of at least 10 characters skips the cloud call and goes
                // straight to sharePoster.
                if (qrCodeUrl != null && qrCodeUrl.length() >= 10) {
                    sharePoster();
                } else {
                    JSONObject data = new JSONObject();
                    // The request JSON carries the scene "uid=<invite_id>" (for example invite_id
                    // 123 gives "uid=123"), the page path, width 350 and is_hyaline true. It is
                    // sent as a string under sendDataStr.
                    data.put("scene", String.format(Locale.CHINESE, "uid=%d", user.getInt("invite_id")));
                    data.put("page", "pages/index/index");
                    data.put("width", 350);
                    data.put("is_hyaline", true);
                    Tools.getInstance().ShowHud(InviteMiniActivity.this);
                    Map<String, Object> params = new HashMap<>();
                    params.put("sendDataStr", data.toJSONString());

                    // On an exception, a null result, a result of 3 characters or fewer, or the
                    // literal "error" (which passes the length test), a failure toast is shown.
                    // Any other result is cached in qrCodeUrl and the poster is shared.
                    LCCloud.<String>callFunctionInBackground("get_mini_qrcode", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String item, LCException e) {
                            Tools.getInstance().HideHud();
                            if (e != null || item == null || item.length() <= 3) {
                                Tools.getInstance().ShowToast(InviteMiniActivity.this, "生成邀请图失败");

                            } else {
                                if (item.equals("error")) {
                                    Tools.getInstance().ShowToast(InviteMiniActivity.this, "生成邀请图失败");

                                } else {
                                    qrCodeUrl = item;
                                    sharePoster();
                                }
                            }
                        }
                    }));
                }
            }
        }, InviteMiniActivity.this);

    }
}
