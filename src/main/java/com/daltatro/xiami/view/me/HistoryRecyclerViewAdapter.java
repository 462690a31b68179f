/*
 * Shows product records, each stored as a JSON string, as cards in a RecyclerView and opens a
 * detail screen when a card is tapped. onBindViewHolder parses the string for a position and
 * chooses a branch by whether the raw text contains "promotion_rate" and, if so, by its "mall"
 * field. It then calls an image binder followed by one text binder on the same holder. The text
 * binders share one pattern: an icon-prefixed title, a sales count, a bold enlarged after-coupon
 * price, a coupon badge, an estimated-return label styled by the current LeanCloud user's is_vip
 * flag, a struck-through original price and a shop name. The context field must be an Activity,
 * because every click handler casts it to call overridePendingTransition; fragment, when given,
 * scopes the Glide image loads.
 */
package com.daltatro.xiami.view.me;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.ks.KsItemDetailActivity;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;
import java.util.Locale;

/**
 * Every row uses the same layout and holder type, so any holder can be reused for any record type.
 * Because of that reuse, each bind step sets its views in both branches of each condition,
 * including visibility and colors.
 */
public class HistoryRecyclerViewAdapter extends RecyclerView.Adapter<HistoryRecyclerViewAdapter.ViewHolder> {

    /**
     * Used to start detail activities, cast to Activity for the transition animation, and read for
     * colors and drawables. The title icon lookup falls back to fragment's context only when this
     * is null.
     */
    private Context context;
    /**
     * May be null; when set, image loads go through GlideApp.with(fragment) so they follow that
     * fragment's lifecycle, otherwise through context.
     */
    private Fragment fragment;
    /**
     * One JSON object per row, kept as text and parsed again on every bind. It is public and
     * shared by reference with the caller, and RecyclerView only picks up changes after the
     * adapter is notified.
     */
    public List<String> items;

