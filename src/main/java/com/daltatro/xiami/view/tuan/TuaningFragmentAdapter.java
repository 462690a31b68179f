/*
 * Builds the category pages of the group-buy screen: each is a new TuaningFragment given the
 * shared view pool and the category id at the same position in Tools' category list. The page
 * count and titles come from the titles list.
 */
package com.daltatro.xiami.view.tuan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.utils.Tools;

import java.util.List;

public class TuaningFragmentAdapter extends FragmentStatePagerAdapter {
    /**
     * One pool for every page this adapter creates, so rows recycled in one category can be reused
     * by another.
     */
    RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();

    private List<String> titles;

    public TuaningFragmentAdapter(FragmentManager fm, List<String> list) {
        super(fm);
        this.titles = list;
    }

    @Override
    public Fragment getItem(int position) {
        TuaningFragment fragment = new TuaningFragment();
        fragment.sharedViewPool = sharedViewPool;
        // Position 2 reads categoryList.get(2).categoryId, so the category list needs at least
        // getCount() entries or this throws IndexOutOfBoundsException.
        int cid = Tools.getInstance().catData.categoryList.get(position).categoryId;
        fragment.setCategoryId(cid);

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
