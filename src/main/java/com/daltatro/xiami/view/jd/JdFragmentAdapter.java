/*
 * Supplies the tab pages for the main list. titles gives both the tab labels and the page count,
 * and themeIds is matched to titles by index. Page 0 is a JdNewFragment. Every other page is a new
 * JdThemeDetailFragment, given its theme id and the one view pool this adapter shares across
 * pages.
 */
package com.daltatro.xiami.view.jd;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class JdFragmentAdapter extends FragmentStatePagerAdapter {

    private List<String> titles = Arrays.asList("精选","9.9包邮","数码家电","超市","母婴玩具","家居日用","美妆美搭","图书文具");
    private List<String> themeIds = Arrays.asList("2","10","24","25","26","27","28","30");
    /**
     * A single pool handed to every theme page, so item views can be reused from tab to tab.
     */
    RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();


    @Override
    public int getCount() {
        return titles.size();
    }

    public JdFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new JdNewFragment();
        } else {
            JdThemeDetailFragment fragment = new JdThemeDetailFragment();
            fragment.mPool = recycledViewPool;
            fragment.mThemeId = themeIds.get(position);
            return fragment;
        }
    }
}
