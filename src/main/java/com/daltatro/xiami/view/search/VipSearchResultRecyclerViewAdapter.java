/*
 * Lays out VIP search results in a RecyclerView as rows of two product cards, optionally followed
 * by a separator row and a second two-column list taken from extraItems. Every count and index is
 * derived on the fly from ceil(items.size() / 2), the number of main rows, so getItemCount,
 * getItemViewType, getRowKind and onBindViewHolder must agree on that figure. The two lists and
 * showExtra are read live rather than copied. Binding fills each cell through bindItemImage and
 * bindItemText, stores the item JSON as the cell's tag, and opens VipItemDetailActivity with that
 * JSON when the cell is tapped.
 */
package com.daltatro.xiami.view.search;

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

import cn.leancloud.LCUser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <p>唯品会搜索</p>
 *
 */
public class VipSearchResultRecyclerViewAdapter extends RecyclerView.Adapter<VipSearchResultRecyclerViewAdapter.ViewHolder> {

    /**
     * Shared by reference with the caller; rows are computed from its current size, so a change
     * shows up once the adapter is notified.
     */
    public List<JSONObject> items;
    /**
     * Shown below the separator only while showExtra is true and this list is non-empty.
     */
    public List<JSONObject> extraItems;
    /**
     * May be null; bindItemText then falls back to the fragment's context, and bindItemImage
     * prefers the fragment whenever it is set.
     */
    private Context context;
    private Fragment fragment;
    private Boolean showExtra;

