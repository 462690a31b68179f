package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import cn.leancloud.LCObject;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.widget.GlideApp;
import com.youth.banner.Banner;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Binds the home list's multi-type rows. Click handlers cast context to Activity, so the adapter
 * must be built with an Activity context, not an application context.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<HomeItem, BaseViewHolder> {

    Context context;
    private Fragment fragment;

    public Banner banner;
    public Banner secondBanner;

    private String cachedShareTitle;
    private Bitmap cachedBitmap;

    /**
     * Fills a coupon card from the goods record's "state". Only states 0 and -2 attach a click
     * listener; other states set text only.
     */
    private void bindCouponItem(BaseViewHolder holder, HomeItem item) {
        LCObject goods = item.goods;
        ViewGroup cardView = holder.getView(R.id.couponView);

        // The rule line shows use_price as a whole number and prize with one decimal, so a prize
        // of 5 appears as "5.0".
        int useP = goods.getInt("use_price");
        double prize = goods.getDouble("prize");
        TextView rule = holder.getView(R.id.quan_price);
        rule.setText(String.format(Locale.CHINESE, "下单金额满%d元奖%.1f元", useP, prize));

        TextView endTime = holder.getView(R.id.quan_end_time);
        TextView state = holder.getView(R.id.state);
        int gState = goods.getInt("state");
        if (gState == 0) {
            // This branch, and states 1, -1 and -2, format the date without a null check, so those
            // records must carry that date field.
            Date timeDate = goods.getDate("quan_end_time");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE);
            String end = sdf.format(timeDate.getTime());
            endTime.setText(String.format(Locale.CHINESE, "截止日期：%s", end));
            state.setText("未使用");
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
            // The countdown runs to seven days after use_time. A negative count, once those seven
            // days have passed, is clamped to 0.
            Calendar c = Calendar.getInstance();
            c.setTime(timeDate);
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

            // item_id2 wins over item_id only when it is non-empty.
            String item_id2 = goods.getString("item_id2");
            cardView.setTag(R.id.tag_first, (item_id2 != null && item_id2.length() >= 1) ? item_id2 : goods.getString("item_id"));

            // tag_second and tag_third are set only under this length > 5 check. The click handler
            // repeats the same check before parsing tag_third, so the two thresholds must stay
            // equal.
            String activity_id = goods.getString("activity_id");
            if (activity_id != null && activity_id.length() > 5) {
                cardView.setTag(R.id.tag_second, goods.getString("activity_id"));
                // The coupon price is stored as a String tag and parsed back to an int on click.
                cardView.setTag(R.id.tag_third, String.valueOf(goods.getInt("quan_price")));

            }
            // The handler reads its values from the view's tags at click time instead of capturing
            // goods.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String item_id = (String) v.getTag(R.id.tag_first);
                    String activity_id = (String) v.getTag(R.id.tag_second);
                    int quan_price = 0;
                    if (activity_id != null && activity_id.length() > 5) {
                        String quan_price_raw = (String) v.getTag(R.id.tag_third);
                        quan_price = Integer.parseInt(quan_price_raw);
                    }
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

    /**
     * Lays out two half-width cells. A non-null firstJson selects the JSON record path, otherwise
     * the LCObject goods path is used.
     */
    private void bindDoubleCellItem(BaseViewHolder holder, HomeItem item) {
        View leftCell = holder.getView(R.id.left_cell);
        // For example, a 1080 px screen gives each cell 540 px.
        int gewidth = (int) (Tools.getInstance().screenWidth / 2);
        if (item.firstJson != null) {
            if (item.firstJson.getString("image") != null) {
                bindJsonItem(item.firstJson, leftCell);
                ViewGroup.LayoutParams params = leftCell.getLayoutParams();
                params.width = gewidth;
                leftCell.setLayoutParams(params);
                // The record is kept as the view tag so the handler acts on the item bound when
                // the click happens.
                leftCell.setTag(item.firstJson);
                leftCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject e = (JSONObject) v.getTag();
                        String mall = e.getString("mall");
                        // Taobao items open by item_id alone, while jd, pdd and vip receive the
                        // whole record serialized as JSON. Any other mall value does nothing on
                        // click.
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
                // INVISIBLE rather than GONE keeps the empty cell's space, so the other cell keeps
                // its place and half width.
                leftCell.setVisibility(View.INVISIBLE);
            }

            // In the JSON path, the right cell is filled only when secondJson exists and has an
            // image.
            View rightCell = holder.getView(R.id.right_cell);
            if (item.secondJson != null && item.secondJson.getString("image") != null) {
                bindJsonItem(item.secondJson, rightCell);
                ViewGroup.LayoutParams params = rightCell.getLayoutParams();
                params.width = gewidth;
                rightCell.setLayoutParams(params);
                rightCell.setTag(item.secondJson);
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
            // In the goods path, a record without item_url leaves its cell hidden.
            if (item.goods.getString("item_url") != null) {
                bindItemImageAndTag(item.goods, leftCell);
                bindGoodsItem(item.goods, leftCell);
                ViewGroup.LayoutParams params = leftCell.getLayoutParams();
                params.width = gewidth;
                leftCell.setLayoutParams(params);
                leftCell.setTag(item.goods);
                leftCell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LCObject e = (LCObject) v.getTag();
                        Intent intent = new Intent(context, ItemDetailActivity.class);
                        intent.putExtra("item_id", e.getString("item_id"));
                        // Coupon extras are passed only when activity_id is longer than 10
                        // characters. Otherwise the detail page gets item_id alone.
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
            // secondGoods may be null for a row with a single item, which hides the right cell.
            if (item.secondGoods != null && item.secondGoods.getString("item_url") != null) {
                bindItemImageAndTag(item.secondGoods, rightCell);
                bindGoodsItem(item.secondGoods, rightCell);
                ViewGroup.LayoutParams params = rightCell.getLayoutParams();
                params.width = gewidth;
                rightCell.setLayoutParams(params);
                rightCell.setTag(item.secondGoods);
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

    /**
     * Loads the item image and sets the preview tag for one cell view.
     */
    private void bindItemImageAndTag(LCObject obj, View holder) {
        ImageView itemImageView = holder.findViewById(R.id.itemImage);
        String image_url = obj.getString("image");
        // When "image" is null, no load is started and the cell keeps whatever image it last
        // showed.
        if (image_url != null) {
            // The requested image width is half the screen, matching the cell width.
            image_url = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(image_url, (int) (Tools.getInstance().screenWidth / 2)));
            // The decode size is a little under half the screen, for example 1080 / 2.1 ≈ 514 px,
            // so the square image fits inside the cell.
            int imageDimen = (int) (Tools.getInstance().screenWidth / 2.1);
            // Loading through the fragment ties the request to the fragment's lifecycle. Without a
            // fragment, it falls back to the context.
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
        // The play icon is always hidden for these cells.
        playIcon.setVisibility(View.INVISIBLE);

        TextView tag = holder.findViewById(R.id.store_is_good);
        Date now = new Date();
        // Items whose coupon has not started yet are marked as a preview
        if (obj.getDate("quan_start_time") != null && obj.getDate("quan_start_time").after(now)) {
            // Visibility and background are set on every bind, so a recycled view does not keep a
            // stale tag.
            tag.setVisibility(View.VISIBLE);
            tag.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            tag.setText("预告");
        } else {
            tag.setVisibility(View.GONE);
        }
    }
}
