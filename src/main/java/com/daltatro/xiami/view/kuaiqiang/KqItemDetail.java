/*
 * Shows one flash-sale item, passed in as a cloud object under the "data" extra, and builds its
 * screen in setupViews from the object's fields and its material_info JSON. The screen has a
 * sale-state label derived from the hourType extra, main and detail video covers, one
 * image-and-text block per material entry, the price, a buy button and a reminder button. Share
 * and copy taps go to shareVideo, shareImage and copyText. shareVideo keeps downloaded file paths
 * in downloadedFiles so the same URL is fetched once per activity. The reminderSet flag is shared
 * by the startup reminder lookup, the reminder click handler and the save callback.
 */
package com.daltatro.xiami.view.kuaiqiang;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.DownloadUtil;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.ShareManager;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jiukuai.VideoWebView;
import com.daltatro.xiami.widget.GlideApp;

import gdut.bsx.share2.FileUtil;
import gdut.bsx.share2.Share2;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;

public class KqItemDetail extends AppCompatActivity {

    /**
     * Item record taken from the launching intent; when it is null, setupViews stops right after
     * wiring the back button.
     */
    private AVObject itemData = null;


    /**
     * Parsed form of the item's material_info string, holding the video URLs and the
     * seckill_content array. The click handlers read it without a null check, which holds because
     * setupViews returns before creating any handler when it is null.
     */
    private JSONObject materialInfo = null;

    /**
     * Maps a remote video URL to the local path of its finished download, so a repeat share skips
     * the download. It lives only as long as this activity instance.
     */
    private Map<String,String> downloadedFiles = new HashMap<String, String>();

    /**
     * Dialog for the download currently in progress; each new download replaces it, and the
     * listener callbacks update or cancel whichever dialog was stored last.
     */
    private MaterialDialog progressDialog = null;

    /**
     * True once a reminder is known to exist or a create has started; the reminder click handler
     * reads it to refuse a second create.
     */
    private boolean  reminderSet =  false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Locks the screen to portrait, so the sizes computed from the screen width in setupViews
        // stay valid for the activity's lifetime.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_kuaiqiang);
        // The item arrives as a parcelable extra; a missing extra leaves itemData null and the
        // screen mostly unfilled.
        itemData = (AVObject) getIntent().getParcelableExtra("data");


