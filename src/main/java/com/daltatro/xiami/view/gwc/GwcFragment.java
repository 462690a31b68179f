/*
 * Builds the cart screen: four tabs over a ViewPager whose pages come from GwcFragmentAdapter,
 * plus shortcut views that open favourites, history, or a JbGuide screen for one of three malls.
 * The root view is inflated and wired once, then reused on later onCreateView calls. When the
 * fragment is hidden it empties the shared Tools.getInstance().nowCartMall, which TbGwcFragment
 * pages fill in when shown and check before reacting to refresh messages. When shown, it recolours
 * the status bar.
 */
package com.daltatro.xiami.view.gwc;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.me.FavouriteActivity;
import com.daltatro.xiami.view.me.HistoryActivity;
import com.daltatro.xiami.widget.ViewPagerFragment;

import java.util.ArrayList;
import java.util.List;

public class GwcFragment extends ViewPagerFragment {

    private ViewPager mViewPager;
    private boolean isInit = false;

    /**
     * Adds a top margin equal to the status bar height to the toolbar so it sits below the status
     * bar. It reads rootView, so it must run after inflation, and it does nothing while the
     * fragment has no activity.
     */
    private void initToolBar() {
        if (getActivity() == null){
            return;
        }
        ViewGroup toolbar_layout = rootView.findViewById(R.id.toolbar);

        BarUtils.addMarginTopEqualStatusBarHeight(toolbar_layout);

    }

    /**
     * The title order must match the mall order in GwcFragmentAdapter.getItem (positions 0 to 3
     * give tb, jd, vip, pdd), because the tab label comes from titles and the page content from
     * the position. The child fragment manager makes the pages children of this fragment.
     */
    private void setupViewPager(View view) {

        TabLayout tabLayout = view.findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_FIXED); //设置tab模式
        List<String> titles = new ArrayList<>();
        titles.add("淘宝");
        titles.add("京东");
        titles.add("唯品会");
        titles.add("拼多多");


        GwcFragmentAdapter adapter = new GwcFragmentAdapter(getChildFragmentManager(), titles);

        mViewPager.setAdapter(adapter);
        // With one offscreen page, selecting page 0 keeps page 1 alive, and selecting page 2 keeps
        // pages 1 and 3; pages further away may have their state saved and be destroyed by
        // FragmentStatePagerAdapter.
        mViewPager.setOffscreenPageLimit(1);
        // setupWithViewPager builds the tabs from the adapter's getPageTitle, so it must come
        // after setAdapter.
        tabLayout.setupWithViewPager(mViewPager);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    if (tabView instanceof TextView) {
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    if (tabView instanceof TextView) {
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        mViewPager.setCurrentItem(0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The setup below runs only once per fragment instance. If the view is requested again,
        // the same rootView, with its listeners and pager, is returned instead of being rebuilt.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_gwc, container, false);

            //状态栏适配
            initToolBar();

            ViewGroup sc_vp = rootView.findViewById(R.id.sc_vp);

            // Opens the favourites screen. overridePendingTransition is called right after
            // startActivity so the slide-in animation applies to that launch.
            sc_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), FavouriteActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                }
            });


            ViewGroup ls_vp = rootView.findViewById(R.id.ls_vp);

            ls_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), HistoryActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                }
            });


            // The jd, tb and vip shortcuts differ only in the "mall" extra given to JbGuide.
            // JbGuide starts only if BindWxUtils.setBindWx calls back onbind, so the launch
            // depends on that helper's decision.
            ViewGroup jdjb_vp = rootView.findViewById(R.id.jdjb_vp);
            jdjb_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                        @Override
                        public void onbind() {
                            Intent intent1 = new Intent(getActivity(), JbGuide.class);
                            intent1.putExtra("mall", "jd");
                            startActivity(intent1);
                            getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }, getActivity());
                }
            });

            ViewGroup tbjb_vp = rootView.findViewById(R.id.tbjb_vp);
            tbjb_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                        @Override
                        public void onbind() {
                            Intent intent1 = new Intent(getActivity(), JbGuide.class);
                            intent1.putExtra("mall", "tb");
                            startActivity(intent1);
                            getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }, getActivity());
                }
            });

            ViewGroup vipjb_vp = rootView.findViewById(R.id.vipjb_vp);
            vipjb_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                        @Override
                        public void onbind() {
                            Intent intent1 = new Intent(getActivity(), JbGuide.class);
                            intent1.putExtra("mall", "vip");
                            startActivity(intent1);
                            getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }, getActivity());
                }
            });



            // mViewPager must be assigned before setupViewPager, which uses the field directly.
            mViewPager = (ViewPager) rootView.findViewById(R.id.vp_FindFragment_pager);
            setupViewPager(rootView);

        }


        return rootView;


    }


    /**
     * The parent's visibility drives the shared current-mall value and the status bar styling.
     * TbGwcFragment pages set nowCartMall to their own mall when they become visible.
     */
    @Override
    protected void onFragmentVisibleChange(boolean isVisible) {
        if (isVisible && !isInit) {
            isInit = true;
        }

        // Emptying nowCartMall while hidden means TbGwcFragment.obtionMsg, which refreshes only
        // when nowCartMall equals its own mall, ignores type 11 messages for tb, jd, vip and pdd
        // until a page is shown again.
        if (!isVisible){
            Tools.getInstance().nowCartMall = "";
        }

        // getActivity() is used to reach the window, so both it and rootView must exist before the
        // bar is restyled.
        if (isVisible && rootView != null && getActivity() != null) {
            BarUtils.setStatusBarLightMode(getActivity().getWindow(),false);
            // Light mode is turned off and the bar colour set to white. The view returned by
            // setStatusBarColor then gets the shape_liner_color3 drawable as its background, so
            // the drawable is what shows.
            BarUtils.setStatusBarColor(getActivity(), getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.shape_liner_color3));

        }
    }




}
