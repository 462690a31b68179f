/*
 * Shows a shopping-cart page as a RecyclerView list: one header row at position 0, then one
 * product row for each JSON string in items. getItemViewType gives position 0 type 0 and every
 * other position type 1, and onCreateViewHolder inflates the matching layout. onBindViewHolder
 * either wires the header's buttons and texts for the mall code in mallType, or parses
 * items[position - 1] and sends it to an image loader and one of six bind methods chosen from the
 * JSON content. Row clicks open a per-mall detail activity with the item data as intent extras.
 * The header button goes through BindWxUtils, and for "pdd" also through PddAuthUtils and a
 * LeanCloud cloud function, before it leaves the app. Click handlers cast context to Activity, so
 * the adapter must be built with an Activity context.
 */
package com.daltatro.xiami.view.gwc;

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

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.ks.KsItemDetailActivity;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows keep no parsed data between binds: every bind parses the row's JSON string again. After
 * changing items, the caller only needs the usual RecyclerView notify calls.
 */
public class TbGwcRecyclerViewAdapter extends RecyclerView.Adapter<TbGwcRecyclerViewAdapter.ViewHolder> {
    /**
     * Used for resources, colours, the header's Glide ad image and every startActivity call. Click
     * handlers cast it to Activity, so it must be an Activity for navigation to work.
     */
    private Context context;
    /**
     * When not null, product images load through Glide tied to this fragment's lifecycle. The bind
     * methods also use its context for the mall logo when context is null.
     */
    private Fragment fragment;
    /**
     * Raw JSON strings, one per product row. The row at adapter position p reads items[p - 1]. The
     * list is public and held by reference, so anyone who edits it must notify the adapter.
     */
    public List<String> items;
    /**
     * Compared with "tb", "jd", "pdd" and "vip" through mallType.equals, so a null value throws
     * when the header binds. Any other value keeps the header's layout defaults, and its two
     * buttons do nothing on click.
     */
    private String mallType;

