/*
 * Lays out search results as a two-column RecyclerView grid, where each row holds up to two
 * product cells. When hasExtra is set and extras exist, a separator row follows the main rows, and
 * rows of extraItems come after it. getCellType, getItemCount and getItemViewType each compute the
 * separator row as ceil(items.size()/2) on their own, so they must stay in agreement.
 * onBindViewHolder maps a row to list indices and fills each cell with bindItemImage and
 * bindItemText. A tapped cell opens PDDItemDetailActivity with its tagged item as a JSON string,
 * using the cell's own context.
 */
package com.daltatro.xiami.view.search;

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

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PddSearchResultRecyclerViewAdapter extends RecyclerView.Adapter<PddSearchResultRecyclerViewAdapter.ViewHolder> {
    private Context context;
    private Fragment fragment;
    /**
     * Read by index at bind time; replace or change these lists only together with a notify call
     * on the adapter.
     */
    public List<JSONObject> items;
    public List<JSONObject> extraItems;
    /**
     * Boxed flag that getCellType, getItemCount and getItemViewType unbox; it controls whether the
     * separator and extra rows exist.
     */
    private Boolean hasExtra;

    // 0: row of main items, 1: separator row after the main items, 2: row of extra items
    private int getCellType(int position){
        int cellType = 0;
        if(hasExtra){
            // Equals the count of main rows: 7 items give 7/2+1-1+1 = 4, and 6 items give 6/2-1+1
            // = 3.
            int showPosition = (items.size() % 2 == 0)?(items.size() / 2 - 1 + 1):(items.size() / 2 + 1 - 1 + 1);
            if(position == showPosition){
                cellType = 1;
            }else if(position > showPosition){
                cellType = 2;
            }
        }
        return cellType;
    }
    /**
     * context supplies the title icon, and it is also the Glide host when fragment is null. When
     * context is null the fragment's context supplies the icon, so one of the two must be
     * non-null.
     */
    public PddSearchResultRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> items, List<JSONObject> extraItems, boolean hasExtra) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        this.extraItems = extraItems;
        this.hasExtra = hasExtra;
    }
    /**
     * Fills one cell's text views from the item's JSON. The results are a title with a leading
     * icon, raw sales text, an integer coupon badge, the price after coupon, a rebate styled by
     * VIP status, a struck-through original price and mall_name.
     */
    protected void bindItemText(JSONObject item, View cell){
        TextView title = cell.findViewById(R.id.title);
        String titleRaw = item.getString("title");
        // The leading pair of spaces gives the icon span a character to cover at index 0 and a gap
        // before the title.
        SpannableString titleStr = new SpannableString("  "+titleRaw);
        Drawable tipDrawable;
        if(this.context != null){
            tipDrawable= this.context.getResources().getDrawable(R.drawable.pddlogo);
        }else{
            tipDrawable = this.fragment.getContext().getResources().getDrawable(R.drawable.pddlogo);
        }
        // Sets the icon's drawn size to 40x40 pixels before it is wrapped in the span.
        tipDrawable.setBounds(0,0,40,40);
        CenterAlignImageSpan span = new CenterAlignImageSpan(tipDrawable);
        titleStr.setSpan(span, 0, 1, 1);
        title.setText(titleStr);

        TextView sale = cell.findViewById(R.id.sale);
        // sales_tip is shown exactly as stored, with no number formatting; a missing field prints
        // as null through %s.
        String saleStr = String.format(Locale.CHINESE, "月销%s", item.getString("sales_tip"));
        sale.setText(saleStr);

        TextView quanPrice = cell.findViewById(R.id.quanPrice);
        ImageView quanBg = cell.findViewById(R.id.quanbg);
        // Read as a long, so a fractional discount is truncated before the check: 0.5 reads as 0
        // and hides the badge, while 3.9 shows 3元 券.
        long couponDiscount = item.getLongValue("coupon_discount");
        if(couponDiscount > 0) {
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", item.getIntValue("coupon_discount")));
            quanPrice.setVisibility(View.VISIBLE);
            quanBg.setVisibility(View.VISIBLE);
        }else{
            quanPrice.setVisibility(View.GONE);
            quanBg.setVisibility(View.GONE);
        }

        TextView discountPrice = cell.findViewById(R.id.discount_price);
        // Subtracts the integer part of coupon_discount from price and formats the result with
        // Tools.getShowNumStr; for example, price 19.9 and discount 3 give 16.9 before formatting.
        String discountPriceStr = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(item.getDoubleValue("price")-item.getIntValue("coupon_discount")));
        SpannableString discountPriceSpan = new SpannableString(discountPriceStr);
        StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
        // 券后¥ and the space fill indexes 0-3, so the amount from index 4 onward is bold and the
        // prefix is drawn at 60% size.
        discountPriceSpan.setSpan(styleSpan, 4, discountPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.6f);
        discountPriceSpan.setSpan(relativeSizeSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(discountPriceSpan);

        TextView shareTxt = cell.findViewById(R.id.shareTxt);
        String shareStr = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", shareStr));

        // No logged-in user counts as non-VIP; only an is_vip equal to 1 gets the gold style.
        LCObject user = LCUser.getCurrentUser();
        int isVip = 0;
        if(user != null) {
            isVip = user.getInt("is_vip");
        }
        if (isVip == 1){
            shareTxt.setBackground(ContextCompat.getDrawable(cell.getContext(), R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(cell.getContext(), R.color.gold));
        }else {
            shareTxt.setBackground(ContextCompat.getDrawable(cell.getContext(), R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(cell.getContext(), R.color.colorPrimary));
        }

        TextView price = cell.findViewById(R.id.price);
        String priceStr = String.format(Locale.CHINESE, "原价 %s", item.getString("price"));
        SpannableString priceSpan = new SpannableString(priceStr);
        StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
        // 原价 plus its space is three characters, so the strikethrough starts at index 3 and covers
        // only the raw price string.
        priceSpan.setSpan(strikethroughSpan, 3, priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(priceSpan);

        TextView shopName = cell.findViewById(R.id.shopName);
        String shopNameStr = item.getString("mall_name");
        shopName.setText(shopNameStr);
    }
    /**
     * Loads the product image as a half-screen-width square with 20-pixel rounded corners, then
     * decides the 预告 badge from coupon_start_time.
     */
    protected void bindItemImage(JSONObject item, View cell){
        ImageView itemImage = cell.findViewById(R.id.itemImage);
        String smallpicture = item.getString("image");
        int width = Tools.getInstance().screenWidth / 2;
        RequestOptions mRequestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // A fragment host ties the Glide request to its lifecycle; otherwise the context given at
        // construction is used.
        if(fragment != null) {
            GlideApp.with(fragment)
                .load(smallpicture)
                .placeholder(R.drawable.pic_bg)
                .apply(mRequestOptions)
                .override(width, width)
                .into(itemImage);
        }else{
            GlideApp.with(context)
                .load(smallpicture)
                .placeholder(R.drawable.pic_bg)
                .apply(mRequestOptions)
                .override(width, width)
                .into(itemImage);
        }
        TextView storeTip = cell.findViewById(R.id.store_is_good);
        Date today = new Date();
        // The badge shows only for a start time after now. A missing field gives null and an
        // unparseable one throws JSONException, and both hide it. Recycled cells may still carry
        // the badge from a previous item, so every path sets the visibility.
        try {
            Date couponStartTime = item.getDate("coupon_start_time");
            if(couponStartTime != null && couponStartTime.after(today)){
                storeTip.setVisibility(View.VISIBLE);
                storeTip.setBackground(ContextCompat.getDrawable(storeTip.getContext(), R.drawable.item_tip_blue));
                storeTip.setText("预告");
            }else{
                storeTip.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            storeTip.setVisibility(View.GONE);
        }
    }

    /**
     * Main rows take items 2p and 2p+1, the separator row is left unbound, and extra rows map to
     * extraItems. With 4 items and 5 extras, rows 0-1 show items 0-3, row 2 is the separator, rows
     * 3 and 4 show extras 0-1 and 2-3, and row 5 shows extra 4 alone.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        View rootView = holder.rootView;
        int cellType = this.getCellType(position);
        if(cellType == 0) {
            JSONObject leftItem = items.get(position*2);
            View cell = rootView.findViewById(R.id.left_cell);
            bindItemImage(leftItem, cell);
            bindItemText(leftItem, cell);
            // The tag lets the shared listener code read whichever item this recycled cell holds
            // when it is tapped.
            cell.setTag(leftItem);
            // The cast in the listener requires the cell's context to be an Activity.
            cell.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    JSONObject item=(JSONObject) view.getTag();//item 是onBindViewHolder中的view.setTag设置的
                    // The detail screen gets the item as a JSON string in the data extra and
                    // slides in from the left.
                    Intent i = new Intent(context, PDDItemDetailActivity.class);
                    i.putExtra("data", item.toJSONString());
                    context.startActivity(i);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                }
            });
            // When items.size() is odd, the last main row has no right item.
            if(position * 2 + 1 < items.size()) {
                JSONObject rightItem = items.get(position * 2 + 1);
                cell = rootView.findViewById(R.id.right_cell);
                // Recycled rows may arrive with the right cell hidden, so it is made visible
                // before binding.
                cell.setVisibility(View.VISIBLE);
                bindItemImage(rightItem, cell);
                bindItemText(rightItem, cell);
                cell.setTag(rightItem);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        JSONObject item=(JSONObject) view.getTag();//item 是onBindViewHolder中的view.setTag设置的
                        Intent i = new Intent(context, PDDItemDetailActivity.class);
                        i.putExtra("data", item.toJSONString());
                        context.startActivity(i);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            }else{
                cell = rootView.findViewById(R.id.right_cell);
                // INVISIBLE keeps the hidden cell's space in the row.
                cell.setVisibility(View.INVISIBLE);
            }
        }else if(cellType == 2){
            int showPosition = (items.size() % 2 == 0)?(items.size() / 2 - 1 + 1):(items.size() / 2 + 1 - 1 + 1);
            // The extra row number is the position minus the separator minus one; each extra row
            // takes two consecutive extras, starting at that number times two.
            JSONObject leftItem = this.extraItems.get((position - showPosition - 1)*2);
            View cell = rootView.findViewById(R.id.left_cell);
            bindItemImage(leftItem, cell);
            bindItemText(leftItem, cell);
            cell.setTag(leftItem);
            cell.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    Context context = view.getContext();
                    JSONObject item=(JSONObject) view.getTag();//item 是onBindViewHolder中的view.setTag设置的
                    Intent i = new Intent(context, PDDItemDetailActivity.class);
                    i.putExtra("data", item.toJSONString());
                    context.startActivity(i);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                }
            });
            if((position - showPosition - 1)*2 + 1 < this.extraItems.size()) {
                JSONObject rightItem = this.extraItems.get((position - showPosition - 1) * 2 + 1);
                cell = rootView.findViewById(R.id.right_cell);
                cell.setVisibility(View.VISIBLE);
                bindItemImage(rightItem, cell);
                bindItemText(rightItem, cell);
                cell.setTag(rightItem);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Context context = view.getContext();
                        JSONObject item=(JSONObject) view.getTag();//item 是onBindViewHolder中的view.setTag设置的
                        Intent i = new Intent(context, PDDItemDetailActivity.class);
                        i.putExtra("data", item.toJSONString());
                        context.startActivity(i);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            }else{
                cell = rootView.findViewById(R.id.right_cell);
                cell.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Type 1, the separator, gets the text layout; type 0 covers both main and extra rows with the
     * two-cell layout.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if(viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_new_two_cell, parent, false);
        }else{
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recommend_text_cell, parent, false);
        }
        return new ViewHolder(view);
    }

    /**
     * Changes the row count and the row types, so a notify call on the adapter must follow.
     */
    public void setHasExtra(boolean hasExtra) {
        this.hasExtra = hasExtra;
    }

    @Override
    public int getItemCount() {
        // Counts ceil(items/2) main rows, plus one separator and ceil(extras/2) rows when extras
        // exist: 4 items and 5 extras give 2+1+3 = 6. With an empty extras list no separator row
        // is counted.
        if(hasExtra){
            int itemSize = 0;
            if (items.size() % 2 == 0){
                itemSize = items.size() / 2;
            }else{
                itemSize = (items.size() / 2) + 1;
            }
            itemSize = itemSize + 0;
            if(extraItems.size() > 0) {
                itemSize++;
                itemSize = itemSize + (extraItems.size() % 2 == 0 ? extraItems.size() / 2 : extraItems.size() / 2 + 1);
            }
            return itemSize;
        }else {
            if (items.size() % 2 == 0){
                return items.size() / 2;
            }else{
                return (items.size() / 2) + 1;
            }
        }
    }
    @Override
    public int getItemViewType(int position){
        int itemSize = 0;
        if(hasExtra) {
            // Same separator index as getCellType; all other rows share type 0.
            itemSize = items.size() % 2 == 0 ? items.size() / 2 - 1 + 1 : items.size() / 2 + 1 - 1 + 1;
            if (position == itemSize) {
                return 1;
            }
        }
        return 0;
    }
    /**
     * Holds only the inflated row; the left and right cells are found by id on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(final View view) {
            super(view);
            rootView = view;
        }
    }
}
