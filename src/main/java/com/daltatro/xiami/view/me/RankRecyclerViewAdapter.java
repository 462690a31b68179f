/*
 * Binds a list of ranked deals, each a fastjson JSONObject, to rows showing a rounded thumbnail,
 * the rank number, a title, a sales count, the post-coupon price and the coupon amount. Which
 * sales count appears depends on the shared Tools field sale_rank_sort set by RankHomeFragment:
 * "1" shows the two-hour count from itemsale2, and any other value shows the full-day count from
 * todaysale. Tapping a row converts its JSON into an AVObject named "search_item" and opens
 * ItemDetailActivity with it. Fields are read by name during binding, so each item must carry
 * every field used below.
 */
package com.daltatro.xiami.view.me;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class RankRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list itself, so adding to that list and calling a notify method changes
     * what getItemCount and binding see.
     */
    public List<JSONObject> items;
    private Context context;
    private Fragment fragment;

    /**
     * context supplies drawables, startActivity and the transition, and must be an Activity for
     * row clicks; when fragment is non-null, Glide loads are scoped to that fragment.
     */
    public RankRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> values,int type){
        this.context = context;
        this.fragment = fragment;
        this.items = values;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View cellView;
        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent,viewType);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemViewHolder, so the cast to ViewHolder holds.
        bindItemViewHolder((ViewHolder)holder, position);
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sale_rank_normal_cell, parent, false);

        return new ViewHolder(view);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void bindItemViewHolder(final ViewHolder holder, int position ) {
        JSONObject item = items.get(position);

        bindImage(item,holder,position);
        bindText(item,holder);

        //点击事件
        holder.cellView.setTag(item);
        holder.cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject item1  = (JSONObject) v.getTag();
                AVObject item = new AVObject("search_item");
                item.put("image", item1.getString("itempic"));
                item.put("quan_price", item1.getIntValue("couponmoney"));
                item.put("price", item1.getDouble("itemprice"));
                item.put("discount_price", item1.getDouble("itemendprice"));
                // itemsale is parsed from a string, so a value that is not a decimal integer
                // throws NumberFormatException inside the click.
                item.put("sell_num", Integer.valueOf(item1.getString("itemsale")));
                item.put("title", item1.getString("itemtitle"));
                item.put("taobao_title", item1.getString("itemtitle"));
                item.put("desc", item1.getString("itemdesc"));
                String taobao_item_url = "https://item.taobao.com/item.htm?id=" + item1.getString("itemid");
                // Shop type "B" selects the second item page address; any other value keeps the
                // first.
                if(item1.getString("shoptype").equals("B")){
                    taobao_item_url ="https://detail.tmall.com/item.htm?id=" + item1.getString("itemid");
                }

                item.put("item_url", taobao_item_url);
                item.put("item_id", item1.getString("itemid"));
                // The activity id comes from the coupon link's query, trying activityId first and
                // then activity_id; if neither is present, null is stored.
                Uri uri = Uri.parse(item1.getString("couponurl"));
                String activityId = uri.getQueryParameter("activityId");
                if( activityId==null){
                    activityId = uri.getQueryParameter("activity_id");
                }
                item.put("activity_id",activityId);
                double tkRate = item1.getDoubleValue("tkrates");
                item.put("tkRate",tkRate);
                GregorianCalendar calendar = new GregorianCalendar();
                // couponendtime is in seconds. For "1000" this gives 1,000,000 ms, and the next
                // line adds eight hours before the Date is stored as quan_end_time.
                calendar.setTimeInMillis(Long.valueOf(item1.getString("couponendtime")) * 1000);
                calendar.add(Calendar.HOUR, 8);
                item.put("quan_end_time",calendar.getTime());

                Intent intent;
                intent = new Intent(context, ItemDetailActivity.class);
                intent.putExtra("data", item);
                context.startActivity(intent);

                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

            }
        });
    }

    protected void bindImage(JSONObject item, ViewHolder holder, int position) {
        ImageView imageView = (holder.itemView.findViewById(R.id.postImage));
        // Requests the image at one third of the screen width, wrapped by setInterlace. With
        // integer math, a 1080-pixel screen gives 1080*8/24 = 360, which is also the override size
        // used below.
        String imageHandleUrl = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(item.getString("itempic"),
                (Tools.getInstance().screenWidth * 8) / 24));
        int pixel = (Tools.getInstance().screenWidth * 8) / 24;
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // Loading through the fragment ties the request to its lifecycle; without a fragment the
        // load falls back to the context.
        if (fragment != null) {
            GlideApp.with(fragment).load(imageHandleUrl).placeholder(R.drawable.pic_bg)
                    .override(pixel, pixel)
                    .apply(options)
                    .into(imageView);
        } else {
            GlideApp.with(context).load(imageHandleUrl).placeholder(R.drawable.pic_bg)
                    .override(pixel, pixel)
                    .apply(options)
                    .into(imageView);
        }
        TextView top_num = (holder.itemView.findViewById(R.id.rankNum));
        // The rank is the 1-based position padded with a space on each side, so position 0 shows "
        // 1 ".
        top_num.setText(" " + String.valueOf(position + 1) + " ");
    }

    protected void bindText(JSONObject item, ViewHolder holder) {

        String item_title = item.getString("itemshorttitle");

        TextView titleView = (holder.itemView.findViewById(R.id.title));

        SpannableString spannableString;
        // Items whose shoptype contains "B" get two leading spaces. The first is replaced by a
        // 40-by-40 logo image span, and the second separates the logo from the title.
        if (item.getString("shoptype").contains("B")) {
            spannableString = new SpannableString("  " + item_title);
            Drawable drawable;
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.tmalllogo);
            } else {
                // Reached only when context is null, in which case fragment must be non-null.
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            drawable.setBounds(0, 0, 40, 40);
            CenterAlignImageSpan centerAlignImageSpan = new CenterAlignImageSpan(drawable);
            spannableString.setSpan(centerAlignImageSpan, 0, 1, 1);
        } else {
            spannableString = new SpannableString(item_title);
        }
        titleView.setText(spannableString);

        TextView recentPrice = (holder.itemView.findViewById(R.id.sale));
        // The same adapter switches its text when RankHomeFragment changes sale_rank_sort and the
        // page rebinds.
        if(Tools.getInstance().sale_rank_sort.equals("1")){
            String recent_price = String.format(Locale.CHINESE, "近2小时成交 %d 件",
                    item.getLong("itemsale2"));
            SpannableString price_text = new SpannableString(recent_price);
            // In the two-hour template, six characters and a space precede the number, so it
            // starts at index 7. The span length comes from the field's string form, so itemsale2
            // = 35 colors and enlarges the range 7 to 9.
            price_text.setSpan(new ForegroundColorSpan(Color.parseColor("#f83600")),
                    7, 7 + item.getString("itemsale2").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            price_text.setSpan(new RelativeSizeSpan(1.5f),
                    7, 7 + item.getString("itemsale2").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            recentPrice.setText(price_text);
        }else{
            String dayPrice = String.format(Locale.CHINESE, "全天已疯抢 %d 件",
                    item.getLong("todaysale"));
            SpannableString price_text = new SpannableString(dayPrice);
            // In the full-day template, five characters and a space precede the number, so it
            // starts at index 6; todaysale = 120 highlights the range 6 to 9.
            price_text.setSpan(new ForegroundColorSpan(Color.parseColor("#f83600")),
                    6, 6 + item.getString("todaysale").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            price_text.setSpan(new RelativeSizeSpan(1.5f),
                    6, 6 + item.getString("todaysale").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            recentPrice.setText(price_text);
        }


        TextView discountPrice = (holder.itemView.findViewById(R.id.discount_price));
        String discount_text = String.format(Locale.CHINESE, "券后¥ %s",
                Tools.getInstance().getShowNumStr(item.getDouble("itemendprice")));
        SpannableString discount_text_display = new SpannableString(discount_text);
        // Index 4 skips the two-character prefix, the currency sign and the space, so only the
        // formatted price is bold and 1.7 times larger; getShowNumStr decides how the double is
        // written.
        discount_text_display.setSpan(new StyleSpan(Typeface.BOLD) {
        }, 4, discount_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discount_text_display.setSpan(new RelativeSizeSpan(1.7f),
                4, discount_text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(discount_text_display);

        TextView quan = (holder.itemView.findViewById(R.id.quan_price));
        // %d needs an integral value, so couponmoney is read with getLong.
        String quan_text = String.format(Locale.CHINESE, "%d元 券",
                item.getLong("couponmoney"));
        quan.setText(quan_text);
    }

    @Override
    public int getItemCount() {

        return items.size();
    }
}
