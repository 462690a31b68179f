/*
 * Keeps one floating overlay window that shows a draggable 50dp icon and, on demand, a panel of up
 * to six product cards built from cloud-function search results. initView must run first: it takes
 * the application context, the window service and the bar heights, then calls createSmallWindow,
 * which inflates the layout, wires the touch and click handlers and builds the window
 * LayoutParams. showFloatWindow and removeFromWindow attach or detach that view, guarded by
 * isAddToWindow. The per-mall query methods fill moreItems, setMoreItems copies it into six
 * parallel view lists, and showMoreItems moves the window and reveals the panel. Tapping a card
 * asks a cloud function for that mall's link and fires an ACTION_VIEW intent, while the loading,
 * default and message helpers switch the icon around each call.
 */
package com.daltatro.xiami.widget.floatwindow;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.YmjApplication;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Eagerly built singleton; every piece of state lives in instance fields that are shared by the
 * view callbacks and the cloud-function callbacks below.
 */
public class FloatWindowManager {
    @SuppressLint("StaticFieldLeak")
    private static FloatWindowManager sInstance = new FloatWindowManager();
    private WindowManager mWindowManager;
    private Context mContext;
    /**
     * The icon view inside mSmallWindow; its drag, click and double-click callbacks are set in
     * createSmallWindow.
     */
    private FakeVideoView fakeVideoView;
    /**
     * Root view of the overlay, inflated without a parent because it is attached directly through
     * mWindowManager rather than into an Activity hierarchy.
     */
    private View mSmallWindow;
    private ViewGroup items_panel; //横向控件
    private LinearLayout.LayoutParams videoLayoutParams;
    /**
     * Each entry is a card object normalized by the query methods to the keys mall, image, title,
     * price, quan_price, item_id, sell_num and fanli; entry i is drawn into slot i of every
     * moreItems* view list.
     */
    private List<JSONObject> moreItems = new ArrayList<>();//当前更多列表
    /**
     * The view lists below each receive exactly six views, in the order of ids 1 to 6, in
     * createSmallWindow; setMoreItems and the click handler index all of them with the same slot
     * number, so they must keep equal length and order.
     */
    private List<ImageView> moreItemsImageView = new ArrayList<>();
    private List<TextView> moreItemsPrice = new ArrayList<>();
    private List<TextView> moreItemsQuanPrice = new ArrayList<>();
    private List<TextView> moreItemsSellNum = new ArrayList<>();
    private List<TextView> moreItemsTitle = new ArrayList<>();
    private List<ViewGroup> moreItemsVp = new ArrayList<>();
    private List<ViewGroup> moreItemsQuanBgVp = new ArrayList<>();
    private List<TextView> moreItemsYong = new ArrayList<>();

    private ImageView tip;
    private TextView msg;
    /**
     * Position and flags of the overlay; the drag handler, the snap animation, showMoreItems and
     * requestFocus all mutate it and then push it with updateViewLayout.
     */
    private WindowManager.LayoutParams mSmallWindowParams;
    private DisplayMetrics mDisplayMetrics;
    /**
     * True from a successful showFloatWindow until removeFromWindow; the drag and snap handlers
     * skip updateViewLayout while it is false, because updating a detached view is not possible.
     */
    private boolean isAddToWindow = false;
    /**
     * Set in initView before createSmallWindow runs, since the initial y and the snap bounds both
     * subtract the bar heights.
     */
    private int mStatusBarHeight;
    private int mNavigationBarHeight;
    /**
     * 悬浮窗宽高
     */
    private int mVideoViewWidth;
    /**
     * Both are set to 50dp in createSmallWindow and used as the icon's size in every position
     * calculation.
     */
    private int mVideoViewHeight;
    /**
     * 12dp in pixels, used as the screen-edge margin for the initial position and for the panel's
     * left offset.
     */
    private int dp12;
    /**
     * Icon position saved when the panel opens and written back when it closes, so the icon
     * returns to where the user left it.
     */
    private int oriX=0;
    private int oriY=0;
    private String mallType;//上一次查询的mall
    /**
     * Search word handed to MainActivity by OpenSearchView; setQueryTitle stores it trimmed, or
     * null when given null.
     */
    private String itemTitle="";//用于打开商品搜索列表
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler();
    /**
     * Drawable restored into the tip view by showDefaultImage after loading or after a message.
     */
    private int logo_id=R.drawable.app_icon2;

    /**
     * True while the product panel is shown; the drag handlers ignore movement then, so the panel
     * position chosen by showMoreItems is not moved.
     */
    private boolean isShowMore = false;
    /**
     * Makes initView run its setup only once for the life of the singleton.
     */
    private boolean isInit=false;
    private boolean needSearch=false;//标记为需要搜索
    private final int interval;

    private FloatWindowManager() {
        interval = 1500;
    }

