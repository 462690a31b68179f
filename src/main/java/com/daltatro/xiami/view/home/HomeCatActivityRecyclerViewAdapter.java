/*
 * Drives a category page list whose first four rows are fixed headers, followed by product rows
 * that each show two items. Row 0 holds a horizontal ranking strip backed by rankItems, and row 1
 * holds a four-column grid of the parent category's subcategories. Row 2 is a static text header
 * and row 3 is the sort bar. Every later row shows the items at indices (position-4)*2 and the one
 * after it. The nested strips and sort views are wired only on their first bind and kept in
 * fields, while product rows are rebound each time. The host context must be a HomeCatActivity,
 * because the error display and the sort controls cast it to that type.
 */
package com.daltatro.xiami.view.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.me.ShareActivity;
import com.daltatro.xiami.widget.CatList;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeCatActivityRecyclerViewAdapter extends RecyclerView.Adapter {
    private Context context = null;
    private Fragment fragment;

    /**
     * Product list read two items per row from row 4 onward; its size sets getItemCount.
     */
    public List<AVObject> items;
    /**
     * The adapter's own list, handed to the ranking adapter; the network callback clears and
     * refills this same list in place so the strip shows the new contents.
     */
    public List<AVObject> rankItems;
    public List<AVObject> cachedItems;

    private HomeRankRecyclerViewAdapter rankAdapter;

    private RecyclerView rankRecycler;
    private RecyclerView catRecycler;

    /**
     * Category id that picks the subcategory grid shown in row 1 and, when zero or above, filters
     * the ranking query.
     */
    private int parentCid = 0;

    /**
     * Sort labels from row 3, looked up once and recolored on every bind; a null defaultSortView
     * means the row has not been wired yet.
     */
    private TextView defaultSortView;
    private TextView couponSortView;
    private TextView priceSortView;
    private TextView salesSortView;

    /**
     * With no ranking data, one placeholder item with price and sell_num of 0 is added three times
     * so the strip still shows three cells. Either way rankItems is a new list, so later clearing
     * or filling it leaves the caller's list unchanged.
     */
    public HomeCatActivityRecyclerViewAdapter(Context context, Fragment fragment, List<AVObject> items, int parent, List<AVObject> rankItems) {
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        this.rankItems = new ArrayList<>();
        if (rankItems.size() < 1) {
            AVObject obj = new AVObject("item");
            obj.put("price", 0);
            obj.put("sell_num", 0);
            this.rankItems.add(obj);
            this.rankItems.add(obj);
            this.rankItems.add(obj);
        } else {
            this.rankItems.addAll(rankItems);
        }
        this.cachedItems = new ArrayList<>();
        this.parentCid = parent;
    }

    /**
     * Positions 0 to 3 each get a type equal to their position, and every product row shares type
     * 5; createCellViewHolder maps each of these five values to one layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0)
            return 0;
        else if (position == 1)
            return 1;
        else if (position == 2)
            return 2;
        else if (position == 3)
            return 3;
        else
            return 5;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        return createCellViewHolder(parent, viewType);
    }

    /**
     * Inflates the layout for the given view type; only the subcategory row gets an explicit white
     * background.
     */
    public ViewHolder createCellViewHolder(ViewGroup parent,
                                           int viewType) {
        View view = null;
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_rank_cell, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_cat_cell, parent, false);
            view.setBackgroundColor(Color.WHITE);
            return new ViewHolder(view);
        } else if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_text_cell, parent, false);
        } else if (viewType == 3) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_order_cell, parent, false);
        } else if (viewType == 5) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_two_cell, parent, false);
        }

        return new ViewHolder(view);
    }

    @Override
    @TargetApi(21)
    public void onBindViewHolder(final RecyclerView.ViewHolder baseHolder, int position) {
        bindViewHolder((ViewHolder) baseHolder, position);
    }

    @TargetApi(21)
    public void bindViewHolder(final ViewHolder holder, final int position) {
        if (position == 0) {
            // Null only on the first bind, so the strip, its adapter and the ranking query are
            // created once per adapter instance; rebinding the row leaves them in place.
            if (rankRecycler == null) {
                rankRecycler = (RecyclerView)holder.itemView.findViewById(R.id.can_content_view);
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                rankRecycler.setLayoutManager(layoutManager);
                rankAdapter = new HomeRankRecyclerViewAdapter(context, fragment, this.rankItems);

                rankRecycler.setAdapter(rankAdapter);

                // Fewer than four entries means the placeholders or a short list, so the top
                // sellers are fetched; with four or more supplied items no query runs.
                if (rankItems.size() < 4) {
                    final Calendar hourStart = Calendar.getInstance();
                    // round down to the start of the hour
                    hourStart.add(Calendar.MINUTE, -1 * hourStart.get(Calendar.MINUTE));
                    hourStart.add(Calendar.SECOND, -1 * hourStart.get(Calendar.SECOND));
                    hourStart.add(Calendar.MILLISECOND, -1 * hourStart.get(Calendar.MILLISECOND));
                    // Applies the same rounding to now minus 24 hours: at 14:37:12.500 the window
                    // runs from 14:00:00.000 yesterday to 14:00:00.000 today, with both ends
                    // exclusive.
                    final Calendar hourStartYesterday = Calendar.getInstance();
                    hourStartYesterday.add(Calendar.HOUR_OF_DAY, -24);
                    hourStartYesterday.add(Calendar.MINUTE, -1 * hourStartYesterday.get(Calendar.MINUTE));
                    hourStartYesterday.add(Calendar.SECOND, -1 * hourStartYesterday.get(Calendar.SECOND));
                    hourStartYesterday.add(Calendar.MILLISECOND, -1 * hourStartYesterday.get(Calendar.MILLISECOND));
                    AVQuery<AVObject> q1 = new AVQuery<>("item");
                    q1.whereGreaterThan("createdAt", hourStartYesterday.getTime());
                    AVQuery<AVObject> q2 = new AVQuery<>("item");
                    q2.whereLessThan("createdAt", hourStart.getTime());
                    // Joins both bounds with AND; the result may come from the local cache before
                    // the network, within the age set by setMaxCacheAge.
                    AVQuery<AVObject> query = AVQuery.and(Arrays.asList(q1, q2));
                    query.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
                    query.setMaxCacheAge(3600L);
                    // A negative parentCid skips the category filter, so items from all categories
                    // are ranked.
                    if (parentCid > -1) {
                        query.whereEqualTo("my_parent_cid_2", parentCid);
                    }
                    // Takes up to ten items from the window, highest sell_num first.
                    query.orderByDescending("sell_num");
                    query.limit(10);

                    query.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> list, AVException e) {
                            if (e == null) {
                                // An empty result keeps the current entries, including the
                                // placeholders.
                                if (list.size() > 0) {
                                    rankItems.clear();
                                    rankAdapter.notifyDataSetChanged();
                                    rankItems.addAll(list);
                                    rankAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // Errors are shown through the host activity, so context must be a
                                // HomeCatActivity here.
                                Tools.getInstance().ShowError((HomeCatActivity) context, e);
                            }
                        }
                    });
                }
            }
        } else if (position == 1) {
            // Built only once, like the ranking strip; the grid lays the subcategories out in four
            // columns.
            if (catRecycler == null) {
                catRecycler = (RecyclerView)holder.itemView.findViewById(R.id.can_content_view);
                StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
                catRecycler.setLayoutManager(layoutManager);

                List<CatList> catLists = Tools.getInstance().catData.categoryList;
                CatList sub = null;
                // Linear search for the category whose id equals parentCid; if none matches, sub
                // is left at the last entry examined, which is the final category in the list.
                for (int i = 0; i < catLists.size(); i++) {
                    sub = catLists.get(i);
                    if (sub.categoryId == this.parentCid) {
                        break;
                    }
                }
                if (sub == null) {
                    sub = catLists.get(catLists.size() - 1);
                }

                HomeCatRecyclerViewAdapter catAdapter = new HomeCatRecyclerViewAdapter(context, fragment, sub.subCategory, this.parentCid, false);

                catRecycler.setAdapter(catAdapter);
            }
        } else if (position == 2) {
            // the text header has nothing to bind
        } else if (position == 3) {
            // Listeners are attached only on the first bind; each passes a fixed sort key to the
            // host activity.
            if (defaultSortView == null) {
                defaultSortView = (TextView)holder.itemView.findViewById(R.id.moren);
                defaultSortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeCatActivity)context).setSortKey("createdAt");
                    }
                });
                couponSortView = (TextView)holder.itemView.findViewById(R.id.youhui);
                couponSortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeCatActivity)context).setSortKey("zk_order_key");
                    }
                });
                priceSortView = (TextView)holder.itemView.findViewById(R.id.jiage);
                priceSortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeCatActivity)context).setSortKey("price_order_key");
                    }
                });
                salesSortView = (TextView)holder.itemView.findViewById(R.id.xiaoliang);
                salesSortView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((HomeCatActivity)context).setSortKey("sell_num_order_key");
                    }
                });

            }

            // All four labels are reset before the one matching the activity's current sortKey
            // turns red, so a rebound row never shows two highlights; an unknown key leaves all
            // four black.
            defaultSortView.setTextColor(Color.BLACK);
            couponSortView.setTextColor(Color.BLACK);
            priceSortView.setTextColor(Color.BLACK);
            salesSortView.setTextColor(Color.BLACK);

            String sortKey = ((HomeCatActivity)context).sortKey;
            if (sortKey.equals("createdAt")) {
                defaultSortView.setTextColor(Color.RED);
            } else if (sortKey.equals("price_order_key")) {
                priceSortView.setTextColor(Color.RED);
            } else if (sortKey.equals("sell_num_order_key")) {
                salesSortView.setTextColor(Color.RED);
            } else if (sortKey.equals("zk_order_key")) {
                couponSortView.setTextColor(Color.RED);
            }
        } else {
            View cellView = holder.cellView;
            final List<AVObject> dataSource = items;
            // Each product row uses two consecutive items: position 4 reads indices 0 and 1, and
            // position 5 reads 2 and 3. getItemCount halves the size and rounds down, so with 11
            // items the last row is position 8 (indices 8 and 9) and index 10 is never shown.
            int realIndex = (position - 4) * 2;
            AVObject item = dataSource.get(realIndex);
            final View leftCell = cellView.findViewById(R.id.left_cell);
            bindCellImage(item, leftCell);
            bindCellDetails(item, leftCell);

            // Each cell is set to half the screen width so the pair fills one row.
            int halfScreen = Tools.getInstance().screenWidth / 2;
            ViewGroup.LayoutParams layoutParams = leftCell.getLayoutParams();
            layoutParams.width = halfScreen;
            leftCell.setLayoutParams(layoutParams);
            // The item is stored as the tag and read back in the click handler, so a recycled cell
            // opens the item it was last bound to.
            leftCell.setTag(item);

            //tap event
            leftCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AVObject obj = (AVObject)v.getTag();

                    Intent i = new Intent(context, ItemDetailActivity.class);
                    i.putExtra("data", obj);
                    context.startActivity(i);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

            // The right cell repeats the left-cell binding with the second item of the pair.
            AVObject item2 = dataSource.get(realIndex + 1);
            final View rightCell = cellView.findViewById(R.id.right_cell);
            bindCellImage(item2, rightCell);
            bindCellDetails(item2, rightCell);
            layoutParams = rightCell.getLayoutParams();
            layoutParams.width = halfScreen;
            rightCell.setLayoutParams(layoutParams);
            rightCell.setTag(item2);

            //tap event
            rightCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AVObject obj = (AVObject)v.getTag();

                    Intent i = new Intent(context, ItemDetailActivity.class);
                    i.putExtra("data", obj);
                    context.startActivity(i);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
        }
    }

    /**
     * Loads the cover image at half the screen width, tied to the fragment when one was given and
     * otherwise to the context, then sets the coupon badge.
     */
    protected void bindCellImage(AVObject item, View cell) {
        // 折扣商品封面
        ImageView holderImg = (ImageView) cell.findViewById(R.id.itemImage);
        String imageUrl = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(item.getString("image"), Tools.getInstance().screenWidth / 2));
        int imageWidth = Tools.getInstance().screenWidth / 2;
        if (fragment != null) {
            GlideApp.with(fragment).load(imageUrl).placeholder(R.drawable.pic_bg).override(imageWidth, imageWidth).into(holderImg);
        } else {
            GlideApp.with(context).load(imageUrl).placeholder(R.drawable.pic_bg).override(imageWidth, imageWidth).into(holderImg);
        }

        TextView isGoodView = (TextView) cell.findViewById(R.id.store_is_good);
        Date currentDate = new Date();
        // The badge shows only when a coupon start time exists and is still in the future; a
        // missing or past start hides it with GONE so it takes no space.
        if (item.getDate("quan_start_time") != null && item.getDate("quan_start_time").after(currentDate)) {
            isGoodView.setVisibility(View.VISIBLE);
            isGoodView.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            isGoodView.setText("预告");
        } else {
            isGoodView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills in the title, price, sales, coupon and discounted price for one item and wires its
     * share button; the price label and the title icon depend on whether item_url contains taobao.
     */
    protected void bindCellDetails(final AVObject item, View cell) {
        TextView title = (TextView) cell.findViewById(R.id.title);
        TextView price = (TextView) cell.findViewById(R.id.price);
        String priceStr_2;
        String itemUrl = item.getString("item_url");
        String titleStr = item.getString("title");
        SpannableString spanString;
        // A null item_url goes to the else branch and gets the Tmall label and logo.
        if (itemUrl != null && itemUrl.contains("taobao")) {
            priceStr_2 = String.format(Locale.CHINESE, "淘宝价 ¥%s", Tools.getInstance().getShowNumStr(item.getDouble("price")));
            spanString = new SpannableString(titleStr);
        } else {
            priceStr_2 = String.format(Locale.CHINESE, "天猫价 ¥%s", Tools.getInstance().getShowNumStr(item.getDouble("price")));
            // Two leading spaces reserve room: the logo span covers the first one, leaving one
            // space between the logo and the title.
            spanString = new SpannableString("  " + titleStr);
            Drawable drawable;
            // The logo comes from context when it is set, otherwise from the fragment's context.
            if (context != null)
                drawable = context.getResources().getDrawable(R.drawable.tmalllogo);
            else
                drawable = fragment.getContext().getResources().getDrawable(R.drawable.tmalllogo);
            // 此处设置Drawable对象的边界,不然不会显示此drawable对象
            drawable.setBounds(0, 0, 40, 40);
            CenterAlignImageSpan span = new CenterAlignImageSpan(drawable);
            spanString.setSpan(span, 0, 1, 1);
        }
        price.setText(priceStr_2);
        title.setText(spanString);

        //sales
        TextView sales = (TextView) cell.findViewById(R.id.sale);
        String sale = String.format(Locale.CHINESE, "%d人已购", item.getLong("sell_num"));
        // From 10000 up, the count is shown in units of ten thousand with one decimal: 12345 gives
        // 1.2万人已购, while 9999 stays 9999人已购.
        if (item.getLong("sell_num") >= 10000) {
            sale = String.format(Locale.CHINESE, "%.1f万人已购", item.getLong("sell_num") / 10000.0);
        }
        sales.setText(sale);

        //quan price
        TextView quanPrice = (TextView) cell.findViewById(R.id.quanPrice);
        ImageView quanbg = (ImageView) cell.findViewById(R.id.quanbg);
        // Tints the coupon badge background with a fixed opaque color before the coupon value is
        // set.
        quanbg.setColorFilter(Color.argb(255, 248, 54, 0));
        quanPrice.setText(String.format(Locale.CHINESE, "%d元 券", item.getLong("quan_price")));

        //discount price
        TextView discountPrice = (TextView) cell.findViewById(R.id.discount_price);
        String discountPriceStr = String.format(Locale.CHINESE, "¥ %s", Tools.getInstance().getShowNumStr(item.getDouble("discount_price")));
        SpannableString word = new SpannableString(discountPriceStr);
        // The whole price is bold, and the first two characters (the currency sign and its space)
        // are shrunk to 60 percent; for ¥ 9.9, the 9.9 stays full size.
        word.setSpan(new StyleSpan(Typeface.BOLD), 0, discountPriceStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        word.setSpan(new RelativeSizeSpan(0.6f), 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discountPrice.setText(word);

        ViewGroup shareBtn = (ViewGroup) cell.findViewById(R.id.share);
        // The listener holds the item directly rather than reading a tag; it is replaced on every
        // bind, so a recycled cell shares the item from its latest bind.
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, ShareActivity.class);
                i.putExtra("item", item);
                context.startActivity(i);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    /**
     * Four fixed header rows plus one row per full pair of items; an empty list still yields the
     * four headers.
     */
    @Override
    public int getItemCount() {
        return items.size() / 2 + 4;
    }

    /**
     * cellView is the same view as itemView, kept under a separate name for use by product rows.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;

        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }
}
