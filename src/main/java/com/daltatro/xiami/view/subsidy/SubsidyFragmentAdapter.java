/*
 * Maps tab positions to pages: position 0 becomes a SubsidyNewFragment, and any other position a
 * SubsidyNormalFragment for the category id at the same index of the shared categoryList. Every
 * page gets the adapter's one RecycledViewPool, so their lists can reuse each other's row views,
 * and the page count and titles come from the list given to the constructor.
 */
package com.daltatro.xiami.view.subsidy;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.utils.Tools;

import java.util.List;

public class SubsidyFragmentAdapter extends FragmentStatePagerAdapter {

    /**
     * A single pool is handed to every page this adapter creates.
     */
    RecyclerView.RecycledViewPool sharedViewPool = new RecyclerView.RecycledViewPool();
    private List<String> titles;

    public SubsidyFragmentAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            SubsidyNewFragment  fragment = new SubsidyNewFragment();
            fragment.sharedViewPool = sharedViewPool;
            return fragment;
        } else {
            // Position n reads categoryList entry n, so the titles list must not be longer than
            // categoryList, or get throws for the extra positions.
            int catId = Tools.getInstance().catData.categoryList.get(position).categoryId;
            SubsidyNormalFragment fragment = new SubsidyNormalFragment();
            fragment.recycledViewPool = sharedViewPool;
            fragment.setCategoryId(catId);
            return fragment;
        }
    }

    @Override
    public int getCount() {
        // The page count follows the titles, not the category list.
        return titles.size();
    }

    /**
     * 此方法可以在ViewPager的indicator中显示viewPager的标题
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
