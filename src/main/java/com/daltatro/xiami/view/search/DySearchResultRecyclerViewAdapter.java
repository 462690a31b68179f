/*
 * Feeds a RecyclerView with a two-column product grid built from JSON items, two items per adapter
 * row, with an optional section row between a primary and a secondary list. getItemCount and
 * getRowType derive the row layout from the two list sizes and sectionEnabled, getItemViewType
 * gives the section row its own layout, and onBindViewHolder turns a row position back into list
 * indexes. Each cell goes through bindItemImage and bindTitleAndPrice, which read fixed JSON keys
 * such as title, price, coupon_discount, sell_num and fanli. The item is kept as the cell's tag so
 * the click listener can open DyItemDetailActivity with that item sent as JSON text. The two lists
 * are public fields read on every count and bind, so their sizes at bind time decide the layout.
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

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DySearchResultRecyclerViewAdapter extends RecyclerView.Adapter<DySearchResultRecyclerViewAdapter.ViewHolder> {
    /**
     * Preferred source of the title icon in bindTitleAndPrice and the fallback Glide owner in
     * bindItemImage; each method dereferences whichever of context and fragment it falls back to,
     * so at least one must be non-null.
     */
    private Context context;
    /**
     * Preferred Glide owner in bindItemImage, which ties image loads to the fragment's lifecycle;
     * bindTitleAndPrice uses its getContext() only when context is null.
     */
    private Fragment fragment;
    /**
     * Items of the first group; row r of that group shows indexes 2r and 2r+1.
     */
    public List<JSONObject> primaryItems;
    /**
     * Items placed after the section row; they appear only when sectionEnabled is true and the
     * list is non-empty, since getItemCount adds no rows for an empty list.
     */
    public List<JSONObject> secondaryItems;
    /**************************************************
     * View Holders
     **************************************************/

    /**
     * The basic view holder for most use cases.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        /**
         * The whole inflated row; binding looks up left_cell and right_cell inside it on every
         * call instead of caching them.
         */
        public final View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
        }
    }
    // 这里为了使用section，所以分了两个list，表示两种section
    private Boolean sectionEnabled;
    /**
     * context, when non-null, gives the title icon. Clicks and the preview tag use the cell's own
     * context, and clicks cast it to Activity. The last argument only sets sectionEnabled.
     */
    public DySearchResultRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> primaryItems, List<JSONObject> secondaryItems, boolean sectionEnabled) {
        this.context = context;
        this.fragment = fragment;
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
        this.sectionEnabled = sectionEnabled;

    }


    /**
     * Fills the text parts of one cell from the item; wherever a field has a choice, both branches
     * set it, so a recycled cell keeps no coupon or style from its previous item.
     */
    protected void bindTitleAndPrice(JSONObject item, View cell){
        TextView title = cell.findViewById(R.id.title);
        String title_str = item.getString("title");
        // The two leading spaces leave index 0 for the icon span set below and index 1 as a gap
        // between icon and title, so the title text itself is not covered.
        SpannableString spannableString = new SpannableString("  " + title_str);
        //Drawble对象
        Drawable drawable = null;
        if(context != null){
            drawable=context.getResources().getDrawable(R.drawable.dy2);
        }
        else {
            drawable=fragment.getContext().getResources().getDrawable(R.drawable.dy2);
        }

        // The drawable needs bounds before it is drawn in a span; 40x40 pixels fixes the icon size
        // regardless of the text size.
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        //span对象
        spannableString.setSpan(imageSpan, 0, 1, 1);
        title.setText(spannableString);

        // 销量
        TextView sale = cell.findViewById(R.id.sale);
        // Counts below 10000 show as whole pieces; at 10000 or more the branch below replaces the
        // text with ten-thousands to one decimal, e.g. 12345 becomes 月销1.2万.
        String sale_str = String.format(Locale.CHINESE,"月销%d件", item.getLongValue("sell_num"));
        if(item.getLongValue("sell_num")>=10000){
            sale_str = String.format(Locale.CHINESE,"月销%.1f万", item.getLongValue("sell_num")/10000.0);
        }
        sale.setText(sale_str);

        // 优惠卷
        TextView quanPrice= cell.findViewById(R.id.quanPrice);
        ImageView quanbg = cell.findViewById(R.id.quanbg);
        // The check reads the discount as a double while the label reads it through getIntValue;
        // when it is not positive, both the label and its background are hidden so a recycled cell
        // shows no old coupon.
        if(item.getDoubleValue("coupon_discount") > 0){
            String quan_price = String.format(Locale.CHINESE,"%d元 券", item.getIntValue("coupon_discount"));
            quanPrice.setText(quan_price);
            quanPrice.setVisibility(View.VISIBLE);
            quanbg.setVisibility(View.VISIBLE);
        } else {
            quanPrice.setVisibility(View.GONE);
            quanbg.setVisibility(View.GONE);
        }

        //券后价格
        TextView discountPrice = cell.findViewById(R.id.discount_price);
        // The after-coupon price is computed here as price minus coupon_discount, e.g. 39.9 - 10
        // gives 29.9, before Tools formats it.
        String discountPrice_str = String.format(Locale.CHINESE,"券后¥ %s",Tools.getInstance().getShowNumStr(item.getDoubleValue("price") - item.getDoubleValue("coupon_discount")));
        SpannableString spannableStringdiscount = new SpannableString(discountPrice_str);
        //加粗
        StyleSpan styleSpam  = new StyleSpan(Typeface.BOLD);
        //字体大小
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        // The prefix 券后¥ plus its space is four characters: indexes 0-3 are shrunk to 0.6 size and
        // the bold span from index 4 to the end covers only the amount.
        spannableStringdiscount.setSpan(styleSpam, 4, discountPrice_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringdiscount.setSpan(sizeSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(spannableStringdiscount);

        //分享赚
        TextView shareTxt = cell.findViewById(R.id.shareTxt);
        String fanli = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE,"预估返¥%s", fanli));

        // Styling follows the signed-in user: is_vip equal to 1 gets the gold style; no user or
        // any other value gets the primary-color style. Both branches set background and color, so
        // a recycled cell never keeps the other style.
        LCObject user = LCUser.getCurrentUser();
        if (user != null && user.getInt("is_vip") == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(cell.getContext(), R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(cell.getContext(), R.color.gold));
        }else {
            shareTxt.setBackground(ContextCompat.getDrawable(cell.getContext(), R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(cell.getContext(), R.color.colorPrimary));
        }

        //原价
        TextView price = cell.findViewById(R.id.price);
        // The original price is the raw string from the item, not passed through the Tools
        // formatter used for the after-coupon price.
        String price_str = String.format(Locale.CHINESE,"原价 %s", item.getString("price"));
        SpannableString spannableStringPrice = new SpannableString(price_str);
        int length = price_str.length();
        spannableStringPrice.setSpan(new StrikethroughSpan(), 3 , length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置中间横线，3表示数字的起始位置（和数字保持一直就好）
        price.setText(spannableStringPrice);

        //店铺
        TextView shopName = cell.findViewById(R.id.shopName);
        shopName.setText(item.getString("shopname"));

    }

    /**
     * Loads the item picture and toggles the preview tag. The request is square, half the screen
     * width per side to fit the two-column row, with 20px rounded corners and pic_bg shown until
     * it loads.
     */
    protected void bindItemImage(JSONObject item, View cell) {
        ImageView img = cell.findViewById(R.id.itemImage);
        String uri = item.getString("image");
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));
        int w = Tools.getInstance().screenWidth /2;
        // With a fragment, loads follow its lifecycle; otherwise they are scoped to context.
        if(fragment != null){
            GlideApp
                    .with(fragment)
                    .load(uri)
                    .apply(requestOptions)
                    .placeholder(R.drawable.pic_bg)
                    .override(w, w)
                    .into(img);
        }else {
            GlideApp
                    .with(context)
                    .load(uri)
                    .apply(requestOptions)
                    .placeholder(R.drawable.pic_bg)
                    .override(w, w)
                    .into(img);
        }
        TextView storeTV = cell.findViewById(R.id.store_is_good);
        // Defaults to now, so a JSONException keeps a time that cannot be after the later current
        // time and the tag is hidden; a missing key instead yields null, which the null check
        // below handles.
        Date starttime = new Date();
        try {
            starttime = item.getDate("coupon_start_time");
        }catch (JSONException e){
            e.printStackTrace();
        }
        Date current = new Date();
        // Only a coupon start time strictly in the future shows the 预告 tag; past, current or
        // missing times hide it.
        if (starttime != null && starttime.after(current)) {
            storeTV.setVisibility(View.VISIBLE);
            storeTV.setBackground(ContextCompat.getDrawable(storeTV.getContext(), R.drawable.item_tip_blue));
            storeTV.setText("预告");
        }else {
            storeTV.setVisibility(View.GONE);
        }

    }
    /**
     * Start of the adapter methods
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final DySearchResultRecyclerViewAdapter.ViewHolder holder, int position) {
        View cell = holder.rootView;

        // Type 1, the section row, matches neither branch and binds nothing, as its layout has no
        // item cells.
        int row_type = getRowType(position);
        if (row_type==0) {
            // Row r shows primaryItems[2r] on the left; getItemCount rounds rows up, so with
            // unchanged lists the left index always exists but the right one may not.
            JSONObject item = primaryItems.get(position*2);
            View itemView = cell.findViewById(R.id.left_cell);
            bindItemImage(item, itemView);
            bindTitleAndPrice(item, itemView);
            // The item rides on the view as its tag, so the listener reads the item the cell holds
            // at click time.
            itemView.setTag(item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cell's own context is used here and must be an Activity for the cast
                    // that sets the slide-in transition.
                    Context context = v.getContext();
                    JSONObject data = (JSONObject) v.getTag();
                    Intent intent = new Intent(context, DyItemDetailActivity.class);
                    // The whole item travels as its JSON text under the data extra.
                    intent.putExtra("data",data.toJSONString());
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

            // With an odd count the last row has no right item; that cell is made INVISIBLE rather
            // than GONE, so it still takes up its space in the row.
            if(position*2+1<primaryItems.size()){

                JSONObject item2 = primaryItems.get(position*2+1);
                View itemView2 = cell.findViewById(R.id.right_cell);
                itemView2.setVisibility(View.VISIBLE);
                bindItemImage(item2, itemView2);
                bindTitleAndPrice(item2, itemView2);
                itemView2.setTag(item2);
                itemView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        JSONObject data = (JSONObject) v.getTag();
                        Intent intent = new Intent(context, DyItemDetailActivity.class);
                        intent.putExtra("data", data.toJSONString());
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            } else {
                cell.findViewById(R.id.right_cell).setVisibility(View.INVISIBLE);
            }
        } else if (row_type==2) {
            // Removes the first-group rows and the section row to get a row within secondaryItems.
            // Example: 5 primary items give 3 rows and the section row sits at position 3, so
            // position 4 becomes 0 and shows secondary items 0 and 1.
            int row = primaryItems.size()%2==0 ? primaryItems.size()/2 : primaryItems.size()/2 + 1;
            position -= (row+1);
            JSONObject item = secondaryItems.get(position*2);
            View itemView = cell.findViewById(R.id.left_cell);
            bindItemImage(item, itemView);
            bindTitleAndPrice(item, itemView);
            itemView.setTag(item);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();
                    JSONObject data = (JSONObject) v.getTag();
                    Intent intent = new Intent(context, DyItemDetailActivity.class);
                    intent.putExtra("data",data.toJSONString());
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

            // Continuing the example, position 5 becomes row 1; with 3 secondary items index 3
            // does not exist, so the right cell is hidden.
            if(position*2+1<secondaryItems.size()){

                JSONObject item2 = secondaryItems.get(position*2+1);
                View itemView2 = cell.findViewById(R.id.right_cell);
                itemView2.setVisibility(View.VISIBLE);
                bindItemImage(item2, itemView2);
                bindTitleAndPrice(item2, itemView2);
                itemView2.setTag(item2);
                itemView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = v.getContext();
                        JSONObject data = (JSONObject) v.getTag();
                        Intent intent = new Intent(context, DyItemDetailActivity.class);
                        intent.putExtra("data", data.toJSONString());
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            } else {
                cell.findViewById(R.id.right_cell).setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Only the section row reports type 1; both item groups share type 0 and so recycle the same
     * two-cell views.
     */
    @Override
    public int getItemViewType(int position) {
        int row_type = getRowType(position);
        if (row_type==1) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * This changes what getItemCount and getRowType return but notifies nothing; the caller must
     * refresh the RecyclerView for the change to show.
     */
    public void setSectionEnabled(boolean sectionEnabled) {
        this.sectionEnabled = sectionEnabled;
    }

    /**
     * View type 0 inflates the two-cell product row; any other type inflates the section row
     * layout.
     */
    @Override
    public DySearchResultRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==0)
            return new DySearchResultRecyclerViewAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_new_two_cell, parent, false));
        else
            return new DySearchResultRecyclerViewAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recommend_text_cell, parent, false));
    }

    @Override
    public int getItemCount() {
        // Each group needs ceil(size/2) rows. Example: 5 primary and 3 secondary items give 3 + 1
        // section row + 2 = 6; with an empty secondary list neither the section row nor any
        // second-group row is counted.
        if(this.sectionEnabled) {
            int row = primaryItems.size()%2==0 ? primaryItems.size()/2 : primaryItems.size()/2 + 1;
            row += 0;   // section row
            if (secondaryItems.size()>0) {
                row += 1;
                row += secondaryItems.size()%2==0 ? secondaryItems.size()/2 : secondaryItems.size()/2 + 1;
            }
            return row;
        }else {
            return primaryItems.size()%2==0 ? primaryItems.size()/2 : primaryItems.size()/2 + 1;
        }
    }

    // 0:第一组的行，1:分组行，2:第二组的行
    private int getRowType(int position) {
        // Positions before ceil(primary/2) are type 0, that position is the section row (type 1),
        // and later ones are type 2; with sectioning off every row is type 0. Example: 4 primary
        // items put the section row at position 2.
        int row_type = 0;
        if (this.sectionEnabled) {
            int row = primaryItems.size()%2==0 ? primaryItems.size()/2 : primaryItems.size()/2 + 1;
            row = row - 1 + 1;
            if (position==row) {
                row_type = 1;
            } else if (position>row) {
                row_type = 2;
            }
        }
        return row_type;
    }
}
