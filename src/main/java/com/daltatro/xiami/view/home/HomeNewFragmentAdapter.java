/*
 * Supplies the pager's fragments and tab titles. Position 0 gets HomeNewFragment and position 1
 * gets HomeYouLikeFragment. Each later position maps to entry position-2 of Tools.classify as a
 * HomeNormalFragment2 for that cid, or to a HomeLikeFragment when no such entry exists. Every
 * fragment it creates receives the same RecycledViewPool.
 */
package com.daltatro.xiami.view.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.utils.Tools;

import java.util.List;

public class HomeNewFragmentAdapter extends FragmentStatePagerAdapter {

    private List<String> pageTitles;
    /**
     * One pool for all tabs, so row views recycled by one tab's list can be reused by another
     * tab's list.
     */
    RecyclerView.RecycledViewPool recycledPool = new RecyclerView.RecycledViewPool();

    public HomeNewFragmentAdapter(FragmentManager fm, List<String> pageTitles) {
        super(fm);
        this.pageTitles = pageTitles;
    }

    @Override
    public int getCount() {
        // The tab count comes from the titles alone, so titles beyond the classify entries get
        // HomeLikeFragment.
        return pageTitles.size();
    }

    @Override
    public Fragment getItem(int position) {

        if (position == 0) {
            HomeNewFragment fragment = new HomeNewFragment();
            // Assigned before the fragment builds its view, because HomeNewFragment.onCreateView
            // reads mPool.
            fragment.mPool = recycledPool;
            return fragment;
        } else if(position == 1){
            HomeYouLikeFragment fragment = new HomeYouLikeFragment();
            fragment.mPool = recycledPool;
            return fragment;
        }
        // For example, position 4 reads classify index 2 and needs at least 3 entries.
        if (Tools.getInstance().classify != null && Tools.getInstance().classify.size() > position -2){
            int cid = Tools.getInstance().classify.getJSONObject(position -2).getIntValue("cid");
            HomeNormalFragment2 HomeNormalFragment2 = new HomeNormalFragment2();
            HomeNormalFragment2.mPool = recycledPool;
            HomeNormalFragment2.setItemCat(cid);
            return HomeNormalFragment2;
        }
        HomeLikeFragment fragment = new HomeLikeFragment();
        fragment.mPool = recycledPool;
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles.get(position);
    }
}
