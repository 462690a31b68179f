/*
 * Shows saved products in a RecyclerView, one row per JSON string in items, with every row using
 * one cell layout. onBindViewHolder parses each string and picks a path. Text without
 * promotion_rate goes through loadPostImage and bindTmallItem. Other text is routed on its mall
 * value to the pdd, vip, douyin or kuaishou binder, or to bindJdItem by default, after
 * loadPostImageLegacy. Each binder fills the title, sales, prices, coupon, commission and shop
 * name, and wires the delete icon to the matching FavouriteActivity method. The row click opens a
 * detail activity using data read back from the view tag.
 */
package com.daltatro.xiami.view.me;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCUser;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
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
 * Keeps no per-row state of its own: every child view is looked up and refilled on each bind, so a
 * recycled cell shows the new product once the bind has run to its end.
 */
public class FavouriteRecyclerViewAdapter extends RecyclerView.Adapter<FavouriteRecyclerViewAdapter.ViewHolder> {


    /**
     * Each entry is one favourite stored as raw JSON text and parsed anew on every bind; being
     * public, it can be changed by the owner, who must then notify the adapter so rows and
     * positions stay in step.
     */
    public List<String> items;
    /**
     * Source of resources, colours and intents; the delete listeners cast it to FavouriteActivity
     * and the row clicks cast it to Activity for the transition, so it has to be that activity.
     */
    private Context context;
    /**
     * May be null; when set, Glide requests are tied to it rather than to context, and its context
     * is the fallback for logo drawables when context is null.
     */
    private Fragment fragment;

    /**
     * Keeps the given list by reference and parses nothing yet; parsing happens per row in
     * onBindViewHolder.
     */
    public FavouriteRecyclerViewAdapter(Context context, Fragment fragment, List<String> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }

