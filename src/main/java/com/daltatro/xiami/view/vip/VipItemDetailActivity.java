/*
 * Shows one product from the discount mall in a detail page and turns the user's actions on it
 * into cloud-function calls and app navigation. initData parses the item JSON from the launching
 * intent. initView builds the fixed chrome, then fetches fresh item detail from the cloud; only
 * when that reply arrives does bindItemDetail fill the views and start the related-items search.
 * The state these steps share is itemJson plus the cached share link and help image, and the title
 * bar's fade is driven by scroll position against a limit measured after layout. Coupon claims,
 * link copying and sharing are each gated behind the login and authorisation callbacks in the
 * utility classes.
 */
package com.daltatro.xiami.view.vip;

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
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.utils.VipAuthUtils;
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

public class VipItemDetailActivity extends MyBaseActivity {

    /**
     * Stays null if the intent carried no "data" extra, and is swapped for the cloud detail reply
     * in initView's callback, so every handler reads whichever version is current at click time.
     */
    private JSONObject itemJson = null;
    /**
     * Banner image URLs, filled once in bindItemDetail from "pics" or, failing that, the single
     * "image" value, so the list never ends up empty.
     */
    private List<String> picUrls = new ArrayList<>();
    /**
     * Long detail images shown under the banner; falls back to the banner's "pics" and then to
     * "image", so it too always gets at least one entry.
     */
    private List<String> detailPicUrls = new ArrayList<>();
    private ImageView couponView;
    private TextView titleNameView;
    private Banner bannerView;
    private LinearLayout contentLayout;
    private RelativeLayout detailBar;
    /**
     * Set to the content block's height by one layout listener, then reduced by the bar and
     * status-bar heights by another; it stays 0 until those listeners run.
     */
    private int contentScrollLimit;  //标题栏完全不透明前可滚动的距离
    private String itemData;
    private ImageView notCollectIcon;
    /**
     * Affiliate link cached after the first successful fetch, so later copy taps skip the network.
     */
    private String shareUrl = null;
    private FavouriteDao favouriteDao;
    private HistoryDao historyDao;
    /**
     * Set from the "is_search" extra; when true, binding also records the item in the search
     * history and posts an event.
     */
    private Boolean fromSearch = false;
    /**
     * Passed through to every openVip call so the opened item carries the referral from the
     * launching intent.
     */
    private String referralId;
    private RecyclerView likeRecyclerView;
    private VipItemLikeRecyclerViewAdapter likeAdapter;
    /**
     * The same list instance is handed to the adapter, so clearing or filling it here changes what
     * the adapter shows once notified.
     */
    private List<JSONObject> likeItems = new ArrayList<>();
    /**
     * Cached help-share image URL; once set, tapping the help panel shares it directly instead of
     * querying orders again.
     */
    private String helpImageUrl = null;
    /**
     * Help panel whose visibility is decided in initView from the current user's account counters.
     */
    private ViewGroup doubleView = null;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_jd_item_detail;
    }

    /**
     * Assigned in bindItemDetail, so it is still null if the activity is destroyed before the
     * detail reply arrives; releaseBanner checks for that.
     */
    private MyScrollView scrollView;

    /**
     * Called from onDestroy; detaching the scroll listener stops updateTitleAlpha from touching
     * views of a finished activity, and the banner is stopped before it is destroyed.
     */
    private void releaseBanner() {
        if (scrollView != null) {
            scrollView.setXMScrollListener(null); //clears the scroll listener
        }
        if (bannerView != null) {
            bannerView.stop();
            bannerView.destroy();
        }
    }

    /**
     * Runs two cloud calls in sequence: the item title is split into words on the server, the
     * first three words become a search keyword, and the search results fill the "you may like"
     * grid. Needs itemJson and likeAdapter already set, which bindItemDetail guarantees before it
     * calls this.
     */
    private void loadLikeItems() {
        Map<String, Object> params = new HashMap<>();
        params.put("word", itemJson.getString("title"));

        LCCloud.<String>callFunctionInBackground("get_split_word", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String res, LCException e) {
                // The split call answers with the literal string "error" on failure; in that case,
                // or on any exception, nothing further happens and the grid stays empty.
                if (e == null && res != null && !res.equals("error")) {
                    String[] wordList = res.split(" ");

                    String searchWord = "";

                    // Keeps at most three words joined by single spaces; for example "a b c d e"
                    // becomes "a b c", and a one-word reply is used as is.
                    for (int i = 0; i < wordList.length; i++) {
                        if (i >= 3) break;
                        if (i != 0) searchWord += ' ';

                        searchWord += wordList[i];
                    }

                    // Asks for the first page of ten results, so the cap of nine below trims at
                    // most one item.
                    Map<String, Object> params2 = new HashMap<>();
                    params2.put("api_type", "SEARCH_ITEMS");
                    params2.put("keyword", searchWord);
                    params2.put("pageindex", "1");
                    params2.put("pagesize", "10");

                    LCCloud.<String>callFunctionInBackground("vip_api", params2).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String res2, LCException e2) {
                            if (e2 == null && res2 != null && !res2.equals("error")) {
                                JSONArray jsonItems;

                                try {
                                    jsonItems = JSON.parseArray(res2);
                                    // With six or fewer results the whole section title is hidden
                                    // instead of showing a short grid; for example seven results
                                    // show seven cells, ten show nine.
                                    if (jsonItems == null || jsonItems.size() <= 6) {
                                        TextView likeTitle = findViewById(R.id.like_title);
                                        likeTitle.setVisibility(View.GONE);
                                        return;
                                    }
                                    // Empties the grid and notifies first, so results from an
                                    // earlier call are never mixed with this one.
                                    likeItems.clear();
                                    likeAdapter.setData(likeItems);
                                    likeAdapter.notifyDataSetChanged();
                                    for (int i = 0; i < jsonItems.size(); i++) {
                                        if (likeItems.size() >= 9) break;

                                        JSONObject jsonObject = jsonItems.getJSONObject(i);

                                        likeItems.add(jsonObject);
                                    }

                                    likeAdapter.setData(likeItems);
                                    likeAdapter.notifyDataSetChanged();
                                } catch (JSONException ex) {
                                    TextView likeTitle = findViewById(R.id.like_title);
                                    likeTitle.setVisibility(View.GONE);
                                }

                            }
                        }
                    }));

                }
            }
        }));
    }


    /**
     * The status bar height has no public constant, so it is looked up by resource name in the
     * platform package at runtime.
     */
    private int getStatusBarHeight() {
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }

    /**
     * Measures how far the page must scroll before the title bar becomes fully opaque. Each
     * listener removes itself after its first call, so the measurement is taken once. For example,
     * content 1200 px, bar 150 px and status bar 60 px give a limit of 990 px.
     */
    private void setupLayoutListeners() {
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The bar's listener subtracts from this value, so this assignment must
                        // happen first; if the bar's listener ran first, its subtraction would be
                        // overwritten here.
                        contentScrollLimit = contentLayout.getHeight();
                        contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );

        detailBar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentScrollLimit -= detailBar.getHeight();
                        contentScrollLimit -= getStatusBarHeight();
                        detailBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );
    }


    /**
     * Fills every item view from itemJson and wires their actions; called only from the cloud
     * detail callback in initView, after initData and initView have set the DAOs, banner and title
     * bar. It also appends to the browsing history on each call and starts the related-items load.
     */
    void bindItemDetail() {
        likeRecyclerView = (RecyclerView) findViewById(R.id.youlike);
        likeRecyclerView.setHasFixedSize(true); // 不会受Adapter的数据属性改变而变化
        likeRecyclerView.setNestedScrollingEnabled(false);


        // Three-column staggered grid; nested scrolling is off so the outer scroll view alone
        // handles scrolling.
        final MyStaggeredGridLayoutManager layoutManager = new MyStaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        likeRecyclerView.setLayoutManager(layoutManager);

        likeAdapter = new VipItemLikeRecyclerViewAdapter(likeItems);
        likeRecyclerView.setAdapter(likeAdapter);

        // Clears the Glide request of a recycled cell so a stale image load does not land in a
        // reused view; skipped once the activity is destroyed.
        likeRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {

                if (FixMemLeak.ActivityNoDestory(VipItemDetailActivity.this)) {
                    ImageView imageView = (ImageView) holder.itemView.findViewById(R.id.itemImage);
                    if (imageView != null)
                        Glide.with(VipItemDetailActivity.this).clear(imageView);
                }
            }
        });

        notCollectIcon = findViewById(R.id.not_collect_tv);
        // The favourite icon only switches to the filled state here; no path in this class
        // switches it back.
        boolean isFavourite = favouriteDao.isHasVipHistory(itemJson);
        if (isFavourite) {
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.shoucans);
            notCollectIcon.setImageDrawable(drawable);
        }

        ViewGroup fLayout = findViewById(R.id.fav_btn);
        fLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A second tap on an already saved item opens the favourites list instead of
                // removing it.
                if (favouriteDao.isHasVipHistory(itemJson)) {
                    Intent intent = new Intent(VipItemDetailActivity.this, FavouriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else {
                    favouriteDao.addVipHistory(itemJson);
                    Drawable drawable = ContextCompat.getDrawable(VipItemDetailActivity.this, R.drawable.shoucans);
                    notCollectIcon.setImageDrawable(drawable);
                    Tools.getInstance().ShowToast(VipItemDetailActivity.this, "收藏好了");
                }


            }
        });


        ViewGroup shareLayout = findViewById(R.id.share_btn);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share requires login and then authorisation; the share screen receives the item
                // as a JSON string in the "item" extra.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        VipAuthUtils.setIAuth(new VipAuthUtils.IAuth() {
                            @Override
                            public void onauth() {
                                Intent intent = new Intent(VipItemDetailActivity.this, VipShareActivity.class);
                                intent.putExtra("item", itemJson.toJSONString());
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }, VipItemDetailActivity.this);
                    }
                }, VipItemDetailActivity.this);
            }
        });


        ViewGroup copyLayout = findViewById(R.id.copy_btn);
        copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copy follows the same login-then-authorisation gate; copyShareLink then fetches
                // the link if it is not cached yet.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {

                        VipAuthUtils.setIAuth(new VipAuthUtils.IAuth() {
                            @Override
                            public void onauth() {
                                copyShareLink();
                            }
                        }, VipItemDetailActivity.this);

                    }
                }, VipItemDetailActivity.this);
            }
        });


        TextView clickLayout = findViewById(R.id.buy_immediately_bt);

        clickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        claimCoupon();
                    }
                }, VipItemDetailActivity.this);
            }
        });


        //是否使用首单优惠
        LCObject currentUser = LCUser.getCurrentUser();
        // A badge promoting the first-order bonus is shown to signed-out users and to users whose
        // settled-order count is below 1.
        boolean isUseHongbao = currentUser == null || currentUser.getInt("jiesuan_order_num") < 1;

        if (isUseHongbao) {

            ViewGroup botBar = findViewById(R.id.bot_bar);

            QBadgeView qBadgeView = new QBadgeView(this);

            qBadgeView.bindTarget(botBar).setBadgeBackgroundColor(Color.BLACK)
                    .setBadgeGravity(Gravity.TOP | Gravity.END)
                    .setBadgeText("首单额外再奖2元");
        }

        //商品优惠信息
        double finalPrice = itemJson.getDoubleValue("price") - itemJson.getDoubleValue("coupon_discount");
        // The button text shows the cashback value ("fanli"), not the final price, despite the
        // variable name.
        String finalPriceBack = Tools.getInstance().getShowNumStr32(itemJson.getDoubleValue("fanli"));
        String buyBtnTxt = String.format(Locale.CHINESE, "立即领取,🧧约返%s元", finalPriceBack);

        clickLayout.setText(buyBtnTxt);

        //绑定主图
        JSONArray pics = itemJson.getJSONArray("pics");
        // An empty or missing "pics" array falls back to the single "image" URL, so the banner
        // always gets one page.
        if (pics != null && pics.size() >= 1) {
            for (int i = 0; i < pics.size(); i++) {
                String imgUrl = pics.getString(i);
                picUrls.add(imgUrl);
            }
        } else {
            picUrls.add(itemJson.getString("image"));
        }


        // Manual paging only; the banner follows the activity lifecycle through the observer and
        // is also destroyed in releaseBanner.
        bannerView.addBannerLifecycleObserver(this)//添加生命周期观察者
                .setAdapter(new GlideImageAdapter(picUrls))
                .setIndicator(new CircleIndicator(this))
                .isAutoLoop(false)
                .start();

        //绑定标题
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(itemJson.getString("title"));


        //商城标签 logo
        TextView shopView = findViewById(R.id.mall);
        // The two leading spaces give room for the logo: the image span below replaces the first
        // space, and the drawable is drawn at 40 by 40 pixels.
        SpannableString spannableString = new SpannableString("  唯品会");
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.vip_logo);
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
        spannableString.setSpan(imageSpan, 0, 1, 1);

        shopView.setText(spannableString);

        //销量
        TextView itemInfoView = (TextView) findViewById(R.id.item_info);
        itemInfoView.setText(itemJson.getString("sell_num"));

        TextView ogPriceView = (TextView) findViewById(R.id.ogPrice);
        String originPrice = String.format(Locale.CHINESE, "¥%s", Tools.getInstance().getShowNumStr(itemJson.getDoubleValue("price")));
        // Strikes through the original, pre-coupon price so it reads as the old price next to the
        // final one.
        ogPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        ogPriceView.getPaint().setAntiAlias(true);//抗锯齿
        ogPriceView.setText(originPrice);

        TextView priceView = (TextView) findViewById(R.id.price);
        // The big price is price minus coupon minus cashback; for example 100 − 20 − 5.5 = 74.5,
        // before formatting by getShowNumStr2.
        String showPrice = String.format(Locale.CHINESE, "¥ %s", Tools.getInstance().getShowNumStr2(finalPrice - itemJson.getDoubleValue("fanli")));
        SpannableString priceSpannableString = new SpannableString(showPrice);
        // Halves the size of the first two characters, the currency sign and its space, so the
        // number stands out.
        priceSpannableString.setSpan(new RelativeSizeSpan(0.5f), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(priceSpannableString);


        TextView showCommission = findViewById(R.id.commission);
        String commission2 = Tools.getInstance().getShowNumStr32(itemJson.getDoubleValue("fanli"));
        String commissionText = String.format(Locale.CHINESE, "¥ %s", commission2);
        SpannableString commissionSpan = new SpannableString(commissionText);
        // Enlarges everything after the "¥ " prefix by 1.3, leaving the sign at normal size.
        commissionSpan.setSpan(new RelativeSizeSpan(1.3f), 2, commissionSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        showCommission.setText(commissionSpan);


        // Looked up here because the detail images below are appended into it and
        // setupLayoutListeners measures its height.
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);


        couponView = findViewById(R.id.couponView);
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        claimCoupon();
                    }
                }, VipItemDetailActivity.this);
            }
        });


        // Tapping the coupon follows the same login-then-claim path as the buy button above.
        TextView couponPrice = (TextView) findViewById(R.id.quan_price);
        // The discount keeps its fraction, as in the after-coupon price: 20.5 shows as "¥ 20.5".
        String couponPriceText = String.format(Locale.CHINESE, "¥ %s", Tools.getInstance().getShowNumStr(itemJson.getDoubleValue("coupon_discount")));
        SpannableString couponPriceSpannableString = new SpannableString(couponPriceText);
        couponPriceSpannableString.setSpan(new RelativeSizeSpan(1.3f), 2, couponPriceText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        couponPrice.setText(couponPriceSpannableString);

        ViewGroup viewGroup = findViewById(R.id.couponView_bg);
        // The coupon box is hidden when there is no discount; a 0.5 discount is shown.
        if (itemJson.getDoubleValue("coupon_discount") <= 0) {
            viewGroup.setVisibility(View.GONE);
        } else {
            viewGroup.setVisibility(View.VISIBLE);

        }


        //绑定商品详情
        JSONArray detailPics = itemJson.getJSONArray("pics2");
        // Detail images prefer "pics2", then the banner's "pics", then "image", so the detail area
        // is never empty.
        if (detailPics != null && detailPics.size() >= 1) {
            for (int i = 0; i < detailPics.size(); i++) {
                String imgUrl = detailPics.getString(i);
                detailPicUrls.add(imgUrl);
            }
        } else {
            if (pics != null && pics.size() >= 1) {
                for (int i = 0; i < pics.size(); i++) {
                    String imgUrl = pics.getString(i);
                    detailPicUrls.add(imgUrl);
                }
            } else {
                detailPicUrls.add(itemJson.getString("image"));
            }

        }


        // Each detail image spans the width minus 10 dp margins on both sides, with a white
        // background visible while it loads.
        int pd = BannerUtils.dp2px(10);
        for (int i = 0; i < this.detailPicUrls.size(); ++i) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.leftMargin = pd;
            lp.rightMargin = pd;
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundColor(Color.WHITE);
            // When the activity is already destroyed, both the Glide load and adding the view are
            // skipped.
            if (!Tools.getInstance().isActivityDestory(this)) {
                GlideApp.with(this).load(detailPicUrls.get(i)).into(imageView);
                this.contentLayout.addView(imageView, lp);
            }

        }


        TextView shopNameView = findViewById(R.id.shopName);
        shopNameView.setText(itemJson.getString("shopname"));


        if (!Tools.getInstance().isActivityDestory(this)) {
            ImageView shopImageView = findViewById(R.id.shopImage);
            GlideApp.with(this).load(itemJson.getString("brandLogoFull")).into(shopImageView);
        }


        TextView clickGoZHuangView = findViewById(R.id.go_shop);
        clickGoZHuangView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A missing shop id, or the one placeholder id checked below, replaces the store
                // page with the mall's home page.
                String openUrl = "https://m.vip.com/store-index.html?storeId=" + itemJson.getString("shopid");

                if (itemJson.getString("shopid") == null || itemJson.getString("shopid").equals("ST00000")) {
                    openUrl = "https://m.vip.com";
                }
                Tools.getInstance().openVip(VipItemDetailActivity.this, openUrl, "");
            }
        });


        // Stays 0.0 when the price is zero or missing, which avoids dividing by zero and shows
        // "0.0%".
        TextView commissionDescTextView = findViewById(R.id.commission_desc);
        double scale = 0.0;

        if (itemJson.getDoubleValue("price") > 0) {
            // The saving percentage counts the coupon plus the cashback against the price.
            // For example, (20 + 5.5) / 100 * 100 = 25.5, shown as "比直接买省25.5%".
            scale = ((itemJson.getDoubleValue("coupon_discount") + itemJson.getDoubleValue("fanli")) / itemJson.getDoubleValue("price")) * 100;
        }

        // The one-decimal figure is followed by a literal percent sign written as "%%".
        String szCommissionDesc = String.format(Locale.CHINESE, "比直接买省%.1f%%", scale);

        SpannableString spannableString2 = new SpannableString(szCommissionDesc);
        // Index 4 is the last character of the five-character prefix, so red and bold cover that
        // character, the number and the percent sign.
        spannableString2.setSpan(new ForegroundColorSpan(Color.RED), 4, szCommissionDesc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString2.setSpan(new StyleSpan(Typeface.BOLD), 4, szCommissionDesc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


        commissionDescTextView.setText(spannableString2);

        scrollView = findViewById(R.id.scrollView);
        // Every scroll position goes to updateTitleAlpha; the listener is removed in
        // releaseBanner.
        scrollView.setXMScrollListener(new MyScrollView.XMScrollListener() {
            @Override
            public void onScroll(int y) {
                updateTitleAlpha(y);
            }
        });


        //加入历史记录
        historyDao.addVipHistory(itemJson);
        // Search-origin views also go into the search history; the event tells listeners elsewhere
        // to refresh, with 11 and "vip" as its arguments.
        if (fromSearch) {
            new QueryDao(this).addVipHistory(itemJson);
            EventBus.getDefault().post(new EventBusMessage(11, "vip"));
        }
        // Registered after the detail images are added so the measured content height includes
        // them.
        setupLayoutListeners();

        ViewGroup commissionClickView = findViewById(R.id.commission_vp);
        commissionClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.getInstance().ShowDialogOneBtnContentLeft(
                        VipItemDetailActivity.this,
                        "返现说明",
                        "避免丢单：不使用从其他地方领的红包、礼品券等");
            }
        });

        // A non-empty "vip_openid" on the current user counts as authorised; otherwise the related
        // items load only after VipAuthUtils reports success.
        boolean isLogin = false;
        if (currentUser != null) {
            String vipOpenId = currentUser.getString("vip_openid");

            if (vipOpenId != null && !vipOpenId.isEmpty()) {
                isLogin = true;
            }
        }

        if (isLogin) {
            loadLikeItems();
        } else {
            // 没有绑定id
            VipAuthUtils.setIAuth(new VipAuthUtils.IAuth() {
                @Override
                public void onauth() {
                    loadLikeItems();
                }
            }, this);
        }


    }


    //按滚动距离渐变标题栏透明度 0-255
    public void updateTitleAlpha(int y) {
        // Maps scroll offset to one alpha for title text, bar background and status bar. At or
        // above the top everything is transparent; past contentScrollLimit everything is opaque;
        // in between alpha grows linearly. For example, limit 990 and y 495 give 127.5, cast to
        // 127.
        if (y <= 0) {
            titleNameView.setTextColor(Color.argb(0, 0, 0, 0));
            detailBar.setBackgroundColor(Color.argb(0, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
        } else if (y <= 0 || y > contentScrollLimit) {
            titleNameView.setTextColor(Color.argb(255, 0, 0, 0));
            detailBar.setBackgroundColor(Color.argb(255, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, 255, null);
        } else {
            // Division happens in float; the int cast then drops the fraction, so alpha reaches
            // 255 only when y equals the limit exactly.
            float limit = contentScrollLimit;
            float scale = (float) y / limit;
            float alpha = 255 * scale;

            titleNameView.setTextColor(Color.argb((int) alpha, 0, 0, 0));
            detailBar.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, (int) alpha, null);
        }
    }

    /**
     * Runs before initView, so itemJson, the DAOs and referralId are ready when the UI is built.
     */
    @Override
    protected void initData() {
        super.initData();
        itemData = getIntent().getStringExtra("data");
        if (itemData != null) {

            // Without a "data" extra itemJson stays null, and initView then returns before any
            // item is loaded or bound.
            itemJson = JSON.parseObject(itemData);
        }

        fromSearch = getIntent().getBooleanExtra("is_search", false);

        historyDao = new HistoryDao(this);
        favouriteDao = new FavouriteDao(this);
        referralId = getIntent().getStringExtra("rId");
    }

    /**
     * Builds the parts of the page that do not depend on item data, then requests the item's full
     * detail; bindItemDetail runs only from that request's callback, so item views stay empty
     * until the cloud answers.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {

        super.initView(savedInstanceState);

        bannerView = findViewById(R.id.banner_1);


        // The banner height is set to the screen width, making the image area square.
        ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
        layoutParams.height = Tools.getInstance().screenWidth;
        bannerView.setLayoutParams(layoutParams);

        detailBar = findViewById(R.id.ll_good_detail);
        // The status bar is made fully transparent, so the title bar is pushed down by the
        // status-bar height to avoid sitting under it.
        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        RelativeLayout.LayoutParams statusBarParams = (RelativeLayout.LayoutParams) detailBar.getLayoutParams();
        statusBarParams.setMargins(0, getStatusBarHeight(), 0, 0);
        detailBar.setLayoutParams(statusBarParams);

        ImageButton goBackView = findViewById(R.id.back_btn);
        goBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });


        titleNameView = findViewById(R.id.title_name_tv);
        titleNameView.setTextColor(Color.argb(0, 0, 0, 0));

        TextView selectTitleView = findViewById(R.id.select_title);
        selectTitleView.setVisibility(View.GONE);


        TextView compareView = findViewById(R.id.addCompare);
        compareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Compare entries are matched by the mall prefix plus item id, so
                // getItemIdByJsonStr must return ids in that same prefixed form for duplicates to
                // be found.
                String addFinding = "vip" + itemJson.getString("item_id");
                int i = 0;
                // The loop leaves i below the list size only when it broke on a match; that is
                // what the check below tests.
                for (; i < Tools.getInstance().mCompareItems.size(); i++) {

                    String tempjson = Tools.getInstance().mCompareItems.get(i);
                    String findedItemId = Tools.getInstance().getItemIdByJsonStr(tempjson);

                    if (findedItemId.equals(addFinding)) {
                        break;
                    }
                }


                if (i < Tools.getInstance().mCompareItems.size()) {
                    Tools.getInstance().ShowToast(VipItemDetailActivity.this, "不要重复添加对比商品");
                } else {
                    Tools.getInstance().mCompareItems.add(itemJson.toJSONString());

                    Tools.getInstance().ShowToast(VipItemDetailActivity.this, "已加入对比");
                }
            }
        });


        TextView compartDListView = findViewById(R.id.openCompare);
        compartDListView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VipItemDetailActivity.this, CompareActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });


        ImageView kefuiv = findViewById(R.id.kefu);
        kefuiv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.getInstance().openKefu(VipItemDetailActivity.this, "app_kefu");
            }
        });


        LCObject currentUser = LCUser.getCurrentUser();
        TextView doubleTip3View = (TextView) findViewById(R.id.double_tip3);
        QBadgeView qBadgeView = new QBadgeView(this);
        qBadgeView.bindTarget(doubleTip3View).setBadgeNumber(-1);


        doubleView = findViewById(R.id.double_vp);


        TextView helpCountView = findViewById(R.id.double_tip2);
        String msg3 = "每次助力,再多返3元";
        SpannableString helpCountSpannableString = new SpannableString(msg3);
        // Colours characters 8 to 9 of the tip, which is the "3元" amount.
        helpCountSpannableString.setSpan(new ForegroundColorSpan(Color.RED), 8, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        helpCountView.setText(helpCountSpannableString);


        doubleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help flow first requires a bound account through BindWxUtils, then reuses a
                // cached image or fetches one.
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {


                        // The image is tied to a paid order, so the newest unhelped order for this
                        // item and user is looked up before the image can be requested.
                        if (helpImageUrl == null) {
                            //从服务器获取助力图片

                            LCObject currentUser = LCUser.getCurrentUser();

                            Tools.getInstance().ShowHud(VipItemDetailActivity.this);

                            LCQuery<LCObject> query = new LCQuery<>("agent_order");
                            query.whereEqualTo("state", 0);
                            query.whereEqualTo("item_id", itemJson.getString("item_id"));
                            query.whereEqualTo("mall", "vip");
                            query.whereEqualTo("is_help", 0);
                            query.whereEqualTo("user_id", currentUser.getObjectId());

                            query.orderByDescending("createdAt");


                            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                @Override
                                public void done(LCObject lcObject, LCException e) {

                                    Tools.getInstance().HideHud();
                                    // With no matching order the dialog offers to go pay, which
                                    // runs the same claim path as the buy button; cancelling does
                                    // nothing.
                                    if (lcObject == null) {
                                        if (!Tools.getInstance().isActivityDestory(VipItemDetailActivity.this)) {
                                            Tools.getInstance().ShowDialog(
                                                    VipItemDetailActivity.this,
                                                    "没有已付款订单",
                                                    "没有已付款订单。 如果已付款，请稍等一下再尝试",
                                                    "去付款",
                                                    "好的",
                                                    new OnConfirmListener() {
                                                        @Override
                                                        public void onConfirm() {
                                                            claimCoupon();
                                                        }
                                                    },
                                                    new OnCancelListener() {
                                                        @Override
                                                        public void onCancel() {

                                                        }
                                                    });
                                        }
                                    } else {
                                        // Only the found order's object id is sent; the server
                                        // builds the help image for that order.
                                        Map<String, Object> helpMap = new HashMap<>();
                                        helpMap.put("order_id", lcObject.getObjectId());

                                        LCCloud.<String>callFunctionInBackground("get_help_double_url2", helpMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String res, LCException e) {
                                                if (e == null) {
                                                    // A null reply or the literal "no" means no image
                                                    // could be made; nothing is cached, so the next tap
                                                    // queries again.
                                                    if (res == null || res.equals("no")) {
                                                        Tools.getInstance().ShowToast(VipItemDetailActivity.this, "分享失败，请联系客服");
                                                    } else {
                                                        helpImageUrl = res;
                                                        ShareUtil.shareHelpImage(VipItemDetailActivity.this, helpImageUrl);
                                                    }
                                                } else {
                                                    Tools.getInstance().ShowError(VipItemDetailActivity.this, e);
                                                }


                                            }
                                        }));

                                    }


                                }
                            }));


                        } else {
                            ShareUtil.shareHelpImage(VipItemDetailActivity.this, helpImageUrl);
                        }


                    }
                }, VipItemDetailActivity.this);


            }
        });


        // The help panel needs all of: an account at least 15 days old, fewer than 200 received
        // helps, at least 5 orders, and a whitelist value of 0 or 1; the global flag in Tools must
        // also be on.
        Boolean showDouble = false;
        if (currentUser != null) {

            //被助力
            int been_help_count = currentUser.getInt("been_help_count");

            //总下单
            int agent_total_order_num = currentUser.getInt("agent_total_order_num");

            //白名单
            int isWhite = currentUser.getInt("is_white");
            // A value of 1 is folded into 0, so both pass the check below; any other value hides
            // the panel.
            if (isWhite == 1) isWhite = 0;

            Date d = currentUser.getCreatedAt();
            // Days between account creation and now, counted by the Tools helper.
            int mDay = Tools.getInstance().getGapCount(d, new Date());

            if (mDay >= 15 && been_help_count < 200 && agent_total_order_num >= 5 && isWhite == 0)
                showDouble = true;
        }

        if (showDouble && Tools.getInstance().showDouble) {
            doubleView.setVisibility(View.VISIBLE);
        } else {
            doubleView.setVisibility(View.GONE);
        }


        // Without item data nothing is fetched and bindItemDetail never runs.
        if (itemJson == null) return;

        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GET_ITEM_DETAIL");
        params.put("goods_id", itemJson.getString("item_id"));


        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String res, LCException e) {

                // The reply replaces itemJson only if it looks like an item, by containing
                // "title"; otherwise the intent's data is bound unchanged.
                if (e == null && res != null && !res.equals("error") && res.contains("title")) {


                    itemJson = JSON.parseObject(res);

                }

                // Binding runs even when the fetch failed, using the intent data, but not once the
                // activity has been destroyed.
                if (!Tools.getInstance().isActivityDestory(VipItemDetailActivity.this)) {
                    bindItemDetail();
                }

            }
        }));


    }

    /**
     * The base class is torn down first, then the scroll listener and banner are released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseBanner();
    }

    /**
     * Back finishes with the reverse slide animation, matching the on-screen back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
                break;
        }
        // Returns false for every key without calling the base implementation, so keys other than
        // back get no handling here.
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any progress indicator still showing, such as one left up before leaving for the
        // mall.
        Tools.getInstance().HideHud();
    }


    /**
     * Opens the item in the mall, first claiming a one-time coin reward when possible. Signed-out
     * users, and users whose local flag shows the reward already claimed, go straight to the login
     * gate and then to the item. Otherwise the server records the claim, and on success the local
     * flag is set and a reward dialog whose buttons both open the item is shown.
     */
    public void claimCoupon() {

        LCUser currentUser = LCUser.getCurrentUser();

        MMKV kv = MMKV.mmkvWithID("mission_data");
        // The flag is read from the "mission_data" store, so once it is set the server call is
        // skipped on every later claim.
        boolean lingqu = kv.decodeBool("is_lingqu", false);

        // For a signed-out user the login gate runs before opening; for a signed-in user with the
        // flag set it can proceed to the item straight away.
        if (currentUser == null || lingqu) {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    Tools.getInstance().openVip(VipItemDetailActivity.this, itemJson.getString("item_id"), referralId);
                }
            }, this);

            return;
        }


        // The indicator is hidden as soon as the server replies, on success and on failure alike.
        Tools.getInstance().ShowHud(this);
        Map<String, Object> params = new HashMap<>();
        params.put("type", "is_lingqu");

        LCCloud.<String>callFunctionInBackground("set_user_info", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String res, LCException e) {
                Tools.getInstance().HideHud();

                // Only the exact reply "ok" counts as success; anything else shows an error toast
                // and the item is not opened.
                if (e == null && res != null && res.equals("ok")) {

                    // Recording the claim locally keeps later taps from asking the server again.
                    MMKV.mmkvWithID("mission_data").putBoolean("is_lingqu", true);

                    Tools.getInstance().playSound(R.raw.coin);

                    Tools.getInstance().refreshMissionView();

                    // Both dialog buttons open the item, so either choice leads to the mall.
                    Tools.getInstance().showAd(VipItemDetailActivity.this,
                            "领取优惠券 奖励200金币",
                            "领券后记得回来查看返现哦～",
                            "好的",
                            "知道了",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Tools.getInstance().openVip(VipItemDetailActivity.this, itemJson.getString("item_id"), referralId);
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Tools.getInstance().openVip(VipItemDetailActivity.this, itemJson.getString("item_id"), referralId);
                                }
                            });

                } else {
                    Tools.getInstance().ShowToast(VipItemDetailActivity.this, "网络错误，请重试 或 联系客服！");
                }

            }
        }));
    }

    /**
     * With no cached link this only starts the fetch; fetchShareLink calls back into this method
     * after caching, which then reaches the copy branch.
     */
    protected void copyShareLink() {
        if (shareUrl == null) {
            fetchShareLink();
        } else {
            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clipData = ClipData.newPlainText("惠汪", shareUrl);
            cmb.setPrimaryClip(clipData);
            Tools.getInstance().ShowToast(VipItemDetailActivity.this, "链接已复制");
        }
    }

    /**
     * Requests an affiliate link for this item, tagged with the current user's object id, so it
     * must run after login; the calls from the copy button come through the login callback.
     */
    protected void fetchShareLink() {
        Tools.getInstance().ShowHud(VipItemDetailActivity.this);

        LCObject currentUser = LCUser.getCurrentUser();

        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GENERATE_URL");
        params.put("materialIds", itemJson.getString("item_id"));
        // The user's object id is sent as the tracking parameter, so links copied by different
        // users are told apart.
        params.put("statParam", currentUser.getObjectId());

        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String res, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null && res != null && !res.equals("error")) {
                    JSONObject tempResult = null;
                    try {
                        tempResult = JSON.parseObject(res);
                        // Only a status_code of 200 inside the JSON body counts as success; any
                        // other code shows the same error toast.
                        int code = tempResult.getIntValue("status_code");
                        if (code == 200) {
                            JSONObject object = tempResult.getJSONObject("data");
                            JSONArray jsonArray = object.getJSONArray("urlInfoList");

                            // Uses the URL of the first entry in urlInfoList; this local variable
                            // hides the field, hence the qualified assignment below.
                            String shareUrl = jsonArray.getJSONObject(0).getString("url");

                            // A value is cached only if it contains "http" and is longer than six
                            // characters; otherwise nothing is stored and the next tap fetches
                            // again.
                            if (shareUrl != null && shareUrl.contains("http") && shareUrl.length() > 6) {
                                VipItemDetailActivity.this.shareUrl = shareUrl;

                                copyShareLink();

                            } else {
                                Tools.getInstance().ShowToast(VipItemDetailActivity.this, "出错，请重试 或 联系客服");
                            }
                        } else {
                            Tools.getInstance().ShowToast(VipItemDetailActivity.this, "出错，请重试 或 联系客服");
                        }
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                        Tools.getInstance().ShowToast(VipItemDetailActivity.this, "出错，请重试 或 联系客服");
                    }
                } else {
                    Tools.getInstance().ShowToast(VipItemDetailActivity.this, "出错，请重试 或 联系客服");
                }
            }
        }));
    }
}