    /**
     * Keeps the given references as they are; nothing is copied or checked here.
     */
    public HistoryRecyclerViewAdapter(Context context, Fragment fragment, List<String> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates against the parent so the root gets the parent's layout params, with
        // attachToRoot false because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_new_normal_cell, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Loads the record's "image" URL into postImage as a square one third of the screen width with
     * rounded corners, then hides the store_is_good label.
     */
    protected void bindImage(JSONObject jsonObject, ViewHolder holder, int position) {
        ImageView imageView = holder.view.findViewById(R.id.postImage);
        String imageUrl = jsonObject.getString("image");
        // Multiplies before dividing so integer math keeps its value: on a 1080-pixel-wide screen
        // 1080 * 8 / 24 = 360, while 8 / 24 alone would be 0. The width goes into the URL through
        // QiniuImageUtil before the interlace step.
        imageUrl = QiniuImageUtil.setWidth(imageUrl, Tools.getInstance().screenWidth * 8 / 24);
        imageUrl = QiniuImageUtil.setInterlace(imageUrl);
        // The same value, 360 in the example, becomes the decode size passed to override, so the
        // requested width and the decoded bitmap agree.
        int imageSize = Tools.getInstance().screenWidth * 8 / 24;
        // RoundedCorners takes its radius in pixels, so 20 is not scaled by screen density.
        RequestOptions radius = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // Chooses the Glide request scope: the fragment branch ties the load to that fragment's
        // lifecycle, and the context branch serves adapters built without a fragment.
        if (fragment != null) {
            GlideApp.with(fragment).load(imageUrl).apply(radius).override(imageSize, imageSize).into(imageView);
        } else {
            GlideApp.with(context).load(imageUrl).apply(radius).override(imageSize, imageSize).into(imageView);
        }
        TextView isGoodTxt = holder.view.findViewById(R.id.store_is_good);
        // Hidden on each call, so a recycled row keeps no such label from earlier use.
        isGoodTxt.setVisibility(View.GONE);
    }

    /**
     * Runs the same steps with the same sizes as bindImage. onBindViewHolder calls this one for
     * records containing "promotion_rate" and bindImage for the rest, so either can be changed for
     * one group alone.
     */
    protected void bindThumbnail(JSONObject jsonObject, ViewHolder holder, int position) {
        ImageView imageView = holder.view.findViewById(R.id.postImage);
        String imageUrl = jsonObject.getString("image");
        imageUrl = QiniuImageUtil.setWidth(imageUrl, Tools.getInstance().screenWidth * 8 / 24);
        imageUrl = QiniuImageUtil.setInterlace(imageUrl);
        int imageSize = Tools.getInstance().screenWidth * 8 / 24;
        RequestOptions radius = RequestOptions.bitmapTransform(new RoundedCorners(20));
        if (fragment != null) {
            GlideApp.with(fragment).load(imageUrl).apply(radius).override(imageSize, imageSize).into(imageView);
        } else {
            GlideApp.with(context).load(imageUrl).apply(radius).override(imageSize, imageSize).into(imageView);
        }
        TextView isGoodTxt = holder.view.findViewById(R.id.store_is_good);
        isGoodTxt.setVisibility(View.GONE);
    }

    /**
     * Fills the text views for records without "promotion_rate". It shows discount_price as stored
     * instead of computing it, and the sales label uses the "已售" prefix where the other binders
     * use "月销".
     */
    protected void bindTaobaoItem(JSONObject jsonObject, ViewHolder holder) {
        //标题
        String title = jsonObject.getString("title");
        TextView titleTxt = holder.view.findViewById(R.id.title);
        SpannableString spanString;
        String tmallUrl = jsonObject.getString("item_url");
        // The icon is added only when item_url is present and contains "tmall"; otherwise the
        // title is plain with no leading spaces. In the icon case the title gets two leading
        // spaces: the image span covers only index 0, and the second space keeps the icon apart
        // from the text.
        if (tmallUrl != null && tmallUrl.contains("tmall")) {
            //天猫
            spanString = new SpannableString("  " + title);
            Drawable drawable = null;//处理图片
            // Looks up the icon through context and, only when that is null, through
            // fragment.getContext().
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.tmalllogo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            // A drawable's bounds start empty, so without this the icon would have zero size; 40
            // by 40 is in pixels.
            drawable.setBounds(0, 0, 40, 40);
            CenterAlignImageSpan imgSpan = new CenterAlignImageSpan(drawable);
            // Puts the icon over the first space, index 0 up to 1, and leaves the rest of the
            // title as plain text.
            spanString.setSpan(imgSpan, 0, 1, 1);
        } else {
            spanString = new SpannableString(title);
        }
        titleTxt.setText(spanString);
        //销量
        TextView saleTxt = holder.view.findViewById(R.id.sale);
        // From 10000 up the count switches to units of 10000 with one decimal: sell_num 12345
        // gives 12345 / 10000.0 = 1.2345, printed as "1.2" with "万". 9999 stays a whole count, and
        // a missing sell_num reads as 0.
        String saleStr = String.format(Locale.CHINESE, "已售%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            saleStr = String.format(Locale.CHINESE, "已售%.1f万", jsonObject.getLongValue("sell_num") / 10000.0);
        }
        saleTxt.setText(saleStr);
        //领券后价格
        TextView finalPrice = holder.view.findViewById(R.id.discount_price);//领券后价格
        // discount_price is shown as stored; this method does not subtract the coupon itself.
        String finalPriceStr = String.format(Locale.CHINESE, "券后 \u00a5 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("discount_price")));
        SpannableString mSpannableString = new SpannableString(finalPriceStr);
        // The prefix "券后 ¥ " has five characters (two characters, a space, the yen sign, a space),
        // so index 5 is where the number from getShowNumStr begins and only that number turns
        // bold.
        mSpannableString.setSpan(new StyleSpan(Typeface.BOLD) {
        }, 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Enlarges the same range to 1.7 times the view's text size, leaving the prefix at normal
        // size and weight.
        mSpannableString.setSpan(new RelativeSizeSpan(1.7f), 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalPrice.setText(mSpannableString);
        //优惠券
        ImageView quanbg = holder.view.findViewById(R.id.quanbg);
        TextView quanPrice = holder.view.findViewById(R.id.quan_price);
        // The badge text and its background image are shown together only for a positive
        // quan_price; zero, negative or missing values hide both, which also clears what a
        // recycled row showed.
        if (jsonObject.getLongValue("quan_price") > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("quan_price")));
            quanbg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanbg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }
        //佣金
        TextView shareTxt = holder.view.findViewById(R.id.share_txt);
        double tkRate = jsonObject.getDoubleValue("tkRate");
        // The commission string comes from Tools.getTotalCommissionStr with fanli, the rate from
        // tkRate and discount_price as the base. This method passes 1 as the last argument, where
        // the other binders pass 2.
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), tkRate, jsonObject.getDoubleValue("discount_price"), 1);
        String shareMoneyStr = String.format(Locale.CHINESE, "预估返\u00a5%s", commission);
        shareTxt.setText(shareMoneyStr);
        LCObject user = LCUser.getCurrentUser();
        // With no signed-in user is_vip counts as 0. Only the exact value 1 picks the gold style,
        // and any other value gets the default style; both branches set background and text color
        // so reused rows lose the other style.
        int is_vip = user != null ? user.getInt("is_vip") : 0;
        if (is_vip == 1) {
            //如果vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            //如果非vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView originPrice = holder.view.findViewById(R.id.price);//原价
        String originPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        mSpannableString = new SpannableString(originPriceStr);
        // "原价 " has three characters, so the strikethrough from index 3 covers only the number. A
        // missing price reads as 0 before formatting.
        mSpannableString.setSpan(new StrikethroughSpan(), 3, originPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 设置删除线
        originPrice.setText(mSpannableString);
        //店铺名
        TextView shopName = holder.view.findViewById(R.id.shopName);
        // This record type names the shop field shop_name.
        shopName.setText(jsonObject.getString("shop_name"));
    }

    /**
     * Fills the text views for records whose mall is "pdd". Unlike bindTaobaoItem, it always adds
     * the title icon, computes the after-coupon price from price and coupon_discount, and takes
     * its rate from promotion_rate.
     */
    protected void bindPddItem(JSONObject jsonObject, ViewHolder holder) {
        //标题
        String title = jsonObject.getString("title");
        TextView titleTxt = holder.view.findViewById(R.id.title);
        SpannableString spanString;
        spanString = new SpannableString("  " + title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.pddlogo);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.pddlogo);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imgSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imgSpan, 0, 1, 1);
        titleTxt.setText(spanString);
        //销量
        TextView saleTxt = holder.view.findViewById(R.id.sale);
        // "月销" labels the count; the 10000 threshold and one-decimal format work as in
        // bindTaobaoItem.
        String saleStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            saleStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000.0);
        }
        saleTxt.setText(saleStr);
        //领券后价格
        double finalPriceCal = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
        TextView finalPrice = holder.view.findViewById(R.id.discount_price);//领券后价格
        // The shown price is price minus coupon_discount read with getIntValue: price 59.9 and
        // coupon_discount 10 give 49.9.
        String finalPriceStr = String.format(Locale.CHINESE, "券后 \u00a5 %s", Tools.getInstance().getShowNumStr(finalPriceCal));
        SpannableString mSpannableString = new SpannableString(finalPriceStr);
        mSpannableString.setSpan(new StyleSpan(Typeface.BOLD) {
        }, 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(new RelativeSizeSpan(1.7f), 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalPrice.setText(mSpannableString);
        //优惠券
        TextView quanPrice = holder.view.findViewById(R.id.quan_price);
        ImageView quanbg = holder.view.findViewById(R.id.quanbg);
        // Tests and prints coupon_discount as a long, while the price math reads it with
        // getIntValue; for whole amounts both give the same number.
        if (jsonObject.getLongValue("coupon_discount") > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("coupon_discount")));
            quanbg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanbg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }
        //佣金
        TextView shareTxt = holder.view.findViewById(R.id.share_txt);
        double promotionRate = jsonObject.getDoubleValue("promotion_rate");
        // The commission base is the same derived after-coupon price, computed again here, with 2
        // as the last argument.
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), promotionRate, jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount"), 2);
        String shareMoneyStr = String.format(Locale.CHINESE, "预估返\u00a5%s", commission);
        shareTxt.setText(shareMoneyStr);
        LCObject user = LCUser.getCurrentUser();
        int is_vip = user != null ? user.getInt("is_vip") : 0;
        if (is_vip == 1) {
            //如果vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            //如果非vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView originPrice = holder.view.findViewById(R.id.price);//原价
        String originPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        mSpannableString = new SpannableString(originPriceStr);
        mSpannableString.setSpan(new StrikethroughSpan(), 3, originPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 设置删除线
        originPrice.setText(mSpannableString);
        //店铺名
        TextView shopName = holder.view.findViewById(R.id.shopName);
        // This record type names the shop field mall_name.
        shopName.setText(jsonObject.getString("mall_name"));
    }

    /**
     * Same steps and keys as bindPddItem except for the title icon and the shop field, which here
     * is shopname. onBindViewHolder also uses it for any mall value it does not match.
     */
    protected void bindJdItem(JSONObject jsonObject, ViewHolder holder) {
        //标题
        String title = jsonObject.getString("title");
        TextView titleTxt = holder.view.findViewById(R.id.title);
        SpannableString spanString = new SpannableString("  " + title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.jd_logo);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.jd_logo);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imgSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imgSpan, 0, 1, 1);
        titleTxt.setText(spanString);
        //销量
        TextView saleTxt = holder.view.findViewById(R.id.sale);
        String saleStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            saleStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000.0);
        }
        saleTxt.setText(saleStr);
        //领券后价格
        double finalPriceCal = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
        TextView finalPrice = holder.view.findViewById(R.id.discount_price);//领券后价格
        String finalPriceStr = String.format(Locale.CHINESE, "券后 \u00a5 %s", Tools.getInstance().getShowNumStr(finalPriceCal));
        SpannableString mSpannableString = new SpannableString(finalPriceStr);
        mSpannableString.setSpan(new StyleSpan(Typeface.BOLD) {
        }, 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(new RelativeSizeSpan(1.7f), 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalPrice.setText(mSpannableString);
        //优惠券
        TextView quanPrice = holder.view.findViewById(R.id.quan_price);
        ImageView quanbg = holder.view.findViewById(R.id.quanbg);
        if (jsonObject.getLongValue("coupon_discount") > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("coupon_discount")));
            quanbg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanbg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }
        //佣金
        TextView shareTxt = holder.view.findViewById(R.id.share_txt);
        double promotionRate = jsonObject.getDoubleValue("promotion_rate");
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), promotionRate, jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount"), 2);
        String shareMoneyStr = String.format(Locale.CHINESE, "预估返\u00a5%s", commission);
        shareTxt.setText(shareMoneyStr);
        LCObject user = LCUser.getCurrentUser();
        int is_vip = user != null ? user.getInt("is_vip") : 0;
        if (is_vip == 1) {
            //如果vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            //如果非vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView originPrice = holder.view.findViewById(R.id.price);//原价
        String originPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        mSpannableString = new SpannableString(originPriceStr);
        mSpannableString.setSpan(new StrikethroughSpan(), 3, originPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 设置删除线
        originPrice.setText(mSpannableString);
        //店铺名
        TextView shopName = holder.view.findViewById(R.id.shopName);
        shopName.setText(jsonObject.getString("shopname"));
    }

    /**
     * Differs from bindPddItem in three ways: sell_num is shown as its raw string with no prefix
     * or 10000 scaling, coupon_discount is read as a double everywhere, and the coupon badge text
     * goes through getShowNumStr instead of %d.
     */
    protected void bindVipItem(JSONObject jsonObject, ViewHolder holder) {
        //标题
        String title = jsonObject.getString("title");
        TextView titleTxt = holder.view.findViewById(R.id.title);
        SpannableString spanString = new SpannableString("  " + title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.vip_logo);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.vip_logo);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imgSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imgSpan, 0, 1, 1);
        titleTxt.setText(spanString);
        //销量
        TextView saleTxt = holder.view.findViewById(R.id.sale);
        // Shown exactly as stored; a missing sell_num gives null, which TextView displays as empty
        // text.
        saleTxt.setText(jsonObject.getString("sell_num"));
        //领券后价格
        double finalPriceCal = jsonObject.getDoubleValue("price") - jsonObject.getDoubleValue("coupon_discount");
        // Reading the coupon as a double keeps fractions: price 30 and coupon_discount 5.5 give
        // 24.5.
        TextView finalPrice = holder.view.findViewById(R.id.discount_price);//领券后价格
        String finalPriceStr = String.format(Locale.CHINESE, "券后 \u00a5 %s", Tools.getInstance().getShowNumStr(finalPriceCal));
        SpannableString mSpannableString = new SpannableString(finalPriceStr);
        mSpannableString.setSpan(new StyleSpan(Typeface.BOLD) {
        }, 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(new RelativeSizeSpan(1.7f), 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalPrice.setText(mSpannableString);
        //优惠券
        TextView quanPrice = holder.view.findViewById(R.id.quan_price);
        ImageView quanbg = holder.view.findViewById(R.id.quanbg);
        if (jsonObject.getDoubleValue("coupon_discount") > 0) {
            // A coupon of 5.5 passes the > 0 test and prints through getShowNumStr, so fractional
            // amounts keep their decimals, unlike the %d badges of the other binders.
            quanPrice.setText(String.format(Locale.CHINESE, "%s元 券", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("coupon_discount"))));
            quanbg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanbg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }
        //佣金
        TextView shareTxt = holder.view.findViewById(R.id.share_txt);
        double promotionRate = jsonObject.getDoubleValue("promotion_rate");
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), promotionRate, jsonObject.getDoubleValue("price") - jsonObject.getDoubleValue("coupon_discount"), 2);
        String shareMoneyStr = String.format(Locale.CHINESE, "预估返\u00a5%s", commission);
        shareTxt.setText(shareMoneyStr);
        LCObject user = LCUser.getCurrentUser();
        int is_vip = user != null ? user.getInt("is_vip") : 0;
        if (is_vip == 1) {
            //如果vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            //如果非vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView originPrice = holder.view.findViewById(R.id.price);//原价
        String originPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        mSpannableString = new SpannableString(originPriceStr);
        mSpannableString.setSpan(new StrikethroughSpan(), 3, originPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 设置删除线
        originPrice.setText(mSpannableString);
        //店铺名
        TextView shopName = holder.view.findViewById(R.id.shopName);
        shopName.setText(jsonObject.getString("shopname"));
    }

    /**
     * Same steps and keys as bindPddItem, with its own title icon and the shop name taken from
     * shop_name.
     */
    protected void bindDouyinItem(JSONObject jsonObject, ViewHolder holder) {
        //标题
        String title = jsonObject.getString("title");
        TextView titleTxt = holder.view.findViewById(R.id.title);
        SpannableString spanString = new SpannableString("  " + title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.dy2);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.dy2);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imgSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imgSpan, 0, 1, 1);
        titleTxt.setText(spanString);
        //销量
        TextView saleTxt = holder.view.findViewById(R.id.sale);
        String saleStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            saleStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000.0);
        }
        saleTxt.setText(saleStr);
        //领券后价格
        double finalPriceCal = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
        TextView finalPrice = holder.view.findViewById(R.id.discount_price);//领券后价格
        String finalPriceStr = String.format(Locale.CHINESE, "券后 \u00a5 %s", Tools.getInstance().getShowNumStr(finalPriceCal));
        SpannableString mSpannableString = new SpannableString(finalPriceStr);
        mSpannableString.setSpan(new StyleSpan(Typeface.BOLD) {
        }, 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(new RelativeSizeSpan(1.7f), 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalPrice.setText(mSpannableString);
        //优惠券
        TextView quanPrice = holder.view.findViewById(R.id.quan_price);
        ImageView quanbg = holder.view.findViewById(R.id.quanbg);
        if (jsonObject.getLongValue("coupon_discount") > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("coupon_discount")));
            quanbg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanbg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }
        //佣金
        TextView shareTxt = holder.view.findViewById(R.id.share_txt);
        double promotionRate = jsonObject.getDoubleValue("promotion_rate");
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), promotionRate, jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount"), 2);
        String shareMoneyStr = String.format(Locale.CHINESE, "预估返\u00a5%s", commission);
        shareTxt.setText(shareMoneyStr);
        LCObject user = LCUser.getCurrentUser();
        int is_vip = user != null ? user.getInt("is_vip") : 0;
        if (is_vip == 1) {
            //如果vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            //如果非vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView originPrice = holder.view.findViewById(R.id.price);//原价
        String originPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        mSpannableString = new SpannableString(originPriceStr);
        mSpannableString.setSpan(new StrikethroughSpan(), 3, originPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 设置删除线
        originPrice.setText(mSpannableString);
        //店铺名
        TextView shopName = holder.view.findViewById(R.id.shopName);
        // Uses the same shop key as bindTaobaoItem; bindJdItem and bindVipItem read shopname and
        // bindPddItem reads mall_name.
        shopName.setText(jsonObject.getString("shop_name"));
    }

    /**
     * Same steps and keys as bindDouyinItem apart from the title icon, including shop_name for the
     * shop.
     */
    protected void bindKuaishouItem(JSONObject jsonObject, ViewHolder holder) {
        //标题
        String title = jsonObject.getString("title");
        TextView titleTxt = holder.view.findViewById(R.id.title);
        SpannableString spanString = new SpannableString("  " + title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.icon_ks);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.icon_ks);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imgSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imgSpan, 0, 1, 1);
        titleTxt.setText(spanString);
        //销量
        TextView saleTxt = holder.view.findViewById(R.id.sale);
        String saleStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            saleStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000.0);
        }
        saleTxt.setText(saleStr);
        //领券后价格
        double finalPriceCal = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
        TextView finalPrice = holder.view.findViewById(R.id.discount_price);//领券后价格
        String finalPriceStr = String.format(Locale.CHINESE, "券后 \u00a5 %s", Tools.getInstance().getShowNumStr(finalPriceCal));
        SpannableString mSpannableString = new SpannableString(finalPriceStr);
        mSpannableString.setSpan(new StyleSpan(Typeface.BOLD) {
        }, 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mSpannableString.setSpan(new RelativeSizeSpan(1.7f), 5, finalPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalPrice.setText(mSpannableString);
        //优惠券
        TextView quanPrice = holder.view.findViewById(R.id.quan_price);
        ImageView quanbg = holder.view.findViewById(R.id.quanbg);
        if (jsonObject.getLongValue("coupon_discount") > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("coupon_discount")));
            quanbg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanbg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }
        //佣金
        TextView shareTxt = holder.view.findViewById(R.id.share_txt);
        double promotionRate = jsonObject.getDoubleValue("promotion_rate");
        // As in the other promotion_rate binders, the commission base is price minus the int
        // coupon_discount, not a stored discounted price.
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), promotionRate, jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount"), 2);
        String shareMoneyStr = String.format(Locale.CHINESE, "预估返\u00a5%s", commission);
        shareTxt.setText(shareMoneyStr);
        LCObject user = LCUser.getCurrentUser();
        int is_vip = user != null ? user.getInt("is_vip") : 0;
        if (is_vip == 1) {
            //如果vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            //如果非vip
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView originPrice = holder.view.findViewById(R.id.price);//原价
        String originPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        mSpannableString = new SpannableString(originPriceStr);
        mSpannableString.setSpan(new StrikethroughSpan(), 3, originPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);  // 设置删除线
        originPrice.setText(mSpannableString);
        //店铺名
        TextView shopName = holder.view.findViewById(R.id.shopName);
        shopName.setText(jsonObject.getString("shop_name"));
    }

    /**
     * RecyclerView calls this for each position it shows. It parses the stored JSON again, fills
     * the row and replaces its click listener; any exception inside, such as from malformed JSON,
     * is printed, and the row keeps whatever it showed before.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // A null entry would throw at contains below, inside the try, so it is handled like the
        // other failures.
        String aitem = items.get(position);
        try {
            // Branches on a plain substring test of the raw text before parsing. A record whose
            // text contains "promotion_rate" anywhere, even inside a value, takes the mall-based
            // branch; all others go to bindImage and bindTaobaoItem.
            if (aitem.contains("promotion_rate")) {
                //其他平台
                JSONObject jsonObject = JSON.parseObject(aitem);
                String mall = jsonObject.getString("mall");
                // mall picks the binder and detail screen: "pdd", "vip", "douyin" and "kuaishou"
                // have their own, and a null or any other value falls through to the last branch.
                // The null checks keep equals from being called on a missing field.
                if (mall != null && mall.equals("pdd")) {
                    bindThumbnail(jsonObject, holder, position);
                    bindPddItem(jsonObject, holder);
                    View view = holder.view;
                    // The tag holds the record serialized again as text. The handler reads it back
                    // at click time, so a reused view opens the data of its latest bind.
                    view.setTag(jsonObject.toJSONString());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Takes the item from the tag instead of a captured variable and
                            // passes the text unchanged as the "data" extra.
                            String itemJson = (String) v.getTag();
                            Intent intent = new Intent(context, PDDItemDetailActivity.class);
                            intent.putExtra("data", itemJson);
                            // The cast requires context to be an Activity.
                            // overridePendingTransition runs right after startActivity so the
                            // slide animation applies to that launch.
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                } else if (mall != null && mall.equals("vip")) {
                    bindThumbnail(jsonObject, holder, position);
                    bindVipItem(jsonObject, holder);
                    View view = holder.view;
                    view.setTag(jsonObject.toJSONString());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String itemJson = (String) v.getTag();
                            Intent intent = new Intent(context, VipItemDetailActivity.class);
                            intent.putExtra("data", itemJson);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                } else if (mall != null && mall.equals("douyin")) {
                    bindThumbnail(jsonObject, holder, position);
                    bindDouyinItem(jsonObject, holder);
                    View view = holder.view;
                    view.setTag(jsonObject.toJSONString());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String itemJson = (String) v.getTag();
                            Intent intent = new Intent(context, DyItemDetailActivity.class);
                            intent.putExtra("data", itemJson);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                } else if (mall != null && mall.equals("kuaishou")) {
                    bindThumbnail(jsonObject, holder, position);
                    bindKuaishouItem(jsonObject, holder);
                    View view = holder.view;
                    view.setTag(jsonObject.toJSONString());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String itemJson = (String) v.getTag();
                            Intent intent = new Intent(context, KsItemDetailActivity.class);
                            intent.putExtra("data", itemJson);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                } else {
                    // Default branch: also taken when mall is missing, so such records are bound
                    // by bindJdItem and open JdItemDetailActivity.
                    bindThumbnail(jsonObject, holder, position);
                    bindJdItem(jsonObject, holder);
                    View view = holder.view;
                    view.setTag(jsonObject.toJSONString());
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String itemJson = (String) v.getTag();
                            Intent intent = new Intent(context, JdItemDetailActivity.class);
                            intent.putExtra("data", itemJson);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                }
            } else {
                //淘宝
                JSONObject jsonObject = JSON.parseObject(aitem);
                // This branch uses bindImage instead of bindThumbnail; both load the image the
                // same way.
                bindImage(jsonObject, holder, position);
                bindTaobaoItem(jsonObject, holder);
                View view = holder.view;
                // Unlike the other branch, the tag holds the parsed JSONObject itself, and the
                // handler casts it back to JSONObject.
                view.setTag(jsonObject);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject jsonObject = (JSONObject) v.getTag();
                        // Prefers item_id2 and falls back to item_id when item_id2 is missing or
                        // empty; the result is passed on as it is, even if null.
                        String itemId = jsonObject.getString("item_id2");
                        if (itemId == null || itemId.length() < 1) {
                            itemId = jsonObject.getString("item_id");
                        }
                        String activity_id = jsonObject.getString("activity_id");
                        // The numeric fields read as 0 when missing; they are sent only with a
                        // qualifying activity_id.
                        int quanPrice = jsonObject.getIntValue("quan_price");
                        double discountPrice = jsonObject.getDoubleValue("discount_price");
                        double price = jsonObject.getDoubleValue("price");
                        Intent intent = new Intent(context, ItemDetailActivity.class);
                        intent.putExtra("item_id", itemId);
                        // Coupon extras go along only when activity_id is longer than 10
                        // characters; a shorter or missing id opens the detail screen with item_id
                        // alone.
                        if (activity_id != null && activity_id.length() > 10) {
                            intent.putExtra("quan_id", activity_id);
                            intent.putExtra("quan_price", quanPrice);
                            intent.putExtra("discount_price", discountPrice);
                            intent.putExtra("price", price);
                        }
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            }
        } catch (Exception ex) {
            // Failures are only printed; the row is not cleared or hidden.
            ex.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list's current size on each call.
        return items.size();
    }

    /**
     * Holds only the root view; the bind methods look up its children with findViewById again on
     * every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }

    }
}
