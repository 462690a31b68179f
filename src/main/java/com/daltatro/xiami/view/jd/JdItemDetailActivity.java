/*
 * Shows one item's detail page from the JD mall. The intent brings either a JSON item or a goods
 * id; initView wires the fixed controls and asks the jd_api cloud function for fresh details, and
 * a response containing a title leads to bindItemDetail, which fills prices, images, coupons and
 * the plan choice. Fields carry state between callbacks: item is replaced by the server copy,
 * couponLink and moreCouponLink cache generated links per plan, helpImageUrl caches the share
 * image, and scrollRange drives the title bar fade. Buying, sharing and copying run inside
 * LoginUtils.setIlogin callbacks, and the plan 2 radio button decides which coupon link and cache
 * each of them uses.
 */
package com.daltatro.xiami.view.jd;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.CompareActivity;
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
 * Overrides the initData, initView and getLayoutId hooks of MyBaseActivity. initView reads item
 * and goodsId, so initData must have set them before it runs.
 */
public class JdItemDetailActivity extends MyBaseActivity {
    /**
     * Parsed from the data extra, then replaced by the server detail when a valid one arrives. It
     * is null when no data extra came and no detail could be fetched, and that case closes the
     * page.
     */
    private JSONObject item = null;
    private List<String> picUrls = new ArrayList<>(); //轮播图
    private List<String> descPicUrls = new ArrayList<>(); //详情图
    private JdItemLikeRecyclerViewAdapter likeAdapter;
    /**
     * The same list instance is handed to likeAdapter. loadSimilarItems refills it in place and
     * caps it at 9 entries.
     */
    private List<JSONObject> likeItems = new ArrayList<>();
    private String data;
    private Banner banner;
    private LinearLayout contentLayout;
    private ImageView collectIcon;
    private ImageView couponView;
    private HistoryDao historyDao;
    private FavouriteDao favouriteDao;
    private RelativeLayout goodDetailLayout;
    private MyScrollView scrollView;
    private RecyclerView likeRecyclerView;

    /**
     * Generated links for plan 1 and plan 2. Each stays null until generateCouponLink succeeds for
     * that plan, and copyCouponLink copies the cached one instead of asking the server again.
     */
    private String couponLink = null;
    private String moreCouponLink = null;
    /**
     * Share image URL from get_help_double_url2. Once it is set, later taps on the double view
     * reuse it without querying orders.
     */
    private String helpImageUrl = null;
    /**
     * Pixels of scrolling over which the title bar fades in. computeScrollRange sets it after
     * layout, and it is 0 until then.
     */
    private int scrollRange;
    private ViewGroup doubleView = null;
    /**
     * From the is_search extra. When true, bindItemDetail also records the item in QueryDao and
     * posts an EventBus message.
     */
    private Boolean fromSearch = false;
    /**
     * From the goodsid extra. When present, initView fetches details by this id instead of by the
     * item's item_id.
     */
    private String goodsId = null;
    /**
     * Assigned only when the item has moreCouponData, so every reader checks fanan2Check for null
     * before calling isChecked.
     */
    private RadioButton fanan1Check;
    private RadioButton fanan2Check;
    private TextView titleNameView;


