/*
 * Renders each score_record object in a shared list into an award_record_cell row, showing its
 * title, creation time, the signed "score" change and the running "total_score". The list is kept
 * by reference, so the owning activity updates it and notifies, and getItemCount follows its size.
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

import java.util.List;
import java.util.Locale;

public class ScoreRecyclerViewAdapter extends RecyclerView.Adapter<ScoreRecyclerViewAdapter.ViewHolder>
{
    private Context context;

    /**
     * The caller's own list, only read here.
     */
    public List<LCObject> items;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    public ScoreRecyclerViewAdapter(Context context, Fragment mainFragment, List<LCObject> items)
    {
        this.context=context;
        this.items = items;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ViewHolder holder, int position)
    {
        final LCObject item = items.get(position);

        final View card = holder.view;
        bindItem(item,card);
    }

    /**
     * Views are found by id on each bind; the holder stores only the row root.
     */
    private void bindItem(final LCObject item, final View view)
    {
        TextView titleTV=view.findViewById(R.id.title);
        titleTV.setText(item.getString("title"));

        TextView createTimeTV=view.findViewById(R.id.createTime);
        createTimeTV.setText(TimeUtil.getDisplayTime(item.getCreatedAt()));

        TextView numTV=view.findViewById(R.id.num);
        // Negative scores print as is in green; zero and positive scores print with "+" in red.
        // For example, -5 shows "-5", 0 shows "+0" and 12 shows "+12".
        if (item.getInt("score")<0) {
            numTV.setText(String.valueOf(item.getInt("score")));
            numTV.setTextColor(ContextCompat.getColor(context,R.color.green));
        } else {
            numTV.setText(String.format(Locale.CHINESE, "+%d", item.getInt("score")));
            numTV.setTextColor(Color.RED);
        }

        TextView moneyTV=view.findViewById(R.id.money);
        // The running total after this record, as an integer with no sign prefix.
        moneyTV.setText("金币: "+item.getInt("total_score"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.award_record_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
