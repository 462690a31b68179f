/*
 * Binds product records to fixed-width cells, one record per adapter position, each a third of the
 * screen wide. RecyclerView calls onCreateViewHolder, which inflates the rank cell layout, and
 * onBindViewHolder, which goes to bindRow. bindRow uses bindImage for the picture and its square
 * container, and bindTextFields for the title and both prices. Every cell's click opens KqActivity
 * without passing its record.
 */
package com.daltatro.xiami.view.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.kuaiqiang.KqActivity;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;

public class SaleRankRecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * Backing list; each adapter position maps directly to one record.
     */
    public List<AVObject> items;
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindRow((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    private Context context;
    /**
     * Optional; when set, Glide loads follow this fragment's lifecycle, otherwise the context's.
     */
    private Fragment fragment;

    public SaleRankRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sale_rank_item_cell, parent, false);
        return new ViewHolder(view);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void bindRow(ViewHolder holder, final int position) {
        AVObject item = items.get(position);
        bindImage(item, holder.itemView, position);
        bindTextFields(item, holder.itemView);

        //适配宽度
        int fixed_width = Tools.getInstance().screenWidth.intValue() / 3;

        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        params.width = fixed_width;
        holder.itemView.setLayoutParams(params);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The intent carries no extra, so every cell opens the same screen; context must
                // be an Activity for the transition cast that follows.
                Intent intent = new Intent(context, KqActivity.class);
                context.startActivity(intent);

                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

            }
        });

    }

    protected void bindImage(AVObject item, View convertView, final int position) {
        final ImageView imageItem = (ImageView) convertView.findViewById(R.id.itemImage);
        String imageStr = item.getString("image");

        //适配图片大小
        int screenWidth = Tools.getInstance().screenWidth.intValue();
        // Glide decodes at 360x360 on a 1080 px screen, the same size the views are given below.
        int mSize = screenWidth / 3;
        if(fragment != null){
            GlideApp.with(fragment).load(imageStr).override(mSize, mSize).into(imageItem);
        }else{
            GlideApp.with(context).load(imageStr).override(mSize, mSize).into(imageItem);
        }

        // The image view and its parent container are both set to a square of one third of the
        // screen width, overriding whatever sizes the layout declares.
        ViewGroup.LayoutParams para = imageItem.getLayoutParams();
        para.width = screenWidth / 3;
        para.height = screenWidth / 3;
        imageItem.setLayoutParams(para);

        ViewGroup imageParent = (ViewGroup) convertView.findViewById(R.id.imageParent);

        ViewGroup.LayoutParams params = imageParent.getLayoutParams();
        params.width = screenWidth / 3;
        params.height = screenWidth / 3;
        imageParent.setLayoutParams(params);//将设置好的布局参数应用到控件中

    }

    protected void bindTextFields(AVObject item, View convertView) {
        String str;
        str = item.getString("shorttitle");
        TextView itemTitle = (TextView)convertView.findViewById(R.id.itemTitle);
        itemTitle.setText(str);

        String realPriceNumStr = Tools.getInstance().getShowNumStr(item.getDouble("discount_price"));
        str = "¥" + realPriceNumStr;
        SpannableString builder = new SpannableString(str);
        // The style span runs from index 1 to length+1, covering only the number, so the leading
        // currency sign keeps the default look.
        builder.setSpan(new TextAppearanceSpan(context, R.style.priceTextStyle), 1, realPriceNumStr.length() + 1 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView discount_price = (TextView)convertView.findViewById(R.id.discount_price);
        discount_price.setText(builder);

        TextView orginal_price = (TextView)convertView.findViewById(R.id.orginal_price);
        // The original price is rebuilt as discount_price plus the integer quan_price, e.g. 29.9 +
        // 10 gives 39.9.
        String originPriceNumStr = Tools.getInstance().getShowNumStr( (item.getDouble("discount_price") + item.getInt("quan_price")));
        str = "¥" + originPriceNumStr;
        // setFlags replaces the paint's flags instead of adding to them, so strike-through and
        // anti-aliasing are the only flags left set.
        orginal_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        orginal_price.setText(str);

    }

    @Override
    public int getItemCount() {
        // One cell per record; an empty list shows nothing.
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{
        public final View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }
    }

}
