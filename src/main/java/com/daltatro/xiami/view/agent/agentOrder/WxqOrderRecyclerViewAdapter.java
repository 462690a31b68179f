/*
 * Binds each LCObject order into an agent_order_cell card, showing the trimmed order id, title,
 * rounded thumbnail, reward, status text, creation time and an optional photo-sharing reward. The
 * list given to the constructor is kept as is, so getItemCount and onBindViewHolder always reflect
 * what the owning fragment has put into it. ViewHolder stores no view references; bindOrder looks
 * each view up on every bind.
 */
package com.daltatro.xiami.view.agent.agentOrder;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WxqOrderRecyclerViewAdapter extends RecyclerView.Adapter<WxqOrderRecyclerViewAdapter.ViewHolder> {

    public List<LCObject> data;
    private Context context;
    /**
     * When set, Glide requests are tied to this fragment's lifecycle; otherwise the context is
     * used.
     */
    private Fragment fragment;

    public WxqOrderRecyclerViewAdapter(Context context, Fragment fragment, List<LCObject> items) {
        this.context = context;
        this.fragment = fragment;
        data = items;
    }

    protected void bindOrder(LCObject order, WxqOrderRecyclerViewAdapter.ViewHolder holder) {

        // INVISIBLE hides the delete icon but keeps its space in the layout.
        ImageView fab_del = holder.itemView.findViewById(R.id.delete);
        fab_del.setVisibility(View.INVISIBLE);

        // The id is cut at the first "_" and then at the first "-". For example, "88123_7" becomes
        // "88123" and "5540-2_x" becomes "5540".
        String orderId = order.getString("order_id");
        if(orderId.contains("_")){
            int last = orderId.indexOf("_");
            orderId = orderId.substring(0,last);
        }
        if(orderId.contains("-")){
            int last = orderId.indexOf("-");
            orderId = orderId.substring(0,last);
        }
        String numberString = String.format(Locale.CHINESE, "%s", orderId);

        TextView itemOrderId = (TextView) holder.itemView.findViewById(R.id.orderId);
        String title = order.getString("title");

        ((TextView) holder.itemView.findViewById(R.id.itemTitle)).setText(title);

        ImageView iconImaget = (ImageView) holder.itemView.findViewById(R.id.itemImage);
        String imageUrl = order.getString("image");

        // A URL of 10 characters or fewer is treated as missing, and the placeholder drawable is
        // shown instead. Real URLs are resized through QiniuImageUtil to one fifth of the screen
        // width. Both branches round the corners with a radius of 20.
        if(imageUrl!= null && imageUrl.length()>10) {
            imageUrl = QiniuImageUtil.setWidth(imageUrl, (Tools.getInstance().screenWidth/5)); //图片压缩到屏幕宽度的1/5
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
            //显示网络图片
            if (fragment != null){
                GlideApp.with(fragment).load(imageUrl).apply(options).placeholder(R.drawable.pic_bg).into(iconImaget);
            }else{
                GlideApp.with(context).load(imageUrl).apply(options).placeholder(R.drawable.pic_bg).into(iconImaget);
            }
        }else{
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
            if(fragment!=null){
                GlideApp.with(fragment).load(R.drawable.pic_bg).apply(options).into(iconImaget);
            }else{
                GlideApp.with(context).load(R.drawable.pic_bg).apply(options).into(iconImaget);
            }
        }

        // The status text depends on order_state. For 1 it shows the income_time date, or the
        // prompt if that date is missing. For 2 it shows the return message and sets the reward to
        // 0. For 3 it shows the transferred message. Any other value shows the awaiting-receipt
        // text.
        double income = order.getDouble("income");
        int state = order.getInt("order_state");
        String r = "请先点击您发送到群里的卡片，奖励才会到账！";
        if(state == 1){
            Date received_date = order.getDate("income_time");
            if(received_date == null){
                r = "请先点击您发送到群里的卡片，奖励才会到账！";
            }else{
                Format formatter = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINESE);
                String received_time = formatter.format(received_date);
                r = "已收货" + "\n" + "奖励到账日期："+received_time;
            }
        }else if(state == 2){
            r = String.format(Locale.CHINESE, "状态：退货，奖励退回");
            income = 0.00;

        }else if(state == 3){
            r = String.format(Locale.CHINESE, "状态：已转入可提现金额");
        }else{
            r = String.format(Locale.CHINESE, "状态：等待确认收货");
        }

        // A separate field "state" equal to 1 overrides both the reward (set to 0) and the text,
        // whatever order_state said.
        if(order.getInt("state") == 1){
            income = 0.00;
            r = "请先点击您发送到群里的卡片，奖励才会到账！";
        }

        TextView itemState = (TextView) holder.itemView.findViewById(R.id.state);
        itemState.setText(r);

        TextView itemIncome = (TextView) holder.itemView.findViewById(R.id.income);
        String incomeString = Tools.getInstance().getShowNumStr3(income);
        itemIncome.setText(String.format(Locale.CHINESE, "奖励：¥ %s", incomeString));

        itemOrderId.setText(numberString);
        ((TextView) holder.itemView.findViewById(R.id.itemTime)).setText("创建于: " + TimeUtil.getDisplayTime(order.getCreatedAt()));
        ((ViewGroup)holder.itemView.findViewById(R.id.double_vp)).setVisibility(View.GONE);
        ((TextView)holder.itemView.findViewById(R.id.vip_point)).setVisibility(View.GONE);
        // Visibility is set in both branches because recycled cells could otherwise keep the
        // previous order's visibility.
        TextView itemIncomeSubsidy = (TextView) holder.itemView.findViewById(R.id.subsidy);
        double subsidy = order.getDouble("st_income");
        if(subsidy > 0.00) {
            itemIncomeSubsidy.setVisibility(View.VISIBLE);
            String subsidyString = Tools.getInstance().getShowNumStr3(subsidy);
            String string = String.format(Locale.CHINESE, "晒图奖励：¥ %s", subsidyString);
            itemIncomeSubsidy.setText(string);
        }else{
            itemIncomeSubsidy.setVisibility(View.GONE);
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final WxqOrderRecyclerViewAdapter.ViewHolder holder, int position) {
        // Reads the shared list directly, so it must not shrink between notification and binding.
        LCObject order = data.get(position);
        bindOrder(order, holder);

    }

    @Override
    public WxqOrderRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.agent_order_cell, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Holds nothing beyond itemView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);

        }
    }

}
