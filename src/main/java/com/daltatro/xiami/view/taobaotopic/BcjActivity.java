/*
 * Shows a one-column list of product JSON objects for the material_id passed in the intent. The
 * list is fetched page by page from the LeanCloud cloud function getTbMaterial2. Pull-to-refresh
 * reaches onRefresh, which after 50 ms runs loadFirstPage to replace the list. Scrolling near the
 * end or pulling up reaches onLoadMore, which runs loadNextPage to append. The shared fields
 * isLoading, hasMore and page coordinate both paths, and every adapter update goes through
 * notifyDataSetChangedSafely.
 */
package com.daltatro.xiami.view.taobaotopic;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BcjActivity extends MyBaseActivity
		implements CanRefreshLayout.OnRefreshListener, CanRefreshLayout.OnLoadMoreListener {

	private RecyclerView recyclerView;
	private CanRefreshLayout refreshLayout;
	private TbTopicRecyclerViewAdapter adapter;
	private  ImageView backToTopButton;

	/**
	 * Set true before a request is scheduled and reset to false at the end of either load's done
	 * callback, so refresh and load-more never run two requests at once.
	 */
	private boolean isLoading = false;
	private boolean hasMore = true;
	/**
	 * Given to the adapter in initView; both loads change this same list in place instead of
	 * assigning a new one.
	 */
	public List<JSONObject> items = new ArrayList<JSONObject>();

	/**
	 * Next page number for loadNextPage. loadFirstPage sets it to 2 after any parsed response, and
	 * loadNextPage adds 1 after each parsed response, so after a first page and two appends it is
	 * 4.
	 */
	private int page = 1;
	public String materialId;
	public String title;
	/**
	 * Bound to the main looper; notifyDataSetChangedSafely posts its adapter notification here.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());


	@Override
	protected int getLayoutId() {
		return R.layout.activity_sub_class;
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		super.initView(savedInstanceState);
		materialId = getIntent().getStringExtra("material_id");
		// Without a material_id the method stops here, before any listener is attached or a load
		// is started.
		if (materialId == null) return;

		BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
		BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white))
				.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

		title = getIntent().getStringExtra("title");
		backToTopButton = (FloatingActionButton) findViewById(R.id.fab);
		backToTopButton.setVisibility(View.GONE);
		backToTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				recyclerView.scrollToPosition(0);
			}
		});
		ViewGroup sort_bar_ll = (ViewGroup) findViewById(R.id.sort_bar);
		sort_bar_ll.setVisibility(View.GONE);

		TextView textView = (TextView)findViewById(R.id.app_name);
		// Three fixed material ids get built-in titles; any other id uses the title extra when it
		// is non-empty, and otherwise the layout's own text stays.
		if (materialId.equals("4094")) {
			textView.setText("白菜价好货");
		} else if (materialId.equals("4093")) {
			textView.setText("潮流新品");
		} else if (materialId.equals("4092")) {
			textView.setText("好货疯狂抢");
		} else {
			if (title != null && title.length() > 0) {
				textView.setText(title);
			}
		}

		ImageButton back_btn = (ImageButton) findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
			}
		});

		refreshLayout = (CanRefreshLayout) findViewById(R.id.refresh);
		refreshLayout.setStyle(1, 1);

		refreshLayout.setOnRefreshListener(this);
		refreshLayout.setOnLoadMoreListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.can_content_view);
		recyclerView.setHasFixedSize(true);

		// One span makes the staggered grid a single vertical column, so the scroll listener needs
		// only one last-visible position.
		MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		adapter = new TbTopicRecyclerViewAdapter(this, null, items);
		recyclerView.setAdapter(adapter);
		recyclerView.addOnScrollListener(createScrollListener(layoutManager));


		// On a new activity items is empty, so the first page is requested through the refresh
		// layout's own refresh rather than a direct call.
		if (items.size() < 1) {
			refreshLayout.autoRefresh();
		}
	}

	/**
	 * Requests page 1 with 20 items. A nonempty data array replaces items and sets hasMore back to
	 * true. An empty or missing array keeps the old items but still sets page to 2. In every
	 * branch, done ends by closing the refresh spinner and clearing isLoading.
	 */
	protected void loadFirstPage() {
		Map<String, Object> params = new HashMap<>();
		params.put("material_id",materialId);
		params.put("page","1");
		params.put("page_size","20");

		LCCloud.<String>callFunctionInBackground("getTbMaterial2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
			@Override
			public void done(String object, LCException e) {
				if(e == null){
					// The cloud function reports failure as the literal string "error" rather than
					// through an LCException.
					if(object.equals("error")){
						Tools.getInstance().ShowToast(BcjActivity.this,"网络错误，请重试 或 联系客服");
					}else{
						try {
							JSONObject data = JSON.parseObject(object);
							JSONArray arr = data.getJSONArray("data");
							if(arr!=null && arr.size()>0) {
								items.clear();
								hasMore = true;
								notifyDataSetChangedSafely(handler, recyclerView, adapter);
								for(int i=0; i<arr.size(); i++) {
									items.add(arr.getJSONObject(i));
								}

								notifyDataSetChangedSafely(handler, recyclerView, adapter);
							}
							page = 2;
						} catch (JSONException e1) {
							e1.printStackTrace();
							Tools.getInstance().ShowToast(BcjActivity.this,"网络错误，请重试 或 联系客服");
						}
					}
				}else{
					Tools.getInstance().ShowError(BcjActivity.this,e);
				}

				refreshLayout.refreshComplete();
				isLoading = false;
			}
		}));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide-right animation as the toolbar back button; every key
		// returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
		}
		return false;
	}

	@Override
	public void onLoadMore() {
		// A load is already in flight: close the pull-up spinner at once and start no second
		// request.
		if (isLoading) {
			refreshLayout.loadMoreComplete();
			return;
		}
		if (hasMore) {
			isLoading = true;
			// isLoading is set before the 50 ms post, so scroll events during the delay cannot
			// schedule another load.
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadNextPage();
				}
			}, 50);
		} else {
			refreshLayout.loadMoreComplete();
		}

	}

	@Override
	public void onRefresh() {
		// A refresh that arrives during any load, including a load-more, is dropped and its
		// spinner closed.
		if (!isLoading) {
			isLoading = true;
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadFirstPage();
				}
			}, 50);
		} else {
			refreshLayout.refreshComplete();
		}
	}

	RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager layoutManager) {
		return new RecyclerView.OnScrollListener() {

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// With one span the array needs a single slot; into[0] is the position of the
				// lowest visible item.
				int[] into = new int[1];
				layoutManager.findLastVisibleItemPositions(into);
				int lastViewPosition = into[0];

				// The back-to-top button appears once position 9, the tenth item, is visible.
				if(lastViewPosition <= 8) {
					backToTopButton.setVisibility(View.GONE);
				} else {
					backToTopButton.setVisibility(View.VISIBLE);
				}

				// Load the next page when the user has scrolled within 7 items of the bottom of the list
				boolean reachedBottom = lastViewPosition >= (adapter.getItemCount() - 7);

				// Example: if the adapter reports 20 items, the threshold is 13, so seeing
				// position 13 starts a load. The items.size() check stops an empty list from
				// paging before a first page arrives.
				if (!isLoading && reachedBottom && hasMore && items.size()>0) {
					onLoadMore();
				}
			}
		};
	}

	/**
	 * RecyclerView throws if notified while it computes a layout. So the notify is posted to the
	 * handler, and if a layout is still running at that moment it is reposted for a later turn of
	 * the message loop. Each call yields one notify, delayed as long as needed.
	 */
	protected void notifyDataSetChangedSafely (
			Handler handler,
			RecyclerView recyclerView,
			RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter
	) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!recyclerView.isComputingLayout()) {
					adapter.notifyDataSetChanged();
				} else {
					notifyDataSetChangedSafely(handler, recyclerView, adapter);
				}
			}
		});
	}

	/**
	 * Appends the page numbered by page. An "error" result or an empty data array sets hasMore to
	 * false until loadFirstPage replaces the list with a nonempty first page.
	 */
	protected void loadNextPage() {

		// Same request as loadFirstPage except that the page number comes from page.
		Map<String, Object> params = new HashMap<>();
		params.put("material_id",materialId);
		params.put("page",String.valueOf(page));
		params.put("page_size","20");

		LCCloud.<String>callFunctionInBackground("getTbMaterial2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
			@Override
			public void done(String object, LCException e) {
				if(e == null){
					if(object.equals("error")){
						hasMore = false;
						Tools.getInstance().ShowToast(BcjActivity.this,"没有了");
					}else{
						try {
							JSONObject data = JSON.parseObject(object);
							JSONArray arr = data.getJSONArray("data");
							if(arr!=null && arr.size()>0) {
								for(int i=0; i<arr.size(); i++) {
									items.add(arr.getJSONObject(i));
								}
								notifyDataSetChangedSafely(handler, recyclerView, adapter);
							}else {
								hasMore = false;
							}

							// Advances even when the array was empty, so page counts parsed
							// responses, not pages that had items.
							page += 1;
						} catch (JSONException e1) {
							e1.printStackTrace();
							Tools.getInstance().ShowToast(BcjActivity.this,"网络错误，请重试 或 联系客服");
						}
					}
				}else{
					Tools.getInstance().ShowError(BcjActivity.this,e);
				}
				// Runs after an LCException or a caught parse error as well, so the footer spinner
				// and isLoading reset on those outcomes too.
				refreshLayout.loadMoreComplete();
				isLoading = false;
			}
		}));
	}


}