    /**
     * Acts only when Tools.isBack is true. With a non-empty title it collapses the panel, passes
     * the title through Tools.mHelperBack and mHelperSearchWord, and launches MainActivity as a
     * launcher intent; FLAG_ACTIVITY_NEW_TASK is required because mContext is the application
     * context, and RESET_TASK_IF_NEEDED brings an existing task forward. An empty or null title
     * shows a message instead.
     */
    private void OpenSearchView(){
        if (Tools.getInstance().isBack){
            if (itemTitle!=null&&itemTitle.length()>0){
                // Collapsing first writes the saved oriX and oriY back into the window params, so
                // the icon is back in place when the app opens over it.
                showMoreItems(false);
                Tools.getInstance().mHelperBack=true;
                Tools.getInstance().mHelperSearchWord=itemTitle;
                Intent intent=new Intent(mContext,MainActivity.class);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setAction(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }else {
                showMsg("你还没有复制任何标题");
            }

        }
    }

    /**
     * Builds the overlay once, and relies on initView having already set mContext, mWindowManager
     * and both bar heights. It wires the icon gestures, collects the six card slots of each kind,
     * sets the icon to 50dp square, computes the starting position and window type, and finally
     * draws the empty card list so that every slot starts hidden.
     */
    private void createSmallWindow() {
        mSmallWindow = LayoutInflater.from(mContext).inflate(R.layout.layout_float_window, null);
        fakeVideoView = mSmallWindow.findViewById(R.id.video);
        // Double tap is accepted but does nothing.
        fakeVideoView.setOnDoubleClickListener(new FakeVideoView.OnDoubleClickListener() {
            @Override
            public void onDoubleClick(View view) {
            }
        });
        // Single tap reads the clipboard through getPaste; only an empty result is acted on here,
        // by showing a message.
        fakeVideoView.setOnSingleClickListener(new FakeVideoView.OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                getPaste(new BuyUtil.OnPasteListener() {
                    @Override
                    public void onCallBack(String text) {
                        if (text==null||text.length()<=0){
                            showMsg("没有可搜索内容");
                        }
                    }
                });
            }
        });
        fakeVideoView.setOnTouchHandler(new FakeVideoView.onTouchHandler() {
            @Override
            public void onMoveTouch() {

            }

            // Adds the raw finger deltas to the window position; the compound assignment narrows
            // to int, so x = 100 with dx = 3.7 becomes 103.
            @Override
            public void onMove(float dx, float dy) {
                if (isShowMore){
                    return;
                }
                mSmallWindowParams.x += dx;
                mSmallWindowParams.y += dy;
                if (isAddToWindow) {
                    mWindowManager.updateViewLayout(mSmallWindow, mSmallWindowParams);
                }
            }

            @Override
            public void onMoveEnd() {
                if (isShowMore){
                    return;
                }
                // Start values are captured so that each frame sets an absolute position, start
                // plus the animated offset, instead of adding offsets up frame after frame.
                final int currentX = mSmallWindowParams.x;
                final int currentY = mSmallWindowParams.y;
                int endX = 0;//x偏移
                int endY = 0;
                if (mSmallWindowParams.x > mDisplayMetrics.widthPixels - mVideoViewWidth - QiandaoUtil.dip2px(mContext,15)) {//超出右边屏幕
                    endX = mDisplayMetrics.widthPixels - mVideoViewWidth - mSmallWindowParams.x - QiandaoUtil.dip2px(mContext,15);
                } else if (mSmallWindowParams.x < 0) {
                    endX = -mSmallWindowParams.x;
                }
                if (mSmallWindowParams.y > mDisplayMetrics.heightPixels - mVideoViewHeight - mStatusBarHeight) {
                    endY = mDisplayMetrics.heightPixels - mVideoViewHeight - mStatusBarHeight - mSmallWindowParams.y;
                } else if (mSmallWindowParams.y < 0) {
                    endY = -mSmallWindowParams.y;
                }
                if (endX == 0 && endY == 0) {
                    return;
                }
                // Both animators last 300ms and play together; the x listener only writes the
                // params, while the y listener pushes them to the window, so x changes reach the
                // screen on the y frames, which run even when endY is 0.
                ValueAnimator xValueAnimator = ValueAnimator.ofInt(0, endX).setDuration(300);
                xValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mSmallWindowParams.x = currentX + (Integer) animation.getAnimatedValue();
                    }
                });
                ValueAnimator yValueAnimator = ValueAnimator.ofInt(0, endY).setDuration(300);
                yValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        mSmallWindowParams.y = currentY + (Integer) animation.getAnimatedValue();
                        if (isAddToWindow) {
                            mWindowManager.updateViewLayout(mSmallWindow, mSmallWindowParams);
                        }
                    }
                });
                AnimatorSet animatorS = new AnimatorSet();
                animatorS.play(xValueAnimator).with(yValueAnimator);
                animatorS.start();

            }
        });

        tip=mSmallWindow.findViewById(R.id.tip);

        // Slot order: index 0 is the view with suffix 1, up to index 5 for suffix 6; the other
        // lists below use the same order.
        moreItemsImageView.add((ImageView) mSmallWindow.findViewById(R.id.image1));
        moreItemsImageView.add((ImageView) mSmallWindow.findViewById(R.id.image2));
        moreItemsImageView.add((ImageView) mSmallWindow.findViewById(R.id.image3));
        moreItemsImageView.add((ImageView) mSmallWindow.findViewById(R.id.image4));
        moreItemsImageView.add((ImageView) mSmallWindow.findViewById(R.id.image5));
        moreItemsImageView.add((ImageView) mSmallWindow.findViewById(R.id.image6));

        moreItemsTitle.add((TextView) mSmallWindow.findViewById(R.id.title1));
        moreItemsTitle.add((TextView) mSmallWindow.findViewById(R.id.title2));
        moreItemsTitle.add((TextView) mSmallWindow.findViewById(R.id.title3));
        moreItemsTitle.add((TextView) mSmallWindow.findViewById(R.id.title4));
        moreItemsTitle.add((TextView) mSmallWindow.findViewById(R.id.title5));
        moreItemsTitle.add((TextView) mSmallWindow.findViewById(R.id.title6));

        moreItemsPrice.add((TextView) mSmallWindow.findViewById(R.id.price1));
        moreItemsPrice.add((TextView) mSmallWindow.findViewById(R.id.price2));
        moreItemsPrice.add((TextView) mSmallWindow.findViewById(R.id.price3));
        moreItemsPrice.add((TextView) mSmallWindow.findViewById(R.id.price4));
        moreItemsPrice.add((TextView) mSmallWindow.findViewById(R.id.price5));
        moreItemsPrice.add((TextView) mSmallWindow.findViewById(R.id.price6));

        moreItemsQuanBgVp.add((ViewGroup) mSmallWindow.findViewById(R.id.quanbg1));
        moreItemsQuanBgVp.add((ViewGroup) mSmallWindow.findViewById(R.id.quanbg2));
        moreItemsQuanBgVp.add((ViewGroup) mSmallWindow.findViewById(R.id.quanbg3));
        moreItemsQuanBgVp.add((ViewGroup) mSmallWindow.findViewById(R.id.quanbg4));
        moreItemsQuanBgVp.add((ViewGroup) mSmallWindow.findViewById(R.id.quanbg5));
        moreItemsQuanBgVp.add((ViewGroup) mSmallWindow.findViewById(R.id.quanbg6));

        moreItemsQuanPrice.add((TextView) mSmallWindow.findViewById(R.id.quanPrice1));
        moreItemsQuanPrice.add((TextView) mSmallWindow.findViewById(R.id.quanPrice2));
        moreItemsQuanPrice.add((TextView) mSmallWindow.findViewById(R.id.quanPrice3));
        moreItemsQuanPrice.add((TextView) mSmallWindow.findViewById(R.id.quanPrice4));
        moreItemsQuanPrice.add((TextView) mSmallWindow.findViewById(R.id.quanPrice5));
        moreItemsQuanPrice.add((TextView) mSmallWindow.findViewById(R.id.quanPrice6));

        moreItemsVp.add((ViewGroup) mSmallWindow.findViewById(R.id.vp1));
        moreItemsVp.add((ViewGroup) mSmallWindow.findViewById(R.id.vp2));
        moreItemsVp.add((ViewGroup) mSmallWindow.findViewById(R.id.vp3));
        moreItemsVp.add((ViewGroup) mSmallWindow.findViewById(R.id.vp4));
        moreItemsVp.add((ViewGroup) mSmallWindow.findViewById(R.id.vp5));
        moreItemsVp.add((ViewGroup) mSmallWindow.findViewById(R.id.vp6));


        // The counter sits in a one-element array only so that it can be declared final; the
        // listener does not read it, because by the time a click happens the array holds 6, so
        // each slot stores its index in its tag instead.
        for (final int[] i = {0}; i[0] < moreItemsVp.size(); i[0]++) {
            moreItemsVp.get(i[0]).setTag(i[0]);
            moreItemsVp.get(i[0]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on a slot beyond the current list size gets no item and does nothing,
                    // which covers the hidden slots.
                    int i=(Integer)v.getTag();
                    JSONObject item=null;
                    if (i<moreItems.size()){
                        item=moreItems.get(i);
                    }
                    if (item!=null){
                        // The mall code chooses the link generator. Every known branch first
                        // collapses the panel and starts the loading animation, and each
                        // generator's callback restores the default icon; an unknown code does
                        // nothing.
                        final String mall=item.getString("mall");
                        // The two codes share one generator, which receives the code so that it
                        // can build a different app link for each.
                        if (mall.equals("tb")||mall.equals("tm")){
                            showMoreItems(false);
                            showLoadingImage();
                            openTaobao(item,mall);
                        }else if (mall.equals("pdd")){
                            showMoreItems(false);
                            showLoadingImage();
                            openPdd(item.getString("item_id"));
                        }else if (mall.equals("jd")){
                            showMoreItems(false);
                            showLoadingImage();
                            openJd(item.getString("item_id"));
                        }else if (mall.equals("vip")){
                            showMoreItems(false);
                            showLoadingImage();
                            openVip(item.getString("item_id"));
                        }
                    }
                }
            });
        }

        moreItemsYong.add((TextView) mSmallWindow.findViewById(R.id.yong1));
        moreItemsYong.add((TextView) mSmallWindow.findViewById(R.id.yong2));
        moreItemsYong.add((TextView) mSmallWindow.findViewById(R.id.yong3));
        moreItemsYong.add((TextView) mSmallWindow.findViewById(R.id.yong4));
        moreItemsYong.add((TextView) mSmallWindow.findViewById(R.id.yong5));
        moreItemsYong.add((TextView) mSmallWindow.findViewById(R.id.yong6));

        moreItemsSellNum.add((TextView) mSmallWindow.findViewById(R.id.sell_num1));
        moreItemsSellNum.add((TextView) mSmallWindow.findViewById(R.id.sell_num2));
        moreItemsSellNum.add((TextView) mSmallWindow.findViewById(R.id.sell_num3));
        moreItemsSellNum.add((TextView) mSmallWindow.findViewById(R.id.sell_num4));
        moreItemsSellNum.add((TextView) mSmallWindow.findViewById(R.id.sell_num5));
        moreItemsSellNum.add((TextView) mSmallWindow.findViewById(R.id.sell_num6));

        items_panel = mSmallWindow.findViewById(R.id.items_panel);
        msg=mSmallWindow.findViewById(R.id.msg);

        // Sends the stored title to the main app's search through OpenSearchView.
        TextView check_more = mSmallWindow.findViewById(R.id.check_more);
        check_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpenSearchView();
            }
        });

        // The cast depends on the icon's parent in the layout being a LinearLayout.
        videoLayoutParams = ((LinearLayout.LayoutParams) fakeVideoView.getLayoutParams());
        // System display metrics describe the whole screen regardless of the app's configuration,
        // which suits a window that floats over other apps.
        mDisplayMetrics = Resources.getSystem().getDisplayMetrics();
        mVideoViewWidth = QiandaoUtil.dip2px(mContext,50);
        mVideoViewHeight = QiandaoUtil.dip2px(mContext,50);

        videoLayoutParams.width = mVideoViewWidth;
        videoLayoutParams.height = mVideoViewHeight;
        fakeVideoView.setLayoutParams(videoLayoutParams);

        dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, mDisplayMetrics);
        mSmallWindowParams = new WindowManager.LayoutParams();

        mSmallWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mSmallWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mSmallWindowParams.gravity = Gravity.START | Gravity.TOP;
        // Starts at the right edge with a 12dp margin, centred vertically in the height left after
        // the icon, the margin and both bars; for example a 1080x2340 screen, a 150px icon, dp12 =
        // 36, a 72px status bar and a 126px navigation bar give x = 894 and y = (2340 - 150 - 36 -
        // 72 - 126) / 2 = 978.
        mSmallWindowParams.x = Resources.getSystem().getDisplayMetrics().widthPixels - mVideoViewWidth - dp12;
        mSmallWindowParams.y = (Resources.getSystem().getDisplayMetrics().heightPixels - mVideoViewHeight - dp12 - mStatusBarHeight - mNavigationBarHeight) / 2;
        // This first position becomes the place the panel returns the icon to if it opens before
        // any drag.
        oriX=mSmallWindowParams.x;
        oriY=mSmallWindowParams.y;
        // Overlay type by API level: TYPE_APPLICATION_OVERLAY from 26, TYPE_TOAST from 19 to 22,
        // and TYPE_SYSTEM_ALERT for 23 to 25 and below 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mSmallWindowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mSmallWindowParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            mSmallWindowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // NOT_TOUCH_MODAL lets touches outside the overlay reach the apps beneath, and
        // NOT_FOCUSABLE keeps the keyboard and back key with them; requestFocus rewrites this
        // whole set, so both places must change together.
        mSmallWindowParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // A translucent 32-bit format so the areas of the overlay outside its views show the
        // screen behind it.
        mSmallWindowParams.format = PixelFormat.RGBA_8888;
        mSmallWindowParams.windowAnimations = android.R.style.Animation_Translucent;

        // With moreItems still empty this only hides all six slots.
        setMoreItems();

    }

    /**
     * Clears NOT_FOCUSABLE, waits 1000ms on the main looper so the window can take focus (Android
     * 10 and later let only the focused app read the clipboard), reads the text of the first clip
     * item, restores NOT_FOCUSABLE and then calls the listener. The listener always gets a string:
     * the empty string when there is no clipboard service, no clip, no item, no text, or a
     * NullPointerException.
     */
    private void getPaste(BuyUtil.OnPasteListener l){
        requestFocus(true);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                String text = "";
                if (clipboardManager != null) {
                    try {
                        if (clipboardManager.hasPrimaryClip()) {
                            ClipData clipData = clipboardManager.getPrimaryClip();
                            if (clipData != null && clipData.getItemCount() > 0) {
                                CharSequence charSequence = clipData.getItemAt(0).getText();
                                if (null !=charSequence){
                                    String tempStr = String.valueOf(charSequence);
                                    if (!TextUtils.isEmpty(tempStr)) {
                                        text = tempStr;
                                    }
                                }
                            }
                        }
                    } catch (NullPointerException ignored) {
                    }
                }
                requestFocus(false);
                if (l != null) {
                    l.onCallBack(text);
                }

            }
        },1000);
    }

    /**
     * Sends item_id, the platform, a fixed type and quan_price as a decimal string to the
     * gaoyong_json_v2 cloud function. The returned string map is re-serialized by toJsonStr so
     * that quan_url can be read with fastjson, turned into an app link, and opened with a new-task
     * intent because mContext is not an Activity.
     */
    private void openTaobao(JSONObject item,final String mall){
        int quan_price = item.getIntValue("quan_price");
        Map<String, Object> map = new HashMap<>();
        map.put("item_id",item.getString("item_id"));
        map.put("sys","android");
        map.put("type","normal_buy");
        map.put("quan_price",String.format(Locale.CHINESE,"%d",quan_price));
        LCCloud.<Map<String, String>>callFunctionInBackground("gaoyong_json_v2",map)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
                    @Override
                    public void done(Map<String, String> map, LCException e) {
                        // The icon is restored before any branch, so success and failure alike end
                        // the loading animation.
                        FloatWindowManager.this.showDefaultImage();
                        if (e != null) {
                            FloatWindowManager.this.showMsg("网络错误");
                        } else {
                            if(map != null) {
                                String k=toJsonStr(map);
                                try {
                                    String str= JSON.parseObject(k).getString("quan_url");
                                    if (mall.equals("tb")){
                                        if (str.contains("https")){
                                            str=str.replace("https","taobao");
                                        }
                                        if (str.contains("http")){
                                            str=str.replace("http","taobao");
                                        }
                                    }else {
                                        str="tmall://tmallclient/?" + str;
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(str));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                }
                                catch (JSONException ex){
                                    ex.printStackTrace();
                                    FloatWindowManager.this.showMsg("网络错误");
                                }
                            }else {
                                FloatWindowManager.this.showMsg("网络错误");
                            }
                        }
                    }
                }));
    }

    public static FloatWindowManager getInstance() {
        return sInstance;
    }

    public boolean GetIsAddToWindow() {
        return isAddToWindow;
    }

    /**
     * Turns a string map into a JSON object text with every value quoted, in keySet order; for a
     * map with a=1 and b=2 it builds {"a":"1","b":"2",, then the substring drops the trailing
     * comma before the closing brace is added.
     */
    private static String toJsonStr(Map<String, String> map) {
        String jsonstr = "{";
        for (String key : map.keySet()) {
            String value = map.get(key);
            jsonstr += "\"" + key + "\":" + "\"" + value + "\"" + ",";
        }
        jsonstr = jsonstr.substring(0, jsonstr.length() - 1);
        return jsonstr + "}";

    }

    /**
     * Builds pid by putting member_id before the current user's invite_id, so invite_id 42 gives
     * 11142, and asks jd_api with GENERATE_URL_5 for a link to goods_id. The reply must be JSON
     * with a url that contains http and is longer than 6 characters; that url is wrapped in a
     * small JSON params object and opened through the openapp.jdmobile scheme.
     */
    private void openJd(String goods_id) {
        String invite_id = "" + LCUser.getCurrentUser().getInt("invite_id");
        String member_id = "111";
        String pid=member_id+invite_id;

        Map<String, Object> map = new HashMap<>();
        map.put("api_type","GENERATE_URL_5");
        map.put("pid",pid);
        map.put("goods_id",goods_id);
        LCCloud.<String>callFunctionInBackground("jd_api", map)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String r, LCException e) {
                // Restoring the icon first means every outcome below leaves the loading animation
                // stopped.
                FloatWindowManager.this.showDefaultImage();
                if (e==null){
                    if (r!=null&&!r.equals("error")){
                        try {
                            String url = JSON.parseObject(r).getString("url");
                            // Both a missing url and a parse failure lead to the same message.
                            if (url!=null&&url.contains("http")&&url.length()>6){
                                JSONObject object=new JSONObject();
                                object.put("category","jump");
                                object.put("des","getCoupon");
                                object.put("url",url);
                                String jump="openapp.jdmobile://virtual?params="+object.toJSONString();
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(jump));
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(intent);
                            }else {
                                FloatWindowManager.this.showMsg("没返现");
                                FloatWindowManager.this.showDefaultImage();
                            }
                        } catch (JSONException t) {
                            FloatWindowManager.this.showMsg("没返现");
                            t.printStackTrace();
                        }
                    }
                    else {
                        FloatWindowManager.this.showMsg("不支持的链接");
                    }
                }
                else {
                    FloatWindowManager.this.showMsg("不支持的链接");
                }
            }
        }));
    }

    /**
     * Requests a short, authorized promotion link for goods_id from pdd_api with the pid kept in
     * Tools, tagging it with the user's object id only when someone is logged in. The first url in
     * the goods_promotion_url_list array is opened after its web host prefix is replaced by the
     * app's own scheme prefix.
     */
    private void openPdd(String goods_id){
        String uid = Tools.getInstance().pdd_agent_pid;

        LCObject user = LCUser.getCurrentUser();

        Map<String, Object> map = new HashMap<>();
        map.put("api_type", "GENERATE_URL");
        map.put("pid", uid);
        map.put("goods_id",goods_id);
        map.put("short_url", "true");
        if (user!=null){
            map.put("custom_parameters", user.getObjectId());
        }
        map.put("auth", "true");
        LCCloud.<String>callFunctionInBackground("pdd_api", map)
                .subscribe(ObserverBuilder.buildSingleObserver(
                new FunctionCallback<String>() {
                    @Override
                    public void done(String r, LCException e) {
                        FloatWindowManager.this.showDefaultImage();
                        if (e==null&&r!=null&&!r.equals("error")){
                            try {
                                JSONObject res = JSON.
                                        parseObject(r).
                                        getJSONObject("goods_promotion_url_generate_response");
                                // A response without the wrapper object or without list entries
                                // falls to the error message instead of throwing.
                                JSONArray arr = res == null ? null : res.getJSONArray("goods_promotion_url_list");
                                if (arr != null && arr.size()>0){
                                    String url=arr.getJSONObject(0).getString("url");
                                    url=url.replace("https://mobile.yangkeduo.com","pinduoduo://com.xunmeng.pinduoduo");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                }else {
                                    FloatWindowManager.this.showDefaultImage();
                                    FloatWindowManager.this.showMsg("错误");
                                }
                            } catch (JSONException t) {
                                t.printStackTrace();
                                FloatWindowManager.this.showMsg("错误");
                            }
                        }else {
                            FloatWindowManager.this.showMsg("错误");
                        }

                    }
                }));
    }

    /**
     * Asks vip_api for a link to goods_id. Only status_code 200 continues: the Tools HUD is hidden
     * and deeplinkUrl from the first entry of data.urlInfoList is opened; any other code, a parse
     * failure or an error reply shows a message.
     */
    private void openVip(String goods_id){
        // A logged-in user's object id is sent as statParam.
        LCObject user = LCUser.getCurrentUser();

        Map<String, Object> map = new HashMap<>();
        map.put("api_type", "GENERATE_URL");
        if (user != null) {
            map.put("statParam", user.getObjectId());
        }
        map.put("materialIds",goods_id);
        LCCloud.<String>callFunctionInBackground("vip_api", map)
                .subscribe(ObserverBuilder.buildSingleObserver(
                new FunctionCallback<String>() {
                    @Override
                    public void done(String r, LCException e) {
                        FloatWindowManager.this.showDefaultImage();
                        if (e==null&&r!=null&&!r.equals("error")){
                            try {
                                JSONObject retJson = JSON.parseObject(r);

                                int status_code=retJson.getIntValue("status_code");
                                if (status_code == 200){
                                    Tools.getInstance().HideHud();
                                    JSONObject dataObj = retJson.getJSONObject("data");
                                    JSONArray arr = dataObj.getJSONArray("urlInfoList");
                                    JSONObject goodsJson = arr.getJSONObject(0);
                                    String url=goodsJson.getString("deeplinkUrl");
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                }else {
                                    FloatWindowManager.this.showMsg("没返现");
                                    FloatWindowManager.this.showDefaultImage();
                                }
                            } catch (JSONException t) {
                                try {
                                    FloatWindowManager.this.showMsg("没返现");
                                    FloatWindowManager.this.showDefaultImage();
                                } catch (JSONException ex) {
                                    FloatWindowManager.this.showMsg("没返现");
                                    ex.printStackTrace();
                                }
                            }
                        }else {
                            FloatWindowManager.this.showMsg("不支持的链接");
                        }

                    }
                }));
    }

    /**
     * Idempotent through isInit. It uses the application context, so the singleton holds no
     * Activity, and it must run before showFloatWindow, removeFromWindow or any query, since they
     * all use mWindowManager and the views built by createSmallWindow.
     */
    public void initView() {
        if (!isInit) {
            isInit=true;
            mContext = YmjApplication.getAppContext();
            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // The bar heights are read before createSmallWindow because its initial y and snap
            // bounds depend on them.
            mStatusBarHeight = SystemBarUtils.getStatusBarHeight(mContext);
            mNavigationBarHeight = SystemBarUtils.getNavigationBarHeight(mContext);
            createSmallWindow();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void showFloatWindow() {
        if (isAddToWindow) {
            return;
        }
        try {
            mWindowManager.addView(mSmallWindow, mSmallWindowParams);
        }catch(Exception e){
            mWindowManager.updateViewLayout(mSmallWindow, mSmallWindowParams);
        }
        Tools.getInstance().ShowToast(mContext,"惠汪助手已开启！");
        isAddToWindow = true;
    }

    /**
     * Collapses the panel first so that the saved icon position is back in the params for the next
     * showFloatWindow, and so that isShowMore is false afterwards.
     */
    public void removeFromWindow() {
        if (!isAddToWindow) {
            return;
        }
        showMoreItems(false);
        mWindowManager.removeView(mSmallWindow);
        isAddToWindow = false;
    }



    /**
     * Runs getHdkSuperSearch with fixed paging and sort values and keeps at most six results whose
     * itemendprice exceeds 0.1 and whose itemsale exceeds 1, in response order; the istmall flag
     * only changes the stored mall code from tb to tm. A code other than 1, an error reply or a
     * parse failure shows a message.
     */
    private void queryTaobaoByTitle(String title,boolean istmall){
        showLoadingImage();
        Map<String, Object> params = new HashMap<>();
        params.put("keyword", title);
        params.put("back", String.valueOf(10));
        params.put("min_id", String.valueOf(1));
        params.put("tb_p", String.valueOf(1));
        params.put("sort", String.valueOf(0));
        params.put("is_coupon", "0");

        LCCloud.<String>callFunctionInBackground("getHdkSuperSearch", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String r, LCException e) {
                if (e==null){
                    if (r!=null&&(!r.equals("error"))){
                        try {
                            JSONObject js=JSON.parseObject(r);
                            int status=js.getIntValue("code");
                            if (status==1){
                                needSearch=false;
                                moreItems.clear();
                                JSONArray arr=js.getJSONArray("data");
                                int i=0;
                                int res_i=0;
                                // Scans until six items pass or the array ends; for example, if
                                // items 2 and 5 of ten fail the filter, items 1, 3, 4, 6, 7 and 8
                                // are kept.
                                while (i<arr.size()&&res_i<6){
                                    JSONObject item=arr.getJSONObject(i);
                                    double itemendprice = item.getDouble("itemendprice");
                                    int itemsale = item.getIntValue("itemsale");//已售卖数量
                                    if (itemendprice > 0.1&&itemsale>1&&(res_i<6)){
                                        res_i++;
                                        JSONObject vo=new JSONObject();
                                        vo.put("mall","tb");
                                        if (istmall){
                                            vo.put("mall","tm");
                                        }
                                        vo.put("image",item.getString("itempic"));
                                        vo.put("title",item.getString("itemtitle"));
                                        vo.put("price",item.getDouble("itemprice"));
                                        vo.put("quan_price",item.getIntValue("couponmoney"));
                                        vo.put("item_id",item.getString("itemid"));
                                        vo.put("activity_id",item.getString("activityid"));
                                        vo.put("sell_num",item.getIntValue("itemsale"));
                                        vo.put("fanli",item.getDoubleValue("fanli"));
                                        moreItems.add(vo);
                                    }
                                    i++;
                                }
                                // When nothing passes, the list has already been cleared but
                                // setMoreItems is not called, so the slots keep their old content
                                // while a tap on them finds no item and does nothing.
                                if (moreItems.size()<1){
                                    FloatWindowManager.this.showMsg("没返现");
                                }
                                else {
                                    FloatWindowManager.this.setMoreItems();
                                    FloatWindowManager.this.showDefaultImage();
                                    // Opens the panel only when it is closed, so a new result
                                    // while it is showing just redraws the cards in place.
                                    if (!isShowMore) {
                                        showMoreItems(true);
                                    }
                                }
                            }else {
                                FloatWindowManager.this.showMsg("没返现");
                            }

                        } catch (JSONException t) {
                            t.printStackTrace();
                            FloatWindowManager.this.showMsg("没返现");
                        }
                    }
                    else {
                        FloatWindowManager.this.showMsg("没返现");
                    }
                }
                else {
                    // The failure paths do not restore the icon themselves; showMsg's delayed
                    // reset does it 1800ms later.
                    FloatWindowManager.this.showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Runs jd_api with GOODS_LIST for the first page of ten and keeps the first six results
     * without filtering.
     */
    private void queryJdByTitle(String title){
        showLoadingImage();
        Map<String, Object> map = new HashMap<>();
        map.put("api_type","GOODS_LIST");
        map.put("keyword",title);
        map.put("pageindex","1");
        map.put("pagesize","10");
        map.put("iscoupon","0");

        LCCloud.<String>callFunctionInBackground("jd_api", map)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String r, LCException e) {
                if (e==null&&r!=null&&!r.equals("error")){
                    try {
                        JSONArray hs=JSON.parseArray(r);
                        if (hs.size()>0){
                            needSearch=false;
                            moreItems.clear();
                            for (int i=0;i<hs.size()&&i<6;i++){//先组装
                                JSONObject item = hs.getJSONObject(i);
                                JSONObject vo=new JSONObject();
                                vo.put("mall","jd");
                                vo.put("image",item.getString("image"));
                                vo.put("title",item.getString("title"));
                                vo.put("price",item.getDouble("price"));
                                // A coupon_discount that cannot be parsed as an integer is stored
                                // as 0, which hides that card's coupon badge.
                                try {
                                    vo.put("quan_price",item.getIntValue("coupon_discount"));
                                } catch (NumberFormatException ex) {
                                    vo.put("quan_price",0);
                                }
                                vo.put("item_id",item.getString("item_id"));
                                vo.put("fanli",item.getDoubleValue("fanli"));
                                // Stored as a long; setMoreItems later reads it back as an int.
                                vo.put("sell_num",item.getLongValue("sell_num"));
                                moreItems.add(vo);
                            }
                            FloatWindowManager.this.setMoreItems();
                            FloatWindowManager.this.showDefaultImage();
                            if (!isShowMore) {
                                showMoreItems(true);
                            }
                        }else {
                            FloatWindowManager.this.showMsg("没返现");
                        }

                    } catch (JSONException t) {
                        FloatWindowManager.this.showMsg("没返现");
                        t.printStackTrace();
                    }
                }
                else {
                    FloatWindowManager.this.showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Runs pdd_api with SEARCH_ITEMS_3 for the first page of ten. If a result's title contains the
     * searched title, the list becomes that one item and the scan stops; with results A, B and C
     * where only B matches, the list is just B. Otherwise the first six are kept.
     */
    private void queryPddByTitle(final String title){
        showLoadingImage();
        Map<String, Object> map = new HashMap<>();
        map.put("api_type","SEARCH_ITEMS_3");
        map.put("keyword",title);
        map.put("page","1");
        map.put("page_size","10");
        map.put("order_by","0");
        map.put("with_coupon","false");
        LCCloud.<String>callFunctionInBackground("pdd_api", map)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String r, LCException e) {
                if (e==null){
                    if (r.equals("error")){
                        FloatWindowManager.this.showMsg("没返现");
                    }else {
                        try {
                            JSONArray hs=JSON.parseArray(r);
                            if (hs.size()>0){
                                needSearch=false;
                                moreItems.clear();
                                for (int i=0;i<hs.size()&&i<6;i++){//先组装
                                    JSONObject item = hs.getJSONObject(i);
                                    JSONObject vo=new JSONObject();
                                    vo.put("mall","pdd");
                                    vo.put("image",item.getString("image"));
                                    vo.put("title",item.getString("title"));
                                    vo.put("price",item.getDouble("price"));
                                    vo.put("quan_price",item.getIntValue("coupon_discount"));
                                    vo.put("item_id",item.getString("item_id"));
                                    vo.put("sell_num",item.getIntValue("sell_num"));
                                    vo.put("fanli",item.getDoubleValue("fanli"));
                                    if (item.getString("title").contains(title)){
                                        moreItems.clear();
                                        moreItems.add(vo);
                                        break;
                                    }else {
                                        moreItems.add(vo);
                                    }
                                }
                                FloatWindowManager.this.setMoreItems();
                                FloatWindowManager.this.showDefaultImage();
                                if (!isShowMore) {
                                    showMoreItems(true);
                                }
                            }else {
                                FloatWindowManager.this.showMsg("没返现");
                            }

                        } catch (JSONException t) {
                            FloatWindowManager.this.showMsg("没返现");
                        }
                    }
                }
                else {
                    FloatWindowManager.this.showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Runs vip_api with SEARCH_ITEMS for the first page of ten and keeps the first six results,
     * with the same fallback to 0 for an unparsable coupon value.
     */
    private void queryVipByTitle(String title){
        showLoadingImage();
        Map<String, Object> map = new HashMap<>();
        map.put("api_type","SEARCH_ITEMS");
        map.put("keyword",title);
        map.put("pageindex","1");
        map.put("pagesize","10");
        LCCloud.<String>callFunctionInBackground("vip_api", map)
                .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String r, LCException e) {
                if (e==null&&r!=null&&!r.equals("error")){
                    try {
                        JSONArray hs=JSON.parseArray(r);
                        if (hs.size()>0){
                            needSearch=false;
                            moreItems.clear();
                            for (int i=0;i<hs.size()&&i<6;i++){//先组装
                                JSONObject item = hs.getJSONObject(i);
                                JSONObject vo=new JSONObject();
                                vo.put("mall","vip");
                                vo.put("image",item.getString("image"));
                                vo.put("title",item.getString("title"));
                                vo.put("price",item.getDouble("price"));
                                try {
                                    vo.put("quan_price",item.getIntValue("coupon_discount"));
                                } catch (NumberFormatException ex) {
                                    vo.put("quan_price",0);
                                }
                                vo.put("item_id",item.getString("item_id"));
                                vo.put("fanli",item.getDoubleValue("fanli"));
                                // Kept as a string because setMoreItems shows it as edited text
                                // for this mall instead of formatting a count.
                                vo.put("sell_num",item.getString("sell_num"));
                                moreItems.add(vo);
                            }
                            FloatWindowManager.this.setMoreItems();
                            FloatWindowManager.this.showDefaultImage();
                            if (!isShowMore) {
                                showMoreItems(true);
                            }
                        }else {
                            FloatWindowManager.this.showMsg("没返现");
                        }

                    } catch (JSONException t) {
                        FloatWindowManager.this.showMsg("没返现");
                        t.printStackTrace();
                    }
                }
                else {
                    FloatWindowManager.this.showMsg("没返现");
                }
            }
        }));
    }

    /**
     * Stores the title, trimmed when not null, and the mall code, and marks a search as pending
     * through needSearch; it starts no query itself.
     */
    public void setQueryTitle(String title,String mallType){
        if (title!=null){
            this.itemTitle = title.trim();
        }else {
            itemTitle = title;
        }
        this.mallType=mallType;
        this.needSearch=true;
    }

    /**
     * Hides all six slots, then fills the first min(size, 6) from moreItems. INVISIBLE rather than
     * GONE keeps the empty slots' space, so the row layout does not shift. Each image is loaded at
     * a square of a quarter of Tools.screenWidth.
     */
    private void setMoreItems(){
        for (int i=0;i<moreItemsVp.size();i++){
            moreItemsVp.get(i).setVisibility(View.INVISIBLE);
        }
        for (int i=0;i<moreItems.size()&&i<6;i++){//先组装
            JSONObject item = moreItems.get(i);
            moreItemsVp.get(i).setVisibility(View.VISIBLE);
            int width = Tools.getInstance().screenWidth/4;
            GlideApp.with(mContext).load(item.getString("image")).override(width,width).placeholder(R.drawable.pic_bg).into(moreItemsImageView.get(i));
            moreItemsTitle.get(i).setText(item.getString("title"));
            moreItemsPrice.get(i).setText(String.format(Locale.CHINESE,"¥%s", Tools.getInstance().getShowNumStr(item.getDoubleValue("price"))));

            if (item.containsKey("sell_num")){
                // For code vip the stored text is shown after one character is removed and .00% is
                // shortened, so 35.00% becomes 35%.
                if (item.getString("mall").equals("vip")){
                    String sell_num=item.getString("sell_num").replace("率","").replace(".00%","%");
                    moreItemsSellNum.get(i).setText(sell_num);
                }else {
                    // Other malls show a count; above 10000 it is shown in ten-thousands with one
                    // decimal, so 25300 becomes 2.5 with the ten-thousand unit, while exactly
                    // 10000 stays a plain count.
                    int sell=item.getIntValue("sell_num");
                    String chinese=String.format(Locale.CHINESE,"卖%d",sell);
                    if (sell>10000){
                        chinese=String.format(Locale.CHINESE,"卖%.1f万",sell/10000.0);
                    }
                    moreItemsSellNum.get(i).setText(chinese);
                }
            }else {
                moreItemsSellNum.get(i).setText("");
            }

            // The coupon badge appears only for a positive quan_price; GONE removes its space when
            // there is no coupon.
            if (item.getIntValue("quan_price")>0){
                moreItemsQuanBgVp.get(i).setVisibility(View.VISIBLE);
                moreItemsQuanPrice.get(i).setText(String.format(Locale.CHINESE,"%d元券",item.getIntValue("quan_price")));
            }else {
                moreItemsQuanBgVp.get(i).setVisibility(View.GONE);
                moreItemsQuanPrice.get(i).setText("");
            }
            String fanli = Tools.getInstance().getShowNumStr32(item.getDouble("fanli"));
            moreItemsYong.get(i).setText(String.format(Locale.CHINESE,"返¥%s",fanli));
        }
    }

    /**
     * Does nothing when the requested state equals the current one. Opening saves the icon
     * position, moves the window to dp12 from the left and a third of the free height, shows the
     * panel at screenWidth minus 75dp (855px on a 1080px screen at 3x) and sets isShowMore last.
     * Closing restores the saved position and hides the panel.
     */
    private void showMoreItems(boolean show){
        if (show!=isShowMore){
            if (isShowMore){
                isShowMore=false;
                mSmallWindowParams.x=oriX;
                mSmallWindowParams.y=oriY;
                items_panel.setVisibility(View.GONE);
                mWindowManager.updateViewLayout(mSmallWindow,mSmallWindowParams);
            }else {
                oriX=mSmallWindowParams.x;
                oriY=mSmallWindowParams.y;
                mSmallWindowParams.x = dp12;
                mSmallWindowParams.y = (Resources.getSystem().getDisplayMetrics().heightPixels - mVideoViewHeight - dp12 - mStatusBarHeight - mNavigationBarHeight) / 3;
                items_panel.setVisibility(View.VISIBLE);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) items_panel.getLayoutParams();
                lp.width=Tools.getInstance().screenWidth-QiandaoUtil.dip2px(mContext,75);
                mWindowManager.updateViewLayout(mSmallWindow,mSmallWindowParams);
                isShowMore=true;
            }
        }
    }

    /**
     * Rewrites the entire flag set and differs only in FLAG_NOT_FOCUSABLE, then applies it at
     * once; the window must already be attached for the update to succeed.
     */
    private void requestFocus(boolean has_focus) {
        if (has_focus) {
            // 去掉不可获取焦点标记，以便读取剪贴板
            mSmallWindowParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        } else {
            mSmallWindowParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        mWindowManager.updateViewLayout(mSmallWindow, mSmallWindowParams);
    }

    /**
     * Animated GIF in the icon slot while a cloud call runs; showDefaultImage replaces it with
     * logo_id.
     */
    private void showLoadingImage(){
        Glide.with(mContext).asGif().load(R.drawable.helper_loading).into(tip);
    }
    private void showDefaultImage(){
        Glide.with(mContext).load(logo_id).into(tip);
    }

    @SuppressLint("HandlerLeak")
    private void showMsg(final String s){
        tip.setVisibility(View.GONE);
        msg.setVisibility(View.VISIBLE);
        msg.setText(s);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                msg.setVisibility(View.GONE);
                showDefaultImage();
                tip.setVisibility(View.VISIBLE);
            }
        },1800);
    }
}
