/*
 * A linear layout manager that makes a RecyclerView page one item at a time and reports page
 * events to an OnViewPagerListener. A PagerSnapHelper attached in onAttachedToWindow snaps
 * scrolling to single items. When scrolling goes idle, the snapped item's position is reported as
 * selected, flagged if it is the last item. scrollVerticallyBy records the latest scroll delta,
 * and each detaching child is reported as released, with the direction taken from that delta's
 * sign. Position 0 attaching is also reported as selected, so the first page gets an event without
 * any scroll.
 */
package com.daltatro.xiami.view.douyin;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

public class MyLayoutManager extends LinearLayoutManager implements RecyclerView.OnChildAttachStateChangeListener {

  private PagerSnapHelper snapHelper;
  private int lastScrollDy = 0;//判断是向上滑还是向下滑的标志
  private int scrollDy;
  private long lastEventTime = 0;//这里对于频繁拖拽做了一下延时操作

  public MyLayoutManager(Context context, int orientation, boolean reverseLayout) {
    super(context, orientation, reverseLayout);
    snapHelper = new PagerSnapHelper();
  }

  @Override public void onAttachedToWindow(RecyclerView view) {
    view.addOnChildAttachStateChangeListener(this);
    snapHelper.attachToRecyclerView(view);
    super.onAttachedToWindow(view);
  }

  @Override public void onChildViewAttachedToWindow(@NonNull View view) {
    if (getPosition(view) == 0) {
      if (viewPagerListener != null) {
        viewPagerListener.onPageSelected(getPosition(view), false);
        lastEventTime = new Date().getTime();
      }
    }
  }

  @Override public void onChildViewDetachedFromWindow(@NonNull View view) {
    Date date = new Date();
    // A detach with the same delta as the previous one, within 500 ms of a selection event, is
    // ignored; this damps repeated release events during quick drags.
    if (scrollDy == lastScrollDy && date.getTime() - lastEventTime < 500) {
      return;
    }
    lastScrollDy = scrollDy;
    // A delta of zero or more, which scrolls toward later items, is reported as true; a negative
    // delta is reported as false.
    if (scrollDy >= 0) {
      if (viewPagerListener != null) {
        viewPagerListener.onPageRelease(true, getPosition(view));
      }
    } else {
      if (viewPagerListener != null) {
        viewPagerListener.onPageRelease(false, getPosition(view));
      }
    }
  }

  @Override public void onScrollStateChanged(int state) {
    switch (state) {
      case RecyclerView.SCROLL_STATE_IDLE:
        View view = snapHelper.findSnapView(this);
        if (view != null) {
          int position = getPosition(view);
          if (viewPagerListener != null) {
            viewPagerListener.onPageSelected(position, position == getItemCount() - 1);
            lastEventTime = new Date().getTime();
          }
        }
        break;
      default:
        break;
    }
    super.onScrollStateChanged(state);
  }

  private OnViewPagerListener viewPagerListener;

  public void setOnViewPagerListener(OnViewPagerListener listener) {
    viewPagerListener = listener;
  }

  @Override public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
    scrollDy = dy;
    return super.scrollVerticallyBy(dy, recycler, state);
  }

  /**
   * Always allows vertical scrolling, whatever orientation was passed to the constructor.
   */
  @Override public boolean canScrollVertically() {
    return true;
  }
}