    public VipSearchResultRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> items, List<JSONObject> extraItems, boolean showExtra) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        this.extraItems = extraItems;
        this.showExtra = showExtra;
    }

    //0: 主列表行, 1: 分隔行, 2: 额外列表行
    private int getRowKind(int position) {
        // first is the number of main rows, ceil(items.size() / 2); e.g. 5 items give rows 0..2 as
        // main rows, row 3 as the separator and rows 4 and up as extra rows.
        boolean show = showExtra;
        int kind = 0;
        if (show) {
            int first = (items.size() % 2 == 0) ? (items.size() / 2) : ((items.size() / 2) + 1);
            if (position == first) {
                kind = 1;
            } else if (position > first) {
                kind = 2;
            }
        }
        return kind;
    }

    protected void bindItemText(JSONObject item, View view) {

        TextView itemTitle = view.findViewById(R.id.title);
        String name = item.getString("title");
        // The first of the two spaces is covered by the logo image span set below, which leaves
        // one space between the logo and the title.
        SpannableString spannableString = new SpannableString("  " + name); //两个空格
        Drawable drawable;
        if (context != null) {
            // Uses the adapter's context when present, otherwise the fragment's context.
            drawable = context.getResources().getDrawable(R.drawable.vip_logo);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.vip_logo);
        }
        // Bounds are in pixels; a drawable used in a span needs bounds to get a size.
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        spannableString.setSpan(imageSpan, 0, 1, 1);
        itemTitle.setText(spannableString);


        TextView sale = view.findViewById(R.id.sale);
        // Trims the sell_num text for display, e.g. "12.00%" becomes "12%"; sell_num must be
        // present, since replace is called on the value directly.
        sale.setText(item.getString("sell_num").replace("率", "").replace(".00%", "%"));

        TextView quanPrice = view.findViewById(R.id.quanPrice);
        ImageView quanBtn = view.findViewById(R.id.quanbg);
        // getDoubleValue gives 0 for a missing key, so an item without a coupon hides both the
        // label and its background. The label shows the amount the price below subtracts.
        if (item.getDoubleValue("coupon_discount") > 0) {//折扣价不为0
            quanPrice.setText(String.format(Locale.CHINESE, "%s元 券",
                    Tools.getInstance().getShowNumStr(item.getDoubleValue("coupon_discount"))));
            quanPrice.setVisibility(View.VISIBLE);
            quanBtn.setVisibility(View.VISIBLE);

        } else {
            quanPrice.setVisibility(View.GONE);
            quanBtn.setVisibility(View.GONE);
        }

        TextView dPrice = view.findViewById(R.id.discount_price);
        String prefix = "券后¥ ";
        // The shown price is price minus coupon_discount, e.g. 99 and 20 give 79 before
        // getShowNumStr formats it; an item without a coupon shows its full price.
        String discountText = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr((item.getDoubleValue("price") - item.getDoubleValue("coupon_discount"))));
        SpannableString span = new SpannableString(discountText);
        // The amount after the prefix is made bold and the prefix is shrunk to 60%, both measured
        // by prefix.length() so the spans stay aligned with the format string.
        span.setSpan(new StyleSpan(Typeface.BOLD), prefix.length(), discountText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.6f), 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dPrice.setText(span);

        TextView shareTxt = view.findViewById(R.id.shareTxt);
        String fanliStr = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", fanliStr));
        // With nobody logged in, isVip stays 0, so guests get the non-VIP styling.
        LCUser currentUser = LCUser.getCurrentUser();
        int isVip = 0;
        if (currentUser != null) {
            isVip = currentUser.getInt("is_vip");
        }

        if (isVip == 1) {//vip
            shareTxt.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gold));
        } else {//非vip
            shareTxt.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        }

        TextView price = view.findViewById(R.id.price);
        // The original price is shown as the raw price string, not passed through getShowNumStr.
        String priceText = String.format(Locale.CHINESE, "原价 %s", item.getString("price"));
        SpannableString ss = new SpannableString(priceText);
        // Index 3 skips "原价 " (two characters and a space), so only the amount is struck through.
        ss.setSpan(new StrikethroughSpan(), 3, priceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(ss);

        TextView storeName = view.findViewById(R.id.shopName);
        storeName.setText(item.getString("shopname"));
    }

    protected void bindItemImage(JSONObject item, View view) {
        ImageView cardImg = view.findViewById(R.id.itemImage);
        String img = item.getString("image");
        // Corners are rounded by 20 pixels, and the image is loaded as a square half the screen
        // width on each side.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
        Integer size = Tools.getInstance().screenWidth / 2;

        // Loading through the fragment ties the request to the fragment's lifecycle; without a
        // fragment the context is used.
        if (fragment != null) {
            GlideApp.with(fragment).load(img).apply(options).placeholder(R.drawable.pic_bg).override(size, size).into(cardImg);
        } else {
            GlideApp.with(context).load(img).apply(options).placeholder(R.drawable.pic_bg).override(size, size).into(cardImg);
        }

        TextView store_is_good = view.findViewById(R.id.store_is_good);
        Date curTime = new Date();
        boolean no_start = false;
        Date startTime = curTime;
        // startTime starts as the current time, so a date that cannot be parsed counts as already
        // started and shows no badge; a missing key gives null, which the check below also treats
        // as started.
        try {
            startTime = item.getDate("coupon_start_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (startTime != null) {
            no_start = startTime.after(curTime);
        }
        // Only a coupon start time strictly in the future shows the preview badge; otherwise the
        // badge is hidden, so a recycled cell does not keep it.
        if (no_start) {//未开始
            store_is_good.setVisibility(View.VISIBLE);
            store_is_good.setBackground(ContextCompat.getDrawable(store_is_good.getContext(), R.drawable.item_tip_blue));
            store_is_good.setText("预告");
        } else {//已开始
            store_is_good.setVisibility(View.GONE);
        }

    }


    /**
     * Binds main rows (kind 0) and extra rows (kind 2) and leaves the separator row (kind 1) as
     * inflated; main row p shows items[2p] on the left and items[2p+1] on the right.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ViewHolder holder, int position) {

        View rootView = holder.rootView;
        int viewType = getRowKind(position);

        if (viewType == 0) {
            final JSONObject leftItem = items.get(position * 2);
            View v1 = rootView.findViewById(R.id.left_cell);
            bindItemImage(leftItem, v1);
            bindItemText(leftItem, v1);
            v1.setTag(leftItem);
            // The listener reads the item back from the tag, so a recycled view opens whichever
            // item was bound to it last; the view's context must be an Activity for the transition
            // cast.
            v1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    JSONObject item = (JSONObject) v.getTag();
                    Intent intent = new Intent(context, VipItemDetailActivity.class);
                    intent.putExtra("data", item.toJSONString());
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

            // With an odd item count the last row has no right item; the right cell is made
            // INVISIBLE rather than GONE, so it keeps its space and the left card keeps its width.
            if (position * 2 + 1 < items.size()) {
                final JSONObject rightItem = items.get(position * 2 + 1);
                View v2 = rootView.findViewById(R.id.right_cell);
                // Made visible again because a recycled holder may have hidden it for a shorter
                // row.
                v2.setVisibility(View.VISIBLE);
                bindItemImage(rightItem, v2);
                bindItemText(rightItem, v2);
                v2.setTag(rightItem);
                v2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        JSONObject item = (JSONObject) v.getTag();
                        Intent intent = new Intent(context, VipItemDetailActivity.class);
                        intent.putExtra("data", item.toJSONString());
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            } else {
                View v2 = rootView.findViewById(R.id.right_cell);
                v2.setVisibility(View.INVISIBLE);
            }
        } else if (viewType == 2) {
            int first = (items.size() % 2 == 0) ? (items.size() / 2) : ((items.size() / 2) + 1);
            // Extra rows begin one past the separator, so the extra row index is position - (first
            // + 1); e.g. with 5 items, position 4 shows extraItems[0] and [1] and position 5 shows
            // [2] and [3].
            first = first + 1;
            final JSONObject leftItem = extraItems.get((position - first) * 2);
            View v1 = rootView.findViewById(R.id.left_cell);
            bindItemImage(leftItem, v1);
            bindItemText(leftItem, v1);
            v1.setTag(leftItem);
            v1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    JSONObject item = (JSONObject) v.getTag();
                    Intent intent = new Intent(context, VipItemDetailActivity.class);
                    intent.putExtra("data", item.toJSONString());
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

            if (((position - first) * 2 + 1) < extraItems.size()) {
                final JSONObject rightItem = extraItems.get((position - first) * 2 + 1);
                View v2 = rootView.findViewById(R.id.right_cell);
                v2.setVisibility(View.VISIBLE);
                bindItemImage(rightItem, v2);
                bindItemText(rightItem, v2);
                v2.setTag(rightItem);
                v2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        JSONObject item = (JSONObject) v.getTag();
                        Intent intent = new Intent(context, VipItemDetailActivity.class);
                        intent.putExtra("data", item.toJSONString());
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            } else {
                View v2 = rootView.findViewById(R.id.right_cell);
                v2.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // getItemViewType returns only 0 or 1, so main and extra rows both get the two-card layout
        // and only the separator gets the text cell.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_two_cell, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommend_text_cell, parent, false);
        }
        return new ViewHolder(view);
    }

    /**
     * Does not notify the adapter; the caller has to refresh it so that counts and row kinds
     * follow the new value.
     */
    public void setShowExtra(boolean showExtra) {
        this.showExtra = showExtra;
    }

    @Override
    public int getItemCount() {

        // e.g. 5 items and 3 extra items give 3 main rows, 1 separator and 2 extra rows, 6 in all;
        // with no extra items the separator row is left out too.
        if (showExtra) {
            int first = (items.size() % 2 == 0) ? (items.size() / 2) : ((items.size() / 2) + 1);
            int second = 0;
            if (extraItems.size() > 0) {
                second = 1 + ((extraItems.size() % 2 == 0) ? (extraItems.size() / 2) : ((extraItems.size() / 2) + 1));
            }
            return first + second;
        }
        return (items.size() % 2 == 0) ? (items.size() / 2) : ((items.size() / 2) + 1);
    }

    @Override
    public int getItemViewType(int position) {

        // The separator sits at position first, right after the last main row; every other
        // position uses view type 0.
        if (showExtra) {
            int first = (items.size() % 2 == 0) ? (items.size() / 2) : ((items.size() / 2) + 1);
            if (position == first + 1 - 1) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Holds only the inflated row; cells are looked up by id on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
        }
    }

}
