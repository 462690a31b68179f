/*
 * Lays out a two-column grid of product records, where each adapter row holds a left and a right
 * cell filled from list entries 2*position and 2*position+1. RecyclerView calls
 * onCreateViewHolder, which inflates the two-cell layout, and onBindViewHolder, which hands off to
 * bindRow. bindRow sizes each cell to half the screen width and runs bindImageAndTag and
 * bindTextFields on it. Both cells share one click behaviour that opens ItemDetailActivity with
 * that cell's record. The public items list is read live on every bind and count, so changes to it
 * need the usual adapter notifications.
 */
package com.daltatro.xiami.view.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.GlideApp;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeSubCatRecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * Backing list, consumed in pairs; its size sets the row count through getItemCount.
     */
    public List<AVObject> items;
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because inflateViewHolder is the only source of holders in this adapter.
        bindRow((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Used for drawable lookups, for Glide when no fragment is given, and for starting the detail
     * screen; the click handlers cast it to Activity, so it must be one.
     */
    private Context context;
    /**
     * Optional; when non-null, Glide requests are tied to this fragment instead of to the context.
     */
    private Fragment fragment;

    public HomeSubCatRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_new_two_cell, parent, false);
        return new ViewHolder(view);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void bindRow(ViewHolder holder, final int position) {
        final View v = holder.itemView;
        // The left cell takes the even index, so row 2 reads items 4 and 5; getItemCount keeps
        // 2*position+1 inside the list.
        AVObject item = items.get(position * 2);
        bindImageAndTag(item, v.findViewById(R.id.left_cell));
        bindTextFields(item, v.findViewById(R.id.left_cell));

        //适配宽度
        int fixed_width = Tools.getInstance().screenWidth.intValue() / 2;

        View view = v.findViewById(R.id.left_cell);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = fixed_width;
        view.setLayoutParams(params);
        // The record is stored on the view and read back in onClick, so a click opens whatever
        // record was bound last to this cell.
        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AVObject mData = (AVObject) view.getTag();
                Intent intent = new Intent(context, ItemDetailActivity.class);
                intent.putExtra("data", mData);
                // The cast on the next call fails unless context is an Activity;
                // overridePendingTransition applies to the launch just made, so it must follow
                // startActivity.
                context.startActivity(intent);

                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

            }
        });

        // The right cell takes the odd index and is bound and sized exactly like the left one.
        AVObject item2 = items.get(position * 2 + 1);
        bindImageAndTag(item2, v.findViewById(R.id.right_cell));
        bindTextFields(item2, v.findViewById(R.id.right_cell));

        //适配宽度
        View view1 = v.findViewById(R.id.right_cell);
        params = view1.getLayoutParams();
        params.width = fixed_width;
        view1.setLayoutParams(params);
        view1.setTag(item2);
        view1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AVObject mData = (AVObject) view.getTag();
                Intent intent = new Intent(context, ItemDetailActivity.class);
                intent.putExtra("data", mData);
                context.startActivity(intent);

                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

            }
        });

    }

    protected void bindImageAndTag(AVObject item, View convertView) {
        final ImageView imageItem = (ImageView) convertView.findViewById(R.id.itemImage);
        String imageStr = item.getString("image");
        // The image URL is rewritten by the helper for half the screen width and then for
        // interlacing, matching the 540 px cell on a 1080 px screen.
        imageStr = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(imageStr, Tools.getInstance().screenWidth.intValue()/2));

        // Corners are rounded with a radius of 20 px as a bitmap transform.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));

        //适配图片大小
        int screenWidth = Tools.getInstance().screenWidth.intValue();
        int mSize = screenWidth / 2;
        // Giving Glide the fragment lets its requests follow the fragment's lifecycle; otherwise
        // they follow the context.
        if(fragment != null){
            GlideApp.with(fragment).load(imageStr).placeholder(R.drawable.pic_bg).
                    apply(options).override(mSize, mSize).into(imageItem);
        }else{
            GlideApp.with(context).load(imageStr).placeholder(R.drawable.pic_bg).
                    apply(options).override(mSize, mSize).into(imageItem);
        }

        TextView tag = (TextView) convertView.findViewById(R.id.store_is_good);
        Date nowTime = new Date();
        // Badge precedence: a future quan_start_time wins, then the substring check on shop_name,
        // then sell_num above 3000; at most one badge shows.
        if(item.getDate("quan_start_time") != null && item.getDate("quan_start_time").after(nowTime)){//预热
            tag.setVisibility(View.VISIBLE);
            tag.setBackground(ContextCompat.getDrawable(context,R.drawable.item_tip_blue));
            tag.setText("预告");
        }else {
            if(item.getString("shop_name").contains("旗舰")){
                tag.setVisibility(View.VISIBLE);
                tag.setBackground(ContextCompat.getDrawable(context,R.drawable.item_tip_orange));
                tag.setText("旗舰店");
            }else {
                if (item.getInt("sell_num") > 3000) {
                    tag.setVisibility(View.VISIBLE);
                    tag.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_red));
                    tag.setText("人气");
                } else {
                    // Hiding explicitly matters because cells are recycled; without it a badge
                    // from a previously bound record would stay visible.
                    tag.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void bindTextFields(AVObject item, View convertView) {
        String str = item.getString("title");
        // The seven leading spaces are part of the displayed text, so the title starts indented
        // from the view's edge.
        String desc = String.format(Locale.CHINESE,"       %s", str);

        TextView itemTitle = (TextView) convertView.findViewById(R.id.title);
        itemTitle.setText(desc);

        TextView price = (TextView) convertView.findViewById(R.id.price);
        String item_url = item.getString("item_url");
        String price_desc = "";
        // The label is chosen by a substring check on item_url, and a null URL falls to the second
        // label; the price shows one decimal, e.g. 19.9.
        if(item_url != null && item_url.contains("taobao")){
            price_desc = String.format(Locale.CHINESE,"淘宝价 ¥%.1f", item.getDouble("price"));
        }else {
            price_desc = String.format(Locale.CHINESE,"天猫价 ¥%.1f", item.getDouble("price"));
        }
        price.setText(price_desc);

        TextView sale = (TextView) convertView.findViewById(R.id.sale);
        str = String.format(Locale.CHINESE,"销量 %d", item.getLong("sell_num"));
        sale.setText(str);

        TextView quanPrice = (TextView) convertView.findViewById(R.id.quanPrice);
        // Indices 0-1 hold the two-character label and 2-4 hold space, currency sign and space, so
        // the number starts at 5 and the spans below rely on that. For example, quan_price 20
        // gives a 7-character string whose bold span covers indices 5-6.
        str = String.format(Locale.CHINESE,"立减 ¥ %d", item.getLong("quan_price"));
        SpannableString builder = new SpannableString(str);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 5, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.8f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.6f), 2, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        quanPrice.setText(builder);

        TextView discount_price = (TextView) convertView.findViewById(R.id.discount_price);

        // Uses the same layout as the coupon text, with the number from index 5 (39.9 makes "39.9"
        // bold), but here the label is scaled to 0.6 rather than 0.8.
        str = String.format(Locale.CHINESE,"券后 ¥ %.1f", item.getDouble("discount_price"));
        builder = new SpannableString(str);
        builder.setSpan(new StyleSpan(Typeface.BOLD), 5, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.6f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.6f), 2, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        discount_price.setText(builder);

    }

    @Override
    public int getItemCount() {
        int count = items.size();
        // Integer division pairs the items into rows, so an odd count leaves the last item
        // unshown. For example, 7 items make 3 rows covering indices 0-5, and an empty list makes
        // none.
        return count / 2;
    }

    /**
     * Holds the inflated row; bindRow looks up both cells from itemView on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public final View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }
}
