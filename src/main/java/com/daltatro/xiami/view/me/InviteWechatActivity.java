/*
 * Builds the WeChat invite page. It shows a banner of poster images, a button that opens a guide
 * in a WeChat mini program, a switch for official-account push notices, a count of valid invited
 * friends, and an invite button that produces a shareable poster. The poster path runs from the
 * invite button through fetchInviteUrl, which gates on login and calls the cloud function only
 * when no URL is cached, then startShare, which copies inviteUrl into qrContent, then
 * shareInvitePoster, which downloads the poster on a worker thread, stamps the QR code on the UI
 * thread and opens the share menu. shareBitmap and sharedIndex let a repeat share of the same
 * poster skip the download.
 */
package com.daltatro.xiami.view.me;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.CountCallback;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QRCodeUtil;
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

public class InviteWechatActivity extends AppCompatActivity {
    /**
     * Images shown in the banner; the poster that is shared comes from imageUrls instead.
     */
    private static final String[] bannerUrls = {
            "https://static.example/waimai_hb2.jpg",
    };
    /**
     * Last composed poster, reused while sharedIndex matches selectedIndex and recycled in
     * onDestroy.
     */
    private Bitmap shareBitmap;
    Banner banner;
    private Switch notifySwitch;
    /**
     * -1 means no poster has been built yet, so the first share never matches a selectedIndex,
     * which is at least 0.
     */
    private int sharedIndex = -1;
    /**
     * Multiplier applied to every pixel coordinate from InviteConfig; at 1.0 the coordinates are
     * used as given.
     */
    private float scale = 1.0f;
    /**
     * Index into both imageUrls and inviteConfigs; the invite button clamps it to their range
     * before use.
     */
    private int selectedIndex = 0;
    private ArrayList<String> imageUrls = new ArrayList<>();
    private ArrayList<InviteConfig> inviteConfigs = new ArrayList<>();
    /**
     * Empty until the cloud function returns; fetchInviteUrl treats any value of 6 characters or
     * fewer as not yet fetched.
     */
    private String inviteUrl = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1.0f));
    }

    @Override
    public Resources getResources() {//重点是这个方法
        return DisplayUtil.getResources(this, super.getResources(), 1.0f);
    }
    /**
     * QR text for the poster, copied from inviteUrl in startShare right before each build.
     */
    private String qrContent = "";

    /**
     * Fills imageUrls and inviteConfigs as parallel lists: entry i of each describes the same
     * poster, so both must be added together.
     */
    protected void initConfigData() {
        imageUrls.add("https://static.example/waimai_hb2.jpg");

        InviteConfig inviteConfig1 = new InviteConfig();
        inviteConfig1.url = Tools.getInstance().download_url;
        inviteConfig1.code = "";
        inviteConfig1.code_color = Color.RED;
        inviteConfig1.code_center = true;
        // Rect(412,1378,596,1562) is a 184×184 square whose top-left corner is at (412,1378) on
        // the poster; 596−412 = 1562−1378 = 184.
        inviteConfig1.qr_size = new Rect(412,1378,596,1562);
        inviteConfig1.code_size = new Rect(0, 555, 600, 1030);

        inviteConfigs.add(inviteConfig1);
    }

    public void shareInvitePoster(){
        // The cached poster is reused only if it exists and was built for the same index;
        // qrContent is not compared.
        if (shareBitmap != null && selectedIndex == sharedIndex){
            ShareUtil.showShareMenuWithBitmap(this, shareBitmap,
                    "推荐一家非常给力的优惠券平台！买东西之前，先去领券～你可以比别人少花很多钱哦！关键的是，买完还能返现金，最高能返90%！");
        }else{
            Tools.getInstance().ShowHud(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The download runs off the UI thread; the field it sets is read in the
                    // runOnUiThread block queued right after.
                    shareBitmap = ShareUtil.downloadImg2(imageUrls.get(selectedIndex));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (shareBitmap == null){
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(InviteWechatActivity.this,"生成推广图出错，请重试 或 联系客服");
                            }else{
                                InviteConfig config = inviteConfigs.get(selectedIndex);
                                // Width is used for both sides, so the QR is square; with scale
                                // 1.0 and the config above it is 184×184 pixels.
                                Bitmap bm = QRCodeUtil.createQRCodeBitmap(qrContent, (int)(config.qr_size.width()*scale), (int)(config.qr_size.width()*scale));
                                // The QR bitmap is overlaid at the config's scaled left/top,
                                // giving the composed poster.
                                shareBitmap = ImageUtil.createWaterMaskImage(shareBitmap, bm, config.qr_size.left * scale, config.qr_size.top * scale);

                                // For index 4 the code text is drawn at code_size's scaled origin,
                                // in 40×scale size, with code_size's scaled width as the text
                                // width.
                                if (selectedIndex == 4){
                                    shareBitmap = ImageUtil.drawTextToBitmap(shareBitmap, config.code, config.code_size.left * scale, config.code_size.top * scale, (int)(40f * scale), config.code_color, (int)(config.code_size.width() * scale), true, config.code_center);
                                }

                                Tools.getInstance().HideHud();
                                // Recording the index here, after a successful build, is what lets
                                // the next share of the same poster skip the download.
                                sharedIndex = selectedIndex;
                                ShareUtil.showShareMenuWithBitmap(InviteWechatActivity.this, shareBitmap,
                                        "推荐一家非常给力的优惠券平台！买东西之前，先去领券～你可以比别人少花很多钱哦！关键的是，买完还能返现金，最高能返90%！");
                            }

                        }
                    });
                }
            }).start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_invite_wechat);
        initConfigData();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Recycling frees the bitmap's pixel memory; nulling the field keeps it from being reused
        // afterwards.
        if (shareBitmap != null){
            shareBitmap.recycle();
            shareBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    public void startShare(){
        // qrContent must be set before shareInvitePoster, which reads it when it draws the QR.
        qrContent = inviteUrl;
        shareInvitePoster();
    }

    public List<String> getBannerUrls(){
        // Returns a new list copied from bannerUrls.
        List<String> urls = new ArrayList<>();

        for (String url:bannerUrls) {
            urls.add(url);
        }

        return urls;
    }

    protected void initViews(){
        //设置工具栏
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        View layout = BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
        layout.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        final ImageButton imageButton = findViewById(R.id.back_btn);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        TextView share = findViewById(R.id.guanzhu);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mini program launch runs inside the onbind callback handed to BindWxUtils,
                // and only after the WeChat check passes.
                if (Tools.getInstance().isWechatExist(InviteWechatActivity.this)){
                    BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                        @Override
                        public void onbind() {
                            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                            req.userName = Tools.getInstance().miniprograme_gc_id; // 填小程序原始id
                            // Uri.encode keeps the article URL intact as the single goUrl query
                            // value.
                            req.path = "/pages/forApp/goweb/goweb?goUrl="+ Uri.encode("https://article.example/invite-guide");//拉起小程序页面的可带参路径，不填默认拉起小程序首页
                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                            Tools.getInstance().miniprograme_api.sendReq(req);
                        }
                    }, InviteWechatActivity.this);
                }else{
                    Tools.getInstance().ShowToast(InviteWechatActivity.this, "请先安装微信");
                }
            }
        });

        // For users with is_gzh equal to 1 only the label changes; the click handler above stays
        // the same.
        if (LCUser.getCurrentUser() != null && LCUser.getCurrentUser().getInt("is_gzh") == 1){
            share.setText("打开");
        }

        notifySwitch = findViewById(R.id.s_v);
        // Shows as on when nobody is logged in or when is_gzh_tuisong is unset or non-zero.
        boolean is_gzh_tuisong = LCUser.getCurrentUser() == null || LCUser.getCurrentUser().getNumber("is_gzh_tuisong") == null
                || LCUser.getCurrentUser().getNumber("is_gzh_tuisong").intValue() != 0;
        // The initial state is set before the listener is attached, so it does not trigger a save.
        notifySwitch.setChecked(is_gzh_tuisong);
        notifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Keeps this listener so setSwitchSilently can reattach it after a revert.
                final CompoundButton.OnCheckedChangeListener listener = this;
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        if (Tools.getInstance().isWechatExist(InviteWechatActivity.this)) {
                            LCObject currentUser = LCUser.getCurrentUser();

                            // A user whose is_gzh is 0 cannot change the setting, so the switch
                            // flips back to its previous state.
                            if (currentUser.getInt("is_gzh") == 0){
                                setSwitchSilently(listener, !isChecked);
                                Tools.getInstance().ShowToast(InviteWechatActivity.this, "请先关注公众号");
                            }else{
                                // The field is changed on the local user before saving; if the
                                // save fails only the switch is reverted and the error is shown.
                                currentUser.put("is_gzh_tuisong", isChecked?1:0);
                                currentUser.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                    @Override
                                    public void done(LCException e) {
                                        if (e != null) {
                                            setSwitchSilently(listener, !isChecked);
                                            Tools.getInstance().ShowError(InviteWechatActivity.this, e);
                                        }
                                    }
                                }));
                            }

                        } else {
                            // Without WeChat installed the toggle is undone and nothing is saved.
                            setSwitchSilently(listener, !isChecked);
                            Tools.getInstance().ShowToast(InviteWechatActivity.this, "请先安装微信");
                        }
                    }
                }, InviteWechatActivity.this);
            }
        });

        banner = findViewById(R.id.xgallery);
        GlideImageAdapter adapter = new GlideImageAdapter(getBannerUrls());
        adapter.scaleType = ImageView.ScaleType.FIT_CENTER;
        // The lifecycle observer ties the banner to this activity; auto-loop is off, so the user
        // pages manually.
        banner.addBannerLifecycleObserver(this)//添加生命周期观察者
                .setAdapter(adapter)
                .setIndicator(new CircleIndicator(this))
                .isAutoLoop(false)
                .start();


        TextView btn = findViewById(R.id.invite);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Current banner item minus one, clamped into the config range; e.g. item 3 gives
                // 2, lowered to 0 with one config, and item 0 gives −1, raised to 0.
                selectedIndex = banner.getCurrentItem() - 1;
                if (selectedIndex >= inviteConfigs.size()){
                    selectedIndex = inviteConfigs.size()-1;
                }

                if (selectedIndex < 0){
                    selectedIndex = 0;
                }

                fetchInviteUrl();
            }
        });

        LCObject currentUser = LCUser.getCurrentUser();

        // Users whose is_gzh is 1 do not see desc3.
        if (currentUser != null && currentUser.getInt("is_gzh") == 1){
            TextView desc3 = findViewById(R.id.desc3);
            desc3.setVisibility(View.GONE);
        }

        if (currentUser != null){

            // Counts wx_invite_user rows for this inviter whose state is 3; on error the title
            // keeps its layout text.
            LCQuery<LCObject> userQuery = new LCQuery<>("wx_invite_user");
            userQuery.whereEqualTo("invite_user_id", currentUser.getObjectId());
            userQuery.whereEqualTo("state", 3);
            userQuery.orderByDescending("createdAt");
            userQuery.countInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CountCallback() {
                @Override
                public void done(int count, LCException e) {
                    if (e != null) {
                        return;
                    }

                    TextView title7 = findViewById(R.id.title7);
                    title7.setText(String.format(Locale.CHINESE, "当前有效好友数:%d", count));
                }
            }));
        }


    }

    public void fetchInviteUrl(){
        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {
                LCObject currentUser = LCUser.getCurrentUser();
                // A cached URL longer than 6 characters skips the network call.
                if (inviteUrl != null && inviteUrl.length() > 6) {
                    startShare();
                }else{
                    Tools.getInstance().ShowHud(InviteWechatActivity.this);
                    Map<String, Object> params = new HashMap<>();
                    params.put("user_id", currentUser.getObjectId());
                    LCCloud.<String>callFunctionInBackground("wechat_invite_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String object, LCException e) {
                            Tools.getInstance().HideHud();
                            // Replies of 3 characters or fewer count as failure; otherwise the
                            // reply is parsed as JSON, where a code of 0 means success and url
                            // holds the link, and any other code shows errStr.
                            if (e == null && object != null && object.length() > 3){

                                JSONObject jsonObject = JSON.parseObject(object);
                                if (jsonObject.getIntValue("code") != 0){
                                    Tools.getInstance().ShowToast(InviteWechatActivity.this, jsonObject.getString("errStr"));
                                }else{
                                    inviteUrl = jsonObject.getString("url");
                                    startShare();
                                }
                            }else{
                                Tools.getInstance().ShowToast(InviteWechatActivity.this, "生成邀请图失败");
                            }
                        }
                    }));
                }
            }
        }, this);
    }

    /**
     * Detaching the listener first stops setChecked from re-entering onCheckedChanged, which would
     * start another login check and save.
     */
    private void setSwitchSilently(CompoundButton.OnCheckedChangeListener listener, boolean checked){
        notifySwitch.setOnCheckedChangeListener(null);
        notifySwitch.setChecked(checked);
        notifySwitch.setOnCheckedChangeListener(listener);
    }

}
