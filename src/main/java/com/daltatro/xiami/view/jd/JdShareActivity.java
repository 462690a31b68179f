/*
 * Builds the JD share screen from the product JSON passed in the intent: a strip of pictures, a
 * share text with a purchase-link placeholder, and buttons to copy, save or share. Each action
 * first needs a share URL. If none is cached yet, requestShareLink fetches it through the jd_api
 * cloud function and then calls the same action again with a mode code. The requested action
 * finishes on that second call, because shareUrl is now set. The picture strip shares the picUrls
 * and picSelected lists with ShareRecyclerViewAdapter, which calls togglePicSelected back when a
 * picture is tapped.
 */
package com.daltatro.xiami.view.jd;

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
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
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

public class JdShareActivity extends AppCompatActivity {

    private ImageView fanliIcon;
    private TextView shareText;
    private TextView fanliLabel;
    private ShareRecyclerViewAdapter adapter;
    private String title;
    private String shareUrl;
    private Bitmap posterBitmap;
    private JSONObject item = null;
    /**
     * Label drawn in white onto the poster near the title.
     */
    private String platformName = "京东";
    /**
     * picUrls and picSelected are parallel lists of the same length: a URL and its 0/1 selection
     * flag at each index.
     */
    private ArrayList<String> picUrls = new ArrayList<>();
    /**
     * Rebuilt from scratch before each save or share, so earlier runs leave nothing behind.
     */
    private ArrayList<String> selectedPicUrls = new ArrayList<>();
    private ArrayList<Integer> picSelected = new ArrayList<>();
    /**
     * Ratio of the poster drawable's width to 750. Every poster coordinate and size below is
     * written for a 750-wide layout and multiplied by this value.
     */
    private float posterScale = 1.0f;

