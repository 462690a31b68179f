/*
 * RecyclerView adapter that shows one image per URL string, loading each into the image view of
 * the item_gallery layout with Glide. A null list counts as zero items.
 */
package com.daltatro.xiami.view.me;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ImageViewHolder> {
    private Context context;
    /**
     * May be null; getItem and getItemCount both check for that.
     */
    private List<String> urls;

    /**
     * Returns "" when the list is null; otherwise position must lie within the list.
     */
    public String getItem(int position) {
        if (null == urls) {
            return "";
        }
        return urls.get(position);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {

        // context was stored in onCreateViewHolder, which RecyclerView runs for a holder before
        // binding it, so it is set by the time this line runs.
        Glide.with(context).load(getItem(position)).into(holder.photo);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for the Glide calls in onBindViewHolder.
        context = parent.getContext();
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_gallery, parent, false);
        //1.创建ViewHolder,保存View并且return
        return new ImageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return null == urls ? 0 : urls.size();
    }

    class ImageViewHolder extends RecyclerView.ViewHolder {

        public final ImageView photo;

        public ImageViewHolder(View view) {
            super(view);
            this.photo = (ImageView) view.findViewById(R.id.iv_photo);

        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

    }
}
