/*
 * Adapter that shows a list of group-buy AVObjects, one row per object, inflated from
 * tuan_ing_cell. onCreateViewHolder and onBindViewHolder hand off to inflateCell and bindCell.
 * bindCell fills the product image, title and both prices through bindItemDetails, then the seller
 * avatar, nickname and countdown through bindUserInfo, and finally makes a tap open
 * ItemDetailActivity with that object. Images load through Glide tied to the fragment when one was
 * given, otherwise to the context.
 */
package com.daltatro.xiami.view.tuan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.avos.avoscloud.AVObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.GlideApp;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TuaningRecyclerViewAdapter extends RecyclerView.Adapter<TuaningRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private Fragment fragment;
    /**
     * Read directly by getItemCount and bindCell with no copy, so any change the caller makes to
     * this list must be followed by a RecyclerView notify call.
     */
    public List<AVObject> items;

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        bindCell(viewHolder, i);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return inflateCell(viewGroup, i);
    }
    public TuaningRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }

    public ViewHolder inflateCell(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tuan_ing_cell, parent, false);
        return new ViewHolder(itemView);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void bindCell(ViewHolder holder, int position){
        final View itemView = holder.rootView;
        final AVObject item = items.get(position);
        bindItemDetails(item, itemView);
        bindUserInfo(item, itemView);
        // The row keeps its current object as its tag and the click listener reads it back from
        // the view, so a recycled row opens the object it was last bound to.
        itemView.setTag(item);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AVObject item = (AVObject) v.getTag();
                Intent intent = new Intent(context, ItemDetailActivity.class);
                intent.putExtra("data", item);
                // The context must be an Activity, because the next step casts it to set the slide
                // transition.
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
            }
        });
    }
    protected void bindItemDetails(AVObject item, View root) {
        ImageView img  = root.findViewById(R.id.itemImage);
        String imageSrc = item.getString("image");
        //缩放图片
        imageSrc = QiniuImageUtil.setWidth(imageSrc, Tools.getInstance().screenWidth /3);
        //设置渐进加载
        imageSrc = QiniuImageUtil.setInterlace(imageSrc);
        // One third of the screen width is used for the URL's resize width, the Glide override and
        // the layout params, so the requested image matches the square view. For example, a 1080
        // px wide screen gives a 360 px square.
        final int imgWidth = Tools.getInstance().screenWidth /3;
        RequestOptions roundCornerOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // Binding Glide to the fragment ties the request to the fragment's lifecycle rather than
        // the whole context.
        if(fragment != null)
            GlideApp.with(fragment).load(imageSrc).placeholder(R.drawable.pic_bg).apply(roundCornerOptions).override(imgWidth,imgWidth).into(img);
        else
            GlideApp.with(context).load(imageSrc).placeholder(R.drawable.pic_bg).override(imgWidth,imgWidth).apply(roundCornerOptions).into(img);
        //设置图片大小
        int imageWidth = Tools.getInstance().screenWidth /3;
        ViewGroup.LayoutParams linearParams = img.getLayoutParams();
        linearParams.height = imageWidth;
        linearParams.width = imageWidth;
        img.setLayoutParams(linearParams);

        TextView itemNameTextView = root.findViewById(R.id.itemName);
        itemNameTextView.setText(item.getString("title"));

        TextView itemPriceTextView = root.findViewById(R.id.price);
        itemPriceTextView.setText( String.format(Locale.CHINESE, "原价: ¥%s", Tools.getInstance().getShowNumStr(item.getDouble("price"))));

        TextView tuanPrice = root.findViewById(R.id.pinPrice);
        String pinprice = String.format(Locale.CHINESE, "拼团价: ¥%s", Tools.getInstance().getShowNumStr(item.getDouble("pin_price")));
        SpannableString spannableString = new SpannableString(pinprice);
        StyleSpan style = new StyleSpan(Typeface.BOLD) {};
        // Index 6 is the length of the prefix "拼团价: ¥", so the bold and the 1.6x size cover only
        // the number. If the prefix text changes, this offset must change with it.
        spannableString.setSpan(style, 6, pinprice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(1.6f); // 1.6 times the size of other text
        spannableString.setSpan(relativeSizeSpan, 6, pinprice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tuanPrice.setText(spannableString);

    }
    protected void bindUserInfo(AVObject item, View root) {
        ImageView img  = root.findViewById(R.id.userImage);
        String userImageUrl = item.getString("user_image");
        // A null or empty avatar URL falls back to the default logo URL.
        if(userImageUrl == null || userImageUrl.length() < 1) userImageUrl = "http://static.mallsite.example/logo.jpg";
        // Only URLs on the default image host get the resize and progressive-load parameters.
        // Other URLs load unchanged.
        if(userImageUrl.contains("mallsite")) {
            //缩放图片
            userImageUrl = QiniuImageUtil.setWidth(userImageUrl, 200);
            //设置渐进加载
            userImageUrl = QiniuImageUtil.setInterlace(userImageUrl);
        }

        if(fragment != null)
            Glide.with(fragment).load(userImageUrl).into(img);
        else
            Glide.with(context).load(userImageUrl).into(img);

        TextView userName  = root.findViewById(R.id.userName);
        String name = item.getString("user_nickname");
        // A missing nickname is replaced by a name generated through Tools for display only. The
        // object itself is not updated.
        if(name == null){
            name = Tools.getInstance().createNewUserName();
        }
        userName.setText(name);

        // 获取现在时间
        Date endTime = item.getDate("tuan_end_time");
        Date now = new Date();

        CountdownView mCvCountdownView = (CountdownView) root.findViewById(R.id.cv_countdownView);
        // The countdown runs from the remaining milliseconds. For example, an end time 90 seconds
        // from now calls start(90000).
        if(endTime.getTime() > now.getTime()){
            mCvCountdownView.setVisibility(View.VISIBLE);
            mCvCountdownView.start(endTime.getTime() - now.getTime());
            TextView info  = root.findViewById(R.id.info);
            // Restores the info text that was saved when this recycled row last showed an ended
            // group buy.
            if(info.getTag() != null) info.setText((CharSequence) info.getTag());
        }else{
            mCvCountdownView.setVisibility(View.GONE);
            TextView info  = root.findViewById(R.id.info);
            // The layout's original text is saved in the tag only the first time, so later ended
            // binds don't overwrite it with the ended message.
            if(info.getTag() == null) info.setTag(info.getText());
            info.setText("团购已经结束");
        }
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Kept so bindCell can reach the inflated row and look up its child views.
         */
        public final View rootView;

        public ViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
        }
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

}
