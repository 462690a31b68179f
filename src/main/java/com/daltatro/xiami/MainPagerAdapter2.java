/*
 * Maps pager positions to fragment screens, creating a new fragment for a position when the pager
 * asks. The page count comes from the constructor, not from the switch, so the two must agree.
 */
package com.daltatro.xiami;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.daltatro.xiami.view.home.HomeFragment;
import com.daltatro.xiami.view.jiukuai.DtkFragment;
import com.daltatro.xiami.view.jiukuai.DtkFragment2;
import com.daltatro.xiami.view.me.MeFragment;
import com.daltatro.xiami.widget.MyBaseFragment;

public class MainPagerAdapter2 extends FragmentPagerAdapter {

    /**
     * Page count reported by getCount; with a count above 4, positions 4 and up get null from
     * getItem.
     */
    private int count;

    public MainPagerAdapter2(FragmentManager fm, int count) {
        super(fm);
        this.count = count;
    }

    @Override
    public Fragment getItem(int i) {
        MyBaseFragment fragment = null;
        // Positions 0 to 3 each map to one fixed fragment type; any other index returns null.
        switch (i) {
            case 0:
                fragment = new HomeFragment();
                break;
            case 1:
                fragment = new DtkFragment();
                break;
            case 2:
                fragment = new DtkFragment2();
                break;
            case 3:
                fragment = new MeFragment();
            default:
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return count;
    }
}
