/*
 * Supplies the pages of a ViewPager, one per category, with titles and category ids matched by
 * index in two parallel lists. Position 0 gets a PDDNewDetailFragment; every other position gets a
 * PDDDetailFragment that shares this adapter's one view pool.
 */
package com.daltatro.xiami.view.pdd;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;

public class PDDFragmentAdapter extends FragmentStatePagerAdapter {
    private List<String> categoryTitles;
    private List<String> categoryIds;

    /**
     * A single pool handed to every PDDDetailFragment page, so their RecyclerViews share recycled
     * row views.
     */
    RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    public PDDFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
        categoryTitles = Arrays.asList("热销榜", "水果", "美食", "女装", "内衣", "母婴", "百货", "鞋包", "电器", "男装", "家装", "美妆", "家纺", "电器", "运动", "汽车");
        // Must stay the same length and order as categoryTitles: getCount uses the titles and
        // getItem looks up the id at the same index.
        categoryIds = Arrays.asList("0", "21000", "20300", "20400", "20700", "20200", "20100", "20600", "20500", "20900", "21600", "20800", "21100", "20500", "21300", "21500");
    }

    @Override
    public int getCount() {
        return categoryTitles.size();
    }

    @Override
    public Fragment getItem(int i) {
        // The first page uses its own fragment type, and the shared pool is not given to it.
        if (i == 0) {
            PDDNewDetailFragment instance = new PDDNewDetailFragment();
            instance.setItemCat(categoryIds.get(i));
            return instance;
        } else {
            PDDDetailFragment instance = new PDDDetailFragment();
            instance.mPool = recycledViewPool;
            instance.setItemCat(categoryIds.get(i));
            return instance;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categoryTitles.get(position);
    }
}
