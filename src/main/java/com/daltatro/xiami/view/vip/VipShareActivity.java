/*
 * Builds a promotional text for one product, which arrives as JSON in the "item" intent extra, and
 * lets the user copy that text or the purchase link, save pictures, or send them to chat and
 * social targets. The purchase link is not known at start. shareLink stays null until
 * fetchShareUrl gets it from the "vip_api" cloud function, and copyText, copyLink, saveImage and
 * shareTo each go through that fetch first, then run again from its callback once the link is
 * stored. The share text sits in shareTextView with a link placeholder, and each action replaces
 * the placeholder only in the string it sends. Picture choices live in the parallel lists picUrls
 * and picChecked. The message handler can also compose a poster bitmap through buildShareImage.
 */
package com.daltatro.xiami.view.vip;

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

public class VipShareActivity extends AppCompatActivity {
    /**
     * Product JSON parsed from the intent in initViews. Methods other than initViews read prices,
     * title and ids from it without a null check.
     */
    private JSONObject item = null;
    private ImageView fanliIcon;

    private ShareRecyclerViewAdapter picsAdapter;
    /**
     * Label drawn onto the poster by buildShareImage at nearly the same point as the title's first
     * line.
     */
    private String brandName = "唯品会";

    private String title;
    /**
     * Stays null until fetchShareUrl accepts a reply. The null test in each action method is what
     * starts the fetch. Once set, the link is never cleared, so later actions reuse it without
     * another call.
     */
    private String shareLink;

    /**
     * Main product image, used as the only picture when the item has no "pics" array.
     */
    private String imageUrl;
    private ArrayList<String> picUrls = new ArrayList<>();

    /**
     * Rebuilt from scratch by saveImage and shareTo just before each use.
     */
    private ArrayList<String> selectedPicUrls = new ArrayList<>();
    /**
     * Parallel to picUrls: entry i is 1 when picture i is selected and 0 otherwise.
     */
    private ArrayList<Integer> picChecked = new ArrayList<>();

    private Bitmap shareBitmap;
    /**
     * Ratio of the poster background's width to a 750-wide layout; every coordinate and size in
     * buildShareImage is multiplied by it.
     */
    private float imageScale = 1f;
    /**
     * When true, the next finished poster is saved instead of shared; the flag is cleared as soon
     * as it is used.
     */
    private boolean savePending = false;

    /**
     * Loaded from and saved to the MMKV key "share_fanli". It chooses the share-text templates
     * that add the cashback line and the download link.
     */
    private boolean fanliEnabled;
    private TextView fanliLabel;

    private TextView shareTextView;

