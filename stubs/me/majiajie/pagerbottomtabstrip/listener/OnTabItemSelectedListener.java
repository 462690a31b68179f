// Stand-in for pager-bottom-tab-strip's OnTabItemSelectedListener (me.majiajie:pager-bottom-tab-strip, not served).
package me.majiajie.pagerbottomtabstrip.listener;

public interface OnTabItemSelectedListener {
    void onSelected(int index, int old);

    void onRepeat(int index);
}
