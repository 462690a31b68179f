/*
 * Shows one product's detail page, with a cashback price breakdown and actions for favouriting,
 * comparing, sharing, copying a purchase code and claiming a coupon. initData parses the product
 * JSON passed in the "data" extra. initView sets up the header and asks the douyin_api cloud
 * function for a fresh detail record. When that call returns, setupContent fills every view,
 * records history and starts loadSimilarItems. The item object, picture list, recommendation list
 * and cached share strings are fields that these asynchronous callbacks read and replace, so item
 * must be set before any click handler runs.
 */
package com.daltatro.xiami.view.dy;

import android.content.ClipData;
import android.content.ClipboardManager;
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

import q.rorbin.badgeview.QBadgeView;

/**
 * Screen life cycle comes from MyBaseActivity, which calls getLayoutId, initData and initView.
 * Nothing in the body is built until the detail request answers, and it is not built at all when
 * the intent carried no "data" extra.
 */
public class DyItemDetailActivity extends MyBaseActivity {

    private RecyclerView likeRecyclerView;
    private DyItemLikeRecyclerViewAdapter likeAdapter;
    private FavouriteDao favouriteDao;
    private HistoryDao historyDao;
    private ImageView collectIcon;
    private MyScrollView scrollView;
    private Banner banner;
    private LinearLayout contentLayout;
    /**
     * Scroll distance over which the top bar goes from clear to opaque. It is only valid after
     * addLayoutListeners has run for one layout pass. Until then it stays 0, and any positive
     * scroll reads as fully scrolled.
     */
    private int titleFadeHeight;//title渐变高度
    private RelativeLayout detailTopBar;
    private TextView titleNameView;//商品名称view
    private ImageView couponView;//领券view
    /**
     * Cached purchase code from GENERATE_URL. While it is null, copyPassword fetches a code
     * instead of copying.
     */
    private String password;
    private String itemData;
    /**
     * Current product record. It starts as the intent JSON and is replaced by the server copy when
     * the detail response looks valid. Every click handler reads item_id from it.
     */
    private JSONObject item=null;
    /**
     * Banner and in-page image URLs. Entries are only appended, so the list assumes setupContent
     * runs once per activity.
     */
    private List<String> picUrls=new ArrayList<>();
    /**
     * Cached result of get_help_double_url2. Once set, later taps on the help view reuse it and
     * skip the order query.
     */
    private String helpShareImage=null;
    private ViewGroup doubleView=null;
    /**
     * Shared with likeAdapter, which holds this same list instance. Calls to clear and add must be
     * followed by notifyDataSetChanged for the grid to match.
     */
    private List<JSONObject> likeItems= new ArrayList<>();
    /**
     * Called from onDestroy to drop the scroll callback and stop the banner, so neither keeps
     * running against a finished activity.
     */
    private void releaseViews() {
        if (this.scrollView != null) {
            this.scrollView.setXMScrollListener(null);
        }
        if (this.banner != null) {
            this.banner.stop();
            this.banner.destroy();
        }
    }
    /**
     * Builds a short search phrase from the product title, then fills the "you may like" grid.
     * Cloud function get_split_word returns space-separated words, and the first three become the
     * keyword for a SEARCH_ITEMS call. Example: "red cotton summer dress long" becomes "red cotton
     * summer". Errors from either call leave the grid as it was.
     */
    private void loadSimilarItems() {
        Map<String, Object> dd = new HashMap<String,Object>();
        dd.put("word",item.getString("title"));
        LCCloud.<String>callFunctionInBackground("get_split_word", dd)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String res, LCException e) {
                        if (e == null && res!=null&&!res.equals("error")){
                            // The search phrase is capped at three words so that it stays broad
                            // enough to return results.
                            String[] words=res.split(" ");
                            String newWord="";
                            // Joins words with single spaces and stops at index 3. A one-word
                            // response gives just that word with no leading space.
                            for (int i=0;i<words.length;i++){
                                if (i>=3){
                                    break;
                                }else{
                                    if(i!=0){
                                        newWord+=" ";
                                    }
                                    newWord+=words[i];
                                }
                            }
                            // Requests page 1 with 10 results sorted by mode "1", so at most ten
                            // candidates reach the filter below.
                            Map<String, Object> dds = new HashMap<String,Object>();
                            dds.put("api_type","SEARCH_ITEMS");
                            dds.put("keyword",newWord);
                            dds.put("pageindex","1");
                            dds.put("pagesize","10");
                            dds.put("sort","1");
                            LCCloud.<String>callFunctionInBackground("douyin_api", dds)
                                    .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String res, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && res!=null&&!res.equals("error")){
                                                try {
                                                    JSONArray jsonArray = JSON.parseArray(res);
                                                    // Needs at least 7 results to show the section; with
                                                    // 6 or fewer, or unparseable JSON, the like_title
                                                    // header is hidden instead. The list is cleared and
                                                    // the adapter notified first, so old entries are
                                                    // never shown mixed with new ones.
                                                    if (jsonArray!=null&&jsonArray.size()>6){
                                                        likeItems.clear();
                                                        likeAdapter.setData(likeItems);
                                                        likeAdapter.notifyDataSetChanged();
                                                        // Copies results in order until 9 are held, which
                                                        // fills three rows of the three-column grid.
                                                        // Example: 10 results give 9 items.
                                                        for (int i=0;i<jsonArray.size();i++){
                                                            if (likeItems.size()<9){
                                                                JSONObject j=jsonArray.getJSONObject(i);
                                                                likeItems.add(j);
                                                            }else{
                                                                break;
                                                            }
                                                        }
                                                        likeAdapter.setData(likeItems);
                                                        likeAdapter.notifyDataSetChanged();
                                                    }else{
                                                        ((TextView) findViewById(R.id.like_title)).setVisibility(View.GONE);
                                                    }
                                                } catch ( JSONException jsonException) {
                                                   ((TextView) findViewById(R.id.like_title)).setVisibility(View.GONE);
                                                }
                                            }
                                        }
                                    }));
                        }
                    }
                }));
    }
    /**
     * Reads the platform dimension status_bar_height in pixels. It is used both for the top-bar
     * margin and for the fade distance.
     */
    private int getStatusBarHeight(){
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return getResources().getDimensionPixelSize(resourceId);
    }
    /**
     * Measures the fade distance once, after the first layout. The first listener stores the
     * content block's height. The second subtracts the top bar and the status bar, so the fade
     * ends when the content has scrolled under the bar. Example: content 1200 px, bar 150 px,
     * status bar 60 px gives 990.
     */
    private void addLayoutListeners() {
        //内容主布局的高度
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Each listener removes itself after one run. Without that, every later layout
                // would redo the subtraction and shrink the value again.
                titleFadeHeight = contentLayout.getHeight();
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        //detailTopBar的高度
        detailTopBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Relies on the content listener having stored its height first. If this runs
                // first, it subtracts from 0 and the content height then overwrites the result.
                titleFadeHeight = titleFadeHeight - detailTopBar.getHeight()-getStatusBarHeight();

                detailTopBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_dy_item_detail;
    }

    @Override
    protected void initData() {
        super.initData();
        this.itemData=getIntent().getStringExtra("data");
        if (this.itemData!=null){
            this.item= JSON.parseObject(this.itemData);
        }

        historyDao = new HistoryDao(this);
        favouriteDao = new FavouriteDao(this);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        // Without an item there is no id to query, so the screen stays empty.
        if (this.item==null){
            return;
        }
        this.banner = findViewById(R.id.banner_1);
        ViewGroup.LayoutParams layoutParams = this.banner.getLayoutParams();
        // Sets the banner height to the screen width, which makes it a square that matches
        // full-width square product photos.
        layoutParams.height=Tools.getInstance().screenWidth;
        this.banner.setLayoutParams(layoutParams);
        this.detailTopBar=findViewById(R.id.ll_good_detail);
        // Makes the status bar see-through over the banner. The top bar is then pushed down by the
        // status bar height so its buttons are not covered.
        StatusBarUtil.setTranslucentForImageView(this, 0, null);
        RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) this.detailTopBar.getLayoutParams();
        layoutParams2.setMargins(0, getStatusBarHeight(), 0, 0);
        this.detailTopBar.setLayoutParams(layoutParams2);
        ((ImageButton) findViewById(R.id.back_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DyItemDetailActivity.this.finish();
                DyItemDetailActivity.this.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
            }
        });
        titleNameView = (TextView) findViewById(R.id.title_name_tv);

        // Starts the title text fully transparent. updateTitleAlpha brings it in as the page
        // scrolls.
        this.titleNameView.setTextColor(Color.argb(0, 0, 0, 0));
        ((TextView) findViewById(R.id.addCompare)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Compare entries are identified by the "douyin" prefix plus item_id. Each stored
                // JSON is mapped through getItemIdByJsonStr and checked against it. The loop ends
                // with i equal to the list size when nothing matched, which is the test used
                // below.
                String c_id="douyin"+DyItemDetailActivity.this.item.getString("item_id");
                int i=0;
                for (;i<Tools.getInstance().mCompareItems.size();i++){
                    String s = Tools.getInstance().mCompareItems.get(i);
                    if (Tools.getInstance().getItemIdByJsonStr(s).equals(c_id)){
                        break;
                    }
                }
                // A duplicate only raises a toast. Otherwise the whole current item JSON is
                // appended to the shared compare list.
                if (i<Tools.getInstance().mCompareItems.size()){
                    Tools.getInstance().ShowToast(DyItemDetailActivity.this, "不要重复添加对比商品");
                }else{
                    Tools.getInstance().mCompareItems.add(DyItemDetailActivity.this.item.toJSONString());
                    Tools.getInstance().ShowToast(DyItemDetailActivity.this, "已加入对比");
                }
            }
        });
        ((TextView) findViewById(R.id.openCompare)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DyItemDetailActivity.this, CompareActivity.class);
                DyItemDetailActivity.this.startActivity(intent);
                DyItemDetailActivity.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ImageView) findViewById(R.id.kefu)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.getInstance().openKefu(DyItemDetailActivity.this, "app_kefu");
            }
        });
        // Fetches the full detail record. setupContent is called from the callback in every
        // outcome, so the page is always built, falling back to the intent data when the request
        // fails.
        Map<String, Object> dd = new HashMap<String,Object>();
        dd.put("api_type","GET_ITEM_DETAIL");
        dd.put("goods_id",this.item.getString("item_id"));
        LCCloud.<String>callFunctionInBackground("douyin_api", dd)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String res, LCException e) {

                        // A reply is accepted only if it has no error, is not the literal "error"
                        // and contains "title". This keeps a malformed reply from replacing a
                        // usable item.
                        if (e == null && res!=null&&!res.equals("error")&&res.contains("title")){
                            DyItemDetailActivity.this.item = JSON.parseObject(res);
                        }
                        // The reply can arrive after the user has left. Building views then would
                        // touch a destroyed activity.
                        if (!Tools.getInstance().isActivityDestory(DyItemDetailActivity.this))
                        {
                            DyItemDetailActivity.this.setupContent();
                        }
                    }
                }));
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseViews();
    }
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
        // Clears a progress overlay that a call started before leaving the page, for example one
        // left by claimCoupon.
        super.onResume();
        Tools.getInstance().HideHud();
    }
    /**
     * Opens the product in the shopping app and, once per user, grants a coin reward first. The
     * local MMKV flag is_lingqu marks that the reward was already taken. With no user or with the
     * flag set, it goes through the login check straight to opening the product.
     */
    public void claimCoupon() {
        LCUser user = LCUser.getCurrentUser();
        MMKV kv = MMKV.mmkvWithID("mission_data");
        // Either condition skips the server reward call. This path opens the product once login
        // succeeds.
        if(user==null|| kv.decodeBool("is_lingqu",false)) {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    Tools.getInstance().openDouyin(DyItemDetailActivity.this, DyItemDetailActivity.this.item.getString("item_id"));
                }
            }, this);
        }
        else{
            // The HUD is shown before the cloud call and hidden as the first step of the callback,
            // whatever the result.
            Tools.getInstance().ShowHud(this);
            Map<String, Object> dd = new HashMap<String,Object>();
            dd.put("type","is_lingqu");
            LCCloud.<String>callFunctionInBackground("set_user_info", dd)
                    .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String re, LCException e) {
                            Tools.getInstance().HideHud();
                            // Only the exact reply "ok" counts as success. Any other reply or
                            // error shows a retry toast and leaves the local flag unset, so the
                            // next tap tries again.
                            if (e == null&&re!=null&&re.equals("ok")){
                                // Setting the flag is what routes later calls to the direct-open
                                // branch. Both dialog buttons open the product, so either choice
                                // continues to the purchase.
                                kv.putBoolean("is_lingqu",true);
                               Tools.getInstance().playSound(R.raw.coin);
                                Tools.getInstance().refreshMissionView();
                                Tools.getInstance().showAd(DyItemDetailActivity.this, "领取优惠券 奖励200金币", "领券后记得回来查看返现哦～", "好的", "知道了", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Tools.getInstance().openDouyin(DyItemDetailActivity.this, DyItemDetailActivity.this.item.getString("item_id"));
                                    }
                                }, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Tools.getInstance().openDouyin(DyItemDetailActivity.this, DyItemDetailActivity.this.item.getString("item_id"));
                                    }
                                });

                            }
                            else{
                                Tools.getInstance().ShowToast(DyItemDetailActivity.this,"网络错误，请重试 或 联系客服！");
                            }
                        }
                    }));
        }
    }
    /**
     * Copies the cached purchase code to the clipboard. With no code yet, it calls
     * generatePassword, which calls back into this method once a code is stored.
     */
    protected void copyPassword() {
        if (this.password == null) {
            generatePassword();
        } else {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("惠汪", password));
            Tools.getInstance().ShowToast(this,"口令已复制");
        }
    }

    /**
     * Asks douyin_api for a purchase code tagged with the current user's invite_id as channel. The
     * reply must have code 200 and a data.dy_password longer than 6 characters. That value is
     * cached in password and copied right away.
     */
    protected void generatePassword() {
        Tools.getInstance().ShowHud(this);
        LCObject mUser = LCUser.getCurrentUser();
        Map<String, Object> dd = new HashMap<String,Object>();
        dd.put("api_type","GENERATE_URL");
        dd.put("goods_id",this.item.getString("item_id"));
        // Reads the user's invite_id. Callers reach this method only through the login check in
        // setupContent's copy button.
        dd.put("channel",String.valueOf(mUser.getInt("invite_id")));
        LCCloud.<String>callFunctionInBackground("douyin_api", dd)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String res, LCException e) {
                        Tools.getInstance().HideHud();
                        if (e == null && res!=null&&!res.equals("error")){
                            try {
                                JSONObject jsonObject = JSON.parseObject(res);
                                // A non-200 code shows the server's own msg field as the toast
                                // text.
                                if (jsonObject.getIntValue("code")==200){
                                    JSONObject jsonObject2=jsonObject.getJSONObject("data");
                                    String s= jsonObject2.getString("dy_password");
                                    // Codes of 6 characters or fewer are treated as failures and
                                    // are not cached, so the next tap requests a new one.
                                    if (s!=null&&s.length()>6){
                                        password=s;
                                        copyPassword();
                                    }else {
                                        Tools.getInstance().ShowToast(DyItemDetailActivity.this,"错误，请重试或联系客服");
                                    }
                                }
                                else {
                                    Tools.getInstance().ShowToast(DyItemDetailActivity.this,jsonObject.getString("msg"));
                                }
                            } catch (JSONException jsonException) {
                                jsonException.printStackTrace();

                            }
                        }
                    }
                }));
    }
    /**
     * Builds the page from item once the detail request has answered. In order, it sets up the
     * recommendation grid and action buttons, computes price texts, fills the banner and inline
     * images, sets badges and the help section by account state, and wires the scroll fade. It
     * then records history and measures the fade distance. loadSimilarItems is started last so
     * that likeAdapter already exists when results arrive.
     */
    void setupContent(){
        likeRecyclerView = (RecyclerView) findViewById(R.id.youlike);

        // The grid sits inside the page's scroll view. Nested scrolling is turned off so that the
        // outer view does all the scrolling.
        likeRecyclerView.setHasFixedSize(true);
        likeRecyclerView.setNestedScrollingEnabled(false);
        this.contentLayout = ((LinearLayout) findViewById(R.id.ll_content));



        MyStaggeredGridLayoutManager staggeredGridLayoutManager = new MyStaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL);

        likeRecyclerView.setLayoutManager(staggeredGridLayoutManager);




        // The adapter is given likeItems itself, so loadSimilarItems can refill the list and just
        // notify.
        this.likeAdapter=new DyItemLikeRecyclerViewAdapter(likeItems);
        likeRecyclerView.setAdapter(likeAdapter);
        // When a cell is recycled its image request is cleared, which lets Glide free the bitmap.
        // This is skipped once the activity is destroyed, since Glide.with cannot be used on a
        // destroyed activity.
        likeRecyclerView.addRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                if (FixMemLeak.ActivityNoDestory(DyItemDetailActivity.this)){
                    ImageView itemImage = (ImageView) holder.itemView.findViewById(R.id.itemImage);
                    if (itemImage!=null){
                        Glide.with(DyItemDetailActivity.this).clear(itemImage);
                    }
                }
            }
        });
        collectIcon = ((ImageView) findViewById(R.id.not_collect_tv));


        // The favourite icon starts filled if the item is already saved.
        if (this.favouriteDao.isHasDouyinHistory(this.item)) {
            Drawable drawableTop = ContextCompat.getDrawable(DyItemDetailActivity.this, R.drawable.shoucans);
            collectIcon.setImageDrawable(drawableTop);

        }
        ((ViewGroup) findViewById(R.id.fav_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The button switches roles. A saved item opens the favourites list, and an
                // unsaved one is saved and its icon filled. A second tap therefore navigates and
                // never saves twice.
                if (favouriteDao.isHasDouyinHistory(DyItemDetailActivity.this.item)) {
                    Intent intent = new Intent(DyItemDetailActivity.this, FavouriteActivity.class);
                    DyItemDetailActivity.this.startActivity(intent);
                    DyItemDetailActivity.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else {
                    favouriteDao.addDouyinHistory(DyItemDetailActivity.this.item);
                    Drawable drawableTop = ContextCompat.getDrawable(DyItemDetailActivity.this, R.drawable.shoucans);
                    collectIcon.setImageDrawable(drawableTop);
                    Tools.getInstance().ShowToast(DyItemDetailActivity.this,"收藏好了");
                }
            }
        });
        ((ViewGroup) findViewById(R.id.share_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Share, copy, buy and coupon all run their action only through LoginUtils, which
                // calls onlogin when a user is available.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    public void onlogin() {
                        Intent intent = new Intent(DyItemDetailActivity.this, DyShareActivity.class);
                        intent.putExtra("item", DyItemDetailActivity.this.item.toJSONString());
                        DyItemDetailActivity.this.startActivity(intent);
                        DyItemDetailActivity.this.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, DyItemDetailActivity.this);
            }
        });
        ((ViewGroup) findViewById(R.id.copy_btn)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    public void onlogin() {
                        DyItemDetailActivity.this.copyPassword();
                    }
                }, DyItemDetailActivity.this);
            }
        });
        // Both the buy button and the coupon image call claimCoupon, so the reward and opening
        // logic lives in one place.
        final TextView buyButton = ((TextView) findViewById(R.id.buy_immediately_bt));
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    public void onlogin() {
                        claimCoupon();

                    }
                }, DyItemDetailActivity.this);
            }
        });
        this.couponView =((ImageView) findViewById(R.id.couponView));
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    public void onlogin() {
                        claimCoupon();

                    }
                }, DyItemDetailActivity.this);
            }
        });
        // mission1 is 1 when there is no user or the user's jiesuan_order_num is below 1, and then
        // the first-order badge is drawn on the bottom bar. The variable is reused later for the
        // help section.
        LCUser user = LCUser.getCurrentUser();
        int mission1=1;
        if(user!=null){
            LCObject u=LCUser.getCurrentUser();
            int i=u.getInt("jiesuan_order_num");
            if (i<1){mission1=1;}else{mission1=0;}

        }
        if (mission1==1){
            ViewGroup botBar = (ViewGroup) this.findViewById(R.id.bot_bar);
            new QBadgeView(this).bindTarget(botBar).setBadgeBackgroundColor(0xFF000000).setBadgeGravity(Gravity.END | Gravity.TOP).setBadgeText("首单额外再奖2元");
        }
        // Price after the coupon. Example: price 100 and coupon_discount 20 give vp 80. The final
        // price shown below also takes off fanli.
        double vp=item.getDoubleValue("price") - item.getDoubleValue("coupon_discount");

        // fanli is the cash returned after purchase. It appears on the buy button, in the
        // commission line and in the savings percentage.
        String fanliStr = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        buyButton.setText(String.format(Locale.CHINESE,"立即领取,\uD83E\uDDE7约返%s元",fanliStr));
        // The server picture list is preferred. With no pics array, or an empty one, the single
        // "image" field is used, so the banner always gets at least one URL.
        JSONArray pics = item.getJSONArray("pics");
        if(pics!=null&&pics.size()>=1){
            for (int i=0;i<pics.size();i++){
                this.picUrls.add(pics.getString(i));
            }
        }else
        {
            this.picUrls.add(item.getString("image"));
        }
        // Auto-looping is off, so the user swipes through the pictures. The lifecycle observer
        // ties banner playback to this activity.
        this.banner.addBannerLifecycleObserver(this).setAdapter(new GlideImageAdapter(this.picUrls)).setIndicator(new CircleIndicator(this)) .isAutoLoop(false)
                .start();
        ((TextView) findViewById(R.id.title)).setText(this.item.getString("title"));
        TextView mallView = ((TextView) findViewById(R.id.mall));
        // The two leading spaces leave room for the logo: the span over index 0 to 1 replaces the
        // first space with a 40 px icon, and the second space separates it from the text.
        SpannableString ss =new SpannableString(String.format("  抖音"));
        Drawable drawable2 =ContextCompat.getDrawable(DyItemDetailActivity.this,R.drawable.dy2);
        drawable2.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan mm = new CenterAlignImageSpan(drawable2);
        ss.setSpan(mm,0,1, 1);

        mallView.setText(ss);

        TextView itemInfo = (TextView) findViewById(R.id.item_info);
        String ss2= String.format(Locale.CHINESE,"月销%d",this.item.getLongValue("sell_num"));

        // Monthly sales of 10000 or more are shown in units of ten thousand with one decimal.
        // Example: 12345 gives 1.2. Smaller counts are shown whole.
        itemInfo.setText(this.item.getLongValue("sell_num")>=10000?String.format(Locale.CHINESE,"月销%.1f万",this.item.getLongValue("sell_num")/10000.0):ss2);
        TextView ogPriceView = ((TextView) findViewById(R.id.ogPrice));
        String ss3 = String.format(Locale.CHINESE,"¥%s",   Tools.getInstance().getShowNumStr(this.item.getDoubleValue("price")));
        // The list price is struck through so that the final price below reads as the real cost.
        ogPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        ogPriceView.getPaint().setAntiAlias(true);

        ogPriceView.setText(ss3);


        TextView priceView = ((TextView) findViewById(R.id.price));
        // Final price is price minus coupon minus fanli. Example: 100, 20 and 5.5 give 74.5. The
        // span over indexes 0 to 2 shows the currency sign and its space at half size.
        String ss4 = String.format(Locale.CHINESE,"¥ %s", Tools.getInstance().getShowNumStr2(vp-this.item.getDoubleValue("fanli")));
        SpannableString spannableString = new SpannableString(ss4);

        RelativeSizeSpan relativeSizeSpan =new RelativeSizeSpan(0.5f);
        spannableString.setSpan(relativeSizeSpan,0,2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceView.setText(spannableString);

        TextView commissionView = ((TextView) findViewById(R.id.commission));
        String ss6 = String.format(Locale.CHINESE,"¥ %s",  Tools.getInstance().getShowNumStr32(this.item.getDoubleValue("fanli")));
        SpannableString spannableString2 = new SpannableString(ss6);

        RelativeSizeSpan relativeSizeSpan2 =new RelativeSizeSpan(1.3f);
        // Indexes 0 and 1 are the currency sign and space, so the span from 2 to the end enlarges
        // only the amount.
        spannableString2.setSpan(relativeSizeSpan2,2,spannableString2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        commissionView.setText(spannableString2);

        TextView quanPriceView = ((TextView) findViewById(R.id.quan_price));
        // The coupon is printed as a whole number through getIntValue. Example: 20 gives "¥ 20",
        // and the 1.3× span enlarges "20".
        String ss7 = String.format(Locale.CHINESE,"¥ %d",   this.item.getIntValue("coupon_discount"));
        SpannableString spannableString3 = new SpannableString(ss7);

        RelativeSizeSpan relativeSizeSpan3 =new RelativeSizeSpan(1.3f);
        spannableString3.setSpan(relativeSizeSpan3,2,ss7.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        quanPriceView.setText(spannableString3);

        ViewGroup couponBg = (ViewGroup) findViewById(R.id.couponView_bg);
        // The coupon block is hidden when the whole-number coupon value is below 1, which includes
        // a missing field.
        if (this.item.getIntValue("coupon_discount")<1) {
            couponBg.setVisibility(View.GONE);
        } else {
            couponBg.setVisibility(View.VISIBLE);

        }
        // Side margin of 10 dp converted to pixels, shared by every inline picture.
        int leftM = BannerUtils.dp2px(10.0f);
        // Each picture is also appended under the content as a full-width image with 10dp side
        // margins. Images are added only while the activity is alive.
        for (int i = 0; i < this.picUrls.size(); i++) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin=leftM;
            layoutParams.rightMargin=leftM;
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundColor(0xFFFFFFFF);
            if(!Tools.getInstance().isActivityDestory(DyItemDetailActivity.this)){
                GlideApp.with(this).load( this.picUrls.get(i)).into(imageView);
                contentLayout.addView(imageView, layoutParams);
            }

        }
        //店铺信息
        ((TextView) findViewById(R.id.shopName)).setText(this.item.getString("shop_name"));
        ImageView shopImage2 = ((ImageView) findViewById(R.id.shopImage));
        // The shop logo is always the local dy2 drawable, and the go-to-shop link is hidden, since
        // the record offers no shop page.
        GlideApp.with(this).load(R.drawable.dy2).into(shopImage2);
       ((TextView) findViewById(R.id.go_shop)).setVisibility(View.GONE);
        TextView commissionDescView = ((TextView) findViewById(R.id.commission_desc));
        // Savings percent is (coupon + fanli) divided by price, times 100. Example: (20 + 5.5) /
        // 100 gives 25.5%. With a price of 0 or missing it stays 0, which avoids division by zero.
        double percent=0;
        if (this.item.getDoubleValue("price") > 0) {
            percent = ((this.item.getIntValue("coupon_discount") + this.item.getDoubleValue("fanli")) / this.item.getDoubleValue("price")) * 100;
        }
        String ss9 = String.format(Locale.CHINESE,"比直接买省%.1f%%", percent);
        SpannableString msp2 = new SpannableString(ss9);
        // Starting at index 4 colours and bolds the last character of the fixed prefix together
        // with the number and percent sign.
        msp2.setSpan(new ForegroundColorSpan(0xFFFF0000), 4, ss9.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        msp2.setSpan(new StyleSpan(Typeface.BOLD), 4, ss9.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        commissionDescView.setText(msp2);

        TextView doubleTip3=(TextView)  this.findViewById(R.id.double_tip3);
        // A badge number of -1 draws a plain dot with no count.
        new QBadgeView(this).bindTarget(doubleTip3).setBadgeNumber(-1);
        doubleView=findViewById(R.id.double_vp);
        TextView doubleTip2=((TextView)  this.findViewById(R.id.double_tip2));
        SpannableString ss11 = new SpannableString("每次助力,再多返3元");
        SpannableString msp3 = ss11;
        // Indexes 8 to 10 mark the two characters near the end of the fixed text that are coloured
        // red.
        msp3.setSpan(new ForegroundColorSpan(0xFFFF0000), 8, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        doubleTip2.setText(msp3);

        // Help-share flow after binding WeChat. It finds the user's newest order for this item
        // with state 0 and is_help 0. Cloud function get_help_double_url2 turns that order into a
        // share image, which is cached in helpShareImage. Later taps share the cached image
        // without querying.
        doubleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        if(helpShareImage==null){
                            LCObject mUser = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(DyItemDetailActivity.this);
                            // Filters to the current user's orders in the "douyin" mall for this
                            // item_id. Sorting by createdAt descending makes getFirst return the
                            // newest match.
                            LCQuery<LCObject> query = new LCQuery<>("agent_order");
                            query.whereEqualTo("state",0);
                            query.whereEqualTo("item_id",DyItemDetailActivity.this.item.getString("item_id"));
                            query.whereEqualTo("mall","douyin");
                            query.whereEqualTo("is_help",0);
                            query.whereEqualTo("user_id", mUser.getObjectId());
                            query.orderByDescending("createdAt");
                            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                @Override
                                public void done(LCObject re, LCException e) {
                                    Tools.getInstance().HideHud();
                                    // A failed query shows its error. With no matching order the
                                    // user gets the dialog offering to go and pay.
                                    if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
                                        Tools.getInstance().ShowError(DyItemDetailActivity.this, e);
                                    } else if(re==null){
                                        if(!Tools.getInstance().isActivityDestory(DyItemDetailActivity.this)){
                                            Tools.getInstance().ShowDialog(DyItemDetailActivity.this,"没有已付款订单", "没有已付款订单。 如果已付款，请稍等一下再尝试", "去付款", "好的", new OnConfirmListener() {
                                                @Override
                                                public void onConfirm() {
                                                    DyItemDetailActivity.this.claimCoupon();
                                                }
                                            }, new OnCancelListener() {
                                                @Override
                                                public void onCancel() {
                                                }
                                            });
                                        }

                                    }else{
                                        // The order's objectId is the only input, so the server
                                        // resolves the item and user itself.
                                        Map<String, Object> dd = new HashMap<String,Object>();
                                        dd.put("order_id",re.getObjectId());
                                        LCCloud.<String>callFunctionInBackground("get_help_double_url2", dd)
                                                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                    @Override
                                                    public void done(String re2, LCException e) {
                                                        if(e==null){
                                                            // The reply "no" means the server could not make an
                                                            // image. It is not cached, so the next tap queries
                                                            // again.
                                                            if (re2!=null&&!re2.equals("no")){
                                                                helpShareImage =re2;
                                                                ShareUtil.shareHelpImage(DyItemDetailActivity.this,helpShareImage);

                                                            }else{
                                                                Tools.getInstance().ShowToast(DyItemDetailActivity.this,"分享失败，请联系客服");
                                                            }
                                                        }else{
                                                            Tools.getInstance().ShowError(DyItemDetailActivity.this,e);
                                                        }
                                                    }
                                                }));
                                    }
                                }
                            }));
                        }else{
                            ShareUtil.shareHelpImage(DyItemDetailActivity.this,helpShareImage);
                        }
                    }
                }, DyItemDetailActivity.this);


            }
        });
        // The defaults make the check below fail for a logged-out user: 10000 is above the 200
        // limit and 0 orders is below the 5 needed.
        int selfAgent2Count=10000;
        int selfAgentOrderNum=0;
        int isWhite=0;
        Date bindTime=null;
        if(user!=null){
            selfAgent2Count=user.getInt("been_help_count");
            selfAgentOrderNum=user.getInt("agent_total_order_num");
            isWhite=user.getInt("is_white");
            if(isWhite==1){
                isWhite=0;
            }
            bindTime=user.getCreatedAt();
        }
        Date endTime=new Date();
        // The help section is offered when account age measured by getGapCount is at least 15,
        // been_help_count is under 200, agent_total_order_num is at least 5 and is_white is 0. It
        // is shown only if the global showDouble switch is also on.
        if (user!=null&&Tools.getInstance().getGapCount(bindTime,endTime)>=15&&selfAgent2Count<200&&selfAgentOrderNum>=5&&isWhite==0){
            mission1=1;
        }else{
            mission1=0;
        }
        if (mission1==1&& Tools.getInstance().showDouble){
            doubleView.setVisibility(View.VISIBLE);
        }else{
            doubleView.setVisibility(View.GONE);
        }
        this.scrollView =((MyScrollView) this.findViewById(R.id.scrollView));
        // The top bar is looked up again before scroll events start, so updateTitleAlpha uses the
        // view found in this layout.
        this.detailTopBar=findViewById(R.id.ll_good_detail);
        this.scrollView.setXMScrollListener(new MyScrollView.XMScrollListener() {
            @Override
            public void onScroll(int scrollY) {
                updateTitleAlpha(scrollY);
            }
        });

        // Every built detail page is added to browsing history using the final item, which may be
        // the server copy.
        this.historyDao.addDouyinHistory(this.item);

        // Registered after all content, including the inline images, has been added, so the
        // measured height includes them once laid out.
        this.addLayoutListeners();
        ((ViewGroup)findViewById(R.id.commission_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().ShowDialogOneBtnContentLeft(DyItemDetailActivity.this,"返现说明","下单后获得现金，确认收货7天后即可提现，无任务要求，0手续费，直接提现到微信或支付宝");

            }
        });

        // Started last so that likeAdapter exists when the search results arrive.
        loadSimilarItems();
    }
    /**
     * 通过滑动监听，改变title的透明度，实现渐变效果
     */
    public void updateTitleAlpha(int scrollY) {
        // At or above the top everything is clear again, so the banner shows under the status bar.
        if (scrollY <= 0) {
            titleNameView.setTextColor(Color.argb(0, 0, 0, 0));
            detailTopBar.setBackgroundColor(Color.argb(0, 255, 255, 255));

            StatusBarUtil.setTranslucentForImageView(this, 0, null);

        } else if (scrollY > 0 && scrollY <= titleFadeHeight) {//滑动距离小于背景全透明距离
            //根据距离变换透明度
            float scale = (float) scrollY / titleFadeHeight;
            // Maps the scroll fraction onto 0 to 255 for the alpha channel. Example: scrollY 495
            // of 990 gives a scale of 0.5 and an alpha of 127.5, truncated to 127. The title, bar
            // background and status bar share this value so that they fade together.
            float alpha = (255 * scale);
            titleNameView.setTextColor(Color.argb((int) alpha, 0, 0, 0));
            detailTopBar.setBackgroundColor(Color.argb((int) alpha, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, (int)alpha, null);

        } else {

            // Past the fade distance all three are fully opaque. If the height was never measured
            // and is still 0, any positive scroll lands here.
            titleNameView.setTextColor(Color.argb(255, 0, 0, 0));
            detailTopBar.setBackgroundColor(Color.argb(255, 255, 255, 255));
            StatusBarUtil.setTranslucentForImageView(this, 255, null);

        }
    }
}
