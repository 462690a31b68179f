/*
 * Shows one tab per material in a ViewPager bound to a TabLayout. It reads comma-separated
 * "titles" and "material_ids" from the intent and pairs them by index in a MultiFragmentAdapter.
 * initView sets up the status bar, header title and back button, and calls setupTabs last, because
 * setupTabs needs viewPager and the extras already in place. The back button and the back key both
 * finish the screen with the same slide-out animation.
 */
package com.daltatro.xiami.view.taobaotopic.multi;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class MultiActivity  extends MyBaseActivity {
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private MultiFragmentAdapter pagerAdapter;
    /**
     * Both hold comma-separated lists. The i-th title labels the page for the i-th id, and the
     * adapter counts pages by titles, so material_ids needs at least as many entries as titles.
     */
    private String materialIds;private String titles;

    private void setupTabs() {
        tabLayout = findViewById(R.id.tab_FindFragment_title);
        // Without a titles extra no adapter is set and the pager stays empty.
        if(titles == null){
            return ;
        }
        List<String> titlesp = new ArrayList<>();
        // split(",") drops trailing empty strings, so "A,B," gives two tabs, while an empty piece
        // in the middle, as in "A,,B", stays as an empty title.
        String[] m = titles.split(",");
        for(int i =0;i< m.length;i++){
            titlesp.add(m[i]);
        }
        List<String> matrials = new ArrayList<>();
        String[] n = materialIds.split(",");
        for(int i =0;i< n.length;i++){
            matrials.add(n[i]);
        }

        // Up to five tabs share the full width equally; with six or more the tab strip scrolls
        // instead.
        if(titlesp.size() <=5){
            this.tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }else{
            this.tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
        pagerAdapter = new MultiFragmentAdapter(
                getSupportFragmentManager(),
                titlesp,
                matrials
        );
        viewPager.setAdapter(pagerAdapter);
        // Keeps up to six pages on each side of the current one alive, so their fragments keep
        // their loaded lists instead of being rebuilt.
        viewPager.setOffscreenPageLimit(6);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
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
        // The tabs are created from the adapter's page titles, so this has to come after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(0);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        ViewGroup toolbar =  findViewById(R.id.toolbar);
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        // The status bar colour is set to white, and the view returned for it is then given the
        // gradient background.
        View top = BarUtils.setStatusBarColor(this,getResources().getColor(R.color.white));
        top.setBackground(ContextCompat.getDrawable(this,R.drawable.shape_liner_color3));

        viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);

        materialIds = getIntent().getStringExtra("material_ids");
        titles = getIntent().getStringExtra("titles");

        String title = getIntent().getStringExtra("title");
        TextView actitle = this.findViewById(R.id.app_name);
        // A missing or empty title falls back to the default header text.
        if(title != null && title.length()>0){
            actitle.setText(title);
        }else{
            actitle.setText("品牌好券");
        }

        ImageButton backbtn = this.findViewById(R.id.back_btn);
        backbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MultiActivity.this.finish();
                    overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                }
            });
        setupTabs();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_taobao_material;
    }

    @Override
    protected void initData() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key finishes the screen here; other keys are passed on unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        return false;
    }
}
