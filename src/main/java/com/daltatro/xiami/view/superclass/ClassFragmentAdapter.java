/*
 * Supplies the pages for the category pager. Position 0 gives SuperClassFragment, 1 gives
 * BrandFragment and any other position falls back to SuperClassFragment, while the page count and
 * tab titles come from the titles list.
 */
package com.daltatro.xiami.view.superclass;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class ClassFragmentAdapter extends FragmentStatePagerAdapter {

    //titles集合
    private List<String> titles;

    public ClassFragmentAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    //获取对应的Fragment
    @Override
    public Fragment getItem(int position) {
        // Each call creates a new fragment instance.
        if (position == 0) {
            return new SuperClassFragment();
        } else if (position == 1) {
            return new BrandFragment();
        }
        return new SuperClassFragment();
    }

    //获取对应的页卡标题
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
