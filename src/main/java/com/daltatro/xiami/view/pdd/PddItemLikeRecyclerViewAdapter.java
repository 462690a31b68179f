package com.daltatro.xiami.view.pdd;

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

public class PddItemLikeRecyclerViewAdapter extends RecyclerView.Adapter<PddItemLikeRecyclerViewAdapter.ViewHolder> {

    /**
     * The constructor and setData copy element references into this list, so later adds or removes
     * on the caller's list do not show here.
     */
    private List<JSONObject> data = new ArrayList<>();

    public PddItemLikeRecyclerViewAdapter(List<JSONObject> arr) {
        this.data.addAll(arr);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
        }
    }

    protected void bindItemInfo(JSONObject object, View view) {

        String itemTitle = object.getString("title");

        // A missing title is shown as empty text.
        if (itemTitle == null) {
            itemTitle = "";
        }

        TextView titleTV = view.findViewById(R.id.itemTitle);
        titleTV.setText(itemTitle);

        TextView discountPriceTV = view.findViewById(R.id.discount_price);
        // Example: price 19.9 and coupon_discount 5 give 14.9; unlike the two-column adapter, no
        // space follows the ¥ sign.
        String quan = String.format(Locale.CHINESE, "券后¥%s", Tools.getInstance().getShowNumStr(object.getDoubleValue("price") - object.getIntValue("coupon_discount")));
        discountPriceTV.setText(quan);

        TextView quanTV = view.findViewById(R.id.quan_price);
        ImageView quanbgImg = view.findViewById(R.id.quanbg);

        if (object.getLongValue("coupon_discount") < 1) {
            quanbgImg.setVisibility(View.GONE);
            quanTV.setVisibility(View.GONE);
        } else {
            quanbgImg.setVisibility(View.VISIBLE);
            quanTV.setVisibility(View.VISIBLE);
            // The coupon text is written only when the coupon is at least 1; otherwise both views
            // are hidden and keep their old text.
            quanTV.setText(String.format(Locale.CHINESE, "%d元 券", object.getLongValue("coupon_discount")));
        }

        //fanli

        String fanli = Tools.getInstance().getShowNumStr32(object.getDoubleValue("fanli"));
        TextView yongTXT = view.findViewById(R.id.yong);
        yongTXT.setText(String.format(Locale.CHINESE, "返¥%s", fanli));

        // No logged-in user counts as non-VIP; only is_vip equal to 1 gets the gold style.
        LCObject user = LCUser.getCurrentUser();
        int is_vip = 0;
        if (user != null) {
            is_vip = user.getInt("is_vip");
        }

        if (is_vip == 1) {
            yongTXT.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_search_bg10));
            yongTXT.setTextColor(ContextCompat.getColor(view.getContext(), R.color.gold));
        } else {
            yongTXT.setBackground(ContextCompat.getDrawable(view.getContext(), R.drawable.shape_liner_color8));
            yongTXT.setTextColor(ContextCompat.getColor(view.getContext(), R.color.colorPrimary));
        }

        TextView saleTXT = view.findViewById(R.id.sale);
        saleTXT.setText(String.format(Locale.CHINESE, "月%s", object.getString("sales_tip")));
    }

    protected void bindItemImage(JSONObject object, View view, int idx) {

        Integer boundWidth = Tools.getInstance().screenWidth;

        // Example: a 1080 px screen where 16dp is 48 px gives (1080 - 48) * 0.32 = 330.24,
        // truncated to 330 px.
        int wid = (int) ((boundWidth.intValue() - BannerUtils.dp2px(16.0F)) * 0.32);

        ImageView imageView = view.findViewById(R.id.itemImage);

        String image = object.getString("image");

        // The URL goes through setWidth with the same width, then through setInterlace, before
        // loading.
        image = QiniuImageUtil.setWidth(image, wid);
        image = QiniuImageUtil.setInterlace(image);

        // When this check fails, no load starts and the image view keeps whatever it showed
        // before.
        if (FixMemLeak.ActivityNoDestory(view.getContext())) {
            // RoundedCorners rounds the corners with a 15 px radius, and override makes the
            // request wid by wid.
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(15));

            GlideApp.with(view.getContext())
                    .load(image)
                    .apply(options)
                    .override(wid, wid)
                    .into(imageView);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ViewHolder holder, int position) {

        JSONObject object = data.get(position);

        bindItemImage(object, holder.rootView, position);
        bindItemInfo(object, holder.rootView);

        // The cell uses 0.33 while the image uses 0.32: with the 1032 px example this is 340 px
        // against 330 px.
        int wid = (int) ((Tools.getInstance().screenWidth - BannerUtils.dp2px(16.0F)) * 0.33);

        ViewGroup.LayoutParams cellParams = holder.rootView.getLayoutParams();
        cellParams.width = wid;
        holder.rootView.setLayoutParams(cellParams);
        View cell = holder.rootView;
        // The tag is rewritten on each bind, so the listener opens the item this cell currently
        // shows.
        cell.setTag(object);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context is cast to Activity for the transition, so the cell must belong to
                // an Activity.
                if (FixMemLeak.ActivityNoDestory(v.getContext())) {
                    JSONObject json = (JSONObject) v.getTag();
                    Intent intent = new Intent(v.getContext(), PDDItemDetailActivity.class);
                    intent.putExtra("data", json.toJSONString());
                    v.getContext().startActivity(intent);
                    ((Activity) v.getContext()).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        });

    }

    /**
     * One product cell per position; attachToRoot is false because RecyclerView attaches the view.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.pdd_like_item_cell, parent, false);

        return new PddItemLikeRecyclerViewAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * If arr is null, addAll throws after clear has already run, leaving the list empty.
     */
    public void setData(List<JSONObject> arr) {
        this.data.clear();
        this.data.addAll(arr);
    }
}
