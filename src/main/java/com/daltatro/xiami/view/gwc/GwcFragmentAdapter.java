/*
 * Feeds the cart ViewPager one new TbGwcFragment per position, each tagged with a mall code, and
 * labels the tabs from the given title list.
 */
package com.daltatro.xiami.view.gwc;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

public class GwcFragmentAdapter extends FragmentStatePagerAdapter {
    private List<String> titles;

    /**
     * The titles list is kept by reference, so both the page count and the tab labels follow its
     * current contents.
     */
    public GwcFragmentAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;

    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {


        if (position == 0) {
            TbGwcFragment mf = new TbGwcFragment();
            mf.mall = "tb";
            return mf;
        }else if (position==1){
            TbGwcFragment mf = new TbGwcFragment();
            mf.mall = "jd";
            return mf;
        }
        else if (position==2){
            TbGwcFragment mf = new TbGwcFragment();
            mf.mall = "vip";
            return mf;
        }
        else
        {
            TbGwcFragment mf = new TbGwcFragment();
            mf.mall = "pdd";
            return mf;
        }




    }

    @Override
    public CharSequence getPageTitle(int position) {

        return titles.get(position);
    }
}
