/*
 * Renders the search results two per row. Adapter position p covers list indices 2p and 2p+1 in a
 * two-cell layout, and the right cell is hidden when the list has an odd length. For each cell it
 * loads a rounded half-screen image with Glide and fills the title, sales count, coupon, prices,
 * rebate and shop name from JSON fields. Tapping a cell opens ItemDetailActivity for the item
 * bound to it. getItemCount and onBindViewHolder must keep using the same pairing.
 */
package com.daltatro.xiami.view.search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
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

import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;
import java.util.Locale;

public class HdkSearchWordRecyclerViewAdapter extends RecyclerView.Adapter<HdkSearchWordRecyclerViewAdapter.ViewHolder> {

    /**
     * The fragment's list itself; this class only reads it.
     */
    public List<JSONObject> dataList;

    public HdkSearchWordRecyclerViewAdapter(List<JSONObject> items) {
        dataList = items;
    }

    @Override
    public int getItemViewType(int position) {
        return getCellType(position);
    }

    private int getCellType(int position) {
        // Every position returns 0, so every row uses the two-cell layout.
        return 0;  // 都是2列显示
    }

    /**
     * Sends the goods id, plus coupon id, coupon price and discounted price, to the detail screen,
     * then starts it with a slide-in animation.
     */
    private void openItemDetail(JSONObject data, View v) {
        Intent intent = new Intent(v.getContext(), ItemDetailActivity.class);

        String quanId = data.getString("couponId");
        int quanPriceInt = data.getIntValue("couponPrice");

        double disPrice = data.getDoubleValue("actualPrice");   // 卷后价

        intent.putExtra("item_id", data.getString("goodsId"));

        // A null coupon id, or one of 10 characters or fewer, sends only item_id.
        if (quanId != null && quanId.length() > 10) {
            intent.putExtra("quan_id", quanId);
            intent.putExtra("quan_price", quanPriceInt);
            intent.putExtra("discount_price", disPrice);
        }

        v.getContext().startActivity(intent);
        ((Activity)v.getContext()).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
    }

    protected void bindItemView(JSONObject data, View cellView) {
        TextView t = cellView.findViewById(R.id.title);

        int shopType = data.getIntValue("shopType");
        String s = data.getString("dtitle");      // 使用短标题

        SpannableString span;

        // shopType 0 shows the short title as is. Any other value prefixes two spaces: the first
        // is replaced by a 40x40 logo image, and the second separates it from the text.
        if (shopType == 0) {
            span = new SpannableString(s);
        } else {
            // 天猫
            span = new SpannableString("  " + s);
            if (FixMemLeak.ActivityNoDestory(cellView.getContext())) {
                Drawable d;
                d = cellView.getContext().getResources().getDrawable(R.drawable.tmalllogo);
                d.setBounds(0, 0, 40, 40);
                CenterAlignImageSpan span2 = new CenterAlignImageSpan(d);
                span.setSpan(span2, 0, 1, 1);
            }
        }

        t.setText(span);

        // 销量
        t = cellView.findViewById(R.id.sale);

        // Below 10000 the count is shown whole. From 10000 it is shown in units of 万 with one
        // decimal, e.g. 25300 gives "已售2.5万".
        String tem_s = String.format(Locale.CHINESE, "已售%d件", data.getLongValue("monthSales"));
        if (data.getLongValue("monthSales") >= 10000) {
            tem_s = String.format(Locale.CHINESE, "已售%.1f万", data.getLongValue("monthSales") / 10000.0);
        }

        t.setText(tem_s);

        // 优惠券
        mySetupLayoutBackground(cellView.findViewById(R.id.quanbg), data);
        // The coupon label and its background are both hidden when couponPrice is 0 or less.
        t = cellView.findViewById(R.id.quanPrice);
        final long price = data.getLongValue("couponPrice");
        if (price > 0) {
            String quan = String.format(Locale.CHINESE, "%d元 券", price);
            t.setText(quan);
            t.setVisibility(View.VISIBLE);
        } else {
            t.setVisibility(View.GONE);
        }

        t = cellView.findViewById(R.id.discount_price);
        double disPrice = data.getDoubleValue("actualPrice");

        String discount = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(disPrice));
        SpannableString sp = new SpannableString(discount);
        // After "券后¥ " (4 chars) the number is bold, and the first 3 chars are shrunk to 60%.
        sp.setSpan(new StyleSpan(Typeface.BOLD),4,discount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);//加粗
        sp.setSpan(new RelativeSizeSpan(0.6f), 0,3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        t.setText(sp);

        t = cellView.findViewById(R.id.shareTxt);
        // 预估返（文字）

        double fanliPer = data.getDoubleValue("commissionRate");  // 返利比例
        String fli = Tools.getInstance().getShowNumStr32(data.getDoubleValue("fanli"));
        t.setText(String.format(Locale.CHINESE, "预估返¥%s", fli));

        LCObject user = LCUser.getCurrentUser();
        // With no logged-in user, is_vip counts as 0 and the non-VIP style is used.
        final int isVip = (user != null)? user.getInt("is_vip") : 0;

        if (isVip == 1) {
            t.setBackground(ContextCompat.getDrawable(cellView.getContext(), R.drawable.shape_search_bg10));
            t.setTextColor(ContextCompat.getColor(cellView.getContext(), R.color.gold));
        } else {
            t.setBackground(ContextCompat.getDrawable(cellView.getContext(), R.drawable.shape_liner_color8));
            t.setTextColor(ContextCompat.getColor(cellView.getContext(), R.color.colorPrimary));
        }

        // 原价
        t = cellView.findViewById(R.id.price);
        double oriPrice = data.getDoubleValue("originalPrice");

        String originalStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(oriPrice));
        SpannableString spannableString = new SpannableString(originalStr);
        // The strikethrough starts at index 3, after "原价 ", so only the number is struck.
        spannableString.setSpan(new StrikethroughSpan(), 3, originalStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        t.setText(spannableString);

        t = cellView.findViewById(R.id.shopName);
        t.setText(data.getString("shopName"));
    }

