/*
 * Fills each two-row product cell of a RecyclerView from a list of LeanCloud item records.
 * onBindViewHolder first sets the image and the optional sales rank, then writes the text fields,
 * then tags the cell with its record so a tap can open ItemDetailActivity. Text styling is built
 * with SpannableString spans whose start and end indexes are fixed to the literal prefixes of each
 * format string. The VIP styling of the rebate label follows the currently logged-in user, read
 * again on every bind.
 */
package com.daltatro.xiami.view.itemDetail;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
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
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ItemLikeRecyclerViewAdapter
        extends RecyclerView.Adapter<ItemLikeRecyclerViewAdapter.ViewHolder> {

    /**
     * Owned list that backs getItemCount. The constructor and setData copy elements into it, so
     * later changes to the caller's list are not seen.
     */
    private List<LCObject> mValues = new ArrayList<>();
    /**
     * When true, each cell shows its 1-based list position as a rank badge; read on every bind, so
     * flipping it only shows after a rebind.
     */
    public boolean sortBySales=false;

    public ItemLikeRecyclerViewAdapter(List<LCObject> items) {
        mValues.addAll(items);
    }

    /**
     * Writes title, sales count, coupon price, coupon badge, rebate, struck-through original price
     * and shop name into one cell's views.
     */
    protected void bindItemInfo(LCObject item, View view){
        String title = item.getString("title");
        String item_url = item.getString("item_url");
        if(title==null){title="";}
        SpannableString ss;
        // A missing URL or one containing "taobao" gets a plain title. Any other URL gets two
        // leading spaces: the first is replaced by a 40x40 logo image span, and the second stays
        // as a gap before the text.
        if(item_url == null||item_url.contains("taobao")){
            ss = new SpannableString(title);
        }else {
            ss = new SpannableString("  "+title);
            if(view.getContext()!=null) {
                Drawable drawable = view.getContext().getResources().getDrawable(R.drawable.tmalllogo);
                drawable.setBounds(0, 0, 40, 40);//第一0是距左边距离，第二0是距上边距离，40分别是长宽
                CenterAlignImageSpan span = new CenterAlignImageSpan(drawable);
                ss.setSpan(span, 0, 1, ImageSpan.ALIGN_BASELINE);
            }
        }
        TextView itemTitleView = (TextView) view.findViewById(R.id.itemTitle);
        itemTitleView.setText(ss);
        TextView saleView = (TextView) view.findViewById(R.id.sale);
        String sellRate = String.format(Locale.CHINESE, "已售%d件",item.getLong("sell_num"));
        // Large counts switch to a one-decimal ten-thousands form. For example, 12345 gives 12345
        // / 10000.0 = 1.2345, printed as 1.2.
        if(item.getLong("sell_num") >= 10000) {
            sellRate = String.format(Locale.CHINESE, "已售%.1f万", item.getLong("sell_num") / 10000.0);
        }
        saleView.setText(sellRate);

        String str = "券后¥ " + Tools.getInstance().getShowNumStr(item.getDouble("discount_price"));
        SpannableString ss2 = new SpannableString(str);
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        // The prefix before the number is four characters (two characters, the yen sign, a space),
        // so bolding starts at index 4 and covers only the amount. The 0–3 size span shrinks the
        // prefix but leaves the space at normal size.
        ss2.setSpan(span,4,str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan span1 = new RelativeSizeSpan(0.6f);//0.6f表示默认字体大小的60%,相对大小
        ss2.setSpan(span1,0,3,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView discount_price = (TextView) view.findViewById(R.id.discount_price);
        discount_price.setText(ss2);


        TextView quan_priceView = (TextView) view.findViewById(R.id.quan_price);
        ImageView quanbg = (ImageView) view.findViewById(R.id.quanbg);

        // Coupons under 1 hide both the badge background and its text. Both are set explicitly in
        // each branch because recycled cells keep the visibility set by their previous item.
        if (item.getLong("quan_price") < 1) {
            quanbg.setVisibility(View.GONE);
            quan_priceView.setVisibility(View.GONE);
        } else {
            quanbg.setVisibility(View.VISIBLE);
            quan_priceView.setVisibility(View.VISIBLE);
            quan_priceView.setText(String.format(Locale.CHINESE,"%d元 券",item.getLong("quan_price")));
        }

        TextView yongView = (TextView) view.findViewById(R.id.yong);
        String fan_str = Tools.getInstance().getShowNumStr32(item.getDouble("fanli"));
        yongView.setText(String.format(Locale.CHINESE,"返¥%s",fan_str));

        LCObject user = LCUser.getCurrentUser();
        int is_vip = 0;
        if(user!=null){
            is_vip = user.getInt("is_vip");
        }
        // Only is_vip equal to 1 gets the gold style; no user or any other value falls to the
        // primary-colour style.
        if(is_vip==1){
            yongView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_search_bg10));
            yongView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gold));
        }else{
            yongView.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_liner_color8));
            yongView.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        }

        TextView priceView = (TextView) view.findViewById(R.id.price);
        String strPrice = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(item.getDouble("price")));
        SpannableString ss3 = new SpannableString(strPrice);
        StrikethroughSpan span2 = new StrikethroughSpan();//添加中间线
        // The struck span starts at 3 to skip the two-character label and its space, so only the
        // price is crossed out.
        ss3.setSpan(span2,3,strPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(ss3);

        TextView shopNameView = (TextView) view.findViewById(R.id.shopName);
        shopNameView.setText(item.getString("shop_name"));
    }

    protected void bindImageAndRank(LCObject item, View view, int position){
        // The image is 48% of screen width, square; on a 1080-px screen that is (int)518.4 = 518.
        // The same size goes into the image URL and the Glide override, so the server-sized image
        // needs no further scaling.
        int mImageSize = (int) (Tools.getInstance().screenWidth * 0.48);
        ImageView productImg = (ImageView) view.findViewById(R.id.itemImage);
        String imgStr = null;
        imgStr = QiniuImageUtil.setWidth(item.getString("image"), mImageSize);
        imgStr = QiniuImageUtil.setInterlace(imgStr);

        // Glide is only started while the cell's context activity is still alive.
        if (FixMemLeak.ActivityNoDestory(view.getContext())) {
            GlideApp.with(view.getContext())
                    .load(imgStr)
                    .centerCrop()
                    .override(mImageSize,mImageSize)
                    .into(productImg);
        }

        TextView rankNumView = (TextView) view.findViewById(R.id.rankNum);
        ImageView rankBg = (ImageView) view.findViewById(R.id.rank_bg);
        if(sortBySales){
            rankNumView.setVisibility(View.VISIBLE);
            rankNumView.setText(String.valueOf(position+1));
            rankBg.setVisibility(View.VISIBLE);
        }else {
            rankNumView.setVisibility(View.GONE);
            rankBg.setVisibility(View.GONE);
        }
    }

    /**
     * The record is stored as the view's tag and read back in the click handler, so the handler
     * always uses the item last bound to this recycled cell. The cast to Activity requires the
     * cell's context to be an Activity.
     */
    @Override
    @TargetApi(21)
    public void onBindViewHolder(final ViewHolder holder, int position) {
        LCObject item = mValues.get(position);
        bindImageAndRank(item,holder.cellView,position);
        bindItemInfo(item, holder.cellView);
        View view = holder.cellView;
        view.setTag(item);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FixMemLeak.ActivityNoDestory(v.getContext())) {
                    LCObject tag = (LCObject) v.getTag();
                    Intent intent = new Intent(v.getContext(), ItemDetailActivity.class);
                    intent.putExtra("item_id", tag.getString("item_id"));
                    v.getContext().startActivity(intent);
                    ((Activity)v.getContext()).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_like_item_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Replaces the contents without notifying; the caller must notify the adapter for the new data
     * to appear.
     */
    public void setData(List<LCObject> data){
        mValues.clear();
        mValues.addAll(data);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }
}
