/*
 * Forwards each scroll change to up to two optional listeners, set independently. XMScrollListener
 * gets only the new vertical offset, while ScrollListener also learns, on every change, whether
 * the view is at the top and whether it has reached the bottom.
 */
package com.daltatro.xiami.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll offset, and whether it reached the top or the bottom.
 */
public class MyScrollView extends ScrollView {

    public interface XMScrollListener {
        void onScroll(int scrollY);
    }

    public interface ScrollListener {
        void onScroll(int scrollY);

        void notBottom();

        void onScrollToBottom();

        void onScrollToTop();
    }

    private XMScrollListener xmScrollListener;
    private ScrollListener scrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setXMScrollListener(XMScrollListener listener) {
        xmScrollListener = listener;
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (xmScrollListener != null) {
            xmScrollListener.onScroll(t);
        }
        if (scrollListener != null) {
            scrollListener.onScroll(t);
            // Top is reported only for an offset of exactly zero, and only after onScroll, so a
            // listener sees the offset first.
            if (t == 0) {
                scrollListener.onScrollToTop();
            }
            // Bottom means the viewport's lower edge reaches the first child's measured height:
            // offset 600 with height 400 and content 1000 gives 1000 >= 1000. With no child,
            // notBottom fires on every change.
            if (getChildCount() > 0 && t + getHeight() >= getChildAt(0).getMeasuredHeight()) {
                scrollListener.onScrollToBottom();
            } else {
                scrollListener.notBottom();
            }
        }
    }
}
