/*
 * Shows one shop item in detail: it loads the item record from a cloud function when only an id
 * arrives in the intent, binds the price, coupon, rebate, shop and picture views from that JSON,
 * and fills a two-tab grid of similar items. initData reads the intent extras, and initView wires
 * the static views and then either renders the held itemJson or fetches it. renderItem hands off
 * to bindDetailViews, which starts the keyword split that drives the search chain searchByKeyword,
 * searchByTwoWords and searchByCategory. The similar-item code shares keyword and three lists, and
 * displayedItems is the very list the adapter was built with, so it is cleared and refilled in
 * place. The fanan2Check radio button exists only when the record has promotionData, and it
 * decides whether buying, copying, sharing and the coupon page use the promotion's coupon or the
 * item's own.
 */
package com.daltatro.xiami.view.itemDetail;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.jaeger.library.StatusBarUtil;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tencent.mmkv.MMKV;
import com.tencent.smtt.sdk.WebView;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.dao.HistoryDao;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.TbAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.fulishe.XmCouponBuyActivity;
import com.daltatro.xiami.view.me.FavouriteActivity;
import com.daltatro.xiami.view.me.ShareActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyScrollView;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import q.rorbin.badgeview.QBadgeView;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
import static cn.leancloud.convertor.ObserverBuilder.buildSingleObserver;
import static com.daltatro.xiami.utils.QiniuImageUtil.setInterlace;
import static com.daltatro.xiami.utils.QiniuImageUtil.setWidth;

