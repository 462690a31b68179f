// Stand-in for AnimShopButton (com.mcxtzhang:AnimShopButton, not served): "-", count and "+" in a row; the "-" and
// the count show only above zero; a tap changes the count within 0..maxCount and tells the listener.
package com.mcxtzhang.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows plain TextViews with no animation, unlike the library's AnimShopButton, which is a single
 * custom-drawn view that animates the "-" in and out as the count leaves and returns to zero.
 */
public class AnimShopButton extends LinearLayout {
    private final TextView del, count, add;
    private int mCount, mMaxCount = Integer.MAX_VALUE;
    private IOnAddDelListener listener;

    public AnimShopButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        del = cell("－");
        count = cell("0");
        add = cell("＋");
        del.setOnClickListener(v -> {
            if (mCount <= 0) {
                if (listener != null) listener.onDelFaild(mCount, IOnAddDelListener.FailType.COUNT_MIN);
                return;
            }
            setCount(mCount - 1);
            if (listener != null) listener.onDelSuccess(mCount);
        });
        add.setOnClickListener(v -> {
            if (mCount >= mMaxCount) {
                if (listener != null) listener.onAddFailed(mCount, IOnAddDelListener.FailType.COUNT_MAX);
                return;
            }
            setCount(mCount + 1);
            if (listener != null) listener.onAddSuccess(mCount);
        });
        setCount(0);
    }

    private TextView cell(String text) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(18);
        int p = (int) (8 * getResources().getDisplayMetrics().density);
        tv.setPadding(p, 0, p, 0);
        addView(tv);
        return tv;
    }

    public AnimShopButton setOnAddDelListener(IOnAddDelListener listener) {
        this.listener = listener;
        return this;
    }

    public AnimShopButton setCount(int count) {
        mCount = count;
        this.count.setText(String.valueOf(count));
        del.setVisibility(count > 0 ? VISIBLE : INVISIBLE);
        this.count.setVisibility(count > 0 ? VISIBLE : INVISIBLE);
        return this;
    }

    public int getCount() { return mCount; }

    public AnimShopButton setMaxCount(int maxCount) {
        mMaxCount = maxCount;
        return this;
    }

    public int getMaxCount() { return mMaxCount; }
}
