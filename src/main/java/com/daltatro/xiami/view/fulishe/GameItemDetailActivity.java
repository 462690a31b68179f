/*
 * Shows one prize from the AVObject passed in the launching Intent under "data", with a picture
 * banner, totals, a progress bar and an HTML detail tab, and lets a logged-in user with a complete
 * address either redeem it for its full score or stake part of its pool. The redeem path deducts
 * the user's score and then queues a record and a notification; the stake path refetches the
 * prize, takes the smaller of the user's chosen count and what remains, saves the prize, and then
 * deducts from the user. The field num carries the staked amount across these nested callbacks.
 * The three layout listeners compute height, and onScrollChanged uses it to fade the title bar in.
 */
package com.daltatro.xiami.view.fulishe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.GetCallback;
import com.avos.avoscloud.SaveCallback;
import com.mcxtzhang.lib.AnimShopButton;
import com.mcxtzhang.lib.IOnAddDelListener;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailFragment;
import com.daltatro.xiami.view.login.LoginView;
import com.daltatro.xiami.view.login.SetUserInfo;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.StickyScrollView;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;


public class GameItemDetailActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,
		View.OnClickListener ,IOnAddDelListener,StickyScrollView.OnScrollChangedListener{
	private TextView xiabiTextView;
	private AVObject itemData;
	private List<String>imgesUrl=new ArrayList<>();
	/**
	 * Amount staked in the current bet; set before the prize save and read again in both user-save
	 * outcomes, so it must not change between those callbacks.
	 */
	private int num;
	private AnimShopButton numberBtn;

	/**
	 * Fragment now shown in tabMainContainer; hidden before another tab's fragment is shown.
	 */
	private Fragment mCurrentFrgment;
	private ArrayList<Fragment> fragmentArrayList;
	private StickyScrollView stickyScrollView;

	private RelativeLayout llTitle;
	private FrameLayout frameLayout;
	private RoundCornerProgressBar progress1;
	private TextView total;
	private TextView now;
	private TextView title2;
	private LinearLayout llContent;
	/**
	 * Scroll distance over which the title bar fades from clear to opaque; filled in by the layout
	 * listeners in initListeners.
	 */
	private int height;

	/**
	 * Shows the fragment for the tab index, tagging each by class name so a later call finds and
	 * reuses the one already added instead of adding a second copy.
	 */
	private void changeTab(int position) {
		//得到一个Fragment事务管理器(同Fragment、FragmentManager相关联的)
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		//在创建新的Fragment时需要隐藏当前的Fragment.
		if (mCurrentFrgment != null) {
			fragmentTransaction.hide(mCurrentFrgment);
		}
		// A fragment already in the manager under this tag takes precedence over the list entry.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				fragmentArrayList.get(position).getClass().getName());
		//将要显示的Fragment
		if (fragment == null)
			fragment = fragmentArrayList.get(position);
		mCurrentFrgment = fragment;
		if (!fragment.isAdded()) {
			//若该Fragment未被添加，则增加
			fragmentTransaction.add(R.id.tabMainContainer, fragment,fragment
					.getClass().getName());
		} else {
			//否则，只做显示
			fragmentTransaction.show(fragment);
		}
		fragmentTransaction.commit();
	}


	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		// The tag is the Integer index given to each tab in initView, which is also its position
		// in fragmentArrayList.
		changeTab((Integer) tab.getTag());
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_item_detail);
		// initListeners reads views that initView looks up, so this order is required.
		initView();
		initListeners();
		SharedPreferences settings = getSharedPreferences("SP", MODE_PRIVATE);
		// The flag is written right after the dialog is shown, so the notice appears only on the
		// first visit.
		if (!settings.getBoolean("has_show_game_tip",false) ){
			//首次进入时显示抽奖须知
			new MaterialDialog.Builder(this)
					.title("抽奖须知")
					.content("亲，奖品将会发放到您最新的收获地址哦～")
					.negativeText("嗯，退下吧")
					.show();
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("has_show_game_tip", true);
			editor.apply();
		}
	}

	 /**
	  * Reads the platform's status_bar_height dimension in pixels; used to push the title bar
	  * below the status bar and as part of the sticky offset.
	  */
	 private int getStatusHeight(){
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height","dimen","android");
		result = getResources().getDimensionPixelSize(resourceId);
		return result;
	}


	private void initView() {
		// The Parcelable extra "data" is required; every later read of the prize goes through this
		// object.
		itemData = getIntent().getExtras().getParcelable("data");
		AVUser currentUser = AVUser.getCurrentUser();
		xiabiTextView=(TextView)findViewById(R.id.not_collect_tv);
		if (currentUser != null) {
			xiabiTextView.setText("虾币: " + currentUser.getNumber("score").toString());
		} else {
			xiabiTextView.setText("未登录");
		}

		((TextView)findViewById(R.id.add_shop_car_tv)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Redeem path: stops here if checkInfo has opened the login or address screen.
				if (!checkInfo())
					return;
				AVUser currentUser = AVUser.getCurrentUser();
				// Redeeming costs the prize's whole "score", e.g. a user with 300 and a prize of
				// 500 gets the toast and nothing is saved.
				if (currentUser.getInt("score")< itemData.getInt("score")){
					Tools.getInstance().ShowToast(GameItemDetailActivity.this,"积分不够哦～");
					return;
				}
				Tools.getInstance().ShowHud(GameItemDetailActivity.this);
				// Deducts by incrementing with a negative amount; setFetchWhenSave makes the saved
				// user carry the server's values, which the label below reads.
				currentUser.increment("score",itemData.getInt("score")*-1);
				currentUser.setFetchWhenSave(true);
				currentUser.saveInBackground(new SaveCallback() {
					@Override
					public void done(AVException e) {
						if (e==null){
							Tools.getInstance().HideHud();
							Tools.getInstance().ShowToast(GameItemDetailActivity.this,"兑换成功，我们将在24内发送奖品～");
							AVUser currentUser = AVUser.getCurrentUser();
							xiabiTextView.setText("虾币: "+currentUser.getNumber("score").toString());

							// After the deduction succeeds, a game_record entry and a notify entry
							// are queued with saveEventually, so neither blocks or reports to the
							// UI.
							AVObject post = new AVObject("game_record");
							post.put("state", 98);
							post.put("owner_id", currentUser.getObjectId());
							post.put("owner_name", currentUser.getString("nickname"));
							post.put("prize_title", itemData.getString("title"));
							post.put("source_url", itemData.getString("source_url"));
							post.put("prize_image", itemData.getString("image"));
							post.put("owner_image", currentUser.getString("image"));
							post.put("prize_createdAt", itemData.getCreatedAt());
							post.put("prize_id", itemData.getObjectId());
							post.put("ids", "0");
							post.put("ids_num", 1);
							post.put("user", currentUser);
							post.saveEventually();

							AVObject post2 = new AVObject("notify");
							post2.put("user_image", "http://static.shop.example/xiaoxi.png");
							post2.put("content", "【"+itemData.getString("title")+"】兑换成功，我们将在24小时内发送奖品到您填写的地址。");
							post2.put("user_name","系统消息");
							post2.put("user_id", currentUser.getObjectId());
							post2.saveEventually();

						}else{
							Tools.getInstance().ShowError(GameItemDetailActivity.this,e.getCode());
						}
					}
				});

			}
		});

		((TextView)findViewById(R.id.buy_immediately_bt)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkInfo())
					return;
				AVUser currentUser = AVUser.getCurrentUser();
				// Stake path: the user's score must cover the chosen count, and the count must be
				// at least 1.
				if (currentUser.getInt("score")<numberBtn.getCount()){
					Tools.getInstance().ShowToast(GameItemDetailActivity.this,"虾币不够哦～");
					return;
				}
				if (numberBtn.getCount()<1){
					Tools.getInstance().ShowToast(GameItemDetailActivity.this,"请设置投注的虾币数量哦～");
					return;
				}
				Tools.getInstance().ShowHud(GameItemDetailActivity.this);
				// Refetches the prize so the sold-out check and the remaining amount use the
				// server's current now_score, not the copy from the Intent.
				itemData.fetchInBackground(new GetCallback<AVObject>() {
					@Override
					public void done(AVObject avObject, AVException e) {
						if (e==null){
							Tools.getInstance().HideHud();
							// Pool full: no save is made.
							if (itemData.getInt("now_score") >= itemData.getInt("score")){
								Tools.getInstance().ShowToast(GameItemDetailActivity.this,"抢光了！ 快去投注新的一期哈。");
							}else{
								// Takes the smaller of the remainder and the chosen count, e.g.
								// score 1000, now_score 950, count 100 gives num 50.
								num=itemData.getInt("score") - itemData.getInt("now_score");
								if (num>numberBtn.getCount()){
									num = numberBtn.getCount();
								}
								Tools.getInstance().ShowHud(GameItemDetailActivity.this);
								final AVUser currentUser = AVUser.getCurrentUser();
								itemData.put("user_id",currentUser.getObjectId());
								itemData.put("user_name",currentUser.getString("nickname"));
								itemData.put("user_image",currentUser.getString("image"));
								// Integer division by pre_score, e.g. 50 / 10 stores 5.
								itemData.put("user_id_num",num/itemData.getInt("pre_score"));
								itemData.put("user",currentUser);
								itemData.setFetchWhenSave(true);
								// The prize is saved first; only on its success is the user's
								// score reduced by the same num.
								itemData.increment("now_score",num);
								itemData.saveInBackground(new SaveCallback() {
									@Override
									public void done(AVException e) {
										Tools.getInstance().HideHud();
										if (e==null){
											currentUser.increment("score",num*-1);
											currentUser.setFetchWhenSave(true);
											currentUser.saveInBackground(new SaveCallback() {
												@Override
												public void done(AVException e) {
													Tools.getInstance().HideHud();
													if (e == null){
														// On success the totals and progress bar are rebuilt
														// from the freshly saved prize, as initView does at
														// start.
														String score=String.valueOf(itemData.getInt("score"));
														String str = "总需:"+score;
														SpannableString span = new SpannableString(str);
														span.setSpan(new TextAppearanceSpan(GameItemDetailActivity.this, R.style.orangetext), 3, score.length()+3,
																Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
														total = (TextView) findViewById(R.id.total);
														total.setText(span);

														progress1 = (RoundCornerProgressBar) findViewById(R.id.progress_1);
														progress1.setMax(itemData.getInt("score"));
														progress1.setSecondaryProgress(itemData.getInt("score"));
														progress1.setProgress(itemData.getInt("now_score"));
														String score1=String.valueOf(itemData.getInt("score") - itemData.getInt("now_score"));
														String str1 = "剩余:"+score1;
														SpannableString span1 = new SpannableString(str1);
														span1.setSpan(new TextAppearanceSpan(GameItemDetailActivity.this, R.style.orangetext),
																3, score1.length()+3,
																Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
														now = (TextView) findViewById(R.id.now);
														now.setText(span1);

														xiabiTextView.setText("虾币: "+currentUser.getNumber("score").toString());
														Tools.getInstance().ShowToast(GameItemDetailActivity.this,"恭喜你，投注成功！");
													}else{
														// If the user save fails, the prize's now_score is
														// reduced by num again and queued, so the pool gives
														// back what the user did not pay.
														itemData.increment("now_score",num*-1);
														itemData.saveEventually();
														Tools.getInstance().ShowError(GameItemDetailActivity.this,e.getCode());
													}
												}
											});
										}else{
											Tools.getInstance().ShowError(GameItemDetailActivity.this,e.getCode());
										}
									}
								});
							}

						}else{
							Tools.getInstance().ShowError(GameItemDetailActivity.this,e.getCode());
						}
					}
				});
			}
		});

		// "pics" is a comma-separated list of image URLs; each entry becomes one banner page.
		String[] tt = itemData.getString("pics").split(",");
		Collections.addAll(imgesUrl, tt);

		//设置banner样式
		Banner banner = (Banner) findViewById(R.id.banner_1);
		banner.setIndicator(new CircleIndicator(this));
		//设置图片加载器
		banner.setAdapter(new GlideImageAdapter(imgesUrl));
		//设置自动轮播
		banner.isAutoLoop(true);
		//设置轮播时间
		banner.setLoopTime(1500);
		//设置指示器位置（当banner模式中有指示器时）
		banner.setIndicatorGravity(1);
		ViewGroup.LayoutParams params = banner.getLayoutParams();
		// Height equals the screen width, giving a square banner.
		params.height=Tools.getInstance().screenWidth;
		banner.setLayoutParams(params);
		//banner设置方法全部调用完毕时最后调用
		banner.start();

		title2 = (TextView)findViewById(R.id.title_name_tv);

		// The title text starts fully transparent; onScrollChanged raises its alpha.
		title2.setTextColor(Color.argb(0, 0, 0, 0));

		((TextView)findViewById(R.id.title)).setText(itemData.getString("title"));
		((ImageButton)findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GameItemDetailActivity.this.finish();
				overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
			}
		});

		// "总需:" is three characters, so the orange span from 3 to 3 + length covers just the
		// number, e.g. "总需:500" spans 3 to 6.
		String score=String.valueOf(itemData.getInt("score"));
		String str = "总需:"+score;
		SpannableString span = new SpannableString(str);
		span.setSpan(new TextAppearanceSpan(this, R.style.orangetext), 3, score.length()+3,
			Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		total = (TextView) findViewById(R.id.total);
		total.setText(span);

		progress1 = (RoundCornerProgressBar) findViewById(R.id.progress_1);
		progress1.setMax(itemData.getInt("score"));
		progress1.setSecondaryProgress(itemData.getInt("score"));
		progress1.setProgress(itemData.getInt("now_score"));
		String score1=String.valueOf(itemData.getInt("score") - itemData.getInt("now_score"));
		String str1 = "剩余:"+score1;
		SpannableString span1 = new SpannableString(str1);
		span1.setSpan(new TextAppearanceSpan(this, R.style.orangetext), 3, score1.length()+3,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		now = (TextView) findViewById(R.id.now);
		now.setText(span1);

		numberBtn = (AnimShopButton) findViewById(R.id.btn2);
		numberBtn.setOnAddDelListener(this);
		// The stake starts at one pre_score step and can never exceed what is left in the pool.
		numberBtn.setCount(itemData.getInt("pre_score"));
		numberBtn.setMaxCount(itemData.getInt("score") - itemData.getInt("now_score"));

		String html="<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">" +
				"<style>img{max-width: 100%; width:auto; height: auto;}</style>" +
				"</head><body><div class=\"body-desc text-center dete-body tab-pane fade\" id=\"descImg\">";

		String desc=itemData.getString("desc");
		String regex ="(http|https)://(?!(.jpg|.png)).+?(.jpg|.png)";
		Pattern pattern=Pattern.compile(regex);
		Matcher matcher=pattern.matcher(desc);
		// Every matched URL becomes an img tag in the HTML handed to the detail fragment; other
		// text in desc is dropped.
		while (matcher.find()){
			html+="<img align=\"absmiddle\" src=\"" + desc.substring(matcher.start(), matcher.end()) + "\"></img>";
		}
		html+="</div></body></html>";

		stickyScrollView = (StickyScrollView) findViewById(R.id.scrollView);
		frameLayout = (FrameLayout)findViewById(R.id.tabMainContainer);
		llContent = (LinearLayout)findViewById(R.id.ll_content);
		llTitle = (RelativeLayout)findViewById(R.id.ll_good_detail);
		stickyScrollView.setOnScrollListener(this);

		// Alpha 0 leaves the status bar see-through at first, matching the clear title bar.
		com.jaeger.library.StatusBarUtil.setTranslucentForImageView(this, 0, title2);

		FrameLayout.LayoutParams paramsFt = (FrameLayout.LayoutParams)llTitle.getLayoutParams();
		// The top margin moves the title bar below the status bar, which the translucent mode lets
		// content draw under.
		paramsFt.setMargins(0,getStatusHeight(),0,0);
		llTitle.setLayoutParams(paramsFt);

		// The fragment gets the built HTML before any tab selects it.
		ItemDetailFragment fmt2 = new ItemDetailFragment();
		fmt2.html=html;
		fragmentArrayList = new ArrayList<Fragment>(1);
		fragmentArrayList.add(fmt2);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		tabLayout.addOnTabSelectedListener(this);
		List<String>strs = new ArrayList<>();
		strs.add("图文详情");
		// The tab listener is registered first, so adding the first tab selects it and the detail
		// fragment is shown through changeTab(0).
		for (int i = 0; i < strs.size(); i++) {
			//创建一个tab
			TabLayout.Tab tab = tabLayout.newTab();
			//设置该tab的tag
			tab.setTag(Integer.valueOf(i));
			//设置该tab的描述内容
			tab.setText(strs.get(i));
			//将该tab添加到TabLayout中
			tabLayout.addTab(tab);
		}
	}

	/**
	 * Returns true only when a user is logged in and real_name, user_addr and mobilePhoneNumber
	 * are all non-empty; otherwise it opens the login or profile screen and returns false.
	 */
	public boolean checkInfo(){
		AVUser currentUser = AVUser.getCurrentUser();
		// No user: opens the login screen.
		if (currentUser == null) {
			startActivity(new Intent(this, LoginView.class));
			overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
			return false;
		}if (StringUtils.isEmpty(currentUser.getString("real_name"))||StringUtils.isEmpty(currentUser.getString("user_addr"))||
				StringUtils.isEmpty(currentUser.getString("mobilePhoneNumber"))){
			// StringUtils.isEmpty counts null as empty, so missing fields also lead to
			// SetUserInfo.
			Tools.getInstance().ShowToast(this,"请完善收货地址哦～");
			startActivity(new Intent(this, SetUserInfo.class));
			overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onAddSuccess(int count) {
		// Treats count as the prior value plus one and turns that step into one pre_score step,
		// e.g. pre_score 10, count 11 gives 20.
		int num=count - 1 +itemData.getInt("pre_score")	;
		// Above the max the button goes back to count - 1, e.g. max 15 leaves it at 10.
		if (num <= numberBtn.getMaxCount()){
			numberBtn.setCount(num);
		}else{
			numberBtn.setCount(count - 1);
			Tools.getInstance().ShowToast(this,"不能再多啦");
		}
	}

	@Override
	public void onAddFailed(int count, IOnAddDelListener.FailType failType) {
	}

	@Override
	public void onDelSuccess(int count) {
		// Mirror of onAddSuccess: count 19 with pre_score 10 gives 10.
		int num=count + 1 -itemData.getInt("pre_score");
		// A negative result restores count + 1, the value before the tap.
		if (num >= 0){
			numberBtn.setCount(num);
		}else{
			numberBtn.setCount(count + 1);
			Tools.getInstance().ShowToast(this,"不能再少啦");
		}

	}

	@Override
	public void onDelFaild(int count, IOnAddDelListener.FailType failType) {
	}

	@Override
	public void onScrollChanged(int x, int y,
								int oldx, int oldy) {
		// At the top the title bar, its text and the status bar are fully transparent.
		if (y <= 0) {
			title2.setTextColor(Color.argb(0, 0, 0, 0));
			llTitle.setBackgroundColor(Color.argb(0, 255, 255, 255));
			com.jaeger.library.StatusBarUtil.setTranslucentForImageView(this, 0, title2);
		} else if (y > 0 && y <= height ) {
			// Alpha grows in step with scroll, e.g. height 400 and y 100 give 63.75, cast to 63;
			// if height is 0 this branch is never reached and any positive y gives full opacity.
			float scale = (float) y / height;
			float alpha = 255 * scale;
			title2.setTextColor(Color.argb((int) alpha, 0, 0, 0));
			llTitle.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));
			com.jaeger.library.StatusBarUtil.setTranslucentForImageView(this, (int)alpha, title2);
		} else {
			title2.setTextColor(Color.argb(255, 0, 0, 0));
			llTitle.setBackgroundColor(Color.argb(255, 255, 255, 255));
			com.jaeger.library.StatusBarUtil.setTranslucentForImageView(this, 255, title2);
		}
	}
	/**
	 * Each listener runs once, on its view's first layout, and then removes itself; between them
	 * they set height and the sticky top.
	 */
	private void initListeners() {
		llContent.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Starts from the full content height.
						height = llContent.getHeight();
						llContent
								.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});
		frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Takes off the tab container's height.
						height -= frameLayout.getHeight();
						frameLayout
								.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});
		llTitle.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Takes off the title bar plus status bar, the part of the screen the bar
						// covers.
						height -= llTitle.getHeight()+getStatusHeight();
						// Content sticks just below the title bar and status bar.
						stickyScrollView.setStickTop(llTitle.getHeight()+getStatusHeight());
						llTitle.getViewTreeObserver()
								.removeOnGlobalLayoutListener(this);
					}
				});
	}

}
