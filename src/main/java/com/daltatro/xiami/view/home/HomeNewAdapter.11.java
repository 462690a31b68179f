package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.ImageUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QRCodeUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.fulishe.XmCouponActivity;
import com.daltatro.xiami.view.jfb.AwardRecordActivity;
import com.daltatro.xiami.view.jfb.ScoreRecordActivity;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.jiukuai.VipWebView;
import com.daltatro.xiami.widget.GlideApp;
import com.youth.banner.util.BannerUtils;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Multi-type adapter for the home feed rows. The context is cast to Activity for starting pages
 * and for the bind, login and share helpers, so it must be an Activity.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<FanliCell, BaseViewHolder> {
    Context context;

    String couponLink;
    /**
     * Sent to the short-link cloud function as "taokouling".
     */
    String cachedShareImage;
    /**
     * Holds the short URL returned by "get_short_url". The poster's QR code encodes it, so it must
     * be set before createPosterImage runs.
     */
    private String cachedShareTitle;
    /**
     * Rebuilt in place by every drawing step of the poster, so it ends up holding the finished
     * image.
     */
    private Bitmap cachedBitmap;
    String cacheKey;
    private List<LCObject> items;
    private Fragment hostFragment;

    /**
     * Draws the seven-day newbie reward strip. If fragment or holder is null, the strip is hidden
     * instead, and vpGroup must be non-null for that to happen. In the drawing path, vpGroup is
     * dereferenced directly. Images are bound to hostFragment, not to the fragment argument.
     */
    private void setupNewbieMissions(Fragment fragment, String missionsStr, BaseViewHolder holder, ViewGroup vpGroup, int currentDay) {
        if (fragment != null && holder != null) {
            int topMargin = BannerUtils.dp2px(8);
            int screenWidth = Tools.getInstance().screenWidth;
            // The strip is the screen width less 8dp on each side, at a 0.33 ratio. For example,
            // at 1080px and 3x density, width = 1080 - 48 = 1032 and height = 340.
            int width = screenWidth - (2 * topMargin);
            int height = (int) (width * 0.33);

            ViewGroup.LayoutParams wrap = vpGroup.getLayoutParams();
            wrap.height = height;
            vpGroup.setLayoutParams(wrap);

            ViewGroup vpRed = holder.getView(R.id.newbie_red_vp);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vpRed.getLayoutParams();
            // The reward row starts 43% of the way down the strip (146px in the example above).
            layoutParams.topMargin = (int) (height * 0.43);
            vpRed.setLayoutParams(layoutParams);

            ImageView newbieBg = holder.getView(R.id.newbie_bg);
            int paperWidth = Tools.getInstance().screenWidth - (2 * topMargin);
            GlideApp.with(hostFragment).load(R.drawable.newbie_bg3).override(paperWidth, (int) (paperWidth * 0.33)).into(newbieBg);
            // The loop below reads indexes 0 to 6, so the array needs seven status entries.
            JSONArray missions = JSON.parseArray(missionsStr);

            int padding = BannerUtils.dp2px(12);
            // Seven equal cells across the screen less 12dp per side. At 1080px and 3x density,
            // (1080 - 72) / 7 = 144 wide and 172 high.
            int cellWidth = (Tools.getInstance().screenWidth - (2 * padding)) / 7;
            int cellHeight = (int) (cellWidth * 1.2);

            int[] vpIds = {R.id.mission_1, R.id.mission_2, R.id.mission_3, R.id.mission_4, R.id.mission_5, R.id.mission_6,
                    R.id.mission_7};

            int[] ivIds = {R.id.mission_red_1, R.id.mission_red_2, R.id.mission_red_3, R.id.mission_red_4, R.id.mission_red_5,
                    R.id.mission_red_6, R.id.mission_red_7};
            int[] txtIds = {R.id.mission_txt_1, R.id.mission_txt_2, R.id.mission_txt_3, R.id.mission_txt_4, R.id.mission_txt_5,
                    R.id.mission_txt_6, R.id.mission_txt_7};
            // Parallel to the three id arrays: label i belongs to day i.
            String[] txtStrs = {"0元购", "0.2元", "888\n金币", "0.5元\n红包券", "0.3元", "3元\n红包券", "0.5元"};

            for (int i = 0; i < 7; i++) {
                ViewGroup viewGroup = holder.getView(vpIds[i]);
                ViewGroup.LayoutParams layoutParams1 = viewGroup.getLayoutParams();
                layoutParams1.width = cellWidth;
                layoutParams1.height = cellHeight;
                viewGroup.setLayoutParams(layoutParams1);

                ImageView iv = holder.getView(ivIds[i]);

                // Status 0 on a day already reached shows the animated claimable image. Status 1
                // shows the claimed image with its reward label. Anything else, including status 0
                // on a later day, shows the plain image.
                if (missions.getIntValue(i) == 0 && i <= currentDay) {
                    GlideApp.with(hostFragment).asGif().load("https://static.shop.example/1658729877534.gif").override(cellWidth, cellHeight).into(iv);
                } else if (missions.getIntValue(i) == 1) {
                    GlideApp.with(hostFragment).load("https://static.shop.example/newbie_red_off.jpg").override(cellWidth, cellHeight).into(iv);
                    TextView textView = holder.getView(txtIds[i]);
                    textView.setText(txtStrs[i]);
                    textView.setTextSize(9);
                    textView.setTypeface(Typeface.DEFAULT_BOLD);
                    textView.setTextColor(ContextCompat.getColor(context, R.color.red));
                    RelativeLayout.LayoutParams txtLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
                    txtLayoutParams.topMargin = (int) (cellHeight * 0.15);
                    // Without removing the bottom alignment, the top margin would not pull the
                    // label up to 15% of the cell height.
                    txtLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    textView.setLayoutParams(txtLayoutParams);
                } else {
                    GlideApp.with(hostFragment).load("https://static.shop.example/newbie_red_on.png").override(cellWidth, cellHeight).into(iv);
                }

                // The click handler reads these tags rather than loop variables. tag_first holds
                // the status, which is read back below as "day".
                iv.setTag(R.id.tag_first, missions.getIntValue(i));
                iv.setTag(R.id.tag_second, i);
                iv.setTag(R.id.tag_third, currentDay);

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickv) {
                        // The click only acts once the WeChat bind check reports bound.
                        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                            @Override
                            public void onbind() {
                                int index = (int) clickv.getTag(R.id.tag_second);
                                int day = (int) clickv.getTag(R.id.tag_first);
                                int currentDay = (int) clickv.getTag(R.id.tag_third);

                                // A mission with status 1 opens the page of its reward; any other status claims it
                                if (day == 1) {
                                    // The index matches the labels: 0 is the zero-price buy page,
                                    // 1/4/6 are cash rewards, 2 is coins, and 3/5 are coupons.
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
                                    // Any status other than 1 is sent to claim with the cell index
                                    // and the current day.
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

    /**
     * Dispatches on view type. Types not listed are left as inflated, with no binding.
     */
    @Override
    protected void convert(BaseViewHolder helper, FanliCell item) {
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
        // Nothing happens until the login callback runs with this item.
        LoginUtils.setIlogin(new JdUrlLoginCallback(this, itemVo), (Activity) context);
    }

    /**
     * Builds the share poster on the template image. All coordinates are laid out for an
     * 800px-wide template and multiplied by scaleFactor. Layers are drawn in order, so each later
     * one sits on top.
     */
    protected void createPosterImage(JSONObject itemVo, String couponUrl, String copyText, View anchorView) {
        // The product image is requested at 600px wide through the Qiniu resize helper.
        GlideApp.with(context).asBitmap().load(QiniuImageUtil.setWidth(itemVo.getString("image"), 600))
                .into(new CustomTarget<Bitmap>() {

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // On failure no poster or popup is shown, only the toast.
                        Tools.getInstance().ShowToast(context, "生成图片失败");
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        Resources res = context.getResources();
                        cachedBitmap = BitmapFactory.decodeResource(res, R.drawable.wechatimg);
                        // For example, a template decoded at 1200px wide gives 1.5, so the QR code
                        // is 330px square at (795, 1725).
                        float scaleFactor = (float) (cachedBitmap.getWidth() / 800.0);
                        String itemUrl = itemVo.getString("item_url");
                        // Any item_url containing "tmall" gets the Tmall logo. A null or other URL
                        // gets the Taobao one.
                        String platform = itemUrl != null && itemUrl.contains("tmall") ? "天猫" : "淘宝";
                        Bitmap logo = platform.contains("天猫") ? BitmapFactory.decodeResource(res, R.drawable.tmalllogo)
                                : BitmapFactory.decodeResource(res, R.drawable.taobaologo);
                        int logoSize = (int) (40 * scaleFactor);
                        logo = ImageUtil.scaleImage(logo, logoSize, logoSize);
                        // The logo sits at (60, 55). The title drawn later at (60, 50) starts with
                        // six spaces so its text clears the logo.
                        cachedBitmap = ImageUtil.createWaterMaskImage(cachedBitmap, logo, 60 * scaleFactor, 55 * scaleFactor);

                        Bitmap qrBitmap = QRCodeUtil.createQRCodeBitmap(cachedShareTitle, (int) (220 * scaleFactor),
                                (int) (220 * scaleFactor));
                        cachedBitmap = ImageUtil.createWaterMaskImage(cachedBitmap, qrBitmap, 530 * scaleFactor,
                                1150 * scaleFactor);
                        Bitmap productImg = ImageUtil.scaleImage(resource, (int) (780 * scaleFactor), (int) (780 * scaleFactor));
                        cachedBitmap = ImageUtil.createWaterMaskImage(cachedBitmap, productImg, 10 * scaleFactor, 340 * scaleFactor);

                        String title = itemVo.getString("title");
                        // Titles over 32 characters keep their first 33. A 40-character title
                        // becomes 33 characters.
                        if (title.length() > 32) {
                            title = title.substring(0, 33);
                        }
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
                        // The red flag must be drawn before the centred price, or it would cover
                        // the price.
                        logo = BitmapFactory.decodeResource(res, R.drawable.red_flag);
                        logo = ImageUtil.scaleImage(logo, (int) (342.0 * scaleFactor), (int) (scaleFactor * 174.0));
                        cachedBitmap = ImageUtil.createWaterMaskImage(cachedBitmap, logo, 458 * scaleFactor, 910 * scaleFactor);
                        cachedBitmap = ImageUtil.drawTextToBitmapCenter(cachedBitmap,
                                Tools.getInstance().getShowNumStr(itemVo.getDoubleValue("discount_price")),
                                493 * scaleFactor, 970 * scaleFactor, (int) (75 * scaleFactor), Color.WHITE,
                                (int) (300 * scaleFactor), true);
                        // The popup is shown only after the poster is fully drawn.
                        showSharePopup(anchorView, itemVo, couponUrl, copyText);
                    }

                });
    }

    /**
     * Asks the "get_short_url" cloud function for a short link. On success it stores the link in
     * cachedShareTitle and opens the popup.
     */
    protected void createShortLinkShare(JSONObject itemVo, String couponUrl, String copyText, View anchorView) {
        Map<String, Object> params = new HashMap<>();
        params.put("title", itemVo.getString("title"));
        params.put("image", itemVo.getString("image"));
        params.put("quan_url", cacheKey);
        // The coupon value is sent as an int, so 10.5 becomes "10". The price keeps its decimals.
        params.put("quan_price", "" + itemVo.getIntValue("quan_price"));
        params.put("price", "" + itemVo.getDoubleValue("price"));
        params.put("taokouling", cachedShareImage);
        params.put("item_id", itemVo.getString("item_id"));
        params.put("pid", couponLink);

        double rate = itemVo.getDoubleValue("tkRate");
        // Commission = (price - int coupon) × rate% × 0.55. For example, price 59.9, coupon 10 and
        // rate 20 give 49.9 × 0.2 × 0.55 = 5.489.
        double profit = (itemVo.getDoubleValue("price") - itemVo.getIntValue("quan_price")) * rate / 100 * 0.55;

        params.put("commission", Tools.getInstance().getShowNumStr(profit));

        LCCloud.callFunctionInBackground("get_short_url", params).subscribe(ObserverBuilder
                .buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String str, LCException e) {
                        // A null result or the literal "no" counts as failure. The exception
                        // itself is not inspected.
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
        BuyUtil.getGaoyong((Activity) context, itemVo, "share", new QuanCallback(this, itemVo));
    }

    protected void shareGaoyongWithView(JSONObject itemVo, String couponUrl, String copyText, View anchorView) {
        BuyUtil.getGaoyong((Activity) context, itemVo, "share", new QuanShareCallback(this, itemVo,
                anchorView, couponUrl, copyText));
    }

    /**
     * Adds the same zero-priced object three times. Changing one entry changes all three.
     */
    protected void fillPlaceholderItems() {
        LCObject placeholder = new LCObject("item");
        placeholder.put("price", 0);
        placeholder.put("sell_num", 0);
        items.add(placeholder);
        items.add(placeholder);
        items.add(placeholder);
    }

}
