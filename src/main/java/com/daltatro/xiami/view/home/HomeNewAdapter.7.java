package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import cn.iwgang.countdownview.CountdownView;
import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.DtkWebView;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.moments.MomentsActivity;
import com.daltatro.xiami.widget.GlideApp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Home feed adapter with several item layouts. The fragment acts as the lifecycle owner for image
 * loads and supplies the host activity for the newbie-gift check. context must be an Activity,
 * because the click handlers cast it to start transitions.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<FanliCell, BaseViewHolder>{


    Context context;
    private String category;
    private  Fragment fragment;

    /**
     * Fills the menu tiles from menuPics2. Each section (pyq, rank, nine, miaosha, pinpai) binds
     * only when both pic1 and pic2 are present. The desc and price fields may be null. If
     * menuPics2 is null, no images or texts are set, but the click handlers below are still
     * attached.
     */
    private void  bindMenuPics(BaseViewHolder helper) {
        if ( Tools.getInstance().menuPics2 != null ) {
            JSONObject j1 = Tools.getInstance().menuPics2.getJSONObject("pyq");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                ImageView iView = helper.getView(R.id.pyqImage);
                // Images are decoded at a square one fifth of the screen width.
                int width = (int)(Tools.getInstance().screenWidth/5);
                GlideApp.with(fragment).load_4(url1).
                        placeholder(R.drawable.pic_bg).override(width,width).centerCrop()
                        .into(iView);
                iView = helper.getView(R.id.pyqImage2);
                GlideApp.with(fragment).load_4(url2).centerCrop().placeholder(R.drawable.pic_bg).
                        override(width,width).into(iView);
            }
            j1 = Tools.getInstance().menuPics2.getJSONObject("rank");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                String desc1 = j1.getString("desc1");
                String desc2 = j1.getString("desc2");
                String price1 = j1.getString("price1");
                String price2 = j1.getString("price2");
                ((TextView) helper.getView(R.id.rankdesc1)).setText(desc1);
                ((TextView) helper.getView(R.id.rankdesc2)).setText(price1);
                ((TextView) helper.getView(R.id.rankdesc3)).setText(desc2);
                ((TextView) helper.getView(R.id.rankdesc4)).setText(price2);
                ImageView iView = helper.getView(R.id.rankImage);
                int width = (int)(Tools.getInstance().screenWidth/5);
                GlideApp.with(fragment).load_4(url1).placeholder(R.drawable.pic_bg).centerCrop().
                        override(width,width).
                        into(iView);
                iView = helper.getView(R.id.rankImage2);
                GlideApp.with(fragment).load_4(url2).placeholder(R.drawable.pic_bg).centerCrop().
                        override(width,width)
                        .into(iView);
            }
            j1 = Tools.getInstance().menuPics2.getJSONObject("nine");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                ImageView iView = helper.getView(R.id.nineImage);
                String desc1 = j1.getString("desc1");
                String desc2 = j1.getString("desc2");
                String price1 = j1.getString("price1");
                String price2 = j1.getString("price2");
                ((TextView) helper.getView(R.id.ninedesc1)).setText(desc1);
                ((TextView) helper.getView(R.id.ninedesc2)).setText(price1);
                ((TextView) helper.getView(R.id.ninedesc3)).setText(desc2);
                ((TextView) helper.getView(R.id.ninedesc4)).setText(price2);
                int width = (int)(Tools.getInstance().screenWidth/5);
                GlideApp.with(fragment).load_4(url1).placeholder(R.drawable.pic_bg).centerCrop().override(width,width).into(iView);
                iView = helper.getView(R.id.nineImage2);
                GlideApp.with(fragment).load_4(url2).placeholder(R.drawable.pic_bg).centerCrop().override(width,width).
                        into(iView);

            }
            j1 = Tools.getInstance().menuPics2.getJSONObject("miaosha");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                ImageView iView = helper.getView(R.id.miaoshaImage);
                String desc1 = j1.getString("desc1");
                String desc2 = j1.getString("desc2");
                String price1 = j1.getString("price1");
                String price2 = j1.getString("price2");
                ((TextView) helper.getView(R.id.miaoshadesc1)).setText(desc1);
                ((TextView) helper.getView(R.id.miaoshadesc2)).setText(price1);
                ((TextView) helper.getView(R.id.miaoshadesc3)).setText(desc2);
                ((TextView) helper.getView(R.id.miaoshadesc4)).setText(price2);
                int width = (int)(Tools.getInstance().screenWidth/5);
                GlideApp.with(fragment).load_4(url1).placeholder(R.drawable.pic_bg)
                        .centerCrop()
                        .override(width,width)
                        .into(iView);
                iView = helper.getView(R.id.miaoshaImage2);
                GlideApp.with(fragment).load_4(url2).placeholder(R.drawable.pic_bg).centerCrop()
                        .override(width,width)
                        .into(iView);
            }
            j1 = Tools.getInstance().menuPics2.getJSONObject("pinpai");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                ImageView iView = helper.getView(R.id.pinpaiImage);
                String desc1 = j1.getString("desc1");
                String desc2 = j1.getString("desc2");
                String price1 = j1.getString("price1");
                String price2 = j1.getString("price2");
                ((TextView) helper.getView(R.id.pinpaidesc1)).setText(desc1);
                ((TextView) helper.getView(R.id.pinpaidesc2)).setText(price1);
                ((TextView) helper.getView(R.id.pinpaidesc3)).setText(desc2);
                ((TextView) helper.getView(R.id.pinpaidesc4)).setText(price2);
                int width = (int)(Tools.getInstance().screenWidth/5);
                GlideApp.with(fragment).load_4(url1).placeholder(R.drawable.pic_bg).centerCrop()
                        .override(width,width)
                        .into(iView);
                iView = helper.getView(R.id.pinpaiImage2);
                GlideApp.with(fragment).load_4(url2).placeholder(R.drawable.pic_bg).centerCrop()
                        .override(width,width)
                        .into(iView);

            }
        }
        ((ViewGroup)helper.getView(R.id.rank_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, DtkWebView.class);
                iii.putExtra("url", "https://app.deals.example/rank2.html");
                // Only the rank and nine pages are opened with hasBot set.
                iii.putExtra("hasBot", true);
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup)helper.getView(R.id.miaosha_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, DtkWebView.class);
                iii.putExtra("url", "https://app.deals.example/miaosha.html");
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        //设置倒计时
        TextView ms_title = helper.getView(R.id.ms_title);
        Calendar cal = Calendar.getInstance();
        // Start hours of the flash-sale sessions. The final 24 stands for the next midnight, so
        // any hour from 0 to 23 matches some entry and the loop always breaks. That makes the
        // default of 24 in res only a fallback.
        int st[] = new int[]{8,10,13,15,17,20,24};
        int now = cal.get(Calendar.HOUR_OF_DAY);
        int res = 24;
        // Finds the first session start later than the current hour. The title shows the session
        // in progress, and res becomes the time to count down to. At 14:30, st[3]=15 matches, so
        // the title reads "13点场" and the countdown ends at 15:00. Before 8:00 the title reads
        // "0点场" and the countdown ends at 8:00.
        for ( int i = 0; i < st.length; i ++ ) {
            if ( now < st[i] ) {
                if ( i == 0 ) {
                    res = st[i];
                    ms_title.setText("0点场");
                } else {
                    ms_title.setText(st[i-1] + "点场");
                    res = st[i];
                }
                break;
            }
        }

        Calendar target = Calendar.getInstance();
        // When res is 24, the lenient default Calendar rolls over to 00:00 of the next day. At
        // 23:10 the countdown therefore runs for 50 minutes to midnight.
        target.set(Calendar.HOUR_OF_DAY, res);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);


        CountdownView cv = helper.getView(R.id.ms_title2);
        // Both times come from the same instant in cal, so the interval includes the minutes and
        // seconds already passed. At 14:30:15 it is 29 min 45 s.
        long interval = target.getTimeInMillis() - cal.getTimeInMillis();
        cv.start(interval); // 开始倒计时
        ((ViewGroup)helper.getView(R.id.nine_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, DtkWebView.class);
                iii.putExtra("url", "https://app.deals.example/nine2.html");
                iii.putExtra("hasBot", true);
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup)helper.getView(R.id.pinpai_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, DtkWebView.class);
                iii.putExtra("url", "https://app.deals.example/brand/special_brand2.html");
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ((ViewGroup)helper.getView(R.id.pyqrm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, MomentsActivity.class);
                ((Activity)context).startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup)helper.getView(R.id.muying)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, SelItemWeb.class);

                iii.putExtra("websiteUrl",  "https://app.deals.example/22nhj3.html");
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup)helper.getView(R.id.gaofang)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, SelItemWeb.class);

                iii.putExtra("websiteUrl", "https://app.deals.example/tb_minishop.html");
                ((Activity)context).startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    /**
     * Shows the newbie-gift panel unless the local flag says the gift was already taken.
     * Signed-out users see seven unfinished missions starting at index 0. Signed-in users get
     * their states from the cloud function.
     */
    private void bindNewbieGift(BaseViewHolder helper) {
        ViewGroup vp = helper.getView(R.id.newbie_vp);

        // 判断是否有领取过新人礼包
        LCUser user = LCUser.getCurrentUser();

        MMKV mmkvw = MMKV.mmkvWithID("xmzk");
        mmkvw.edit();
        boolean hasOpenNewbie = mmkvw.getBoolean("has_open_newbie_gift", false);
        boolean hasGetNewbie = mmkvw.getBoolean("has_get_newbie_gift", false);
        if (!hasGetNewbie) {
            if ( user != null )  {
                Map<String, Object> mm = new HashMap<>();
                // The reply arrives after this bind returns. A null, short or failed reply leaves
                // the panel as it was.
                LCCloud.callFunctionInBackground("get_newbie_gift_day", mm).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public  void done(String result, LCException e){
                        if ( result != null && result.length() > 2 ) {
                            JSONObject rrr = JSON.parseObject(result);
                            if ( rrr.getIntValue("code") == 0 ) {
                                // The host may be gone by the time the reply arrives, so the panel
                                // is hidden instead of set up.
                                if (!Tools.getInstance().isActivityDestory(fragment.getActivity())) {
                                setupNewbieMissions(fragment, rrr.getString("states"), helper, vp, rrr.getIntValue("index"));
                                }else{
                                    vp.setVisibility(View.GONE);
                                }
                            }else if ( rrr.getIntValue("code") == 2 ) {

                                MMKV mmkvw = MMKV.mmkvWithID("xmzk");
                                mmkvw.edit().putBoolean("has_get_newbie_gift", true);
                                vp.setVisibility(View.GONE);

                            } else {
                                vp.setVisibility(View.GONE);
                            }
                        }
                    }
                }));
            } else {
                setupNewbieMissions(fragment,  "[0,0,0,0,0,0,0]", helper, vp, 0);
            }
        } else {
            vp.setVisibility(View.GONE);
        }
    }

    private void bindGoodItem(LCObject object, View view) {
        String title = object.getString("title");
        // The seven leading spaces are part of the displayed text. They shift where the title
        // starts inside the view.
        String titleWithBlank = String.format(Locale.CHINESE,  "       %s", title);
        TextView titleTv =  view.findViewById(R.id.title);
        titleTv.setText(titleWithBlank);

        TextView tv =  view.findViewById(R.id.price);
        String itemUrl = object.getString("item_url");
        // The label reads 淘宝价 only when the URL contains "taobao". A missing URL falls through to
        // 天猫价.
        if ( itemUrl != null && itemUrl.contains("taobao")) {
            tv.setText(String.format(Locale.CHINESE,  "淘宝价 ¥%.1f", object.getDouble("price")));
        } else {
            tv.setText(String.format(Locale.CHINESE, "天猫价 ¥%.1f", object.getDouble("price")));
        }
        tv =  view.findViewById(R.id.sale);
        tv.setText(String.format(Locale.CHINESE, "已售 %d", object.getLong("sell_num")));

        TextView quanPriceTv =  view.findViewById(R.id.quanPrice);
        // The saving is the coupon value plus rate percent of the discount price, scaled by 0.7
        // and then 0.9. With quan_price 10, rate 20 and discount_price 50: 10 + 0.2 × 50 × 0.63 =
        // 16.3.
        double youhui = object.getLong("quan_price") + object.getDouble("rate")/100 * object.getDouble("discount_price") * 0.7 * 0.9;
        String quanPrice = String.format(Locale.CHINESE,  "省 ¥ %.1f", youhui);
        SpannableString ss = new SpannableString(quanPrice);
        // The span offsets assume the exact prefix "省 ¥ ": 省 at 0, space at 1, ¥ at 2, space at 3,
        // so the number starts at 4. If the prefix text changes, these indices must change too.
        ss.setSpan(new StyleSpan(Typeface.BOLD), 4, quanPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        quanPriceTv.setText(ss);

        TextView discountPriceTv =  view.findViewById(R.id.discount_price);
        // This subtracts the same rate-based amount as the saving above, but not the coupon. With
        // rate 20 and discount_price 50: 50 − 6.3 = 43.7.
        double discountPrice = object.getDouble("discount_price") - (object.getDouble("rate")/100 * object.getDouble("discount_price") * 0.7 * 0.9);
        String string = String.format(Locale.CHINESE, "拼团 ¥ %.1f", discountPrice);
        ss = new SpannableString(string);
        // The offsets assume the prefix "拼团 ¥ ": 拼团 occupies 0–1, " ¥ " occupies 2–4, so the
        // number starts at 5. The two 0.6 spans together shrink the whole prefix.
        ss.setSpan(new StyleSpan(Typeface.BOLD), 5, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPriceTv.setText(ss);
    }

}
