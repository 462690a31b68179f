/*
 * Runs the sales-rank screen, where two header buttons choose hourly or daily ranking and a
 * ViewPager with scrollable tabs shows category pages from RankFragmentAdapter. The choice is kept
 * in the shared Tools.sale_rank_sort ("1" hourly, "2" daily) and starts as hourly each time the
 * screen opens. A click reloads the adapter's current page at once, and RankFragment compares its
 * last sort with the shared one when it next becomes visible.
 */
package com.daltatro.xiami.view.me;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class RankActivity extends MyBaseActivity {

	private ViewPager viewPager;
	private TextView daySaleTab;
	private TextView hourSaleTab;
	private RankFragmentAdapter rankAdapter;
	/**
	 * Mirrors sale_rank_sort, with 0 paired to "1" and 1 paired to "2"; the tab clicks act only
	 * when switching to the other value.
	 */
	private int sortIndex = 0;//0代表hour,1代表day

	@Override
	protected void initView(Bundle savedInstanceState) {
		super.initView(savedInstanceState);

		//榜单默认最开始是hour
		Tools.getInstance().sale_rank_sort = "1";

		ImageButton backButton = (ImageButton) findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
			}
		});

		hourSaleTab = (TextView) findViewById(R.id.hour_sale);
		hourSaleTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the tab that is already selected does nothing. Otherwise only the
				// adapter's current page reloads now, and the colors swap so the selected tab is
				// filled with colorPrimary.
				if (sortIndex == 1)
				{
					sortIndex = 0;
					//按时间排序
					Tools.getInstance().sale_rank_sort = "1";
					if (rankAdapter != null)
						rankAdapter.getCurrentFragment().refreshWithCurrentSort();

					hourSaleTab.setTextColor(Color.WHITE);
					hourSaleTab.setBackgroundColor(ContextCompat.getColor(RankActivity.this, R.color.colorPrimary));
					daySaleTab.setTextColor(ContextCompat.getColor(RankActivity.this, R.color.colorPrimary));
					daySaleTab.setBackgroundColor(Color.WHITE);
				}
			}
		});

		daySaleTab = (TextView) findViewById(R.id.day_sale);
		daySaleTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sortIndex == 0)
				{
					sortIndex = 1;
					//按时间排序
					Tools.getInstance().sale_rank_sort = "2";
					if (rankAdapter != null)
						rankAdapter.getCurrentFragment().refreshWithCurrentSort();

					daySaleTab.setTextColor(Color.WHITE);
					daySaleTab.setBackgroundColor(ContextCompat.getColor(RankActivity.this, R.color.colorPrimary));
					hourSaleTab.setTextColor(ContextCompat.getColor(RankActivity.this, R.color.colorPrimary));
					hourSaleTab.setBackgroundColor(Color.WHITE);
				}
			}
		});
		viewPager = (ViewPager) findViewById(R.id.vp_FindFragment_pager);

		setupTabs();
	}

	private void setupTabs() {
		TabLayout tabs = (TabLayout) findViewById(R.id.tab_FindFragment_title);
		tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

		List<String> mFragmentList = new ArrayList<>();
		mFragmentList.addAll(Tools.getInstance().mTitles);
		// Reshapes a copy of the shared titles by fixed index. With titles t0..tn, t0 becomes 总榜,
		// t7 becomes 鞋品, 箱包 is inserted after it, and t3 and t11 are dropped; the insert at 8 and
		// the removal at 3 cancel out for index 11. At least 12 titles are needed, or set and
		// remove throw IndexOutOfBoundsException. An empty list skips the pager setup.
		if (mFragmentList.size()>0)
		{
			mFragmentList.set(0, "总榜");
			mFragmentList.set(7, "鞋品");
			mFragmentList.add(8, "箱包");
			mFragmentList.remove(3);
			mFragmentList.remove(11);

			rankAdapter = new RankFragmentAdapter(getSupportFragmentManager(), mFragmentList);
			viewPager.setAdapter(rankAdapter);
			// Keeps up to 10 pages alive on each side of the current one, so switching tabs mostly
			// reuses pages instead of recreating them.
			viewPager.setOffscreenPageLimit(10);

			tabs.setupWithViewPager(viewPager);
			viewPager.setCurrentItem(0);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide-out as the back button; the method returns false for
		// every key.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
				break;
		}
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_rank;
	}
}
