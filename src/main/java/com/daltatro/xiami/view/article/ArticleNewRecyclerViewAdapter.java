/*
 * Binds a list of article `JSONObject`s to cards. Each card shows an image, resized through
 * `GlideApp`, and the "title" field. Tapping a card opens `ArticleWebView` with that card's
 * "article_id" and a slide-left animation. The adapter keeps the caller's list reference, so
 * `getItemCount` reflects any change the caller makes to that list.
 */
package com.daltatro.xiami.view.article;

import android.annotation.TargetApi;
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
import com.daltatro.xiami.utils.QiandaoUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.ArticleWebView;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;

public class ArticleNewRecyclerViewAdapter extends RecyclerView.Adapter<ArticleNewRecyclerViewAdapter.ViewHolder> {

    public List<JSONObject> items;
    private Context context;
    private Fragment fragment;

    public ArticleNewRecyclerViewAdapter(Context context, Fragment fragment,
                                         List<JSONObject> items) {

        this.context = context;
        this.fragment = fragment;
        this.items = items;


    }
    protected void bindCell(JSONObject item, View cellView) {
        // The image is sized from the screen width; for example, 1080 px gives 720 × 240.
        int width = (int) (Tools.getInstance().screenWidth / 1.5);
        int height = width / 3;

        ImageView itemImage = (ImageView) cellView.findViewById(R.id.itemImage);

        String imageUrl = item.getString("image");


        // Glide is tied to the fragment when one is given, and to the context otherwise.
        if (null != fragment) {
            GlideApp.with(fragment).load(imageUrl).override(width, height).into(itemImage);
        } else {
            GlideApp.with(context).load(imageUrl).override(width, height).into(itemImage);
        }

        TextView title = (TextView) cellView.findViewById(R.id.title);
        title.setText(item.getString("title"));
    }


    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final JSONObject item = items.get(position);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is 6 dp, converted with the fragment's context, so this path and the click
            // handler need a non-null fragment.
            holder.cellView.setElevation(QiandaoUtil.dip2px(fragment.getContext(),6));
        }

        bindCell(item, holder.cellView);
        // The id is stored on the view, so the shared click handler reads it from whichever cell
        // was tapped.
        holder.cellView.setTag(item.getString("article_id"));
        holder.cellView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String article_id = (String) v.getTag();

                Intent intent = new Intent(ArticleNewRecyclerViewAdapter.this.fragment.getContext(), ArticleWebView.class);
                intent.putExtra("article_id", article_id);
                ArticleNewRecyclerViewAdapter.this.fragment.getActivity().startActivity(intent);
                // The new screen slides in from the left while the current one stays put.
                ArticleNewRecyclerViewAdapter.this.fragment.getActivity().overridePendingTransition(com.daltatro.xiami.R.anim.slide_left, R.anim.anim_no);

            }
        });

    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one cell layout, so `viewType` is ignored.
        int layoutId = R.layout.article_new_article_cell;

        View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The count tracks the shared list's current size.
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
