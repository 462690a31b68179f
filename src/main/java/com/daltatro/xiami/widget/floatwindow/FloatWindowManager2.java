/*
 * Runs a draggable overlay window that reads the clipboard on a tap, works out which shopping
 * platform a pasted link or share code belongs to, and looks the goods up through LeanCloud cloud
 * functions. Results appear as up to six cards per platform in a tabbed panel. Tapping a card asks
 * the cloud for a promotion link and opens it in the matching app, in a mini-program through the
 * opensdk request, or shows a message. The singleton needs initView before showFloatWindow or
 * removeFromWindow, because initView builds the EasyWindow and binds every view. Control runs from
 * the tap through getPaste and parseContent to a go/open/query method; its async callback appends
 * JSON cards to moreItems at that mall's index, then calls setMoreItems and showMoreItems. The
 * callbacks share moreItems, nowMall, searchWord, itemTitle, isShowMore and the saved oriX/oriY
 * position, and results only pile up until a new clipboard text clears every list.
 */
package com.daltatro.xiami.widget.floatwindow;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.hjq.window.EasyWindow;
import com.hjq.window.draggable.MovingWindowDraggableRule;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.YmjApplication;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.FloatClipboardService;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.KeepServices;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class FloatWindowManager2 {
    /**
     * The overlay window that hosts layout_float_window and its drag rule; it is null until
     * initView runs, so every method that touches it, directly or through showMoreItems or
     * requestFocus, needs initView first.
     */
    private EasyWindow xmHelper;
    /**
     * Read in initView before createSmallWindow runs, and subtracted from the screen height when
     * the resting and panel positions are centred vertically.
     */
    private int mNavigationBarHeight;
    /**
     * System display metrics, used only to turn 12 dp into pixels for dp12.
     */
    private DisplayMetrics mDisplayMetrics;
    private int mStatusBarHeight;
    /**
     * Pixel size of the square tap target; both dimensions are set from 50 dp in createSmallWindow
     * and feed the resting-position maths.
     */
    private int mVideoViewWidth;
    private int mVideoViewHeight;
    /**
     * 12 dp in pixels; it is the right margin of the resting position and the left x of the window
     * while the panel is open.
     */
    private int dp12;

    /**
     * The square view the user taps; its click handler either closes the open panel or starts a
     * clipboard read and search.
     */
    private ViewGroup fakeVideoView;
    /**
     * Container for the six result cards; it is shown and hidden only by showMoreItems, which also
     * moves the window.
     */
    private ViewGroup items_panel;

    private TabLayout mTabLayout;
    /**
     * Icon that shows the default logo, or the loading GIF while a request is in flight; showMsg
     * hides it while text is displayed.
     */
    private ImageView tip;
    private TextView msg;

    /**
     * TB through KS are both tab positions and indexes into moreItems. KS is set to 4 in
     * createSmallWindow when the isdouyin switch is off, so it then shares a value with DY and
     * position 4 holds the KS tab.
     */
    private int TB = 0;
    private int JD = 1;
    private int PDD = 2;
    private int VIP = 3;
    private int DY = 4;
    private int KS = 5;

    /**
     * One list of result cards per mall index (KS + 1 lists). Each card is a JSONObject with mall,
     * image, title, price, quan_price, item_id, fanli and usually sell_num, plus rid or
     * activity_id for some malls; cards are appended and only clearAllItems empties them.
     */
    private List<List<JSONObject>> moreItems = new ArrayList<>();
    /**
     * These parallel view lists are all filled in the same order, so index i in every list refers
     * to card cell i (0 to 5).
     */
    private List<ImageView> moreItemsImageView = new ArrayList<>();
    private List<TextView> moreItemsPrice = new ArrayList<>();
    private List<TextView> moreItemsQuanPrice = new ArrayList<>();
    private List<TextView> moreItemsSellNum = new ArrayList<>();
    private List<TextView> moreItemsTitle = new ArrayList<>();
    private List<ViewGroup> moreItemsVp = new ArrayList<>();
    private List<ViewGroup> moreItemsQuanBgVp = new ArrayList<>();
    private List<TextView> moreItemsYong = new ArrayList<>();

    /**
     * Layout params of the tap target, reused to force its 50 dp size.
     */
    private LinearLayout.LayoutParams videoLayoutParams;

    /**
     * Built by the no-argument constructor, so it uses the looper of the thread that first loads
     * this class; only showMsg posts to it.
     */
    private Handler mHandler;

    /**
     * Guards showFloatWindow and removeFromWindow so each runs only on a real state change.
     */
    private boolean isAddToWindow = false;

    /**
     * Window position saved while the panel is open, and restored when it closes.
     * createSmallWindow gives the first values: the right edge minus the tap target and dp12,
     * vertically centred.
     */
    private int oriX = 0;
    private int oriY = 0;

    /**
     * Keyword used when a tab with an empty list is selected. Detail lookups set it to the found
     * item's title, queryTbByTitle sets it to its own argument, and a new clipboard text resets it
     * to empty.
     */
    private String itemTitle = "";
    /**
     * Last clipboard text that started a search; pasting the same text again reopens the cached
     * cards instead of querying, and OpenSearchView hands this word on.
     */
    private String searchWord = "";

    private Context mContext;

    /**
     * Eager singleton built at class load; it later holds a Context and views, so the lint rule
     * about static Context fields is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static FloatWindowManager2 sInstance = new FloatWindowManager2();

    /**
     * Mall index whose list the cards currently show; the card click handler reads the tapped card
     * from moreItems at this index.
     */
    private int nowMall = TB;

    /**
     * Drawable that showDefaultImage loads into tip.
     */
    private int logo_id = R.drawable.app_icon2;

    /**
     * True while items_panel is visible; showMoreItems checks it and updates it so that repeated
     * show or hide calls do nothing.
     */
    private boolean isShowMore = false;

    /**
     * Set on the first initView so that later calls return at once and no second window or
     * duplicate view bindings are made.
     */
    private boolean isInit = false;

    public static FloatWindowManager2 getInstance() {
        return sInstance;
    }

    /**
     * Private so that getInstance is the only way in; only the Handler is made here, and
     * everything else waits for initView.
     */
    private FloatWindowManager2() {
        mHandler = new Handler();
    }

    /**
     * Binds every view in the window, creates the per-mall card lists, wires the tap, tab and card
     * listeners, and works out the resting position. It needs mContext and both bar heights set
     * first, which initView does before calling it.
     */
    private void createSmallWindow() {
        mSmallWindow = xmHelper.findViewById(R.id.main_view);
        fakeVideoView = mSmallWindow.findViewById(R.id.video);
        // A tap while the panel is open only closes it. Otherwise the clipboard is read and the
        // content decides whether to search again or reuse the cards.
        fakeVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isShowMore) {
                    showMoreItems(false);
                    return;
                }
                // getPaste clears the clipboard after a read, so a second tap with no new copy
                // gets an empty string and reaches the no-content message below.
                getPaste(new BuyUtil.OnPasteListener() {
                    @Override
                    public void onCallBack(String content) {
                        if (content != null && content.length() > 0) {
                            // New text resets itemTitle and empties every mall list before
                            // parsing, so cards from an older search cannot mix with the new ones.
                            if (!searchWord.equals(content)) {
                                searchWord = content;
                                itemTitle = "";
                                clearAllItems();
                                parseContent(content);
                            } else {
                                // Same text as before: cached cards from any mall reopen the
                                // panel, and the card view keeps showing whichever mall nowMall
                                // last pointed at.
                                if (hasItems()) {
                                    showDefaultImage();
                                    showMoreItems(true);
                                } else {
                                    showMsg("没有可搜索内容");
                                }
                            }
                        } else {
                            showMsg("没有可搜索内容");
                        }
                    }
                });
            }
        });

        tip = mSmallWindow.findViewById(R.id.tip);

        mTabLayout = mSmallWindow.findViewById(R.id.tab_FindFragment_title);
        mTabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Six tab titles by default. With the isdouyin switch off, the shorter list drops the
        // fifth entry and KS moves to 4, so tab positions and list indexes stay contiguous.
        List<String> titles = Arrays.asList("淘宝", "京东", "拼多多", "唯品会", "抖音", "快手");
        if (!Tools.getInstance().isdouyin) {
            titles = Arrays.asList("淘宝", "京东", "拼多多", "唯品会", "快手");
            KS = 4;
        }
        // Makes KS + 1 empty lists, so 6 with the switch on and 5 with it off; every later
        // moreItems.get(index) depends on this count.
        for (int i = 0; i <= KS; i++) {
            List<JSONObject> mall_items = new ArrayList<>();
            moreItems.add(mall_items);
        }
        // Titles 0 to 4 exist in both lists; the sixth tab is added only when the longer list is
        // in use. TabLayout selects the first tab added, before the listener below is attached.
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(0)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(1)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(2)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(3)));
        mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(4)));
        if (Tools.getInstance().isdouyin) {
            mTabLayout.addTab(mTabLayout.newTab().setText(titles.get(5)));
        }
        // A selected tab shows its cached cards, or, when its list is empty, starts a title search
        // for itemTitle on that mall.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab position equals the mall index, so it indexes moreItems directly.
                int p = tab.getPosition();
                if (moreItems.get(p).size() > 0) {
                    setMoreItems(p);
                } else if (p == TB) {
                    queryTbByTitle(itemTitle);
                } else if (p == JD) {
                    queryJdByTitle(itemTitle);
                } else if (p == PDD) {
                    queryPddByTitle(itemTitle);
                } else if (p == VIP) {
                    queryVipByTitle(itemTitle);
                } else if (p == DY) {
                    if (Tools.getInstance().isdouyin) {
                        queryDyByTitle(itemTitle);
                    } else {
                        queryKsByTitle(itemTitle);
                    }
                } else if (p == KS) {
                    queryKsByTitle(itemTitle);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Cells are bound in order 1 to 6 so that list index i always means the same on-screen
        // card across all nine view lists.
        moreItemsImageView.add(mSmallWindow.findViewById(R.id.image1));
        moreItemsImageView.add(mSmallWindow.findViewById(R.id.image2));
        moreItemsImageView.add(mSmallWindow.findViewById(R.id.image3));
        moreItemsImageView.add(mSmallWindow.findViewById(R.id.image4));
        moreItemsImageView.add(mSmallWindow.findViewById(R.id.image5));
        moreItemsImageView.add(mSmallWindow.findViewById(R.id.image6));
        moreItemsTitle.add(mSmallWindow.findViewById(R.id.title1));
        moreItemsTitle.add(mSmallWindow.findViewById(R.id.title2));
        moreItemsTitle.add(mSmallWindow.findViewById(R.id.title3));
        moreItemsTitle.add(mSmallWindow.findViewById(R.id.title4));
        moreItemsTitle.add(mSmallWindow.findViewById(R.id.title5));
        moreItemsTitle.add(mSmallWindow.findViewById(R.id.title6));
        moreItemsPrice.add(mSmallWindow.findViewById(R.id.price1));
        moreItemsPrice.add(mSmallWindow.findViewById(R.id.price2));
        moreItemsPrice.add(mSmallWindow.findViewById(R.id.price3));
        moreItemsPrice.add(mSmallWindow.findViewById(R.id.price4));
        moreItemsPrice.add(mSmallWindow.findViewById(R.id.price5));
        moreItemsPrice.add(mSmallWindow.findViewById(R.id.price6));
        moreItemsQuanBgVp.add(mSmallWindow.findViewById(R.id.quanbg1));
        moreItemsQuanBgVp.add(mSmallWindow.findViewById(R.id.quanbg2));
        moreItemsQuanBgVp.add(mSmallWindow.findViewById(R.id.quanbg3));
        moreItemsQuanBgVp.add(mSmallWindow.findViewById(R.id.quanbg4));
        moreItemsQuanBgVp.add(mSmallWindow.findViewById(R.id.quanbg5));
        moreItemsQuanBgVp.add(mSmallWindow.findViewById(R.id.quanbg6));
        moreItemsQuanPrice.add(mSmallWindow.findViewById(R.id.quanPrice1));
        moreItemsQuanPrice.add(mSmallWindow.findViewById(R.id.quanPrice2));
        moreItemsQuanPrice.add(mSmallWindow.findViewById(R.id.quanPrice3));
        moreItemsQuanPrice.add(mSmallWindow.findViewById(R.id.quanPrice4));
        moreItemsQuanPrice.add(mSmallWindow.findViewById(R.id.quanPrice5));
        moreItemsQuanPrice.add(mSmallWindow.findViewById(R.id.quanPrice6));
        moreItemsVp.add(mSmallWindow.findViewById(R.id.vp1));
        moreItemsVp.add(mSmallWindow.findViewById(R.id.vp2));
        moreItemsVp.add(mSmallWindow.findViewById(R.id.vp3));
        moreItemsVp.add(mSmallWindow.findViewById(R.id.vp4));
        moreItemsVp.add(mSmallWindow.findViewById(R.id.vp5));
        moreItemsVp.add(mSmallWindow.findViewById(R.id.vp6));
        // Each card container carries its own index as a tag, so one shared handler can find which
        // card was tapped.
        for (int i = 0; i < moreItemsVp.size(); i++) {
            moreItemsVp.get(i).setTag(i);
            moreItemsVp.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clickIndex = (int) v.getTag();
                    // Cells beyond the current mall's list size are hidden, but the bounds check
                    // still returns quietly if an index has no card.
                    JSONObject item = clickIndex < moreItems.get(nowMall).size() ? moreItems.get(nowMall).get(clickIndex) : null;
                    if (item == null) {
                        return;
                    }
                    // The card's mall tag, not the selected tab, picks the link builder. Each
                    // branch closes the panel first, so the window returns to its saved position,
                    // then shows the loading icon until the async link request ends.
                    String mall = item.getString("mall");
                    if (mall.equals("tb")) {
                        showMoreItems(false);
                        showLoadingImage();
                        openTaobao(item);
                    } else if (mall.equals("pdd")) {
                        showMoreItems(false);
                        showLoadingImage();
                        openPdd(item.getString("item_id"));
                    } else if (mall.equals("jd")) {
                        showMoreItems(false);
                        showLoadingImage();
                        openJd(item.getString("item_id"));
                    } else if (mall.equals("vip")) {
                        showMoreItems(false);
                        showLoadingImage();
                        // A vip card may carry a rid from goVipRequest; openVip adds it to the
                        // request only when it is non-empty.
                        openVip(item.getString("item_id"), item.getString("rid"));
                    } else if (mall.equals("ks")) {
                        showMoreItems(false);
                        showLoadingImage();
                        openKuaishou(item.getString("item_id"));
                    } else if (mall.equals("dy")) {
                        showMoreItems(false);
                        showLoadingImage();
                        openDouyin(item.getString("item_id"));
                    }
                }
            });
        }
        moreItemsYong.add(mSmallWindow.findViewById(R.id.yong1));
        moreItemsYong.add(mSmallWindow.findViewById(R.id.yong2));
        moreItemsYong.add(mSmallWindow.findViewById(R.id.yong3));
        moreItemsYong.add(mSmallWindow.findViewById(R.id.yong4));
        moreItemsYong.add(mSmallWindow.findViewById(R.id.yong5));
        moreItemsYong.add(mSmallWindow.findViewById(R.id.yong6));
        moreItemsSellNum.add(mSmallWindow.findViewById(R.id.sell_num1));
        moreItemsSellNum.add(mSmallWindow.findViewById(R.id.sell_num2));
        moreItemsSellNum.add(mSmallWindow.findViewById(R.id.sell_num3));
        moreItemsSellNum.add(mSmallWindow.findViewById(R.id.sell_num4));
        moreItemsSellNum.add(mSmallWindow.findViewById(R.id.sell_num5));
        moreItemsSellNum.add(mSmallWindow.findViewById(R.id.sell_num6));
        items_panel = mSmallWindow.findViewById(R.id.items_panel);
        msg = mSmallWindow.findViewById(R.id.msg);

        // Opens the main app with the current searchWord; see OpenSearchView.
        TextView check_more = mSmallWindow.findViewById(R.id.check_more);
        check_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenSearchView();
            }
        });

        // The tap target is forced to a 50 dp square in both dimensions.
        videoLayoutParams = (LinearLayout.LayoutParams) fakeVideoView.getLayoutParams();
        mDisplayMetrics = Resources.getSystem().getDisplayMetrics();
        mVideoViewWidth = QiandaoUtil.dip2px(mContext, 50);
        mVideoViewHeight = QiandaoUtil.dip2px(mContext, 50);
        videoLayoutParams.width = mVideoViewWidth;
        videoLayoutParams.height = mVideoViewHeight;
        fakeVideoView.setLayoutParams(videoLayoutParams);
        // Converted with the system display metrics, the same ones used for widthPixels below.
        dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mDisplayMetrics);
        // Example: a 1080 px wide screen at density 3 gives a 150 px target and 36 px margin, so
        // oriX = 1080 - 150 - 36 = 894.
        oriX = Resources.getSystem().getDisplayMetrics().widthPixels - mVideoViewWidth - dp12;
        // Example: height 2340, target 150, status bar 72 and navigation bar 126 give oriY = (2340
        // - 150 - 72 - 126) / 2 = 996.
        oriY = (Resources.getSystem().getDisplayMetrics().heightPixels - mVideoViewHeight - mStatusBarHeight - mNavigationBarHeight) / 2;

        // All lists are empty here, so this only hides every cell and selects the already-selected
        // first tab, which fires the no-op reselect callback.
        setMoreItems(TB);
    }

    /**
     * Empties each list in place rather than replacing it, so the list count built in
     * createSmallWindow is kept.
     */
    private void clearAllItems() {
        for (int i = 0; i < moreItems.size(); i++) {
            moreItems.get(i).clear();
        }
    }

    /**
     * Shows the first six cards of the given mall and makes that mall current. Query callbacks
     * call it after appending their results.
     */
    private void setMoreItems(int mall) {
        nowMall = mall;
        // If the tab is not already selected, selecting it fires onTabSelected. Since this list is
        // non-empty, that call re-enters setMoreItems for the same mall and then stops on the
        // reselect no-op.
        if (mTabLayout.getTabAt(mall) != null) {
            mTabLayout.getTabAt(mall).select();
        }
        // Hiding every cell first keeps cards from a longer earlier list from staying visible when
        // the new list is shorter.
        for (int i = 0; i < moreItemsVp.size(); i++) {
            moreItemsVp.get(i).setVisibility(View.INVISIBLE);
        }
        // At most six cells exist, so any cards beyond the sixth stay in the list but are never
        // shown.
        for (int i = 0; i < moreItems.get(mall).size() && i < 6; i++) {
            JSONObject item = moreItems.get(mall).get(i);
            moreItemsVp.get(i).setVisibility(View.VISIBLE);
            // Images are decoded at a quarter of the screen width, for example 270 x 270 px on a
            // 1080 px wide screen.
            int width_height = Tools.getInstance().screenWidth / 4;
            GlideApp.with(mContext)
                    .load(item.getString("image"))
                    .override(width_height, width_height)
                    .placeholder(R.drawable.pic_bg)
                    .into(moreItemsImageView.get(i));
            moreItemsTitle.get(i).setText(item.getString("title"));
            // Price is already net of the coupon at storage time, and is shown with the currency
            // sign through the Tools number formatter.
            moreItemsPrice.get(i).setText(String.format(Locale.CHINESE, "¥%s", Tools.getInstance().getShowNumStr(item.getDoubleValue("price"))));
            if (item.containsKey("sell_num")) {
                // vip sell_num is a rate string: the 率 character is removed and a trailing .00%
                // collapses to %, so 95.00% shows as 95%.
                if (item.getString("mall").equals("vip")) {
                    String sell_num = item.getString("sell_num").replace("率", "").replace(".00%", "%");
                    moreItemsSellNum.get(i).setText(sell_num);
                } else if (item.getString("mall").equals("pdd")) {
                    moreItemsSellNum.get(i).setText(item.getString("sell_num"));
                } else {
                    // Numeric counts above 10000 become ten-thousands with one decimal, for
                    // example 25300 becomes 2.5 plus the unit suffix, while 10000 itself stays a
                    // plain count.
                    int num = item.getIntValue("sell_num");
                    String numStr = String.format(Locale.CHINESE, "售%d", num);
                    if (num > 10000) {
                        numStr = String.format(Locale.CHINESE, "售%.1f万", (double) num / 10000.0);
                    }
                    moreItemsSellNum.get(i).setText(numStr);
                }
            } else {
                moreItemsSellNum.get(i).setText("");
            }
            // The coupon badge appears only for a positive amount; GONE rather than INVISIBLE lets
            // the row close up when there is no coupon.
            if (item.getDoubleValue("quan_price") > 0) {
                moreItemsQuanBgVp.get(i).setVisibility(View.VISIBLE);
                moreItemsQuanPrice.get(i).setText(String.format(Locale.CHINESE, "%s元券", Tools.getInstance().getShowNumStr(item.getDoubleValue("quan_price"))));
            } else {
                moreItemsQuanBgVp.get(i).setVisibility(View.GONE);
                moreItemsQuanPrice.get(i).setText("");
            }
            // fanli is read with getDouble and may be null; how a missing value is shown is left
            // to getShowNumStr32.
            String fanli = Tools.getInstance().getShowNumStr32(item.getDouble("fanli"));
            moreItemsYong.get(i).setText(String.format(Locale.CHINESE, "返¥%s", fanli));
        }
    }

    private void showDefaultImage() {
        Glide.with(mContext).load(logo_id).into(tip);
    }

    private void showLoadingImage() {
        Glide.with(mContext).asGif().load(R.drawable.helper_loading).into(tip);
    }

    /**
     * Opens or closes the result panel and moves the window to match. Opening remembers where the
     * user dragged the target and parks the window at the left margin; closing puts it back.
     */
    private void showMoreItems(boolean show) {
        // Calling with the current state is a no-op, so callers may call it without checking
        // isShowMore themselves.
        if (show == isShowMore) {
            return;
        }
        if (isShowMore) {
            isShowMore = false;
            items_panel.setVisibility(View.GONE);
            // refreshLocationCoordinate syncs the drag rule with the real window position before
            // it is moved, both here and when reading the position below.
            if (xmHelper.getWindowDraggableRule() != null) {
                xmHelper.getWindowDraggableRule().refreshLocationCoordinate();
                xmHelper.getWindowDraggableRule().updateLocation(oriX, oriY);
            }
        } else {
            if (xmHelper.getWindowDraggableRule() != null) {
                xmHelper.getWindowDraggableRule().refreshLocationCoordinate();
                // The current on-screen position is saved here so that closing the panel can
                // return the window to where the user left it.
                oriX = xmHelper.getWindowDraggableRule().getViewOnScreenX();
                oriY = xmHelper.getWindowDraggableRule().getViewOnScreenY();
                ((LinearLayout.LayoutParams) items_panel.getLayoutParams()).width = Tools.getInstance().screenWidth - QiandaoUtil.dip2px(mContext, 75);
                items_panel.setVisibility(View.VISIBLE);
                // Centres a 200 dp tall panel. Example at density 3: (2340 - 600 - 72 - 126) / 2 =
                // 771. The panel width set above is the screen width minus 75 dp, 1080 - 225 = 855
                // px.
                int panelY = (Resources.getSystem().getDisplayMetrics().heightPixels - QiandaoUtil.dip2px(mContext, 200) - mStatusBarHeight - mNavigationBarHeight) / 2;
                xmHelper.getWindowDraggableRule().updateLocation(dp12, panelY);
            } else {
                ((LinearLayout.LayoutParams) items_panel.getLayoutParams()).width = Tools.getInstance().screenWidth - QiandaoUtil.dip2px(mContext, 75);
                items_panel.setVisibility(View.VISIBLE);
            }
            isShowMore = true;
        }
    }

    /**
     * Replaces the icon with a text message for 1.8 s, then restores the default icon. Overlapping
     * calls each post their own restore, and the first one to fire hides whatever message is
     * showing at that moment.
     */
    private void showMsg(String message) {
        tip.setVisibility(View.GONE);
        msg.setVisibility(View.VISIBLE);
        msg.setText(message);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                msg.setVisibility(View.GONE);
                showDefaultImage();
                tip.setVisibility(View.VISIBLE);
            }
        }, 1800);
    }

    /**
     * Copies the whole stream into memory in 1 KB chunks and closes the input afterwards; it
     * returns an empty array for an empty stream.
     */
    private byte[] read(InputStream inputStream) throws Exception{
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len=inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();
        return outputStream.toByteArray();
    }

    /**
     * Decides whether clipboard text is a plain title or needs server-side decoding. Short text
     * with nothing URL-like goes straight to a title search; anything else goes to the
     * getTaobaoItemTitle2 cloud function.
     */
    public void getTbTitle(String token) {
        // @ characters are removed before both the length check and the cloud call, so they never
        // reach the server.
        if (token.contains("@")) {
            token = token.replace("@", "");
        }
        // Matches host-like runs such as word.word with an optional path, the same pattern
        // parseContent uses to find links.
        Pattern pattern = Pattern.compile("[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
        Matcher matcher1 = pattern.matcher(token);
        final String mSearchKey2 = token;
        // Example: a 20-character phrase with no dotted word is searched as-is; a 40-character
        // phrase, or any text holding a domain-like run, is decoded on the server.
        if (token.length() <= 30 && !matcher1.find()) {
            queryTbByTitle(mSearchKey2);
        } else {
            showLoadingImage();
            Map<String, Object> params = new HashMap<>();
            params.put("content", token);
            // The callback restores the default icon first, because every branch below either
            // starts another request, which shows its own loading icon, or ends.
            LCCloud.<String>callFunctionInBackground("getTaobaoItemTitle2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    showDefaultImage();
                    if (e == null && s != null && s.length() > 0) {
                        JSONObject jsonObject = JSON.parseObject(s);
                        // A title response starts a title search. A tkl response passes its title
                        // field as the lookup token to goTaobaoDetail2 and its content field as
                        // the fallback keyword. Any other type, an error or an empty reply
                        // searches the raw text.
                        if (jsonObject.getString("type").equals("title")) {
                            queryTbByTitle(jsonObject.getString("title"));
                        } else if (jsonObject.getString("type").equals("tkl")) {
                            goTaobaoDetail2(jsonObject.getString("title"), jsonObject.getString("content"));
                        } else {
                            queryTbByTitle(mSearchKey2);
                        }
                    } else {
                        queryTbByTitle(mSearchKey2);
                    }
                }
            }));
        }
    }

    /**
     * Two chained kuaishou_api calls: GET_ITEM_ID turns the share text into a product id, then
     * GET_ITEM_DETAIL builds one ks card. Every failure along the way ends in the no-result
     * message.
     */
    private void goKuaishou(String pwd) {
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GET_ITEM_ID");
        params.put("content", pwd);
        LCCloud.<String>callFunctionInBackground("kuaishou_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                // The cloud function signals failure with the literal string error as well as
                // through the exception.
                if (e == null && s != null && !s.equals("error")) {
                    JSONObject jsonObject = JSON.parseObject(s);
                    String id = "";
                    if (jsonObject != null) {
                        int code = jsonObject.getIntValue("code");
                        if (code == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            if (data != null) {
                                id = data.getString("product_id");
                            }
                            // Ids of three characters or fewer are treated as no result.
                            if (id != null && id.length() > 3) {
                                Map<String, Object> params2 = new HashMap<>();
                                params2.put("api_type", "GET_ITEM_DETAIL");
                                params2.put("goods_id", id);
                                LCCloud.<String>callFunctionInBackground("kuaishou_api", params2).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String s, LCException e) {
                                        if (e == null && s != null && !s.equals("error")) {
                                            // The detail reply is accepted only if its raw text
                                            // contains title; parsing is not tried otherwise.
                                            if (s.contains("title")) {
                                                JSONObject item = JSON.parseObject(s);
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("mall", "ks");
                                                jsonObject.put("image", item.getString("image"));
                                                jsonObject.put("title", item.getString("title"));
                                                // Net price is the list price minus the integer
                                                // coupon, for example 59.9 - 10 = 49.9, with 10
                                                // stored as quan_price.
                                                jsonObject.put("price", item.getDouble("price") - item.getIntValue("coupon_discount"));
                                                jsonObject.put("quan_price", item.getIntValue("coupon_discount"));
                                                jsonObject.put("item_id", item.getString("item_id"));
                                                jsonObject.put("fanli", item.getDoubleValue("fanli"));
                                                jsonObject.put("sell_num", item.getIntValue("sell_num"));
                                                // The card goes into the KS list, which is index 4
                                                // or 5 depending on the switch, and itemTitle is set
                                                // so that other tabs can search by this product's
                                                // name.
                                                moreItems.get(KS).add(jsonObject);
                                                itemTitle = item.getString("title");
                                                setMoreItems(KS);

                                                showDefaultImage();
                                                if (!isShowMore) {
                                                    showMoreItems(true);
                                                }
                                            } else {
                                                showMsg("没返现");
                                            }
                                        } else {
                                            showMsg("没返现");
                                        }
                                    }
                                }));
                            } else {
                                showMsg("没返现");
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } else {
                        showMsg("没返现");
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Resolves a share text through douyin_api GET_ITEM_ID, then picks the first usable target in
     * a fixed order: goods id to item detail, activity id to activity link, author id to live-room
     * link.
     */
    private void goDouyin(String token) {
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GET_ITEM_ID");
        params.put("content", token);
        LCCloud.<String>callFunctionInBackground("douyin_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null && s != null && !s.equals("error")) {
                    JSONObject jsonObject = JSON.parseObject(s);
                    if (jsonObject != null) {
                        int code = jsonObject.getIntValue("code");
                        if (code == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            String product_id = "";
                            String dy_activity_id = "";
                            String dy_mix_act_id = "";
                            String dy_activity_url = "";
                            String dy_openid = "";
                            String dy_room_id = "";
                            // All six fields come from one data object; any of them may be null,
                            // and the checks below test for null before length.
                            if (data != null) {
                                product_id = data.getString("goods_id");
                                dy_activity_id = data.getString("activity_id");
                                dy_mix_act_id = data.getString("mix_activity_id");
                                dy_activity_url = data.getString("activity_url");
                                dy_openid = data.getString("author_buyin_id");
                                dy_room_id = data.getString("product_id");
                            }
                            // Goods ids must be longer than three characters; activity and author
                            // ids need only be non-empty. The data field product_id is passed as
                            // the live room id.
                            if (product_id != null && product_id.length() > 3) {
                                openDouyinItemDetail(product_id);
                            } else if (dy_activity_id != null && dy_activity_id.length() > 0) {
                                openDouyinAct(dy_activity_id, dy_mix_act_id, dy_activity_url);
                            } else if (dy_openid != null && dy_openid.length() > 0) {
                                openDouyinLive(dy_openid, dy_room_id);
                            } else {
                                showMsg("没返现");
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } else {
                        showMsg("没返现");
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Fetches a single jd item by id and shows it as a card. Ids of five characters or fewer are
     * refused without a request.
     */
    private void openJdItemDetail(String id) {
        if (id.length() > 5) {
            showLoadingImage();
            Map<String, Object> params = new HashMap<>();
            params.put("api_type", "ITEM_DETAIL");
            params.put("goods_id", id);
            LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    if (e == null && s != null) {
                        // A reply without the text title is treated as no result.
                        if (s.contains("title")) {
                            JSONObject item = JSON.parseObject(s);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("mall", "jd");
                            jsonObject.put("image", item.getString("image"));
                            jsonObject.put("title", item.getString("title"));
                            jsonObject.put("price", item.getDouble("price") - item.getIntValue("coupon_discount"));
                            jsonObject.put("quan_price", item.getIntValue("coupon_discount"));
                            jsonObject.put("item_id", item.getString("item_id"));
                            jsonObject.put("fanli", item.getDoubleValue("fanli"));
                            jsonObject.put("sell_num", item.getIntValue("sell_num"));
                            // Appended to the JD list; after a fresh paste it is the only card
                            // there.
                            moreItems.get(JD).add(jsonObject);
                            itemTitle = item.getString("title");
                            setMoreItems(JD);
                            showDefaultImage();
                            if (!isShowMore) {
                                showMoreItems(true);
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } else {
                        showMsg("没返现");
                    }
                }
            }));
        } else {
            showMsg("没返现");
        }
    }

    /**
     * Looks up one pdd item. parseContent passes the whole matched link here as goods_id, and the
     * server resolves it. Anything of five characters or fewer is refused with a detail-page hint.
     */
    private void openPddItemDetail(String id) {
        if (id.length() > 5) {
            showLoadingImage();
            Map<String, Object> parameter = new HashMap<>();
            parameter.put("api_type", "GET_ITEM_DETAIL_2");
            parameter.put("goods_id", id);
            LCCloud.<String>callFunctionInBackground("pdd_api", parameter).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    // The default icon is restored at once; the success path sets it again after
                    // updating the cards.
                    showDefaultImage();
                    if (e == null && s != null && !s.equals("error")) {
                        if (s.contains("title")) {
                            try {
                                JSONObject item = JSON.parseObject(s);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("mall", "pdd");
                                jsonObject.put("image", item.getString("image"));
                                jsonObject.put("title", item.getString("title"));
                                jsonObject.put("price", item.getDouble("price") - item.getIntValue("coupon_discount"));
                                jsonObject.put("quan_price", item.getIntValue("coupon_discount"));
                                // goods_sign, not the numeric id, is stored as item_id; openPdd
                                // later sends it as goods_id.
                                jsonObject.put("item_id", item.getString("goods_sign"));
                                jsonObject.put("fanli", item.getDoubleValue("fanli"));
                                // A server-supplied sales tip wins. Otherwise the count is
                                // formatted here, with the prefix added, because setMoreItems
                                // prints pdd sell_num verbatim.
                                if (item.getString("sales_tip") != null && item.getString("sales_tip").length() > 0) {
                                    jsonObject.put("sell_num", "售" + item.getString("sales_tip"));
                                } else {
                                    String numStr = item.getIntValue("sell_num") + "";
                                    // Here 10000 itself already becomes 1.0 with the unit suffix
                                    // (>= 10000), unlike the > 10000 rule in setMoreItems; for
                                    // example 12345 becomes 1.2 plus the suffix.
                                    if (item.getIntValue("sell_num") >= 10000) {
                                        numStr = String.format(Locale.CHINESE, "%.1f万", (double) item.getIntValue("sell_num") / 10000.0);
                                    }
                                    jsonObject.put("sell_num", "售" + numStr);
                                }
                                moreItems.get(PDD).add(jsonObject);
                                itemTitle = item.getString("title");
                                setMoreItems(PDD);
                                showDefaultImage();
                                if (!isShowMore) {
                                    showMoreItems(true);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                showMsg("没返现");
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } else {
                        showMsg("没返现");
                    }
                }
            }));
        } else {
            showMsg("商品详情页才可查券");
        }
    }

    /**
     * Resolves a vip link through vip_api GET_ITEM_ID. A goods id leads to a detail card; a
     * landing URL or an unresolved reply falls through to openVip to build a promotion link
     * directly.
     */
    private void goVipRequest(String url) {
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GET_ITEM_ID");
        params.put("content", url);
        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null && s != null && !s.equals("error")) {
                    JSONObject json = JSON.parseObject(s);
                    if (json != null) {
                        // This API reports success in status_code rather than code.
                        int code = json.getIntValue("status_code");
                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            String materialId = "";
                            String rId = "";
                            if (data != null) {
                                JSONObject successMap = data.getJSONObject("successMap");
                                if (successMap != null) {
                                    // The resolution map is keyed by the exact link that was sent,
                                    // so the same url string must be used for the lookup.
                                    JSONObject urlInfo = successMap.getJSONObject(url);
                                    if (urlInfo != null) {
                                        // linkType 1 yields a goods id; types 2 and 9 yield a
                                        // landing URL; any other type leaves materialId empty and
                                        // falls to the openVip(url, rid) branch.
                                        int linkType = urlInfo.getIntValue("linkType");
                                        if (linkType == 1) {
                                            materialId = urlInfo.getString("goodsId");
                                        } else if (linkType == 2 || linkType == 9) {
                                            materialId = urlInfo.getString("landUrl");
                                        }
                                        rId = urlInfo.getString("rid");
                                        // rid is normalised to an empty string so that later
                                        // length checks need no null test.
                                        if (rId == null) {
                                            rId = "";
                                        }
                                    }
                                }

                            }
                            if (materialId != null && materialId.length() > 3) {
                                // A resolved value containing http is a landing page rather than
                                // an id, so no detail card is built and the promotion link is
                                // requested straight away.
                                if (materialId.contains("http")) {
                                    showDefaultImage();
                                    openVip(materialId, rId);
                                } else {
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("api_type", "GET_ITEM_DETAIL");
                                    params.put("goods_id", materialId);
                                    // Copied into an effectively final local so that the inner
                                    // callback can read it; rid is reassigned above and cannot be
                                    // captured.
                                    String finalRId = rId;
                                    LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String s, LCException e) {
                                            showDefaultImage();
                                            if (e == null && s != null && !s.equals("error")) {
                                                if (s.contains("title")) {
                                                    JSONObject item = JSON.parseObject(s);
                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("mall", "vip");
                                                    jsonObject.put("image", item.getString("image"));
                                                    jsonObject.put("title", item.getString("title"));
                                                    // Here the coupon is read as a double, so fractional
                                                    // coupons keep their decimals, unlike most other
                                                    // malls, which use getIntValue.
                                                    jsonObject.put("price", item.getDouble("price") - item.getDoubleValue("coupon_discount"));
                                                    jsonObject.put("quan_price", item.getDoubleValue("coupon_discount"));
                                                    jsonObject.put("item_id", item.getString("item_id"));
                                                    jsonObject.put("fanli", item.getDoubleValue("fanli"));
                                                    jsonObject.put("sell_num", item.getString("sell_num"));
                                                    // rid is stored only when present; the vip card
                                                    // click passes it to openVip.
                                                    if (finalRId.length() > 0) {
                                                        jsonObject.put("rid", finalRId);
                                                    }
                                                    moreItems.get(VIP).add(jsonObject);
                                                    itemTitle = item.getString("title");
                                                    setMoreItems(VIP);

                                                    showDefaultImage();
                                                    if (!isShowMore) {
                                                        showMoreItems(true);
                                                    }
                                                } else {
                                                    showMsg("没返现");
                                                }
                                            } else {
                                                showMsg("没返现");
                                            }
                                        }
                                    }));
                                }
                            } else {
                                // With no usable material id the original link itself becomes the
                                // material for promotion-link generation.
                                showDefaultImage();
                                openVip(url, rId);
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } else {
                        showMsg("没返现");
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Looks up an item through getItemInfo using URL-encoded text, which may be a full link or a
     * whole pasted message. Code 0 builds one tb card, code 3 opens the returned url directly, and
     * anything else shows the no-result message.
     */
    private void goTaobaoDetail(String token) {
        showLoadingImage();
        Map<String, Object> params4 = new HashMap<>();
        try {
            // UTF-8 is always supported, so the UnsupportedEncodingException branch is only needed
            // to satisfy the compiler.
            params4.put("itemid", URLEncoder.encode(token, "utf-8"));
            LCCloud.<String>callFunctionInBackground("getItemInfo", params4).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    showDefaultImage();
                    if (e == null && s != null && !s.equals("error")) {
                        try {
                            JSONObject json = JSON.parseObject(s);
                            if (json != null) {
                                int code = json.getIntValue("code");
                                if (code == 0) {
                                    JSONObject jsonObject = json.getJSONObject("data");
                                    JSONObject item = new JSONObject();
                                    item.put("mall", "tb");
                                    item.put("image", jsonObject.getString("pictUrl"));
                                    item.put("title", jsonObject.getString("auctionTitle"));
                                    // Net price is zkPrice minus the integer couponAmount, for
                                    // example 128.0 - 20 = 108.0.
                                    item.put("price", jsonObject.getDouble("zkPrice") - jsonObject.getIntValue("couponAmount"));
                                    item.put("quan_price", jsonObject.getIntValue("couponAmount"));
                                    item.put("item_id", jsonObject.getString("auctionId"));
                                    item.put("fanli", jsonObject.getDoubleValue("fanli"));
                                    item.put("sell_num", jsonObject.getIntValue("volume"));
                                    moreItems.get(TB).add(item);
                                    itemTitle = jsonObject.getString("auctionTitle");
                                    setMoreItems(TB);

                                    showDefaultImage();
                                    if (!isShowMore) {
                                        showMoreItems(true);
                                    }
                                } else if (json != null && code == 3) {
                                    openTaobao2(json.getString("url"));
                                } else {
                                    showMsg("没返现");
                                }
                            } else {
                                showMsg("没返现");
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            showMsg("没返现");
                        }
                    } else {
                        showMsg("没返现");
                    }
                }
            }));
        } catch (UnsupportedEncodingException e) {
            showMsg("没返现");
        }
    }

    /**
     * Same lookup as goTaobaoDetail, but a failure falls back to a title search for the given
     * title instead of ending. Only code 5 stops with the no-result message.
     */
    private void goTaobaoDetail2(String token, final String title) {
        showLoadingImage();
        Map<String, Object> params4 = new HashMap<>();
        try {
            params4.put("itemid", URLEncoder.encode(token, "utf-8"));
            LCCloud.<String>callFunctionInBackground("getItemInfo", params4).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    showDefaultImage();
                    if (e == null && s != null && !s.equals("error")) {
                        try {
                            JSONObject json = JSON.parseObject(s);
                            if (json != null) {
                                int code = json.getIntValue("code");
                                if (code == 0) {
                                    JSONObject jsonObject = json.getJSONObject("data");
                                    JSONObject item = new JSONObject();
                                    item.put("mall", "tb");
                                    item.put("image", jsonObject.getString("pictUrl"));
                                    item.put("title", jsonObject.getString("auctionTitle"));
                                    item.put("price", jsonObject.getDouble("zkPrice") - jsonObject.getIntValue("couponAmount"));
                                    item.put("quan_price", jsonObject.getIntValue("couponAmount"));
                                    item.put("item_id", jsonObject.getString("auctionId"));
                                    item.put("fanli", jsonObject.getDoubleValue("fanli"));
                                    item.put("sell_num", jsonObject.getIntValue("volume"));
                                    moreItems.get(TB).add(item);
                                    itemTitle = jsonObject.getString("auctionTitle");
                                    setMoreItems(TB);

                                    showDefaultImage();
                                    if (!isShowMore) {
                                        showMoreItems(true);
                                    }
                                } else if (json != null && code == 3) {
                                    openTaobao2(json.getString("url"));
                                } else if (json != null && code == 5) {
                                    showMsg("没返现");
                                } else {
                                    // Any other code, an unparsable reply, an empty reply or a
                                    // request error retries as a keyword search on the fallback
                                    // title.
                                    queryTbByTitle(title);
                                }
                            } else {
                                queryTbByTitle(title);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            queryTbByTitle(title);
                        }
                    } else {
                        queryTbByTitle(title);
                    }
                }
            }));
        } catch (UnsupportedEncodingException e) {
            queryTbByTitle(title);
        }
    }

    /**
     * Requests a promotion link for a tb card from gaoyong_json_v2 and opens its quan_url. The
     * integer coupon amount is sent as a decimal string, for example 20 becomes "20".
     */
    private void openTaobao(JSONObject item) {
        int quanPrice = item.getIntValue("quan_price");
        Map<String, Object> params = new HashMap<>();
        params.put("item_id", item.getString("item_id"));
        params.put("sys", "android");
        params.put("type", "normal_buy");
        params.put("quan_price", String.format(Locale.CHINESE, "%d", quanPrice));
        LCCloud.<Map<String, String>>callFunctionInBackground("gaoyong_json_v2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
            @Override
            public void done(Map<String, String> linkData, LCException e) {
                showDefaultImage();
                if (e != null) {
                    showMsg("网络错误");
                } else if (linkData != null) {
                    // The cloud function returns a String map, so it is rebuilt as JSON text
                    // before fastjson reads quan_url from it.
                    String json = toJsonStr(linkData);
                    JSONObject openJson;
                    try {
                        openJson = JSON.parseObject(json);
                        String quan_url = openJson.getString("quan_url");
                        openTaobao2(quan_url);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showMsg("网络错误");
                    }
                } else {
                    showMsg("网络错误");
                }
            }
        }));
    }

    /**
     * Asks pdd_api GENERATE_URL for a short, authorised promotion link for the stored goods_sign.
     * It opens the app's schema link when the app is installed, otherwise the mini-program page,
     * otherwise shows an install hint.
     */
    private void openPdd(String item_id) {
        String pid = Tools.getInstance().pdd_agent_pid;
        LCObject user = LCUser.getCurrentUser();
        Map<String, Object> params3 = new HashMap<>();
        params3.put("api_type", "GENERATE_URL");
        params3.put("pid", pid);
        params3.put("goods_id", item_id);
        params3.put("short_url", "true");
        // The logged-in user's object id is attached as custom_parameters only when a user exists;
        // the request is sent either way.
        if (user != null) {
            params3.put("custom_parameters", user.getObjectId());
        }
        params3.put("auth", "true");

        LCCloud.<String>callFunctionInBackground("pdd_api", params3).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                showDefaultImage();
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(s);
                        JSONObject jsonObject2 = jsonObject.getJSONObject("goods_promotion_url_generate_response");
                        // Only the first generated link is used; an empty list leaves just the
                        // restored default icon with no message.
                        JSONArray gs = jsonObject2.getJSONArray("goods_promotion_url_list");
                        if (gs.size() > 0) {
                            JSONObject detail = gs.getJSONObject(0);
                            // The installed-app check comes first, so the mini-program route is
                            // used only when the app is missing.
                            if (Tools.getInstance().isPddExist(mContext)) {
                                String schema_url = detail.getString("schema_url");
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema_url));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
                                mContext.startActivity(intent);
                            } else if (Tools.getInstance().isWechatExist(mContext)) {
                                JSONObject we_app_info = detail.getJSONObject("we_app_info");
                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                req.userName = we_app_info.getString("user_name");
                                String path = we_app_info.getString("page_path");
                                req.path = path;
                                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                                Tools.getInstance().miniprograme_api.sendReq(req);
                            } else {
                                showMsg("请先安装拼多多或微信");
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showMsg("错误");
                    }
                } else {
                    showMsg("错误");
                }
            }
        }));
    }

    /**
     * Asks vip_api GENERATE_URL for a link to the given material, which is a goods id, landing URL
     * or raw link, and opens the first entry's deeplink, falling back to a mini-program path.
     */
    private void openVip(final String url, final String rid) {
        LCObject user = LCUser.getCurrentUser();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GENERATE_URL");
        if (user != null) {
            // statParam carries the user's object id only when someone is logged in.
            params.put("statParam", user.getObjectId());
        }
        params.put("materialIds", url);
        if (rid != null && rid.length() > 0) {
            params.put("rId", rid);
        }
        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                showDefaultImage();
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONObject jsonObject = JSON.parseObject(s);
                        int status_code = jsonObject.getIntValue("status_code");
                        if (status_code == 200) {
                            JSONObject jsonObject2 = jsonObject.getJSONObject("data");
                            JSONArray gs = jsonObject2.getJSONArray("urlInfoList");
                            // Only the first urlInfoList entry is used.
                            JSONObject detail = gs.getJSONObject(0);
                            if (Tools.getInstance().isVipExist(mContext)) {
                                try {
                                    String deeplinkUrl = detail.getString("deeplinkUrl");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException en) {
                                    String vipWxUrl = detail.getString("vipWxUrl");
                                    // The mini-program path must be longer than 15 characters, and
                                    // the mini-program host app must be present; otherwise the
                                    // no-result message is shown.
                                    if (vipWxUrl != null && vipWxUrl.length() > 15 && Tools.getInstance().isWechatExist(mContext)) {
                                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                        req.userName = "gh_8ed2afad9972";
                                        req.path = vipWxUrl;
                                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                                        Tools.getInstance().miniprograme_api.sendReq(req);
                                    } else {
                                        showMsg("没返现");
                                    }
                                }
                            } else {
                                String vipWxUrl = detail.getString("vipWxUrl");
                                if (vipWxUrl != null && vipWxUrl.length() > 15 && Tools.getInstance().isWechatExist(mContext)) {
                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                    req.userName = "gh_8ed2afad9972";
                                    req.path = vipWxUrl;
                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                                    Tools.getInstance().miniprograme_api.sendReq(req);
                                } else {
                                    showMsg("没返现");
                                }
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } catch (JSONException ex) {
                        try {
                            showMsg("没返现");
                        } catch (JSONException ex2) {
                            showMsg("没返现");
                            ex2.printStackTrace();
                        }
                    }
                } else {
                    // A request error or an error reply means the link could not be converted, so
                    // an unsupported-link message is shown instead of the no-result one.
                    showMsg("不支持的链接");
                }
            }
        }));
    }

    /**
     * Requests a jd promotion link through GENERATE_URL_5 for an id or a raw link and hands the
     * result to openJd2. It expects a logged-in user, since getInt is called on the current user
     * directly.
     */
    private void openJd(String item_id) {
        LCObject user = LCUser.getCurrentUser();
        String uid = "" + user.getInt("invite_id");
        // The pid is the fixed prefix 111 followed by the user's invite_id, so invite_id 42 gives
        // pid 11142.
        String site_id = "111" + uid;
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GENERATE_URL_5");
        params.put("pid", site_id);
        params.put("goods_id", item_id);
        LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                showDefaultImage();
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONObject json = JSON.parseObject(s);
                        int code = json.getIntValue("code");
                        // Code 0 must carry a url containing http and longer than six characters
                        // before it is opened.
                        if (code == 0) {
                            String url = json.getString("url");
                            if (url != null && url.contains("http") && url.length() > 6) {
                                openJd2(url);
                            } else {
                                showMsg("没返现");
                                showDefaultImage();
                            }
                        } else {
                            // On a non-zero code the reply's url2 is used, but when item_id is
                            // itself a link, as it is on parseContent's fallback path, that link
                            // is opened instead. If neither is usable, the server's msg is shown.
                            String url2 = json.getString("url2");
                            if (item_id.contains("http")) {
                                url2 = item_id;
                            }
                            if (url2 != null && url2.length() > 6) {
                                openJd2(url2);
                            } else {
                                showMsg(json.getString("msg"));
                            }
                        }
                    } catch (JSONException ex) {
                        showMsg("没返现");
                        ex.printStackTrace();
                    }
                } else {
                    showMsg("不支持的链接");
                }
            }
        }));
    }

    /**
     * Opens a jd link in the installed app through its openapp scheme, otherwise through a
     * mini-program proxy page, otherwise shows an install hint.
     */
    private void openJd2(String url) {
        if (Tools.getInstance().isJdExist(mContext)) {
            JSONObject ext = new JSONObject();
            ext.put("category", "jump");
            ext.put("des", "getCoupon");
            ext.put("url", url);
            // The app scheme carries a small JSON object (category jump, des getCoupon, the target
            // url) as the params query value, serialised with toJSONString.
            String jdUrl = String.format(Locale.CHINESE, "openapp.jdmobile://virtual?params=%s", ext.toJSONString());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jdUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
            mContext.startActivity(intent);
        } else {
            if (Tools.getInstance().isWechatExist(mContext)) {
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "gh_45b306365c3d";
                // For the mini-program path the link is percent-encoded with Uri.encode, because
                // it is embedded as the spreadUrl query value.
                String path = "/pages/union/proxy/proxy?spreadUrl=" + Uri.encode(url);
                req.path = path;
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                Tools.getInstance().miniprograme_api.sendReq(req);
            } else {
                showMsg("请先安装京东或微信");
            }
        }
    }

    /**
     * Routes one clipboard text to the right lookup. It first looks for the first link on a
     * supported host and dispatches by host. With no such link it tries share-code detectors for
     * ks and dy, then an 11-character code test, and finally a title search.
     */
    private void parseContent(String searchKey) {
        // Ideographic and no-break spaces become plain spaces before trimming, so text copied with
        // them still trims and matches.
        searchKey = searchKey.replace('\u3000', ' ').replace('\u00a0', ' ').trim();
        Pattern pattern = Pattern.compile("[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
        Matcher matcher = pattern.matcher(searchKey);
        String searchKey2 = searchKey;
        // mSearchKey2 is the whole cleaned text, not just the link; the tb paths pass this full
        // text to the server.
        final String mSearchKey2 = searchKey2;
        String sk = "";
        // 取第一个属于支持商城的链接
        while (matcher.find()) {
            sk = matcher.group();
            // Only the first run that names a supported host is kept; runs naming other hosts
            // reset sk so that the loop can end with an empty result.
            if (sk.contains("yangkeduo") || sk.contains("a.toutiaonanren.com") || sk.contains("jd.com") || sk.contains("jdh.com") || sk.startsWith("3.cn") || sk.contains("jingxi.com") || sk.contains("jd.hk") || sk.contains("p.pinduoduo.com") || sk.contains("pdd.cn") || sk.contains("taobao") || sk.contains("tmall") || sk.contains("ltao.com") || sk.contains("tb.cn") || sk.contains("vip.com") || sk.contains("douyin.com") || sk.contains("jinritemai.com") || sk.contains("vipglobal.hk")) {
                if (sk.startsWith(":") || sk.startsWith("//")) {
                    if (sk.startsWith(":")) {
                        sk = "https" + sk;
                    } else if (sk.startsWith("//")) {
                        sk = "https:" + sk;
                    }
                } else {
                    sk = "https://" + sk;
                }
                break;
            } else {
                sk = "";
            }
        }
        if (!sk.equals("")) {
            // Order matters: the pdd hosts are tested before the jd hosts, and jinritemai is
            // tested before the general douyin.com check, so the more specific route wins.
            if (sk.contains("a.toutiaonanren.com") || sk.contains("p.pinduoduo.com") || sk.contains("yangkeduo")) {
                openPddItemDetail(sk);
            } else if (sk.contains("jd.com") || sk.contains("jdh.com") || sk.contains("3.cn") || sk.contains("jd.hk") || sk.contains("jingxi.com")) {
                // jd links go through GET_ITEM_ID first. A resolved id leads to a detail card;
                // otherwise openJd is handed the link itself, and its url2 branch then opens that
                // link.
                showLoadingImage();
                Map<String, Object> params = new HashMap<>();
                params.put("api_type", "GET_ITEM_ID");
                params.put("jd_url", sk);
                final String jdUrl = sk;
                LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, LCException e) {
                        showDefaultImage();
                        if (e == null && s != null) {
                            JSONObject json = JSON.parseObject(s);
                            int code = json.getIntValue("code");
                            // This branch parses without a try block, so it relies on the reply
                            // being a JSON object whenever there is no exception.
                            if (code == 0) {
                                String item_id = json.getString("item_id");
                                openJdItemDetail(item_id);
                            } else {
                                openJd(jdUrl);
                            }
                        } else {
                            openJd(jdUrl);
                        }
                    }
                }));
            } else if (sk.contains("vip.com") || sk.contains("vipglobal.hk")) {
                goVipRequest(sk);
            } else if (sk.contains("jinritemai.com")) {
                // A jinritemai link with an id parameter longer than five characters opens the
                // detail directly; otherwise the nested detail_schema parameter is decoded and
                // searched for product_id.
                String id = Tools.getInstance().getUrlParam(sk, "id");
                if (id.length() > 5) {
                    openDouyinItemDetail(id);
                } else {
                    String detail_schema = Tools.getInstance().getUrlParam(sk, "detail_schema");
                    if (detail_schema.length() > 5) {
                        try {
                            // Every % is doubled to %25 before decoding, so the decode only
                            // removes the extra layer and leaves the original escapes intact for
                            // getUrlParam.
                            detail_schema = URLDecoder.decode(detail_schema.replaceAll("%", "%25"), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        String productId = Tools.getInstance().getUrlParam(detail_schema, "product_id");
                        if (productId.length() > 5) {
                            openDouyinItemDetail(productId);
                        } else {
                            showMsg("没返现");
                        }
                    } else {
                        showMsg("没返现");
                    }
                }
            } else if (sk.contains("douyin.com")) {
                // douyin.com short links are followed on a background thread with OkHttp; only the
                // final redirected URL is needed, so the body is closed unread.
                showLoadingImage();
                final String fin_url = sk;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Request request = new Request.Builder().url(fin_url).build();
                            OkHttpClient client = new OkHttpClient();
                            Response response = client.newCall(request).execute();
                            // Closing before reading isSuccessful and request() is fine because
                            // both come from the response headers and the final request, not from
                            // the body.
                            response.close();
                            if (response.isSuccessful()) {
                                // response.request() is the last request after redirects, so this
                                // is the URL the short link resolves to.
                                final String redirectUrl = response.request().url().url().toString();
                                // Results are posted to the main looper because every view and
                                // Glide call below must run on the UI thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showDefaultImage();
                                        // Redirects marked source=groupbuy carry an activity_id
                                        // and use the BD link flow; this check runs even when the
                                        // isdouyin switch is off.
                                        if (redirectUrl.contains("source=groupbuy")) {//拼团裂变

                                            String activity_id = Tools.getInstance().getUrlParam(redirectUrl, "activity_id");
                                            if (activity_id.length() > 5) {
                                                openDouyinBd(activity_id);
                                            } else {
                                                showMsg("没返现");
                                            }
                                        } else if (Tools.getInstance().isdouyin) {
                                            String id = Tools.getInstance().getUrlParam(redirectUrl, "id");
                                            if (id.length() > 5) {
                                                openDouyinItemDetail(id);
                                            } else {
                                                showMsg("没返现");
                                            }
                                        } else {
                                            showMsg("抖音返现已暂停，恢复等通知");
                                        }
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showMsg("网络请求失败");
                                    }
                                });
                            }
                        } catch (Exception e) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showMsg("网络请求失败");
                                }
                            });
                        }
                    }
                }).start();
            } else if (sk.contains("pdd.cn")) {
                openPddItemDetail(sk);
            } else if (sk.contains("tb.cn") || sk.contains("ltao.com")) {
                // tb.cn and ltao.com short links are fetched as HTML off the main thread to find
                // the real target URL embedded in the page.
                showLoadingImage();
                final String fin_url = sk;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = "";
                            String tb_html = getHtml(fin_url);
                            if (tb_html != null) {

                                // The page is searched for a fixed marker phrase; the first http
                                // after it starts the target URL.
                                int klIndex = tb_html.indexOf("目标地址");

                                if (klIndex != -1) {
                                    int klIndex2 = tb_html.indexOf("http", klIndex);
                                    if (klIndex2 != -1) {
                                        // The closing single quote is searched from 30 characters
                                        // past the URL start, and the URL must be at least 35
                                        // characters long. Example: http at index 100 and the
                                        // quote at 160 give a 60-character URL.
                                        int klIndex3 = tb_html.indexOf("'", klIndex2 + 30);
                                        if (klIndex3 != -1 && klIndex3 - klIndex2 >= 35) {
                                            url = tb_html.substring(klIndex2, klIndex3);
                                        }
                                    }
                                }
                            }
                            final String _tb_url = url;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showDefaultImage();
                                    // No URL extracted means the page was not a redirect page, so
                                    // the whole pasted text goes to goTaobaoDetail.
                                    if (_tb_url.length() < 1) {//非淘宝短链接
                                        goTaobaoDetail(mSearchKey2);
                                        return;
                                    }
                                    String url = _tb_url;
                                    // The item id is looked for first as the id parameter, then as
                                    // itemId; either one is rewritten into a canonical item page
                                    // URL before lookup.
                                    String id = Tools.getInstance().getUrlParam(url, "id");
                                    if (id.length() > 0) {
                                        url = "https://item.taobao.com/item.htm?id=" + id;
                                        goTaobaoDetail(url);
                                        return;
                                    }

                                    String itemId = Tools.getInstance().getUrlParam(url, "itemId");
                                    if (itemId.length() > 0) {
                                        url = "https://item.taobao.com/item.htm?id=" + itemId;
                                        goTaobaoDetail(url);
                                        return;
                                    }

                                    // For path-style links the id sits between the 14-character
                                    // marker and .htm; for example, a path ending in the marker
                                    // followed by 12345.htm gives the id 12345.
                                    int iIndex = url.indexOf("m.taobao.com/i");
                                    if (iIndex != -1) {
                                        int iIndex2 = url.indexOf(".htm", iIndex + 6);
                                        if (iIndex2 != -1) {
                                            itemId = url.substring(iIndex + 14, iIndex2);
                                        }
                                        if (itemId.length() > 0) {
                                            url = "https://item.taobao.com/item.htm?id=" + itemId;
                                            goTaobaoDetail(url);
                                        } else {
                                            goTaobaoDetail(mSearchKey2);
                                        }
                                    } else {
                                        goTaobaoDetail(mSearchKey2);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    showMsg("网络请求失败");
                                }
                            });
                        }
                    }
                }).start();
            } else if (sk.contains("taobao") || sk.contains("tmall")) {
                // tb and tmall full links pass the whole text, not just sk, so the server can use
                // any share text around the link.
                goTaobaoDetail(mSearchKey2);
            } else {
                getTbTitle(mSearchKey2);
            }
        } else {
            // No supported link was found; @ characters are removed before the share-code checks.
            String searchKey3 = searchKey;
            if (searchKey3.contains("@")) {
                searchKey3 = searchKey3.replace("@", "");
            }
            if (Tools.getInstance().isKuaishouToken(searchKey3)) {
                goKuaishou(searchKey3);
            } else if (Tools.getInstance().isDouyinToken(searchKey3)) {
                if (Tools.getInstance().isdouyin) {
                    goDouyin(searchKey3);
                } else {
                    showMsg("抖音返现已暂停，恢复等通知");
                }
            } else {
                boolean isMatch = false;
                // An 11-character alphanumeric run with a non-dot character on each side is taken
                // as a share code; for example "(Ab3dEf7GhJk)" matches.
                Pattern pattern2 = Pattern.compile("[^.]([A-Za-z0-9]{11})[^.]");
                Matcher matcher2 = pattern2.matcher(searchKey3);
                boolean macthFlag2 = matcher2.find();
                if (macthFlag2) {
                    final String group = matcher2.group();
                    String s3 = group.substring(0, 1);
                    String s4 = group.substring(group.length() - 1, group.length());
                    isMatch = true;
                }
                // If the first test fails, one emoji sandwiched between alphanumerics is removed
                // and the test is run again, so a code split by an emoji can still match.
                if (!isMatch) {
                    searchKey3 = filterEmoji(searchKey3);
                    Matcher matcher3 = pattern2.matcher(searchKey3);
                    isMatch = matcher3.find();
                }
                int chnWordCount = Tools.getInstance().chnWordCount(searchKey3);//代表中文字的个数
                // && binds tighter than ||, so this reads: a code match, or (more than 16 CJK
                // characters and a leading digit and a slash), or the marker phrase. Each of these
                // goes to goTaobaoDetail; anything else is searched as a title.
                if (isMatch || chnWordCount > 16 && Character.isDigit(searchKey3.charAt(0)) && searchKey3.contains("/") || searchKey3.contains("喵口令")) {
                    goTaobaoDetail(searchKey3);
                } else {
                    getTbTitle(searchKey3);
                }
            }
        }
    }

    /**
     * Searches tb by keyword through getHdkSuperSearch and appends up to six usable results to the
     * TB list. It also sets itemTitle, so that later tab switches reuse this keyword.
     */
    private void queryTbByTitle(String title) {
        itemTitle = title;
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", title);
        // All search parameters are sent as strings: first page, 10 results, default sort, coupon
        // filter off.
        params.put("back", String.valueOf(10));
        params.put("min_id", String.valueOf(1));
        params.put("tb_p", String.valueOf(1));
        params.put("sort", String.valueOf(0));
        params.put("is_coupon", "0");
        LCCloud.<String>callFunctionInBackground("getHdkSuperSearch", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONObject result = JSON.parseObject(s);
                        if (result.getIntValue("code") == 1) {
                            JSONArray dataArray = result.getJSONArray("data");
                            int count = 0;
                            for (int i = 0; i < dataArray.size() && count < 6; i++) {
                                JSONObject tb_item = dataArray.getJSONObject(i);
                                // Results with an end price of 0.1 or less, or with fewer than two
                                // sales, are skipped, and skipped results do not count toward the
                                // six.
                                if (tb_item.getDouble("itemendprice") > 0.1 && tb_item.getIntValue("itemsale") > 1) {
                                    count++;
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("mall", "tb");
                                    jsonObject.put("image", tb_item.getString("itempic"));
                                    jsonObject.put("title", tb_item.getString("itemtitle"));
                                    jsonObject.put("price", tb_item.getDouble("itemprice") - tb_item.getIntValue("couponmoney"));
                                    jsonObject.put("quan_price", tb_item.getIntValue("couponmoney"));
                                    jsonObject.put("item_id", tb_item.getString("itemid"));
                                    jsonObject.put("activity_id", tb_item.getString("activityid"));
                                    jsonObject.put("sell_num", tb_item.getIntValue("itemsale"));
                                    jsonObject.put("fanli", tb_item.getDoubleValue("fanli"));

                                    moreItems.get(TB).add(jsonObject);
                                }
                            }
                            // The check is on the whole TB list, so results already cached there
                            // also count.
                            if (moreItems.get(TB).size() < 1) {
                                showMsg("没返现");
                            } else {
                                setMoreItems(TB);
                                showDefaultImage();
                                if (!isShowMore) {
                                    showMoreItems(true);
                                }
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        showMsg("没返现");
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Searches pdd by keyword (page 1, 10 per page, no coupon filter) and appends the first six
     * results to the PDD list.
     */
    private void queryPddByTitle(String title) {
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS_3");
        params.put("keyword", title);
        params.put("page", "1");
        params.put("page_size", "10");
        params.put("order_by", "0");
        params.put("with_coupon", "false");
        LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null) {
                    if (s.equals("error")) {
                        showMsg("没返现");
                    } else {
                        try {
                            JSONArray dataArray = JSON.parseArray(s);
                            if (dataArray.size() > 0) {
                                for (int i = 0; i < dataArray.size() && i < 6; i++) {
                                    JSONObject item = dataArray.getJSONObject(i);
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("mall", "pdd");
                                    jsonObject.put("image", item.getString("image"));
                                    jsonObject.put("title", item.getString("title"));
                                    jsonObject.put("price", item.getDouble("price") - item.getIntValue("coupon_discount"));
                                    jsonObject.put("quan_price", item.getIntValue("coupon_discount"));
                                    jsonObject.put("item_id", item.getString("item_id"));
                                    // The sales count is stored as an integer here, so
                                    // setMoreItems' pdd branch prints the bare number.
                                    jsonObject.put("sell_num", item.getIntValue("sell_num"));
                                    jsonObject.put("fanli", item.getDoubleValue("fanli"));
                                    moreItems.get(PDD).add(jsonObject);
                                }
                                setMoreItems(PDD);
                                showDefaultImage();
                                if (!isShowMore) {
                                    showMoreItems(true);
                                }
                            } else {
                                showMsg("没返现");
                            }
                        } catch (JSONException e2) {
                            showMsg("没返现");
                        }
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Searches jd by keyword and appends the first six results to the JD list.
     */
    private void queryJdByTitle(String title) {
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "GOODS_LIST");
        params.put("keyword", title);
        params.put("pageindex", "1");
        params.put("pagesize", "10");
        params.put("iscoupon", "0");
        LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONArray resultArray = JSON.parseArray(s);
                        if (resultArray.size() > 0) {
                            for (int i = 0; i < resultArray.size() && i < 6; i++) {
                                JSONObject jd_item = resultArray.getJSONObject(i);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("mall", "jd");
                                jsonObject.put("image", jd_item.getString("image"));
                                jsonObject.put("title", jd_item.getString("title"));
                                // If the coupon value cannot be parsed as a number, the item is
                                // kept with no coupon and its raw price.
                                try {
                                    jsonObject.put("quan_price", jd_item.getIntValue("coupon_discount"));
                                    jsonObject.put("price", jd_item.getDouble("price") - jd_item.getIntValue("coupon_discount"));
                                } catch (NumberFormatException en) {
                                    jsonObject.put("quan_price", 0);
                                    jsonObject.put("price", jd_item.getDouble("price"));
                                }
                                jsonObject.put("item_id", jd_item.getString("item_id"));
                                jsonObject.put("fanli", jd_item.getDoubleValue("fanli"));
                                // Stored as a long, then read back with getIntValue in
                                // setMoreItems for formatting.
                                jsonObject.put("sell_num", jd_item.getLongValue("sell_num"));
                                moreItems.get(JD).add(jsonObject);
                            }
                            setMoreItems(JD);

                            showDefaultImage();
                            if (!isShowMore) {
                                showMoreItems(true);
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } catch (JSONException e1) {
                        showMsg("没返现");
                        e1.printStackTrace();
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Searches vip by keyword and appends the first six results; sell_num stays a rate string for
     * setMoreItems' vip branch.
     */
    private void queryVipByTitle(String title) {
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", title);
        params.put("pageindex", "1");
        params.put("pagesize", "10");
        LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONArray dataArray = JSON.parseArray(s);
                        if (dataArray.size() > 0) {
                            for (int i = 0; i < dataArray.size() && i < 6; i++) {
                                JSONObject tb_item = dataArray.getJSONObject(i);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("mall", "vip");
                                jsonObject.put("image", tb_item.getString("image"));
                                jsonObject.put("title", tb_item.getString("title"));
                                try {
                                    // Coupons are read as doubles, so fractional amounts are kept;
                                    // a parse failure falls back to no coupon and the raw price.
                                    jsonObject.put("quan_price", tb_item.getDoubleValue("coupon_discount"));
                                    jsonObject.put("price", tb_item.getDouble("price") - tb_item.getDoubleValue("coupon_discount"));
                                } catch (NumberFormatException en) {
                                    jsonObject.put("quan_price", 0);
                                    jsonObject.put("price", tb_item.getDouble("price"));
                                }
                                jsonObject.put("item_id", tb_item.getString("item_id"));
                                jsonObject.put("fanli", tb_item.getDoubleValue("fanli"));
                                jsonObject.put("sell_num", tb_item.getString("sell_num"));
                                moreItems.get(VIP).add(jsonObject);
                            }
                            setMoreItems(VIP);

                            showDefaultImage();
                            if (!isShowMore) {
                                showMoreItems(true);
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } catch (JSONException e1) {
                        showMsg("没返现");
                        e1.printStackTrace();
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Fetches a page with a desktop browser user agent and returns its body as UTF-8 text, or null
     * for any status other than 200. It blocks, so it is called only from a background thread.
     */
    private String getHtml(String path) throws Exception {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestProperty("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36");
            // Only the connect timeout is set; the read timeout stays at the connection default.
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() == 200) {
                byte[] data = read(conn.getInputStream());
                String html = new String(data, "UTF-8");
                return html;
            }
            return null;
        } finally {
            // Runs on every exit path, including the null return and thrown exceptions.
            conn.disconnect();
        }
    }

    /**
     * True when any mall list holds at least one card; the tap handler uses it to decide between
     * reopening the panel and showing the no-content message.
     */
    private boolean hasItems() {
        boolean has = false;
        for (int i = 0; i < moreItems.size(); i++) {
            if (moreItems.get(i).size() > 0) {
                has = true;
                break;
            }
        }
        return has;
    }


    /**
     * Searches ks by keyword and appends the first six results to the KS list.
     */
    private void queryKsByTitle(String title) {
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", title);
        params.put("pageindex", "1");
        params.put("pagesize", "10");
        LCCloud.<String>callFunctionInBackground("kuaishou_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONArray dataArray = JSON.parseArray(s);
                        if (dataArray.size() > 0) {
                            for (int i = 0; i < dataArray.size() && i < 6; i++) {
                                JSONObject tb_item = dataArray.getJSONObject(i);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("mall", "ks");
                                jsonObject.put("image", tb_item.getString("image"));
                                jsonObject.put("title", tb_item.getString("title"));
                                // The raw price is stored first, so that it survives if the coupon
                                // lines below throw; on success it is replaced by the net price.
                                jsonObject.put("price", tb_item.getDouble("price"));
                                try {
                                    jsonObject.put("quan_price", tb_item.getIntValue("coupon_discount"));
                                    jsonObject.put("price", tb_item.getDouble("price") - tb_item.getIntValue("coupon_discount"));
                                } catch (NumberFormatException en) {
                                    jsonObject.put("quan_price", 0);
                                }
                                jsonObject.put("item_id", tb_item.getString("item_id"));
                                jsonObject.put("fanli", tb_item.getDoubleValue("fanli"));
                                jsonObject.put("sell_num", tb_item.getString("sell_num"));
                                moreItems.get(KS).add(jsonObject);
                            }
                            setMoreItems(KS);

                            showDefaultImage();
                            if (!isShowMore) {
                                showMoreItems(true);
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } catch (JSONException e1) {
                        showMsg("没返现");
                        e1.printStackTrace();
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Searches dy by keyword and appends the first six results to the DY list; the price handling
     * matches the KS search.
     */
    private void queryDyByTitle(String title) {
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("api_type", "SEARCH_ITEMS");
        params.put("keyword", title);
        params.put("pageindex", "1");
        params.put("pagesize", "10");
        LCCloud.<String>callFunctionInBackground("douyin_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONArray goodsArray = JSON.parseArray(s);
                        if (goodsArray.size() > 0) {
                            for (int i = 0; i < goodsArray.size() && i < 6; i++) {
                                JSONObject product = goodsArray.getJSONObject(i);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("mall", "dy");
                                jsonObject.put("image", product.getString("image"));
                                jsonObject.put("title", product.getString("title"));
                                jsonObject.put("price", product.getDouble("price"));
                                try {
                                    jsonObject.put("quan_price", product.getIntValue("coupon_discount"));
                                    jsonObject.put("price", product.getDouble("price") - product.getIntValue("coupon_discount"));
                                } catch (NumberFormatException en) {
                                    jsonObject.put("quan_price", 0);
                                }
                                jsonObject.put("item_id", product.getString("item_id"));
                                jsonObject.put("fanli", product.getDoubleValue("fanli"));
                                jsonObject.put("sell_num", product.getString("sell_num"));
                                moreItems.get(DY).add(jsonObject);
                            }
                            setMoreItems(DY);

                            showDefaultImage();
                            if (!isShowMore) {
                                showMoreItems(true);
                            }
                        } else {
                            showMsg("没返现");
                        }
                    } catch (JSONException e1) {
                        showMsg("没返现");
                        e1.printStackTrace();
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Requests a ks promotion link and opens it in the main app, then the lite app, then a
     * mini-program page, in that order of preference. The user's invite_id is sent as channel, so
     * a logged-in user is expected.
     */
    private void openKuaishou(String pid) {
        showLoadingImage();
        Map<String, Object> params3 = new HashMap<>();
        params3.put("api_type", "GENERATE_URL");
        params3.put("goods_id", pid);
        LCObject user = LCUser.getCurrentUser();
        params3.put("channel", String.valueOf(user.getInt("invite_id")));
        LCCloud.<String>callFunctionInBackground("kuaishou_api", params3).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                showDefaultImage();
                if (e == null && s != null && !s.equals("error")) {
                    JSONObject json = JSON.parseObject(s);
                    if (json != null) {
                        int code = json.getIntValue("code");
                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            // Each installed app has its own deeplink field: kwaiUrl for the main
                            // app and nebulaKwaiUrl for the lite app.
                            if (Tools.getInstance().isKuaishouExist(mContext)) {
                                try {
                                    String deeplinkUrl = data.getString("kwaiUrl");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException en) {
                                    showMsg("请先安装快手");
                                }
                            } else if (Tools.getInstance().isKuaishoujsExist(mContext)) {
                                try {
                                    String deeplinkUrl = data.getString("nebulaKwaiUrl");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException en) {
                                    showMsg("请先安装快手极速版");
                                }
                            } else if (Tools.getInstance().isWechatExist(mContext)) {
                                JSONObject minaJumpContent = data.getJSONObject("minaJumpContent");
                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                req.userName = "gh_414546d6bf5a";
                                req.path = minaJumpContent.getString("pageUrl");
                                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                                Tools.getInstance().miniprograme_api.sendReq(req);
                            } else {
                                showMsg("请先安装快手");
                            }
                        } else {
                            // A non-200 code shows the server's msg text as the message.
                            showMsg(json.getString("msg"));
                        }
                    } else {
                        showMsg("没返现");
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Requests a dy promotion link and opens dy_deeplink in the app; there is no mini-program
     * fallback, so without the app only an install hint is shown.
     */
    private void openDouyin(String goodsId) {
        showLoadingImage();
        Map<String, Object> params3 = new HashMap<>();
        params3.put("api_type", "GENERATE_URL");
        params3.put("goods_id", goodsId);
        // The current user is dereferenced directly here, so this path expects someone to be
        // logged in.
        params3.put("channel", String.valueOf(LCUser.getCurrentUser().getInt("invite_id")));
        LCCloud.<String>callFunctionInBackground("douyin_api", params3).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                showDefaultImage();
                if (e == null && s != null && !s.equals("error")) {
                    JSONObject json = JSON.parseObject(s);
                    if (json != null) {
                        int code = json.getIntValue("code");
                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            if (Tools.getInstance().isDouyinExist(mContext)) {
                                try {
                                    String deeplinkUrl = data.getString("dy_deeplink");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
                                    mContext.startActivity(intent);
                                } catch (ActivityNotFoundException en) {
                                    showMsg("请先安装抖音");
                                }
                            } else {
                                showMsg("请先安装抖音");
                            }
                        } else {
                            showMsg(json.getString("msg"));
                        }
                    } else {
                        showMsg("没返现");
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Requests a live-room link for an author id, with an optional room id sent only when it is
     * longer than two characters. After launching, a short confirmation message is shown.
     */
    public void openDouyinLive(String dy_openid, String dy_room_id) {
        showLoadingImage();
        Map<String, Object> params3 = new HashMap<>();
        params3.put("api_type", "GENERATE_LIVE_URL");
        params3.put("open_id", dy_openid);
        // Room ids of two characters or fewer are left out rather than sent.
        if (dy_room_id != null && dy_room_id.length() > 2) {
            params3.put("goods_id", dy_room_id);
        }
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            params3.put("channel", String.valueOf(user.getInt("invite_id")));
        }
        LCCloud.<String>callFunctionInBackground("douyin_api", params3).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                showDefaultImage();
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONObject json = JSON.parseObject(s);
                        int code = json.getIntValue("code");
                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            if (Tools.getInstance().isDouyinExist(mContext)) {
                                try {
                                    String deeplinkUrl = data.getString("dy_deeplink");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
                                    mContext.startActivity(intent);
                                    showMsg("可返现");
                                } catch (ActivityNotFoundException en) {
                                    showMsg("请先安装抖音");
                                }
                            } else {
                                showMsg("请先安装抖音");
                            }
                        } else {
                            showMsg(json.getString("msg"));
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showMsg("网络错误");
                    }
                } else {
                    showMsg("网络错误");
                }
            }
        }));
    }

    /**
     * Requests an activity link. The mixed-activity id and the activity URL are each added only
     * when longer than two characters, and the channel only when a user is logged in.
     */
    public void openDouyinAct(String dy_activity_id, String dy_mix_act_id, String dy_activity_url) {
        showLoadingImage();
        Map<String, Object> params3 = new HashMap<>();
        params3.put("api_type", "GENERATE_ACTIVITY_URL");
        params3.put("activity_id", dy_activity_id);
        if (dy_mix_act_id != null && dy_mix_act_id.length() > 2) {
            params3.put("mix_activity_id", dy_mix_act_id);
        }
        if (dy_activity_url != null && dy_activity_url.length() > 2) {
            params3.put("activity_url", dy_activity_url);
        }
        LCObject user = LCUser.getCurrentUser();
        if (user != null) {
            params3.put("channel", String.valueOf(user.getInt("invite_id")));
        }
        LCCloud.<String>callFunctionInBackground("douyin_api", params3).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                showDefaultImage();
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONObject json = JSON.parseObject(s);
                        int code = json.getIntValue("code");
                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            if (Tools.getInstance().isDouyinExist(mContext)) {
                                try {
                                    String deeplinkUrl = data.getString("dy_deeplink");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
                                    mContext.startActivity(intent);
                                    showMsg("可返现");
                                } catch (ActivityNotFoundException en) {
                                    showMsg("请先安装抖音");
                                }
                            } else {
                                showMsg("请先安装抖音");
                            }
                        } else {
                            showMsg(json.getString("msg"));
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showMsg("网络错误");
                    }
                } else {
                    showMsg("网络错误");
                }
            }
        }));
    }

    /**
     * Requests a BD link for a group-buy activity id taken from a resolved redirect; the user's
     * invite_id is read as a long for the channel, so a logged-in user is expected.
     */
    private void openDouyinBd(String pid) {
        showLoadingImage();
        Map<String, Object> params3 = new HashMap<>();
        params3.put("api_type", "GENERATE_BD_URL");
        params3.put("goods_id", pid);
        LCObject user = LCUser.getCurrentUser();
        params3.put("channel", "" + user.getLong("invite_id"));
        LCCloud.<String>callFunctionInBackground("douyin_api", params3).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {
                showDefaultImage();
                if (e == null && s != null && !s.equals("error")) {
                    try {
                        JSONObject json = JSON.parseObject(s);
                        int code = json.getIntValue("code");
                        if (code == 200) {
                            JSONObject data = json.getJSONObject("data");
                            if (Tools.getInstance().isDouyinExist(mContext)) {
                                try {
                                    String deeplinkUrl = data.getString("dy_deeplink");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplinkUrl));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
                                    mContext.startActivity(intent);
                                    showMsg("可返现");
                                } catch (ActivityNotFoundException en) {
                                    showMsg("请先安装抖音");
                                }
                            } else {
                                showMsg("请先安装抖音");
                            }
                        } else if (code == 403) {
                            showMsg("商家未设置返现");
                        } else {
                            showMsg(json.getString("msg"));
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        showMsg("没返现");
                    }
                } else {
                    showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Fetches one dy item by id and shows it as a card; ids of five characters or fewer are
     * refused without a request.
     */
    private void openDouyinItemDetail(String item_id) {
        if (item_id.length() > 5) {
            showLoadingImage();
            Map<String, Object> params = new HashMap<>();
            params.put("api_type", "GET_ITEM_DETAIL");
            params.put("goods_id", item_id);
            LCCloud.<String>callFunctionInBackground("douyin_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {
                    showDefaultImage();
                    // When mContext is not an Activity this check passes straight through; only a
                    // destroyed Activity context makes the callback skip all UI updates.
                    if (!(mContext instanceof Activity) || !Tools.getInstance().isActivityDestory((Activity) mContext)) {
                        if (e == null && s != null && !s.equals("error")) {
                            try {
                                JSONObject tb_item = JSON.parseObject(s);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("mall", "dy");
                                jsonObject.put("image", tb_item.getString("image"));
                                jsonObject.put("title", tb_item.getString("title"));
                                jsonObject.put("price", tb_item.getDouble("price") - tb_item.getIntValue("coupon_discount"));
                                jsonObject.put("quan_price", tb_item.getIntValue("coupon_discount"));
                                jsonObject.put("item_id", tb_item.getString("item_id"));
                                jsonObject.put("fanli", tb_item.getDoubleValue("fanli"));
                                jsonObject.put("sell_num", tb_item.getIntValue("sell_num"));
                                moreItems.get(DY).add(jsonObject);
                                itemTitle = tb_item.getString("title");
                                setMoreItems(DY);

                                showDefaultImage();
                                if (!isShowMore) {
                                    showMoreItems(true);
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                                showMsg("没返现");
                            }
                        } else {
                            showMsg("没返现");
                        }
                    }
                }
            }));
        } else {
            showMsg("没返现");
        }
    }

    /**
     * Only while Tools.isBack is set, and only with a non-empty searchWord, this closes the panel,
     * leaves the word in Tools for MainActivity, and brings the app's task forward the way a
     * launcher tap does.
     */
    private void OpenSearchView() {
        if (Tools.getInstance().isBack) {
            if (searchWord == null || searchWord.length() <= 0) {
                showMsg("你还没有复制任何标题");
                return;
            }
            showMoreItems(false);
            // These Tools fields are the only hand-off channel; the launch intent itself carries
            // no extras.
            Tools.getInstance().mHelperBack = true;
            Tools.getInstance().mHelperSearchWord = searchWord;

            Intent intent = new Intent(mContext, MainActivity.class);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setAction(Intent.ACTION_MAIN);
            // NEW_TASK is required when starting from a non-Activity context; RESET_TASK_IF_NEEDED
            // with the launcher action and category resumes an existing task rather than stacking
            // a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            mContext.startActivity(intent);
        }
    }

    /**
     * Serialises a String map as a flat JSON object, with every value quoted and inserted as-is.
     * Example: {a=1, b=x} gives {"a":"1","b":"x"}. The map must have at least one entry, because
     * the trailing comma is cut off by position.
     */
    private static String toJsonStr(Map<String, String> map) {
        String result = "{";
        Set<String> keys = map.keySet();
        for (String key : keys) {
            result += "\"" + key + "\":" + "\"" + map.get(key) + "\",";//对于约定好的json字符串来说，最后一位是没有逗号的。所以要考虑去掉最后一个逗号
        }
        // Drops the last character, the trailing comma, before closing the brace.
        result = result.substring(0, result.length() - 1) + "}";
        return result;
    }

    /**
     * Root view of the window content, found in createSmallWindow; all other views are looked up
     * under it.
     */
    private View mSmallWindow;

    private final int interval = 1500;

    /**
     * Removes one kind of emoji that sits between short alphanumeric runs, so that a share code
     * split by it can match the 11-character test again. null comes back unchanged.
     */
    public String filterEmoji(String source) {
        if (source != null) {

            // Matches 1 to 3 alphanumerics, one emoji, then 1 to 3 alphanumerics. The surrogate
            // pairs form code-point ranges U+1F000 to U+1F3FF and U+1F400 to U+1F7FF, plus the BMP
            // symbol range U+2600 to U+27FF.
            Pattern pattern = Pattern
                    .compile("([A-Za-z0-9]{1,3})([\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff])([A-Za-z0-9]{1,3})");
            Matcher matcher = pattern.matcher(source);
            if (matcher.find()) {
                String userInfo = matcher.group();
                Pattern pattern2 = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]");
                Matcher matcher2 = pattern2.matcher(userInfo);
                if (matcher2.find()) {
                    // Every occurrence of that emoji in the whole text is removed, not only the
                    // one found; for example "ab☀cd..☀" loses both.
                    source = source.replaceAll(matcher2.group(), "");
                }
            }
        }
        return source;
    }

    /**
     * Opens a link in the first shopping app whose installed-check passes, trying isTaobaoExist
     * before isTmallExist, or shows an install hint.
     */
    private void openTaobao2(String url) {
        if (Tools.getInstance().isTaobaoExist(mContext)) {
            if (url.contains("https")) {
                url = url.replace("https", "taobao");
            }
            if (url.contains("http")) {
                url = url.replace("http", "taobao");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
            mContext.startActivity(intent);
        } else if (Tools.getInstance().isTmallExist(mContext)) {
            // For the second app the whole original link is appended as the query of its client
            // scheme.
            url = "tmall://tmallclient/?" + url;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 设置FLAG_ACTIVITY_NEW_TASK标志
            mContext.startActivity(intent);
        } else {
            showMsg("请先安装淘宝");
        }
    }

    /**
     * Toggles FLAG_NOT_FOCUSABLE on the overlay. Being non-focusable lets key input reach the app
     * underneath, while a focusable window is able to read the clipboard on newer Android
     * versions.
     */
    private void requestFocus(boolean canFocus) {
        if (canFocus) {
            xmHelper.removeWindowFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            xmHelper.addWindowFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * Reads the first clipboard item as text on the main thread, clears the clipboard, then calls
     * back with the text or an empty string. The callback runs on the main thread, so the parse
     * and UI work after it can touch views.
     */
    private void getPaste(BuyUtil.OnPasteListener onPasteListener) {
        showLoadingImage();
        requestFocus(true);
        // The read waits 300 ms after the window is made focusable; reading at once could run
        // before the window has gained focus.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                //获取剪切板管理器
                ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                String payContent = "";
                try {
                    // Any NullPointerException during the read is swallowed and treated as empty
                    // content, so the callback always fires.
                    if (cm != null && cm.hasPrimaryClip()) {
                        //获取粘贴信息的clipData
                        ClipData clipData = cm.getPrimaryClip();
                        //获取粘贴信息的第一条
                        if (clipData != null && clipData.getItemCount() > 0) {
                            ClipData.Item item = clipData.getItemAt(0);
                            CharSequence sequence = item.getText();
                            //判断sequence获取是否为空
                            if (sequence != null) {
                                String content = String.valueOf(sequence);
                                //判断内容是否为空
                                if (!TextUtils.isEmpty(content)) {
                                    payContent = content;
                                    //读取后清空剪贴板
                                    try {
                                        ClipboardManager clipse = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                                        // Overwriting with empty plain text clears the copied
                                        // text, so the same copy cannot start a second search.
                                        clipse.setPrimaryClip(ClipData.newPlainText("", ""));
                                    } catch (NullPointerException e) {
                                    }
                                }
                            }
                        }
                    }
                } catch (NullPointerException e) {

                }
                // Focus is given back before the callback, whether or not anything was read.
                requestFocus(false);
                if (onPasteListener != null) {
                    onPasteListener.onCallBack(payContent);
                }
            }
        }, 300);
    }

    public boolean GetIsAddToWindow() {
        return isAddToWindow;
    }

    /**
     * One-time setup: uses the application context, builds the overlay at the vertical centre of
     * the right edge with draggable movement, reads the bar heights, then binds the views. Later
     * calls return at once.
     */
    public void initView(Application application) {
        if (isInit) {
            return;
        }
        isInit = true;

        mContext = YmjApplication.getAppContext();
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to apps below, and
        // FLAG_NOT_FOCUSABLE stays set except during getPaste. The window is only configured here;
        // showFloatWindow displays it.
        xmHelper = EasyWindow.with(application)
                .setContentView(R.layout.layout_float_window)
                .setWindowLocation(Gravity.END | Gravity.CENTER_VERTICAL, 0, 0)
                .setWindowFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                .setWindowDraggableRule(new MovingWindowDraggableRule());
        // Must run before createSmallWindow, which uses both heights for oriY.
        mStatusBarHeight = SystemBarUtils.getStatusBarHeight(mContext);
        mNavigationBarHeight = SystemBarUtils.getNavigationBarHeight(mContext);

        createSmallWindow();
    }

    /**
     * Closes the panel first, so the window returns to its saved position, then removes the
     * overlay and stops the clipboard service. It does nothing if the overlay is not showing.
     */
    public void removeFromWindow() {
        if (!isAddToWindow) {
            return;
        }
        showMoreItems(false);
        xmHelper.cancel();
        isAddToWindow = false;
        Intent intent = new Intent(mContext, FloatClipboardService.class);
        mContext.stopService(intent);
    }

    /**
     * Shows the overlay once, confirms with a toast, flags the logged-in user with hwzs = true,
     * swaps KeepServices for FloatClipboardService, and marks the overlay as added.
     */
    public void showFloatWindow() {
        if (isAddToWindow) {
            return;
        }
        xmHelper.show();

        Tools.getInstance().ShowToast(mContext, "惠汪助手已开启！");

        LCObject userZ = LCUser.getCurrentUser();
        if (userZ != null) {
            userZ.put("hwzs", true);
            // The save runs in the background and its result is ignored, so a failed save does not
            // affect the overlay.
            userZ.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                @Override
                public void done(LCException e) {

                }
            }));
        }

        Intent intent = new Intent(mContext, KeepServices.class);
        mContext.stopService(intent);
        Intent intent2 = new Intent(mContext, FloatClipboardService.class);
        // From API 26 the service is started through startForegroundService; older versions use a
        // plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//SDK_INT是android.os.Build.VERSION.SDK_INT，也就是当前运行设备的api版本
            mContext.startForegroundService(intent2);
        } else {
            mContext.startService(intent2);
        }

        // Set last, so repeated calls before this point could still show the window again;
        // afterwards both guards see the overlay as added.
        isAddToWindow = true;
    }
}
