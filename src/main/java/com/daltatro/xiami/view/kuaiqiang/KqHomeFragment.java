/*
 * Shows the same fifteen time-slot tabs and pager as KqActivity, but inside a fragment, with the
 * pages managed by the child fragment manager. onCreateView builds the view and the tabs once and
 * returns the cached view on later calls. setupTabs sets the today_item labels from the current
 * hour and opens the pager on the slot holding that hour.
 */
package com.daltatro.xiami.view.kuaiqiang;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KqHomeFragment extends MyBaseFragment {

    /**
     * Kept across onCreateView calls, so the pager, its pages and the tab strip are built only
     * once per fragment instance.
     */
    private View rootView;
    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_kuaiqiang, container, false);
            prepareView();
            // Must be assigned before setupTabs, which sets its adapter.
            viewPager = (ViewPager)rootView.findViewById(R.id.vp_FindFragment_pager);
            setupTabs(rootView);
        }
        // The cached view may still be attached to the container from an earlier onCreateView; it
        // is detached first because a view can have only one parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void prepareView() {

    }

    private void setupTabs(View view) {
        TabLayout tabs = view.findViewById(R.id.tab_FindFragment_title);
        tabs.setTop(0);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Fifteen items in order: five slots with one fixed label, the five today_item slots at
        // indices 5 to 9, then five more slots with another fixed label.
        List<KqItem> items = new ArrayList<>();
        items.add(new KqItem("00:00","\u6628\u65e5\u5f00\u62a2"));
        items.add(new KqItem("10:00","\u6628\u65e5\u5f00\u62a2"));
        items.add(new KqItem("12:00","\u6628\u65e5\u5f00\u62a2"));
        items.add(new KqItem("15:00","\u6628\u65e5\u5f00\u62a2"));
        items.add(new KqItem("20:00","\u6628\u65e5\u5f00\u62a2"));

        //根据当前时间判断快抢状态
        KqItem today_item_1=new KqItem("00:00","\u5df2\u5f00\u62a2");
        KqItem today_item_2=new KqItem("10:00","\u5df2\u5f00\u62a2");
        KqItem today_item_3=new KqItem("12:00","\u5df2\u5f00\u62a2");
        KqItem today_item_4=new KqItem("15:00","\u5df2\u5f00\u62a2");
        KqItem today_item_5=new KqItem("20:00","\u5df2\u5f00\u62a2");

        // Each hour from 0 to 23 falls in exactly one of the windows [0,10), [10,12), [12,15),
        // [15,20) and [20,24), so currentIndex always ends between 5 and 9. Example: at hour 21,
        // slots 1 to 4 keep the starting label, slot 5 gets the active label and currentIndex
        // becomes 9.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        //在00:00-10:00时间段
        int currentIndex = 0;
        if(hour>=0 && hour<10){
            today_item_1.setState("\u6b63\u5728\u5feb\u62a2\u4e2d");
            currentIndex=5;
        }
        if(hour<10){
            today_item_2.setState("\u5373\u5c06\u5f00\u62a2");
        }else if(hour>=10 && hour <12){
            today_item_2.setState("\u6b63\u5728\u5feb\u62a2\u4e2d");
            currentIndex=6;
        }
        if(hour<12){
            today_item_3.setState("\u5373\u5c06\u5f00\u62a2");
        }else if(hour>=12 && hour <15){
            today_item_3.setState("\u6b63\u5728\u5feb\u62a2\u4e2d");
            currentIndex=7;
        }
        if(hour<15){
            today_item_4.setState("\u5373\u5c06\u5f00\u62a2");
        }else if(hour>=15 && hour <20){
            today_item_4.setState("\u6b63\u5728\u5feb\u62a2\u4e2d");
            currentIndex=8;
        }
        if(hour<20){
            today_item_5.setState("\u5373\u5c06\u5f00\u62a2");
        }else if(hour>=20){
            today_item_5.setState("\u6b63\u5728\u5feb\u62a2\u4e2d");
            currentIndex=9;
        }

        items.add(today_item_1);
        items.add(today_item_2);
        items.add(today_item_3);
        items.add(today_item_4);
        items.add(today_item_5);

        items.add(new KqItem("00:00","\u660e\u65e5\u5f00\u62a2"));
        items.add(new KqItem("10:00","\u660e\u65e5\u5f00\u62a2"));
        items.add(new KqItem("12:00","\u660e\u65e5\u5f00\u62a2"));
        items.add(new KqItem("15:00","\u660e\u65e5\u5f00\u62a2"));
        items.add(new KqItem("20:00","\u660e\u65e5\u5f00\u62a2"));

        // getChildFragmentManager ties the pages to this fragment's lifecycle rather than to the
        // activity's.
        KqFragmentAdapter fragmentPagerAdapter = new KqFragmentAdapter(getActivity(),
                getChildFragmentManager(), items);
        viewPager.setAdapter(fragmentPagerAdapter);
        // Up to five pages on each side stay created, so swiping among nearby slots does not
        // destroy and recreate them.
        viewPager.setOffscreenPageLimit(5);
        tabs.setupWithViewPager(viewPager);

        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
                // Custom views must come after setupWithViewPager, which replaces the tabs with
                // plain ones built from the adapter.
                tab.setCustomView(fragmentPagerAdapter.createTabView(i));
                if(tab.getCustomView()!=null)
                    ((View) tab.getCustomView().getParent()).setTag(i);
            }
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //滑动过程中调用
            }
            @Override
            public void onPageSelected(int position) {
                //滑动完成后调用
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Opens on the current slot only after the tabs carry their custom views.
        viewPager.setCurrentItem(currentIndex);
    }

}
