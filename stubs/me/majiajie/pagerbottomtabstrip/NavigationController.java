// Stand-in for pager-bottom-tab-strip's NavigationController (me.majiajie:pager-bottom-tab-strip, not served):
// keeps one tab checked, tells the listeners and follows (and drives) a ViewPager.
package me.majiajie.pagerbottomtabstrip;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import me.majiajie.pagerbottomtabstrip.item.BaseTabItem;
import me.majiajie.pagerbottomtabstrip.listener.OnTabItemSelectedListener;

public class NavigationController {
    private final List<BaseTabItem> items;
    private final List<OnTabItemSelectedListener> listeners = new ArrayList<>();
    private int selected;

    NavigationController(List<BaseTabItem> items) { this.items = items; }

    public void setSelect(int index) {
        int old = selected;
        if (index != old) {
            selected = index;
            items.get(old).setChecked(false);
            items.get(index).setChecked(true);
        }
        for (OnTabItemSelectedListener l : new ArrayList<>(listeners)) {
            if (index == old) l.onRepeat(index);
            else l.onSelected(index, old);
        }
    }

    public void addTabItemSelectedListener(OnTabItemSelectedListener listener) { listeners.add(listener); }

    public void setMessageNumber(int index, int number) { items.get(index).setMessageNumber(number); }

    public void setupWithViewPager(final ViewPager viewPager) {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != selected) setSelect(position);
            }
        });
        addTabItemSelectedListener(new OnTabItemSelectedListener() {
            public void onSelected(int index, int old) { viewPager.setCurrentItem(index, false); }

            public void onRepeat(int index) { }
        });
    }
}
