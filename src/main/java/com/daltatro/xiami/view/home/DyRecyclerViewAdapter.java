/*
 * Binds a list of product JSON objects into a grid with two items per row: row i shows items 2i
 * and 2i+1, so getItemCount returns half the list rounded up. onBindViewHolder fills each cell
 * through bindItemImage (picture and preview badge) and bindItemText (title, sales, coupon,
 * prices, rebate, shop). It then sizes each cell to half the screen width and makes a tap open
 * DyItemDetailActivity with the item's JSON. The list is held by reference, so the owner changes
 * it and then notifies the adapter.
 */
package com.daltatro.xiami.view.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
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

public class DyRecyclerViewAdapter extends RecyclerView.Adapter<DyRecyclerViewAdapter.ViewHolder> {
    private Context context;
    private Fragment fragment;
    /**
     * This is the caller's list itself, so the owner's changes show after its notify calls.
     */
    public List<JSONObject> items;

    public DyRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> data) {
        this.context = context;
        this.fragment = fragment;
        this.items = data;
    }

    protected void bindItemText(JSONObject jsonObject, View view) {
        TextView title = (TextView) view.findViewById(R.id.title);

        String titleText = jsonObject.getString("title");
        // Two leading spaces: the first is covered by the icon span and the second separates the
        // icon from the title.
        SpannableString ss = new SpannableString("  "+titleText);
        Drawable dw_cat = null;
        if (this.context != null) {
            // The context is used first here, while bindItemImage prefers the fragment; the
            // fragment's context is used only when no context was given.
            dw_cat = this.context.getResources().getDrawable(R.drawable.dy2);
        } else {
            dw_cat = this.fragment.getContext().getResources().getDrawable(R.drawable.dy2);
        }
        dw_cat.setBounds(0,0,40,40);//第一0是距左边距离，第二0是距上边距离，40分别是长宽
        ss.setSpan(new CenterAlignImageSpan(dw_cat),0,1, ImageSpan.ALIGN_BASELINE);
        title.setText(ss);

        TextView sale = (TextView) view.findViewById(R.id.sale);

        // Below 10000 the count is shown whole, e.g. 8520 gives "月销8520件"; at 10000 or more it is
        // shown in units of ten thousand with one decimal, e.g. 12345 gives "月销1.2万".
        String sale_num = String.format(Locale.CHINESE,"月销%d件", jsonObject.getLongValue("sell_num"));
        if (jsonObject.getLongValue("sell_num") >= 10000) {

            sale_num = String.format(Locale.CHINESE,"月销%.1f万", jsonObject.getLongValue("sell_num") / 10000.0);
        }
        sale.setText(sale_num);

        TextView quanPrice = (TextView) view.findViewById(R.id.quanPrice);
        ImageView quanbg = (ImageView) view.findViewById(R.id.quanbg);
        // The coupon label and its background show only for a positive discount, and the label
        // prints the discount as an integer.
        if (jsonObject.getDoubleValue("coupon_discount") > 0) {
            String quanPriceTxt = "";
            quanPriceTxt = String.format(Locale.CHINESE,"%d元 券", jsonObject.getIntValue("coupon_discount"));
            quanPrice.setText(quanPriceTxt);
            quanPrice.setVisibility(View.VISIBLE);
            quanbg.setVisibility(View.VISIBLE);
        } else {
            quanPrice.setVisibility(View.GONE);
            quanbg.setVisibility(View.GONE);
        }

        TextView discount_price = (TextView) view.findViewById(R.id.discount_price);
        // The post-coupon price is price minus coupon_discount, e.g. 59.9 - 10 gives 49.9,
        // formatted by getShowNumStr; a missing discount counts as 0.
        String pricetxt = String.format(Locale.CHINESE,"券后¥ %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price") - jsonObject.getDoubleValue("coupon_discount")));
        SpannableString spannableString = new SpannableString(pricetxt);
        // The prefix "券后¥ " is four characters, so characters 0 to 3 are shrunk to 60% and the
        // amount from index 4 on is bold.
        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 4, pricetxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.6f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discount_price.setText(spannableString);

        TextView shareTxt = (TextView) view.findViewById(R.id.shareTxt);
        String fanli = Tools.getInstance().getShowNumStr32(jsonObject.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE,"预估返¥%s", fanli));

        // VIP status is read from the signed-in user on every bind; with no user, the non-VIP
        // style is used.
        int is_vip= 0;
        LCObject user=LCUser.getCurrentUser();
        if(user!=null){
            is_vip= user.getInt("is_vip");
        }
        if(is_vip==1){
            shareTxt.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gold));
        }else{
            shareTxt.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        }

        //原价
        TextView price=(TextView) view.findViewById(R.id.price);
        // The raw price string is shown, and the strike starts after the three-character "原价 "
        // prefix, so only the amount is struck through.
        String priceText=String.format(Locale.CHINESE,"原价 %s",jsonObject.getString("price"));
        SpannableString delspannableString = new SpannableString(priceText);
        delspannableString.setSpan(new StrikethroughSpan(),3,priceText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(delspannableString);


        TextView shopName=(TextView) view.findViewById(R.id.shopName);
        shopName.setText(jsonObject.getString("shopname"));
    }

    protected void bindItemImage(JSONObject jsonObject, View view) {
        ImageView itemImage = view.findViewById(R.id.itemImage);
        String image = jsonObject.getString("image");
        int radius = 20;
        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(radius));
        // Images are requested square at half the screen width, the same width given to each cell.
        int imageWidth = Tools.getInstance().screenWidth / 2;
        // With a fragment, Glide ties the load to its lifecycle; otherwise it uses the context.
        if (this.fragment != null) {
            GlideApp.with(this.fragment).load(image).apply(requestOptions).placeholder(R.drawable.pic_bg).override(imageWidth, imageWidth).into(itemImage);
        } else {
            GlideApp.with(this.context).load(image).apply(requestOptions).placeholder(R.drawable.pic_bg).override(imageWidth, imageWidth).into(itemImage);
        }

        TextView store_is_good=view.findViewById(R.id.store_is_good);
        Date now=new Date();
        // Starting at now means a date that fails to parse leaves the badge hidden, because now is
        // not after now; a missing value gives null and also hides it.
        Date couponStartTime=now;
        try {
            couponStartTime= jsonObject.getDate("coupon_start_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a coupon start time in the future shows the preview badge.
        if(couponStartTime!=null && couponStartTime.after(now)){
            store_is_good.setVisibility(View.VISIBLE) ;
            store_is_good.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            store_is_good.setText("预告");
        }else{
            store_is_good.setVisibility(View.GONE) ;
        }




    }

    @TargetApi(21)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        View cellView = viewHolder.cellView;
        // Row i maps to item 2i on the left and 2i+1 on the right, e.g. row 2 shows items 4 and 5.
        int leftPos = i * 2;
        JSONObject jsonObject = this.items.get(leftPos);
        View leftCell = cellView.findViewById(R.id.left_cell);
        bindItemImage(jsonObject, leftCell);
        bindItemText(jsonObject, leftCell);

        int cellWidth = Tools.getInstance().screenWidth / 2;
        ViewGroup.LayoutParams layoutParams = leftCell.getLayoutParams();
        layoutParams.width = cellWidth ;
        leftCell.setLayoutParams(layoutParams);


        // The tag carries the bound object, so a tap opens the item now in this recycled cell
        // rather than one from an earlier bind.
        leftCell.setTag(jsonObject);
        leftCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject jsonObject = (JSONObject) view.getTag();
                // The cast below requires the adapter's context to be an Activity.
                Intent intent = new Intent(context ,  DyItemDetailActivity.class) ;
                intent.putExtra("data", jsonObject.toJSONString());
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        int rightPos = leftPos + 1;
        // With an odd list size, the last row has no right item.
        if (rightPos < this.items.size()) {
            JSONObject jsonObject2 = this.items.get(rightPos);
            View rightCell = cellView.findViewById(R.id.right_cell);
            // Made visible again because a recycled row may have been hidden as the last row of an
            // odd-sized list.
            rightCell.setVisibility(View.VISIBLE);
            bindItemImage(jsonObject2, rightCell);
            bindItemText(jsonObject2, rightCell);

            ViewGroup.LayoutParams layoutParams1 = rightCell.getLayoutParams();
            layoutParams1.width = cellWidth ;
            rightCell.setLayoutParams(layoutParams1);


            rightCell.setTag(jsonObject2);
            rightCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject jsonObject = (JSONObject) view.getTag();
                    Intent intent = new Intent(context ,  DyItemDetailActivity.class) ;
                    intent.putExtra("data", jsonObject.toJSONString());
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
            // Returns so the hiding below applies only to a row with no right item.
            return;
        }
        // INVISIBLE rather than GONE keeps the right slot's space in the row.
        cellView.findViewById(R.id.right_cell).setVisibility(View.INVISIBLE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_new_two_cell, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Half the list rounded up: 20 items give 10 rows, 21 give 11.
        if (this.items.size() % 2 == 0) {
            return this.items.size() / 2;
        }
        return (this.items.size() / 2) + 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View v) {
            super(v);
            this.cellView = v;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same two-cell layout, so there is one view type.
        return 0;
    }
}
