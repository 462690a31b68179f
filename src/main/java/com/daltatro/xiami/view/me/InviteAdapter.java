/*
 * Pages through five fixed poster images. instantiateItem inflates adapter_invite, has Glide load
 * the poster into its ImageView with pic_bg as a placeholder, adds the page to the container and
 * returns the page view as its key. isViewFromObject matches pages to keys by identity, and
 * destroyItem removes that same view.
 */
package com.daltatro.xiami.view.me;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.GlideApp;

public class InviteAdapter extends PagerAdapter {


    private static final String[] posterUrls = new String[]{
            "https://static.coupon-app.example/haibao1.jpg",
            "https://static.coupon-app.example/haibao2.jpg",
            "https://static.coupon-app.example/haibao3.jpg",
            "https://static.coupon-app.example/haibao4.jpg",
            "https://static.coupon-app.example/haibao5.jpg",
    };

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the key returned by instantiateItem, which is the page view. instanceof is
        // also false for null.
        if (object !=null && (object instanceof View)){
            container.removeView((View) object);
        }

    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Positions wrap around the five URLs.
        String url = posterUrls[position % posterUrls.length];
        // The view is inflated without a parent because container.addView attaches it on the next
        // line.
        View view = View.inflate(container.getContext(), R.layout.adapter_invite, null);
        ImageView img = view.findViewById(R.id.iv);
        GlideApp.with(container.getContext()).load(url).placeholder(R.drawable.pic_bg).into(img);
        container.addView(view);
        return view;
    }


    @Override
    public int getCount() {
        // The page count equals posterUrls.length. The modulo above keeps every
        // position inside the array.
        return posterUrls.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
