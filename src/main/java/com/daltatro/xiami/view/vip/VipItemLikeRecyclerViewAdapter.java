/*
 * Binds product JSON objects to list cells. Each cell gets an image, a title, the coupon-adjusted
 * price, a coupon badge, a rebate label styled by the user's VIP flag, and sales text. Tapping a
 * cell opens VipItemDetailActivity with the item's JSON. The adapter keeps its own copy of the
 * item list, filled by the constructor and replaced by setData.
 */
package com.daltatro.xiami.view.vip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

/**
 * The adapter's own list. The constructor and setData copy into it, so later changes to the
 * caller's list are not seen.
 */
public class VipItemLikeRecyclerViewAdapter extends RecyclerView.Adapter<VipItemLikeRecyclerViewAdapter.ViewHolder> {    private List<JSONObject> items = new ArrayList<>();

    public VipItemLikeRecyclerViewAdapter(List<JSONObject> items) {
        this.items.addAll(items);
    }

    /**
     * The discounted price is price minus coupon_discount. For example, price 59.9 with coupon
     * 10.5 shows 券后¥ followed by 49.4, formatted by getShowNumStr. sell_num has "率"
     * removed and ".00%" shortened to "%".
     */
    protected void bindItemInfo(@NonNull JSONObject item, View view) {
        String goodsTitle = item.getString("title");
        // A missing title shows as empty text.
        if (goodsTitle == null) {
            goodsTitle = "";
        }
        ((TextView)view.findViewById(R.id.itemTitle)).setText(goodsTitle);
        ((TextView)view.findViewById(R.id.discount_price)).setText("券后¥" + Tools.getInstance().getShowNumStr(item.getDoubleValue("price") - item.getDoubleValue("coupon_discount")));
        TextView quanPrice = (TextView)view.findViewById(R.id.quan_price);
        ImageView quanbg = (ImageView)view.findViewById(R.id.quanbg);
        // A zero or negative coupon hides both the badge background and its text.
        if (item.getDoubleValue("coupon_discount") <= 0) {
            quanbg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        } else {
            quanbg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
            quanPrice.setText(String.format(Locale.CHINESE, "%s元 券", Tools.getInstance().getShowNumStr(item.getDoubleValue("coupon_discount"))));
        }
        // The rebate is formatted with getShowNumStr32, while prices use getShowNumStr.
        String yongValue = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        TextView yongTv = view.findViewById(R.id.yong);
        yongTv.setText(String.format(Locale.CHINESE, "返¥%s", yongValue));
        LCObject currentUser = LCUser.getCurrentUser();
        // With no logged-in user the cell counts as non-VIP; only is_vip equal to 1 selects the
        // gold style.
        boolean isVip = (currentUser != null ? currentUser.getInt("is_vip") : 0) == 1;
        if (isVip) {
            yongTv.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_search_bg10));
            yongTv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gold));
        } else {
            yongTv.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_liner_color8));
            yongTv.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        }
        ((TextView)view.findViewById(R.id.sale)).setText(item.getString("sell_num").replace("率", "").replace(".00%", "%"));
    }

    protected void loadItemImage(@NonNull JSONObject item, View view,  int position) {
        // The image side is 32% of the screen width minus 16 dp. On a 1080 px screen where 16 dp
        // is 48 px, (1080 − 48) × 0.32 = 330.24, which truncates to 330 px. The same value sizes
        // the image URL and Glide's override, so the image is square.
        int imageWidth = (int) ((Tools.getInstance().screenWidth - BannerUtils.dp2px(16)) * 0.32);
        ImageView itemImage = (ImageView)view.findViewById(R.id.itemImage);
        String itemImageUrl = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(item.getString("image"), imageWidth));
        if (FixMemLeak.ActivityNoDestory(view.getContext())) {
            RequestOptions myOptions = RequestOptions.bitmapTransform(new RoundedCorners(15));
            GlideApp.with(view.getContext()).load(itemImageUrl)
                    .apply(myOptions)
                    .override(imageWidth, imageWidth)
                    .into(itemImage);

        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ViewHolder holder, int position) {
        JSONObject data = this.items.get(position);
        loadItemImage(data, holder.itemView, position);
        bindItemInfo(data, holder.itemView);
        // The cell is set to 33% of the same width, one percent wider than its image: 1032 × 0.33
        // = 340.56, which gives 340 px on the screen above.
        int mColumnWidth = (int) ((Tools.getInstance().screenWidth - BannerUtils.dp2px(16)) * 0.33);
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        layoutParams.width = mColumnWidth;
        holder.itemView.setLayoutParams(layoutParams);
        View view = holder.itemView;
        // The item is stored as the view's tag, and the click handler reads it back from there.
        view.setTag(data);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FixMemLeak.ActivityNoDestory(v.getContext())) {

                    JSONObject product = (JSONObject) v.getTag();
                    Intent intent = new Intent(v.getContext(), VipItemDetailActivity.class);
                    // The detail screen receives the item as a JSON string under the "data" extra.
                    intent.putExtra("data", product.toJSONString());
                    v.getContext().startActivity(intent);
                    ((Activity) v.getContext())
                            .overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        });
    }

    /**
     * Every cell uses the pdd_like_item_cell layout; there is a single view type.
     */
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.pdd_like_item_cell, parent, false));
    }

    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Replaces the contents without notifying, so the caller must call a notify method afterwards
     * for the list to redraw.
     */
    public void setData(List<JSONObject> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    /**
     * itemView refers to the same view passed to the base ViewHolder.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {        public final View itemView;

        public ViewHolder(View view) {
            super(view);
            this.itemView = view;
        }
    }
}
