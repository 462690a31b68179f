/*
 * Builds list rows from a list of JSON category entries. selectedPosition picks one entry, each
 * element of that entry's data array becomes one row, and each row holds a titled grid. Every grid
 * gets its own HomeCategoryAdapter over that group's info items. Selection and column count are
 * plain fields read at bind time, so they take effect only when rows are bound again.
 */
package com.daltatro.xiami.view.superclass;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;

import java.util.List;

//首页分类适配器：右侧只列出左侧选中的一级分类，每行一个二级标题和它的条目网格
public class HomeAdapter extends BaseAdapter {

    /**
     * Each entry of items is a first-level category: main_name and data, an array of
     * {next_name, info} groups whose info items fill a HomeCategoryAdapter grid.
     */
    private Context context;
    private List<JSONObject> items;
    private int selectedPosition;
    /**
     * Three columns unless setNumColumns changes it; each bind applies the current value to the
     * row's grid.
     */
    private int numColumns = 3;

    public HomeAdapter(Context context, List<JSONObject> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    /**
     * Only stores the index; the list shows it after notifyDataSetChanged.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
    }

    /**
     * An index at or past the list size gives null, which getCount turns into zero rows, e.g. two
     * entries and selectedPosition 2. An entry without a data array also gives null, because
     * fastjson returns null for a missing key.
     */
    private JSONArray groups() {
        return selectedPosition < items.size() ? items.get(selectedPosition).getJSONArray("data") : null;
    }

    @Override
    public int getCount() {
        JSONArray groups = groups();
        return groups == null ? 0 : groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, but each bind replaces the grid's adapter and sets its column
        // count again.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_home_category, null);
        }
        JSONObject group = groups().getJSONObject(position);
        String mainName = items.get(selectedPosition).getString("main_name");
        ((TextView) convertView.findViewById(R.id.title)).setText(group.getString("next_name"));
        GridViewForScrollView gridView = convertView.findViewById(R.id.grid);
        gridView.setNumColumns(numColumns);
        // The grid adapter gets the group's info array and item layout, plus the group name and
        // the first-level name taken from the selected entry.
        gridView.setAdapter(new HomeCategoryAdapter(context, group.getJSONArray("info"), R.layout.item_home_category2,
                group.getString("next_name"), mainName));
        return convertView;
    }
}
