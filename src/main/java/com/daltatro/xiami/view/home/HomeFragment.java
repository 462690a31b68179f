/*
 * Builds the home screen. It inflates its layout once and caches it, wires a search box and a tip
 * banner to open other activities, and binds a scrollable tab strip to a ViewPager whose pages
 * come from HomeNewFragmentAdapter. While building, for a signed-in LeanCloud user, it calls the
 * "clear_notify" cloud function unless a call was recorded in an MMKV store within the last seven
 * days. onCreateView must set mViewPager before setupViewPager runs, since that method uses the
 * field.
 */
package com.daltatro.xiami.view.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.google.android.material.tabs.TabLayout;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.me.FLActivity;
import com.daltatro.xiami.view.search.SearchActivity;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HomeFragment extends MyBaseFragment {
    /**
     * Cached root view, so later onCreateView calls return the same view and the tabs and pager
     * are built only once per fragment instance.
     */
    private View mView;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private HomeNewFragmentAdapter adapter;


    /**
     * Multiplies by screen density and adds 0.5 before truncating, which rounds to nearest; e.g.
     * 10dp at density 2.75 gives 27.5 + 0.5 = 28px.
     */
    public static int dip2px(Context c, float dpValue) {
        float scale = c.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);

    }

    /**
     * Inflates a tab label: position 0 gets 16sp primary-colored text plus a style, every other
     * position 14sp text in the uvv_black color.
     */
    private View getTabView(int position, String title) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_tab, null);
        TextView textView = view.findViewById(R.id.tab_item_textview);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
        textView.setText(title);
        if (position == 0) {
            textView.setTextSize(16);
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            textView.setTextAppearance(getActivity(), R.style.TabLayoutTextStyle);
        } else {
            textView.setTextSize(14);
            textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.uvv_black));
        }
        return view;
    }


    /**
     * Attaches click handlers and may send the weekly notify-clear request, so mView must already
     * be inflated.
     */
    private void initToolBar() {
        ViewGroup search = mView.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), SearchActivity.class);
                HomeFragment.this.getActivity().startActivity(intent);
                HomeFragment.this.getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ViewGroup fl_tip = mView.findViewById(R.id.fanli_tip);
        fl_tip.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(HomeFragment.this.getActivity(), FLActivity.class);
                HomeFragment.this.getActivity().startActivity(intent);
                HomeFragment.this.getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        LCUser user = LCUser.getCurrentUser();
        if (user != null) {
            boolean isNeedNotify = true;
            MMKV mmkv = MMKV.mmkvWithID("SP");
            // The default "0" means no earlier call is recorded; any other value is parsed as a
            // "yyyy-MM-dd HH:mm:ss" timestamp.
            String update_time = mmkv.getString("get_notify_count", "0");
            if (!update_time.equals("0")) {
                SimpleDateFormat sim2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                try {
                    Date date = new Date();
                    Date updateDate = sim2.parse(update_time);
                    // Elapsed milliseconds since the last recorded call; e.g. three days gives
                    // 259,200,000, below 604,800,000 (seven days), so no call is made.
                    long day = date.getTime() - updateDate.getTime();
                    if (day < 7 * 24 * 60 * 60 * 1000) {
                        isNeedNotify = false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if (isNeedNotify) {
                SharedPreferences.Editor editor = mmkv.edit();
                Date date = new Date();
                SimpleDateFormat sim = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                String dat = sim.format(date);
                // The timestamp is stored before the cloud call is made, so the seven-day wait
                // starts whether or not the call succeeds.
                editor.putString("get_notify_count", dat);
                Map<String, Object> parameters = new HashMap();
                parameters.put("user_id", user.getObjectId());
                LCCloud.<String>callFunctionInBackground("clear_notify", parameters).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    public void done(String object, LCException e) {
                    }
                }));
            }
        }
    }

    /**
     * Builds the tab titles, creates the adapter from them and links the tab strip to the pager.
     */
    private void setupViewPager(View view) {
        mTabLayout = view.findViewById(R.id.tab_FindFragment_title);
        mTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Copies the shared title list so the two inserted titles do not change Tools' own list.
        List<String> list = new ArrayList<>(Tools.getInstance().mTitles);
        // Both branches give the same order, the two fixed tabs first; e.g. [A, B] becomes [线报,
        // 推荐, A, B], and an empty list becomes [线报, 推荐].
        if (list.size() > 0) {
            list.add(0, "线报");
            list.add(1, "推荐");
        } else {
            list.add("线报");
            list.add("推荐");
        }
        adapter = new HomeNewFragmentAdapter(getChildFragmentManager(), list);
        mViewPager.setAdapter(adapter);
        // Keeps one page on each side of the current one alive.
        mViewPager.setOffscreenPageLimit(1);
        mTabLayout.setupWithViewPager(mViewPager);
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
        mViewPager.setCurrentItem(0);
        // Recolors a tab only when its custom view is itself a TextView; tabs with no custom view,
        // or another view type, are left as they are.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view != null) {
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view != null) {
                    if (view instanceof TextView) {
                        TextView textView = (TextView) view;
                        textView.setTextColor(ContextCompat.getColor(getContext(), R.color.uvv_black));
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Inflates and sets up the view only on the first call. Later calls reuse the cached view and
     * first remove it from its old parent, because Android rejects adding a view that already has
     * a parent.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_home, parent, false);
            initToolBar();
            mViewPager = mView.findViewById(R.id.vp_FindFragment_pager);
            setupViewPager(mView);
        }
        ViewGroup parent2 = (ViewGroup) mView.getParent();
        if (parent2 != null) {
            parent2.removeView(mView);
        }
        return mView;
    }

    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
