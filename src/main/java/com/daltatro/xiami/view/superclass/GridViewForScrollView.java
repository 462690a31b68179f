/*
 * A GridView that measures to its full height so it can sit inside a scrolling parent.
 */
package com.daltatro.xiami.view.superclass;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GridViewForScrollView extends GridView {
    public GridViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
    public void onMeasure(int widthMeasureSpec,
                             int heightMeasureSpec) {
        // An AT_MOST spec with a very large size lets the grid report the height of all its rows
        // instead of clipping to the available space, so the outer scroll view does the scrolling.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                    MeasureSpec.AT_MOST) +30;
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    public GridViewForScrollView(Context context) {
        super(context);
    }

    public GridViewForScrollView(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }
}
