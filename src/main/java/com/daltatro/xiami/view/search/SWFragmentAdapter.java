/*
 * Supplies the pages of a search-word pager, taking the count and titles from the titles list.
 * getItem maps positions 0 to 4 to the Hdk word, Pdd word, Jd, Vip and Dy fragments, and any
 * higher position to Ks. Each fragment is built on its first request, cached in its field and
 * returned again afterwards. Every fragment except the Hdk one gets isClassify set to true.
 */
package com.daltatro.xiami.view.search;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class SWFragmentAdapter extends FragmentStatePagerAdapter {
    private List<String> titles;
    private String keyword="";
    private HdkSearchWordFragment hdkWordFragment;
    private PddSearchWordFragment pddWordFragment;     //拼多多
    private JdSearchResultFragment jdFragment;     //京东
    private VipSearchResultFragment vipFragment;//唯品会
    private DySearchResultFragment douyinFragment;//抖音
    private KsSearchResultFragment ksFragment;//快手
    private RecyclerView.RecycledViewPool mRecycledViewPool = new RecyclerView.RecycledViewPool();

    public SWFragmentAdapter(FragmentManager fm, List<String> titles, String keyword) {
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
        if (position == 0) {
            hdkWordFragment = hdkWordFragment == null ?new HdkSearchWordFragment():hdkWordFragment;
            fragment = hdkWordFragment;
        } else if (position == 1) {
            // isClassify is set only inside the null check, so it is applied once, to the new
            // instance, before the pager first receives it.
            if (pddWordFragment == null) {
                pddWordFragment = new PddSearchWordFragment();
                pddWordFragment.isClassify = true;
            }
            fragment = pddWordFragment;
        }else if (position == 2) {
            if (jdFragment == null) {
                jdFragment = new JdSearchResultFragment();
                jdFragment.isClassify = true;
            }
            fragment = jdFragment;
        }else if (position == 3) {
            if (vipFragment == null) {
                vipFragment = new VipSearchResultFragment();
                vipFragment.isClassify = true;
            }
            fragment = vipFragment;
        }else if (position == 4) {
            if (douyinFragment == null) {
                douyinFragment = new DySearchResultFragment();
                douyinFragment.isClassify = true;
            }
            fragment = douyinFragment;
        }else{
            if (ksFragment == null) {
                ksFragment = new KsSearchResultFragment();
                ksFragment.isClassify = true;
            }
            fragment = ksFragment;
        }

        return fragment;

    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside the titles list throws, since the page count comes from the same
        // list.
        return titles.get(position);
    }
 @Override
    public Parcelable saveState() {
        // Returning null means nothing from this adapter is written when the pager saves its
        // state.
        return null;
    }




}
