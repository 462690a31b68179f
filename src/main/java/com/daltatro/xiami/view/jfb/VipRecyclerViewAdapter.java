/*
 * Binds each record of a list into an inflated cell, showing its title, display time, signed
 * integer "point" change and "total_point" total. It keeps the list passed to its constructor and
 * reads it on every count and bind, so changes made by the owner show after notifyDataSetChanged.
 * The context is kept only to resolve a color resource.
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.TimeUtil;

import java.util.List;
import java.util.Locale;

public class VipRecyclerViewAdapter extends RecyclerView.Adapter<VipRecyclerViewAdapter.ViewHolder> {
    /**
     * Used only to resolve the green color resource for negative changes.
     */
    private Context context;
    /**
     * The same list object the owning screen fills; count and bind read it directly.
     */
    public List<LCObject> records;

    //默认的构造,传入数据列表
    public VipRecyclerViewAdapter(Context context, Fragment fragment, List<LCObject> result) {
        this.context = context;
        records = result;
    }

    private void bindRecord(final LCObject record, View v) {
        TextView title = v.findViewById(R.id.title);
        title.setText(record.getString("title"));
        TextView createTime = v.findViewById(R.id.createTime);
        createTime.setText(TimeUtil.getDisplayTime(record.getCreatedAt()));
        TextView num = v.findViewById(R.id.num);
        // A negative change shows as is, in the green resource color; zero and positive changes
        // get a "+" and show in red. For example, -3 shows as "-3" in green, and 5 shows as "+5"
        // in red.
        if (record.getInt("point") < 0) {
            num.setText(String.valueOf(record.getInt("point")));
            num.setTextColor(ContextCompat.getColor(context, R.color.green));
        } else {
            num.setText(String.format(Locale.CHINESE, "+%d", record.getInt("point")));
            num.setTextColor(Color.RED);
        }
        TextView money = v.findViewById(R.id.money);
        // The running total is shown after a fixed label, with no sign.
        money.setText("\u6210\u957f\u503c: " + String.valueOf(record.getInt("total_point")));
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
        // Inflated with attachToRoot false, since the RecyclerView attaches the cell itself.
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
         * The cell's root view; child views are found from it on each bind rather than cached.
         */
        public final View rootView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
        }
    }
}
