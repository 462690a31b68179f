/*
 * Supplies the order screen's pages: position 0 gets a MyTuanFragment and every other position a
 * NoTuanOrderFragment, while the page count and labels come from the titles list passed in.
 */
package com.daltatro.xiami.view.tuan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class TuanOrderFragmentAdapter extends FragmentStatePagerAdapter {
    private List<String> titles;

    public TuanOrderFragmentAdapter(FragmentManager fm, List<String> list) {
        super(fm);
        this.titles = list;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call; the state pager adapter decides when to call
        // again.
        Fragment fragment = null;
        if (position == 0) {
            fragment = new MyTuanFragment();
        } else {
            fragment = new NoTuanOrderFragment();
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return this.titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }
}