        setupViews();
    }

    /**
     * Wires the views in a fixed order. The back button comes first so it works even when the item
     * or its material JSON is missing, in which case the method returns early and the rest of the
     * layout keeps its defaults.
     */
    protected void  setupViews(){

        ((ImageButton) findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                KqItemDetail.this.finish();
                KqItemDetail.this.overridePendingTransition( R.anim.anim_no, R.anim.slide_right);
            }
        });

        if (itemData == null) return;

        String materialString = itemData.getString("material_info");
        if (materialString != null) {
            materialInfo = JSONObject.parseObject(materialString);
        }
        // Covers both a null material_info field and a string that parses to null; every later
        // step depends on materialInfo.
        if (materialInfo == null) return;


        ViewGroup topvp = (ViewGroup) findViewById(R.id.top_vp);
        if (Build.VERSION.SDK_INT >= 21) {
            topvp.setElevation(QiandaoUtil.dip2px(this, 5));
        }

        // A missing extra gives 25, the 'now selling' default. Values below 6 mean yesterday, 11
        // to 24 mean tomorrow, and 7 to 10 compare the clock with a per-slot hour. A value of
        // exactly 6 enters the last branch but matches no slot, so it keeps the default.
        int hourType = getIntent().getIntExtra("hourType", 25);
        String state = "正在快抢中";
        if (hourType < 6){
            state = "昨日开抢";
        }
        else if (hourType >= 25){
            state = "正在快抢中";
        }
        else if (hourType > 10){
            state = "明日开抢";
        }
        else if (hourType >= 6 && hourType <= 10){
            // Example: hourType 8 at 11:30 gives hour 11, which is below 12, so the label becomes
            // 'coming soon'. At 12:00 or later it keeps the 'now selling' default.
            Calendar cal = Calendar.getInstance();
            int hour = cal.get(Calendar.HOUR_OF_DAY);

            if (hourType == 7){
                if (hour < 10) state = "即将开抢";
            }

            if (hourType == 8){
                if (hour < 12) state = "即将开抢";
            }

            if (hourType == 9){
                if (hour < 15) state = "即将开抢";
            }

            if (hourType == 10){
                if (hour < 20) state = "即将开抢";
            }
        }
        TextView t = (TextView)findViewById(R.id.state);
        t.setText(state);

        TextView appname = (TextView)findViewById(R.id.app_name);
        String shortTitle = itemData.getString("shorttitle");
        if (shortTitle == null) shortTitle = "";
        // The app_name view gets the short title with its full-width brackets removed, while the
        // title view below shows the raw text. A null title becomes empty in both.
        String name = shortTitle.replace("【","").replace("】","");
        appname.setText(name);

        TextView title = (TextView)findViewById(R.id.title);
        if (itemData.getString("shorttitle") == null){
            title.setText("");
        }
        else {
            title.setText(itemData.getString("shorttitle"));
        }

        ViewGroup mainVp = (ViewGroup) findViewById(R.id.item_vp);
        if (Build.VERSION.SDK_INT >= 21) {
            mainVp.setElevation(QiandaoUtil.dip2px(this, 5));
        }


        // The main cover is a square three quarters of the screen wide; for example, a width of
        // 1080 px gives 810 px. The override below uses the same size so Glide decodes at that
        // size.
        int w = (Tools.getInstance().screenWidth * 3) / 4;

        ImageView mainImg = (ImageView)findViewById(R.id.main_video);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mainImg.getLayoutParams();
        lp.height = w;
        lp.width= w;
        mainImg.setLayoutParams(lp);


        String main_video_cover = itemData.getString("main_video_cover");
        // Relative cover paths get the image host prepended; a value that already contains "http"
        // is used as given.
        if(main_video_cover != null && !main_video_cover.contains("http")){
            main_video_cover = "http://img.haodanku.com"+main_video_cover;
        }

        // The width and interlace parameters are added only to a non-null URL, and w matches the
        // view size set above.
        if (main_video_cover != null) {
            main_video_cover = QiniuImageUtil.setWidth(main_video_cover,w);
            main_video_cover = QiniuImageUtil.setInterlace(main_video_cover);
        }

        // 加载图片
        GlideApp
                .with(this)
                .load(main_video_cover)
                // 配置加载中展位图
                .placeholder(ContextCompat.getDrawable(this,R.drawable.pic_bg))
                .override(w,w)
                .into(mainImg);


        mainImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(KqItemDetail.this, VideoWebView.class);
                // The video URL is read from materialInfo when the tap happens, not when the
                // listener is created.
                intent.putExtra("videoUrl",materialInfo.getString("main_video_url"));
                intent.putExtra("title",itemData.getString("shorttitle"));
                startActivity(intent);
                KqItemDetail.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });


        TextView descView = (TextView)findViewById(R.id.main_desc);
        descView.setText(itemData.getString("desc"));
        LinearLayout.LayoutParams paramsdesc = (LinearLayout.LayoutParams) descView.getLayoutParams();//取控件textView当前的布局参数
        // The description is 30 dp wider than the main image so it lines up just outside the
        // cover's edges.
        paramsdesc.width = w + QiandaoUtil.dip2px(this,30);//宽度为图片宽度再加 30dp
        descView.setLayoutParams(paramsdesc);


        TextView shareMainVideo = (TextView)findViewById(R.id.share_main_video);
        shareMainVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main video is shared with the item description as its caption, and
                // shareVideo copies that caption to the clipboard first.
                shareVideo(materialInfo.getString("main_video_url"),itemData.getString("desc"));
            }
        });


        TextView shareMainImage = (TextView)findViewById(R.id.share_main_text);
        shareMainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the description only; a null or empty description does nothing in
                // copyText.
                copyText(false,itemData.getString("desc"));
            }
        });

        // Detail media use 13/20 of the screen width; for example, 1080 px gives 702 px. The same
        // w2 sizes the material images below.
        int w2 = (Tools.getInstance().screenWidth * 13) / 20;

        ImageView dvImg = (ImageView)findViewById(R.id.detail_video);
        TextView shareDetailVideo = (TextView)findViewById(R.id.share_detail_video);

        String detial_video_cover = itemData.getString("detial_video_cover");
        // The detail-video section is built only when a cover exists; otherwise its container,
        // image and share button are all set to GONE so no empty space remains.
        if (detial_video_cover != null && detial_video_cover.length() > 0){
            FrameLayout.LayoutParams lpdv = (FrameLayout.LayoutParams) dvImg.getLayoutParams();
            lpdv.height = w2;
            lpdv.width= w2;
            dvImg.setLayoutParams(lpdv);


            dvImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(KqItemDetail.this, VideoWebView.class);
                    intent.putExtra("videoUrl",materialInfo.getString("detail_video_url"));
                    intent.putExtra("title",itemData.getString("shorttitle"));
                    startActivity(intent);
                    KqItemDetail.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

            // 加载图片
            detial_video_cover = QiniuImageUtil.setWidth(detial_video_cover,w2);
            detial_video_cover = QiniuImageUtil.setInterlace(detial_video_cover);

            GlideApp
                    .with(this)
                    .load(detial_video_cover)
                    // 配置加载中展位图
                    .placeholder(ContextCompat.getDrawable(this,R.drawable.pic_bg))
                    .override(w2,w2)
                    .into(dvImg);


            shareDetailVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail video is shared with empty text, so copyText skips the clipboard
                    // and shows no toast for it.
                    shareVideo(materialInfo.getString("detail_video_url"),"");
                }
            });

        }
        else{

            ViewGroup dvVP = (ViewGroup)findViewById(R.id.d_v_vp);
            dvVP.setVisibility(View.GONE);

            dvImg.setVisibility(View.GONE);
            shareDetailVideo.setVisibility(View.GONE);
        }




        //设置详情
        ViewGroup materialVp = (ViewGroup) findViewById(R.id.material);
        if (Build.VERSION.SDK_INT >= 21) {
            materialVp.setElevation(QiandaoUtil.dip2px(this, 5));
        }


        if (materialInfo != null){

            // Each seckill_content entry appends three views to the material container in order:
            // an image, the centered text, and a row holding the share and copy buttons.
            JSONArray mis = materialInfo.getJSONArray("seckill_content");

            if (mis != null){
                for (int i = 0;i<mis.size();i++){

                    JSONObject mi = mis.getJSONObject(i);

                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams paramsImageView = new LinearLayout.LayoutParams(w2,ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramsImageView.gravity = Gravity.CENTER_HORIZONTAL;
                    paramsImageView.setMargins(0,QiandaoUtil.dip2px(this,15),0,0);
                    materialVp.addView(imageView,paramsImageView);

                    // The image key from the entry is joined to the host with a "-600" suffix; the
                    // same URL is stored for sharing.
                    String imageUrl = "http://img.haodanku.com/"+ mi.getString("img")+"-600";
                    Glide.with(this).load(imageUrl).into(imageView);

                    // The text is unescaped first so that entity-escaped markup becomes real tags,
                    // which Html.fromHtml then renders.
                    String text = StringEscapeUtils.unescapeHtml4(mi.getString("text"));
                    Spanned sp = Html.fromHtml(text);

                    TextView tv = new TextView(this);
                    tv.setText(sp);
                    tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    tv.setTextColor(Color.BLACK);
                    tv.setTextSize(14);

                    // The text block is 10 dp wider than its image and has 15 dp margins above and
                    // below.
                    LinearLayout.LayoutParams paramsTV = new LinearLayout.LayoutParams(w2 + QiandaoUtil.dip2px(this,10),ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramsTV.gravity = Gravity.CENTER_HORIZONTAL;
                    paramsTV.setMargins(0,QiandaoUtil.dip2px(this,15),0,QiandaoUtil.dip2px(this,15));
                    materialVp.addView(tv,paramsTV);


                    LinearLayout ll = new LinearLayout(this);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    paramsLL.gravity = Gravity.CENTER_HORIZONTAL;

                    paramsLL.setMargins(0,0,0,QiandaoUtil.dip2px(this,25));
                    materialVp.addView(ll,paramsLL);


                    TextView shareTV = new TextView(this);
                    shareTV.setText("分享图片");
                    shareTV.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    shareTV.setBackgroundColor(ContextCompat.getColor(this, R.color.ltColorPrimary2));
                    shareTV.setTextSize(12);
                    shareTV.setPadding(QiandaoUtil.dip2px(this,5),QiandaoUtil.dip2px(this,5),QiandaoUtil.dip2px(this,5),QiandaoUtil.dip2px(this,5));
                    LinearLayout.LayoutParams paramsShareTV = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    ll.addView(shareTV,paramsShareTV);

                    Map<String,String> shareData = new HashMap<String, String>();
                    shareData.put("image",imageUrl);
                    // The copied text only has <br> turned into newlines; any other tags stay in
                    // it as written.
                    String copyText = text.replaceAll("<br>","\n");
                    shareData.put("text",copyText);

                    // The image URL and text travel in the view's tag, so each listener reads the
                    // values of its own row from the clicked view.
                    shareTV.setTag(shareData);
                    shareTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object tag = v.getTag();
                            Map<String,String> data = (Map<String, String>) tag;
                            shareImage(data.get("image"),data.get("text"));
                        }
                    });




                    TextView copyTV = new TextView(this);
                    copyTV.setText("复制文案");
                    copyTV.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                    copyTV.setBackgroundColor(ContextCompat.getColor(this, R.color.ltColorPrimary2));
                    copyTV.setTextSize(12);
                    copyTV.setPadding(QiandaoUtil.dip2px(this,5),QiandaoUtil.dip2px(this,5),QiandaoUtil.dip2px(this,5),QiandaoUtil.dip2px(this,5));
                    LinearLayout.LayoutParams paramsCopyTV = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The 40 dp left margin keeps the copy button apart from the share button in
                    // the centered row.
                    paramsCopyTV.setMargins(QiandaoUtil.dip2px(this,40),0,0,0);
                    ll.addView(copyTV,paramsCopyTV);

                    copyTV.setTag(copyText);
                    copyTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Object tag = v.getTag();
                            String textToCopy = (String) tag;
                            copyText(false,textToCopy);
                        }
                    });





                }
            }
        }




        TextView discountPrice = (TextView)findViewById(R.id.discount_price);
        // The first four characters, the "after coupon" prefix, the currency sign and a space,
        // stay at normal size, and the span enlarges the number by 1.8x. For example, in the
        // string for 19.9, only "19.9" is enlarged.
        String prices = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(itemData.getDouble("discount_price")));
        SpannableString ps = new SpannableString(prices);
        ps.setSpan(new RelativeSizeSpan(1.8f), 4, prices.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(ps);


        TextView buy = (TextView)findViewById(R.id.buy);
        // This copy is needed because state is reassigned above, so the anonymous listener cannot
        // capture it directly.
        String finalState = state;
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // While the item has not started, the buy button shows a toast instead of opening
                // ItemDetailActivity.
                if (finalState.equals("即将开抢") || finalState.equals("明日开抢"))
                {
                    Tools.getInstance().ShowToast(KqItemDetail.this,"时间还没到，记得准点来找我哦");
                }
                else
                {
                    Intent inent = new Intent(KqItemDetail.this, ItemDetailActivity.class);
                    inent.putExtra("data",itemData);
                    startActivity(inent);
                    KqItemDetail.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }

            }
        });


        final TextView tixing = (TextView)findViewById(R.id.tixing);


        // For a logged-in, non-anonymous user, a background query looks for a reminder whose
        // scheme is "hdk_kq:" plus the item id. On a hit it marks the flag and greys out the
        // button.
        AVUser user = AVUser.getCurrentUser();
        if (user != null && !user.isAnonymous()){
            AVQuery<AVObject> q = new AVQuery<>("tixing");
            q.whereEqualTo("user",user);
            q.whereEqualTo("scheme", "hdk_kq:" + itemData.getObjectId());

            q.getFirstInBackground(new GetCallback<AVObject>() {
                @Override
                public void done(AVObject avObject, AVException avException) {

                    if (avObject != null){
                        reminderSet = true;
                        tixing.setText("已设置");
                        tixing.setBackgroundColor(Color.LTGRAY);
                    }
                }
            });
        }



        // The reminder button stays visible only for the two not-yet-started labels, and only if
        // reminderSet is still false when this line runs.
        if (!state.equals("即将开抢") && !state.equals("明日开抢") || reminderSet == true){
            tixing.setVisibility(View.GONE);
        }
        else {
            tixing.setTag(itemData);
            tixing.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // reminderSet is also set by the lookup above and when a create starts (undone
                    // if its save fails), which stops repeat clicks from querying again.
                    if (reminderSet == false) {
                        Object tag = v.getTag();
                        final AVObject reminderItem = (AVObject) tag;

                        final AVUser user = AVUser.getCurrentUser();
                        // The duplicate check and create run only when isLogin returns true;
                        // otherwise the click has no further effect here.
                        if (Tools.getInstance().isLogin(KqItemDetail.this)) {
                            AVQuery<AVObject> query = new AVQuery<>("tixing");
                            query.whereEqualTo("user", user);
                            query.whereEqualTo("scheme", "hdk_kq:" + reminderItem.getObjectId());

                            query.getFirstInBackground(new GetCallback<AVObject>() {
                                @Override
                                public void done(AVObject avObject, AVException avException) {

                                    // OBJECT_NOT_FOUND just means no reminder exists yet, so it
                                    // falls through to the create. Any other error shows a failure
                                    // toast and stops.
                                    if (avException != null && avException.getCode() != AVException.OBJECT_NOT_FOUND) {
                                        Tools.getInstance().ShowToast(KqItemDetail.this, "设置失败");
                                        return;
                                    }

                                    if (avObject == null) {
                                        AVObject item = new AVObject("tixing");
                                        item.put("title", "快抢提醒");
                                        item.put("content", "您设置提醒的【" + reminderItem.getString("shorttitle") + "】刚刚开抢啦！");
                                        item.put("user", user);
                                        // The reminder is scheduled for the item's start_time, and
                                        // the scheme string is the same one the lookups match on.
                                        item.put("time", reminderItem.getDate("start_time"));
                                        item.put("scheme", "hdk_kq:" + reminderItem.getObjectId());

                                        // Shown as set at once, so repeat clicks do not create a
                                        // second reminder; undone if the save fails.
                                        final CharSequence oldText = tixing.getText();
                                        final android.graphics.drawable.Drawable oldBackground = tixing.getBackground();
                                        reminderSet = true;
                                        tixing.setText("已设置");
                                        tixing.setBackgroundColor(Color.LTGRAY);
                                        item.saveInBackground(new SaveCallback() {
                                            @Override
                                            public void done(AVException e) {
                                                if (e != null) {
                                                    reminderSet = false;
                                                    tixing.setText(oldText);
                                                    tixing.setBackground(oldBackground);
                                                    Tools.getInstance().ShowToast(KqItemDetail.this, "设置失败");
                                                    return;
                                                }
                                                Tools.getInstance().ShowToast(KqItemDetail.this, "已设置");
                                            }
                                        });

                                    } else {
                                        Tools.getInstance().ShowToast(KqItemDetail.this, "您已经设置提醒过了");
                                    }
                                }
                            });
                        }
                    }
                    else {
                        Tools.getInstance().ShowToast(KqItemDetail.this, "您已经设置提醒过了");
                    }
                }
            });
        }

    }




    private void shareVideo(String url,String text){
        String local = downloadedFiles.get(url);
        if (local == null){
            if (url.startsWith("http")){
                progressDialog = new MaterialDialog.Builder(this)
                        .title("视频下载中")
                        .progress(false, 100, true)
                        .show();

                DownloadUtil.get().download(this,url, "xmzk", new DownloadUtil.OnDownloadListener() {
                    /**
                     * 下载成功
                     */
                    @Override
                    public void onDownloadSuccess(final String local) {
                        progressDialog.cancel();

                        // The cache update, clipboard copy and share chooser are posted to the
                        // main looper so they run on the UI thread whatever thread the listener
                        // reports on.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                downloadedFiles.put(url,local);

                                copyText(true,text);

                                Uri uri = FileUtil.getFileUri(KqItemDetail.this, null, new File(local));


                                new Share2.Builder(KqItemDetail.this)
                                        .setContentType("video/*")
                                        .setShareFileUri(uri)
                                        .setTitle("分享到")
                                        .build()
                                        .shareBySystem();
                            }
                        });

                    }

                    /**
                     * @param progress
                     * 下载进度
                     */
                    @Override
                    public void onDownloading(int progress) {
                        // Guarded because progress updates only touch the dialog field and must
                        // skip it when it is unset.
                        if (progressDialog != null){
                            progressDialog.setProgress(progress);
                        }

                    }

                    /**
                     * 下载失败
                     */
                    @Override
                    public void onDownloadFailed() {
                        progressDialog.cancel();

                        // The failure toast is posted to the main looper so it is shown from the
                        // UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Tools.getInstance().ShowToast(KqItemDetail.this,"下载失败");
                            }
                        });

                    }
                });

            }
            else {
                Tools.getInstance().ShowToast(this,"视频无法下载");
            }
        }
        else {
            // On a cache hit, the same copy-then-share steps as the download path run right away,
            // without a dialog.
            copyText(true,text);

            Uri uri = FileUtil.getFileUri(KqItemDetail.this, null, new File(local));


            new Share2.Builder(KqItemDetail.this)
                    .setContentType("video/*")
                    .setShareFileUri(uri)
                    .setTitle("分享到")
                    .build()
                    .shareBySystem();
        }

    }


    /**
     * The image is saved through ShareManager on a new worker thread, and the share dialog opens
     * only after the save returns. The text is copied to the clipboard and also set on the share,
     * with the saved file as the image path.
     */
    private void shareImage(final String imgUrl,final String text) {
        new Thread(new Runnable() {
            public void run() {

                //先保存
                final File file = ShareManager.saveImageToSdCard(KqItemDetail.this, imgUrl);

                KqItemDetail.this.runOnUiThread(new Runnable() {
                    public void run() {

                        copyText(false,text);
                        final OnekeyShare oks = new OnekeyShare();
                        oks.disableSSOWhenAuthorize();
                        oks.setText(text);
                        oks.setImagePath(file.getAbsolutePath());//确保SDcard下面存在此张图片
                        oks.show(KqItemDetail.this);
                    }
                });
            }
        }).start();
    }


    /**
     * Null or empty text is skipped without a toast. isMain picks a branch, but both branches show
     * the same toast.
     */
    private void copyText(boolean isMain,String text){
        if (text != null && text.length() > 0) {
            ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 将文本内容放到系统剪贴板里。
            clip.setPrimaryClip(ClipData.newPlainText("素材", text));

            if (isMain){
                Tools.getInstance().ShowToast(this,"文案已复制");
            }
            else {
                Tools.getInstance().ShowToast(this,"文案已复制");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key finishes the activity with the same slide-right transition as the
        // on-screen back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            KqItemDetail.this.finish();
            KqItemDetail.this.overridePendingTransition( R.anim.anim_no, R.anim.slide_right);
        }
        // Returns false for every key, including back after finishing.
        return false;
    }


}
