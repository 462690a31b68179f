// Stand-in for XGallery (com.xgallery.android, not served): a ViewPager inside a FrameLayout whose pages leave a
// strip of their neighbours in view, and which reports the selected page.
package com.xgallery.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class XGallery extends FrameLayout {
    public interface OnGalleryPageSelectListener {
        void onGalleryPageSelected(int position);
    }

    private final ViewPager viewPager;

    public XGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        int side = (int) (48 * getResources().getDisplayMetrics().density);
        viewPager.setPadding(side, 0, side, 0);
        viewPager.setClipToPadding(false);
        viewPager.setPageMargin(side / 4);
        addView(viewPager, -1, -1);
    }

    public void setAdapter(PagerAdapter adapter) { viewPager.setAdapter(adapter); }

    public int getCurrentPosition() { return viewPager.getCurrentItem(); }

    public void setOnGalleryPageSelectListener(final OnGalleryPageSelectListener listener) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) { listener.onGalleryPageSelected(position); }
        });
    }
}
