/*
 * Renders a two-column product grid in which each RecyclerView row holds a left cell and a right
 * cell. onBindViewHolder fills both cells from consecutive JSON items, calling bindImage for the
 * picture and bindItemInfo for the text fields. Both helpers look up child views by id inside the
 * cell they are given, so they work on either cell. The items list is read directly on every bind,
 * so the caller must notify the adapter after changing it. Tapping a cell sends the item's JSON to
 * JdItemDetailActivity through the adapter's context, which is cast to an Activity for the
 * transition.
 */
package com.daltatro.xiami.view.jd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;
import java.util.Locale;

public class JdThemeRecyclerViewAdapter extends RecyclerView.Adapter<JdThemeRecyclerViewAdapter.ViewHolder> {

    /**
     * Flat list of products, where entries 2n and 2n+1 make up row n.
     */
    public List<JSONObject> items;
    private Context context;
    /**
     * Used for Glide's lifecycle when present, and as the drawable source in bindItemInfo when
     * context is null.
     */
    private Fragment fragment;

    public JdThemeRecyclerViewAdapter(Context context, Fragment f, List<JSONObject> items) {
        this.context = context;
        fragment = f;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_new_two_cell, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Writes the text fields of one product into a cell, reading title, sell_num, coupon_discount,
     * price, fanli and shopname from the item.
     */
    protected void bindItemInfo(JSONObject item, View view)
    {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        String title = item.getString("title");
        // The two leading spaces give the logo span one character to replace and leave the second
        // one as a gap before the title.
        SpannableString ss = new SpannableString("  " + title);

        Drawable drawable;
        if(context!=null) {
            drawable = context.getResources().getDrawable(R.drawable.jd_logo);
        }else {
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.jd_logo);
        }

        // The logo is drawn at a fixed 40 by 40 pixels whatever the text size.
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        ss.setSpan(imageSpan, 0, 1, 1);

        titleView.setText(ss);

        TextView saleView = (TextView) view.findViewById(R.id.sale);
        // Sales of 10000 or more are shown in units of 万: 25000 becomes 2.5, which is passed to
        // getShowNumStr. Smaller counts print as a whole number with 件.
        if(item.getLongValue("sell_num")>=10000){
            saleView.setText(String.format(Locale.CHINESE,"月销 %s万",Tools.getInstance().getShowNumStr(item.getLongValue("sell_num")/10000.0)));
        }else{
            saleView.setText(String.format(Locale.CHINESE,"月销 %d件",item.getLongValue("sell_num")));
        }

        TextView quan_text = view.findViewById(R.id.quanPrice);
        ImageView stampView = view.findViewById(R.id.quanbg);
        // The coupon label and its background image are shown or hidden together, and are shown
        // only when the discount is positive.
        if(item.getDoubleValue("coupon_discount")>0) {
            quan_text.setText(String.format(Locale.CHINESE,"%d元 券",item.getIntValue("coupon_discount")));
            quan_text.setVisibility(View.VISIBLE);
            stampView.setVisibility(View.VISIBLE);
        }else{
            quan_text.setVisibility(View.GONE);
            stampView.setVisibility(View.GONE);
        }

        TextView discount_price = view.findViewById(R.id.discount_price);
        // The after-coupon price is price minus coupon_discount, so with no coupon it equals the
        // price. For example, 99 minus 10 gives 89, which is then formatted by getShowNumStr.
        String str=String.format(Locale.CHINESE,"券后¥ %s",Tools.getInstance().getShowNumStr(item.getDoubleValue("price")-item.getDoubleValue("coupon_discount")));
        SpannableString spannableString = new SpannableString(str);
        StyleSpan set =new StyleSpan(Typeface.BOLD);
        // Index 4 is just past the four-character prefix "券后¥ ", so the bold covers only the
        // number and the 0.6 size span below covers only the prefix.
        spannableString.setSpan(set,4,str.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan set2 = new RelativeSizeSpan(0.6f);
        spannableString.setSpan(set2,0,4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discount_price.setText(spannableString);

        TextView save_price = view.findViewById(R.id.shareTxt);
        String fanli = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        save_price.setText(String.format(Locale.CHINESE,"预估返¥%s",fanli));
        LCObject user = LCUser.getCurrentUser();
        // A missing user counts as non-VIP, and only an is_vip value equal to 1 selects the gold
        // style.
        int is_vip = user!=null?user.getInt("is_vip"):0;
        if(is_vip == 1)
        {
            // These lookups use context directly, so this path needs a non-null context.
            save_price.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
            save_price.setTextColor(ContextCompat.getColor(context, R.color.gold));
        }else {
            save_price.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_liner_color8));
            save_price.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        TextView price = view.findViewById(R.id.price);
        String str2=String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(item.getDoubleValue("price")));
        SpannableString spannableString2 = new SpannableString(str2);
        StrikethroughSpan set3 =new StrikethroughSpan();
        // Index 3 skips "原价 ", so the strikethrough covers only the original price digits.
        spannableString2.setSpan(set3,3,str2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(spannableString2);

        TextView shopname = view.findViewById(R.id.shopName);
        shopname.setText(item.getString("shopname"));
    }

    /**
     * Loads the product picture into a cell and hides the store_is_good badge in that cell.
     */
    protected void bindImage(JSONObject item, View view)
    {
        ImageView imageView = (ImageView) view.findViewById(R.id.itemImage);
        String url = item.getString("image");
        // Half the screen width matches the cell width set in onBindViewHolder, so the bitmap is
        // decoded as a square of that size.
        int size = (Tools.getInstance().screenWidth)/2;
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // Binding Glide to the fragment ties the request to the fragment's lifecycle; without a
        // fragment it falls back to the context.
        if(fragment!=null) {
            GlideApp.with(fragment).load(url).placeholder(R.drawable.pic_bg)
                    .override(size, size).apply(requestOptions).into(imageView);
        }else{
            GlideApp.with(context).load(url).placeholder(R.drawable.pic_bg)
                    .override(size, size).apply(requestOptions).into(imageView);
        }

        TextView isgood =(TextView) view.findViewById(R.id.store_is_good);
        isgood.setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // each row shows two items side by side
        position = position * 2;

        final View view = holder.view;
        // The row index was doubled above, so row 3 reads items 6 and 7.
        JSONObject item = items.get(position);
        final View cell = view.findViewById(R.id.left_cell);
        bindImage(item, cell);
        bindItemInfo(item, cell);
        // Each cell is forced to half the screen width, so the two cells together fill the row.
        int width = Tools.getInstance().screenWidth/2;
        ViewGroup.LayoutParams lp = cell.getLayoutParams();
        lp.width = width;
        cell.setLayoutParams(lp);
        // The tag carries the item to the click listener, which reads it back from the clicked
        // view, so a recycled cell opens the item it was last bound to.
        cell.setTag(item);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final JSONObject item = (JSONObject) view.getTag();
                // The detail screen receives the whole item as a JSON string under the "data"
                // extra.
                Intent intent = new Intent(context, JdItemDetailActivity.class);
                intent.putExtra("data", item.toJSONString());
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        // position + 1 must exist, and getItemCount guarantees this by counting only full pairs.
        JSONObject item2 = items.get(position + 1);
        final View cell2 = view.findViewById(R.id.right_cell);
        bindImage(item2, cell2);
        bindItemInfo(item2, cell2);
        ViewGroup.LayoutParams lp2 = cell2.getLayoutParams();
        lp2.width = width;
        cell2.setLayoutParams(lp2);
        cell2.setTag(item2);
        cell2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final JSONObject item = (JSONObject) view.getTag();
                Intent intent = new Intent(context, JdItemDetailActivity.class);
                intent.putExtra("data", item.toJSONString());
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Integer division counts full pairs only, so 5 items give 2 rows and the fifth item is
        // not shown.
        return items.size()/2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, matching the single layout inflated in
        // onCreateViewHolder.
        return 1;
    }

    /**
     * Holds the row's root view, and both cells are found inside it by id on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(final View view) {
            super(view);
            this.view = view;
        }
    }
}
