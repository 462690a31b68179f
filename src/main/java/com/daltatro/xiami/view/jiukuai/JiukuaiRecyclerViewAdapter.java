/*
 * Builds a vertical list with three fixed header rows and then rows that each show two items side
 * by side. The headers are a horizontal strip of best sellers, a grid of subcategories and a bar
 * of four sort labels. getItemViewType and createCellHolder choose a layout for each row, and
 * bindViewHolder fills it, passing each item in a two-item row to bindCellImage and bindCellText.
 * The hosting fragment is shared state and must be a JiukuaiDetailFragment: the sort bar reads its
 * sortField and calls setSortField, and the rank query writes its items. Header views are looked
 * up once and kept in fields, so later binds only restyle them.
 */
package com.daltatro.xiami.view.jiukuai;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.FindCallback;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.home.HomeCatRecyclerViewAdapter;
import com.daltatro.xiami.view.home.HomeRankRecyclerViewAdapter;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.CatList;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Row position p from 3 onward shows items (p-3)*2 and (p-3)*2+1, so the item list is read two
 * entries per row after the three headers.
 */
public class JiukuaiRecyclerViewAdapter extends RecyclerView.Adapter {


    /**
     * Wraps the inflated row only; rootView is the same view as itemView, and child views are
     * found by id on every bind.
     */
    public  static class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;

