/*
 * Binds each coupon LCObject to a "fuli_coupon_cell" row showing its threshold and reward plus
 * either its expiry date or the days left until payout, and lets the user spend an unused coupon
 * on the current item. A tap opens a confirm dialog; confirming marks the coupon with state -2,
 * the pay time and the item ids, saves it to LeanCloud, asks the hosting XmCouponBuyActivity to
 * refresh, and on success opens the item through BuyUtil. The coupon list is shared with that
 * activity, which owns all additions and removals.
 */
package com.daltatro.xiami.view.fulishe;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSONObject;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class XmCouponBuyRecyclerViewAdapter extends RecyclerView.Adapter<XmCouponBuyRecyclerViewAdapter.ViewHolder> {
    /**
     * Must be an XmCouponBuyActivity: the save callback casts it to call refreshCoupons and to an
     * Activity to open the item.
     */
    private Context context;
    /**
     * The same list object the activity fills; getItemCount reads it directly.
     */
    public List<LCObject> couponList;
    /**
     * Item JSON whose "item_id2" or "item_id" is written onto the spent coupon.
     */
    private JSONObject itemData;
    private String activityId = "";
    private int quanPrice = 0;

    public XmCouponBuyRecyclerViewAdapter(Context context, Fragment fragment, List<LCObject> couponList
            , JSONObject itemData, String activityId, int quanPrice) {
        this.context = context;
        this.couponList = couponList;
        this.itemData = itemData;
        this.activityId = activityId;
        this.quanPrice = quanPrice;
    }

    @Override
    public XmCouponBuyRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fuli_coupon_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    @TargetApi(21)
    public void onBindViewHolder(XmCouponBuyRecyclerViewAdapter.ViewHolder holder, int position) {
        View view = holder.itemView;
        LCObject item = this.couponList.get(position);
        // use_price is read as an int and prize as a double, so a coupon with 30 and 2.5 reads as
        // 30 and 2.5, the reward printed with one decimal.
        int usePrice = item.getInt("use_price");
        double tipsPrice = item.getDouble("prize");

        TextView quan_price = view.findViewById(R.id.quan_price);
        quan_price.setText(String.format(Locale.CHINESE, "下单金额满%d元奖%.1f元", usePrice,
                tipsPrice));
        TextView quan_end_time = view.findViewById(R.id.quan_end_time);
        TextView state = view.findViewById(R.id.state);
        int stateValue = item.getInt("state");
        // Rows with any other state leave both texts as the view last had them.
        if(stateValue == 0){
            Date quanEndTime = item.getDate("quan_end_time");
            String dataFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE)
                    .format(quanEndTime.getTime());
            quan_end_time.setText(String.format(Locale.CHINESE, "截止日期：%s", dataFormat));
            state.setText("点我使用");
        }else if(stateValue == 1) {
            Date useTime = item.getDate("use_time");
            String dataFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.CHINESE)
                    .format(useTime.getTime());
            quan_end_time.setText(String.format(Locale.CHINESE, "使用日期：%s", dataFormat));
            // Payout date is use_time plus 7 days; remainDays is TimeUtil.differentDays from now
            // to that date, held at 0 once the result goes negative.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(useTime);
            calendar.add(Calendar.DATE, 7);
            Date payTime = calendar.getTime();
            int remainDays = TimeUtil.differentDays(new Date(), payTime);
            if(remainDays < 0) remainDays = 0;
            state.setText(String.format(Locale.CHINESE, "距离发放还有%d天", remainDays));
        }

        ViewGroup couponView = view.findViewById(R.id.couponView);
        // The coupon is kept as the view's tag and read back in onConfirm, so the click acts on
        // whatever object this view was bound to last.
        couponView.setTag(item);
        couponView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String confirmTxt = "确认";
                String cancelTxt = "取消";
                String content = "惠汪红包券一经使用，无论是否购买，都无法恢复，确定要使用？";

                Tools.getInstance().ShowDialog(context, "使用惠汪红包券", content, confirmTxt, cancelTxt, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        LCObject item = (LCObject) v.getTag();
                        item.put("pay_time", new Date());
                        // State -2 takes the coupon out of the activity's state 0 queries, so it
                        // disappears after the refresh.
                        item.put("state", -2);
                        // Falls back to "item_id" when "item_id2" is missing or empty.
                        String item_id2 = itemData.getString("item_id2");
                        if(item_id2 == null || item_id2.length() < 1){
                            item_id2 = itemData.getString("item_id");
                        }
                        item.put("item_id2", item_id2);
                        // Keeps the text after the first hyphen, e.g. "abc-123" gives "123"; an id
                        // without a hyphen is used as is.
                        String item_id = item_id2; if(item_id.contains("-")) item_id = item_id.substring(item_id.indexOf("-") + 1);
                        item.put("item_id", item_id);
                        // Activity id and quan price are stored only when the activity id is
                        // longer than 5 characters.
                        if(activityId != null && activityId.length() > 5){
                            item.put("activity_id", activityId);
                            item.put("quan_price", quanPrice);
                        }

                        item.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                            @Override
                            public void done(LCException e) {
                                ((XmCouponBuyActivity) context).refreshCoupons();
                                if (e != null) {
                                    Tools.getInstance().ShowError(context, e);
                                    return;
                                }
                                Activity activity = (Activity)context;
                                // Opens the item with the JSON's own "item_id", not the
                                // hyphen-stripped value saved on the coupon.
                                BuyUtil.openTaobaoByItem(activity, itemData.getString("item_id"), activityId, quanPrice, "normal_buy");
                            }
                        }));

                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }


    @Override
    public int getItemCount() {
        return this.couponList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;

        public ViewHolder(View view) {
            super(view);
            itemView = view;
        }
    }
}
