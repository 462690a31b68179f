package com.daltatro.xiami.view.home;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.DynamicDrawableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;
import java.util.Date;
import java.util.Locale;

// Binding helpers for home feed items.
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<FanliCell, BaseViewHolder> {
    private String tagText;
    String extraText;
    String labelText;
    Context context;
    /**
     * When set, image loads are bound to this fragment. Its context also stands in for resources
     * when context is null.
     */
    private Fragment fragment;

    protected void bindJsonItem(JSONObject jsonObject, View mView) {
        //加载标题图片
        ImageView imageView = mView.findViewById(R.id.itemImage);
        // The URL asks the image service for a width of two fifths of the screen, and the same
        // size is used for a square override. For example, a 1080 px wide screen gives a 432 px
        // request and a 432×432 target.
        String image = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(jsonObject.getString("image"), Tools.getInstance().screenWidth * 2 / 5));
        int imageWidth = Tools.getInstance().screenWidth * 2 / 5;
        int imageHeight = Tools.getInstance().screenWidth * 2 / 5;
        // With a fragment, the load follows the fragment's lifecycle, and only this path sets a
        // disk cache strategy. Otherwise the load uses the stored context.
        if (fragment != null) {
            GlideApp.with(fragment).load(image).centerCrop().diskCacheStrategy(DiskCacheStrategy.b).override(imageWidth, imageHeight).into(imageView);
        } else {
            GlideApp.with(context).load(image).centerCrop().override(imageWidth, imageHeight).into(imageView);
        }
        //隐藏优选标签
        TextView storeIsGood = mView.findViewById(R.id.store_is_good);
        storeIsGood.setVisibility(View.GONE);
        //标题
        TextView title = mView.findViewById(R.id.title);
        String titleStr = jsonObject.getString("title");
        // A missing title becomes empty, so the concatenation never shows the text "null".
        titleStr = titleStr == null ? "" : titleStr;
        // The two leading spaces are needed: the span on index 0 to 1 replaces the first space
        // with the mall logo, and the second space keeps the logo apart from the title text.
        SpannableString titleSpan = new SpannableString("  " + titleStr);
        Drawable drawable = null;
        String appMall = jsonObject.getString("mall");
        if (appMall.equals("jd")) {
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.jd_logo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.jd_logo);
            }
        } else if (appMall.equals("pdd")) {
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.pdd_logo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.pdd_logo);
            }
        } else if (appMall.equals("vip")) {
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.vip_logo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.vip_logo);
            }
        }
        if (drawable != null) {
            // The logo gets explicit 40×40 px bounds because the span sizes itself from the
            // drawable's bounds.
            drawable.setBounds(0, 0, 40, 40);
        }
        titleSpan.setSpan(new CenterAlignImageSpan(drawable), 0, 1, DynamicDrawableSpan.ALIGN_BASELINE);
        title.setText(titleSpan);
        //销量
        TextView sale = mView.findViewById(R.id.sale);
        String saleStr = "";
        if (appMall.equals("jd")) {
            saleStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
            if (jsonObject.getLongValue("sell_num") >= 10000) {
                // From 10000 sales up, the count is shown in units of 万 with one decimal. For
                // example, 25300 becomes "月销2.5万".
                saleStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000.0);
            }
        } else if (appMall.equals("pdd")) {
            // pdd and vip counts are shown as the stored string. vip gets no "月销" prefix.
            saleStr = String.format(Locale.CHINESE, "月销%s", jsonObject.getString("sell_num"));
        } else if (appMall.equals("vip")) {
            saleStr = jsonObject.getString("sell_num");
        }
        sale.setText(saleStr);
        //券
        TextView coupon = mView.findViewById(R.id.quanPrice);
        ImageView quanbg = mView.findViewById(R.id.quanbg);
        // Coupons below 1 yuan hide both the badge and its background, and so does a missing
        // quan_price, which reads as 0.
        if (jsonObject.getLongValue("quan_price") < 1) {
            quanbg.setVisibility(View.GONE);
            coupon.setVisibility(View.GONE);
        } else {
            quanbg.setVisibility(View.VISIBLE);
            coupon.setVisibility(View.VISIBLE);
            coupon.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("quan_price")));
        }
        //券后价格
        TextView discountPrice = mView.findViewById(R.id.discount_price);
        String discountPriceStr = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("discount_price")));
        SpannableString discountPriceSpan = new SpannableString(discountPriceStr);
        // "券后¥ " is four characters, so bold starts exactly at the number. For example, in "券后¥
        // 19.9" only "19.9" is bold.
        discountPriceSpan.setSpan(new StyleSpan(Typeface.BOLD), 4, discountPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only "券后¥" (indices 0 to 3) is shrunk. The space at index 3 keeps its normal size.
        discountPriceSpan.setSpan(new RelativeSizeSpan(0.6f), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(discountPriceSpan);
        //返利
        TextView shareTxt = mView.findViewById(R.id.shareTxt);
        String fanliStringStr = Tools.getInstance().getShowNumStr32(jsonObject.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", fanliStringStr));
        LCObject currentUser = LCUser.getCurrentUser();
        int is_vip = 0;
        // Without a logged-in user the item is styled as non-VIP. Only is_vip == 1 gets the gold
        // style.
        if (currentUser != null) {
            is_vip = currentUser.getInt("is_vip");
        }
        if (is_vip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView price = mView.findViewById(R.id.price);
        String originalPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        SpannableString priceSpan = new SpannableString(originalPriceStr);
        // "原价 " is three characters, so the strikethrough covers only the price digits.
        priceSpan.setSpan(new StrikethroughSpan(), 3, originalPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(priceSpan);
        //店铺名
        TextView shopName = mView.findViewById(R.id.shopName);
        String shopNameStr = jsonObject.getString("shop_name");
        shopName.setText(shopNameStr);
    }

    /**
     * Binds a post cover and its preview tag.
     */
    protected void bindPostItem(LCObject post, BaseViewHolder helper) {
        //封面图
        ImageView itemImage = helper.getView(R.id.postImage);
        String image = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(post.getString("image"), Tools.getInstance().screenWidth * 2 / 5));
        int realWidth = Tools.getInstance().screenWidth * 2 / 5;
        int realHeight = Tools.getInstance().screenWidth * 2 / 5;
        if (fragment != null) {
            GlideApp.with(fragment).load(image).centerCrop().diskCacheStrategy(DiskCacheStrategy.b).override(realWidth, realHeight).into(itemImage);
        } else {
            GlideApp.with(context).load(image).centerCrop().override(realWidth, realHeight).into(itemImage);
        }
        //播放按钮
        ImageView play = helper.getView(R.id.play);
        String videoId = post.getString("videoid");
        if (videoId != null && videoId.length() >= 3) {
            play.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.INVISIBLE);
        }
        play.setVisibility(View.INVISIBLE);
        //预告标签
        Date now = new Date();
        TextView storeIsGood = helper.getView(R.id.store_is_good);
        // The "预告" tag shows only while the coupon start time is still in the future. A missing
        // start time hides it.
        if (post.getDate("quan_start_time") != null && post.getDate("quan_start_time").after(now)) {
            storeIsGood.setVisibility(View.VISIBLE);
            storeIsGood.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            storeIsGood.setText("预告");
        } else {
            storeIsGood.setVisibility(View.GONE);
        }
    }

    /**
     * Binds a product record. A Tmall logo is added only when item_url contains "tmall".
     */
    protected void bindProductItem(LCObject item, BaseViewHolder helper) {
        String titleStr = item.getString("title");
        String itemUrl = item.getString("item_url");
        SpannableString titleSpan;
        // Only this branch adds the two leading spaces, so the plain title below has no offset.
        if (itemUrl != null && itemUrl.contains("tmall")) {
            titleSpan = new SpannableString("  " + titleStr);
            Drawable drawable;
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.tmalllogo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            drawable.setBounds(0, 0, 40, 40);
            titleSpan.setSpan(new CenterAlignImageSpan(drawable), 0, 1, DynamicDrawableSpan.ALIGN_BASELINE);
        } else {
            titleSpan = new SpannableString(titleStr);
        }
        //标题
        TextView title = helper.getView(R.id.title);
        title.setText(titleSpan);
        //销量
        TextView sale = helper.getView(R.id.sale);
        String saleStr = String.format(Locale.CHINESE, "已售%d件", item.getLong("sell_num"));
        // The same 10000 threshold applies here. For example, 12000 becomes "已售1.2万".
        if (item.getLong("sell_num") >= 10000) {
            saleStr = String.format(Locale.CHINESE, "已售%.1f万", item.getLong("sell_num") / 10000.0);
        }
        sale.setText(saleStr);
        //券后价格
        TextView discountPrice = helper.getView(R.id.discount_price);
        // "券后 ¥ " is five characters (券, 后, space, ¥, space), so both spans start at index 5 and
        // cover only the number.
        String discountPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(item.getDouble("discount_price")));
        SpannableString discountPriceSpan = new SpannableString(discountPriceStr);
        discountPriceSpan.setSpan(new StyleSpan(Typeface.BOLD) {
        }, 5, discountPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The number is drawn at 1.7 times the size, while the prefix keeps the view's own size.
        discountPriceSpan.setSpan(new RelativeSizeSpan(1.7f), 5, discountPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(discountPriceSpan);
        //优惠券
        TextView quanPrice = helper.getView(R.id.quan_price);
        String quanPriceStr = String.format(Locale.CHINESE, "%d元 券", item.getLong("quan_price"));
        quanPrice.setText(quanPriceStr);
        //返利
        TextView shareTxt = helper.getView(R.id.share_txt);
        String fanliStringStr = Tools.getInstance().getShowNumStr32(item.getDouble("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", fanliStringStr));
        LCObject currentUser = LCUser.getCurrentUser();
        int is_vip = 0;
        if (currentUser != null) {
            is_vip = currentUser.getInt("is_vip");
        }
        if (is_vip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView price = helper.getView(R.id.price);
        String originalPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(item.getDouble("price")));
        SpannableString priceSpan = new SpannableString(originalPriceStr);
        priceSpan.setSpan(new StrikethroughSpan(), 3, originalPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(priceSpan);
        //商店名
        TextView shopName = helper.getView(R.id.shopName);
        shopName.setText(item.getString("shop_name"));
    }

    private void bindBannerItem(BaseViewHolder helper, FanliCell item) {

    }

    private void bindDividerItem(BaseViewHolder helper) {

    }

    private void bindFooterItem(BaseViewHolder helper, FanliCell item) {

    }

    private void bindLoadingItem(BaseViewHolder helper, FanliCell item) {

    }
}