    @Override
    protected void attachBaseContext(Context newBase){
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase,1.0f));
    }

    @Override
    public Resources getResources(){
        return DisplayUtil.getResources(this,super.getResources(),1.0f);
    }

    /**
     * Copies the bare purchase link. Without a link, fetchShareUrl(2, position) starts, and its
     * callback calls back here, now taking the copy branch; position is only carried along.
     */
    protected void copyLink(int position){
        if(shareLink ==null){
            fetchShareUrl(2,position);
        }else {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("惠汪", shareLink);
            cmb.setPrimaryClip(clipData);
            Tools.getInstance().ShowToast(this,"链接已复制");
        }
    }

    protected void copyText(int position){
        if(shareLink ==null){
            fetchShareUrl(1,position);
        }else {
            // Only the copied string has the placeholder replaced. The view keeps the placeholder,
            // so updateShareText can rebuild it later without losing the link.
            String shareText = shareTextView.getText().toString().replace("{购买链接}", shareLink);

            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("惠汪", shareText);
            cmb.setPrimaryClip(clipData);

            Tools.getInstance().ShowToast(this,"文案已复制");
        }
    }

    protected void buildShareImage(Bitmap bitmap, int position){
        if(bitmap!=null){
            // The background resource is decoded fresh on each call. Each step below returns a new
            // bitmap layered over the previous one, so later draws sit on top: QR code, then
            // product picture, then the text lines.
            shareBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.share_image);

            // Example: a background 1500 pixels wide gives imageScale 2.0. The QR code is then 320
            // by 320 with offsets 1100 and 2140, and the product picture becomes 1260 by 1260 with
            // offsets 120 and 440.
            imageScale = (float) (shareBitmap.getWidth()/750.0);
            Bitmap qrBitmap = QRCodeUtil.createQRCodeBitmap(shareLink,
                                (int) (160*imageScale),(int) (160*imageScale));
            shareBitmap = ImageUtil.createWaterMaskImage(shareBitmap, qrBitmap,
                    550*imageScale, 1070*imageScale);

            bitmap = ImageUtil.scaleImage(bitmap,(int)(630*imageScale),(int)(630*imageScale));
            shareBitmap = ImageUtil.createWaterMaskImage(shareBitmap, bitmap,
                    60*imageScale, 220*imageScale);

            // The eight leading spaces push the title's first line to the right. This leaves room
            // at its start for brandName, which is drawn in white at almost the same point.
            shareBitmap = ImageUtil.drawTextToBitmap(shareBitmap,"        "+title,
                    60*imageScale, 80*imageScale,
                    (int)(37*imageScale),Color.BLACK,(int)(630*imageScale), false, false);

            shareBitmap = ImageUtil.drawTextToBitmap(shareBitmap,"唯品会价 \u00A5"+ Tools.getInstance().getShowNumStr(item.getDoubleValue("price")),
                    60*imageScale, 960*imageScale,
                    (int)(32*imageScale),Color.GRAY,(int)(530*imageScale), true, false);

            shareBitmap = ImageUtil.drawTextToBitmap(shareBitmap,"\u00A5"+ Tools.getInstance().getShowNumStr(item.getDoubleValue("coupon_discount")),
                    510*imageScale, 895*imageScale,
                    (int)(40*imageScale),Color.WHITE,(int)(360*imageScale), true, false);

            // The after-coupon price is price minus coupon_discount, so 99 and 20 give 79;
            // updateShareText uses the same subtraction.
            shareBitmap = ImageUtil.drawTextToBitmap(shareBitmap,"券后 \u00A5"+ Tools.getInstance().getShowNumStr(item.getDoubleValue("price") - item.getDoubleValue("coupon_discount")),
                    60*imageScale, 875*imageScale,
                    (int)(40*imageScale),Color.RED,(int)(600*imageScale), true, false);

            shareBitmap = ImageUtil.drawTextToBitmap(shareBitmap,brandName,
                    60*imageScale, 87*imageScale,
                    (int)(17*imageScale),Color.WHITE,(int)(600*imageScale), true, false);

            Tools.getInstance().HideHud();

            // The finished poster goes either to saveImage or to shareTo with the position that
            // arrived with the picture.
            if(savePending){
                savePending = false;
                saveImage();
            }else{
                shareTo(position);
            }
        }else{
            // A null picture only shows a toast, and shareBitmap keeps whatever it held before.
            Tools.getInstance().ShowToast(this,"生成图片失败");
        }
    }

    // actionType: 0 share, 1 copy text, 2 copy link, 3 save image
    protected void fetchShareUrl(int actionType,int position) {
        // The callback hides the HUD first, before any check, so every reply path clears it.
        Tools.getInstance().ShowHud(this);
        LCObject user = LCUser.getCurrentUser();

        Map<String,Object> params = new HashMap<>();
        params.put("api_type", "GENERATE_URL");
        // The request carries the product's item_id and the current user's object id.
        params.put("materialIds", this.item.getString("item_id"));
        params.put("statParam", user.getObjectId());

        LCCloud.<String>callFunctionInBackground("vip_api",
                params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

            @Override
            public void done(String object, LCException avException) {
                Tools.getInstance().HideHud();

                // On any cloud error, or a null or "error" reply, a message is shown and the call
                // ends once the HUD is hidden.
                if (null != avException || object==null || object.equals("error")) {
                    Tools.getInstance().ShowToast(VipShareActivity.this,"出错，请重试 或 联系客服");
                    return;
                }

                try {
                    JSONObject json = JSON.parseObject(object);
                    int status_code = json.getIntValue("status_code");
                    if (status_code == 200) {
                        // Only the first entry of urlInfoList is read.
                        JSONArray data = json.getJSONObject("data").getJSONArray("urlInfoList");
                        String url = data.getJSONObject(0).getString("url");
                        // The link is stored only when it contains "http" and is longer than six
                        // characters. Otherwise the callback ends with no toast, shareLink stays
                        // null, and the next action fetches again.
                        if(url != null && url.contains("http") && url.length()>6){
                            shareLink = url;
                            // The requested action now finds shareLink set and takes its
                            // non-fetching branch, so this does not loop.
                            if(actionType==0){
                                shareTo(position);
                            }else if(actionType==2) {
                                copyLink(position);
                            }else if(actionType==3) {
                                saveImage();
                            }else {
                                copyText(position);
                            }
                        }
                    } else {
                        Tools.getInstance().ShowToast(VipShareActivity.this,"出错，请重试 或 联系客服");
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

        }));
    }

    /**
     * Reads the item, fills the views and wires every button. If the extra does not parse to an
     * object, it returns before any listener is attached.
     */
    protected void initViews() {
        String itemJson = getIntent().getStringExtra("item");
        item = JSON.parseObject(itemJson);
        if(item==null){
            return;
        }

        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white))
                .setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));

        //返回按钮
        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        // The "xmzk" store keeps the cashback toggle across launches.
        MMKV mmkv_default = MMKV.mmkvWithID("xmzk");
        fanliEnabled = mmkv_default.getBoolean("share_fanli",false);

        fanliIcon = findViewById(R.id.gen_ad_icon);
        fanliLabel = findViewById(R.id.gen_ad_pic);
        shareTextView = findViewById(R.id.share_txt);

        ViewGroup showFanli = findViewById(R.id.show_fanli);
        showFanli.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                fanliEnabled = !fanliEnabled;
                MMKV mmkv_default = MMKV.mmkvWithID("xmzk");
                // MMKV writes on each put, so no commit follows the edit() call.
                mmkv_default.edit().putBoolean("share_fanli",fanliEnabled);

                if(fanliEnabled){
                    fanliLabel.setTextColor(0xffff0000);
                    fanliIcon.setImageResource(R.drawable.selected);
                }else {
                    fanliLabel.setTextColor(Color.GRAY);
                    fanliIcon.setImageResource(R.drawable.unselected2);
                }
                // The text must be rebuilt because copy, share and save read it back from
                // shareTextView.
                updateShareText();
            }
        });

        title = item.getString("title");

        // Same styling as the toggle handler, so the first screen matches the stored flag.
        if(fanliEnabled){
            fanliLabel.setTextColor(0xffff0000);
            fanliIcon.setImageResource(R.drawable.selected);
        }else {
            fanliLabel.setTextColor(Color.GRAY);
            fanliIcon.setImageResource(R.drawable.unselected2);
        }
        updateShareText();

        TextView shareTitle = findViewById(R.id.share_title);
        shareTitle.setText(String.format(Locale.CHINESE,"您的返现预计为 \u00A5 %s",
                Tools.getInstance().getShowNumStr32(this.item.getDoubleValue("fanli"))));

        RecyclerView recyclerView_shares = findViewById(R.id.share_pics);
        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(StaggeredGridLayoutManager.VERTICAL, StaggeredGridLayoutManager.HORIZONTAL);
        recyclerView_shares.setLayoutManager(layoutManager);
        picsAdapter = new ShareRecyclerViewAdapter(VipShareActivity.this,null,picUrls,picChecked,3);
        recyclerView_shares.setAdapter(picsAdapter);

        imageUrl = item.getString("image");
        JSONArray pics = item.getJSONArray("pics");
        // With no "pics", the main image is the only entry and its flag is 0, but it is still sent
        // because the first picture always is. Otherwise the first gallery picture starts
        // selected.
        if(pics == null || pics.size() <= 0){
            picUrls.add(imageUrl);
            picChecked.add(0);
        }else {
            for(int i=0;i<pics.size();i++){
                picUrls.add(pics.getString(i));
                if(i==0){
                    picChecked.add(1);
                }else {
                    picChecked.add(0);
                }
            }
            picsAdapter.notifyDataSetChanged();
        }

        ViewGroup copyContentVP = findViewById(R.id.copy_content_vp);
        copyContentVP.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                copyText(0);
            }
        });

        ViewGroup copyLinkVP = findViewById(R.id.copy_code_vp);
        copyLinkVP.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                copyLink(0);
            }
        });

        ViewGroup save_img_vp = findViewById(R.id.save_img_vp);
        save_img_vp.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Tools.getInstance().ShowToast(VipShareActivity.this,"请稍等");
                saveImage();
            }
        });

        ImageView share_image_wechat = findViewById(R.id.share_image_wechat);
        // Tags 0 to 3 are the positions that shareTo maps to target names.
        share_image_wechat.setTag(0);
        share_image_wechat.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                shareTo((int)v.getTag());
            }
        });

        ImageView share_image_wechatmoments = findViewById(R.id.share_image_wechatmoments);
        share_image_wechatmoments.setTag(1);
        share_image_wechatmoments.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                shareTo((int)v.getTag());
            }
        });

        ImageView share_image_qq = findViewById(R.id.share_image_qq);
        share_image_qq.setTag(2);
        share_image_qq.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                shareTo((int)v.getTag());
            }
        });

        ImageView share_image_qzone = findViewById(R.id.share_image_qzone);
        share_image_qzone.setTag(3);
        share_image_qzone.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                shareTo((int)v.getTag());
            }
        });
    }

    /**
     * Without a link, it starts fetchShareUrl(3, 0) and returns, and the callback calls saveImage
     * again. Otherwise it hands the picture list, shareBitmap and the filled-in text to
     * ShareUtil.saveImage.
     */
    protected void saveImage(){
        if(shareLink == null){
            fetchShareUrl(3,0);
            return;
        }
        selectedPicUrls.clear();
        // Example: picUrls [a, b, c] with picChecked [0, 1, 0] gives [a, b]. The first picture is
        // added even when unchecked, so index 0's flag has no effect here.
        if(!picUrls.isEmpty()){
            selectedPicUrls.add(picUrls.get(0));
        }
        for (int i=1;i<picUrls.size();i++){
            if(picChecked.get(i)==1){
                selectedPicUrls.add(picUrls.get(i));
            }
        }
        String shareText = shareTextView.getText().toString().replace("{购买链接}", shareLink);
        ShareUtil.saveImage(VipShareActivity.this, shareBitmap,selectedPicUrls, shareText);
    }

    /**
     * Flips one picture's 0/1 flag and redraws the whole list; idx must be a valid index into
     * picChecked. Flipping index 0 does not change what saveImage and shareTo send, since both
     * always include the first picture.
     */
    public void togglePicSelected(int idx){
        picChecked.set(idx,picChecked.get(idx)==0?1:0);
        picsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_share2);

        // initViews must run after setContentView because it looks up views from that layout.
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Hides any HUD a pending fetch may have left showing, then recycles the poster bitmap.
        Tools.getInstance().HideHud();
        if (shareBitmap != null) {
            shareBitmap.recycle();
            shareBitmap = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes with the same animation as the back button. The method returns false for
        // every key, back included.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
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

        // Clears any HUD still showing when the screen returns.
        Tools.getInstance().HideHud();
    }

    /**
     * Picks one of four templates. A coupon_discount above zero shows the original and
     * after-coupon prices; otherwise there is a single price line. The cashback toggle adds a
     * cashback line and the download link, and every template carries the link placeholder that
     * the actions replace.
     */
    protected void updateShareText(){
        LCUser.getCurrentUser();
        // The discount is read as a double, as buildShareImage reads it.
        double couponDiscount =item.getDoubleValue("coupon_discount");
        double price =item.getDoubleValue("price");
        double fanli =item.getDoubleValue("fanli");

        // Example: price 99 and coupon_discount 20 give finalPrice 79; with no coupon, finalPrice
        // equals price.
        double finalPrice = price-couponDiscount;
        String desc = item.getString("desc");
        // Falls back to the title when desc is missing or empty.
        if(desc==null || desc.length()<1){
            desc = this.title;
        }

        String download_url = Tools.getInstance().download_url;

        if(couponDiscount>0){
            if(fanliEnabled){
                shareTextView.setText(String.format(Locale.CHINESE,
                        "%s\n" +
                                "-----------\n" +
                                "【原价】%s元\n【券后价】%s元\n" +
                                "【惠汪App下单】再返%s元\n" +
                                "-----------\n" +
                                "{购买链接}\n" +
                                "-----------\n" +
                                "【下载链接】%s",
                        desc, Tools.getInstance().getShowNumStr(price),
                        Tools.getInstance().getShowNumStr(finalPrice),
                        Tools.getInstance().getShowNumStr2(fanli),
                        download_url));
            }else {
                shareTextView.setText(String.format(Locale.CHINESE,
                        "%s\n" +
                                "-----------\n" +
                                "【原价】%s元\n【券后价】%s元\n" +
                                "-----------\n" +
                                "{购买链接}",
                        desc, Tools.getInstance().getShowNumStr(price),
                        Tools.getInstance().getShowNumStr(finalPrice)));
            }
        }else {
            if(fanliEnabled){
                shareTextView.setText(String.format(Locale.CHINESE,
                    "%s\n" +
                        "-----------\n" +
                        "【秒杀价】%s元\n" +
                        "【惠汪App下单】再返%s元\n" +
                        "-----------\n" +
                        "{购买链接}\n" +
                        "-----------\n" +
                        "【下载链接】%s",
                 desc, Tools.getInstance().getShowNumStr(finalPrice),
                     Tools.getInstance().getShowNumStr2(fanli),
                    download_url));
            }else {
                shareTextView.setText(String.format(Locale.CHINESE,
                        "%s\n" +
                                "-----------\n" +
                                "【秒杀价】%s元\n" +
                                "-----------\n" +
                                "{购买链接}",
                        desc, Tools.getInstance().getShowNumStr(finalPrice)));
            }
        }
    }

    /**
     * Positions 1 to 4 select wechat_circle, qq, qqzone and weibo; 0 or any other value keeps
     * "wechat". Without a link, fetchShareUrl(0, position) runs first and calls back here.
     */
    protected void shareTo(int position){
        if(shareLink ==null){
            fetchShareUrl(0,position);
        }else {
            String shareText = shareTextView.getText().toString().replace("{购买链接}",shareLink);
            String shareType = "wechat";
            switch (position){
                case 1:
                    shareType = "wechat_circle";
                    break;
                case 2:
                    shareType = "qq";
                    break;
                case 3:
                    shareType = "qqzone";
                    break;
                case 4:
                    shareType = "weibo";
                    break;
            }
            // Same selection rule as saveImage: the first picture always, the others only when
            // checked.
            selectedPicUrls.clear();
            if(!picUrls.isEmpty()){
                selectedPicUrls.add(picUrls.get(0));
            }
            for (int i=1;i<picUrls.size();i++){
                if(picChecked.get(i)==1){
                    selectedPicUrls.add(picUrls.get(i));
                }
            }

            ShareUtil.shareImage(VipShareActivity.this, shareType,null,
                    selectedPicUrls, shareText);
        }
    }

    // receives the downloaded picture (what == 1) to build the share image
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {

            // What 0 shows a failure toast. What 1 expects a Bitmap array in obj and the share
            // position in arg1, and builds the poster from the first bitmap. Other codes are
            // ignored, and false is returned in every case.
            switch (msg.what){
                case 0:
                    Tools.getInstance().ShowToast(VipShareActivity.this,"生成分享图失败");
                    break;
                case 1:
                    Bitmap[] bms = (Bitmap[])msg.obj;
                    if(bms!=null && bms.length>0){
                        buildShareImage(bms[0],msg.arg1);
                    }else {
                        Tools.getInstance().ShowToast(VipShareActivity.this,"图片下载失败");
                    }
                    break;
            }
            return false;
        }
    });

}
