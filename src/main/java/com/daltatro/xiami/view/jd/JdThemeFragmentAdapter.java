/*
 * Builds one JdThemeDetailFragment per theme, with titles and themeIds as parallel lists indexed
 * by page position; the page count comes from titles, so themeIds needs at least as many entries.
 */
package com.daltatro.xiami.view.jd;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class JdThemeFragmentAdapter extends FragmentStatePagerAdapter {
    RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    private List<String> titles;
    private List<String> themeIds;

    public JdThemeFragmentAdapter(FragmentManager fm, List<String> titles, List<String> themeIds) {
        super(fm);
        this.titles = titles;
        this.themeIds = themeIds;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        JdThemeDetailFragment fragment = new JdThemeDetailFragment();
        // Every page gets the same pool, so item views can be reused across pages.
        fragment.mPool = recycledViewPool;
        fragment.mThemeId = themeIds.get(position);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return titles.get(position);
    }
}
