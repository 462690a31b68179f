/*
 * Hosts a scrollable tab strip paired with a ViewPager of subsidy pages. The titles are copied
 * from Tools.getInstance().mTitles with the first replaced by a fixed label, and
 * SubsidyFragmentAdapter turns each one into a page. Each tab gets a custom text view that a tab
 * listener styles as selected or unselected. After layout, a posted reflection pass resizes each
 * tab to the width of its text. The back button and the back key both finish the activity with the
 * same slide-out transition.
 */
package com.daltatro.xiami.view.subsidy;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class SubsidyActivity extends MyBaseActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SubsidyFragmentAdapter pagerAdapter;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_taobao;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // The pager must be found before setupTabs, which attaches the adapter to it.
        viewPager = findViewById(R.id.vp_FindFragment_pager);

        setupTabs();

        TextView textView = (TextView) findViewById(R.id.title);
        textView.setText("补贴金专区");

        ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
    }

    private void setupTabs() {
        tabLayout = findViewById(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        List<String> mTitles = new ArrayList<String>() ;
        // Copying into a new list means replacing the first title below leaves the shared list in
        // Tools unchanged.
        mTitles.addAll(Tools.getInstance().mTitles);
        mTitles.set(0, "推荐");
        pagerAdapter = new SubsidyFragmentAdapter(getSupportFragmentManager(), mTitles);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(1);
        // setupWithViewPager creates one tab per adapter page, so the loop below runs once for
        // each title.
        tabLayout.setupWithViewPager(viewPager);

        //为每个标签设置自定义标题视图
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                // The custom view takes the place of the default tab label, and createTabView
                // pre-styles it by index.
                tab.setCustomView(createTabView(i, mTitles.get(i)));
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

        // Page 0 is made current so that the pre-styled first tab matches the shown page.
        viewPager.setCurrentItem(0);
        // Reaches into the TabLayout's own view tree: child 0 is cast to the tab strip, its first
        // child to the first tab, and that tab's child 1 to a TextView, which is then restyled.
        LinearLayout ll_tab = (LinearLayout) tabLayout.getChildAt(0);
        LinearLayout ll_tab_child0_item0 = (LinearLayout) ll_tab.getChildAt(0);
        TextView childAt = (TextView) ll_tab_child0_item0.getChildAt(1);
        childAt.setTextSize(18);
        childAt.setTextAppearance(this, R.style.TabLayoutTextStyle);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View v = tab.getCustomView();
                // Styling applies only when the custom view itself is a TextView; otherwise the
                // tab is left as it is.
                if (v != null && v instanceof TextView){
                    TextView textView = (TextView)v;
                    textView.setTextSize(17);
                    textView.setTextColor(ContextCompat.getColor(SubsidyActivity.this, R.color.colorPrimary));
                    textView.setTextAppearance(SubsidyActivity.this, R.style.TabLayoutTextStyle);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View v = tab.getCustomView();
                if (v != null && v instanceof TextView){
                    TextView textView = (TextView)v;
                    textView.setTextSize(15);
                    textView.setTextColor(ContextCompat.getColor(SubsidyActivity.this, R.color.uvv_black));
                    textView.setTextAppearance(SubsidyActivity.this, R.style.TabLayoutTextStyle2);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Called after the tabs exist, so the posted pass sees every tab view.
        adjustTabWidths(tabLayout);
    }

    public void adjustTabWidths(final TabLayout tabs) {
        // Posted so the resize runs after the pending layout pass, when the text widths may be
        // known.
        tabs.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reads TabLayout's private slidingTabIndicator field and each tab view's
                    // private textView field. If either name is missing, the exception is printed,
                    // and any tabs not yet reached keep their default widths.
                    Field tabStrip = TabLayout.class.getDeclaredField("slidingTabIndicator");
                    tabStrip.setAccessible(true);
                    LinearLayout llTab = (LinearLayout) tabStrip.get(tabs);
                    // Margins are 6 dp on each side, and the extra spacing is 1.6 times that in
                    // pixels: at density 3, left is 18 px and 28 px is added.
                    int leftDp = 6;
                    int left = dp2px(tabs.getContext(), leftDp);
                    int right = left;
                    double spacing = left * 1.6;
                    for (int i = 0; i < llTab.getChildCount(); i++) {
                        View child = llTab.getChildAt(i);
                        Field textViewField = child.getClass().getDeclaredField("textView");
                        textViewField.setAccessible(true);

                        TextView mTextView = (TextView) textViewField.get(child);

                        child.setPadding(0, 0, 0, 0);
                        int width = mTextView.getWidth();
                        // A width of 0 means the text has not been laid out yet. measure(0, 0)
                        // asks for its natural size with no limits, and the spacing is added only
                        // in this case.
                        if (width == 0) {
                            mTextView.measure(0, 0);
                            width = mTextView.getMeasuredWidth();
                            width += (int)spacing;
                        }

                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) child.getLayoutParams();
                        // Each tab becomes exactly as wide as its text, with equal left and right
                        // margins.
                        params.width = width;
                        params.leftMargin = left;
                        params.rightMargin = right;
                        child.setLayoutParams(params);
                        child.invalidate();
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static int dp2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 6 dp at density 2.75 gives
        // 16.5 + 0.5, which becomes 17.
        return (int) (dpValue * scale + 0.5f);
    }

    private View createTabView(int index, String title) {
        // Inflated with a null parent, so the root's XML layout params are not applied here.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_tab, null);
        TextView tv = (TextView) view.findViewById(R.id.tab_item_textview);
        tv.setTextColor(ContextCompat.getColor(this, R.color.black));
        tv.setText(title);

        // The first tab is styled as selected up front, since the tab listener is only attached
        // after this runs.
        if (index == 0) {
            tv.setTextSize(17);
            tv.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
            tv.setTextAppearance(this, R.style.TabLayoutTextStyle);
        } else {
            tv.setTextSize(15);
            tv.setTextColor(ContextCompat.getColor(this, R.color.uvv_black));
        }
        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Gives the back key the same finish and slide-out as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //按回退键执行的逻辑代码
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        // Returns false for every key, the back key included, so the key is reported as not
        // handled.
        return false;
    }
}
