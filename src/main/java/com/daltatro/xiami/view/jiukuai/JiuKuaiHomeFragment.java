/*
 * Builds a tabbed product browser: a scrollable TabLayout bound to a ViewPager whose pages come
 * from JiukuaiFragmentAdapter, one page per title in Tools.getInstance().mTitles. A search area at
 * the top opens SuperClassActivity with a slide-in animation. The inflated layout is kept in
 * contentView and reused whenever the fragment's view is recreated, so the search, tab and pager
 * setup happen once per fragment instance.
 */
package com.daltatro.xiami.view.jiukuai;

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
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.superclass.SuperClassActivity;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.util.ArrayList;
import java.util.List;

public class JiuKuaiHomeFragment extends MyBaseFragment {
    private ViewPager pager;
    private View contentView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and setup run only on the first call; later calls return the same view tree,
        // keeping the pager and its child fragments.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_jiukuai_2, container, false);
            setupSearch();
            // pager must be assigned before setupTabs, which sets its adapter.
            pager = (ViewPager) contentView.findViewById(R.id.vp_FindFragment_pager);
            setupTabs(contentView);
        }
        // A reused view may still be attached to the container from the previous view lifecycle,
        // and a View can have only one parent, so it is detached before being returned.
        ViewGroup parent = (ViewGroup) contentView.getParent();
        if (parent != null) {
            parent.removeView(contentView);
        }
        return contentView;

    }

    private void setupSearch() {
        ViewGroup search = (ViewGroup) contentView.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is started from the host activity so that overridePendingTransition
                // below applies to this transition.
                Intent Superintent = new Intent(JiuKuaiHomeFragment.this.getActivity(), SuperClassActivity.class);
                JiuKuaiHomeFragment.this.getActivity().startActivity(Superintent);
                JiuKuaiHomeFragment.this.getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }


    private void setupTabs(View contentView) {
        TabLayout tabLayout = (TabLayout) contentView.findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        //为TabLayout添加tab名称
        List<String> titles = new ArrayList<String>();
        // Copies the shared titles into a new list, so the adapter's page count stays fixed at
        // construction even if mTitles changes later.
        titles.addAll(Tools.getInstance().mTitles);

        // The child fragment manager ties the page fragments' lifecycle to this fragment rather
        // than to the activity.
        JiukuaiFragmentAdapter jiukuaiFragmentAdapter = new JiukuaiFragmentAdapter(this.getChildFragmentManager(), titles);

        pager.setAdapter(jiukuaiFragmentAdapter);
        // Keeps two pages on each side of the current one alive, so switching to a nearby tab does
        // not rebuild its list.
        pager.setOffscreenPageLimit(2);
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
        pager.setCurrentItem(0);
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
