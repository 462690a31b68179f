/*
 * Serves ViewPager pages from a list of fragments by index. getCount follows the fragment list
 * size, and page titles are read by the same position from a parallel titles list.
 */
package com.daltatro.xiami.view.itemDetail;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter{

    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ArrayList<String> titles;

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int pos) {
        return fragments.get(pos);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    /**
     * Protected, so instances can only be made from this package or a subclass.
     */
    protected SimpleFragmentPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }
}
