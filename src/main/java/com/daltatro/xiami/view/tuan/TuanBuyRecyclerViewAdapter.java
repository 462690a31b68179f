/*
 * Shows a list of order objects as cells, each with its order number and creation time, plus an
 * action label when the adapter was built with showAction set. The list is held by reference, so
 * getItemCount and each bind read it as the caller leaves it. Tapping a cell looks the order up
 * again by the position stored in the cell's tag and hands it to the hosting TuanBuyActivity's
 * checkDuplicateOrder.
 */
package com.daltatro.xiami.view.tuan;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.avos.avoscloud.AVObject;
import com.daltatro.xiami.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class TuanBuyRecyclerViewAdapter extends RecyclerView.Adapter<TuanBuyRecyclerViewAdapter.ViewHolder> {
    /**
     * Assigned from the caller without a copy; whoever changes the list must notify the adapter.
     */
    public List<AVObject> buyItems;
    private Context context;
    private boolean showAction;

    public TuanBuyRecyclerViewAdapter(Context context, List<AVObject> list, boolean showAction) {
        this.context = context;
        this.buyItems = list;
        this.showAction = showAction;
    }

    @Override
    public TuanBuyRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tuan_buy_cell, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(TuanBuyRecyclerViewAdapter.ViewHolder holder, int i) {
        final View cell = holder.cellView;
        AVObject order = buyItems.get(i);
        fillOrderInfo(order, cell);
        // The position goes in the tag so the listener reads the index of whichever row the cell
        // holds when tapped, not a value captured at bind time.
        cell.setTag(i);
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The context given to the constructor must be a TuanBuyActivity, or the cast
                // below throws ClassCastException on tap.
                int position = (Integer) v.getTag();
                AVObject item = buyItems.get(position);

                ((TuanBuyActivity) context).checkDuplicateOrder(item);
            }
        });
    }

    protected void fillOrderInfo(AVObject order, View cell) {
        TextView orderIdView = (TextView) cell.findViewById(R.id.order_id);
        orderIdView.setText(String.format(Locale.CHINESE, "订单号: %s", order.getString("taobao_order_id")));
        TextView timeView = (TextView) cell.findViewById(R.id.time);
        // SimpleDateFormat.format accepts the millisecond long as a Number; the pattern leaves out
        // the year, so only month, day and time show.
        String createTime = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINESE).format(order.getDate("createTime").getTime());
        timeView.setText(String.format(Locale.CHINESE, "创建于: %s", createTime));

        // With showAction false the label keeps whatever the layout defines; the flag is fixed per
        // adapter, so every cell is treated the same.
        if (this.showAction) {
            TextView actionView = (TextView) cell.findViewById(R.id.action);
            actionView.setText("去开团");
        }
    }

    @Override
    public int getItemCount() {
        return this.buyItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View cellView) {
            super(cellView);
            this.cellView = cellView;
        }
    }
}