    /**
     * Loads the image for a bindTmallItem row as a rounded square one third of the screen wide.
     * The image URL is first passed through QiniuImageUtil.setWidth with that width and then
     * through setInterlace. Only then is the request handed to Glide.
     */
    protected void loadPostImage(JSONObject jsonObject, ViewHolder holder, final int position) {
        ImageView postImage = holder.rootView.findViewById(R.id.postImage);

        final String url = jsonObject.getString("image");
        // screenWidth * 8 / 24 is a third of the screen in whole pixels: 1080 gives 8640 / 24 =
        // 360. Multiplying first means only one integer division rounds the result.
        String newUrl = QiniuImageUtil.setWidth(url, Tools.getInstance().screenWidth * 8 / 24);
        newUrl = QiniuImageUtil.setInterlace(newUrl);
        // The same third-of-screen value, given to override so Glide decodes a width-by-width
        // square, 360×360 on a 1080-wide screen, whatever the source size.
        final int saveImageWidth = Tools.getInstance().screenWidth * 8 / 24;
        // Radius 20 is in pixels, not dp, so the rounding looks smaller on denser screens.
        final RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));

        // With a fragment, Glide ties the request to that fragment's lifecycle; otherwise the
        // request is tied to context.
        if (fragment != null) {
            GlideApp.with(fragment).load(newUrl).apply(requestOptions).override(saveImageWidth, saveImageWidth).into(postImage);
        } else {
            GlideApp.with(context).load(newUrl).apply(requestOptions).override(saveImageWidth, saveImageWidth).into(postImage);
        }

        // Hidden on every bind because the shared cell layout may have shown it for an earlier
        // row; no code in this adapter ever makes it visible.
        TextView storeIsGood = (TextView) holder.rootView.findViewById(R.id.store_is_good);
        storeIsGood.setVisibility(View.GONE);

    }


    /**
     * Follows the same steps and sizes as loadPostImage; every branch of onBindViewHolder that
     * handles text containing promotion_rate calls this one.
     */
    protected void loadPostImageLegacy(JSONObject jsonObject, ViewHolder holder, final int position) {
        ImageView postImage = holder.rootView.findViewById(R.id.postImage);

        final String url = jsonObject.getString("image");
        String newUrl = QiniuImageUtil.setWidth(url, Tools.getInstance().screenWidth * 8 / 24);
        newUrl = QiniuImageUtil.setInterlace(newUrl);
        final int saveImageWidth = Tools.getInstance().screenWidth * 8 / 24;
        final RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));

        if (fragment != null) {
            GlideApp.with(fragment).load(newUrl).apply(requestOptions).override(saveImageWidth, saveImageWidth).into(postImage);
        } else {
            GlideApp.with(context).load(newUrl).apply(requestOptions).override(saveImageWidth, saveImageWidth).into(postImage);
        }

        TextView storeIsGood = (TextView) holder.rootView.findViewById(R.id.store_is_good);
        storeIsGood.setVisibility(View.GONE);

    }

    /**
     * Fills a row from the default path. Unlike the other binders, it takes the coupon price
     * straight from discount_price instead of computing it. It adds the logo only for links
     * containing tmall. Sales, coupon and id come from sell_num, quan_price and item_id2/item_id.
     */
    protected void bindTmallItem(JSONObject jsonObject, ViewHolder holder) {
        //设置标题
        final String j_title = jsonObject.getString("title");
        TextView title = (TextView) holder.rootView.findViewById(R.id.title);

        String j_shoptype = jsonObject.getString("item_url");

        //富文本控制
        SpannableString spanString = null;
        // Only an item_url containing "tmall" gets the logo; a missing item_url counts as not
        // matching, and the title is shown plain.
        if (j_shoptype != null && j_shoptype.contains("tmall")) {
            // Two leading spaces: the first is covered by the logo image, the second keeps a gap
            // before the text. A null title becomes the text "null" after the spaces, because of
            // string concatenation.
            spanString = new SpannableString("  " + j_title);
            Drawable drawable = null;
            // context is preferred; the fragment's context is used only when context is null.
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.taobaologo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.taobaologo);
            }
            // Bounds of 40×40 are pixels, so the logo's size on screen changes with density.
            drawable.setBounds(0, 0, 40, 40);
            CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
            // The span runs from index 0 to 1, covering only the first space, so the image takes
            // that single character's place.
            spanString.setSpan(imageSpan, 0, 1, ImageSpan.ALIGN_BASELINE);
        } else {
            spanString = new SpannableString(j_title);
        }
        title.setText(spanString);

        // The cast requires the title's parent to supply MarginLayoutParams. The end margin is
        // 20dp turned into pixels, for example 60px at density 3.0. API 17 and up use the
        // direction-aware end margin; older APIs set rightMargin instead.
        ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        //动态设置控件的margin属性
        if (Build.VERSION.SDK_INT >= 17) {
            titleLayoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, title.getResources().getDisplayMetrics()));
        } else {
            titleLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, title.getResources().getDisplayMetrics());
        }

        // Setting the params again is what makes the view lay out with the changed margin.
        title.setLayoutParams(titleLayoutParams);


        //设置销量
        final TextView sale = (TextView) holder.rootView.findViewById(R.id.sale);
        // Counts below 10000 are shown as whole items. From 10000 up they are shown in 万 (ten
        // thousand) with one decimal: 12345 gives 1.2345, printed as "已售1.2万". A missing sell_num
        // reads as 0 and shows "已售0件".
        String yStr = String.format(Locale.CHINESE, "已售%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            // Dividing by 10000d forces floating-point division; an integer division would turn
            // 12345 into 1 and drop the decimal.
            yStr = String.format(Locale.CHINESE, "已售%.1f万", jsonObject.getLongValue("sell_num") / 10000d);
        }
        sale.setText(yStr);

        //设置券后价
        final TextView suanddhouprice = (TextView) holder.rootView.findViewById(R.id.discount_price);
        // The coupon price comes directly from discount_price, formatted by getShowNumStr and
        // inserted after the fixed prefix.
        String qPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("discount_price")));
        SpannableString qPriceStrSS = new SpannableString(qPriceStr);

        StyleSpan boldSS = new StyleSpan(Typeface.BOLD) {
        };
        // Index 5 is the end of the prefix "券后 ¥ " (券, 后, space, ¥, space). Bold and 1.7× size
        // therefore cover only the amount, and any change to the prefix text needs this index
        // changed too.
        qPriceStrSS.setSpan(boldSS, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan bigSizeSpan = new RelativeSizeSpan(1.7f);
        qPriceStrSS.setSpan(bigSizeSpan, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        suanddhouprice.setText(qPriceStrSS);

        //设置券
        final TextView quanPrice = (TextView) holder.rootView.findViewById(R.id.quan_price);
        ImageView quanImg = (ImageView) holder.rootView.findViewById(R.id.quanbg);

        // The coupon badge and its background show only for a positive quan_price. A zero,
        // negative or missing value hides both, which also clears a badge left over from the
        // cell's previous product.
        if (jsonObject.getLongValue("quan_price") > 0) {
            // %d prints the whole long amount, so 20 shows as "20元 券".
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("quan_price")));
            quanImg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanImg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }

        TextView shareTxt = (TextView) holder.rootView.findViewById(R.id.share_txt);
        //获取佣金比例
        double rate = jsonObject.getDoubleValue("tkRate");

        // getTotalCommissionStr gets the rebate text from fanli, the tkRate ratio and the coupon
        // price. This path passes 1 as the last argument, where every other binder passes 2.
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), rate, jsonObject.getDoubleValue("discount_price"), 1);
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", commission));

        //设置分享背景色 是否是vip
        int isVip = 0;
        // is_vip is read from the signed-in LeanCloud user on every bind; with no user, isVip
        // stays 0.
        LCUser currentUser = LCUser.getCurrentUser();
        if (currentUser != null) {
            isVip = currentUser.getInt("is_vip");
        }

        // Only the exact value 1 picks the gold style; any other value, including 0 when signed
        // out, gets the primary-colour style. Both branches set background and colour, so a
        // recycled cell never keeps the other style.
        if (isVip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }


        //设置原价
        final TextView price2 = (TextView) holder.rootView.findViewById(R.id.price);
        String pStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        SpannableString pStrSS = new SpannableString(pStr);
        StrikethroughSpan spss = new StrikethroughSpan();
        // The strike starts at 3, just after "原价 " (原, 价, space), so only the amount is crossed
        // out.
        pStrSS.setSpan(spss, 3, pStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置删除线
        price2.setText(pStrSS);

        //设置店铺名
        final TextView shopName = (TextView) holder.rootView.findViewById(R.id.shopName);
        // A missing shop_name gives null text, and the shop line shows empty.
        shopName.setText(jsonObject.getString("shop_name"));

        final ImageView shoucangDel = (ImageView) holder.rootView.findViewById(R.id.del);
        // Set visible on every bind so each favourite row offers delete, whatever state the
        // recycled cell was in.
        shoucangDel.setVisibility(View.VISIBLE);
        // The delete key prefers item_id2 and falls back to item_id when item_id2 is null or
        // empty, the same order the row click uses for the detail page.
        String objectId = jsonObject.getString("item_id2");
        if (objectId == null || objectId.length() < 1) {
            objectId = jsonObject.getString("item_id");
        }

        // The id lives in the tag and is read at click time, so a recycled view deletes the
        // product it was last bound to, not the one it was created for.
        shoucangDel.setTag(objectId);
        shoucangDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String objectId = (String) v.getTag();
                // Hands the id to FavouriteActivity.deleteItem; the cast throws ClassCastException
                // if context is any other kind of Context.
                FavouriteActivity activity = (FavouriteActivity) context;
                activity.deleteItem(objectId);
            }
        });
    }

    /**
     * Fills a row whose mall is "pdd". The title always carries the logo, sales are labelled
     * monthly (月销), and the coupon price is computed as price minus coupon_discount. The shop name
     * comes from mall_name, and goods_sign is the delete key.
     */
    protected void bindPddItem(JSONObject jsonObject, ViewHolder holder) {
        //设置标题
        final String j_title = jsonObject.getString("title");
        TextView title = (TextView) holder.rootView.findViewById(R.id.title);

        //富文本控制
        SpannableString spanString = null;
        spanString = new SpannableString("  " + j_title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.pddlogo);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.pddlogo);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imageSpan, 0, 1, ImageSpan.ALIGN_BASELINE);
        title.setText(spanString);

        ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        //动态设置控件的margin属性
        if (Build.VERSION.SDK_INT >= 17) {
            titleLayoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, title.getResources().getDisplayMetrics()));
        } else {
            titleLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, title.getResources().getDisplayMetrics());
        }
        title.setLayoutParams(titleLayoutParams);


        //设置月销
        final TextView sale = (TextView) holder.rootView.findViewById(R.id.sale);
        // Uses the same 万 rule as bindTmallItem under a monthly label: 9999 shows "月销9999件" and
        // 10000 shows "月销1.0万".
        String yStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            yStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000d);
        }
        sale.setText(yStr);

        //设置券后价
        final double qhPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
        final TextView suanddhouprice = holder.rootView.findViewById(R.id.discount_price);
        String qPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(qhPrice));
        SpannableString qPriceStrSS = new SpannableString(qPriceStr);

        StyleSpan boldSS = new StyleSpan(Typeface.BOLD) {
        };
        // Index 5 again marks the end of "券后 ¥ ", so styling covers just the computed amount.
        qPriceStrSS.setSpan(boldSS, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan bigSizeSpan = new RelativeSizeSpan(1.7f);
        qPriceStrSS.setSpan(bigSizeSpan, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        suanddhouprice.setText(qPriceStrSS);

        //设置券
        final TextView quanPrice = holder.rootView.findViewById(R.id.quan_price);
        ImageView quanImg = holder.rootView.findViewById(R.id.quanbg);

        // Read as a long for both the test and the text, so 0.5 counts as 0 and hides the badge,
        // while 5.5 shows as "5元 券".
        if (jsonObject.getLongValue("coupon_discount") > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("coupon_discount")));
            quanImg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanImg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }

        TextView shareTxt = (TextView) holder.rootView.findViewById(R.id.share_txt);
        //获取佣金比例
        double rate = jsonObject.getDoubleValue("promotion_rate");
        // The price base repeats the price-minus-int-coupon figure from above, so the commission
        // and the shown coupon price rest on the same number.
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), rate, jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount"), 2);
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", commission));

        //设置分享背景色 是否是vip
        int isVip = 0;
        LCUser currentUser = LCUser.getCurrentUser();
        if (currentUser != null) {
            isVip = currentUser.getInt("is_vip");
        }
        if (isVip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }


        //设置原价
        final TextView price2 = holder.rootView.findViewById(R.id.price);
        String pStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        SpannableString pStrSS = new SpannableString(pStr);
        StrikethroughSpan spss = new StrikethroughSpan();
        pStrSS.setSpan(spss, 3, pStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置删除线
        price2.setText(pStrSS);

        //设置店铺名
        final TextView shopName = holder.rootView.findViewById(R.id.shopName);
        // This mall keeps its shop name under mall_name instead of shop_name.
        shopName.setText(jsonObject.getString("mall_name"));

        final ImageView shoucangDel = holder.rootView.findViewById(R.id.del);
        shoucangDel.setVisibility(View.VISIBLE);
        // goods_sign is the delete key here; when it is missing, the tag is null and deletePddItem
        // receives null.
        shoucangDel.setTag(jsonObject.getString("goods_sign"));
        shoucangDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String objectId = (String) v.getTag();
                FavouriteActivity activity = (FavouriteActivity) context;
                // The cast requires context to be FavouriteActivity, as in every delete listener.
                activity.deletePddItem(objectId);
            }
        });
    }

    /**
     * Fills a row whose mall is missing or is not pdd, vip, douyin or kuaishou. It uses the same
     * int-coupon pricing as bindPddItem. Unlike bindTmallItem, bindPddItem and bindKuaishouItem,
     * it never sets the title's end margin. The shop name is read from shopname.
     */
    protected void bindJdItem(JSONObject jsonObject, ViewHolder holder) {
        //设置标题
        final String j_title = jsonObject.getString("title");
        TextView title = (TextView) holder.rootView.findViewById(R.id.title);

        //富文本控制
        SpannableString spanString = null;
        spanString = new SpannableString("  " + j_title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.jd2);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.jd2);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imageSpan, 0, 1, ImageSpan.ALIGN_BASELINE);
        title.setText(spanString);


        //设置月销
        final TextView sale = (TextView) holder.rootView.findViewById(R.id.sale);
        String yStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            yStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000d);
        }
        sale.setText(yStr);

        //设置券后价
        final double qhPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
        final TextView suanddhouprice = holder.rootView.findViewById(R.id.discount_price);
        String qPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(qhPrice));
        SpannableString qPriceStrSS = new SpannableString(qPriceStr);

        StyleSpan boldSS = new StyleSpan(Typeface.BOLD) {
        };
        qPriceStrSS.setSpan(boldSS, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan bigSizeSpan = new RelativeSizeSpan(1.7f);
        qPriceStrSS.setSpan(bigSizeSpan, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        suanddhouprice.setText(qPriceStrSS);

        //设置券
        final TextView quanPrice = holder.rootView.findViewById(R.id.quan_price);
        ImageView quanImg = holder.rootView.findViewById(R.id.quanbg);

        if (jsonObject.getLongValue("coupon_discount") > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("coupon_discount")));
            quanImg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanImg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }

        TextView shareTxt = (TextView) holder.rootView.findViewById(R.id.share_txt);
        //获取佣金比例
        double rate = jsonObject.getDoubleValue("promotion_rate");
        // The commission base matches the shown coupon price because it uses the same subtraction.
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), rate, jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount"), 2);
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", commission));

        //设置分享背景色 是否是vip
        int isVip = 0;
        LCUser currentUser = LCUser.getCurrentUser();
        if (currentUser != null) {
            isVip = currentUser.getInt("is_vip");
        }
        if (isVip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }


        //设置原价
        final TextView price2 = holder.rootView.findViewById(R.id.price);
        String pStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        SpannableString pStrSS = new SpannableString(pStr);
        StrikethroughSpan spss = new StrikethroughSpan();
        pStrSS.setSpan(spss, 3, pStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置删除线
        price2.setText(pStrSS);

        //设置店铺名
        final TextView shopName = holder.rootView.findViewById(R.id.shopName);
        shopName.setText(jsonObject.getString("shopname"));

        final ImageView shoucangDel = holder.rootView.findViewById(R.id.del);
        shoucangDel.setVisibility(View.VISIBLE);
        // item_id is the delete key passed to deleteJdItem.
        shoucangDel.setTag(jsonObject.getString("item_id"));
        shoucangDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String objectId = (String) v.getTag();
                FavouriteActivity activity = (FavouriteActivity) context;
                activity.deleteJdItem(objectId);
            }
        });
    }

    /**
     * Fills a row whose mall is "vip". It differs from the other binders in two ways. sell_num is
     * shown as stored text with no count formatting or 万 conversion. coupon_discount is read as a
     * double everywhere, so fractional coupons are kept in the price.
     */
    protected void bindVipItem(JSONObject jsonObject, ViewHolder holder) {
        //设置标题
        final String j_title = jsonObject.getString("title");
        TextView title = (TextView) holder.rootView.findViewById(R.id.title);

        //富文本控制
        SpannableString spanString = new SpannableString("  " + j_title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.vip_logo);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.vip_logo);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imageSpan, 0, 1, ImageSpan.ALIGN_BASELINE);
        title.setText(spanString);


        //设置月销
        final TextView sale = (TextView) holder.rootView.findViewById(R.id.sale);
        // The raw string goes straight to setText; a missing sell_num gives null, and the label
        // shows empty.
        sale.setText(jsonObject.getString("sell_num"));

        //设置券后价
        final double qhPrice = jsonObject.getDoubleValue("price") - jsonObject.getDoubleValue("coupon_discount");
        final TextView suanddhouprice = holder.rootView.findViewById(R.id.discount_price);
        String qPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(qhPrice));
        SpannableString qPriceStrSS = new SpannableString(qPriceStr);

        StyleSpan boldSS = new StyleSpan(Typeface.BOLD) {
        };
        qPriceStrSS.setSpan(boldSS, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan bigSizeSpan = new RelativeSizeSpan(1.7f);
        qPriceStrSS.setSpan(bigSizeSpan, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        suanddhouprice.setText(qPriceStrSS);

        //设置券
        final TextView quanPrice = holder.rootView.findViewById(R.id.quan_price);
        ImageView quanImg = holder.rootView.findViewById(R.id.quanbg);

        // The test uses the double value, so a coupon of 0.5 still shows the badge.
        if (jsonObject.getDoubleValue("coupon_discount") > 0) {
            // The amount is a double, so it goes through getShowNumStr and %s rather than %d.
            quanPrice.setText(String.format(Locale.CHINESE, "%s元 券", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("coupon_discount"))));
            quanImg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanImg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }

        TextView shareTxt = (TextView) holder.rootView.findViewById(R.id.share_txt);
        //获取佣金比例
        double rate = jsonObject.getDoubleValue("promotion_rate");
        // The commission base uses the same double subtraction as the shown coupon price,
        // including fractional coupons.
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), rate, jsonObject.getDoubleValue("price") - jsonObject.getDoubleValue("coupon_discount"), 2);
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", commission));

        //设置分享背景色 是否是vip
        int isVip = 0;
        LCUser currentUser = LCUser.getCurrentUser();
        if (currentUser != null) {
            isVip = currentUser.getInt("is_vip");
        }
        if (isVip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }


        //设置原价
        final TextView price2 = holder.rootView.findViewById(R.id.price);
        String pStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        SpannableString pStrSS = new SpannableString(pStr);
        StrikethroughSpan spss = new StrikethroughSpan();
        pStrSS.setSpan(spss, 3, pStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置删除线
        price2.setText(pStrSS);

        //设置店铺名
        final TextView shopName = holder.rootView.findViewById(R.id.shopName);
        shopName.setText(jsonObject.getString("shopname"));

        final ImageView shoucangDel = holder.rootView.findViewById(R.id.del);
        shoucangDel.setVisibility(View.VISIBLE);
        // item_id is the delete key passed to deleteVipItem.
        shoucangDel.setTag(jsonObject.getString("item_id"));
        shoucangDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String objectId = (String) v.getTag();
                FavouriteActivity activity = (FavouriteActivity) context;
                activity.deleteVipItem(objectId);
            }
        });
    }

    /**
     * Fills a row whose mall is "douyin". It uses the same rules as bindJdItem: int coupon in the
     * price, monthly sales, and no title margin. The shop name comes from shop_name, and deletion
     * goes through deleteDouyinItem.
     */
    protected void bindDouyinItem(JSONObject jsonObject, ViewHolder holder) {
        //设置标题
        final String j_title = jsonObject.getString("title");
        TextView title = (TextView) holder.rootView.findViewById(R.id.title);

        //富文本控制
        SpannableString spanString = new SpannableString("  " + j_title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.dy2);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.dy2);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imageSpan, 0, 1, ImageSpan.ALIGN_BASELINE);
        title.setText(spanString);


        //设置月销
        final TextView sale = (TextView) holder.rootView.findViewById(R.id.sale);
        String yStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            yStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000d);
        }
        sale.setText(yStr);

        //设置券后价
        final double qhPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
        final TextView suanddhouprice = holder.rootView.findViewById(R.id.discount_price);
        String qPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(qhPrice));
        SpannableString qPriceStrSS = new SpannableString(qPriceStr);

        StyleSpan boldSS = new StyleSpan(Typeface.BOLD) {
        };
        qPriceStrSS.setSpan(boldSS, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan bigSizeSpan = new RelativeSizeSpan(1.7f);
        qPriceStrSS.setSpan(bigSizeSpan, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        suanddhouprice.setText(qPriceStrSS);

        //设置券
        final TextView quanPrice = holder.rootView.findViewById(R.id.quan_price);
        ImageView quanImg = holder.rootView.findViewById(R.id.quanbg);

        if (jsonObject.getLongValue("coupon_discount") > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("coupon_discount")));
            quanImg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanImg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }

        TextView shareTxt = (TextView) holder.rootView.findViewById(R.id.share_txt);
        //获取佣金比例
        double rate = jsonObject.getDoubleValue("promotion_rate");
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), rate, jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount"), 2);
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", commission));

        //设置分享背景色 是否是vip
        int isVip = 0;
        LCUser currentUser = LCUser.getCurrentUser();
        if (currentUser != null) {
            isVip = currentUser.getInt("is_vip");
        }

        if (isVip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }


        //设置原价
        final TextView price2 = holder.rootView.findViewById(R.id.price);
        String pStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        SpannableString pStrSS = new SpannableString(pStr);
        StrikethroughSpan spss = new StrikethroughSpan();
        pStrSS.setSpan(spss, 3, pStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置删除线
        price2.setText(pStrSS);

        //设置店铺名
        final TextView shopName = holder.rootView.findViewById(R.id.shopName);
        shopName.setText(jsonObject.getString("shop_name"));

        final ImageView shoucangDel = holder.rootView.findViewById(R.id.del);
        shoucangDel.setVisibility(View.VISIBLE);
        // item_id is the delete key passed to deleteDouyinItem.
        shoucangDel.setTag(jsonObject.getString("item_id"));
        shoucangDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String objectId = (String) v.getTag();
                FavouriteActivity activity = (FavouriteActivity) context;
                activity.deleteDouyinItem(objectId);
            }
        });
    }

    /**
     * Keeps only the row's root view; the binders look up child views from it on every bind
     * instead of caching them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }

    /**
     * One row per stored JSON string; items must not be null when the list asks for its size.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Fills a row whose mall is "kuaishou". It matches bindDouyinItem, except that it also sets
     * the title's 20dp end margin, as bindTmallItem and bindPddItem do.
     */
    protected void bindKuaishouItem(JSONObject jsonObject, ViewHolder holder) {
        //设置标题
        final String j_title = jsonObject.getString("title");
        TextView title = (TextView) holder.rootView.findViewById(R.id.title);

        //富文本控制
        SpannableString spanString = new SpannableString("  " + j_title);
        Drawable drawable = null;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.icon_ks);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.icon_ks);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        spanString.setSpan(imageSpan, 0, 1, ImageSpan.ALIGN_BASELINE);
        title.setText(spanString);

        ViewGroup.MarginLayoutParams titleLayoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
        //动态设置控件的margin属性
        if (Build.VERSION.SDK_INT >= 17) {
            titleLayoutParams.setMarginEnd((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, title.getResources().getDisplayMetrics()));
        } else {
            titleLayoutParams.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, title.getResources().getDisplayMetrics());
        }

        title.setLayoutParams(titleLayoutParams);


        //设置月销
        final TextView sale = (TextView) holder.rootView.findViewById(R.id.sale);
        String yStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {
            yStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000d);
        }
        sale.setText(yStr);

        //设置券后价
        final double qhPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
        final TextView suanddhouprice = holder.rootView.findViewById(R.id.discount_price);
        String qPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(qhPrice));
        SpannableString qPriceStrSS = new SpannableString(qPriceStr);

        StyleSpan boldSS = new StyleSpan(Typeface.BOLD) {
        };
        qPriceStrSS.setSpan(boldSS, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan bigSizeSpan = new RelativeSizeSpan(1.7f);
        qPriceStrSS.setSpan(bigSizeSpan, 5, qPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        suanddhouprice.setText(qPriceStrSS);

        //设置券
        final TextView quanPrice = holder.rootView.findViewById(R.id.quan_price);
        ImageView quanImg = holder.rootView.findViewById(R.id.quanbg);

        if (jsonObject.getLongValue("coupon_discount") > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("coupon_discount")));
            quanImg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        } else {
            quanImg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }

        TextView shareTxt = (TextView) holder.rootView.findViewById(R.id.share_txt);
        //获取佣金比例
        double rate = jsonObject.getDoubleValue("promotion_rate");
        String commission = Tools.getInstance().getTotalCommissionStr(jsonObject.getDoubleValue("fanli"), rate, jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount"), 2);
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", commission));

        //设置分享背景色 是否是vip
        int isVip = 0;
        LCUser currentUser = LCUser.getCurrentUser();
        if (currentUser != null) {
            isVip = currentUser.getInt("is_vip");
        }
        if (isVip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }


        //设置原价
        final TextView price2 = holder.rootView.findViewById(R.id.price);
        String pStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        SpannableString pStrSS = new SpannableString(pStr);
        StrikethroughSpan spss = new StrikethroughSpan();
        pStrSS.setSpan(spss, 3, pStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 设置删除线
        price2.setText(pStrSS);

        //设置店铺名
        final TextView shopName = holder.rootView.findViewById(R.id.shopName);
        shopName.setText(jsonObject.getString("shop_name"));

        final ImageView shoucangDel = holder.rootView.findViewById(R.id.del);
        shoucangDel.setVisibility(View.VISIBLE);
        // item_id is the delete key passed to deleteKuaishouItem.
        shoucangDel.setTag(jsonObject.getString("item_id"));
        shoucangDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String objectId = (String) v.getTag();
                FavouriteActivity activity = (FavouriteActivity) context;
                activity.deleteKuaishouItem(objectId);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        // Read before the try, so an out-of-range position is not caught by the handlers below.
        String data = this.items.get(position);
        try {
            // The substring test runs before any parsing, so the choice of path never depends on
            // the JSON being valid.
            if (data.contains("promotion_rate")) {
                //含有 promotion_rate 字段的商品按 mall 字段区分平台
                final JSONObject jsonObject = JSON.parseObject(data);

                // mall is compared exactly and case-sensitively; null or any unlisted value falls
                // through to the bindJdItem branch.
                String mall = jsonObject.getString("mall");
                if (mall != null && mall.equals("pdd")) {
                    //拼多多的商品
                    loadPostImageLegacy(jsonObject, holder, position);
                    //绑定拼多多的标题等属性
                    bindPddItem(jsonObject, holder);

                    //跳转拼多多的详情页面
                    View rootView = holder.rootView;
                    // The tag holds the item re-serialised as JSON text, which the listener passes
                    // unchanged as the "data" extra; it is reset on every bind so a recycled row
                    // opens the right item.
                    rootView.setTag(jsonObject.toJSONString());
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String data = (String) v.getTag();
                            // The slide transition that follows startActivity needs context to be
                            // an Activity.
                            Intent intent = new Intent(context, PDDItemDetailActivity.class);
                            intent.putExtra("data", data);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                } else if (mall != null && mall.equals("vip")) {
                    loadPostImageLegacy(jsonObject, holder, position);
                    //绑定唯品会的标题等属性
                    bindVipItem(jsonObject, holder);

                    //跳转唯品会的详情页面
                    View rootView = holder.rootView;
                    // Same tag-as-text scheme; VipItemDetailActivity receives the JSON under
                    // "data".
                    rootView.setTag(jsonObject.toJSONString());
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String data = (String) v.getTag();
                            Intent intent = new Intent(context, VipItemDetailActivity.class);
                            intent.putExtra("data", data);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                } else if (mall != null && mall.equals("douyin")) {
                    loadPostImageLegacy(jsonObject, holder, position);
                    //绑定抖音的标题等属性
                    bindDouyinItem(jsonObject, holder);

                    //跳转抖音的详情页面
                    View rootView = holder.rootView;
                    // Same tag-as-text scheme; DyItemDetailActivity receives the JSON under
                    // "data".
                    rootView.setTag(jsonObject.toJSONString());
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String data = (String) v.getTag();
                            Intent intent = new Intent(context, DyItemDetailActivity.class);
                            intent.putExtra("data", data);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                } else if (mall != null && mall.equals("kuaishou")) {
                    loadPostImageLegacy(jsonObject, holder, position);
                    //绑定快手的标题等属性
                    bindKuaishouItem(jsonObject, holder);

                    //跳转快手的详情页面
                    View rootView = holder.rootView;
                    // Same tag-as-text scheme; KsItemDetailActivity receives the JSON under
                    // "data".
                    rootView.setTag(jsonObject.toJSONString());
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String data = (String) v.getTag();
                            Intent intent = new Intent(context, KsItemDetailActivity.class);
                            intent.putExtra("data", data);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                } else {
                    //京东的商品
                    loadPostImageLegacy(jsonObject, holder, position);
                    //绑定京东的标题等属性
                    bindJdItem(jsonObject, holder);

                    //跳转京东的详情页面
                    View rootView = holder.rootView;
                    // Same tag-as-text scheme; JdItemDetailActivity receives the JSON under
                    // "data".
                    rootView.setTag(jsonObject.toJSONString());
                    rootView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String data = (String) v.getTag();
                            Intent intent = new Intent(context, JdItemDetailActivity.class);
                            intent.putExtra("data", data);
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                }
            } else {
                //淘宝的商品
                final JSONObject jsonObject = JSON.parseObject(data);
                // The only caller of loadPostImage; every other path uses loadPostImageLegacy.
                loadPostImage(jsonObject, holder, position);
                //绑定淘宝的标题等属性
                bindTmallItem(jsonObject, holder);

                //跳转淘宝的详情页面
                View rootView = holder.rootView;
                // Here the tag is the parsed JSONObject itself, not text, so this listener casts
                // it back to JSONObject while the other listeners cast to String. Each listener
                // depends on its own tag type.
                rootView.setTag(jsonObject);
                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject tag = (JSONObject) v.getTag();
                        Intent intent = new Intent(context, ItemDetailActivity.class);
                        // Same item_id2-then-item_id order as the delete key in bindTmallItem.
                        String itemId = tag.getString("item_id2");
                        if (itemId == null || itemId.length() < 1) {
                            itemId = tag.getString("item_id");
                        }
                        String activityId = tag.getString("activity_id");
                        int quan_price = tag.getIntValue("quan_price");
                        double discount_price = tag.getDoubleValue("discount_price");
                        double price = tag.getDoubleValue("price");

                        intent.putExtra("item_id",itemId);
                        // Coupon extras are sent only when activity_id is longer than 10
                        // characters. A null or shorter activity_id leaves the detail page with
                        // item_id alone, without quan_id, quan_price, discount_price or price.
                        if (activityId != null && activityId.length() > 10) {
                            intent.putExtra("quan_id", activityId);
                            intent.putExtra("quan_price", quan_price);
                            intent.putExtra("discount_price", discount_price);
                            intent.putExtra("price", price);
                        }
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            }
        } catch (JSONException e) {
            // A JSON parse failure is only printed. Views updated before the failure keep their
            // new values, and the rest keep what the recycled cell showed before.
            e.printStackTrace();
        } catch (Exception e) {
            // Catches anything else thrown while binding, such as a ClassCastException on layout
            // params or context, so one bad item only logs a stack trace instead of stopping the
            // list.
            e.printStackTrace();
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row on every path uses home_new_normal_cell, so viewType is ignored; attachToRoot
        // is false because RecyclerView adds the view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_new_normal_cell, parent, false);
        return new ViewHolder(view);
    }

}
