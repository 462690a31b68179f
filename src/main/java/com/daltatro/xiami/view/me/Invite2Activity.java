/*
 * Shows the invite screen. It loads the current user's invite code, the twenty newest invited
 * friends and the count of rewarded ones from LeanCloud, and offers four share actions. Every
 * action first makes sure shareUrl holds a short link from a cloud function, fetched once and
 * cached for later taps. Actions 0 and 1 go through loginThenShare to LoginShareCallback, which
 * downloads the poster for selectedIndex on a worker thread; PosterComposeTask then stamps the QR
 * code and invite text using the config at that index and calls loginThenShare again to share.
 * posterBitmap, lastRenderedIndex, selectedIndex and shareUrl are the state these classes share.
 */
package com.daltatro.xiami.view.me;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.CountCallback;
import cn.leancloud.callback.FindCallback;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.blankj.utilcode.util.BarUtils;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.mmkv.MMKV;
import com.xgallery.android.XGallery;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.InviteConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class Invite2Activity extends AppCompatActivity implements XGallery.OnGalleryPageSelectListener {

    /**
     * Overlay holding the large QR code; initViews hides it, action 2 shows it and the close
     * button hides it again.
     */
    private ViewGroup qrContainer;
    /**
     * Last poster built by the share flow, written by the download and compose tasks; null until
     * the first download.
     */
    Bitmap posterBitmap;
    /**
     * Page index the current posterBitmap was composed for; -1 means none yet, which forces the
     * first share to download.
     */
    int lastRenderedIndex = -1;
    /**
     * Multiplier PosterComposeTask applies to every config rectangle and to the 40-pixel text
     * size; at 1 the rectangles are used as raw poster pixels.
     */
    float scale = 1;
    /**
     * Index into both configs and imageUrls. It is updated by the gallery callback onGalleryPageSelected(int).
     */
    int selectedIndex = 0;
    /**
     * Poster images by gallery page; ImageDownloadTask fetches the entry at its snapshot index.
     */
    ArrayList<String> imageUrls = new ArrayList<>();
    /**
     * Placement data per page, filled by initConfigData in page order, so position i must describe
     * the image at the same position in imageUrls.
     */
    ArrayList<InviteConfig> configs = new ArrayList<>();
    /**
     * Short link cached after the first successful cloud call; the empty string means not fetched
     * yet, which fetchUrlAndShare tests by length.
     */
    String shareUrl = "";

    /**
     * Both this method and getResources pass through DisplayUtil with the same argument 1, so the
     * base context and this activity's resource lookups go through the same DisplayUtil call.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(DisplayUtil.attachBaseContext(context, 1));
    }

    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this, super.getResources(), 1);
    }

    /**
     * Builds the twelve placement configs; it returns with both lists empty when no user is logged
     * in. Each qr_size rectangle sets where the QR code lands and, by its width only, its side
     * length, so config_0 gives a 184-pixel square at (732, 1478) when scale is 1. code_size gives
     * the box for the invite text.
     */
    protected void initConfigData() {
        LCObject user = LCUser.getCurrentUser();
        if (null == user) {
            return;
        }
        imageUrls.add("https://static.poster-cdn.example/hb23_1.jpg");
        imageUrls.add("https://static.poster-cdn.example/hb23_2.jpg");
        imageUrls.add("https://static.poster-cdn.example/hb23_3.jpg");

        // config_0 through config_3 set code text and centring, but PosterComposeTask never draws
        // the text for indexes 0 to 3, so only their QR placement is used.
        InviteConfig config_0 = new InviteConfig();
        config_0.url = Tools.getInstance().download_url;
        config_0.code = "邀请码: " + user.getLong("invite_id");
        config_0.code_color = 0xffff0000;
        config_0.code_center = true;
        config_0.qr_size = new Rect(732, 1478, 916, 1662);
        config_0.code_size = new Rect(0, 905, 750, 1030);
        configs.add(config_0);

        InviteConfig config_1 = new InviteConfig();
        config_1.url = Tools.getInstance().download_url;
        config_1.code = "邀请码: " + user.getLong("invite_id");
        config_1.code_color = 0xffff0000;
        config_1.code_center = true;
        config_1.qr_size = new Rect(805, 1960, 1005, 2160);
        config_1.code_size = new Rect(0, 905, 750, 1030);
        configs.add(config_1);

        InviteConfig config_2 = new InviteConfig();
        config_2.url = Tools.getInstance().download_url;
        config_2.code = "邀请码: " + user.getLong("invite_id");
        config_2.code_color = 0xffff0000;
        config_2.code_center = true;
        config_2.qr_size = new Rect(145, 1930, 340, 2125);
        config_2.code_size = new Rect(0, 905, 750, 1030);
        configs.add(config_2);

        InviteConfig config_3 = new InviteConfig();
        config_3.url = Tools.getInstance().download_url;
        config_3.code = "邀请码: " + user.getLong("invite_id");
        config_3.code_color = 0xffff0000;
        config_3.code_center = true;
        config_3.qr_size = new Rect(182, 1138, 336, 1292);
        config_3.code_size = new Rect(0, 905, 750, 1030);
        configs.add(config_3);

        InviteConfig config_4 = new InviteConfig();
        config_4.url = Tools.getInstance().download_url;
        config_4.code = "邀请码: " + user.getLong("invite_id");
        config_4.code_color = 0xffff0000;
        config_4.code_center = false;
        config_4.qr_size = new Rect(111, 1024, 311, 1224);
        config_4.code_size = new Rect(381, 1168, 750, 1291);
        configs.add(config_4);

        InviteConfig config_5 = new InviteConfig();
        config_5.url = Tools.getInstance().download_url;
        config_5.code = "邀请码: " + user.getLong("invite_id");
        config_5.code_color = 0xffff0000;
        config_5.code_center = false;
        config_5.qr_size = new Rect(71, 694, 241, 964);
        config_5.code_size = new Rect(40, 970, 600, 1030);
        configs.add(config_5);

        InviteConfig config_6 = new InviteConfig();
        config_6.url = Tools.getInstance().download_url;
        config_6.code = "邀请码: " + user.getLong("invite_id");
        // Colors are ARGB ints with full alpha; 0xffffff00 is yellow and 0xffffffff, used below,
        // is white.
        config_6.code_color = 0xffffff00;
        config_6.code_center = false;
        config_6.qr_size = new Rect(297, 1057, 452, 1212);
        config_6.code_size = new Rect(450, 1238, 750, 1030);
        configs.add(config_6);

        InviteConfig config_7 = new InviteConfig();
        config_7.url = Tools.getInstance().download_url;
        config_7.code = "邀请码: " + user.getLong("invite_id");
        config_7.code_color = 0xffffffff;
        config_7.code_center = false;
        config_7.qr_size = new Rect(45, 1059, 210, 1225);
        config_7.code_size = new Rect(448, 1242, 750, 1030);
        configs.add(config_7);

        InviteConfig config_8 = new InviteConfig();
        config_8.url = Tools.getInstance().download_url;
        config_8.code = "邀请码: " + user.getLong("invite_id");
        config_8.code_color = 0xffffffff;
        config_8.code_center = false;
        config_8.qr_size = new Rect(523, 540, 680, 697);
        config_8.code_size = new Rect(440, 1248, 750, 1030);
        configs.add(config_8);

        InviteConfig config_9 = new InviteConfig();
        config_9.url = Tools.getInstance().download_url;
        config_9.code = "邀请码: " + user.getLong("invite_id");
        config_9.code_color = 0xffffff00;
        config_9.code_center = false;
        config_9.qr_size = new Rect(297, 1057, 452, 1212);
        config_9.code_size = new Rect(444, 1238, 750, 1030);
        configs.add(config_9);

        InviteConfig config_10 = new InviteConfig();
        config_10.url = Tools.getInstance().download_url;
        config_10.code = "邀请码: " + user.getLong("invite_id");
        config_10.code_color = 0xffffffff;
        config_10.code_center = false;
        config_10.qr_size = new Rect(45, 985, 240, 1180);
        config_10.code_size = new Rect(435, 1235, 750, 1030);
        configs.add(config_10);

        InviteConfig config_11 = new InviteConfig();
        config_11.url = Tools.getInstance().download_url;
        config_11.code = "邀请码: " + user.getLong("invite_id");
        config_11.code_color = 0xffffffff;
        config_11.code_center = false;
        config_11.qr_size = new Rect(520, 670, 670, 820);
        config_11.code_size = new Rect(435, 1250, 750, 1030);
        configs.add(config_11);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_invite2);

        // Puts the current time, formatted as yyyy-MM-dd HH:mm:ss, under LAST_FRIEND_TIME in an
        // editor of the "SP" store.
        SharedPreferences.Editor editor = MMKV.mmkvWithID("SP").edit();
        Date currentDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        String time = sdf.format(currentDate);
        editor.putString("LAST_FRIEND_TIME", time);

        // 状态栏
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        LCObject user = LCUser.getCurrentUser();
        // Without a logged-in user the method stops here, so initConfigData, initViews and both
        // queries never run; initViews relies on this, since it reads the user without a null
        // check.
        if (null == user) {
            return;
        }

        // Configs must exist before initViews wires the share buttons, which clamp selectedIndex
        // against configs.size().
        initConfigData();
        initViews();

        // Fetches up to 20 invite records for this user, newest first, and inflates one cell per
        // record into friend_list.
        LCQuery<LCObject> query = new LCQuery<>("wx_invite_user");
        query.whereEqualTo("invite_user_id", user.getObjectId());
        query.orderByDescending("createdAt");
        query.limit(20);
        query.findInBackground().subscribe(ObserverBuilder.buildCollectionObserver(new FindCallback<LCObject>() {
            @Override
            public void done(List<LCObject> objects, LCException e) {
                // On an error or an empty result nothing changes, so the no-friend tip and the
                // list keep the visibility the layout gives them.
                if (e == null) {
                    if (null != objects && objects.size() > 0) {
                        findViewById(R.id.nofriend_tip).setVisibility(View.GONE);
                        LinearLayout friend_list = findViewById(R.id.friend_list);
                        friend_list.setVisibility(View.VISIBLE);

                        LayoutInflater mInflater = LayoutInflater.from(Invite2Activity.this);
                        for (int i = 0; i < objects.size(); i++) {
                            LCObject item = objects.get(i);
                            if (null == item) {
                                continue;
                            }
                            View view = mInflater.inflate(R.layout.friend_state_cell, null);
                            // Glide refuses to start a load for a destroyed activity, and this
                            // callback can arrive after the user has left, so the avatar is
                            // skipped then; the cell still gets its text.
                            if (!Tools.getInstance().isActivityDestory(Invite2Activity.this)) {
                                RequestOptions requestOptions4 = RequestOptions.bitmapTransform(new RoundedCorners(20));
                                ImageView imageView = view.findViewById(R.id.image);
                                GlideApp.with(Invite2Activity.this).load(item.getString("image")).apply(requestOptions4).placeholder(ContextCompat.getDrawable(Invite2Activity.this, R.drawable.pic_bg)).into(imageView);
                            }
                            // 查询是否是vip
                            TextView vipTip = (TextView) view.findViewById(R.id.vip_tip);
                            // 0 hides the badge and any other value shows it; has_vip below works
                            // the same way for the second badge.
                            if (item.getInt("is_vip") == 0) {
                                vipTip.setVisibility(View.GONE);
                            } else {
                                vipTip.setVisibility(View.VISIBLE);
                            }
                            TextView vipTip2 = (TextView) view.findViewById(R.id.vip_tip2);
                            if (item.getInt("has_vip") == 0) {
                                vipTip2.setVisibility(View.GONE);
                            } else {
                                vipTip2.setVisibility(View.VISIBLE);
                            }
                            // In high-contrast text mode both badges switch to white text.
                            if (Tools.getInstance().isHighTextContrastEnabled(Invite2Activity.this)) {
                                vipTip.setTextColor(ContextCompat.getColor(Invite2Activity.this, R.color.white));
                                vipTip2.setTextColor(ContextCompat.getColor(Invite2Activity.this, R.color.white));
                            }

                            TextView tv = view.findViewById(R.id.name);
                            tv.setText(item.getString("name"));
                            tv = view.findViewById(R.id.time);
                            // 处理时间
                            String time = TimeUtil.getDisplayTime(item.getCreatedAt());
                            tv.setText(String.format(Locale.CHINESE, "%s", time));
                            tv = view.findViewById(R.id.state);
                            // States 1, 2 and 3 get their own labels; any other value, including
                            // 0, falls back to the not-logged-in label.
                            int state = item.getInt("state");
                            String state_text = "";
                            if (state == 1) {
                                state_text = "已登录，还未购物";
                            } else if (state == 2) {
                                state_text = "首次购物还未确认收货";
                            } else if (state == 3) {
                                state_text = "已奖励";
                            } else {
                                state_text = "未登录";
                            }
                            tv.setText(state_text);

                            friend_list.addView(view);
                        }
                    }
                }
            }
        }));

        // Counts only records with state 3, the rewarded state above, to show how many more
        // friends reach the next multiple of five.
        LCQuery<LCObject> query3 = new LCQuery<>("wx_invite_user");
        query3.whereEqualTo("invite_user_id", user.getObjectId());
        query3.whereEqualTo("state", 3);
        query3.orderByDescending("createdAt");
        query3.countInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CountCallback() {
            @Override
            public void done(int i, LCException e) {
                // 有效好友数
                TextView tv = findViewById(R.id.friend_num);
                // 5 - i % 5 is never 0: with i = 7 it gives 3, and with i = 5 or i = 0 it gives 5,
                // so a completed block of five asks for five more.
                tv.setText(String.format(Locale.CHINESE, "当前有效好友数: %d, 距10元奖励仅需 %d 位", i, 5 - i % 5));

                String need = String.format(Locale.CHINESE, "%d", i);
                // The first occurrence of the count's digits is the count itself, because it is
                // the first number in the text.
                int spanIndex1 = tv.getText().toString().indexOf(need);
                SpannableString spannableString = new SpannableString(tv.getText());
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(Invite2Activity.this, R.color.red));
                spannableString.setSpan(colorSpan, spanIndex1, spanIndex1 + need.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                StyleSpan styleSpan2 = new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(styleSpan2, spanIndex1, spanIndex1 + need.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                RelativeSizeSpan colorSpan3 = new RelativeSizeSpan(1.3f);
                spannableString.setSpan(colorSpan3, spanIndex1, spanIndex1 + need.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The second search starts after "奖励" to skip the "10" earlier in the text: with i
                // = 4 the remaining number is "1", which would otherwise match inside "10".
                int spanIndex2 = tv.getText().toString().indexOf("奖励");
                need = String.format(Locale.CHINESE, "%d", 5 - i % 5);
                int spanIndex3 = tv.getText().toString().indexOf(need, spanIndex2 + 1);
                colorSpan = new ForegroundColorSpan(ContextCompat.getColor(Invite2Activity.this, R.color.red));
                spannableString.setSpan(colorSpan, spanIndex3, spanIndex3 + need.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styleSpan2 = new StyleSpan(Typeface.BOLD);
                spannableString.setSpan(styleSpan2, spanIndex3, spanIndex3 + need.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                colorSpan3 = new RelativeSizeSpan(1.3f);
                spannableString.setSpan(colorSpan3, spanIndex3, spanIndex3 + need.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tv.setText(spannableString);
            }
        }));
    }

    /**
     * The back key finishes with the same slide-out animation as the back button; every key, back
     * included, returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    /**
     * Wires every control; onCreate calls it after initConfigData, only when a user is logged in.
     */
    protected void initViews() {
        // 状态栏
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        ImageButton btn = findViewById(R.id.back_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        qrContainer = (ViewGroup) findViewById(R.id.qrcode_vp);
        qrContainer.setVisibility(View.GONE);

        LCObject user = LCUser.getCurrentUser();
        // 查询邀请码
        TextView tv = findViewById(R.id.invite_id);
        // The invite code is shown as a plain decimal, and the copy button puts the same text on
        // the clipboard.
        tv.setText(String.format(Locale.CHINESE, "%d", user.getLong("invite_id")));
        tv = findViewById(R.id.copy);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LCObject user = LCUser.getCurrentUser();
                ClipboardManager clipboard = (ClipboardManager) Invite2Activity.this.getSystemService(Service.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("DemoApp", String.format(Locale.CHINESE, "%d", user.getLong("invite_id")));
                clipboard.setPrimaryClip(clip);
                Tools.getInstance().ShowToast(Invite2Activity.this, "邀请码已复制");
            }
        });

        // Makes the "10" in the title red, bold and 2.8 times larger; indexOf finds it at position
        // 2 of "再奖10元".
        TextView t1 = findViewById(R.id.invite5_title2);
        String need = String.format(Locale.CHINESE, "%d", 10);
        t1.setText("再奖10元");
        int spanIndex1 = t1.getText().toString().indexOf(need);
        SpannableString spannableString1 = new SpannableString(t1.getText());
        ForegroundColorSpan colorSpan1 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.red));
        spannableString1.setSpan(colorSpan1, spanIndex1, spanIndex1 + need.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan styleSpan1 = new StyleSpan(Typeface.BOLD);
        spannableString1.setSpan(styleSpan1, spanIndex1, spanIndex1 + need.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan colorSpan2 = new RelativeSizeSpan(2.8f);
        spannableString1.setSpan(colorSpan2, spanIndex1, spanIndex1 + need.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        t1.setText(spannableString1);

        // Shows a payout total that grows with time: one unit per 160 seconds since a fixed
        // reference instant, added to 368376.
        t1 = findViewById(R.id.invite5_title3);
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
        Date date2 = null;
        try {
            date2 = sdf.parse("2023-08-10 00:00:00");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long temp = date.getTime() / 10000000;
        if (null != date2) {
            // Example: 16,000 seconds after the reference gives 368376 + 100 = 368476. If parsing
            // fails, the fallback is the current epoch milliseconds divided by 10,000,000.
            temp = 368376 + (((date.getTime() - date2.getTime()) / 1000) / 160);
        }
        t1.setText(String.format(Locale.CHINESE, "当前已发放 %d 元奖金", temp));

        // 去公众号
        ViewGroup vp = findViewById(R.id.share_to_gzh);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // InviteWechatActivity starts only from the onbind callback handed to
                // BindWxUtils.setBindWx.
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        Intent intent = new Intent(Invite2Activity.this, InviteWechatActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, Invite2Activity.this);
            }
        });
        // The entry shows only when is_white is neither -1 nor 2 and agent_total_order_num is at
        // least 1: is_white 0 with 3 orders shows it with a badge, and is_white 2 hides it
        // whatever the count.
        int is_white = user.getInt("is_white");
        boolean ret = is_white != -1 && is_white != 2 && user.getInt("agent_total_order_num") >= 1;
        if (!ret) {
            vp.setVisibility(View.GONE);
        } else {
            Badge badge = new QBadgeView(this).bindTarget(vp);
            badge.setBadgeTextSize(9, true);
            badge.setBadgeText("热门");
        }


        // 分享微信好友
        vp = findViewById(R.id.share_to_wx);
        // The tag matches the action code passed to fetchUrlAndShare below.
        vp.setTag(0);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clamps selectedIndex into 0 to configs.size() - 1 before the share flow reads
                // it, so 15 becomes 11 with twelve configs.
                if (selectedIndex >= configs.size()) {
                    selectedIndex = configs.size() - 1;
                }
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                fetchUrlAndShare(0);
            }
        });


        // 分享朋友圈
        vp = findViewById(R.id.wx_circle);
        vp.setTag(1);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIndex >= configs.size()) {
                    selectedIndex = configs.size() - 1;
                }
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }
                fetchUrlAndShare(1);
            }
        });

        // 二维码
        vp = findViewById(R.id.qr_code);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR and copy-link actions need only shareUrl, so they skip the login step and
                // the poster.
                fetchUrlAndShare(2);
            }
        });

        // 复制链接
        vp = findViewById(R.id.copy_link);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchUrlAndShare(3);
            }
        });

        // 关闭二维码
        ImageView qrClose = findViewById(R.id.qr_close);
        qrClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qrContainer.setVisibility(View.GONE);
            }
        });


    }

    /**
     * Ensures shareUrl is set before running the action. On the first call it shows the HUD, sends
     * the long invite link as normal_url to the get_normal_short_url cloud function and runs the
     * action with the returned link. Later calls reuse the cached link. On an error shareUrl stays
     * empty, so the next tap tries again.
     */
    private void fetchUrlAndShare(final int action) {
        if (shareUrl.length() < 1) {
            Tools.getInstance().ShowHud(this);
            String url = "https://invite.share-link.example/invite3?userId=" + LCUser.getCurrentUser().getObjectId();
            Map<String, Object> params = new HashMap<>();
            params.put("normal_url", url);
            LCCloud.<String>callFunctionInBackground("get_normal_short_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    // The HUD is hidden on both success and error before anything else runs.
                    Tools.getInstance().HideHud();
                    if (e == null) {
                        shareUrl = result;
                        handleShareAction(action);
                    } else {
                        Tools.getInstance().ShowToast(Invite2Activity.this, "服务器错误，请重试 或 联系客服");
                    }
                }
            }));
        } else {
            handleShareAction(action);
        }
    }

    /**
     * Dispatches on the action code; any value outside 0 to 3 does nothing.
     */
    private void handleShareAction(int action) {
        switch (action) {
            case 0:
                loginThenShare(0);
                break;
            case 1:
                loginThenShare(1);
                break;
            case 2:
                // The QR is rebuilt at 580 by 580 pixels on each tap from the cached shareUrl.
                qrContainer.setVisibility(View.VISIBLE);

                Bitmap qr = QRCodeUtil.createQRCodeBitmap(shareUrl, 580, 580);
                ImageView qrPic = findViewById(R.id.qr_pic);
                qrPic.setImageBitmap(qr);
                break;
            case 3:
                // %% in the format yields a literal percent sign; LoginShareCallback sends the
                // same text as its share message.
                String msg = String.format(Locale.CHINESE, "我用了几年了，客服良心服务！ \n------\n网购前，先去领隐藏优惠券～你可以比别人少花很多钱哦！\n关键的是，买完还能返现金，最高能返90%%！\n------\n✅立即查券👉%s", shareUrl);
                ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Service.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("DemoApp", msg);
                clipboard.setPrimaryClip(clip);
                Tools.getInstance().ShowToast(Invite2Activity.this, "链接已复制");
                break;
        }
    }

    /**
     * Public because PosterComposeTask calls it again after composing, which re-enters
     * LoginShareCallback.onlogin with the poster ready.
     */
    public void loginThenShare(int action) {
        LoginUtils.setIlogin(new LoginShareCallback(this, action), this);
    }

    @Override
    public void onGalleryPageSelected(int index) {
        // ImageDownloadTask copies this value when it is created, so a swipe during a download
        // only affects the next share.
        selectedIndex = index;
    }
}
