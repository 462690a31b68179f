/*
 * Binds each record of a list into an inflated cell, showing its title, display time, signed
 * "subsidy" amount and "total_subsidy" total. It keeps the list passed to its constructor and
 * reads it on every count and bind. Changes the owner makes to that list therefore show after it
 * calls notifyDataSetChanged. The context and fragment arguments are not kept.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.List;
import java.util.Locale;

public class SubsidyRecyclerViewAdapter extends RecyclerView.Adapter<SubsidyRecyclerViewAdapter.ViewHolder> {
    /**
     * The same list object the owning screen fills; getItemCount and onBindViewHolder read it
     * directly, with no copy.
     */
    public List<LCObject> records;

    //默认的构造,传入数据列表
    public SubsidyRecyclerViewAdapter(Context context, Fragment fragment, List<LCObject> result) {
        records = result;
    }

    /**
     * Looks each view up by id inside the cell root on every bind.
     */
    private void bindRecord(final LCObject record, View v) {
        TextView title = v.findViewById(R.id.title);
        title.setText(record.getString("title"));
        TextView createTime = v.findViewById(R.id.createTime);
        createTime.setText(TimeUtil.getDisplayTime(record.getCreatedAt()));
        TextView num = v.findViewById(R.id.num);
        // A negative amount is shown as formatted, in red. Zero and positive amounts get a "+" in
        // front, in black, so a value of 0 shows as "+" followed by the formatted zero.
        if (record.getDouble("subsidy") < 0) {
            num.setText(Tools.getInstance().getShowNumStr3(record.getDouble("subsidy")));
            num.setTextColor(Color.RED);
        } else {
            num.setText(String.format(Locale.CHINESE, "+%s", Tools.getInstance().getShowNumStr3(record.getDouble("subsidy"))));
            num.setTextColor(Color.BLACK);
        }
        TextView money = v.findViewById(R.id.money);
        // The running total is shown without a sign or color change.
        money.setText(Tools.getInstance().getShowNumStr3(record.getDouble("total_subsidy")));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        View v = holder.rootView;
        LCObject record = records.get(position);
        bindRecord(record, v);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView attaches the cell itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.award_record_cell, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    //自定义一个ViewHolder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The cell's root view; bindRecord finds the child views from it on each bind instead of
         * caching them here.
         */
        public final View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
        }
    }
}
