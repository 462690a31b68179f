/*
 * Pins each view tagged with the string "sticky" without moving it in the hierarchy. After every
 * scroll, and whenever stickTop changes, stick walks the descendant tree and adds up the tops to
 * get each child's offset within the scrolled content. It then translates each tagged view down
 * just far enough to keep it at the stick line.
 */
package com.daltatro.xiami.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll offsets and keeps each descendant tagged "sticky" pinned
 * stickTop pixels below its top once the view would scroll past that line.
 */
public class StickyScrollView extends ScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(int x, int y, int oldx, int oldy);
    }

    private OnScrollChangedListener listener;
    private int stickTop;

    public StickyScrollView(Context context) {
        super(context);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollChangedListener listener) {
        this.listener = listener;
    }

    public void setStickTop(int stickTop) {
        this.stickTop = stickTop;
        stick(this, 0);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        stick(this, 0);
        if (listener != null) {
            listener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    /**
     * top is the enclosing group's offset within the content. The children of a tagged view are
     * never visited.
     */
    private void stick(ViewGroup group, int top) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            int childTop = top + child.getTop();
            if ("sticky".equals(child.getTag())) {
                // getTop ignores the translation set here, so each pass starts from the laid-out
                // position. For example, a tagged view 500px into the content, with stickTop 100
                // and scrollY 450, gets dy 50 and stays 100px below the top; at scrollY 300, dy is
                // 0. A positive shift raises its elevation so it draws over the siblings that
                // scroll under it.
                float dy = Math.max(0, getScrollY() + stickTop - childTop);
                child.setTranslationY(dy);
                child.setTranslationZ(dy > 0 ? 1 : 0);
            } else if (child instanceof ViewGroup) {
                stick((ViewGroup) child, childTop);
            }
        }
    }
}
