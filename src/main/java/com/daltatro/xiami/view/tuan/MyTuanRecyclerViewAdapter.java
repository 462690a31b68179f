/*
 * Shows the signed-in user's group-buy orders as cards and opens the matching product page when
 * one is tapped. RecyclerView calls onCreateViewHolder and onBindViewHolder, which hand off to
 * newViewHolder and bindCell. bindCell fills the card through bindItemView and stores the order on
 * the view as its tag. A tap resolves the order's item_id through three sources in turn: the
 * "item" class, then the "search_item" class, then the "get_item_info" cloud function. The first
 * one that yields a product opens ItemDetailActivity. The items list belongs to the caller; the
 * adapter reads it on every bind and count and never copies it.
 */
package com.daltatro.xiami.view.tuan;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.iwgang.countdownview.CountdownView;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVCloud;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FunctionCallback;
import com.avos.avoscloud.GetCallback;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.GlideApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MyTuanRecyclerViewAdapter extends RecyclerView.Adapter<MyTuanRecyclerViewAdapter.ViewHolder> {

    private Context context;
    private Fragment fragment;
    /**
     * The list the caller passed in, used as is; after changing it, the caller must call a notify
     * method so the rows stay in step with it.
     */
    public List<AVObject> items;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Delegates so that bindCell can be overridden or called directly with the same behaviour
        // as a normal RecyclerView bind.
        bindCell(holder, position);
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public MyTuanRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }

    public ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot is required because RecyclerView adds the row view to its
        // parent itself; attaching it here would throw when RecyclerView adds it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.tuan_my_cell, parent, false);
        return new ViewHolder(view);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void bindCell(final ViewHolder holder, int ind) {
        final View v = holder.cellView;
        AVObject tuanOrder = items.get(ind);
        bindItemView(tuanOrder, v);

        // The click handler reads the order back from the tag, not from the captured position, so
        // a recycled row always opens the order it was most recently bound to.
        v.setTag(tuanOrder);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AVObject item = (AVObject) v.getTag();
                final String itemId = item.getString("item_id");

                // The progress overlay shown here is hidden on every path that ends the lookup:
                // either error branch, the cloud-function callback, and both branches that open
                // the detail page.
                Tools.getInstance().ShowHud(context);

                // The first source is the "item" class, newest first, so duplicate item_id rows
                // resolve to the most recent one.
                AVQuery<AVObject> query = new AVQuery<>("item");
                query.whereEqualTo("item_id", itemId);
                query.orderByDescending("createdAt");
                query.getFirstInBackground(new GetCallback<AVObject>() {
                    @Override
                    public void done(final AVObject object, AVException e) {
                        // A failed query ends here; an empty result falls through to the next
                        // source.
                        if (e != null && e.getCode() != AVException.OBJECT_NOT_FOUND) {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowError(context, e);
                            return;
                        }
                        // If there are no matching objects, 'object' will be null.
                        if(object==null){
                            // Only reached when "item" had no match; the "search_item" class is
                            // tried next with the same filter and order.
                            AVQuery<AVObject> query = new AVQuery<>("search_item");
                            query.whereEqualTo("item_id", itemId);
                            query.orderByDescending("createdAt");
                            query.getFirstInBackground(new GetCallback<AVObject>() {
                                @Override
                                public void done(final AVObject object, AVException e) {
                                    if (e != null && e.getCode() != AVException.OBJECT_NOT_FOUND) {
                                        Tools.getInstance().HideHud();
                                        Tools.getInstance().ShowError(context, e);
                                        return;
                                    }
                                    if(object==null){
                                        // The last source is the cloud function, which takes the
                                        // id under the key "itemid", not "item_id".
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("itemid", itemId);
                                        AVCloud.callFunctionInBackground("get_item_info", map, new FunctionCallback<String>() {
                                            @Override
                                            public void done(String object, AVException e) {
                                                Tools.getInstance().HideHud();

                                                // A null reply or the literal string "error" counts
                                                // as failure, the same as an exception; each failure
                                                // path shows the same toast.
                                                if(e==null && object!=null && !object.equals("error")){
                                                    try {
                                                        JSONObject returnObj = JSONObject.parseObject(object);
                                                        int errCode = returnObj.getIntValue("code");

                                                        // Only a reply code of 0 is treated as success, and
                                                        // any other code shows the toast. A success builds a
                                                        // local search_item object from the reply, with the
                                                        // fields the detail page reads from the other two
                                                        // sources.
                                                        if(errCode==0) {
                                                            JSONObject data = returnObj.getJSONObject("data");
                                                            AVObject searchItem = new AVObject("search_item");
                                                            searchItem.put("image", data.getString("pictUrl"));
                                                            int quanPriceInt = data.getIntValue("couponAmount");

                                                            searchItem.put("quan_price", quanPriceInt);
                                                            searchItem.put("price", data.getDouble("zkPrice"));
                                                            // The discounted price is the listed price minus the
                                                            // coupon amount. For example, a zkPrice of 39.9 and
                                                            // a couponAmount of 10 give 29.9.
                                                            searchItem.put("discount_price", data.getDouble("zkPrice")-quanPriceInt);
                                                            searchItem.put("sell_num", data.getIntValue("volume"));
                                                            searchItem.put("title", data.getString("auctionTitle"));
                                                            searchItem.put("taobao_title", data.getString("auctionTitle"));
                                                            searchItem.put("desc", "");

                                                            searchItem.put("item_url", "https://detail.tmall.com/item.htm?id="+data.getString("auctionId"));
                                                            searchItem.put("item_id", data.getString("auctionId"));
                                                            searchItem.put("activity_id", "");
                                                            searchItem.put("tkRate", data.getDoubleValue("tkRate"));

                                                            // Each launch checks that the activity is still
                                                            // alive, because the network callbacks can arrive
                                                            // after the user has left the screen.
                                                            if(!Tools.getInstance().isActivityDestory((Activity) context)){
                                                                Intent intent = new Intent(context, ItemDetailActivity.class);
                                                                // All three launch paths pass the product under the
                                                                // same "data" extra, so the detail page gets the
                                                                // same extra key whichever source answered.
                                                                intent.putExtra("data", searchItem);
                                                                context.startActivity(intent);

                                                                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                            }
                                                        }else{
                                                            Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                                        }
                                                    }catch (JSONException e1) {
                                                        e1.printStackTrace();
                                                        Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                                    }
                                                }else{
                                                    Tools.getInstance().ShowToast(context, "该商品的优惠已经结束，无法再购买了");
                                                }
                                            }
                                        });
                                    }else{
                                        Tools.getInstance().HideHud();
                                        if(!Tools.getInstance().isActivityDestory((Activity) context)){
                                            Intent intent = new Intent(context, ItemDetailActivity.class);
                                            intent.putExtra("data", object);
                                            context.startActivity(intent);

                                            ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                        }
                                    }
                                }
                            });
                        }else{
                            Tools.getInstance().HideHud();
                            if(!Tools.getInstance().isActivityDestory((Activity) context)){
                                Intent intent = new Intent(context, ItemDetailActivity.class);
                                intent.putExtra("data", object);
                                context.startActivity(intent);

                                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            }
                        }
                    }
                });
            }
        });


    }

    /**
     * Fills one recycled cell with the image, title, prices and a status line chosen by the
     * order's state. Every view it touches is reset here, so no value from a previous order is
     * left behind.
     */
    protected void bindItemView(AVObject oneItem, View v) {
        ImageView itemImage = (ImageView) v.findViewById(R.id.itemImage);
        String imageUrl = oneItem.getString("image");
        // URLs of length 0 or 1 are treated as missing and get the placeholder image.
        if(imageUrl!=null && imageUrl.length()>1){
            // The image is requested at one third of the screen width. For example, a screenWidth
            // of 1080 gives 360 px for both the request and the view size.
            imageUrl = QiniuImageUtil.setWidth(imageUrl, Tools.getInstance().screenWidth/3);
            imageUrl = QiniuImageUtil.setInterlace(imageUrl);

            int radius = 20;
            int width = Tools.getInstance().screenWidth/3;
            int height = Tools.getInstance().screenWidth/3;
            //使用Transformation
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(radius));
            // When a fragment is given, Glide is bound to its lifecycle so the load stops with the
            // fragment; otherwise it is bound to the context.
            if(fragment!=null) {
                GlideApp.with(fragment).load(imageUrl).override(width, height).apply(options).placeholder(R.drawable.pic_bg).into(itemImage);
            }else{
                GlideApp.with(context).load(imageUrl).override(width, height).apply(options).placeholder(R.drawable.pic_bg).into(itemImage);
            }
        }else{
            itemImage.setImageResource(R.drawable.pic_bg);
        }
        // The square size is applied in both branches, so placeholder cells are laid out at the
        // same size as cells with loaded images.
        int width = Tools.getInstance().screenWidth/3;
        ViewGroup.LayoutParams layoutParams = itemImage.getLayoutParams();
        layoutParams.height = width;
        layoutParams.width = width;
        itemImage.setLayoutParams(layoutParams);

        TextView itemName = (TextView) v.findViewById(R.id.itemName);
        itemName.setText(oneItem.getString("title"));
        TextView price = (TextView) v.findViewById(R.id.price);
        double dPrice = oneItem.getDouble("price");
        price.setText(String.format(Locale.CHINESE, "原价: ¥%.1f", dPrice));

        TextView pinPrice = (TextView) v.findViewById(R.id.pinPrice);
        double dPinPrice = oneItem.getDouble("pin_price");
        String pinPriceStr = String.format(Locale.CHINESE, "%.1f", dPinPrice);

        // The reward amount is formatted by Tools.getShowNumStr2, while the group price always
        // keeps one decimal, for example 12.5.
        String pinPriceText = String.format(Locale.CHINESE, "拼团价: ¥%s  如成功奖励：¥%s", pinPriceStr, Tools.getInstance().getShowNumStr2(oneItem.getDouble("income")));
        SpannableString sb1 = new SpannableString(pinPriceText); // 字体
        // Offset 6 is the length of the prefix before the number. With pinPriceStr = "12.5", the
        // bold and enlarged span covers characters 6 to 10. Changing the prefix text means changing
        // this offset.
        sb1.setSpan( new StyleSpan(Typeface.BOLD){}, 6, pinPriceStr.length() + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb1.setSpan(new RelativeSizeSpan(1.6f), 6, pinPriceStr.length() + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        pinPrice.setText(sb1);

        CountdownView countdownView = (CountdownView) v.findViewById(R.id.cv_countdownView);
        // The countdown is hidden first because a recycled cell may still show a running countdown
        // from an earlier state-0 order; only state 0 makes it visible again.
        countdownView.setVisibility(View.GONE);


        int state = oneItem.getInt("state");
        TextView info = (TextView) v.findViewById(R.id.info);
        // The text is cleared so that a state not handled below, such as 1, shows an empty line
        // rather than a recycled label.
        info.setText("");
        if(state==0) {
            info.setText("还差1人，剩余");
            Date tuan_end_time = oneItem.getDate("tuan_end_time");
            // The countdown gets the remaining milliseconds until tuan_end_time. For example, an
            // end two hours away gives 7,200,000.
            long show_time = tuan_end_time.getTime() - (new Date()).getTime();
            countdownView.setVisibility(View.VISIBLE);
            countdownView.start(show_time);
        }else if(state==3){
            info.setText("拼团成功, 等待确认收货");
        }else if(state==2){
            info.setText("拼团失败, 等待确认收货");
        }else if(state==4){
            Date updateAt = oneItem.getUpdatedAt();
            Calendar cal = new GregorianCalendar();
            cal.setTimeInMillis(updateAt.getTime());
            // The reward date is the last update time plus 168 hours, that is seven days later at
            // the same clock time.
            cal.add(GregorianCalendar.HOUR, 168);
            Date jiangliDate = cal.getTime();

            SimpleDateFormat formatter = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINESE);
            String str = formatter.format(jiangliDate);
            info.setText("已收货，奖励到账日期："+str);
        }else if(state==5){
            info.setText("订单失败");
        }else if(state==6){
            info.setText("拼团失败，等待确认收货");
        }else if(state==7){
            info.setText("非法订单号");
        }else if(state==8){
            info.setText("已奖励");
        }
    }

    @Override
    public int getItemCount() {
        // Reads the shared list on every call, so its size must agree with the last notify sent to
        // the adapter.
        return items.size();
    }

    /**
     * Holds only the inflated root view; the child views are looked up by id on each bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View view) {
            super(view);
            cellView = view;

        }

    }
}
