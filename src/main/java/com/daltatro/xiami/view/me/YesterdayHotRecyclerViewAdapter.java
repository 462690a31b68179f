/*
 * Shows a list of item records as a grid of two items per row: row p puts items 2p and 2p+1 into
 * the left and right cells of one inflated two-cell layout. For each cell, SetPostImageView loads
 * a square picture half the screen wide and SetDiscountInfo fills in the title, prices, coupon and
 * sales tip. onBindViewHolder then sizes the cell and adds a click that opens the detail screen
 * with that record. The adapter keeps the caller's list itself, so changes to it appear only after
 * the usual adapter notify calls.
 */
package com.daltatro.xiami.view.me;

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

import com.avos.avoscloud.AVObject;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import java.util.List;

public class YesterdayHotRecyclerViewAdapter extends RecyclerView.Adapter<YesterdayHotRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's own list, not a copy; row count and item lookup both read it on every call.
     */
    public List<AVObject> data;
    private Context mContext;
    /**
     * May be null, in which case image loads fall back to the context instead of this fragment's
     * lifecycle.
     */
    private Fragment mFragment;

    public YesterdayHotRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items) {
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
        // The span starts at index 1 so the leading currency sign keeps the plain style and only
        // the digits get priceTextStyle; for a formatted price of "12.5" the text has five
        // characters and the span covers indices 1 to 5.
        msp.setSpan(new TextAppearanceSpan(mContext, R.style.priceTextStyle), 1, discountPrice.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView)view.findViewById(R.id.discount_price)).setText(msp);
        TextView orginal = (TextView)view.findViewById(R.id.orginal_price);
        String orignalPrice = "\uffe5" + item.getNumber("price").toString();
        // setFlags replaces the paint's flags rather than adding to them, so anti-aliasing is set
        // again alongside the strike-through.
        orginal.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        orginal.setText(orignalPrice);
        ((TextView)view.findViewById(R.id.quanPrice)).setText(item.getNumber("quan_price").toString() + "元券");

        TextView newTip = (TextView)view.findViewById(R.id.newTip);
        Number sell_num = item.getNumber("sell_num");
        // Counts above 100 show the real sales figure after the prefix; a count of 100 or less
        // shows the fixed new-item string.
        if(sell_num.intValue() > 100){
            String tip = "销量" + String.valueOf(sell_num);
            newTip.setText(tip);
        }else{
            newTip.setText(R.string.new_tip);
        }
    }

    /**
     * Rewrites the record's image URL through QiniuImageUtil to ask for the cell width and
     * interlacing, then forces the view to a square of that size.
     */
    protected void SetPostImageView(AVObject item, View view){
        ImageView imageView = (ImageView)view.findViewById(R.id.itemImage);
        String url = item.getString("image");
        // Requests an image exactly as wide as the half-screen cell; on a 1080-pixel screen that
        // is 540.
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
    }

    @Override
    public int getItemCount() {
        // Rounds up: 7 items give 4 rows; the last row's right cell is hidden when it has no item.
        return (data.size() + 1) / 2;
    }

    @Override
    @TargetApi(21)
    public void onBindViewHolder(ViewHolder holder, int position) {
        View view = holder.mView;

        // Row position maps to list indexes 2p and 2p+1, so row 3 shows items 6 and 7.
        AVObject left_item = data.get(position * 2);
        View left_cell = view.findViewById(R.id.left_cell);
        SetPostImageView(left_item, left_cell);
        SetDiscountInfo(left_item, left_cell);

        int itemWidth = Tools.getInstance().screenWidth / 2;

        ViewGroup.LayoutParams cardParams = left_cell.getLayoutParams();
        cardParams.width = itemWidth;
        left_cell.setLayoutParams(cardParams);

        // The click handler reads the record back from the tag, so it acts on the item bound most
        // recently to this cell; the transition call needs mContext to be an Activity.
        left_cell.setTag(left_item);
        left_cell.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AVObject itemobj = (AVObject)v.getTag();
                Intent in = new Intent(mContext, ItemDetailActivity.class);
                in.putExtra("data", itemobj);
                mContext.startActivity(in);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        View right_cell = view.findViewById(R.id.right_cell);
        // On an odd-sized list the final row has no right item; INVISIBLE rather than GONE keeps
        // its space so the left cell stays half the width.
        if (position * 2 + 1 >= data.size()) {
            right_cell.setVisibility(View.INVISIBLE);
            return;
        }
        // Rows are recycled, so a right cell hidden for a final row must be shown again when the
        // holder is bound to a full row.
        right_cell.setVisibility(View.VISIBLE);
        AVObject right_item = data.get(position * 2 + 1);
        SetPostImageView(right_item, right_cell);
        SetDiscountInfo(right_item, right_cell);
        ViewGroup.LayoutParams cardParams2 = right_cell.getLayoutParams();
        cardParams2.width = itemWidth;
        right_cell.setLayoutParams(cardParams2);


        right_cell.setTag(right_item);
        right_cell.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                AVObject itemobj = (AVObject)v.getTag();
                Intent in = new Intent(mContext, ItemDetailActivity.class);
                in.putExtra("data", itemobj);
                mContext.startActivity(in);
                ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row view holds both cells, and left_cell and right_cell are looked up inside it on
        // every bind.
        View view
                = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_new_two_cell, parent, false);
        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

}
