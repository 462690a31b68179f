/*
 * Feeds a RecyclerView with a two-column product grid of JSON items, two per row, optionally split
 * by one section row into a primary and a secondary group. getItemCount and getRowType derive rows
 * from the list sizes and sectionEnabled, getItemViewType gives the section row its own layout,
 * and onBindViewHolder maps each row back to list indexes, hiding cells whose index is past the
 * end or whose item is null. Each shown cell goes through bindItemImage and bindTitleAndPrice,
 * which read keys such as itemshorttitle, itempic, couponmoney and itemendprice, and keeps its
 * item as the tag so a click reaches openItemDetail. Every Context comes from the cell views
 * themselves; the adapter stores none.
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
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;
import java.util.Locale;

public class HdkSearchResultRecyclerViewAdapter extends RecyclerView.Adapter<HdkSearchResultRecyclerViewAdapter.ViewHolder> {
    /**
     * Read on every count and bind; row r of the first group shows indexes 2r and 2r+1.
     */
    public List<JSONObject> primaryItems;
    /**
     * Shown after the section row, and only when sectionEnabled is true and the list is non-empty.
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
         * The whole row view; left_cell and right_cell are looked up from it on every bind.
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
     * No Context is passed in: image loads, drawables and navigation all use the context of the
     * cell being bound or clicked.
     */
    public HdkSearchResultRecyclerViewAdapter(List<JSONObject> primaryItems, List<JSONObject> secondaryItems, boolean sectionEnabled) {
        this.primaryItems = primaryItems;
        this.secondaryItems = secondaryItems;
        this.sectionEnabled = sectionEnabled;

    }


    /**
     * Builds the detail intent from the item. item_id is always sent, while quan_id, quan_price,
     * discount_price and price are added only when activityid is longer than 10 characters, so a
     * missing or short id opens the page with the item id alone.
     */
    private void openItemDetail(JSONObject item, View cell) {
        String quanId = item.getString("activityid");
        Intent intent = new Intent(cell.getContext(), ItemDetailActivity.class);
        intent.putExtra("item_id", item.getString("itemid"));
        if (quanId != null && quanId.length() > 10) {
            int quan_price = item.getIntValue("couponmoney");
            double discount_price = item.getDoubleValue("itemendprice");
            double price = item.getDoubleValue("itemprice");
            intent.putExtra("quan_id", quanId);
            intent.putExtra("quan_price", quan_price);
            intent.putExtra("discount_price", discount_price);
            intent.putExtra("price", price);
        }
        // The cell's context must be an Activity, since it is cast to one to set the slide-in
        // transition right after starting.
        cell.getContext().startActivity(intent);
        Activity act = (Activity) cell.getContext();
        act.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
    }

    /**
     * Fills the text parts of one cell; fields with a choice are set in every branch, so a
     * recycled cell does not keep values from its previous item.
     */
    protected void bindTitleAndPrice(JSONObject item, View cell){
        TextView title = cell.findViewById(R.id.title);
        String shopType = item.getString("shoptype");
        String titleText = item.getString("itemshorttitle");
        SpannableString spannableString = null;
        // shoptype is dereferenced directly, so each item must carry it; values containing C get
        // the plain title, and any other value gets the tmalllogo icon.
        if(shopType.contains("C")){
            spannableString = new SpannableString(titleText);
        }else {
            // The two leading spaces leave index 0 for the icon span and index 1 as a gap before
            // the title; if the context check below fails, the spaces show with no icon.
            spannableString = new SpannableString("  " + titleText);
            //Drawble对象
            if (FixMemLeak.ActivityNoDestory(cell.getContext())) {
                Drawable drawable = null;
                drawable=cell.getContext().getResources().getDrawable(R.drawable.tmalllogo);

                drawable.setBounds(0, 0, 40, 40);
                CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
                //span对象
                spannableString.setSpan(imageSpan, 0, 1, 1);

            }
        }

        title.setText(spannableString);

        // 销量
        TextView sale = cell.findViewById(R.id.sale);
        // An absent itemsale clears the text, so a recycled cell shows no stale count; otherwise
        // counts of 10000 or more switch to ten-thousands, e.g. 25600 shows as 已售2.6万.
        if(item.get("itemsale") != null){
            String sale_str = String.format(Locale.CHINESE,"已售%d件", item.getIntValue("itemsale"));
            if(item.getIntValue("itemsale")>=10000){
                sale_str = String.format(Locale.CHINESE,"已售%.1f万", item.getIntValue("itemsale")/10000.0);
            }
            sale.setText(sale_str);
        } else {
            sale.setText("");
        }
        ImageView quanbg = cell.findViewById(R.id.quanbg);
        // 优惠卷
        TextView quanPrice = cell.findViewById(R.id.quanPrice);
        // A positive couponmoney shows both the label and its background; otherwise both are GONE,
        // so no earlier coupon stays visible.
        if(item.getIntValue("couponmoney") > 0){
            String quan_price = String.format(Locale.CHINESE,"%d元 券", item.getIntValue("couponmoney"));
            quanPrice.setText(quan_price);
            quanPrice.setVisibility(View.VISIBLE);
            quanbg.setVisibility(View.VISIBLE);
        } else {
            quanPrice.setVisibility(View.GONE);
            quanbg.setVisibility(View.GONE);
        }

        //券后价格
        TextView discountPrice = cell.findViewById(R.id.discount_price);
        // itemendprice is taken as the final price as it is; no coupon is subtracted here.
        String discountPrice_str = String.format(Locale.CHINESE,"到手¥ %s",Tools.getInstance().getShowNumStr(item.getDoubleValue("itemendprice")));
        SpannableString spannableStringdiscount = new SpannableString(discountPrice_str);
        //加粗
        StyleSpan styleSpam  = new StyleSpan(Typeface.BOLD);
        //字体大小
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        // 到手¥ plus its space is four characters: the bold span starts at index 4, where the amount
        // begins, while the 0.6 size span covers indexes 0-2, the label and ¥.
        spannableStringdiscount.setSpan(styleSpam, 4, discountPrice_str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringdiscount.setSpan(sizeSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(spannableStringdiscount);

        //分享赚
        TextView shareTxt = cell.findViewById(R.id.shareTxt);
        String fanli = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE,"预估返¥%s", fanli));

        // is_vip equal to 1 on the signed-in user selects the gold style; no user or any other
        // value selects the primary-color style.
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
        // itemprice is printed as stored, without the Tools formatting used for the final price.
        String price_str = String.format(Locale.CHINESE,"原价 %s", item.getString("itemprice"));
        SpannableString spannableStringPrice = new SpannableString(price_str);
        int length = price_str.length();
        spannableStringPrice.setSpan(new StrikethroughSpan(), 3 , length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置中间横线，3表示数字的起始位置（和数字保持一直就好）
        price.setText(spannableStringPrice);

        //店铺
        TextView shopName = cell.findViewById(R.id.shopName);
        // The shop name is read under the key shopName, with a capital N, unlike the lowercase
        // keys read above.
        shopName.setText(item.getString("shopName"));

    }

    /**
     * Loads the item picture and resets the store tag.
     */
    protected void bindItemImage(JSONObject item, View cell) {
        ImageView img = cell.findViewById(R.id.itemImage);
        // QiniuImageUtil rewrites the image URL for half the screen width and then applies
        // setInterlace; Glide is given the same width for a square override.
        String uri = QiniuImageUtil.setWidth(item.getString("itempic"), Tools.getInstance().screenWidth /2);
        uri = QiniuImageUtil.setInterlace(uri);
        int w = Tools.getInstance().screenWidth /2;
        if (FixMemLeak.ActivityNoDestory(cell.getContext())) {
            GlideApp.with(cell.getContext())
                    .load(uri)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.pic_bg)
                    .centerCrop()
                    .override(w, w)

                    .into(img);
        }

        TextView storeTV = cell.findViewById(R.id.store_is_good);
        // The store tag is always hidden in this list.
        storeTV.setVisibility(View.GONE);

        //播放标签
        ImageView play = cell.findViewById(R.id.play);
        String videoid = item.getString("videoid");
        if (videoid != null && videoid.length() >= 3) {
            play.setVisibility(View.VISIBLE);
        }
        else {
            play.setVisibility(View.INVISIBLE);
        }
        play.setVisibility(View.INVISIBLE);

    }
    /**
     * Start of the adapter methods
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final HdkSearchResultRecyclerViewAdapter.ViewHolder holder, int position) {
        View cell = holder.rootView;

        // Type 1, the section row, matches neither branch and is left unbound.
        int row_type = getRowType(position);
        if (row_type==0) {
            // Row r covers indexes 2r and 2r+1; each cell is checked against the list size and for
            // a null item, and is hidden if either check fails.
            int pos = position*2;
            if(pos< this.primaryItems.size()){
                final JSONObject item = primaryItems.get(position*2);
                if(item != null){
                    View itemView = cell.findViewById(R.id.left_cell);
                    // Set VISIBLE explicitly because a recycled row may have had this cell hidden
                    // for a missing item.
                    itemView.setVisibility(View.VISIBLE);
                    bindItemImage(item, itemView);
                    bindTitleAndPrice(item, itemView);
                    // The tag carries the item to the listener, which reads it at click time.
                    itemView.setTag(item);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject item = (JSONObject) v.getTag();
                            openItemDetail(item, v);
                        }
                    });
                } else {
                    cell.findViewById(R.id.left_cell).setVisibility(View.INVISIBLE);
                }
            } else {
                cell.findViewById(R.id.left_cell).setVisibility(View.INVISIBLE);
            }
            // With an odd count the last row has no right item; INVISIBLE keeps the cell's space
            // in the row.
            if(pos+1< this.primaryItems.size()){

                JSONObject item2 = primaryItems.get(position*2+1);
                View itemView2 = cell.findViewById(R.id.right_cell);
                if(item2 != null){
                    itemView2.setVisibility(View.VISIBLE);
                    bindItemImage(item2, itemView2);
                    bindTitleAndPrice(item2, itemView2);
                    itemView2.setTag(item2);
                    itemView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject item = (JSONObject) v.getTag();
                            openItemDetail(item, v);
                        }
                    });
                } else {
                    cell.findViewById(R.id.right_cell).setVisibility(View.INVISIBLE);
                }
            } else {
                cell.findViewById(R.id.right_cell).setVisibility(View.INVISIBLE);
            }
        } else if (row_type==2) {
            // Removes the first-group rows and the section row. Example: 3 primary items give 2
            // rows and the section row sits at position 2, so position 3 becomes 0 and shows
            // secondary items 0 and 1.
            int row = primaryItems.size()%2==0 ? primaryItems.size()/2 : primaryItems.size()/2 + 1;
            position -= (row+1);
            int pos = position*2;
            if(pos< this.secondaryItems.size()){
                final JSONObject item = secondaryItems.get(position*2);
                if(item != null){
                    View itemView = cell.findViewById(R.id.left_cell);
                    itemView.setVisibility(View.VISIBLE);
                    bindItemImage(item, itemView);
                    bindTitleAndPrice(item, itemView);
                    itemView.setTag(item);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject item = (JSONObject) v.getTag();
                            Context context = v.getContext();
                            if (FixMemLeak.ActivityNoDestory(context)) {
                                openItemDetail(item, v);
                            }
                        }
                    });
                } else {
                    cell.findViewById(R.id.left_cell).setVisibility(View.INVISIBLE);
                }
            } else {
                cell.findViewById(R.id.left_cell).setVisibility(View.INVISIBLE);
            }
            if(pos+1< this.secondaryItems.size()){

                JSONObject item2 = secondaryItems.get(position*2+1);
                View itemView2 = cell.findViewById(R.id.right_cell);
                if(item2 != null){
                    itemView2.setVisibility(View.VISIBLE);
                    bindItemImage(item2, itemView2);
                    bindTitleAndPrice(item2, itemView2);
                    itemView2.setTag(item2);
                    itemView2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            JSONObject item = (JSONObject) v.getTag();
                            Context context = v.getContext();
                            if (FixMemLeak.ActivityNoDestory(context)) {
                                openItemDetail(item, v);
                            }
                        }
                    });
                } else {
                    cell.findViewById(R.id.right_cell).setVisibility(View.INVISIBLE);
                }
            } else {
                cell.findViewById(R.id.right_cell).setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * Only the section row reports type 1; both groups share type 0 and recycle the same two-cell
     * views.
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
     * This changes the count and row types without notifying; the caller must refresh the
     * RecyclerView for the change to show.
     */
    public void setSectionEnabled(boolean sectionEnabled) {
        this.sectionEnabled = sectionEnabled;
    }

    /**
     * Type 0 inflates the two-cell product row; any other type inflates the section row layout.
     */
    @Override
    public HdkSearchResultRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==0)
            return new HdkSearchResultRecyclerViewAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_new_two_cell, parent, false));
        else
            return new HdkSearchResultRecyclerViewAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recommend_text_cell, parent, false));
    }

    @Override
    public int getItemCount() {
        // Each group takes ceil(size/2) rows. Example: 3 primary and 4 secondary items give 2 + 1
        // section row + 2 = 5; an empty secondary list adds neither the section row nor any rows.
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
        // and later ones are type 2; with sectioning off all rows are type 0. When the secondary
        // list is empty, getItemCount stops at the first group, so the section position is never
        // reached.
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
