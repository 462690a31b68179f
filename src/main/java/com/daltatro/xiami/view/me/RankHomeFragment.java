/*
 * Hosts the ranking screen: a scrollable tab strip over a ViewPager of category pages, plus two
 * toggles that choose between the hourly and the full-day sales ranking. The chosen ranking is not
 * passed to the pages directly. It is written to the shared Tools singleton field sale_rank_sort
 * ("1" for hourly, "2" for full day), and the current page is then asked to
 * refreshWithCurrentSort, so list adapters such as RankRecyclerViewAdapter read the field when
 * they bind. The root view is built once and reused across onCreateView calls.
 */
package com.daltatro.xiami.view.me;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.util.Arrays;
import java.util.List;

public class RankHomeFragment extends MyBaseFragment {

    /**
     * Inflated once and kept for the fragment's lifetime, so setupViews and its click listeners
     * run only on the first onCreateView.
     */
    private View rootView;
    /**
     * Mirrors sale_rank_sort: 0 means the hourly toggle is selected and 1 the full-day toggle; the
     * click handlers use it to ignore taps on the toggle that is already selected.
     */
    private int sortMode = 0;
    private ViewPager viewPager;
    private TextView hourSaleView;
    private TextView daySaleView;
    private RankFragmentAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_rank, container, false);
            setupViews();
        }
        // A View may have only one parent, and the cached root may still be attached from an
        // earlier creation; returning it attached would make the later addView throw, so it is
        // detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    protected void setupViews() {

        // Resets the shared sort to hourly so it agrees with sortMode's initial 0, even if it was
        // left at "2" earlier.
        Tools.getInstance().sale_rank_sort = "1";

        ImageButton btn = rootView.findViewById(R.id.back_btn);
        btn.setVisibility(View.GONE);

        //双销量点按事件
        hourSaleView = rootView.findViewById(R.id.hour_sale);
        hourSaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only when switching from full day to hourly; the shared field is set before
                // the refresh so the page rebinds with the new mode.
                if (sortMode == 1) {
                    sortMode = 0;
                    Tools.getInstance().sale_rank_sort = "1";
                    adapter.getCurrentFragment().refreshWithCurrentSort();
                    if (getContext() != null) {
                        hourSaleView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable
                                .item_tip_red));
                        hourSaleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    }
                    daySaleView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    daySaleView.setBackgroundColor(0x00000000);
                }
            }
        });

        daySaleView = rootView.findViewById(R.id.day_sale);
        daySaleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortMode == 0) {
                    sortMode = 1;
                    Tools.getInstance().sale_rank_sort = "2";
                    adapter.getCurrentFragment().refreshWithCurrentSort();
                    if (getContext() != null) {
                        daySaleView.setBackground(ContextCompat.getDrawable(getContext(), R.drawable
                                .item_tip_red));
                        daySaleView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                    }
                    hourSaleView.setBackgroundColor(0x00000000);
                    hourSaleView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                }
            }
        });

        viewPager = rootView.findViewById(R.id.vp_FindFragment_pager);

        setupTabs();
    }

    private void setupTabs() {
        TabLayout tabLayout = rootView.findViewById(R.id.tab_FindFragment_title);

        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        List<String> _values = Arrays.asList("总榜", "女装", "美食", "美妆",
                "居家", "母婴", "鞋品", "箱包", "内衣", "男装",
                "数码", "配饰", "儿童", "家电", "车品", "文体", "宠物", "其他");

        if (_values.size() > 0) {
            adapter = new RankFragmentAdapter(getChildFragmentManager(), _values);
            viewPager.setAdapter(adapter);
            // Keeps up to ten pages on each side of the current one alive, so most of the 18
            // category pages are not torn down while swiping between nearby tabs.
            viewPager.setOffscreenPageLimit(10);
            // Binds the tab strip to the pager so tab taps and page swipes stay in step.
            tabLayout.setupWithViewPager(viewPager);
            viewPager.setCurrentItem(0);
        }
    }
}
