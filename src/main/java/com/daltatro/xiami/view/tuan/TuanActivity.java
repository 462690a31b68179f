/*
 * Shows one group-buy item, passed in the launching Intent as the "data" extra, together with a
 * pull-to-refresh list of open "tuan_order" records for that item. initView reads the item and
 * optionally replaces its commission rate through the "getFinalRate" cloud function; every path
 * that has an item then calls setupViews, which builds the price breakdown, wires the buttons,
 * starts the list and shows the guide. Refresh and scroll-triggered paging share the isLoading and
 * hasMore flags and append into orders, the list the adapter draws. The user's own open order is
 * cached in tuanOrder and both share menus need it; each share shortens a detail link before
 * handing it to ShareManager.
 */
package com.daltatro.xiami.view.tuan;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.app.hubert.guide.NewbieGuide;
import com.app.hubert.guide.core.Controller;
import com.app.hubert.guide.listener.OnLayoutInflatedListener;
import com.app.hubert.guide.model.GuidePage;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.canyinghao.canrefresh.CanRefreshLayout;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.ShareManager;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.me.CanTuanStudyActivity;
import com.daltatro.xiami.view.me.KaiTuanStudyActivity;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.RewritePopwindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.leefeng.promptlibrary.PromptButton;
import me.leefeng.promptlibrary.PromptButtonListener;
import me.leefeng.promptlibrary.PromptDialog;

public class TuanActivity extends MyBaseActivity implements CanRefreshLayout.OnLoadMoreListener, CanRefreshLayout.OnRefreshListener {

	/**
	 * True from the moment onRefresh or onLoadMore schedules a query until that query's callback
	 * runs, so only one list query is in flight at a time.
	 */
	private boolean isLoading = false;
	private CanRefreshLayout refreshLayout;
	private TuanRecyclerViewAdapter adapter;
	/**
	 * Cleared by an empty page in loadMoreOrders and set again only by a successful refresh.
	 */
	private boolean hasMore = true;

	private AVObject tuanItem = null;
	/**
	 * Newest open order (state 0) this user has for the item; fetched lazily and reused, and once
	 * set it is never cleared in this class.
	 */
	private AVObject tuanOrder = null;

	/**
	 * Overwritten with the item's class name in setupViews; nothing in this class reads it
	 * afterwards.
	 */
	private String sourceType = "item";
	private RewritePopwindow helpPopup = null;
	private RewritePopwindow sharePopup = null;
	private TextView shareButton;
	private ViewGroup friendHelpView;
	private TextView titleView;
	/**
	 * Commission percentage used for the price breakdown, e.g. 20 means 20 percent of the discount
	 * price.
	 */
	private double rate = 0;
	/**
	 * The same list instance is handed to the adapter, so rows change only through in-place
	 * clear/addAll followed by notifyDataSetChanged.
	 */
	public List<AVObject> orders = new ArrayList<>();

	@Override
	protected int getLayoutId() {
		return R.layout.activity_tuan;
	}

