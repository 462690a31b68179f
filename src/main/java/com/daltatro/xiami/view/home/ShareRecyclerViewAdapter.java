/*
 * Shows a horizontal strip of product pictures for a share screen, each loaded at a fixed square
 * size. Each picture after the first has a tick mark and, when tapped, asks the hosting share
 * activity to toggle it. The adapter keeps the list objects the activity passes in, so the
 * activity's changes to those lists show up once it calls notifyDataSetChanged.
 */
package com.daltatro.xiami.view.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.dy.DyShareActivity;
import com.daltatro.xiami.view.jd.JdShareActivity;
import com.daltatro.xiami.view.ks.KsShareActivity;
import com.daltatro.xiami.view.me.ShareActivity;
import com.daltatro.xiami.view.pdd.PDDShareActivity;
import com.daltatro.xiami.view.vip.VipShareActivity;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;

public class ShareRecyclerViewAdapter extends RecyclerView.Adapter<ShareRecyclerViewAdapter.ViewHolder> {

    /**
     * Picture URLs, one per row; getItemCount reads this list's size.
     */
    public List<String> imageUrls;
    /**
     * Parallel to imageUrls: 0 means unselected and any other value means selected. Index 0 is
     * never read, because the first picture shows no tick.
     */
    public List<Integer> selectedFlags;
    private Fragment fragment;
    private Context context;
    /**
     * Picks which activity class the click handler casts the context to. Values 0 to 5 each map to
     * one activity; any other value makes taps do nothing.
     */
    private int sourceType;

    /**
     * Context is needed for layout inflation and, when frag is null, for Glide; it must be the
     * activity that matches sType, or the cast in the click handler fails.
     */
    public ShareRecyclerViewAdapter(Context ctx, Fragment frag, List<String> urls, List<Integer> flags, int sType) {
        context = ctx;
        fragment = frag;
        imageUrls = urls;
        selectedFlags = flags;
        sourceType = sType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.share_pic_cell, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String imageUrl = imageUrls.get(position);

        ImageView imageView = (ImageView)holder.itemView.findViewById(R.id.itemImage);

        // The cell side is the screen width divided by 3.5, cut down to an int. For example, 1080
        // / 3.5 = 308.57, so cells are 308 pixels square.
        int w = (int)(Tools.getInstance().screenWidth / 3.5);
        imageUrl = QiniuImageUtil.setWidth(imageUrl, w);
        // Glide is tied to the fragment when one was given, so loads follow its lifecycle;
        // otherwise they follow the context.
        if(fragment!=null){
            GlideApp.with(fragment).load(imageUrl).override(w, w).into(imageView);
        } else {
            GlideApp.with(context).load(imageUrl).override(w, w).into(imageView);
        }

        // The view's own size is set to match the Glide override, so the cell keeps its square
        // shape before the image arrives.
        ViewGroup.LayoutParams imgLayoutParams = imageView.getLayoutParams();
        imgLayoutParams.width = w;
        imgLayoutParams.height = w;
        imageView.setLayoutParams(imgLayoutParams);

        // The tag holds the position, so a recycled view reports the row it now shows rather than
        // the row it was created for.
        if(position != 0) {
            ViewGroup imageParent = (ViewGroup) holder.itemView.findViewById(R.id.imageParent);
            imageParent.setTag(position);
            imageParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int) v.getTag();
                    if (sourceType == 0) {
                        ((ShareActivity) context).togglePicSelected(index);
                    } else if (sourceType == 1) {
                        ((JdShareActivity) context).togglePicSelected(index);
                    } else if (sourceType == 2) {
                        ((PDDShareActivity) context).togglePicSelection(index);
                    } else if (sourceType == 3) {
                        ((VipShareActivity) context).togglePicSelected(index);
                    } else if (sourceType == 4) {
                        ((DyShareActivity) context).toggleSelection(index);
                    } else if (sourceType == 5) {
                        ((KsShareActivity) context).toggleSelected(index);
                    }
                }
            });
        } else {
            // A recycled holder may carry a listener from a later position, so row 0 clears the
            // listener and the tag explicitly.
            View imageParent = holder.itemView.findViewById(R.id.imageParent);
            imageParent.setOnClickListener(null);
            imageParent.setTag(null);
        }

        ImageView check = (ImageView)holder.itemView.findViewById(R.id.check);
        if(position == 0){
            check.setVisibility(View.GONE);
        } else {
            check.setVisibility(View.VISIBLE);
            // Only the value 0 counts as unselected; any other flag shows the selected drawable.
            if(selectedFlags.get(position)==0){
                check.setImageResource(R.drawable.unselected);
            } else {
                check.setImageResource(R.drawable.selected);
            }
        }
    }

    @Override
    public int getItemCount() {
        return imageUrls.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

    }

}
