/*
 * Binds each banner page by setting scaleType on the holder's ImageView and loading the page's url
 * into it with Glide, tied to the page's item view.
 */
package com.daltatro.xiami.widget;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;

import java.util.List;

/**
 * Banner pages that each show one image url, loaded with Glide.
 */
public class GlideImageAdapter extends BannerImageAdapter<String> {

    /**
     * Public and read at every bind, so a change applies to pages bound afterwards; center-crop by
     * default.
     */
    public ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER_CROP;

    public GlideImageAdapter(List<String> urls) {
        super(urls);
    }

    @Override
    public void onBindView(BannerImageHolder holder, String url, int position, int size) {
        holder.imageView.setScaleType(scaleType);
        Glide.with(holder.itemView).load(url).into(holder.imageView);
    }
}
