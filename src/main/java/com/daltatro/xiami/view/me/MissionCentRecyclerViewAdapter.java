/*
 * Binds each cloud record in the shared items list to a cell showing a square image with rounded
 * corners, a title, the price after the coupon and the original price. Tapping a cell starts
 * KqItemDetail with a slide-in animation, passing the record and hourType as extras. The adapter
 * holds the list by reference, so the owning fragment changes the list and then notifies the
 * adapter. There is a single view type.
 */
package com.daltatro.xiami.view.me;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.kuaiqiang.KqItemDetail;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;
import java.util.Locale;

public class MissionCentRecyclerViewAdapter extends RecyclerView.Adapter<MissionCentRecyclerViewAdapter.ViewHolder> {

    public List<AVObject> items;
    private Context context;
    private Fragment fragment;

    /**
     * Passed unchanged to the detail screen as the "hourType" extra; the detail fragment supplies
     * its page type here.
     */
    private int hourType;

    public MissionCentRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items, int hourType) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        this.hourType = hourType;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @TargetApi(21)
    @Override
    public void onBindViewHolder(MissionCentRecyclerViewAdapter.ViewHolder holder, int position) {
        bindItem(holder, position);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    public MissionCentRecyclerViewAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cent_item_cell, parent, false);

        final MissionCentRecyclerViewAdapter.ViewHolder viewHolder = new MissionCentRecyclerViewAdapter.ViewHolder(view);

        return viewHolder;
    }

    @TargetApi(21)
    public void bindItem(MissionCentRecyclerViewAdapter.ViewHolder holder, int position) {
        final View view = holder.view;
        // position indexes the shared list directly, so the list must not change between a notify
        // and the next layout pass.
        final AVObject item = items.get(position);

        bindImage(item, view);
        bindTexts(item, view);

        // The record is stored on the view and read back in the click handler, so a click opens
        // whichever record the recycled cell shows at that moment.
        view.setTag(item);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AVObject item = (AVObject) view.getTag();

                Intent intent = new Intent(context, KqItemDetail.class);
                intent.putExtra("data", item);

                intent.putExtra("hourType", hourType);

                // The cast assumes the context given to the constructor is an Activity, which is
                // true of a fragment's context while the fragment is attached.
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);


            }
        });
    }

    protected void bindImage(AVObject item, View view) {

        ImageView imageView = view.findViewById(R.id.postImage);

        // The side length is 110dp converted to pixels. That one value sets the ImageView size,
        // the width written into the image URL and Glide's decode size, so the bitmap matches the
        // view.
        int picWidth = QiandaoUtil.dip2px(fragment.getActivity(), 110);

        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = picWidth;
        params.width = picWidth;
        imageView.setLayoutParams(params);


        String url = item.getString("image");

        // The image URL is rewritten by QiniuImageUtil, first with the pixel width and then with
        // its interlace setting, before it is loaded.
        url = QiniuImageUtil.setWidth(url, picWidth);
        url = QiniuImageUtil.setInterlace(url);

        // Rounds the corners with a radius of 20 pixels, applied as a bitmap transformation after
        // decoding.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));

        // Loading through the fragment ties the request to the fragment's lifecycle; the context
        // path is used only when no fragment was given.
        if (fragment != null) {

            GlideApp.with(fragment)
                    .load(url)
                    .placeholder(ContextCompat.getDrawable(fragment.getContext(), R.drawable.pic_bg))
                    .override(picWidth, picWidth)
                    .apply(options)
                    .into(imageView);
        }else {

            GlideApp.with(context)
                    .load(url)
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.pic_bg))
                    .override(picWidth, picWidth)
                    .apply(options)
                    .into(imageView);
        }

    }

    protected void bindTexts(AVObject item, View view) {

        String itemTitle = item.getString("title");

        TextView titleTV = view.findViewById(R.id.title);
        titleTV.setText(itemTitle);

        TextView dprice = (TextView) view.findViewById(R.id.discount_price);
        // The prefix "券后¥ " is four characters long, so the span starting at index 4 enlarges only
        // the number. For example, if getShowNumStr returns "19.9", the text is "券后¥ 19.9" and
        // "19.9" is drawn at 1.6 times the normal size.
        String str = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(item.getDouble("end_price")));


        SpannableString ss = new SpannableString(str);
        ss.setSpan(new RelativeSizeSpan(1.6f), 4, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dprice.setText(ss);

        TextView price = (TextView) view.findViewById(R.id.item_price);
        // The original price is set as plain text, with no size span.
        str = String.format(Locale.CHINESE, "原价¥ %s", Tools.getInstance().getShowNumStr(item.getDouble("price")));

        price.setText(str);
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }


    }
}
