package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.fulishe.PingfenActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.daltatro.xiami.widget.MenuViewGroup;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.listener.OnPageChangeListener;
import com.youth.banner.util.BannerUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Binds the home list's multi-type cells: the banner and image menu, a single image, the user's
 * coin and cash totals, a row of three entries, and goods details.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<FanliCell, BaseViewHolder> {

    private Fragment fragment;
    Context context;
    public Banner banner;
    public Banner secondBanner;
    public ViewGroup gridMenu;
    private int categoryId;

    // Banner轮播和菜单
    private void bindBannerAndMenu(BaseViewHolder helper, FanliCell item) {
        Banner bannerView = helper.getView(R.id.banner_1);
        // Stop any running loop before this view is rebound with a new adapter.
        bannerView.stop();
        if (Tools.getInstance().mActPics.size() > 0) {
            // The banner is 24% of the screen width less 3dp on each side. At density 3 on a
            // 1080px screen, that is (1080 − 18) × 0.24 = 254.88, truncated to 254px.
            int h = (int) ((Tools.getInstance().screenWidth - QiandaoUtil.dip2px(getContext(), 3) * 2) * 0.24);
            ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
            layoutParams.height = h;
            bannerView.setLayoutParams(layoutParams);

            // The banner gets its own copy, so later changes to mActPics do not alter the list it
            // shows.
            List<String> images = new ArrayList<>();
            images.addAll(Tools.getInstance().mActPics);
            GlideImageAdapter imageAdapter = new GlideImageAdapter(images);
            imageAdapter.scaleType = ImageView.ScaleType.FIT_CENTER;
            bannerView.setAdapter(imageAdapter)
                    .setBannerRound(BannerUtils.dp2px(10))
                    .setIndicator(new CircleIndicator(getContext()))
                    .start();
            bannerView.setLoopTime(2500);

            bannerView.setOnBannerListener(new OnBannerListener() {
                @Override
                public void OnBannerClick(Object data, int index) {
                    // mActUrl may be shorter than mActPics; a click on a picture with no matching
                    // URL does nothing.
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

        // menuHeight stays 0 when menuJson is null or has no "height", and then the whole menu is
        // hidden.
        double menuHeight = 0.0;
        if (Tools.getInstance().menuJson != null) {
            menuHeight = Tools.getInstance().menuJson.getDoubleValue("height");
            Tools.getInstance().menuJson.getString("bgcolor");
            String isColor = Tools.getInstance().menuJson.getString("iscolor");
            // Only "1" sets changecolor; nothing here sets it back to false.
            if (isColor != null && isColor.equals("1")) {
                Tools.getInstance().changecolor = true;
            }
        }

        gridMenu = helper.getView(R.id.gridmenu);
        MenuViewGroup imageLayout = helper.getView(R.id.imagelayout);
        if (menuHeight > 0) {
            gridMenu.setVisibility(View.VISIBLE);
            double actWidth = Tools.getInstance().screenWidth - BannerUtils.dp2px(40);
            // The menu's "height" is a ratio of the usable width. For example, with a screen width
            // of 1080px and 40dp = 120px, actWidth is 960; a height of 0.5 gives actHeight 480.
            int actHeight = (int) (menuHeight * actWidth);
            ViewGroup.LayoutParams layoutParams = imageLayout.getLayoutParams();
            layoutParams.height = actHeight;
            imageLayout.setLayoutParams(layoutParams);
            // Clear the old items first, or each rebind would stack a second set of images.
            imageLayout.removeAllViews();
            try {
                JSONArray menus = Tools.getInstance().menuJson.getJSONArray("menus");
                for (int i = 0; i < menus.size(); i++) {
                    JSONObject menu = menus.getJSONObject(i);
                    String image = menu.getString("image");
                    // Every menu value is a fraction. Width and x scale by actWidth, height and y
                    // by actHeight, so "left" holds the item's pixel width and "top" its pixel
                    // height. For example, width 0.25 × 960 = 240px.
                    int left = (int) (menu.getDoubleValue("width") * actWidth);
                    int top = (int) (menu.getDoubleValue("height") * actHeight);
                    String img = image;
                    // URLs containing "gif" load unchanged; all others ask for an image as wide as
                    // the item.
                    if (!img.contains("gif")) {
                        img = QiniuImageUtil.setWidth(image, left);
                    }
                    int x = (int) (menu.getDoubleValue("x") * actWidth);
                    int y = (int) (menu.getDoubleValue("y") * actHeight);

                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(left, top);
                    layoutParams2.setMargins(x, y, 0, 0);
                    ImageView main = new ImageView(context);
                    main.setTag(R.id.indexTag, i);
                    main.setScaleType(ImageView.ScaleType.FIT_XY);
                    main.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The index comes from the tag, and the menu list is read again at
                            // click time. The size check skips clicks when the current list is
                            // shorter than the one the views were built from.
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
                    RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(18));
                    // Load at the item's exact pixel size, with 18px rounded corners.
                    GlideApp.with(context).load(img).apply(options).override(left, top).into(main);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            gridMenu.setVisibility(View.GONE);
        }
    }

    private void bindImage(BaseViewHolder helper, FanliCell item) {
        LCObject tb = item.first;
        ImageView adView = helper.getView(R.id.image);
        Glide.with(context).load(QiniuImageUtil.setWidth(tb.getString("image"), Tools.getInstance().screenWidth)).into(adView);
    }

    private void bindUserAssets(BaseViewHolder helper, FanliCell item) {
        LCObject user = LCUser.getCurrentUser();
        long xiamiCoin = 0;
        double cashCoin = 0.0;
        if (user != null) {
            // With no logged-in user, both counters show zero ("0" and "0.00").
            xiamiCoin = user.getLong("score");
            cashCoin = user.getDouble("cash");
        }

        TextView xiaminum = helper.getView(R.id.xiaminum);
        xiaminum.setText(String.valueOf(xiamiCoin));
        ViewGroup xiamiLayout = helper.getView(R.id.xiami);
        xiamiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().ShowDialogOneBtnContentLeft(context, "10惠汪 = 1元",
                        "来源:\n1.购物\n2.拼团失败\n3.关注公众号等\n\n使用:\n1.兑换惠汪红包券\n2.兑换所有惠汪中的商品");
            }
        });
        TextView cashnum = helper.getView(R.id.cashnum);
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
        // Only tag 2 (App rating) reacts; other tags do nothing. The context must be an Activity,
        // or the casts throw ClassCastException.
        if (tag == 2) {
            LoginUtils.setIlogin(new LoginUtils.ILogin() {
                @Override
                public void onlogin() {
                    LCObject user = LCUser.getCurrentUser();
                    // A "pingfen" value of "1" means the user has already rated, so only a toast
                    // is shown.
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

    private void bindThreeItems(BaseViewHolder helper, FanliCell item) {
        LCObject one = item.first;
        TextView oneTitle = helper.getView(R.id.one_title);
        oneTitle.setText(one.getString("title"));
        TextView oneDesc = helper.getView(R.id.one_desc);
        oneDesc.setText(one.getString("desc"));
        ImageView oneImage = helper.getView(R.id.one_image);
        String image = QiniuImageUtil.setWidth(one.getString("image"), Tools.getInstance().screenWidth / 3);
        image = QiniuImageUtil.setInterlace(image);
        // Each thumbnail is a square one third of the screen width.
        int s = Tools.getInstance().screenWidth / 3;
        // When there is a fragment, Glide ties the request to its lifecycle; otherwise it uses the
        // context.
        if (fragment != null) {
            GlideApp.with(fragment).load(image).placeholder(R.drawable.pic_bg).override(s, s).into(oneImage);
        } else {
            GlideApp.with(context).load(image).placeholder(R.drawable.pic_bg).override(s, s).into(oneImage);
        }
        ViewGroup one_layout = helper.getView(R.id.one);
        // The tag holds the object's "tag" value as an Integer; the click handler casts it back.
        one_layout.setTag(one.getInt("tag"));
        one_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleRatingClick((Integer) v.getTag());
            }
        });

        LCObject two = item.second;
        ViewGroup two_layout = helper.getView(R.id.two);
        if (two != null) {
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
            // INVISIBLE, not GONE, keeps the empty slot's space, so the shown items keep their
            // place in the row.
            two_layout.setVisibility(View.INVISIBLE);
        }

        LCObject three = item.third;
        ViewGroup three_layout = helper.getView(R.id.three);
        if (three != null) {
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
        TextView title = holder.findViewById(R.id.title);
        String url = tb.getString("item_url");
        String t = tb.getString("title");
        if (t == null) t = "";
        SpannableString spannableString;
        // A null URL or one containing "taobao" gets plain text. Any other URL gets the logo drawn
        // over the first of two leading spaces.
        if (url != null && !url.contains("taobao")) {
            spannableString = new SpannableString("  " + t);
            Drawable drawable;
            if (context != null) {
                drawable = context.getResources().getDrawable(R.drawable.tmalllogo);
            } else {
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            // The logo is drawn at a fixed 40×40 px.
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
        // 10000 or more switches to units of 万 with one decimal. For example, 12345 shows
        // "已售1.2万".
        if (tb.getLong("sell_num") >= 10000) {
            sale.setText(String.format(Locale.CHINESE, "已售%.1f万", tb.getLong("sell_num") / 10000.0));
        }

        TextView quanPrice = holder.findViewById(R.id.quanPrice);
        ImageView quanBg = holder.findViewById(R.id.quanbg);
        // A coupon value below 1 hides both the badge and its text.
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
        // Bold starts at index 4, after "券后¥ " (券, 后, ¥ and a space), so only the amount is bold;
        // the 0.6 size covers indexes 0–2, "券后¥". For example, "19.9" gives "券后¥ 19.9" with "19.9"
        // in bold.
        ss.setSpan(span, 4, mess.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.6f);
        ss.setSpan(sizeSpan, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(ss);

        TextView xiami = holder.findViewById(R.id.shareTxt);
        String fanli = Tools.getInstance().getShowNumStr32(tb.getDouble("fanli"));
        xiami.setText(String.format(Locale.CHINESE, "预估返¥%s", fanli));
        LCObject user = LCUser.getCurrentUser();
        int canfanli = 0;
        if (user != null) {
            // With no user logged in, canfanli stays 0, so the non-VIP style is used. Only is_vip
            // == 1 gets gold.
            canfanli = user.getInt("is_vip");
        }
        if (canfanli == 1) {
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
        // "原价 " takes indexes 0–2, so the strikethrough covers only the price digits.
        spanString.setSpan(span2, 3, originalPrice.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(spanString);

        TextView shopName = holder.findViewById(R.id.shopName);
        shopName.setText(tb.getString("shop_name"));
    }
}
