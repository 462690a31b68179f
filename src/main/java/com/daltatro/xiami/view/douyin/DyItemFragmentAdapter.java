/*
 * Creates a new DyItemFragment each time the pager asks for a position, giving it its category id
 * and the adapter's single view pool, so video rows that scroll off one page can be reused by
 * another. The page count and page labels come straight from the titles list.
 */
package com.daltatro.xiami.view.douyin;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * One video-item page per title; a page's position is its category id. The pages share one view
 * pool.
 */
public class DyItemFragmentAdapter extends FragmentPagerAdapter {

    private List<String> titles;
    private RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    public DyItemFragmentAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        DyItemFragment fragment = new DyItemFragment();
        // The category id is the position as text, so position 0 gives "0" and position 3 gives
        // "3". The order of titles therefore fixes which category each page loads.
        fragment.catId = String.valueOf(position);
        fragment.recycledViewPool = recycledViewPool;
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
}
