// Stand-in for EasyWindow (com.github.getActivity:EasyWindow, not served): a floating view added to android's
// WindowManager as an application overlay.
package com.hjq.window;

import android.app.Application;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.hjq.window.draggable.MovingWindowDraggableRule;

public class EasyWindow {
    private final WindowManager windowManager;
    private final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    private final FrameLayout decorView;
    private MovingWindowDraggableRule draggableRule;
    private boolean showing;

    private EasyWindow(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        params.format = PixelFormat.TRANSLUCENT;
        // Flags start at 0 in this stub, so until the caller sets some, the overlay takes focus
        // and, per WindowManager, consumes touches outside it. EasyWindow starts with
        // FLAG_NOT_FOCUSABLE, FLAG_NOT_TOUCH_MODAL and FLAG_LAYOUT_IN_SCREEN, and it uses
        // TYPE_PHONE before Android 8 where this stub always uses TYPE_APPLICATION_OVERLAY.
        params.width = params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        decorView = new FrameLayout(context) {
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return draggableRule != null && draggableRule.onTouch(ev);
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                if (draggableRule == null) return super.onTouchEvent(ev);
                draggableRule.onTouch(ev);
                return true;
            }
        };
    }

    public static EasyWindow with(Application application) { return new EasyWindow(application); }

    public EasyWindow setContentView(int id) {
        decorView.removeAllViews();
        LayoutInflater.from(decorView.getContext()).inflate(id, decorView, true);
        return this;
    }

    public EasyWindow setWindowLocation(int gravity, int x, int y) {
        params.gravity = gravity;
        params.x = x;
        params.y = y;
        return update();
    }

    public EasyWindow setWindowFlags(int flags) {
        params.flags = flags;
        return update();
    }

    public EasyWindow addWindowFlags(int flags) { return setWindowFlags(params.flags | flags); }

    public EasyWindow removeWindowFlags(int flags) { return setWindowFlags(params.flags & ~flags); }

    public EasyWindow setWindowDraggableRule(MovingWindowDraggableRule rule) {
        draggableRule = rule;
        rule.start(this, decorView, params);
        return this;
    }

    public MovingWindowDraggableRule getWindowDraggableRule() { return draggableRule; }

    public <V extends View> V findViewById(int id) { return decorView.findViewById(id); }

    public EasyWindow update() {
        if (showing) windowManager.updateViewLayout(decorView, params);
        return this;
    }

    public void show() {
        if (showing) {
            update();
            return;
        }
        windowManager.addView(decorView, params);
        showing = true;
    }

    public void cancel() {
        if (!showing) return;
        windowManager.removeViewImmediate(decorView);
        showing = false;
    }
}
