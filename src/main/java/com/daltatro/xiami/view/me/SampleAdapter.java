/*
 * ViewPager adapter over three fixed image URLs. Each page is a freshly inflated adapter_sample
 * view whose image Glide loads without disk caching. The page view itself is the key object the
 * pager tracks, which is why isViewFromObject compares identity and destroyItem removes that view.
 */
package com.daltatro.xiami.view.me;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daltatro.xiami.R;

public class SampleAdapter extends PagerAdapter {
    private String[] urls = {
            "https://static.shop.example/hb23_1.jpg",
            "https://static.shop.example/hb23_2.jpg",
            "https://static.shop.example/hb23_3.jpg"
    };


    @Override public int getCount() {
        return urls.length;
    }

    @Override public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override public Object instantiateItem(ViewGroup containter, int position) {
        // The modulo keeps the index inside the three URLs even if position goes past them; for
        // example, position 4 maps to URL 1.
        String url = urls[position % urls.length];
        View view = View.inflate(containter.getContext(), R.layout.adapter_sample, null);
        ImageView iv = (ImageView) view.findViewById(R.id.iv);
        // This context is cast to Activity below, so the pager must sit in an Activity context.
        Context context = containter.getContext();
        // 1、判断SDK版本，大于17 先判断activity是否已经销毁
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Glide.with throws for a destroyed activity, so the load is skipped then and the
            // image view stays empty.
            if (context != null && !((Activity) context).isDestroyed()) {
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide
                        .with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(iv);
            }
        } else {
            // 2、低版本只能判断activity是否正在结束
            if (context != null && !((Activity) context).isFinishing()) {
                iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                Glide
                        .with(context)
                        .load(url)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(iv);
            }
        }
        // ViewPager expects instantiateItem to add the page to the container itself.
        containter.addView(view);
        return view;
    }

    @Override public void destroyItem(ViewGroup container, int position, Object object) {
        // Only View keys are removed; any other object is ignored.
        if (object != null && object instanceof View) {
            View v = (View) object;
            container.removeView(v);
        }
    }
}
