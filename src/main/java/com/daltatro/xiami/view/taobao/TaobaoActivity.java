/*
 * Shows a scrollable TabLayout linked to a ViewPager whose pages come from TaobaoFragmentAdapter,
 * with the fixed title "上新" placed ahead of the titles copied from Tools.getInstance().mTitles.
 * initView sets up the status bar and toolbar, stores the ViewPager and only then calls setupTabs,
 * which needs it. setupTabs gives each tab a custom view, restyles the first tab and registers
 * selection styling. It then has adjustTabStrip resize every tab through reflection once layout
 * has run. The back button and the back key both finish with the same exit animations.
 */
package com.daltatro.xiami.view.taobao;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class TaobaoActivity extends MyBaseActivity {
    /**
     * Must be assigned before setupTabs runs, because setupTabs installs the adapter on it.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TaobaoFragmentAdapter adapter;
    /**
     * 将dp转为px
     */
    public static int dpToPx(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to nearest instead of truncating:
        // 6 dp at density 2.75 gives 16.5 + 0.5 = 17.0, so 17 px.
        return (int) (dp * scale + 0.5f);
    }
    /**
     * 创建tab的自定义视图
     */
    private View createTabView(int position, String title) {
        // Inflated with a null parent, so layout parameters on the root of layout_tab are not
        // applied here.
        View view = LayoutInflater.from(TaobaoActivity.this).inflate(R
                .layout.layout_tab, null);
        TextView textView = view.findViewById(R.id.tab_item_textview);
        textView.setTextColor(ContextCompat.getColor(TaobaoActivity.this,R.color.black));

        textView.setText(title);
        // Index 0 starts styled as selected because setupTabs shows page 0 first; both branches
        // overwrite the black color set above.
        if (position==0){
            textView.setTextSize(17);
            textView.setTextColor(ContextCompat.getColor(TaobaoActivity.this,R.color.colorPrimary));
            textView.setTextAppearance(TaobaoActivity.this,R.style.TabLayoutTextStyle);
        }
        else{
            textView.setTextSize(15);
            textView.setTextColor(ContextCompat.getColor(TaobaoActivity.this,R.color.uvv_black));
        }
        return view;
    }
    private void setupTabs() {
        tabLayout = findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Copying mTitles keeps the prepend off the shared list; either branch leaves "上新" at
        // index 0, so three stored titles give four pages and none gives one.
        List<String> mDatas=new ArrayList<String>(Tools.getInstance().mTitles);
        if (mDatas.size() > 0) {
            mDatas.add(0,"上新");
        }
        else{
            mDatas.add("上新");
        }
        adapter = new TaobaoFragmentAdapter(getSupportFragmentManager(), mDatas);
        viewPager.setAdapter(adapter);
        viewPager.setOffscreenPageLimit(1);
        tabLayout.setupWithViewPager(viewPager);
        // mDatas.get(i) assumes the adapter reports exactly one page per title, so the tab count
        // matches mDatas.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tabItem = tabLayout.getTabAt(i);
            if (tabItem != null) {
                tabItem.setCustomView(createTabView(i, mDatas.get(i)));
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
        viewPager.setCurrentItem(0);
        /* 默认显示第一个元素*/
        LinearLayout linearLayout = (LinearLayout) tabLayout.getChildAt(0);
        linearLayout = (LinearLayout) linearLayout.getChildAt(0);
        TextView onTabTextView = (TextView) linearLayout.getChildAt(1);
        onTabTextView.setTextSize(18);
        onTabTextView.setTextAppearance(TaobaoActivity.this,R.style.TabLayoutTextStyle);
        /*在 onTabSelected 与 onTabUnselected 方法中动态调整 TextView 的大小及字体来达到滑动的过程中字体大小变化的效果*/
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                // Restyling only happens when the custom view itself is a TextView; if the root of
                // layout_tab is a container, these callbacks leave the tab unchanged.
                if (view != null && view instanceof TextView) {
                    TextView textView=((TextView) view);
                    textView.setTextSize(17);
                    textView.setTextColor(ContextCompat.getColor(TaobaoActivity.this, R.color.colorPrimary));
                    textView.setTextAppearance(TaobaoActivity.this,R.style.TabLayoutTextStyle);
                }
            }
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view != null && view instanceof TextView) {
                    TextView textView=((TextView) view);
                    textView.setTextSize(15);
                    textView.setTextColor(ContextCompat.getColor(TaobaoActivity.this, R.color.uvv_black));
                    textView.setTextAppearance(TaobaoActivity.this,R.style.TabLayoutTextStyle2);
                }
            }
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        adjustTabStrip(tabLayout);
    }
    /**
     * 指示条两边留白
     */
    public void adjustTabStrip(final TabLayout tabLayout) {
        // post defers the work past the pending layout pass, so getWidth below can report the
        // laid-out text width.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads the private fields "slidingTabIndicator" and "textView" by
                    // reflection. If either is absent, the exception is caught and the tabs keep
                    // their default width and padding.
                    Field field = TabLayout.class.getDeclaredField("slidingTabIndicator");
                    field.setAccessible(true);
                    LinearLayout mTabStrip = (LinearLayout) field.get(tabLayout);
                    // At density 2, dp6 = (int)(12 + 0.5) = 12 px, used for both side margins.
                    int dp6 = dpToPx(tabLayout.getContext(), 6);
                    for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                        View tabView = mTabStrip.getChildAt(i);
                        Field textViewField = tabView.getClass().getDeclaredField("textView");
                        textViewField.setAccessible(true);
                        TextView mTextView = (TextView) textViewField.get(tabView);
                        tabView.setPadding(0, 0, 0, 0);
                        int width = 0;
                        width = mTextView.getWidth();
                        // Zero width means the text is not laid out yet; measure(0, 0) passes
                        // UNSPECIFIED specs to get its natural width and adds (int)(12 * 1.6) = 19
                        // px at density 2, so 80 px of text gives a 99 px tab, while a non-zero
                        // width gets no extra room.
                        if (width == 0) {
                            mTextView.measure(0, 0);
                            width = (int) (dp6 * 1.6) + mTextView.getMeasuredWidth();
                        }
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                        params.width = width;
                        params.leftMargin = dp6;
                        params.rightMargin = dp6;
                        tabView.setLayoutParams(params);
                        tabView.invalidate();
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // setStatusBarColor returns the status bar view, whose background is then replaced with
        // shape_liner_color3.
        BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup)findViewById(R.id.toolbar));
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));
        viewPager =findViewById(R.id.vp_FindFragment_pager);
        setupTabs();

        TextView back_btn = findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // anim_no is the entering animation and slide_right the exiting one, the same pair
                // used in onKeyDown.
                finish();
                overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
            }
        });
    }

    @Override
    protected void initData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
        }
        // Returns false for every key, back included, and never calls super, so Activity's own key
        // handling does not run here.
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_taobao;
    }

}
