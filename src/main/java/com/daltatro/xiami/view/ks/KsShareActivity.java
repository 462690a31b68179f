/*
 * Shows a share screen for one goods item passed as JSON in the intent extra "item", and lets the
 * user copy text or a link, save pictures or share to a social platform. The share text keeps a
 * "{购买链接}" placeholder that each action fills in only when it runs. The short link and share token
 * come from the "kuaishou_api" cloud function on first need; each action that finds them missing
 * calls requestShareLink, which caches them and then replays that action. picUrls and picSelected
 * are parallel lists kept by the picture strip's adapter and read by share and saveImage.
 * initViews must parse goodsItem before any other method runs, because they all read it.
 */
package com.daltatro.xiami.view.ks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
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

public class KsShareActivity extends AppCompatActivity {
    /**
     * Parsed in initViews; every later method reads item_id, price, coupon_discount, fanli, desc
     * or pics from it, so they all depend on initViews having got past its null check.
     */
    private JSONObject goodsItem=null;
    private ImageView genAdIconView;
    private TextView genAdPicView;
    private TextView shareTextView;
    private ShareRecyclerViewAdapter shareAdapter;
    /**
     * Drawn as a small white label near the top-left of the generated share image.
     */
    private String platformName="快手";
    private String imageUrl;
    private String title;
    /**
     * Stays null until requestShareLink succeeds; share, copyCode and copyContent treat null as
     * "not fetched yet".
     */
    private String shortLink;
    private String qrCodeUrl;
    /**
     * The share token wrapped in "##", so a token "abc" becomes "##abc##"; it replaces the
     * placeholder for saved images and for platforms above 1.
     */
    private String shareCode;
    /**
     * Holds the composed poster between generation and sharing; onDestroy recycles it.
     */
    private Bitmap shareBitmap;
    /**
     * picUrls and picSelected share indexes: picSelected.get(i) is 1 when picture i is chosen,
     * otherwise 0. selectedPicUrls is cleared and rebuilt on every share or save.
     */
    private ArrayList<String> picUrls=new ArrayList<>();
    private ArrayList<String> selectedPicUrls=new ArrayList<>();
    private ArrayList<Integer> picSelected =new ArrayList<>();
    /**
     * Ratio of the background drawable's width to a 750-unit design width; every coordinate and
     * size in generateShareImage is multiplied by it. For example, a 1500-px-wide drawable gives
     * 2.0, so the QR code becomes 320 px square.
     */
    private float scale=1.0f;
    /**
     * When pendingSave is true, generateShareImage saves instead of sharing and resets the flag.
     * fanliEnabled mirrors the stored "share_fanli" choice.
     */
    private boolean pendingSave =false,fanliEnabled;

    /**
     * Built during field initialisation, so it uses the looper of the thread that creates the
     * activity. What 0 posts is a failure toast; 1 expects obj to be a Bitmap array with the
     * header picture at index 0, and arg1 to be the platform passed on to share.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg){
            switch(msg.what) {
                case 0:{
                    Tools.getInstance().ShowToast(KsShareActivity.this,"生成分享图失败");
                    break;
                }
                case 1:{
                    Bitmap[] bitmaps=(Bitmap[])msg.obj;
                    generateShareImage(bitmaps[0],msg.arg1);
                    break;
                }
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    public KsShareActivity(){
        // Only a default; initViews overwrites it from MMKV storage.
        fanliEnabled =false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context and getResources below both go through DisplayUtil with the same argument,
        // so views and resources are built from one set of display metrics.
        super.attachBaseContext(DisplayUtil.attachBaseContext(newBase,1));
    }

    @Override
    public Resources getResources() {
        return DisplayUtil.getResources(this,super.getResources(),1);
    }

    /**
     * Copies only the bare short link. When the link is missing it fetches with type 2, and
     * requestShareLink calls back into this method once shortLink is set.
     */
    protected void copyCode(int platform){
        if(shortLink==null){
            requestShareLink(2,platform);
        }else{
            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData textCd = ClipData.newPlainText("惠汪",shortLink);
            clip.setPrimaryClip(textCd);
            Tools.getInstance().ShowToast(KsShareActivity.this,"链接已复制");
        }
    }
    /**
     * Copies the full displayed text with the placeholder swapped for the short link; a missing
     * link triggers a fetch with type 1, which replays this method.
     */
    protected void copyContent(int platform){
        if(shortLink==null){
            requestShareLink(1,platform);
        }else{
            String shareString=shareTextView.getText().toString().replace("{购买链接}",shortLink);
            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData textCd = ClipData.newPlainText("惠汪",shareString);
            clip.setPrimaryClip(textCd);
            Tools.getInstance().ShowToast(KsShareActivity.this,"文案已复制");
        }
    }

