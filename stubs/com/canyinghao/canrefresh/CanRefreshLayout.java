// Stand-in for canrefresh's CanRefreshLayout (com.canyinghao:canrefresh, not served): a FrameLayout around the
// content view declared inside it; a pull down at the top refreshes, a drag up at the bottom loads more.
package com.canyinghao.canrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class CanRefreshLayout extends FrameLayout {
    public interface OnRefreshListener { void onRefresh(); }
    public interface OnLoadMoreListener { void onLoadMore(); }

    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean refreshEnabled = true, loadMoreEnabled = true, refreshing, loadingMore, pulling;
    private float downY;
    private ProgressBar header, footer;
    private final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    private final float threshold = 56 * getResources().getDisplayMetrics().density;

    public CanRefreshLayout(Context context) { this(context, null); }

    public CanRefreshLayout(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The header and footer spinners are made here and added after the declared child, so
        // getChildAt(0) stays the content. The canrefresh library instead takes its header,
        // content and footer from children carrying its can_refresh_header, can_content_view and
        // can_refresh_footer ids.
        header = bar(Gravity.TOP);
        footer = bar(Gravity.BOTTOM);
    }

    private ProgressBar bar(int gravity) {
        ProgressBar p = new ProgressBar(getContext());
        p.setVisibility(GONE);
        addView(p, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity | Gravity.CENTER_HORIZONTAL));
        return p;
    }

    public void setOnRefreshListener(OnRefreshListener l) { refreshListener = l; }
    public void setOnLoadMoreListener(OnLoadMoreListener l) { loadMoreListener = l; }
    public void setRefreshEnabled(boolean enabled) { refreshEnabled = enabled; }
    public void setLoadMoreEnabled(boolean enabled) { loadMoreEnabled = enabled; }
    /** This stand-in has one look: the header and footer spinners lie over the content. */
    public void setStyle(int headStyle, int footStyle) { }

    public void autoRefresh() {
        if (refreshing || refreshListener == null) return;
        refreshing = true;
        if (header != null) header.setVisibility(VISIBLE);
        refreshListener.onRefresh();
    }

    public void refreshComplete() {
        refreshing = false;
        if (header != null) header.setVisibility(GONE);
    }

    public void loadMoreComplete() {
        loadingMore = false;
        if (footer != null) footer.setVisibility(GONE);
    }

    private void loadMore() {
        loadingMore = true;
        footer.setVisibility(VISIBLE);
        loadMoreListener.onLoadMore();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View content = getChildAt(0);
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulling) {
                    content.setTranslationY(Math.max(0, Math.min(dy / 2, threshold * 2)));
                    return true;
                }
                if (content == null || refreshing || loadingMore) break;
                if (refreshEnabled && refreshListener != null && dy > slop && !content.canScrollVertically(-1)) {
                    pulling = true;
                    header.setVisibility(VISIBLE);
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                if (loadMoreEnabled && loadMoreListener != null && dy < -slop && !content.canScrollVertically(1)) loadMore();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!pulling) break;
                pulling = false;
                boolean go = content.getTranslationY() >= threshold;
                content.animate().translationY(0);
                header.setVisibility(GONE);
                if (go) autoRefresh();
                return true;
        }
        return super.dispatchTouchEvent(ev);
    }
}
