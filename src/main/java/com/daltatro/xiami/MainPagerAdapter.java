/*
 * Feeds the main screen's pager its tab fragments, building a new fragment for each position from
 * 0 to 4 when asked. The caller sets the page count.
 */
package com.daltatro.xiami;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.daltatro.xiami.view.gwc.GwcFragment;
import com.daltatro.xiami.view.home.HomeFanliFragment;
import com.daltatro.xiami.view.home.HomeNewFragment2;
import com.daltatro.xiami.view.me.MeFragment;
import com.daltatro.xiami.view.me.MissionFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Page count passed in by the caller; positions above 4 get null from getItem, so only counts
     * up to five have a fragment for every page.
     */
    private int count;

    public MainPagerAdapter(FragmentManager fm,int count) {
        super(fm);
        this.count=count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when it holds no fragment for a position yet, so
        // each tab is created once while the adapter keeps it.
        switch (position){
            case 0:
                return new HomeNewFragment2();
            case 1:

                return new HomeFanliFragment();
            case 2:

                return new GwcFragment();
            case 3:
                return new MissionFragment();
            case 4:
                return new MeFragment();
        }
        return null;
    }
}