    /**
     * Fetches the short link and share token, caches them, then replays the action that asked for
     * them: type 0 share, 2 copyCode, 3 saveImage, any other copyContent. The replay does not loop
     * because shortLink is set first. A link of six characters or fewer shows a failure toast with
     * the progress overlay hidden and nothing cached. Needs a logged-in current user.
     */
    protected void requestShareLink(final int type, final int platform){
        // The progress overlay is shown before the async call and hidden first thing in the
        // callback, so every outcome below runs with it gone.
        Tools.getInstance().ShowHud(this);
        LCObject user=LCUser.getCurrentUser();
        Map<String,Object> dicParam=new HashMap<>();
        dicParam.put("api_type","GENERATE_URL");
        dicParam.put("goods_id",goodsItem.getString("item_id"));
        // The channel sent is the current user's integer invite_id converted to a string.
        dicParam.put("channel", String.valueOf(user.getInt("invite_id")));
        LCCloud.<String>callFunctionInBackground("kuaishou_api",dicParam).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                Tools.getInstance().HideHud();
                // A literal "error" result is handled like an exception or a null result.
                if(e==null&&result!=null&&!result.equals("error")){
                    try {
                        JSONObject json=JSON.parseObject(result);
                        if(json.getIntValue("code")==200){
                            JSONObject jsData = json.getJSONObject("data");
                            String tempUrl = jsData.getString("minaShortLink");
                            if(tempUrl!=null&&tempUrl.length()>6) {
                                shortLink = tempUrl;
                                String shareToken=jsData.getString("shareToken");
                                shareCode= String.format(Locale.CHINESE,"##%s##",shareToken);
                                if(type==0){
                                    share(platform);
                                }else if(type==2){
                                    copyCode(platform);
                                }else if(type==3){
                                    saveImage();
                                }else {
                                    copyContent(platform);
                                }
                            }else{
                                Tools.getInstance().ShowToast(KsShareActivity.this,"获取链接失败");
                            }
                        }else{
                            // Any code other than 200 shows the server's own msg text instead of
                            // the generic failure toast.
                            Tools.getInstance().ShowToast(KsShareActivity.this,json.getString("msg"));
                        }
                    }catch (JSONException je){
                        je.printStackTrace();
                        Tools.getInstance().ShowToast(KsShareActivity.this,"获取链接失败");
                    }
                }else{
                    Tools.getInstance().ShowToast(KsShareActivity.this,"获取链接失败");
                }
            }
        }));
    }

    /**
     * Layers the poster onto the share_image drawable in a fixed order, since each ImageUtil call
     * returns a new bitmap that later draws paint over. The order is QR code, header picture
     * scaled to 630 by 630 units, title, price lines and platform label. A null header shows a
     * failure toast and leaves shareBitmap unchanged.
     */
    protected void generateShareImage(Bitmap head,int type) {
        if(head!=null){
            shareBitmap=BitmapFactory.decodeResource(getResources(), R.drawable.share_image);
            scale=(float)((double)shareBitmap.getWidth()/750);
            Bitmap qrCode= QRCodeUtil.createQRCodeBitmap(qrCodeUrl,(int)(160*scale),(int)(160*scale));
            shareBitmap=ImageUtil.createWaterMaskImage(shareBitmap,qrCode, 550*scale,1070*scale);
            head=ImageUtil.scaleImage(head,(int)(630*scale),(int)(630*scale));
            shareBitmap=ImageUtil.createWaterMaskImage(shareBitmap,head,60*scale,220*scale);
            String title2=title;
            // The platform label is drawn later at almost the same origin (65,87 against 60,80),
            // so these eight spaces keep the title's first characters clear of it.
            title2="        "+title2;
            shareBitmap=ImageUtil.drawTextToBitmap(shareBitmap,title2,60*scale,80*scale,(int)(37*scale),0xff000000,(int)(630*scale),false,false);
            String strPrice="快手价 ¥"+Tools.getInstance().getShowNumStr(goodsItem.getDoubleValue("price"));
            shareBitmap=ImageUtil.drawTextToBitmap(shareBitmap,strPrice,60*scale,960*scale,(int)(32*scale),0xff888888,(int)(530*scale),true,false);
            strPrice="¥"+Tools.getInstance().getShowNumStr(goodsItem.getDoubleValue("coupon_discount"));
            shareBitmap=ImageUtil.drawTextToBitmap(shareBitmap,strPrice,510*scale,895*scale,(int)(40*scale),Color.WHITE,(int)(360*scale),true,false);
            // The after-coupon price is price minus coupon_discount; for example, 39.9 and 10 pass
            // 29.9 to getShowNumStr.
            strPrice="券后 ¥"+Tools.getInstance().getShowNumStr(goodsItem.getDoubleValue("price")-goodsItem.getDoubleValue("coupon_discount"));
            shareBitmap=ImageUtil.drawTextToBitmap(shareBitmap,strPrice,60*scale,875*scale,(int)(40*scale),0xffff0000,(int)(600*scale),true,false);
            shareBitmap=ImageUtil.drawTextToBitmap(shareBitmap,platformName,65*scale,87*scale,(int)(18*scale),Color.WHITE,(int)(600*scale),true,false);
            // The overlay is hidden here because generation is the last step before saving or
            // sharing hands off to ShareUtil.
            Tools.getInstance().HideHud();
            if(pendingSave){
                pendingSave =false;
                saveImage();
            }else {
                share(type);
            }
        }else{
            Tools.getInstance().ShowToast(KsShareActivity.this,"生成图片失败");
        }
    }

    protected void initViews(){
        // If parsing yields null, setup stops here and none of the click listeners below are
        // attached.
        String strItem=getIntent().getStringExtra("item");
        goodsItem=JSON.parseObject(strItem);
        if(goodsItem ==null){
            return;
        }
        BarUtils.addMarginTopEqualStatusBarHeight(findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });
        MMKV kv= MMKV.mmkvWithID("xmzk");
        // Restores the stored toggle before the first updateShareText call, so the initial text
        // matches the user's last choice.
        fanliEnabled=kv.getBoolean("share_fanli",false);
        genAdIconView=findViewById(R.id.gen_ad_icon);
        genAdPicView=findViewById(R.id.gen_ad_pic);
        shareTextView=findViewById(R.id.share_txt);
        imageUrl=goodsItem.getString("image");
        title=goodsItem.getString("title");
        ViewGroup showFanLi=findViewById(R.id.show_fanli);
        showFanLi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flipping the flag recolours the toggle and rebuilds the share text, which
                // replaces whatever placeholder text was showing before.
                fanliEnabled = !fanliEnabled;
                MMKV kv=MMKV.mmkvWithID("xmzk");
                SharedPreferences.Editor sharedata=kv.edit();
                sharedata.putBoolean("share_fanli",fanliEnabled);
                if(fanliEnabled){
                    genAdPicView.setTextColor(0xffff0000);
                    genAdIconView.setImageResource(R.drawable.selected);
                }else{
                    genAdPicView.setTextColor(0xff888888);
                    genAdIconView.setImageResource(R.drawable.unselected2);
                }
                updateShareText();
            }
        });
        if(fanliEnabled){
            genAdPicView.setTextColor(0xffff0000);
            genAdIconView.setImageResource(R.drawable.selected);
        }else{
            genAdPicView.setTextColor(0xff888888);
            genAdIconView.setImageResource(R.drawable.unselected2);
        }
        updateShareText();
        TextView fanli=findViewById(R.id.share_title);
        String strFanli=Tools.getInstance().getShowNumStr32(goodsItem.getDoubleValue("fanli"));
        fanli.setText(String.format(Locale.CHINESE,"您的返现预计为 ¥ %s",strFanli));
        RecyclerView shareRecyclerView =findViewById(R.id.share_pics);
        // A single-row horizontal staggered grid, so the pictures scroll sideways in one strip.
        shareRecyclerView.setLayoutManager(new MyStaggeredGridLayoutManager(1,StaggeredGridLayoutManager.HORIZONTAL));
        // The adapter is given the same picUrls and picSelected lists, so filling them below and
        // notifying is enough to update the strip.
        shareAdapter =new ShareRecyclerViewAdapter(this,null,picUrls, picSelected,5);
        shareRecyclerView.setAdapter(shareAdapter);
        JSONArray jsonArray=goodsItem.getJSONArray("pics");
        // The first picture is preselected; three pics give picSelected [1,0,0]. Without pics, the
        // item image is the only entry, with flag 0.
        if(jsonArray!=null&&jsonArray.size()>0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                picUrls.add(jsonArray.getString(i));
                if(i==0){
                    picSelected.add(1);
                }else {
                    picSelected.add(0);
                }
            }
            shareAdapter.notifyDataSetChanged();
        }else {
            picUrls.add(imageUrl);
            picSelected.add(0);
        }
        ViewGroup copyContentVp=findViewById(R.id.copy_content_vp);
        copyContentVp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KsShareActivity.this.copyContent(0);
            }
        });
        ViewGroup copyCodeVp=findViewById(R.id.copy_code_vp);
        copyCodeVp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KsShareActivity.this.copyCode(0);
            }
        });
        ViewGroup saveImgVp=findViewById(R.id.save_img_vp);
        saveImgVp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a waiting toast first, because saveImage may have to fetch the share token
                // before anything is saved.
                Tools.getInstance().ShowToast(KsShareActivity.this,"请稍等");
                KsShareActivity.this.saveImage();
            }
        });
        ImageView shareWechat=findViewById(R.id.share_image_wechat);
        // Tags 0 to 3 are the platform numbers that share maps to type strings; 0 and 1 also
        // decide that the short link, not the share code, goes into the text.
        shareWechat.setTag(0);
        shareWechat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KsShareActivity.this.share((int)v.getTag());
            }
        });
        ImageView shareWECHATMOMENTS=findViewById(R.id.share_image_wechatmoments);
        shareWECHATMOMENTS.setTag(1);
        shareWECHATMOMENTS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KsShareActivity.this.share((int)v.getTag());
            }
        });
        ImageView shareQQ=findViewById(R.id.share_image_qq);
        shareQQ.setTag(2);
        shareQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KsShareActivity.this.share((int)v.getTag());
            }
        });
        ImageView shareQzone=findViewById(R.id.share_image_qzone);
        shareQzone.setTag(3);
        shareQzone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KsShareActivity.this.share((int)v.getTag());
            }
        });
    }

    /**
     * Gated on shareCode rather than shortLink, because the saved text uses the share code; a
     * missing code fetches with type 3, which replays this method.
     */
    protected void saveImage(){
        if(shareCode ==null){
            requestShareLink(3,0);
        }else {
            selectedPicUrls.clear();
            // The first picture is always included whatever its flag; picUrls [a,b,c] with
            // picSelected [0,0,1] gives [a,c].
            if(!picUrls.isEmpty()) {
                selectedPicUrls.add(picUrls.get(0));
            }
            for(int i=1;i<picUrls.size();i++){
                if(picSelected.get(i)==1){
                    selectedPicUrls.add(picUrls.get(i));
                }
            }
            String shareString=shareTextView.getText().toString().replace("{购买链接}", shareCode);
            ShareUtil.saveImage(KsShareActivity.this,null,selectedPicUrls,shareString);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait before the layout is inflated.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_share2);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Hides an overlay that a request still in flight may have left, and frees the poster
        // bitmap's pixels.
        Tools.getInstance().HideHud();
        if(shareBitmap!=null) {
            shareBitmap.recycle();
            shareBitmap =null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the same slide-out animation as the toolbar button.
        // Returning false for every key leaves other keys to default handling.
        if(keyCode== KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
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
        // Clears any overlay still showing when the user comes back, for example from a share
        // target app.
        Tools.getInstance().HideHud();
    }

    /**
     * Flips picture index between 0 and 1 and redraws the strip; index must be inside picSelected.
     * Flipping index 0 has no effect on sharing, since share and saveImage always include that
     * picture.
     */
    public void toggleSelected(int index){
        picSelected.set(index, picSelected.get(index)==0?1:0);
        shareAdapter.notifyDataSetChanged();
    }

    protected void updateShareText(){
        LCUser.getCurrentUser();
        // Read as a double here, so a fractional discount is kept for the comparison and the
        // subtraction below.
        double couponDiscount=goodsItem.getDoubleValue("coupon_discount");
        double price=goodsItem.getDoubleValue("price");
        double fanli=goodsItem.getDoubleValue("fanli");
        // For example, a price of 39.9 and a discount of 10 give 29.9 for the 券后价 line. With no
        // coupon, the 秒杀价 line shows price2, which is the price less the non-positive discount.
        double price2=price-couponDiscount;
        String shareContent=goodsItem.getString("desc");
        // An empty or missing desc falls back to the item title as the opening line.
        if(shareContent==null||shareContent.length()<1){
            shareContent=title;
        }
        String downloadUrl=Tools.getInstance().download_url;
        // Chooses one of four templates by whether a coupon exists and whether rebate display is
        // on. The rebate versions add the rebate amount and the download URL. All four keep the
        // placeholder, which copy, share and save fill in later.
        if(couponDiscount>0) {
            if (fanliEnabled) {
                shareTextView.setText(String.format(Locale.CHINESE, "%s\n-----------\n【原价】%s元\n【券后价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s",
                        shareContent,
                        Tools.getInstance().getShowNumStr(price),
                        Tools.getInstance().getShowNumStr(price2),
                        Tools.getInstance().getShowNumStr2(fanli),
                        downloadUrl));
            }else{
                shareTextView.setText(String.format(Locale.CHINESE, "%s\n-----------\n【原价】%s元\n【券后价】%s元\n-----------\n{购买链接}",
                        shareContent,
                        Tools.getInstance().getShowNumStr(price),
                        Tools.getInstance().getShowNumStr(price2)));
            }
        } else {
            if (fanliEnabled) {
                shareTextView.setText(String.format(Locale.CHINESE, "%s\n-----------\n【秒杀价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s",
                        shareContent,
                        Tools.getInstance().getShowNumStr(price2),
                        Tools.getInstance().getShowNumStr2(fanli),
                        downloadUrl));
            }else{
                shareTextView.setText(String.format(Locale.CHINESE, "%s\n-----------\n【秒杀价】%s元\n-----------\n{购买链接}",
                        shareContent,
                        Tools.getInstance().getShowNumStr(price2)));
            }
        }
    }

    protected void share(int platform){
        if(shortLink ==null){
            requestShareLink(0,platform);
        }else {
            String shareString=shareTextView.getText().toString();
            // WeChat (0) and Moments (1) get the short link; QQ (2), Qzone (3) and higher get the
            // "##token##" share code.
            if(platform>1){
                shareString=shareString.replace("{购买链接}",shareCode);
            }else {
                shareString = shareString.replace("{购买链接}", shortLink);
            }
            // Platform 0 and any value not listed below keep the "wechat" default.
            String type="wechat";
            switch (platform){
                case 1:{
                    type="wechat_circle";
                    break;
                }
                case 2:{
                    type="qq";
                    break;
                }
                case 3:{
                    type="qqzone";
                    break;
                }
                case 4:{
                    type="weibo";
                    break;
                }
            }
            // Builds the picture list by the same rule as saveImage: the first picture always,
            // then each later one whose flag is 1.
            selectedPicUrls.clear();
            if(!picUrls.isEmpty()) {
                selectedPicUrls.add(picUrls.get(0));
            }
            for(int i=1;i<picUrls.size();i++){
                if(picSelected.get(i)==1){
                    selectedPicUrls.add(picUrls.get(i));
                }
            }
            ShareUtil.shareImage(KsShareActivity.this,type,null,selectedPicUrls,shareString);
        }
    }
}
