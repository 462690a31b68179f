/*
 * Builds a share screen for one Pinduoduo goods item passed as JSON in the "item" intent extra. It
 * fills a text template with prices, lists the item's gallery pictures for selection, and copies,
 * saves or shares the text and pictures. The purchase link is fetched lazily: copyText, copyLink
 * and shareTo each call fetchPddUrl while purchaseLink is null, and the callback stores the link
 * and re-enters the same action. The text keeps a "{购买链接}" placeholder that is swapped for the
 * link only when it is copied, shared or saved. renderShareImage lays out a poster on a grid 750
 * units wide.
 */
package com.daltatro.xiami.view.pdd;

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
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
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

public class PDDShareActivity extends AppCompatActivity {
    /**
     * Parsed in initViews from the "item" extra; every price, title, description and goods_sign
     * used on this screen is read from it.
     */
    private JSONObject goodsItem = null;
    /**
     * Drawn last onto the poster, near the title's origin.
     */
    private String brandName = "拼多多";
    /**
     * Index-aligned with picSelections; both list objects are handed to the adapter, so filling
     * them and calling notifyDataSetChanged is what updates the picture row.
     */
    private ArrayList<String> picUrls = new ArrayList<>();
    /**
     * Rebuilt from empty on every share or save, so it never carries picks from an earlier action.
     */
    private ArrayList<String> selectedPicUrls = new ArrayList<>();
    /**
     * One flag per entry in picUrls, 1 for selected and 0 for not; the first entry starts at 1.
     */
    private ArrayList<Integer> picSelections = new ArrayList<>();
    private ShareRecyclerViewAdapter shareAdapter;

    private String shareTitle;
    /**
     * Null until fetchPddUrl succeeds; while null, every copy or share action fetches it first.
     */
    private String purchaseLink;

