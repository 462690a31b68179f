/*
 * Shows a mobile deals page in a WebView and turns taps on product-detail links into a native
 * detail screen. The WebView is built only when the fragment has both a view and has been made
 * visible; onCreateView and fragmentVisible both call initWebView, which does nothing after the
 * first build. The WebViewClient catches links whose URL contains "r=p/d" and fetches the goods
 * data through the dtk_getGoodsDetail cloud function. showItemDetail then maps that JSON into a
 * "search_item" AVObject and passes it to ItemDetailActivity. While visible, the fragment is
 * registered on the shared Tools instance, and goBackIfPossible steps back through the WebView
 * history.
 */
package com.daltatro.xiami.view.me;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.FunctionCallback;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.MyBaseFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NineFragment extends MyBaseFragment {

	/**
	 * Kept across onCreateView calls, so the inflated layout and the WebView inside it are reused
	 * instead of rebuilt.
	 */
	private View rootView;
	private WebView webView;
	private ImageButton backButton;
	private TextView titleView;
	private ProgressBar progressBar;//loading...进度条
	private WebViewClient webViewClient;
	private WebChromeClient webChromeClient;
	/**
	 * Holds the id from the last intercepted detail link; it is assigned before the length check,
	 * so it can hold an id that was then rejected.
	 */
	private String currentItemId;
	/**
	 * Set by the visibility callbacks; lets onCreateView build the WebView when the fragment
	 * became visible before its view existed.
	 */
	private boolean visible = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_nine, container, false);
			if (visible == true) {
				initWebView();
			}
		}

		// A reused rootView may still be attached to the container from an earlier onCreateView;
		// detaching it first avoids the exception Android throws when a view that already has a
		// parent is added again.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public void fragmentVisible() {
		super.fragmentVisible();
		// initWebView runs before visible is set; if rootView is still null it does nothing, and
		// onCreateView later builds the WebView because visible is then true.
		initWebView();
		visible = true;
		//返回监听
		Tools.getInstance().mNineFragment = this;
	}

	@Override
	public void fragmentInvisible() {
		super.fragmentInvisible();
		visible = false;
		//返回监听
		Tools.getInstance().mNineFragment = null;
	}

	protected void initWebView() {
		// Both guards make this a one-time build: a non-null webView means it already ran, and
		// without rootView the views looked up below don't exist yet.
		if (webView == null && rootView != null) {
			titleView = (TextView) rootView.findViewById(R.id.app_name);
			titleView.setText("加载中...");

			//加载进度条
			progressBar = (ProgressBar) rootView.findViewById(R.id.webview_progress);

			final ViewGroup mainView = (ViewGroup) rootView.findViewById(R.id.main_view);


			//高度比屏幕少20dp
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Tools.getInstance().screenWidth, Tools.getInstance().screenHeight - QiandaoUtil.dip2px(getContext(), 20));
			// The WebView is created in code at full screen width and at the screen height less 20
			// dp (converted by QiandaoUtil.dip2px), then appended as the last child of mainView.
			webView = new WebView(getActivity());
			webView.setLayoutParams(params);
			mainView.addView(webView);

			webView.getSettings().setSavePassword(true);
			webView.getSettings().setSaveFormData(true);

			// The cache path from Tools.getImageCachePath is set only when getExternalFilesDir
			// returns a directory for pictures.
			if (getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)!=null)
			{
				webView.getSettings().setAppCachePath(Tools.getInstance().getImageCachePath(getContext()));
				webView.getSettings().setAppCacheEnabled(true);
			}

			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setGeolocationEnabled(true);
			webView.getSettings().setUseWideViewPort(true);
			webView.getSettings().setSupportZoom(true);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			webView.getSettings().setDomStorageEnabled(true);

			webView.setVerticalScrollBarEnabled(false);
			webView.requestFocusFromTouch();

			// setMixedContentMode exists only from Lollipop on; compatibility mode lets a secure
			// page load some insecure resources.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			}

			webViewClient = new WebViewClient() {

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// For an http URL whose query holds r=p/d and id=12345, the id "12345" is long
					// enough to open the native detail. A missing id, or one under 4 characters,
					// lets the WebView load the link itself.
					boolean isShowDetail = false;
					if(url.startsWith("http")&&url.contains("r=p/d"))
					{
						Uri uri = Uri.parse(url);
						currentItemId = uri.getQueryParameter("id");
						if (currentItemId!=null && currentItemId.length()>=4)
						{
							isShowDetail = true;
						}
					}

					if (isShowDetail)
					{
						// handleResponse hides this HUD as its first step, on success and on
						// failure. A cloud error or an "error" result closes the HUD without a
						// toast.
						Tools.getInstance().ShowHud(getContext());
						Map<String, String> map = new HashMap<String, String>();
						map.put("item_id", currentItemId);
						AVCloud.callFunctionInBackground("dtk_getGoodsDetail", map, new FunctionCallback() {
							@Override
							public void done(Object object, AVException e) {
								String result = (String) object;
								handleResponse(result,e);
							}

							public void handleResponse(String result,AVException e) {
								Tools.getInstance().HideHud();
								if(e == null&& result!=null && !result.equals("error"))
								{
									try {
										// showItemDetail runs inside this try, so a
										// NumberFormatException from its monthSales parse is
										// caught below and ends in the same error toast.
										JSONObject jsonObject = JSONArray.parseObject(result);
										if (jsonObject.getIntValue("code")==0)
										{
											showItemDetail(jsonObject.getJSONObject("data"));
										}
										else
										{
											Tools.getInstance().ShowToast(getContext(),"网络错误，请重试 或 联系客服");
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
										Tools.getInstance().ShowToast(getContext(),"网络错误，请重试 或 联系客服");
									} catch (NumberFormatException e1) {
										e1.printStackTrace();
										Tools.getInstance().ShowToast(getContext(),"网络错误，请重试 或 联系客服");
									}
								}
							}
						});
						// Returning true keeps the WebView on the current page while the native
						// detail is fetched; false hands every other URL back to the WebView.
						return true;
					}
					else{
						return false;
					}
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}

			};

			webView.setWebViewClient(webViewClient);

			webChromeClient = new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					// Titles containing "http" are skipped. Other titles show the text before the
					// first underscore: "Deals_Site" becomes "Deals", and a title without an
					// underscore is shown whole.
					if (titleView!=null && titleView!=null && !title.contains("http")) {
						String[] titles = title.split("_");
						titleView.setText(titles[0]);
					}
				}
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// Above 90 percent the page counts as loaded: the bar hides, and the back
					// button appears only if the WebView has history to go back to.
					if (newProgress > 90) {
						progressBar.setVisibility(View.INVISIBLE);
						if (webView.canGoBack())
						{
							backButton.setVisibility(View.VISIBLE);
						}
						else
						{
							backButton.setVisibility(View.INVISIBLE);
						}
					} else {
						if (progressBar.getVisibility() == View.INVISIBLE) {
							progressBar.setVisibility(View.VISIBLE);
						}
						progressBar.setProgress(newProgress);
					}
				}

			};
			webView.setWebChromeClient(webChromeClient);

			// The WebView was appended last to mainView. Moving the toolbar and then the progress
			// bar to the end of the child list puts the progress bar last, with the toolbar just
			// before it.
			mainView.bringChildToFront((ViewGroup) rootView.findViewById(R.id.toolbar));
			mainView.bringChildToFront(progressBar);

			// backButton is assigned here, before loadUrl below, so it already exists when
			// onProgressChanged first runs and uses it.
			backButton = (ImageButton) rootView.findViewById(R.id.back_btn);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (webView.canGoBack())
					{
						webView.goBack();
					}
				}
			});

			webView.loadUrl("http://discount.example/index.php?r=nine/wap");
		}

	}

	/**
	 * Returns true when it stepped the WebView back, and false when there is no WebView or no
	 * history, so the caller can handle back itself.
	 */
	public boolean goBackIfPossible()
	{
		if(webView != null &&  webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
		{
			return false;
		}

	}

	/**
	 * Builds a "search_item" AVObject from the data field of the dtk_getGoodsDetail reply and
	 * opens ItemDetailActivity with it as the "data" extra. A null data object only shows the
	 * error toast.
	 */
	private void showItemDetail(JSONObject jsonObject)
	{
		if (jsonObject != null)
		{
			AVObject object = new AVObject("search_item");
			object.put("image", jsonObject.getString("mainPic"));
			object.put("quan_price", jsonObject.getIntValue("couponPrice"));
			object.put("price", jsonObject.getDouble("originalPrice"));
			object.put("discount_price", jsonObject.getDouble("actualPrice"));
			// Integer.valueOf throws NumberFormatException when monthSales is missing or
			// non-numeric, and the caller's catch turns that into a toast.
			object.put("sell_num", Integer.valueOf(jsonObject.getString("monthSales")));
			object.put("title", jsonObject.getString("title"));
			object.put("taobao_title", jsonObject.getString("title"));
			object.put("desc", jsonObject.getString("desc"));

			String itemUrl = "https://item.taobao.com/item.htm?id="+jsonObject.getString("goodsId");

			// A shoptype of 1 switches to the Tmall detail link; any other value keeps the Taobao
			// link. Both are keyed by goodsId.
			if(jsonObject.getIntValue("shoptype")==1)
			{
				itemUrl = "https://detail.tmall.com/item.htm?id="+jsonObject.getString("goodsId");
			}

			object.put("item_url", itemUrl);
			object.put("item_id", jsonObject.getString("goodsId"));

			//从url中解析出activity_id
			String coupon_url = jsonObject.getString("couponLink");
			// A couponLink of 5 characters or fewer stores an empty activity_id. A longer link
			// uses its activityId query value, falls back to activity_id, and stores null if
			// neither is present.
			if(coupon_url!=null && coupon_url.length()>5)
			{
				Uri uri = Uri.parse(coupon_url);
				String activity_id = uri.getQueryParameter("activityId");
				if(activity_id == null)
				{
					activity_id = uri.getQueryParameter("activity_id");
				}
				object.put("activity_id", activity_id);
			}
			else
			{
				object.put("activity_id", "");
			}

			//券结束时间，加8小时
			Calendar calendar=new GregorianCalendar();
			String quan_end_time = jsonObject.getString("couponendtime");
			// When couponendtime is missing or 5 characters or shorter, quan_end_time is not set
			// at all.
			if (quan_end_time!=null && quan_end_time.length()>5)
			{
				SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
				try {
					// If parsing fails, the calendar keeps the current time, so the current time
					// plus 8 hours is stored. A parsed 12:00:00 is stored as 20:00:00.
					calendar.setTime(dFormat.parse(quan_end_time));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				calendar.add(Calendar.HOUR, 8);
				object.put("quan_end_time", calendar.getTime());
			}

			object.put("tkRate", jsonObject.getDouble("commissionRate"));

			Intent intent = new Intent(getContext(), ItemDetailActivity.class);
			intent.putExtra("data", object);
			startActivity(intent);
			//activity切换动画
			getActivity().overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
		}
		else
		{
			Tools.getInstance().ShowToast(getContext(),"网络错误，请重试 或 联系客服");
		}

	}
}
