/*
 * Supplies one pager page per title. Position 0 gets an unfiltered `ArticleAllFragment`. Every
 * other position gets an `ArticleFragment` whose category equals its index, and those fragments
 * share one view pool.
 */
package com.daltatro.xiami.view.article;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ArticleFragmentAdapter extends FragmentStatePagerAdapter {
    private List<String> titles;

    /**
     * One pool for all category pages, so their list cells can be recycled across tabs.
     */
    RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    public ArticleFragmentAdapter(FragmentManager fm, List<String> titles){
        super(fm);
        this.titles = titles;
    }
    @Override
    public int getCount() {
        // The page count always equals the number of titles passed in.
        return titles.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Fragments restored from saved state do not pass through getItem, so they get the category here.
        if (item instanceof ArticleFragment) {
            ((ArticleFragment) item).setItemCat(position);
        }
        return item;
    }

    @Override
    public Fragment getItem(int position) {
        // Example: position 3 yields an `ArticleFragment` filtered to category "3". Position 0
        // gets neither the pool nor a category.
        if (position>0) {
            ArticleFragment articleFragment = new ArticleFragment();
            articleFragment.mPool = recycledViewPool;
            articleFragment.setItemCat(position);
            return articleFragment;
        } else {
            return new ArticleAllFragment();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
