/*
 * Binds a list of product records, held as fastjson objects, to fixed-width cells in a
 * RecyclerView. The adapter keeps its own copy of the list, which the constructor and setData
 * fill. onBindViewHolder sizes each cell to about a third of the screen width and runs
 * bindItemImage for the rounded thumbnail and bindItemText for title, price, coupon, commission
 * and sales. It then tags the cell with its record, so a tap opens KsItemDetailActivity with that
 * record as a JSON string.
 */
package com.daltatro.xiami.view.ks;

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

public class KsItemLikeRecyclerViewAdapter extends RecyclerView.Adapter<KsItemLikeRecyclerViewAdapter.ViewHolder> {

    /**
     * A private copy of the records, so later changes to the caller's list do not reach the
     * adapter.
     */
    private List<JSONObject> items = new ArrayList<>();

    public KsItemLikeRecyclerViewAdapter(List<JSONObject> items) {
        this.items.addAll(items);
    }

    protected void bindItemText(JSONObject data, final View rootView) {
        //文本区
        String productTitle = data.getString("title");
        if (productTitle == null) {
            productTitle = "";
        }
        TextView itemNameTextView = (TextView) rootView.findViewById(R.id.itemTitle);
        itemNameTextView.setText(productTitle);

        // The coupon is read as a whole number and taken off the price: price 29.9 with
        // coupon_discount 5 shows 24.9.
        double discountPrice = data.getDoubleValue("price")-data.getIntValue("coupon_discount");
        String zkStr = "券后\u00a5 " + Tools.getInstance().getShowNumStr(discountPrice);

        TextView discountPriceTextView = (TextView) rootView.findViewById(R.id.discount_price);
		discountPriceTextView.setText(zkStr);

        TextView quanPriceText = (TextView) rootView.findViewById(R.id.quan_price);
        ImageView quanImg = (ImageView) rootView.findViewById(R.id.quanbg);
        // The badge and its text are hidden below 1; the value is read as a long, so a coupon of
        // 0.5 or a missing key counts as 0 and stays hidden.
        if (data.getLongValue("coupon_discount") < 1) {
            quanImg.setVisibility(View.GONE);
            quanPriceText.setVisibility(View.GONE);
        } else {
            quanImg.setVisibility(View.VISIBLE);
            quanPriceText.setVisibility(View.VISIBLE);
            quanPriceText.setText(String.format(Locale.CHINESE,"%d元 券", data.getLongValue("coupon_discount")));
        }

        //显示佣金
        String comissionNum = Tools.getInstance().getShowNumStr32(data.getDoubleValue("fanli"));
        //价格区
        TextView zhuanText = (TextView) rootView.findViewById(R.id.yong);
        zhuanText.setText(String.format(Locale.CHINESE,"返\u00a5%s",comissionNum));

        // Gold styling is used only when is_vip is 1; logged-out users and any other value get the
        // default colours.
        LCObject user = LCUser.getCurrentUser();
        int is_vip = 0;
        if (user != null) {
            is_vip = user.getInt("is_vip");

        }
        if (is_vip == 1) {
            zhuanText.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.shape_search_bg10));
            zhuanText.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.gold));
        } else {
            zhuanText.setBackground(ContextCompat.getDrawable(rootView.getContext(), R.drawable.shape_liner_color8));
            zhuanText.setTextColor(ContextCompat.getColor(rootView.getContext(), R.color.colorPrimary));
        }
        TextView tvSaleNum = (TextView) rootView.findViewById(R.id.sale);
        // Sales from 10000 up are shown in units of 10000: 25000 passes 2.5 to getShowNumStr, and
        // 9999 prints "月9999".
        if (data.getLongValue("sell_num") >= 10000) {
            tvSaleNum.setText(String.format(Locale.CHINESE,"月%s万", Tools.getInstance().getShowNumStr(data.getLongValue("sell_num")/10000.00)));
        } else {
            tvSaleNum.setText(String.format(Locale.CHINESE,"月%d", data.getLongValue("sell_num")));
        }
    }

    protected void bindItemImage(JSONObject data, final View rootView, int index) {
        // The image is sized to 32% of the screen width after a 16dp margin: at 1080 pixels with
        // 16dp equal to 48 pixels, that is 1032 times 0.32, or 330.
        int cellWidth = (int) ((Tools.getInstance().screenWidth-BannerUtils.dp2px(16))*0.32);
        ImageView pictureImageView = (ImageView)rootView.findViewById(R.id.itemImage);
        String url = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(data.getString("image"), cellWidth));
        if(FixMemLeak.ActivityNoDestory(rootView.getContext())){
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(15));
            GlideApp.with(rootView.getContext()).load(url)
                    .apply(options)
                    .override(cellWidth,cellWidth)
                    .into(pictureImageView);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final JSONObject data = items.get(position);
        //bind icon
        bindItemImage(data, holder.root, position);
        //bind text
        bindItemText(data, holder.root);
        // The cell is 33% of the same width, slightly wider than the 32% image: 1032 times 0.33
        // gives 340.
        int cellWidth = (int) ((Tools.getInstance().screenWidth-BannerUtils.dp2px(16))*0.33);
        ViewGroup.LayoutParams metrics = holder.root.getLayoutParams();
        metrics.width = cellWidth;

        holder.root.setLayoutParams(metrics);
        //view tag
        holder.root.setTag(data);
        // The listener reads the record back from the view tag, so it follows whatever record was
        // last bound to this recycled cell.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(FixMemLeak.ActivityNoDestory(v.getContext())){
                    JSONObject data = (JSONObject) v.getTag();
                    Intent intent = new Intent(v.getContext(), KsItemDetailActivity.class);
                    intent.putExtra("data", data.toJSONString());
                    v.getContext().startActivity(intent);
                    ((Activity)v.getContext()).overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdd_like_item_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * setData replaces the contents but does not notify the RecyclerView itself, so callers must
     * trigger a refresh.
     */
    public void setData(List<JSONObject> likeItems) {
        items.clear();
        items.addAll(likeItems);
    }

    /**
     * Holds only the inflated cell root; the binders look up child views from it on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View root;



        public ViewHolder(final View view) {
            super(view);
            root = view;

        }
    }
}
