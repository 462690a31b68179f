/*
 * Builds a single-row category browser from the shared category list held by Tools.getInstance().
 * The row has a column of category name labels, each tagged with its list index, and a grid of
 * subcategory tiles for the selected category. Clicking a label records the old and new selection
 * and calls notifyDataSetChanged, which rebinds the one row; the bind then restyles just those two
 * labels and rebuilds the tile grid. Clicking a tile opens HomeSubCatActivity with the parent and
 * subcategory ids. When the category data is absent, the image area is hidden instead.
 */
package com.daltatro.xiami.view.search;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeSubCatActivity;
import com.daltatro.xiami.widget.CatData;
import com.daltatro.xiami.widget.CatList;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;

/**
 * Uses the raw Adapter type, so onBindViewHolder casts each holder to the nested ViewHolder before
 * binding.
 */
public class SearchCatRecyclerViewAdapter extends RecyclerView.Adapter {
    /**
     * Taken from the parent in onCreateViewHolder, so it is set before any bind. The tile click
     * casts it to Activity, so the parent must sit in an Activity context.
     */
    private Context context;
    /**
     * Only the bind and the label click touch this; it starts at 0 and is never reset, so once a
     * selection is made every later bind repeats the same restyle, which gives the same result
     * each time.
     */
    private int previousCategory;
    /**
     * Index into categoryList and starts at 0. Labels exist only for index 1 up, so on the first
     * bind no label is highlighted while the tiles for entry 0 are shown.
     */
    private int selectedCategory;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return inflateViewHolder(parent, viewType);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCategoryViews((ViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Always one row: the whole browser is a single cell.
        return 1;
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_cat_item_cell2, parent, false);
        return new ViewHolder(view);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void bindCategoryViews(ViewHolder holder, int position) {
        ViewGroup ns = (ViewGroup) holder.view.findViewById(R.id.namevp);
        if (Tools.getInstance().catData != null && Tools.getInstance().catData.categoryList != null) {
            // Labels are created only once per holder. If a view tagged 1 already exists, the
            // column is kept and only restyled below, so rebinds don't add duplicate labels.
            if (ns.findViewWithTag(1) == null) {
                for (int i = 1; i < Tools.getInstance().catData.categoryList.size(); i++) {
                    CatList catList = Tools.getInstance().catData.categoryList.get(i);
                    TextView tv = new TextView(context);
                    if (i == selectedCategory) {
                        tv.setTextColor(Color.RED);
                        tv.setBackground(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.shape_bot_line));
                    } else {
                        tv.setTextColor(Color.BLACK);
                    }
                    tv.setText(catList.categoryName);
                    tv.setTextSize(18);
                    tv.setPadding(8, 30, 8, 30);
                    tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(50, 0, 50, 0);
                    tv.setLayoutParams(params);
                    ns.addView(tv);
                    // The tag is the list index boxed as an Integer; findViewWithTag matches by
                    // equals, so findViewWithTag(1) and the click handler's cast both work with
                    // it.
                    tv.setTag(i);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Remembering the old index lets the next bind unhighlight just that
                            // one label rather than every label.
                            previousCategory = selectedCategory;
                            selectedCategory = (int) view.getTag();
                            notifyDataSetChanged();
                        }
                    });
                }
            }

            if (previousCategory != selectedCategory) {
                // This is null when previousCategory is 0, since no label carries tag 0, which is
                // why it is checked.
                TextView b_before = (TextView) ns.findViewWithTag(previousCategory);
                if (b_before != null) {
                    b_before.setTextColor(Color.BLACK);
                    b_before.setBackgroundColor(Color.WHITE);
                }
                TextView b_current = (TextView) ns.findViewWithTag(selectedCategory);
                b_current.setTextColor(Color.RED);
                b_current.setBackground(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.shape_bot_line));
            }

            ViewGroup sc = (ViewGroup) holder.view.findViewById(R.id.catvp);
            // The grid is rebuilt on every bind so that it always shows the subcategories of the
            // current selectedCategory.
            sc.removeAllViews();

            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            // Each row is three quarters of the screen wide and holds three tiles of one quarter
            // each.
            int width = Tools.getInstance().screenWidth * 3 / 4;
            layout.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            sc.addView(layout);

            List<CatData> items = Tools.getInstance().catData.categoryList.get(selectedCategory).subCategory;
            for (int i = 0; i < items.size(); i++) {
                CatData subcat = items.get(i);
                // A new row starts every third tile: 7 subcategories give rows of 3, 3 and 1, with
                // tiles 0 to 2 in the first row.
                if (i > 0 && i % 3 == 0) {
                    layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    width = Tools.getInstance().screenWidth * 3 / 4;
                    layout.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                    sc.addView(layout);
                }
                LinearLayout layoutSub = new LinearLayout(context);
                layoutSub.setOrientation(LinearLayout.VERTICAL);
                width = Tools.getInstance().screenWidth / 4;
                layoutSub.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                layout.addView(layoutSub);
                ImageView iv = new ImageView(context);
                // The icon side is one twelfth of the screen width, e.g. 90 px on a 1080 px
                // screen; the same width is passed to QiniuImageUtil and to override, so the image
                // is requested at its display size.
                int px = Tools.getInstance().screenWidth / 12;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(px, px);
                lp.gravity = Gravity.CENTER_HORIZONTAL;
                iv.setLayoutParams(lp);
                layoutSub.addView(iv);
                String imageUrl = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(subcat.imageUrl, Tools.getInstance().screenWidth / 12));
                GlideApp.with(context).load(imageUrl)
                        .override(px, px)
                        .into(iv);
                TextView tv = new TextView(context);
                tv.setText(subcat.itemName);
                tv.setTextSize(12);
                tv.setPadding(0, 15, 0, 40);
                tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                width = Tools.getInstance().screenWidth / 4;
                tv.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                layoutSub.addView(tv);
                // The tag is the position within the subcategory list; the handler resolves it
                // against selectedCategory at click time, not against a captured list.
                layoutSub.setTag(i);
                layoutSub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int index = (int)view.getTag();
                        CatList cat = Tools.getInstance().catData.categoryList.get(selectedCategory);
                        CatData subcat = cat.subCategory.get(index);
                        Intent intent = new Intent(context, HomeSubCatActivity.class);
                        intent.putExtra("parentCatId", cat.categoryId);
                        intent.putExtra("subCatId", subcat.itemId);
                        context.startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            }
        } else {
            // With no category data, the image area is hidden and no labels or tiles are built.
            ViewGroup imageParent = (ViewGroup) holder.view.findViewById(R.id.imageParent);
            imageParent.setVisibility(View.GONE);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The inflated cell root; the bind looks up namevp, catvp and imageParent from it.
         */
        public final View view;
        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }
}
