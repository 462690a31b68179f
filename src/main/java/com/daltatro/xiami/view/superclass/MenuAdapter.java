/*
 * Shows a list of strings as menu rows and highlights the one row whose position equals the stored
 * selected index. Each row is inflated once from item_menu, and a holder in the view's tag caches
 * its text view and left line for reuse. setSelectedIndex only stores the index, so the highlight
 * moves only when the list next calls getView, for example after notifyDataSetChanged.
 */
package com.daltatro.xiami.view.superclass;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.daltatro.xiami.R;

import java.util.List;

public class MenuAdapter extends BaseAdapter {

    private List<String> items;
    /**
     * Starts at 0, so the first row is highlighted until changed; an index outside the list
     * highlights no row.
     */
    private int selectedIndex = 0;// 选中的位置
    private Context context;

    public MenuAdapter(Context context, List<String> items) {

        // The caller's list is kept by reference, so later edits to it appear once the list
        // redraws.
        this.items =items;
        this.context = context;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        MenuViewHolder menuViewHolder;
        if (convertView == null) {// 复用view对象
            menuViewHolder = new MenuViewHolder();
            convertView = View.inflate(context, R.layout.item_menu, null);
            menuViewHolder.itemName = (TextView) convertView.findViewById(R.id.item_name);
            menuViewHolder.leftLine = convertView.findViewById(R.id.left_line);
            convertView.setTag(menuViewHolder);
        } else {
            menuViewHolder = (MenuViewHolder) convertView.getTag();
        }
        // Both branches set background, text colour and line visibility because a recycled view
        // keeps the last row's styling; dropping either branch would leave stale highlights.
        if (position == selectedIndex) {
            menuViewHolder.itemName.setBackgroundColor(Color.WHITE);
            menuViewHolder.itemName.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            menuViewHolder.leftLine.setVisibility(View.VISIBLE);
        } else {

            menuViewHolder.itemName.setBackgroundColor(context.getResources().getColor(R.color.whitesmoke));
            menuViewHolder.itemName.setTextColor(context.getResources().getColor(R.color.black));
            menuViewHolder.leftLine.setVisibility(View.INVISIBLE);
        }
        menuViewHolder.itemName.setText(items.get(position));

        return convertView;
    }



    static class MenuViewHolder {
        private TextView itemName;
        private View leftLine;
    }

}
