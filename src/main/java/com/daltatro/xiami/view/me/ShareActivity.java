/*
 * Builds a share screen for one item that arrives as a JSON string extra. It shows a horizontal
 * strip of selectable pictures and a share text built from the item's price fields, with actions
 * to copy the text, copy the share code, save the pictures or share them to a platform. The share
 * code is fetched lazily: any action that needs it calls fetchShareCode while shareCode is null,
 * and the callback stores the code and calls that action again, chosen by showType. picUrls and
 * picSelectFlags are parallel lists filled in initViews. refreshShareText writes a template with a
 * {购买链接} placeholder, which each action replaces with the reformatted share code.
 */
package com.daltatro.xiami.view.me;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.DisplayUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.ShareRecyclerViewAdapter;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShareActivity extends AppCompatActivity {


	private TextView shareText;
	/**
	 * Parsed in onCreate from the "item" extra. It stays null, and initViews never runs, when the
	 * extra is missing, empty or parses to null.
	 */
	private JSONObject itemJson = null;
	private ShareRecyclerViewAdapter adapter;

	/**
	 * Null until the fetchShareCode callback stores the response's tpwd field. Each action checks
	 * it to decide whether to fetch first.
	 */
	private String shareCode = null;
	private String clickUrl;
	private String title;
	private Bitmap bitmap;
	private String platformName = "淘宝";
	/**
	 * picUrls and picSelectFlags line up by index, with flag 1 meaning selected. selectedPicUrls
	 * is rebuilt from them before every save or share.
	 */
	private ArrayList<String> picUrls = new ArrayList<>();
	private ArrayList<String> selectedPicUrls = new ArrayList<>();
	private ArrayList<Integer> picSelectFlags = new ArrayList<>();
	/**
	 * Taken from the "checked" extra. When it is true and promotionData has type "coupon", the
	 * promotion's values replace the item's in the share code request and in the share text.
	 */
	private boolean useCoupon = false;

	/**
	 * Decides whether the share text adds the rebate line and the download link; it is loaded from
	 * and saved to MMKV in initViews.
	 */
	private boolean fanliEnabled = false;

	private ImageView fanliIcon;
	private TextView fanliLabel;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(DisplayUtil.attachBaseContext(newBase, 1f ));
	}

	@Override
	public Resources getResources() {
		return DisplayUtil.getResources(this, super.getResources(), 1f );
	}

	/**
	 * Copies the raw share code, without the reformatting the other actions apply. If there is no
	 * code yet, this shows a HUD and fetches with showType 1, and the callback lands back here in
	 * the else branch.
	 */
	protected void copyShareCode(int shareFlag) {
		if (shareCode == null) {
			Tools.getInstance().ShowHud(this, "生成口令中");
			fetchShareCode(1, shareFlag);

		} else {

			// 获取剪贴板管理器：
			ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			// 创建普通字符型ClipData
			ClipData mClipData = ClipData.newPlainText("惠汪", shareCode);
			// 将ClipData内容放到系统剪贴板里。
			cm.setPrimaryClip(mClipData);

			Tools.getInstance().ShowToast(this, "口令已复制");
		}
	}

	/**
	 * Requests a code for the item's activity and coupon amount, or for the promotion's when
	 * useCoupon applies. showType routes the callback: 0 goes to shareImages, 2 to copyShareText,
	 * 3 to saveImages and any other value to copyShareCode. shareFlag is passed through unchanged.
	 */
	protected void fetchShareCode(int showType, int shareFlag) {
		String itemId = itemJson.getString("item_id");
		String activityId = itemJson.getString("activity_id");
		int couponNum = itemJson.getIntValue("quan_price");

		JSONObject promotionInfo = itemJson.getJSONObject("promotionData");
		if (promotionInfo != null) {
			if (useCoupon && promotionInfo.getString("type").equals("coupon")) {
				activityId = promotionInfo.getString("promotion_id");
				couponNum = promotionInfo.getIntValue("quan_price");
			}
		}

		BuyUtil.getGaoyong2(this, itemId, activityId, couponNum, "share", new BuyUtil.OnGaoyongBackListener() {
			@Override
			public void onCallBack(JSONObject jsonObject) {
				// Stored before the dispatch so that the action called again takes its non-null
				// branch instead of fetching a second time.
				shareCode = jsonObject.getString("tpwd");
				if (showType == 0) {
					shareImages(shareFlag);

				} else if (showType == 2) {
					copyShareText(shareFlag);

				} else if (showType == 3) {
					saveImages();

				} else {
					copyShareCode(shareFlag);
				}
			}
		});
	}

	protected void initViews(){
		clickUrl = getIntent().getStringExtra("click_url");

		ImageButton back_btn = findViewById(R.id.back_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
			}
		});

		String url = itemJson.getString("item_url");
		if (url != null) {
			// Changes the platform label when the item URL contains this substring.
			if (url.contains("tmall")) {
				platformName = "天猫";
			}
		}

		TextView share_title_view = (TextView) findViewById(R.id.share_title);
		String fanli = Tools.getInstance().getShowNumStr32(itemJson.getDoubleValue("fanli"));
		share_title_view.setText(String.format(Locale.CHINESE, "预计赚 ¥ %s", fanli));

		title = itemJson.getString("title");

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.share_pics);
		// One row that scrolls horizontally.
		MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(layoutManager);
		// The adapter shares the picUrls and picSelectFlags objects, so entries added below appear
		// once it is notified.
		adapter = new ShareRecyclerViewAdapter(this, null, picUrls, picSelectFlags, 0);
		recyclerView.setAdapter(adapter);

		String taobaoPics = itemJson.getString("taobao_pics");
		// The item's own comma-separated list is used only when it is longer than six characters.
		// Otherwise a cloud function is called and a HUD stays up until it answers.
		if (taobaoPics != null && taobaoPics.length() > 6) {
			String[] newpicarr = taobaoPics.split(",");
			for (int i=0;i<newpicarr.length;i++) {
				picUrls.add(newpicarr[i]);
				// The first picture starts selected and the rest unselected; for example, "a,b,c"
				// gives flags [1, 0, 0].
				if (i == 0) {
					picSelectFlags.add(1);
				} else {
					picSelectFlags.add(0);
				}
			}
		} else {
			Tools.getInstance().ShowHud(this);

			Map<String, Object> map2 = new HashMap<>();
			map2.put("itemid", itemJson.getString("item_id"));
			LCCloud.<String>callFunctionInBackground("getTaobaoPics", map2).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
				@Override
				public void done(String pics, LCException e) {
					Tools.getInstance().HideHud();
					// The cloud result is accepted only with no error and a length over ten, and
					// it is cached back into itemJson. Otherwise a single "image" entry is used if
					// present; if that is null too, both lists stay empty.
					if (e == null && pics != null && pics.length() > 10) {
						itemJson.put("taobao_pics", pics);
						String[] newpicarr = pics.split(",");
						for (int i=0;i<newpicarr.length;i++) {
							picUrls.add(newpicarr[i]);
							if (i == 0) {
								picSelectFlags.add(1);
							} else {
								picSelectFlags.add(0);
							}
						}
					} else {
						if (itemJson.getString("image") != null) {
							picUrls.add(itemJson.getString("image"));
							picSelectFlags.add(1);
						}
					}
					// Runs in both branches so the strip shows whatever was added.
					adapter.notifyDataSetChanged();
				}
			}));
		}

		ViewGroup save_img_vp = (ViewGroup) findViewById(R.id.save_img_vp);
		save_img_vp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.getInstance().ShowToast(ShareActivity.this, "请稍等");
				saveImages();
			}
		});


    	// 推广位
		fanliEnabled = MMKV.mmkvWithID("xmzk").getBoolean("share_fanli", false);

		fanliIcon = (ImageView) findViewById(R.id.gen_ad_icon);
    	fanliLabel = (TextView) findViewById(R.id.gen_ad_pic);
    	ViewGroup show_fanli = (ViewGroup) findViewById(R.id.show_fanli);
    	show_fanli.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				fanliEnabled = !fanliEnabled;
				// Writes the new value under the key that was just read, so the next opening of
				// this screen starts with it. The share text is then rebuilt.
				MMKV.mmkvWithID("xmzk").edit().putBoolean("share_fanli", fanliEnabled);

				if (fanliEnabled) {
					fanliLabel.setTextColor(Color.RED);
					fanliIcon.setImageResource(R.drawable.selected);

				} else {
					fanliLabel.setTextColor(Color.GRAY);
					fanliIcon.setImageResource(R.drawable.unselected2);
				}

    			refreshShareText();
    		}
    	});

    	// 已经保存过 则改变显示
		if (fanliEnabled) {
			fanliLabel.setTextColor(Color.RED);
			fanliIcon.setImageResource(R.drawable.selected);
		} else {
			fanliLabel.setTextColor(Color.GRAY);
			fanliIcon.setImageResource(R.drawable.unselected2);
		}

    	shareText = (TextView) findViewById(R.id.share_txt);

		ViewGroup copy_content_vp = (ViewGroup) findViewById(R.id.copy_content_vp);
		copy_content_vp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyShareText(0);
			}
		});

		ViewGroup copy_code_vp = (ViewGroup) findViewById(R.id.copy_code_vp);
		copy_code_vp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copyShareCode(0);
			}
		});

		ImageView share_image_wechat = (ImageView) findViewById(R.id.share_image_wechat);
		// The tag carries the shareFlag that shareImages maps to a platform; the four buttons use
		// 0 to 3.
		share_image_wechat.setTag(Integer.valueOf(0));
		share_image_wechat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.getInstance().ShowHud(ShareActivity.this, "下载图片中");
				shareImages((Integer)v.getTag());
			}
		});

		ImageView share_image_wechatmoments = (ImageView) findViewById(R.id.share_image_wechatmoments);
		share_image_wechatmoments.setTag(Integer.valueOf(1));
		share_image_wechatmoments.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.getInstance().ShowHud(ShareActivity.this, "下载图片中");
				shareImages((Integer)v.getTag());
			}
		});

		ImageView share_image_qq = (ImageView) findViewById(R.id.share_image_qq);
		share_image_qq.setTag(Integer.valueOf(2));
		share_image_qq.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.getInstance().ShowHud(ShareActivity.this, "下载图片中");
				shareImages((Integer)v.getTag());
			}
		});

		ImageView share_image_qzone = (ImageView) findViewById(R.id.share_image_qzone);
		share_image_qzone.setTag(Integer.valueOf(3));
		share_image_qzone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tools.getInstance().ShowHud(ShareActivity.this, "下载图片中");
				shareImages((Integer)v.getTag());
			}
		});

		// Must come after shareText is assigned above, because refreshShareText writes into that
		// view.
		refreshShareText();
	}

	/**
	 * Saves the selected pictures together with the share text. If there is no code yet, it
	 * fetches with showType 3 and returns; the callback calls this method again.
	 */
	protected void saveImages() {
		// 口令未生成时先获取，获取后再保存
		if (shareCode == null) {
			fetchShareCode(3, 0);
			return;
		}

		selectedPicUrls.clear();
		// The first picture is included whatever its flag says, and later ones only when their
		// flag is 1. So toggling index 0 never changes what is saved or shared.
		if (!picUrls.isEmpty()) {
			selectedPicUrls.add(picUrls.get(0));
		}
		for (int i=1;i<picUrls.size();i++) {
			if (picSelectFlags.get(i) == 1) {
				selectedPicUrls.add(picUrls.get(i));
			}
		}

		Pattern p = Pattern.compile("(.*?)https?://\\S+");
		Matcher m = p.matcher(shareCode);
		String copyShareCode = shareCode;
		if (m.find()) {
			String tmp = Objects.requireNonNull(m.group(1)).trim();
			copyShareCode = tmp + " " + m.group().substring(tmp.length()).trim();
		}

		String saveText = shareText.getText().toString().replace("{购买链接}", copyShareCode);
		ShareUtil.saveImage(this, bitmap, selectedPicUrls, saveText);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_share);

		useCoupon = getIntent().getBooleanExtra("checked", false);
		String itemString = getIntent().getStringExtra("item");

		// Returning here skips the bar styling and initViews, so no listener is set and shareText
		// stays null.
		if (itemString == null || itemString.length() < 1) {
			return;
		}

		itemJson = JSON.parseObject(itemString);
		if (itemJson == null) {
			return;
		}

		BarUtils.addMarginTopEqualStatusBarHeight((ViewGroup) findViewById(R.id.toolbar));
		View statusBar = BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white));
		statusBar.setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Tools.getInstance().HideHud();

		// Bitmap对象回收
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

	}

	/**
	 * Back finishes the screen with the same slide animation as the back button. The method
	 * returns false for every key, back included.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hides any HUD left over from a fetch or share when the user comes back to this screen.
		Tools.getInstance().HideHud();
	}

	/**
	 * Flips the flag between 0 and 1 and redraws the whole strip. index must be within
	 * picSelectFlags.
	 */
	public void togglePicSelected(int index) {
		picSelectFlags.set(index, picSelectFlags.get(index) == 0 ? 1 : 0);
		adapter.notifyDataSetChanged();
	}

	protected void refreshShareText() {

		// Falls back to the title when desc is missing or empty.
		String itemDesc = itemJson.getString("desc");
		if (itemDesc == null || itemDesc.isEmpty()) {
			itemDesc = title;
		}

		String url = Tools.getInstance().download_url;

		double discount_price = itemJson.getDoubleValue("discount_price");
		int quan_price = itemJson.getIntValue("quan_price");
		double price = itemJson.getDoubleValue("price");
		double fanli = itemJson.getDoubleValue("fanli");

		JSONObject promotionInfo = itemJson.getJSONObject("promotionData");
		if (promotionInfo != null) {
			if (useCoupon && promotionInfo.getString("type").equals("coupon")) {
				quan_price = promotionInfo.getIntValue("quan_price");
				discount_price = promotionInfo.getDoubleValue("discount_price");
				fanli = promotionInfo.getDoubleValue("fanli");
			}
		}

		// A positive quan_price gives the original and after-coupon prices; otherwise only
		// discount_price is shown. fanliEnabled adds the rebate line and Tools.download_url. All
		// four variants keep the {购买链接} placeholder for the actions to fill in.
		if (quan_price > 0) {
			if (fanliEnabled) {
				shareText.setText(String.format(Locale.CHINESE,
						"0%s\n-----------\n【原价】%s元\n【券后价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s",
						itemDesc, Tools.getInstance().getShowNumStr(price),
						Tools.getInstance().getShowNumStr(discount_price),
						Tools.getInstance().getShowNumStr2(fanli), url));
			} else {
				shareText.setText(String.format(Locale.CHINESE,
						"0%s\n-----------\n【原价】%s元\n【券后价】%s元\n-----------\n{购买链接}",
						itemDesc, Tools.getInstance().getShowNumStr(price),
						Tools.getInstance().getShowNumStr(discount_price)));
			}

		} else {
			if (fanliEnabled) {
				shareText.setText(String.format(Locale.CHINESE,
						"0%s\n-----------\n【秒杀价】%s元\n【惠汪App下单】再返%s元\n-----------\n{购买链接}\n-----------\n【下载链接】%s",
						itemDesc, Tools.getInstance().getShowNumStr(discount_price),
						Tools.getInstance().getShowNumStr2(fanli), url));
			} else {
				shareText.setText(String.format(Locale.CHINESE,
						"0%s\n-----------\n【秒杀价】%s元\n-----------\n{购买链接}",
						itemDesc, Tools.getInstance().getShowNumStr(discount_price)));
			}

		}
	}

	/**
	 * Shares the selected pictures and the filled-in text to the platform chosen by shareFlag. If
	 * there is no code yet, it fetches with showType 0 first.
	 */
	protected void shareImages(int shareFlag) {
		if (shareCode == null) {
			fetchShareCode(0, shareFlag);

		} else {

			Pattern p = Pattern.compile("(.*?)https?://\\S+");
			Matcher m = p.matcher(shareCode);
			String copyShareCode = shareCode;
			if (m.find()) {
				String tmp = Objects.requireNonNull(m.group(1)).trim();
				copyShareCode = tmp + " " + m.group().substring(tmp.length()).trim();
			}

			String saveText = shareText.getText().toString().replace("{购买链接}", copyShareCode);

			String platformType = "wechat";
			// Flags 0 to 4 each pick a platform string. Flag 5, and any value not listed, keeps
			// the initial default, the same string as 0.
			switch (shareFlag) {
				case 5:
					break;
				case 0:
					platformType = "wechat";
					break;
				case 1:
					platformType = "wechat_circle";
					break;
				case 2:
					platformType = "qq";
					break;
				case 3:
					platformType = "qqzone";
					break;
				case 4:
					platformType = "weibo";
					break;
			}

			selectedPicUrls.clear();
			if (!picUrls.isEmpty()) {
				selectedPicUrls.add(picUrls.get(0));
			}
			for (int i=1;i<picUrls.size();i++) {
				if (picSelectFlags.get(i) == 1) {
					selectedPicUrls.add(picUrls.get(i));
				}
			}
			// No bitmap is passed here, unlike saveImages, which passes the bitmap field.
			ShareUtil.shareImage(this, platformType, null, selectedPicUrls, saveText);
		}
	}

	/**
	 * Copies the full share text, with the placeholder replaced, to the clipboard. If there is no
	 * code yet, it fetches with showType 2 under a HUD.
	 */
	protected void copyShareText(int shareFlag) {
		if (shareCode == null) {
			Tools.getInstance().ShowHud(this, "生成口令中");
			fetchShareCode(2, shareFlag);

		} else {

			Pattern p = Pattern.compile("(.*?)https?://\\S+");
			Matcher m = p.matcher(shareCode);
			String copyShareCode = shareCode;
			if (m.find()) {
				String tmp = Objects.requireNonNull(m.group(1)).trim();
				copyShareCode = tmp + " " + m.group().substring(tmp.length()).trim();
			}

			String saveText = shareText.getText().toString().replace("{购买链接}", copyShareCode);
			// 获取剪贴板管理器：
			ClipboardManager cm = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			// 创建普通字符型ClipData
			ClipData mClipData = ClipData.newPlainText("惠汪", saveText);
			// 将ClipData内容放到系统剪贴板里。
			cm.setPrimaryClip(mClipData);

			Tools.getInstance().ShowToast(this, "文案已复制");
		}
	}
}
