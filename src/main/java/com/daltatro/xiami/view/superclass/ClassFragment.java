/*
 * Hosts a two-tab pager for the category screen, with 超级分类 and 品牌精选 tabs backed by
 * ClassFragmentAdapter, plus a search box that opens SearchActivity. The root view is inflated
 * once and cached, and setupViewPager relies on mViewPager having been looked up first.
 */
package com.daltatro.xiami.view.superclass;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.view.search.SearchActivity;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ClassFragment extends MyBaseFragment {

    /**
     * Cached root view, kept across onCreateView calls.
     */
    private View mView;

    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Setup runs only on the first call; later calls reuse the cached view and its pager.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_class, container, false);
            initToolBar();
            mViewPager = mView.findViewById(R.id.vp_FindFragment_pager);
            setupViewPager(mView);
        }

        // Detaches the cached view from any earlier container, since a view can have only one
        // parent.
        ViewGroup parent = (ViewGroup) mView.getParent();
        if (parent != null) {
            parent.removeView(mView);
        }

        return mView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void setupViewPager(View view) {

        ViewGroup search = view.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens search in its own activity with a slide-in transition.
                Intent intent = new Intent(getContext(), SearchActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        // Fixed mode spreads the two tabs across the full width instead of letting them scroll.
        TabLayout mTabLayout = view.findViewById(R.id.tab_FindFragment_title);
        //固定Tab模式
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);

        //titles集合
        List<String> titles = new ArrayList<>();

        // The order of the titles matches ClassFragmentAdapter, which returns the category page at
        // 0 and the brand page at 1.
        titles.add("超级分类");
        titles.add("品牌精选");

        //Adapter
        ClassFragmentAdapter mAdapter = new ClassFragmentAdapter(getChildFragmentManager(), titles);

        //设置Adapter
        mViewPager.setAdapter(mAdapter);

        //设置Tab预加载个数
        mViewPager.setOffscreenPageLimit(3);

        //将ViewPager与TabLayout关联
        mTabLayout.setupWithViewPager(mViewPager);

        //设置页面切换监听
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //页面状态发生变化
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            //页面位置移动
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            //页面的选中情况
            @Override
            public void onPageSelected(int position) {
            }
        });

        //设置默认选中第一个
        mViewPager.setCurrentItem(0);
    }

    private void initToolBar() {

    }

}
