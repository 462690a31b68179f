/*
 * Lays out goods two per row: row position fills a left cell from data[2 * position] and a right
 * cell from data[2 * position + 1]. Each cell gets a rounded Glide image, a "预告" tag when the
 * coupon has not started yet, and text built from the item's title, sales, coupon, post-coupon
 * price, rebate, struck-through original price and shop name. Tapping a cell opens
 * PDDItemDetailActivity with the item's JSON string as the "data" extra. The row count is
 * data.size() / 2, so with an odd count the last item is never bound.
 */
package com.daltatro.xiami.view.pdd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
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

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PDDRecyclerViewAdapter extends RecyclerView.Adapter<PDDRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so changes the owner makes to the list show up after a
     * notify.
     */
    public List<JSONObject> data;
    private Context context;
    private Fragment fragment;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(View cardView) {
            super(cardView);
            rootView = cardView;
        }
    }

    public PDDRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> objectList) {
        this.context = context;
        this.fragment = fragment;
        data = objectList;
        List<RecyclerView.ViewHolder> cards= new ArrayList<>();
    }

    @Override
    public PDDRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        // Only view type 0 is inflated; getItemViewType returns 0 for every position.
        if (viewType == 0) {
            v = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.home_new_two_cell, parent, false);
        }
        return new PDDRecyclerViewAdapter.ViewHolder(v);
    }

    protected void bindItemText(final JSONObject object, View view) {
        TextView itemTitle = (TextView) view.findViewById(R.id.title);
        String t_title = object.getString("title");
        // The title is prefixed with two spaces: the first character is covered by the logo span
        // at [0, 1) and the second separates the logo from the text.
        SpannableString spannableString = new SpannableString("  " + t_title);
        Drawable drawable;
        if (this.context != null) {
            drawable = this.context.getResources().getDrawable(R.drawable.pddlogo);
        } else {
            // Falls back to the fragment's context when no context was passed.
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.pddlogo);
        }
        // Fixes the logo at 40 by 40 pixels so it sits inline with the title text.
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan span = new CenterAlignImageSpan(drawable);
        spannableString.setSpan(span, 0, 1, ImageSpan.ALIGN_BASELINE);
        itemTitle.setText(spannableString);


        TextView itemSaleNum = (TextView) view.findViewById(R.id.sale);
        String t_sale = object.getString("sales_tip");
        itemSaleNum.setText(String.format(Locale.CHINESE, "月销%s", t_sale));

        TextView quanPriceView = (TextView) view.findViewById(R.id.quanPrice);
        ImageView imageView = (ImageView) view.findViewById(R.id.quanbg);

        quanPriceView.setText(String.format(Locale.CHINESE, "%d元 券", object.getLongValue("coupon_discount")));
        // A coupon below 1, for example 0, hides both the coupon label and its background image.
        if (object.getLongValue("coupon_discount") < 1) {
            quanPriceView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
        } else {
            quanPriceView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
        }

        TextView item_coupon = (TextView) view.findViewById(R.id.discount_price);

        // The price is reduced by the coupon read as an int; for example, price 29.9 with coupon 5
        // gives 24.9 after getShowNumStr formatting.
        String itemCoupon = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(object.getDoubleValue("price") - object.getIntValue("coupon_discount")));
        SpannableString spannablenum = new SpannableString(itemCoupon);

        // "券后¥ " is four characters, so indices 0 to 4 are shrunk to 0.6 size and everything after
        // them is bold.
        spannablenum.setSpan(new StyleSpan(Typeface.BOLD), 4, itemCoupon.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannablenum.setSpan(new RelativeSizeSpan(0.6f), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        item_coupon.setText(spannablenum);

        TextView shareTxt = (TextView) view.findViewById(R.id.shareTxt);

        String fanli = Tools.getInstance().getShowNumStr32(object.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", fanli));
        LCObject lcObject = LCUser.getCurrentUser();
        // With no signed-in user this stays 0, so the non-VIP style is used.
        int is_vip = 0;
        if(lcObject!=null) {
            is_vip = lcObject.getInt("is_vip");
        }
        if (is_vip==1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        TextView itemPrice = (TextView) view.findViewById(R.id.price);
        String t_price = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(object.getDoubleValue("price")));
        SpannableString spannableString1 = new SpannableString(t_price);
        // "原价 " is three characters, so the strikethrough covers only the price part.
        spannableString1.setSpan(new StrikethroughSpan(), 3, t_price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        itemPrice.setText(spannableString1);

        TextView shopName = (TextView) view.findViewById(R.id.shopName);

        shopName.setText(object.getString("mall_name"));
    }

    protected void bindItemImage(final JSONObject object, View view) {
        final ImageView itemImage = (ImageView) view.findViewById(R.id.itemImage);
        String t_src = object.getString("image");
        // Requests a square image of half the screen width, matching the card width set in
        // onBindViewHolder.
        int imageWidth = Tools.getInstance().screenWidth / 2;
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
        if (fragment != null) {
            GlideApp.with(fragment).load(t_src).placeholder(R.drawable.pic_bg).apply(options).override(imageWidth, imageWidth).into(itemImage);
        } else {
            GlideApp.with(this.context).load(t_src).placeholder(R.drawable.pic_bg).apply(options).override(imageWidth, imageWidth).into(itemImage);
        }

        final TextView isGood = (TextView) view.findViewById(R.id.store_is_good);
        Date now = new Date();

        try {
            Date couponStartTime = object.getDate("coupon_start_time");
            // A missing start time, or one that is not after now, hides the tag; a date that fails
            // to parse hides it too.
            if (couponStartTime != null && couponStartTime.after(now)) {
                isGood.setVisibility(View.VISIBLE);
                isGood.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
                isGood.setText("预告");
            } else {
                isGood.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isGood.setVisibility(View.GONE);
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(PDDRecyclerViewAdapter.ViewHolder holder, int position) {
        final View rootView = holder.rootView;
        View view;
        int index;
        ViewGroup.LayoutParams layoutParams;
        // Row n shows items 2n and 2n + 1; for example, row 3 shows items 6 and 7.
        index = position * 2;
        final JSONObject object = data.get(index);

        view = rootView.findViewById(R.id.left_cell);
        bindItemImage(object, view);
        bindItemText(object, view);
        int cardWidth = Tools.getInstance().screenWidth / 2;
        layoutParams = view.getLayoutParams();
        layoutParams.width = cardWidth;
        view.setLayoutParams(layoutParams);

        view.setTag(object);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject object = (JSONObject) v.getTag();
                // The context is cast to Activity for the slide transition, so this adapter must
                // be built with an Activity context.
                Intent intent = new Intent(context, PDDItemDetailActivity.class);
                intent.putExtra("data", object.toJSONString());
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        final JSONObject jsonObject = data.get(index + 1);

        view = rootView.findViewById(R.id.right_cell);

        bindItemImage(jsonObject, view);
        bindItemText(jsonObject, view);
        layoutParams = view.getLayoutParams();
        layoutParams.width = cardWidth;
        view.setLayoutParams(layoutParams);
        view.setTag(jsonObject);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject object = (JSONObject) v.getTag();
                Intent intent = new Intent(context, PDDItemDetailActivity.class);
                intent.putExtra("data", object.toJSONString());
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Integer division: 5 items give 2 rows, and item index 4 is never shown.
        return data.size()/2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

}
