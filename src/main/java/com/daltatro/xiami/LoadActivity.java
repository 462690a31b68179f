/*
 * Runs the launch screen: on first start it gates the app behind a privacy-consent dialog, then
 * either shows a splash ad or goes straight to loading the remote config, and finally opens
 * MainActivity. initView drives the flow through check(), which either shows the consent dialog or
 * loads cached config and continues. Consent is confirmed through an EventBus message handled in
 * obtionMsg, which then calls startApp. isLoadAd and isLoadConfig are shared flags that
 * goToMainActivity needs both set before it leaves. When the app is already started, the screen
 * just finishes itself.
 */
package com.daltatro.xiami;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCParcelableObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.AdError;
import com.anythink.splashad.api.ATSplashAd;
import com.anythink.splashad.api.ATSplashAdExtraInfo;
import com.anythink.splashad.api.ATSplashExListener;
import com.mob.MobSDK;
import com.mob.pushsdk.MobPush;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.PlayloadDelegate;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.AgreementWebView;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.PrivacyDialog2;

import io.reactivex.annotations.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoadActivity extends MyBaseActivity{

	/**
	 * Delay in milliseconds before a relaunch of this screen finishes itself when the app is
	 * already started.
	 */
	private static final int LOAD_DISPLAY_TIME = 500;
	private RelativeLayout bot_view;
	FrameLayout container;
	/**
	 * isLoadConfig and isLoadAd must both be true before goToMainActivity opens the home screen;
	 * isShowSplashAd picks the splash-ad branch in initView.
	 */
	private boolean isLoadConfig = false;
	private boolean isLoadAd = false;
	private boolean isShowSplashAd = false;
	private String SP_PRIVACY = "sp_privacy";
	private String SP_SUBMIT_MOB_PRIVACY = "sp_submit_mob_privacy_2";
	private Dialog dia2;

	private int count =1;
	
	/**
	 * Returns true only when the user has already agreed to privacy; otherwise it schedules the
	 * consent dialog 200 ms later on the main thread and returns false, so initView does not
	 * continue the launch.
	 */
	private boolean check(){
		SharedPreferences privateinfo = getSharedPreferences("hwsq", Context.MODE_PRIVATE);
		boolean isAgreePrivacy = privateinfo.getBoolean(SP_PRIVACY, false);
		
		if(!isAgreePrivacy){
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					showPrivacy2();
				}
			}, 200);
			return  false;
		}

		initConfigData();
	
		// The Mob policy grant is submitted once; the flag saved here stops later launches from
		// sending it again.
		boolean isSubmitMobPrivacy = privateinfo.getBoolean(SP_SUBMIT_MOB_PRIVACY, false);
		if(!isSubmitMobPrivacy) {
			MobSDK.submitPolicyGrantResult(true);
			SharedPreferences.Editor ed = privateinfo.edit();
			ed.putBoolean(SP_SUBMIT_MOB_PRIVACY, true).apply();
		}
		return true;
	}

	/**
	 * Hands the launch extras to PlayloadDelegate when there is an intent, then acknowledges the
	 * notification click in every case.
	 */
	private void dealPushResponse(Intent intent){
		if(intent != null) {
			Bundle bundle = intent.getExtras();
			PlayloadDelegate playloadDelegate = new PlayloadDelegate();
			playloadDelegate.playload(this, bundle);
		}
		MobPush.notificationClickAck(intent);
	}

	/**
	 * Called after each loading step finishes; it moves on only once both the ad step and the
	 * config step are flagged done, so a step that ends early simply waits for the other.
	 */
	private void goToMainActivity(){
		if(isLoadAd && isLoadConfig )
		{
			count++;
			gotoHome();
		}
	}
	
	/**
	 * NEW_TASK is added before starting MainActivity, and this screen finishes so back does not
	 * return to it.
	 */
	private void gotoHome(){
		Intent newIntent = new Intent(LoadActivity.this,MainActivity.class);
		newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(newIntent);
		finish();
	}
	
	/**
	 * Used on relaunch when the app is already started: it only closes this screen, leaving
	 * whatever is beneath it.
	 */
	private void gotoHome2(){
		finish();
	}
	
	/**
	 * Sizes the ad container to the full width and 90% of the screen height and the bottom view to
	 * the rest, then shows a cached splash ad or loads one behind a progress HUD.
	 */
	private void loadSplashAd(){
		container = (FrameLayout) findViewById(R.id.splash_container);
		container.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams lp = container.getLayoutParams();
		lp.width = this.getResources().getDisplayMetrics().widthPixels;
		lp.height = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.9);
		
		bot_view = (RelativeLayout) findViewById(R.id.bot_view);
		ViewGroup.LayoutParams lp2 = bot_view.getLayoutParams();
		
		lp2.width = this.getResources().getDisplayMetrics().widthPixels;
		// Adding 3 pixels to the 10% share covers the pixel lost when the 90% height is cut to an
		// int; on a 1920-pixel screen the container gets 1728 and the bottom view 195.
		lp2.height = (int) (this.getResources().getDisplayMetrics().heightPixels * 0.1 + 3);
		final ATSplashExListener splashListener = new ATSplashExListener() {
			@Override
			public void onDeeplinkCallback(ATAdInfo entity, boolean isSuccess) {
			}

			@Override
			public void onDownloadConfirm(Context context, ATAdInfo entity, ATNetworkConfirmInfo networkInfo) {
			}

			// Dismiss, timeout and no-ad all hide the HUD and fall through to startApp, so the
			// launch continues whether or not an ad was shown.
			@Override
			public void onAdDismiss(ATAdInfo entity, ATSplashAdExtraInfo info) {
				Tools.getInstance().HideHud();
				startApp();
			}

			@Override
			public void onAdLoadTimeout() {
				Tools.getInstance().HideHud();
				startApp();
			}

			// The ad is shown and the bottom view revealed only when the callback flag is false;
			// with a true flag nothing is shown here.
			@Override
			public void onAdLoaded(boolean b) {
				if(!b){
					Tools.getInstance().HideHud();
					splashAd.show(LoadActivity.this, container);
					if (bot_view !=null){
						bot_view.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onAdShow(ATAdInfo entity) {
				Tools.getInstance().HideHud();
			}

			@Override
			public void onNoAdError(AdError adError) {
				Tools.getInstance().HideHud();
				startApp();
			}

			@Override
			public void onAdClick(ATAdInfo entity) {
			}
		};

		// The listener reads the splashAd field, which is assigned here before loadAd runs, so
		// callbacks see the created ad.
		splashAd = new ATSplashAd(this, "b62de46e837b37", splashListener);
		Map<String, Object> extra = new HashMap<>();
		extra.put("key_width", getResources().getDisplayMetrics().widthPixels);
		extra.put("key_height", (int) (getResources().getDisplayMetrics().heightPixels * 0.9));
		splashAd.setLocalExtra(extra);
		// A ready ad is shown at once without the HUD; otherwise the HUD stays up until a listener
		// callback hides it.
		if (splashAd.isAdReady()) {
			splashAd.show(LoadActivity.this, container);
		} else {
			Tools.getInstance().ShowHud(LoadActivity.this);
			splashAd.loadAd();
		}
	}
	private ATSplashAd splashAd;
	/**
	 * Sets or clears the translucent-status bit in the window flags, leaving all other flags as
	 * they were.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Clickable span that opens the agreement web page, drawn in the link colour with no
	 * underline; PrivacyPolicySpan below does the same for the privacy page.
	 */
	private class UserAgreementSpan extends ClickableSpan {
		@Override
		public  void  onClick(@NonNull View view) {
			Intent intent = new Intent(LoadActivity.this, AgreementWebView.class);
			intent.putExtra("type", "user_agreement.html");
			startActivity(intent);
		}
		@Override
		public void updateDrawState(@NonNull TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(Color.parseColor("#62839A"));
		}
	}
	private class PrivacyPolicySpan extends ClickableSpan {
		@Override
		public  void  onClick(@NonNull View view) {
			Intent intent = new Intent(LoadActivity.this, AgreementWebView.class);
			intent.putExtra("type", "yinsi.html");
			startActivity(intent);
		}
		@Override
		public void updateDrawState(@NonNull TextPaint ds) {
			ds.setUnderlineText(false);
			ds.setColor(Color.parseColor("#62839A"));
		}
	}

	/**
	 * Registers this activity on EventBus so obtionMsg can receive the confirm message posted by
	 * the dialog.
	 */
	@SuppressLint("ResourceAsColor")
	private void showPrivacy2(){
		EventBus.getDefault().register(this);

		// The spans cover end-exclusive ranges 8 to 14 and 15 to 21, which are the two bracketed
		// titles including their brackets, each coloured and made clickable.
		SpannableStringBuilder spannableStr = new SpannableStringBuilder("请阅读并确认惠汪《服务协议》和《隐私政策》，我们将按照政策内容使用和保护您的信息。");
		//设置部分文字颜色
		spannableStr.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")), 8, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
		spannableStr.setSpan(new UserAgreementSpan(), 8, 14, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
		spannableStr.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")), 15, 21, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
		spannableStr.setSpan(new PrivacyPolicySpan(), 15, 21, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
		SpannableStringBuilder spannableStr2 = new SpannableStringBuilder("不同意并退出APP");
		// The range 0 to 9 is the full length of the cancel label, so the whole label is coloured.
		spannableStr2.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")), 0, 9, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
		final PrivacyDialog2 dialog = new PrivacyDialog2(this,"",spannableStr,"同意",spannableStr2);
		// Not cancelable, so the user must choose either confirm or exit.
		dialog.setCancelable(false);
		dialog.setClickListener(new PrivacyDialog2.ClickInterface() {
			@Override
			public void doCancel() {
				dialog.dismiss();
				// Declining ends the process outright instead of only finishing the activity.
				System.exit(0);
			}

			@Override
			public void doCofirm() {
				// Type 7 is the message obtionMsg acts on; type 8 is not handled by this class.
				EventBus.getDefault().post(new EventBusMessage(8, ""));
				EventBus.getDefault().post(new EventBusMessage(7, ""));
				dialog.dismiss();

			}
		});
		dialog.show();
	}

	/**
	 * Second-chance dialog: cancel leads to showPrivacy5, confirm reopens the consent dialog.
	 */
	@SuppressLint("ResourceAsColor")
	private void showPrivacy3(){
		//设置部分文字颜色
		SpannableStringBuilder spannableStr = new SpannableStringBuilder("建议同意协议和政策，继续使用惠汪");
		SpannableStringBuilder spannableStr2 = new SpannableStringBuilder("仍不同意");
		spannableStr2.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
		final PrivacyDialog2 dialog = new PrivacyDialog2(this,"若您不同意，将无法继续为您提供服务",spannableStr,"查看协议和政策",spannableStr2);
		dialog.show();
		dialog.setCancelable(false);
		dialog.setClickListener(new PrivacyDialog2.ClickInterface() {
			@Override
			public void doCancel() {
				dialog.dismiss();
				showPrivacy5();
			}

			@Override
			public void doCofirm() {
				dialog.dismiss();
				showPrivacy2();
			}
		});
	}

	/**
	 * Last dialog in the decline path: cancel exits the process, confirm goes back to the consent
	 * dialog.
	 */
	@SuppressLint("ResourceAsColor")
	private void showPrivacy5(){
		//设置部分文字颜色
		SpannableStringBuilder spannableStr = new SpannableStringBuilder("亲爱的用户，惠汪累计已经为数百万用户提供超优质的服务，期待您的体验。");
		SpannableStringBuilder spannableStr2 = new SpannableStringBuilder("退出应用");
		spannableStr2.setSpan(new ForegroundColorSpan(Color.parseColor("#62839A")), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE );
		final PrivacyDialog2 dialog = new PrivacyDialog2(this,"要不要再想想",spannableStr,"再次查看",spannableStr2);
		dialog.show();
		dialog.setCancelable(false);
		dialog.setClickListener(new PrivacyDialog2.ClickInterface() {
			@Override
			public void doCancel() {
				dialog.dismiss();
				System.exit(0);
			}

			@Override
			public void doCofirm() {
				dialog.dismiss();
				showPrivacy2();
			}
		});
	}

	/**
	 * Users with the is_old_user flag skip the network fetch and proceed after 200 ms; others
	 * fetch the app_config record in the background with a HUD shown.
	 */
	private void startApp(){
		// 判断是否是新用户
		String is_old_user = MMKV.mmkvWithID("share_data").decodeBool("is_old_user", false)?"1":"0";
		// The ternary yields one of two string literals, so comparing against the literal "1"
		// matches the old-user case.
		if(is_old_user == "1")
		{
			isLoadConfig = true;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					goToMainActivity();
				}
			}, 200);
		}
		else{
			Tools.getInstance().ShowHud(this,"初始化中");

			LCQuery<LCObject> query = new LCQuery<LCObject>("app_config");
			query.getInBackground("5b76b6b8fe88c20039d25620").subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
				@Override
				public void done(LCObject config, LCException e) {
					// Only a successful fetch is cached and marks the user as old, so a failed
					// fetch is retried on the next launch.
					if(config != null){
						MMKV.defaultMMKV().encode("config_data2", new LCParcelableObject(config));
						Tools.getInstance().setConfig(LoadActivity.this,config,null);
						MMKV.mmkvWithID("share_data").encode("is_old_user", true);
					}
					// The config step is marked done even on failure, so a network error still
					// lets the app reach the home screen.
					isLoadConfig = true;
					new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
						@Override
						public void run() {
							Tools.getInstance().HideHud();
							goToMainActivity();
						}
					}, 200);

				}
			}));
		}
	}


	/**
	 * Loads the cached config into Tools when present; otherwise it resets Tools to built-in
	 * defaults.
	 */
	void initConfigData() {
		LCParcelableObject parcelableObject = MMKV.defaultMMKV().decodeParcelable("config_data2", LCParcelableObject.class);
		LCObject config = parcelableObject != null ? parcelableObject.object() : null;
		if (config != null) {
			Tools.getInstance().setConfig(this, config, null);
		} else {
			// With no cached config, Tools falls back to fixed values: a preset string, emptied ad
			// and activity lists, a fixed hot-word list and preset totals.
			Tools.getInstance().mQQStr = "Bht4obFlCjnhdgytZrC31IGrdCI2iknZ";
			Tools.getInstance().mAdPics.clear();
			Tools.getInstance().mAdUrl.clear();
			Tools.getInstance().mAdPics2.clear();
			Tools.getInstance().mAdUrl2.clear();
			Tools.getInstance().mMeAdPics.clear();
			Tools.getInstance().mMeAdUrl.clear();
			Tools.getInstance().mActPics.clear();
			Tools.getInstance().mActUrl.clear();

			//初始化热门关键词
			Tools.getInstance().mHotSearchWords.clear();
			// Splitting on commas gives eleven entries that are added to the hot search words.
			String hotWord_list = "手机壳,睡衣,小白鞋,水杯,耳环,书包,拖鞋,玩具,拉杆箱,牛仔,huiw_app";
			String[] wordList = hotWord_list.split(",");
			Tools.getInstance().mHotSearchWords.addAll(Arrays.asList(wordList));
			Tools.getInstance().mQuanTotalNum = "268万";
			Tools.getInstance().mQuanTotalNum = "629876";
			//初始化是否更新关键词
			Tools.getInstance().mIsUpSearchWord = "629876";
			//初始化厉害的优惠券总个数
			Tools.getInstance().mQuanTotalNum = "629876";
			Tools.getInstance().isJiZan = false;
		}
	}

	/**
	 * 初始化数据
	 */
	@Override
	protected void initData(){
		super.initData();
		try {
			// A launch URI takes the link path and a plain launch takes the push path; any
			// exception is only printed, so startup goes on.
			Uri dataUri = getIntent().getData();
			if(dataUri != null){
				String xgStr = dataUri.getQueryParameter("click");
				// A click value longer than two characters is URL-decoded as GBK, and on a decode
				// error the raw value is kept; a missing or shorter value, such as "ab", becomes
				// empty.
				if(xgStr !=null && xgStr.length() > 2){
					try {
						xgStr = URLDecoder.decode(xgStr,"GBK");
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						e.printStackTrace();
					}
				}else{
					xgStr = "";
				}
				Tools.getInstance().xgStr = xgStr;
			}else{
				// push 回调
				dealPushResponse(this.getIntent());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 初始化View
	 */
	@Override
	protected void initView(Bundle savedInstanceState){
		super.initView(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		setTranslucentStatus(true);

		//判断屏幕大小
		DisplayMetrics metric = getResources().getDisplayMetrics();
		Tools.getInstance().screenWidth = metric.widthPixels;
		Tools.getInstance().screenHeight = metric.heightPixels;
		// isStart lives in the Tools singleton, so only the first launch in the process runs the
		// consent and loading flow; later launches take the else branch.
		if(!Tools.getInstance().isStart){
			Tools.getInstance().isStart = true;
			isLoadConfig = false;
			// The ad step is marked done up front, so on the splash path only the config step
			// gates goToMainActivity.
			isLoadAd = true;
			if (check()){
				LCObject user = LCUser.getCurrentUser();
				if(user != null){
					// The splash ad is shown only when the user record has showad equal to 1 and
					// the network is available; with no logged-in user the app starts directly.
					int showad = user.getInt("showad");
					if (showad == 1 && Tools.getInstance().isNetworkAvalible(LoadActivity.this)) {
						isShowSplashAd = true;
					}
					if(isShowSplashAd) {
						loadSplashAd();
					}else{
						startApp();
					}
				}
				else {
					startApp();
				}
			}

		}
		else{
			// When goJD is set it is cleared and the screen closes at once; otherwise it closes
			// after LOAD_DISPLAY_TIME.
			if (Tools.getInstance().goJD) {
				Tools.getInstance().goJD = false;
				finish();
			} else {
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						gotoHome2();
					}
				}, LOAD_DISPLAY_TIME);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * 加载布局文件
	 */
	@Override
	protected int getLayoutId(){
		return R.layout.activity_load;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		// The new intent is stored first so the push handling below reads it rather than the
		// original launch intent.
		this.setIntent(intent);
		// push 需要回调
		dealPushResponse(this.getIntent());
	}

	/**
	 * Runs on the main thread; only type 7, posted when consent is confirmed, does anything here.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void obtionMsg(EventBusMessage message) {

		if(message.getType() == 7){
			// MMKV and the SDKs are set up before the MMKV reads below and before initConfigData,
			// which decodes the cached config from MMKV.
			InitUtil.initMMKV(LoadActivity.this);
			InitUtil.loadInitSdk(LoadActivity.this);

			SharedPreferences privateinfo = getSharedPreferences("hwsq", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = privateinfo.edit();
			// Both flags are saved together so check() passes on later launches and does not
			// submit the Mob grant again.
			ed.putBoolean(SP_PRIVACY, true);
			ed.putBoolean(SP_SUBMIT_MOB_PRIVACY, true).apply();

			MMKV mmkv1 = MMKV.defaultMMKV();
			// The first-install date is written only once, guarded by has_go_mmkv; for example, a
			// first consent on 5 March 2024 stores "2024.03.05".
			boolean isGo = mmkv1.decodeBool("has_go_mmkv", false);
			if(!isGo){
				mmkv1.encode("has_go_mmkv", true);
				Date now = new Date();
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE);
				mmkv1.encode("first_install", formatter.format(now.getTime()));
			}
			MobSDK.submitPolicyGrantResult(true);
			initConfigData();

			// Unregistered here so a later showPrivacy2 can register again, which EventBus refuses
			// while the subscriber is still registered.
			EventBus.getDefault().unregister(this);

			Handler handler = new Handler(Looper.getMainLooper());
			// startApp runs 500 ms later on the main looper, after the SDKs set up above.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {

					startApp();
				}
			}, 500);
		}
	}
}
