/*
 * Supplies one JiukuaiDetailFragment per title and takes each page's category from Tools
 * catData.categoryList at the same index, so that list must have at least as many entries as
 * titles. Every page created by one adapter shares its RecycledViewPool.
 */
package com.daltatro.xiami.view.jiukuai;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.utils.Tools;

import java.util.List;

public class JiukuaiFragmentAdapter extends FragmentStatePagerAdapter{

    RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    private List<String> titles;

    public JiukuaiFragmentAdapter(FragmentManager fm,List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built whenever the state adapter needs this position; the pool and the
        // category are set before the fragment creates its view.
        JiukuaiDetailFragment fragment = new JiukuaiDetailFragment();
        fragment.recycledViewPool = recycledViewPool;
        int id = Tools.getInstance().catData.categoryList.get(position).categoryId;
        fragment.setCategoryId(id);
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
