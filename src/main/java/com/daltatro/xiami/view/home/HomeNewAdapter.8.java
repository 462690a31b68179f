package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import cn.leancloud.LCObject;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.ShareManager;
import com.daltatro.xiami.utils.TbAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jiukuai.PddWebView;
import com.daltatro.xiami.view.taobaotopic.BcjActivity;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.RewritePopwindow;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for the home feed. It binds post cells and the header shortcut row. The context must be
 * an Activity, because every click handler casts it to start screens and set transitions.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<FanliCell, BaseViewHolder> {
    private List<LCObject> items;
    Context context;

    private void bindPost(BaseViewHolder helper, final FanliCell cell) {
        final LCObject sc = cell.post;

        TextView time = helper.getView(R.id.time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sc.getCreatedAt());
        // Calendar.MONTH counts from zero, so 1 is added. A post created on 5 March at 9:07 shows
        // as "03月05日 09:07".
        time.setText(String.format(Locale.CHINESE, "%02d月%02d日 %02d:%02d",
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        TextView desc = helper.getView(R.id.desc);
        // The stored text keeps line breaks as the escaped form "&lt;br&gt;", and each one is
        // turned into a real newline. A post needs copy_text, because replaceAll is called on it
        // directly.
        desc.setText(sc.getString("copy_text").replaceAll("&lt;br&gt;", "\n"));

        int[] iid = {R.id.image_1, R.id.image_2, R.id.image_3, R.id.image_4, R.id.image_5, R.id.image_6,
                R.id.image_7, R.id.image_8, R.id.image_9};
        // The grid always has nine image slots. Entries past the ninth in item_data are never
        // shown.
        JSONArray jsonArray = JSON.parseArray(sc.getString("item_data"));
        for (int i = 0; i < 9; i++) {
            ImageView image = helper.getView(iid[i]);
            // Unused slots become INVISIBLE, not GONE, so they still take up their space and the
            // filled slots keep their grid positions.
            if (i < jsonArray.size()) {
                image.setVisibility(View.VISIBLE);
                // The click handler reads its item from the view tag, not from the loop variable.
                // The tag is set again on every bind, so a recycled view opens the item it
                // currently shows.
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject item = (JSONObject) v.getTag(R.id.moments_image);
                        // Only entries whose itemid is longer than five characters open a detail
                        // page. Image-only entries do nothing on click.
                        if (item.getString("itemid") != null && item.getString("itemid").length() > 5) {
                            String itemId = item.getString("itemid");
                            String activityId = "";
                            String couponUrl = item.getString("couponurl");
                            if (couponUrl != null && couponUrl.length() > 10) {
                                activityId = Tools.getInstance().getUrlParam(couponUrl, "activityId");
                            }
                            int couponvalue = item.getIntValue("couponmoney");
                            double discount_price = item.getDoubleValue("itemendprice");
                            double price = item.getDoubleValue("itemprice");
                            Intent it = new Intent(context, ItemDetailActivity.class);
                            it.putExtra("item_id", itemId);
                            // Coupon data is passed along only when an activityId longer than ten
                            // characters was found. Otherwise the detail screen gets only item_id.
                            if (activityId != null && activityId.length() > 10) {
                                it.putExtra("quan_id", activityId);
                                it.putExtra("quan_price", couponvalue);
                                it.putExtra("discount_price", discount_price);
                                it.putExtra("price", price);
                            }
                            context.startActivity(it);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }
                });
                JSONObject item_data = jsonArray.getJSONObject(i);
                String item_thumb = item_data.getString("itempic");

                // Thumbnails are square and a fifth of the screen width, so 1080 px gives 216 px.
                // The image URL asks the server for that width, and override makes Glide decode at
                // the same size.
                int width = Tools.getInstance().screenWidth / 5;

                item_thumb = QiniuImageUtil.setWidth(item_thumb, width);
                item_thumb = QiniuImageUtil.setInterlace(item_thumb);
                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = width;
                image.setLayoutParams(layoutParams);
                GlideApp.with(context).load(item_thumb).placeholder(R.drawable.pic_bg).override(width, width).into(image);
                image.setTag(R.id.moments_image, item_data);
            } else {
                image.setVisibility(View.INVISIBLE);
            }
            TextView share = helper.getView(R.id.share);
            share.setText(String.format(Locale.CHINESE, "分享 %d", sc.getInt("share_times")));
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share popup is built only inside the onauth callback passed to
                    // TbAuthUtils.setIAuth, so nothing happens until that callback fires.
                    TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            RewritePopwindow rewritePopwindow = new RewritePopwindow((Activity) context, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The share target comes from the tag on the popup button that
                                    // was tapped.
                                    String SHARE_MEDIA = (String) v.getTag();
                                    String shareContent = sc.getString("copy_text").replaceAll("&lt;br&gt;", "\n") + "\r\n";
                                    List<JSONObject> pics = new ArrayList<>();
                                    JSONArray jsonArray = JSON.parseArray(sc.getString("item_data"));
                                    // Every entry becomes one picture. Real items carry price,
                                    // coupon and link data, and other entries carry only the
                                    // image.
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        JSONObject item_data = jsonArray.getJSONObject(i);
                                        if (item_data.getString("itemid") != null && item_data.getString("itemid").length() > 5) {
                                            JSONObject obj = new JSONObject();
                                            obj.put("image", item_data.getString("itempic"));
                                            // couponmoney and itemsale go through Integer.valueOf,
                                            // so they must be whole-number strings. A null, empty
                                            // or decimal value throws NumberFormatException.
                                            obj.put("quan_price", Integer.valueOf(item_data.getString("couponmoney")));
                                            obj.put("price", item_data.getDoubleValue("itemprice"));
                                            obj.put("discount_price", item_data.getDoubleValue("itemendprice"));
                                            obj.put("sell_num", Integer.valueOf(item_data.getString("itemsale")));
                                            obj.put("title", item_data.getString("itemtitle"));
                                            obj.put("desc", item_data.getString("itemdesc"));
                                            String url = "https://item.taobao.com/item.htm?id=" + item_data.getString("item_id");
                                            // shoptype must be present because equals is called on
                                            // it. The value "B" switches the link to the other
                                            // store host.
                                            if (item_data.getString("shoptype").equals("B")) {
                                                url = "https://detail.tmall.com/item.htm?id=" + item_data.getString("item_id");
                                            }
                                            obj.put("item_url", url);
                                            obj.put("item_id", item_data.getString("itemid"));
                                            Uri uri = Uri.parse(item_data.getString("couponurl"));
                                            // This reads activityId straight from the coupon URL,
                                            // with no length check. Unlike the tap handler,
                                            // couponurl must be present here.
                                            String activityId = uri.getQueryParameter("activityId");
                                            obj.put("activity_id", activityId);
                                            // The rate is scaled by 100, so 0.25 is stored as
                                            // 25.0.
                                            obj.put("tkRate", item_data.getDoubleValue("tkrates") * 100);
                                            Calendar cal = new GregorianCalendar();
                                            // couponendtime is a count of seconds and is turned
                                            // into milliseconds, so 1600000000 becomes
                                            // 1600000000000. The result is then moved forward
                                            // eight hours before it is stored.
                                            cal.setTimeInMillis(Long.valueOf(item_data.getString("couponendtime")) * 1000L);
                                            cal.add(Calendar.HOUR, 8);
                                            obj.put("quan_end_time", cal.getTime());
                                            pics.add(obj);
                                        } else {
                                            JSONObject obj = new JSONObject();
                                            obj.put("image", item_data.getString("itempic"));
                                            pics.add(obj);
                                        }
                                    }

                                    new ShareManager(context).shareImagesForHhzc((Activity) context, SHARE_MEDIA, 0, pics, shareContent);
                                }
                            });
                            // The popup is limited to its WeChat option, so SHARE_MEDIA can only
                            // be that target.
                            rewritePopwindow.setOnlyShowWechat();
                            rewritePopwindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                    }, false, (Activity) context);
                }
            });

            TextView save_img = helper.getView(R.id.save_img);
            save_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            // Saving appends a purchase-steps line to the text and always shares
                            // to "wechat_circle", without showing the popup.
                            String shareContent = sc.getString("copy_text").replaceAll("&lt;br&gt;", "\n") + "\r\n"
                                    + "【购买步骤】：长按图片识别二维码购买";

                            List<JSONObject> pics = new ArrayList<>();
                            JSONArray jsonArray = JSON.parseArray(sc.getString("item_data"));
                            // This builds the same picture list as the share handler. Keep the two
                            // conversions in step, or shared and saved posts will carry different
                            // data.
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject item_data = jsonArray.getJSONObject(i);
                                if (item_data.getString("itemid") != null && item_data.getString("itemid").length() > 5) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("image", item_data.getString("itempic"));
                                    obj.put("quan_price", Integer.valueOf(item_data.getString("couponmoney")));
                                    obj.put("price", item_data.getDoubleValue("itemprice"));
                                    obj.put("discount_price", item_data.getDoubleValue("itemendprice"));
                                    obj.put("sell_num", Integer.valueOf(item_data.getString("itemsale")));
                                    obj.put("title", item_data.getString("itemtitle"));
                                    obj.put("desc", item_data.getString("itemdesc"));
                                    String url = "https://item.taobao.com/item.htm?id=" + item_data.getString("item_id");
                                    if (item_data.getString("shoptype").equals("B")) {
                                        url = "https://detail.tmall.com/item.htm?id=" + item_data.getString("item_id");
                                    }
                                    obj.put("item_url", url);
                                    obj.put("item_id", item_data.getString("itemid"));
                                    Uri uri = Uri.parse(item_data.getString("couponurl"));
                                    String activityId = uri.getQueryParameter("activityId");
                                    obj.put("activity_id", activityId);
                                    obj.put("tkRate", item_data.getDoubleValue("tkrates") * 100);
                                    Calendar cal = new GregorianCalendar();
                                    cal.setTimeInMillis(Long.valueOf(item_data.getString("couponendtime")) * 1000L);
                                    cal.add(Calendar.HOUR, 8);
                                    obj.put("quan_end_time", cal.getTime());
                                    pics.add(obj);
                                } else {
                                    JSONObject obj = new JSONObject();
                                    obj.put("image", item_data.getString("itempic"));
                                    pics.add(obj);
                                }
                            }

                            new ShareManager(context).shareImagesForHhzc((Activity) context, "wechat_circle", 0, pics, shareContent);
                        }
                    }, false, (Activity) context);
                }
            });
        }
    }

    /**
     * Binds the fixed header row of shortcut buttons and topic images. None of it depends on the
     * cell.
     */
    private void bindHeaderShortcuts(BaseViewHolder helper, FanliCell cell) {
        ImageButton jrbk = helper.getView(R.id.jrbk);
        // View.setElevation exists only from API 21, so older devices skip the shadow. The 10 dp
        // value is converted to pixels first.
        if(Build.VERSION.SDK_INT >= 21){
            jrbk.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        jrbk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button and the next two open their page inside PddWebView.
                Intent it = new Intent(context, PddWebView.class);
                it.putExtra("websiteUrl", "https://mobile.yangkeduo.com/duo_today_burst.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN&duoduo_type=2");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ImageButton ppqc = (ImageButton) helper.getView(R.id.ppqc);
        if(Build.VERSION.SDK_INT >= 21){
            ppqc.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        ppqc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, PddWebView.class);
                it.putExtra("websiteUrl", "https://mobile.yangkeduo.com/duo_brand_sales.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN&duoduo_type=2");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ImageButton ninenine = (ImageButton) helper.getView(R.id.ninenine);
        if(Build.VERSION.SDK_INT >= 21){
            ninenine.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        ninenine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, PddWebView.class);
                it.putExtra("websiteUrl", "https://mobile.yangkeduo.com/duo_nine_nine.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN&duoduo_type=2");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        final ImageButton ttchb = (ImageButton) helper.getView(R.id.ttchb);
        if(Build.VERSION.SDK_INT >= 21){
            ttchb.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        ttchb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button and the next open their page through Tools.openPdd, not through
                // PddWebView.
                Tools.getInstance().openPdd(context, "https://mobile.yangkeduo.com/duo_red_packet.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN_RED_PACKET&duoduo_type=2&launch_wx=1");
            }
        });

        final ImageButton zpcmd = (ImageButton) helper.getView(R.id.zpcmd);
        if(Build.VERSION.SDK_INT >= 21){
            zpcmd.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        zpcmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().openPdd(context, "https://mobile.yangkeduo.com/duo_roulette.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN_ROULETTE&duoduo_type=2&launch_wx=1");
            }
        });

        ImageView ppq = (ImageView) helper.getView(R.id.ppq);
        // Header images are a quarter of the screen width, so 1080 px gives 270 px. The image
        // server is asked for that width.
        int width = Tools.getInstance().screenWidth / 4;
        String ppqUrl = "https://static.shop-app.example/topic_1.jpg";
        ppqUrl = QiniuImageUtil.setWidth(ppqUrl, width);
        Glide.with(context).load(ppqUrl).into(ppq);
        ppq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageView lmmt = (ImageView) helper.getView(R.id.lmmt);
        String lmmtUrl = "https://static.shop-app.example/TB2HA6Eg1uSBuNjSsziXXbq8pXa_%21%212911587799.jpg";
        lmmtUrl = QiniuImageUtil.setWidth(lmmtUrl, width);
        Glide.with(context).load(lmmtUrl).into(lmmt);
        lmmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageView bcj = (ImageView) helper.getView(R.id.bcj);
        String bcjUrl = "https://static.shop-app.example/TB2K6AZgtnJ8KJjSszdXXaxuFXa_%21%211964254458.jpg";
        bcjUrl = QiniuImageUtil.setWidth(bcjUrl, width);
        Glide.with(context).load(bcjUrl).into(bcj);
        bcj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, BcjActivity.class);
                // The three tiles that open BcjActivity differ only in the material_id string they
                // pass.
                it.putExtra("material_id", "4094");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });


        ImageView clfe = (ImageView) helper.getView(R.id.clfe);
        String clfeUrl = "https://static.shop-app.example/TB27gB2aV95V1Bjy0FcXXalkpXa_%21%212984277615.jpg";
        clfeUrl = QiniuImageUtil.setWidth(clfeUrl, width);
        Glide.with(context).load(clfeUrl).into(clfe);
        clfe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, BcjActivity.class);
                it.putExtra("material_id", "4093");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ImageView yhh = (ImageView) helper.getView(R.id.yhh);
        String yhhUrl = "https://static.shop-app.example/TB2z6ICrctnpuFjSZFKXXalFFXa_%21%212102335329.jpg";
        yhhUrl = QiniuImageUtil.setWidth(yhhUrl, width);
        Glide.with(context).load(yhhUrl).into(yhh);
        yhh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, BcjActivity.class);
                it.putExtra("material_id", "4092");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

    }
}
