package com.daltatro.xiami.view.taobao;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.view.home.HomeNormalFragment;

import java.util.List;

/**
 * Page 0 lists the newest items; page p after it lists the items of category p - 1, where
 * category 0 (the first title of Tools.mTitles) stands for all. The pages share one view pool.
 */
public class TaobaoFragmentAdapter extends FragmentPagerAdapter {

    private List<String> titles;
    private RecyclerView.RecycledViewPool recycledPool = new RecyclerView.RecycledViewPool();

    public TaobaoFragmentAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            TaobaoNewFragment fragment = new TaobaoNewFragment();
            fragment.mPool = recycledPool;
            return fragment;
        }
        HomeNormalFragment fragment = new HomeNormalFragment();
        fragment.mPool = recycledPool;
        fragment.setItemCat(position == 1 ? -1 : position - 1);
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
