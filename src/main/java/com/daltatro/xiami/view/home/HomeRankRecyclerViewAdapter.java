/*
 * Shows each AVObject in items as a cell one third of the screen wide, with a rounded product
 * image, a rank number, a title, a styled price, a coupon amount and a commission line.
 * onBindViewHolder uses one of two paths: an object without an "image" field is shown as a blank
 * placeholder, and any other object is filled in by bindImage and then bindText. The bound object
 * is stored as the cell's tag. The click listener reads it back from there and opens
 * ItemDetailActivity only when the object has "taobao_pics".
 */
package com.daltatro.xiami.view.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVObject;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;
import java.util.Locale;

public class HomeRankRecyclerViewAdapter extends RecyclerView.Adapter<HomeRankRecyclerViewAdapter.ViewHolder> {
    private Context context;
    private Fragment fragment;
    /**
     * Public and read directly by onBindViewHolder and getItemCount, so it must not be null.
     * Changes to it appear only after the adapter is notified.
     */
    public List<AVObject> items;

    /**
     * fragment may be null, and bindImage then loads images through context. context must be an
     * Activity, because the click handler casts it to call overridePendingTransition.
     */
    public HomeRankRecyclerViewAdapter(Context context1, Fragment fragment1,List<AVObject> items) {
        context = context1;
        fragment = fragment1;
        this.items = items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;
        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_rank_item_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(ViewHolder holder, int position) {
        final AVObject item = items.get(position);
        // Clearing the Glide request stops an image still loading for a recycled cell from
        // appearing in this placeholder.
        if(item.getString("image") == null){
            ImageView image = holder.cellView.findViewById(R.id.itemImage);
            GlideApp.with(context).clear(image);
            // A placeholder row stays blank, also when it reuses a bound row.
            for (int id : new int[]{R.id.rankNum, R.id.itemTitle, R.id.discount_price, R.id.quan_price, R.id.yong}) {
                ((TextView) holder.cellView.findViewById(id)).setText("");
            }
        }else{
            bindImage(item, holder.cellView, position);
            bindText(item, holder.cellView);
        }
        /// 3列
        int cellW = Tools.getInstance().screenWidth / 3;
        // The width is applied on every bind because cells are reused. With a 1080 px screen each
        // cell is 360 px wide.
        ViewGroup.LayoutParams IVP = holder.cellView.getLayoutParams();
        IVP.width = cellW;
        holder.cellView.setLayoutParams(IVP);

        // The listener reads the item from the tag, so it acts on the object most recently bound
        // to this view.
        holder.cellView.setTag(item);
        holder.cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AVObject tappedItem = (AVObject) view.getTag();
                // Items without "taobao_pics" do nothing when tapped.
                if(tappedItem.getString("taobao_pics") != null){
                    Intent intent = new Intent(context,ItemDetailActivity.class);
                    intent.putExtra("item_id",tappedItem.getString("item_id"));
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        });
    }

    protected void bindImage(AVObject item, View cellView, int position) {
        ImageView image = cellView.findViewById(R.id.itemImage);
        // The image URL is rewritten by QiniuImageUtil for a width of one third of the screen,
        // then for interlacing, before it is loaded.
        String picStr = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(item.getString("image"), Tools.getInstance().screenWidth / 3));
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // The image is decoded at screenWidth / 3.2, a little smaller than the cell: on a 1080 px
        // screen that is 337 px against 360 px. The same size is then forced onto the ImageView
        // and its parent so both are square.
        int w = (int)(Tools.getInstance().screenWidth / 3.2);
        // Loading through the fragment, when there is one, ties the request to the fragment's
        // lifecycle instead of the context's.
        if(fragment != null){
            GlideApp.with(fragment).load(picStr).override(w,w).apply(options).into(image);
        }else{
            GlideApp.with(context).load(picStr).override(w,w).apply(options).into(image);
        }

        /// 单元格宽度
        int cellW = (int)(Tools.getInstance().screenWidth / 3.2);
        ViewGroup.LayoutParams IVP = image.getLayoutParams();
        IVP.width = cellW;
        IVP.height = cellW;
        image.setLayoutParams(IVP);

        ViewGroup ImageLayout = cellView.findViewById(R.id.imageParent);
        ViewGroup.LayoutParams GVP = ImageLayout.getLayoutParams();
        GVP.width = cellW;
        GVP.height = cellW;
        ImageLayout.setLayoutParams(GVP);

        TextView rankNum = cellView.findViewById(R.id.rankNum);
        // The rank is the 1-based position, so position 0 shows "1". Because this is set here,
        // placeholder rows show no rank.
        rankNum.setText(String.valueOf(position+1));
    }

    protected void bindText(AVObject item, View cellView) {
        String title = item.getString("title");
        TextView itemTitle = cellView.findViewById(R.id.itemTitle);
        itemTitle.setText(title);


        // The prefix "券后¥ " is four characters, so spans starting at index 3 cover the space and
        // the number and leave "券后¥" in the plain style.
        String priceStr = "券后¥ " + Tools.getInstance().getShowNumStr(item.getDouble("discount_price"));
        SpannableString spanString = new SpannableString(priceStr);
        if (FixMemLeak.ActivityNoDestory(cellView.getContext())) {
            TextAppearanceSpan span = new TextAppearanceSpan(cellView.getContext(), R.style.priceTextStyle);
            spanString.setSpan(span, 3, priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        StyleSpan span1 = new StyleSpan(Typeface.BOLD);
        spanString.setSpan(span1, 3, priceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView itemPrice = cellView.findViewById(R.id.discount_price);
        itemPrice.setText(spanString);

        TextView quanPrice = cellView.findViewById(R.id.quan_price);
        quanPrice.setText(String.format(Locale.CHINESE, "%d元券", item.getInt("quan_price")));

        // Tools computes the commission from "rate" and "discount_price", with 1 as its last
        // argument.
        String yong = Tools.getInstance().getTotalCommissionStr(item.getDouble("rate"),item.getDouble("discount_price"),1);
        TextView yongText = cellView.findViewById(R.id.yong);
        yongText.setText(String.format(Locale.CHINESE,"返¥%s",yong));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
