/*
 * Shows a list of JSON product records as fixed-width cells, each one third of the screen wide,
 * with a square image, a short title, a styled discounted price and a struck-through original
 * price. onBindViewHolder forwards to bindViewHolder, which calls bindCellImage and bindCellText
 * and then sets the cell width. Image loads are tied to the fragment when one was given, otherwise
 * to the context. Every cell's click opens DyItemsActivity with the same plain intent, and the
 * handler casts the context to Activity to set the slide transition.
 */
package com.daltatro.xiami.view.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.douyin.DyItemsActivity;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;

public class DouyinCellRecyclerViewAdapter extends RecyclerView.Adapter {
    private Context context;
    private Fragment fragment;

    /**
     * The adapter keeps the caller's list reference rather than a copy, so changes the owner makes
     * appear after a notify; getItemCount reads its size.
     */
    public List<JSONObject> items;

    @TargetApi(21)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns this adapter's ViewHolder.
        bindViewHolder( (ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return inflateViewHolder(parent, viewType);
    }

    public DouyinCellRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> items){
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }



    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Passing the parent with attachToRoot false gives the view layout params from the XML,
        // which the later getLayoutParams calls modify; RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dy_item_cell, parent, false);
        return new ViewHolder(view);
    }


    @TargetApi(21)
    public void bindViewHolder(ViewHolder holder, int position)  {

        JSONObject item = items.get(position);
        bindCellImage(item, holder.itemView, position);
        bindCellText(item, holder.itemView);

        // Integer division, e.g. a 1080 px screen gives 360 px cells and 1081 px also gives 360.
        int cellWidth = Tools.getInstance().screenWidth / 3;
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        layoutParams.width = cellWidth;

        holder.itemView.setLayoutParams(layoutParams);

        holder.itemView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The intent carries no extras, so the opened screen is the same whichever
                    // item was tapped.
                    Intent _intent = new Intent(context, DyItemsActivity.class);
                    context.startActivity(_intent);

                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                }
            });


    }




    protected void bindCellImage(JSONObject item, View itemView, int position){

        ImageView imageView = (ImageView) itemView.findViewById(R.id.itemImage);
        String itemImg = item.getString("itempic");

        int w = Tools.getInstance().screenWidth/3;

        // With a fragment the request follows the fragment's lifecycle; without one it follows the
        // context.
        if(null != fragment){
            GlideApp.with(fragment)
                    .load(itemImg)
                    .override(w, w)
                    .into(imageView);
        }else {
            GlideApp.with(context)
                    .load(itemImg)
                    .override(w, w)
                    .into(imageView);
        }

        // The image and its parent container are both forced to the same square size as the Glide
        // override, so the decoded bitmap matches the view.
        int imgW = Tools.getInstance().screenWidth/3;
        ViewGroup.LayoutParams layoutParams =imageView.getLayoutParams();
        layoutParams.width = imgW;
        layoutParams.height = imgW;
        imageView.setLayoutParams(layoutParams);

        ViewGroup imageParent = itemView.findViewById(R.id.imageParent);
        ViewGroup.LayoutParams p = imageParent.getLayoutParams();

        p.width = imgW;
        p.height = imgW;

        imageParent.setLayoutParams(p);

    }

    protected void bindCellText(JSONObject item, View itemView){
        String shortTitle = item.getString("itemshorttitle");

        ((TextView)itemView.findViewById(R.id.itemTitle)).setText(shortTitle);

        // 折扣价
        String priceStr = Tools.getInstance().getShowNumStr(item.getDouble("itemendprice"));
        // 原价= 折扣价 + 优惠券面值
        String priceStr2 = "¥"+Tools.getInstance().getShowNumStr(item.getDouble("itemendprice")+item.getIntValue("couponmoney"));

        // The span covers indices 1 to priceStr.length()+1, i.e. the digits after the currency
        // sign; for "¥19.9" it styles "19.9" and leaves "¥" in the default style.
        String priceStr1 = "¥"+priceStr;
        Spannable word = new SpannableString(priceStr1);
        word.setSpan(new TextAppearanceSpan(context, R.style.priceTextStyle), 1, priceStr.length()+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView textSubTitle2 = ((TextView)itemView.findViewById(R.id.discount_price));
        textSubTitle2.setText(word);


        TextView textSubTitle = ((TextView)itemView.findViewById(R.id.orginal_price));
        // setFlags replaces all paint flags, leaving only strike-through and anti-aliasing on this
        // view.
        textSubTitle.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        textSubTitle.setText(priceStr2);

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view the superclass stores; bindViewHolder works only through it.
         */
        public final View itemView;

        public ViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }
}
