/*
 * Shows one mall goods item as a detail page: it reads the item from intent extras or fetches it
 * by id, refreshes it through the `pdd_api` cloud function, and then builds the whole screen in
 * `setupViews`. The `item` JSON object is the shared state that every button, price label, history
 * write and cloud call reads. `initView` must finish loading before `setupViews` runs, because
 * `setupViews` reads `item` straight away and installs the click handlers, the image gallery, the
 * fading title bar and the recommendation list. Purchase, share and helper actions first pass
 * through login, auth or binding helpers, which run the given callback once their check succeeds.
 * Recommendations come from a keyword search built from the title, with a related-goods query as
 * the fallback.
 */
package com.daltatro.xiami.view.pdd;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.jaeger.library.StatusBarUtil;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.dao.HistoryDao;
import com.daltatro.xiami.dao.QueryDao;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.CompareActivity;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.me.FavouriteActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.MyBaseActivity;
import com.daltatro.xiami.widget.MyScrollView;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.util.BannerUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import q.rorbin.badgeview.QBadgeView;

/**
 * Activity for one goods item; `headerHeight`, `item` and the cached links are filled in during
 * setup and read later by scroll and click callbacks.
 */
public class PDDItemDetailActivity extends MyBaseActivity {

    /**
     * Wraps the same `recommendItems` list that the loaders clear and refill, so calling
     * `notifyDataSetChanged` after a refill is enough to redraw it.
     */
    private PddItemLikeRecyclerViewAdapter likeAdapter;
    private RecyclerView likeRecyclerView;
    private ImageView notCollectView;
    private MyScrollView scrollView;
    /**
     * Scroll distance over which the title bar fades from clear to opaque: the content height
     * minus the title bar height and the status bar height.
     */
    private int headerHeight;
    private LinearLayout contentLayout;
    private RelativeLayout goodDetailLayout;
    private TextView titleNameView;
    private FavouriteDao favouriteDao;
    private HistoryDao historyDao;
    private ImageView couponView;
    /**
     * Current goods JSON, parsed from the "data" extra and then replaced by the server's detail
     * result; it stays null if neither source gives an item.
     */
    private JSONObject item = null;
    private Banner bannerView;
    /**
     * Gallery URLs collected by `setupViews`, used both for the banner and for the stacked
     * full-width images below it.
     */
    private List<String> imageUrls = new ArrayList<>();
    /**
     * Promotion link cached after the first successful fetch, so later copy taps skip the network.
     */
    private  String shareLink = null;
    /**
     * Helper share URL cached after the cloud function returns it, so later taps share again
     * without another order query.
     */
    private  String helpShareUrl = null;
    private ViewGroup doubleVp = null;
    /**
     * Set when the page was opened from search; it also adds the item to the query history and
     * posts an event.
     */
    private Boolean fromSearch = false;
    /**
     * Goods id from the "goodsid" extra; when present, `initView` fetches the item by this id
     * instead of using the "data" extra.
     */
    private String goodsId = null;
    /**
     * Backing list for `likeAdapter`; each loader clears it and refills it with at most 9 entries.
     */
    private List<JSONObject> recommendItems = new ArrayList<>();

