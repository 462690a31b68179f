/*
 * Binds each cash order to a jfb_cell row: the withdrawn amount, the display time of createdAt,
 * and a status line chosen from the integer state field. The adapter reads the list given to its
 * constructor in place. The activity's changes appear once it calls notifyDataSetChanged.
 */
package com.daltatro.xiami.view.jfb;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.TimeUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CashRecyclerViewAdapter
        extends RecyclerView.Adapter<CashRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list itself; the item count and the bound rows follow its current contents.
     */
    public List<LCObject> items;

    public CashRecyclerViewAdapter(Context context, Fragment parent, List<LCObject> items) {
        this.items = items;
    }

    /**
     * The amount is shown with two decimals, so a num of 12.5 reads 提现12.50元.
     */
    private void bindItem(final LCObject item, final View view){

        ((TextView)view.findViewById(R.id.itemName)).setText(String.format(Locale.CHINESE,"提现%.2f元",item.getDouble("num")));
        ((TextView)view.findViewById(R.id.createTime)).setText(String.format(Locale.CHINESE, "%s", TimeUtil.getDisplayTime(item.getCreatedAt())));
        TextView stateTv = (TextView)view.findViewById(R.id.state);
        // State 0 means queued for payout within 24 hours, 1 paid, 2 failed because of a wrong
        // account, 3 a cash problem, and 4 delayed. Any other value sets no text on the status
        // view.
        int state = item.getInt("state");
        if(state == 0){
            stateTv.setText("排队等待发放中,最晚24小时内到账");
        }
        else if(state == 1){
            stateTv.setText("已发放");
        }
        else if(state == 2){
            stateTv.setText("发放失败 : 账号错误，请联系客服");
        }
        else if(state == 3){
            stateTv.setText("现金异常 : 请联系客服");
        }
        else if(state == 4){
            // Without a cash_date, state 4 shows the same queued text as state 0.
            Date delayDate = item.getDate("cash_date");
            if(delayDate!=null){
                // A new formatter is built on each bind and formats the date in the device's
                // default time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINESE);
                String dateString = sdf.format(delayDate);
                stateTv.setText(String.format(Locale.CHINESE,"延迟至 : %s",dateString));
            }
            else{
                stateTv.setText("排队等待发放中,最晚24小时内到账");
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The holder keeps only the root view, so each bind looks the child views up by id.
        final View view = holder.rootView;

        bindItem(items.get(position),view);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.jfb_cell, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
        }
    }

}
