/*
 * Supplies the pager's pages by creating a new MissionCentDetailFragment for each position; every
 * page shares recycledPool and uses its position as the record type to query.
 */
package com.daltatro.xiami.view.me;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.view.kuaiqiang.KqItem;

import java.util.List;

public class MissionFragmentAdapter extends FragmentStatePagerAdapter {

    private List<KqItem> items;

    RecyclerView.RecycledViewPool recycledPool;

    protected MissionFragmentAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        MissionCentDetailFragment fragment = new MissionCentDetailFragment();
        fragment.recycledPool = this.recycledPool;
        fragment.type = position;
        return fragment;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return items == null ? 0 : items.size();
    }
}
