/*
 * Supplies ViewPager pages: the page count and titles come from the given title list, and each
 * call to getItem returns a new fragment, with positions 0, 1 and 2 mapped to CircleFragment,
 * JdCircleFragment and HhzcFragment.
 */
package com.daltatro.xiami.view.moments;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class MomentsFragmentAdapter extends FragmentStatePagerAdapter {
    private List<String> titles;

    public MomentsFragmentAdapter(FragmentManager fm,List<String> mTitles){
        super(fm);
        titles=mTitles;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {

        if (position==0){
            return new CircleFragment();
        }else if (position==1){
            return new JdCircleFragment();
        }else if(position==2){
            return new HhzcFragment();
        }
        // Any other position, such as 3 when four titles are passed, falls back to a new
        // CircleFragment.
        return new CircleFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }


}