    /**
     * Keeps the given list object itself rather than a copy, so later changes to the caller's list
     * show up in this adapter.
     */
    public TbGwcRecyclerViewAdapter(Context context, Fragment fragment, List<String> items,String mallType) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        this.mallType = mallType;
    }

    /**
     * Loads the product picture for rows on the non-"promotion_rate" path. The URL comes from the
     * "itempic" key and is passed through QiniuImageUtil.setWidth and setInterlace before Glide
     * loads it.
     */
    protected void loadItemPic(JSONObject itemObject, ViewHolder viewHolder, int position){
        View itemView = viewHolder.itemView;
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.postImage);
        // Both the URL width and the Glide override use a third of the screen width in integer
        // math. For example, screenWidth 1080 gives 1080 * 8 / 24 = 360 pixels, so the request and
        // the decoded bitmap are both sized to 360.
        String itemimgStr = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(itemObject.getString("itempic"),Tools.getInstance().screenWidth*8/24));
        int size = Tools.getInstance().screenWidth*8/24;
        // Rounds the bitmap corners with a radius of 20 pixels after it is scaled to the override
        // size.
        RequestOptions requestOptions = RequestOptions
                .bitmapTransform(new RoundedCorners(20));
        // Binding Glide to the fragment cancels the load when the fragment stops. Without a
        // fragment, the load is tied to the context instead.
        if (fragment != null){
            GlideApp.with(fragment)
                    .load(itemimgStr)
                    .apply(requestOptions)
                    .override(size, size)
                    .into(imageView);
        }else{
            GlideApp.with(context)
                    .load(itemimgStr)
                    .apply(requestOptions)
                    .override(size, size)
                    .into(imageView);
        }
        // This layout's store_is_good badge is always hidden here, for every row type.
        TextView isgood = (TextView) itemView.findViewById(R.id.store_is_good);
        isgood.setVisibility(View.GONE);
    }

    /**
     * Same as loadItemPic except that the URL comes from the "image" key. Every "promotion_rate"
     * row (pdd, vip, douyin, kuaishou and the fallback branch) uses it.
     */
    protected void loadCoverImage(JSONObject itemObject, ViewHolder viewHolder, int position){
        View itemView = viewHolder.itemView;
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.postImage);
        String itemimgStr = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(itemObject.getString("image"),Tools.getInstance().screenWidth*8/24));
        int size = Tools.getInstance().screenWidth*8/24;
        RequestOptions requestOptions = RequestOptions
                .bitmapTransform(new RoundedCorners(20));
        if (fragment != null){
            GlideApp.with(fragment)
                    .load(itemimgStr)
                    .apply(requestOptions)
                    .override(size, size)
                    .into(imageView);
        }else{
            GlideApp.with(context)
                    .load(itemimgStr)
                    .apply(requestOptions)
                    .override(size, size)
                    .into(imageView);
        }
        TextView isgood = (TextView) itemView.findViewById(R.id.store_is_good);
        isgood.setVisibility(View.GONE);
    }

    /**
     * Fills the title, sales, coupon price, coupon badge, commission label, original price and
     * shop name from the keys used on the non-"promotion_rate" path.
     */
    protected void bindTaobaoItem(JSONObject taobaoObj,ViewHolder viewHolder){
        String productName = taobaoObj.getString("itemtitle");
        // A missing or empty "itemtitle" falls back to "itemshorttitle". If both are missing, the
        // title shows the text "null" from string concatenation or SpannableString.
        if(productName == null || productName.length() < 1){
            productName = taobaoObj.getString("itemshorttitle");
        }
        TextView productNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.title);
        SpannableString spannableString;
        String shoptype = taobaoObj.getString("shoptype");
        // When "shoptype" contains the letter B, the title gets a logo. Two spaces are prepended:
        // the image span replaces the first, and the second separates the logo from the title
        // text.
        if(shoptype != null && shoptype.contains("B")){
            spannableString = new SpannableString("  "+ productName);
            Drawable b;
            // The other bind methods repeat this choice. Later in this method, ContextCompat calls
            // use context directly.
            if(context != null){
                b = context.getResources().getDrawable(R.drawable.tmalllogo);
            }else{
                b = fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            // The logo is drawn at a fixed 40 by 40 pixels whatever the drawable's own size.
            b.setBounds(0, 0, 40, 40);
            // The span covers only index 0, the first prepended space, so CenterAlignImageSpan
            // draws the logo in place of that character.
            spannableString.setSpan(new CenterAlignImageSpan(b), 0, 1, 1);
        }else{
            spannableString = new SpannableString(productName);
        }
        productNameTxt.setText(spannableString);

        TextView salesTxt = (TextView) viewHolder.itemView.findViewById(R.id.sale);
        // Counts below 10000 print as whole numbers, for example 3200 gives "已售3200件". From 10000
        // up, the count is divided by 10000.0 and printed with one decimal, so 12345 gives
        // "已售1.2万".
        String saleStr = String.format(Locale.CHINESE,"已售%d件", taobaoObj.getLongValue("itemsale"));
        if (taobaoObj.getLongValue("itemsale")>=10000){
            saleStr = String.format(Locale.CHINESE,"已售%.1f万", taobaoObj.getLongValue("itemsale") / 10000.0);
        }
        salesTxt.setText(saleStr);

        TextView disCountPriceText =  (TextView) viewHolder.itemView.findViewById(R.id.discount_price);
        // "itemendprice" is used as it comes. This path does not subtract the coupon here, unlike
        // the other bind methods.
        Double disCountPrice = taobaoObj.getDoubleValue("itemendprice");
        String disCountPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(disCountPrice));
        SpannableString disCountSpan = new SpannableString(disCountPriceStr);
        // Index 5 is where the number starts in "券后 ¥ %s": the two characters, a space, the yen
        // sign and a space take indexes 0 to 4. So only the number is bold and scaled to 1.7
        // times. For a price string "12.9", that covers indexes 5 to 8.
        disCountSpan.setSpan(new StyleSpan(Typeface.BOLD){}, 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountSpan.setSpan(new RelativeSizeSpan(1.7f), 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountPriceText.setText(disCountSpan);

        TextView quanpriceText =  (TextView) viewHolder.itemView.findViewById(R.id.quan_price);
        ImageView quanBgImage = viewHolder.itemView.findViewById(R.id.quanbg);
        // The badge and its background appear only when "couponmoney" read as a long is above
        // zero. A missing key reads as 0 and hides both.
        if(taobaoObj.getLongValue("couponmoney") > 0 ){
            quanpriceText.setText(String.format(Locale.CHINESE,"%d元 券",taobaoObj.getLongValue("couponmoney")));
            quanBgImage.setVisibility(View.VISIBLE);
            quanpriceText.setVisibility(View.VISIBLE);
        }else{
            quanBgImage.setVisibility(View.GONE);
            quanpriceText.setVisibility(View.GONE);
        }

        TextView shareText =  (TextView) viewHolder.itemView.findViewById(R.id.share_txt);
        double taokelv = taobaoObj.getDoubleValue("tkrates");
        // The last argument to getTotalCommissionStr is 1 here and in bindKuaishouItem, and 2 in
        // the pdd, jd, vip and douyin methods. The price passed here is "itemendprice".
        String totalStr = Tools.getInstance().getTotalCommissionStr(taobaoObj.getDoubleValue("fanli"), taokelv, taobaoObj.getDoubleValue("itemendprice"),1);
        shareText.setText(String.format(Locale.CHINESE, "预估返¥%s", totalStr));
        // Without a logged-in user, is_vip stays 0 and the label gets the non-member style.
        int is_vip = 0;
        LCObject user = LCUser.getCurrentUser();
        if (user != null){
            is_vip = user.getInt("is_vip");
        }
        // Only the exact value 1 of the user's "is_vip" field gets the gold text and
        // shape_search_bg10 background. Any other value gets colorPrimary text on
        // shape_liner_color8.
        if(is_vip == 1){
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.gold));
        }else{
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_liner_color8));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
        }

        TextView priceText =  (TextView) viewHolder.itemView.findViewById(R.id.price);
        Double price = taobaoObj.getDoubleValue("itemprice");
        String priceStr = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(price));
        SpannableString priceSpan = new SpannableString(priceStr);
        // Index 3 skips "原价" and the space in "原价 %s", so the strikethrough covers only the
        // number.
        priceSpan.setSpan(new StrikethroughSpan(), 3, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceText.setText(priceSpan);

        TextView shopNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.shopName);
        // The shop name key on this path is "shopName", while the other methods read "mall_name",
        // "shopname" or "shop_name".
        shopNameTxt.setText(taobaoObj.getString("shopName"));
    }

    /**
     * Used for rows whose "mall" field is "pdd". Unlike the non-"promotion_rate" path, it always
     * prepends the pddlogo drawable to the title, with the same two-space and index-0 span layout.
     */
    protected void bindPddItem(JSONObject pddObj,ViewHolder viewHolder){
        String productName = pddObj.getString("title");
        TextView productNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.title);
        SpannableString spannableString = new SpannableString("  "+ productName);
        Drawable b;
        if(context != null){
            b = context.getResources().getDrawable(R.drawable.pddlogo);
        }else{
            b = fragment.getContext().getResources().getDrawable(R.drawable.pddlogo);
        }
        b.setBounds(0, 0, 40, 40);
        spannableString.setSpan(new CenterAlignImageSpan(b), 0, 1, 1);
        productNameTxt.setText(spannableString);

        TextView salesTxt = (TextView) viewHolder.itemView.findViewById(R.id.sale);
        // Same formatting rule as bindTaobaoItem, with the monthly-sales prefix and the "sell_num"
        // key. For example, 25000 gives "月销2.5万".
        String saleStr = String.format(Locale.CHINESE,"月销%d件", pddObj.getLongValue("sell_num"));
        if (pddObj.getLongValue("sell_num")>=10000){
            saleStr = String.format(Locale.CHINESE,"月销%.1f万", pddObj.getLongValue("sell_num") / 10000.0);
        }
        salesTxt.setText(saleStr);

        // The coupon amount is read as a double and taken off "price" to get the shown discounted
        // price. For example, price 19.9 and coupon_discount 5 give 14.9. A missing key reads as
        // 0, so the price is shown unchanged.
        double coupon_discount = pddObj.getDoubleValue("coupon_discount");//券优惠金额
        Double pddPrice = pddObj.getDoubleValue("price") - coupon_discount;

        TextView disCountPriceText =  (TextView) viewHolder.itemView.findViewById(R.id.discount_price);
        String disCountPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(pddPrice));
        SpannableString disCountSpan = new SpannableString(disCountPriceStr);
        disCountSpan.setSpan(new StyleSpan(Typeface.BOLD){}, 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountSpan.setSpan(new RelativeSizeSpan(1.7f), 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountPriceText.setText(disCountSpan);

        TextView quanpriceText =  (TextView) viewHolder.itemView.findViewById(R.id.quan_price);
        ImageView quanBgImage = viewHolder.itemView.findViewById(R.id.quanbg);
        // The badge reads the same "coupon_discount" key as a long, while the price above uses its
        // double value.
        if(pddObj.getLongValue("coupon_discount") > 0 ){
            quanpriceText.setText(String.format(Locale.CHINESE,"%d元 券",pddObj.getLongValue("coupon_discount")));
            quanBgImage.setVisibility(View.VISIBLE);
            quanpriceText.setVisibility(View.VISIBLE);
        }else{
            quanBgImage.setVisibility(View.GONE);
            quanpriceText.setVisibility(View.GONE);
        }

        TextView shareText =  (TextView) viewHolder.itemView.findViewById(R.id.share_txt);
        double taokelv = pddObj.getDoubleValue("promotion_rate");
        // The price passed for commission is recomputed as price minus coupon_discount, the same
        // value as pddPrice above, with mode 2.
        String totalStr = Tools.getInstance().getTotalCommissionStr(pddObj.getDoubleValue("fanli"), taokelv, pddObj.getDoubleValue("price") - pddObj.getDoubleValue("coupon_discount"),2);
        shareText.setText(String.format(Locale.CHINESE, "预估返¥%s", totalStr));
        int is_vip = 0;
        LCObject user = LCUser.getCurrentUser();
        if (user != null){
            is_vip = user.getInt("is_vip");
        }
        if(is_vip == 1){
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.gold));
        }else{
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_liner_color8));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
        }

        TextView priceText =  (TextView) viewHolder.itemView.findViewById(R.id.price);
        Double price = pddObj.getDoubleValue("price");
        String priceStr = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(price));
        SpannableString priceSpan = new SpannableString(priceStr);
        priceSpan.setSpan(new StrikethroughSpan(), 3, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceText.setText(priceSpan);

        TextView shopNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.shopName);
        // This method reads the shop name from "mall_name".
        shopNameTxt.setText(pddObj.getString("mall_name"));
    }

    /**
     * Used for rows whose "mall" field is missing or does not match any of "pdd", "vip", "douyin"
     * or "kuaishou". Its layout steps are the same as bindPddItem, with the jd_logo drawable.
     */
    protected void bindJdItem(JSONObject JdObj,ViewHolder viewHolder){
        String productName = JdObj.getString("title");
        TextView productNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.title);
        SpannableString spannableString = new SpannableString("  "+ productName);
        Drawable b;
        if(context != null){
            b = context.getResources().getDrawable(R.drawable.jd_logo);
        }else{
            b = fragment.getContext().getResources().getDrawable(R.drawable.jd_logo);
        }
        b.setBounds(0, 0, 40, 40);
        spannableString.setSpan(new CenterAlignImageSpan(b), 0, 1, 1);
        productNameTxt.setText(spannableString);

        TextView salesTxt = (TextView) viewHolder.itemView.findViewById(R.id.sale);
        String saleStr = String.format(Locale.CHINESE,"月销%d件", JdObj.getLongValue("sell_num"));
        if (JdObj.getLongValue("sell_num")>=10000){
            saleStr = String.format(Locale.CHINESE,"月销%.1f万", JdObj.getLongValue("sell_num") / 10000.0);
        }
        salesTxt.setText(saleStr);

        double coupon_discount = JdObj.getDoubleValue("coupon_discount");//券优惠金额
        Double JdPrice = JdObj.getDoubleValue("price") - coupon_discount;

        TextView disCountPriceText =  (TextView) viewHolder.itemView.findViewById(R.id.discount_price);
        String disCountPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(JdPrice));
        SpannableString disCountSpan = new SpannableString(disCountPriceStr);
        disCountSpan.setSpan(new StyleSpan(Typeface.BOLD){}, 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountSpan.setSpan(new RelativeSizeSpan(1.7f), 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountPriceText.setText(disCountSpan);

        TextView quanpriceText =  (TextView) viewHolder.itemView.findViewById(R.id.quan_price);
        ImageView quanBgImage = viewHolder.itemView.findViewById(R.id.quanbg);
        if(JdObj.getLongValue("coupon_discount") > 0 ){
            quanpriceText.setText(String.format(Locale.CHINESE,"%d元 券",JdObj.getLongValue("coupon_discount")));
            quanBgImage.setVisibility(View.VISIBLE);
            quanpriceText.setVisibility(View.VISIBLE);
        }else{
            quanBgImage.setVisibility(View.GONE);
            quanpriceText.setVisibility(View.GONE);
        }

        TextView shareText =  (TextView) viewHolder.itemView.findViewById(R.id.share_txt);
        double taokelv = JdObj.getDoubleValue("promotion_rate");
        String totalStr = Tools.getInstance().getTotalCommissionStr(JdObj.getDoubleValue("fanli"), taokelv, JdObj.getDoubleValue("price") - JdObj.getDoubleValue("coupon_discount"),2);
        shareText.setText(String.format(Locale.CHINESE, "预估返¥%s", totalStr));
        int is_vip = 0;
        LCObject user = LCUser.getCurrentUser();
        if (user != null){
            is_vip = user.getInt("is_vip");
        }
        if(is_vip == 1){
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.gold));
        }else{
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_liner_color8));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
        }

        TextView priceText =  (TextView) viewHolder.itemView.findViewById(R.id.price);
        Double price = JdObj.getDoubleValue("price");
        String priceStr = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(price));
        SpannableString priceSpan = new SpannableString(priceStr);
        priceSpan.setSpan(new StrikethroughSpan(), 3, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceText.setText(priceSpan);

        TextView shopNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.shopName);
        // The shop name key here is "shopname", all lowercase.
        shopNameTxt.setText(JdObj.getString("shopname"));
    }

    /**
     * Used for rows whose "mall" is "vip". It follows the same steps as bindJdItem except for the
     * sales line.
     */
    protected void bindVipItem(JSONObject vipObj,ViewHolder viewHolder){
        String productName = vipObj.getString("title");
        TextView productNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.title);
        SpannableString spannableString = new SpannableString("  "+ productName);
        Drawable b;
        if(context != null){
            b = context.getResources().getDrawable(R.drawable.vip_logo);
        }else{
            b = fragment.getContext().getResources().getDrawable(R.drawable.vip_logo);
        }
        b.setBounds(0, 0, 40, 40);
        spannableString.setSpan(new CenterAlignImageSpan(b), 0, 1, 1);
        productNameTxt.setText(spannableString);

        TextView salesTxt = (TextView) viewHolder.itemView.findViewById(R.id.sale);
        // "sell_num" is shown as its raw string with no prefix or 10000 threshold. A missing key
        // passes null to setText, which leaves the sales line empty.
        salesTxt.setText(vipObj.getString("sell_num"));

        double coupon_discount = vipObj.getDoubleValue("coupon_discount");//券优惠金额
        Double vipPrice = vipObj.getDoubleValue("price") - coupon_discount;

        TextView disCountPriceText =  (TextView) viewHolder.itemView.findViewById(R.id.discount_price);
        String disCountPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(vipPrice));
        SpannableString disCountSpan = new SpannableString(disCountPriceStr);
        disCountSpan.setSpan(new StyleSpan(Typeface.BOLD){}, 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountSpan.setSpan(new RelativeSizeSpan(1.7f), 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountPriceText.setText(disCountSpan);

        TextView quanpriceText =  (TextView) viewHolder.itemView.findViewById(R.id.quan_price);
        ImageView quanBgImage = viewHolder.itemView.findViewById(R.id.quanbg);
        if(vipObj.getLongValue("coupon_discount") > 0 ){
            quanpriceText.setText(String.format(Locale.CHINESE,"%d元 券",vipObj.getLongValue("coupon_discount")));
            quanBgImage.setVisibility(View.VISIBLE);
            quanpriceText.setVisibility(View.VISIBLE);
        }else{
            quanBgImage.setVisibility(View.GONE);
            quanpriceText.setVisibility(View.GONE);
        }

        TextView shareText =  (TextView) viewHolder.itemView.findViewById(R.id.share_txt);
        double taokelv = vipObj.getDoubleValue("promotion_rate");
        String totalStr = Tools.getInstance().getTotalCommissionStr(vipObj.getDoubleValue("fanli"), taokelv, vipObj.getDoubleValue("price") - vipObj.getDoubleValue("coupon_discount"),2);
        shareText.setText(String.format(Locale.CHINESE, "预估返¥%s", totalStr));
        int is_vip = 0;
        LCObject user = LCUser.getCurrentUser();
        if (user != null){
            is_vip = user.getInt("is_vip");
        }
        if(is_vip == 1){
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.gold));
        }else{
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_liner_color8));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
        }

        TextView priceText =  (TextView) viewHolder.itemView.findViewById(R.id.price);
        Double price = vipObj.getDoubleValue("price");
        String priceStr = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(price));
        SpannableString priceSpan = new SpannableString(priceStr);
        priceSpan.setSpan(new StrikethroughSpan(), 3, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceText.setText(priceSpan);

        TextView shopNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.shopName);
        shopNameTxt.setText(vipObj.getString("shopname"));
    }

    /**
     * Used for rows whose "mall" is "douyin". It matches bindJdItem except for the dy2 logo
     * drawable and the "shop_name" key.
     */
    protected void bindDouyinItem(JSONObject dyObj,ViewHolder viewHolder){
        String productName = dyObj.getString("title");
        TextView productNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.title);
        SpannableString spannableString = new SpannableString("  "+ productName);
        Drawable b;
        if(context != null){
            b = context.getResources().getDrawable(R.drawable.dy2);
        }else{
            b = fragment.getContext().getResources().getDrawable(R.drawable.dy2);
        }
        b.setBounds(0, 0, 40, 40);
        spannableString.setSpan(new CenterAlignImageSpan(b), 0, 1, 1);
        productNameTxt.setText(spannableString);

        TextView salesTxt = (TextView) viewHolder.itemView.findViewById(R.id.sale);
        String saleStr = String.format(Locale.CHINESE,"月销%d件", dyObj.getLongValue("sell_num"));
        if (dyObj.getLongValue("sell_num")>=10000){
            saleStr = String.format(Locale.CHINESE,"月销%.1f万", dyObj.getLongValue("sell_num") / 10000.0);
        }
        salesTxt.setText(saleStr);

        double coupon_discount = dyObj.getDoubleValue("coupon_discount");//券优惠金额
        Double dyPrice = dyObj.getDoubleValue("price") - coupon_discount;

        TextView disCountPriceText =  (TextView) viewHolder.itemView.findViewById(R.id.discount_price);
        String disCountPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(dyPrice));
        SpannableString disCountSpan = new SpannableString(disCountPriceStr);
        disCountSpan.setSpan(new StyleSpan(Typeface.BOLD){}, 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountSpan.setSpan(new RelativeSizeSpan(1.7f), 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountPriceText.setText(disCountSpan);

        TextView quanpriceText =  (TextView) viewHolder.itemView.findViewById(R.id.quan_price);
        ImageView quanBgImage = viewHolder.itemView.findViewById(R.id.quanbg);
        if(dyObj.getLongValue("coupon_discount") > 0 ){
            quanpriceText.setText(String.format(Locale.CHINESE,"%d元 券",dyObj.getLongValue("coupon_discount")));
            quanBgImage.setVisibility(View.VISIBLE);
            quanpriceText.setVisibility(View.VISIBLE);
        }else{
            quanBgImage.setVisibility(View.GONE);
            quanpriceText.setVisibility(View.GONE);
        }

        TextView shareText =  (TextView) viewHolder.itemView.findViewById(R.id.share_txt);
        double taokelv = dyObj.getDoubleValue("promotion_rate");
        String totalStr = Tools.getInstance().getTotalCommissionStr(dyObj.getDoubleValue("fanli"), taokelv, dyObj.getDoubleValue("price") - dyObj.getDoubleValue("coupon_discount"),2);
        shareText.setText(String.format(Locale.CHINESE, "预估返¥%s", totalStr));
        int is_vip = 0;
        LCObject user = LCUser.getCurrentUser();
        if (user != null){
            is_vip = user.getInt("is_vip");
        }
        if(is_vip == 1){
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.gold));
        }else{
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_liner_color8));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
        }

        TextView priceText =  (TextView) viewHolder.itemView.findViewById(R.id.price);
        Double price = dyObj.getDoubleValue("price");
        String priceStr = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(price));
        SpannableString priceSpan = new SpannableString(priceStr);
        priceSpan.setSpan(new StrikethroughSpan(), 3, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceText.setText(priceSpan);

        TextView shopNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.shopName);
        shopNameTxt.setText(dyObj.getString("shop_name"));
    }

    @Override
    public int getItemCount() {
        // The extra slot is the header at position 0, so an empty items list still shows one row.
        // Product rows sit at positions 1 to items.size().
        return items.size() + 1;
    }

    /**
     * Used for rows whose "mall" is "kuaishou". It matches bindDouyinItem except for the icon_ks
     * logo and passing 1 as the last commission argument.
     */
    protected void bindKuaishouItem(JSONObject ksObj,ViewHolder viewHolder){
        String productName = ksObj.getString("title");
        TextView productNameTxt = (TextView) viewHolder.itemView.findViewById(R.id.title);
        SpannableString spannableString = new SpannableString("  "+ productName);
        Drawable b;
        if(context != null){
            b = context.getResources().getDrawable(R.drawable.icon_ks);
        }else{
            b = fragment.getContext().getResources().getDrawable(R.drawable.icon_ks);
        }
        b.setBounds(0, 0, 40, 40);
        spannableString.setSpan(new CenterAlignImageSpan(b), 0, 1, 1);
        productNameTxt.setText(spannableString);

        TextView salesTxt = (TextView) viewHolder.itemView.findViewById(R.id.sale);
        String saleStr = String.format(Locale.CHINESE,"月销%d件", ksObj.getLongValue("sell_num"));
        if (ksObj.getLongValue("sell_num")>=10000){
            saleStr = String.format(Locale.CHINESE,"月销%.1f万", ksObj.getLongValue("sell_num") / 10000.0);
        }
        salesTxt.setText(saleStr);

        double coupon_discount = ksObj.getDoubleValue("coupon_discount");//券优惠金额
        Double disCountPrice = ksObj.getDoubleValue("price") - coupon_discount;

        TextView disCountPriceText =  viewHolder.itemView.findViewById(R.id.discount_price);
        String disCountPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(disCountPrice));
        SpannableString disCountSpan = new SpannableString(disCountPriceStr);
        disCountSpan.setSpan(new StyleSpan(Typeface.BOLD){}, 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountSpan.setSpan(new RelativeSizeSpan(1.7f), 5, disCountPriceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        disCountPriceText.setText(disCountSpan);

        TextView quanpriceText =  viewHolder.itemView.findViewById(R.id.quan_price);
        ImageView quanBgImage = viewHolder.itemView.findViewById(R.id.quanbg);
        if(ksObj.getLongValue("coupon_discount") > 0 ){
            quanpriceText.setText(String.format(Locale.CHINESE,"%d元 券",ksObj.getLongValue("coupon_discount")));
            quanBgImage.setVisibility(View.VISIBLE);
            quanpriceText.setVisibility(View.VISIBLE);
        }else{
            quanBgImage.setVisibility(View.GONE);
            quanpriceText.setVisibility(View.GONE);
        }

        TextView shareText =  viewHolder.itemView.findViewById(R.id.share_txt);
        double taokelv = ksObj.getDoubleValue("promotion_rate");
        String totalStr = Tools.getInstance().getTotalCommissionStr(ksObj.getDoubleValue("fanli"), taokelv, ksObj.getDoubleValue("price") - ksObj.getDoubleValue("coupon_discount"),1);
        shareText.setText(String.format(Locale.CHINESE, "预估返¥%s", totalStr));
        int is_vip = 0;
        LCObject user = LCUser.getCurrentUser();
        if (user != null){
            is_vip = user.getInt("is_vip");
        }
        if(is_vip == 1){
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.gold));
        }else{
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_liner_color8));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
        }

        TextView priceText =  viewHolder.itemView.findViewById(R.id.price);
        Double price = ksObj.getDoubleValue("price");
        String priceStr = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(price));
        SpannableString priceSpan = new SpannableString(priceStr);
        priceSpan.setSpan(new StrikethroughSpan(), 3, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceText.setText(priceSpan);

        TextView shopNameTxt = viewHolder.itemView.findViewById(R.id.shopName);
        shopNameTxt.setText(ksObj.getString("shop_name"));
    }

    /**
     * Binds the header at position 0, or parses and binds the product at position - 1. Product
     * rows set their click listener on every bind, so a recycled view always opens the item it
     * currently shows.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        // Position 0 always holds the gwc_top_cell layout because getItemViewType returns 0 there.
        if(position == 0){
            ImageView adIcon = viewHolder.itemView.findViewById(R.id.ad);
            // The ad image shows only for "tb" and only when gwc_pic is longer than 5 characters.
            // Otherwise it is hidden so a recycled header does not keep an old image.
            if(mallType.equals("tb") && Tools.getInstance().gwc_pic != null && Tools.getInstance().gwc_pic.length() > 5){
                adIcon.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(Tools.getInstance().gwc_pic)
                        .into(adIcon);
                adIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads gwc_url when the click happens, not when the row binds.
                        Tools.getInstance().handleAdClick(context,Tools.getInstance().gwc_url);
                    }
                });
            }else{
                adIcon.setVisibility(View.GONE);
            }
            TextView gotoBuyText = viewHolder.itemView.findViewById(R.id.open_gwc);
            // The cart button first calls BindWxUtils.setBindWx. The mall-specific action runs
            // only inside its onbind callback.
            gotoBuyText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                        @Override
                        public void onbind() {
                            if(mallType.equals("tb")){
                                // Relies on context being an Activity. Any other context throws
                                // ClassCastException on click.
                                BuyUtil.ShowTaobaoCart((Activity) context);
                            }else if(mallType.equals("jd")){
                                // With the app missing, a toast is shown and no link is opened.
                                if (Tools.getInstance().isJdExist(context)){
                                    String purl = "https://h5.m.jd.com/babelDiy/Zeus/WjFGeHcYzp1LjdQYrB5sGAaUMma/index.html?pageId=hot";
                                    BuyUtil.openJd(context, purl,null,false);
                                }else{
                                    Tools.getInstance().ShowToast(context,"请先安装京东APP");
                                }

                            }else if(mallType.equals("pdd")){
                                // For "pdd", PddAuthUtils.setIAuth adds a second gate, and the
                                // link request is made only in onauth.
                                PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                                    @Override
                                    public void onauth() {
                                        // The user's object id goes into custom_parameters. A null
                                        // current user here would throw when getObjectId is
                                        // called.
                                        LCObject user = LCUser.getCurrentUser();
                                        // The loading indicator stays up until the cloud
                                        // function's callback runs.
                                        Tools.getInstance().ShowHud(context);
                                        Map<String,Object> paramsMap=new HashMap<>();
                                        // These four entries make up the whole request to the
                                        // "pdd_api" cloud function: api_type, the pid from
                                        // Tools.pdd_agent_pid, generate_mobile set to "true", and
                                        // the user id.
                                        paramsMap.put("api_type","GENERATE_CMS_PROM_URL");
                                        paramsMap.put("pid",Tools.getInstance().pdd_agent_pid);
                                        paramsMap.put("generate_mobile","true");
                                        paramsMap.put("custom_parameters",user.getObjectId());
                                        // LeanCloud runs the call in the background and passes the
                                        // result to done through the single-observer wrapper.
                                        LCCloud.<String>callFunctionInBackground("pdd_api", paramsMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String s, LCException e) {
                                                // Hiding the indicator first clears it on every
                                                // outcome: success, parse failure and error.
                                                Tools.getInstance().HideHud();
                                                // A result is treated as usable only with no
                                                // LCException, a non-null string, and a string that
                                                // is not "error". Anything else goes to ShowError.
                                                if(e == null && s != null && !s.equals("error")){
                                                    JSONObject response = null;
                                                    try {
                                                        // The useful data sits under the
                                                        // "cms_promotion_url_generate_response" object. If
                                                        // that object is missing, the user gets the
                                                        // network-error toast.
                                                        response = JSON.parseObject(s).getJSONObject("cms_promotion_url_generate_response");
                                                        if (response != null){
                                                            // Only the first entry of "url_list" is used.
                                                            JSONObject pma = response.getJSONArray("url_list").getJSONObject(0);
                                                            // With WeChat installed, the first entry's
                                                            // "we_app_info" gives the mini-program user_name and
                                                            // page_path, and the request goes out through
                                                            // Tools.miniprograme_api. Without it, openPdd2
                                                            // receives the whole entry.
                                                            if(Tools.getInstance().isWechatExist(context)){
                                                                JSONObject mini_prog_info = pma.getJSONObject("we_app_info");
                                                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                                req.userName =  mini_prog_info.getString("user_name"); // 填小程序原始id
                                                                req.path =  mini_prog_info.getString("page_path");                  // 拉起小程序页面的可带参路径
                                                                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                                                                Tools.getInstance().miniprograme_api.sendReq(req);
                                                            }else{
                                                                Tools.getInstance().openPdd2(context,pma);
                                                            }
                                                            // This toast runs after either launch path. It is
                                                            // not tied to whether the launch worked.
                                                            Tools.getInstance().ShowToast(context,"直接下单就有返现！");

                                                        }else{
                                                            Tools.getInstance().ShowToast(context,"网络错误，请重试 或 联系客服");
                                                        }
                                                    } catch (JSONException jsonException) {
                                                        jsonException.printStackTrace();
                                                        Tools.getInstance().ShowToast(context,"网络错误，请重试 或 联系客服");
                                                    }
                                                }else{
                                                    // Also reached when s is null or "error" with no
                                                    // exception, in which case e is null.
                                                    Tools.getInstance().ShowError((Activity) context,e);
                                                }
                                            }
                                        }));
                                    }
                                },(Activity) context);
                            }else if(mallType.equals("vip")){
                                // Opens a fixed page through openVip2 with an empty third
                                // argument, only when isVipExist reports the app present.
                                if (Tools.getInstance().isVipExist(context)){
                                    String purl = "https://m.vip.com/index.html";
                                    Tools.getInstance().openVip2(context,purl,"");
                                }else{
                                    Tools.getInstance().ShowToast(context,"请先安装唯品会APP");
                                }
                            }
                        }
                    },(Activity) context);

                }
            });
            TextView gotoBuyText2 = viewHolder.itemView.findViewById(R.id.guide);
            // The guide button opens SelItemWeb with a separate guide page address for each of
            // "tb", "jd", "pdd" and "vip". Any other mallType does nothing.
            gotoBuyText2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mallType.equals("tb")){
                        Intent gotoBuyIntent = new Intent(context, SelItemWeb.class);
                        String websiteUrl = "https://app.shop-helper.example/gwc_guide/tb.html";
                        // The slide_left animation is applied right after startActivity, and this
                        // needs the Activity cast. The same pattern repeats in every navigation
                        // branch.
                        gotoBuyIntent.putExtra("websiteUrl", websiteUrl);context.startActivity(gotoBuyIntent);
                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }else if(mallType.equals("jd")){
                        Intent gotoBuyIntent = new Intent(context, SelItemWeb.class);
                        String websiteUrl = "https://app.shop-helper.example/gwc_guide/jd.html";
                        gotoBuyIntent.putExtra("websiteUrl", websiteUrl);context.startActivity(gotoBuyIntent);
                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }else if(mallType.equals("pdd")){
                        Intent gotoBuyIntent = new Intent(context, SelItemWeb.class);
                        String websiteUrl = "https://app.shop-helper.example/gwc_guide/pdd.html";
                        gotoBuyIntent.putExtra("websiteUrl", websiteUrl);context.startActivity(gotoBuyIntent);
                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }else if(mallType.equals("vip")){
                        Intent gotoBuyIntent = new Intent(context, SelItemWeb.class);
                        String websiteUrl = "https://app.shop-helper.example/gwc_guide/vip.html";
                        gotoBuyIntent.putExtra("websiteUrl", websiteUrl);context.startActivity(gotoBuyIntent);
                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }
            });
            // Changes the header texts and the cart picture for "jd", "pdd" and "vip". For "tb",
            // the layout's own texts and picture stay as they are.
            ImageView cart = viewHolder.itemView.findViewById(R.id.gwc_guide);
            TextView gwc_tip = viewHolder.itemView.findViewById(R.id.gwc_tip);
            TextView gwc_tip2 = viewHolder.itemView.findViewById(R.id.gwc_tip2);
            if(mallType.equals("jd")){
                gotoBuyText.setText("去京东购物车下单拿返现");
                gwc_tip.setText("通过本页面跳转至京东购物车【直接下单】京东自营商品即可拿返利哦！\n非自营商品需通过省钱助手下单拿返利");
                gwc_tip2.setText("避免丢单：不使用从其他地方领的红包等");
                cart.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.jdgwc));
            }else if(mallType.equals("pdd")){
                gotoBuyText.setText("去拼多多下单拿返现");
                gwc_tip.setText("通过下方按钮跳转到拼多多下单即可拿返现");
                gwc_tip2.setText("拼多多返现为0或丢失的问题 点击查看>");
                // Only "pdd" makes the second tip clickable; it opens a help page in SelItemWeb.
                gwc_tip2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent WebIntent = new Intent(context, SelItemWeb.class);
                        String websiteUrl = "https://shop-helper.example/pddfanli.html";
                        WebIntent.putExtra("websiteUrl", websiteUrl);context.startActivity(WebIntent);
                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
                cart.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.pddgwc));
            }else if(mallType.equals("vip")){
                gotoBuyText.setText("去唯品会购物车下单拿返现");
                gwc_tip.setText("通过本页面跳转至唯品会购物车【直接下单】即可拿返利哦！");
                gwc_tip2.setText("避免丢单：不使用从其他地方领的红包、礼品券等");
                cart.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.vipgwc));
            }
        }else{
            // Shifts by one because the header takes position 0, so position 1 reads items[0].
            final String itemObj = items.get(position - 1);
            try {
                // Routing checks for the text "promotion_rate" anywhere in the raw JSON string,
                // not for a parsed key. Strings containing it go to the mall-specific branches,
                // and all others go to the path that uses "itempic" and "itemid".
                if(itemObj.contains("promotion_rate")){
                    JSONObject pminfob = JSON.parseObject(itemObj);
                    // The "mall" value picks the branch: "pdd", "vip", "douyin" and "kuaishou"
                    // each have one. A null or any other value falls through to the jd bind and
                    // JdItemDetailActivity.
                    String maltType = pminfob.getString("mall");
                    if(maltType != null && maltType.equals("pdd")){ //拼多多
                        loadCoverImage(pminfob,viewHolder,position);
                        bindPddItem(pminfob,viewHolder);
                        View itemView = viewHolder.rootView;
                        // The row keeps the item as a JSON string in its tag. The listener reads
                        // the tag at click time and passes it unchanged as the "data" extra to the
                        // detail activity.
                        itemView.setTag(pminfob.toJSONString());
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tagObj = (String) v.getTag();
                                Intent intent = new Intent(context, PDDItemDetailActivity.class);
                                intent.putExtra("data", tagObj);
                                context.startActivity(intent);
                                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        });
                    }else if(maltType != null && maltType.equals("vip")){
                        loadCoverImage(pminfob,viewHolder,position);
                        bindVipItem(pminfob,viewHolder);
                        View itemView = viewHolder.rootView;
                        itemView.setTag(pminfob.toJSONString());
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tagObj = (String) v.getTag();
                                Intent intent = new Intent(context, VipItemDetailActivity.class);
                                intent.putExtra("data", tagObj);
                                context.startActivity(intent);
                                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        });
                    }else if(maltType != null && maltType.equals("douyin")){
                        loadCoverImage(pminfob,viewHolder,position);
                        bindDouyinItem(pminfob,viewHolder);
                        View itemView = viewHolder.rootView;
                        itemView.setTag(pminfob.toJSONString());
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tagObj = (String) v.getTag();
                                Intent intent = new Intent(context, DyItemDetailActivity.class);
                                intent.putExtra("data", tagObj);
                                context.startActivity(intent);
                                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        });
                    }else if(maltType != null && maltType.equals("kuaishou")){
                        loadCoverImage(pminfob,viewHolder,position);
                        bindKuaishouItem(pminfob,viewHolder);
                        View itemView = viewHolder.rootView;
                        itemView.setTag(pminfob.toJSONString());
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tagObj = (String) v.getTag();
                                Intent intent = new Intent(context, KsItemDetailActivity.class);
                                intent.putExtra("data", tagObj);
                                context.startActivity(intent);
                                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        });
                    }else{
                        // This last branch also catches a null "mall".
                        loadCoverImage(pminfob,viewHolder,position);
                        bindJdItem(pminfob,viewHolder);
                        View itemView = viewHolder.rootView;
                        itemView.setTag(pminfob.toJSONString());
                        itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String tagObj = (String) v.getTag();
                                Intent intent = new Intent(context, JdItemDetailActivity.class);
                                intent.putExtra("data", tagObj);
                                context.startActivity(intent);
                                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        });
                    }

                }else{
                    JSONObject itemObject =  JSON.parseObject(itemObj);
                    loadItemPic(itemObject,viewHolder,position);
                    bindTaobaoItem(itemObject,viewHolder);
                    View itemView = viewHolder.rootView;
                    // On this path the tag is the parsed JSONObject, not a string, and the
                    // listener casts it back to JSONObject.
                    itemView.setTag(itemObject);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject elementObj = (JSONObject) v.getTag();
                            Intent intent = new Intent(context, ItemDetailActivity.class);
                            String couponAddress = elementObj.getString("activityid");
                            // Coupon extras are added only when "activityid" is longer than 10
                            // characters. Otherwise ItemDetailActivity receives only "item_id".
                            if(couponAddress != null && couponAddress.length() > 10){
                                intent.putExtra("quan_id",elementObj.getString("activityid"));
                                intent.putExtra("quan_price",elementObj.getIntValue("couponmoney"));
                                intent.putExtra("price", elementObj.getDoubleValue("itemprice"));//原价
                                intent.putExtra("discount_price", elementObj.getDoubleValue("itemendprice"));//券后价
                            }
                            String itemid2 = elementObj.getString("itemid2");
                            // A non-empty "itemid2" is preferred over "itemid". For example,
                            // itemid2 "" and itemid "123" send "123".
                            String pid = itemid2 != null && itemid2.length()>=1 ? itemid2:elementObj.getString("itemid");
                            intent.putExtra("item_id",pid);
                            context.startActivity(intent);
                            ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    });
                }
            } catch (JSONException e) {
                // A parse or bind failure is only printed. The row keeps whatever views were
                // already set before the exception.
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate your layout and pass it to view holder
        View v = null;
        // getItemViewType only returns 0 or 1, so one of these two layouts is always inflated.
        if(viewType == 0){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gwc_top_cell, parent,false);
        }else if(viewType == 1){
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_normal_cell2, parent,false);
        }
        return new ViewHolder(v);
    }

    @Override
    public int getItemViewType(int position) {
        // Only the first position is the header; every other position is a product row.
        if(position == 0){
            return 0;
        }
        return  1;
    }

    /**
     * rootView is the same view as itemView. The product rows set their tag and click listener on
     * it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }
    }
}
