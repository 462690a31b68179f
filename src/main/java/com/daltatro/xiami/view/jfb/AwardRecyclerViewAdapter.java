/*
 * Binds one award_record object per list row, showing its title, display time, signed amount and
 * balance. The records list is the reference the caller passes in and is read on every bind, so
 * the caller must notify the adapter after changing it.
 */
package com.daltatro.xiami.view.jfb;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.List;
import java.util.Locale;

public class AwardRecyclerViewAdapter extends RecyclerView.Adapter<AwardRecyclerViewAdapter.ViewHolder> {

    public List<LCObject> records;
    private Context context;

    public AwardRecyclerViewAdapter(Context context, Fragment f, List<LCObject> records) {
        this.context = context;
        this.records = records;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.award_record_cell, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Fills a row from the record's title, createdAt, money and total_cash fields.
     */
    private void bindRecord(LCObject record, View view)
    {
        TextView titleView = (TextView) view.findViewById(R.id.title);
        String title = record.getString("title");
        titleView.setText(title);

        TextView createTime = (TextView) view.findViewById(R.id.createTime);
        createTime.setText(TimeUtil.getDisplayTime(record.getCreatedAt()));

        TextView numView = (TextView) view.findViewById(R.id.num);
        // Negative amounts are printed with no added prefix and turn green. Zero and positive
        // amounts get a "+" before the getShowNumStr3 text and turn red, so 5 shows as "+"
        // followed by the formatted 5.
        if(record.getDouble("money")<0){
            numView.setText(Tools.getInstance().getShowNumStr3(record.getDouble("money")));
            numView.setTextColor(ContextCompat.getColor(context, R.color.green));
        }else {
            numView.setText(String.format(Locale.CHINESE,"+%s",Tools.getInstance().getShowNumStr3(record.getDouble("money"))));
            numView.setTextColor(Color.RED);
        }

        TextView moneyView = (TextView) view.findViewById(R.id.money);
        // Shows total_cash after the "余额: " label.
        moneyView.setText("余额: "+Tools.getInstance().getShowNumStr3(record.getDouble("total_cash")));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        final View view = holder.view;
        LCObject record = this.records.get(position);
        bindRecord(record, view);

    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
