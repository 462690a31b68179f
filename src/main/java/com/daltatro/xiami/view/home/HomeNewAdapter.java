package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.ali.auth.third.core.context.KernelContext;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.fulishe.XmCouponActivity;
import com.daltatro.xiami.view.jfb.AwardRecordActivity;
import com.daltatro.xiami.view.jfb.ScoreRecordActivity;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.jiukuai.VipWebView;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.util.BannerUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This is a multi-type home list in which each integer item type selects the layout inflated for a
 * FanliCell.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<FanliCell, BaseViewHolder> {
    // 缓存数据
    private List<LCObject> items = new ArrayList<>();
    private int categoryId = 0;
    private String category;
    String cachedShareImage;
    private Bitmap cachedBitmap;
    String shareText;
    private String lastGoodsId;
    String jdShareText;
    String cachedGoodsQr;
    private String cachedShareTitle;
    private Bitmap bgBitmap;
    private Fragment fragment;
    Context context;
    private JSONObject goodsInfo;
    public Banner banner, secondBanner;
    public ViewGroup gridMenu = null;
    int[] redPacketIcons = {R.drawable.redpacket1, R.drawable.redpacket2, R.drawable.redpacket3};
    public HomeNewAdapter(Context ctx, Fragment frag, int id, List<FanliCell> dataList) {
        super(dataList);
        new ArrayList<>();
        new ArrayList<>();
        this.context = ctx;
        this.fragment = frag;
        this.categoryId = id;
        fillPlaceholderItems();

        // Several types share one layout: 1 and 39, 6 and 11, 22 and 36, 5 and 30. Each type used
        // in the data must be registered here.
        addItemType(1, R.layout.home_new_banner_cell);
        addItemType(39, R.layout.home_new_banner_cell);
        addItemType(2, R.layout.home_new_menu_cell);
        addItemType(24, R.layout.home_buttons_cell);
        addItemType(38, R.layout.home_buttons_cell2);
        addItemType(40, R.layout.home_buttons_cell3);
        addItemType(31, R.layout.taobao_buttons_cell);
        addItemType(3, R.layout.home_new_text_cell);
        addItemType(5, R.layout.home_new_normal_cell);
        addItemType(37, R.layout.home_wire_cell);
        addItemType(6, R.layout.home_new_two_cell);
        addItemType(11, R.layout.home_new_two_cell);
        addItemType(8, R.layout.home_cat_cell);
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
        addItemType(22, R.layout.moments_cell);
        addItemType(36, R.layout.moments_cell);
        addItemType(25, R.layout.hdk_hhzc_cell);

        addItemType(28, R.layout.home_topic_cell);
        addItemType(29, R.layout.home_dynamic_menu_cell);
        addItemType(30, R.layout.home_new_normal_cell);
    }

    private void showRedPacketDialog(Activity activity, String msg) {
        // Math.random() is below 1, so the index is always 0 to length-1. For example, 0.99*3
        // truncates to 2.
        int rand = (int) (Math.random() * redPacketIcons.length);
        Dialog dialog = new Dialog(activity, R.style.edit_AlertDialog_style);
        dialog.setContentView(R.layout.fragment_hb);

        ImageView adImage = dialog.findViewById(R.id.ad_image);

        // The image is two thirds of the screen width and 1.65 times as tall. A 1080 px screen
        // gives 720 x 1188.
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
                dialog.dismiss();
                // 领取红包
                showRedPacketResult(activity, msg);
            }
        });

        // The window offset is applied after show(). A y of 40 shifts the dialog 40 px from its
        // gravity position.
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        //设置窗口位置
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.x = 0;
        wlp.y = 40;
        dialog.onWindowAttributesChanged(wlp);
        // With both cancel paths off, tapping the image is the only way out of the dialog.
        dialog.setCancelable(false);
        Tools.getInstance().playSound(R.raw.red);
    }
    // 领取红包结果
    private void showRedPacketResult(Activity activity, String msg) {
        // The image loads asynchronously and outside the activity's lifecycle, so the activity may
        // already be gone when the bitmap arrives.
        Glide.with(KernelContext.getApplicationContext()).asBitmap().load(R.drawable.redpacket_get_bg).into(new CustomTarget<Bitmap>() {
            @Override
            public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                // A dialog shown on a destroyed activity throws on show(), so the result dialog is
                // dropped in that case.
                if (activity.isDestroyed()) {
                    return;
                }
                Dialog dialog2 = new Dialog(activity, R.style.edit_AlertDialog_style);
                dialog2.setContentView(R.layout.fragment_hb2);

                // The server message is shown first, followed by a reminder to come back the next
                // day.
                String msg2 = String.format(Locale.CHINESE, "%s\n明天也要记得回来领礼包哦！", msg);
                TextView msgView = dialog2.findViewById(R.id.ad_text);
                msgView.setText(msg2);

                final ViewGroup adImageBg = dialog2.findViewById(R.id.ad_image_bg);

                // This uses the same sizing as the packet dialog so the result occupies the same
                // area.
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

                        LCUser user = LCUser.getCurrentUser();
                        if (user != null) {
                            // done() runs on both success and failure, because e1 is never
                            // checked; the refresh and the navigation below happen either way.
                            user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                @Override
                                public void done(LCObject object, LCException e1) {
                                    Tools.getInstance().needRefreshHomeNew = true;
                                    Tools.getInstance().refreshHomeNew();
                                    Tools.getInstance().refreshMeView();
                                    // The first matching keyword wins, so a message containing
                                    // both "金币" and "0元购" opens the 0元购 page. A message that
                                    // matches none only refreshes the views.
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
     * The claim runs from the onbind callback of setBindWx, never directly. Its outcome is shown
     * on the screen passed in as ctx.
     */
    private void claimNewbieGift(Context ctx, int index, int maxNum) {
        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
            @Override
            public void onbind() {

                // When index exceeds maxNum no server call is made; only the toast appears.
                if (index > maxNum) {
                    Tools.getInstance().ShowToast(ctx, "一天只能领一个，明天再领哈");
                } else {
                    Tools.getInstance().ShowHud(ctx);
                    Map<String, Object> parametersMap = new HashMap<>();
                    parametersMap.put("index", String.valueOf(index));

                    LCCloud.callFunctionInBackground("get_newbie_gift", parametersMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String result, LCException e) {
                            Tools.getInstance().HideHud();
                            if (e == null) {
                                // A null result, or one of two characters or fewer such as "{}",
                                // is treated as a network failure.
                                if (result != null && result.length() > 2) {
                                    JSONObject objectData = JSON.parseObject(result);
                                    int code = objectData.getIntValue("code");
                                    // The server's msg is passed through unchanged. Its keywords
                                    // later decide which page opens after the packet is claimed.
                                    if (code == 0) { // 领取成功
                                        showRedPacketDialog((Activity)context, objectData.getString("msg"));
                                    } else {
                                        Tools.getInstance().ShowToast(ctx, objectData.getString("msg"));
                                    }
                                } else {
                                    Tools.getInstance().ShowToast(ctx, "网络错误，请重试");
                                }
                            } else {
                                Tools.getInstance().ShowError((Activity)ctx, e);
                            }
                        }
                    }));
                }
            }
        }, (Activity) ctx);
    }

    private void bindHeaderBanner(BaseViewHolder holder) {
        banner = holder.getView(R.id.banner_1);
        // The holder can be bound again, so the carousel is stopped before it is reconfigured or
        // hidden.
        banner.stop();

        boolean bShowNewzero = false;
        // The new-user entry is only considered when join_wx_group is set. Without it the regular
        // carousel logic applies.
        if (Tools.getInstance().join_wx_group) {
            LCObject currUser = LCUser.getCurrentUser();
            // 判断是否新用户
            boolean isNewUser = false;
            if (currUser != null) {
                Date date = currUser.getCreatedAt();  //获取时间
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                int year = calendar.get(Calendar.YEAR);
                // Any account created after 2023 starts out as new, and the 3-day window below
                // then narrows that.
                if (year > 2023) {
                    isNewUser = true;
                }
                // 新用户时间3天
                if (isNewUser) {
                    // 3*24*3600*1000 = 259,200,000 ms fits in an int. The product stays within int
                    // range only up to 24 days, since 25 days is 2,160,000,000 ms.
                    if (new Date().getTime() - currUser.getCreatedAt().getTime() > 3*24*3600*1000) {
                        isNewUser = false;
                    }
                }
                // is_white 为 -1 时不展示
                if (isNewUser && currUser.getInt("is_white") != -1) {
                    boolean hasFenxiao = false;
                    // A user with at least one agent order never sees the entry.
                    if (currUser.getInt("agent_total_order_num") >= 1) {
                        hasFenxiao = true;
                    }
                    if (!hasFenxiao) {
                        String wechat_group_id = currUser.getString("wechat_group_id");
                        String admin_userid = currUser.getString("admin_userid");
                        // 没有所属群和管理员
                        boolean bNotFromNewbieGroup = (wechat_group_id == null || wechat_group_id.length() < 2) && (admin_userid == null || admin_userid.length() < 1);
                        // The entry also requires a nonzero zero_tuan_num.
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
            ImageView imgNewzero = holder.getView(R.id.newzero);
            Glide.with(context).load("https://static.shop.example/5522eddb8c8043f47b25d74dc6a2702a.jpg").into(imgNewzero);
            imgNewzero.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    Tools.getInstance().openKefu((Activity)context, "app_md");
                }
            });
            // When the entry shows, the carousel is hidden.
            banner.setVisibility(View.GONE);
        } else {
            if (Tools.getInstance().mAdPics.size() > 0) {
                banner.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = banner.getLayoutParams();
                // The carousel height is 30% of screen width, so a 1080 px screen gives 324 px.
                params.height = (int)(Tools.getInstance().screenWidth * 0.3);
                banner.setLayoutParams(params);

                List<String> images = new ArrayList<>();
                // The adapter gets its own list, so later changes to mAdPics do not alter the one
                // it holds.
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
                        // mAdUrl can be shorter than mAdPics. Clicks on pictures past its end do
                        // nothing.
                        if (position < Tools.getInstance().mAdUrl.size()) {
                            String url = Tools.getInstance().mAdUrl.get(position);
                            Tools.getInstance().handleAdClick(context, url);
                        }
                    }
                });
            } else {
                // An empty picture list hides the carousel entirely.
                banner.setVisibility(View.GONE);
            }
        }
    }

    final void copyShareLink(JSONObject callingData) {
        // A null cached link means none exists yet. This pass only starts generation and copies
        // nothing.
        if (cachedGoodsQr == null) {
            Tools.getInstance().ShowHud(context, "生成链接中");
            loginThenGeneratePoster(callingData);
        } else {
            String cmdStr = "";

            MMKV kv = MMKV.mmkvWithID("xmzk");
            boolean canFanliCircle = kv.getBoolean("jd_circle_share_fanli", false);
            JSONObject itemObj = callingData.getJSONObject("goods_info");
            if (canFanliCircle) {
                double price = itemObj.getDoubleValue("goods_price");
                // discount_price is read as an int, so a fractional discount is truncated: 19.9
                // becomes 19.
                double quanPrice = itemObj.getIntValue("discount_price");
                double rate = itemObj.getDoubleValue("commissionShare");
                double comm = (price - quanPrice) * rate / 100;
                // This shows 55% of the commission. With price 100, discount 20 and rate 10, that
                // is (100-20)*10/100 = 8, and 8*0.55 = 4.4.
                comm = comm * 0.55;
                String shortName = itemObj.getString("short_name");
                cmdStr = String.format(Locale.CHINESE, "%s\n【惠汪下单】再省%s元\n【下载链接】✅" + Tools.getInstance().download_url + "\n---------------\n限时秒杀:{购买链接}", shortName, Tools.getInstance().getShowNumStr2(comm));
            } else {
                String shortName = itemObj.getString("short_name");
                cmdStr = String.format(Locale.CHINESE, "%s\n---------------\n限时秒杀:{购买链接}", shortName);
            }
            // The link goes in by replace() after format(), so a '%' inside the link is never
            // parsed as a format specifier.
            cmdStr = cmdStr.replace("{购买链接}", cachedGoodsQr);
            //复制到粘贴板
            ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cmb.setPrimaryClip(ClipData.newPlainText("惠汪", cmdStr));
            Tools.getInstance().ShowToast(context, "已复制到粘贴板");
        }
    }

    final void copyShareCommand(JSONObject dataJson) {
        // Null data only shows a retry toast.
        if (dataJson == null) {
            Tools.getInstance().ShowToast(context, "错误，请重试");
        } else {
            // 还没有口令时先生成口令
            if (cachedShareImage == null) {
                Tools.getInstance().ShowHud(context, "生成口令中");
                generateShareCommand(dataJson);
            } else {
                MMKV kv = MMKV.mmkvWithID("xmzk");
                boolean canFanli = kv.getBoolean("circle_share_fanli", false);
                String cmdStr = "";

                if (!canFanli) {
                    String shortName = dataJson.getString("title");
                    // Both variants begin with a literal "0" before the title.
                    cmdStr = String.format(Locale.CHINESE, "0%s\n---------------\n{购买链接}", shortName);
                } else {
                    double price = dataJson.getDoubleValue("price");
                    // quan_price is read as an int, so a fractional coupon value is truncated
                    // before the subtraction.
                    double quanPrice = dataJson.getIntValue("quan_price");
                    double rate = dataJson.getDoubleValue("rate");
                    // price 50, quan_price 10, rate 20 gives (50-10)*20/100 = 8, and the text then
                    // shows 8*0.55 = 4.4.
                    double comm = (price - quanPrice) * rate / 100;
                    comm = comm * 0.55;
                    String shortName = dataJson.getString("title");
                    cmdStr = String.format(Locale.CHINESE, "0%s\n【惠汪下单】再省%s元\n【下载链接】✅" + Tools.getInstance().download_url + "\n---------------\n{购买链接}", shortName, Tools.getInstance().getShowNumStr2(comm));
                }
                // cachedShareImage is the text put in place of the link placeholder. It goes in
                // after format() so a '%' in it is never parsed as a format specifier.
                cmdStr = cmdStr.replace("{购买链接}", cachedShareImage);
                //复制到粘贴板
                ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("惠汪", cmdStr));
                Tools.getInstance().ShowToast(context, "口令已复制到粘贴板");
            }
        }
    }
}
