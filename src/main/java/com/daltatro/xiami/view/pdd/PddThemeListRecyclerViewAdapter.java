/*
 * Binds a list of theme JSON objects to full-width banner cells that show each theme's image and
 * name, and opens PddThemeItemsActivity for the tapped theme. onCreateViewHolder inflates a cell,
 * and onBindViewHolder fills it through bindImage and bindTitle. It also stores the position in
 * the view's tag so the click handler can find the item again.
 */
package com.daltatro.xiami.view.pdd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;

public class PddThemeListRecyclerViewAdapter extends RecyclerView.Adapter<PddThemeListRecyclerViewAdapter.ViewHolder> {
    /**
     * Read at both bind time and click time, so the list must not shrink between a bind and a tap,
     * or the lookup by tag goes out of range.
     */
    public List<JSONObject> items;

    private Context context;
    /**
     * May be null; bindImage then loads through the context instead.
     */
    private Fragment fragment;

    public PddThemeListRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> items) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
    }
    protected void bindTitle(JSONObject item, View cellView) {
        String name = item.getString("name");
        TextView title = (TextView) cellView.findViewById(R.id.title);
        title.setText(name);
    }
    protected void bindImage(JSONObject item, View cellView) {
        // Cells keep a fixed banner ratio: with a 1080 px screen width the height is 1080 / 2.3 =
        // 469.56, truncated to 469.
        int height = (int)((Tools.getInstance().screenWidth/2.3));
        ImageView img = (ImageView) cellView.findViewById(R.id.image);
        String url = item.getString("image_url");
        // Glide ties the load to the fragment's lifecycle when a fragment is given, and to the
        // context's otherwise.
        if (fragment!=null) {
            GlideApp.with(fragment).load(url).override(Tools.getInstance().screenWidth, height).into(img);
        }else {
            GlideApp.with(context).load(url).override(Tools.getInstance().screenWidth, height).into(img);
        }
        // The existing layout params are edited in place so the image box matches the decoded
        // size.
        ViewGroup.LayoutParams lp = img.getLayoutParams();
        lp.height = height;
        lp.width = Tools.getInstance().screenWidth;
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View cellView = holder.cellView;
        JSONObject item = items.get(position);
        bindImage(item, cellView);
        bindTitle(item, cellView);
        // The tag is rewritten on every bind, so a recycled cell always reports the position it
        // currently shows.
        cellView.setTag(position);
        cellView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = (Integer) view.getTag();
                JSONObject item = items.get(index);
                Intent intent = new Intent(context, PddThemeItemsActivity.class);
                intent.putExtra("name", item.getString("name"));
                intent.putExtra("theme_id", item.getString("id"));
                context.startActivity(intent);
                // The context must be an Activity; any other context makes this cast throw after
                // the new screen has already been started.
                Activity activity = (Activity) context;
                activity.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    @Override
    public PddThemeListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.pdd_theme_list_cell, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;
        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }

    }
}
