/*
 * Binds product JSON objects into fixed-width cards and opens JdItemDetailActivity with the tapped
 * item. onBindViewHolder loads the image, fills the text fields and sets the card width to 33% of
 * the screen width minus 16 dp. The adapter keeps its own copy of the items, which setData
 * replaces. setData does not notify the adapter, so callers must refresh it themselves.
 */
package com.daltatro.xiami.view.jd;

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

public class JdItemLikeRecyclerViewAdapter extends RecyclerView.Adapter<JdItemLikeRecyclerViewAdapter.ViewHolder> {

    private List<JSONObject> items;

    public JdItemLikeRecyclerViewAdapter(List<JSONObject> items) {
        // The passed list is copied, so later changes to the caller's list do not reach the
        // adapter; setData is the way to replace the items.
        this.items = new ArrayList<>();
        this.items.addAll(items);
    }

    /**
     * A missing title is shown as empty text. The final price is price minus coupon_discount:
     * price 59.9 with coupon_discount 10 gives 49.9 before getShowNumStr formats it.
     */
    protected void bindItemInfo(JSONObject item, final View view) {

        String itemTitle = item.getString("title");
        if (null == itemTitle) {
            itemTitle = "";
        }
        //设置标题
        TextView title_view = view.findViewById(R.id.itemTitle);
        title_view.setText(itemTitle);
        // 设置最终价格
        String final_price = Tools.getInstance().getShowNumStr(item.getDoubleValue("price") - item.getDoubleValue("coupon_discount"));
        TextView discount_price = view.findViewById(R.id.discount_price);
        final_price = "券后¥" + final_price;
        discount_price.setText(final_price);

        TextView quan_price = view.findViewById(R.id.quan_price);
        ImageView quan_view = view.findViewById(R.id.quanbg);
        // The badge and its amount read the coupon as a whole number; values under 1 hide both
        // views.
        if (item.getLongValue("coupon_discount") < 1) {
            quan_view.setVisibility(View.GONE);
            quan_price.setVisibility(View.GONE);
        } else {
            quan_view.setVisibility(View.VISIBLE);
            quan_price.setVisibility(View.VISIBLE);
            quan_price.setText(String.format(Locale.CHINESE, "%d元 券", item.getLongValue("coupon_discount")));
        }

        String fanli = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        TextView yong = view.findViewById(R.id.yong);
        yong.setText(String.format(Locale.CHINESE, "返¥%s", fanli));
        // VIP styling applies only when a user is logged in and its is_vip field equals 1; with no
        // current user the regular style is used.
        LCObject user = LCUser.getCurrentUser();
        int isVip = 0;
        if (user != null) {
            isVip = user.getInt("is_vip");
        }
        if (isVip == 1) {
            yong.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_search_bg10));
            yong.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gold));
        } else {
            yong.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_liner_color8));
            yong.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        }

        TextView sale = view.findViewById(R.id.sale);
        // From 10000 sales up, the count is shown in units of ten thousand, so 25000 becomes 2.5
        // through getShowNumStr; below that the raw count is shown.
        if (item.getLongValue("sell_num") >= 10000) {
            sale.setText(String.format(Locale.CHINESE, "月%s万", Tools.getInstance().getShowNumStr(item.getLongValue("sell_num") / 10000.0)));
        } else {
            sale.setText(String.format(Locale.CHINESE, "月%d", item.getLongValue("sell_num")));
        }
    }

    protected void loadItemImage(JSONObject object, View view, int position) {
        // The image is sized to 32% of the screen width minus 16 dp, slightly under the 33% cell
        // width, and the URL helpers request that width and interlaced loading.
        int width = (int) ((Tools.getInstance().screenWidth - BannerUtils.dp2px(16)) * 0.32);
        ImageView imageView = view.findViewById(R.id.itemImage);
        String url = object.getString("image");
        url = QiniuImageUtil.setWidth(url, width);
        url = QiniuImageUtil.setInterlace(url);
        if (FixMemLeak.ActivityNoDestory(view.getContext())) {
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(15));
            GlideApp.with(view.getContext()).load(url).apply(options).override(width, width).into(imageView);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        final JSONObject object = items.get(position);
        loadItemImage(object, holder.cell, position);
        bindItemInfo(object, holder.cell);
        // The cell width is 33% of the screen width minus 16 dp, so three cards take up 99% of
        // that width.
        int itemW = (int) ((Tools.getInstance().screenWidth - BannerUtils.dp2px(16)) * 0.33);
        ViewGroup.LayoutParams layoutParams = holder.cell.getLayoutParams();
        layoutParams.width = itemW;
        holder.cell.setLayoutParams(layoutParams);

        // The item is stored as the tag so the click handler reads the object now bound to this
        // recycled cell.
        holder.cell.setTag(object);
        holder.cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item goes to the detail screen as a JSON string in the data extra. The
                // context is cast to Activity for the transition, so cells must come from an
                // activity context.
                if (FixMemLeak.ActivityNoDestory(v.getContext())) {
                    JSONObject data = (JSONObject) v.getTag();
                    Intent intent = new Intent(v.getContext(), JdItemDetailActivity.class);
                    intent.putExtra("data", data.toJSONString());
                    v.getContext().startActivity(intent);
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pdd_like_item_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cell;

        public ViewHolder(View view) {
            super(view);
            cell = view;
        }

    }

    public void setData(List<JSONObject> data) {
        items.clear();
        items.addAll(data);
    }

}
