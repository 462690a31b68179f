// Stand-in for EasyWindow's MovingWindowDraggableRule (com.github.getActivity:EasyWindow, not served): the window
// follows the finger once a drag passes the touch slop.
package com.hjq.window.draggable;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.hjq.window.EasyWindow;

public class MovingWindowDraggableRule {
    private EasyWindow window;
    private View decorView;
    private WindowManager.LayoutParams params;
    private final int[] onScreen = new int[2];
    private float downX, downY, startX, startY;
    private boolean moving;

    public void start(EasyWindow window, View decorView, WindowManager.LayoutParams params) {
        this.window = window;
        this.decorView = decorView;
        this.params = params;
    }

    public boolean onTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                refreshLocationCoordinate();
                downX = ev.getRawX();
                downY = ev.getRawY();
                startX = onScreen[0];
                startY = onScreen[1];
                moving = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getRawX() - downX, dy = ev.getRawY() - downY;
                if (!moving && Math.hypot(dx, dy) > ViewConfiguration.get(decorView.getContext()).getScaledTouchSlop()) moving = true;
                if (moving) updateLocation(startX + dx, startY + dy);
                return moving;
            default:
                boolean was = moving;
                moving = false;
                return was;
        }
    }

    public void refreshLocationCoordinate() { decorView.getLocationOnScreen(onScreen); }

    public int getViewOnScreenX() { return onScreen[0]; }

    public int getViewOnScreenY() { return onScreen[1]; }

    public void updateLocation(float x, float y) {
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = (int) x;
        params.y = (int) y;
        window.update();
    }
}
