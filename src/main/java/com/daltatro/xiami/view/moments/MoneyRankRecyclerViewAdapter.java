/*
 * Binds a list of LCObject records to ranking rows, one row per record, each row made from the
 * agent_rank_cell layout. A row shows a 1-based rank shifted by rankOffset, the record's "phone"
 * string and its "money" value formatted by Tools with a "¥" prefix.
 */
package com.daltatro.xiami.view.moments;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

import java.util.List;
import java.util.Locale;

public class MoneyRankRecyclerViewAdapter extends RecyclerView.Adapter<MoneyRankRecyclerViewAdapter.ViewHolder> {

    /**
     * Kept as the same list the caller passed in, so getItemCount and binding always read its
     * current contents; the caller must notify the adapter after changing it.
     */
    public List<LCObject> rankItems;
    /** Rank of the list's first row, less one: 10 while the second block of ten is shown. */
    public int rankOffset = 0;

    public MoneyRankRecyclerViewAdapter(Context context, Fragment fragment, List<LCObject> rankItems) {
        super();
        this.rankItems = rankItems;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View component) {
            super(component);
        }
    }

    @TargetApi(21)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The shown rank is 1-based and counts from rankOffset: with offset 10, position 0
        // displays "11".
        LCObject agent = rankItems.get(position);
        ((TextView) holder.itemView.findViewById(R.id.rankIndex)).setText(String.format(Locale.CHINESE, "%d", rankOffset + position + 1));
        ((TextView) holder.itemView.findViewById(R.id.phoneNum)).setText(agent.getString("phone"));
        ((TextView) holder.itemView.findViewById(R.id.money)).setText(String.format(Locale.CHINESE, "¥%s", Tools.getInstance().getShowNumStr(agent.getDouble("money"))));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View component;
        // Passing false for attachToRoot leaves attaching the row to the RecyclerView, which adds
        // it itself; the parent is passed only so the layout params of the cell are resolved.
        component = LayoutInflater.from(parent.getContext()).inflate(R.layout.agent_rank_cell, parent, false);
        return new ViewHolder(component);
    }

    @Override
    public int getItemCount() {
        return rankItems.size();
    }
}
