package com.daltatro.xiami.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the home menu images, each placed at its own spot: a child's size comes from its layout
 * params and its position from the params' left and top margins.
 */
public class MenuViewGroup extends FrameLayout {

    public MenuViewGroup(Context context) {
        super(context);
    }

    public MenuViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
