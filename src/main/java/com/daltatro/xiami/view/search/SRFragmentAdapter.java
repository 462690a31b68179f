/*
 * Supplies the pages of a search-results pager: the tab count and titles come from the titles
 * list, and getItem maps each position to a result fragment. Each fragment type is created on its
 * first request and kept in a field, so later requests for that position return the same instance.
 * The position mapping depends on Tools.getInstance().isdouyin, which is read again on every
 * getItem call. saveState returns null, so the adapter hands no saved state back to the pager.
 */
package com.daltatro.xiami.view.search;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.utils.Tools;

import java.util.List;

public class SRFragmentAdapter extends FragmentStatePagerAdapter {
    private List<String> titles;
    private String keyword="";
    private HdkSearchResultFragment hdkFragment;
    private PddSearchResultFragment pddFragment;     //拼多多
    private JdSearchResultFragment jdFragment;//京东
    private VipSearchResultFragment vipFragment;//唯品会
    private DySearchResultFragment douyinFragment;//抖音
    private KsSearchResultFragment ksFragment;//快手
    private RecyclerView.RecycledViewPool mRecycledViewPool = new RecyclerView.RecycledViewPool();

    public SRFragmentAdapter(FragmentManager fm,List<String> titles,String keyword) {
        super(fm);

        this.titles = titles;
        this.keyword = keyword;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // With isdouyin set, positions 0 to 4 map to Hdk, Jd, Pdd, Vip and Dy in that order, and
        // any other position, for example 5, falls through to Ks.
        if (Tools.getInstance().isdouyin){
            if (position == 0) {
                hdkFragment = hdkFragment == null ?new HdkSearchResultFragment():hdkFragment;
                fragment = hdkFragment;
            } else if (position == 2) {
                pddFragment = pddFragment == null ?new PddSearchResultFragment():pddFragment;
                fragment = pddFragment;
            }else if (position == 1) {
                jdFragment = jdFragment == null ?new JdSearchResultFragment():jdFragment;
                fragment = jdFragment;
            }else if (position == 3) {
                vipFragment = vipFragment == null ?new VipSearchResultFragment():vipFragment;
                fragment = vipFragment;
            }else if (position == 4) {
                douyinFragment = douyinFragment == null ?new DySearchResultFragment():douyinFragment;
                fragment = douyinFragment;
            }else{
                ksFragment = ksFragment == null ?new KsSearchResultFragment():ksFragment;
                fragment = ksFragment;
            }
        }else{
            // Without isdouyin there is no Dy page, so position 4 and everything above it go to
            // Ks; with six titles, positions 4 and 5 would both get the same cached Ks instance.
            if (position == 0) {
                hdkFragment = hdkFragment == null ?new HdkSearchResultFragment():hdkFragment;
                fragment = hdkFragment;
            } else if (position == 2) {
                pddFragment = pddFragment == null ?new PddSearchResultFragment():pddFragment;
                fragment = pddFragment;
            }else if (position == 1) {
                jdFragment = jdFragment == null ?new JdSearchResultFragment():jdFragment;
                fragment = jdFragment;
            }else if (position == 3) {
                vipFragment = vipFragment == null ?new VipSearchResultFragment():vipFragment;
                fragment = vipFragment;
            }else{
                ksFragment = ksFragment == null ?new KsSearchResultFragment():ksFragment;
                fragment = ksFragment;
            }
        }

        return fragment;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles and page count share one list, so any position the pager asks for is a valid
        // index; a position outside the list throws.
        return titles.get(position);
    }
 @Override
    public Parcelable saveState() {
        // Returning null means nothing from this adapter is written when the pager saves its
        // state.
        return null;
    }




}
