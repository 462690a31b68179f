/*
 * Shows a list of product JSON objects in a RecyclerView, two products per row. `onBindViewHolder`
 * maps each row to a pair of list entries and hands each entry to `bindItemImage` and
 * `bindItemText`, which fill the left or right cell of the inflated row layout. It then sizes each
 * cell to half the screen width. A tap on a cell opens `VipItemDetailActivity` with that product's
 * JSON. The adapter shares the `items` list, the `context` and the `fragment` across all binds:
 * image loading prefers the fragment, while click handling and the preview tag drawable use the
 * context.
 */
package com.daltatro.xiami.view.vip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import java.util.Map;

public class VipRecyclerViewAdapter extends RecyclerView.Adapter<VipRecyclerViewAdapter.ViewHolder> {
    /**
     * Row count and pairing are derived from this list's size; entries are read by keys such as
     * title, sell_num, coupon_discount, price, fanli, shopname, image and coupon_start_time.
     */
    public List<JSONObject> items;
    private Context context;
    private Fragment fragment;

    public VipRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        List<Map<String, String>> shopmsg = new ArrayList<>();
    }

    /**
     * Fills the text views of one cell from a product object; it is called for the left and the
     * right cell of every row, after the image is bound.
     */
    protected void bindItemText(JSONObject obj, View parent) {
        TextView listitem_title = parent.findViewById(R.id.title);
        String title = obj.getString("title");
        // The two leading spaces give the logo image a character to replace, so the span over
        // index 0..1 puts the logo before the title.
        SpannableString title2 = new SpannableString("  " + title);
        Drawable drawable;
        // Uses the context when it is set, otherwise the fragment's context, to load the logo
        // drawable.
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.vip_logo);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.vip_logo);
        }
        // `ImageSpan` draws the drawable at its bounds, so the logo is fixed at 40 by 40 pixels
        // here.
        drawable.setBounds(0, 0, 40, 40);
        ImageSpan span2 = new CenterAlignImageSpan(drawable);
        title2.setSpan(span2, 0, 1, 1);
        listitem_title.setText(title2);

        TextView listitem_sale = parent.findViewById(R.id.sale);
        listitem_sale.setText(obj.getString("sell_num"));

        TextView quanPrice = parent.findViewById(R.id.quanPrice);
        ImageView imgQuanBG = parent.findViewById(R.id.quanbg);
        // `getDoubleValue` yields 0 for a missing key, so a product without a coupon hides both
        // the coupon label and its background.
        if (obj.getDoubleValue("coupon_discount") > 0) {
            // The label shows the same amount the price below subtracts, so 5.5 shows "5.5元 券".
            quanPrice.setText(String.format(Locale.CHINESE,"%s元 券",Tools.getInstance().getShowNumStr(obj.getDoubleValue("coupon_discount"))));
            quanPrice.setVisibility(View.VISIBLE);
            imgQuanBG.setVisibility(View.VISIBLE);
        } else {
            quanPrice.setVisibility(View.GONE);
            imgQuanBG.setVisibility(View.GONE);
        }

        // 券后价
        TextView discount_price = parent.findViewById(R.id.discount_price);
        // The after-coupon price is price minus `coupon_discount`; for example, a price of 30 with
        // a coupon of 5 gives 25 before `getShowNumStr` formats it.
        String afterPriceText = String.format(Locale.CHINESE,"券后¥ %s", Tools.getInstance().getShowNumStr(obj.getDoubleValue("price") - obj.getDoubleValue("coupon_discount")));
        SpannableString afterPriceStyle = new SpannableString(afterPriceText);
        // "券后¥ " is four characters, so the bold span from index 4 covers only the number, and the
        // size span over 0..4 shrinks the prefix to 60%.
        afterPriceStyle.setSpan(new StyleSpan(Typeface.BOLD), 4, afterPriceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        afterPriceStyle.setSpan(new android.text.style.RelativeSizeSpan(0.6f), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        discount_price.setText(afterPriceStyle);

        // 预估返
        TextView shareTxt = parent.findViewById(R.id.shareTxt);
        String fanliString = Tools.getInstance().getShowNumStr32(obj.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE,"预估返¥%s", fanliString));
        // VIP 用户使用金色样式
        LCUser user = LCUser.getCurrentUser();
        // With no logged-in user, the cell is styled as non-VIP.
        int isVip = (user != null ? user.getInt("is_vip") : 0);
        if (isVip == 1) {
            // Both branches set the background and the color, because row views are reused and the
            // other branch's style would otherwise remain on a recycled cell.
            shareTxt.setBackground(ContextCompat.getDrawable(parent.getContext(), R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.gold));
        }
        else {
            shareTxt.setBackground( ContextCompat.getDrawable(parent.getContext(), R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(parent.getContext(), R.color.colorPrimary));
        }

        TextView price = parent.findViewById(R.id.price);
        String priceText = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(obj.getDoubleValue("price")));
        SpannableString priceStyle = new SpannableString(priceText);
        // "原价 " is three characters, so the strike-through starts at index 3 and crosses out only
        // the number.
        priceStyle.setSpan(new StrikethroughSpan(), 3, priceText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(priceStyle);

        TextView shopName = parent.findViewById(R.id.shopName);
        shopName.setText(obj.getString("shopname"));

    }

    /**
     * Loads the product picture into a cell and shows the "预告" tag when the coupon has not started
     * yet.
     */
    protected void bindItemImage(JSONObject obj, View parent) {
        ImageView imageView = parent.findViewById(R.id.itemImage);
        String url = obj.getString("image");

        // 计算图片尺寸
        int imageSize = Tools.getInstance().screenWidth / 2;

        // 加载图片
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // With a fragment, Glide ties the load to that fragment's lifecycle; otherwise it falls
        // back to the context.
        if (fragment != null) {
            GlideApp
                    .with(fragment)
                    .load(url)
                    .placeholder(R.drawable.pic_bg)
                    .override(imageSize, imageSize)
                    .apply(requestOptions)
                    .into(imageView);
        } else {
            GlideApp
                    .with(context)
                    .load(url)
                    .placeholder(R.drawable.pic_bg)
                    .override(imageSize, imageSize)
                    .apply(requestOptions)
                    .into(imageView);
        }

        // 添加预告图标识
        TextView tag = parent.findViewById(R.id.store_is_good);
        Date now_time = new Date();
        Date coupon_start_time;
        // If `coupon_start_time` cannot be read as a date, the fallback is the current time, which
        // is not after now, so the tag stays hidden; a missing key gives null and also hides it.
        try {
            coupon_start_time = obj.getDate("coupon_start_time");
        } catch (JSONException e) {
            e.printStackTrace();
            coupon_start_time = now_time;
        }
        if (coupon_start_time != null && coupon_start_time.after(now_time)) {
            tag.setVisibility(View.VISIBLE);
            tag.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            tag.setText("预告");
        }
        else {
            tag.setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("ConstantConditions")
    @TargetApi(21)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Row position p uses entries 2p and 2p+1; for example, row 3 shows entries 6 and 7.
        View view = holder.rootView;
        int one_column_count = 2;
        int count = position * one_column_count;

        JSONObject leftData = items.get(count);
        View left_cell = view.findViewById(R.id.left_cell);
        bindItemImage(leftData, left_cell);
        bindItemText(leftData, left_cell);

        // 计算item的宽
        int itemWidth = Tools.getInstance().screenWidth / 2;
        ViewGroup.LayoutParams layoutParams = left_cell.getLayoutParams();
        layoutParams.width = itemWidth;
        left_cell.setLayoutParams(layoutParams);

        // The listener reads the product from the view's tag at click time, so a recycled cell
        // opens whatever product was bound last.
        left_cell.setTag(leftData);
        left_cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject obj = (JSONObject) v.getTag();
                // The detail screen receives the whole product as a JSON string under the "data"
                // key; the cast below requires the context to be an Activity.
                Intent intent = new Intent(context, VipItemDetailActivity.class);
                intent.putExtra("data", obj.toJSONString());
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        // `getItemCount` keeps count+1 below the list size, so this index stays in range.
        JSONObject rightData = items.get(count + 1);
        View right_cell = view.findViewById(R.id.right_cell);
        bindItemImage(rightData, right_cell);
        bindItemText(rightData, right_cell);

        // 计算item的宽
        ViewGroup.LayoutParams layoutParams1 = right_cell.getLayoutParams();
        layoutParams1.width = itemWidth;
        right_cell.setLayoutParams(layoutParams1);

        right_cell.setTag(rightData);
        right_cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject obj = (JSONObject) v.getTag();
                Intent intent = new Intent(context, VipItemDetailActivity.class);
                intent.putExtra("data", obj.toJSONString());
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with attachToRoot false, because the RecyclerView attaches it
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_two_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Integer division gives one row per pair, so 5 items produce 2 rows and the fifth item is
        // not shown.
        return items.size() / 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same two-cell layout, so a single view type is returned.
        return 0;
    }

    /**
     * Keeps only the row's root view; the left and right cells are looked up by id on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
        }
    }
}
