/*
 * Binds each bonus record to an award_record_cell row: the title, the display time of createdAt,
 * the signed bonus amount and total_bonus. It reads the list given to its constructor directly, so
 * the owning activity changes that list and then calls notifyDataSetChanged.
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCObject;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.List;
import java.util.Locale;

public class BonusRecyclerViewAdapter
        extends RecyclerView.Adapter<BonusRecyclerViewAdapter.ViewHolder> {

    /**
     * The caller's list itself, not a copy; getItemCount and onBindViewHolder read its current
     * contents.
     */
    public List<LCObject> items;

    public BonusRecyclerViewAdapter(Context context, Fragment parent, List<LCObject> items) {
        this.items = items;
    }

    private void bindItem(final LCObject item, final View view){

        ((TextView)view.findViewById(R.id.title)).setText(item.getString("title"));
        ((TextView)view.findViewById(R.id.createTime))
                .setText(TimeUtil.getDisplayTime(item.getCreatedAt()));

        TextView cost = (TextView)view.findViewById(R.id.num);
        // A negative bonus is shown in red exactly as formatted. A zero or positive bonus is shown
        // in black with a "+" placed before the formatted number.
        if(item.getDouble("bonus")<0){
            cost.setText(Tools.getInstance().getShowNumStr32(item.getDouble("bonus")));
            cost.setTextColor(Color.RED);
        }
        else{
            cost.setText(String.format(Locale.CHINESE,"+%s",Tools.getInstance().getShowNumStr32(item.getDouble("bonus"))));
            cost.setTextColor(Color.BLACK);
        }
        ((TextView)view.findViewById(R.id.money)).setText(Tools.getInstance().getShowNumStr3(item.getDouble("total_bonus")));
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // The holder keeps only the root view, so bindItem looks the child views up by id on every
        // bind.
        final View view = holder.rootView;

        bindItem(items.get(position),view);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.award_record_cell, viewGroup, false);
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
