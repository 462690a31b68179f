/*
 * Shows categories as a grid of icon-and-label cells, each a quarter of the screen wide. Both
 * constructors end with a JSONArray of objects keyed son_name, imgurl and scid, which the bind
 * methods read. The second constructor builds that array from CatData and makes a tap open
 * HomeSubCatActivity instead of a keyword search in SearchWordActivity. Each cell's position is
 * stored in its view tag and looked up again on tap.
 */
package com.daltatro.xiami.view.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.search.SearchWordActivity;
import com.daltatro.xiami.widget.CatData;
import com.daltatro.xiami.widget.GlideApp;

import java.util.List;

public class HomeCatRecyclerViewAdapter extends RecyclerView.Adapter<HomeCatRecyclerViewAdapter.ViewHolder> {
    private Context context;
    private Fragment fragment;
    public JSONArray categories;
    /**
     * Appended to a category name to form the search keyword; it is null in subcategory mode,
     * where no search is started.
     */
    private String keywordSuffix;
    private boolean subCat;
    private int parentCid;
    private boolean isNine;

    public HomeCatRecyclerViewAdapter(Context context, Fragment fragment,  JSONArray categories, String keywordSuffix) {
        this.context = context;
        this.fragment = fragment;
        this.categories = categories;
        this.keywordSuffix = keywordSuffix;
    }

    // Subcategories of one parent: a tap opens HomeSubCatActivity for it.
    public HomeCatRecyclerViewAdapter(Context context, Fragment fragment, List<CatData> subCats, int parentCid, boolean isNine) {
        // Starts from an empty array and a null suffix, then copies each CatData into the same
        // keys the first constructor's data uses, so the binding code works unchanged.
        this(context, fragment, new JSONArray(), null);
        for (CatData d : subCats) {
            JSONObject o = new JSONObject();
            o.put("son_name", d.itemName);
            o.put("imgurl", d.imageUrl);
            o.put("scid", d.itemId);
            categories.add(o);
        }
        // These three fields are read only on tap; the first constructor leaves them false, 0 and
        // false.
        subCat = true;
        this.parentCid = parentCid;
        this.isNine = isNine;
    }

    protected void bindItemText(JSONObject jsonObject, View view) {
        String son_name = jsonObject.getString("son_name");
        TextView textView = (TextView) view.findViewById(R.id.text);
        textView.setText(son_name);
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        // A quarter of the screen width, e.g. 270 px on a 1080 px screen, so four cells fit
        // across.
        layoutParams.width = Tools.getInstance().screenWidth / 4;
        textView.setLayoutParams(layoutParams);
    }

    protected void bindItemImage(JSONObject jsonObject, View view) {
        ImageView itemImage = view.findViewById(R.id.image);
        String image = jsonObject.getString("imgurl");
        // The image is decoded at a sixth of the screen width but shown at a twelfth (180 and 90
        // px on a 1080 px screen), so the bitmap is twice the displayed size.
        int imageWidth = Tools.getInstance().screenWidth / 6;
        if (this.fragment != null) {
            GlideApp.with(this.fragment).load(image).override(imageWidth, imageWidth).into(itemImage);
        } else {
            GlideApp.with(this.context).load(image).override(imageWidth, imageWidth).into(itemImage);
        }

        int iconWidth=Tools.getInstance().screenWidth / 12;
        ViewGroup.LayoutParams params=itemImage.getLayoutParams();
        params.width=iconWidth;
        params.height=iconWidth;
        itemImage.setLayoutParams(params);

        ViewGroup imageParent=view.findViewById(R.id.imageParent);
        ViewGroup.LayoutParams params2=imageParent.getLayoutParams();
        // The image's parent matches the quarter-screen label width, so the icon and label line
        // up.
        params2.width=Tools.getInstance().screenWidth / 4;
        imageParent.setLayoutParams(params2);
    }

    @TargetApi(21)
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        JSONObject jsonObject = this.categories.getJSONObject(i);
        bindItemImage(jsonObject, viewHolder.cellView);
        bindItemText(jsonObject, viewHolder.cellView);

        final View cellView = viewHolder.cellView;
        // The tag holds the position at bind time, and the click reads it back to fetch the
        // category, so a recycled view uses its latest position.
        cellView.setTag(i);
        cellView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                int pos = ((Integer) v.getTag()).intValue();
                JSONObject category = categories.getJSONObject(pos);
                if (subCat) {
                    Intent intent = new Intent(context, HomeSubCatActivity.class);
                    // Passes the parent id, the tapped subcategory id and the isNine flag given at
                    // construction, then returns before the search path.
                    intent.putExtra("parentCatId", parentCid);
                    intent.putExtra("subCatId", category.getIntValue("scid"));
                    intent.putExtra("isNine", isNine);
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    return;
                }
                // The keyword is the trimmed name, a space and the suffix: "Shoes " with suffix
                // "sale" gives "Shoes sale". The title below keeps the untrimmed name.
                String keyword = category.getString("son_name").trim() + " "+keywordSuffix;

                Intent intent = new Intent(context, SearchWordActivity.class) ;
                intent.putExtra("keyword",keyword);
                // cid is passed as a string, and a missing scid becomes "0".
                intent.putExtra("cid",""+category.getIntValue("scid"));
                intent.putExtra("title",category.getString("son_name"));
                context.startActivity(intent);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.home_cat_item_cell, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View v) {
            super(v);
            this.cellView = v;
        }
    }
}
