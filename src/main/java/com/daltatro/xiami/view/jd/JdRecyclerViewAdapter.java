/*
 * Shows a product list as a grid of two cells per row. Each entry is a JSON object whose fields
 * fill one cell: the title with a logo, monthly sales, coupon, price after coupon, estimated
 * rebate, struck-through original price, shop name, image and a preview tag. Row position p binds
 * items 2p and 2p+1 from the shared list, so the row count is half the list size. Tapping a cell
 * opens JdItemDetailActivity with that item's JSON string.
 */
package com.daltatro.xiami.view.jd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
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

public class JdRecyclerViewAdapter extends RecyclerView.Adapter<JdRecyclerViewAdapter.ViewHolder> {

    private Context context;
    /**
     * Read by index on every bind, so each change to its size changes the row count that
     * getItemCount reports.
     */
    public List<JSONObject> items;
    private  Fragment fragment;

    public JdRecyclerViewAdapter(Context c, Fragment f, List<JSONObject> i) {
        context = c;
        fragment = f;
        items = i;
        new ArrayList<>();
    }

    /**
     * Keeps only the row's root view; the left and right cells are looked up again on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        public ViewHolder(View view) {

            super(view);
            rootView = view;
        }
    }

    /**
     * Fills every text view of one cell from the item's fields; fields missing from the JSON are
     * read as zero by the fastjson value getters.
     */
    protected void bindItemText(final JSONObject object, View rootView){
        // title
        TextView title = (TextView) rootView.findViewById(R.id.title);
        String t = object.getString("title");
        // The two leading spaces leave room for the logo: the image span replaces the first space
        // and the second one keeps a gap before the title text.
        SpannableString ts = new SpannableString("  " + t);
        Drawable drawable;
        if (context != null) {
            drawable = context.getResources().getDrawable(R.drawable.jd_logo);
        } else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.jd_logo);
        }
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan span = new CenterAlignImageSpan(drawable);
        ts.setSpan(span, 0, 1, 1);
        title.setText(ts);


        // sale
        TextView sale = (TextView) rootView.findViewById(R.id.sale);
        // From 10000 up the count is shown in units of ten thousand: 25000 passes 2.5 to
        // getShowNumStr, while 9999 is printed as "月销 9999件".
        if (object.getLongValue("sell_num") >= 10000){
            sale.setText(String.format(Locale.CHINESE,"月销 %s万", Tools.getInstance().getShowNumStr(object.getLongValue("sell_num") / 10000.0)));
        }else{
            sale.setText(String.format(Locale.CHINESE, "月销 %d件", object.getLongValue("sell_num")));
        }
        // coupon
        TextView xj_top = (TextView) rootView.findViewById(R.id.quanPrice);
        ImageView quan = (ImageView) rootView.findViewById(R.id.quanbg);
        if ( object.getDoubleValue("coupon_discount") > 0 ) {
            // getIntValue drops the fractional part, so a 5.5 coupon is shown as "5元 券"; the check
            // above still uses the double value.
            xj_top.setText(String.format(Locale.CHINESE, "%d元 券", object.getIntValue("coupon_discount") ));
            xj_top.setVisibility(View.VISIBLE);
            quan.setVisibility(View.VISIBLE);
        } else {
            xj_top.setVisibility(View.GONE);
            quan.setVisibility(View.GONE);
        }

        // price  券后¥ 5555
        TextView discount_price = (TextView) rootView.findViewById(R.id.discount_price);
        // The price after the coupon is price minus coupon_discount; for price 59 and coupon 10 it
        // shows 49.
        double p = object.getDoubleValue("price") - object.getDoubleValue("coupon_discount");
        String prices = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(p));
        SpannableString price = new SpannableString(prices);
        // The prefix "券后¥ " is four characters, so indices 0 to 4 are shrunk to 60% and the number
        // from index 4 onward is bold.
        price.setSpan(new StyleSpan(Typeface.BOLD), 4, prices.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setSpan(new RelativeSizeSpan(0.6f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discount_price.setText(price);

        // 预估返  xx
        TextView shareTxt = (TextView) rootView.findViewById(R.id.shareTxt);

        object.getDoubleValue("promotion_rate");

        double p_xj = object.getDoubleValue("fanli");
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", Tools.getInstance().getShowNumStr32(p_xj)));
        LCObject user = LCUser.getCurrentUser();


        boolean isVip = false;
        // A signed-out user is treated as non-VIP, and only is_vip equal to 1 counts as VIP; this
        // picks the rebate label's background and colour.
        if(user == null){
            isVip = false;
        }else{
            isVip = user.getInt("is_vip") == 1;
        }

        if (isVip) {

            shareTxt.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context,R.color.gold));
        }else {

            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }


        // old price   原价 5555
        TextView orig = (TextView) rootView.findViewById(R.id.price);
        String op = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(object.getDoubleValue("price")));
        SpannableString oS = new SpannableString(op);
        // "原价 " is three characters, so only the number from index 3 is struck through.
        oS.setSpan(new StrikethroughSpan(), 3, op.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        orig.setText(oS);
        // shop name
        TextView shopName = (TextView) rootView.findViewById(R.id.shopName);
        shopName.setText(object.getString("shopname"));

    }

    /**
     * Loads the cell's image and shows the "预告" tag when the coupon has not started yet.
     */
    protected void bindItemImage(final JSONObject object, View rootView){

        ImageView pic = (ImageView) rootView.findViewById(R.id.itemImage);
        String imageUrl = object.getString("image");

        // The image is decoded at half the screen width in both dimensions, matching the cell
        // width set in onBindViewHolder.
        int size = Tools.getInstance().screenWidth / 2;

        // RoundedCorners takes its radius in pixels.
        int radius = 20; // corner radius, higher value = more rounded
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(radius));

        // Passing the fragment ties the load to the fragment's lifecycle; the context is used only
        // when no fragment was given.
        if (fragment != null) {
            GlideApp.with(fragment)
                    .load(imageUrl)
                    .placeholder(R.drawable.pic_bg)
                    .override(size, size)
                    .apply(options)
                    .into(pic);
        } else {
            GlideApp.with(context)
                    .load(imageUrl)
                    .placeholder(R.drawable.pic_bg)
                    .override(size, size)
                    .apply(options)
                    .into(pic);
        }

        TextView is_good = (TextView) rootView.findViewById(R.id.store_is_good);
        final Date date = new Date();

        Date coupon_start_time = null;
        try {
            // A missing key gives null, and an unparsable value throws; that path falls back to
            // now, so after(date) is false and the tag is hidden.
            coupon_start_time = object.getDate("coupon_start_time");
        } catch (JSONException e) {
            e.printStackTrace();
            coupon_start_time = date;
        }

        // coupon not started yet: show the preview tip
        if(coupon_start_time!=null&& coupon_start_time.after(date)){
            is_good.setVisibility(View.VISIBLE);
            is_good.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            is_good.setText("预告");
        }else{
            is_good.setVisibility(View.GONE);
        }

    }

    /**
     * Binds the left cell to item 2 × position and the right cell to the next item; position 3
     * binds items 6 and 7.
     */
    @TargetApi(21)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        int pos = position * 2 ;
        View v = holder.rootView;
        final JSONObject item = items.get(pos);
        View cell = (View)v.findViewById(R.id.left_cell);
        bindItemImage(item , cell);
        bindItemText(item ,cell);
        int  width = Tools.getInstance().screenWidth / 2 ;
        ViewGroup.LayoutParams imgParams = null;
        imgParams = cell.getLayoutParams();
        // Each cell is set to half the screen width, so the two cells fill one row.
        imgParams.width = width ;
        cell.setLayoutParams(imgParams);
        // The item is stored as the tag so the click handler reads the data from the cell itself,
        // and the tag is replaced on each rebind.
        cell.setTag(item);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject data = (JSONObject)view.getTag();

                // The detail screen gets the full item as a JSON string under "data".
                Intent jd = new Intent(context, JdItemDetailActivity.class);
                jd.putExtra("data", data.toJSONString());
                context.startActivity(jd);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

            }
        });

        // pos + 1 is always in range here, because getItemCount only counts complete pairs.
        final JSONObject item2 = items.get(pos + 1);
        View cell2 = (View)v.findViewById(R.id.right_cell);
        bindItemImage(item2 , cell2);
        bindItemText(item2 ,cell2);
        ViewGroup.LayoutParams imgParams2 = null;
        imgParams2 = cell2.getLayoutParams();
        imgParams2.width = width ;
        cell2.setLayoutParams(imgParams2);
        cell2.setTag(item2);
        cell2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject data = (JSONObject)view.getTag();

                Intent jd = new Intent(context, JdItemDetailActivity.class);
                jd.putExtra("data", data.toJSONString());
                context.startActivity(jd);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

            }
        });

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {

        // The root is not attached here (false), because the RecyclerView adds it itself.
        View rootView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_new_two_cell, viewGroup, false);
        ViewHolder holder = new ViewHolder(rootView);
        return holder;
    }


    @Override
    public int getItemCount() {
        // Integer division counts complete pairs only; with 7 items there are 3 rows, and item 6
        // is never shown.
        return items.size() / 2 ;
    }

    @Override
    public int getItemViewType(int position) {

        // All rows share one layout, so a single constant view type is enough.
        return 1;
    }
}