        public ViewHolder(View view) {
            super(view);
            rootView = view;
        }

    }
    /**
     * Backs the two-column rows and is kept by reference, so the owner's changes show once this
     * adapter is notified.
     */
    public List<AVObject> items;
    /**
     * The adapter's own list of rank entries, filled by the constructor and passed to the rank
     * strip's adapter; the rank query clears and refills this same list in place.
     */
    public List<AVObject> rankItems;
    public List<AVObject> pendingItems;
    /**
     * Sort labels cached on the first bind of row 2; a null defaultSortView is what tells
     * bindViewHolder to look them up and attach listeners.
     */
    private TextView defaultSortView;
    private TextView discountSortView;
    private TextView priceSortView;
    private TextView salesSortView;
    /**
     * Filters the rank query by my_parent_cid_2 and picks the subcategory grid; a value below 0
     * turns off the filter and hides the grid.
     */
    private int categoryId=0;
    private Context context;
    private Fragment fragment;
    private HomeRankRecyclerViewAdapter rankAdapter;
    /**
     * Set on the first bind of row 0; once non-null, the strip setup and the rank query do not run
     * again.
     */
    private RecyclerView rankList;

    /**
     * An empty rankItems is replaced by three references to one placeholder with zero price and
     * sales, so the strip has cells before data arrives; a non-empty list is copied rather than
     * kept.
     */
    public JiukuaiRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items, int categoryId, List<AVObject> rankItems){
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        this.rankItems=new ArrayList<>();
        if( rankItems.size()<1){
            AVObject placeHolder = new AVObject("item");
            placeHolder.put("price",0);
            placeHolder.put("sell_num",0);
            this.rankItems.add(placeHolder);
            this.rankItems.add(placeHolder);
            this.rankItems.add(placeHolder);
        }else{
            this.rankItems.addAll(rankItems);
        }
        this.pendingItems=new ArrayList<>();

        this.categoryId = categoryId;
    }


    /**
     * The cast holds because createCellHolder is the only place holders are made, and it always
     * returns the nested ViewHolder.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCellHolder(parent,viewType);
    }

    /**
     * View types 0, 1, 2 and 4 map to the rank, category, sort and two-item layouts;
     * getItemViewType returns only these four, and any other type leaves itemView null.
     */
    public  ViewHolder createCellHolder(ViewGroup parent, int viewType) {
        View itemView;
        if(viewType==0) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_rank_cell, parent, false);
        }else if(viewType==1) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_cat_cell, parent, false);
        } else if(viewType==2){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_order_cell, parent, false);
        }else if(viewType==4){
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_new_two_cell, parent, false);
        }
        else {
            itemView = null;
        }
        return new ViewHolder(itemView);
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public  void bindViewHolder(final ViewHolder holder, final int position) {

        ViewHolder viewHolder = holder;

        // Row 0: sets up the horizontal rank strip with one row and may start the rank query.
        if(position==0) {
            if (rankList == null) {
                rankList = (RecyclerView) viewHolder.itemView.findViewById(R.id.can_content_view);
                StaggeredGridLayoutManager layoutManager1 = new StaggeredGridLayoutManager(1, OrientationHelper.HORIZONTAL);
                rankList.setLayoutManager(layoutManager1);
                rankAdapter = new HomeRankRecyclerViewAdapter(context, fragment, rankItems);
                rankList.setAdapter(rankAdapter);
                // The three placeholders count as fewer than four, so the query always runs when
                // no rank items were given; it also runs when three or fewer real ones were.
                if(rankItems.size()<4) {
                    // items created between the start of the hour 24 hours ago and the start of the current hour
                    Calendar hourStart = Calendar.getInstance();
                    // Subtracting the current minute, second and millisecond truncates to the
                    // hour: 15:42:10.500 becomes 15:00:00.000.
                    hourStart.add(Calendar.MINUTE, hourStart.get(Calendar.MINUTE) * -1);
                    hourStart.add(Calendar.SECOND, hourStart.get(Calendar.SECOND) * -1);
                    hourStart.add(Calendar.MILLISECOND, hourStart.get(Calendar.MILLISECOND) * -1);
                    Calendar dayBefore = Calendar.getInstance();
                    // dayBefore is the lower bound of the window, 24 hours before the start of the
                    // current hour.
                    dayBefore.add(Calendar.HOUR_OF_DAY, -24);
                    dayBefore.add(Calendar.MINUTE, dayBefore.get(Calendar.MINUTE) * -1);
                    dayBefore.add(Calendar.SECOND, dayBefore.get(Calendar.SECOND) * -1);
                    dayBefore.add(Calendar.MILLISECOND, dayBefore.get(Calendar.MILLISECOND) * -1);
                    AVQuery<AVObject> q1 = new AVQuery<>("item");
                    q1.whereGreaterThan("createdAt", dayBefore.getTime());
                    AVQuery<AVObject> q2 = new AVQuery<>("item");
                    q2.whereLessThan("createdAt", hourStart.getTime());
                    AVQuery<AVObject> query = AVQuery.<AVObject>and(Arrays.<AVQuery<AVObject>>asList(q1, q2));
                    // A cached result younger than one hour (1000 * 3600 ms) is returned without a
                    // network request; otherwise the query goes to the network.
                    query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
                    query.setMaxCacheAge(1000 * 3600);
                    if (categoryId > -1) {
                        query.whereEqualTo("my_parent_cid_2", categoryId);
                    }
                    query.orderByDescending("sell_num");
                    // Limits results to items whose discount_price is under 20, keeping the ten
                    // with the highest sell_num.
                    query.whereLessThan("discount_price", 20);
                    query.limit(10);

                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            // An empty result leaves the existing entries, placeholders included,
                            // on screen.
                            if (e == null) {
                                if (list.size() > 0) {
                                    // rankItems is refilled in place rather than replaced, so the
                                    // list the strip was given stays the one shown; the fragment's
                                    // items field is set to the returned list itself.
                                    rankItems.clear();
                                    rankAdapter.notifyDataSetChanged();
                                    rankItems.addAll(list);
                                    ((JiukuaiDetailFragment) fragment).items = list;
                                    rankAdapter.notifyDataSetChanged();

                                }
                            } else {
                                // Query failures are reported through Tools against the fragment's
                                // activity.
                                Tools.getInstance().ShowError(fragment.getActivity(), e);
                            }

                        }
                    });
                }
            }
        } else if(position==1){
            // Row 1: a four-column grid of the subcategories under categoryId.
            RecyclerView catList = (RecyclerView) viewHolder.itemView.findViewById(R.id.can_content_view);
            if(categoryId>-1) {
                    catList.setHasFixedSize(true);
                    catList.setLayoutManager(new StaggeredGridLayoutManager(4, OrientationHelper.VERTICAL));
                    CatList catData = null;
                    List<CatList> catLists = Tools.getInstance().catData.categoryList;
                       // When no entry matches, the loop ends with catData holding the last entry,
                       // which is the same entry the fallback below picks.
                       for(int i=0;i<catLists.size();i++){
                           catData = catLists.get(i);
                            if(catData.categoryId==categoryId) {
                                break;
                            }
                       }
                    if(catData==null){
                        catData=catLists.get(catLists.size()-1);
                    }
                    catList.setAdapter(new HomeCatRecyclerViewAdapter(context, fragment,catData.subCategory, categoryId,true));
            }else{
                // With no category selected, the grid is hidden instead of filled.
                catList.setVisibility(View.GONE);
            }
        }else if(position==2){
            // Row 2: each label passes its field name to the fragment, which owns the current
            // sort; listeners are attached only once.
            if(defaultSortView == null) {
                defaultSortView = (TextView) viewHolder.itemView.findViewById(R.id.moren);
                defaultSortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((JiukuaiDetailFragment)fragment).setSortField("createdAt");
                    }
                });
                discountSortView = (TextView) viewHolder.itemView.findViewById(R.id.youhui);
                discountSortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((JiukuaiDetailFragment)fragment).setSortField("zk_order_key");
                    }
                });
                priceSortView = (TextView) viewHolder.itemView.findViewById(R.id.jiage);
                priceSortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((JiukuaiDetailFragment)fragment).setSortField("price_order_key");
                    }
                });
                salesSortView = (TextView) viewHolder.itemView.findViewById(R.id.xiaoliang);
                salesSortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((JiukuaiDetailFragment)fragment).setSortField("sell_num_order_key");
                    }
                });
            }
            // All labels are reset to black before the current one turns red, because a recycled
            // row keeps the old colours; a sortField outside the four names leaves every label
            // black.
            defaultSortView.setTextColor(Color.BLACK);
            discountSortView.setTextColor(Color.BLACK);
            priceSortView.setTextColor(Color.BLACK);
            salesSortView.setTextColor(Color.BLACK);

            String sortField=((JiukuaiDetailFragment) fragment).sortField;
            if(sortField.equals("createdAt")){
                defaultSortView.setTextColor(Color.RED);
            }else if(sortField.equals("price_order_key")){
                priceSortView.setTextColor(Color.RED);
            } else if(sortField.equals("sell_num_order_key")){
                salesSortView.setTextColor(Color.RED);
            } else if(sortField.equals("zk_order_key")){
                discountSortView.setTextColor(Color.RED);
            }
        }
        else {
            // Rows from 3 onward each bind a left and a right item from the shared list.
            View itemView = holder.rootView;
            List<AVObject> list = this.items;


            // Row 3 shows items 0 and 1, and row 5 shows items 4 and 5; getItemCount keeps
            // (position-3)*2+1 inside the list.
            AVObject left = list.get((position-3)*2);
            View leftView = itemView.findViewById(R.id.left_cell);
            this.bindCellImage(left, leftView);
            this.bindCellText(left, leftView);

            // Each cell gets half the screen width in pixels, using integer division: 1081 becomes
            // 540.
            int width = Tools.getInstance().screenWidth/2;

            ViewGroup.LayoutParams lp = leftView.getLayoutParams();
            lp.width = width;
            leftView.setLayoutParams(lp);

            // The listener reads the item from the view's tag, so it opens whichever item was
            // bound most recently, not the one present when it was attached.
            leftView.setTag(left);
            leftView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AVObject o = (AVObject) view.getTag();
                    Intent intent=new Intent(context,ItemDetailActivity.class);
                    intent.putExtra("data",o);
                    // The transition call casts context to Activity, so this adapter needs an
                    // Activity context for clicks to work.
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
            AVObject right = list.get((position-3)*2+1);
            View rightView = itemView.findViewById(R.id.right_cell);
            this.bindCellImage(right, rightView);
            this.bindCellText(right, rightView);

            ViewGroup.LayoutParams rp = rightView.getLayoutParams();
            rp.width = width;
            rightView.setLayoutParams(rp);

            rightView.setTag(right);
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AVObject o = (AVObject) view.getTag();
                    Intent intent=new Intent(context,ItemDetailActivity.class);
                    intent.putExtra("data",o);
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });


        }
    }


    /**
     * Loads the item image at half the screen width with rounded corners and shows a badge when
     * the coupon has not started yet.
     */
    protected  void bindCellImage(AVObject obj, View v) {
        ImageView imageView = (ImageView) v.findViewById(R.id.itemImage);
        // The image URL is rewritten to request a width of half the screen and interlaced loading,
        // matching the square size Glide is given below.
        String img = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(obj.getString("image"), Tools.getInstance().screenWidth/2));
        int imgSize = Tools.getInstance().screenWidth/2;

        // Corner radius is 20 pixels, applied as a bitmap transform after resizing.
        RequestOptions ro = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // Glide is tied to the fragment's lifecycle when there is one, otherwise to the context.
        if(this.fragment!=null) {
            GlideApp.with(this.fragment)
                    .load(img)
                    .placeholder(R.drawable.pic_bg)
                    .override(imgSize, imgSize)
                    .apply(ro)
                    .into(imageView);
        }else {
            GlideApp.with(this.context)
                    .load(img)
                    .placeholder(R.drawable.pic_bg)
                    .override(imgSize, imgSize)
                    .apply(ro)
                    .into(imageView);
        }
        TextView t = (TextView) v.findViewById(R.id.store_is_good);
        Date now = new Date();
        // The badge appears only when quan_start_time exists and is later than now; a missing or
        // past date hides it.
        if (obj.getDate("quan_start_time") != null && obj.getDate("quan_start_time").after(now)) {
            t.setVisibility(View.VISIBLE);
            t.setBackground(ContextCompat.getDrawable(context,R.drawable.item_tip_blue));
            t.setText("预告");
        } else {
            t.setVisibility(View.GONE);
        }
    }
    /**
     * Fills the title, monthly sales, coupon value, post-coupon price and estimated commission,
     * then styles the commission label by the user's VIP flag.
     */
    protected void bindCellText(AVObject obj, View v){
        TextView titleView = (TextView) v.findViewById(R.id.title);
        SpannableString titleText;
        String tklUrl=obj.getString("item_url");
        String title=obj.getString("title");
        // When item_url is missing or lacks "taobao", the title gets two leading spaces: the image
        // span covers the first one with a 40x40 pixel logo, and the second leaves a gap before
        // the text.
        if(tklUrl==null || !tklUrl.contains("taobao")) {
            titleText = new SpannableString("  " + title);
            Drawable taobaoLogo ;
            // Falls back to the fragment's context when this adapter was built without one.
            if(context!=null)
            {
                taobaoLogo=context.getResources().getDrawable(R.drawable.tmalllogo);
            }
            else{
                taobaoLogo=fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            }
            taobaoLogo.setBounds(0, 0, 40, 40);
            titleText.setSpan(new CenterAlignImageSpan(taobaoLogo), 0, 1, 1);
        } else{
            titleText = new SpannableString(title);
        }
        titleView.setText(titleText);
        TextView textView = (TextView) v.findViewById(R.id.sale);
        // Below 10000, sales print as a whole number; from 10000 they are divided by 10000 and
        // shown with one decimal, so 12345 gives 1.2.
        String num = String.format(Locale.CHINESE, "月销%d件", obj.getLong("sell_num"));
        if(obj.getLong("sell_num")>=10000){
            num = String.format(Locale.CHINESE, "月销%.1f万",(double)obj.getLong("sell_num")/10000);

        }
        textView.setText(num);
        TextView quanPriceTextView = (TextView) v.findViewById(R.id.quanPrice);
        // The coupon value is read as a long, so any fraction is dropped before it is shown.
        quanPriceTextView.setText(String.format(Locale.CHINESE, "%d元 \u5238", obj.getLong("quan_price")));

        TextView price = (TextView) v.findViewById(R.id.discount_price);
        // The fixed prefix before the number is four characters long, so indices 0 to 4 get the
        // smaller size and the rest is bold; with "9.9" appended, t has seven characters and the
        // bold span covers 4 to 7.
        String t = String.format(Locale.CHINESE, "\u5238后\u00A5 %s", Tools.getInstance().getShowNumStr(obj.getDouble("discount_price")));
        SpannableString styledText = new SpannableString(t);
        styledText.setSpan(new StyleSpan(Typeface.BOLD), 4, t.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        styledText.setSpan(new RelativeSizeSpan((float) 0.6), 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(styledText);
        TextView shareText = (TextView) v.findViewById(R.id.shareTxt);
        double commission=0;
        // Objects of class "item" keep the commission rate in "rate"; every other class reads
        // "tkRate".
        if(obj.getClassName().equals("item")){
            commission=obj.getDouble("rate");
        }else{
            commission=obj.getDouble("tkRate");
        }
        // Commission is computed for a quantity of 1 at the post-coupon price.
        String yongjin=Tools.getInstance().getTotalCommissionStr(commission, obj.getDouble("discount_price"), 1);
        shareText.setText(String.format(Locale.CHINESE, "\u9884\u4f30\u8fd4\u00A5%s", yongjin));
        // With no logged-in user, is_vip stays 0 and the non-VIP style is used; only the value 1
        // selects the gold style.
        AVUser currentUser = AVUser.getCurrentUser();
        int is_vip = 0;
        if (currentUser != null) {
            is_vip = currentUser.getInt("is_vip");
        }
        if (is_vip == 1) {
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_search_bg10));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.gold));
        } else {
            shareText.setBackground(ContextCompat.getDrawable(context,R.drawable.shape_liner_color8));
            shareText.setTextColor(ContextCompat.getColor(context,R.color.colorPrimary));
        }
    }


    @Override
    public int getItemCount() {
        // Two items per row plus three headers, using integer division: 7 items give 3 + 3 = 6
        // rows, so the item at index 6 is not shown, and an empty list still shows the three
        // headers.
        return this.items.size()/2+3;
    }

    /**
     * Item rows return 4, not 3, and createCellHolder maps that value to the two-item layout.
     */
    @Override
    public int getItemViewType(int position) {
        // rows 0-2 are the rank, category and sort headers; the rest hold two items each
        if(position==0){
            return  0;
        }else if(position==1){
            return  1;
        }else if(position==2) {
            return  2;
        }
        else{
            return 4;
        }
    }
}
