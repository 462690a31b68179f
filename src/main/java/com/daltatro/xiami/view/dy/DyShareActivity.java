/*
 * Shows a share screen for one product, which arrives as a JSON string extra, and turns it into
 * copied text, saved images or a platform share. Each of these needs a share password. copyText,
 * copyPassword, saveImage and share call fetchPassword while it is still null, and the cloud
 * callback stores it and re-runs the requested action by number. updateShareText builds a template
 * whose {购买链接} placeholder is replaced with the password only at copy, save or share time. picUrls
 * and selectedFlags feed both saveImage and share. drawPoster composes a poster on a template
 * bitmap when the handler receives a message.
 */
package com.daltatro.xiami.view.dy;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.ShareRecyclerViewAdapter;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DyShareActivity extends AppCompatActivity {

    /**
     * Product data parsed from the intent. If parsing yields null, initViews stops early and the
     * screen's buttons get no listeners.
     */
    private JSONObject item = null;
    /**
     * Drawn as text onto the poster by drawPoster.
     */
    private String appName = "抖音";
    private String imageUrl;
    private String itemTitle;
    /**
     * Share password from the cloud function. Null means not fetched yet, and every action that
     * needs it calls fetchPassword first. Only strings longer than six characters are ever stored
     * here.
     */
    private String password;
    private String shareUrl;
    /**
     * Whether the share text gets the rebate line and download link. It is loaded from MMKV in
     * initViews and flipped by the show_fanli row.
     */
    private boolean fanliEnabled;
    private ImageView genAdIcon;
    private TextView genAdPic;
    private TextView shareText;
    /**
     * Latest composed poster. Each drawPoster call replaces it, and onDestroy recycles the last
     * one.
     */
    private Bitmap posterBitmap;

    /**
     * picUrls and selectedFlags are parallel lists: selectedFlags.get(i) is 1 when picUrls.get(i)
     * is chosen and 0 otherwise.
     */
    private ArrayList<String> picUrls = new ArrayList<>();
    /**
     * Rebuilt from the two parallel lists on every saveImage and share call.
     */
    private ArrayList<String> selectedPics = new ArrayList<>();
    private ArrayList<Integer> selectedFlags = new ArrayList<>();
    private ShareRecyclerViewAdapter shareAdapter;

    /**
     * Poster pixels per unit of the 750-wide design grid used by drawPoster; drawPoster sets it
     * from the template width.
     */
    private float scale = 1.0f;

    /**
     * When true, the next successful drawPoster saves instead of sharing and then resets this
     * flag.
     */
    private boolean pendingSave = false;

    /**
     * what 0 shows a failure toast. what 1 expects obj to be a Bitmap array and arg1 the share
     * index, and draws the poster from the array's first element. Returning false lets the Handler
     * also run its own handleMessage.
     */
    private Handler handler = new android.os.Handler(new android.os.Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0: // 图片生成失败
                    Tools.getInstance().ShowToast(DyShareActivity.this, "生成分享图失败");
                    break;
                case 1:
                    Bitmap[] data = (Bitmap[]) message.obj;
                    // 合成海报
                    drawPoster(data[0], message.arg1);
                    break;
            }
            return false;
        }
    });

    @Override
    protected void attachBaseContext(Context newBase) {
        // Both overrides pass a fixed font scale of 1.0 to DisplayUtil: one when the base context
        // is attached, the other on every getResources call.
        final float NONCOMPAT_FONTSCALE = 1.0f;
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, NONCOMPAT_FONTSCALE));
    }

    @Override
    public Resources getResources() {
        final float NONCOMPAT_FONTSCALE = 1.0f;
        return DisplayUtil.getResources(this, super.getResources(), NONCOMPAT_FONTSCALE);
    }

    /**
     * Copies the bare password. When it is missing, fetchPassword runs with action 2, whose
     * success calls back into this method, so the copy happens then.
     */
    protected void copyPassword(int position) {
        if (password == null) {
            fetchPassword(2, position);
        } else {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("惠汪", password);
            clipboard.setPrimaryClip(clip);
            Tools.getInstance().ShowToast(this, "口令已复制");
        }
    }

    /**
     * Copies the share text currently shown, with the placeholder replaced by the password, so it
     * reflects the latest fanli toggle. The fetch uses action 1, which lands in fetchPassword's
     * final else branch.
     */
    protected void copyText(int position) {
        if (password == null) {
            fetchPassword(1, position);
        } else {
            String txt = shareText.getText().toString();
            txt = txt.replace("{购买链接}", password);
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("惠汪", txt);
            clipboard.setPrimaryClip(clip);
            Tools.getInstance().ShowToast(this, "文案已复制");
        }
    }


    /**
     * Layers the QR code, the scaled product picture and five text runs onto the share_image
     * template, in that order, then hides the HUD and either saves or shares. Each ImageUtil call
     * returns the bitmap for the next step, so the order decides what is painted on top. A null
     * picture only shows a failure toast and leaves posterBitmap unchanged.
     */
    protected void drawPoster(Bitmap pic, int position) {
        if (pic != null) {
            // 获取模板图片
            posterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_image);
            // Every coordinate below is on a 750-wide grid multiplied by scale. For a 1500-pixel
            // template, scale is 2.0, so the 160 QR code becomes 320 pixels placed at (1100,
            // 2140).
            scale = (float) (posterBitmap.getWidth() / 750.0);

            // 生成二维码
            Bitmap qrcode = QRCodeUtil.createQRCodeBitmap(shareUrl, (int) (160.0f * scale),
                    (int) (160.0f * scale));

            // 在模板上绘制二维码
            posterBitmap = ImageUtil.createWaterMaskImage(posterBitmap, qrcode, 550 * scale, 1070 * scale);

            // 对商品图片进行缩放
            pic = ImageUtil.scaleImage(pic, (int) (630.0f * scale), (int) (630.0f * scale));

            // 在模板上绘制商品图片
            posterBitmap = ImageUtil.createWaterMaskImage(posterBitmap, pic, 60 * scale, 220.0f * scale);

            // 绘制文字
            String str = "        " + itemTitle;
            // The eight leading spaces shift the start of the title's first line. The app name is
            // drawn later at (65, 87), close to the title origin (60, 80).
            int textSize = (int) (37 * scale);
            posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, str, 60.0f * scale, 80.0f * scale, textSize, Color.BLACK,
                    (int) (630 * scale), false, false);

            // Price and coupon come from item through getDoubleValue, so a missing key reads as 0
            // before getShowNumStr formats it.
            str = "抖音价 ¥" + Tools.getInstance().getShowNumStr(item.getDoubleValue("price"));
            textSize = (int) (32 * scale);
            posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, str, 60 * scale, 960 * scale, textSize, Color.GRAY,
                    (int) (530 * scale), true, false);

            str = "¥" + Tools.getInstance().getShowNumStr(item.getDoubleValue("coupon_discount"));
            textSize = (int) (40 * scale);
            posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, str, 510 * scale, 895 * scale, textSize, Color.WHITE,
                    (int) (360 * scale), true, false);

            // The after-coupon price is computed from doubles here, as in updateShareText.
            str = "券后 ¥" + Tools.getInstance().getShowNumStr(item.getDoubleValue("price") - item.getDoubleValue("coupon_discount"));
            textSize = (int) (40 * scale);
            posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, str, 60 * scale, 875 * scale, textSize, Color.RED,
                    (int) (600 * scale), true, false);

            // 绘制应用名称
            textSize = (int) (18 * scale);
            posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, appName, 65 * scale, 87 * scale, textSize, Color.WHITE,
                    (int) (600 * scale), true, false);

            Tools.getInstance().HideHud();

            // 如果是专门来保存图片的，直接调用 saveImage()
            if (pendingSave) {
                // Cleared before saveImage, so a later poster goes back to sharing.
                pendingSave = false;
                saveImage();
            } else {
                share(position);
            }
        } else {
            Tools.getInstance().ShowToast(this, "生成图片失败");
        }
    }

    /**
     * Shows the HUD, then calls the LeanCloud function with the product id, and the current user's
     * invite_id as channel. On success with code 200 and a password longer than six characters, it
     * stores the password and re-runs the caller with position: 0 calls share, 2 copyPassword, 3
     * saveImage, any other value copyText. A non-200 code shows the server's msg. A cloud error, a
     * null result, the string error, a short password or bad JSON only hide the HUD.
     */
    protected void fetchPassword(final int action, final int position) {
        Tools.getInstance().ShowHud(this);
        LCObject currentUser = LCUser.getCurrentUser();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GENERATE_URL");
        params.put("goods_id", item.getString("item_id"));
        // Needs a current user, since its invite_id is read directly; the int is sent as a string.
        params.put("channel", String.valueOf(currentUser.getInt("invite_id")));
        LCCloud.<String>callFunctionInBackground("douyin_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                // Hidden first, so every outcome below clears the HUD, including the ones that
                // show nothing.
                Tools.getInstance().HideHud();
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONObject json = JSON.parseObject(s);
                        if (json.getIntValue("code") == 200) {
                            String d = json.getJSONObject("data").getString("dy_password");
                            // A value of six characters or fewer is ignored: password stays null
                            // and nothing follows, so the next tap fetches again.
                            if (d != null && d.length() > 6) {
                                password = d;
                                if (action == 0) {
                                    share(position);
                                } else if (action == 2) {
                                    copyPassword(position);
                                } else if (action == 3) {
                                    saveImage();
                                } else {
                                    copyText(position);
                                }
                            }
                        } else {
                            Tools.getInstance().ShowToast(DyShareActivity.this, json.getString("msg"));
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                }
            }
        }));
    }

    protected void initViews() {
        ViewGroup toolbar = (ViewGroup) findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        item = JSON.parseObject(getIntent().getStringExtra("item"));
        if (item == null) return;

        ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        ImageView copy_code = (ImageView) findViewById(R.id.copy_code);
        copy_code.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.icon_kouling));
        TextView copy_text = (TextView) findViewById(R.id.copy_text);
        copy_text.setText("复制口令");

        MMKV mmkv = MMKV.mmkvWithID("xmzk");
        // Restores the last fanli choice from the xmzk store, defaulting to off.
        fanliEnabled = mmkv.getBoolean("share_fanli", false);

        genAdIcon = (ImageView) findViewById(R.id.gen_ad_icon);
        genAdPic = (TextView) findViewById(R.id.gen_ad_pic);
        shareText = (TextView) findViewById(R.id.share_txt);

        imageUrl = item.getString("image");
        // itemTitle must be set before updateShareText runs, because that method falls back to it
        // when desc is empty.
        itemTitle = item.getString("title");

        ViewGroup show_fanli = (ViewGroup) findViewById(R.id.show_fanli);
        show_fanli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the choice, writes it through the MMKV editor, then updates the icon, text
                // colour and share text to match.
                fanliEnabled = !fanliEnabled;
                MMKV mmkv = MMKV.mmkvWithID("xmzk");
                mmkv.edit().putBoolean("share_fanli", fanliEnabled);
                if (fanliEnabled) {
                    genAdPic.setTextColor(Color.RED);
                    genAdIcon.setImageResource(R.drawable.selected);
                } else {
                    genAdPic.setTextColor(Color.GRAY);
                    genAdIcon.setImageResource(R.drawable.unselected2);
                }
                updateShareText();
            }
        });
        // Same styling as the toggle, applied once for the restored value.
        if (fanliEnabled) {
            genAdPic.setTextColor(Color.RED);
            genAdIcon.setImageResource(R.drawable.selected);
        } else {
            genAdPic.setTextColor(Color.GRAY);
            genAdIcon.setImageResource(R.drawable.unselected2);
        }
        updateShareText();

        TextView share_title = (TextView) findViewById(R.id.share_title);
        // The estimated rebate uses getShowNumStr32, a different formatter from the getShowNumStr2
        // used for the rebate in the share text.
        String yongjin = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        share_title.setText(String.format(Locale.CHINESE, "您的返现预计为 ¥ %s", yongjin));

        RecyclerView share_pics = (RecyclerView) findViewById(R.id.share_pics);
        StaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
        share_pics.setLayoutManager(layoutManager);
        // Built with picUrls and selectedFlags before the loop below fills them.
        shareAdapter = new ShareRecyclerViewAdapter(this, null, picUrls, selectedFlags, 4);
        share_pics.setAdapter(shareAdapter);

        // With a pics array, one flag is added per picture and only the first starts at 1, so
        // three pics give [1, 0, 0]. Without pics, the main image is the single entry with flag 0,
        // and saveImage and share still include it because index 0 is always taken.
        JSONArray pics = item.getJSONArray("pics");
        if (pics != null && pics.size() > 0) {
            for (int i = 0; i < pics.size(); i++) {
                picUrls.add(pics.getString(i));
                if (i == 0) {
                    selectedFlags.add(1);
                } else {
                    selectedFlags.add(0);
                }
            }
        } else {
            picUrls.add(imageUrl);
            selectedFlags.add(0);
        }


        ViewGroup copy_content_vp = (ViewGroup) findViewById(R.id.copy_content_vp);
        copy_content_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(0);
            }
        });
        ViewGroup copy_code_vp = (ViewGroup) findViewById(R.id.copy_code_vp);
        copy_code_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyPassword(0);
            }
        });
        ViewGroup save_img_vp = (ViewGroup) findViewById(R.id.save_img_vp);
        save_img_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toast shows at once because saveImage may first wait for a password fetch.
                Tools.getInstance().ShowToast(DyShareActivity.this, "请稍等");
                saveImage();
            }
        });
        ImageView share_image_wechat = (ImageView) findViewById(R.id.share_image_wechat);
        // Each share icon stores its platform index, 0 to 3, as a tag, and its click handler reads
        // the tag back and passes it to share.
        share_image_wechat.setTag(0);
        share_image_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share((Integer) v.getTag());
            }
        });
        ImageView share_image_wechatmoments = (ImageView) findViewById(R.id.share_image_wechatmoments);
        share_image_wechatmoments.setTag(1);
        share_image_wechatmoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share((Integer) v.getTag());
            }
        });
        ImageView share_image_qq = (ImageView) findViewById(R.id.share_image_qq);
        share_image_qq.setTag(2);
        share_image_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share((Integer) v.getTag());
            }
        });
        ImageView share_image_qzone = (ImageView) findViewById(R.id.share_image_qzone);
        share_image_qzone.setTag(3);
        share_image_qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share((Integer) v.getTag());
            }
        });
    }

    /**
     * Builds the picture list and the share text with the password filled in, then hands both to
     * ShareUtil.saveImage. A missing password starts fetchPassword with action 3, whose success
     * calls back here.
     */
    protected void saveImage() {
        // 口令未获取时先获取，成功后再保存
        if (password == null) {
            fetchPassword(3, 0);
            return;
        }
        // Index 0 is always included whatever its flag, and later pictures only when flagged 1.
        // For flags [1, 0, 1] the list holds pictures 0 and 2.
        selectedPics.clear();
        if (!picUrls.isEmpty()) {
            selectedPics.add(picUrls.get(0));
        }
        for (int i = 1; i < picUrls.size(); i++) {
            if (selectedFlags.get(i) == 1) {
                selectedPics.add(picUrls.get(i));
            }
        }
        String content = shareText.getText().toString();
        content = content.replace("{购买链接}", password);
        ShareUtil.saveImage(this, null, selectedPics, content);
    }


    /**
     * Sets the flag at position to 1 when it is 0 and to 0 otherwise, then refreshes the whole
     * adapter. position must be a valid index of selectedFlags, or get throws. Toggling index 0
     * changes only the display, since saveImage and share always include that picture.
     */
    public void toggleSelection(int position) {
        Integer selectedFlag = selectedFlags.get(position);
        if (selectedFlag == 0) {
            selectedFlag = 1;
        } else {
            selectedFlag = 0;
        }
        selectedFlags.set(position, selectedFlag);
        shareAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait before the layout is set. initViews then looks up every view id in
        // activity_share2.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_share2);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides any HUD left by an unfinished fetch. The poster is recycled to release its pixels,
        // and the field is nulled so the recycled bitmap is not used again.
        Tools.getInstance().HideHud();
        // 释放海报资源
        if (posterBitmap != null) {
            posterBitmap.recycle();
            posterBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        // Returns false for every key, even after finishing on back, so no key event is reported
        // as consumed.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides the HUD each time the screen resumes.
        Tools.getInstance().HideHud();
    }

    /**
     * Rebuilds the share text template from item and fanliEnabled. The placeholder stays in the
     * text and is replaced by the password only at copy, save or share time. The body is desc, or
     * the title when desc is null or empty.
     */
    protected void updateShareText() {
        LCObject currentUser = LCUser.getCurrentUser();
        // The coupon is read as a double, so 5.5 counts as 5.5 both in the discount > 0 test and in
        // priceAfterCoupon. With a price of 30, that gives 24.5.
        double discount = item.getDoubleValue("coupon_discount");
        double price = item.getDoubleValue("price");
        double fanli = item.getDoubleValue("fanli");
        double priceAfterCoupon = price - discount;
        String content = item.getString("desc");
        if (content == null || content.length() < 1) {
            content = itemTitle;
        }
        String download_url = Tools.getInstance().download_url;
        // A positive discount shows the original and after-coupon prices. Otherwise a single price
        // line uses priceAfterCoupon, which equals price when the discount is 0 (30 minus 0 gives
        // 30). fanliEnabled adds the rebate line and download link in both cases.
        if (discount > 0) {
            if (fanliEnabled) {
                shareText.setText(String.format(Locale.CHINESE, "0%s\n-----------\n【原价】%s元\n【券后价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s", content, Tools.getInstance().getShowNumStr(price), Tools.getInstance().getShowNumStr(priceAfterCoupon), Tools.getInstance().getShowNumStr2(fanli), download_url));
            } else {
                shareText.setText(String.format(Locale.CHINESE, "0%s\n-----------\n【原价】%s元\n【券后价】%s元\n-----------\n{购买链接}", content, Tools.getInstance().getShowNumStr(price), Tools.getInstance().getShowNumStr(priceAfterCoupon)));
            }
        } else {
            if (fanliEnabled) {
                shareText.setText(String.format(Locale.CHINESE, "0%s\n-----------\n【秒杀价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s", content, Tools.getInstance().getShowNumStr(priceAfterCoupon), Tools.getInstance().getShowNumStr2(fanli), download_url));
            } else {
                shareText.setText(String.format(Locale.CHINESE, "0%s\n-----------\n【秒杀价】%s元\n-----------\n{购买链接}", content, Tools.getInstance().getShowNumStr(priceAfterCoupon)));
            }
        }
    }

    /**
     * Maps the index to a platform key: 1 to 4 each pick their own key, while 0 and any other
     * value keep the default. A missing password starts fetchPassword with action 0, which
     * re-enters here with the same index.
     */
    protected void share(int platform_index) {
        if (password == null) {
            fetchPassword(0, platform_index);
        } else {
            String title = shareText.getText().toString();
            title = title.replace("{购买链接}", password);
            String shareplatform = "wechat";
            if (platform_index == 1) {
                shareplatform = "wechat_circle";
            } else if (platform_index == 2) {
                shareplatform = "qq";
            } else if (platform_index == 3) {
                shareplatform = "qqzone";
            } else if (platform_index == 4) {
                shareplatform = "weibo";
            }
            // Same picture selection as saveImage: picture 0 plus every later one flagged 1.
            selectedPics.clear();
            if (!picUrls.isEmpty()) {
                selectedPics.add(picUrls.get(0));
            }
            for (int i = 1; i < picUrls.size(); i++) {
                if (selectedFlags.get(i) == 1) {
                    selectedPics.add(picUrls.get(i));
                }
            }
            ShareUtil.shareImage(this, shareplatform, null, selectedPics, title);
        }
    }
}
