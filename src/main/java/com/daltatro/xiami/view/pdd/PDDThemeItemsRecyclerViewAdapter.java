/*
 * Shows a flat list of product JSON objects two per row: row n binds items 2n and 2n+1 into the
 * layout's left and right cells. For each cell, onBindViewHolder calls bindItemImage and then
 * bindItemInfo on that cell's view. It then sets the cell to half the screen width and stores the
 * item as the cell's tag. A click serializes that tag into an Intent for PDDItemDetailActivity.
 * The shared items list drives both the row count and the index lookups, and click handling casts
 * context to Activity.
 */
package com.daltatro.xiami.view.pdd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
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

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;
import java.util.Locale;

public class PDDThemeItemsRecyclerViewAdapter extends RecyclerView.Adapter<PDDThemeItemsRecyclerViewAdapter.ViewHolder> {

    /**
     * Used for the title logo and for starting the detail screen. It is also the Glide host when
     * fragment is null. Clicks cast it to Activity, so it must be one for a click to work.
     */
    private Context context;
    /**
     * Preferred Glide host so image loads follow the fragment's lifecycle; the logo drawable falls
     * back to its context only when context is null.
     */
    private Fragment fragment;
    /**
     * Read on every bind and by getItemCount, so both the row count and the item indices follow
     * whatever this list holds at that moment.
     */
    public List<JSONObject> items;