    /**
     * Both listeners fire on a later layout pass, after bindItemDetail has added the detail
     * images. The second listener subtracts from the value the first one stored, so it expects the
     * content height to be in scrollRange already. Example: content 3000 px, title bar 150 px and
     * status bar 60 px leave 2790 px.
     */
    private void computeScrollRange() {

        ViewTreeObserver vto = contentLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                //获取scrollview上视图的总高度
                scrollRange = contentLayout.getHeight();

                // 防止重复监听
                contentLayout.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
        });

        vto = goodDetailLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @Override
            public void onGlobalLayout() {

                //减去标题栏和状态栏的高度
                scrollRange = scrollRange - goodDetailLayout.getHeight() - statusBarHeight();

                // 防止重复监听
                goodDetailLayout.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Called from onDestroy. Detaching the scroll listener stops updateTitleBar from being called
     * on a finished page, and the banner is stopped before it is destroyed.
     */
    private void releaseResources() {
        if (scrollView != null) {
            scrollView.setXMScrollListener(null);
        }
        if (banner != null) {
            banner.stop();
            banner.destroy();
        }
    }



    /**
     * Makes two chained cloud calls. get_split_word splits the title into space-separated words,
     * and the first three, joined by single spaces, become the search keyword; for example "a b c
     * d" gives "a b c". An error or the reply "error" from either call leaves the list untouched
     * and shows no message.
     */
    private void loadSimilarItems() {
        Map<String, Object> params = new HashMap<>();
        params.put("word", item.getString("title"));
        LCCloud.<String>callFunctionInBackground("get_split_word", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                if ((e == null) && (object != null) && !object.equals("error")) {
                    String[] keyword_str_arr = object.split(" ");
                    String keyword = "";
                    for (int i = 0; i < keyword_str_arr.length && i<3; i++) {
                        if (i != 0) {
                            keyword += " ";
                        }
                        keyword += keyword_str_arr[i];
                    }
                    Map<String, Object> params = new HashMap<>();
                    params.put("api_type", "GOODS_LIST");
                    params.put("keyword", keyword);
                    params.put("pageindex", "1");
                    params.put("pagesize", "10");
                    params.put("sortname", "inOrderCount30Days");
                    params.put("sort", "desc");
                    params.put("iscoupon", "0");
                    LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String object, LCException e) {
                            if ((e == null) && (object != null) && !object.equals("error")) {
                                try {
                                    JSONArray result = JSON.parseArray(object);
                                    // A null array, fewer than 7 results or unparsable JSON hides
                                    // the like_title heading. Otherwise the list is emptied, then
                                    // refilled with up to 9 entries from the front of the result,
                                    // and the adapter is refreshed both times.
                                    if (result != null && result.size() > 6) {
                                        likeItems.clear();
                                        likeAdapter.setData(likeItems);
                                        likeAdapter.notifyDataSetChanged();
                                        for (int i = 0; i < result.size() && likeItems.size() < 9; i++) {
                                            JSONObject likeItem = result.getJSONObject(i);
                                            likeItems.add(likeItem);
                                        }
                                        likeAdapter.setData(likeItems);
                                        likeAdapter.notifyDataSetChanged();
                                    }else {
                                        findViewById(R.id.like_title).setVisibility(View.GONE);
                                    }
                                } catch (JSONException exception) {
                                    findViewById(R.id.like_title).setVisibility(View.GONE);
                                }
                            }
                        }
                    }));
                }
            }
        }));
    }

    /**
     * Reads the platform's status_bar_height dimension by name. The title bar top margin and
     * computeScrollRange both use it.
     */
    private int statusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Runs from the jd_api detail callback and needs item to be non-null and favouriteDao,
     * historyDao and banner to be set already. It appends to picUrls and descPicUrls and adds
     * image views, so a second call would add them again. It ends by measuring the scroll range
     * and loading similar items, once the detail images are in contentLayout.
     */
    void bindItemDetail() {
        collectIcon = (ImageView) findViewById(R.id.not_collect_tv);
        // The favourite icon is only ever switched to the filled drawable on this page; nothing
        // here switches it back.
        if (favouriteDao.isHasJDHistory(item)) {
            Drawable drawable_1 = ContextCompat.getDrawable(this, R.drawable.shoucans);
            collectIcon.setImageDrawable(drawable_1);
        }
        ViewGroup fav_btn = (ViewGroup) findViewById(R.id.fav_btn);
        fav_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on an item that is already a favourite opens FavouriteActivity and does
                // not remove it. Otherwise the item is added and the icon is filled.
                if (favouriteDao.isHasJDHistory(item)) {
                    Intent intent = new Intent(JdItemDetailActivity.this, FavouriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else {
                    favouriteDao.addJDHistory(item);
                    Drawable drawable_1 = ContextCompat.getDrawable(JdItemDetailActivity.this, R.drawable.shoucans);
                    collectIcon.setImageDrawable(drawable_1);
                    Tools.getInstance().ShowToast(JdItemDetailActivity.this, "收藏好了");
                }
            }
        });
        ViewGroup share_btn = (ViewGroup) findViewById(R.id.share_btn);
        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing, copying and buying each run their action inside a LoginUtils.setIlogin
                // callback rather than running it directly.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(JdItemDetailActivity.this, JdShareActivity.class);
                        intent.putExtra("item", item.toJSONString());
                        // The checked extra is sent only when a plan 2 exists and its radio button
                        // is selected. In every other case JdShareActivity receives no checked
                        // extra.
                        if ((item.getJSONObject("moreCouponData") != null) && (fanan2Check!=null) && fanan2Check.isChecked()) {
                            intent.putExtra("checked", true);
                        }
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, JdItemDetailActivity.this);

            }
        });
        ViewGroup copy_btn = (ViewGroup) findViewById(R.id.copy_btn);
        copy_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        copyCouponLink();
                    }
                }, JdItemDetailActivity.this);

            }
        });
        TextView buy_immediately_bt = (TextView) findViewById(R.id.buy_immediately_bt);
        buy_immediately_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        buyItem();
                    }
                }, JdItemDetailActivity.this);
            }
        });
        // The first-order badge appears when nobody is logged in or when the user's
        // jiesuan_order_num is below 1.
        LCObject user = LCUser.getCurrentUser();
        boolean isFirst = false;
        if (user == null || user.getInt("jiesuan_order_num") < 1) {
            //第一次购买
            isFirst = true;
        }
        if (isFirst) {
            ViewGroup badge_container = (ViewGroup) findViewById(R.id.bot_bar);
            QBadgeView badge = new QBadgeView(this);
            badge.bindTarget(badge_container).setBadgeBackgroundColor(Color.BLACK).setBadgeGravity(Gravity.TOP | Gravity.END).setBadgeText("首单额外再奖2元");
        }
        if (user != null) {
            user.getInt("is_vip");
        }
        // This local holds price minus coupon_discount, for example 100 - 20 = 80. The item's own
        // fanli field is a separate value: it fills the button text and is later subtracted from
        // this local.
        double fanli = item.getDoubleValue("price") - item.getDoubleValue("coupon_discount");
        String fanliStr = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        buy_immediately_bt.setText(String.format(Locale.CHINESE,"立即领取,\uD83E\uDDE7约返%s元",fanliStr));
        // pics is a comma-separated URL list. When it is null or empty, the single image field
        // fills the banner instead.
        String pics = item.getString("pics");
        if (pics == null || pics.length() < 1) {
            picUrls.add(item.getString("image"));
        } else {
            String strs[] = pics.split(",");
            for (int i = 0; i < strs.length; i++) {
                picUrls.add(strs[i]);
            }
        }
        // The banner does not auto-loop; releaseResources still stops and destroys it when the
        // page is destroyed.
        banner.addBannerLifecycleObserver(this)//添加生命周期观察者
                .setAdapter(new GlideImageAdapter(picUrls)).setIndicator(new CircleIndicator(this)).isAutoLoop(false).start();
        ((TextView) findViewById(R.id.title)).setText(item.getString("title"));
        TextView mallView = ((TextView) findViewById(R.id.mall));
        // CenterAlignImageSpan covers the first character with the 40 by 40 px drawable, so the
        // icon shows in place of the leading space.
        SpannableString imageSpanStr = new SpannableString("  京东");
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.jd2);
        drawable.setBounds(0, 0, 40, 40);
        imageSpanStr.setSpan(new CenterAlignImageSpan(drawable), 0, 1, 1);
        mallView.setText(imageSpanStr);
        TextView itemInfoView = (TextView) findViewById(R.id.item_info);
        // At 10000 or more, sales are shown in ten-thousands: 25000 passes 2.5 to getShowNumStr.
        // Below that, the raw count is printed.
        if (item.getLongValue("sell_num") >= 10000) {
            itemInfoView.setText(String.format(Locale.CHINESE,"月销 %s万", Tools.getInstance().getShowNumStr(item.getLongValue("sell_num") / 10000.0)));
        } else {
            itemInfoView.setText(String.format(Locale.CHINESE,"月销 %d", item.getLongValue("sell_num")));
        }

        TextView ogPriceView = ((TextView) findViewById(R.id.ogPrice));
        String ogPriceStr = String.format(Locale.CHINESE, "¥%s", Tools.getInstance().getShowNumStr(item.getDoubleValue("price")));
        ogPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
        ogPriceView.getPaint().setAntiAlias(true);//抗锯齿
        ogPriceView.setText(ogPriceStr);
        TextView priceView = ((TextView) findViewById(R.id.price));
        // The shown price is price minus coupon_discount minus the item's fanli, for example 100 -
        // 20 - 5 = 75. The half-size span covers only the first two characters, the currency sign
        // and the space.
        String priceStr = String.format(Locale.CHINESE,"¥ %s", Tools.getInstance().getShowNumStr2(fanli - item.getDoubleValue("fanli")));
        SpannableString smallPriceStr = new SpannableString(priceStr);
        smallPriceStr.setSpan(new RelativeSizeSpan(0.5f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(smallPriceStr);
        TextView commissionView = ((TextView) findViewById(R.id.commission));

        String commissionStr= String.format(Locale.CHINESE,"¥ %s", fanliStr);
        SpannableString smallCommissionStr = new SpannableString(commissionStr);
        // Index 2 skips the currency sign and the space, so only the amount is enlarged by 1.3.
        smallCommissionStr.setSpan(new RelativeSizeSpan(1.3f), 2, smallCommissionStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commissionView.setText(smallCommissionStr);


        contentLayout = (LinearLayout) findViewById(R.id.ll_content);

        // The coupon image buys the item the same way as the buy button.
        couponView = (ImageView) findViewById(R.id.couponView);
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        buyItem();
                    }
                }, JdItemDetailActivity.this);

            }
        });
        TextView quanPriceView = ((TextView) findViewById(R.id.quan_price));
        // coupon_discount is read as an int for the %d format, while the price math above uses its
        // double value.
        String quanPriceStr = String.format(Locale.CHINESE,"¥ %d", item.getIntValue("coupon_discount"));
        SpannableString smallQuanPriceStr = new SpannableString(quanPriceStr);
        smallQuanPriceStr.setSpan(new RelativeSizeSpan(1.3f), 2, quanPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        quanPriceView.setText(smallQuanPriceStr);
        ViewGroup couponViewContainer = (ViewGroup) findViewById(R.id.couponView_bg);
        // The coupon block is hidden when the discount, read as an int, is below 1. A discount of
        // 0.5 reads as 0 and is hidden too.
        if (item.getIntValue("coupon_discount") < 1) {
            couponViewContainer.setVisibility(View.GONE);
        } else {
            couponViewContainer.setVisibility(View.VISIBLE);
        }

        // Detail images come from desc_pics first, then from pics, then from the single image
        // field, checked in that order.
        String desc_pics = item.getString("desc_pics");
        if (desc_pics == null || desc_pics.length() < 1) {
            if (pics == null || pics.length() < 1) {
                descPicUrls.add(item.getString("image"));
            } else {
                String strs[] = pics.split(",");
                for (int i = 0; i < strs.length; i++) {
                    descPicUrls.add(strs[i]);
                }
            }
        } else {
            String strs[] = desc_pics.split(",");
            for (int i = 0; i < strs.length; i++) {
                descPicUrls.add(strs[i]);
            }
        }
        int margin_size = BannerUtils.dp2px(10);
        // At most 15 detail images are added, each full width with 10 dp side margins. Once the
        // activity is destroyed, an image view is neither loaded nor added.
        for (int i = 0; i < descPicUrls.size() && i < 15; i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            layoutParams.leftMargin = margin_size;
            layoutParams.rightMargin = margin_size;
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundColor(Color.WHITE);
            if(!Tools.getInstance().isActivityDestory(this)) {
                GlideApp.with(this).load(descPicUrls.get(i)).into(imageView);
                contentLayout.addView(imageView, layoutParams);
            }
        }
        ((TextView) findViewById(R.id.shopName)).setText(item.getString("shopname"));
        ((TextView) findViewById(R.id.go_shop)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shop page URL is built from the item's shopid and opened through
                // BuyUtil.openJd.
                String shopUrl = "https://shop.m.jd.com/?shopId="+item.getString("shopid");
                BuyUtil.openJd(JdItemDetailActivity.this,shopUrl, shopUrl, true);
            }
        });
        TextView commissionDescView = ((TextView) findViewById(R.id.commission_desc));
        double tuiguangPercent = 0;
        // The price check keeps a zero or missing price from being a divisor; the percentage then
        // stays 0. With price 100, coupon_discount 20 and fanli 5, the result is (20 + 5) / 100 *
        // 100 = 25.0%.
        if (item.getDoubleValue("price") > 0) {
            tuiguangPercent = ((item.getDoubleValue("coupon_discount") + item.getDoubleValue("fanli")) / item.getDoubleValue("price")) * 100;
        }
        // The prefix is five characters long and the span starts at index 4, so the red bold style
        // covers the last prefix character and the percentage that follows.
        String tuiguangPriceStr = String.format(Locale.CHINESE,"比直接买省%.1f%%", tuiguangPercent);
        SpannableString spanString_commissionDesc = new SpannableString(tuiguangPriceStr);
        ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
        spanString_commissionDesc.setSpan(span, 4, tuiguangPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan span_statis = new StyleSpan(Typeface.BOLD);
        spanString_commissionDesc.setSpan(span_statis, 4, tuiguangPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commissionDescView.setText(spanString_commissionDesc);
        TextView doubleTip3View = findViewById(R.id.double_tip3);
        new QBadgeView(this).bindTarget(doubleTip3View).setBadgeNumber(-1);
        doubleView = findViewById(R.id.double_vp);
        TextView tipView = findViewById(R.id.double_tip2);
        String doubleTip2Str = "每次助力,再多返3元";
        SpannableString doubleTip2Str_SpanString = new SpannableString(doubleTip2Str);
        ForegroundColorSpan doubleTip2Str_span = new ForegroundColorSpan(Color.RED);
        // Indexes 8 to 10 cover the amount digit and the character after it in the tip text.
        doubleTip2Str_SpanString.setSpan(doubleTip2Str_span, 8, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tipView.setText(doubleTip2Str_SpanString);
        doubleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // After the first success, the share image URL is cached in helpImageUrl, so later
                // taps skip the order query. The query takes this user's newest JD agent_order for
                // the item with state 0 and is_help 0. A failed query shows its error; no matching
                // order shows the no-paid-order dialog.
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        if (helpImageUrl == null) {
                            LCObject user = LCUser.getCurrentUser();
                            String itemId = item.getString("item_id");
                            String realItemId = itemId;
                            // Only the part of item_id after its first underscore is kept, so
                            // "ab_123" becomes "123". The query then matches stored ids that end
                            // with it.
                            if (itemId.contains("_")) {
                                realItemId = itemId.substring(itemId.indexOf("_") + 1);
                            }
                            Tools.getInstance().ShowHud(JdItemDetailActivity.this);
                            LCQuery<LCObject> query = new LCQuery<>("agent_order");
                            query.whereEqualTo("state", 0);
                            query.whereEndsWith("item_id", realItemId);
                            query.whereEqualTo("mall", "jd");
                            query.whereEqualTo("is_help", 0);
                            query.whereEqualTo("user_id", user.getObjectId());
                            query.orderByDescending("createdAt");
                            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                @Override
                                public void done(LCObject object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    // OBJECT_NOT_FOUND is not reported as an error. It falls
                                    // through to the no-order branch, where object is null.
                                    if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                                        Tools.getInstance().ShowError(JdItemDetailActivity.this, e);
                                    } else if (object==null) {
                                        if(!Tools.getInstance().isActivityDestory(JdItemDetailActivity.this)) {
                                            Tools.getInstance().ShowDialog(JdItemDetailActivity.this, "没有已付款订单", "没有已付款订单。 如果已付款，请稍等一下再尝试",
                                                    "去付款", "好的", new OnConfirmListener() {
                                                        @Override
                                                        public void onConfirm() {
                                                            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                                                @Override
                                                                public void onlogin() {
                                                                    buyItem();
                                                                }
                                                            }, JdItemDetailActivity.this);
                                                        }
                                                    }, new OnCancelListener() {
                                                        @Override
                                                        public void onCancel() {

                                                        }
                                                    });
                                        }
                                    } else {
                                        String oldImage = object.getString("image");
                                        // When the order has no image yet, set_jd_order_image
                                        // stores this item's image on it. The result of that call
                                        // is ignored and does not hold up the next step.
                                        if (oldImage==null||oldImage.length() < 1) {
                                            Map<String, Object> params = new HashMap<>();
                                            params.put("image", item.getString("image"));
                                            params.put("order_id", object.getObjectId());
                                            LCCloud.<String>callFunctionInBackground("set_jd_order_image", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                @Override
                                                public void done(String object, LCException e) {

                                                }
                                            }));
                                        }
                                        Map<String, Object> params = new HashMap<>();
                                        params.put("order_id", object.getObjectId());
                                        // A null reply or the reply "no" shows a toast instead.
                                        // Only a real URL is cached in helpImageUrl and shared.
                                        LCCloud.<String>callFunctionInBackground("get_help_double_url2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String object, LCException e) {
                                                if (e == null) {
                                                    if (object != null && !object.equals("no")) {
                                                        helpImageUrl = object;
                                                        ShareUtil.shareHelpImage(JdItemDetailActivity.this, helpImageUrl);
                                                    } else {
                                                        Tools.getInstance().ShowToast(JdItemDetailActivity.this, "分享失败，请联系客服");
                                                    }
                                                } else {
                                                    Tools.getInstance().ShowError(JdItemDetailActivity.this, e);
                                                }
                                            }
                                        }));
                                    }


                                }
                            }));
                        } else {
                            ShareUtil.shareHelpImage(JdItemDetailActivity.this, helpImageUrl);
                        }
                    }
                }, JdItemDetailActivity.this);

            }
        });
        // The double view needs a logged-in user who meets all of these: getGapCount from the
        // account creation date of at least 15, been_help_count below 200, agent_total_order_num
        // of at least 5, and is_white of 0 or 1, since 1 is reset to 0 before the check. The
        // global Tools showDouble flag must also be true.
        boolean showDouble=false;
        if(user!=null){
            int been_help_count=user.getInt("been_help_count");
            int agent_total_order_num=user.getInt("agent_total_order_num");
            int is_white = user.getInt("is_white");
            if(is_white==1){ //白名单不限制
                is_white = 0;
            }
            Date createdAt = user.getCreatedAt();
            int gap =  Tools.getInstance().getGapCount(createdAt,new Date());
            if(gap>=15&& been_help_count<200&&agent_total_order_num>=5&&is_white==0){
                showDouble=true;
            }
        }
        if (showDouble && Tools.getInstance().showDouble) {
            doubleView.setVisibility(View.VISIBLE);
        } else {
            doubleView.setVisibility(View.GONE);
        }
        scrollView = (MyScrollView) findViewById(R.id.scrollView);
        // Each scroll offset from MyScrollView goes to updateTitleBar, which fades the title bar
        // using scrollRange.
        scrollView.setXMScrollListener(new MyScrollView.XMScrollListener() {
            @Override
            public void onScroll(int dy) {
                updateTitleBar(dy);
            }
        });
        // The item is written to history each time the page binds. Entries opened from search also
        // go to QueryDao and post EventBusMessage 11 with "jd".
        historyDao.addJdHistory(item);
        if (fromSearch == true) {
            QueryDao query_dao = new QueryDao(JdItemDetailActivity.this);
            query_dao.addJdHistory(item);
            EventBus.getDefault().post(new EventBusMessage(11, "jd"));
        }
        ViewGroup commission_vp =  findViewById(R.id.commission_vp);
        commission_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().ShowDialogOneBtnContentLeft(JdItemDetailActivity.this,"返现说明","使用礼品卡/积分、余额等非现金支付的订单以及企业订单不计算返现");
            }
        });
        TextView select_title= findViewById(R.id.select_title);
        // The plan selection appears only when the item carries moreCouponData. Without it,
        // fanan1Check and fanan2Check stay null, so the other methods check them before use.
        JSONObject moreCouponData = item.getJSONObject("moreCouponData");
        if(moreCouponData!=null){
            select_title.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.fanan_title)).setText("买1件");
            fanan1Check = findViewById(R.id.fanan1_check);
            fanan1Check.setVisibility(View.VISIBLE);
            // These listeners keep the two radio buttons opposite. Checking plan 1 sets plan 2 to
            // false, and plan 2's listener then sets plan 1 to true. setChecked does nothing when
            // the state is unchanged, so the chain stops there.
            fanan1Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fanan2Check.setChecked(!isChecked);
                }
            });
            fanan2Check = findViewById(R.id.fanan2_check);
            fanan2Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    fanan1Check.setChecked(!isChecked);
                }
            });
            // A tap on either row sets both buttons explicitly, so row taps do not depend on the
            // listener chain.
            ViewGroup fanan1_vp = findViewById(R.id.fanan1_vp);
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
            TextView fanan_title2 = findViewById(R.id.fanan_title2);
            fanan_title2.setText(moreCouponData.getString("desc"));
            ViewGroup couponView = findViewById(R.id.couponView_bg2);
            couponView.setVisibility(View.VISIBLE);
            TextView quanPriceView2 = findViewById(R.id.quan_price2);
            // The plan 2 discount is read as an int, like the plan 1 coupon.
            String quanPriceStr2 = String.format(Locale.CHINESE,"¥ %d", moreCouponData.getIntValue("discount"));
            SpannableString smallQuanPriceStr2 = new SpannableString(quanPriceStr2);
            smallQuanPriceStr2.setSpan(new RelativeSizeSpan(1.3f), 2, quanPriceStr2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            quanPriceView2.setText(smallQuanPriceStr2);

            TextView commissionView2 = findViewById(R.id.commission2);
            String commissionStr2= String.format(Locale.CHINESE,"¥ %s", Tools.getInstance().getShowNumStr32(moreCouponData.getDoubleValue("fanli")));
            SpannableString smallCommissionStr2 = new SpannableString(commissionStr2);
            smallCommissionStr2.setSpan(new RelativeSizeSpan(1.3f), 2, smallCommissionStr2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commissionView2.setText(smallCommissionStr2);

            TextView commissionDescView2 =  findViewById(R.id.commission_desc2);
            // Saving on plan 2, per piece. With price 100, discount_price 80 and fanli 4, the
            // result is (100 - 80 + 4) / 100 * 100 = 24.0%.
            double tuiguangPercent2 = 0;
            if (item.getDoubleValue("price") > 0) {
                tuiguangPercent2 = ((item.getDoubleValue("price")- moreCouponData.getDoubleValue("discount_price")+moreCouponData.getDoubleValue("fanli"))/item.getDoubleValue("price")) * 100;
            }
            String tuiguangPriceStr2 = String.format(Locale.CHINESE,"比直接买省%.1f%%",tuiguangPercent2);
            SpannableString spanString_commissionDesc2 = new SpannableString(tuiguangPriceStr2);
            ForegroundColorSpan span2 = new ForegroundColorSpan(Color.RED);
            spanString_commissionDesc2.setSpan(span2, 4, tuiguangPriceStr2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            StyleSpan span_statis2 = new StyleSpan(Typeface.BOLD);
            spanString_commissionDesc2.setSpan(span_statis2, 4, tuiguangPriceStr2.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            commissionDescView2.setText(spanString_commissionDesc2);

            ViewGroup commission_vp2 =  findViewById(R.id.commission_vp2);
            commission_vp2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Tools.getInstance().ShowDialogOneBtnContentLeft(JdItemDetailActivity.this,"返现说明","这是一件的返现，买几件就返几倍");

                }
            });
        }else {
            select_title.setVisibility(View.GONE);
        }
        // Both calls run after the detail images and the plan block are in place, so the layout
        // listeners measure the filled content.
        computeScrollRange();
        loadSimilarItems();
    }


    /**
     * A dy of 0 or less keeps the text, bar and status bar transparent, and past scrollRange they
     * are fully opaque. In between the alpha is linear: dy 1395 with scrollRange 2790 gives scale
     * 0.5 and alpha 127. When scrollRange is 0 or negative, any positive dy takes the last branch,
     * so the division never sees zero.
     */
    public void updateTitleBar(int dy) {

        if (dy <= 0) {
            titleNameView.setTextColor(Color.argb(0, 0, 0, 0));
            goodDetailLayout.setBackgroundColor(Color.argb(0, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
        } else if (dy > 0 && dy <= scrollRange) {
            float scale = (float) dy / scrollRange;
            int alpha = (int) (scale * 255);

            titleNameView.setTextColor(Color.argb(alpha, 0, 0, 0));
            goodDetailLayout.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, alpha, null);
        } else {
            titleNameView.setTextColor(Color.argb(255, 0, 0, 0));
            goodDetailLayout.setBackgroundColor(Color.argb(255, 255, 255, 255));

            StatusBarUtil.setTranslucentForImageView(this, 255, null);
        }

    }

    /**
     * A null data extra leaves item null, and initView handles that case. Both DAOs are created
     * here because bindItemDetail uses them.
     */
    @Override
    protected void initData() {
        super.initData();
        data = getIntent().getStringExtra("data");
        if (data != null) {
            item = JSON.parseObject(data);
        }
        fromSearch = getIntent().getBooleanExtra("is_search", false);
        goodsId = getIntent().getStringExtra("goodsid");
        historyDao = new HistoryDao(JdItemDetailActivity.this);
        favouriteDao = new FavouriteDao(JdItemDetailActivity.this);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // The similar-items list lays out three rows that scroll horizontally. Nested scrolling is
        // off, so the list does not scroll on its own inside the outer scroll view.
        likeRecyclerView = (RecyclerView)findViewById(R.id.youlike);
        likeRecyclerView.setHasFixedSize(true);
        likeRecyclerView.setNestedScrollingEnabled(false);
        StaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(3, LinearLayoutManager.HORIZONTAL);
        likeRecyclerView.setLayoutManager(layoutManager);
        likeAdapter = new JdItemLikeRecyclerViewAdapter(likeItems);
        likeRecyclerView.setAdapter(likeAdapter);
        // A recycled row has its Glide image cleared, but only while the activity is not
        // destroyed, since Glide.with rejects a destroyed activity.
        likeRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                if (FixMemLeak.ActivityNoDestory(JdItemDetailActivity.this)) {
                    ImageView itemImage = (ImageView)holder.itemView.findViewById(R.id.itemImage);
                    if(itemImage!=null){
                        Glide.with(JdItemDetailActivity.this).clear(itemImage);
                    }
                }
            }
        });
        banner = findViewById(R.id.banner_1);
        ViewGroup.LayoutParams bannerParams = banner.getLayoutParams();
        // The banner height is set to the screen width, which makes it square across the full
        // width.
        bannerParams.height = Tools.getInstance().screenWidth;
        banner.setLayoutParams(bannerParams);
        goodDetailLayout = (RelativeLayout) findViewById(R.id.ll_good_detail);
        // The status bar starts fully transparent, and the title bar gets a top margin of the
        // status bar height so it sits below the status bar.
        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) goodDetailLayout.getLayoutParams();
        layoutParams.setMargins(0, statusBarHeight(), 0, 0);
        goodDetailLayout.setLayoutParams(layoutParams);
        ImageButton back_btn = ((ImageButton) findViewById(R.id.back_btn));
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        titleNameView = (TextView) findViewById(R.id.title_name_tv);
        titleNameView.setTextColor(Color.argb(0, 0, 0, 0));
        TextView addCompareView =  findViewById(R.id.addCompare);
        addCompareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item can still be null while the detail fetch is running, so a tap at that point
                // is ignored.
                if (item == null) {
                    return;
                }
                String itemId = item.getString("item_id");
                String realItemId = itemId;
                if (itemId.contains("_")) {
                    realItemId = itemId.substring(itemId.indexOf("_") + 1);
                }
                // The comparison key is "jd" plus the id after the first underscore, so "ab_123"
                // becomes "jd123". The loop stops at a match, so an i below the list size means
                // the item is already in the list.
                itemId = "jd"+realItemId;
                int i=0;
                for( i=0;i<Tools.getInstance().mCompareItems.size();i++){
                    String jsonStr = Tools.getInstance().mCompareItems.get(i);
                    if(Tools.getInstance().getItemIdByJsonStr(jsonStr).equals(itemId)){
                        break;
                    }
                }
                if(i< Tools.getInstance().mCompareItems.size()){
                    Tools.getInstance().ShowToast(JdItemDetailActivity.this,"不要重复添加对比商品");
                }else{
                    Tools.getInstance().mCompareItems.add(item.toJSONString());
                    Tools.getInstance().ShowToast(JdItemDetailActivity.this,"已加入对比");
                }

            }
        });
        TextView openCompareView =  findViewById(R.id.openCompare);
        openCompareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JdItemDetailActivity.this, CompareActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ImageView kefuView =  findViewById(R.id.kefu);
        kefuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().openKefu(JdItemDetailActivity.this,"app_kefu");

            }
        });
        // There are three start paths: a goodsid extra fetches by that id; no item shows a toast
        // and closes the page; otherwise the item is refreshed from the server by its item_id.
        if(goodsId!=null){
            //带入的是商品ID，查详情
            Map<String, Object> params = new HashMap<>();
            params.put("api_type", "ITEM_DETAIL");
            params.put("goods_id", goodsId);
            LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String object, LCException e) {
                    // A response is accepted only when there is no error, it is not "error" and it
                    // contains "title". If it is rejected, item keeps the value parsed from the
                    // data extra, and the page binds that value when it exists.
                    if ((e == null) && (object != null) && !object.equals("error")&&object.contains("title")) {
                        //数据合法
                        item = JSON.parseObject(object);
                    }
                    // Nothing is shown or bound after the activity has been destroyed.
                    if(!Tools.getInstance().isActivityDestory(JdItemDetailActivity.this)) {
                        if (item == null) {
                            Tools.getInstance().ShowToast(JdItemDetailActivity.this, "该商品的优惠已经结束");
                            finish();
                        } else {
                            bindItemDetail();
                        }
                    }
                }
            }));
        }else if (item == null) {
            Tools.getInstance().ShowToast(this, "该商品的优惠已经结束");
            finish();
        }else {
            //查详情
            Map<String, Object> params = new HashMap<>();
            params.put("api_type", "ITEM_DETAIL");
            params.put("goods_id", item.getString("item_id"));
            LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String object, LCException e) {
                    // Unlike the goodsid path, a rejected response here closes the page regardless
                    // of the item parsed from the data extra. is_ok records the rejection.
                    boolean is_ok = true;
                    if ((e == null) && (object != null) && !object.equals("error")&&object.contains("title")) {
                        //数据合法
                        item = JSON.parseObject(object);
                    }else{
                        //数据非法
                        is_ok=false;
                    }
                    if(!Tools.getInstance().isActivityDestory(JdItemDetailActivity.this)) {

                            if (item == null || is_ok == false) {
                                Tools.getInstance().ShowToast(JdItemDetailActivity.this, "该商品的优惠已经结束");
                                finish();
                            } else {
                                bindItemDetail();
                            }
                    }
                }
            }));

        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_jd_item_detail;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseResources();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //当获得了back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back finishes the page with the slide-right exit animation. The method returns false
            // for every key, including back.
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
        // Any progress HUD still showing is hidden when the page comes back to the front.
        Tools.getInstance().HideHud();
    }

    /**
     * The link is the item's coupon_url, or the plan 2 link when plan 2 exists and is selected. A
     * logged-in user whose mission_data store lacks is_lingqu first goes through set_user_info.
     * Every other case, including no user, opens the link inside a LoginUtils.setIlogin callback.
     */
    public void buyItem() {
        String link = item.getString("coupon_url");
        JSONObject moreCouponData = item.getJSONObject("moreCouponData");
        if(moreCouponData!=null){
            if(fanan2Check!=null&&fanan2Check.isChecked()){
                link = moreCouponData.getString("link");
            }
        }
        LCUser currentUser = LCUser.getCurrentUser();
        MMKV mmkv_mission = MMKV.mmkvWithID("mission_data");
        boolean is_lingqu = mmkv_mission.decodeBool("is_lingqu", false);
        if (currentUser != null && (is_lingqu == false)) {
            Tools.getInstance().ShowHud(this);
            Map<String, Object> params = new HashMap<>();
            params.put("type", "is_lingqu");
            // link is reassigned above, so the anonymous callbacks need an effectively final copy
            // to capture.
            String finalLink = link;
            LCCloud.<String>callFunctionInBackground("set_user_info", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String object, LCException e) {
                    Tools.getInstance().HideHud();
                    // Only the reply "ok" stores is_lingqu as true, so a later buy skips this
                    // path. Both dialog buttons then open the same link. Any other reply shows a
                    // toast and opens nothing.
                    if ((e == null) && (object != null) && object.equals("ok")) {
                        MMKV.mmkvWithID("mission_data").putBoolean("is_lingqu", true);
                        Tools.getInstance().playSound(R.raw.coin);
                        Tools.getInstance().refreshMissionView();
                        Tools.getInstance().showAd(JdItemDetailActivity.this,"领取优惠券 奖励200金币",
                                "领券后记得回来查看返现哦～","好的","知道了",new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                BuyUtil.openJd(JdItemDetailActivity.this,item.getString("item_id"), finalLink,false);
                            }
                        },new View.OnClickListener(){
                            @Override
                            public void onClick(View v) {
                                BuyUtil.openJd(JdItemDetailActivity.this,item.getString("item_id"), finalLink,false);
                            }
                        });
                    }else{
                        Tools.getInstance().ShowToast(JdItemDetailActivity.this, "网络错误，请重试 或 联系客服！");
                    }
                }
            }));
        } else {
            String finalLink = link;
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    BuyUtil.openJd(JdItemDetailActivity.this,item.getString("item_id"), finalLink,false);
                }
            }, this);
        }

    }

    /**
     * Plan 2 uses moreCouponLink and plan 1 uses couponLink. A missing link is generated first;
     * generateCouponLink calls back here on success, and that second call finds the cached link
     * and copies it.
     */
    protected void copyCouponLink() {
        JSONObject moreCouponData = item.getJSONObject("moreCouponData");
        if(moreCouponData!=null){
            if(fanan2Check!=null&&fanan2Check.isChecked()){
                if(moreCouponLink==null){
                    generateCouponLink();
                }else{
                    ClipboardManager clipboard1 = (ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE);
                    ClipData clip1 = ClipData.newPlainText("惠汪", moreCouponLink);
                    clipboard1.setPrimaryClip(clip1);
                    Tools.getInstance().ShowToast(JdItemDetailActivity.this, "链接已复制");
                }
                // This return keeps a plan 2 copy from also running the plan 1 branch below.
                return;
            }
        }
        if (couponLink == null) {
            generateCouponLink();
        } else {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(this.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("惠汪", couponLink);
            clipboard.setPrimaryClip(clip);
            Tools.getInstance().ShowToast(JdItemDetailActivity.this, "链接已复制");
        }
    }

    /**
     * Asks jd_api with GENERATE_URL_5 for a link tied to the user's pid. The coupon URL is sent
     * only when it is longer than 5 characters.
     */
    protected void generateCouponLink() {
        String link = item.getString("coupon_url");
        JSONObject moreCouponData = item.getJSONObject("moreCouponData");
        if(moreCouponData!=null){
            if(fanan2Check!=null&&fanan2Check.isChecked()){
                link = moreCouponData.getString("link");
            }
        }
        Tools.getInstance().ShowHud(this);
        LCObject user = LCUser.getCurrentUser();
        // pid is the text 111 followed by invite_id, so invite_id 42 gives "11142".
        String pid = "111"+user.getInt("invite_id");
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GENERATE_URL_5");
        params.put("pid", pid);
        params.put("goods_id", item.getString("item_id"));
        if (link != null && link.length() > 5)
            params.put("couponUrl", link);
        LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                Tools.getInstance().HideHud();
                if ((e == null) && (object != null) && !object.equals("error")) {
                    //获取推广链接
                    try {
                        // A returned url must contain "http" and be longer than 6 characters. It
                        // is cached for whichever plan is selected when the reply arrives, then
                        // copied; otherwise the reply's msg is shown. Unparsable JSON is only
                        // printed, and cloud errors just close the HUD with no message.
                        JSONObject json = JSON.parseObject(object);
                        String returnUrl = json.getString("url");
                        if (returnUrl != null && returnUrl.contains("http") && returnUrl.length() > 6) {
                            if(item.getJSONObject("moreCouponData")!=null&&fanan2Check!=null&&fanan2Check.isChecked()){
                                moreCouponLink = returnUrl;
                            }else{
                                couponLink = returnUrl;
                            }

                            copyCouponLink();
                        } else {
                            Tools.getInstance().ShowToast(JdItemDetailActivity.this, json.getString("msg"));
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
            }
        }));
    }
}
