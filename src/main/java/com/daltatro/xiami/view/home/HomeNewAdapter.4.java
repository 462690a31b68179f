package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.view.itemDetail.CompareActivity;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.ks.KsItemDetailActivity;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.widget.GlideApp;
import java.util.Locale;

/**
 * Adapter for the home list's multi-type cells. The comparison-row binding below reads everything
 * from each cell's raw JSON string.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<FanliCell, BaseViewHolder> {

    Context context;
    private Fragment fragment;
    private int categoryId;

    String cachedShareImage;

    /**
     * Fills one comparison row from item.jsonStr. Records containing "promotion_rate" carry a
     * "mall" field, a "price" and a "coupon_discount". All other records use the default shape,
     * with "discount_price", "quan_price" and score fields. Any field that is missing keeps the
     * default set here.
     */
    private void bindCompareItem(BaseViewHolder helper, FanliCell item) {
        String heper = item.jsonStr;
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
        // This is a substring test on the raw text, not a key lookup. A default-shape record whose
        // text contains that word anywhere is read as the mall shape.
        if (heper.contains("promotion_rate")) {
            jsonObject = JSON.parseObject(heper);
            mall = jsonObject.getString("mall");
        } else {
            jsonObject1 = JSON.parseObject(heper);
        }
        // An exception part-way through stops filling at that field. The row is still drawn with
        // whatever values were set before it.
        try {
            if (mall.equals("pdd") && jsonObject != null) {
                //拼多多
                iamgStr = jsonObject.getString("image");
                sellNum = jsonObject.getIntValue("sell_num");
                mStoreRate = "拼多多";
                // The coupon amount is read as an integer. For example, price 59.9 and
                // coupon_discount 10 give 49.9.
                discountPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
                quanPrice = jsonObject.getIntValue("coupon_discount");
                price = jsonObject.getDoubleValue("price");
                title = jsonObject.getString("desc");
                // These scores arrive multiplied by 100. For example, avg_desc 480 is shown as
                // "4.8".
                mDescRate = String.format(Locale.CHINESE, "%.1f", jsonObject.getDoubleValue("avg_desc") / 100.0);
                mServiceRate = String.format(Locale.CHINESE, "%.1f", jsonObject.getDoubleValue("avg_serv") / 100.0);
                mDeliveryRate = String.format(Locale.CHINESE, "%.1f", jsonObject.getDoubleValue("avg_lgst") / 100.0);
            } else if (mall.equals("jd") && jsonObject != null) {
                iamgStr = jsonObject.getString("image");
                mStoreRate = "京东";
                discountPrice = jsonObject.getDoubleValue("price") - jsonObject.getIntValue("coupon_discount");
                quanPrice = jsonObject.getIntValue("coupon_discount");
                price = jsonObject.getDoubleValue("price");
                title = jsonObject.getString("desc");
                // Records from this mall carry no shop scores, so the row shows "-".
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
                // Default-shape scores are already on the display scale and are only rounded to
                // one decimal.
                mDescRate = String.format(Locale.CHINESE, "%.1f", jsonObject1.getDoubleValue("item_score"));
                mServiceRate = String.format(Locale.CHINESE, "%.1f", jsonObject1.getDoubleValue("service_score"));
                mDeliveryRate = String.format(Locale.CHINESE, "%.1f", jsonObject1.getDoubleValue("delivery_score"));
                String item_url = jsonObject1.getString("item_url");
                // The store label changes only when item_url mentions "tmall". Otherwise the
                // default label stays.
                if (item_url != null && item_url.contains("tmall")) {
                    mStoreRate = "天猫";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageView itemImage = helper.getView(R.id.itemImage);
        // Asks the image service for a width of a third of the screen, interlaced. The override
        // below decodes to the same size.
        String qiniuStr = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(iamgStr, Tools.getInstance().screenWidth / 3));

        int normalImageWidth = Tools.getInstance().screenWidth / 3;
        // Glide keeps its request in the view's plain tag. So the plain tag is cleared here, and
        // the row data goes under the keyed tag R.id.tag_first instead.
        itemImage.setTag(null);
        // Binds the load to the fragment's lifecycle when one is set, otherwise to the context.
        if (fragment != null) {
            GlideApp.with(fragment).load(qiniuStr).placeholder(R.drawable.pic_bg).override(normalImageWidth, normalImageWidth).into(itemImage);
        } else {
            GlideApp.with(context).load(qiniuStr).placeholder(R.drawable.pic_bg).override(normalImageWidth, normalImageWidth).into(itemImage);
        }
        itemImage.setTag(R.id.tag_first, heper);
        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the JSON from the tag rather than the captured item, so a recycled view
                // opens the row it currently shows.
                String data = (String) view.getTag(R.id.tag_first);
                JSONObject jsonObject = null;
                JSONObject jsonObject1 = null;
                String mall = "taobao";
                if (data.contains("promotion_rate")) {
                    jsonObject = JSON.parseObject(data);
                    mall = jsonObject.getString("mall");
                } else {
                    jsonObject1 = JSON.parseObject(data);
                }
                // Uses the same shape and mall split as the binding above. Each branch passes the
                // raw JSON as "data" and casts context to Activity.
                if (mall.equals("pdd") && jsonObject != null) {
                    //拼多多
                    Intent intent = new Intent(context, PDDItemDetailActivity.class);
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
                    // A non-empty item_id2 is preferred over item_id.
                    String itemId2 = jsonObject1.getString("item_id2");
                    if (itemId2 != null && itemId2.length() >= 1) {
                        intent.putExtra("item_id", itemId2);
                    } else {
                        intent.putExtra("item_id", jsonObject1.getString("item_id"));
                    }
                    String quanId = jsonObject1.getString("activity_id");
                    int mQuanPrice = jsonObject1.getIntValue("quan_price");
                    double discountPrice = jsonObject1.getDoubleValue("discount_price");
                    double mPrice = jsonObject1.getDoubleValue("price");
                    // Coupon extras are sent only when activity_id is longer than 10 characters.
                    // Otherwise the detail screen receives just item_id.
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
        // The delete icon is not a Glide target, so its plain tag can hold the JSON.
        delImage.setTag(heper);
        delImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Matches on the id from getItemIdByJsonStr, not on the full string. Only the
                // first match is removed. The break stops the loop before the shifted indices are
                // visited.
                String data = (String) view.getTag();
                String id = Tools.getInstance().getItemIdByJsonStr(data);
                for (int i = 0; i < Tools.getInstance().mCompareItems.size(); i++) {
                    String data2 = Tools.getInstance().mCompareItems.get(i);
                    String id2 = Tools.getInstance().getItemIdByJsonStr(data2);
                    if (id2.equals(id)) {
                        Tools.getInstance().mCompareItems.remove(i);
                        ((CompareActivity) context).refreshCompareList();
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
        // Zero sales, including records from malls that have no sell_num, are shown as "-".
        if (sellNum == 0) {
            mSaleTextView.setText("-");
        } else {
            mSaleTextView.setText(String.format(Locale.CHINESE, "%d", sellNum));
        }

        mDiscountPriceTextView = helper.getView(R.id.discount_price);
        mDiscountPriceTextView.setText(String.format(Locale.CHINESE, "%s元", Tools.getInstance().getShowNumStr(discountPrice)));

        // Despite its name, this variable shows the coupon amount here. It is reused for the title
        // at the end.
        mTitleTextView = helper.getView(R.id.quan_price);
        mTitleTextView.setText(String.format(Locale.CHINESE, "%d元", quanPrice));

        mPriceTextView = helper.getView(R.id.zhe);
        // Shown on a ten-point discount scale. For example, 85 against 100 is shown as 8.5.
        mPriceTextView.setText(String.format(Locale.CHINESE, "%.1f折", discountPrice / price * 10));
        mDescRateTextView = helper.getView(R.id.descRate);
        mDescRateTextView.setText(mDescRate);
        mServiceRateTextView = helper.getView(R.id.serviceRate);
        mServiceRateTextView.setText(mServiceRate);
        mDeliveryRateTextView = helper.getView(R.id.deliveryRate);
        mDeliveryRateTextView.setText(mDeliveryRate);
        mStoreRateTextView = helper.getView(R.id.storeRate);
        mStoreRateTextView.setText(mStoreRate);
        mTitleTextView = helper.getView(R.id.desc);
        mTitleTextView.setText(title);
    }
}