    /**
     * Applies the same couponPrice > 0 rule as the coupon label, so the label and its background
     * appear together.
     */
    private void mySetupLayoutBackground(View v, JSONObject data) {
        long qPrice = data.getLongValue("couponPrice");
        if (qPrice > 0) {
            v.setVisibility(View.VISIBLE);  // 可见
        } else {
            v.setVisibility(View.GONE);   // 不需要占空间，即下面view靠上
        }
    }

    protected void loadItemImage(JSONObject data, View cellView) {
        final ImageView myImageView = cellView.findViewById(R.id.itemImage);

        // Asks QiniuImageUtil for a half-screen-width, interlaced variant of mainPic.
        final String mainPic = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(data.getString("mainPic"),
                Tools.getInstance().screenWidth / 2));

        // The image is decoded as a square; e.g. a 1080-pixel-wide screen gives 540x540.
        final int size = Tools.getInstance().screenWidth / 2;

        RequestOptions requestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));

        if (FixMemLeak.ActivityNoDestory(cellView.getContext())) {
            GlideApp.with(cellView.getContext())
                    .load(mainPic)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.pic_bg)
                    .apply(requestOptions)
                    .override(size, size)  // load predefine size
                    .into(myImageView);
        }

        ((TextView) cellView.findViewById(R.id.store_is_good)).setVisibility(View.GONE);
        ((TextView) cellView.findViewById(R.id.new_tip)).setVisibility(View.GONE);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View cellView = holder.cellView;
        int viewType = getCellType(position);

        if (viewType == 0) {
            // Row p shows items 2p and 2p+1. With 5 items, row 2 shows index 4 and hides the right
            // cell because 5 is not less than 5.
            JSONObject data = dataList.get(position * 2);

            View box = cellView.findViewById(R.id.left_cell);
            loadItemImage(data, box);

            bindItemView(data, box);

            // Width is set on every bind, so each cell takes exactly half the screen.
            int width = Tools.getInstance().screenWidth / 2;
            ViewGroup.LayoutParams layoutParams = box.getLayoutParams();
            layoutParams.width = width;
            box.setLayoutParams(layoutParams);

            // The item is stored in the tag, so a click on a reused view opens the item currently
            // bound to it.
            box.setTag(data);
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject oneData = (JSONObject) v.getTag();
                    openItemDetail(oneData, v);
                }
            });

            if (position * 2 + 1 < dataList.size()) {
                data = dataList.get(position * 2 + 1);
                box = cellView.findViewById(R.id.right_cell);
                // Made visible again because a recycled row may have hidden this cell for an odd
                // last item.
                box.setVisibility(View.VISIBLE);
                loadItemImage(data, box);
                bindItemView(data, box);

                layoutParams = box.getLayoutParams();
                layoutParams.width = width;
                box.setLayoutParams(layoutParams);

                box.setTag(data);
                box.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject oneData = (JSONObject) v.getTag();
                        openItemDetail(oneData, v);
                    }
                });
            } else {
                View v = cellView.findViewById(R.id.right_cell);
                // INVISIBLE rather than GONE keeps the empty half, so the left cell keeps its
                // place.
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_new_two_cell, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recommend_text_cell, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Rounds up: 7 items need 4 rows.
        return (dataList.size() % 2 == 0)? dataList.size() / 2 : dataList.size() / 2 + 1;  // 2 列
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }
}