    private boolean fanliEnabled = false;
    private boolean useMoreCoupon = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The same 1.0f scale is passed here and in getResources, so the base context and the
        // resources it returns agree.
        float myScale = 1.0f;
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, myScale));
    }

    @Override
    public Resources getResources() {
        float myScale = 1.0f;
        return DisplayUtil.getResources(this, super.getResources(), myScale);
    }

    /**
     * Message 0 shows a failure toast. Message 1 carries a Bitmap array in obj and builds the
     * poster from its first element, with arg1 as the mode and arg2 as the platform; these go to
     * composePoster.
     */
    private Handler handler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Tools.getInstance().ShowToast(JdShareActivity.this, "生成分享图失败");
                    break;
                case 1:
                    Bitmap[] bitmaps = (Bitmap[]) msg.obj;
                    Bitmap bmp = bitmaps[0];
                    composePoster(bmp, msg.arg1, msg.arg2);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Mode 3 in requestShareLink brings control back here once the link exists.
     */
    protected void saveImages(){
        // the share text needs the purchase link, fetch it first
        if(shareUrl == null){
            requestShareLink(3, 0);
            return;
        }
        selectedPicUrls.clear();
        // The first picture is always included, whatever its flag. Later pictures are included
        // only when their flag is 1.
        if(!picUrls.isEmpty()){
            selectedPicUrls.add(picUrls.get(0));
        }
        for(int i=1;i<picUrls.size();i++){
            if(picSelected.get(i) == 1){
                selectedPicUrls.add(picUrls.get(i));
            }
        }

        // The purchase-link placeholder is replaced by the fetched short URL; the shown text
        // itself keeps the placeholder.
        String sendText = shareText.getText().toString().replace("{购买链接}", shareUrl);

        ShareUtil.saveImage(JdShareActivity.this, null, selectedPicUrls, sendText);
    }

    /**
     * Called by ShareRecyclerViewAdapter with a row index of 1 or more. The flag is flipped
     * between 0 and 1 in the shared list, and the whole strip is redrawn to refresh the ticks.
     */
    public void togglePicSelected(int index) {
        picSelected.set(index,  picSelected.get(index) == 0?1:0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Mode 2 in requestShareLink; the platform is carried through but not used when copying.
     */
    protected void copyLink(final int platform){
        if(this.shareUrl==null){
            requestShareLink(2, platform);
        } else {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setPrimaryClip(ClipData.newPlainText("惠汪", this.shareUrl));

            Tools.getInstance().ShowToast(JdShareActivity.this, "链接已复制");
        }
    }

    /**
     * Mode 1 in requestShareLink; this copies the text with the real URL substituted for the
     * placeholder.
     */
    protected void copyShareText(final int platform){
        if(this.shareUrl==null){
            requestShareLink(1, platform);
        } else {
            String sendText = shareText.getText().toString().replace("{购买链接}", shareUrl);

            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            cm.setPrimaryClip(ClipData.newPlainText("惠汪", sendText));

            Tools.getInstance().ShowToast(JdShareActivity.this, "文案已复制");
        }
    }

    /**
     * Platform codes 0 to 4 map to share-type strings; any other value keeps the default "wechat".
     * Mode 0 in requestShareLink brings control back here.
     */
    protected void shareToPlatform(final int platform){
        if(this.shareUrl==null) {
            requestShareLink(0, platform);
        } else {
            String sendText = shareText.getText().toString().replace("{购买链接}", shareUrl);

            String shareType = "wechat";
            if(platform==0)
                shareType = "wechat";
            else if(platform==1) {
                shareType = "wechat_circle";
            } else if(platform==2){
                shareType = "qq";
            } else if(platform==3){
                shareType = "qqzone";
            } else if(platform==4){
                shareType = "weibo";
            }

            selectedPicUrls.clear();
            if(!picUrls.isEmpty()){
                selectedPicUrls.add(picUrls.get(0));
            }
            for(int i=1;i<picUrls.size();i++){
                if(picSelected.get(i) == 1){
                    selectedPicUrls.add(picUrls.get(i));
                }
            }
            ShareUtil.shareImage(JdShareActivity.this, shareType, null, selectedPicUrls, sendText);
        }
    }

    /**
     * Builds the poster in layers, each call returning a new bitmap that replaces posterBitmap.
     * Example: a 1500-pixel-wide drawable gives posterScale 2.0, so the QR code is 320 pixels
     * square and drawn at (1100, 2140). A null bmp only shows a toast and runs neither the share
     * nor the save.
     */
    protected void composePoster(Bitmap bmp, int mod, int platform){
        if(bmp != null) {
            this.posterBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_image);
            posterScale = (float)(posterBitmap.getWidth() / 750.0);
            // Uses shareUrl, so this needs a fetched link; a null URL would have nothing to
            // encode.
            Bitmap qr = QRCodeUtil.createQRCodeBitmap(this.shareUrl, (int) (160 * posterScale), (int) (160 * posterScale));
            this.posterBitmap = ImageUtil.createWaterMaskImage(posterBitmap, qr, 550 * posterScale, 1070 * posterScale);
            Bitmap scaled = ImageUtil.scaleImage(bmp, (int) (630 * posterScale), (int) (630 * posterScale));
            this.posterBitmap = ImageUtil.createWaterMaskImage(posterBitmap, scaled, 60 * posterScale, 220 * posterScale);

            // The leading spaces leave room on the first line for the platform label that is drawn
            // later at nearly the same spot.
            String paintTitle = "        "+title;

            this.posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, paintTitle, 60 * posterScale, 80 * posterScale, (int) (37 * posterScale), Color.BLACK, (int) (630 * posterScale), false, false);

            String finalJdPrice = "京东价 ¥" + Tools.getInstance().getShowNumStr(item.getDoubleValue("price"));
            this.posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, finalJdPrice, 60 * posterScale, 960 * posterScale, (int) (32 * posterScale), 0xFF888888, (int) (530 * posterScale), true, false);

            String finalCouponPrice = "¥" + Tools.getInstance().getShowNumStr(item.getDoubleValue("coupon_discount"));
            this.posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, finalCouponPrice, 510 * posterScale, 895 * posterScale, (int) (40 * posterScale), Color.WHITE, (int) (360 * posterScale), true, false);

            // Example: a price of 99 and a coupon of 20 print "券后 ¥" followed by 79 in the display
            // format from getShowNumStr.
            String finalPrice = "券后 ¥" + Tools.getInstance().getShowNumStr(item.getDoubleValue("price") - item.getDoubleValue("coupon_discount"));
            this.posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, finalPrice, 60 * posterScale, 875 * posterScale, (int) (40 * posterScale), Color.RED, (int) (600 * posterScale), true, false);


            this.posterBitmap = ImageUtil.drawTextToBitmap(posterBitmap, platformName, 65 * posterScale, 87 * posterScale, (int) (18 * posterScale), Color.WHITE, (int) (600 * posterScale), true, false);

            Tools.getInstance().HideHud();

            // Mode 0 shares; every other mode saves the images.
            if (mod == 0) {
                shareToPlatform(platform);
            } else {
                saveImages();
            }
        } else {
            Tools.getInstance().ShowToast(JdShareActivity.this, "生成图片失败");
        }
    }

    /**
     * mod selects the action to run once the URL arrives: 0 shares, 1 copies the text, 2 copies
     * the link, and 3 saves the images. The progress overlay is shown now and hidden in the
     * callback whatever the result.
     */
    protected void requestShareLink(final int mod, final int platform){
        Tools.getInstance().ShowHud(this);
        // Example: an invite_id of 42 gives the pid "11142", since the two strings are joined
        // rather than added.
        String inviteCode = "" + LCUser.getCurrentUser().getInt("invite_id");
        String pid =  "111" + inviteCode;

        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GENERATE_URL_5");
        params.put("pid", pid);
        params.put("goods_id", item.getString("item_id"));
        String coupon_url = item.getString("coupon_url");

        // When the intent's "checked" flag is set and the item has moreCouponData, that link
        // replaces the item's own coupon URL.
        JSONObject moreCouponData = item.getJSONObject("moreCouponData");
        if(useMoreCoupon && moreCouponData != null) {
            coupon_url = moreCouponData.getString("link");
        }

        // A coupon URL is sent only when it is longer than five characters; otherwise the request
        // goes out without one.
        if(coupon_url!=null && coupon_url.length()>5) {
            params.put("couponUrl", coupon_url);
        }

        LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                Tools.getInstance().HideHud();
                // A cloud error, a null result or the literal "error" ends with only the overlay
                // hidden and no message shown.
                boolean createSuccess = e==null && result!=null && !result.equals("error");
                if(createSuccess){
                    try {
                        JSONObject resultJson = JSON.parseObject(result);
                        String url = resultJson.getString("url");

                        // The response's url must contain "http" and be longer than six characters
                        // before it is cached. Otherwise the server's msg field is shown as a
                        // toast.
                        if(url!=null && url.contains("http") && url.length()>6) {
                            shareUrl = url;

                            if (mod == 0) {
                                shareToPlatform(platform);
                            } else if(mod==2) {
                                copyLink(platform);
                            } else if(mod==3){
                               saveImages();
                            } else {
                                copyShareText(platform);
                            }
                        } else {
                            Tools.getInstance().ShowToast(JdShareActivity.this, resultJson.getString("msg"));
                        }
                    }catch (JSONException err){
                        err.printStackTrace();
                    }

                }
            }
        }));
    }

    /**
     * Intent extras are read first. Without an item, the screen keeps no listeners and no
     * pictures.
     */
    protected void initViews(){
        item = JSON.parseObject(getIntent().getStringExtra("item"));
        useMoreCoupon = getIntent().getBooleanExtra("checked", false);

        if(item==null){
            return;
        }
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));


        ImageButton brack_btn = findViewById(R.id.back_btn);
        brack_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JdShareActivity.this.finish();
                JdShareActivity.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        RecyclerView rvBanner = (RecyclerView) findViewById(R.id.share_pics);
        rvBanner.setLayoutManager(new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        // The adapter is built with the lists before they are filled; because it holds the same
        // list objects, the pictures added below are counted on the first layout. The source type
        // 1 makes taps call togglePicSelected on this activity.
        adapter = new ShareRecyclerViewAdapter(JdShareActivity.this, null, picUrls, picSelected, 1);
        rvBanner.setAdapter(adapter);

        String pics = item.getString("pics");

        // With no comma-separated pics, the single main image is used. Otherwise the first picture
        // starts selected and the others start unselected.
        if(pics==null || pics.length()<1){
            picUrls.add(item.getString("image"));
            picSelected.add(0);
        } else {
            String[] pics_list = pics.split(",");
            for (int i = 0; i < pics_list.length; i++) {
                picUrls.add(pics_list[i]);
                if (i == 0) {
                    picSelected.add(1);
                } else {
                    picSelected.add(0);
                }
            }
        }

        // title must be set before updateShareText runs, because that method falls back to it when
        // desc is empty.
        title = item.getString("title");

        MMKV mmkv = MMKV.mmkvWithID("xmzk");
        // The fanli preference is read from the "xmzk" MMKV store and defaults to off.
        fanliEnabled = mmkv.getBoolean("share_fanli", false);

        fanliIcon = (ImageView)findViewById(R.id.gen_ad_icon);
        fanliLabel = (TextView)findViewById(R.id.gen_ad_pic);
        ViewGroup showFanli = (ViewGroup) findViewById(R.id.show_fanli);
        showFanli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the flag, restyles the label and icon, and rebuilds the share
                // text, so the text lines about the app and the download link appear or disappear.
                fanliEnabled = !fanliEnabled;
                MMKV mmkv = MMKV.mmkvWithID("xmzk");
                mmkv.edit().putBoolean("share_fanli", fanliEnabled);

                if(fanliEnabled){
                    fanliLabel.setTextColor(Color.RED);
                    fanliIcon.setImageResource(R.drawable.selected);
                } else {
                    fanliLabel.setTextColor(0xFF888888);
                    fanliIcon.setImageResource(R.drawable.unselected2);
                }

                updateShareText();
            }
        });
        if(fanliEnabled){
            fanliLabel.setTextColor(Color.RED);
            fanliIcon.setImageResource(R.drawable.selected);
        } else {
            fanliLabel.setTextColor(0xFF888888);
            fanliIcon.setImageResource(R.drawable.unselected2);
        }

        // shareText must exist before updateShareText writes to it, and before any copy or share
        // action reads it.
        shareText = (TextView)findViewById(R.id.share_txt);
        updateShareText();

        TextView shareTitle = (TextView)findViewById(R.id.share_title);
        String fanliNum = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        shareTitle.setText(String.format(Locale.CHINESE, "您的返现预计为 ¥ %s", fanliNum));

        ViewGroup copyTxtView = (ViewGroup)findViewById(R.id.copy_content_vp);
        copyTxtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyShareText(0);
            }
        });

        ViewGroup copyLinkView = (ViewGroup)findViewById(R.id.copy_code_vp);
        copyLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyLink(0);
            }
        });

        ViewGroup generatePoster=(ViewGroup) findViewById(R.id.save_img_vp);
        generatePoster.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only saving shows a "please wait" toast before the link fetch; the other actions
                // show only the progress overlay.
                Tools.getInstance().ShowToast(JdShareActivity.this, "请稍等");
                saveImages();
            }
        });

        ImageView shareToWechat = (ImageView)findViewById(R.id.share_image_wechat);
        // Each share icon stores its platform code as its tag, and the shared listener logic reads
        // it back.
        shareToWechat.setTag(0);
        shareToWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int platform = (int)view.getTag();

                shareToPlatform(platform);
            }
        });

        ImageView shareToWM = (ImageView)findViewById(R.id.share_image_wechatmoments);
        shareToWM.setTag(1);
        shareToWM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int platform = (int)view.getTag();

                shareToPlatform(platform);
            }
        });

        ImageView shareToQQ = (ImageView)findViewById(R.id.share_image_qq);
        shareToQQ.setTag(2);
        shareToQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int platform = (int)view.getTag();

                shareToPlatform(platform);
            }
        });

        ImageView shareToQQzone = (ImageView)findViewById(R.id.share_image_qzone);
        shareToQQzone.setTag(3);
        shareToQQzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int platform = (int)view.getTag();

                shareToPlatform(platform);
            }
        });
    }

    /**
     * Picks one of four templates, chosen by whether a coupon exists (discount above 0) and
     * whether fanli is enabled. Every template keeps the purchase-link placeholder for later
     * substitution. Only the fanli variants add the rebate line and the download URL.
     */
    protected void updateShareText(){
        LCUser loginUser = LCUser.getCurrentUser();

        double discount = item.getDoubleValue("coupon_discount");
        double price = item.getDoubleValue("price");
        double fanli = item.getDoubleValue("fanli");
        // With no coupon the discount is 0, so afterPrice equals price. The no-coupon templates
        // label this value as the flash-sale price.
        double afterPrice = price - discount;

        String desc = item.getString("desc");
        if(desc == null || desc.length()<1) {
            desc = title;
        }
        String downloadUrl = Tools.getInstance().download_url;

        if(discount>0){
            //有券
            if(fanliEnabled) {

                shareText.setText(String.format(Locale.CHINESE,
                        "%s\n-----------\n【原价】%s元\n【券后价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s",
                        desc,
                        Tools.getInstance().getShowNumStr(price),
                        Tools.getInstance().getShowNumStr(afterPrice),
                        Tools.getInstance().getShowNumStr2(fanli),
                        downloadUrl
                ));
            } else {
                shareText.setText(String.format(Locale.CHINESE,
                        "%s\n-----------\n【原价】%s元\n【券后价】%s元\n-----------\n{购买链接}",
                        desc,
                        Tools.getInstance().getShowNumStr(price),
                        Tools.getInstance().getShowNumStr(afterPrice)
                ));
            }
        } else {
            //无券
            if(fanliEnabled){
                shareText.setText(String.format(Locale.CHINESE,
                        "%s\n-----------\n【秒杀价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s",
                        desc,
                        Tools.getInstance().getShowNumStr(afterPrice),
                        Tools.getInstance().getShowNumStr2(fanli),
                        downloadUrl
                ));
            } else {
                shareText.setText(String.format(Locale.CHINESE,
                        "%s\n-----------\n【秒杀价】%s元\n-----------\n{购买链接}",
                        desc,
                        Tools.getInstance().getShowNumStr(afterPrice)
                ));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is locked to portrait before the layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_share2);

        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Tools.getInstance().HideHud();
        // The poster is recycled here to release its pixel memory, and the field is cleared so
        // nothing uses the recycled bitmap.
        if(this.posterBitmap!=null) {
            this.posterBitmap.recycle();
            this.posterBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the same slide-out animation as the toolbar back
        // button; the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides any progress overlay still showing when the activity returns to the foreground,
        // for example after a share app closes.
        Tools.getInstance().HideHud();
    }
}