public class ItemDetailActivity extends MyBaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_item_detail;
    }

    /**
     * Tears down the views that can keep running after the screen closes, and null-checks each one
     * so the method works when a view was never set up. The WebView is stopped, has JavaScript
     * switched off and a blank page loaded, and is cleared before it is destroyed. The field is
     * then nulled, so a second call does nothing for it.
     */
    private void releaseResources() {
        MyScrollView sv = scrollView;
        if (sv != null) {
            sv.setScrollListener(null);
        }
        Banner b = banner;
        if (b != null) {
            b.stop();
            b.destroy();
        }
        WebView w = webView;
        if (w != null) {
            w.stopLoading();
            w.getSettings().setJavaScriptEnabled(false);
            w.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            w.clearHistory();
            w.clearView();
            w.removeAllViews();
            // destroy expects the view to be out of the view tree already, so it is removed from
            // its parent first.
            ViewParent p = w.getParent();
            if (p != null) {
                ((ViewGroup) p).removeView(w);
            }
            w.destroy();
            webView = null;
        }
    }

    private RecyclerView likeRecyclerView;
    private ItemLikeRecyclerViewAdapter likeAdapter;
    private Banner banner;
    private WebView webView;
    private HistoryDao historyDao;
    private FavouriteDao favouriteDao;
    private RelativeLayout goodDetailLayout;
    private TextView titleNameView;
    /**
     * Scroll distance over which the title bar fades in. It is the content height minus the title
     * bar and status bar heights, set by the two layout listeners in measureLayoutHeights and read
     * by updateTitleAlpha, and it stays zero until they run.
     */
    private int contentHeight;
    private ImageView notCollectImage;
    private String itemId = "";
    /**
     * Set once rendering starts; onResume hides the HUD only after this is true.
     */
    private boolean hudPending = false;
    /**
     * Item record that every view and request reads. It is package-visible so OpenBuyListener and
     * OpenBuyAltListener can read item_id from it. It is null until the getTaobaoItemData reply is
     * turned into it in initView, and bindDetailViews later writes taobao_pics and taobao_cid back
     * into it.
     */
    JSONObject itemJson = null;
    /**
     * Banner image URLs, each resized to the screen width, taken from taobao_pics, from the
     * getTaobaoPics reply or from the main image.
     */
    private List<String> picUrls = new ArrayList<>();
    /**
     * Coupon offered by the caller through intent extras, together with quanId, discountPrice and
     * price. These are sent with the item request, and they replace the server's coupon fields
     * only when the caller's coupon is larger.
     */
    private int quanPrice;
    private String quanId;
    private double discountPrice;
    private double price;
    //关键词聚类
    private String keyword = "";

    //淘口令
    private String taokouling = null;
    //带券淘口令
    private String couponTaokouling = null;

    //二人助力
    private ViewGroup doubleHelpView = null;
    private Boolean isSearch = false;
    /**
     * Share link returned by get_help_double_url2; once it is set, later taps on the double-help
     * view share it without querying again.
     */
    private String helpShareUrl = null;

    /**
     * Cached results of the default tab (the search chain) and of the sales tab. Switching tabs
     * copies one of them into displayedItems instead of querying again.
     */
    private List<LCObject> defaultLikeItems = new ArrayList<>();
    private List<LCObject> salesItems = new ArrayList<>();
    /**
     * The same list object the adapter was created with in initView, so results are shown by
     * clearing and refilling it and then notifying the adapter.
     */
    private List<LCObject> displayedItems = new ArrayList<>();

    /**
     * First step of the similar-item search. It asks getAiSearch for coupon items in the item's
     * taobao_cid category, and adds keyword (up to three words from get_split_word) only when it
     * is non-empty. On a code of 1 it keeps at most 20 items; with fewer it drops them and falls
     * back to searchByTwoWords, which clears the lists and queries again. A failed call or an
     * unparsable reply hides the tab layout, and a reply with any other code changes nothing.
     */
    private void searchByKeyword() {
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("pid", Tools.getInstance().default_pid);
        parameters.put("device_type", "UTDID");
        parameters.put("device_value", Tools.getInstance().imei);
        // cat must already be in the record; bindDetailViews fetches taobao_cid, or stores "0",
        // before it calls here.
        parameters.put("cat", itemJson.getString("taobao_cid"));
        if (keyword != null && keyword.length() > 0) {
            parameters.put("keyword", keyword);
        }
        parameters.put("page_size", "30");
        parameters.put("page_no", "1");
        parameters.put("sort", "0");
        parameters.put("is_coupon", "true");//是否优惠券商品
        parameters.put("is_tmall", "false");//是否天猫商品
        LCCloud.<String>callFunctionInBackground("getAiSearch", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null && result != null && !result.equals("error")) {
                    try {
                        JSONObject resp = JSON.parseObject(result);
                        if (resp.getIntValue("code") == 1) {
                            JSONArray itemArr = resp.getJSONArray("data");
                            defaultLikeItems.clear();
                            displayedItems.clear();
                            likeAdapter.setData(displayedItems);
                            likeAdapter.notifyDataSetChanged();
                            for (int i = 0; i < itemArr.size(); i++) {
                                // The cap is checked before the filter, so the list holds the
                                // first 20 items that pass.
                                if (displayedItems.size() >= 20) break;
                                JSONObject itemJson = itemArr.getJSONObject(i);
                                // Skips items whose final price is under 0.1 or that have no
                                // sales. getDoubleValue and getIntValue give 0 for a missing
                                // field, so items that lack these fields are skipped too.
                                if (itemJson.getDoubleValue("itemendprice") < 0.1 || itemJson.getIntValue("itemsale") <= 0) {
                                    continue;
                                }
                                LCObject lcObject = Tools.getInstance().convertJsonToLCObject(itemJson);
                                defaultLikeItems.add(lcObject);
                                displayedItems.add(lcObject);
                            }
                            // Fewer than 20 hits means the three-word query was too narrow. The
                            // partial results are not merged into the next query, which starts
                            // again from empty lists.
                            if (displayedItems.size() < 20) {
                                searchByTwoWords();
                            } else {
                                likeAdapter.setData(displayedItems);
                                likeAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException err) {
                        // A reply that is not valid JSON hides the similar-item tabs.
                        likeTabLayout.setVisibility(View.GONE);
                        err.printStackTrace();
                    }
                } else {
                    likeTabLayout.setVisibility(View.GONE);
                }
            }
        }));
    }

    /**
     * Second step of the search. It shortens keyword to its first two space-separated words, so "a
     * b c" becomes "a b", and repeats the same query. With fewer than 20 usable hits it moves on
     * to searchByCategory. The shortened keyword stays in the field, so the sales tab later
     * searches with it.
     */
    private void searchByTwoWords() {
        String[] items = keyword.split(" ");
        keyword = "";
        for (int i = 0; i < items.length; i++) {
            if (i >= 2) break;
            if (i != 0) {
                keyword += " ";
            }
            keyword += items[i];
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("pid", Tools.getInstance().default_pid);
        parameters.put("device_type", "UTDID");
        parameters.put("device_value", Tools.getInstance().imei);
        parameters.put("cat", itemJson.getString("taobao_cid"));
        parameters.put("keyword", keyword);
        parameters.put("page_size", "30");
        parameters.put("page_no", "1");
        parameters.put("sort", "0");
        parameters.put("is_coupon", "true");//是否优惠券商品
        parameters.put("is_tmall", "false");//是否天猫商品
        LCCloud.<String>callFunctionInBackground("getAiSearch", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null && result != null && !result.equals("error")) {
                    try {
                        JSONObject resp = JSON.parseObject(result);
                        if (resp.getIntValue("code") == 1) {
                            JSONArray itemArr = resp.getJSONArray("data");
                            defaultLikeItems.clear();
                            displayedItems.clear();
                            likeAdapter.setData(displayedItems);
                            likeAdapter.notifyDataSetChanged();
                            for (int i = 0; i < itemArr.size(); i++) {
                                if (displayedItems.size() >= 20) break;
                                JSONObject itemJson = itemArr.getJSONObject(i);
                                if (itemJson.getDoubleValue("itemendprice") < 0.1 || itemJson.getIntValue("itemsale") <= 0) {
                                    continue;
                                }
                                LCObject lcObject = Tools.getInstance().convertJsonToLCObject(itemJson);
                                defaultLikeItems.add(lcObject);
                                displayedItems.add(lcObject);
                            }
                            if (displayedItems.size() < 20) {
                                searchByCategory();
                            } else {
                                likeAdapter.setData(displayedItems);
                                likeAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (JSONException err) {
                        likeTabLayout.setVisibility(View.GONE);
                        err.printStackTrace();
                    }
                } else {
                    likeTabLayout.setVisibility(View.GONE);
                }
            }
        }));
    }

    /**
     * Last step of the search. It clears keyword, queries by category alone and shows whatever
     * passes the filter, even when that is fewer than 20 items or none. Because keyword is now
     * empty, the sales tab will not fall back to searchSortedBySales.
     */
    private void searchByCategory() {
        keyword = "";
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("pid", Tools.getInstance().default_pid);
        parameters.put("device_type", "UTDID");
        parameters.put("device_value", Tools.getInstance().imei);
        parameters.put("cat", itemJson.getString("taobao_cid"));
        parameters.put("page_size", "30");
        parameters.put("page_no", "1");
        parameters.put("sort", "0");
        parameters.put("is_coupon", "true");//是否优惠券商品
        parameters.put("is_tmall", "false");//是否天猫商品
        LCCloud.<String>callFunctionInBackground("getAiSearch", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null && result != null && !result.equals("error")) {
                    try {
                        JSONObject resp = JSON.parseObject(result);
                        if (resp.getIntValue("code") == 1) {
                            JSONArray itemArr = resp.getJSONArray("data");
                            defaultLikeItems.clear();
                            displayedItems.clear();
                            likeAdapter.setData(displayedItems);
                            likeAdapter.notifyDataSetChanged();
                            for (int i = 0; i < itemArr.size(); i++) {
                                if (displayedItems.size() >= 20) break;
                                JSONObject itemJson = itemArr.getJSONObject(i);
                                if (itemJson.getDoubleValue("itemendprice") < 0.1 || itemJson.getIntValue("itemsale") <= 0) {
                                    continue;
                                }
                                LCObject lcObject = Tools.getInstance().convertJsonToLCObject(itemJson);
                                defaultLikeItems.add(lcObject);
                                displayedItems.add(lcObject);
                            }
                            likeAdapter.setData(displayedItems);
                            likeAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException err) {
                        likeTabLayout.setVisibility(View.GONE);
                        err.printStackTrace();
                    }
                } else {
                    likeTabLayout.setVisibility(View.GONE);
                }
            }
        }));
    }

    /**
     * Fallback for the sales tab when its first query gave fewer than 20 items. It keeps only the
     * first word of a multi-word keyword, and a one-word keyword becomes empty: "a b" gives "a",
     * while "a" gives "" and the query runs by category only. Results replace salesItems and are
     * shown with sortBySales on and the grid scrolled to the top. Failures are ignored and leave
     * the list as it was.
     */
    private void searchSortedBySales() {
        String[] items = keyword.split(" ");
        keyword = "";
        if (items.length > 1) {
            for (int i = 0; i < items.length; i++) {
                if (i >= 1) break;
                if (i != 0) {
                    keyword += " ";
                }
                keyword += items[i];
            }
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("pid", Tools.getInstance().default_pid);
        parameters.put("device_type", "UTDID");
        parameters.put("device_value", Tools.getInstance().imei);
        parameters.put("cat", itemJson.getString("taobao_cid"));
        if (keyword != null && keyword.length() > 0) {
            parameters.put("keyword", keyword);
        }
        parameters.put("page_size", "30");
        parameters.put("page_no", "1");
        parameters.put("sort", "total_sales_des");
        parameters.put("is_coupon", "false");//是否优惠券商品
        parameters.put("is_tmall", "false");//是否天猫商品
        LCCloud.<String>callFunctionInBackground("getAiSearch", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                // The HUD is hidden on every reply, failures included, before the reply is
                // examined.
                Tools.getInstance().HideHud();
                if (e == null && result != null && !result.equals("error")) {
                    try {
                        JSONObject resp = JSON.parseObject(result);
                        if (resp.getIntValue("code") == 1) {
                            JSONArray itemArr = resp.getJSONArray("data");
                            salesItems.clear();
                            displayedItems.clear();
                            likeAdapter.setData(displayedItems);
                            likeAdapter.notifyDataSetChanged();
                            for (int i = 0; i < itemArr.size(); i++) {
                                if (displayedItems.size() >= 20) break;
                                JSONObject itemJson = itemArr.getJSONObject(i);
                                if (itemJson.getDoubleValue("itemendprice") < 0.1 || itemJson.getIntValue("itemsale") <= 0) {
                                    continue;
                                }
                                LCObject lcObject = Tools.getInstance().convertJsonToLCObject(itemJson);
                                salesItems.add(lcObject);
                                displayedItems.add(lcObject);
                            }
                            likeAdapter.sortBySales = true;
                            likeAdapter.setData(displayedItems);
                            likeAdapter.notifyDataSetChanged();
                            likeRecyclerView.scrollToPosition(0);
                        }
                    } catch (JSONException err) {
                        err.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * Reads the system status bar height in pixels from the platform dimen resource. getIdentifier
     * returns 0 when no such resource exists, and getDimensionPixelSize then throws.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Works out contentHeight with two one-shot global-layout listeners. The first stores the
     * content layout's height, and the second subtracts the title bar and status bar heights: 3000
     * px of content, a 150 px title bar and a 75 px status bar give 2775. The subtraction relies
     * on the first listener running before the second; in the other order, the first would
     * overwrite the result with the full height. Each listener removes itself, so later layouts
     * leave the value alone.
     */
    private void measureLayoutHeights() {
        //获取到整个布局的高度，当布局的状态（比如显示、隐藏某一个控件）改变挺后，就会回调该方法
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //获取scrollView内容的总高度
                        contentHeight = contentLayout.getHeight();
                        //至此已经获取到ScrollView中的内容的总高度，即contentHeight的值，一旦获取到了该值，就可以从此界面中将该监听移除了
                        // 移除布局变化之后的监听
                        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        //标题栏随着scrollView变色
        goodDetailLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        //由于contentHeight是总高度减去标题栏高度、状态栏高度，因此，最终的高度如下：
                        contentHeight = contentHeight - goodDetailLayout.getHeight() - getStatusBarHeight();
                        //获取到标题栏的总高度，一旦获取到了该值，就可以从这个布局中将该监听移除了
                        goodDetailLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Opens the item for purchase with the item's own coupon, or with the promotion's coupon when
     * the promotion is of type coupon and plan two is checked. A signed-in user whose is_lingqu
     * flag in the mission_data store is still false first gets set_user_info called while a HUD
     * shows; RewardCallback then opens the item from its dialog with the same activity id and
     * coupon. Everyone else goes straight to BuyUtil.openTaobaoByItem.
     */
    public void buyItem() {
        int quanPrice = itemJson.getIntValue("quan_price");
        String activityId = itemJson.getString("activity_id");
        JSONObject promotionData = itemJson.getJSONObject("promotionData");
        if (promotionData != null) {
            // fanan2Check exists only when the record had promotionData, so the null check keeps
            // items without a plan choice on their own coupon.
            if (fanan2Check != null && fanan2Check.isChecked() && promotionData.getString("type").equals("coupon")) {
                activityId = promotionData.getString("promotion_id");
                quanPrice = promotionData.getIntValue("quan_price");
            }
        }
        LCUser user = LCUser.getCurrentUser();
        MMKV mmkv = MMKV.mmkvWithID("mission_data");
        boolean is_lingqu = mmkv.decodeBool("is_lingqu", false);
        if (user != null && !is_lingqu) {
            Tools.getInstance().ShowHud(this);
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("type", "is_lingqu");
            LCCloud.<String>callFunctionInBackground("set_user_info", parameters).subscribe(buildSingleObserver(new RewardCallback(this, activityId, quanPrice)));
        } else {
            BuyUtil.openTaobaoByItem(this, itemJson.getString("item_id"), activityId, quanPrice, "normal_buy");
        }
    }

    /**
     * Copies the share code for the selected plan to the clipboard. Two slots are cached:
     * couponTaokouling for the coupon plan and taokouling otherwise. An empty slot triggers
     * fetchTaokouling with a HUD, and that method calls back here once the slot is filled, so the
     * second pass copies the code and shows the toast.
     */
    protected void copyTaokouling() {
        JSONObject promotionData = itemJson.getJSONObject("promotionData");
        if (promotionData != null) {
            if (fanan2Check != null && fanan2Check.isChecked() && promotionData.getString("type").equals("coupon")) {
                if(couponTaokouling == null){
                    Tools.getInstance().ShowHud(this,"生成口令中");
                    fetchTaokouling();
                }else {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setPrimaryClip(ClipData.newPlainText("淘券助手", couponTaokouling));
                    Tools.getInstance().ShowToast(this, "口令已复制");
                }
                // The coupon plan never falls through to the plain slot.
                return;
            }
        }
        if(taokouling == null){
            Tools.getInstance().ShowHud(this,"生成口令中");
            fetchTaokouling();
        }else {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("淘券助手", taokouling));
            Tools.getInstance().ShowToast(this, "口令已复制");
        }
    }

    /**
     * Builds a share code in two steps. BuyUtil.getGaoyong2 in share mode yields a quan_url for
     * the selected activity id and coupon, then get_taokouling turns that URL, the title and the
     * image into the code. A null reply or "no" shows a failure toast and leaves both slots empty,
     * so the next copy tries again.
     */
    protected void fetchTaokouling() {
        int quanPrice = itemJson.getIntValue("quan_price");
        String activityId = itemJson.getString("activity_id");
        JSONObject promotionData = itemJson.getJSONObject("promotionData");
        if (promotionData != null) {
            if (fanan2Check != null && fanan2Check.isChecked() && promotionData.getString("type").equals("coupon")) {
                activityId = promotionData.getString("promotion_id");
                quanPrice = promotionData.getIntValue("quan_price");
            }
        }
        // Captured before the request, so the reply fills the slot of the plan that was selected
        // when the request was made.
        final boolean forCoupon = promotionData != null && fanan2Check != null && fanan2Check.isChecked() && "coupon".equals(promotionData.getString("type"));
        BuyUtil.getGaoyong2(this, itemJson.getString("item_id"), activityId, quanPrice, "share", new BuyUtil.OnGaoyongBackListener() {
            @Override
            public void onCallBack(JSONObject result) {
                String quan_url = result.getString("quan_url");
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("quan_url", quan_url);
                parameters.put("title", itemJson.getString("title"));
                parameters.put("image", itemJson.getString("image"));
                LCCloud.<String>callFunctionInBackground("get_taokouling", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        if (result != null && !result.equals("no")) {
                            // The cache slot is chosen by the check state when the request was
                            // made, not when the reply arrives.
                            JSONObject promotionData = itemJson.getJSONObject("promotionData");
                            if (promotionData != null) {
                                if (forCoupon) {
                                    couponTaokouling = result;
                                    copyTaokouling();
                                    return;
                                }
                            }
                            taokouling = result;
                            copyTaokouling();
                        } else {
                            Tools.getInstance().ShowToast(ItemDetailActivity.this, "生成淘口令失败");
                        }
                    }
                }));
            }
        });
    }

    /**
     * Called when the item request itself fails: shows the error, closes the screen and plays the
     * same slide-out as the back button.
     */
    public void finishWithError(LCException e) {
        Tools.getInstance().ShowError(this, e);
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
    }

    /**
     * Same exit as finishWithError, but with a plain message; used for a server msg, a parse
     * failure or a missing item id.
     */
    public void finishWithToast(String msg) {
        Tools.getInstance().ShowToast(this, msg);
        finish();
        overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
    }

    void bindDetailViews() {
        if (!FixMemLeak.ActivityNoDestory(ItemDetailActivity.this)) {
            return;
        }
        // Set before the null check, so onResume hides the HUD even when there is nothing to bind.
        hudPending = true;
        if (itemJson == null) {
            return;
        }
        notCollectImage = findViewById(R.id.not_collect_tv);
        // Marks the favourite icon when the record is already stored.
        if (favouriteDao.isHasHistory(itemJson)) {
            Drawable shoucans = ContextCompat.getDrawable(ItemDetailActivity.this, R.drawable.shoucans);
            notCollectImage.setImageDrawable(shoucans);
        }
        ((ViewGroup) findViewById(R.id.fav_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on an item that is already stored opens the favourites list instead of
                // adding the item again.
                if (favouriteDao.isHasHistory(itemJson)) {
                    Intent intent = new Intent(ItemDetailActivity.this, FavouriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else {
                    favouriteDao.addHistory(itemJson);
                    Drawable shoucans = ContextCompat.getDrawable(ItemDetailActivity.this, R.drawable.shoucans);
                    notCollectImage.setImageDrawable(shoucans);
                    Tools.getInstance().ShowToast(ItemDetailActivity.this, "收藏好了");
                }
            }
        });
        //分享
        ((ViewGroup) findViewById(R.id.share_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share, copy, buy, coupon and shop actions run inside the onauth callback
                // passed to TbAuthUtils.setIAuth. Share and copy pass true, and the others pass
                // false.
                TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        Intent intent = new Intent(ItemDetailActivity.this, ShareActivity.class);
                        // The share screen gets the whole record, plus a checked flag when the
                        // coupon plan is selected.
                        intent.putExtra("item", itemJson.toJSONString());
                        JSONObject promotionData = itemJson.getJSONObject("promotionData");
                        if (promotionData != null) {
                            if (fanan2Check != null && fanan2Check.isChecked() && promotionData.getString("type").equals("coupon")) {
                                intent.putExtra("checked", true);
                            }
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, true, ItemDetailActivity.this);
            }
        });
        //复制口令
        ((ViewGroup) findViewById(R.id.copy_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        copyTaokouling();
                    }
                }, true, ItemDetailActivity.this);
            }
        });
        //立即领取
        TextView buy_bt = findViewById(R.id.buy_immediately_bt);
        buy_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        buyItem();
                    }
                }, false, ItemDetailActivity.this);
            }
        });
        // 新人徽标
        LCObject user = LCUser.getCurrentUser();
        // A missing user counts as new, so the badge also shows to signed-out users.
        boolean isNewbie = user == null || user.getInt("jiesuan_order_num") < 1;
        if (isNewbie) {
            ViewGroup target = findViewById(R.id.bot_bar);
            new QBadgeView(ItemDetailActivity.this).bindTarget(target)
                    .setBadgeBackgroundColor(Color.BLACK)
                    .setBadgeGravity(Gravity.END | Gravity.TOP)
                    .setBadgeText("首单额外再奖2元");
        }

        int is_vip = user == null ? 0 : user.getInt("is_vip");

        String fanliText = Tools.getInstance().getShowNumStr32(itemJson.getDoubleValue("fanli"));
        buy_bt.setText(String.format(Locale.CHINESE, "立即领取,🧧约返%s元", fanliText));
        String taobaoPicUrls = itemJson.getString("taobao_pics");
        // A picture list of 5 characters or fewer counts as absent. Each comma-separated URL is
        // resized to the screen width, and the banner starts without auto-looping, but only if the
        // screen still exists.
        if (taobaoPicUrls != null && taobaoPicUrls.length() > 5) {
            String[] urls = taobaoPicUrls.split(",");
            for (int i = 0; i < urls.length; i++) {
                picUrls.add(setWidth(urls[i], Tools.getInstance().screenWidth));
            }
            if (!Tools.getInstance().isActivityDestory(this)) {
                banner.addBannerLifecycleObserver(ItemDetailActivity.this).isAutoLoop(false).setIndicator(new CircleIndicator(this)).setAdapter(new GlideImageAdapter(picUrls)).start();
            }
        } else {
            // With no usable list, the pictures are fetched by item id. A reply longer than 10
            // characters that is not "no item" is stored back into itemJson and split; anything
            // else falls back to the single main image, or to no picture when image is missing.
            Map<String, Object> parameters = new HashMap<>();
            parameters.put("itemid", itemJson.getString("item_id"));
            LCCloud.<String>callFunctionInBackground("getTaobaoPics", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    if (e == null && result != null && result.length() > 10 && !result.equals("no item")) {
                        itemJson.put("taobao_pics", result);
                        String[] urls = result.split(",");
                        for (int i = 0; i < urls.length; i++) {
                            picUrls.add(setWidth(urls[i], Tools.getInstance().screenWidth));
                        }
                    } else {
                        if (itemJson.getString("image") != null) {
                            picUrls.add(setWidth(itemJson.getString("image"), Tools.getInstance().screenWidth));
                        }
                    }
                    // The reply can arrive after the screen has closed, so the banner is started
                    // only on a live screen.
                    if (!Tools.getInstance().isActivityDestory(ItemDetailActivity.this)) {
                        banner.addBannerLifecycleObserver(ItemDetailActivity.this).setAdapter(new GlideImageAdapter(picUrls)).setIndicator(new CircleIndicator(ItemDetailActivity.this)).isAutoLoop(false).start();
                    }
                }
            }));
        }
        //优惠券
        ((ViewGroup) findViewById(R.id.xm_coupon_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        // Same plan choice as in buyItem: the promotion's id and coupon replace
                        // the item's only for a coupon-type promotion with plan two checked.
                        int quan_price = itemJson.getIntValue("quan_price");
                        String activity_id = itemJson.getString("activity_id");
                        JSONObject promotionData = itemJson.getJSONObject("promotionData");
                        if (promotionData != null) {
                            if (fanan2Check != null && fanan2Check.isChecked() && promotionData.getString("type").equals("coupon")) {
                                activity_id = promotionData.getString("promotion_id");
                                quan_price = promotionData.getIntValue("quan_price");
                            }
                        }
                        Intent intent = new Intent(ItemDetailActivity.this, XmCouponBuyActivity.class);
                        intent.putExtra("data", itemJson.toJSONString());
                        intent.putExtra("activity_id", activity_id);
                        intent.putExtra("quan_price", quan_price);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, false, ItemDetailActivity.this);
            }
        });
        //mall
        TextView mall_view = findViewById(R.id.mall);
        //title
        TextView title_view = findViewById(R.id.title);
        String titleStr = itemJson.getString("title");
        if (titleStr == null) {
            titleStr = "";
        }
        // Keeps only the part before the first comma, so "Wool coat, warm, slim" shows as "Wool
        // coat".
        if (titleStr.contains(",")) {
            titleStr = titleStr.substring(0, titleStr.indexOf(","));//去掉逗号后面多余的描述词语
        }
        title_view.setText(titleStr);
        // 商城标识：天猫或淘宝的图标加文字
        String itemUrl = itemJson.getString("item_url");
        int logoRes;
        SpannableString mallSpan;
        // An item_url containing "tmall" picks the tmall logo and label; anything else, including
        // a missing URL, picks the other pair.
        if (itemUrl != null && itemUrl.contains("tmall")) {
            logoRes = R.drawable.tmalllogo;
            mallSpan = new SpannableString("  天猫旗舰店");
        } else {
            mallSpan = new SpannableString("  淘宝");
            logoRes = R.drawable.taobaologo;
        }
        Drawable logo = ContextCompat.getDrawable(this, logoRes);
        // The logo is drawn at 40 by 40 pixels, whatever the screen density.
        logo.setBounds(0, 0, 40, 40);
        // The image span covers the first of the two leading spaces, so the second space separates
        // the logo from the label.
        mallSpan.setSpan(new CenterAlignImageSpan(logo), 0, 1, 1);
        mall_view.setText(mallSpan);
        //price
        TextView price_view = findViewById(R.id.price);
        // The shown price is discount_price minus fanli: 59.9 and 4.9 give 55.0 before
        // getShowNumStr2 formats it. The half-size span covers the currency sign and the space
        // after it.
        String priceStr = String.format(Locale.CHINESE, "¥ %s", Tools.getInstance().getShowNumStr2(itemJson.getDoubleValue("discount_price") - itemJson.getDoubleValue("fanli")));
        SpannableString priceSpan = new SpannableString(priceStr);
        priceSpan.setSpan(new RelativeSizeSpan(0.5f), 0, 2, SPAN_EXCLUSIVE_EXCLUSIVE);
        price_view.setText(priceSpan);
        //sell_num
        TextView sellnum_view = findViewById(R.id.item_info);
        String sellnumStr = "已售 " + itemJson.getIntValue("sell_num");
        // From 10000 sales up, the count is shown in units of ten thousand with one decimal, so
        // 12345 gives 1.2万.
        if (itemJson.getIntValue("sell_num") >= 10000) {
            sellnumStr = String.format(Locale.CHINESE, "已售 %.1f万", itemJson.getIntValue("sell_num") / 10000.0d);
        }
        sellnum_view.setText(sellnumStr);
        //ogprice
        TextView ogprice_view = findViewById(R.id.ogPrice);
        String ogpriceStr = String.format(Locale.CHINESE, "¥%s", Tools.getInstance().getShowNumStr(itemJson.getDoubleValue("price")));
        // setFlags replaces every paint flag with strike-through alone, so anti-aliasing is
        // switched on again right after.
        ogprice_view.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        ogprice_view.getPaint().setAntiAlias(true);
        ogprice_view.setText(ogpriceStr);
        //commision
        TextView commision_view = findViewById(R.id.commission);
        String commissionStr = String.format(Locale.CHINESE, "¥ %s", Tools.getInstance().getShowNumStr32(itemJson.getDoubleValue("fanli")));
        SpannableString spannableString = new SpannableString(commissionStr);
        // Enlarges everything after the currency sign and the space.
        spannableString.setSpan(new RelativeSizeSpan(1.3f), 2, spannableString.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        commision_view.setText(spannableString);

        TextView commissionDesc_view = findViewById(R.id.commission_desc);
        // Share of the price saved by coupon plus fanli, with price read as a double. For example,
        // quan_price 10, fanli 5 and price 100 give 15.0.
        double commission_desc = (itemJson.getIntValue("quan_price") + itemJson.getDoubleValue("fanli")) / itemJson.getDoubleValue("price") * 100;
        // A price of 0 makes the division yield Infinity or NaN, and the text then prints that
        // word in place of a number.
        String colorContent = String.format(Locale.CHINESE, "比直接买省%.1f%%", commission_desc);
        SpannableString spannableString2 = new SpannableString(colorContent);
        // Both spans start at index 4 and run to the end, so they cover the formatted percentage.
        spannableString2.setSpan(new ForegroundColorSpan(Color.RED), 4, colorContent.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString2.setSpan(new StyleSpan(Typeface.BOLD), 4, colorContent.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        commissionDesc_view.setText(spannableString2);

        //超级赚-求助
        ViewGroup double_btn_bg = findViewById(R.id.double_btn);
        QBadgeView badgeView = new QBadgeView(ItemDetailActivity.this);
        badgeView.bindTarget(double_btn_bg).setBadgeGravity(Gravity.END | Gravity.TOP).setBadgeNumber(-1);//数字-1代表显示小红点模式
        doubleHelpView = findViewById(R.id.double_vp);
        TextView tv = findViewById(R.id.double_tip2);
        SpannableString ss = new SpannableString("每次助力,再多返3元");
        // Colours characters 8 and 9, the amount and its unit at the end of the text.
        ss.setSpan(new ForegroundColorSpan(Color.RED), 8, 10, SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ss);
        doubleHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help flow runs inside the onbind callback passed to BindWxUtils.setBindWx.
                // The first tap looks up the user's newest agent_order for this item with state 0,
                // mall taobao and is_help 0, then asks get_help_double_url2 for a share URL and
                // caches it in helpShareUrl. Later taps share the cached URL directly.
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        if (helpShareUrl == null) {
                            LCObject lcobject = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(ItemDetailActivity.this);
                            LCQuery<LCObject> query = new LCQuery<>("agent_order");
                            query.whereEqualTo("state", 0);
                            // Prefers item_id2 and falls back to item_id, then drops everything up
                            // to the first hyphen, so "12-3456" becomes "3456". whereEndsWith lets
                            // that bare id match stored ids that carry a prefix.
                            String itemid2 = itemJson.getString("item_id2");
                            if (itemid2 != null && itemid2.length() >= 1) {
                            } else {
                                itemid2 = itemJson.getString("item_id");
                            }
                            if (itemid2.contains("-")) {
                                itemid2 = itemid2.substring(itemid2.indexOf("-") + 1);
                            }
                            query.whereEndsWith("item_id", itemid2);
                            query.whereEqualTo("mall", "taobao");
                            query.whereEqualTo("is_help", 0);
                            query.whereEqualTo("user_id", lcobject.getObjectId());
                            query.orderByDescending("createdAt");
                            query.getFirstInBackground().subscribe(buildSingleObserver(new GetCallback<LCObject>() {
                                @Override
                                public void done(LCObject lcObject, LCException e) {
                                    // OBJECT_NOT_FOUND counts as having no order rather than as an
                                    // error; it falls into the next branch together with a null
                                    // result.
                                    if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                                        Tools.getInstance().HideHud();
                                        Tools.getInstance().ShowError(ItemDetailActivity.this, e);
                                    } else if (lcObject == null) {
                                        Tools.getInstance().HideHud();
                                        if (!Tools.getInstance().isActivityDestory(ItemDetailActivity.this)) {
                                            // Offers to pay through buyItem, again behind the auth
                                            // callback; cancelling does nothing.
                                            Tools.getInstance().ShowDialog(ItemDetailActivity.this, "没有已付款订单", "没有已付款订单。 如果已付款，请稍等一下再尝试", "去付款", "好的", new OnConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                                                        @Override
                                                        public void onauth() {
                                                            buyItem();
                                                        }
                                                    }, false, ItemDetailActivity.this);
                                                }
                                            }, new OnCancelListener() {
                                                @Override
                                                public void onCancel() {
                                                }
                                            });
                                        }
                                    } else {
                                        Map<String, Object> parameters = new HashMap<>();
                                        parameters.put("order_id", lcObject.getObjectId());
                                        LCCloud.<String>callFunctionInBackground("get_help_double_url2", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String object, LCException e) {
                                                Tools.getInstance().HideHud();
                                                if (e == null) {
                                                    // A reply of "no" means no URL was produced, and the
                                                    // user is told to contact support.
                                                    if (object != null && !object.equals("no")) {
                                                        helpShareUrl = object;
                                                        ShareUtil.shareHelpImage(ItemDetailActivity.this, helpShareUrl);
                                                    } else {
                                                        Tools.getInstance().ShowToast(ItemDetailActivity.this, "分享失败，请联系客服");
                                                    }
                                                } else {
                                                    Tools.getInstance().ShowError(ItemDetailActivity.this, e);
                                                }
                                            }
                                        }));
                                    }
                                }
                            }));
                        } else {
                            ShareUtil.shareHelpImage(ItemDetailActivity.this, helpShareUrl);
                        }
                    }
                }, ItemDetailActivity.this);
            }
        });
        // The help entry shows only for a signed-in user who meets four tests: a getGapCount of at
        // least 15 between account creation and now, fewer than 200 helps received, at least 5
        // agent orders, and an is_white of 0 or 1. Tools.showDouble must also be on.
        boolean canDouble = false;
        if (user != null) {
            int helpcount = user.getInt("been_help_count");
            int agentTotalOrderNum = user.getInt("agent_total_order_num");
            int is_white = user.getInt("is_white");
            // Mapping 1 to 0 lets both values pass the is_white == 0 test below; any other value
            // blocks the entry.
            if (is_white == 1) {
                is_white = 0;
            }
            Date joinDay = user.getCreatedAt();
            Date today = new Date();
            int gap = Tools.getInstance().getGapCount(joinDay, today);
            if (gap >= 15 && is_white == 0 && helpcount < 200 && agentTotalOrderNum >= 5) {
                canDouble = true;
            }
        }
        if (canDouble && Tools.getInstance().showDouble) {
            doubleHelpView.setVisibility(View.VISIBLE);
        } else {
            doubleHelpView.setVisibility(View.GONE);
        }
        //quan
        TextView quan_view = findViewById(R.id.quan_price);
        String quanStr = String.format(Locale.CHINESE, "¥ %d", itemJson.getIntValue("quan_price"));
        SpannableString quanSpan = new SpannableString(quanStr);
        quanSpan.setSpan(new RelativeSizeSpan(1.3f), 2, quanSpan.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
        quan_view.setText(quanSpan);
        //promotions
        JSONArray promotion_tags = itemJson.getJSONArray("promotion_tags");
        if (promotion_tags != null && promotion_tags.size() > 0) {
            ViewGroup pro_vp = findViewById(R.id.promotion_vp);
            pro_vp.setVisibility(View.VISIBLE);
            // At most five tags are shown, one per info view. Further tags are dropped, and unused
            // info views keep their layout visibility.
            int[] infoIds = new int[]{R.id.info1, R.id.info2, R.id.info3, R.id.info4, R.id.info5};
            for (int i = 0; i < promotion_tags.size(); i++) {
                if (i < 5) {
                    TextView info = findViewById(infoIds[i]);
                    info.setVisibility(View.VISIBLE);
                    info.setText(promotion_tags.getString(i));
                } else {
                    break;
                }
            }
        }

        //无券时隐藏
        ViewGroup couponView = findViewById(R.id.couponView_bg);
        // A record without quan_price reads as 0, which is below 1 and hides the coupon block.
        if (itemJson.getIntValue("quan_price") < 1) {
            couponView.setVisibility(View.GONE);
        } else {
            couponView.setVisibility(View.VISIBLE);
        }

        ViewGroup shop_ll = findViewById(R.id.shop_ll);
        if (itemJson.getString("shop_id") == null || itemJson.getString("shop_id").length() <= 0) {
            shop_ll.setVisibility(View.GONE);
        } else {
            // The shop icon is a square one eighth of the screen width (1080 gives 135 pixels).
            // That size is used for the URL width, the Glide override and the view's layout size.
            int margin = Tools.getInstance().screenWidth / 8;
            ImageView imageView_main = findViewById(R.id.shopImage);

            String url = itemJson.getString("shop_icon");
            // Without shop_icon a stock logo is used, chosen by whether item_url contains
            // "taobao"; this is a different test from the "tmall" check used for the mall label.
            if (url == null || url.length() < 1) {
                if (itemJson.getString("item_url") != null && itemJson.getString("item_url").contains("taobao")) {
                    url = "https://static.assets.example/tb_logo.png";
                } else {
                    url = "https://static.assets.example/tmalllogo.jpg";
                }
            }
            // setWidth and setInterlace from QiniuImageUtil rewrite the URL before it is loaded.
            url = setWidth(url, margin);
            url = setInterlace(url);
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(16));
            Glide.with(ItemDetailActivity.this).load(url).apply(options).override(margin, margin).into(imageView_main);
            ViewGroup.LayoutParams layoutParams = imageView_main.getLayoutParams();
            layoutParams.height = margin;
            layoutParams.width = margin;
            imageView_main.setLayoutParams(layoutParams);

            TextView shopName = findViewById(R.id.shopName);
            shopName.setText(itemJson.getString("shop_name"));
            ImageView shopLev = findViewById(R.id.shopLev);
            if (itemJson.getString("item_url") != null && itemJson.getString("item_url").contains("taobao")) {
                shopLev.setImageResource(R.drawable.taobaologo);
            } else {
                shopLev.setImageResource(R.drawable.tmall2);
            }
            TextView getAll = findViewById(R.id.get_all_shop_item);
            getAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ItemDetailActivity.this, ShopItemActivity.class);
                    intent.putExtra("shop_id", itemJson.getString("shop_id"));
                    intent.putExtra("item", itemJson.toJSONString());
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
            TextView shop_vp = findViewById(R.id.go_shop);
            shop_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            Tools.getInstance().ShowHud(ItemDetailActivity.this);
                            Map<String, Object> parameters = new HashMap<>();
                            parameters.put("shopid", itemJson.getString("shop_id"));
                            // Asks get_shop_link for the shop URL; on any failure the stored
                            // shop_url is opened instead.
                            LCCloud.<String>callFunctionInBackground("get_shop_link", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String result, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if (e == null && result != null && !result.equals("error")) {
                                        BuyUtil.ShowTaobaoByUrl(ItemDetailActivity.this, result);
                                    } else {
                                        BuyUtil.ShowTaobaoByUrl(ItemDetailActivity.this, itemJson.getString("shop_url"));
                                    }
                                }
                            }));
                        }
                    }, false, ItemDetailActivity.this);
                }
            });
        }
        // scrollView and contentLayout are assigned only here, and measureLayoutHeights and
        // releaseResources read them.
        scrollView = findViewById(R.id.scrollView);
        contentLayout = findViewById(R.id.ll_content);
        // Every scroll recolours the title bar through updateTitleAlpha.
        scrollView.setXMScrollListener(new MyScrollView.XMScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                updateTitleAlpha(scrollY);
            }
        });

        likeTabLayout = findViewById(R.id.like_title);
        // Tab 1 is the sales-sorted list, and any other tab is the default list. The sales tab
        // queries only while salesItems is empty, and it uses the current keyword, which the
        // default search chain may already have shortened. Once the tab has results, switching
        // back and forth just copies the cached list.
        likeTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getPosition() == 1) {
                    if (salesItems.size() < 1) {
                        Map<String, Object> parameters = new HashMap<>();
                        parameters.put("pid", Tools.getInstance().default_pid);
                        parameters.put("device_type", "UTDID");
                        parameters.put("device_value", Tools.getInstance().imei);
                        parameters.put("cat", itemJson.getString("taobao_cid"));
                        if (keyword != null && keyword.length() > 0) {
                            parameters.put("keyword", keyword);
                        }
                        parameters.put("page_size", "30");
                        parameters.put("page_no", "1");
                        parameters.put("sort", "total_sales_des");
                        parameters.put("is_coupon", "false");//是否优惠券商品
                        parameters.put("is_tmall", "false");//是否天猫商品
                        LCCloud.<String>callFunctionInBackground("getAiSearch", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
                            @Override
                            public void done(String result, LCException e) {
                                if (e == null && result != null && !result.equals("error")) {
                                    try {
                                        JSONObject resp = JSON.parseObject(result);
                                        if (resp.getIntValue("code") == 1) {
                                            JSONArray itemArr = resp.getJSONArray("data");
                                            salesItems.clear();
                                            displayedItems.clear();
                                            likeAdapter.setData(displayedItems);
                                            likeAdapter.notifyDataSetChanged();
                                            for (int i = 0; i < itemArr.size(); i++) {
                                                // Counts salesItems here; it grows in step with
                                                // displayedItems after both were cleared, so the cap
                                                // is the same 20.
                                                if (salesItems.size() >= 20) break;
                                                JSONObject itemJson = itemArr.getJSONObject(i);
                                                if (itemJson.getDoubleValue("itemendprice") < 0.1 || itemJson.getIntValue("itemsale") <= 0) {
                                                    continue;
                                                }
                                                LCObject lcObject = Tools.getInstance().convertJsonToLCObject(itemJson);
                                                salesItems.add(lcObject);
                                                displayedItems.add(lcObject);
                                            }
                                            // Only a non-empty keyword leaves something to narrow,
                                            // so with an empty keyword the short list is shown as
                                            // it is.
                                            if (displayedItems.size() < 20 && (keyword != null && keyword.length() > 0)) {
                                                searchSortedBySales();
                                            } else {
                                                Tools.getInstance().HideHud();
                                                likeAdapter.sortBySales = true;
                                                likeAdapter.setData(displayedItems);
                                                likeAdapter.notifyDataSetChanged();
                                                likeRecyclerView.scrollToPosition(0);
                                            }
                                        }
                                    } catch (JSONException err) {
                                        err.printStackTrace();
                                    }
                                }
                            }
                        }));
                    } else {
                        displayedItems.clear();
                        likeAdapter.setData(displayedItems);
                        likeAdapter.notifyDataSetChanged();
                        likeAdapter.sortBySales = true;
                        displayedItems.addAll(salesItems);
                        likeAdapter.setData(displayedItems);
                        likeAdapter.notifyDataSetChanged();
                        likeRecyclerView.scrollToPosition(0);
                    }
                } else {
                    // Any other tab restores the default list with sortBySales off.
                    displayedItems.clear();
                    likeAdapter.setData(displayedItems);
                    likeAdapter.notifyDataSetChanged();
                    likeAdapter.sortBySales = false;
                    displayedItems.addAll(defaultLikeItems);
                    likeAdapter.setData(displayedItems);
                    likeAdapter.notifyDataSetChanged();
                    likeRecyclerView.scrollToPosition(0);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // The similar items need a keyword and a category. get_split_word splits taobao_title, or
        // title when that is empty, and its first three words become keyword, so "a b c d" gives
        // "a b c"; a failed split leaves keyword as it was. When taobao_cid is missing it is
        // fetched with get_taobao_cid, falling back to "0" on failure, before searchByKeyword
        // starts the search chain.
        String search_name = itemJson.getString("taobao_title");
        if (search_name == null || search_name.length() < 1) {
            search_name = itemJson.getString("title");
        }
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("word", search_name);
        LCCloud.<String>callFunctionInBackground("get_split_word", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null && result != null && !result.equals("error")) {
                    String[] items = result.split(" ");
                    keyword = "";
                    for (int i = 0; i < items.length; i++) {
                        if (i >= 3) break;
                        if (i != 0) {
                            keyword += " ";
                        }
                        keyword += items[i];
                    }
                }
                if (itemJson.getString("taobao_cid") == null || itemJson.getString("taobao_cid").length() <= 0) {
                    Map<String, Object> params2 = new HashMap<>();
                    params2.put("itemid", itemJson.getString("item_id"));
                    LCCloud.<String>callFunctionInBackground("get_taobao_cid", params2).subscribe(buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String object, LCException e) {
                            if (e != null || object == null || object.equals("error")) {
                                object = "0";
                            }
                            try {
                                // Stored in the record, because the later searches read the
                                // category from there.
                                itemJson.put("taobao_cid", object);
                                searchByKeyword();
                            } catch (JSONException err) {
                                err.printStackTrace();
                                likeTabLayout.setVisibility(View.GONE);
                            }
                        }
                    }));
                } else {
                    searchByKeyword();
                }
            }
        }));
        // Records the item in the history each time it is bound.
        historyDao.addHistory(itemJson);
        // Must follow the lookups of contentLayout and goodDetailLayout, since it registers
        // listeners on both.
        measureLayoutHeights();

        ((ViewGroup) findViewById(R.id.commission_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().ShowDialogOneBtnContentLeft(ItemDetailActivity.this, "返现说明", "尽量不要使用淘宝发放的红包、淘金币、积分等，否则会导致返现减半甚至丢单");
            }
        });
        ((ViewGroup) findViewById(R.id.commission_vp2)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().ShowDialogOneBtnContentLeft(ItemDetailActivity.this, "返现说明", "这是一件的返现，买几件就返几倍");
            }
        });

        //选择按钮
        TextView select_view = findViewById(R.id.select_title);
        // The plan choice appears only when the record has promotionData. Otherwise the radio
        // buttons stay unassigned, and the plan checks in the buy, copy, share and coupon code
        // fall back to the item's own coupon.
        JSONObject promotionData = itemJson.getJSONObject("promotionData");
        if (promotionData != null) {
            select_view.setVisibility(View.VISIBLE);
            //方案1
            TextView fname1 = findViewById(R.id.fanan_title);
            fname1.setText("买1件");
            fanan1Check = findViewById(R.id.fanan1_check);
            fanan1Check.setVisibility(View.VISIBLE);
            // The two buttons mirror each other, so one of them stays checked. Checking plan one
            // unchecks plan two, whose listener then checks plan one again; plan one is already
            // checked, so no further change event fires and the chain stops.
            fanan1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        fanan2Check.setChecked(false);
                    } else {
                        fanan2Check.setChecked(true);
                    }
                }
            });
            //方案2
            fanan2Check = findViewById(R.id.fanan2_check);
            fanan2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        fanan1Check.setChecked(false);
                    } else {
                        fanan1Check.setChecked(true);
                    }
                }
            });
            ViewGroup fanan1_vp = findViewById(R.id.fanan1_vp);
            // Tapping a whole row selects its plan.
            fanan1_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fanan1Check.setChecked(true);
                    fanan2Check.setChecked(false);
                }
            });
            ViewGroup fanan2_vp = findViewById(R.id.fanan2_vp);
            fanan2_vp.setVisibility(View.VISIBLE);
            fanan2_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fanan1Check.setChecked(false);
                    fanan2Check.setChecked(true);
                }
            });

            TextView fname2 = findViewById(R.id.fanan_title2);
            fname2.setText(promotionData.getString("desc"));
            // A coupon-type promotion shows its own coupon in the second block. Otherwise the
            // item's coupon is repeated there when it is above 0; when neither holds, the block
            // keeps its layout visibility.
            if (promotionData.getString("type").equals("coupon")) {
                ViewGroup coupon_vp2 = findViewById(R.id.couponView_bg2);
                coupon_vp2.setVisibility(View.VISIBLE);
                //quan
                TextView quan_view2 = findViewById(R.id.quan_price2);
                String quanStr2 = String.format(Locale.CHINESE, "¥ %d", promotionData.getIntValue("quan_price"));
                SpannableString quanSpan2 = new SpannableString(quanStr2);
                quanSpan2.setSpan(new RelativeSizeSpan(1.3f), 2, quanSpan2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                quan_view2.setText(quanSpan2);
            } else if (itemJson.getIntValue("quan_price") > 0) {
                ViewGroup coupon_vp2 = findViewById(R.id.couponView_bg2);
                coupon_vp2.setVisibility(View.VISIBLE);
                //quan
                TextView quan_view2 = findViewById(R.id.quan_price2);
                String quanStr2 = String.format(Locale.CHINESE, "¥ %d", itemJson.getIntValue("quan_price"));
                SpannableString quanSpan2 = new SpannableString(quanStr2);
                quanSpan2.setSpan(new RelativeSizeSpan(1.3f), 2, quanSpan2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
                quan_view2.setText(quanSpan2);
            }

            TextView commision_view2 = findViewById(R.id.commission2);
            String commissionStr2 = String.format(Locale.CHINESE, "¥ %s", Tools.getInstance().getShowNumStr32(promotionData.getDoubleValue("fanli")));
            SpannableString commissionSpan2 = new SpannableString(commissionStr2);
            commissionSpan2.setSpan(new RelativeSizeSpan(1.3f), 2, commissionStr2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
            commision_view2.setText(commissionSpan2);

            TextView commissionDesc_view2 = findViewById(R.id.commission_desc2);
            // Share saved under plan two: the price minus the promotion's discount_price, plus its
            // fanli, over the price. A price of 100, a discount price of 80 and a fanli of 5 give
            // 25.0.
            double commission_desc2 = (itemJson.getDoubleValue("price") - promotionData.getDoubleValue("discount_price") + promotionData.getDoubleValue("fanli")) / itemJson.getDoubleValue("price") * 100;
            String colorContent2 = String.format(Locale.CHINESE, "比直接买省%.1f%%", commission_desc2);
            SpannableString spannableString22 = new SpannableString(colorContent2);
            spannableString22.setSpan(new ForegroundColorSpan(Color.RED), 4, colorContent2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString22.setSpan(new StyleSpan(Typeface.BOLD), 4, colorContent2.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
            commissionDesc_view2.setText(spannableString22);
        } else {
            select_view.setVisibility(View.GONE);
        }
    }

    /**
     * Entry point once itemJson is known, either directly from initView or after the
     * getTaobaoItemData reply. It repeats the guard and the hudPending flag, then delegates to
     * bindDetailViews.
     */
    void renderItem() {
        if (!FixMemLeak.ActivityNoDestory(ItemDetailActivity.this)) {
            return;
        }
        hudPending = true;
        if (itemJson == null) {
            return;
        }
        bindDetailViews();
    }


    // 变色
    public void updateTitleAlpha(int scrollY) {
        // Fades the title text, the title bar and the status bar in over contentHeight pixels of
        // scroll: with contentHeight 2000, a scrollY of 500 gives alpha 0.25, which is 63 out of
        // 255. At the top or above, everything is transparent. While contentHeight is still 0 or
        // negative, any positive scroll goes straight to fully opaque.
        if (scrollY <= 0)//滑动到顶部的时候，隐藏
        {
            titleNameView.setTextColor(Color.argb(0, 0, 0, 0));
            goodDetailLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(ItemDetailActivity.this, 0, null);
        } else {
            if (scrollY > 0 && scrollY <= contentHeight) {
                //滑动到中间时，逐渐显示
                float alpha = (float) scrollY / contentHeight;
                int alpha255 = (int) (alpha * 255.0f);
                titleNameView.setTextColor(Color.argb(alpha255, 0, 0, 0));
                goodDetailLayout.setBackgroundColor(Color.argb(alpha255, 255, 255, 255));
                StatusBarUtil.setTranslucentForImageView(ItemDetailActivity.this, alpha255, null);
            } else {
                //滑动超过中间，完全显示
                titleNameView.setTextColor(Color.argb(255, 0, 0, 0));
                goodDetailLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
                StatusBarUtil.setTranslucentForImageView(ItemDetailActivity.this, 255, null);
            }
        }
    }

    /**
     * Plan radio buttons; both stay null unless the record has promotionData, which is why reads
     * outside bindDetailViews check fanan2Check for null.
     */
    private RadioButton fanan1Check;
    private RadioButton fanan2Check;
    private MyScrollView scrollView;
    private LinearLayout contentLayout;
    /**
     * Similar-item tab bar; it is assigned in bindDetailViews and hidden when the default search
     * fails.
     */
    private TabLayout likeTabLayout;

    /**
     * Reads the intent extras: the item id, and an optional caller coupon (quan_price, quan_id,
     * discount_price, price) that initView sends with the item request. The numeric extras default
     * to 0.
     */
    @Override
    protected void initData() {
        super.initData();
        itemId = getIntent().getStringExtra("item_id");
        historyDao = new HistoryDao(this);
        favouriteDao = new FavouriteDao(this);
        isSearch = getIntent().getBooleanExtra("is_search", false);
        quanPrice = getIntent().getIntExtra("quan_price", 0);
        quanId = getIntent().getStringExtra("quan_id");
        discountPrice = getIntent().getDoubleExtra("discount_price", 0);
        price = getIntent().getDoubleExtra("price", 0);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        //初始化猜你喜欢
        likeRecyclerView = findViewById(R.id.youlike);
        // Nested scrolling is off, so the grid scrolls together with the outer scroll view.
        likeRecyclerView.setHasFixedSize(true);
        likeRecyclerView.setNestedScrollingEnabled(false);
        MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        likeRecyclerView.setLayoutManager(layoutManager);
        // The adapter is built around displayedItems itself, the list that all the search code
        // clears and refills.
        likeAdapter = new ItemLikeRecyclerViewAdapter(displayedItems);
        likeRecyclerView.setAdapter(likeAdapter);
        // Cancels the Glide load of each recycled item image while the screen is alive.
        likeRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (FixMemLeak.ActivityNoDestory(ItemDetailActivity.this)) {
                    ImageView iv = holder.itemView.findViewById(R.id.itemImage);
                    if (iv != null) {
                        Glide.with(ItemDetailActivity.this).clear(iv);
                    }
                }
            }
        });

        //init banner
        banner = (Banner) findViewById(R.id.banner_1);
        ViewGroup.LayoutParams layoutParams = banner.getLayoutParams();
        // A height equal to the screen width makes the banner square.
        layoutParams.height = Tools.getInstance().screenWidth;
        banner.setLayoutParams(layoutParams);

        goodDetailLayout = findViewById(R.id.ll_good_detail);
        //最开始的状态为透明
        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        //标题栏顶部留出状态栏的高度
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) goodDetailLayout.getLayoutParams();
        // The status bar is drawn over the content, so the title bar is pushed down by the status
        // bar's height.
        layoutParams2.setMargins(0, getStatusBarHeight(), 0, 0);
        goodDetailLayout.setLayoutParams(layoutParams2);

        titleNameView = findViewById(R.id.title_name_tv);
        // The title text starts invisible and is faded in by updateTitleAlpha.
        titleNameView.setTextColor(Color.argb(0, 0, 0, 0));

        //返回
        ImageButton backFinish = findViewById(R.id.back_btn);
        backFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        //加入对比
        TextView addCompare = findViewById(R.id.addCompare);
        addCompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps until the record has loaded.
                if (itemJson == null) return;
                // Uses the same id rule as the help query: item_id2 or item_id, with any prefix up
                // to the first hyphen removed. The item is added to the shared compare list only
                // if no stored entry has that id.
                String item_id = itemJson.getString("item_id2");
                if (item_id != null && item_id.length() >= 1) {

                } else {
                    item_id = itemJson.getString("item_id");
                }
                if (item_id.contains("-")) {
                    item_id = item_id.substring(item_id.indexOf("-") + 1);
                }
                int i = 0;
                for (; i < Tools.getInstance().mCompareItems.size(); i++) {
                    String item = Tools.getInstance().mCompareItems.get(i);
                    String itemId = Tools.getInstance().getItemIdByJsonStr(item);
                    if (itemId.equals(item_id)) {
                        break;
                    }
                }
                // The loop stops early only on a match, so an index below the size means the item
                // is a duplicate.
                if (i < Tools.getInstance().mCompareItems.size()) {
                    Tools.getInstance().ShowToast(ItemDetailActivity.this, "不要重复添加对比商品");
                    return;
                }
                Tools.getInstance().mCompareItems.add(itemJson.toString());
                Tools.getInstance().ShowToast(ItemDetailActivity.this, "已加入对比");
            }
        });
        //打开对比
        TextView openCompare = findViewById(R.id.openCompare);
        openCompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemDetailActivity.this, CompareActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ImageView kefu = findViewById(R.id.kefu);
        kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().openKefu(ItemDetailActivity.this, "app_kefu");
            }
        });


        // With no record yet, the item is loaded from getTaobaoItemData; a missing item id closes
        // the screen.
        if (itemJson != null) {
            renderItem();
        } else {
            if (itemId != null && itemId.length() > 0) {
                Map<String, Object> parameters = new HashMap<>();
                parameters.put("item_id", itemId);
                // The caller's coupon is sent only when both a quan_id and a positive discount
                // price came in.
                if (quanId != null && quanId.length() > 0 && discountPrice > 0) {
                    parameters.put("quan_id", quanId);
                    parameters.put("discount_price", discountPrice);
                    parameters.put("quan_price", quanPrice);
                }
                LCCloud.<String>callFunctionInBackground("getTaobaoItemData", parameters).subscribe(buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        if (e == null && result != null) {
                            try {
                                JSONObject jsonObject = JSON.parseObject(result);
                                // This function reports success with code 0, while getAiSearch
                                // uses 1.
                                if (jsonObject.getIntValue("code") == 0) {
                                    jsonObject = jsonObject.getJSONObject("itemData");
                                    // Builds the record with the field names the rest of the
                                    // screen reads. title comes from taobao_title, item_id keeps
                                    // the caller's id while item_id2 holds the server's, and rate
                                    // is stored as tkRate.
                                    JSONObject json = new JSONObject();
                                    json.put("image", jsonObject.getString("image"));
                                    json.put("sell_num", jsonObject.getIntValue("sell_num"));
                                    json.put("title", jsonObject.getString("taobao_title"));
                                    json.put("shop_name", jsonObject.getString("shop_name"));
                                    json.put("shop_type", jsonObject.getString("shop_type"));
                                    json.put("item_url", jsonObject.getString("item_url"));
                                    json.put("item_id", itemId);
                                    json.put("item_id2", jsonObject.getString("item_id"));
                                    json.put("taobao_pics", jsonObject.getString("taobao_pics"));
                                    json.put("price", jsonObject.getDoubleValue("price"));
                                    json.put("shop_url", jsonObject.getString("shop_url"));
                                    json.put("shop_id", jsonObject.getString("shop_id"));
                                    json.put("taobao_cid", jsonObject.getString("taobao_cid"));
                                    json.put("tkRate", jsonObject.getDoubleValue("rate"));
                                    String shop_icon = jsonObject.getString("shop_icon");
                                    if (shop_icon != null && shop_icon.length() > 0) {
                                        json.put("shop_icon", jsonObject.getString("shop_icon"));
                                    }
                                    JSONObject promotionData = jsonObject.getJSONObject("promotionData");
                                    if (promotionData != null) {
                                        json.put("promotionData", promotionData);
                                    }
                                    if (jsonObject.getJSONArray("promotion_tags") != null) {
                                        json.put("promotion_tags", jsonObject.getJSONArray("promotion_tags"));
                                    }
                                    json.put("fanli", jsonObject.getDoubleValue("fanli"));
                                    json.put("activity_id", jsonObject.getString("activity_id"));
                                    Calendar calendar = new GregorianCalendar();
                                    String date = jsonObject.getString("coupon_end_time");
                                    // coupon_end_time is parsed as yyyy-MM-dd HH:mm:ss. A parse
                                    // failure leaves the calendar at the current time, and a
                                    // missing or short value gives a week from now.
                                    if (date != null && date.length() > 5) {
                                        // 字符串 --> Date
                                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
                                        try {
                                            Date date2 = formatter.parse(date);
                                            calendar.setTime(date2);
                                        } catch (ParseException ex) {
                                            ex.printStackTrace();
                                        }
                                        json.put("quan_end_time", calendar.getTime());
                                    } else {
                                        Date today = new Date();
                                        calendar.setTime(today);
                                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                                        json.put("quan_end_time", calendar.getTime());
                                    }
                                    json.put("quan_price", jsonObject.getIntValue("quan_price"));
                                    json.put("discount_price", jsonObject.getDoubleValue("discount_price"));

                                    // The best server coupon is the larger of the item's
                                    // quan_price and a coupon-type promotion's quan_price. The
                                    // caller's coupon wins only when it is larger still, has a
                                    // positive discount price and has a quan_id longer than 3
                                    // characters; it then replaces activity_id, discount_price,
                                    // quan_price and price. A server value of 5 and a promotion of
                                    // 8 against a caller's 10 picks the caller's values.
                                    int quan_price = jsonObject.getIntValue("quan_price");
                                    if (promotionData != null) {
                                        String typeStr = promotionData.getString("type");
                                        if (typeStr != null && typeStr.equals("coupon")) {
                                            int quan_price2 = promotionData.getIntValue("quan_price");
                                            if (quan_price2 > quan_price) {
                                                quan_price = quan_price2;
                                            }
                                        }
                                    }
                                    if (quan_price < quanPrice && discountPrice > 0 && quanId != null && quanId.length() > 3) {
                                        json.put("activity_id", quanId);
                                        json.put("discount_price", discountPrice);
                                        json.put("quan_price", quanPrice);
                                        json.put("price", price);
                                    }
                                    // itemJson is assigned only after the record is complete, so
                                    // bindDetailViews never sees a partial one.
                                    itemJson = json;

                                    renderItem();
                                } else {
                                    // Any other code closes the screen with the server's msg.
                                    finishWithToast(jsonObject.getString("msg"));
                                }
                            } catch (JSONException err) {
                                err.printStackTrace();
                                finishWithToast("网络错误，请重试 或 联系客服");
                            }
                        } else {
                            finishWithError(e);
                        }
                    }
                }));
            } else {
                finishWithToast("请重试");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down the banner, the scroll listener and the WebView before the base class runs
        // its own onDestroy.
        releaseResources();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the slide-out animation; false is returned for every key,
        // back included.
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
        // Hides any HUD still showing when the screen returns, but only once an item has been
        // bound.
        if (hudPending) {
            Tools.getInstance().HideHud();
        }
    }
}
