/*
 * Builds one MultiDetailFragment per tab. Page i gets the i-th material id, and every page shares
 * one RecycledViewPool. The titles give both the page count and the tab labels, and the
 * constructor copies both lists, so later changes to the caller's lists do not reach the adapter.
 */
package com.daltatro.xiami.view.taobaotopic.multi;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class MultiFragmentAdapter extends FragmentStatePagerAdapter {
    private List<String> titles = new ArrayList<>();
    private List<String> materialIds = new ArrayList<>();
    /**
     * A single pool handed to every fragment this adapter creates.
     */
    RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();

    public MultiFragmentAdapter(FragmentManager fm,List<String> titles,List<String> materialIds) {
        super(fm);
        this.titles.addAll(titles);
        this.materialIds.addAll(materialIds);
    }

    @Override
    public int getCount() {
        return this.titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentStatePagerAdapter calls this again for a page whose fragment state was dropped,
        // so such a page starts with an empty list and loads again.
        final MultiDetailFragment f = new MultiDetailFragment();
        f.mPool = recycledViewPool;
        f.material_id = this.materialIds.get(position);
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return this.titles.get(position);
    }

}
