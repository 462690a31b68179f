/*
 * Shows search results as a grid of two items per row, with two extras controlled by the public
 * isSearchTaobao flag. Row p binds items 2p and 2p+1 into the left and right cells of one two-cell
 * layout. SetPostImageView draws the square image, a flagship-store label and the xiabi reward
 * line, and SetDiscountInfo fills in the title, prices, coupon and sales tip. When the flag is
 * false, a click opens the in-app detail screen. When it is true, the xiabi line is hidden and a
 * click calls the "gaoyong" cloud function with the record's item_id, showing a progress hud until
 * the function answers, then opens the returned string through BuyUtil or shows an error.
 */
package com.daltatro.xiami.view.search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FunctionCallback;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultRecyclerViewAdapter extends RecyclerView.Adapter<SearchResultRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's own list, not a copy; getItemCount and onBindViewHolder read it directly on
     * every call.
     */
    public List<AVObject> data;
    private Context mContext;
    /**
     * May be null, in which case Glide loads fall back to the context.
     */
    private Fragment mFragment;
    /**
     * The flag is read at bind time for the reward line but at click time for the action, so
     * changing it alters clicks at once and labels only after rows are rebound.
     */
    public boolean isSearchTaobao = false;

    public SearchResultRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items) {
        mContext = context;
        mFragment = fragment;
        data = items;
    }

    /**
     * Expects the cell to contain the itemTitle, discount_price, orginal_price, quanPrice and
     * newTip views, and reads the matching record fields into them.
     */
    protected void SetDiscountInfo(AVObject item, View view){
        String itemTitle = item.getString("title");
        ((TextView)view.findViewById(R.id.itemTitle)).setText(itemTitle);
        String discountPrice = String.valueOf(Tools.getInstance().formatDouble2(item.getDouble("discount_price")));
        String mn = "\uffe5" + discountPrice;
        SpannableString msp = new SpannableString(mn);
        // The span starts at index 1 so the currency sign stays plain; for a formatted price of
        // "12.5" the five-character text is styled from index 1 to 5.
        msp.setSpan(new TextAppearanceSpan(mContext, R.style.priceTextStyle), 1, discountPrice.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)view.findViewById(R.id.discount_price)).setText(msp);
        TextView orginal = (TextView)view.findViewById(R.id.orginal_price);
        String orignalPrice = "\uffe5" + item.getNumber("price").toString();
        // setFlags replaces the paint's flags, so anti-aliasing is set again alongside the
        // strike-through.
        orginal.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        orginal.setText(orignalPrice);
        ((TextView)view.findViewById(R.id.quanPrice)).setText(item.getNumber("quan_price").toString() + "元券");

        TextView newTip = (TextView)view.findViewById(R.id.newTip);
        Number sell_num = item.getNumber("sell_num");
        // Counts above 100 show the sales figure; a count of 100 or less shows the fixed new-item
        // string.
        if(sell_num.intValue() > 100){
            String tip = "销量" + String.valueOf(sell_num);
            newTip.setText(tip);
        }else{
            newTip.setText(R.string.new_tip);
        }
    }

    /**
     * Loads the square image, then sets the flagship label and reward line that sit in the same
     * cell.
     */
    protected void SetPostImageView(AVObject item, View view){
        ImageView imageView = (ImageView)view.findViewById(R.id.itemImage);
        String url = item.getString("image");
        // Requests an image as wide as the half-screen cell, for example 540 on a 1080-pixel
        // screen.
        url = QiniuImageUtil.setWidth(url, Tools.getInstance().screenWidth / 2);
        url = QiniuImageUtil.setInterlace(url);
        // With a fragment, Glide ties the request to that fragment's lifecycle.
        if(mFragment != null) {
            Glide.with(mFragment).load(url).centerCrop().into(imageView);
        }else{
            Glide.with(mContext).load(url).centerCrop().into(imageView);
        }
        int side = Tools.getInstance().screenWidth / 2;
        ViewGroup.LayoutParams ll = imageView.getLayoutParams();
        ll.height = side;
        ll.width = side;
        imageView.setLayoutParams(ll);

        TextView isGood = (TextView)view.findViewById(R.id.store_is_good);
        // shop_name is checked for null before contains is called on it; a matching name shows the
        // fixed label, and anything else hides it with INVISIBLE so the cell layout does not
        // shift.
        if(item.getString("shop_name") != null && item.getString("shop_name").contains("旗舰")){
            isGood.setVisibility(View.VISIBLE);
            isGood.setText("旗舰店");
        }else{
            isGood.setVisibility(View.INVISIBLE);
        }

        // GONE removes the reward line and its space from this cell.
        if(isSearchTaobao){
            ((TextView)view.findViewById(R.id.xiabi)).setVisibility(View.GONE);
        }else {
            // The formula reduces to rate times discount_price times 0.036: rate 20 and price 50
            // give 0.2 × 50 × 0.9 × 0.2 × 20 = 36.
            double amt = ((item.getDouble("rate") / 100) * item.getDouble("discount_price") * 0.9 * 0.2) * 20;
            // The minimum of 1 applies before the int cast truncates, so 0.4 shows 1 and 1.7 also
            // shows 1.
            if (amt < 1) amt = 1;
            String xiabi = "返" + (int) amt + "虾币";
            ((TextView) view.findViewById(R.id.xiabi)).setText(xiabi);
        }

    }

    @Override
    public int getItemCount() {
        // Rounds up to whole rows: 7 items give 3 + 1 = 4 rows, 6 give 3, and an empty list gives
        // 0, so no row is bound.
        return data.size() % 2 == 0 ? (data.size() / 2) : ((data.size() / 2) + 1);
    }

    @Override
    @TargetApi(21)
    public void onBindViewHolder(ViewHolder holder, int position) {
        final View view = holder.mView;

        // Row position maps to list indexes 2p and 2p+1, so row 3 shows items 6 and 7.
        AVObject left_item = data.get(position * 2);
        View left_cell = view.findViewById(R.id.left_cell);
        SetPostImageView(left_item, left_cell);
        SetDiscountInfo(left_item, left_cell);

        int itemWidth = Tools.getInstance().screenWidth / 2;

        ViewGroup.LayoutParams cardParams = left_cell.getLayoutParams();
        cardParams.width = itemWidth;
        left_cell.setLayoutParams(cardParams);

        // The handler reads the record back from the tag, so it uses the item bound most recently
        // to this cell.
        left_cell.setTag(left_item);
        left_cell.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The flag is read at click time, not when the listener was attached.
                if(isSearchTaobao){
                    AVObject itemobj = (AVObject)v.getTag();
                    // The hud is shown before the background call, and every branch of done hides
                    // it again.
                    Tools.getInstance().ShowHud(mContext);
                    Map<String, Object> params = new HashMap<>();
                    params.put("item_id", itemobj.getString("item_id"));
                    // A returned string other than "error" is passed to BuyUtil to open; the
                    // literal "error" reports code 0, and an exception reports its own code.
                    AVCloud.callFunctionInBackground("gaoyong", params, new FunctionCallback<String>() {
                        @Override
                        public void done(String s, AVException e) {
                            if(e == null){
                                Tools.getInstance().HideHud();
                                if(!s.equals("error")) {
                                    // Both the BuyUtil call and ShowError need mContext to be an
                                    // Activity.
                                    BuyUtil.ShowTaobaoDetailByQuanUrl((Activity) mContext, s);
                                }else{
                                    Tools.getInstance().ShowError((Activity) mContext, 0);
                                }
                            }else{
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowError((Activity) mContext, e.getCode());
                            }
                        }
                    });
                }else {
                    // Without the flag, the record travels to ItemDetailActivity in the intent's
                    // "data" extra.
                    AVObject itemobj = (AVObject) v.getTag();
                    Intent in = new Intent(mContext, ItemDetailActivity.class);
                    in.putExtra("data", itemobj);
                    mContext.startActivity(in);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        });

        // Only a row with a second item fills the right cell; a final row of an odd-sized list
        // leaves it hidden.
        if(position * 2 + 1 < data.size()) {
            AVObject right_item = data.get(position * 2 + 1);
            View right_cell = view.findViewById(R.id.right_cell);
            // Rows are recycled, so a right cell hidden for a final row must be made visible again
            // here.
            right_cell.setVisibility(View.VISIBLE);
            SetPostImageView(right_item, right_cell);
            SetDiscountInfo(right_item, right_cell);
            ViewGroup.LayoutParams cardParams2 = right_cell.getLayoutParams();
            cardParams2.width = itemWidth;
            right_cell.setLayoutParams(cardParams2);


            right_cell.setTag(right_item);
            // Same click flow as the left cell, reading this cell's own tag.
            right_cell.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if(isSearchTaobao){
                        AVObject itemobj = (AVObject)v.getTag();
                        Tools.getInstance().ShowHud(mContext);
                        Map<String, Object> params = new HashMap<>();
                        params.put("item_id", itemobj.getString("item_id"));
                        AVCloud.callFunctionInBackground("gaoyong", params, new FunctionCallback<String>() {
                            @Override
                            public void done(String s, AVException e) {
                                if(e == null){
                                    Tools.getInstance().HideHud();
                                    if(!s.equals("error")) {
                                        BuyUtil.ShowTaobaoDetailByQuanUrl((Activity) mContext, s);
                                    }else{
                                        Tools.getInstance().ShowError((Activity) mContext, 0);
                                    }
                                }else{
                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowError((Activity) mContext, e.getCode());
                                }
                            }
                        });
                    }else {
                        AVObject itemobj = (AVObject) v.getTag();
                        Intent in = new Intent(mContext, ItemDetailActivity.class);
                        in.putExtra("data", itemobj);
                        mContext.startActivity(in);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }
            });
        }else{
            View right_cell = view.findViewById(R.id.right_cell);
            // INVISIBLE keeps the empty slot's space so the left cell stays half the width.
            right_cell.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row view holds both cells, which are found by id on every bind.
        View view
                = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_new_two_cell, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Keeps only the root row view; nothing is cached per cell.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

}
