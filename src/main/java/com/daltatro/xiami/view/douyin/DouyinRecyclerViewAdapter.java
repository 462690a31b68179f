/*
 * Shows a list of JSON product records in a RecyclerView, two per row, each row inflated from one
 * two-cell layout. Binding fills each cell with a picture loaded through Glide at half the screen
 * width with rounded corners, and with title, sales, coupon, price, commission and shop texts
 * built from spans. A click on a cell starts DouyinActivity with three values stored on the cell
 * as tags: a number derived from the list size, the JSON of the list from that item to its end,
 * and the category. The shared items list decides both the row count and which records each row
 * shows.
 */
package com.daltatro.xiami.view.douyin;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVUser;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The adapter's positions are rows, not items: row i covers items 2i and 2i+1.
 */
public class DouyinRecyclerViewAdapter extends RecyclerView.Adapter<DouyinRecyclerViewAdapter.ViewHolder> {
    private Context context;
    private Fragment fragment;
    /**
     * Read on every bind and every count, so its size decides the rows, the value sent as min_id
     * and the JSON passed on click.
     */
    public List<JSONObject> items;
    private String category;

    /**
     * The list is stored by reference, not copied. The click handlers cast context to Activity, so
     * context must be an Activity; fragment may be null, and loadImage then falls back to context.
     */
    public DouyinRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> list, String category) {
        this.context = context;
        this.fragment = fragment;
        this.items = list;
        this.category = category;
    }

    @Override
    @TargetApi(21)
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int i) {
        // The position handed in here is a row index, which bindCells doubles to find the item
        // indexes.
        bindCells(viewHolder, i);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The view type is ignored, so every row uses the same two-cell layout.
        return inflateViewHolder(viewGroup, i);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;

        public ViewHolder(View view) {
            super(view);
            this.itemView = view;
        }
    }

    /**
     * Row i binds items 2i (left) and 2i+1 (right); the right cell is hidden when the list ends at
     * the left one.
     */
    @TargetApi(21)
    public void bindCells(ViewHolder itemHolder, final int itemIndex) {
        //左侧
        JSONObject item = this.items.get(itemIndex * 2);
        // The left cell always has an item, because getItemCount rounds up; with 7 items the last
        // row is row 3, and 6 < 7.
        View cell1 = itemHolder.itemView.findViewById(R.id.left_cell);
        loadImage(item, cell1);
        bindTexts(item, cell1);

        // Both cells get this width, so each takes half the screen.
        int columnWidth = Tools.getInstance().screenWidth / 2;

        ViewGroup.LayoutParams layoutParams1 = cell1.getLayoutParams();
        layoutParams1.width = columnWidth;//设置宽
        cell1.setLayoutParams(layoutParams1);

        // Derived only from the list size, the same for every cell: 45 items give 45 / 20 + 1 = 3.
        final int min_id = (this.items.size() / 20) + 1;
        cell1.setTag(R.id.tag_first, min_id);
        // The left cell of row 1 in a list of 7 gets a JSON array of items 2 through 6.
        cell1.setTag(R.id.tag_second, serializeFrom(this.items, itemIndex * 2));
        cell1.setTag(R.id.tag_third, this.category);
        cell1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Values come from the clicked view's tags, which are reset on every bind, so a
                // recycled cell sends the data of the item it shows now.
                int tempMinid = (int) view.getTag(R.id.tag_first);
                String jsonStr = (String) view.getTag(R.id.tag_second);
                String itemCat = (String) view.getTag(R.id.tag_third);
                Intent intent = new Intent(context, DouyinActivity.class);
                intent.putExtra("min_id", tempMinid);
                intent.putExtra("jsonStr", jsonStr);
                intent.putExtra("itemCat", itemCat);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        //右侧
        View cell2 = itemHolder.itemView.findViewById(R.id.right_cell);
        // With 7 items, row 3 has 3 * 2 + 1 = 7 >= 7, so its right cell is hidden and the method
        // returns before binding it.
        if (itemIndex * 2 + 1 >= this.items.size()) {
            // INVISIBLE rather than GONE keeps the empty half, so the left cell stays in its
            // column.
            cell2.setVisibility(View.INVISIBLE);
            return;
        }
        // The holder may be recycled from a row whose right cell was hidden, so visibility must be
        // set back each time.
        cell2.setVisibility(View.VISIBLE);
        item = this.items.get(itemIndex * 2 + 1);
        loadImage(item, cell2);
        bindTexts(item, cell2);

        ViewGroup.LayoutParams layoutParams2 = cell2.getLayoutParams();
        layoutParams2.width = columnWidth;//设置宽
        cell2.setLayoutParams(layoutParams2);

        cell2.setTag(R.id.tag_first, min_id);
        cell2.setTag(R.id.tag_second, serializeFrom(this.items, itemIndex * 2 + 1));
        cell2.setTag(R.id.tag_third, this.category);
        cell2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int tempMinid = (int) view.getTag(R.id.tag_first);
                String jsonStr = (String) view.getTag(R.id.tag_second);
                String itemCat = (String) view.getTag(R.id.tag_third);
                Intent intent = new Intent(context, DouyinActivity.class);
                intent.putExtra("min_id", tempMinid);
                intent.putExtra("jsonStr", jsonStr);
                intent.putExtra("itemCat", itemCat);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    @NonNull
    public ViewHolder inflateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.dy_two_cell, viewGroup, false);

        return new ViewHolder(view);
    }

    protected void loadImage(JSONObject item, View cellView) {
        ImageView headerImage = ((ImageView) cellView.findViewById(R.id.itemImage));
        String imgurlString = item.getString("itempic");

        // The URL is passed through QiniuImageUtil.setWidth with half the screen width, then
        // through setInterlace.
        imgurlString = QiniuImageUtil.setWidth(imgurlString, Tools.getInstance().screenWidth / 2);
        imgurlString = QiniuImageUtil.setInterlace(imgurlString);

        int width = Tools.getInstance().screenWidth / 2;
        int height = Tools.getInstance().screenWidth / 2;
        // Corners are rounded with a radius of 20 pixels, and the request is overridden to a
        // square of half the screen width.
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));

        // With a fragment, Glide ties the load to the fragment's lifecycle; without one it uses
        // the context.
        if (this.fragment != null) {
            GlideApp.with(this.fragment)
                    .load(imgurlString)
                    .placeholder(R.drawable.pic_bg)
                    .override(width, height)
                    .apply(requestOptions)
                    .into(headerImage);
        } else {
            GlideApp.with(this.context)
                    .load(imgurlString)
                    .placeholder(R.drawable.pic_bg)
                    .override(width, height)
                    .apply(requestOptions)
                    .into(headerImage);
        }
    }

    protected void bindTexts(JSONObject item, View cellView) {
        TextView titleView = (TextView) cellView.findViewById(R.id.title);
        SpannableString spannableString;
        // A shoptype containing "C" gets the bare title. Any other value, including a missing one,
        // gets two leading spaces: the first is replaced by the logo image span and the second
        // keeps a gap before the text.
        if (item.getString("shoptype") != null && item.getString("shoptype").contains("C")) {
            spannableString = new SpannableString(item.getString("itemshorttitle"));
        } else {
            spannableString = new SpannableString("  " + item.getString("itemshorttitle"));
            Drawable drawable;
            if (this.context != null) {
                drawable = this.context.getResources().getDrawable(R.drawable.tmalllogo);
            } else {
                drawable = this.fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            // The logo is drawn at 40 by 40 pixels.
            drawable.setBounds(0, 0, 40, 40);

            CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
            spannableString.setSpan(imageSpan, 0, 1, 1);
        }
        titleView.setText(spannableString);

        TextView saleView = (TextView) cellView.findViewById(R.id.sale);
        String itemsale = String.format(Locale.CHINESE, "月销%d件", item.getLongValue("itemsale"));
        // Sales of 12345 show as "月销1.2万" (12345 / 10000.0 rounded to one decimal); 9999 shows as
        // "月销9999件".
        saleView.setText(item.getLongValue("itemsale") >= 10000 ? String.format(Locale.CHINESE, "月销%.1f万", item.getLongValue("itemsale") / 10000.0) : itemsale);

        TextView quanPriceTV = (TextView) cellView.findViewById(R.id.quanPrice);
        quanPriceTV.setText(String.format(Locale.CHINESE, "%d元 券", item.getLong("couponmoney")));

        TextView discountPriceView = (TextView) cellView.findViewById(R.id.discount_price);
        String p = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(item.getDouble("itemendprice")));
        SpannableString priceStr = new SpannableString(p);
        StyleSpan quanspan = new StyleSpan(Typeface.BOLD);
        // The prefix "券后¥ " is four characters, so bold covers only the number and the 0.6 size
        // covers only the prefix. For "券后¥ 19.9", characters 0 to 3 are shrunk and 4 onward are
        // bold.
        priceStr.setSpan(quanspan, 4, p.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        priceStr.setSpan(sizeSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPriceView.setText(priceStr);

        TextView shareIV = cellView.findViewById(R.id.shareTxt);
        double tkrates = item.getDoubleValue("tkrates");
        // The commission string comes from Tools using the rate, the price after the coupon and
        // the number 1.
        String commi = Tools.getInstance().getTotalCommissionStr(tkrates, item.getDouble("itemendprice"), 1);
        shareIV.setText(String.format(Locale.CHINESE, "预估返¥%s", commi));

        AVUser user = AVUser.getCurrentUser();
        // With no signed-in user the value is 0; only 1 selects the gold styling.
        Integer is_vip = user != null ? user.getInt("is_vip") : 0;
        if (is_vip == 1) {
            shareIV.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareIV.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareIV.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareIV.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        TextView priceTV = (TextView) cellView.findViewById(R.id.price);
        String p1 = String.format(Locale.CHINESE, "原价 %s", item.getString("itemprice"));
        SpannableString originalPriceSpan = new SpannableString(p1);
        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
        // "原价 " is three characters, so the strikethrough covers only the price.
        originalPriceSpan.setSpan(strikethroughSpan, 3, p1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceTV.setText(originalPriceSpan);

        ((TextView) cellView.findViewById(R.id.shopName)).setText(item.getString("shopname"));
    }

    @Override
    public int getItemCount() {
        // Each row shows two items, rounded up: a list of 7 items gives 4 rows.
        return (this.items.size() + 1) / 2;
    }

    /**
     * Copies the items from index i to the end of the list and serializes them as a JSON array;
     * when i is at or past the end, the array is empty.
     */
    private String serializeFrom(List<JSONObject> list, int i) {
        List<JSONObject> tail = new ArrayList<>();
        while (i < list.size()) {
            tail.add(list.get(i));
            i++;
        }
        return JSON.toJSONString(tail);
    }
}
