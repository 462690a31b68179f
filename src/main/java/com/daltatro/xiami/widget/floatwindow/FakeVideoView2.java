/*
 * Uses the same tap-counting scheme as the LinearLayout variant, on a RelativeLayout and without a
 * drag callback. Every touch is intercepted, a down starts a 400 ms window, and each up adds to a
 * shared count. A runnable then passes the count to a Handler, which fires the single- or
 * double-click listener. Large moves still set the count to 3, so a drag reports no click. With no
 * single-click listener, a single tap does nothing and performSingleClick returns false.
 */
package com.daltatro.xiami.widget.floatwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

public class FakeVideoView2 extends RelativeLayout {
    private OnDoubleClickListener mOnDoubleClickListener;
    private OnSingleClickListener mOnSingleClickListener;
    /**
     * Static fields, so all instances of this class share the last touch position.
     */
    private static float lastX, lastY;
    private int time = 400;

    TouchEventCountThread mInTouchEventCount = new TouchEventCountThread();
    TouchEventHandler mTouchEventHandler = new TouchEventHandler();
    public FakeVideoView2(Context context) {
        this(context, null);
    }

    public FakeVideoView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FakeVideoView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                // Scheduling only at count 0 keeps one pending window; later taps inside it just
                // raise the count.
                if (mInTouchEventCount.touchCount == 0) {
                    this.postDelayed(mInTouchEventCount, time);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                float mx = event.getRawX() - lastX;
                float my = event.getRawY() - lastY;
                lastX = event.getRawX();
                lastY = event.getRawY();
                // The 10 px test applies to the change since the previous event, and here it runs
                // whether or not any listener is set.
                if (Math.abs(mx) > 10 || Math.abs(my) > 10) {
                    // 3 marks a drag, so no click is reported for this gesture
                    mInTouchEventCount.touchCount = 3;
                }
                return true;

            case MotionEvent.ACTION_UP:
                // Example: down, up, down, up inside 400 ms reaches 2 and yields a double click;
                // three quick taps reach 3 and are treated like a drag.
                mInTouchEventCount.touchCount++;
                // Set when the window closed before this up (count 0 or 3); clearing both here
                // lets the next down schedule a fresh window.
                if (mInTouchEventCount.isLongClick) {
                    mInTouchEventCount.touchCount = 0;
                    mInTouchEventCount.isLongClick = false;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Consumes touches before any child sees them, so children get no touch events.
        return true;
    }

    public boolean performDoubleClick() {
        if (mOnDoubleClickListener != null) {
            mOnDoubleClickListener.onDoubleClick(this);
            return true;
        } else {
            return false;
        }
    }

    public boolean performSingleClick() {
        if (mOnSingleClickListener != null) {
            mOnSingleClickListener.onSingleClick(this);
            return true;
        } else {
            return false;
        }
    }

    public void setOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        this.mOnDoubleClickListener = onDoubleClickListener;
    }

    public void setOnSingleClickListener(OnSingleClickListener
                                                 onSingleClickListener) {
        this.mOnSingleClickListener = onSingleClickListener;
    }

    public static interface OnDoubleClickListener {
        void onDoubleClick(View v);
    }

    public static interface OnSingleClickListener {
        void onSingleClick(View v);
    }

    public class TouchEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Counts other than 1 or 2, such as 4 from a short drag, produce no callback.
            int c = msg.arg1;
            if (2 == c) {
                performDoubleClick();
            } else if (1 == c) {
                performSingleClick();
            }
        }
    }

    public class TouchEventCountThread implements Runnable {
        public int touchCount = 0;
        public boolean isLongClick = false;
        @Override
        public void run() {
            // A 0 or 3 here means the gesture is still in progress at the deadline; otherwise the
            // count is sent and reset so the next down starts a new window.
            Message msg = new Message();
            if (0 == touchCount || 3 == touchCount) {
                isLongClick = true;
            } else {
                msg.arg1 = touchCount;
                mTouchEventHandler.sendMessage(msg);
                touchCount = 0;
            }
        }
    }
}
