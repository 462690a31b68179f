// Stand-in for jaeger's StatusBarUtil (com.jaeger.statusbarutil:library, not served): the content is laid out under
// a status bar of black at the given alpha; the offset view is moved down by the bar's height once.
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {
    private static final int TAG_KEY_HAVE_SET_OFFSET = -123;

    public static void setTranslucentForImageView(Activity activity, int statusBarAlpha, View needOffsetView) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.argb(statusBarAlpha, 0, 0, 0));
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (needOffsetView == null || needOffsetView.getTag(TAG_KEY_HAVE_SET_OFFSET) != null) return;
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) needOffsetView.getLayoutParams();
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        lp.topMargin += activity.getResources().getDimensionPixelSize(id);
        needOffsetView.setLayoutParams(lp);
        needOffsetView.setTag(TAG_KEY_HAVE_SET_OFFSET, true);
    }
}
