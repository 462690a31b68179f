/*
 * Binds product JSON objects to pdd_like_item_cell cells sized to about a third of the screen
 * width. Each bind loads a resized, rounded image and fills the title, the price after the coupon,
 * the coupon badge, the rebate label and the monthly sales. The rebate label is styled by the
 * current user's is_vip flag. The adapter keeps its own copy of the items, and tapping a cell
 * opens DyItemDetailActivity with that item's JSON.
 */
package com.daltatro.xiami.view.dy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;
import com.youth.banner.util.BannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DyItemLikeRecyclerViewAdapter
        extends RecyclerView.Adapter<DyItemLikeRecyclerViewAdapter.ViewHolder> {
    /**
     * The constructor and setData copy entries in, so later changes to the caller's list do not
     * affect the displayed rows.
     */
    private List<JSONObject> items = new ArrayList<>();
    public DyItemLikeRecyclerViewAdapter(List<JSONObject> items) {
        this.items.addAll(items);
    }

    /**
     * A missing title shows as an empty string; the other fields read through fastjson's value
     * getters, so missing numbers count as zero.
     */
    protected void bindItemText(JSONObject item, View view){
        String title = item.getString("title");
        if (title == null){
            title = "";
        }
        TextView textView = (TextView) view.findViewById(R.id.itemTitle);
        textView.setText(title);

        // The price after the coupon is price minus the coupon as an int: price 29.9 with coupon 5
        // gives 24.9, which is then formatted by getShowNumStr.
        String disPriceText = "券后¥ " + Tools.getInstance().getShowNumStr(item.getDoubleValue("price")-item.getIntValue("coupon_discount"));
        textView = (TextView) view.findViewById(R.id.discount_price);
        textView.setText(disPriceText);

        textView = (TextView) view.findViewById(R.id.quan_price);
        ImageView quanBg = (ImageView) view.findViewById(R.id.quanbg);
        // A coupon below 1, including a missing one read as 0, hides both the badge background and
        // its text.
        if (item.getLongValue("coupon_discount")<1){
            quanBg.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
        } else {
            quanBg.setVisibility(View.VISIBLE);
            textView.setVisibility(View.VISIBLE);
            String quan = String.format(Locale.CHINESE,"%d元 券", item.getLongValue("coupon_discount"));
            textView.setText(quan);
        }

        double money = item.getDoubleValue("fanli");
        String moneyStr = Tools.getInstance().getShowNumStr32(money);
        TextView txt_money = view.findViewById(R.id.yong);
        txt_money.setText(String.format(Locale.CHINESE,"返¥%s", moneyStr));
        LCObject user = LCUser.getCurrentUser();
        // A signed-out user (null) counts as non-VIP; only is_vip == 1 gets the gold style.
        int is_vip = user != null ? user.getInt("is_vip") : 0;
        if (is_vip==1) {
            txt_money.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_search_bg10));
            txt_money.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gold));
        } else {
            txt_money.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_liner_color8));
            txt_money.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        }

        TextView txtView = view.findViewById(R.id.sale);
        // From 10000 up, sales are shown in units of 万: 25000 becomes 2.5, formatted by
        // getShowNumStr.
        if (item.getLongValue("sell_num")>=10000){
            double sellNum = item.getLongValue("sell_num")/10000.0;
            txtView.setText(String.format(Locale.CHINESE,"月%s万", Tools.getInstance().getShowNumStr(sellNum)));
        } else
            txtView.setText(String.format(Locale.CHINESE,"月%d", item.getLongValue("sell_num")));

    }

    /**
     * The image is requested at 32% of the screen width minus 16dp. For example, 1080 pixels with
     * dp2px(16) = 48 gives (1080 - 48) * 0.32 = 330.24, truncated to 330. The same square size is
     * used for the Glide override. The index parameter is not read.
     */
    protected void bindItemImage(JSONObject item, View view, int i){
        int imageWidth = (int)((Tools.getInstance().screenWidth - BannerUtils.dp2px(16)) * 0.32);
        ImageView itemImage = (ImageView) view.findViewById(R.id.itemImage);
        String image = item.getString("image");
        String imageUrl = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(image, imageWidth));
        if (FixMemLeak.ActivityNoDestory(view.getContext())) {
            RequestOptions requestOptions;
            requestOptions = new RequestOptions()
                    .transform(new RoundedCorners(15));
            GlideApp.with(view.getContext())
                    .load(imageUrl)
                    .apply(requestOptions)
                    .override(imageWidth, imageWidth)
                    .into(itemImage);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int i) {
        final JSONObject item = items.get(i);
        bindItemImage(item, holder.cellView, i);
        bindItemText(item, holder.cellView);
        // The cell is set to 33% of the same width, slightly wider than the 32% image.
        int w = (int)((Tools.getInstance().screenWidth - BannerUtils.dp2px(16)) * 0.33);
        ViewGroup.LayoutParams lpp = holder.cellView.getLayoutParams();
        lpp.width = w;
        holder.cellView.setLayoutParams(lpp);

        // The tag carries the bound item, so the listener reads the current item from the view.
        holder.cellView.setTag(item);
        holder.cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to Activity for the transition, so cells must be inflated
                // under an Activity.
                if (FixMemLeak.ActivityNoDestory(v.getContext())) {
                    JSONObject item = (JSONObject)v.getTag();
                    Intent it = new Intent(v.getContext(), DyItemDetailActivity.class);
                    it.putExtra("data", item.toJSONString());
                    v.getContext().startActivity(it);                                                //启动detail页面
                    ((Activity)v.getContext()).overridePendingTransition(R.anim.slide_left,R.anim.anim_no);   //切换动画
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pdd_like_item_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the contents without notifying RecyclerView; the caller has to trigger a refresh.
     */
    public void setData(List<JSONObject> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * Keeps the inflated root; child views are looked up with findViewById on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }
}
