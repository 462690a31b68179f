/*
 * Shows a list of notification records, each an LCObject, as rows of the notify_normal_cell
 * layout. onCreateViewHolder inflates a row and wraps its root view in a ViewHolder, and
 * onBindViewHolder takes the record at that position and fills the row through bindUserImage and
 * bindTextInfo. The row count is read from the items list on each call, so a caller that changes
 * that list must notify the adapter itself.
 */
package com.daltatro.xiami.view.me;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;

import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.TimeUtil;

import java.util.Date;
import java.util.List;

public class NotifyRecyclerViewAdapter extends RecyclerView.Adapter<NotifyRecyclerViewAdapter.ViewHolder> {

    private Context context;

    private Fragment fragment;

    /**
     * Held by reference, so getItemCount and every bind read whatever the caller's list holds at
     * that moment.
     */
    public List<LCObject> items;

    public NotifyRecyclerViewAdapter(Context context, Fragment fragment, List<LCObject> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }

    /**
     * The name and content come straight from the record's user_name and content fields; the time
     * comes from the record's createdAt date, formatted by TimeUtil.
     */
    protected void bindTextInfo(LCObject item, View layoutView) {
        String typeName = item.getString("user_name");
        TextView typeView = layoutView.findViewById(R.id.typename);
        typeView.setText(typeName);

        Date timeVal = item.getCreatedAt();
        TextView timeTextView = (TextView) layoutView.findViewById(R.id.time);
        timeTextView.setText(TimeUtil.getDisplayTime(timeVal));

        String contentVal = item.getString("content");
        TextView contentTextView = (TextView) layoutView.findViewById(R.id.content);
        contentTextView.setText(contentVal);

    }

    /**
     * A null or empty user_image falls back to the fixed default URL. Either URL then gets the
     * same width-100 and interlace changes before it is loaded.
     */
    protected void bindUserImage(LCObject item, View v) {
        ImageView imageView = v.findViewById(R.id.typeImage);
        final String thumbnailUrl = item.getString("user_image");

        String url = "https://static.shop.example/logo2025.png";
        if (thumbnailUrl != null && thumbnailUrl.length() >= 1) {
            url = thumbnailUrl;
        }

        // 对图片进行压缩
        url = QiniuImageUtil.setWidth(url, 100);
        url = QiniuImageUtil.setInterlace(url);

        // When a fragment was supplied, Glide ties the load to that fragment's lifecycle;
        // otherwise it loads against the context.
        if (this.fragment != null) {
            Glide.with(fragment).load(url).into(imageView);
        } else {
            Glide.with(context).load(url).into(imageView);
        }
    }
    @Override
    @TargetApi(21)
    public void onBindViewHolder(final ViewHolder holder, int position) {
        View cellView = holder.cellView;
        LCObject item = items.get(position);
        bindUserImage(item, cellView);
        bindTextInfo(item, cellView);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View cellView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notify_normal_cell, parent, false);
        return new ViewHolder(cellView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The row's root view; the child views inside it are looked up with findViewById on every
         * bind.
         */
        public final View cellView;

        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }
}
