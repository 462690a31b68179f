/*
 * Fragment form of the moments screen, with two tabs built as child fragments through a subclass
 * of MomentsFragmentAdapter that remaps positions. The inflated view is created once and kept in
 * mView, so later onCreateView calls reuse the same pager and pages.
 */
package com.daltatro.xiami.view.moments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class MomentsFragment extends MyBaseFragment {
    private ViewPager mViewPager;
    private View mView;

    private void setupViewPager(View view) {
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        List<String> titles = new ArrayList<String>();
        titles.add("精选直播");
        titles.add("爆款直播");
        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity.
        MomentsFragmentAdapter myFragmentAdapter = new MomentsFragmentAdapter(getChildFragmentManager(), titles) {
            @Override
            public Fragment getItem(int position) {
                // The second tab, 爆款直播, is the adapter's position 2 (HhzcFragment).
                return super.getItem(position == 1 ? 2 : position);
            }
        };
        mViewPager.setAdapter(myFragmentAdapter);
        // A limit of 3 is more than the two pages, so both stay alive while swiping.
        mViewPager.setOffscreenPageLimit(3);
        tabLayout.setupWithViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mViewPager.setCurrentItem(0);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_moments_new, container, false);
            initToolBar();
            mViewPager =  mView.findViewById(R.id.vp_FindFragment_pager);
            setupViewPager(mView);
        }

        // A reused view may still be attached to the container of an earlier pass, and Android
        // does not allow a view that has a parent to be added again, so it is detached first.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }

        return mView;


    }

    private void initToolBar() {


    }


}
