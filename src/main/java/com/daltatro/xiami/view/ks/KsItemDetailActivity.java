/*
 * Shows one product that arrives as JSON in the intent extra "data", then refreshes it through the
 * "GET_ITEM_DETAIL" call of the "kuaishou_api" cloud function and fills the screen from the
 * result. initData parses the extra. initView sets up the header and sends the detail request.
 * That request's callback runs bindDetailViews, which binds prices, images and buttons and finally
 * starts loadSimilarItems for the recommendation grid. Coupon claiming, share-link copying and the
 * help-share flow each call LeanCloud cloud functions, and the share link and help image URL are
 * cached in fields for reuse. Scrolling fades in the title bar over contentHeight, which
 * setupLayoutListeners measures once after layout, and onDestroy detaches the scroll listener and
 * stops the banner.
 */
package com.daltatro.xiami.view.ks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.ImageButton;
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
import com.bumptech.glide.request.target.Target;
import com.jaeger.library.StatusBarUtil;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.dao.HistoryDao;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.FixMemLeak;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.CompareActivity;
import com.daltatro.xiami.view.me.FavouriteActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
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

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

public class KsItemDetailActivity extends MyBaseActivity {

    /**
     * Product data, first parsed from the intent extra and later replaced by the detail response
     * if that response contains "title". It stays null when the extra is missing, and then
     * initView binds nothing.
     */
    private JSONObject itemJson = null;
    private MyScrollView scrollView;
    private ImageView collectIcon;
    private TextView titleNameView;
    /**
     * Scroll distance over which the title bar fades in: the content layout's height minus the
     * title bar's height and the status bar height, as set by setupLayoutListeners.
     */
    private int contentHeight;
    private RelativeLayout detailLayout;
    private LinearLayout contentLayout;
    private HistoryDao historyDao;
    private FavouriteDao favouriteDao;
    private Banner banner;
    private RecyclerView likeRecyclerView;
    private KsItemLikeRecyclerViewAdapter likeAdapter;
    /**
     * Filled once in bindDetailViews from the "pics" array, or from the single "image" value when
     * there are no pics.
     */
    private List<String> bannerImages = new ArrayList<>();
    private List<String> detailImages = new ArrayList<>();
    /**
     * Cached short link from generateShareLink. It stays null until a request succeeds, and
     * copyLink checks it to choose between fetching and copying.
     */
    private String shareLink = null;
    private ImageView couponView;
    /**
     * Cached URL from "get_help_double_url2". Once set, later taps on the help view share it
     * straight away without querying again.
     */
    private String helpImageUrl = null;
    private ViewGroup doubleHelpView = null;
    /**
     * The adapter is built with this same list instance, so clearing or filling it changes what
     * the grid shows once notifyDataSetChanged is called.
     */
    private List<JSONObject> likeItems = new ArrayList<>();
    private String rawDataJson;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_ks_item_detail;
    }

    /**
     * Called from onDestroy. It removes the scroll listener so updateTitleBarAlpha is no longer
     * called, then stops and destroys the banner. Both fields are null-checked because they stay
     * unset if initView returned early or bindDetailViews never ran.
     */
    private void releaseBanner() {
        if (scrollView != null) {
            scrollView.setXMScrollListener(null);
        }
        if (banner != null) {
            banner.stop();
            banner.destroy();
        }
    }

    /**
     * Builds a search keyword from the item title and loads related items into the like grid. It
     * first asks "get_split_word" to split the title into space-separated words, then runs a
     * "SEARCH_ITEMS" query through "kuaishou_api" with page 1, page size 10 and sort "6". It needs
     * likeAdapter, so it is only called at the end of bindDetailViews.
     */
    private void loadSimilarItems() {
        Map<String, Object> data = new HashMap<>();
        data.put("word", itemJson.getString("title"));
        LCCloud.<String>callFunctionInBackground("get_split_word", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

            @Override
            public void done(String object, LCException e) {
                if (e == null && object != null && !object.equals("error")) {
                    // Keeps at most the first three words, joined by single spaces. For example,
                    // "a b c d" becomes "a b c", and a single word "a" stays "a".
                    String[] words = object.split(" ");
                    String keyword = "";
                    for (int ii = 0; ii < words.length && ii < 3; ++ii) {
                        if (ii != 0) {
                            keyword += " ";
                        }
                        keyword += words[ii];
                    }

                    Map<String, Object> data = new HashMap<>();
                    data.put("api_type", "SEARCH_ITEMS");
                    data.put("keyword", keyword);
                    data.put("pageindex", "1");
                    data.put("pagesize", "10");
                    data.put("sort", "6");
                    LCCloud.<String>callFunctionInBackground("kuaishou_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String object, LCException e) {
                            // The HUD is hidden as soon as the search returns, whether or not it
                            // succeeded.
                            Tools.getInstance().HideHud();
                            if (e == null && object != null && !object.equals("error")) {
                                try {
                                    JSONArray array = JSON.parseArray(object);
                                    // Results are shown only when more than six items came back,
                                    // and at most nine are copied in. With six or fewer, or with
                                    // unparsable JSON, the "like_title" header is hidden instead.
                                    if (array != null && array.size() > 6) {
                                        // The adapter shares likeItems, so the clear is announced
                                        // to it before refilling, and the refill is announced
                                        // again afterwards.
                                        likeItems.clear();
                                        likeAdapter.setData(likeItems);
                                        likeAdapter.notifyDataSetChanged();
                                        for (int ii = 0; ii < array.size() && likeItems.size() < 9; ++ii) {
                                            JSONObject json = array.getJSONObject(ii);
                                            likeItems.add(json);
                                        }
                                        likeAdapter.setData(likeItems);
                                        likeAdapter.notifyDataSetChanged();
                                    } else {
                                        findViewById(R.id.like_title).setVisibility(View.GONE);
                                    }
                                } catch (JSONException e1) {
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
     * Reads the framework dimension "status_bar_height" in pixels. The result is used as the title
     * bar's top margin and is subtracted from contentHeight.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Registers two one-shot global layout listeners that together produce contentHeight: the
     * first stores the content layout's height, the second subtracts the title bar height and the
     * status bar height. For example, content 3000 px, title bar 150 px and status bar 75 px give
     * a fade range of 2775 px. Each listener removes itself so the value is measured once, and
     * contentLayout must already be assigned by bindDetailViews.
     */
    private void setupLayoutListeners() {
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentHeight = contentLayout.getHeight();
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        detailLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentHeight -= detailLayout.getHeight();
                contentHeight -= getStatusBarHeight();
                detailLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    protected void initData() {
        super.initData();
        // The DAOs are created here, before initView, because bindDetailViews reads favourite and
        // history state through them.
        rawDataJson = getIntent().getStringExtra("data");
        if (rawDataJson != null) {
            itemJson = JSON.parseObject(rawDataJson);
        }
        historyDao = new HistoryDao(this);
        favouriteDao = new FavouriteDao(this);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Without item data nothing is bound and no detail request is sent.
        if (itemJson == null) {
            return;
        }
        // Binds only what does not depend on the detail response: the square banner, the title bar
        // placed below the status bar, and the back, compare and customer-service buttons.
        banner = findViewById(R.id.banner_1);

        ViewGroup.LayoutParams params = banner.getLayoutParams();
        // The banner height is set to the screen width, so the image area is square.
        params.height = Tools.getInstance().screenWidth;
        banner.setLayoutParams(params);

        detailLayout = findViewById(R.id.ll_good_detail);

        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) detailLayout.getLayoutParams();
        linearParams.setMargins(0, getStatusBarHeight(), 0, 0); // 此处单位px
        detailLayout.setLayoutParams(linearParams);

        ImageButton backBtn = findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });

        titleNameView = findViewById(R.id.title_name_tv);
        // The title text starts fully transparent, and updateTitleBarAlpha fades it in while
        // scrolling.
        titleNameView.setTextColor(Color.argb(0, 0, 0, 0));

        final TextView addCompare = (TextView) findViewById(R.id.addCompare);
        addCompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compare entries are keyed as "ks" plus the item id and matched against the id
                // taken from each stored JSON string. The loop leaves ii equal to the list size
                // only when nothing matched, which decides between the duplicate toast and adding
                // the item.
                String new_itemid = "ks" + itemJson.getString("item_id");
                int ii = 0;
                for (; ii < Tools.getInstance().mCompareItems.size(); ii++) {
                    String comparejson = Tools.getInstance().mCompareItems.get(ii);
                    String itemid = Tools.getInstance().getItemIdByJsonStr(comparejson);
                    if (itemid.equals(new_itemid)) {
                        break;
                    }
                }
                if (ii < Tools.getInstance().mCompareItems.size()) {
                    Tools.getInstance().ShowToast(KsItemDetailActivity.this, "不要重复添加对比商品");
                } else {
                    Tools.getInstance().mCompareItems.add(itemJson.toJSONString());
                    Tools.getInstance().ShowToast(KsItemDetailActivity.this, "已加入对比");
                }
            }
        });

        final TextView openCompare = (TextView) findViewById(R.id.openCompare);
        openCompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                intent = new Intent(KsItemDetailActivity.this, CompareActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        final ImageView kefu = (ImageView) findViewById(R.id.kefu);
        kefu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().openKefu(KsItemDetailActivity.this, "app_kefu");
            }
        });

        Map<String, Object> data = new HashMap<>();
        data.put("api_type", "GET_ITEM_DETAIL");
        data.put("goods_id", itemJson.getString("item_id"));
        LCCloud.<String>callFunctionInBackground("kuaishou_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String object, LCException e) {
                // bindDetailViews runs whether or not the request succeeded. On failure, or when
                // the reply lacks "title", the intent's JSON is used as it is.
                if (e == null && object != null && !object.equals("error")) {
                    if (object.contains("title")) {
                        itemJson = JSON.parseObject(object);
                    }
                }
                // Stops the screen from binding views after it has been closed while the request
                // was in flight.
                if (Tools.getInstance().isActivityDestory(KsItemDetailActivity.this)) {
                    return;
                }
                bindDetailViews();
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseBanner();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the screen with the same slide-out animation as the back button.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                finish();
                overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
            break;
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
        // Dismisses any HUD still showing when the screen comes back to the foreground.
        Tools.getInstance().HideHud();
    }

    /**
     * Opens the product, first granting a one-time coupon reward if the user has not had it. Both
     * paths end in Tools.openKuaiShou with the item id.
     */
    public void claimCoupon() {
        LCUser user = LCUser.getCurrentUser();
        MMKV mmkv = MMKV.mmkvWithID("mission_data");
        boolean is_lingqu = mmkv.decodeBool("is_lingqu", false);
        // When there is no signed-in user, or the local "is_lingqu" flag in the "mission_data"
        // store is already set, no reward call is made. In that case the item is opened through
        // the callback given to LoginUtils.setIlogin.
        if (user == null || is_lingqu != false) {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    Tools.getInstance().openKuaiShou(KsItemDetailActivity.this, itemJson.getString("item_id"));
                }
            }, this);
            return;
        }

        Tools.getInstance().ShowHud(KsItemDetailActivity.this);
        Map<String, Object> data = new HashMap<>();
        data.put("type", "is_lingqu");
        // Asks "set_user_info" with type "is_lingqu" to record the claim on the server. Only a
        // reply of exactly "ok" counts as success, and any other reply shows the network-error
        // toast.
        LCCloud.<String>callFunctionInBackground("set_user_info", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null && s != null && s.equals("ok")) {
                    MMKV mmkv = MMKV.mmkvWithID("mission_data");
                    // Stores the flag locally so later calls take the early branch above and the
                    // reward is not requested again.
                    mmkv.putBoolean("is_lingqu", true);
                    Tools.getInstance().playSound(R.raw.coin);
                    Tools.getInstance().refreshMissionView();

                    // Both buttons of the reward dialog open the same item, so either choice
                    // continues to the product.
                    Tools.getInstance().showAd(KsItemDetailActivity.this, "领取优惠券 奖励200金币",
                            "领券后记得回来查看返现哦～", "好的", "知道了",
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Tools.getInstance().openKuaiShou(KsItemDetailActivity.this, itemJson.getString("item_id"));
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Tools.getInstance().openKuaiShou(KsItemDetailActivity.this, itemJson.getString("item_id"));
                                }
                            });
                } else {
                    Tools.getInstance().ShowToast(KsItemDetailActivity.this, "网络错误，请重试 或 联系客服！");
                }
            }
        }));
    }


    /**
     * 复制商品分享链接
     */
    protected void copyLink() {
        // Runs in two passes. With no cached link, generateShareLink fetches one and, on success,
        // calls copyLink again, which then puts the link on the clipboard and shows a toast.
        if (shareLink == null) {
            generateShareLink();
        } else {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clipData = ClipData.newPlainText("惠汪", shareLink);
            cm.setPrimaryClip(clipData);
            Tools.getInstance().ShowToast(this, "链接已复制");
        }

    }

    /**
     * 生成商品分享链接
     */
    protected void generateShareLink() {
        // Sends the goods id and the current user's "invite_id" as the channel. The reply must
        // have code 200 and a data.minaShortLink longer than six characters. Otherwise the
        // server's "msg" or a generic error toast is shown, and unparsable JSON only prints a
        // stack trace.
        Tools.getInstance().ShowHud(this);
        LCUser user = LCUser.getCurrentUser();
        Map<String, Object> data = new HashMap<>();
        data.put("api_type", "GENERATE_URL");
        data.put("goods_id", itemJson.getString("item_id"));
        data.put("channel", String.valueOf(user.getInt("invite_id")));
        LCCloud.<String>callFunctionInBackground("kuaishou_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONObject json_result = JSON.parseObject(s);
                        if (json_result.getIntValue("code") == 200) {
                            String shortLink = json_result.getJSONObject("data").getString("minaShortLink");
                            if (shortLink != null && shortLink.length() > 6) {
                                // The link is cached before copyLink is called, which makes the
                                // second call take the copy branch instead of requesting again.
                                shareLink = shortLink;
                                copyLink();
                            } else {
                                Tools.getInstance().ShowToast(KsItemDetailActivity.this, "错误，请重试或联系客服");
                            }
                        } else {
                            Tools.getInstance().ShowToast(KsItemDetailActivity.this, json_result.getString("msg"));
                        }
                    } catch (JSONException exception) {
                        exception.printStackTrace();
                    }
                }
            }
        }));
    }

    /**
     * Fills the whole screen from itemJson once the detail callback fires. The order matters:
     * likeAdapter and contentLayout are assigned here before setupLayoutListeners and
     * loadSimilarItems, which use them, run at the end.
     */
    void bindDetailViews() {
        likeRecyclerView = (RecyclerView) findViewById(R.id.youlike);
        likeRecyclerView.setHasFixedSize(true);
        likeRecyclerView.setNestedScrollingEnabled(false);

        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        MyStaggeredGridLayoutManager staggeredGridLayoutManager = new MyStaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);
        likeRecyclerView.setLayoutManager(staggeredGridLayoutManager);
        likeAdapter = new KsItemLikeRecyclerViewAdapter(likeItems);
        likeRecyclerView.setAdapter(likeAdapter);
        // Clears Glide loads on recycled item images. This is skipped after the activity is
        // destroyed, because Glide rejects loads tied to a destroyed activity.
        likeRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
                if (FixMemLeak.ActivityNoDestory(KsItemDetailActivity.this)) {
                    final ImageView itemImage = (ImageView) holder.itemView.findViewById(R.id.itemImage);
                    if (itemImage != null) {
                        Glide.with(KsItemDetailActivity.this).clear(itemImage);
                    }
                }
            }
        });

        collectIcon = (ImageView) findViewById(R.id.not_collect_tv);
        // Shows the filled favourite icon when the item is already stored.
        if (favouriteDao.isHasKsHistory(itemJson)) {
            Drawable leftDrawable = ContextCompat.getDrawable(KsItemDetailActivity.this, R.drawable.shoucans);
            collectIcon.setImageDrawable(leftDrawable);
        }
        ViewGroup fav_btn = (ViewGroup) findViewById(R.id.fav_btn);
        fav_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping again on an already favourited item opens the favourites screen instead
                // of storing a duplicate.
                if (favouriteDao.isHasKsHistory(itemJson)) {
                    Intent intent = new Intent(KsItemDetailActivity.this, FavouriteActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else {
                    favouriteDao.addKsHistory(itemJson);
                    Drawable leftDrawable = ContextCompat.getDrawable(KsItemDetailActivity.this, R.drawable.shoucans);
                    collectIcon.setImageDrawable(leftDrawable);
                    Tools.getInstance().ShowToast(KsItemDetailActivity.this, "收藏好了");
                }
            }
        });

        ViewGroup copyBtn = (ViewGroup) findViewById(R.id.copy_btn);
        copyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copy, share, coupon and buy actions are each wrapped in LoginUtils.setIlogin,
                // and the real action runs inside its onlogin callback.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        copyLink();
                    }
                }, KsItemDetailActivity.this);
            }
        });

        ViewGroup share_btn = (ViewGroup) findViewById(R.id.share_btn);
        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(KsItemDetailActivity.this, KsShareActivity.class);
                        intent.putExtra("item", itemJson.toJSONString());
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, KsItemDetailActivity.this);
            }
        });

        couponView = (ImageView) findViewById(R.id.couponView);
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        claimCoupon();
                    }
                }, KsItemDetailActivity.this);
            }
        });
        TextView buyTv = (TextView) findViewById(R.id.buy_immediately_bt);
        buyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        claimCoupon();
                    }
                }, KsItemDetailActivity.this);
            }
        });

        LCUser user = LCUser.getCurrentUser();
        // The first-order badge is attached to the top-end corner of the bottom bar when no user
        // is signed in or "jiesuan_order_num" is below 1.
        boolean noOrder = user == null || user.getInt("jiesuan_order_num") < 1;
        if (noOrder) {
            ViewGroup group = (ViewGroup) findViewById(R.id.bot_bar);
            Badge badge = new QBadgeView(this).bindTarget(group);
            badge.setBadgeBackgroundColor(0xff000000);
            badge.setBadgeGravity(Gravity.TOP | Gravity.END);
            badge.setBadgeText("首单额外再奖2元");
        }

        // Price after the coupon. For a price of 100 and coupon_discount of 20 this is 80, and the
        // final price shown below also subtracts "fanli", so a fanli of 5.5 gives 74.5 before
        // formatting.
        double price = itemJson.getDoubleValue("price") - itemJson.getDoubleValue("coupon_discount");
        String priceStr = Tools.getInstance().getShowNumStr32(itemJson.getDoubleValue("fanli"));

        buyTv.setText(String.format(Locale.CHINESE, "立即领取,🧧约返%s元", priceStr));

        JSONArray sub_images = itemJson.getJSONArray("pics");
        // With no "pics", the banner shows just the main "image".
        if (sub_images == null || sub_images.size() < 1) {
            bannerImages.add(itemJson.getString("image"));
        } else {
            for (int kk = 0; kk < sub_images.size(); kk++) {
                bannerImages.add(sub_images.getString(kk));
            }
        }
        // The banner is tied to this activity's lifecycle and does not auto-loop through the
        // pictures.
        banner.addBannerLifecycleObserver(this).setAdapter(new GlideImageAdapter(bannerImages)).setIndicator(new CircleIndicator(this)).isAutoLoop(false).start();

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(itemJson.getString("title"));

        TextView mallView = (TextView) findViewById(R.id.mall);
        // The two leading spaces leave room for the icon: the span replaces the first character
        // with a 40 by 40 px icon drawable.
        String planStr = "  快手";
        SpannableString sBuilder = new SpannableString(planStr);

        Drawable drawable = ContextCompat.getDrawable(KsItemDetailActivity.this, R.drawable.icon_ks);
        drawable.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan cis = new CenterAlignImageSpan(drawable);
        sBuilder.setSpan(cis, 0, 1, 1);
        mallView.setText(sBuilder);

        TextView itemInfo = (TextView) findViewById(R.id.item_info);
        // Sales below 10000 are shown whole, as "月销9999". At 10000 or more they switch to units of
        // ten thousand with one decimal, so 12345 becomes "月销1.2万".
        String itemInfoStr = String.format(Locale.CHINESE, "月销%d", itemJson.getLongValue("sell_num"));
        if (itemJson.getLongValue("sell_num") >= 10000) {
            itemInfoStr = String.format(Locale.CHINESE, "月销%.1f万", itemJson.getLongValue("sell_num") / 10000.0);
        }
        itemInfo.setText(itemInfoStr);

        TextView ogPriceTextView = (TextView) findViewById(R.id.ogPrice);
        String originalPrice = String.format(Locale.CHINESE, "¥%s", Tools.getInstance().getShowNumStr(itemJson.getDoubleValue("price")));
        ogPriceTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG); //中间横线
        ogPriceTextView.getPaint().setAntiAlias(true);//抗锯齿
        ogPriceTextView.setText(originalPrice);

        TextView finalPriceTextView = (TextView) findViewById(R.id.price);
        String finalPriceStr = String.format(Locale.CHINESE, "¥ %s", Tools.getInstance().getShowNumStr2(price - itemJson.getDoubleValue("fanli")));
        SpannableString finalPrice = new SpannableString(finalPriceStr);

        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.5f);
        // Shrinks the leading "¥ " to half size so the number stands out.
        finalPrice.setSpan(sizeSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        finalPriceTextView.setText(finalPrice);

        TextView commssionTextView = (TextView) findViewById(R.id.commission);
        String fanliStr = Tools.getInstance().getShowNumStr32(itemJson.getDoubleValue("fanli"));
        String fanliStr2 = String.format(Locale.CHINESE, "¥ %s", fanliStr);
        SpannableString tempFanli = new SpannableString(fanliStr2);
        RelativeSizeSpan sizeSpanCommission = new RelativeSizeSpan(1.3f);
        // The enlarged span starts at index 2, just after "¥ ", so only the amount is scaled up.
        tempFanli.setSpan(sizeSpanCommission, 2, tempFanli.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commssionTextView.setText(tempFanli);

        TextView quanTextView = (TextView) findViewById(R.id.quan_price);
        // The coupon is read as an integer here. The coupon block below is hidden when that value
        // is below 1.
        String quanPriceStr = String.format(Locale.CHINESE, "¥ %d", itemJson.getIntValue("coupon_discount"));
        SpannableString tempQuanPrice = new SpannableString(quanPriceStr);
        RelativeSizeSpan sizeSpanQuan = new RelativeSizeSpan(1.3f);
        tempQuanPrice.setSpan(sizeSpanQuan, 2, quanPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        quanTextView.setText(tempQuanPrice);

        ViewGroup quanTextViewRoot = (ViewGroup) findViewById(R.id.couponView_bg);
        if (itemJson.getIntValue("coupon_discount") < 1) {
            quanTextViewRoot.setVisibility(View.GONE);
        } else {
            quanTextViewRoot.setVisibility(View.VISIBLE);
        }

        // Detail images fall back in turn: "detail_imgs", then "pics", then the single "image".
        JSONArray sub_detail_images = itemJson.getJSONArray("detail_imgs");
        if (sub_detail_images == null || sub_detail_images.size() < 1) {
            if (sub_images == null || sub_images.size() < 1) {
                detailImages.add(itemJson.getString("image"));
            } else {
                for (int ii = 0; ii < sub_images.size(); ii++) {
                    detailImages.add(sub_images.getString(ii));
                }
            }
        } else {
            for (int kk = 0; kk < sub_detail_images.size(); kk++) {
                detailImages.add(sub_detail_images.getString(kk));
            }
        }
        // Each detail image is added to the content layout at full width with 10 dp side margins.
        // It is loaded and added only while the activity is still alive.
        final int margin_width = BannerUtils.dp2px(10f);
        for (int mm = 0; mm < detailImages.size(); mm++) {
            LinearLayout.LayoutParams imgparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgparam.leftMargin = margin_width;
            imgparam.rightMargin = margin_width;
            ImageView imageView = new ImageView(this);

            imageView.setBackgroundColor(0xffffffff);
            if (!Tools.getInstance().isActivityDestory(KsItemDetailActivity.this)) {
                GlideApp.with(this).load(detailImages.get(mm)).into(imageView);
                contentLayout.addView(imageView, imgparam);
            }
        }

        final TextView shopNametv = findViewById(R.id.shopName);
        shopNametv.setText(itemJson.getString("shop_name"));

        ImageView shop_image = (ImageView) findViewById(R.id.shopImage);
        // The shop image always shows the icon_ks drawable at its original size, and the
        // go-to-shop button is hidden.
        GlideApp.with(this).load(R.drawable.icon_ks).override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).into(shop_image);

        final TextView goEnterShop = findViewById(R.id.go_shop);
        goEnterShop.setVisibility(View.GONE);

        TextView commission = findViewById(R.id.commission_desc);
        // The saving percent is (coupon_discount + fanli) / price * 100. For example, coupon 20,
        // fanli 5.5 and price 100 give "比直接买省25.5%". It stays 0 when price is not positive, which
        // avoids dividing by zero. The red bold span runs from the fifth character to the end.
        double commissionPrecent = 0;
        if (itemJson.getDoubleValue("price") > 0) {
            commissionPrecent = ((itemJson.getIntValue("coupon_discount") + itemJson.getDoubleValue("fanli")) / (itemJson.getDoubleValue("price"))) * 100;
        }
        String text = String.format(Locale.CHINESE, "比直接买省%.1f%%", commissionPrecent);
        SpannableString sb = new SpannableString(text);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        sb.setSpan(redSpan, 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);
        sb.setSpan(bold, 4, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        commission.setText(sb);

        TextView tipdd3 = (TextView) findViewById(R.id.double_tip3);
        Badge badge = new QBadgeView(this).bindTarget(tipdd3);
        badge.setBadgeNumber(-1);
        doubleHelpView = (ViewGroup) findViewById(R.id.double_vp);

        TextView doubleHelpTip2 = (TextView) findViewById(R.id.double_tip2);
        SpannableString ss_help = new SpannableString("每次助力,再多返3元");
        ForegroundColorSpan red_help = new ForegroundColorSpan(Color.RED);
        // Characters 8 to 10 of the help tip are "3元", which is coloured red.
        ss_help.setSpan(red_help, 8, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        doubleHelpTip2.setText(ss_help);
        // The help flow runs after BindWxUtils.setBindWx. Without a cached URL, it looks up this
        // user's newest "agent_order" for this item with state 0, is_help 0 and mall "kuaishou",
        // then requests a share image for that order.
        doubleHelpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {

                        if (helpImageUrl == null) {
                            LCUser user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(KsItemDetailActivity.this);
                            LCQuery<LCObject> query = new LCQuery<>("agent_order");
                            query.whereEqualTo("state", 0);
                            query.whereEqualTo("item_id", itemJson.getString("item_id"));
                            query.whereEqualTo("mall", "kuaishou");
                            query.whereEqualTo("is_help", 0);
                            query.whereEqualTo("user_id", user.getObjectId());
                            query.orderByDescending("createdAt");
                            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {

                                @Override
                                public void done(LCObject lcObject, LCException e) {
                                    Tools.getInstance().HideHud();
                                    // OBJECT_NOT_FOUND is treated as having no order rather than
                                    // as an error. That case shows a dialog whose confirm button
                                    // starts claimCoupon.
                                    if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                                        Tools.getInstance().ShowError(KsItemDetailActivity.this, e);
                                    } else if (lcObject == null) {
                                        if (Tools.getInstance().isActivityDestory(KsItemDetailActivity.this)) {
                                            return;
                                        }
                                        Tools.getInstance().ShowDialog(KsItemDetailActivity.this, "没有已付款订单", "没有已付款订单。 如果已付款，请稍等一下再尝试",
                                                "去付款", "好的",
                                                new OnConfirmListener() {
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
                                        Map<String, Object> data = new HashMap<>();
                                        data.put("order_id", lcObject.getObjectId());
                                        LCCloud.<String>callFunctionInBackground("get_help_double_url2", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String s, LCException e) {
                                                if (e == null) {
                                                    // A null reply or "no" means failure. Any other
                                                    // reply is the image URL, which is cached and
                                                    // shared.
                                                    if (!(s != null && !s.equals("no"))) {
                                                        Tools.getInstance().ShowToast(KsItemDetailActivity.this, "分享失败，请联系客服");
                                                    } else {
                                                        helpImageUrl = s;
                                                        ShareUtil.shareHelpImage(KsItemDetailActivity.this, helpImageUrl);
                                                        return;
                                                    }

                                                } else {
                                                    Tools.getInstance().ShowError(KsItemDetailActivity.this, e);
                                                }
                                            }
                                        }));
                                    }
                                }
                            }));
                        } else {
                            ShareUtil.shareHelpImage(KsItemDetailActivity.this, helpImageUrl);
                        }
                    }
                }, KsItemDetailActivity.this);
            }
        });
        // The help view shows only for a signed-in user with a getGapCount of at least 15 since
        // account creation, fewer than 200 "been_help_count", at least 5 "agent_total_order_num",
        // an "is_white" of 0 or 1, and the global showDouble flag set.
        boolean showDoubleHelp = false;
        if (user != null) {
            int beenhelpcount = user.getInt("been_help_count");
            int totoalOrderCount = user.getInt("agent_total_order_num");
            int isWhite = user.getInt("is_white");
            if (isWhite == 1) {
                isWhite = 0;
            }
            Date createdAt = user.getCreatedAt();
            long cha = Tools.getInstance().getGapCount(createdAt, new Date());
            if (cha >= 15 && beenhelpcount < 200 && totoalOrderCount >= 5 && isWhite == 0) {
                showDoubleHelp = true;
            }
        }
        if (showDoubleHelp == false || Tools.getInstance().showDouble == false) {
            doubleHelpView.setVisibility(View.GONE);
        } else {
            doubleHelpView.setVisibility(View.VISIBLE);
        }

        scrollView = (MyScrollView) findViewById(R.id.scrollView);
        detailLayout = (RelativeLayout) findViewById(R.id.ll_good_detail);
        // 设置滑动监听
        scrollView.setXMScrollListener(new MyScrollView.XMScrollListener() {

            @Override
            public void onScroll(int scrollY) {
                updateTitleBarAlpha(scrollY);
            }
        });

        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        RelativeLayout.LayoutParams linearParams = (RelativeLayout.LayoutParams) detailLayout.getLayoutParams();
        linearParams.setMargins(0, getStatusBarHeight(), 0, 0); // 此处单位px
        detailLayout.setLayoutParams(linearParams);

        // The item is written to browsing history each time the details are bound.
        historyDao.addKuaishouHistory(itemJson);

        setupLayoutListeners();

        ViewGroup vp = (ViewGroup) findViewById(R.id.commission_vp);
        // Tapping the commission area opens a dialog explaining the cashback and the free-order
        // points.
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String help = "1.返现(金额全网领先):\n下单后获得现金，确认收货7天后即可提现，无任务要求，0手续费，直接提现到微信或支付宝\n\n";
                help += "2.免单点:\n确认收货后会得到一定数量的免单点，免单点可在【0元福利】中0元兑换商品";
                Tools.getInstance().ShowDialogOneBtnContentLeft(KsItemDetailActivity.this, "返现说明", help);
            }
        });

        loadSimilarItems();
    }

    /**
     * Maps the scroll offset to the title bar's opacity, from transparent at 0 to opaque at
     * contentHeight and beyond. For example, with contentHeight 1000 and scrollY 250, scale is
     * 0.25 and alpha is 255 × 0.25 = 63.75, cast to 63. That alpha is applied to the title text,
     * the title bar background and the status bar tint.
     */
    public void updateTitleBarAlpha(int scrollY) {
        if (scrollY <= 0) {
            titleNameView.setTextColor(Color.argb(0, 0, 0, 0));
            detailLayout.setBackgroundColor(Color.argb(0, 255, 255,
                    255));
            StatusBarUtil.setTranslucentForImageView(this, 0, null);
        } else if (scrollY > 0 && scrollY <= contentHeight) {
            float scale = (float) scrollY / contentHeight;
            float alpha = (255 * scale);
            titleNameView.setTextColor(Color.argb((int) alpha, 0, 0, 0));
            detailLayout.setBackgroundColor(Color.argb((int) alpha, 255, 255,
                    255));
            StatusBarUtil.setTranslucentForImageView(this, (int) alpha, null);
        } else {
            titleNameView.setTextColor(Color.argb(255, 0, 0, 0));
            detailLayout.setBackgroundColor(Color.argb(255, 255, 255,
                    255));
            StatusBarUtil.setTranslucentForImageView(this, 255, null);
        }
    }
}