    /**
     * Holds the latest layer of the poster; each drawing step replaces it, and onDestroy recycles
     * it.
     */
    private Bitmap shareBitmap;
    /**
     * Poster width divided by 750; a 1080 px wide background gives 1.44, and every design
     * coordinate and size is multiplied by it.
     */
    private float posterScale = 1.0f;
    /**
     * When set, renderShareImage hands its result to saveImages instead of shareTo; it is cleared
     * before the call.
     */
    private boolean pendingSave = false;
    /**
     * Loaded from MMKV key "share_fanli"; adds the cashback and download lines to the share text.
     */
    private boolean fanliEnabled;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context goes through DisplayUtil with factor 1f, matching the factor
        // getResources below uses.
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1f));
    }

    @Override
    public Resources getResources() {
        return  DisplayUtil.getResources(this, super.getResources(),1f);
    }
    /**
     * With no link yet, fetchPddUrl is called with type 2, and its callback calls this method
     * again once purchaseLink is set; channel is only passed along.
     */
    protected void copyLink(int channel){
        if(purchaseLink == null) {
            fetchPddUrl(2, channel);
        } else {
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("惠汪", purchaseLink);//这里需要把新的链接赋值进去
            clipboard.setPrimaryClip(clip);
            Tools.getInstance().ShowToast( this,"链接已复制");
        }
    }
    /**
     * The placeholder is replaced in the text as it reads at copy time, so a cashback toggle made
     * while the link was loading is still reflected.
     */
    protected void copyText(int channel){
        if(purchaseLink == null){
            fetchPddUrl(1, channel);
        } else {
            String text = shareText.getText().toString().replace("{购买链接}", purchaseLink);
            ClipboardManager clipboard = (ClipboardManager)
                    getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("惠汪", text);//这里需要把新的文案赋值进去
            clipboard.setPrimaryClip(clip);
            Tools.getInstance().ShowToast( this,"文案已复制");
        }
    }
    /**
     * Layers onto the share_image drawable in this order: QR code of purchaseLink, goods picture,
     * title, original price, coupon, after-coupon price, brand. Each step draws on the previous
     * result. A null input picture ends with a failure toast and nothing drawn.
     */
    protected void renderShareImage(Bitmap bitmap,int channel){
        if(bitmap != null) {
            Bitmap bitmapShare = BitmapFactory.decodeResource(getResources(), R.drawable.share_image);
            shareBitmap = bitmapShare;

            // The division is in double, so widths that are not multiples of 750 still give
            // fractional scales such as 1.44.
            posterScale = (float) (shareBitmap.getWidth()/750.0) ;
            //绘制二维码
            String url = purchaseLink;
            // The QR side is 160 design units; at scale 1.44 that is (int)230.4 = 230 px, placed
            // at design point (550, 1070).
            Bitmap qrImage = QRCodeUtil.createQRCodeBitmap(url, (int)(posterScale*160), (int)(posterScale*160));
            bitmapShare = ImageUtil.createWaterMaskImage(shareBitmap, qrImage, posterScale*550, posterScale*1070);
            shareBitmap = bitmapShare;
            //绘制商品图片
            bitmap = ImageUtil.scaleImage(bitmap, (int)(posterScale*630), (int)(posterScale*630));
            bitmapShare = ImageUtil.createWaterMaskImage(shareBitmap, bitmap, posterScale*60, posterScale*220);
            shareBitmap = bitmapShare;
            //绘制标题
            String title = shareTitle;
            // Eight leading spaces keep the first title line clear of brandName, which is drawn
            // later at nearly the same origin (62, 89).
            title = "        " + title;
            bitmapShare = ImageUtil.drawTextToBitmap(shareBitmap, title, posterScale*60, posterScale*80, (int)(posterScale*37), Color.BLACK, (int)(posterScale*630),false, false);

            shareBitmap = bitmapShare;
            //绘制原价
            String origPriceStr = "拼多多价 ¥" + Tools.getInstance().getShowNumStr(goodsItem.getDoubleValue("price"));
            bitmapShare = ImageUtil.drawTextToBitmap(shareBitmap, origPriceStr, posterScale*60, posterScale*960, (int)(posterScale*32), Color.GRAY, (int)(posterScale*530),true, false);
            shareBitmap = bitmapShare;
            //绘制券
            String couponStr = "¥" + Tools.getInstance().getShowNumStr(goodsItem.getDoubleValue("coupon_discount"));
            bitmapShare = ImageUtil.drawTextToBitmap(shareBitmap, couponStr, posterScale*510, posterScale*895, (int)(posterScale*40), Color.WHITE, (int)(posterScale*360),true, false);
            shareBitmap = bitmapShare;
            //绘制券后价格
            double couponPrice = goodsItem.getDoubleValue("price") - goodsItem.getDoubleValue("coupon_discount");
            String currentPriceStr = "券后 ¥" + Tools.getInstance().getShowNumStr(couponPrice);
            bitmapShare = ImageUtil.drawTextToBitmap(shareBitmap, currentPriceStr, posterScale*60, posterScale*875, (int)(posterScale*40), Color.RED, (int)(posterScale*600),true, false);
            shareBitmap = bitmapShare;

            bitmapShare = ImageUtil.drawTextToBitmap(shareBitmap, brandName, posterScale*62, posterScale*89, (int)(posterScale*16), Color.WHITE, (int)(posterScale*600),true, false);
            shareBitmap = bitmapShare;
            Tools.getInstance().HideHud();
            // Chooses between a pending save and sharing to the given channel.
            if(pendingSave){
                pendingSave = false;
                saveImages();
            } else {
                shareTo(channel);
            }
        } else {
            Tools.getInstance().ShowToast( this,"生成图片失败");
        }
    }
    /**
     * Type codes pick the action re-run after the link arrives: 0 shares, 2 copies the link, and
     * any other value copies the text. The HUD shown here is hidden in the callback whether or not
     * the request failed.
     */
    protected void fetchPddUrl(int type,int channel){
        Tools.getInstance().ShowHud(this);
        Tools.getInstance().getPddUrl(this ,goodsItem.getString("goods_sign"), Tools.getInstance().pdd_agent_pid, new FunctionCallback<String>(){
            @Override
            public void done(String pddLink, LCException e) {
                Tools.getInstance().HideHud();
                // Without a link nothing is re-run, so a failed fetch is not asked again until the
                // next tap.
                if (e != null || pddLink == null) return;
                purchaseLink = pddLink;
                // The re-run finds purchaseLink set, so it takes the direct branch instead of
                // fetching again.
                if(type == 0) {
                    shareTo(channel);
                } else if (type == 2){
                    copyLink(channel);
                } else {
                    copyText(channel);
                }
            }
        });

    }

    {
        // Message what 0 shows a failure toast; what 1 expects obj to be a Bitmap[] and renders
        // its first picture with arg1 as the channel. Returning false also lets the Handler's own
        // handleMessage run.
        new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch(msg.what) {
                    case 0:
                        Tools.getInstance().ShowToast(PDDShareActivity.this, "生成分享图失败");
                        break;
                    case 1: {

                        Bitmap[] pics = (Bitmap[]) msg.obj;
                        if(pics != null && pics.length > 0) {
                            Bitmap bitmap = pics[0];
                            renderShareImage(bitmap, msg.arg1);
                        } else {
                            Tools.getInstance().ShowToast(PDDShareActivity.this, "图片下载失败");
                        }
                        break;
                    }
                }
                return false;
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixed to portrait, so the activity is not recreated by rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_share2);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Tools.getInstance().HideHud();
        // Cleared to null after recycle so no later code draws on a recycled bitmap.
        if(shareBitmap != null){
            shareBitmap.recycle();
            shareBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back uses the same exit animation as back_btn.
        if (keyCode == event.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);//右出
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
        // Clears any HUD still showing when the activity comes back to the front.
        Tools.getInstance().HideHud();
    }

    /**
     * Must run after setContentView, because it looks up every view. If the item extra does not
     * parse, it returns before any listener is wired or any text is filled.
     */
    protected void initViews(){
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));    //获取商品信息
        goodsItem = JSON.parseObject(getIntent().getStringExtra("item"));
        if(goodsItem == null)
            return;
        ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);//右出
            }
        });
        // Settings store id "xmzk", also the source of the initial cashback flag.
        MMKV kv_setting = MMKV.mmkvWithID("xmzk");
        fanliEnabled = kv_setting.getBoolean("share_fanli" ,false);
        //显示分享信息
        genAdIconView = findViewById(R.id.gen_ad_icon);
        genAdPicView = findViewById(R.id.gen_ad_pic);
        shareText = findViewById(R.id.share_txt);
        ViewGroup show_fanli = findViewById(R.id.show_fanli);
        show_fanli.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, recolors the option red when on or grey when off, and rebuilds
                // the text from scratch.
                fanliEnabled = !fanliEnabled;

                kv_setting.edit().putBoolean("share_fanli", fanliEnabled);
                if(fanliEnabled){
                    genAdPicView.setTextColor(0xffff0000);
                    genAdIconView.setImageResource(R.drawable.selected);
                } else {
                    genAdPicView.setTextColor(0xff888888);
                    genAdIconView.setImageResource(R.drawable.unselected2);
                }
                updateShareText();
            }
        });

        // Same colors and icons as the toggle, so the first frame matches the stored flag.
        if(fanliEnabled){
            genAdPicView.setTextColor(0xffff0000);
            genAdIconView.setImageResource(R.drawable.selected);
        } else {
            genAdPicView.setTextColor(0xff888888);
            genAdIconView.setImageResource(R.drawable.unselected2);
        }

        // Runs only after shareText is found and fanliEnabled is loaded, which updateShareText
        // reads.
        updateShareText();
        TextView share_title = (TextView) findViewById(R.id.share_title);
        // The cashback amount here goes through getShowNumStr32, while the share text formats it
        // with getShowNumStr2.
        share_title.setText(String.format(Locale.CHINESE, "您的返现预计为 ¥ %s", Tools.getInstance().getShowNumStr32(goodsItem.getDoubleValue("fanli"))));
        RecyclerView share_pics = findViewById(R.id.share_pics);
        // One row, scrolling horizontally.
        share_pics.setLayoutManager(new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL));
        shareAdapter = new ShareRecyclerViewAdapter(this, null, picUrls, picSelections, 2);
        share_pics.setAdapter(shareAdapter);
        JSONArray goods_gallery_urls = goodsItem.getJSONArray("goods_gallery_urls");
        // Pictures come straight from the item when it has a gallery; only the first one starts
        // selected.
        if(goods_gallery_urls != null && goods_gallery_urls.size() > 0) {
            for(int i= 0; i< goods_gallery_urls.size(); i++) {
                    picUrls.add(goods_gallery_urls.getString(i));
                    if (i == 0) {
                        picSelections.add(1);
                    } else {
                        picSelections.add(0);
                    }
            }
            shareAdapter.notifyDataSetChanged();
        } else {
            // Without a gallery, details are requested from cloud function "pdd_api" with
            // goods_sign as goods_id. A reply of the string "error", a null reply or an exception
            // leaves both lists empty.
            Tools.getInstance().ShowHud(PDDShareActivity.this);
            Map<String, Object> params = new HashMap<>();
            params.put("goods_id", goodsItem.getString("goods_sign"));
            params.put("api_type", "GET_ITEM_DETAIL" );
            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    Tools.getInstance().HideHud();
                    if (e == null && s != null && !s.equals("error")) {
                        JSONArray goods_gallery_urls = JSON.parseObject(s).getJSONArray("goods_gallery_urls");
                        if(goods_gallery_urls != null){
                            for(int i= 0; i< goods_gallery_urls.size(); i++) {
                                picUrls.add(goods_gallery_urls.getString(i));
                                if (i == 0) {
                                    picSelections.add(1);
                                } else {
                                    picSelections.add(0);
                                }
                            }
                        }
                    }
                    // Called in every case; on failure the lists are unchanged, so the row stays
                    // empty.
                    shareAdapter.notifyDataSetChanged();
                }
            }));
        }
        // Set after the gallery branch; the detail callback never reads it.
        shareTitle = goodsItem.getString("title");


        ViewGroup copy_content_vp = findViewById(R.id.copy_content_vp);
        copy_content_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyText(0);
            }
        });

        ViewGroup copy_code_vp = findViewById(R.id.copy_code_vp);
        copy_code_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyLink(0);
            }
        });

        ViewGroup save_img_vp = findViewById(R.id.save_img_vp);
        save_img_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().ShowToast(PDDShareActivity.this, "请稍等");
                saveImages();
            }
        });

        // Each share icon stores its channel code in its tag: 0 WeChat, 1 WeChat Moments, 2 QQ, 3
        // Qzone. shareTo maps these codes to channel names.
        ImageView share_image_wechat = findViewById(R.id.share_image_wechat);
        share_image_wechat.setTag(0);

        share_image_wechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo((Integer) v.getTag());
            }
        });

        ImageView share_image_wechatmoments = findViewById(R.id.share_image_wechatmoments);
        share_image_wechatmoments.setTag(1);

        share_image_wechatmoments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo((Integer) v.getTag());
            }
        });

        ImageView share_image_qq = findViewById(R.id.share_image_qq);
        share_image_qq.setTag(2);

        share_image_qq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo((Integer) v.getTag());
            }
        });
        ImageView share_image_qzone = findViewById(R.id.share_image_qzone);
        share_image_qzone.setTag(3);

        share_image_qzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareTo((Integer) v.getTag());
            }
        });
    }

    private ImageView genAdIconView;
    private TextView genAdPicView;
    private TextView shareText;
    /**
     * The first picture is always included, whatever its flag; others need flag 1. Flags [0,1,0,1]
     * over four URLs select URLs 0, 1 and 3.
     */
    protected void saveImages(){
        selectedPicUrls.clear();
        if(!picUrls.isEmpty()){
            selectedPicUrls.add(picUrls.get(0));
        }
        for(int i=1;i<picUrls.size();i++){
            if(picSelections.get(i) == 1){
                selectedPicUrls.add(picUrls.get(i));
            }
        }
        String text = shareText.getText().toString().replace("{购买链接}", purchaseLink);
        ShareUtil.saveImage(this, null,  selectedPicUrls, text);
    }

    /**
     * Index must be within picSelections. Flipping index 0 changes its flag, but saveImages and
     * shareTo still include the first picture.
     */
    public void togglePicSelection(int index){
        picSelections.set(index, picSelections.get(index) == 0 ? 1 : 0);
        shareAdapter.notifyDataSetChanged();
    }

    /**
     * Picks one of four templates by whether the coupon is positive and whether cashback is on.
     * The description falls back to the title when it is null or empty.
     */
    protected void updateShareText(){
        // A fractional coupon is taken off whole: 2.5 off a price of 10 gives a text price of 7.5.
        double couponDiscount = goodsItem.getDoubleValue("coupon_discount");
        double originPrice = goodsItem.getDoubleValue("price");  //原价
        double fanli = goodsItem.getDoubleValue("fanli");  //返现
        double afterCouponPrice = originPrice - couponDiscount;
        String desc = goodsItem.getString("desc");
        if(desc == null || desc.length() < 1) {
            desc = goodsItem.getString("title");
        }
        String download_url = Tools.getInstance().download_url;

        // Only a positive coupon shows both prices; otherwise one 秒杀价 is shown, so price 19.9 with
        // coupon 0 prints 19.9.
        if(couponDiscount > 0){
            if(fanliEnabled) {
                shareText.setText(String.format(Locale.CHINESE, "%s\n-----------\n【原价】%s元\n【券后价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s", desc, Tools.getInstance().getShowNumStr(originPrice), Tools.getInstance().getShowNumStr(afterCouponPrice), Tools.getInstance().getShowNumStr2(fanli), download_url));
            } else {
                shareText.setText(String.format(Locale.CHINESE, "%s\n-----------\n【原价】%s元\n【券后价】%s元\n-----------\n{购买链接}", desc, Tools.getInstance().getShowNumStr(originPrice), Tools.getInstance().getShowNumStr(afterCouponPrice)));
            }
        } else {
            if(fanliEnabled) {
                shareText.setText(String.format(Locale.CHINESE, "%s\n-----------\n【秒杀价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s", desc, Tools.getInstance().getShowNumStr(afterCouponPrice), Tools.getInstance().getShowNumStr2(fanli), download_url));
            } else {
                shareText.setText(String.format(Locale.CHINESE, "%s\n-----------\n【秒杀价】%s元\n-----------\n{购买链接}", desc, Tools.getInstance().getShowNumStr(afterCouponPrice)));
            }
        }
    }

    /**
     * Like copyText, fetches the link with type 0 first and re-enters here once it is set. Code 4
     * maps to "weibo", and any unmatched code keeps the "wechat" default.
     */
    protected void shareTo(int channel){
        if(purchaseLink == null){
            fetchPddUrl(0, channel);
        } else {
            String text = shareText.getText().toString().replace("{购买链接}", purchaseLink);
            String shareChannel = "wechat";
            switch (channel) {
                case 0:
                    shareChannel = "wechat";
                    break;
                case 1:
                    shareChannel = "wechat_circle";
                    break;
                case 2:
                    shareChannel = "qq";
                    break;
                case 3:
                    shareChannel = "qqzone";
                    break;
                case 4:
                    shareChannel = "weibo";
                    break;
            }
            // Same selection rule as saveImages: the first picture always goes in, and later ones
            // only when their flag is 1.
            selectedPicUrls.clear();
            if (!picUrls.isEmpty()) {
                selectedPicUrls.add(picUrls.get(0));
            }
            for (int i = 1; i < picUrls.size(); i++) {
                if (picSelections.get(i) == 1) {
                    selectedPicUrls.add(picUrls.get(i));
                }
            }
            ShareUtil.shareImage(PDDShareActivity.this, shareChannel, null, selectedPicUrls, text);
        }
    }
}
