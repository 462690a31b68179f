/*
 * Builds the home feed list: four fixed header rows followed by product rows, each product item
 * being an AVObject from the data list. Positions 0 to 3 hold a horizontal sales ranking, a
 * category grid, a fixed text banner and a row of sort buttons; every later position shows either
 * one product per row or two side by side, depending on isTwo. getItemViewType, getItemCount and
 * onBindViewHolder all offset product positions by four and must agree on the isTwo layout. The
 * header rows are wired once and kept in fields. The ranking row may query the backend and push
 * its results back to the owning HomeNormalFragment.
 */
package com.daltatro.xiami.view.home;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.fragment.app.Fragment;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.FindCallback;
import com.bumptech.glide.Glide;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.TimeUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.CatList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeNormalRecyclerViewAdapter extends RecyclerView.Adapter<HomeNormalRecyclerViewAdapter.ViewHolder> {


    private Context mContext;
    private Fragment mFragment;
    /**
     * Product list shown after the four header rows; it is the caller's list, not a copy.
     */
    public List<AVObject> data;
    /**
     * Adapter-owned copy backing the ranking row; the background query clears and refills this
     * list in place, so the caller's list is left untouched.
     */
    public List<AVObject> rankData;
    public List<AVObject> catData;
    private HomeRankRecyclerViewAdapter recyclerViewAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView mCatRecyclerView;
    private TextView updateNum = null;
    /**
     * Selects the paired two-column layout; read by getItemViewType, getItemCount and
     * onBindViewHolder, so all three must see the same value.
     */
    public boolean isTwo = false;
    private TextView moren;
    private TextView youhui;
    private TextView jiage;
    private TextView xiaoliang;
    /**
     * Category index used to filter the ranking query and pick the category grid; a value of -1 or
     * lower skips the ranking filter.
     */
    private int mItemCat = 0;

    public HomeNormalRecyclerViewAdapter(Context context, Fragment fragment, final List<AVObject> items, int catIndex, List<AVObject> rankData) {
        mContext = context;
        mFragment = fragment;
        data = items;
        this.rankData = new ArrayList<>();

        // With no ranking data, three references to one placeholder item (price and sell_num 0)
        // are added so the ranking row has cells to show before the query returns.
        if (rankData.size() < 1) {
            AVObject object = new AVObject("item");
            object.put("price", 0);
            object.put("sell_num", 0);
            this.rankData.add(object);
            this.rankData.add(object);
            this.rankData.add(object);

        } else {
            this.rankData.addAll(rankData);
        }

        this.catData = new ArrayList<>();

        mItemCat = catIndex;
    }

    /**
     * Fills one cell of the two-column layout: title, discounted price, struck-through shop price,
     * coupon value and a sales or "new" tip.
     */
    protected void SetDiscountInfo(AVObject object, View item) {
        String title = object.getString("title");
        TextView titleTV = (TextView) item.findViewById(R.id.itemTitle);
        titleTV.setText(title);

        Double price = object.getDouble("discount_price");
        String aprice = String.valueOf(Tools.getInstance().formatDouble2(price));
        String tip = "￥" + aprice;

        SpannableString prices = new SpannableString(tip);

        // The span starts at 1 so the currency sign keeps its default style and only the digits
        // get priceTextStyle; for aprice "19.9" the tip is 5 characters and the span covers 1 to
        // 5.
        prices.setSpan(new TextAppearanceSpan(mContext, R.style.priceTextStyle), 1, aprice.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextView priceTV = (TextView) item.findViewById(R.id.discount_price);
        priceTV.setText(prices);

        TextView shopPriceTextView = (TextView) item.findViewById(R.id.orginal_price);
        String shopPriceString = "￥" + object.getNumber("price").toString();
        // Setting the flags on the paint draws a line through the whole original price.
        shopPriceTextView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        shopPriceTextView.setText(shopPriceString);

        TextView quanPriceTextView = (TextView) item.findViewById(R.id.quanPrice);
        String quanPriceString = object.getNumber("quan_price").toString() + "元券";
        quanPriceTextView.setText(quanPriceString);

        TextView newTipTextView = (TextView) item.findViewById(R.id.newTip);
        Number sell_num = object.getNumber("sell_num");

        // Only counts above 100 are shown; 100 or fewer falls back to the new_tip string.
        if (sell_num.intValue() > 100) {
            newTipTextView.setText("销量" + sell_num.toString());

        } else {
            newTipTextView.setText(R.string.new_tip);
        }
    }

    /**
     * Writes the display time derived from createdAt through TimeUtil and the sales count for a
     * single-column row.
     */
    protected void SetPlayNum(AVObject object, ViewHolder item) {
        Date date = object.getCreatedAt();
        String nytime = TimeUtil.getDisplayTime(date);
        TextView timeTV = (TextView) item.itemView.findViewById(R.id.postTime);
        timeTV.setText(nytime);
        Number sell_num = object.getNumber("sell_num");
        TextView playNumTV = (TextView) item.itemView.findViewById(R.id.playNum);
        playNumTV.setText("销量" + sell_num);
    }

    /**
     * Square image for a two-column cell, sized to half the screen width; on a 1080 px screen the
     * image URL is requested at 540 and the view is set to 540 by 540.
     */
    protected void SetPostImageView(AVObject object, View item) {
        ImageView image = (ImageView) item.findViewById(R.id.itemImage);
        String coverStr = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(object.getString("image"),
                Tools.getInstance().screenWidth / 2));
        // Binding Glide to the fragment when one exists ties the load to its lifecycle; otherwise
        // the context is used.
        if (mFragment != null) {
            Glide.with(mFragment).load(coverStr).centerCrop().into(image);
        } else {
            Glide.with(mContext).load(coverStr).centerCrop().into(image);
        }

        int imageWidth = (Tools.getInstance().screenWidth / 2);
        int imageHeight = imageWidth;


        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.height = imageHeight;
        lp.width = imageWidth;
        image.setLayoutParams(lp);


        TextView isGoodTV = (TextView) item.findViewById(R.id.store_is_good);

        // The badge is made INVISIBLE rather than GONE, so the cell keeps the same height whether
        // or not the shop name contains the marker.
        if (object.getString("shop_name").contains("旗舰")) {
            isGoodTV.setVisibility(View.VISIBLE);
            isGoodTV.setText("旗舰店");
        } else {
            isGoodTV.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * Square image for a single-column row at 7/24 of the screen width (1080 px gives 315), plus a
     * round shop-rank icon and the same shop badge as the two-column cell.
     */
    protected void SetPostImageView(AVObject object, ViewHolder holder, int index) {
        ImageView image = (ImageView) holder.itemView.findViewById(R.id.postImage);
        String coverStr = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(object.getString("image"),
                Tools.getInstance().screenWidth * 7 / 24));
        if (mFragment != null) {
            Glide.with(mFragment).load(coverStr).centerCrop().into(image);
        } else {
            Glide.with(mContext).load(coverStr).centerCrop().into(image);
        }

        int imageWidth = (Tools.getInstance().screenWidth * 7 / 24);
        int imageHeight = imageWidth;


        ViewGroup.LayoutParams lp = image.getLayoutParams();
        lp.height = imageHeight;
        lp.width = imageWidth;
        image.setLayoutParams(lp);


        ImageView shopImage = (ImageView) holder.itemView.findViewById(R.id.shopImage);
        int store_rank = object.getNumber("store_rank").intValue();

        // rank 99 keeps the default shop icon
        String storeUrl = "http://static.shop-app.example/26c8c6d6.jpg";
        // Ranks up to 15 pick a cap icon numbered rank minus 10 and higher ranks a crown icon
        // numbered rank minus 15; rank 12 gives cap 2 and rank 17 gives crown 2.
        if (store_rank != 99) {
            if (store_rank <= 15) {
                int icon = store_rank - 10;
                storeUrl = "https://img.alicdn.com/newrank/s_cap_" + String.valueOf(icon) + ".gif";
            } else {
                int icon = store_rank - 15;
                storeUrl = "https://img.alicdn.com/newrank/s_crown_" + icon + ".gif";
            }
        }
        if (mFragment != null) {
            Glide.with(mFragment).load(storeUrl).centerCrop().circleCrop().into(shopImage);
        } else {
            Glide.with(mContext).load(storeUrl).centerCrop().circleCrop().into(shopImage);
        }


        TextView isGoodTV = (TextView) holder.itemView.findViewById(R.id.store_is_good);
        if (object.getString("shop_name").contains("旗舰")) {
            isGoodTV.setVisibility(View.VISIBLE);
            isGoodTV.setText("旗舰店");
        } else {
            isGoodTV.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Builds the second title line as the discounted price followed by the full price minus the
     * coupon value in parentheses.
     */
    protected void SetPostInfo(AVObject object, ViewHolder item) {
        String title = object.getString("title");
        String aprice = String.valueOf(Tools.getInstance().formatDouble2(object.getDouble("discount_price")));
        String price = object.getNumber("price").toString();
        String quan_price = object.getNumber("quan_price").toString();
        String tip = aprice + "元包邮(" + price + "-" + quan_price + "券)";

        TextView titleTV = (TextView) item.itemView.findViewById(R.id.postTitle);
        titleTV.setText(title);
        TextView tipTV = (TextView) item.itemView.findViewById(R.id.postTitle2);
        tipTV.setText(tip);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 to 3 each get their own view type, which matches the header layout chosen in
        // onCreateViewHolder.
        if (position == 0) {
            return 0;
        }
        if (position == 1) {
            return 1;
        }
        if (position == 2) {
            return 2;
        }
        if (position == 3) {
            return 3;
        }

        // Every product position shares one type, 5 for paired rows and 4 for single rows.
        if (isTwo) {
            return 5;
        }else {
            return 4;
        }



    }

    @Override
    public int getItemCount() {
        if (isTwo) {
            // Each paired row holds two products, so 6 items give 3 rows and 7 positions in total;
            // the integer division rounds an odd count down.
            return data.size() / 2 + 4 ;
        }else {
            return data.size() + 4;
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Each header block is wired only when its field is still null, so a rebind reuses the
        // nested list or views made on first bind instead of building new adapters.
        if (position == 0) {
            if (mRecyclerView == null) {
                mRecyclerView = (RecyclerView) holder.itemView.findViewById(R.id.can_content_view);
                StaggeredGridLayoutManager sgl = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);
                mRecyclerView.setLayoutManager(sgl);

                recyclerViewAdapter = new HomeRankRecyclerViewAdapter(mContext, mFragment, rankData);
                mRecyclerView.setAdapter(recyclerViewAdapter);
                // Fewer than four entries, including the three-placeholder case, triggers a fetch
                // of the top ten sellers.
                if (rankData.size() < 4) {
                    final Calendar c = Calendar.getInstance();
                    // Subtracting the current minute, second and millisecond rounds c down to the
                    // top of the hour; 14:37:12.500 becomes 14:00:00.000.
                    c.add(Calendar.MINUTE, c.get(Calendar.MINUTE) * -1);
                    c.add(Calendar.SECOND, c.get(Calendar.SECOND) * -1);
                    c.add(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND) * -1);

                    final Calendar c2 = Calendar.getInstance();
                    // c2 is the same top of the hour one day earlier, so the query covers the 24
                    // hours ending at the last full hour.
                    c2.add(Calendar.HOUR_OF_DAY, -24);
                    c2.add(Calendar.MINUTE, c2.get(Calendar.MINUTE) * -1);
                    c2.add(Calendar.SECOND, c2.get(Calendar.SECOND) * -1);
                    c2.add(Calendar.MILLISECOND, c2.get(Calendar.MILLISECOND) * -1);
                    AVQuery<AVObject> firstQuery = new AVQuery<>("item");
                    firstQuery.whereGreaterThan("createdAt", c2.getTime());
                    AVQuery<AVObject> secondQuery = new AVQuery<>("item");
                    secondQuery.whereLessThan("createdAt", c.getTime());
                    AVQuery<AVObject> mainQuery = AVQuery.and(Arrays.asList(firstQuery, secondQuery));
                    // Cached results are used while still within the maximum cache age, otherwise
                    // the network is queried.
                    mainQuery.setCachePolicy(AVQuery.CachePolicy.CACHE_ELSE_NETWORK);
                    mainQuery.setMaxCacheAge(3600);
                    if (mItemCat > -1) {
                        mainQuery.whereEqualTo("my_parent_cid", mItemCat);
                    }

                    mainQuery.orderByDescending("sell_num");
                    mainQuery.limit(10);

                    mainQuery.findInBackground(new FindCallback<AVObject>() {
                        @Override
                        public void done(List<AVObject> avObjects, AVException e) {
                            if (e == null) {
                                // An empty result keeps the current placeholders; a non-empty one
                                // replaces the list contents and also hands the list to the
                                // fragment, which this cast assumes is a HomeNormalFragment.
                                if (avObjects.size() > 0) {
                                    rankData.clear();
                                    rankData.addAll(avObjects);
                                    ((HomeNormalFragment) mFragment).rankData = avObjects;
                                    recyclerViewAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // Errors are reported through the main activity held by Tools,
                                // using the exception's code.
                                Tools.getInstance().ShowError(Tools.getInstance().mMainActivity, e.getCode());
                            }

                        }
                    });
                }


            }
        } else if (position == 1) {
            if (mCatRecyclerView == null) {
                mCatRecyclerView = (RecyclerView) holder.itemView.findViewById(R.id.can_content_view);

                StaggeredGridLayoutManager sgl = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
                mCatRecyclerView.setLayoutManager(sgl);

                List<CatList> categoryList = Tools.getInstance().catData.categoryList;
                // Category list index is mItemCat plus one, clamped to the last index; mItemCat -1
                // picks index 0, and mItemCat 5 with four categories picks index 3.
                int catIndex = mItemCat + 1;
                if (catIndex > categoryList.size() - 1) {
                    catIndex = categoryList.size() - 1;
                }
                CatList parentCat = categoryList.get(catIndex);
                HomeCatRecyclerViewAdapter catRecyclerViewAdapter = new HomeCatRecyclerViewAdapter(mContext, mFragment, parentCat.subCategory,mItemCat,false);
                mCatRecyclerView.setAdapter(catRecyclerViewAdapter);
            }
        } else if (position == 2) {
            if (updateNum == null) {
                updateNum = (TextView) holder.itemView.findViewById(R.id.update_num);
                // The text is set here and never rebound, because updateNum is only null on the
                // first bind.
                updateNum.setText("每日9点起不间断上新");
                ImageView timeIcon = (ImageView) holder.itemView.findViewById(R.id.timeIcon);
                Drawable d = ContextCompat.getDrawable(mContext, R.drawable.clock);
                timeIcon.setImageDrawable(Tools.getInstance().tintDrawable(d, ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.colorPrimary))));


            }
        } else if (position == 3) {

            // Each sort button asks the fragment to reorder by its key; the listeners are attached
            // once, but the colours below are reset on every bind.
            if (moren == null) {
                moren = (TextView) holder.itemView.findViewById(R.id.moren);
                moren.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((HomeNormalFragment) mFragment).changeOrder("createdAt");
                    }
                });
                youhui = (TextView) holder.itemView.findViewById(R.id.youhui);
                youhui.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((HomeNormalFragment) mFragment).changeOrder("zk_order_key");
                    }
                });
                jiage = (TextView) holder.itemView.findViewById(R.id.jiage);
                jiage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((HomeNormalFragment) mFragment).changeOrder("price_order_key");
                    }
                });
                xiaoliang = (TextView) holder.itemView.findViewById(R.id.xiaoliang);
                xiaoliang.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((HomeNormalFragment) mFragment).changeOrder("sell_num_order_key");
                    }
                });


            }

            // All four buttons go back to black first so only the fragment's current order key
            // ends up red; a key matching none of the four leaves all black.
            moren.setTextColor(Color.BLACK);
            youhui.setTextColor(Color.BLACK);
            jiage.setTextColor(Color.BLACK);
            xiaoliang.setTextColor(Color.BLACK);

            String mOrderKey = ((HomeNormalFragment) mFragment).mOrderKey;

            if (mOrderKey.equals("createdAt")) {
                moren.setTextColor(Color.RED);
            } else if (mOrderKey.equals("price_order_key")) {
                jiage.setTextColor(Color.RED);
            } else if (mOrderKey.equals("sell_num_order_key")) {
                xiaoliang.setTextColor(Color.RED);
            } else if (mOrderKey.equals("zk_order_key")) {
                youhui.setTextColor(Color.RED);
            }
        } else {
            // Paired row p shows products (p - 4) * 2 and the next one; row 5 shows items 2 and 3.
            if (isTwo) {
                View content1 = holder.mView;

                final AVObject object = data.get((position - 4) * 2);
                View mItem = content1.findViewById(R.id.left_cell);
                SetPostImageView(object, mItem);
                SetDiscountInfo(object, mItem);

                int ShopViewWidth = Tools.getInstance().screenWidth / 2;

                ViewGroup.LayoutParams lp = mItem.getLayoutParams();
                lp.width = ShopViewWidth;
                mItem.setLayoutParams(lp);

                // The product is stored as the view's tag and read back on click, so a recycled
                // view opens the item it currently shows.
                mItem.setTag(object);
                mItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AVObject t = (AVObject) view.getTag();
                        Intent intent = new Intent(mContext, ItemDetailActivity.class);
                        intent.putExtra("data", t);
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });


                final AVObject object2 = data.get((position - 4) * 2 + 1);
                View mItem2 = content1.findViewById(R.id.right_cell);
                SetPostImageView(object2, mItem2);
                SetDiscountInfo(object2, mItem2);
                ViewGroup.LayoutParams lp2 = mItem2.getLayoutParams();
                lp2.width = ShopViewWidth;
                mItem2.setLayoutParams(lp2);
                mItem2.setTag(object2);
                mItem2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AVObject t = (AVObject) view.getTag();
                        Intent intent = new Intent(mContext, ItemDetailActivity.class);
                        intent.putExtra("data", t);
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            } else {
                // Single rows map position p to product p - 4.
                final AVObject object = data.get(position - 4);
                SetPostImageView(object, holder, position);
                SetPlayNum(object, holder);
                SetPostInfo(object, holder);
                final View item = holder.mView;
                item.setTag(object);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AVObject t = (AVObject) view.getTag();
                        Intent intent = new Intent(mContext, ItemDetailActivity.class);
                        intent.putExtra("data", t);
                        mContext.startActivity(intent);
                        ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            }
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_rank_cell, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_cat_cell, parent, false);
            view.setBackgroundColor(Color.WHITE);
            return new ViewHolder(view);
        }else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_text_cell, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_order_cell, parent, false);
            return new ViewHolder(view);
        } else  {
            View view = null;
            // Only types 4 and 5 set a layout here; any other type leaves view null when the
            // holder is built.
            if (viewType == 4) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_normal_cell, parent, false);
            } else if (viewType == 5) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_new_two_cell, parent, false);
            }

            return new ViewHolder(view);
        }
    }

    /**
     * Holds the row's root view as mView, the same view passed to the base holder as itemView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
        }
    }

}