    public PDDThemeItemsRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }
    }

    /**
     * Finds every view by id inside rootview, which is one cell, so the same method fills the left
     * and the right cell.
     */
    protected void bindItemInfo(JSONObject object, View rootview) {
        TextView titleTV = rootview.findViewById(R.id.title);

        String title = object.getString("title");

        // The two leading spaces give the logo span a character to replace (index 0) and a gap
        // before the title; a null title is concatenated as the text "null".
        SpannableString spanString = new SpannableString("  " + title);
        Drawable logoDrawable;

        // If context is null, fragment must be non-null and attached, or getContext() yields null
        // and this throws.
        if (context != null) {
            logoDrawable = context.getResources().getDrawable(R.drawable.pddlogo);
        } else {
            logoDrawable = fragment.getContext().getResources().getDrawable(R.drawable.pddlogo);
        }

        // An ImageSpan draws its drawable within these bounds, so the logo is fixed at 40 by 40
        // pixels whatever the text size.
        logoDrawable.setBounds(0, 0, 40, 40);

        ImageSpan imgspan = new CenterAlignImageSpan(logoDrawable);

        // The span covers only the first space.
        spanString.setSpan(imgspan, 0, 1, 1);

        titleTV.setText(spanString);

        TextView salesTV = rootview.findViewById(R.id.sale);

        salesTV.setText(String.format(Locale.CHINESE, "月销%s", object.getString("sales_tip")));


        TextView quanPriceTV = rootview.findViewById(R.id.quanPrice);
        ImageView quanImg = rootview.findViewById(R.id.quanbg);
        // The text is set even when hidden; a missing coupon_discount reads as 0 through
        // getLongValue, so it falls into the hidden branch below.
        quanPriceTV.setText(String.format(Locale.CHINESE, "%d元 券", object.getLongValue("coupon_discount")));
        if (object.getLongValue("coupon_discount") < 1) {
            quanPriceTV.setVisibility(View.GONE);
            quanImg.setVisibility(View.GONE);
        } else {
            quanPriceTV.setVisibility(View.VISIBLE);
            quanImg.setVisibility(View.VISIBLE);
        }


        TextView discountPriceTV = rootview.findViewById(R.id.discount_price);

        // Example: price 29.9 and coupon_discount 10 give 19.9, passed to getShowNumStr for
        // display.
        String discount_str = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(object.getDoubleValue("price") - object.getIntValue("coupon_discount")));

        SpannableString dis_str = new SpannableString(discount_str);
        // The prefix "券后¥ " is four characters, so bold covers only the number from index 4 and
        // the 0.6 size covers only the prefix.
        dis_str.setSpan(new StyleSpan(Typeface.BOLD), 4, discount_str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dis_str.setSpan(new RelativeSizeSpan(0.6f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        discountPriceTV.setText(dis_str);

        TextView shareTXT = rootview.findViewById(R.id.shareTxt);

        String fanli = Tools.getInstance().getShowNumStr32(object.getDoubleValue("fanli"));

        shareTXT.setText(String.format(Locale.CHINESE, "预估返¥%s", fanli));

        // With no logged-in user, is_vip stays 0 and the non-VIP style applies; only the value 1
        // gets the gold style.
        LCObject user = LCUser.getCurrentUser();

        int is_vip = 0;
        if (user != null) {
            is_vip = user.getInt("is_vip");
        }

        if (is_vip == 1) {
            shareTXT.setBackground(ContextCompat.getDrawable(rootview.getContext(), R.drawable.shape_search_bg10));
            shareTXT.setTextColor(ContextCompat.getColor(rootview.getContext(), R.color.gold));
        } else {
            shareTXT.setBackground(ContextCompat.getDrawable(rootview.getContext(), R.drawable.shape_liner_color8));
            shareTXT.setTextColor(ContextCompat.getColor(rootview.getContext(), R.color.colorPrimary));
        }

        TextView originPriceTV = rootview.findViewById(R.id.price);

        String priceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(object.getDoubleValue("price")));

        SpannableString spannableString = new SpannableString(priceStr);
        // The prefix "原价 " is three characters, so the strikethrough starts at index 3 and strikes
        // only the number.
        spannableString.setSpan(new StrikethroughSpan(), 3, priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        originPriceTV.setText(spannableString);

        TextView shopName = rootview.findViewById(R.id.shopName);
        shopName.setText(object.getString("mall_name"));
    }

    /**
     * Loads a square image, half the screen width on each side, showing pic_bg until it arrives.
     */
    protected void bindItemImage(JSONObject object, View rootview) {
        ImageView imageView = rootview.findViewById(R.id.itemImage);
        String url = object.getString("image");

        Integer wid = Tools.getInstance().screenWidth / 2;

        if (fragment != null) {
            GlideApp
                    .with(fragment)
                    .load(url)
                    .placeholder(R.drawable.pic_bg)
                    .override(wid, wid)
                    .into(imageView);
        } else {
            GlideApp
                    .with(context)
                    .load(url)
                    .placeholder(R.drawable.pic_bg)
                    .override(wid, wid)
                    .into(imageView);
        }
        // Hidden on every bind, whatever the item holds.
        TextView store_is_good = rootview.findViewById(R.id.store_is_good);

        store_is_good.setVisibility(View.GONE);

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ViewHolder holder, int position) {

        View view = holder.rootView;

        // Row to item mapping: row 2 binds items 4 and 5.
        int p = position * 2;

        // With the row count from getItemCount, p is within the list for every row, even when the
        // last row has only one item.
        if (p < items.size()) {

            JSONObject object = items.get(p);
            View cell = view.findViewById(R.id.left_cell);
            bindItemImage(object, cell);
            bindItemInfo(object, cell);

            int wid = (int) Tools.getInstance().screenWidth / 2;

            ViewGroup.LayoutParams cellParams = cell.getLayoutParams();

            // The layout params object is changed in place, then set again so the view lays itself
            // out with the new width.
            cellParams.width = wid;
            cell.setLayoutParams(cellParams);

            // The listener reads the item from the tag, not from a captured variable, so a
            // recycled cell opens the item it currently shows.
            cell.setTag(object);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject json = (JSONObject) v.getTag();
                    Intent intent = new Intent(context, PDDItemDetailActivity.class);
                    intent.putExtra("data", json.toJSONString());
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

        }

        // The right cell is bound only when a second item exists for this row, and hidden when
        // none does.
        view.findViewById(R.id.right_cell).setVisibility(p + 1 < items.size() ? View.VISIBLE : View.INVISIBLE);
        // Same steps as the left cell, for the second item of the row.
        if (p + 1 < items.size()) {
            JSONObject object = items.get(p + 1);
            final View cell = view.findViewById(R.id.right_cell);
            bindItemImage(object, cell);
            bindItemInfo(object, cell);

            ViewGroup.LayoutParams cellParams = cell.getLayoutParams();
            cellParams.width = (int) Tools.getInstance().screenWidth / 2;
            cell.setLayoutParams(cellParams);

            cell.setTag(object);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject json = (JSONObject) v.getTag();
                    Intent intent = new Intent(context, PDDItemDetailActivity.class);
                    intent.putExtra("data", json.toJSONString());
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
        }

    }

    /**
     * Each row inflates a layout holding left_cell and right_cell; attachToRoot is false because
     * RecyclerView adds the view itself.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.home_new_two_cell, parent, false);

        return new ViewHolder(view);
    }


    @Override
    public int getItemCount() {
        // Rounds up: 5 items give 3 rows, and the fifth item's row has no right cell.
        return (items.size() + 1) / 2;
    }

    /**
     * Every row uses the same two-cell layout, so there is a single view type.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }
}
