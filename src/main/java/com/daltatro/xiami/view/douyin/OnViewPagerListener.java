package com.daltatro.xiami.view.douyin;

/**
 * Paging events of MyLayoutManager: a page left the screen, or a page settled as the shown one.
 */
public interface OnViewPagerListener {

    void onPageRelease(boolean isNext, int position);

    void onPageSelected(int position, boolean isBottom);
}
