/*
 * Turns raw touches on a layout into single-click, double-click and drag callbacks. Every touch is
 * intercepted, and an ACTION_DOWN opens a 400 ms counting window. Each ACTION_UP adds to a tap
 * count, and when the window ends the counting runnable posts that count to a Handler, which calls
 * the matching listener. A move of more than 10 px between events goes to the touch handler and
 * sets the count to 3, so the window ends without a click. The count, the long-press flag and the
 * static last-touch coordinates are state shared by onTouchEvent and the runnable.
 */
package com.daltatro.xiami.widget.floatwindow;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class FakeVideoView extends LinearLayout {
    private OnDoubleClickListener mOnDoubleClickListener;
    private OnSingleClickListener mOnSingleClickListener;
    private onTouchHandler mTouchHandler;
    /**
     * Static, so every instance of this view shares the last raw touch position used for move
     * deltas.
     */
    private static float lastX, lastY;
    /**
     * Length in milliseconds of the window in which taps are counted before a click is reported.
     */
    private int time = 400;

    TouchEventCountThread mInTouchEventCount = new TouchEventCountThread();
    TouchEventHandler mTouchEventHandler = new TouchEventHandler();
    public FakeVideoView(Context context) {
        this(context, null);
    }

    public FakeVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FakeVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getRawX();
                lastY = event.getRawY();
                // Only the first down of a window schedules the count; a second tap within 400 ms
                // just adds to the count already pending.
                if (mInTouchEventCount.touchCount == 0) {
                    this.postDelayed(mInTouchEventCount, time);
                }
                // Returning true on down is what makes the system deliver the following move and
                // up events to this view.
                return true;

            case MotionEvent.ACTION_MOVE:
                // Deltas are measured from the previous event, not from the down point, so a slow
                // drag of 10 px or less per event neither moves nor marks a drag.
                float mx = event.getRawX() - lastX;
                float my = event.getRawY() - lastY;
                lastX = event.getRawX();
                lastY = event.getRawY();
                if (mTouchHandler != null && (Math.abs(mx) > 10 || Math.abs(my) > 10)) {
                    // 3 marks a drag, so no click is reported for this gesture
                    mInTouchEventCount.touchCount = 3;
                    mTouchHandler.onMove(mx, my);
                }
                return true;

            case MotionEvent.ACTION_UP:
                if (mTouchHandler != null) {
                    mTouchHandler.onMoveEnd();
                }
                // Trace: one tap gives count 1 and a single click at 400 ms; two taps within 400
                // ms give 2 and a double click; a drag that ends before 400 ms leaves 4, which the
                // handler ignores.
                mInTouchEventCount.touchCount++;
                // The window already ended with the finger still down (count 0) or mid-drag (count
                // 3), so this up closes that gesture and lets the next down start from zero.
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
        // Taking every touch means child views never receive them; this layout's own onTouchEvent
        // handles the whole gesture.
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
            // With no single-click listener, falls back to the ordinary View click listener.
            return performClick();
        }
    }

    public void setOnDoubleClickListener(OnDoubleClickListener onDoubleClickListener) {
        this.mOnDoubleClickListener = onDoubleClickListener;
    }

    public void setOnSingleClickListener(OnSingleClickListener
                                                 onSingleClickListener) {
        this.mOnSingleClickListener = onSingleClickListener;
    }

    public void setOnTouchHandler(onTouchHandler tm) {
        mTouchHandler = tm;
    }

    public static interface OnDoubleClickListener {
        void onDoubleClick(View v);
    }

    public static interface OnSingleClickListener {
        void onSingleClick(View v);
    }

    interface onTouchHandler {
        void onMove(float mx, float my);

        void onMoveEnd();

        void onMoveTouch();
    }

    /**
     * Built with no Looper argument, so it dispatches on the thread that created the view; arg1
     * carries the tap count, and any value other than 1 or 2 is dropped.
     */
    public class TouchEventHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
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
            // Runs once when the 400 ms window ends; a count of 0 or 3 means the finger is still
            // down or dragging, so it only sets the flag for ACTION_UP to reset.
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
