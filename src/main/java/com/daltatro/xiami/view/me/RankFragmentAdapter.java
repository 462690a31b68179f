/*
 * Supplies the pages of a rank pager. Each position gets a new RankFragment whose cid is that
 * position, and the page count and titles come from the titles list. setPrimaryItem records the
 * fragment the pager treats as current, so callers can reach it through getCurrentFragment.
 */
package com.daltatro.xiami.view.me;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * One sales-rank page per title; a page's position is its category id (0 for all). Keeps the page
 * shown now.
 */
public class RankFragmentAdapter extends FragmentPagerAdapter {

    private List<String> titles;
    private RankFragment currentFragment;

    public RankFragmentAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        RankFragment fragment = new RankFragment();
        fragment.setCid(position);
        return fragment;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The pager passes the page it treats as current here; the field stays null until the
        // first call.
        currentFragment = (RankFragment) object;
        super.setPrimaryItem(container, position, object);
    }

    public RankFragment getCurrentFragment() {
        return currentFragment;
    }
}
