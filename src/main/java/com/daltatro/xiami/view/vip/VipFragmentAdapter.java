/*
 * Supplies the pager's ten pages. Position 0 is a VipNewFragment, and every other position is a
 * VipDetailFragment for the category code at the same index, titled from tabTitles.
 */
package com.daltatro.xiami.view.vip;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

/**
 * One pool shared by every category fragment this adapter creates.
 */
public class VipFragmentAdapter extends FragmentStatePagerAdapter {    RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();
    /**
     * Indexed in step with tabTitles. getCount uses the size of the title list, so both lists must
     * stay the same length. Index 0 is never read, because position 0 returns early.
     */
    private List<String> categoryCodes = Arrays.asList("0", "otb2yhxb", "bcv7cxil", "x6kihigh", "ck9efvy0", "2jo673jj", "5aijje2s", "axu1ike2", "etr780b6", "2o396a6v");
    private List<String> tabTitles = Arrays.asList("精选", "女装", "男装", "美妆", "首饰", "鞋包", "母婴", "居家", "运动", "电器");

    public VipFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public int getCount() {
        return this.tabTitles.size();
    }

    public Fragment getItem(int position) {
        if (position == 0) {
            return new VipNewFragment();
        }
        VipDetailFragment fragment = new VipDetailFragment();
        fragment.mPool = sharedPool;
        fragment.setItemCat(this.categoryCodes.get(position));
        return fragment;
    }

    public CharSequence getPageTitle(int position) {
        return this.tabTitles.get(position);
    }
}
