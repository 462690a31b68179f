/*
 * Adapts a flat list of product JSON objects into a two-column grid: each RecyclerView row holds a
 * left and a right cell, so row n shows items 2n and 2n+1, and getItemCount rounds the row count
 * up. Binding fills each cell's image, title, sales, coupon, price and commission views from the
 * item's fields. A tap converts the item into an AVObject of class search_item and starts
 * ItemDetailActivity with it. The items list is a public field read by index on every bind, so
 * callers that change it need to notify the adapter.
 */
package com.daltatro.xiami.view.superclass;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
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

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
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

public class SubClassRecyclerViewAdapter extends RecyclerView.Adapter {

    /**
     * Flat list of products shown two per row; every bind reads it by index, so it must not shrink
     * without notifying the adapter.
     */
    public List<JSONObject> items;
    /**
     * Used for resources, colours, starting the detail screen and as the Glide scope when fragment
     * is null; openItemDetail casts it to Activity, so it has to be one.
     */
    private Context context;
    /**
     * May be null; when set, image loads are scoped to this fragment, and bindDetails uses its
     * context for the logo only when context is null.
     */
    private Fragment fragment;

    public SubClassRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> items) {
        this.context = context;

        this.fragment = fragment;
        this.items = items;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder is the only creator and always returns this
        // class's ViewHolder.
        bindViewHolder((ViewHolder) holder, position);
    }

    public ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Inflates the two-cell row without attaching it, since RecyclerView attaches the row
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_two_cell, parent, false);
        return new ViewHolder(view);
    }

    // Each row shows two items: the left cell and, if present, the right cell
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void bindViewHolder(ViewHolder holder, int position) {
        View v = holder.itemView;

        // Row position maps to item index position*2, e.g. row 3 shows items 6 and 7.
        final JSONObject item = items.get(position * 2);
        View cell = v.findViewById(R.id.left_cell);
        bindImage(item, cell);
        bindDetails(item, cell);
        // Each cell is forced to half the screen width, e.g. 540 px on a 1080 px screen, which is
        // the same width bindImage requests for the picture.
        int w = Tools.getInstance().screenWidth / 2;
        ViewGroup.LayoutParams p = cell.getLayoutParams();
        p.width = w;
        cell.setLayoutParams(p);
        // The click handler reads the item back from this tag, so a recycled cell opens the item
        // it was last bound to.
        cell.setTag(item);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject item = (JSONObject) view.getTag();
                openItemDetail(item);
            }
        });
        // Only the last row of an odd-sized list fails this check: with 5 items, row 2 asks for
        // index 5, which is not below 5.
        if (position * 2 + 1 < items.size()) {
            final JSONObject item2 = items.get(position * 2 + 1);
            View cell2 = v.findViewById(R.id.right_cell);
            // A recycled row may still have its right cell hidden from an earlier odd last row, so
            // it is made visible again here.
            cell2.setVisibility(View.VISIBLE);
            bindImage(item2, cell2);
            bindDetails(item2, cell2);
            ViewGroup.LayoutParams p2 = cell2.getLayoutParams();
            p2.width = w;
            cell2.setLayoutParams(p2);
            cell2.setTag(item2);
            cell2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject item = (JSONObject) view.getTag();
                    openItemDetail(item);
                }
            });
        } else {
            View cell2 = v.findViewById(R.id.right_cell);
            // INVISIBLE rather than GONE keeps the right cell's space, so the left cell stays in
            // the left half.
            cell2.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Copies the feed's fields onto the key names of a search_item AVObject and passes it as the
     * "data" extra; itemsale must be an integer string and shoptype non-null, otherwise
     * Integer.valueOf or equals throws.
     */
    private void openItemDetail(JSONObject item) {
        AVObject itemObject = new AVObject("search_item");
        itemObject.put("image", item.getString("itempic"));
        itemObject.put("quan_price", item.getIntValue("couponmoney"));
        itemObject.put("price", item.getDouble("itemprice"));
        itemObject.put("discount_price", item.getDouble("itemendprice"));
        itemObject.put("sell_num", Integer.valueOf(item.getString("itemsale")));
        itemObject.put("title", item.getString("itemtitle"));
        itemObject.put("taobao_title", item.getString("itemtitle"));
        itemObject.put("desc", item.getString("itemdesc"));
        String item_url = "https://item.taobao.com/item.htm?id=" + item.getString("itemid");
        // Shop type B switches the link to the Tmall detail page; any other value keeps the Taobao
        // link.
        if (item.getString("shoptype").equals("B")) {
            item_url = "https://detail.tmall.com/item.htm?id=" + item.getString("itemid");
        }
        itemObject.put("item_url", item_url);
        itemObject.put("item_id", item.getString("itemid"));
        String couponUrl = item.getString("couponurl");

        // Every path stores activity_id: the activityId query value, else activity_id, else an
        // empty string; URLs of 5 characters or fewer are not parsed at all.
        if (couponUrl != null && couponUrl.length() > 5) {
            Uri uri = Uri.parse(couponUrl);
            String activityId = uri.getQueryParameter("activityId");
            if (activityId == null) {
                activityId = uri.getQueryParameter("activity_id");
            }
            if (activityId != null) {
                itemObject.put("activity_id", activityId);
            } else {
                itemObject.put("activity_id", "");
            }
        } else {
            itemObject.put("activity_id", "");
        }
        Calendar endCal = new GregorianCalendar();
        String endTime = item.getString("couponendtime");
        // couponendtime is read as seconds, multiplied by 1000 into milliseconds and shifted
        // forward eight hours before storing; when it is null or 5 characters or shorter,
        // quan_end_time is left unset.
        if (endTime != null && endTime.length() > 5) {
            endCal.setTimeInMillis(Long.valueOf(endTime) * 1000);
            endCal.add(Calendar.HOUR, 8);
            itemObject.put("quan_end_time", endCal.getTime());
        }

        // getDoubleValue yields 0 for a missing rate, unlike the getDouble calls above.
        itemObject.put("tkRate", item.getDoubleValue("tkrates"));

        Intent intent = new Intent(context, ItemDetailActivity.class);
        intent.putExtra("data", itemObject);
        // The slide transition that follows also needs context to be an Activity.
        context.startActivity(intent);

        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
    }

    /**
     * Loads the picture URL, passed through QiniuImageUtil with half the screen width, into a
     * square of that size with 20 px rounded corners, then hides the store badge.
     */
    protected void bindImage(JSONObject item, View cell) {
        ImageView img = (ImageView) cell.findViewById(R.id.itemImage);
        String imgUrl = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(item.getString("itempic"),
                Tools.getInstance().screenWidth / 2));

        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
        int w = Tools.getInstance().screenWidth / 2;
        // Scoping the Glide request to the fragment ties it to that fragment's lifecycle; without
        // a fragment the context is used instead.
        if (fragment != null) {
            GlideApp.with(fragment)
                    .load(imgUrl)
                    .placeholder(R.drawable.pic_bg)
                    .override(w, w)
                    .apply(options)
                    .into(img);
        } else {
            GlideApp.with(context)
                    .load(imgUrl)
                    .placeholder(R.drawable.pic_bg)
                    .override(w, w)
                    .apply(options)
                    .into(img);
        }
        TextView isGood = (TextView) cell.findViewById(R.id.store_is_good);
        isGood.setVisibility(View.GONE);
    }

    /**
     * Every view is set on each bind, shown or hidden, so a recycled cell never keeps another
     * item's text or visibility.
     */
    protected void bindDetails(JSONObject item, View cell) {
        TextView title = (TextView) cell.findViewById(R.id.title);
        SpannableString text;
        String shoptype = item.getString("shoptype");
        String itemshorttitle = item.getString("itemshorttitle");
        // Shop types containing C get a plain title; any other type gets two leading spaces, the
        // first covered by a 40x40 logo span and the second left as a gap.
        if (shoptype.contains("C")) {
            text = new SpannableString(itemshorttitle);
        } else {
            text = new SpannableString("  " + itemshorttitle);
            Drawable td;
            if (context != null) {
                td = context.getResources().getDrawable(R.drawable.tmalllogo);
            } else {
                td = fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            td.setBounds(0, 0, 40, 40);
            CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(td);
            text.setSpan(imageSpan, 0, 1, ImageSpan.ALIGN_BASELINE);

        }
        title.setText(text);

        TextView pageview = (TextView) cell.findViewById(R.id.sale);
        // Sales below 10000 print as a count, e.g. 9876 gives " 月销9876件"; from 10000 up they print
        // in units of ten thousand with one decimal, e.g. 12345 gives "月销1.2万".
        String ps = String.format(Locale.CHINESE, " 月销%d件", item.getLong("itemsale"));
        if (item.getLong("itemsale") >= 10000) {
            ps = String.format(Locale.CHINESE, "月销%.1f万", item.getLong("itemsale") / 10000.0);
        }
        pageview.setText(ps);

        ImageView icon = (ImageView) cell.findViewById(R.id.quanbg);
        TextView qprice = (TextView) cell.findViewById(R.id.quanPrice);
        // A coupon of 0 or less hides both the amount and its background; a coupon of 5 shows "5元
        // 券".
        if (item.getLong("couponmoney") > 0) {
            qprice.setText(String.format(Locale.CHINESE, "%d元 券", item.getLong("couponmoney")));
            qprice.setVisibility(View.VISIBLE);
            icon.setVisibility(View.VISIBLE);
        } else {
            qprice.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
        }
        TextView price = (TextView) cell.findViewById(R.id.discount_price);
        String priceStr = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(item.getDouble("itemendprice")));
        SpannableString spanText = new SpannableString(priceStr);
        // The prefix "券后¥ " is exactly four characters, so indices 0 to 4 are shrunk to 60% and
        // everything after it, the number, is bold.
        spanText.setSpan(new StyleSpan(Typeface.BOLD), 4, priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new RelativeSizeSpan(0.6f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(spanText);

        TextView share = (TextView) cell.findViewById(R.id.shareTxt);
        double tkRate = item.getDoubleValue("tkrates");
        // Commission text comes from Tools using the rate, the final price and a count of 1.
        String commission = Tools.getInstance().getTotalCommissionStr(tkRate, item.getDouble("itemendprice"), 1);
        share.setText(String.format(Locale.CHINESE, "预估返¥%s", commission));
        // Without a logged-in user the badge takes the non-VIP style; only is_vip equal to 1 gets
        // the gold style.
        int isVip = 0;
        AVUser user = AVUser.getCurrentUser();
        if (user != null) {
            isVip = user.getInt("is_vip");
        }
        if (isVip == 1) {
            share.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            share.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            share.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            share.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
    }



    @Override
    public int getItemCount() {
        // Rounds up so an odd last item still gets its own row, e.g. 5 items give 3 rows and 4
        // items give 2.
        if (items.size() % 2 == 0) {
            return items.size() / 2;
        } else {
            return items.size() / 2 + 1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A single row type, always the two-cell layout.
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view as the superclass itemView, kept as this class's own field.
         */
        public final View itemView;

        public ViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }
}
