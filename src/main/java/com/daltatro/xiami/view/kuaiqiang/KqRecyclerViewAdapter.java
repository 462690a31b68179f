/*
 * Renders a list of product records as cards and opens a detail screen when a card is tapped.
 * RecyclerView calls onCreateViewHolder to inflate a bare row and onBindViewHolder to fill it;
 * binding loads the picture, then writes title, prices, coupon, sales label and estimated rebate
 * into the row's views. The hourType given at construction controls the sales label and is also
 * passed to the detail screen. Images go through the fragment when one is given, otherwise through
 * the context; the rebate styling always uses the context.
 */
package com.daltatro.xiami.view.kuaiqiang;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class KqRecyclerViewAdapter extends RecyclerView.Adapter<KqRecyclerViewAdapter.ViewHolder> {

    /**
     * Keeps only the inflated root; every child view is found with findViewById on each bind
     * rather than cached here.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }

    /**
     * Read directly by getItemCount and bindItem, so whoever changes this list must notify the
     * adapter for RecyclerView to stay consistent.
     */
    public List<AVObject> items;
    private Context context;
    /**
     * May be null; loadImage then falls back to the context, while bindDetails tries the context
     * first and the fragment second.
     */
    private Fragment fragment;
    /**
     * Sales-label selector: above 10 shows the next-day label, 7 to 10 compare against the current
     * hour, and any other value shows the sold count.
     */
    private int hourType;

    public KqRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items, int hourType) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        this.hourType = hourType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        return inflateViewHolder(parent, viewType);

    }

    /**
     * Every row uses the same kuaiqiang_cell layout, matching the single view type from
     * getItemViewType; attachToRoot is false because RecyclerView attaches the row itself.
     */
    public ViewHolder inflateViewHolder(final ViewGroup parent,
                                        final int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rowView = inflater.inflate(R.layout.kuaiqiang_cell, parent, false);

        return new ViewHolder(rowView);

    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(ViewHolder holder, int position) {

        bindItem(holder, position);

    }

    /**
     * Image first, then text, then the tag; the tag is overwritten on each bind, so a recycled row
     * always carries its current item.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void bindItem(ViewHolder holder, int position) {

        View rowView = holder.rootView;
        final AVObject post = items.get(position);
        loadImage(post, rowView);
        bindDetails(post, rowView);
        rowView.setTag(post);

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the record from the tag instead of the captured variable, so the click
                // follows whatever item the row was last bound to.
                AVObject item = (AVObject) v.getTag();
                Intent itemIntent = new Intent(context, KqItemDetail.class);
                itemIntent.putExtra("data",item);
                itemIntent.putExtra("hourType",hourType);
                // The transition call casts context to Activity, so this adapter must be built
                // with an Activity context.
                context.startActivity(itemIntent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
            }
        });


    }

    protected void loadImage(AVObject post, View rowView) {

        final ImageView postImage = (ImageView) rowView.findViewById(R.id.postImage);

        String image = post.getString("image");
        // Square target of two fifths of the screen width in integer math, e.g. a 1080 px screen
        // gives 1080*2/5 = 432, so the image is requested at 432x432.
        int width = Tools.getInstance().screenWidth * 2 / 5;
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));

        // Loading through the fragment ties the request to the fragment's lifecycle; the
        // placeholder drawable also comes from the fragment's context.
        if (this.fragment != null) {
            GlideApp.with(this.fragment)
                    .load(image)
                    .placeholder(ContextCompat.getDrawable(this.fragment.getContext(), R.drawable.pic_bg))
                    .override(width, width)
                    .apply(options)
                    .into(postImage);
        } else {
            GlideApp.with(this.context)
                    .load(image)
                    .placeholder(ContextCompat.getDrawable(this.context, R.drawable.pic_bg))
                    .override(width, width)
                    .apply(options)
                    .into(postImage);

        }

    }


    protected void bindDetails(AVObject post, View rowView) {

        // Removes the full-width bracket characters around the short title before display.
        String title = post.getString("shorttitle").replace("【", "").replace("】", "");
        TextView titleView = (TextView) rowView.findViewById(R.id.title);

        String realPrice = "";
        SpannableString string;

        // Only an item_url containing "tmall" gets the alternate price prefix and the logo; a null
        // or other URL takes the plain branch.
        if (post.getString("item_url") != null && post.getString("item_url").contains("tmall")) {
            // The shown list price is discount_price plus quan_price, e.g. 19.9 + 10 = 29.9,
            // passed to getShowNumStr for formatting.
            realPrice = String.format(Locale.CHINESE, "天猫价 ¥%s", Tools.getInstance().getShowNumStr(post.getDouble("discount_price") + post.getInt("quan_price")));
            // The two leading spaces reserve index 0 for the logo span and leave one space between
            // logo and title.
            string = new SpannableString("  " + title);
            Drawable drawable;
            if (this.context != null) {
                drawable = this.context.getResources().getDrawable(R.drawable.tmalllogo);
            } else {
                drawable = this.fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            // The logo is drawn at a fixed 40x40 pixels regardless of text size.
            drawable.setBounds(0, 0, 40, 40);

            ImageSpan span = new CenterAlignImageSpan(drawable);
            string.setSpan(span, 0, 1, 1);

        } else {
            realPrice = String.format(Locale.CHINESE, "淘宝价 ¥%s", Tools.getInstance().getShowNumStr(post.getDouble("discount_price") + post.getInt("quan_price")));
            string = new SpannableString(title);
        }
        titleView.setText(string);
        TextView desc = (TextView) rowView.findViewById(R.id.desc);
        String descStr = String.format(Locale.CHINESE, "# %s", post.getString("item_desc"));
        desc.setText(descStr);


        TextView item_price = (TextView) rowView.findViewById(R.id.item_price);
        item_price.setText(realPrice);

        TextView saleTextView = (TextView) rowView.findViewById(R.id.sale);

        // Defaults to the sold-count text; the branches below may replace it with a label
        // containing "开抢".
        String saleStr = String.format(Locale.CHINESE,"已抢%s件", post.getString("sell_num"));
        if (this.hourType > 10){
            saleStr = "明日开抢";
        } else if (this.hourType >= 6 && this.hourType <= 10){
            Calendar calendar=Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (this.hourType == 7 && hour < 10){
                saleStr = "即将开抢";
            }
            if (this.hourType == 8 && hour < 12){
                saleStr = "即将开抢";
            }
            if (this.hourType == 9 && hour < 15){
                saleStr = "即将开抢";
            }
            if (this.hourType == 10 && hour < 20){
                saleStr = "即将开抢";
            }
        }

        // Prefixed with two spaces so index 0 can hold the hot icon; the count then starts at
        // index 4, after the spaces and the two leading characters.
        SpannableString hotString = new SpannableString("  " + saleStr);
        // Colors only the sold number, e.g. "  已抢123件" with sell_num "123" spans 4 to 7; both
        // replacement labels contain "开抢" and skip this.
        if (!saleStr.contains("开抢")){
            hotString.setSpan(new ForegroundColorSpan(Color.parseColor("#f83600")),4,post.getString("sell_num").length()+4, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Drawable drawable2;
        if (this.context != null){
            drawable2 = this.context.getResources().getDrawable(R.drawable.hot2);
        } else {
            drawable2 = this.fragment.getContext().getResources().getDrawable(R.drawable.hot2);
        }
        drawable2.setBounds(0, 0, 50, 50);
        hotString.setSpan(new CenterAlignImageSpan(drawable2), 0, 1, 1);


        saleTextView.setText(hotString);


        TextView discount_price = (TextView) rowView.findViewById(R.id.discount_price);
        // The text "券后¥ " is four characters, so the span from 4 enlarges just the number, e.g.
        // "券后¥ 9.9" spans 4 to 7 at 1.6x.
        String checkDiscountPrice = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(post.getDouble("discount_price")));

        SpannableString realPriceString = new SpannableString(checkDiscountPrice);

        realPriceString.setSpan(new RelativeSizeSpan(1.6f), 4, checkDiscountPrice.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

        discount_price.setText(realPriceString);


        TextView couponView = (TextView) rowView.findViewById(R.id.quan_price);
        // Read as a long for the %d format, whereas the list price above reads the same field with
        // getInt.
        String quan_price = String.format(Locale.CHINESE, "%d元 券", post.getLong("quan_price"));
        couponView.setText(quan_price);


        TextView share = (TextView) rowView.findViewById(R.id.shareTxt);

        double commission = post.getDouble("rate");

        // Rebate is estimated from the rate field and the post-coupon price for a quantity of 1,
        // with formatting left to Tools.
        String tc_str = Tools.getInstance().getTotalCommissionStr(commission, post.getDouble("discount_price"), 1);
        String share_str = String.format(Locale.CHINESE, "预估返¥%s",tc_str);
        share.setText(share_str);


        boolean is_vip = false;
        AVUser u = AVUser.getCurrentUser();
        // No logged-in user counts as non-VIP; only an is_vip value of exactly 1 selects the VIP
        // style.
        int is_vip_int = (u != null?u.getInt("is_vip"):0);
        if (is_vip_int == 1){
            is_vip = true;
        }
        // These drawables and colors come from this.context with no fragment fallback.
        if (is_vip){
            share.setBackground(ContextCompat.getDrawable(this.context, R.drawable.shape_search_bg10));
            share.setTextColor(ContextCompat.getColor(this.context, R.color.gold));
        } else {
            share.setBackground(ContextCompat.getDrawable(this.context, R.drawable.shape_liner_color8));
            share.setTextColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * One view type for every position, so all rows share one holder layout and recycling pool.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

}
