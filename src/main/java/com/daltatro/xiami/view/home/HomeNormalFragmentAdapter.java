/*
 * Serves a fixed list of page fragments and their titles to a ViewPager through
 * FragmentStatePagerAdapter. Page n maps to fragments.get(n) and titles.get(n), so both lists must
 * share the same order, and the titles list needs at least as many entries as the fragments list.
 */
package com.daltatro.xiami.view.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class HomeNormalFragmentAdapter extends FragmentStatePagerAdapter {
    private List<Fragment> fragments;
    private List<String> titles;

    @Override
    public int getCount() {
        // The page count comes from the fragment list alone.
        return fragments.size();
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    protected HomeNormalFragmentAdapter() {
        super(null);
    }

    protected HomeNormalFragmentAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }
}
