/*
 * Binds a home feed that mixes banners, menus, goods cards, posts, coupon rows and a newbie reward
 * strip. The constructor maps each integer item type to a layout, and convert sends each holder
 * through a bindViewTypeN wrapper to the binder for that layout. Binders read shared state from
 * the Tools singleton (screen width, ad, activity and menu data, flags) and from the LeanCloud
 * current user. They attach click handlers that start activities, call LeanCloud cloud functions,
 * post EventBus messages or switch tabs. Share text and posters are built in asynchronous steps
 * whose results sit in adapter fields. showSharePopup starts the first missing step, and
 * createShortLinkShare and createPosterImage call it again when they finish, so the fields must be
 * cleared whenever a different item is acted on.
 */
package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import cn.iwgang.countdownview.CountdownView;
import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.ali.auth.third.core.context.KernelContext;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.daltatro.xiami.R;
import com.daltatro.xiami.YmjApplication;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.ShareManager;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.TbAuthUtils;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.article.ArticleActivity;
import com.daltatro.xiami.view.dy.DyActivity;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.view.fulishe.PingfenActivity;
import com.daltatro.xiami.view.fulishe.XmCouponActivity;
import com.daltatro.xiami.view.gwc.ZbGuide;
import com.daltatro.xiami.view.itemDetail.CompareActivity;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.jfb.AwardRecordActivity;
import com.daltatro.xiami.view.jfb.ScoreRecordActivity;
import com.daltatro.xiami.view.jiukuai.DtkWebView;
import com.daltatro.xiami.view.jiukuai.FanliWebView;
import com.daltatro.xiami.view.jiukuai.PddWebView;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.jiukuai.VipWebView;
import com.daltatro.xiami.view.jiukuai.ZhiboWebView;
import com.daltatro.xiami.view.ks.KsItemDetailActivity;
import com.daltatro.xiami.view.me.FLActivity;
import com.daltatro.xiami.view.me.WxFlActivity;
import com.daltatro.xiami.view.me.XMHelper;
import com.daltatro.xiami.view.moments.MomentsActivity;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.pdd.PddActivity;
import com.daltatro.xiami.view.superclass.SuperClassActivity;
import com.daltatro.xiami.view.taobao.TaobaoActivity;
import com.daltatro.xiami.view.taobaotopic.BcjActivity;
import com.daltatro.xiami.view.vip.VipActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.MenuViewGroup;
import com.daltatro.xiami.widget.MyClickSpan;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.daltatro.xiami.widget.RewritePopwindow;
import com.google.android.material.tabs.TabLayout;
import com.hjq.permissions.permission.base.IPermission;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.lxj.xpopup.util.SmartGlideImageLoader;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mmkv.MMKV;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.listener.OnPageChangeListener;
import com.youth.banner.util.BannerUtils;
import org.greenrobot.eventbus.EventBus;
import q.rorbin.badgeview.QBadgeView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * This is a multi-type home list in which each integer item type selects the layout inflated for a
 * HomeItem. Click, login, share and popup handlers cast context to Activity, so it must be an
 * Activity.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<HomeItem, BaseViewHolder> {
    // 缓存数据
    private List<LCObject> items = new ArrayList<>();
    /**
     * Category id that bindCategoryList matches against each entry's "cid" in Tools.classify. It
     * is set from the constructor's id argument and starts at 0.
     */
    private int categoryId = 0;
    /**
     * Shared by the share and copy handlers of every row bound by bindLeanCloudItem. It therefore
     * tracks the last item acted on anywhere in the list, not the item of one row, and a tap on
     * another row's item resets all share caches.
     */
    private String goodsInfoItemId;
    /**
     * Command text for the item held in goodsInfo. copyShareCommand and showSharePopup treat null
     * as "not fetched yet" and start shareGaoyong or shareGaoyongWithView instead of using it.
     * bindLeanCloudItem sets it back to null when the item changes.
     */
    String taokouling;
    /**
     * Finished share poster for the current item, composed by createPosterImage on a bundled
     * background. Null means showSharePopup must draw it again. It is reset together with
     * taokouling, cachedShareTitle and quanUrl when bindLeanCloudItem switches items.
     */
    private Bitmap cachedBitmap;
    String shareText;
    /**
     * goods_id of the card last copied through bindJdItem's copy button. When a tap comes from a
     * card with a different goods_id, jdUrl and bgBitmap are cleared so copyShareLink fetches a
     * fresh link instead of reusing the previous card's.
     */
    private String lastGoodsId;
    String jdShareText;
    /**
     * Purchase link for the bindJdItem card last copied. copyShareLink treats null as not fetched:
     * it shows a hud, calls loginThenGeneratePoster and copies nothing on that tap. When set, it
     * replaces the placeholder in the copied text.
     */
    String jdUrl;
    /**
     * Share data is filled in stages. showSharePopup checks taokouling, then the title, then the
     * bitmap, and shows the popup only when all three are set.
     * Holds the short URL returned by "get_short_url". The poster's QR code encodes it, so it must
     * be set before createPosterImage runs.
     */
    private String cachedShareTitle;
    /**
     * Cleared together with jdUrl whenever bindJdItem's copy handler sees a goods_id different
     * from lastGoodsId.
     */
    private Bitmap bgBitmap;
    /**
     * Host fragment. When non-null, binders pass it to Glide as the lifecycle owner so image loads
     * follow the fragment. bindMenuPics and setupNewbieMissions hand it to GlideApp.with directly,
     * and bindNewbieGift reads fragment.getActivity() from it.
     */
    private Fragment fragment;
    /**
     * Host context used for intents, resources, Glide and dialogs. Besides the Activity casts, the
     * delete handler in bindCompareItem casts it to CompareActivity to rebuild the compare list
     * after a removal.
     */
    Context context;
    /**
     * Share payload rebuilt by bindLeanCloudItem from an LCObject row. It holds keys image,
     * quan_price, price, discount_price, sell_num, title, desc, item_url, item_id, activity_id,
     * quan_end_time and quan_start_time. It is passed to showSharePopup by the share button and to
     * copyShareCommand by the copy button.
     */
    private JSONObject goodsInfo;
    /**
     * secondBanner is reassigned on every bind of the banner cell, so it always points at the banner bound most
     * recently; it is public so code outside the adapter can reach it.
     */
    public Banner banner, secondBanner;
    /**
     * Set to the menu container of the row last bound by bindBannerAndMenu and left null until
     * that first bind. bindBannerAndMenu shows or hides it depending on the menu height.
     */
    public ViewGroup gridMenu = null;
    /**
     * Drawables showRedPacketDialog chooses from at random. The random index is scaled by the
     * array length, so entries can be added or removed here without touching the dialog code.
     */
    int[] redPacketIcons = {R.drawable.redpacket1, R.drawable.redpacket2, R.drawable.redpacket3};
    /**
     * Stores the host, fills the local placeholder cache and registers a layout per item type.
     * Several types share a layout and are told apart only in convert: 1 and 39, 6 and 11, 22 and
     * 36, and 5 and 30.
     */
    public HomeNewAdapter(Context ctx, Fragment frag, int id, List<? extends HomeItem> dataList) {
        // Unchecked cast from a list of some HomeItem subtype to the List<HomeItem> the base
        // adapter expects.
        super((List<HomeItem>) dataList);
        new ArrayList<>();
        new ArrayList<>();
        this.context = ctx;
        this.fragment = frag;
        this.categoryId = id;
        // Touches only the private items list, not the adapter's data, so it may run before the
        // item types are registered.
        fillPlaceholderItems();

        // Types 1 and 39 share the banner cell: convert sends 1 to bindHeaderBanner and 39 to
        // setupBanner, which fill the same views from different ad lists.
        addItemType(1, R.layout.home_new_banner_cell);
        addItemType(39, R.layout.home_new_banner_cell);
        addItemType(2, R.layout.home_new_menu_cell);
        addItemType(24, R.layout.home_buttons_cell);
        addItemType(38, R.layout.home_buttons_cell2);
        addItemType(40, R.layout.home_buttons_cell3);
        addItemType(31, R.layout.taobao_buttons_cell);
        // The binder for type 3 is bindDividerItem, whose body is empty, so this text cell shows
        // its layout as inflated.
        addItemType(3, R.layout.home_new_text_cell);
        addItemType(5, R.layout.home_new_normal_cell);
        addItemType(37, R.layout.home_wire_cell);
        addItemType(6, R.layout.home_new_two_cell);
        addItemType(11, R.layout.home_new_two_cell);
        addItemType(8, R.layout.home_cat_cell);
        // Type 9 has a layout here but no case in convert, so its rows are inflated and take the
        // default branch without binding.
        addItemType(9, R.layout.home_order_cell);
        addItemType(10, R.layout.home_grid_menu_cell);
        addItemType(35, R.layout.home_grid_menu_cell2);

        addItemType(13, R.layout.shop_info_cell);
        addItemType(14, R.layout.fuli_image_cell);
        addItemType(15, R.layout.fuli_info_cell);
        addItemType(16, R.layout.fuli_buttons_cell);
        addItemType(17, R.layout.fuli_coupon_cell);
        addItemType(18, R.layout.fuli_coupon_explain_cell);
        addItemType(20, R.layout.compare_item_cell);
        // Types 22 and 36 share moments_cell. Type 22 is filled from an LCObject by
        // bindLeanCloudItem and type 36 from item.json by bindJdItem.
        addItemType(22, R.layout.moments_cell);
        addItemType(36, R.layout.moments_cell);
        addItemType(25, R.layout.hdk_hhzc_cell);

        addItemType(28, R.layout.home_topic_cell);
        addItemType(29, R.layout.home_dynamic_menu_cell);
        // Type 30 reuses the normal goods cell, but convert sends it to bindPostImage, which fills
        // only the cover and the preview tag.
        addItemType(30, R.layout.home_new_normal_cell);
    }

    /**
     * Shows a non-cancellable dialog with a randomly chosen red-packet image. Tapping the image
     * dismisses the dialog and opens showRedPacketResult with the same server message. A back
     * press or a touch outside does not close the dialog.
     */
    private void showRedPacketDialog(Activity activity, String msg) {
        // Math.random() is in [0, 1), so the product truncates to 0, 1 or 2 for three icons: for
        // example 0.7 * 3 = 2.1 becomes index 2, and the index never reaches the array length.
        int rand = (int) (Math.random() * redPacketIcons.length);
        Dialog dialog = new Dialog(activity, R.style.edit_AlertDialog_style);
        dialog.setContentView(R.layout.fragment_hb);

        ImageView adImage = dialog.findViewById(R.id.ad_image);

        // The image is two thirds of the screen width and 1.65 times as tall. On a 1080 px screen
        // that is 720 px wide and (int) 1188.0 = 1188 px tall.
        int width = Tools.getInstance().screenWidth * 2 / 3;
        ViewGroup.LayoutParams params = adImage.getLayoutParams();
        params.height = (int) (width * 1.65);
        params.width = width;
        adImage.setLayoutParams(params);
        // 随机展示一张红包图
        GlideApp.with(activity).load(redPacketIcons[rand]).placeholder(R.drawable.pic_bg).override(params.width, params.height).into(adImage);

        // 监听打开红包
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first dialog is dismissed before the result dialog is built, so the two
                // never show at the same time.
                dialog.dismiss();
                // 领取红包
                showRedPacketResult(activity, msg);
            }
        });

        // setCanceledOnTouchOutside and setCancelable act on the dialog after show() as well, so
        // both restrictions still hold.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        //设置窗口位置
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Moves the window 40 px down from where its gravity would place it.
        // onWindowAttributesChanged applies the edited attributes to the live window.
        wlp.x = 0;
        wlp.y = 40;
        dialog.onWindowAttributesChanged(wlp);
        dialog.setCancelable(false);
        // Plays the bundled red-packet sound as the dialog appears.
        Tools.getInstance().playSound(R.raw.red);
    }
    // 领取红包结果
    private void showRedPacketResult(Activity activity, String msg) {
        // Loads the result background through Glide with the application context, so the load is
        // not tied to the activity's lifecycle. The dialog is built only when the bitmap arrives
        // in onResourceReady.
        Glide.with(KernelContext.getApplicationContext()).asBitmap().load(R.drawable.redpacket_get_bg).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                // The bitmap arrives asynchronously. If the activity was destroyed meanwhile, a
                // dialog cannot be shown on it, so the result is dropped.
                if (activity.isDestroyed()) {
                    return;
                }
                Dialog dialog2 = new Dialog(activity, R.style.edit_AlertDialog_style);
                dialog2.setContentView(R.layout.fragment_hb2);

                // The server message is the first line and a fixed reminder to come back tomorrow
                // is the second.
                String msg2 = String.format(Locale.CHINESE, "%s\n明天也要记得回来领礼包哦！", msg);
                TextView msgView = dialog2.findViewById(R.id.ad_text);
                msgView.setText(msg2);

                final ViewGroup adImageBg = dialog2.findViewById(R.id.ad_image_bg);

                // Same sizing rule as the first dialog: two thirds of screen width, 1.65 times as
                // tall.
                int width2 = Tools.getInstance().screenWidth * 2 / 3;
                ViewGroup.LayoutParams params2 = adImageBg.getLayoutParams();
                params2.height = (int) (width2 * 1.65);
                params2.width = width2;
                adImageBg.setLayoutParams(params2);

                // 展示领到的内容
                ImageView adImage2 = dialog2.findViewById(R.id.ad_image);
                adImage2.setImageBitmap(bitmap);

                adImage2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2.dismiss();

                        // Claiming needs a logged-in user; with none, the tap only closes the
                        // dialog. The user is refetched so the home, me and mission views can show
                        // updated balances.
                        LCUser user = LCUser.getCurrentUser();
                        if (user != null) {
                            user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                @Override
                                public void done(LCObject object, LCException e1) {
                                    // done runs the refresh and the navigation below whether or
                                    // not e1 is set. needRefreshHomeNew is raised before
                                    // refreshHomeNew is called.
                                    Tools.getInstance().needRefreshHomeNew = true;
                                    Tools.getInstance().refreshHomeNew();
                                    Tools.getInstance().refreshMeView();
                                    // The target screen follows the first keyword found in msg,
                                    // tested in this order. A message with none of the five
                                    // keywords only triggers the refresh. A message holding both
                                    // "可提现余额" and "金币" opens the award record, because that test
                                    // runs first.
                                    if (msg.contains("可提现余额")) {
                                        Intent intent= new Intent(context, AwardRecordActivity.class);
                                        ((Activity)context).startActivity(intent);
                                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else if (msg.contains("0元购")) {
                                        Intent intent= new Intent(context, SelItemWeb.class);
                                        intent.putExtra("websiteUrl","https://shop.example/zerobuy?user_id=" + user.getObjectId());
                                        ((Activity)context).startActivity(intent);
                                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else if (msg.contains("金币")) {
                                        // Gold rewards also refresh the mission view before the
                                        // score record opens.
                                        Tools.getInstance().refreshMissionView();
                                        Intent intent= new Intent(context, ScoreRecordActivity.class);
                                        ((Activity)context).startActivity(intent);
                                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else if (msg.contains("惠汪红包券")) {
                                        Intent intent= new Intent(context, XmCouponActivity.class);
                                        ((Activity)context).startActivity(intent);
                                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else if (msg.contains("超级会员")) {
                                        Intent intent= new Intent(context, VipWebView.class);
                                        intent.putExtra("websiteUrl", String.format(Locale.CHINESE, "https://shop.example/app_vip2?user_id=%s&test=0", user.getObjectId()));
                                        ((Activity)context).startActivity(intent);
                                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    }
                                }
                            }));
                        }
                    }
                });
                dialog2.show();
                dialog2.setCanceledOnTouchOutside(false);
                //设置窗口位置
                Window window2 = dialog2.getWindow();
                WindowManager.LayoutParams wlp2 = window2.getAttributes();
                wlp2.x = 0;
                wlp2.y = 40;
                dialog2.onWindowAttributesChanged(wlp2);
                dialog2.setCancelable(false);
            }
            @Override
            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                super.onLoadFailed(errorDrawable);
            }
            @Override
            public void onLoadCleared(@Nullable Drawable placeholder) {
            }
        });
    }

    /**
     * Claims the newbie reward at index after WeChat binding. maxNum is the current day, so a tap
     * on a later day only shows a toast: index 3 with maxNum 2 is refused without calling the
     * server. On reply code 0, the reply's msg opens the red-packet dialog.
     */
    private void claimNewbieGift(Context ctx, int index, int maxNum) {
        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
            @Override
            public void onbind() {

                if (index > maxNum) {
                    Tools.getInstance().ShowToast(ctx, "一天只能领一个，明天再领哈");
                } else {
                    Tools.getInstance().ShowHud(ctx);
                    Map<String, Object> parametersMap = new HashMap<>();
                    // The day index is sent to get_newbie_gift as a string parameter.
                    parametersMap.put("index", String.valueOf(index));

                    LCCloud.<String>callFunctionInBackground("get_newbie_gift", parametersMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String result, LCException e) {
                            Tools.getInstance().HideHud();
                            if (e == null) {
                                // A reply of two characters or fewer (for example "{}") is treated
                                // as a network failure and not parsed.
                                if (result != null && result.length() > 2) {
                                    JSONObject objectData = JSON.parseObject(result);
                                    int code = objectData.getIntValue("code");
                                    if (code == 0) { // 领取成功
                                        // Code 0 means the claim succeeded. Any other code shows
                                        // the server's msg as a toast instead of opening the
                                        // dialog.
                                        showRedPacketDialog((Activity)context, objectData.getString("msg"));
                                    } else {
                                        Tools.getInstance().ShowToast(ctx, objectData.getString("msg"));
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(ctx, "网络错误，请重试");
                                }
                            } else {
                                // Errors from the cloud call itself go to ShowError, separate from
                                // the failure codes carried inside a successful reply.
                                Tools.getInstance().ShowError((Activity)ctx, e);
                            }
                        }
                    }));
                }
            }
        }, (Activity) ctx);
    }

    /**
     * Chooses between a new-user entry image and the ad carousel for the type 1 header. The entry
     * replaces the carousel when join_wx_group is on and either no user is logged in or the user
     * is new, has no agent orders, no group or admin, and a nonzero zero_tuan_num.
     */
    private void bindHeaderBanner(BaseViewHolder holder) {
        banner = holder.getView(R.id.banner_1);
        // Stops autoplay left over from an earlier bind of this recycled holder before the cell is
        // set up again.
        banner.stop();

        boolean bShowNewzero = false;
        // With join_wx_group off, bShowNewzero stays false and the carousel branch runs for
        // everyone.
        if (Tools.getInstance().join_wx_group) {
            LCObject currUser = LCUser.getCurrentUser();
            // 判断是否新用户
            boolean isNewUser = false;
            if (currUser != null) {
                Date date = currUser.getCreatedAt();  //获取时间
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                // Accounts whose creation year does not pass this check are not treated as new,
                // however recent they are.
                if (year > 2023) {
                    isNewUser = true;
                }
                // 新用户时间3天
                if (isNewUser) {
                    // 3*24*3600*1000 = 259,200,000 ms, which is three days and fits in an int. An
                    // account created 80 hours ago is 288,000,000 ms old and is no longer counted
                    // as new.
                    if (new Date().getTime() - currUser.getCreatedAt().getTime() > 3*24*3600*1000) {
                        isNewUser = false;
                    }
                }
                // is_white 为 -1 时不展示
                if (isNewUser && currUser.getInt("is_white") != -1) {
                    boolean hasFenxiao = false;
                    // A single agent order is enough to hide the entry.
                    if (currUser.getInt("agent_total_order_num") >= 1) {
                        hasFenxiao = true;
                    }
                    if (!hasFenxiao) {
                        String wechat_group_id = currUser.getString("wechat_group_id");
                        String admin_userid = currUser.getString("admin_userid");
                        // 没有所属群和管理员
                        boolean bNotFromNewbieGroup = (wechat_group_id == null || wechat_group_id.length() < 2) && (admin_userid == null || admin_userid.length() < 1);
                        boolean hasZeroTuanNum = currUser.getInt("zero_tuan_num") != 0;
                        // 开启展示新手入口
                        bShowNewzero = bNotFromNewbieGroup && hasZeroTuanNum;
                    }
                }
            } else {
                // 未登录时也展示
                bShowNewzero = true;
            }
        }

        if (bShowNewzero) {
            // The entry is a network image. Tapping it opens customer service with the "app_md"
            // tag.
            ImageView imgNewzero = holder.getView(R.id.newzero);
            Glide.with(context).load("https://static.shop.example/5522eddb8c8043f47b25d74dc6a2702a.jpg").into(imgNewzero);
            imgNewzero.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Tools.getInstance().openKefu((Activity)context, "app_md");
                }
            });
            // The carousel is hidden whenever the entry shows, so the two never appear together.
            banner.setVisibility(View.GONE);
        } else {
            // Without ad pictures the carousel is hidden and no adapter is set.
            if (Tools.getInstance().mAdPics.size() > 0) {
                banner.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = banner.getLayoutParams();
                // The carousel is 30% of the screen width tall: 1080 px gives 324 px.
                params.height = (int)(Tools.getInstance().screenWidth * 0.3);
                banner.setLayoutParams(params);

                // A copy of mAdPics, so later edits to the shared list do not change the list
                // handed to this carousel.
                List<String> images = new ArrayList<>();
                images.addAll(Tools.getInstance().mAdPics);

                // 初始化 adapter
                GlideImageAdapter adapter = new GlideImageAdapter(images);
                banner.setAdapter(adapter)
                        .setBannerRound(BannerUtils.dp2px(15))
                        .setIndicator(new CircleIndicator(context))
                        .start();

                banner.setOnBannerListener(new OnBannerListener() {
                    @Override
                    public void OnBannerClick(Object data, int position) {
                        // Pictures and URLs are separate lists. A tap at a position past the end
                        // of mAdUrl does nothing instead of throwing.
                        if (position < Tools.getInstance().mAdUrl.size()) {
                            String url = Tools.getInstance().mAdUrl.get(position);
                            Tools.getInstance().handleAdClick(context, url);
                        }
                    }
                });
            } else {
                banner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Copies share text for a bindJdItem card to the clipboard. Without a fetched jdUrl it shows a
     * "generating link" hud, starts loginThenGeneratePoster and copies nothing on this call.
     * callingData must hold a goods_info object.
     */
    final void copyShareLink(JSONObject callingData) {
        if (jdUrl == null) {
            Tools.getInstance().ShowHud(context, "生成链接中");
            loginThenGeneratePoster(callingData);
        } else {
            String cmdStr = "";

            MMKV kv = MMKV.mmkvWithID("xmzk");
            // When jd_circle_share_fanli is on, the copied text adds an extra-saving line and the
            // download link. Otherwise it holds only the short name and the link.
            boolean canFanliCircle = kv.getBoolean("jd_circle_share_fanli", false);
            JSONObject itemObj = callingData.getJSONObject("goods_info");
            if (canFanliCircle) {
                double price = itemObj.getDoubleValue("goods_price");
                // discount_price is read with getIntValue, so a fractional coupon amount loses its
                // decimals before the saving is computed.
                double quanPrice = itemObj.getIntValue("discount_price");
                double rate = itemObj.getDoubleValue("commissionShare");
                // Saving = (price - coupon) * commission% * 0.55. For goods_price 100,
                // discount_price 20 and commissionShare 10: 80 * 10 / 100 = 8, then 8 * 0.55 =
                // 4.4.
                double comm = (price - quanPrice) * rate / 100;
                comm = comm * 0.55;
                String shortName = itemObj.getString("short_name");
                cmdStr = String.format(Locale.CHINESE, "%s\n【惠汪下单】再省%s元\n【下载链接】✅" + Tools.getInstance().download_url + "\n---------------\n限时秒杀:{购买链接}", shortName, Tools.getInstance().getShowNumStr2(comm));
            } else {
                String shortName = itemObj.getString("short_name");
                cmdStr = String.format(Locale.CHINESE, "%s\n---------------\n限时秒杀:{购买链接}", shortName);
            }
            // jdUrl replaces the literal placeholder in the finished text.
            cmdStr = cmdStr.replace("{购买链接}", jdUrl);
            //复制到粘贴板
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip's label is fixed. The new text replaces whatever the clipboard held.
            cmb.setPrimaryClip(ClipData.newPlainText("惠汪", cmdStr));
            Tools.getInstance().ShowToast(context, "已复制到粘贴板");
        }
    }

    /**
     * Copies the command share text for a goodsInfo payload. A null payload shows a retry toast.
     * Without a cached taokouling it shows a hud, calls shareGaoyong and copies nothing on this
     * call.
     */
    final void copyShareCommand(JSONObject dataJson) {
        if (dataJson == null) {
            Tools.getInstance().ShowToast(context, "错误，请重试");
        } else {
            // 还没有口令时先生成口令
            if (taokouling == null) {
                Tools.getInstance().ShowHud(context, "生成口令中");
                shareGaoyong(dataJson);
            } else {
                MMKV kv = MMKV.mmkvWithID("xmzk");
                // circle_share_fanli is separate from the jd flag used by copyShareLink and
                // controls the saving line for these rows.
                boolean canFanli = kv.getBoolean("circle_share_fanli", false);
                String cmdStr = "";

                if (!canFanli) {
                    String shortName = dataJson.getString("title");
                    // The copied text begins with a literal "0" before the title, matching the
                    // preview text set in bindLeanCloudItem.
                    cmdStr = String.format(Locale.CHINESE, "0%s\n---------------\n{购买链接}", shortName);
                } else {
                    double price = dataJson.getDoubleValue("price");
                    // quan_price is read as an int. goodsInfo stores it from LCObject.getInt, so
                    // no decimals are lost here.
                    double quanPrice = dataJson.getIntValue("quan_price");
                    double rate = dataJson.getDoubleValue("rate");
                    // Same 0.55 share of commission as copyShareLink: price 50, quan_price 10 and
                    // rate 20 give 40 * 20 / 100 = 8, and 8 * 0.55 = 4.4.
                    double comm = (price - quanPrice) * rate / 100;
                    comm = comm * 0.55;
                    String shortName = dataJson.getString("title");
                    cmdStr = String.format(Locale.CHINESE, "0%s\n【惠汪下单】再省%s元\n【下载链接】✅" + Tools.getInstance().download_url + "\n---------------\n{购买链接}", shortName, Tools.getInstance().getShowNumStr2(comm));
                }
                // taokouling is the text put in place of the link placeholder. It goes in
                // after format() so a '%' in it is never parsed as a format specifier.
                cmdStr = cmdStr.replace("{购买链接}", taokouling);
                //复制到粘贴板
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("惠汪", cmdStr));
                Tools.getInstance().ShowToast(context, "口令已复制到粘贴板");
            }
        }
    }


    /**
     * 设置Banner
     *
     * @param helper
     */
    private void setupBanner(BaseViewHolder helper) {
        // Type 39 reuses the header banner cell, so its new-user image is hidden and the carousel
        // is filled from the second ad lists, mAdPics2 and mAdUrl2. Visibility of the carousel is
        // not changed here.
        ImageView zero1 = (ImageView) helper.getView(R.id.newzero);
        zero1.setVisibility(View.GONE);
        //初始化广告2
        secondBanner = (Banner) helper.getView(R.id.banner_1);
        secondBanner.stop();
        ViewGroup.LayoutParams layoutParams = secondBanner.getLayoutParams();

        // Same 0.3 height ratio as the header carousel, with 8 dp corners instead of 15.
        layoutParams.height = (int) (Tools.getInstance().screenWidth * 0.3);
        secondBanner.setLayoutParams(layoutParams);

        List<String> mAdPics = new ArrayList<>(Tools.getInstance().mAdPics2);
        GlideImageAdapter adapter = new GlideImageAdapter(mAdPics);
        secondBanner.setAdapter(adapter)
                .setBannerRound(BannerUtils.dp2px(8)).setIndicator(new CircleIndicator(context)).start();

        secondBanner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(Object data, int position) {
                // mAdUrl2 is matched to pictures by position. Taps past its end are ignored.
                if (position < Tools.getInstance().mAdUrl2.size()) {
                    String url = Tools.getInstance().mAdUrl2.get(position);
                    Tools.getInstance().handleAdClick(context, url);
                }
            }
        });
    }


    /**
     * Wires the fixed entry grid of the type 10 menu cell. Entries wrapped in LoginUtils.setIlogin
     * act in onlogin, dy_vp acts after WeChat binding, and wm_vp and qiandao_vp switch the host's
     * tab instead of opening a screen. The other entries open their screen at once.
     */
    private void bindEntryClicks(BaseViewHolder helper) {
        ViewGroup zero_vp = helper.getView(R.id.zero_vp);
        zero_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // The current user is read again inside onlogin, and its object id is
                        // appended to the page address as user_id.
                        LCObject user = LCUser.getCurrentUser();
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://mall.example/mdbuy?user_id=" + user.getObjectId());
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ViewGroup qdhb_vp = helper.getView(R.id.qdhb_vp);
        qdhb_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        LCObject user = LCUser.getCurrentUser();
                        Intent intent = new Intent(context, VipWebView.class);
                        // String.format puts the user id into the page address, with a fixed
                        // test=0 parameter.
                        intent.putExtra("websiteUrl", String.format(Locale.CHINESE, "https://mall.example/huafei?user_id=%s&test=0", user.getObjectId()));
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ViewGroup wm_vp = helper.getView(R.id.wm_vp);
        wm_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the host's tab to index 1 through Tools instead of starting an
                // activity.
                Tools.getInstance().setCurTab(1);
            }
        });

        ViewGroup xb_vp = helper.getView(R.id.xb_vp);
        xb_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, ZhiboWebView.class);
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ImageView qiandao_icon = helper.getView(R.id.qiandao_icon);
        // The sign-in icon is an animated GIF loaded from the network on each bind.
        Glide.with(context).asGif().load("https://static.mall.example/qiandao.gif").into(qiandao_icon);

        ViewGroup qiandao_vp = helper.getView(R.id.qiandao_vp);
        qiandao_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the host's tab to index 3, the same target used by ttlq_vp in the
                // bottom menu.
                Tools.getInstance().setCurTab(3);
            }
        });


        ViewGroup tb_vp = helper.getView(R.id.tb_vp);
        tb_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TaobaoActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup pdd_vp = helper.getView(R.id.pdd_vp);
        pdd_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PddActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup dy_vp = helper.getView(R.id.dy_vp);
        dy_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This entry requires WeChat binding instead of login before the web page opens.
                BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                    @Override
                    public void onbind() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/tiktok_activity.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ViewGroup jd_vp = helper.getView(R.id.jd_vp);
        jd_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, JdActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup vip_vp = helper.getView(R.id.vip_vp);
        vip_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, VipActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup nine_vp = helper.getView(R.id.nine_vp);
        nine_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // DtkWebView takes its page under "url" plus a hasBot flag, unlike SelItemWeb,
                // which takes "websiteUrl".
                Intent intent = new Intent(context, DtkWebView.class);

                String url = "https://app.mall.example/nine2.html";
                intent.putExtra("url", url);
                intent.putExtra("hasBot", true);
                // Started through the context directly. The transition call after it still casts
                // the context to Activity.
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup bj_vp = helper.getView(R.id.bj_vp);
        bj_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // handleAdClick resolves this prefixed activity link. The same link is used by
                // mc_vp and by the cs_vp guide entry.
                Tools.getInstance().handleAdClick(context, "activitylink2:20150318020022781");
            }
        });

        ViewGroup scfx_vp = helper.getView(R.id.scfx_vp);
        scfx_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/tb_minishop.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);
            }
        });

        ViewGroup pp_vp = helper.getView(R.id.pp_vp);
        pp_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ArticleActivity.class);
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup fl_vp = helper.getView(R.id.fl_vp);
        fl_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SelItemWeb.class);
                intent.putExtra("websiteUrl", "https://app.mall.example/app_bybt.html");
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

    }


    /**
     * Wires the second grid menu (type 35). Most entries need login first, ttlq_vp switches tabs,
     * and sg_vp gets a small text badge.
     */
    private void bindBottomClicks(BaseViewHolder helper) {
        ViewGroup gwfl_vp = helper.getView(R.id.gwfl_vp);

        gwfl_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, FLActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup helper_vp = helper.getView(R.id.helper_vp);

        helper_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, XMHelper.class);
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });
        ViewGroup yjjb_vp = helper.getView(R.id.yjjb_vp);
        yjjb_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/app_yjjb.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });
        ViewGroup ymjl_vp = helper.getView(R.id.ymjl_vp);
        ymjl_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, ZhiboWebView.class);
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });

        ViewGroup ttlq_vp = helper.getView(R.id.ttlq_vp);
        ttlq_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same tab switch (index 3) as the sign-in entry of the first menu.
                Tools.getInstance().setCurTab(3);
            }
        });
        ImageView scfx_icon = helper.getView(R.id.scfx_icon);
        // Loads a bundled animated drawable into scfx_icon through GlideApp.
        GlideApp.with(context).asGif().load(R.drawable.qiandao).into(scfx_icon);

        ViewGroup mt_vp = helper.getView(R.id.mt_vp);
        mt_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/mtwm.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });

        ViewGroup sg_vp = helper.getView(R.id.sg_vp);
        sg_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        Intent intent = new Intent(context, SelItemWeb.class);
                        intent.putExtra("websiteUrl", "https://app.mall.example/ele3.html");
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }, (Activity) context);

            }
        });

        // A QBadgeView is created on each bind and attached to sg_vp. The true flags give padding,
        // offsets and text size in dp, and the badge shows fixed text with no shadow.
        QBadgeView badge = new QBadgeView(context);
        badge.bindTarget(sg_vp)
                .setShowShadow(false)
                .setBadgePadding(2, true)
                .setBadgeBackgroundColor(Color.parseColor("#0192F5"))
                .setGravityOffset(3, -1.5f, true)
                .setBadgeTextSize(7, true)
                .setBadgeText("饿了么");
        ViewGroup dyks_vp = helper.getView(R.id.dyks_vp);
        dyks_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DyActivity.class);
                ((Activity) context).startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ViewGroup jdwm_vp = helper.getView(R.id.jdwm_vp);
        jdwm_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // After login, handleAdClick resolves the "jdwm:" link.
                        Tools.getInstance().handleAdClick(context, "jdwm:");
                    }
                }, (Activity) context);

            }
        });

        ViewGroup mc_vp = helper.getView(R.id.mc_vp);
        mc_vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        // Same activity link as bj_vp, but this entry requires login first.
                        Tools.getInstance().handleAdClick(context, "activitylink2:20150318020022781");
                    }
                }, (Activity) context);
            }
        });
    }


    /**
     * Wires the type 24 buttons cell. Plain entries open their screens. The kdyh and dyp_vp
     * entries request location permission and then fetch a page from get_jutui_url. mtjd_vp
     * fetches links from get_meituan_url2, and dddc_vp launches a WeChat mini program after
     * binding.
     */
    private void bindClickListeners(BaseViewHolder holder) {
        ((ImageView) holder.getView(R.id.copy_tip)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, FLActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.wechat_fanli_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, WxFlActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.zhibo_fanli_group_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, ZbGuide.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.tb_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, TaobaoActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.pdd_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, PddActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.jd_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, JdActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.vip_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, VipActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.douyin_vp)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(HomeNewAdapter.this.context, DyActivity.class);
                ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup) holder.getView(R.id.kdyh)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Login first, then both fine and coarse location permissions. Only when isAll is
                // true is the cloud function called.
                LoginUtils.setIlogin(() -> Tools.getInstance().requestPermission(
                        (Activity) HomeNewAdapter.this.context, "快递优惠需要用到定位权限，获取当前城市的快递优惠信息，请同意",
                        new Tools.PermissionCallback() {
                            @Override
                            public void permissionCallback(boolean isAll) {
                                if (isAll) {
                                    LCObject currentUser = LCUser.getCurrentUser();
                                    Tools.getInstance().ShowHud(HomeNewAdapter.this.context);
                                    Map<String, Object> props = new HashMap<>();
                                    props.put("user_id", currentUser.getObjectId());
                                    // act_id selects the activity the server builds a link for:
                                    // this entry sends "122" and dyp_vp sends "76".
                                    props.put("act_id", "122");
                                    LCCloud.<String>callFunctionInBackground("get_jutui_url", props).subscribe(
                                            ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

                                                @Override
                                                public void done(String jutuiInfo, LCException e) {
                                                    Tools.getInstance().HideHud();
                                                    // A null reply or the string "error" goes to the
                                                    // ShowError branch with whatever e holds.
                                                    if (e == null && jutuiInfo != null && !jutuiInfo.equals("error")) {
                                                        JSONObject jsonObject = JSON.parseObject(jutuiInfo);
                                                        // Success for get_jutui_url is code 1, unlike
                                                        // get_newbie_gift, where success is code 0.
                                                        if (jsonObject.getIntValue("code") == 1) {
                                                            JSONObject content = jsonObject.getJSONObject("data");
                                                            Intent intent2 = new Intent(HomeNewAdapter.this.context, SelItemWeb.class);
                                                            intent2.putExtra("title", "特价寄快递");
                                                            // The page to open is the long_h5 field of the
                                                            // reply's data object. The screen title is fixed.
                                                            intent2.putExtra("websiteUrl", content.getString("long_h5"));
                                                            ((Activity) HomeNewAdapter.this.context).startActivity(intent2);
                                                            ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                        } else {
                                                            // On a non-1 code, the server's msg is shown as a
                                                            // toast.
                                                            Tools.getInstance().ShowToast((Activity) HomeNewAdapter.this.context, jsonObject.getString("msg"));
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowError((Activity) HomeNewAdapter.this.context, e);
                                                    }
                                                }
                                            })
                                    );

                                }
                            }
                        }, Arrays.asList(new IPermission[]{com.hjq.permissions.permission.PermissionLists.getAccessFineLocationPermission(),
                                com.hjq.permissions.permission.PermissionLists.getAccessCoarseLocationPermission()})), (Activity) HomeNewAdapter.this.context);

            }
        });
        ((ViewGroup) holder.getView(R.id.dyp_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(() -> {
                Tools.getInstance().requestPermission(
                        (Activity) HomeNewAdapter.this.context, "电影票在线购买需要用到定位权限，用于获取附近的电影院，请同意",
                        new Tools.PermissionCallback() {
                            @Override
                            public void permissionCallback(boolean isAll) {
                                if (isAll) {
                                    LCObject currentUser = LCUser.getCurrentUser();
                                    Tools.getInstance().ShowHud(HomeNewAdapter.this.context);
                                    Map<String, Object> props = new HashMap<>();
                                    props.put("user_id", currentUser.getObjectId());
                                    props.put("act_id", "76");
                                    LCCloud.<String>callFunctionInBackground("get_jutui_url", props).subscribe(
                                            ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

                                                @Override
                                                public void done(String jutuiInfo, LCException e) {
                                                    Tools.getInstance().HideHud();
                                                    if (e == null && jutuiInfo != null && !jutuiInfo.equals("error")) {
                                                        JSONObject jsonObject = JSON.parseObject(jutuiInfo);
                                                        if (jsonObject.getIntValue("code") == 1) {
                                                            JSONObject content = jsonObject.getJSONObject("data");
                                                            Intent intent2 = new Intent(HomeNewAdapter.this.context, SelItemWeb.class);
                                                            intent2.putExtra("websiteUrl", content.getString("long_h5"));
                                                            ((Activity) HomeNewAdapter.this.context).startActivity(intent2);
                                                            ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                        } else {
                                                            // This entry shows a fixed retry message on failure
                                                            // instead of the server's msg.
                                                            Tools.getInstance().ShowToast((Activity) HomeNewAdapter.this.context, "错误，请重试");
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowError((Activity) HomeNewAdapter.this.context, e);
                                                    }
                                                }
                                            })
                                    );

                                }
                            }
                        }, Arrays.asList(new IPermission[]{com.hjq.permissions.permission.PermissionLists.getAccessFineLocationPermission(),
                                com.hjq.permissions.permission.PermissionLists.getAccessCoarseLocationPermission()}));

            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.tjmp_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    int id = 153;//聚推的营销位ID
                    // handleAdClick resolves "jutui:" followed by the marketing id, here
                    // "jutui:153".
                    String url = "jutui:" + id;
                    Tools.getInstance().handleAdClick(HomeNewAdapter.this.context, url);
                }
            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.hykq_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    int id = 98;
                    // Same link form with id 98: "jutui:98".
                    String url = "jutui:" + id;
                    Tools.getInstance().handleAdClick(HomeNewAdapter.this.context, url);

                }
            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.tcjd_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    Intent intent = new Intent(HomeNewAdapter.this.context, SelItemWeb.class);
                    // The fz_vp web page opens only after login, like tcjd_vp above.
                    intent.putExtra("websiteUrl", "https://app.example/app_tc.html");
                    ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                    ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.xclx_vp)).setOnClickListener(v -> {
            Intent intent = new Intent(HomeNewAdapter.this.context, SuperClassActivity.class);
            ((Activity) HomeNewAdapter.this.context).startActivity(intent);
            ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

        });
        ((ViewGroup) holder.getView(R.id.fz_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    Intent intent = new Intent(HomeNewAdapter.this.context, SelItemWeb.class);
                    intent.putExtra("websiteUrl", "https://app.example/app_fz.html");
                    ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                    ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }, (Activity) HomeNewAdapter.this.context);

        });
        ((ViewGroup) holder.getView(R.id.mtjd_vp)).setOnClickListener(v -> {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    Tools.getInstance().ShowHud(HomeNewAdapter.this.context);
                    LCObject currentUser = LCUser.getCurrentUser();
                    Map<String, Object> props = new HashMap<>();
                    // Sends actid "404" with the user id. The reply carries deeplink_url,
                    // mini_path and h5_url for the three fallbacks below.
                    props.put("actid", "404");
                    props.put("user_id", currentUser.getObjectId());
                    LCCloud.<String>callFunctionInBackground("get_meituan_url2", props).subscribe(
                            ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {

                                @Override
                                public void done(String jutuiInfo, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if (e == null && jutuiInfo != null && !jutuiInfo.equals("error")) {
                                        JSONObject jsonObject = JSON.parseObject(jutuiInfo);
                                        // Fallback order: the app's deep link when its package is
                                        // installed, else a mini program when WeChat is present,
                                        // else the h5 page after location permission. A declined
                                        // permission opens nothing.
                                        boolean isInstall = AppUtils.isAppInstalled("com.sankuai.meituan");
                                        if (isInstall) {
                                            Uri uri = Uri.parse(jsonObject.getString("deeplink_url"));
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // FLAG_ACTIVITY_NEW_TASK is added because the deep
                                            // link starts another app's activity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            ((Activity) HomeNewAdapter.this.context).startActivity(intent);
                                        } else {
                                            if (Tools.getInstance().isWechatExist(HomeNewAdapter.this.context)) {
                                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                req.userName = "MINI_PROGRAM_ID"; // 填小程序原始id
                                                // The mini program path comes from mini_path in the
                                                // reply, and the release build is requested.
                                                req.path = jsonObject.getString("mini_path");
                                                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;//正式版
                                                Tools.getInstance().miniprograme_api.sendReq(req);
                                            } else {
                                                Tools.getInstance().requestPermission(
                                                        (Activity) HomeNewAdapter.this.context, "美团酒店需要用到定位权限，用于获取当前城市的优惠信息，请同意",
                                                        new Tools.PermissionCallback() {
                                                            @Override
                                                            public void permissionCallback(boolean isAll) {
                                                                if (isAll) {
                                                                    Intent intent2 = new Intent(HomeNewAdapter.this.context, FanliWebView.class);
                                                                    intent2.putExtra("websiteUrl", jsonObject.getString("h5_url"));
                                                                    ((Activity) HomeNewAdapter.this.context).startActivity(intent2);
                                                                    ((Activity) HomeNewAdapter.this.context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                                }
                                                            }
                                                        }, Arrays.asList(new IPermission[]{com.hjq.permissions.permission.PermissionLists.getAccessFineLocationPermission(),
                                                                com.hjq.permissions.permission.PermissionLists.getAccessCoarseLocationPermission()})
                                                );
                                            }

                                        }
                                    } else {
                                        Tools.getInstance().ShowError((Activity) HomeNewAdapter.this.context, e);
                                    }
                                }
                            })
                    );
                }
            }, (Activity) HomeNewAdapter.this.context);
        });
        ((ViewGroup) holder.getView(R.id.dddc_vp)).setOnClickListener(v -> {
            BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                @Override
                public void onbind() {
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    // The mini program id comes from Tools.miniprograme_gc_id and the path is a
                    // fixed page. Only WeChat binding is required, not login.
                    req.userName = Tools.getInstance().miniprograme_gc_id; // 填小程序原始id
                    req.path = "pages/jdng/jdng?type=didi" ;
                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;//正式版
                    Tools.getInstance().miniprograme_api.sendReq(req);
                }
            }, (Activity) HomeNewAdapter.this.context);

        });
    }


    /**
     * Fills one comparison row from item.text. Records containing "promotion_rate" carry a
     * "mall" field, a "price" and a "coupon_discount". All other records use the default shape,
     * with "discount_price", "quan_price" and score fields. Any field that is missing keeps the
     * default set here.
     */
    private void bindCompareItem(BaseViewHolder helper, HomeItem item) {
        String heper = item.text;
        String iamgStr = "";
        double discountPrice = 0.0;
        int quanPrice = 0;
        double price = 0.0;
        String mDescRate = "-";
        String mServiceRate = "-";
        String mDeliveryRate = "-";
        String title = "";
        int sellNum = 0;
        String mStoreRate = "淘宝";
        JSONObject jsonObject = null;
        JSONObject jsonObject1 = null;
        String mall = "taobao";
        // The presence of "promotion_rate" anywhere in the raw text selects the multi-mall shape.
        // Both shapes are parsed from the same string.
        if (heper.contains("promotion_rate")) {
            jsonObject = JSON.parseObject(heper);
            // If "mall" is missing, mall becomes null. The first equals below then throws, the
            // catch logs it and the row keeps its defaults.
            mall = jsonObject.getString("mall");
        } else {
            jsonObject1 = JSON.parseObject(heper);
        }
        // Any failure while reading fields is logged by the catch, and whatever was not yet
        // assigned keeps the defaults set above.
        try {
            if (mall.equals("pdd") && jsonObject != null) {
                //拼多多
                iamgStr = jsonObject.getString("image");
                sellNum = jsonObject.getIntValue("sell_num");
                mStoreRate = "拼多多";
                // Price after coupon is price minus the integer coupon_discount: price 59.9 with
                // coupon_discount 10 gives 49.9.
                discountPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
                quanPrice = jsonObject.getIntValue("coupon_discount");
                price = jsonObject.getDoubleValue("price");
                title = jsonObject.getString("desc");
                // Multi-mall scores come in hundredths: avg_desc 472 becomes 4.72 and is shown as
                // "4.7".
                mDescRate = String.format(Locale.CHINESE, "%.1f", jsonObject.getDoubleValue("avg_desc") / 100.0);
                mServiceRate = String.format(Locale.CHINESE, "%.1f", jsonObject.getDoubleValue("avg_serv") / 100.0);
                mDeliveryRate = String.format(Locale.CHINESE, "%.1f", jsonObject.getDoubleValue("avg_lgst") / 100.0);
            } else if (mall.equals("jd") && jsonObject != null) {
                // The jd, vip, douyin and kuaishou shapes carry no scores or sales. The three
                // rates show "-" and sellNum stays 0, which the sales view also shows as "-".
                iamgStr = jsonObject.getString("image");
                mStoreRate = "京东";
                discountPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
                quanPrice = jsonObject.getIntValue("coupon_discount");
                price = jsonObject.getDoubleValue("price");
                title = jsonObject.getString("desc");
                mDescRate = "-";
                mServiceRate = "-";
                mDeliveryRate = "-";
            } else if (mall.equals("vip") && jsonObject != null) {
                iamgStr = jsonObject.getString("image");
                mStoreRate = "唯品会";
                discountPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
                quanPrice = jsonObject.getIntValue("coupon_discount");
                price = jsonObject.getDoubleValue("price");
                title = jsonObject.getString("desc");
                mDescRate = "-";
                mServiceRate = "-";
                mDeliveryRate = "-";
            } else if (mall.equals("douyin") && jsonObject != null) {
                iamgStr = jsonObject.getString("image");
                mStoreRate = "抖音";
                discountPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
                quanPrice = jsonObject.getIntValue("coupon_discount");
                price = jsonObject.getDoubleValue("price");
                title = jsonObject.getString("desc");
                mDescRate = "-";
                mServiceRate = "-";
                mDeliveryRate = "-";
            } else if (mall.equals("kuaishou") && jsonObject != null) {
                iamgStr = jsonObject.getString("image");
                mStoreRate = "快手";
                discountPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
                quanPrice = jsonObject.getIntValue("coupon_discount");
                price = jsonObject.getDoubleValue("price");
                title = jsonObject.getString("desc");
                mDescRate = "-";
                mServiceRate = "-";
                mDeliveryRate = "-";
            } else if (jsonObject1 != null) {
                //淘宝
                iamgStr = jsonObject1.getString("image");
                sellNum = jsonObject1.getIntValue("sell_num");
                discountPrice = jsonObject1.getDoubleValue("discount_price");
                quanPrice = jsonObject1.getIntValue("quan_price");
                price = jsonObject1.getDoubleValue("price");
                title = jsonObject1.getString("desc");
                mDescRate = String.format(Locale.CHINESE, "%.1f", jsonObject1.getDoubleValue("item_score"));
                mServiceRate = String.format(Locale.CHINESE, "%.1f", jsonObject1.getDoubleValue("service_score"));
                mDeliveryRate = String.format(Locale.CHINESE, "%.1f", jsonObject1.getDoubleValue("delivery_score"));
                String item_url = jsonObject1.getString("item_url");
                // An item URL containing "tmall" replaces the default store label. Any other URL,
                // or none, keeps it.
                if (item_url != null && item_url.contains("tmall")) {
                    mStoreRate = "天猫";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView itemImage = helper.getView(R.id.itemImage);
        // Requests a thumbnail a third of the screen wide, in interlaced form, from
        // QiniuImageUtil.
        String qiniuStr = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(iamgStr, Tools.getInstance().screenWidth / 3));

        int normalImageWidth = Tools.getInstance().screenWidth / 3;
        // Glide keeps its request on the view's plain tag, so that tag is cleared here and the row
        // data goes under tag_first instead.
        itemImage.setTag(null);
        if (fragment != null) {
            GlideApp.with(fragment).load(qiniuStr).placeholder(R.drawable.pic_bg).override(normalImageWidth, normalImageWidth).into(itemImage);
        } else {
            GlideApp.with(context).load(qiniuStr).placeholder(R.drawable.pic_bg).override(normalImageWidth, normalImageWidth).into(itemImage);
        }
        // The click handler reparses this raw JSON instead of capturing the parsed objects, so a
        // recycled view opens the row it was last bound to.
        itemImage.setTag(R.id.tag_first, heper);
        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String data = (String) view.getTag(R.id.tag_first);
                JSONObject jsonObject = null;
                JSONObject jsonObject1 = null;
                String mall = "taobao";
                // Same shape test as during binding: "promotion_rate" selects the multi-mall
                // detail screens, and the default shape opens ItemDetailActivity.
                if (data.contains("promotion_rate")) {
                    jsonObject = JSON.parseObject(data);
                    mall = jsonObject.getString("mall");
                } else {
                    jsonObject1 = JSON.parseObject(data);
                }
                if (mall.equals("pdd") && jsonObject != null) {
                    //拼多多
                    Intent intent = new Intent(context, PDDItemDetailActivity.class);
                    // Multi-mall detail screens receive the raw JSON string as "data".
                    intent.putExtra("data", data);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else if (mall.equals("jd") && jsonObject != null) {
                    //京东
                    Intent intent = new Intent(context, JdItemDetailActivity.class);
                    intent.putExtra("data", data);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else if (mall.equals("vip") && jsonObject != null) {
                    //唯品会
                    Intent intent = new Intent(context, VipItemDetailActivity.class);
                    intent.putExtra("data", data);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else if (mall.equals("douyin") && jsonObject != null) {
                    //抖音
                    Intent intent = new Intent(context, DyItemDetailActivity.class);
                    intent.putExtra("data", data);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else if (mall.equals("kuaishou") && jsonObject != null) {
                    //快手
                    Intent intent = new Intent(context, KsItemDetailActivity.class);
                    intent.putExtra("data", data);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else if (jsonObject1 != null) {
                    Intent intent = new Intent(context, ItemDetailActivity.class);
                    String itemId2 = jsonObject1.getString("item_id2");
                    // A non-empty item_id2 takes precedence over item_id.
                    if (itemId2 != null && itemId2.length() >= 1) {
                        intent.putExtra("item_id", itemId2);
                    } else {
                        intent.putExtra("item_id", jsonObject1.getString("item_id"));
                    }
                    String quanId = jsonObject1.getString("activity_id");
                    int mQuanPrice = jsonObject1.getIntValue("quan_price");
                    double discountPrice = jsonObject1.getDoubleValue("discount_price");
                    double mPrice = jsonObject1.getDoubleValue("price");
                    // Coupon extras are passed only when activity_id is longer than 10 characters.
                    // Shorter or missing ids open the detail without them.
                    if (quanId != null && quanId.length() > 10) {
                        intent.putExtra("quan_id", quanId);
                        intent.putExtra("quan_price", mQuanPrice);
                        intent.putExtra("discount_price", discountPrice);
                        intent.putExtra("price", mPrice);
                    }
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            }
        });
        ImageView delImage = helper.getView(R.id.del);
        // The delete button has no Glide load, so its raw JSON can use the plain tag.
        delImage.setTag(heper);
        delImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String data = (String) view.getTag();
                // Removes the first entry in mCompareItems whose item id matches, then asks the
                // host CompareActivity to rebuild. Later entries with the same id are kept.
                String id = Tools.getInstance().getItemIdByJsonStr(data);
                for (int i = 0; i < Tools.getInstance().mCompareItems.size(); i++) {
                    String data2 = Tools.getInstance().mCompareItems.get(i);
                    String id2 = Tools.getInstance().getItemIdByJsonStr(data2);
                    if (id2.equals(id)) {
                        Tools.getInstance().mCompareItems.remove(i);
                        ((CompareActivity) context).refreshItems();
                        break;
                    }
                }

            }
        });

        TextView mSaleTextView;
        TextView mDiscountPriceTextView;
        TextView mTitleTextView;
        TextView mPriceTextView;
        TextView mDescRateTextView;
        TextView mServiceRateTextView;
        TextView mDeliveryRateTextView;
        TextView mStoreRateTextView;

        mSaleTextView = helper.getView(R.id.sale);
        // 0 sales is shown as "-", which covers the shapes that carry no sell_num.
        if (sellNum == 0) {
            mSaleTextView.setText("-");
        } else {
            mSaleTextView.setText(String.format(Locale.CHINESE, "%d", sellNum));
        }

        mDiscountPriceTextView = helper.getView(R.id.discount_price);
        // Price after coupon, formatted by getShowNumStr and followed by the currency character.
        mDiscountPriceTextView.setText(String.format(Locale.CHINESE, "%s元", Tools.getInstance().getShowNumStr(discountPrice)));

        mTitleTextView = helper.getView(R.id.quan_price);
        mTitleTextView.setText(String.format(Locale.CHINESE, "%d元", quanPrice));

        mPriceTextView = helper.getView(R.id.zhe);
        // Discount in tenths: 49.9 / 59.9 * 10 = 8.33, shown as "8.3折". When price keeps its
        // default 0, the division gives NaN and the text shows "NaN折".
        mPriceTextView.setText(String.format(Locale.CHINESE, "%.1f折", discountPrice / price * 10));
        mDescRateTextView = helper.getView(R.id.descRate);
        mDescRateTextView.setText(mDescRate);
        mServiceRateTextView = helper.getView(R.id.serviceRate);
        mServiceRateTextView.setText(mServiceRate);
        mDeliveryRateTextView = helper.getView(R.id.deliveryRate);
        mDeliveryRateTextView.setText(mDeliveryRate);
        mStoreRateTextView = helper.getView(R.id.storeRate);
        mStoreRateTextView.setText(mStoreRate);
        // mTitleTextView is reused here for the desc view after it held the coupon view above.
        mTitleTextView = helper.getView(R.id.desc);
        mTitleTextView.setText(title);
    }


    // Banner轮播和菜单
    private void bindBannerAndMenu(BaseViewHolder helper, HomeItem item) {
        // Type 29 binds an activity carousel above an image menu laid out from menuJson.
        Banner bannerView = helper.getView(R.id.banner_1);
        // Stops autoplay from a previous bind of this recycled holder.
        bannerView.stop();
        if (Tools.getInstance().mActPics.size() > 0) {
            // Height is 24% of the screen width less 3 dp per side. At 1080 px, if dip2px gives 9
            // px, (1080 - 18) * 0.24 = 254.88, stored as 254.
            int h = (int) ((Tools.getInstance().screenWidth - QiandaoUtil.dip2px(getContext(), 3) * 2) * 0.24);
            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.height = h;
            bannerView.setLayoutParams(layoutParams);

            List<String> images = new ArrayList<>();
            images.addAll(Tools.getInstance().mActPics);
            GlideImageAdapter imageAdapter = new GlideImageAdapter(images);
            // FIT_CENTER keeps the whole activity picture visible inside the short carousel.
            imageAdapter.scaleType = ImageView.ScaleType.FIT_CENTER;
            bannerView.setAdapter(imageAdapter)
                    .setBannerRound(BannerUtils.dp2px(10))
                    .setIndicator(new CircleIndicator(getContext()))
                    .start();
            // Loop time is set after start(). Each page stays 2500 ms.
            bannerView.setLoopTime(2500);

            bannerView.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(Object data, int index) {
                    // Activity URLs are matched to pictures by position. Taps past the end of
                    // mActUrl are ignored.
                    if (index < Tools.getInstance().mActUrl.size()) {
                        String url = Tools.getInstance().mActUrl.get(index);
                        Tools.getInstance().handleAdClick(getContext(), url);
                    }
                }
            });

            bannerView.addOnPageChangeListener(new OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int position) {}

                @Override
                public void onPageScrollStateChanged(int state) {}
            });
        } else {
            bannerView.setVisibility(View.GONE);
        }

        double menuHeight = 0.0;
        if (Tools.getInstance().menuJson != null) {
            // "height" is the menu's height as a fraction of its width, not a pixel size. 0 or a
            // missing menuJson hides the menu.
            menuHeight = Tools.getInstance().menuJson.getDoubleValue("height");
            Tools.getInstance().menuJson.getString("bgcolor");
            String isColor = Tools.getInstance().menuJson.getString("iscolor");
            if (isColor != null && isColor.equals("1")) {
                // changecolor is set to true when iscolor is "1". This method does not set it back
                // to false.
                Tools.getInstance().changecolor = true;
            }
        }

        gridMenu = helper.getView(R.id.gridmenu);
        MenuViewGroup imageLayout = helper.getView(R.id.imagelayout);
        if (menuHeight > 0) {
            gridMenu.setVisibility(View.VISIBLE);
            // Menu width is the screen width less 40 dp. Each entry's width, height, x and y are
            // fractions of that width and of actHeight. With 1000 px and height 0.3, actHeight is
            // 300, and an entry with 0.25, 0.5, x 0.5 and y 0.5 becomes 250 x 150 at (500, 150).
            double actWidth = Tools.getInstance().screenWidth - BannerUtils.dp2px(40);
            int actHeight = (int) (menuHeight * actWidth);
            ViewGroup.LayoutParams layoutParams = imageLayout.getLayoutParams();
            layoutParams.height = actHeight;
            imageLayout.setLayoutParams(layoutParams);
            // Removes the images of an earlier bind so a recycled menu does not stack duplicates.
            imageLayout.removeAllViews();
            try {
                JSONArray menus = Tools.getInstance().menuJson.getJSONArray("menus");
                for (int i = 0; i < menus.size(); i++) {
                    JSONObject menu = menus.getJSONObject(i);
                    String image = menu.getString("image");
                    int left = (int) (menu.getDoubleValue("width") * actWidth);
                    int top = (int) (menu.getDoubleValue("height") * actHeight);
                    String img = image;
                    // GIF URLs are loaded as given. Other images get a width parameter matching
                    // the entry's pixel width.
                    if (!img.contains("gif")) {
                        img = QiniuImageUtil.setWidth(image, left);
                    }
                    int x = (int) (menu.getDoubleValue("x") * actWidth);
                    int y = (int) (menu.getDoubleValue("y") * actHeight);

                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(left, top);
                    layoutParams2.setMargins(x, y, 0, 0);
                    ImageView main = new ImageView(context);
                    // Stores the entry's position. The handler looks its URL up in menuJson at tap
                    // time, so it follows later changes to the menus and ignores positions past
                    // the list's end.
                    main.setTag(R.id.indexTag, i);
                    main.setScaleType(ImageView.ScaleType.FIT_XY);
                    main.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int index = (int) v.getTag(R.id.indexTag);
                            if (Tools.getInstance().menuJson != null) {
                                try {
                                    JSONArray menus = Tools.getInstance().menuJson.getJSONArray("menus");
                                    if (index < menus.size()) {
                                        String url = menus.getJSONObject(index).getString("url");
                                        Tools.getInstance().handleAdClick(context, url);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    imageLayout.addView(main, layoutParams2);
                    // Corners are rounded with a radius of 18 px, and the image is loaded at the
                    // entry's exact pixel size.
                    RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(18));
                    GlideApp.with(context).load(img).apply(options).override(left, top).into(main);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            gridMenu.setVisibility(View.GONE);
        }
    }


    private void bindImage(BaseViewHolder helper, HomeItem item) {
        LCObject tb = item.leanObjectFirst;
        ImageView adView = helper.getView(R.id.image);
        // Type 14 shows one full-width image whose address is the first object's "image" field,
        // resized to the screen width.
        Glide.with(context).load(QiniuImageUtil.setWidth(tb.getString("image"), Tools.getInstance().screenWidth)).into(adView);
    }


    private void bindUserAssets(BaseViewHolder helper, HomeItem item) {
        // Shows the logged-in user's score and cash. With no user, both stay zero and show "0" and
        // "0.00".
        LCObject user = LCUser.getCurrentUser();
        long xiamiCoin = 0;
        double cashCoin = 0.0;
        if (user != null) {
            xiamiCoin = user.getLong("score");
            cashCoin = user.getDouble("cash");
        }

        TextView xiaminum = helper.getView(R.id.xiaminum);
        xiaminum.setText(String.valueOf(xiamiCoin));
        ViewGroup xiamiLayout = helper.getView(R.id.xiami);
        xiamiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the score opens a one-button dialog with its exchange rate and where
                // points come from and go.
                Tools.getInstance().ShowDialogOneBtnContentLeft(context, "10惠汪 = 1元",
                        "来源:\n1.购物\n2.拼团失败\n3.关注公众号等\n\n使用:\n1.兑换惠汪红包券\n2.兑换所有惠汪中的商品");
            }
        });
        TextView cashnum = helper.getView(R.id.cashnum);
        // Cash is shown to two decimals: 12.5 becomes "12.50".
        cashnum.setText(String.format(Locale.CHINESE, "%.2f", cashCoin));
        ViewGroup cashLayout = helper.getView(R.id.cash);
        cashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().ShowDialogOneBtnContentLeft(context, "现金红包来源与使用",
                        "来源:\n\n1.每日签到\n\n2.App评分\n\n3.惠汪红包券的使用\n\n4.拼团成功\n\n5.好友邀请");
            }
        });
    }


    // App评分点击处理
    private void handleRatingClick(int tag) {
        // Only tag 2 acts, opening the rating flow after login. Other tags do nothing on tap.
        if (tag == 2) {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    LCObject user = LCUser.getCurrentUser();
                    // A "pingfen" value of "1" means the user already rated and only a toast
                    // appears. Any other value, including null, opens the rating screen.
                    if (user.getString("pingfen") != null && user.getString("pingfen").equals("1")) {
                        Tools.getInstance().ShowToast(context, "您已经评分过了!");
                    } else {
                        Intent it3 = new Intent(context, PingfenActivity.class);
                        context.startActivity(it3);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }
            }, (Activity) context);
        }
    }


    private void bindThreeItems(BaseViewHolder helper, HomeItem item) {
        // Type 28 binds up to three cells. The first object is required. A missing second or third
        // is made INVISIBLE, so the row keeps its spacing.
        LCObject one = item.leanObjectFirst;
        TextView oneTitle = helper.getView(R.id.one_title);
        oneTitle.setText(one.getString("title"));
        TextView oneDesc = helper.getView(R.id.one_desc);
        oneDesc.setText(one.getString("desc"));
        ImageView oneImage = helper.getView(R.id.one_image);
        String image = QiniuImageUtil.setWidth(one.getString("image"), Tools.getInstance().screenWidth / 3);
        image = QiniuImageUtil.setInterlace(image);
        // Thumbnails are square, a third of the screen wide: 360 px on a 1080 px screen.
        int s = Tools.getInstance().screenWidth / 3;
        if (fragment != null) {
            GlideApp.with(fragment).load(image).placeholder(R.drawable.pic_bg).override(s, s).into(oneImage);
        } else {
            GlideApp.with(context).load(image).placeholder(R.drawable.pic_bg).override(s, s).into(oneImage);
        }
        ViewGroup one_layout = helper.getView(R.id.one);
        // The object's integer "tag" is stored on the view. The handler reads it back as Integer
        // and passes it to handleRatingClick.
        one_layout.setTag(one.getInt("tag"));
        one_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRatingClick((Integer) v.getTag());
            }
        });

        LCObject two = item.leanObjectSecond;
        ViewGroup two_layout = helper.getView(R.id.two);
        if (two != null) {
            two_layout.setVisibility(View.VISIBLE);
            two_layout.setTag(two.getInt("tag"));
            two_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleRatingClick((Integer) v.getTag());
                }
            });
            TextView two_title = helper.getView(R.id.two_title);
            two_title.setText(two.getString("title"));
            TextView two_desc = helper.getView(R.id.two_desc);
            two_desc.setText(two.getString("desc"));
            ImageView two_image = helper.getView(R.id.two_image);
            String twoImage = QiniuImageUtil.setWidth(two.getString("image"), Tools.getInstance().screenWidth / 3);
            twoImage = QiniuImageUtil.setInterlace(twoImage);
            if (fragment != null) {
                GlideApp.with(fragment).load(twoImage).placeholder(R.drawable.pic_bg).override(s, s).into(two_image);
            } else {
                GlideApp.with(context).load(twoImage).placeholder(R.drawable.pic_bg).override(s, s).into(two_image);
            }
        } else {
            two_layout.setVisibility(View.INVISIBLE);
        }

        LCObject three = item.leanObjectThird;
        ViewGroup three_layout = helper.getView(R.id.three);
        if (three != null) {
            three_layout.setVisibility(View.VISIBLE);
            three_layout.setTag(three.getInt("tag"));
            three_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleRatingClick((Integer) v.getTag());
                }
            });
            TextView three_title = helper.getView(R.id.three_title);
            three_title.setText(three.getString("title"));
            TextView three_desc = helper.getView(R.id.three_desc);
            three_desc.setText(three.getString("desc"));
            ImageView three_image = helper.getView(R.id.three_image);
            String threeImage = QiniuImageUtil.setWidth(three.getString("image"), Tools.getInstance().screenWidth / 3);
            threeImage = QiniuImageUtil.setInterlace(threeImage);
            if (fragment != null) {
                GlideApp.with(fragment).load(threeImage).placeholder(R.drawable.pic_bg).override(s, s).into(three_image);
            } else {
                GlideApp.with(context).load(threeImage).placeholder(R.drawable.pic_bg).override(s, s).into(three_image);
            }
        } else {
            three_layout.setVisibility(View.INVISIBLE);
        }
    }


    private void bindGoodsItem(LCObject tb, View holder) {
        // Fills a two-column goods cell from an LCObject: title, sales, coupon, price after
        // coupon, estimated rebate with a VIP style, struck original price and shop name.
        TextView title = holder.findViewById(R.id.title);
        String url = tb.getString("item_url");
        String t = tb.getString("title");
        if (t == null) t = "";
        SpannableString spannableString;
        // Any item URL that does not contain "taobao" gets the tmall logo before the title. A null
        // URL gets no logo.
        if (url != null && !url.contains("taobao")) {
            // Two leading spaces give the image span a character to replace. The span covers index
            // 0 to 1 only.
            spannableString = new SpannableString("  " + t);
            Drawable drawable;
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.tmalllogo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            // The logo is drawn 40 x 40 px.
            drawable.setBounds(0, 0, 40, 40);
            CenterAlignImageSpan imageSpan = new CenterAlignImageSpan(drawable);
            spannableString.setSpan(imageSpan, 0, 1, 1);
        } else {
            spannableString = new SpannableString(t);
        }
        title.setText(spannableString);

        TextView sale = holder.findViewById(R.id.sale);
        String saleformat = "已售%d件";
        sale.setText(String.format(Locale.CHINESE, saleformat, tb.getLong("sell_num")));
        // Sales of 10000 and above switch to units of ten thousand: 12345 shows "已售1.2万".
        if (tb.getLong("sell_num") >= 10000) {
            sale.setText(String.format(Locale.CHINESE, "已售%.1f万", tb.getLong("sell_num") / 10000.0));
        }

        TextView quanPrice = holder.findViewById(R.id.quanPrice);
        ImageView quanBg = holder.findViewById(R.id.quanbg);
        // A coupon under 1 hides both the badge background and the coupon text.
        if (tb.getLong("quan_price") < 1) {
            quanBg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        } else {
            quanBg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
            quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", tb.getLong("quan_price")));
        }

        TextView discountPrice = holder.findViewById(R.id.discount_price);
        String show = Tools.getInstance().getShowNumStr(tb.getDouble("discount_price"));
        String mess = String.format(Locale.CHINESE, "券后¥ %s", show);
        SpannableString ss = new SpannableString(mess);
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        // Bold runs from index 4, after the "券后¥ " prefix, to the end, and the first three
        // characters shrink to 60%. For "券后¥ 19.9" the bold run is "19.9".
        ss.setSpan(span, 4, mess.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        ss.setSpan(sizeSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(ss);

        TextView xiami = holder.findViewById(R.id.shareTxt);
        String fanli = Tools.getInstance().getShowNumStr32(tb.getDouble("fanli"));
        xiami.setText(String.format(Locale.CHINESE, "预估返¥%s", fanli));
        LCObject user = LCUser.getCurrentUser();
        int is_vip = 0;
        if (user != null) {
            // With no user logged in, is_vip stays 0, so the non-VIP style is used. Only is_vip
            // == 1 gets gold.
            is_vip = user.getInt("is_vip");
        }
        if (is_vip == 1) {
            xiami.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            xiami.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            xiami.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            xiami.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }

        TextView price = holder.findViewById(R.id.price);
        String pricestr = Tools.getInstance().getShowNumStr(tb.getDouble("price"));
        String originalPrice = String.format(Locale.CHINESE, "原价 %s", pricestr);
        SpannableString spanString = new SpannableString(originalPrice);
        StrikethroughSpan span2 = new StrikethroughSpan();
        // The strike starts at index 3, after "原价 ", so only the number is struck.
        spanString.setSpan(span2, 3, originalPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(spanString);

        TextView shopName = holder.findViewById(R.id.shopName);
        shopName.setText(tb.getString("shop_name"));
    }


    private void bindCouponItem(BaseViewHolder holder, HomeItem item) {
        // Type 17 reward coupon. The "state" field picks the date label and status text: 0 unused
        // with an end date, 1 awaiting payout with a countdown, -1 used but not yet received, -2
        // bound to an item and payable, 2 paid out, 3 voided by a return. Other values leave both
        // views as they were.
        LCObject goods = item.leanObjectFirst;
        ViewGroup cardView = holder.getView(R.id.couponView);

        int useP = goods.getInt("use_price");
        double prize = goods.getDouble("prize");
        TextView rule = holder.getView(R.id.quan_price);
        // use_price as an integer and prize to one decimal: 100 and 5 give "下单金额满100元奖5.0元".
        rule.setText(String.format(Locale.CHINESE, "下单金额满%d元奖%.1f元", useP, prize));

        TextView endTime = holder.getView(R.id.quan_end_time);
        TextView state = holder.getView(R.id.state);
        int gState = goods.getInt("state");
        if (gState == 0) {
            Date timeDate = goods.getDate("quan_end_time");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE);
            String end = sdf.format(timeDate.getTime());
            endTime.setText(String.format(Locale.CHINESE, "截止日期：%s", end));
            state.setText("未使用");
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unused coupons open a help popup. Its confirm action does nothing beyond
                    // closing the popup.
                    new XPopup.Builder(context)
                            .asConfirm("使用方式",
                                    "在淘宝商品详情页面中，点击下方按钮",
                                    "", "好的", new OnConfirmListener() {
                                        @Override
                                        public void onConfirm() {

                                        }
                                    }, null, true, R.layout.xmcoupon_help)
                            .show();

                }
            });
        } else if (gState == 1) {
            Date timeDate = goods.getDate("use_time");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE);
            String end = sdf.format(timeDate.getTime());
            endTime.setText(String.format(Locale.CHINESE, "确认收货日期：%s", end));
            Calendar c = Calendar.getInstance();
            c.setTime(timeDate);
            // Payout is counted seven days after use_time. Negative counts are clamped to 0, so an
            // overdue payout shows 0 days.
            c.add(Calendar.DATE, 7);
            Date receiveDate = c.getTime();
            int day = TimeUtil.differentDays(new Date(), receiveDate);
            if (day < 0) {
                day = 0;
            }
            state.setText(String.format(Locale.CHINESE, "距离发放还有%d天", day));
        } else if (gState == -1) {
            Date timeDate = goods.getDate("pay_time");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE);
            String end = sdf.format(timeDate.getTime());
            endTime.setText(String.format(Locale.CHINESE, "使用日期：%s", end));
            state.setText("已使用\n未确认收货");

        } else if (gState == -2) {
            Date timeDate = goods.getDate("pay_time");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE);
            String end = sdf.format(timeDate.getTime());
            endTime.setText(String.format(Locale.CHINESE, "使用日期：%s", end));
            state.setText("已绑定商品\n点我去付款");

            String item_id2 = goods.getString("item_id2");
            // A non-empty item_id2 takes precedence over item_id, as in the compare row.
            cardView.setTag(R.id.tag_first, (item_id2 != null && item_id2.length() >= 1) ? item_id2 : goods.getString("item_id"));

            String activity_id = goods.getString("activity_id");
            // The coupon id and price tags are set only for activity ids longer than 5 characters.
            // The click handler repeats that test before reading tag_third.
            if (activity_id != null && activity_id.length() > 5) {
                cardView.setTag(R.id.tag_second, goods.getString("activity_id"));
                cardView.setTag(R.id.tag_third, String.valueOf(goods.getInt("quan_price")));

            }
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String item_id = (String) v.getTag(R.id.tag_first);
                    String activity_id = (String) v.getTag(R.id.tag_second);
                    int quan_price = 0;
                    if (activity_id != null && activity_id.length() > 5) {
                        String quan_price_raw = (String) v.getTag(R.id.tag_third);
                        // quan_price was stored as a String tag, so it is parsed back to int here.
                        quan_price = Integer.parseInt(quan_price_raw);
                    }
                    // Opens the item in "normal_buy" mode with the coupon id and price when
                    // present.
                    BuyUtil.openTaobaoByItem((Activity) context, item_id, activity_id, quan_price, "normal_buy");
                }
            });
        } else if (gState == 2) {
            Date timeDate = goods.getDate("use_time");
            if (timeDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE);
                String end = sdf.format(timeDate.getTime());
                endTime.setText(String.format(Locale.CHINESE, "确认收货日期：%s", end));
            } else {
                endTime.setText("");
            }
            state.setText("奖励已发放");
        } else if (gState == 3) {
            Date timeDate = goods.getDate("pay_time");
            if (timeDate != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE);
                String end = sdf.format(timeDate.getTime());
                endTime.setText(String.format(Locale.CHINESE, "使用日期：%s", end));
            } else {
                endTime.setText("");
            }
            state.setText("退货失效");
        }
    }


    private void bindDoubleCellItem(BaseViewHolder holder, HomeItem item) {
        // Type 11 row with two cells. A non-null jsonFirst makes both cells use the JSON shape and
        // open by mall. Otherwise both use LCObjects and open ItemDetailActivity.
        View leftCell = holder.getView(R.id.left_cell);
        // Each cell is set to half the screen width.
        int gewidth = Tools.getInstance().screenWidth / 2;
        if (item.jsonFirst != null) {
            if (item.jsonFirst.getString("image") != null) {
                // A JSON cell is shown only when it has an "image". Without one it is made
                // INVISIBLE and gets no handler in this bind.
                leftCell.setVisibility(View.VISIBLE);
                bindJsonItem(item.jsonFirst, leftCell);
                ViewGroup.LayoutParams params = leftCell.getLayoutParams();
                params.width = gewidth;
                leftCell.setLayoutParams(params);
                leftCell.setTag(item.jsonFirst);
                leftCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The JSON is read back from the view tag at tap time, so the cell opens
                        // the row it was last bound to.
                        JSONObject e = (JSONObject) v.getTag();
                        String mall = e.getString("mall");
                        // Only "taobao", "jd", "pdd" and "vip" are handled. Any other mall value
                        // does nothing on tap. taobao items open by item_id, and the others pass
                        // the whole JSON as "data".
                        if (mall.equals("taobao")) {
                            Intent intent = new Intent(context, ItemDetailActivity.class);
                            intent.putExtra("item_id", e.getString("item_id"));
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        } else if (mall.equals("jd")) {
                            Intent intent = new Intent(context, JdItemDetailActivity.class);
                            intent.putExtra("data", e.toJSONString());
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        } else if (mall.equals("pdd")) {
                            Intent intent = new Intent(context, PDDItemDetailActivity.class);
                            intent.putExtra("data", e.toJSONString());
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        } else if (mall.equals("vip")) {
                            Intent intent = new Intent(context, VipItemDetailActivity.class);
                            intent.putExtra("data", e.toJSONString());
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }
                });
            } else {
                leftCell.setVisibility(View.INVISIBLE);
            }

            View rightCell = holder.getView(R.id.right_cell);
            // The right JSON cell needs both a jsonSecond and an image, otherwise it is made
            // INVISIBLE.
            if (item.jsonSecond != null && item.jsonSecond.getString("image") != null) {
                rightCell.setVisibility(View.VISIBLE);
                bindJsonItem(item.jsonSecond, rightCell);
                ViewGroup.LayoutParams params = rightCell.getLayoutParams();
                params.width = gewidth;
                rightCell.setLayoutParams(params);
                rightCell.setTag(item.jsonSecond);
                rightCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject e = (JSONObject) v.getTag();
                        String mall = e.getString("mall");
                        if (mall.equals("taobao")) {
                            Intent intent = new Intent(context, ItemDetailActivity.class);
                            intent.putExtra("item_id", e.getString("item_id"));
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        } else if (mall.equals("jd")) {
                            Intent intent = new Intent(context, JdItemDetailActivity.class);
                            intent.putExtra("data", e.toJSONString());
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        } else if (mall.equals("pdd")) {
                            Intent intent = new Intent(context, PDDItemDetailActivity.class);
                            intent.putExtra("data", e.toJSONString());
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        } else if (mall.equals("vip")) {
                            Intent intent = new Intent(context, VipItemDetailActivity.class);
                            intent.putExtra("data", e.toJSONString());
                            context.startActivity(intent);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }
                });
            } else {
                rightCell.setVisibility(View.INVISIBLE);
            }
        } else {
            // LCObject path: leanObjectFirst is required, leanObjectSecond may be null. A cell is
            // shown only when its object has an item_url.
            if (item.leanObjectFirst.getString("item_url") != null) {
                leftCell.setVisibility(View.VISIBLE);
                bindItemImageAndTag(item.leanObjectFirst, leftCell);
                bindGoodsItem(item.leanObjectFirst, leftCell);
                ViewGroup.LayoutParams params = leftCell.getLayoutParams();
                params.width = gewidth;
                leftCell.setLayoutParams(params);
                leftCell.setTag(item.leanObjectFirst);
                leftCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LCObject e = (LCObject) v.getTag();
                        Intent intent = new Intent(context, ItemDetailActivity.class);
                        intent.putExtra("item_id", e.getString("item_id"));
                        // Coupon extras are sent only for activity ids longer than 10 characters.
                        if (e.getString("activity_id") != null && e.getString("activity_id").length() > 10) {
                            intent.putExtra("quan_id", e.getString("activity_id"));
                            intent.putExtra("quan_price", e.getInt("quan_price"));
                            intent.putExtra("price", e.getDouble("price"));
                            intent.putExtra("discount_price", e.getDouble("discount_price"));
                        }
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            } else {
                leftCell.setVisibility(View.INVISIBLE);
            }

            View rightCell = holder.getView(R.id.right_cell);
            if (item.leanObjectSecond != null && item.leanObjectSecond.getString("item_url") != null) {
                rightCell.setVisibility(View.VISIBLE);
                bindItemImageAndTag(item.leanObjectSecond, rightCell);
                bindGoodsItem(item.leanObjectSecond, rightCell);
                ViewGroup.LayoutParams params = rightCell.getLayoutParams();
                params.width = gewidth;
                rightCell.setLayoutParams(params);
                rightCell.setTag(item.leanObjectSecond);
                rightCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LCObject e = (LCObject) v.getTag();
                        Intent intent = new Intent(context, ItemDetailActivity.class);
                        intent.putExtra("item_id", e.getString("item_id"));
                        if (e.getString("activity_id") != null && e.getString("activity_id").length() > 10) {
                            intent.putExtra("quan_id", e.getString("activity_id"));
                            intent.putExtra("quan_price", e.getInt("quan_price"));
                            intent.putExtra("discount_price", e.getDouble("discount_price"));
                            intent.putExtra("price", e.getDouble("price"));
                        }

                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            } else {
                rightCell.setVisibility(View.INVISIBLE);
            }
        }

    }


    private void bindItemImageAndTag(LCObject obj, View holder) {
        // Loads the square cell image and shows a preview tag when the coupon's start time is
        // still ahead.
        ImageView itemImageView = holder.findViewById(R.id.itemImage);
        String image_url = obj.getString("image");
        if (image_url != null) {
            // Requests half the screen width from the image service but displays at screenWidth /
            // 2.1: on 1080 px that is 514 px, center-cropped.
            image_url = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(image_url, Tools.getInstance().screenWidth / 2));
            int imageDimen = (int) (Tools.getInstance().screenWidth / 2.1);
            if (fragment != null) {
                GlideApp.with(fragment)
                        .load(image_url)
                        .placeholder(R.drawable.pic_bg)
                        .centerCrop()
                        .override(imageDimen, imageDimen)
                        .into(itemImageView);
            } else {
                GlideApp.with(context)
                        .load(image_url)
                        .placeholder(R.drawable.pic_bg)
                        .centerCrop()
                        .override(imageDimen, imageDimen)
                        .into(itemImageView);
            }

        }

        ImageView playIcon = holder.findViewById(R.id.play);
        // The play icon is made INVISIBLE on cells bound here.
        playIcon.setVisibility(View.INVISIBLE);

        TextView tag = holder.findViewById(R.id.store_is_good);
        Date now = new Date();
        // Items whose coupon has not started yet are marked as a preview
        if (obj.getDate("quan_start_time") != null && obj.getDate("quan_start_time").after(now)) {
            tag.setVisibility(View.VISIBLE);
            tag.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            tag.setText("预告");
        } else {
            tag.setVisibility(View.GONE);
        }
    }


    private void  bindMenuPics(BaseViewHolder helper) {
        // Fills the type 2 menu cell from menuPics2. The pyq, rank, nine, miaosha and pinpai
        // blocks are each filled only when both pic1 and pic2 exist. The click handlers and the
        // flash-sale countdown below are set whatever the data holds.
        if ( Tools.getInstance().menuPics2 != null ) {
            JSONObject j1 = Tools.getInstance().menuPics2.getJSONObject("pyq");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                ImageView iView = helper.getView(R.id.pyqImage);
                // Thumbnails are square, a fifth of the screen wide, and bound to the fragment's
                // lifecycle.
                int width = Tools.getInstance().screenWidth/5;
                GlideApp.with(fragment).load(url1).
                        placeholder(R.drawable.pic_bg).override(width,width).centerCrop()
                        .into(iView);
                iView = helper.getView(R.id.pyqImage2);
                GlideApp.with(fragment).load(url2).centerCrop().placeholder(R.drawable.pic_bg).
                        override(width,width).into(iView);
            }
            j1 = Tools.getInstance().menuPics2.getJSONObject("rank");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                // The four text views take desc1, price1, desc2 and price2 in that order, so
                // rankdesc2 and rankdesc4 show prices. The nine, miaosha and pinpai blocks use the
                // same order.
                String desc1 = j1.getString("desc1");
                String desc2 = j1.getString("desc2");
                String price1 = j1.getString("price1");
                String price2 = j1.getString("price2");
                ((TextView) helper.getView(R.id.rankdesc1)).setText(desc1);
                ((TextView) helper.getView(R.id.rankdesc2)).setText(price1);
                ((TextView) helper.getView(R.id.rankdesc3)).setText(desc2);
                ((TextView) helper.getView(R.id.rankdesc4)).setText(price2);
                ImageView iView = helper.getView(R.id.rankImage);
                int width = Tools.getInstance().screenWidth/5;
                GlideApp.with(fragment).load(url1).placeholder(R.drawable.pic_bg).centerCrop().
                        override(width,width).
                        into(iView);
                iView = helper.getView(R.id.rankImage2);
                GlideApp.with(fragment).load(url2).placeholder(R.drawable.pic_bg).centerCrop().
                        override(width,width)
                        .into(iView);
            }
            j1 = Tools.getInstance().menuPics2.getJSONObject("nine");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                ImageView iView = helper.getView(R.id.nineImage);
                String desc1 = j1.getString("desc1");
                String desc2 = j1.getString("desc2");
                String price1 = j1.getString("price1");
                String price2 = j1.getString("price2");
                ((TextView) helper.getView(R.id.ninedesc1)).setText(desc1);
                ((TextView) helper.getView(R.id.ninedesc2)).setText(price1);
                ((TextView) helper.getView(R.id.ninedesc3)).setText(desc2);
                ((TextView) helper.getView(R.id.ninedesc4)).setText(price2);
                int width = Tools.getInstance().screenWidth/5;
                GlideApp.with(fragment).load(url1).placeholder(R.drawable.pic_bg).centerCrop().override(width,width).into(iView);
                iView = helper.getView(R.id.nineImage2);
                GlideApp.with(fragment).load(url2).placeholder(R.drawable.pic_bg).centerCrop().override(width,width).
                        into(iView);

            }
            j1 = Tools.getInstance().menuPics2.getJSONObject("miaosha");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                ImageView iView = helper.getView(R.id.miaoshaImage);
                String desc1 = j1.getString("desc1");
                String desc2 = j1.getString("desc2");
                String price1 = j1.getString("price1");
                String price2 = j1.getString("price2");
                ((TextView) helper.getView(R.id.miaoshadesc1)).setText(desc1);
                ((TextView) helper.getView(R.id.miaoshadesc2)).setText(price1);
                ((TextView) helper.getView(R.id.miaoshadesc3)).setText(desc2);
                ((TextView) helper.getView(R.id.miaoshadesc4)).setText(price2);
                int width = Tools.getInstance().screenWidth/5;
                GlideApp.with(fragment).load(url1).placeholder(R.drawable.pic_bg)
                        .centerCrop()
                        .override(width,width)
                        .into(iView);
                iView = helper.getView(R.id.miaoshaImage2);
                GlideApp.with(fragment).load(url2).placeholder(R.drawable.pic_bg).centerCrop()
                        .override(width,width)
                        .into(iView);
            }
            j1 = Tools.getInstance().menuPics2.getJSONObject("pinpai");
            if ( j1 != null && j1.getString("pic1") != null && j1.getString("pic2") != null ) {
                String url1 = j1.getString("pic1");
                String url2 = j1.getString("pic2");
                ImageView iView = helper.getView(R.id.pinpaiImage);
                String desc1 = j1.getString("desc1");
                String desc2 = j1.getString("desc2");
                String price1 = j1.getString("price1");
                String price2 = j1.getString("price2");
                ((TextView) helper.getView(R.id.pinpaidesc1)).setText(desc1);
                ((TextView) helper.getView(R.id.pinpaidesc2)).setText(price1);
                ((TextView) helper.getView(R.id.pinpaidesc3)).setText(desc2);
                ((TextView) helper.getView(R.id.pinpaidesc4)).setText(price2);
                int width = Tools.getInstance().screenWidth/5;
                GlideApp.with(fragment).load(url1).placeholder(R.drawable.pic_bg).centerCrop()
                        .override(width,width)
                        .into(iView);
                iView = helper.getView(R.id.pinpaiImage2);
                GlideApp.with(fragment).load(url2).placeholder(R.drawable.pic_bg).centerCrop()
                        .override(width,width)
                        .into(iView);

            }
        }
        ((ViewGroup)helper.getView(R.id.rank_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, DtkWebView.class);
                // The ranking and nine-block pages set hasBot. The flash-sale and brand pages do
                // not.
                iii.putExtra("url", "https://app.deals.example/rank2.html");
                iii.putExtra("hasBot", true);
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup)helper.getView(R.id.miaosha_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, DtkWebView.class);
                iii.putExtra("url", "https://app.deals.example/miaosha.html");
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        //设置倒计时
        TextView ms_title = helper.getView(R.id.ms_title);
        // Sessions start at the hours in st. The loop finds the first start later than the current
        // hour, titles the running session by the previous start and counts down to the next. At
        // 14:30, now is 14, the first larger entry is 15 at i = 4, the title is "13点场" and the
        // target is 15:00. Before 8 the title is "0点场" and the target is 8:00.
        Calendar cal = Calendar.getInstance();
        int st[] = new int[]{8,10,13,15,17,20,24};
        int now = cal.get(Calendar.HOUR_OF_DAY);
        // HOUR_OF_DAY is at most 23 and st ends with 24, so the loop always finds a slot and
        // assigns res.
        int res = 24;
        for ( int i = 0; i < st.length; i ++ ) {
            if ( now < st[i] ) {
                if ( i == 0 ) {
                    res = st[i];
                    ms_title.setText("0点场");
                } else {
                    ms_title.setText(st[i-1] + "点场");
                    res = st[i];
                }
                break;
            }
        }

        Calendar target = Calendar.getInstance();
        // Calendar is lenient by default, so hour 24 rolls over to 00:00 of the next day, and the
        // last session counts down to midnight.
        target.set(Calendar.HOUR_OF_DAY, res);
        target.set(Calendar.MINUTE, 0);
        target.set(Calendar.SECOND, 0);
        target.set(Calendar.MILLISECOND, 0);


        CountdownView cv = helper.getView(R.id.ms_title2);
        // Milliseconds left, measured from the same cal instant used to choose the slot: at
        // 14:30:00.000 that is 1,800,000.
        long interval = target.getTimeInMillis() - cal.getTimeInMillis();
        cv.start(interval); // 开始倒计时
        ((ViewGroup)helper.getView(R.id.nine_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, DtkWebView.class);
                iii.putExtra("url", "https://app.deals.example/nine2.html");
                iii.putExtra("hasBot", true);
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup)helper.getView(R.id.pinpai_vp)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, DtkWebView.class);
                iii.putExtra("url", "https://app.deals.example/brand/special_brand2.html");
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ((ViewGroup)helper.getView(R.id.pyqrm)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, MomentsActivity.class);
                ((Activity)context).startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup)helper.getView(R.id.muying)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, SelItemWeb.class);

                iii.putExtra("websiteUrl",  "https://app.deals.example/22nhj3.html");
                context.startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
        ((ViewGroup)helper.getView(R.id.gaofang)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent iii = new Intent(context, SelItemWeb.class);

                iii.putExtra("websiteUrl", "https://app.deals.example/tb_minishop.html");
                ((Activity)context).startActivity(iii);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }


    private void bindNewbieGift(BaseViewHolder helper) {
        // Decides whether the type 38 seven-day newbie strip shows. A stored has_get_newbie_gift
        // flag hides it at once. Otherwise a logged-in user asks get_newbie_gift_day for the day
        // states, and a logged-out user gets seven unclaimed days at day 0.
        ViewGroup vp = helper.getView(R.id.newbie_vp);

        // 判断是否有领取过新人礼包
        LCUser user = LCUser.getCurrentUser();

        MMKV mmkvw = MMKV.mmkvWithID("xmzk");
        mmkvw.edit();
        boolean hasOpenNewbie = mmkvw.getBoolean("has_open_newbie_gift", false);
        boolean hasGetNewbie = mmkvw.getBoolean("has_get_newbie_gift", false);
        if (!hasGetNewbie) {
            if ( user != null )  {
                Map<String, Object> mm = new HashMap<>();
                LCCloud.<String>callFunctionInBackground("get_newbie_gift_day", mm).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public  void done(String result, LCException e){
                        // Replies of two characters or fewer leave the strip as bound, and e is
                        // not read. Code 0 draws the strip, code 2 hides it for good, and other
                        // codes hide it.
                        if ( result != null && result.length() > 2 ) {
                            JSONObject rrr = JSON.parseObject(result);
                            if ( rrr.getIntValue("code") == 0 ) {
                                // The reply can arrive after the fragment's activity is gone. In
                                // that case the strip is hidden instead of drawn.
                                if (!Tools.getInstance().isActivityDestory(fragment.getActivity())) {
                                // "states" is a JSON array with one status per day, and "index" is
                                // the current day, passed on as currentDay.
                                setupNewbieMissions(fragment, rrr.getString("states"), helper, vp, rrr.getIntValue("index"));
                                }else{
                                    vp.setVisibility(View.GONE);
                                }
                            }else if ( rrr.getIntValue("code") == 2 ) {

                                MMKV mmkvw = MMKV.mmkvWithID("xmzk");
                                // MMKV.edit() returns the store itself, so putBoolean writes the
                                // flag directly. Later binds then skip the cloud call.
                                mmkvw.edit().putBoolean("has_get_newbie_gift", true);
                                vp.setVisibility(View.GONE);

                            } else {
                                vp.setVisibility(View.GONE);
                            }
                        }
                    }
                }));
            } else {
                // Logged out: seven zeros and day 0, so only the first cell animates as claimable.
                // Tapping it goes through WeChat binding before any claim.
                setupNewbieMissions(fragment,  "[0,0,0,0,0,0,0]", helper, vp, 0);
            }
        } else {
            vp.setVisibility(View.GONE);
        }
    }


    private void bindGoodItem(LCObject object, View view) {
        // Fills a goods view with title, a price labelled by store, sales, a total saving and a
        // group price after rebate.
        String title = object.getString("title");
        String titleWithBlank = String.format(Locale.CHINESE,  "       %s", title);
        TextView titleTv =  view.findViewById(R.id.title);
        titleTv.setText(titleWithBlank);

        TextView tv =  view.findViewById(R.id.price);
        String itemUrl = object.getString("item_url");
        // An item URL containing "taobao" labels the price "淘宝价". Any other URL, or none, gets
        // "天猫价".
        if ( itemUrl != null && itemUrl.contains("taobao")) {
            tv.setText(String.format(Locale.CHINESE,  "淘宝价 ¥%.1f", object.getDouble("price")));
        } else {
            tv.setText(String.format(Locale.CHINESE, "天猫价 ¥%.1f", object.getDouble("price")));
        }
        tv =  view.findViewById(R.id.sale);
        tv.setText(String.format(Locale.CHINESE, "已售 %d", object.getLong("sell_num")));

        TextView quanPriceTv =  view.findViewById(R.id.quanPrice);
        // Saving = coupon + rate% of discount_price * 0.7 * 0.9. With quan_price 10, rate 20 and
        // discount_price 50: 20 / 100 * 50 = 10, 10 * 0.63 = 6.3, total 16.3, shown as "省 ¥ 16.3".
        double youhui = object.getLong("quan_price") + object.getDouble("rate")/100 * object.getDouble("discount_price") * 0.7 * 0.9;
        String quanPrice = String.format(Locale.CHINESE,  "省 ¥ %.1f", youhui);
        SpannableString ss = new SpannableString(quanPrice);
        // "省 ¥ " is four characters: the number from index 4 is bold, the first character is at
        // 80% and the "¥" with its spaces at 60%.
        ss.setSpan(new StyleSpan(Typeface.BOLD), 4, quanPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), 1, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        quanPriceTv.setText(ss);

        TextView discountPriceTv =  view.findViewById(R.id.discount_price);
        // The group price subtracts the same rebate part: 50 - 6.3 = 43.7, shown as "拼团 ¥ 43.7".
        // Bold starts at index 5, after "拼团 ¥ ".
        double discountPrice = object.getDouble("discount_price") - (object.getDouble("rate")/100 * object.getDouble("discount_price") * 0.7 * 0.9);
        String string = String.format(Locale.CHINESE, "拼团 ¥ %.1f", discountPrice);
        ss = new SpannableString(string);
        ss.setSpan(new StyleSpan(Typeface.BOLD), 5, string.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.6f), 2, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPriceTv.setText(ss);
    }


    private void bindPost(BaseViewHolder helper, final HomeItem cell) {
        // Type 25 post. It shows the time, the text with line breaks restored, up to nine item
        // thumbnails that open item details, and share and save buttons that build one payload per
        // item.
        final LCObject sc = cell.leanObjectFirst;

        TextView time = helper.getView(R.id.time);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(sc.getCreatedAt());
        // Calendar months are zero-based, hence the + 1. Every field is padded to two digits.
        time.setText(String.format(Locale.CHINESE, "%02d月%02d日 %02d:%02d",
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));

        TextView desc = helper.getView(R.id.desc);
        // The stored text keeps line breaks as the escaped form "&lt;br&gt;", and each one is
        // turned into a real newline. A post needs copy_text, because replaceAll is called on it
        // directly.
        desc.setText(sc.getString("copy_text").replaceAll("&lt;br&gt;", "\n"));

        int[] iid = {R.id.image_1, R.id.image_2, R.id.image_3, R.id.image_4, R.id.image_5, R.id.image_6,
                R.id.image_7, R.id.image_8, R.id.image_9};
        // item_data is a JSON array string. Entries past the ninth are not shown as thumbnails,
        // but the share and save payloads include every entry.
        JSONArray jsonArray = JSON.parseArray(sc.getString("item_data"));
        for (int i = 0; i < 9; i++) {
            ImageView image = helper.getView(iid[i]);
            // Thumbnail slots past the array's size are made INVISIBLE so the grid keeps its
            // shape.
            if (i < jsonArray.size()) {
                image.setVisibility(View.VISIBLE);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item is read from the moments_image tag at tap time, so a recycled
                        // slot opens the item it was last bound to.
                        JSONObject item = (JSONObject) v.getTag(R.id.moments_image);
                        // Entries whose itemid is five characters or shorter do nothing on tap.
                        if (item.getString("itemid") != null && item.getString("itemid").length() > 5) {
                            String itemId = item.getString("itemid");
                            String activityId = "";
                            String couponUrl = item.getString("couponurl");
                            if (couponUrl != null && couponUrl.length() > 10) {
                                // activityId is read from couponurl's query only when the URL is
                                // longer than 10 characters. The coupon extras are then sent only
                                // for ids longer than 10 characters.
                                activityId = Tools.getInstance().getUrlParam(couponUrl, "activityId");
                            }
                            int couponvalue = item.getIntValue("couponmoney");
                            double discount_price = item.getDoubleValue("itemendprice");
                            double price = item.getDoubleValue("itemprice");
                            Intent it = new Intent(context, ItemDetailActivity.class);
                            it.putExtra("item_id", itemId);
                            if (activityId != null && activityId.length() > 10) {
                                it.putExtra("quan_id", activityId);
                                it.putExtra("quan_price", couponvalue);
                                it.putExtra("discount_price", discount_price);
                                it.putExtra("price", price);
                            }
                            context.startActivity(it);
                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                        }
                    }
                });
                JSONObject item_data = jsonArray.getJSONObject(i);
                String item_thumb = item_data.getString("itempic");

                // Thumbnails are square at a fifth of the screen width: 216 px on a 1080 px
                // screen.
                int width = Tools.getInstance().screenWidth / 5;

                item_thumb = QiniuImageUtil.setWidth(item_thumb, width);
                item_thumb = QiniuImageUtil.setInterlace(item_thumb);
                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = width;
                image.setLayoutParams(layoutParams);
                GlideApp.with(context).load(item_thumb).placeholder(R.drawable.pic_bg).override(width, width).into(image);
                image.setTag(R.id.moments_image, item_data);
            } else {
                image.setVisibility(View.INVISIBLE);
            }
            TextView share = helper.getView(R.id.share);
            // Shows the share count from "share_times".
            share.setText(String.format(Locale.CHINESE, "分享 %d", sc.getInt("share_times")));
            share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons wait for TbAuthUtils authorization. The payload list is built
                    // inside onauth.
                    TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            RewritePopwindow rewritePopwindow = new RewritePopwindow((Activity) context, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The tapped popup button's tag names the share target passed
                                    // to ShareManager.
                                    String SHARE_MEDIA = (String) v.getTag();
                                    String shareContent = sc.getString("copy_text").replaceAll("&lt;br&gt;", "\n") + "\r\n";
                                    List<JSONObject> pics = new ArrayList<>();
                                    JSONArray jsonArray = JSON.parseArray(sc.getString("item_data"));
                                    for (int i = 0; i < jsonArray.size(); i++) {
                                        JSONObject item_data = jsonArray.getJSONObject(i);
                                        // Entries with an itemid longer than five characters
                                        // become full payloads. Others carry only their image.
                                        if (item_data.getString("itemid") != null && item_data.getString("itemid").length() > 5) {
                                            JSONObject obj = new JSONObject();
                                            obj.put("image", item_data.getString("itempic"));
                                            // couponmoney and itemsale are parsed with
                                            // Integer.valueOf, so they must hold integer strings.
                                            obj.put("quan_price", Integer.valueOf(item_data.getString("couponmoney")));
                                            obj.put("price", item_data.getDoubleValue("itemprice"));
                                            obj.put("discount_price", item_data.getDoubleValue("itemendprice"));
                                            obj.put("sell_num", Integer.valueOf(item_data.getString("itemsale")));
                                            obj.put("title", item_data.getString("itemtitle"));
                                            obj.put("desc", item_data.getString("itemdesc"));
                                            // The link is built from "item_id", while the
                                            // payload's item_id takes "itemid". shoptype "B"
                                            // selects the second detail-link form.
                                            String url = "https://item.taobao.com/item.htm?id=" + item_data.getString("item_id");
                                            if (item_data.getString("shoptype").equals("B")) {
                                                url = "https://detail.tmall.com/item.htm?id=" + item_data.getString("item_id");
                                            }
                                            obj.put("item_url", url);
                                            obj.put("item_id", item_data.getString("itemid"));
                                            Uri uri = Uri.parse(item_data.getString("couponurl"));
                                            String activityId = uri.getQueryParameter("activityId");
                                            obj.put("activity_id", activityId);
                                            obj.put("tkRate", item_data.getDoubleValue("tkrates") * 100);
                                            Calendar cal = new GregorianCalendar();
                                            // couponendtime is in Unix seconds. * 1000L converts
                                            // to milliseconds in long arithmetic, then eight hours
                                            // are added: 3600 s becomes 3,600,000 ms, plus
                                            // 28,800,000.
                                            cal.setTimeInMillis(Long.valueOf(item_data.getString("couponendtime")) * 1000L);
                                            cal.add(Calendar.HOUR, 8);
                                            obj.put("quan_end_time", cal.getTime());
                                            pics.add(obj);
                                        } else {
                                            JSONObject obj = new JSONObject();
                                            obj.put("image", item_data.getString("itempic"));
                                            pics.add(obj);
                                        }
                                    }

                                    new ShareManager(context).shareImagesForHhzc((Activity) context, SHARE_MEDIA, 0, pics, shareContent);
                                }
                            });
                            // The share popup shows only its WeChat targets.
                            rewritePopwindow.setOnlyShowWechat();
                            rewritePopwindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                    }, false, (Activity) context);
                }
            });

            TextView save_img = helper.getView(R.id.save_img);
            save_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            // The save path adds a purchase-step line to the text and sends
                            // everything to "wechat_circle" without a popup.
                            String shareContent = sc.getString("copy_text").replaceAll("&lt;br&gt;", "\n") + "\r\n"
                                    + "【购买步骤】：长按图片识别二维码购买";

                            List<JSONObject> pics = new ArrayList<>();
                            JSONArray jsonArray = JSON.parseArray(sc.getString("item_data"));
                            for (int i = 0; i < jsonArray.size(); i++) {
                                JSONObject item_data = jsonArray.getJSONObject(i);
                                if (item_data.getString("itemid") != null && item_data.getString("itemid").length() > 5) {
                                    JSONObject obj = new JSONObject();
                                    obj.put("image", item_data.getString("itempic"));
                                    obj.put("quan_price", Integer.valueOf(item_data.getString("couponmoney")));
                                    obj.put("price", item_data.getDoubleValue("itemprice"));
                                    obj.put("discount_price", item_data.getDoubleValue("itemendprice"));
                                    obj.put("sell_num", Integer.valueOf(item_data.getString("itemsale")));
                                    obj.put("title", item_data.getString("itemtitle"));
                                    obj.put("desc", item_data.getString("itemdesc"));
                                    String url = "https://item.taobao.com/item.htm?id=" + item_data.getString("item_id");
                                    if (item_data.getString("shoptype").equals("B")) {
                                        url = "https://detail.tmall.com/item.htm?id=" + item_data.getString("item_id");
                                    }
                                    obj.put("item_url", url);
                                    obj.put("item_id", item_data.getString("itemid"));
                                    Uri uri = Uri.parse(item_data.getString("couponurl"));
                                    String activityId = uri.getQueryParameter("activityId");
                                    obj.put("activity_id", activityId);
                                    obj.put("tkRate", item_data.getDoubleValue("tkrates") * 100);
                                    Calendar cal = new GregorianCalendar();
                                    cal.setTimeInMillis(Long.valueOf(item_data.getString("couponendtime")) * 1000L);
                                    cal.add(Calendar.HOUR, 8);
                                    obj.put("quan_end_time", cal.getTime());
                                    pics.add(obj);
                                } else {
                                    JSONObject obj = new JSONObject();
                                    obj.put("image", item_data.getString("itempic"));
                                    pics.add(obj);
                                }
                            }

                            new ShareManager(context).shareImagesForHhzc((Activity) context, "wechat_circle", 0, pics, shareContent);
                        }
                    }, false, (Activity) context);
                }
            });
        }
    }


    private void bindHeaderShortcuts(BaseViewHolder helper, HomeItem cell) {
        // Binds the type 16 shortcut row. Five buttons open fixed pages through PddWebView or
        // openPdd. Four images load topic art: bcj, clfe and yhh open BcjActivity with a material
        // id, and ppq and lmmt have empty handlers.
        ImageButton jrbk = helper.getView(R.id.jrbk);
        // setElevation exists from API 21, hence the version check. Each button is raised by 10
        // dp.
        if(Build.VERSION.SDK_INT >= 21){
            jrbk.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        jrbk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, PddWebView.class);
                it.putExtra("websiteUrl", "https://mobile.yangkeduo.com/duo_today_burst.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN&duoduo_type=2");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ImageButton ppqc = (ImageButton) helper.getView(R.id.ppqc);
        if(Build.VERSION.SDK_INT >= 21){
            ppqc.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        ppqc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, PddWebView.class);
                it.putExtra("websiteUrl", "https://mobile.yangkeduo.com/duo_brand_sales.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN&duoduo_type=2");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ImageButton ninenine = (ImageButton) helper.getView(R.id.ninenine);
        if(Build.VERSION.SDK_INT >= 21){
            ninenine.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        ninenine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, PddWebView.class);
                it.putExtra("websiteUrl", "https://mobile.yangkeduo.com/duo_nine_nine.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN&duoduo_type=2");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        final ImageButton ttchb = (ImageButton) helper.getView(R.id.ttchb);
        if(Build.VERSION.SDK_INT >= 21){
            ttchb.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        ttchb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button and zpcmd go through Tools.openPdd instead of starting PddWebView
                // directly.
                Tools.getInstance().openPdd(context, "https://mobile.yangkeduo.com/duo_red_packet.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN_RED_PACKET&duoduo_type=2&launch_wx=1");
            }
        });

        final ImageButton zpcmd = (ImageButton) helper.getView(R.id.zpcmd);
        if(Build.VERSION.SDK_INT >= 21){
            zpcmd.setElevation(QiandaoUtil.dip2px(context, 10.0F));
        }
        zpcmd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().openPdd(context, "https://mobile.yangkeduo.com/duo_roulette.html?pid=YOUR_PDD_PID&cpsSign=YOUR_CPS_SIGN_ROULETTE&duoduo_type=2&launch_wx=1");
            }
        });

        ImageView ppq = (ImageView) helper.getView(R.id.ppq);
        // The topic images are sized for a quarter of the screen width.
        int width = Tools.getInstance().screenWidth / 4;
        String ppqUrl = "https://static.shop-app.example/topic_1.jpg";
        ppqUrl = QiniuImageUtil.setWidth(ppqUrl, width);
        Glide.with(context).load(ppqUrl).into(ppq);
        ppq.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageView lmmt = (ImageView) helper.getView(R.id.lmmt);
        String lmmtUrl = "https://static.shop-app.example/TB2HA6Eg1uSBuNjSsziXXbq8pXa_%21%212911587799.jpg";
        lmmtUrl = QiniuImageUtil.setWidth(lmmtUrl, width);
        Glide.with(context).load(lmmtUrl).into(lmmt);
        lmmt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        ImageView bcj = (ImageView) helper.getView(R.id.bcj);
        String bcjUrl = "https://static.shop-app.example/TB2K6AZgtnJ8KJjSszdXXaxuFXa_%21%211964254458.jpg";
        bcjUrl = QiniuImageUtil.setWidth(bcjUrl, width);
        Glide.with(context).load(bcjUrl).into(bcj);
        bcj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, BcjActivity.class);
                // material_id selects the topic BcjActivity shows. The three images send "4094",
                // "4093" and "4092".
                it.putExtra("material_id", "4094");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });


        ImageView clfe = (ImageView) helper.getView(R.id.clfe);
        String clfeUrl = "https://static.shop-app.example/TB27gB2aV95V1Bjy0FcXXalkpXa_%21%212984277615.jpg";
        clfeUrl = QiniuImageUtil.setWidth(clfeUrl, width);
        Glide.with(context).load(clfeUrl).into(clfe);
        clfe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, BcjActivity.class);
                it.putExtra("material_id", "4093");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        ImageView yhh = (ImageView) helper.getView(R.id.yhh);
        String yhhUrl = "https://static.shop-app.example/TB2z6ICrctnpuFjSZFKXXalFFXa_%21%212102335329.jpg";
        yhhUrl = QiniuImageUtil.setWidth(yhhUrl, width);
        Glide.with(context).load(yhhUrl).into(yhh);
        yhh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, BcjActivity.class);
                it.putExtra("material_id", "4092");
                ((Activity)context).startActivity(it);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

    }

    /**
     * Coupon URL sent as quan_url to get_short_url. bindLeanCloudItem clears it along with the
     * other share caches.
     */
    String quanUrl;


    private void bindCategoryList(BaseViewHolder helper) {
        // Binds the type 8 category cell: a nested four-column grid holding the first sub-group of
        // the category whose cid matches categoryId.
        RecyclerView canRefreshContent = helper.getView(R.id.can_content_view);
        canRefreshContent.setHasFixedSize(true);
        StaggeredGridLayoutManager mLayoutManager = new MyStaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        canRefreshContent.setLayoutManager(mLayoutManager);

        String content = "";
        //装载分类数据
        if (Tools.getInstance().classify == null) {
            // Tools.classify is loaded from the bundled superclass2.json the first time a category
            // cell binds. Later binds reuse the parsed array.
            StringBuilder data = new StringBuilder();
            AssetManager assetManager = context.getAssets();
            BufferedReader bf = null;
            try {
                bf = new BufferedReader(new InputStreamReader(assetManager.open("superclass2.json")));
                String line;
                while ((line = bf.readLine()) != null) {
                    data.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A read error empties the partial text before it is parsed.
                data.delete(0, data.length());
            } finally {
                if (bf != null) {
                    try {
                        bf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            content = data.toString().trim();
            JSONObject categoryObject = JSON.parseObject(content);

            Tools.getInstance().classify = categoryObject.getJSONArray("general_classify");
        }

        JSONObject jsonObject = null;
        String title = "";
        JSONArray p_info = null;
        // If no cid matches, the loop ends with jsonObject on the last entry, so that category is
        // shown. With an empty array, jsonObject stays null and the grid is empty with an empty
        // title.
        for (int i = 0; i < Tools.getInstance().classify.size(); i++) {
            jsonObject = Tools.getInstance().classify.getJSONObject(i);
            if (jsonObject.getIntValue("cid") == categoryId) {
                break;
            }
        }
        if (jsonObject != null) {
            title = jsonObject.getString("main_name");
            JSONArray data = jsonObject.getJSONArray("data");
            if (data != null && data.size() > 0) {
                // Only the first data group's "info" list is used.
                JSONObject d = data.getJSONObject(0);
                if (d != null) {
                    p_info = d.getJSONArray("info");
                }
            }
        }

        // A missing info list becomes an empty array, so the nested adapter receives a non-null
        // list.
        if (p_info == null) {
            p_info = new JSONArray();
        }
        HomeCatRecyclerViewAdapter fragmentHomeCatgoryAdapter = new HomeCatRecyclerViewAdapter(this.context, fragment, p_info, title);
        canRefreshContent.setAdapter(fragmentHomeCatgoryAdapter);
    }

    /**
     * Fills a JD card from item.json; the share, image and copy handlers read their row from
     * the view tag at click time.
     */
    private void bindJdItem(BaseViewHolder helper, HomeItem item) {
        JSONObject data = item.json;

        TextView time = helper.getView(R.id.time);
        String date = data.getString("release_date");
        String t = data.getString("time");
        String dateStr = "";
        // A release_date longer than five characters loses its first five and is joined with
        // "time". Otherwise the time view is cleared.
        if (date != null && data.getString("release_date").length() > 5) {
            date = data.getString("release_date").substring(5);
            dateStr = date + " " + t;
            time.setText(dateStr);
        } else {
            time.setText(dateStr);
        }
        //设置标题
        TextView desc = helper.getView(R.id.desc);
        JSONArray circle_content = data.getJSONArray("circle_content");
        if (circle_content != null && circle_content.size() > 0) {
            // The first circle_content entry is the text. An empty or missing list clears it.
            desc.setText(circle_content.getString(0));
        } else {
            desc.setText("");
        }

        String image = "";
        JSONArray pics = data.getJSONArray("img_info");
        if (pics != null && pics.size() > 0) {
            image = pics.getString(0);
        }
        ImageView iv = helper.getView(R.id.image);
        int width = Tools.getInstance().screenWidth / 2;
        int height = width;
        // Requests twice the display width from the image service for a sharper half-screen
        // square.
        int target_width = 2 * width;
        image = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(image, target_width));
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        iv.setLayoutParams(layoutParams);
        GlideApp.with(context).load(image).placeholder(R.drawable.pic_bg).override(width, height).into(iv);

        JSONObject goodsInfo = data.getJSONObject("goods_info");
        TextView shareView = helper.getView(R.id.share);
        shareView.setTag(data);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        JSONObject data = (JSONObject) view.getTag();
                        // circle_content and img_info must be non-empty at tap time. The first
                        // entry of each goes to the share menu.
                        JSONArray p_info = data.getJSONArray("circle_content");
                        String desc = p_info.getString(0);

                        JSONArray image_arr = data.getJSONArray("img_info");

                        String image = image_arr.getString(0);
                        ShareUtil.showShareMenuWithImageUrl((Activity) context, image, desc);
                    }
                }, (Activity) context);
            }
        });

        //设置图片点击事件
        iv.setTag(data.getString("itemId"));
        // The image opens JdItemDetailActivity with "goodsid" taken from the row's "itemId".
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String goodsID = (String) v.getTag();
                Intent goodsDetail = new Intent(context, JdItemDetailActivity.class);
                goodsDetail.putExtra("goodsid", goodsID);
                context.startActivity(goodsDetail);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        //获取淘口令
        TextView itemcode = helper.getView(R.id.tkl);

        itemcode.setTag(data);
        itemcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        JSONObject data = (JSONObject) view.getTag();
                        // A goods_id different from lastGoodsId clears jdUrl and bgBitmap, so
                        // copyShareLink fetches a fresh link. The same goods reuses the cached
                        // one.
                        if (lastGoodsId == null || !lastGoodsId.equals(data.getString("goods_id"))) {
                            lastGoodsId = data.getString("goods_id");
                            //清空缓存的海报
                            jdUrl = null;
                            bgBitmap = null;
                        }

                        copyShareLink(data);
                    }
                }, (Activity) context);
            }
        });
        boolean showMoney = MMKV.mmkvWithID("xmzk").getBoolean("jd_circle_share_fanli", false);
        TextView tklContent = helper.getView(R.id.tkl_content);
        if (showMoney) {
            // Saving shown on the card: (goods_price - discount_price) * commissionShare% * 0.55,
            // as in copyShareLink. The link placeholder stays literal in this preview.
            double itemendprice = goodsInfo.getDoubleValue("goods_price")-goodsInfo.getIntValue("discount_price");
            double rate = goodsInfo.getDoubleValue("commissionShare");
            double show_rate = itemendprice * rate / 100 * 0.55;
            tklContent.setText(String.format(Locale.CHINESE,
                    "%s\n【惠汪下单】再省%s\n【下载链接】✅" + Tools.getInstance().download_url + "\n---------------\n限时秒杀:{购买链接}", goodsInfo.getString("short_name"), Tools.getInstance().getShowNumStr2(show_rate)));
        } else {
            tklContent.setText(String.format(Locale.CHINESE, "%s\n---------------\n限时秒杀:{购买链接}", goodsInfo.getString("short_name")));
        }
    }



    private void setupTabs(BaseViewHolder helper) {

        // Type 40 tab bar. Selecting a tab posts EventBus message type 10 with "taobao", "jd",
        // "pdd" or "vip" for tabs 0 to 3.
        TabLayout tabLayout = helper.getView(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // Listeners are cleared before adding one, so rebinding the same TabLayout does not post
        // each selection twice.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int i = tab.getPosition();
                if (i == 0) {
                    EventBus.getDefault().post(new EventBusMessage(10, "taobao"));
                } else if (i == 1) {
                    EventBus.getDefault().post(new EventBusMessage(10, "jd"));
                } else if (i == 2) {
                    EventBus.getDefault().post(new EventBusMessage(10, "pdd"));
                } else if (i == 3) {
                    EventBus.getDefault().post(new EventBusMessage(10, "vip"));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Tabs are created only while the layout has none, so a rebind keeps the existing tabs and
        // their selection.
        if (tabLayout.getTabCount() < 1) {
            List<String> tabData = new ArrayList<>();
            // An OAID longer than five characters that contains neither zero run counts as present
            // and labels the first tab "猜你喜欢". Otherwise it is "淘宝热卖". Both first tabs post
            // "taobao".
            if (YmjApplication.getOaid() != null && YmjApplication.getOaid().length() > 5 && !YmjApplication.getOaid().contains("0000-0000-") && !YmjApplication.getOaid().contains("00000000")) {
                tabData.add("猜你喜欢");
                tabData.add("京东热卖");
                tabData.add("拼多多榜");
                tabData.add("唯品会榜");

            } else {
                tabData.add("淘宝热卖");
                tabData.add("京东热卖");
                tabData.add("拼多多榜");
                tabData.add("唯品会榜");

            }
            for (int i = 0; i < tabData.size(); i++) {
                tabLayout.addTab(tabLayout.newTab());
                tabLayout.getTabAt(i).setText(tabData.get(i));
            }
        }

    }



    private void bindLeanCloudItem(BaseViewHolder helper, HomeItem item) {
        // Type 22 post from an LCObject: time, content, a cover that opens item detail, a share
        // button that builds the poster flow, and a copy button for the command text.
        LCObject data = item.leanObjectFirst;


        //设置时间
        TextView time = helper.getView(R.id.time);

        Calendar date = Calendar.getInstance();
        date.setTime(data.getCreatedAt());
        String dateStr = String.format(Locale.CHINESE, "%02d月%02d日 %02d:%02d", date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));

        time.setText(dateStr);
        //设置标题
        TextView desc = helper.getView(R.id.desc);
        // Line breaks are restored the same way as in bindPost. "content" must be present.
        desc.setText(data.getString("content").replaceAll("&lt;br&gt;", "\n"));

        // A non-empty sola_image is the cover. Otherwise the first entry of the itempic JSON array
        // is used.
        String image = data.getString("sola_image");
        if (image == null || image.length() < 1) {
            JSONArray pics = JSON.parseArray(data.getString("itempic"));
            image = pics.getString(0);
        }
        ImageView iv = helper.getView(R.id.image);
        int width = Tools.getInstance().screenWidth / 2;
        int height = width;
        int target_width = 2 * width;
        image = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(image, target_width));
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        iv.setLayoutParams(layoutParams);
        GlideApp.with(context).load(image).placeholder(R.drawable.pic_bg).override(width, height).into(iv);


        TextView shareView = helper.getView(R.id.share);
        shareView.setTag(data);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        LCObject data = (LCObject) view.getTag();
                        String desc = data.getString("content").replaceAll("&lt;br&gt;", "\n") + "\r\n【购买步骤】：长按图片识别二维码购买";
                        // goodsInfoItemId holds the item_id that goodsInfo was last built for;
                        // goodsInfo is rebuilt only when another item is shared.
                        if (goodsInfoItemId == null || !goodsInfoItemId.equals(data.getString("item_id"))) {
                            // Rebuilt here, the payload's price fields come from "price" and
                            // "itemendprice", and its coupon window starts now.
                            goodsInfoItemId = data.getString("item_id");
                            String itempic = data.getString("sola_image");
                            if (itempic == null || itempic.length() < 1) {
                                JSONArray pics = JSON.parseArray(data.getString("itempic"));
                                itempic = pics.getString(0);
                            }
                            goodsInfo = new JSONObject();
                            goodsInfo.put("image", itempic);
                            goodsInfo.put("quan_price", data.getInt("quan_price"));
                            goodsInfo.put("price", data.getDouble("price"));
                            goodsInfo.put("discount_price", data.getDouble("itemendprice"));
                            // random sales count between 3000 and 4999
                            int sell_num = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2000 + 3000;
                            goodsInfo.put("sell_num", sell_num);
                            goodsInfo.put("title", data.getString("title"));
                            goodsInfo.put("desc", desc);
                            goodsInfo.put("item_url", data.getString("item_url"));
                            goodsInfo.put("item_id", data.getString("item_id"));

                            goodsInfo.put("activity_id", data.getString("activity_id"));
                            // The coupon window runs from now to seven days and eight hours later.
                            Date now = new Date();
                            Calendar calendar = new GregorianCalendar();
                            calendar.setTime(now);
                            calendar.add(Calendar.DATE, 7);

                            calendar.add(Calendar.HOUR, 8);
                            Date timeEnd = calendar.getTime();

                            goodsInfo.put("quan_end_time", timeEnd);
                            goodsInfo.put("quan_start_time", now);

                            // Clears every share cache, so showSharePopup fetches a new command,
                            // short link and poster for the new item.
                            cachedShareTitle = null;
                            taokouling = null;
                            cachedBitmap = null;
                            quanUrl = null;
                        }
                        // desc goes in as freeRemeng and newUserTitle is null, so the popup's
                        // extra share list is empty.
                        showSharePopup(view, goodsInfo, desc, null);
                    }
                }, false, (Activity) context);
            }
        });


        //设置图片点击事件
        iv.setTag(data);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LCObject data = (LCObject) v.getTag();
                String itemID = data.getString("item_id");
                String activity_id = data.getString("activity_id");
                int quan_price = data.getInt("quan_price");

                double itemendprice = data.getDouble("itemendprice");
                Intent goodsDetail = new Intent(context, ItemDetailActivity.class);
                goodsDetail.putExtra("item_id", itemID);
                // Coupon extras are sent only for activity ids longer than 10 characters.
                if (activity_id != null && activity_id.length() > 10) {
                    goodsDetail.putExtra("quan_id", activity_id);
                    goodsDetail.putExtra("quan_price", quan_price);
                    goodsDetail.putExtra("discount_price", itemendprice);
                    goodsDetail.putExtra("price", data.getDouble("price"));
                }
                context.startActivity(goodsDetail);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        //获取淘口令
        TextView itemcode = helper.getView(R.id.tkl);

        itemcode.setTag(data);
        itemcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        LCObject object = (LCObject) view.getTag();
                        // pics is parsed before the rebuild check, so itempic must hold a JSON
                        // array even when sola_image is set.
                        JSONArray pics = JSON.parseArray(object.getString("itempic"));
                        String desc = object.getString("content").replaceAll("&lt;br&gt;", "\n") + "\r\n【购买步骤】：长按图片识别二维码购买";
                // Unlike the share path, this one also rebuilds when goodsInfo is still null, even
                // if goodsInfoItemId already matches.
                if (goodsInfo == null || goodsInfoItemId == null || !goodsInfoItemId.equals(object.getString("item_id"))) {
                    goodsInfoItemId = object.getString("item_id");
                    String itempic = object.getString("sola_image");
                    if (itempic == null || itempic.length() < 1) {
                        itempic = pics.getString(0);
                    }
                    goodsInfo = new JSONObject();
                    goodsInfo.put("image", itempic);
                    goodsInfo.put("quan_price", object.getInt("quan_price"));
                    goodsInfo.put("price", object.getDouble("price"));
                    goodsInfo.put("discount_price", object.getDouble("itemendprice"));
                    int sell_num = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2000 + 3000;
                    goodsInfo.put("sell_num", sell_num);
                    goodsInfo.put("title", object.getString("title"));
                    goodsInfo.put("desc", desc);
                    goodsInfo.put("item_url", object.getString("item_url"));
                    goodsInfo.put("item_id", object.getString("item_id"));

                    goodsInfo.put("activity_id", object.getString("activity_id"));
                    Date now = new Date();
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(now);
                    calendar.add(Calendar.DATE, 7);

                    calendar.add(Calendar.HOUR, 8);
                    Date timeEnd = calendar.getTime();

                    goodsInfo.put("quan_end_time", timeEnd);
                    goodsInfo.put("quan_start_time", now);

                    cachedShareTitle = null;
                    taokouling = null;
                    cachedBitmap = null;
                    quanUrl = null;
                }
                // copyShareCommand copies at once if taokouling is cached. Otherwise it starts
                // shareGaoyong and copies nothing on this tap.
                copyShareCommand(goodsInfo);
                    }
                }, false, (Activity) context);
            }
        });


        boolean showMoney = MMKV.mmkvWithID("xmzk").getBoolean("circle_share_fanli", false);
        TextView tklContent = helper.getView(R.id.tkl_content);
        if (showMoney) {
            // Card saving = itemendprice * rate% * 0.55: 40 * 20 / 100 * 0.55 = 4.4.
            double money = data.getDouble("itemendprice") * data.getDouble("rate") / 100 * 0.55;
            tklContent.setText(String.format(Locale.CHINESE, "0%s\n【惠汪下单】再省%s元\n【下载链接】✅" + Tools.getInstance().download_url + "\n---------------\n{购买链接}", data.getString("title"), Tools.getInstance().getShowNumStr2(money)));
        } else {
            tklContent.setText(String.format(Locale.CHINESE, "0%s\n---------------\n{购买链接}", data.getString("title")));
        }
    }

    String cachedShareText;

    private String cachedShareUrl;

    String cachedShareDesc;


    private void bindSingleItem(BaseViewHolder helper, HomeItem item) {
        // Type 5 binds the cover and product text, then makes the whole row open
        // ItemDetailActivity by item_id.
        LCObject data = item.leanObjectFirst;
        bindPostItem(data,helper);
        bindProductItem(data,helper);

        View view = helper.itemView;
        // The LCObject is stored on the row view, and the handler reads it back at tap time.
        view.setTag(item.leanObjectFirst);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LCObject data = (LCObject) v.getTag();
                Intent in = new Intent(context, ItemDetailActivity.class);
                in.putExtra("item_id",data.getString("item_id"));
                context.startActivity(in);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }


    private void bindPostImage(BaseViewHolder helper, HomeItem item) {
        // Type 30 shares the normal cell with type 5 but binds only the cover and hides the
        // preview tag.
        LCObject data = item.leanObjectFirst;
        ImageView iv = helper.getView(R.id.postImage);
        String src = data.getString("image");
        // Covers are two fifths of the screen wide: 432 px on a 1080 px screen.
        src = QiniuImageUtil.setWidth(src,Tools.getInstance().screenWidth.intValue() * 2 / 5);
        src = QiniuImageUtil.setInterlace(src);
        int width = Tools.getInstance().screenWidth.intValue() * 2 / 5;
        if (fragment != null) {
            GlideApp.with(fragment).load(src).placeholder(ContextCompat.getDrawable(context, R.drawable.pic_bg)).override(width, width).into(iv);
        }else{
            GlideApp.with(context).load(src).placeholder(ContextCompat.getDrawable(context, R.drawable.pic_bg)).override(width, width).into(iv);
        }

        TextView store_isgood = (TextView)helper.getView(R.id.store_is_good);
        store_isgood.setVisibility(View.GONE);
    }


    //bind店铺信息
    private void bindShopInfo(BaseViewHolder helper, HomeItem item) {
        // Shop header from item.json: icon, name, a store logo, three scores and a button that
        // asks get_shop_link for a shop link.
        final JSONObject shop = item.json;
        ImageView shopImage = helper.getView(R.id.shopImage);
        String src = shop.getString("shop_icon");
        src = QiniuImageUtil.setWidth(src,Tools.getInstance().screenWidth.intValue() / 6);
        src = QiniuImageUtil.setInterlace(src);
        if (fragment != null) {
            Glide.with(fragment).load(src).into(shopImage);
        }else{
            Glide.with(context).load(src).into(shopImage);
        }
        // The icon is square at a sixth of the screen width.
        int size = Tools.getInstance().screenWidth.intValue() / 6;
        ViewGroup.LayoutParams layoutParams = shopImage.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;
        shopImage.setLayoutParams(layoutParams);

        TextView shopName = helper.getView(R.id.shopName);
        shopName.setText(shop.getString("shop_name"));

        TextView gotoStore = helper.getView(R.id.gotoStore);
        gotoStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().ShowHud(context);
                Map<String, Object> map = new HashMap<>();
                map.put("shopid", shop.getString("shop_id"));
                map.put("pid", Tools.getInstance().default_pid);
                LCCloud.<String>callFunctionInBackground("get_shop_link", map)
                        .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String url, LCException error) {
                        Tools.getInstance().HideHud();
                        // A failed call, a null reply or "error" falls back to the shop's own
                        // shop_url.
                        if (error == null && url != null && !url.equals("error")) {
                            BuyUtil.ShowTaobaoByUrl((Activity) context, url);
                        }else {
                            //获取失败时打开店铺原始链接
                            BuyUtil.ShowTaobaoByUrl((Activity) context, shop.getString("shop_url"));
                        }
                    }
                }));
            }
        });

        ImageView shopLev = helper.getView(R.id.shopLev);
        // An item URL containing "taobao" shows the taobaologo drawable. Any other, including
        // null, shows tmall2.
        if (shop.getString("item_url") != null && shop.getString("item_url").contains("taobao")) {
            shopLev.setImageResource(R.drawable.taobaologo);
        }else {
            shopLev.setImageResource(R.drawable.tmall2);
        }

        TextView one = helper.getView(R.id.one);
        // The color span covers 5 to 8, the score digits: in "商品描述 4.8" the label is 0-3, a space
        // is 4 and "4.8" is 5-7. This relies on a score below 10.
        String oneStr = String.format(Locale.CHINESE,"商品描述 %.1f",shop.getDoubleValue("item_score"));
        SpannableString oneSpan = new SpannableString(oneStr);
        oneSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        one.setText(oneSpan);

        TextView two = helper.getView(R.id.two);
        String twoStr = String.format(Locale.CHINESE,"卖家服务 %.1f",shop.getDoubleValue("service_score"));
        SpannableString twoSpan = new SpannableString(twoStr);
        twoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        two.setText(twoSpan);

        TextView three = helper.getView(R.id.three);
        String threeStr = String.format(Locale.CHINESE,"物流服务 %.1f",shop.getDoubleValue("delivery_score"));
        SpannableString threeSpan = new SpannableString(threeStr);
        threeSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        three.setText(threeSpan);
    }


    //bind两列商品
    private void bindDoubleItem(BaseViewHolder helper, HomeItem item) {
        View left = helper.getView(R.id.left_cell);
        // Type 6 binds two LCObject cells. The left object is required, the right may be missing.
        bindItemImageAndTag(item.leanObjectFirst, left);
        bindGoodsItem(item.leanObjectFirst, left);
        int width = Tools.getInstance().screenWidth.intValue() / 2;
        ViewGroup.LayoutParams leftParams = left.getLayoutParams();
        leftParams.width = width;
        left.setLayoutParams(leftParams);
        left.setTag(item.leanObjectFirst);
        // Both cells share openGoods, which reads the LCObject stored on the tapped cell.
        left.setOnClickListener(openGoods);

        View right = helper.getView(R.id.right_cell);
        // A shop's last row may hold one goods item: its right cell stays hidden.
        right.setVisibility(item.leanObjectSecond == null ? View.INVISIBLE : View.VISIBLE);
        if (item.leanObjectSecond == null) return;
        bindItemImageAndTag(item.leanObjectSecond, right);
        bindGoodsItem(item.leanObjectSecond, right);
        ViewGroup.LayoutParams rightParams = right.getLayoutParams();
        rightParams.width = width;
        right.setLayoutParams(rightParams);
        right.setTag(item.leanObjectSecond);
        right.setOnClickListener(openGoods);
    }

    // Opens a goods cell in its mall's detail screen: jd, pdd and vip goods carry their item as json_str.
    private final View.OnClickListener openGoods = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // "jd".equals(mall) tolerates a null mall, so a null or unknown mall opens
            // ItemDetailActivity with item_id.
            LCObject data = (LCObject) v.getTag();
            String mall = data.getString("mall");
            Class<?> detail = "jd".equals(mall) ? JdItemDetailActivity.class : "pdd".equals(mall) ? PDDItemDetailActivity.class
                    : "vip".equals(mall) ? VipItemDetailActivity.class : ItemDetailActivity.class;
            Intent in = new Intent(context, detail);
            if (detail == ItemDetailActivity.class) {
                in.putExtra("item_id",data.getString("item_id"));
            } else {
                in.putExtra("data", data.getString("json_str"));
            }
            context.startActivity(in);
            ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
        }
    };


    private void bindLiveNews(BaseViewHolder helper,HomeItem item){
        // Type 37 news row from the object's json_str: the first image, a platform title with a
        // logo, content lines joined by newlines with tappable buy links, and the start time.
        final ImageView imageView = helper.getView(R.id.postImage);
        JSONObject json = JSON.parseObject(item.leanObjectFirst.getString("json_str"));
        JSONArray imgs = json.getJSONArray("images");
        String url = "";
        // No images, or a null first entry, leaves url empty, which hides the image.
        if (imgs != null && imgs.size() >0)  url = imgs.getString(0);
        if (url == null)  url = "";

        if (url.length() < 1) {
            imageView.setVisibility(View.GONE);
        }else{
            imageView.setVisibility(View.VISIBLE);
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
            int width = Tools.getInstance().screenWidth.intValue() * 2 / 5;
            if (fragment != null) {
                // The fragment path skips the disk cache. The context path keeps Glide's default.
                GlideApp.with(fragment).load(url).apply(options)
                        .placeholder(R.drawable.pic_bg).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, width).into(imageView);
            }else {
                GlideApp.with(context).load(url).apply(options)
                        .placeholder(R.drawable.pic_bg).override(width, width).into(imageView);
            }
        }

        imageView.setClickable(true);
        imageView.setTag(url);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = (String)v.getTag();
                // URLs of three characters or fewer do not open the viewer.
                if (url != null && url.length()  > 3){
                    new XPopup.Builder(context)
                            .asImageViewer((ImageView) v, url, new SmartGlideImageLoader())
                            .show();
                }
            }
        });

        final TextView title = ((TextView) helper.getView(R.id.title));
        TextView content = helper.getView(R.id.content);
        //标题
        String platform = json.getString("platform");
        String title_str = "";
        // "platform" must be set. "2" selects the jd title and icon_jd2, and any other value
        // selects the other title and taobaologo.
        if (platform.equals("2")) {
            title_str = "  京东实时线报";
        }else {
            title_str = "  淘宝实时线报";
        }

        SpannableString ss = new SpannableString(title_str);
        Drawable dr = null;
        if (platform.equals("2")) {
            if (context != null) {
                dr = context.getResources().getDrawable(R.drawable.icon_jd2);
            }else {
                dr = fragment.getContext().getResources().getDrawable(R.drawable.icon_jd2);
            }
        }else {
            if (context != null) {
                dr = context.getResources().getDrawable(R.drawable.taobaologo);
            }else {
                dr = fragment.getContext().getResources().getDrawable(R.drawable.taobaologo);
            }
        }
        // The logo is drawn 40 x 40 px over the first leading space.
        dr.setBounds(0, 0, 40, 40);
        ss.setSpan(new CenterAlignImageSpan(dr), 0, 1, 1);
        title.setText(ss);

        List<String> matchs = new ArrayList<String>();
        List<String> coupon_urls = new ArrayList<String>();

        //内容
        JSONArray jsonArray = json.getJSONArray("list");
        String content_str = "";
        if (jsonArray != null) {
            for (int ii = 0; ii < jsonArray.size(); ii++) {
                JSONObject json_obj = jsonArray.getJSONObject(ii);
                String line_content = json_obj.getString("content");
                // A line without "content" becomes a "去购买>   " link when it has a coupon_url, or
                // an item_id if coupon_url is empty. A line with neither is dropped.
                if (line_content == null) {
                    String coupon_url = json_obj.getString("coupon_url");
                    if (coupon_url == null || coupon_url.length() < 1) {
                        coupon_url = json_obj.getString("item_id");
                    }
                    if ( coupon_url != null && coupon_url.length() > 0) {
                        line_content = "去购买>   ";
                        matchs.add(line_content);
                        coupon_urls.add(coupon_url);
                    }
                }
                if (line_content != null) {
                    if (content_str.length() < 1) {
                        content_str = line_content;
                    }else {
                        content_str = String.format(Locale.CHINESE,"%s\n%s",content_str,line_content);
                    }
                }
            }
        }


        ss = new SpannableString(content_str);
        // Each link text is searched from just after the previous hit, so identical link texts map
        // to their URLs in order: if the first is found at 10, the next search starts at 11 and
        // finds the second.
        int index = 0;
        for (int i=0;i<matchs.size();i++) {
            String match = matchs.get(i);
            index = content_str.indexOf(match,index);
            if(index != -1){
                if (i < coupon_urls.size()) {
                    String my_url = coupon_urls.get(i);
                    ss.setSpan(new MyClickSpan(context,0xFFFF0000,false,my_url), index, index + match.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                }
                index = index + 1;
            }
        }
        // LinkMovementMethod lets the click spans receive taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(ss);
        //时间
        TextView time = helper.getView(R.id.time);
        String starttime = json.getString("starttime");
        // "starttime" is in Unix seconds. * 1000 gives milliseconds, formatted as HH:mm in the
        // device's time zone.
        Date dt = new Date( Long.parseLong(starttime)  * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINESE);
        String str = sdf.format(dt);
        time.setText(str);
    }


    //bind引导帖
    private void bindGuideEntries(BaseViewHolder helper) {
        // Type 31 guide cell: three instruction lines with red highlights, and entries that pass
        // fixed activity links to handleAdClick, some after login.
        TextView tb_tv = helper.getView(R.id.tb_tv);
        SpannableStringBuilder sbuilder = new SpannableStringBuilder("在 淘宝App 打\n开您想买的商品");
        ForegroundColorSpan redSpan = new ForegroundColorSpan(0xffff0000);
        // Indexes count characters: in "在 淘宝App 打…", 2 to 7 covers "淘宝App".
        sbuilder.setSpan(redSpan, 2, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tb_tv.setText(sbuilder);

        TextView share_tv = helper.getView(R.id.share_tv);
        sbuilder = new SpannableStringBuilder("点击 分享\n然后 复制链接");
        redSpan = new ForegroundColorSpan(0xffff0000);
        // In "点击 分享\n然后 复制链接", 3 to 5 is "分享" and 9 to 13 is "复制链接".
        sbuilder.setSpan(redSpan, 3, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        redSpan = new ForegroundColorSpan(0xffff0000);
        sbuilder.setSpan(redSpan, 9, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        share_tv.setText(sbuilder);

        TextView huiw_tv = helper.getView(R.id.huiw_tv);
        sbuilder = new SpannableStringBuilder("返回 惠汪\n领取返现");
        redSpan = new ForegroundColorSpan(0xffff0000);
        // Highlights the two characters after "返回 ".
        sbuilder.setSpan(redSpan, 3, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        huiw_tv.setText(sbuilder);
        TextView go_tb = helper.getView(R.id.go_tb);
        go_tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        String url = "activitylink2:20150318020019160";
                        Tools.getInstance().handleAdClick(context, url);
                    }
                }, (Activity)context);
            }
        });

        ViewGroup vp = helper.getView(R.id.tm_vp);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "activitylink2:20150318020013322";
                Tools.getInstance().handleAdClick(context, url);
            }
        });
        vp = helper.getView(R.id.cs_vp);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "activitylink2:20150318020022781";
                Tools.getInstance().handleAdClick(context, url);
            }
        });
        vp = helper.getView(R.id.gj_vp);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "activitylink2:20150318020004661";
                Tools.getInstance().handleAdClick(context, url);
            }
        });
        ViewGroup bybtn = helper.getView(R.id.bybt_btn);
        bybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        String url = "activitylink2:20150318020019160";
                        Tools.getInstance().handleAdClick(context, url);
                    }
                }, (Activity)context);
            }
        });
        vp = helper.getView(R.id.fz_vp);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "activitylink2:20150318020024218";
                Tools.getInstance().handleAdClick(context, url);
            }
        });
    }


    /**
     * 根据参数创建、展示分享弹窗
     */
    final void showSharePopup(View view, JSONObject jo,String freeRemeng,String newUserTitle){
        // A missing command goes through shareGaoyongWithView with the same arguments.
        // createShortLinkShare and createPosterImage call this method again when they finish, so
        // one tap can pass through here several times before the popup opens.
        if (taokouling == null ){
            shareGaoyongWithView(jo,freeRemeng,newUserTitle,view);
            return;
        }
        if (cachedShareTitle == null){
            createShortLinkShare(jo,freeRemeng,newUserTitle,view);
            return;
        }
        if (cachedBitmap == null){
            createPosterImage(jo,freeRemeng,newUserTitle,view);
            return;
        }
        // newUserTitle is a comma-separated list: "a,b" gives ["a", "b"], and null gives an empty
        // list.
        String[] split = new String[0];
        if (newUserTitle != null){
            split = newUserTitle.split(",");
        }

        final List<String> shareList = new ArrayList<String>(Arrays.asList(split));
        // The hud shown by the earlier steps is hidden once every piece is ready.
        Tools.getInstance().HideHud();
        RewritePopwindow popWin = new RewritePopwindow((Activity) context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped button's tag names the target, and shareImage gets the cached poster,
                // the title list and freeRemeng.
                String title = (String) v.getTag();
                ShareUtil.shareImage((Activity) context,title,cachedBitmap,shareList,freeRemeng);
            }
        });
        popWin.setOnlyShowWechat();
        popWin.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


    /**
     * Sent as the pid parameter of get_short_url.
     */
    String pid;


    /**
     * Draws the seven-day newbie reward strip. If fragment or holder is null, the strip is hidden
     * instead, and vpGroup must be non-null for that to happen. In the drawing path, vpGroup is
     * dereferenced directly. Images are bound to this.fragment, not to the fragment argument.
     */
    private void setupNewbieMissions(Fragment fragment, String missionsStr, BaseViewHolder holder, ViewGroup vpGroup, int currentDay) {
        if (fragment != null && holder != null) {
            // 8 dp side margins. The strip is a third as tall as its width: at 1080 px and density
            // 3, (1080 - 48) * 0.33 = 340.
            int topMargin = BannerUtils.dp2px(8);
            int screenWidth = Tools.getInstance().screenWidth;
            int width = screenWidth - (2 * topMargin);
            int height = (int) (width * 0.33);

            ViewGroup.LayoutParams wrap = vpGroup.getLayoutParams();
            wrap.height = height;
            vpGroup.setLayoutParams(wrap);

            ViewGroup vpRed = holder.getView(R.id.newbie_red_vp);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vpRed.getLayoutParams();
            // The red row sits 43% of the strip's height from its top.
            layoutParams.topMargin = (int) (height * 0.43);
            vpRed.setLayoutParams(layoutParams);

            ImageView newbieBg = holder.getView(R.id.newbie_bg);
            int paperWidth = Tools.getInstance().screenWidth - (2 * topMargin);
            GlideApp.with(this.fragment).load(R.drawable.newbie_bg3).override(paperWidth, (int) (paperWidth * 0.33)).into(newbieBg);
            // missionsStr must parse to an array with seven entries, read by position below.
            JSONArray missions = JSON.parseArray(missionsStr);

            int padding = BannerUtils.dp2px(12);
            // Seven equal cells across the screen less 12 dp per side, 1.2 times as tall: (1080 -
            // 72) / 7 = 144 wide and 172 tall.
            int cellWidth = (Tools.getInstance().screenWidth - (2 * padding)) / 7;
            int cellHeight = (int) (cellWidth * 1.2);

            int[] vpIds = {R.id.mission_1, R.id.mission_2, R.id.mission_3, R.id.mission_4, R.id.mission_5, R.id.mission_6,
                    R.id.mission_7};

            int[] ivIds = {R.id.mission_red_1, R.id.mission_red_2, R.id.mission_red_3, R.id.mission_red_4, R.id.mission_red_5,
                    R.id.mission_red_6, R.id.mission_red_7};
            int[] txtIds = {R.id.mission_txt_1, R.id.mission_txt_2, R.id.mission_txt_3, R.id.mission_txt_4, R.id.mission_txt_5,
                    R.id.mission_txt_6, R.id.mission_txt_7};
            // Reward text for each day, shown only on claimed cells.
            String[] txtStrs = {"0元购", "0.2元", "888\n金币", "0.5元\n红包券", "0.3元", "3元\n红包券", "0.5元"};

            for (int i = 0; i < 7; i++) {
                ViewGroup viewGroup = holder.getView(vpIds[i]);
                ViewGroup.LayoutParams layoutParams1 = viewGroup.getLayoutParams();
                layoutParams1.width = cellWidth;
                layoutParams1.height = cellHeight;
                viewGroup.setLayoutParams(layoutParams1);

                ImageView iv = holder.getView(ivIds[i]);

                // Cell state: 0 on a day up to currentDay is claimable and animated. 1 is claimed
                // and shows its reward text. Anything else, including 0 on a later day, shows the
                // plain image. With [1,0,0,0,0,0,0] and day 1: day 0 claimed, day 1 animated, days
                // 2 to 6 plain.
                if (missions.getIntValue(i) == 0 && i <= currentDay) {
                    GlideApp.with(this.fragment).asGif().load("https://static.shop.example/1658729877534.gif").override(cellWidth, cellHeight).into(iv);
                } else if (missions.getIntValue(i) == 1) {
                    GlideApp.with(this.fragment).load("https://static.shop.example/newbie_red_off.jpg").override(cellWidth, cellHeight).into(iv);
                    TextView textView = holder.getView(txtIds[i]);
                    textView.setText(txtStrs[i]);
                    textView.setTextSize(9);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.red));
                    RelativeLayout.LayoutParams txtLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    // Claimed text moves from the bottom to 15% of the cell height from the top.
                    txtLayoutParams.topMargin = (int) (cellHeight * 0.15);
                    txtLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    textView.setLayoutParams(txtLayoutParams);
                } else {
                    GlideApp.with(this.fragment).load("https://static.shop.example/newbie_red_on.png").override(cellWidth, cellHeight).into(iv);
                }

                // The click handler reads these tags rather than loop variables. tag_first holds
                // the status.
                iv.setTag(R.id.tag_first, missions.getIntValue(i));
                iv.setTag(R.id.tag_second, i);
                iv.setTag(R.id.tag_third, currentDay);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickv) {
                        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                            @Override
                            public void onbind() {
                                int index = (int) clickv.getTag(R.id.tag_second);
                                int status = (int) clickv.getTag(R.id.tag_first);
                                int currentDay = (int) clickv.getTag(R.id.tag_third);

                                // A mission with status 1 opens the page of its reward; any other status claims it
                                if (status == 1) {
                                    // The index selects the page for that day's reward kind: 0 the
                                    // zero-price purchase page, 1, 4 and 6 the cash record, 2 the
                                    // gold record, 3 and 5 the coupon list.
                                    switch (index) {
                                        case 0:
                                            LCObject user = cn.leancloud.LCUser.getCurrentUser();
                                            Intent outWebmaster = new Intent(context, SelItemWeb.class);
                                            outWebmaster.putExtra("websiteUrl", "https://shop.example/zerobuy?user_id=" + user.getObjectId());
                                            ((Activity) context).startActivity(outWebmaster);
                                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            break;
                                        case 1:
                                        case 4:
                                        case 6:
                                            Intent redRecord = new Intent(context, AwardRecordActivity.class);
                                            ((Activity) context).startActivity(redRecord);
                                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            break;
                                        case 2:
                                            Intent goldRecord = new Intent(context, ScoreRecordActivity.class);
                                            ((Activity) context).startActivity(goldRecord);
                                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            break;
                                        case 3:
                                        case 5:
                                            Intent couponRecord = new Intent(context, XmCouponActivity.class);
                                            ((Activity) context).startActivity(couponRecord);
                                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            break;
                                        case 7:
                                            LCObject user1 = cn.leancloud.LCUser.getCurrentUser();
                                            Intent outWebVip = new Intent(context, VipWebView.class);
                                            outWebVip.putExtra("websiteUrl", String.format(Locale.CHINESE,
                                                    "https://shop.example/app_vip2?user_id=%s&test=0", user1.getObjectId()));
                                            ((Activity) context).startActivity(outWebVip);
                                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            break;
                                    }
                                } else {
                                    // currentDay is passed as maxNum, so a later day is refused
                                    // with a toast before any server call.
                                    claimNewbieGift(context, index, currentDay);
                                }
                            }
                        }, (Activity) context);
                    }
                });
            }
        } else if (vpGroup != null) {
            vpGroup.setVisibility(View.GONE);
        }
    }


    @Override
    protected void convert(BaseViewHolder helper, HomeItem item) {
        // Types absent from this switch, such as 9, fall to default and are left as inflated.
        switch (helper.getItemViewType()) {
            case 1:
                bindViewType1(helper);
                break;
            case 2:
                bindViewType2(helper);
                break;
            case 3:
                bindViewType3(helper);
                break;
            case 5:
                bindViewType5(helper, item);
                break;
            case 6:
                bindViewType6(helper, item);
                break;
            case 8:
                bindViewType8(helper);
                break;
            case 10:
                bindViewType10(helper);
                break;
            case 11:
                bindViewType11(helper, item);
                break;
            case 13:
                bindViewType13(helper, item);
                break;
            case 14:
                bindViewType14(helper, item);
                break;
            case 15:
                bindViewType15(helper, item);
                break;
            case 16:
                bindViewType16(helper, item);
                break;
            case 17:
                bindViewType17(helper, item);
                break;
            case 18:
                bindViewType18(helper, item);
                break;
            case 20:
                bindViewType20(helper, item);
                break;
            case 22:
                bindViewType22(helper, item);
                break;
            case 24:
                bindViewType24(helper);
                break;
            case 25:
                bindViewType25(helper, item);
                break;
            case 27:
                bindViewType27(helper, item);
                break;
            case 28:
                bindViewType28(helper, item);
                break;
            case 29:
                bindViewType29(helper, item);
                break;
            case 30:
                bindViewType30(helper, item);
                break;
            case 31:
                bindViewType31(helper);
                break;
            case 32:
                bindViewType32(helper, item);
                break;
            case 35:
                bindViewType35(helper);
                break;
            case 36:
                bindViewType36(helper, item);
                break;
            case 37:
                bindViewType37(helper, item);
                break;
            case 38:
                bindViewType38(helper);
                break;
            case 39:
                bindViewType39(helper);
                break;
            case 40:
                bindViewType40(helper);
                break;
            default:
                break;
        }
    }


    protected void loginThenGeneratePoster(JSONObject itemVo) {
        // copyShareLink calls this when jdUrl is null. JdUrlLoginCallback receives this adapter
        // and the item once login completes.
        LoginUtils.setIlogin(new JdUrlLoginCallback(this, itemVo), (Activity) context);
    }


    protected void createPosterImage(JSONObject itemVo, String couponUrl, String copyText, View anchorView) {
        // Draws the share poster: loads the product image 600 px wide, stamps logo, QR code,
        // product image, title, prices and a price flag onto a bundled background, stores the
        // result in cachedBitmap and calls showSharePopup again. A failed load shows a toast and
        // ends the chain.
        GlideApp.with(context).asBitmap().load(QiniuImageUtil.setWidth(itemVo.getString("image"), 600))
                .into(new CustomTarget<Bitmap>() {

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // The chain stops here, and cachedBitmap keeps whatever it held before.
                        Tools.getInstance().ShowToast(context, "生成图片失败");
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Resources res = context.getResources();
                        cachedBitmap = BitmapFactory.decodeResource(res, R.drawable.wechatimg);
                        // Offsets and sizes are given for an 800 px-wide design and scaled to the
                        // background's real width: a 1600 px background gives a factor of 2.0, so
                        // the logo becomes 80 px.
                        float scaleFactor = (float) (cachedBitmap.getWidth() / 800.0);
                        String itemUrl = itemVo.getString("item_url");
                        // An item_url containing "tmall" selects tmalllogo. Anything else,
                        // including null, selects taobaologo.
                        String platform = itemUrl != null && itemUrl.contains("tmall") ? "天猫" : "淘宝";
                        Bitmap logo = platform.contains("天猫") ? BitmapFactory.decodeResource(res, R.drawable.tmalllogo)
                                : BitmapFactory.decodeResource(res, R.drawable.taobaologo);
                        int logoSize = (int) (40 * scaleFactor);
                        logo = ImageUtil.scaleImage(logo, logoSize, logoSize);
                        cachedBitmap = ImageUtil.createWaterMaskImage(cachedBitmap, logo, 60 * scaleFactor, 55 * scaleFactor);

                        // The QR code is 220 design px square and stamped at (530, 1150).
                        Bitmap qrBitmap = QRCodeUtil.createQRCodeBitmap(cachedShareTitle, (int) (220 * scaleFactor),
                                (int) (220 * scaleFactor));
                        cachedBitmap = ImageUtil.createWaterMaskImage(cachedBitmap, qrBitmap, 530 * scaleFactor,
                                1150 * scaleFactor);
                        Bitmap productImg = ImageUtil.scaleImage(resource, (int) (780 * scaleFactor), (int) (780 * scaleFactor));
                        cachedBitmap = ImageUtil.createWaterMaskImage(cachedBitmap, productImg, 10 * scaleFactor, 340 * scaleFactor);

                        String title = itemVo.getString("title");
                        // Titles longer than 32 characters are cut to their first 33.
                        if (title.length() > 32) {
                            title = title.substring(0, 33);
                        }
                        // Six leading spaces keep the title clear of the store logo stamped near
                        // the same start position.
                        cachedBitmap = ImageUtil.drawTextToBitmap(cachedBitmap, "      " + title,
                                60 * scaleFactor, 50 * scaleFactor, (int) (37 * scaleFactor), Color.BLACK,
                                (int) (680 * scaleFactor), false, false);
                        cachedBitmap = ImageUtil.drawTextToBitmap(cachedBitmap,
                                "原价 ¥" + Tools.getInstance().getShowNumStr(itemVo.getDoubleValue("price")),
                                60 * scaleFactor, 240 * scaleFactor, (int) (32 * scaleFactor), Color.GRAY,
                                (int) (530 * scaleFactor), true, false);
                        cachedBitmap = ImageUtil.drawTextToBitmap(cachedBitmap,
                                Tools.getInstance().getShowNumStr(itemVo.getDoubleValue("quan_price")) + "元",
                                620 * scaleFactor, 200 * scaleFactor, (int) (40 * scaleFactor), Color.WHITE,
                                (int) (360 * scaleFactor), true, false);
                        cachedBitmap = ImageUtil.drawTextToBitmap(cachedBitmap,
                                "" + Tools.getInstance().getShowNumStr(itemVo.getDoubleValue("discount_price")),
                                165 * scaleFactor, 158 * scaleFactor, (int) (60 * scaleFactor), Color.RED,
                                (int) (600 * scaleFactor), true, false);
                        logo = BitmapFactory.decodeResource(res, R.drawable.red_flag);
                        logo = ImageUtil.scaleImage(logo, (int) (342.0 * scaleFactor), (int) (scaleFactor * 174.0));
                        cachedBitmap = ImageUtil.createWaterMaskImage(cachedBitmap, logo, 458 * scaleFactor, 910 * scaleFactor);
                        cachedBitmap = ImageUtil.drawTextToBitmapCenter(cachedBitmap,
                                Tools.getInstance().getShowNumStr(itemVo.getDoubleValue("discount_price")),
                                493 * scaleFactor, 970 * scaleFactor, (int) (75 * scaleFactor), Color.WHITE,
                                (int) (300 * scaleFactor), true);
                        // With cachedBitmap now set, showSharePopup reaches the popup as long as
                        // the command and the short link are still cached.
                        showSharePopup(anchorView, itemVo, couponUrl, copyText);
                    }

                });
    }


    protected void createShortLinkShare(JSONObject itemVo, String couponUrl, String copyText, View anchorView) {
        // Asks get_short_url for the link encoded in the poster's QR code, sending the item facts,
        // quanUrl, the command, pid and an estimated commission.
        Map<String, Object> params = new HashMap<>();
        params.put("title", itemVo.getString("title"));
        params.put("image", itemVo.getString("image"));
        params.put("quan_url", quanUrl);
        params.put("quan_price", "" + itemVo.getIntValue("quan_price"));
        params.put("price", "" + itemVo.getDoubleValue("price"));
        params.put("taokouling", taokouling);
        params.put("item_id", itemVo.getString("item_id"));
        params.put("pid", pid);

        double rate = itemVo.getDoubleValue("tkRate");
        // profit = (price - quan_price) * tkRate% * 0.55: price 100, quan_price 20 and tkRate 10
        // give 80 * 10 / 100 * 0.55 = 4.4. Payloads built by bindLeanCloudItem carry no tkRate, so
        // they send 0.
        double profit = (itemVo.getDoubleValue("price") - itemVo.getIntValue("quan_price")) * rate / 100 * 0.55;

        params.put("commission", Tools.getInstance().getShowNumStr(profit));

        LCCloud.<String>callFunctionInBackground("get_short_url", params).subscribe(ObserverBuilder
                .buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String str, LCException e) {
                        // e is not read. A null reply or "no" shows a toast and ends the chain
                        // without showing the popup.
                        if (str != null && !str.equals("no")) {
                            cachedShareTitle = str;
                            showSharePopup(anchorView, itemVo, couponUrl, copyText);
                        } else {
                            Tools.getInstance().ShowToast(context, "生成短链接失败");
                        }
                    }
                }));
    }


    protected void shareGaoyong(JSONObject itemVo) {
        // Fetches the command through BuyUtil.getGaoyong in "share" mode. QuanCallback receives
        // the result with this adapter and the item.
        BuyUtil.getGaoyong((Activity) context, itemVo, "share", new QuanCallback(this, itemVo));
    }


    protected void shareGaoyongWithView(JSONObject itemVo, String couponUrl, String copyText, View anchorView) {
        // Same fetch as shareGaoyong, but QuanShareCallback also receives the anchor view and the
        // popup arguments.
        BuyUtil.getGaoyong((Activity) context, itemVo, "share", new QuanShareCallback(this, itemVo,
                anchorView, couponUrl, copyText));
    }


    protected void fillPlaceholderItems() {
        // Adds the same placeholder object to items three times, with price and sell_num set to 0.
        LCObject placeholder = new LCObject("item");
        placeholder.put("price", 0);
        placeholder.put("sell_num", 0);
        items.add(placeholder);
        items.add(placeholder);
        items.add(placeholder);
    }

    private String tagText;

    String extraText;

    String labelText;


    protected void bindJsonItem(JSONObject jsonObject, View mView) {
        //加载标题图片
        ImageView imageView = mView.findViewById(R.id.itemImage);
        String image = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(jsonObject.getString("image"), Tools.getInstance().screenWidth * 2 / 5));
        int imageWidth = Tools.getInstance().screenWidth * 2 / 5;
        int imageHeight = Tools.getInstance().screenWidth * 2 / 5;
        if (fragment != null) {
            // The fragment path skips the disk cache. The context path keeps Glide's default.
            GlideApp.with(fragment).load(image).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).override(imageWidth, imageHeight).into(imageView);
        } else {
            GlideApp.with(context).load(image).centerCrop().override(imageWidth, imageHeight).into(imageView);
        }
        //隐藏优选标签
        TextView storeIsGood = mView.findViewById(R.id.store_is_good);
        storeIsGood.setVisibility(View.GONE);
        //标题
        TextView title = mView.findViewById(R.id.title);
        String titleStr = jsonObject.getString("title");
        titleStr = titleStr == null ? "" : titleStr;
        SpannableString titleSpan = new SpannableString("  " + titleStr);
        Drawable drawable = null;
        String appMall = jsonObject.getString("mall");
        // "mall" must be set. An unknown mall gets no logo, though the title keeps its two leading
        // spaces.
        if (appMall.equals("jd")) {
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.jd_logo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.jd_logo);
            }
        } else if (appMall.equals("pdd")) {
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.pdd_logo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.pdd_logo);
            }
        } else if (appMall.equals("vip")) {
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.vip_logo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.vip_logo);
            }
        }
        if (drawable != null) {
            drawable.setBounds(0, 0, 40, 40);
            titleSpan.setSpan(new CenterAlignImageSpan(drawable), 0, 1, DynamicDrawableSpan.ALIGN_BASELINE);
        }
        title.setText(titleSpan);
        //销量
        TextView sale = mView.findViewById(R.id.sale);
        String saleStr = "";
        // Sales format by mall: jd counts like bindGoodsItem, switching to ten-thousands at 10000.
        // pdd shows sell_num as text after "月销". vip shows sell_num alone. Other malls show
        // nothing.
        if (appMall.equals("jd")) {
            saleStr = String.format(Locale.CHINESE, "月销%d件", jsonObject.getLongValue("sell_num"));
            if (jsonObject.getLongValue("sell_num") >= 10000) {
                saleStr = String.format(Locale.CHINESE, "月销%.1f万", jsonObject.getLongValue("sell_num") / 10000.0);
            }
        } else if (appMall.equals("pdd")) {
            saleStr = String.format(Locale.CHINESE, "月销%s", jsonObject.getString("sell_num"));
        } else if (appMall.equals("vip")) {
            saleStr = jsonObject.getString("sell_num");
        }
        sale.setText(saleStr);
        //券
        TextView coupon = mView.findViewById(R.id.quanPrice);
        ImageView quanbg = mView.findViewById(R.id.quanbg);
        if (jsonObject.getLongValue("quan_price") < 1) {
            quanbg.setVisibility(View.GONE);
            coupon.setVisibility(View.GONE);
        } else {
            quanbg.setVisibility(View.VISIBLE);
            coupon.setVisibility(View.VISIBLE);
            coupon.setText(String.format(Locale.CHINESE, "%d元 券", jsonObject.getLongValue("quan_price")));
        }
        //券后价格
        TextView discountPrice = mView.findViewById(R.id.discount_price);
        String discountPriceStr = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("discount_price")));
        SpannableString discountPriceSpan = new SpannableString(discountPriceStr);
        // Same spans as bindGoodsItem: bold from index 4 after "券后¥ ", with the first three
        // characters at 60%.
        discountPriceSpan.setSpan(new StyleSpan(Typeface.BOLD), 4, discountPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPriceSpan.setSpan(new RelativeSizeSpan(0.6f), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(discountPriceSpan);
        //返利
        TextView shareTxt = mView.findViewById(R.id.shareTxt);
        String fanliStringStr = Tools.getInstance().getShowNumStr32(jsonObject.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", fanliStringStr));
        LCObject currentUser = LCUser.getCurrentUser();
        int is_vip = 0;
        if (currentUser != null) {
            is_vip = currentUser.getInt("is_vip");
        }
        if (is_vip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView price = mView.findViewById(R.id.price);
        String originalPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(jsonObject.getDoubleValue("price")));
        SpannableString priceSpan = new SpannableString(originalPriceStr);
        priceSpan.setSpan(new StrikethroughSpan(), 3, originalPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(priceSpan);
        //店铺名
        TextView shopName = mView.findViewById(R.id.shopName);
        String shopNameStr = jsonObject.getString("shop_name");
        shopName.setText(shopNameStr);
    }


    protected void bindPostItem(LCObject post, BaseViewHolder helper) {
        //封面图
        ImageView itemImage = helper.getView(R.id.postImage);
        String image = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(post.getString("image"), Tools.getInstance().screenWidth * 2 / 5));
        int realWidth = Tools.getInstance().screenWidth * 2 / 5;
        int realHeight = Tools.getInstance().screenWidth * 2 / 5;
        if (fragment != null) {
            GlideApp.with(fragment).load(image).centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).override(realWidth, realHeight).into(itemImage);
        } else {
            GlideApp.with(context).load(image).centerCrop().override(realWidth, realHeight).into(itemImage);
        }
        //播放按钮
        ImageView play = helper.getView(R.id.play);
        String videoId = post.getString("videoid");
        if (videoId != null && videoId.length() >= 3) {
            play.setVisibility(View.VISIBLE);
        } else {
            play.setVisibility(View.INVISIBLE);
        }
        play.setVisibility(View.INVISIBLE);
        //预告标签
        Date now = new Date();
        TextView storeIsGood = helper.getView(R.id.store_is_good);
        // Same preview rule as bindItemImageAndTag: a quan_start_time later than now shows the
        // blue "预告" tag.
        if (post.getDate("quan_start_time") != null && post.getDate("quan_start_time").after(now)) {
            storeIsGood.setVisibility(View.VISIBLE);
            storeIsGood.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            storeIsGood.setText("预告");
        } else {
            storeIsGood.setVisibility(View.GONE);
        }
    }


    protected void bindProductItem(LCObject item, BaseViewHolder helper) {
        // Title, sales, price after coupon, coupon, rebate with a VIP style, original price and
        // shop name for the single-item row.
        String titleStr = item.getString("title");
        String itemUrl = item.getString("item_url");
        SpannableString titleSpan;
        // Only an item_url containing "tmall" adds the logo, unlike bindGoodsItem, which adds it
        // for any URL without "taobao".
        if (itemUrl != null && itemUrl.contains("tmall")) {
            titleSpan = new SpannableString("  " + titleStr);
            Drawable drawable;
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.tmalllogo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            drawable.setBounds(0, 0, 40, 40);
            titleSpan.setSpan(new CenterAlignImageSpan(drawable), 0, 1, DynamicDrawableSpan.ALIGN_BASELINE);
        } else {
            titleSpan = new SpannableString(titleStr);
        }
        //标题
        TextView title = helper.getView(R.id.title);
        title.setText(titleSpan);
        //销量
        TextView sale = helper.getView(R.id.sale);
        String saleStr = String.format(Locale.CHINESE, "已售%d件", item.getLong("sell_num"));
        // Sales of 10000 and above switch to ten-thousands: 25000 shows "已售2.5万".
        if (item.getLong("sell_num") >= 10000) {
            saleStr = String.format(Locale.CHINESE, "已售%.1f万", item.getLong("sell_num") / 10000.0);
        }
        sale.setText(saleStr);
        //券后价格
        TextView discountPrice = helper.getView(R.id.discount_price);
        String discountPriceStr = String.format(Locale.CHINESE, "券后 ¥ %s", Tools.getInstance().getShowNumStr(item.getDouble("discount_price")));
        SpannableString discountPriceSpan = new SpannableString(discountPriceStr);
        // "券后 ¥ " is five characters, so bold and 1.7x size start at index 5: in "券后 ¥ 19.9" the
        // enlarged run is "19.9".
        discountPriceSpan.setSpan(new StyleSpan(Typeface.BOLD) {
        }, 5, discountPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPriceSpan.setSpan(new RelativeSizeSpan(1.7f), 5, discountPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(discountPriceSpan);
        //优惠券
        TextView quanPrice = helper.getView(R.id.quan_price);
        // The coupon is shown as a whole number whatever its size, with no hiding for 0.
        String quanPriceStr = String.format(Locale.CHINESE, "%d元 券", item.getLong("quan_price"));
        quanPrice.setText(quanPriceStr);
        //返利
        TextView shareTxt = helper.getView(R.id.share_txt);
        String fanliStringStr = Tools.getInstance().getShowNumStr32(item.getDouble("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE, "预估返¥%s", fanliStringStr));
        LCObject currentUser = LCUser.getCurrentUser();
        int is_vip = 0;
        if (currentUser != null) {
            is_vip = currentUser.getInt("is_vip");
        }
        if (is_vip == 1) {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        } else {
            shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        TextView price = helper.getView(R.id.price);
        String originalPriceStr = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(item.getDouble("price")));
        SpannableString priceSpan = new SpannableString(originalPriceStr);
        priceSpan.setSpan(new StrikethroughSpan(), 3, originalPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(priceSpan);
        //商店名
        TextView shopName = helper.getView(R.id.shopName);
        shopName.setText(item.getString("shop_name"));
    }


    private void bindBannerItem(BaseViewHolder helper, HomeItem item) {

    }


    private void bindDividerItem(BaseViewHolder helper) {

    }


    private void bindFooterItem(BaseViewHolder helper, HomeItem item) {

    }


    private void bindLoadingItem(BaseViewHolder helper, HomeItem item) {

    }

    // convert() hands each item type to the bind method of its layout.
    private void bindViewType1(BaseViewHolder helper) { bindHeaderBanner(helper); }
    private void bindViewType2(BaseViewHolder helper) { bindMenuPics(helper); }
    private void bindViewType3(BaseViewHolder helper) { bindDividerItem(helper); }
    /**
     * Types 5 and 30 share a layout: this one fills cover and text, and type 30 fills only the
     * cover.
     */
    private void bindViewType5(BaseViewHolder helper, HomeItem item) { bindSingleItem(helper, item); }
    private void bindViewType6(BaseViewHolder helper, HomeItem item) { bindDoubleItem(helper, item); }
    private void bindViewType8(BaseViewHolder helper) { bindCategoryList(helper); }
    private void bindViewType10(BaseViewHolder helper) { bindEntryClicks(helper); }
    /**
     * Type 11 shares its layout with type 6, but bindDoubleCellItem also accepts the JSON shape.
     */
    private void bindViewType11(BaseViewHolder helper, HomeItem item) { bindDoubleCellItem(helper, item); }
    private void bindViewType13(BaseViewHolder helper, HomeItem item) { bindShopInfo(helper, item); }
    private void bindViewType14(BaseViewHolder helper, HomeItem item) { bindImage(helper, item); }
    private void bindViewType15(BaseViewHolder helper, HomeItem item) { bindUserAssets(helper, item); }
    private void bindViewType16(BaseViewHolder helper, HomeItem item) { bindHeaderShortcuts(helper, item); }
    private void bindViewType17(BaseViewHolder helper, HomeItem item) { bindCouponItem(helper, item); }
    private void bindViewType18(BaseViewHolder helper, HomeItem item) { bindFooterItem(helper, item); }
    private void bindViewType20(BaseViewHolder helper, HomeItem item) { bindCompareItem(helper, item); }
    private void bindViewType22(BaseViewHolder helper, HomeItem item) { bindLeanCloudItem(helper, item); }
    private void bindViewType24(BaseViewHolder helper) { bindClickListeners(helper); }
    private void bindViewType25(BaseViewHolder helper, HomeItem item) { bindPost(helper, item); }
    private void bindViewType27(BaseViewHolder helper, HomeItem item) { bindBannerItem(helper, item); }
    private void bindViewType28(BaseViewHolder helper, HomeItem item) { bindThreeItems(helper, item); }
    private void bindViewType29(BaseViewHolder helper, HomeItem item) { bindBannerAndMenu(helper, item); }
    private void bindViewType30(BaseViewHolder helper, HomeItem item) { bindPostImage(helper, item); }
    private void bindViewType31(BaseViewHolder helper) { bindGuideEntries(helper); }
    private void bindViewType32(BaseViewHolder helper, HomeItem item) { bindLoadingItem(helper, item); }
    private void bindViewType35(BaseViewHolder helper) { bindBottomClicks(helper); }
    /**
     * Type 36 reuses moments_cell with data from item.json instead of an LCObject.
     */
    private void bindViewType36(BaseViewHolder helper, HomeItem item) { bindJdItem(helper, item); }
    private void bindViewType37(BaseViewHolder helper, HomeItem item) { bindLiveNews(helper, item); }
    private void bindViewType38(BaseViewHolder helper) { bindNewbieGift(helper); }
    /**
     * Type 39 shares the header banner layout but fills it from the second ad lists.
     */
    private void bindViewType39(BaseViewHolder helper) { setupBanner(helper); }
    private void bindViewType40(BaseViewHolder helper) { setupTabs(helper); }
}
