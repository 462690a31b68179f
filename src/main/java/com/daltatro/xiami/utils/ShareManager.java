/*
 * Builds share posters for products and group buys and hands them to ShareUtil. shareImagesForHhzc
 * walks a list of product JSON objects one index at a time. For each item, a chain of asynchronous
 * steps runs: BuyUtil.getGaoyong, the get_taokouling and get_short_url cloud functions, then a
 * Glide download and the poster drawing. The chain ends by calling shareImagesForHhzc again, and
 * once the index passes the end, all collected bitmaps are shared together. The tp_ fields,
 * back_pid and shareImageBitmapArr carry state between those steps, so only one walk may run at a
 * time on an instance. A failed download or cloud call resets the list, shows a toast and stops
 * the walk.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.daltatro.xiami.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ShareManager {

    private Context mContext;
    /**
     * Per-item link state. tp_taokouling also marks progress: a non-null value when
     * shareImagesForHhzc re-enters means the current item is finished.
     */
    private String tp_shortLink;
    private String tp_taokouling;
    private String tp_quanUrl;
    private String back_pid;

    /**
     * The posters collected for the current walk, in item order. The list is replaced by a new
     * empty one after sharing or on failure.
     */
    private List<Bitmap> shareImageBitmapArr = new ArrayList<>();
    /**
     * The context loads resources and images. It is cast to Activity in createTaokouling and
     * createTuanShareImage, so it must be an Activity for those paths.
     */
    public ShareManager(Context context) {
        this.mContext = context;
    }

    /**
     * Downloads the item's picture at width 600. An item whose item_id is longer than 5 characters
     * gets a composed poster; any other item contributes the plain picture. Either way, the bitmap
     * is appended and the walk continues at the same index i.
     */
    private void createShareImage(final Activity activity, com.alibaba.fastjson.JSONObject item, final int i, final List<com.alibaba.fastjson.JSONObject> items, final String text, String plat) {
        //创建商品图片并下载
        Glide.with(mContext)
                .asBitmap()
                .load(QiniuImageUtil.setWidth(item.getString("image"),600))
                .into(new CustomTarget<Bitmap>(){

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // A failed download clears the collected posters and tp_taokouling, and
                        // ends the walk without sharing.
                        shareImageBitmapArr = new ArrayList<>();
                        tp_taokouling = null;
                        Tools.getInstance().ShowToast(mContext, "图片下载失败");
                    }

                    @Override

                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        //画二维码到微信模板
                        Resources res = mContext.getResources();
                        String itemId = item.getString("item_id");
                        if (itemId != null && itemId.length() > 5) {

                            Bitmap wb =  BitmapFactory.decodeResource(res,R.drawable.wechatimg);
                            // The template is laid out in 800-unit coordinates, and scale maps
                            // them to its real width. For example, a 1200-px template gives 1.5,
                            // so the 220-unit QR code at (530, 1150) becomes 330 px at (795,
                            // 1725).
                            float scale = (float) (wb.getWidth() / 800.0);

                            Bitmap wlogo =  BitmapFactory.decodeResource(res,R.drawable.tmalllogo);
                            wlogo = ImageUtil.scaleImage(wlogo, (int) (40 * scale), (int) (40 * scale));
                            wb = ImageUtil.createWaterMaskImage(wb, wlogo, 60 * scale, 55 * scale);
                            // The QR code encodes tp_shortLink, which createShortLink set just
                            // before this download started.
                            Bitmap qrcode = QRCodeUtil.createQRCodeBitmap(tp_shortLink,(int) (220 * scale),(int) (220 * scale));
                            wb = ImageUtil.createWaterMaskImage(wb, qrcode, 530 * scale, 1150 * scale);

                            //加入商品图片
                            Bitmap item_bitmap = ImageUtil.scaleImage(resource, (int) (780 * scale), (int) (780 * scale));
                            wb = ImageUtil.createWaterMaskImage(wb, item_bitmap, 10 * scale, 340 * scale);
                            //画标题
                            String title = item.getString("title");
                            String shortTitle = "";
                            // Titles longer than 32 characters are cut to their first 33. The six
                            // leading spaces at the draw call keep the text clear of the 40-unit
                            // logo drawn at the same x position.
                            if (title.length() > 32) {
                                shortTitle = title.substring(0, 33);
                            } else {
                                shortTitle = title;
                            }
                            wb = ImageUtil.drawTextToBitmap(wb, "      " + shortTitle,60 * scale,50 * scale, (int) (37 * scale),Color.BLACK, (int) (680 * scale),false,false);
                            //画原价
                            wb = ImageUtil.drawTextToBitmap(wb, "原价 ¥" + Tools.getInstance().getShowNumStr(item.getDoubleValue("price")),60 * scale,240 * scale, (int) (32 * scale),Color.GRAY, (int) (530 * scale),true,false);
                            //画抵扣
                            wb = ImageUtil.drawTextToBitmap(wb, Tools.getInstance().getShowNumStr(item.getDoubleValue("quan_price")) + "元", 620 * scale, 200 * scale, (int) (40 * scale), Color.WHITE, (int) (360 * scale), true, false);
                            //画券后
                            wb = ImageUtil.drawTextToBitmap(wb, Tools.getInstance().getShowNumStr(item.getDoubleValue("discount_price")) ,165 * scale,158 * scale, (int) (60 * scale),Color.RED, (int) (600 * scale),true,false);
                            //加上标签
                            Bitmap bottablball = BitmapFactory.decodeResource(res,R.drawable.red_flag);
                            // The red flag is drawn before the centred discount price, so the
                            // price lands on top of it.
                            bottablball = ImageUtil.scaleImage(bottablball, (int) (342 * scale), (int) (174 * scale));
                            wb = ImageUtil.createWaterMaskImage(wb, bottablball, 458 * scale,910 * scale);
                            wb = ImageUtil.drawTextToBitmapCenter(wb, Tools.getInstance().getShowNumStr(item.getDoubleValue("discount_price")) ,493 * scale,970 * scale, (int) (75 * scale),Color.WHITE, (int) (300 * scale),true);
                            shareImageBitmapArr.add(wb);

                        }else{
                            shareImageBitmapArr.add(resource);
                        }

                        // Re-enters with the same i. tp_taokouling is now set, so
                        // shareImagesForHhzc clears it and moves on to i + 1.
                        shareImagesForHhzc(activity, plat, i, items, text);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {

                    }
                });
    }

    /**
     * The second step for an item with a long item_id: sends the item, tp_quanUrl, tp_taokouling
     * and back_pid to get_short_url; a reply of null or "no" ends the walk.
     */
    protected void createShortLink(final Activity activity,final com.alibaba.fastjson.JSONObject item, final int i, final List<com.alibaba.fastjson.JSONObject> items, final String text, final String plat){
        //获取短链接
        final java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("title", item.getString("title"));
        params.put("image", item.getString("image"));
        params.put("quan_url", tp_quanUrl);
        // quan_price is sent as an integer string, so 20.5 is sent as "20".
        params.put("quan_price", item.getIntValue("quan_price") + "");
        params.put("price", item.getDoubleValue("price") + "");
        params.put("taokouling", tp_taokouling);
        params.put("item_id", item.getString("item_id"));
        params.put("pid", back_pid);
        double bl = item.getDoubleValue("tkRate");
        // Commission estimate: (price minus the int quan_price) × tkRate percent × 0.55. Price
        // 100, quan_price 20 and tkRate 30 give 80 × 0.30 × 0.55 = 13.2.
        double dj = item.getDoubleValue("price") - item.getIntValue("quan_price");
        double fl = dj * bl / 100 * 0.55;
        params.put("commission", Tools.getInstance().getShowNumStr(fl));
        
        LCCloud.<String>callFunctionInBackground("get_short_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            public void done(String object, LCException e) {
                if (object != null && !object.equals("no")) {
                    tp_shortLink = object;
                    createShareImage(activity, item, i, items, text, plat);
                } else {
                    shareImageBitmapArr = new ArrayList<>();
                    tp_taokouling = null;
                    Tools.getInstance().ShowToast(mContext,"生成短链接失败");
                }
            }
        }));
    }

    /**
     * The first step for an item. A long item_id starts the link chain; an item_id that is null or
     * at most 5 characters skips the links and goes straight to the plain picture.
     */
    protected void createTaokouling(final Activity activity,final com.alibaba.fastjson.JSONObject item, final int i, final List<com.alibaba.fastjson.JSONObject> items, final String text, final String plat){

        String item_id = item.getString("item_id");
        if (item_id != null && item_id.length() > 5) {
            //获取高佣推广连接
            BuyUtil.getGaoyong(((Activity)mContext), item, "share", new BuyUtil.OnGaoyongBackListener() {
                @Override
                public void onCallBack(com.alibaba.fastjson.JSONObject obj) {
                    // Keeps quan_url and pid from getGaoyong for the short-link request that
                    // follows.
                    tp_quanUrl = obj.getString("quan_url");
                    back_pid = obj.getString("pid");
                    //获取淘口令
                    final java.util.Map<String, Object> params = new java.util.HashMap<>();
                    params.put("quan_url", tp_quanUrl);
                    params.put("title", item.getString("title"));
                    params.put("image", item.getString("image"));
                    LCCloud.<String>callFunctionInBackground("get_taokouling", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        public void done(String object, LCException e) {
                            if (object != null && !object.equals("no")) {
                                tp_taokouling = object;
                                createShortLink(activity, item, i, items, text, plat);
                            } else {
                                shareImageBitmapArr = new ArrayList<>();
                                Tools.getInstance().ShowToast(mContext,"生成淘口令失败");
                            }
                        }
                    }));

                }
            });
        }else{
            // Only being non-null matters here: it makes the re-entry after createShareImage
            // advance to the next item.
            tp_taokouling = "xmzk";
            createShareImage(activity, item, i, items, text, plat);
        }
    }


    /**
     * A walk must start with i = 0 and tp_taokouling null; a non-null tp_taokouling makes the call
     * treat item i as finished and skip it. With an empty items list, the current list is shared
     * at once.
     */
    public void shareImagesForHhzc(final Activity activity, final String plat,final int i, final List<com.alibaba.fastjson.JSONObject> items,final String text) {

        if (i >= items.size()) {
            // All posters are shared in one call, then the list is replaced so a later walk starts
            // empty.
            ShareUtil.shareImageWithBitmaps(activity, plat, shareImageBitmapArr, text);
            shareImageBitmapArr = new ArrayList<>();
        }
        else{
            final com.alibaba.fastjson.JSONObject item = items.get(i);

            if (tp_taokouling == null) {

                createTaokouling(activity, item, i, items, text, plat);

            } else {
                // Clears the per-item links so the next item starts its own chain. back_pid is not
                // cleared; getGaoyong overwrites it for long-id items.
                tp_shortLink = null;
                tp_taokouling = null;
                tp_quanUrl = null;
                shareImagesForHhzc(activity,plat,i + 1,items,text);
            }
        }

    }

    /**
     * Poster for a group buy: the inviter's line, the prices, the title, the product picture and a
     * QR code of url, shared to plat (a ShareSDK platform name) with text.
     */
    public void createTuanShareImage(final String url, final String nickname, final String text, String image, final String title, final double pinPrice, final double price, final String plat) {
        Glide.with(mContext)
                .asBitmap()
                .load(QiniuImageUtil.setWidth(image, 600))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // A failed download only shows a toast; nothing is shared.
                        Tools.getInstance().ShowToast(mContext, "图片下载失败");
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Bitmap wb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.wechatimg);
                        // Uses the same 800-unit layout and scale as the product poster, but this
                        // poster is shared on its own right away instead of being added to
                        // shareImageBitmapArr.
                        float scale = (float) (wb.getWidth() / 800.0);
                        wb = ImageUtil.drawTextToBitmap(wb, nickname + "：" + text, 60 * scale, 50 * scale, (int) (37 * scale), Color.BLACK, (int) (680 * scale), true, false);
                        wb = ImageUtil.drawTextToBitmap(wb, "拼团价 ¥" + Tools.getInstance().getShowNumStr(pinPrice) + "  原价 ¥" + Tools.getInstance().getShowNumStr(price), 60 * scale, 158 * scale, (int) (40 * scale), Color.RED, (int) (680 * scale), true, false);
                        wb = ImageUtil.drawTextToBitmap(wb, title, 60 * scale, 240 * scale, (int) (32 * scale), Color.GRAY, (int) (680 * scale), false, false);
                        wb = ImageUtil.createWaterMaskImage(wb, ImageUtil.scaleImage(resource, (int) (780 * scale), (int) (780 * scale)), 10 * scale, 340 * scale);
                        wb = ImageUtil.createWaterMaskImage(wb, QRCodeUtil.createQRCodeBitmap(url, (int) (220 * scale), (int) (220 * scale)), 530 * scale, 1150 * scale);
                        // The share text carries url after a space, and url is also passed as its
                        // own argument.
                        ShareUtil.share((Activity) mContext, plat, wb, text + " " + url, url);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Blocking, off the main thread: the picture at its 600-px-wide size, null on failure.
     */
    public static Bitmap downloadImg(Context context, String url) {
        return ShareUtil.downloadImg(url);
    }

    /**
     * Blocking, off the main thread: the picture as stored, null on failure.
     */
    public static Bitmap downloadImg2(Context context, String url) {
        return ShareUtil.downloadImg2(url);
    }

    /**
     * Blocking, off the main thread: saves the picture into the app's external Pictures folder and
     * returns the file, which does not exist when the download failed.
     */
    public static File saveImageToSdCard(Context context, String url) {
        // Uses a timestamped name, so repeated saves never overwrite each other unless they fall
        // within the same millisecond.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "share_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                // The stream is closed in finally even if compress throws. A null bitmap from the
                // download makes the compress call throw, and the catch then deletes the partial
                // file.
                ShareUtil.downloadImg2(url).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            file.delete();
        }
        return file;
    }
}
