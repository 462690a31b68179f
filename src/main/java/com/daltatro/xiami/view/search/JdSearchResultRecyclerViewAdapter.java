/*
 * Shows JD product search results as a grid with two products per row, optionally followed by a
 * recommendation header row and a second two-per-row grid of recommended products. getItemCount,
 * getItemViewType and getRowType each work out the row layout from the sizes of items and
 * sectionItems and the showHeader flag, so all three must agree on where the header falls.
 * onBindViewHolder maps a row position back to list indexes and fills each cell through
 * bindItemImage and bindItemText. Tapping a cell opens JdItemDetailActivity with that product's
 * JSON.
 */
package com.daltatro.xiami.view.search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JdSearchResultRecyclerViewAdapter extends RecyclerView.Adapter<JdSearchResultRecyclerViewAdapter.ViewHolder> {
    //数据源
    public List<JSONObject> items;
    /**
     * Recommended products shown after the header row; they are counted only when showHeader is
     * true and this list is non-empty.
     */
    public List<JSONObject> sectionItems;
    /**
     * May be null: bindItemText then loads its logo through the fragment's context, so at least
     * one of context and fragment must be set.
     */
    private Context context;
    /**
     * When non-null, image loads go through the fragment rather than context, so Glide ties them
     * to the fragment.
     */
    private Fragment fragment;
    private Boolean showHeader;

    //构造方法
    public JdSearchResultRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> items, List<JSONObject> sectionItems, boolean showHeader) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        this.sectionItems = sectionItems;
        this.showHeader = showHeader;
    }

    /**
     * Type 0 rows get the two-cell layout; these are the main product pairs and also the
     * recommended pairs. Any other type gets the text-only recommendation header layout, and
     * getItemViewType returns one only for the header row.
     */
    @Override

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 0)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_two_cell, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recommend_text_cell, parent, false);
        return new ViewHolder(view);

    }

    /**
     * Keeps only the inflated row; the cells inside it are looked up by id on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
        }
    }

    /**
     * Changes both the row count and the header position, and RecyclerView only picks this up
     * after the adapter is notified of a data change.
     */
    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    // 0: 主列表行, 1: 推荐标题行, 2: 推荐列表行
    private int getRowType(int rowIndex) {

        // The header sits right after the last main row, so its index equals the main row count,
        // ceil(items.size() / 2). Both branches reduce to that: 4 items give rows 0–1 and header
        // 2, while 5 items give rows 0–2 and header 3.
        if (this.showHeader) {
            int prefix_row;
            if (this.items.size() % 2 == 0)
                prefix_row = this.items.size() / 2 - 1 + 1; //加 1 是表示推荐行
            else
                prefix_row = this.items.size() / 2 + 1 - 1 + 1;

            if (rowIndex == prefix_row)
                return 1;
            else if (rowIndex > prefix_row)
                return 2;
            else
                return 0;


        } else {
            // Without the header every row is treated as a main product pair, even if sectionItems
            // has entries.
            return 0;
        }
    }

    /**
     * Unlike getRowType, recommended rows report 0 here so they reuse the two-cell layout; only
     * the header row gets type 1.
     */
    @Override
    public int getItemViewType(int position) {
        // 这里，position 其实就是从 0 ~ getItemCount() - 1 的 index
        // 所以，我们可以采用条件判断，返回不同的 value

        if (this.showHeader) {
            int prefix_row;
            if (this.items.size() % 2 == 0)
                prefix_row = this.items.size() / 2 - 1 + 1; //加 1 是表示推荐行
            else
                prefix_row = this.items.size() / 2 + 1 - 1 + 1;
            if (position == prefix_row)
                return 1;
            else
                return 0;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Each list contributes one row per two items, rounded up. For example, 5 items and 3
        // recommendations give 3 + 1 header + 2 = 6 rows.
        if (this.showHeader) {
            if (this.items.size() % 2 == 0)
                count += this.items.size() / 2;
            else
                count += this.items.size() / 2 + 1;

            // With no recommendations the header row is left out entirely. The header index
            // computed in getRowType then equals the row count, so that position is never
            // requested.
            if (this.sectionItems.size() > 0) {
                //插入header size
                count += 1;
                if (this.sectionItems.size() % 2 == 0)
                    count += this.sectionItems.size() / 2;
                else
                    count += this.sectionItems.size() / 2 + 1;
            }
        } else {
            if (this.items.size() % 2 == 0)
                count += this.items.size() / 2;
            else
                count += this.items.size() / 2 + 1;
        }
        return count;
    }

    /**
     * Fills the text fields of one product cell from its JSON, for main and recommended cells
     * alike. Every field is set on each call because the views are recycled and would otherwise
     * keep an earlier product's values.
     */
    protected void bindItemText(JSONObject item, View rowView) {

        TextView titleTxt = (TextView) rowView.findViewById(R.id.title);
        String title = item.getString("title");
        // The two leading spaces reserve room for the logo: the image span replaces the first
        // character, and the second stays as a gap before the title.
        SpannableString spanString = new SpannableString("  " + title);
        Drawable d;
        if (this.context != null)
            d = this.context.getResources().getDrawable(R.drawable.jd_logo);
        else
            d = this.fragment.getContext().getResources().getDrawable(R.drawable.jd_logo);
        // Bounds are in pixels, so the logo's size on screen varies with display density.
        d.setBounds(0, 0, 40, 40);//第一0是距左边距离，第二0是距上边距离，40分别是长宽
        CenterAlignImageSpan span = new CenterAlignImageSpan(d);
        spanString.setSpan(span, 0, 1, 1);//图片占第一个字的位置
        titleTxt.setText(spanString);

        TextView saleTxt = (TextView) rowView.findViewById(R.id.sale);
        // Sales of 10000 or more are shown in units of ten thousand; for example, 25000 passes 2.5
        // to getShowNumStr before the 万 suffix. Smaller counts print as a plain number of pieces.
        if (item.getLongValue("sell_num") >= 10000) {
            saleTxt.setText(String.format(Locale.CHINESE, "月销 %s万", Tools.getInstance().getShowNumStr(item.getLongValue("sell_num") / 10000.0)));
        } else {
            saleTxt.setText(String.format(Locale.CHINESE, "月销 %d件", item.getLongValue("sell_num")));
        }

        TextView quanPriceTxt = (TextView) rowView.findViewById(R.id.quanPrice);
        ImageView quanBg = (ImageView) rowView.findViewById(R.id.quanbg);
        // The visibility test uses the decimal discount, while the label prints the integer value
        // read by getIntValue.
        if (item.getDoubleValue("coupon_discount") > 0) {
            quanPriceTxt.setText(String.format(Locale.CHINESE, "%d元 券", item.getIntValue("coupon_discount")));
            quanPriceTxt.setVisibility(View.VISIBLE);
            quanBg.setVisibility(View.VISIBLE);
        } else {
            quanPriceTxt.setVisibility(View.GONE);
            quanBg.setVisibility(View.GONE);
        }

        TextView discountPriceTxt = (TextView) rowView.findViewById(R.id.discount_price);
        // The price after the coupon is price minus coupon_discount; with no coupon the discount
        // reads as 0, so this is just the price.
        String discountPriceStr = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(item.getDoubleValue("price") - item.getDoubleValue("coupon_discount")));
        // The prefix 券后¥ plus its space is 4 characters. The span at indexes 0–4 shrinks that
        // label to 60%, and the span from index 4 onward bolds only the number.
        SpannableString spannableString = new SpannableString(discountPriceStr);
        //字体粗细
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), 4, discountPriceStr.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置相对大小
        spannableString.setSpan(new RelativeSizeSpan(0.6f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPriceTxt.setText(spannableString);

        TextView shareTxt = (TextView) rowView.findViewById(R.id.shareTxt);
        String fanli = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", fanli));
        int isVipInt=0;
        // With no signed-in user, isVipInt stays 0 and the cell gets the non-VIP styling.
        LCObject currentUser=LCUser.getCurrentUser();
        if(currentUser!=null)
            isVipInt=currentUser.getInt("is_vip");
        if (isVipInt == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(rowView.getContext(), R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(rowView.getContext(), R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(rowView.getContext(), R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(rowView.getContext(), R.color.colorPrimary));
        }

        TextView priceTxt = (TextView) rowView.findViewById(R.id.price);
        String priceStr = String.format(Locale.CHINESE, "原价 %s", item.getString("price"));
        SpannableString priceSpanString = new SpannableString(priceStr);
        // 原价 plus its space is 3 characters, so the strikethrough starts at index 3 and covers
        // only the price text.
        priceSpanString.setSpan(new StrikethroughSpan(), 3, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);//设置删除线
        priceTxt.setText(priceSpanString);

        TextView shopNameTxt = (TextView) rowView.findViewById(R.id.shopName);
        shopNameTxt.setText(item.getString("shopname"));

    }

    /**
     * Loads the product image and sets or clears the preview badge for one cell.
     */
    protected void bindItemImage(JSONObject item, View rowView) {
        ImageView itemImage;
        itemImage = (ImageView) rowView.findViewById(R.id.itemImage);

        String url = item.getString("image");
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // Requests a square bitmap half the screen width, one per cell in a two-cell row.
        int w=Tools.getInstance().screenWidth/2;
        if (this.fragment != null) {
            GlideApp.with(this.fragment).load(url).apply(options).placeholder(R.drawable.pic_bg).override(w, w).into(itemImage);
        } else {
            GlideApp.with(this.context).load(url).apply(options).placeholder(R.drawable.pic_bg).override(w, w).into(itemImage);
        }

        TextView tipTxt = (TextView) rowView.findViewById(R.id.store_is_good);
        // startTime defaults to now, so if getDate throws on a malformed coupon_start_time the
        // badge stays hidden. A null result also hides it.
        Date now = new Date();
        Date startTime = now;
        try {
            startTime = item.getDate("coupon_start_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Only a coupon that starts strictly later than now shows the 预告 badge; the else branch
        // hides it again on recycled cells.
        if (startTime != null && startTime.after(now)) {
            tipTxt.setVisibility(View.VISIBLE);
            tipTxt.setBackground(ContextCompat.getDrawable(tipTxt.getContext(), R.drawable.item_tip_blue));
            tipTxt.setText("预告");
        } else {
            tipTxt.setVisibility(View.GONE);
        }
    }

    @TargetApi(21)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        View rowView = holder.rootView;

        // Type 1, the header row, has nothing to bind, so neither branch below runs for it.
        int row_type = this.getRowType(position);
        if (row_type == 0) {
            // Main row r shows items 2r and 2r+1; for example, row 2 shows items 4 and 5.
            JSONObject itemLeft = this.items.get(position * 2);
            View leftCellView = rowView.findViewById(R.id.left_cell);
            bindItemImage(itemLeft, leftCellView);
            bindItemText(itemLeft, leftCellView);
            leftCellView.setTag(itemLeft);
            // The listener reads the product from the view's tag and passes it as a JSON string in
            // the data extra. The cast to Activity requires the row to have been inflated with an
            // Activity context.
            leftCellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Context context = v.getContext();
                    JSONObject itemLeft = (JSONObject) v.getTag();
                    Intent it = new Intent(context, JdItemDetailActivity.class);
                    it.putExtra("data", itemLeft.toJSONString());
                    context.startActivity(it);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

            // With an odd item count, the last main row has no right product.
            if (position * 2 + 1 < this.items.size()) {
                JSONObject itemRight = this.items.get(position * 2 + 1);
                View rightCellView = rowView.findViewById(R.id.right_cell);
                // Visibility is reset because a recycled row may have had its right cell hidden.
                rightCellView.setVisibility(View.VISIBLE);

                bindItemImage(itemRight, rightCellView);
                bindItemText(itemRight, rightCellView);

                rightCellView.setTag(itemRight);
                rightCellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Context context = v.getContext();
                        JSONObject itemRight = (JSONObject) v.getTag();
                        Intent it = new Intent(context, JdItemDetailActivity.class);
                        it.putExtra("data", itemRight.toJSONString());
                        context.startActivity(it);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });

            } else {
                View rightCellView = rowView.findViewById(R.id.right_cell);
                // INVISIBLE rather than GONE keeps the empty cell's space in the layout.
                rightCellView.setVisibility(View.INVISIBLE);
            }

        } else if (row_type == 2) {
            //因为是从每行的最后一行开始往右排，每2个一行

            int relative_row;
            // Same value as the header index computed in getRowType.
            if (this.items.size() % 2 == 0)
                relative_row = this.items.size() / 2 - 1 + 1; //加 1 是表示推荐行
            else
                relative_row = this.items.size() / 2 + 1 - 1 + 1;

            // Recommended rows start one past the header, so row position holds the pair at index
            // (position - 1 - header index) * 2. For example, with 5 main items the header is row
            // 3, row 4 shows sectionItems 0 and 1, and row 5 shows 2 and 3.
            JSONObject itemLeft = this.sectionItems.get((position - 1 - relative_row) * 2); //往上退一行，因为总行index从0开始
            View leftCellView = rowView.findViewById(R.id.left_cell);
            bindItemImage(itemLeft, leftCellView);
            bindItemText(itemLeft, leftCellView);

            leftCellView.setTag(itemLeft);
            leftCellView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Context context = v.getContext();
                    JSONObject itemLeft = (JSONObject) v.getTag();
                    Intent it = new Intent(context, JdItemDetailActivity.class);
                    it.putExtra("data", itemLeft.toJSONString());
                    context.startActivity(it);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);


                }
            });

            // An odd recommendation count leaves the last recommended row with only a left
            // product.
            if ((position - 1 - relative_row) * 2 + 1 < this.sectionItems.size()) {
                JSONObject itemRight = this.sectionItems.get((position - 1 - relative_row) * 2 + 1);
                View rightCellView = rowView.findViewById(R.id.right_cell);
                rightCellView.setVisibility(View.VISIBLE);

                bindItemImage(itemRight, rightCellView);
                bindItemText(itemRight, rightCellView);

                rightCellView.setTag(itemRight);
                rightCellView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Context context = v.getContext();
                        JSONObject itemRight = (JSONObject) v.getTag();
                        Intent it = new Intent(context, JdItemDetailActivity.class);
                        it.putExtra("data", itemRight.toJSONString());
                        context.startActivity(it);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                    }
                });

            } else {
                View rightCellView = rowView.findViewById(R.id.right_cell);
                rightCellView.setVisibility(View.INVISIBLE);
            }

        }

    }
}
