/*
 * Shows fifteen time-slot tabs above a ViewPager, one KqDetailFragment page per tab, and opens on
 * the slot whose window holds the current hour. initView wires up the pager and the back button,
 * then setupTabs builds the KqItem list, hands it to KqFragmentAdapter, swaps each tab for the
 * adapter's custom view and selects the starting page. The back button and the back key both
 * finish with the same exit animation. getLayoutId names the layout whose views initView looks up.
 */
package com.daltatro.xiami.view.kuaiqiang;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class KqActivity extends MyBaseActivity {
    /**
     * Assigned in initView before setupTabs runs, because setupTabs attaches the adapter and the
     * tab strip to it.
     */
    private ViewPager viewPager;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        viewPager = findViewById(R.id.vp_FindFragment_pager);
        setupTabs();

        ImageButton backBtn=(ImageButton)findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                //设置过渡动画
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });
    }

    private void setupTabs() {
        TabLayout tabs = findViewById(R.id.tab_FindFragment_title);
        tabs.setTop(0);
        // Scrollable mode lets the fifteen tabs overflow the strip and scroll horizontally instead
        // of being squeezed to equal widths.
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        // Tabs 0 to 4 are five slots with one fixed label, 5 to 9 are the today_item slots, and 10
        // to 14 are the same slots with another fixed label; this order is what makes currentIndex
        // fall in the 5 to 9 range.
        List<KqItem> items = new ArrayList<>();
        items.add(new KqItem("00:00","\u6628\u65e5\u5f00\u62a2"));
        items.add(new KqItem("10:00","\u6628\u65e5\u5f00\u62a2"));
        items.add(new KqItem("12:00","\u6628\u65e5\u5f00\u62a2"));
        items.add(new KqItem("15:00","\u6628\u65e5\u5f00\u62a2"));
        items.add(new KqItem("20:00","\u6628\u65e5\u5f00\u62a2"));

        //根据当前时间判断快抢状态
        KqItem today_item_1=new KqItem("00:00","\u5df2\u5f00\u62a2");
        // Every today_item starts with one label; the checks below give the slot holding the
        // current hour an active label and the slots after it an upcoming label, so earlier slots
        // keep the starting label.
        KqItem today_item_2=new KqItem("10:00","\u5df2\u5f00\u62a2");
        KqItem today_item_3=new KqItem("12:00","\u5df2\u5f00\u62a2");
        KqItem today_item_4=new KqItem("15:00","\u5df2\u5f00\u62a2");
        KqItem today_item_5=new KqItem("20:00","\u5df2\u5f00\u62a2");

        // HOUR_OF_DAY runs from 0 to 23 in the default time zone, and the windows [0,10), [10,12),
        // [12,15), [15,20) and [20,24) cover each hour exactly once, so exactly one branch sets
        // currentIndex, to a value from 5 to 9. Example: at hour 13, slots 1 and 2 keep the
        // starting label, slot 3 becomes active with currentIndex 7, and slots 4 and 5 are marked
        // upcoming.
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

        // The adapter gives page p the hour_type p+1, so the order of items here decides which
        // data set each page queries.
        com.daltatro.xiami.view.kuaiqiang.KqFragmentAdapter fragmentPagerAdapter = new com.daltatro.xiami.view.kuaiqiang.KqFragmentAdapter(this,
                getSupportFragmentManager(), items);
        viewPager.setAdapter(fragmentPagerAdapter);
        // Keeps up to five pages on each side of the current one alive, so nearby slots keep their
        // loaded lists while the user swipes.
        viewPager.setOffscreenPageLimit(5);
        // setupWithViewPager rebuilds the tabs from the adapter, so the custom views can only be
        // set after it, in the loop below.
        tabs.setupWithViewPager(viewPager);

        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            if (tab != null) {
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
        // Selects the slot computed above only after the tab views are in place; for example, at
        // 13:00 this opens page 7, the 12:00 slot.
        viewPager.setCurrentItem(currentIndex);
    }

    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event)
    {
        // The back key gets the same finish and slide-out as the back button; false is returned
        // for every key, this one included.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            //设置过渡动画
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_kuaiqiang;
    }
}