	@Override
	protected void initData() {
		super.initData();
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		super.initView(savedInstanceState);

		ImageButton backButton = findViewById(R.id.back_btn);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TuanActivity.this.finish();
				TuanActivity.this.overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
			}
		});

		// Without an item nothing else is set up: no list, no price text and no button handlers
		// except back.
		tuanItem = getIntent().getParcelableExtra("data");
		if (tuanItem == null) return;

		// Items of class "search_item" keep their rate under "tkRate" instead of "rate".
		rate = tuanItem.getDouble("rate");
		if (tuanItem.getClassName().equals("search_item")) rate = tuanItem.getDouble("tkRate");

		final AVUser currentUser = AVUser.getCurrentUser();
		if (currentUser != null){
			String relationIdAndPid = currentUser.getString("relation_id_and_pid");
			// The field is expected as "relation_id,pid"; index 0 goes out as relation_id and
			// index 1 as pid.
			if (relationIdAndPid != null && relationIdAndPid.length() > 3){
				String[] tuoke = relationIdAndPid.split(",");
				Tools.getInstance().ShowHud(this);
				HashMap<String, String> params = new HashMap<>();
				params.put("item_id",tuanItem.getString("item_id"));
				params.put("pid",tuoke[1]);
				params.put("relation_id",tuoke[0]);
				AVCloud.callFunctionInBackground("getFinalRate", params, new FunctionCallback() {
					@Override
					public void done(Object o, AVException e) {
						// Runs on the callback; an empty result, the literal "error" or any
						// exception keeps the local rate, and setupViews is called in every case
						// so the page still builds.
						handleResult((String)o, e);
					}

					public void handleResult(String rateString, AVException e){
						Tools.getInstance().HideHud();
						if (e == null && rateString != null && rateString.length() > 0 && !rateString.equals("error")){
							rate = Double.parseDouble(rateString);
						}
						TuanActivity.this.setupViews();
					}
				});
			} else {
				this.setupViews();
			}
		} else {
			this.setupViews();
		}
	}

	private void setupViews() {

		TextView moreButton = findViewById(R.id.moreTuan);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent newIntent = new Intent(TuanActivity.this, TuaningActivity.class);
				TuanActivity.this.startActivity(newIntent);
				TuanActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
			}
		});


		sourceType = tuanItem.getClassName();
		String itemUrl = tuanItem.getString("item_url");
		// A null URL or one without "taobao" keeps 99 and so gets the second label; 12 selects the
		// first.
		int platformType = 99;
		if (itemUrl != null && itemUrl.contains("taobao")) platformType = 12;
		String platformName = "淘宝";
		if (platformType == 99) platformName = "天猫";

		//内部返利
		double commission = tuanItem.getDouble("discount_price") * rate / 100 * 0.7 * 0.9;
		double reallyCost = tuanItem.getDouble("discount_price") - commission;

		TextView infoTextView = findViewById(R.id.tuan_info);

		// The amount after "=" is the discount price minus commission, while the line shows
		// "price" and "quan_price"; the two are not derived from each other here.
		String infoString = String.format(Locale.CHINESE, "%s价 ¥%.1f - %d元券 - 拼团奖励 %.2f元\n= ¥%.2f", platformName, tuanItem.getDouble("price"), tuanItem.getInt("quan_price"), commission, reallyCost);
		SpannableString spannableText = new SpannableString(infoString);
		ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorPrimary));
		// Both spans run from just after the last "=" to the end, so only the final amount, e.g. "
		// ¥87.40", is recolored and enlarged 1.5 times.
		spannableText.setSpan(fcs, infoString.lastIndexOf("=")+1, infoString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
		spannableText.setSpan(sizeSpan, infoString.lastIndexOf("=")+1, infoString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		infoTextView.setText(spannableText);

		titleView = findViewById(R.id.title);

		TextView studyButton = findViewById(R.id.tuan_study);
		studyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//弹框
				PromptDialog mAlertMsg = new PromptDialog(TuanActivity.this);
				// A PromptButton with a null listener, so picking it only closes the sheet.
				PromptButton btn1 = new PromptButton("不了",null);
				btn1.setTextColor(Color.parseColor("#f83600"));

				mAlertMsg.showAlertSheet("", true,
						btn1,
						new PromptButton("开团教程", new PromptButtonListener() {
							@Override
							public void onClick(PromptButton button) {
								Intent newIntent = new Intent(TuanActivity.this, KaiTuanStudyActivity.class);
								TuanActivity.this.startActivity(newIntent);
								TuanActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
							}
						}),
						new PromptButton("参团教程", new PromptButtonListener() {
							@Override
							public void onClick(PromptButton button) {
								Intent newIntent = new Intent(TuanActivity.this, CanTuanStudyActivity.class);
								TuanActivity.this.startActivity(newIntent);
								TuanActivity.this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
							}
						})
				);
			}
		});

		TextView goBuyButton = findViewById(R.id.tuanBtn);
		goBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TuanActivity.this.openBuyPage();
			}
		});

		shareButton = findViewById(R.id.shareBtn);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Uses the cached order when present; otherwise asks the server, and only login
				// passing isLogin starts the query.
				if (tuanOrder == null) {
					AVUser currentUser = AVUser.getCurrentUser();
					if (Tools.getInstance().isLogin(TuanActivity.this)) {
						Tools.getInstance().ShowHud(TuanActivity.this);
						AVQuery<AVObject> query = new AVQuery<>("tuan_order");
						query.whereEqualTo("item_id", tuanItem.getString("item_id"));
						query.whereEqualTo("user_id", currentUser.getObjectId());
						query.whereEqualTo("state", 0);
						query.orderByDescending("createdAt");
						query.getFirstInBackground(new GetCallback<AVObject>() {
							@Override
							public void done(AVObject order, AVException e) {
								Tools.getInstance().HideHud();
								// A failed or empty lookup leaves tuanOrder null, which shows the
								// toast instead of the share menu.
								if (order != null) {
									tuanOrder = order;
								}
								if (tuanOrder == null){
									Tools.getInstance().ShowToast(TuanActivity.this,"您还没开团");
								} else {
									TuanActivity.this.showShareMenu();
								}
							}
						});
					}
				} else {
					TuanActivity.this.showShareMenu();
				}
			}
		});

		friendHelpView = findViewById(R.id.friendHelp);
		friendHelpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Asks for confirmation first; only the positive button looks up the order and
				// opens the help share menu.
				new MaterialDialog.Builder(TuanActivity.this)
						.titleColorRes(R.color.colorPrimary)
						.contentColorRes(R.color.colorPrimary)
						.positiveColorRes(R.color.colorPrimary)
						.negativeColorRes(R.color.colorPrimary)
						.widgetColorRes(R.color.colorPrimary)
						.linkColorRes(R.color.colorPrimary)
						.title("1秒成团")
						.content("1位好友助力后(不需要购买)，你开的团将马上拼团成功，不需要再等待参团!\n\n注意：1位好友30天内只能帮你助力一次哦~")
						.positiveText("马上发起助力")
						.negativeText("不了")
						.onPositive(new MaterialDialog.SingleButtonCallback() {
							@Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// Same order lookup as the share button, but on success it opens
								// the help menu, whose link carries isHelp=1.
								if (tuanOrder == null) {
									AVUser currentUser = AVUser.getCurrentUser();
									if (Tools.getInstance().isLogin(TuanActivity.this)) {
										Tools.getInstance().ShowHud(TuanActivity.this);
										AVQuery<AVObject> query = new AVQuery<>("tuan_order");
										query.whereEqualTo("item_id", tuanItem.getString("item_id"));
										query.whereEqualTo("user_id", currentUser.getObjectId());
										query.whereEqualTo("state", 0);
										query.orderByDescending("createdAt");
										query.getFirstInBackground(new GetCallback<AVObject>() {
											@Override
											public void done(AVObject order, AVException e) {
												Tools.getInstance().HideHud();
												if (order != null) {
													tuanOrder = order;
												}
												if (tuanOrder == null){
													Tools.getInstance().ShowToast(TuanActivity.this,"您还没开团");
												} else {
													TuanActivity.this.showHelpShareMenu();
												}
											}
										});
									}
								} else {
									TuanActivity.this.showHelpShareMenu();
								}
							}
						})
						.onNegative(new MaterialDialog.SingleButtonCallback() {
							@Override public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
							}
						})
						.show();
			}
		});

		// Prefetches the user's open order so a later share tap can skip the query; errors are
		// ignored and only a non-null result is kept.
		AVUser currentUser = AVUser.getCurrentUser();
		if (currentUser != null){
			Tools.getInstance().ShowHud(this);
			AVQuery<AVObject> query = new AVQuery<>("tuan_order");
			query.whereEqualTo("item_id", tuanItem.getString("item_id"));
			query.whereEqualTo("user_id", currentUser.getObjectId());
			query.whereEqualTo("state", 0);
			query.orderByDescending("createdAt");
			query.getFirstInBackground(new GetCallback<AVObject>() {
				@Override
				public void done(AVObject order, AVException e) {
					Tools.getInstance().HideHud();
					if (order != null) tuanOrder = order;
				}
			});
		}

		// The activity itself handles both refresh and load-more gestures, and both paths go
		// through the isLoading flag.
		this.refreshLayout = this.findViewById(R.id.refresh);
		this.refreshLayout.setStyle(1, 1);
		this.refreshLayout.setOnRefreshListener(this);
		this.refreshLayout.setOnLoadMoreListener(this);

		RecyclerView recyclerView = findViewById(R.id.can_content_view);

		recyclerView.setHasFixedSize(true);

		// One span makes the staggered grid a single vertical column; findLastVisibleItemPositions
		// therefore returns one value.
		final StaggeredGridLayoutManager manager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(manager);

		adapter = new TuanRecyclerViewAdapter(this, orders, tuanItem);
		recyclerView.setAdapter(adapter);
		//设置加载更多监听
		recyclerView.addOnScrollListener(createScrollListener(manager));

		//初始化加载
		if (orders.size() < 1) this.refreshLayout.autoRefresh();

		//新人指南

		try {
			// Three pages highlight the buy button, the order list and the help view in turn; any
			// of the caught exceptions is printed so setup still finishes.
			NewbieGuide.with(this).setLabel("TuanActivity_view_guide_v2")
				.addGuidePage(GuidePage.newInstance().addHighLight(goBuyButton).setLayoutRes(R.layout.view_guide_rv1,
					new int[]{}).setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
					@Override public void onLayoutInflated(View view, final Controller controller) {
						TextView tv = view.findViewById(R.id.tv);
						tv.setText("开团：点击【去开团】按钮，开始开团");
					}
				}))
				.addGuidePage(GuidePage.newInstance().addHighLight(recyclerView).setLayoutRes(R.layout.view_guide_rv1,
					new int[]{}).setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
					@Override public void onLayoutInflated(View view, final Controller controller) {
						TextView tv = view.findViewById(R.id.tv);
						tv.setText("参团：如果别人有开团了，会显示在这里，我们点击【参团】按钮就能参团了");
					}
				}))
				.addGuidePage(GuidePage.newInstance().addHighLight(friendHelpView).setLayoutRes(R.layout.view_guide_rv1,
					new int[]{}).setOnLayoutInflatedListener(new OnLayoutInflatedListener() {
					@Override public void onLayoutInflated(View view, final Controller controller) {
						TextView tv = view.findViewById(R.id.tv);
						tv.setText("小秘密：好友助力能直接成团哦！");
					}
				}))
				.show();
		} catch (IllegalArgumentException | IllegalStateException | NullPointerException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scroll trigger for paging: with 20 rows, reaching position 13 (20 − 7) or later asks for the
	 * next page.
	 */
	RecyclerView.OnScrollListener createScrollListener(final StaggeredGridLayoutManager manager) {
		return new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				//最后一个可见的ItemPosition
				int[] lastVisibleItemPositions = manager.findLastVisibleItemPositions(new int[1]);
				int lastVisibleItemPosition = lastVisibleItemPositions[0];
				//判断是否滚动到倒数第7个位置
				boolean shouldLoad = (lastVisibleItemPosition >= adapter.getItemCount() - 7);
				// Loading more waits until the first refresh has filled orders. onLoadMore() sets
				// isLoading, so later scroll events in the same pass do not start another load.
				if (!isLoading && shouldLoad && hasMore && orders.size() > 0) {
					TuanActivity.this.onLoadMore();
				}
			}
		};
	}

	//进入购买界面
	public void openBuyPage() {
		// Opens the purchase page only when isLogin passes, with request code 1001; the result is
		// handled in onActivityResult.
		if (Tools.getInstance().isLogin(this)){
			Intent newIntent = new Intent(this, TuanBuyActivity.class);
			newIntent.putExtra("isKaiTuan", true);
			newIntent.putExtra("item_id", tuanItem.getString("item_id"));
			newIntent.putExtra("data", tuanItem);
			this.startActivityForResult(newIntent,1001);
			this.overridePendingTransition(R.anim.slide_left,R.anim.anim_no);
		}
	}

	@Override
	public void onRefresh() {
		// A refresh gesture during a running load is closed at once without querying, so the
		// running load alone owns isLoading.
		if (!isLoading) {
			isLoading = true;
			// Runs the query 50 ms later through the refresh view's message queue rather than
			// inside the gesture callback.
			refreshLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshOrders();
				}
			}, 50);
		} else {
			refreshLayout.refreshComplete();
		}
	}

	/**
	 * Skipped while any load is running. loadMoreOrders resets the flag.
	 */
	@Override
	public void onLoadMore() {
		if (isLoading) {
			refreshLayout.loadMoreComplete();
			return;
		}
		// Reset by loadMoreOrders' callback on both success and error.
		isLoading = true;     //设置数据正在加载的标志位 true
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadMoreOrders();
			}
		}, 50);
	}

	/**
	 * Fetches the 20 newest open orders for this item and replaces the list, which resets paging.
	 */
	protected void refreshOrders() {
		AVQuery<AVObject> query = new AVQuery<>("tuan_order");
		query.whereEqualTo("item_id", tuanItem.getString("item_id"));
		query.whereEqualTo("state", 0);
		query.orderByDescending("createdAt");
		query.limit(20);

		query.findInBackground(new FindCallback<AVObject>() {
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					// The list is cleared only on success, so on error the old rows stay visible
					// next to the error message.
					orders.clear();
					hasMore = true;
					adapter.notifyDataSetChanged();

					orders.addAll(list);
					adapter.notifyDataSetChanged();
				} else {
					// something went wrong
					Tools.getInstance().ShowError(TuanActivity.this, e);
				}
				// The title follows whatever orders holds afterwards, so after a failed refresh it
				// still reflects the previous rows.
				if(orders.size() > 0){
					titleView.setText("该商品已开的拼团");
				} else {
					titleView.setText("还没有人开团");
				}
				//停止刷新
				refreshLayout.refreshComplete();
				// Cleared only here, in the callback, so a scroll during the query cannot start a
				// parallel load.
				isLoading = false;
			}
		});
	}

	/**
	 * Pages with a createdAt cursor: each request asks for up to 20 open orders created strictly
	 * before the last row shown.
	 */
	protected void loadMoreOrders() {
		AVQuery<AVObject> query = new AVQuery<>("tuan_order");
		query.orderByDescending("createdAt");
		// Pages filter on item_id, the same as the refresh.
		query.whereEqualTo("item_id", tuanItem.getString("item_id"));
		query.whereEqualTo("state", 0);
		query.limit(20);

		// With an empty list no cursor is added and the query matches the first refresh page; the
		// scroll listener avoids this case by requiring orders.size() > 0.
		if (orders.size() > 0) {
			AVObject lastOrder = orders.get(orders.size() - 1);
			query.whereLessThan("createdAt", lastOrder.getCreatedAt());
		}

		query.findInBackground(new FindCallback<AVObject>() {
			@Override
			public void done(List<AVObject> list, AVException e) {
				if (e == null) {
					// One empty page stops scroll-triggered loading until a refresh resets hasMore.
					if (list.size() > 0){
						orders.addAll(list);
						adapter.notifyDataSetChanged();
					} else {
						// Set only for an empty page; a short page such as 5 rows keeps hasMore
						// true and the next scroll makes one more request.
						hasMore = false;
					}
				} else {
					// something went wrong
					Tools.getInstance().ShowError(TuanActivity.this, e);
				}
				refreshLayout.loadMoreComplete();
				// Reset on both outcomes, so a failed page can be retried by scrolling again.
				isLoading = false;
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the page with the same slide-right animation as the back button; other keys
		// reach nothing here because the method returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			TuanActivity.this.finish();
			TuanActivity.this.overridePendingTransition(R.anim.anim_no,R.anim.slide_right);
		}
		return false;
	}


	/**
	 * Builds the popup once and reuses it, so its click handler always reads the current
	 * tuanOrder; callers open it only after tuanOrder is set.
	 */
	private void showShareMenu() {
		if (sharePopup == null) {
			sharePopup = new RewritePopwindow(this, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sharePopup.dismiss();
					sharePopup.backgroundAlpha(TuanActivity.this, 1f);

					// An id that matches no case keeps the first platform as the default.
					String platform = Wechat.NAME;
					switch (v.getId()) {
						// 分享到微信好友
						case R.id.weixinghaoyou:{
							platform = Wechat.NAME;
						} break;
						// 分享到朋友圈
						case R.id.pengyouquan:{
							platform = WechatMoments.NAME;
						} break;
						// 分享到微博
						case R.id.weibo:{
							platform = SinaWeibo.NAME;
						} break;
						// 分享到QQ空间
						case R.id.qqkongjian:{
							platform = QZone.NAME;
						} break;
						// 分享到QQ好友
						case R.id.qqhaoyou:{
							platform = QQ.NAME;
						} break;
					}

					Tools.getInstance().ShowHud(TuanActivity.this);
					// The long link is built from the cached order's objectId and kept as the
					// fallback when shortening fails.
					final String shareUrl = "http://tuan.shop.example/tuan_detail?itemId="+tuanOrder.getObjectId();
					HashMap<String, String> params = new HashMap<>();
					params.put("normal_url"	,shareUrl);
					final String finalPlatform = platform;
					AVCloud.callFunctionInBackground("get_normal_short_url", params, new FunctionCallback() {
						@Override
						public void done(Object o, AVException e) {
							handleResult((String)o, e);
						}

						public void handleResult(String url, AVException e){
							Tools.getInstance().HideHud();
							String link = shareUrl;
							// Uses the short link only when the call succeeded and the reply is
							// not null and not "error"; otherwise the long link is shared.
							if (e == null && url != null && !url.equals("error")){
								link = url;
							}

							AVUser currentUser = AVUser.getCurrentUser();
							// ShareManager receives the link, the user's nickname, the invite
							// text, the item image and title, the order's pin_price and price, and
							// the chosen platform.
							new ShareManager(TuanActivity.this).createTuanShareImage(link, currentUser.getString("nickname"), "邀你一起拼团，就差你了！", tuanItem.getString("image"),tuanItem.getString("title"),tuanOrder.getDouble("pin_price"), tuanOrder.getDouble("price"), finalPlatform);
						}
					});
				}
			});
		}

		// Both calls run on every show, not only when the popup is first built.
		sharePopup.setOnlyShowWechat();
		sharePopup.hideWechatCircleTip();
		sharePopup.showAtLocation(shareButton,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Same reuse pattern as showShareMenu, but a tap hands the platform to shareHelpLink.
	 */
	private void showHelpShareMenu() {
		if (helpPopup == null) {

			helpPopup = new RewritePopwindow(this, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					helpPopup.dismiss();
					helpPopup.backgroundAlpha(TuanActivity.this, 1f);

					String platform = Wechat.NAME;
					switch (v.getId()) {
						// 分享到微信好友
						case R.id.weixinghaoyou:{
							platform = Wechat.NAME;
						} break;
						// 分享到朋友圈
						case R.id.pengyouquan:{
							platform = WechatMoments.NAME;
						} break;
						// 分享到微博
						case R.id.weibo:{
							platform = SinaWeibo.NAME;
						} break;
						// 分享到QQ空间
						case R.id.qqkongjian:{
							platform = QZone.NAME;
						} break;
						// 分享到QQ好友
						case R.id.qqhaoyou:{
							platform = QQ.NAME;
						} break;
					}
					TuanActivity.this.shareHelpLink(platform);
				}
			});
		}

		helpPopup.setOnlyShowWechat();
		helpPopup.hideWechatCircleTip();
		helpPopup.showAtLocation(friendHelpView,Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Like the invite share, with isHelp=1 added to the long link before shortening and a
	 * different caption on the image.
	 */
	private void shareHelpLink(final String platform) {
		Tools.getInstance().ShowHud(this);
		final String url = "http://tuan.shop.example/tuan_detail?itemId="+tuanOrder.getObjectId();
		final String shareUrl = url + "&isHelp=1";
		HashMap<String, String> params = new HashMap<>();
		params.put("normal_url"	,shareUrl);
		AVCloud.callFunctionInBackground("get_normal_short_url", params, new FunctionCallback() {
			@Override
			public void done(Object o, AVException e) {
				handleResult((String)o, e);
			}

			public void handleResult(String url, AVException e){
				Tools.getInstance().HideHud();

				String link = shareUrl;
				// Same fallback rule as the invite share: the long link is used on an error, a
				// null reply or "error".
				if (e == null && url != null && !url.equals("error")){
					link = url;
				}

				AVUser currentUser = AVUser.getCurrentUser();
				new ShareManager(TuanActivity.this).createTuanShareImage(link, currentUser.getString("nickname"), "帮我助力一下，就差你了！", tuanItem.getString("image"),tuanItem.getString("title"),tuanOrder.getDouble("pin_price"), tuanOrder.getDouble("price"), platform);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides any loading overlay still up when this page comes back to the front, e.g. after
		// returning from the purchase page.
		Tools.getInstance().HideHud();
	}

	@Override
	protected void  onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Any returning activity that sets result code 1000 triggers a refresh, whatever the
		// request code; refreshLayout is null when initView returned early for a missing item.
		if (resultCode == 1000){
			if (refreshLayout != null) refreshLayout.autoRefresh();
		}
	}
}