    //获取手机状态栏高度
    private int getStatusBarHeight() {
        // Looks up the platform dimension by name; if it is missing the id is 0 and
        // `getDimensionPixelSize` throws `Resources.NotFoundException`.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Measures the fade distance once, after layout: the first listener stores the content height,
     * and the second subtracts the title bar and status bar heights from whatever `headerHeight`
     * holds at that moment.
     */
    private void setupScrollListeners() {
        // Each listener removes itself after its first call, so the measurement is taken once and
        // later layout passes cannot subtract again.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //获取内容区域高度
                headerHeight = contentLayout.getHeight();
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Example: content 3000 px, title bar 150 px, status bar 60 px gives a `headerHeight` of
        // 3000 - 150 - 60 = 2790 px.
        goodDetailLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //减去toolbar和状态栏高度
                headerHeight = headerHeight - goodDetailLayout.getHeight() - getStatusBarHeight();
                goodDetailLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Builds a search keyword by sending the title to the `get_split_word` cloud function, then
     * searches with it; any failure along the way falls back to `loadRecommend`.
     */
    private void loadSearchRecommend() {
        Map<String, Object> params = new HashMap<>();
        params.put( "word" , item.getString("title"));
        LCCloud.<String>callFunctionInBackground("get_split_word", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                // The word splitter signals failure either with an exception or with the literal
                // result "error".
                if (e == null && result !=null && !result.equals("error")) {
                    // The result is a space-separated word list; only the first three words are
                    // kept. For example, "a b c d e" becomes the keyword "a b c".
                    String[] titles = result.split(" ");

                    String title = "";
                    for (int i=0;i< titles.length;i++) {
                        if (i  > 2) break;
                        if (i  != 0) title += " ";
                        title += titles[i];
                    }
                    Map<String, Object> params = new HashMap<>();
                    params.put( "api_type" , "SEARCH_ITEMS_3");
                    params.put( "keyword" , title);
                    params.put( "page" , "1"); params.put( "page_size" , "10");
                    params.put( "order_by" , "6"); params.put("with_coupon", "false");
                    // Searches for 10 items on the first page, sorted with order code 6 and
                    // without requiring a coupon; the parameter values are sent as strings.
                    LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String result2, LCException e2) {
                            Tools.getInstance().HideHud();
                            if (e2 == null && result2 != null) {
                                // "beian" and "error" are both treated as unusable results and
                                // send the flow to the related-goods query.
                                if (result2.equals("beian") || result2.equals("error")) {
                                    loadRecommend();
                                } else {
                                    try {
                                        JSONArray goodsList = JSON.parseArray(result2);
                                        // A search only replaces the list if it returns more than
                                        // 6 goods; with 6 or fewer, `loadRecommend` is used
                                        // instead.
                                        if (goodsList !=null && goodsList.size() > 6)
                                        {
                                            //将数据添加到adapter中
                                            recommendItems.clear();
                                            likeAdapter.setData(recommendItems);
                                            likeAdapter.notifyDataSetChanged();
                                            for (int i = 0; i < goodsList.size(); i++) {
                                                // Caps the list at 9 entries, which fills three rows
                                                // of the three-column grid.
                                                if (recommendItems.size() >= 9) break;
                                                JSONObject goods = goodsList.getJSONObject(i);
                                                recommendItems.add(goods);
                                            }
                                            likeAdapter.setData(recommendItems);
                                            likeAdapter.notifyDataSetChanged();
                                        }
                                        else
                                            loadRecommend();
                                    }
                                    catch(JSONException ee) {
                                        loadRecommend();
                                    }
                                }
                            }
                            else {
                                loadRecommend();
                            }
                        }
                    }));
                }
                else loadRecommend();

            }
        }));
    }

    /**
     * Fallback recommendation source: asks `pdd_api` for up to 9 goods related to this item's
     * `goods_sign`. On failure it leaves the current list untouched and only prints parse errors.
     */
    private void loadRecommend() {
        Map<String, Object> params = new HashMap<>();
        params.put( "goods_sign" , item.getString("goods_sign"));
        params.put( "api_type" , "RECOMMEND_GOODS_QUERY");
        params.put( "limit" , "9");
        params.put( "offset" , "0");
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                // Unlike the search path, this path accepts any non-null array, including an empty
                // one, which clears the grid.
                if (e == null && result !=null && !result.equals("error")) {
                    try {
                        JSONArray goodsList = JSON.parseArray(result);
                        if (goodsList !=null)
                        {

                            recommendItems.clear();
                            likeAdapter.setData(recommendItems);
                            likeAdapter.notifyDataSetChanged();
                            //将数据添加到adapter中

                            for (int i = 0; i < goodsList.size(); i++) {
                                if (recommendItems.size() >= 9) break;
                                JSONObject goods = goodsList.getJSONObject(i);
                                recommendItems.add(goods);
                            }
                            likeAdapter.setData(recommendItems);
                            likeAdapter.notifyDataSetChanged();
                        }
                    }
                    catch(JSONException ee) {
                        ee.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * Fills the whole page from `item`, so `item` must be non-null on entry. It also records the
     * visit in history and starts the recommendation load.
     */
    void setupViews() {
        notCollectView = findViewById(R.id.not_collect_tv);
        // The filled favourite icon reflects whether the item is already stored in favourites.
        if (favouriteDao.isHasPDDHistory(item)) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.shoucans);
            notCollectView.setImageDrawable(drawable);
        }
        findViewById(R.id.fav_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap on the favourite button stores the item; later taps open the
                // favourites list instead of removing it.
                if (favouriteDao.isHasPDDHistory(item)) {
                    Intent intent1 = new Intent(PDDItemDetailActivity.this, FavouriteActivity.class);
                    startActivity(intent1);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
                else {
                    favouriteDao.addPDDHistory(item);
                    Drawable drawable = ContextCompat.getDrawable(PDDItemDetailActivity.this, R.drawable.shoucans);
                    notCollectView.setImageDrawable(drawable);
                    Tools.getInstance().ShowToast(PDDItemDetailActivity.this, "收藏好了");
                }
            }
        });
        findViewById(R.id.share_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing and copying only proceed once `PddAuthUtils` calls `onauth`; the share
                // page receives the whole item as a JSON string.
                PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        Intent intent1 = new Intent(PDDItemDetailActivity.this, PDDShareActivity.class);
                        intent1.putExtra("item", item.toJSONString());
                        startActivity(intent1);
                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, PDDItemDetailActivity.this);
            }
        });
        findViewById(R.id.copy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        copyShareLink();
                    }
                }, PDDItemDetailActivity.this);
            }
        });

        TextView buyButton = findViewById(R.id.buy_immediately_bt);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Buying needs a logged-in user; `claimCoupon` runs from the login callback.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                    claimCoupon();
                }
                }, PDDItemDetailActivity.this);
            }
        });

        ViewGroup fanli_vp = findViewById(R.id.fanli_vp);
        // The rebate help banner only appears when the item has a `predict_promotion_rate` key and
        // its value is below 0.01.
        if (item.containsKey("predict_promotion_rate") && item.getFloatValue("predict_promotion_rate") < 0.01) {
            fanli_vp.setVisibility(View.VISIBLE);
            fanli_vp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(PDDItemDetailActivity.this, SelItemWeb.class);
                    in.putExtra("websiteUrl", "https://rebate-app.example/pddfanli.html");
                    startActivity(in);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
        }

        LCObject user = LCUser.getCurrentUser();
        // A buyer counts as new when nobody is logged in or the user's `jiesuan_order_num` is
        // below 1; new buyers get a badge on the bottom bar.
        boolean isNewBuyer = user == null || user.getInt("jiesuan_order_num") < 1;
        if (isNewBuyer) {
            ViewGroup botBar = findViewById(R.id.bot_bar);
            QBadgeView badgeView = new QBadgeView(this);
            badgeView.bindTarget(botBar)
                    .setBadgeBackgroundColor(Color.BLACK)
                    .setBadgeGravity(Gravity.END | Gravity.TOP)
                    .setBadgeText("首单额外再奖2元");
        }

        // Price after the coupon. Example: price 100 and `coupon_discount` 10 give a fee of 90.
        double fee = item.getDoubleValue("price") - item.getDoubleValue("coupon_discount");
        double commission = item.getDoubleValue("fanli");
        String commissionStr = Tools.getInstance().getShowNumStr32(commission);
        // The buy button shows the rebate amount taken from the item's `fanli` field.
        buyButton.setText(String.format(Locale.CHINESE, "立即领取,🧧约返%s元", commissionStr));
        bannerView = findViewById(R.id.banner_1);
        ViewGroup.LayoutParams lp = bannerView.getLayoutParams();
        // Sets the banner height to the screen width, which makes the banner square.
        lp.height = Tools.getInstance().screenWidth;
        bannerView.setLayoutParams(lp);
        contentLayout = findViewById(R.id.ll_content);
        String desc = item.getString("desc");
        String shopName = item.getString("mall_name");
        // A `desc` longer than 5 characters is taken to mean the item already has full details, so
        // images are built from local data; otherwise `GET_ITEM_DETAIL` is fetched first.
        if (desc !=null && desc.length() > 5) {
            JSONArray gallery = item.getJSONArray("goods_gallery_urls");
            //添加默认图片
            if (gallery !=null) {
                for (int i = 0; i < gallery.size();i++) {
                    imageUrls.add(gallery.getString(i));
                }
            }
            else if (item.getString("image") !=null){
                imageUrls.add(item.getString("image"));
            }
            //遍历集合创建图片视图并设置适配参数
            int margin = BannerUtils.dp2px(10);
            // Each gallery URL also gets a full-width image below the banner, with 10 dp side
            // margins and wrap-content height.
            for (int i = 0; i < imageUrls.size(); i++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.leftMargin = margin;
                params.rightMargin = margin;
                ImageView itemView = new ImageView(this);
                itemView.setBackgroundColor(Color.WHITE);
                GlideApp.with(this).load(imageUrls.get(i)).into(itemView);
                contentLayout.addView(itemView, params);
            }
            bannerView.addBannerLifecycleObserver(this)
                    .setAdapter(new GlideImageAdapter(imageUrls))
                    .isAutoLoop(false)
                    .setIndicator(new CircleIndicator(this))
                    .start();
        }
        else {
            // Detail request keyed by `goods_sign`. The callback writes `desc` and the gallery
            // back into `item`, so a later rebuild or share sees the full details.
            Map<String, Object> params = new HashMap<>();
            params.put( "goods_id" , item.getString("goods_sign"));
            params.put( "api_type" , "GET_ITEM_DETAIL");
            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    // On success only the gallery is added to `imageUrls`; if the gallery is null,
                    // no image is added at all.
                    if (e == null && result !=null && !result.equals("error")) {
                        if (item !=null) {
                            try {
                                JSONObject res = null;
                                res = JSON.parseObject(result);
                                String desc = res.getString("desc");
                                item.put("desc", desc);
                                JSONArray gallery = res.getJSONArray("goods_gallery_urls");
                                if (gallery !=null) {
                                    item.put("goods_gallery_urls", gallery);
                                    for (int i = 0; i < gallery.size();i++) {
                                        imageUrls.add(gallery.getString(i));
                                    }
                                }
                                // Loads the shop logo only when the item has a shop name of at
                                // least 2 characters and the activity is still alive, since Glide
                                // needs a live activity.
                                if (shopName !=null && shopName.length() > 1 && !Tools.getInstance().isActivityDestory(PDDItemDetailActivity.this)) {
                                    ImageView shopImage = findViewById(R.id.shopImage);
                                    GlideApp.with(PDDItemDetailActivity.this).load(res.getString("mall_img_url")).into(shopImage);
                                }
                            }
                            catch(JSONException ee) {
                                ee.printStackTrace();
                            }
                        }

                    }
                    else if (item !=null && item.getString("image") !=null){
                        // When the request fails, the single `image` field becomes the only
                        // picture.
                        imageUrls.add(item.getString("image"));
                    }

                    int margin = BannerUtils.dp2px(10);
                    for (int i = 0; i < imageUrls.size(); i++) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                        );
                        params.leftMargin = margin;
                        params.rightMargin = margin;
                        ImageView itemView = new ImageView(PDDItemDetailActivity.this);
                        itemView.setBackgroundColor(Color.WHITE);
                        // The activity may have been destroyed while the request was in flight, so
                        // views are added and Glide loads only while it is still alive.
                        if (!Tools.getInstance().isActivityDestory(PDDItemDetailActivity.this)) {
                            GlideApp.with(PDDItemDetailActivity.this).load(imageUrls.get(i)).into(itemView);
                            contentLayout.addView(itemView, params);
                        }
                    }
                    if (!Tools.getInstance().isActivityDestory(PDDItemDetailActivity.this))
                        bannerView.addBannerLifecycleObserver(PDDItemDetailActivity.this)
                                .setAdapter(new GlideImageAdapter(imageUrls))
                                .setIndicator(new CircleIndicator(PDDItemDetailActivity.this))
                                .isAutoLoop(false)
                                .start();
                }
            }));
        }
        // Everything from here down runs right away, before either image path finishes.
        TextView titleTextView = findViewById(R.id.title);
        titleTextView.setText(item.getString("title"));
        TextView malltv = findViewById(R.id.mall);
        String mallText = "  拼多多";
        SpannableString ss = new SpannableString(mallText);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.pdd_logo);
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        // The image span replaces the leading space at index 0 with the mall logo, drawn at 40 by
        // 40 pixels.
        ss.setSpan(imageSpan, 0, 1, 1);
        malltv.setText(ss);

        TextView infoTextView = findViewById(R.id.item_info);
        // A non-empty `sales_tip` string from the server is shown as is; otherwise the label is
        // built from `sell_num`.
        if (item.getString("sales_tip") !=null && item.getString("sales_tip").length() > 0)
            infoTextView.setText("月销" + item.getString("sales_tip"));
        else {
            String salesStr = "月销" +item.getIntValue("sell_num");
            // At 10000 sales or more, the count is scaled to units of ten thousand with one
            // decimal. For example, 25000 is shown as 2.5 with the ten-thousand unit.
            if (item.getIntValue("sell_num") >= 10000){
                salesStr = String.format(Locale.CHINESE, "月销 %.1f万", (item.getIntValue("sell_num") / 10000.0));
            }
            infoTextView.setText(salesStr);
        }
        ViewGroup shopLL = findViewById(R.id.shop_ll);
        if (shopName !=null && shopName.length() > 1) {
            TextView shopNameTV = findViewById(R.id.shopName);
            shopNameTV.setText(shopName);
        } else
            shopLL.setVisibility(View.GONE);
        TextView ogPriceTV = findViewById(R.id.ogPrice);
        // The original price is drawn struck through, to contrast with the final price below it.
        String ogPriceStr = String.format(Locale.CHINESE, "¥%s", Tools.getInstance().getShowNumStr(item.getDoubleValue("price")));
        ogPriceTV.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中划线
        ogPriceTV.getPaint().setAntiAlias(true);//抗锯齿
        ogPriceTV.setText(ogPriceStr);

        TextView priceTV = findViewById(R.id.price);
        // Final price is the fee minus the rebate. Example: 100 - 10 - 5 = 85.
        String priceStr = String.format(Locale.CHINESE, "¥ %s", Tools.getInstance().getShowNumStr2(fee - item.getDoubleValue("fanli")));
        SpannableString spannableString = new SpannableString(priceStr);
        // Indices 0 to 2 cover the currency sign and its space, which are drawn at half size.
        spannableString.setSpan(new RelativeSizeSpan(0.5f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceTV.setText(spannableString);

        TextView commissionTV = findViewById(R.id.commission);
        String strCommission = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        strCommission = String.format(Locale.CHINESE, "¥ %s", strCommission);
        SpannableString ss2 = new SpannableString(strCommission);
        // Enlarges only the number after the two-character currency prefix.
        ss2.setSpan(new RelativeSizeSpan(1.3f), 2, ss2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commissionTV.setText(ss2);
        couponView = findViewById(R.id.couponView);
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                    claimCoupon();
                }
                }, PDDItemDetailActivity.this);
            }
        });

        findViewById(R.id.jd_tip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(PDDItemDetailActivity.this, SelItemWeb.class);
                in.putExtra("websiteUrl", "https://rebate-app.example/pddfanli.html");
                startActivity(in);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        TextView couponCountTV = findViewById(R.id.quan_price);
        // The coupon amount is read as an int, so a fractional discount is truncated.
        String couponName = String.format(Locale.CHINESE, "¥ %d", item.getIntValue("coupon_discount"));
        SpannableString spannableString2 = new SpannableString(couponName);
        spannableString2.setSpan(new RelativeSizeSpan(1.3f), 2, couponName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        couponCountTV.setText(spannableString2);
        ViewGroup couponViewBg = findViewById(R.id.couponView_bg);
        // Hides the coupon block when the discount truncates to 0.
        if (item.getIntValue("coupon_discount") < 1)
            couponViewBg.setVisibility(View.GONE);
        TextView commissionDesc = findViewById(R.id.commission_desc);
        double commi_percent = 0;
        // Saving percentage is (rebate + coupon) / price * 100. Example: (5 + 10) / 100 * 100 =
        // 15.0. When the price is not positive it stays 0, which avoids dividing by zero.
        if(item.getDoubleValue("price") > 0)
            commi_percent = (item.getDoubleValue("fanli") + item.getIntValue("coupon_discount")) / item.getDoubleValue("price") * 100;
        String saveText = String.format(Locale.CHINESE,"比直接买省%.1f%%", commi_percent);
        SpannableString spannableString3 = new SpannableString(saveText);
        // From index 4 to the end, the text is red and bold, so the percentage stands out.
        spannableString3.setSpan(new ForegroundColorSpan(Color.RED), 4, saveText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString3.setSpan(new StyleSpan(Typeface.BOLD), 4, saveText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commissionDesc.setText(spannableString3);

        TextView doubleTip3 = findViewById(R.id.double_tip3);
        QBadgeView qBadgeView4 = new QBadgeView(this);
        // A badge number of -1 makes `QBadgeView` draw a plain dot instead of a count.
        qBadgeView4.bindTarget(doubleTip3).setBadgeNumber(-1);

        doubleVp = findViewById(R.id.double_vp);
        TextView doubleTip2 = findViewById(R.id.double_tip2);
        String doubleTipText = "每次助力,再多返3元";
        SpannableString doubleTipSpan = new SpannableString(doubleTipText);
        ForegroundColorSpan span2 = new ForegroundColorSpan(Color.RED);
        // Indices 8 to 10 are the last two characters of the tip, the amount and its unit, drawn
        // in red.
        doubleTipSpan.setSpan(span2, 8, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        doubleTip2.setText(doubleTipSpan);
        // The helper-share flow needs a bound account; after that it finds the user's newest paid
        // order for this item and asks the cloud for a share URL.
        doubleVp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        // Only the first successful run queries orders; after that the cached URL
                        // is shared directly.
                        if (helpShareUrl == null) {
                            LCObject user = LCUser.getCurrentUser();
                            String itemId = item.getString("goods_sign");
                            // Orders store the item id in a suffix form, so only the part after
                            // the last underscore is kept. For example, "abc_123" becomes "123",
                            // which is then matched with `whereEndsWith`.
                            if (itemId.contains("_")) itemId = itemId.substring(itemId.lastIndexOf("_") + 1);
                            Tools.getInstance().ShowHud(PDDItemDetailActivity.this);
                            LCQuery<LCObject> query = new LCQuery<>("agent_order");
                            // Matches orders for this user and this mall that are in state 0 and
                            // not yet used for help; the newest order wins.
                            query.whereEqualTo("state", 0); query.whereEndsWith("item_id", itemId); query.whereEqualTo("mall", "pdd"); query.whereEqualTo("is_help", 0); query.whereEqualTo("user_id", user.getObjectId());
                            query.orderByDescending("createdAt");
                            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                @Override
                                public void done(LCObject order, LCException e) {
                                    Tools.getInstance().HideHud();
                                    // A not-found error is treated as "no order" and falls through
                                    // to the dialog; any other error is shown to the user.
                                    if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                                        Tools.getInstance().ShowError(PDDItemDetailActivity.this, e);
                                    } else if (order == null) {
                                        Tools.getInstance().ShowDialog(PDDItemDetailActivity.this, "没有已付款订单", "没有已付款订单。 如果已付款，请稍等一下再尝试", "去付款", "好的", new OnConfirmListener() {
                                            @Override
                                            public void onConfirm() {
                                                claimCoupon();
                                            }
                                        }, new OnCancelListener() {
                                            @Override
                                            public void onCancel() {

                                            }
                                        });
                                    } else {
                                        Map<String, Object> params = new HashMap<>();
                                        params.put("order_id", order.getObjectId());
                                        LCCloud.<String>callFunctionInBackground("get_help_double_url2",params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String url, LCException e) {
                                                if (e == null) {
                                                    // The cloud function returns "no" when it cannot
                                                    // make a URL; nothing is cached then, so the next
                                                    // tap tries again.
                                                    if (url == null || url.equals("no")) {
                                                        Tools.getInstance().ShowToast(PDDItemDetailActivity.this, "分享失败，请联系客服");
                                                    }
                                                    else {
                                                        // Caches the URL before sharing, so later taps skip
                                                        // both the order query and the cloud call.
                                                        helpShareUrl = url;
                                                        ShareUtil.shareHelpImage(PDDItemDetailActivity.this,helpShareUrl);
                                                    }

                                                } else {
                                                    Tools.getInstance().ShowError(PDDItemDetailActivity.this, e);
                                                }
                                            }
                                        }));

                                    }
                                }
                            }));
                        }
                        else
                            ShareUtil.shareHelpImage(PDDItemDetailActivity.this,helpShareUrl);

                    }
                }, PDDItemDetailActivity.this);


            }
        });

        // The helper block is shown only to logged-in users whose `getGapCount` since account
        // creation is at least 15, with fewer than 200 helps received and at least 5 orders.
        boolean double_show = false;
        if (user !=null)
        {
            int being_help_count = user.getInt("been_help_count");
            int agent_total_order_num = user.getInt("agent_total_order_num");
            int white = user.getInt("is_white");
            // Mapping `is_white` 1 to 0 means both 0 and 1 pass the check below; any other value
            // hides the block.
            if (white == 1) white = 0;
            Date cTime = user.getCreatedAt();
            long timeDiff = Tools.getInstance().getGapCount(cTime, new Date());
            if (timeDiff >= 15 && being_help_count < 200 && agent_total_order_num >= 5 && white == 0)
            double_show = true;

        }
        // The global `showDouble` switch in `Tools` must also be on for the block to be visible.
        if (double_show && Tools.getInstance().showDouble)
            doubleVp.setVisibility(View.VISIBLE);
        else doubleVp.setVisibility(View.GONE);
        scrollView = findViewById(R.id.scrollView);
        goodDetailLayout = findViewById(R.id.ll_good_detail);
        // Routes scroll offsets to `onScrollChanged`, which fades the title bar in.
        scrollView.setXMScrollListener(new MyScrollView.XMScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                onScrollChanged(scrollY);
            }
        });

        //设置状态栏透明度
        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        // The content starts under a translucent status bar, so the title bar is pushed down by
        // the status bar height.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) goodDetailLayout.getLayoutParams();
        params.setMargins(0, getStatusBarHeight(), 0, 0);
        goodDetailLayout.setLayoutParams(params);
        // Every opened item is recorded in browsing history; search history is written only when
        // the page was opened from search.
        historyDao.addPDDHistory(item);
        // Event code 11 with the tag "pdd" is posted so other screens subscribed to `EventBus` can
        // react to the new search history entry.
        if (fromSearch) {
            QueryDao queryDao = new QueryDao(PDDItemDetailActivity.this);
            queryDao.addPDDHistory(item);
            //发送事件消息
            EventBus.getDefault().post(new EventBusMessage(11, "pdd"));
        }
        // Layout listeners are registered after all views are filled in, so the measured heights
        // include the loaded content.
        setupScrollListeners();
        ViewGroup commisionVP = findViewById(R.id.commission_vp);
        commisionVP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.getInstance().ShowDialogOneBtnContentLeft(PDDItemDetailActivity.this, "返现说明", "下单后获得现金，确认收货7天后即可提现，无任务要求，0手续费，直接提现到微信或支付宝");
            }
        });
        // Recommendations load only after `PddAuthUtils` confirms auth.
        PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
            @Override
            public void onauth() {
                loadSearchRecommend();
            }
        }, this);

    }

    /**
     * Maps the scroll offset to an alpha from 0 to 255, shared by the title text, the title bar
     * background and the status bar tint.
     */
    public void onScrollChanged(int scrolly) {
        // At the top, or when overscrolled above it, the bar is fully clear.
        if (scrolly <= 0) {
            titleNameView.setTextColor(Color.argb(0, 0, 0, 0));
            goodDetailLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
        }
        else if (scrolly > 0 && scrolly <= headerHeight) {//滑动中
            float scale = (float)scrolly / headerHeight;
            int alpha = (int) (scale * 255);
            titleNameView.setTextColor(Color.argb(alpha, 0, 0, 0));
            goodDetailLayout.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, alpha, null);
        }
        else {
            // Past the fade distance, the bar stays fully opaque.
            titleNameView.setTextColor(Color.argb(255, 0, 0, 0));
            goodDetailLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, 255, null);
        }
    }

    /**
     * Reads the intent extras ("data" as a JSON string, "is_search", "goodsid") and creates the
     * history and favourites stores that `setupViews` writes to.
     */
    @Override
    protected void initData() {
        super.initData();
        String data = getIntent().getStringExtra("data");
        if (data !=null)
            item = JSON.parseObject(data);
        fromSearch = getIntent().getBooleanExtra("is_search", false);
        goodsId = getIntent().getStringExtra("goodsid");
        historyDao = new HistoryDao(this);
        favouriteDao = new FavouriteDao(this);
    }
    /**
     * Sets up the recommendation grid and the static buttons, then loads the item and calls
     * `setupViews` only once an item is known.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        likeRecyclerView = findViewById(R.id.youlike);
        likeRecyclerView.setHasFixedSize(true);
        likeRecyclerView.setNestedScrollingEnabled(false);
        // Three-column staggered grid; nested scrolling is off so it scrolls together with the
        // outer scroll view.
        MyStaggeredGridLayoutManager likeLayoutManager = new MyStaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        likeRecyclerView.setLayoutManager(likeLayoutManager);
        likeAdapter = new PddItemLikeRecyclerViewAdapter(recommendItems);
        likeRecyclerView.setAdapter(likeAdapter);
        // Clears the Glide request on recycled cells while the activity is alive, so a recycled
        // cell does not show a stale image.
        likeRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                if (FixMemLeak.ActivityNoDestory(PDDItemDetailActivity.this)) {
                    ImageView img = holder.itemView.findViewById(R.id.itemImage);
                    if (img !=null)
                        Glide.with(PDDItemDetailActivity.this).clear(img);
                }
            }
        });
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        titleNameView = findViewById(R.id.title_name_tv);
        findViewById(R.id.addCompare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Compare entries are identified by "pdd" plus the item id, and matched against
                // ids extracted from each stored JSON string.
                String itemid = "pdd" + BuyUtil.getPddItemId(item);
                int i = 0;
                for (; i < Tools.getInstance().mCompareItems.size(); i++) {
                    String str = Tools.getInstance().mCompareItems.get(i);
                    String iid = Tools.getInstance().getItemIdByJsonStr(str);
                    // A match stops the loop early, leaving `i` below the list size; if there is
                    // no match, `i` ends equal to the size.
                    if (iid.equals(itemid)) break;
                }
                // Duplicates are rejected with a toast, so the shared compare list holds each item
                // at most once.
                if (i < Tools.getInstance().mCompareItems.size()) {
                    Tools.getInstance().ShowToast(PDDItemDetailActivity.this, "不要重复添加对比商品");
                    return;
                }
                Tools.getInstance().mCompareItems.add(item.toJSONString());
                Tools.getInstance().ShowToast(PDDItemDetailActivity.this, "已加入对比");
            }
        });
        findViewById(R.id.openCompare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent1 = new Intent(PDDItemDetailActivity.this, CompareActivity.class);
                startActivity(intent1);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        findViewById(R.id.kefu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.getInstance().openKefu(PDDItemDetailActivity.this, "app_kefu");
            }
        });
        // Fetching by `goodsid` takes priority over the "data" extra.
        if (goodsId !=null) {
            Map<String, Object> params = new HashMap<>();
            params.put( "api_type" , "GET_ITEM_DETAIL_2");
            params.put( "goods_id" , goodsId);
            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    // A result only counts as an item if it contains "title"; otherwise `item`
                    // keeps whatever the "data" extra gave, which may be null.
                    if (e == null && result !=null && !result.equals("error") && result.contains("title")) {
                        item = JSON.parseObject(result);
                    }

                    if (!Tools.getInstance().isActivityDestory(PDDItemDetailActivity.this)) {
                        // In this path a failed fetch still shows the page if the intent supplied
                        // an item; only a null item closes the page.
                        if (item == null) {
                            Tools.getInstance().ShowToast(PDDItemDetailActivity.this, "该商品的优惠已经结束");
                            finish();
                        }
                        else
                            setupViews();
                    }
                }
            }));
        }
        else {
                        // Without a goodsid or data there is nothing to show, so the page closes
                        // before any request is made.
                        if (item == null) {
                            Tools.getInstance().ShowToast(PDDItemDetailActivity.this, "该商品的优惠已经结束");
                            finish();
                            return;
                        }

            Map<String, Object> params = new HashMap<>();
            params.put( "api_type" , "GET_ITEM_DETAIL_2");
            params.put( "goods_id" , item.getString("goods_sign"));
            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    boolean success = true;
                    // In this path any failed refresh closes the page, even though an item from
                    // the intent exists.
                    if (e == null && result !=null && !result.equals("error") && result.contains("title")) {
                        item = JSON.parseObject(result);
                    }
                    else
                        success = false;
                    if (!Tools.getInstance().isActivityDestory(PDDItemDetailActivity.this)) {
                        // Either a null item or a failed fetch closes the page with the
                        // expired-offer toast.
                        if (item == null || success == false) {
                            Tools.getInstance().ShowToast(PDDItemDetailActivity.this, "该商品的优惠已经结束");
                            finish();
                        }
                        else
                            setupViews();
                    }
                }
            }));
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pdd_item_detail;
    }

    /**
     * Detaches the scroll callback and stops and destroys the banner, so neither keeps acting on
     * this activity after destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (scrollView != null) {
            scrollView.setXMScrollListener(null);
        }
        if (bannerView !=null) {
            bannerView.stop();
            bannerView.destroy();
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes the page with the same exit animation as the back button.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
        }
        // Returning false means the key is not reported as handled, so default key handling still
        // applies.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Hides any progress HUD left showing when another screen or app was opened mid-request.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Tools.getInstance().HideHud();

    }


    /**
     * Opens the item in the mall app through `Tools.openPdd`. The first claim by a logged-in user
     * is first reported to the cloud for a reward, and a flag is stored locally so the reward is
     * only requested once.
     */
    public void claimCoupon() {

        LCUser cUser = LCUser.getCurrentUser();
        MMKV kv = MMKV.mmkvWithID("mission_data");
        boolean isLingQu = kv.decodeBool("is_lingqu", false);
        // With no user, or with the reward already claimed, login is checked and the item opens
        // directly.
        if (cUser ==null || isLingQu ) {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    Tools.getInstance().openPdd(PDDItemDetailActivity.this, item.getString("search_id"), item.getString("goods_sign"), Tools.getInstance().pdd_agent_pid);

                }
            }, PDDItemDetailActivity.this);
        }
        else {
            Tools.getInstance().ShowHud(this);
            Map<String, Object> params = new HashMap<>();
            params.put( "type" , "is_lingqu");
            // Asks the `set_user_info` cloud function to record the claim; only the exact reply
            // "ok" counts as success.
            LCCloud.<String>callFunctionInBackground("set_user_info", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    Tools.getInstance().HideHud();
                    if (e == null && result !=null && result.equals("ok")) {

                        // The local flag is set only after the server confirms, so a failed call
                        // lets the next tap try the reward again.
                        kv.putBoolean("is_lingqu", true);
                        Tools.getInstance().playSound(R.raw.coin);
                        Tools.getInstance().refreshMissionView();
                        Tools.getInstance().showAd(PDDItemDetailActivity.this,"领取优惠券 奖励200金币", "领券后记得回来查看返现哦～", "好的", "知道了", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Tools.getInstance().openPdd(PDDItemDetailActivity.this, item.getString("search_id"), item.getString("goods_sign"), Tools.getInstance().pdd_agent_pid);
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Tools.getInstance().openPdd(PDDItemDetailActivity.this, item.getString("search_id"), item.getString("goods_sign"), Tools.getInstance().pdd_agent_pid);
                            }
                        });
                    }
                    else {
                        // On failure neither the flag is set nor the item opened; the user only
                        // sees an error toast.
                        Tools.getInstance().ShowToast(PDDItemDetailActivity.this, "网络错误，请重试 或 联系客服！");
                    }
                }
            }));
        }

    }

    /**
     * Copies the cached promotion link to the clipboard; with no link yet it fetches one, and
     * `fetchLink` calls back into this method once a link arrives.
     */
    protected void copyShareLink() {
        if (shareLink == null) fetchLink();
        else {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData mClipData = ClipData.newPlainText("惠汪", shareLink);
            cm.setPrimaryClip(mClipData);
            Tools.getInstance().ShowToast(PDDItemDetailActivity.this, "链接已复制");
        }
    }


    /**
     * Requests the promotion link for this item's `goods_sign` and the agent pid, with a HUD shown
     * while waiting.
     */
    protected void fetchLink() {
        Tools.getInstance().ShowHud(PDDItemDetailActivity.this);
        Tools.getInstance().getPddUrl(PDDItemDetailActivity.this, item.getString("goods_sign"), Tools.getInstance().pdd_agent_pid, new FunctionCallback<String>() {
            @Override
            public void done(String url, LCException e) {
                Tools.getInstance().HideHud();
                // A null URL is stored as null, so the next copy tap starts a new fetch.
                shareLink = url;
                //获取失败时不再重复请求
                if (shareLink != null) {
                    copyShareLink();
                }
            }
        });
    }
}
