/*
 * Binds the product list into rows for the fragment's RecyclerView: row 0 is a header with a
 * banner from the get_sub_banner cloud function and a button that opens JdWebView, and every later
 * row shows two products side by side. getItemCount and getItemViewType define that shape, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder maps a row to two list indices
 * and fills each half through bindItemImage and bindItemText. The data list is the fragment's own
 * list, read at bind time, and clickUrls is rebuilt along with the banner images so that a banner
 * index finds its link. Tapping a product starts VipItemDetailActivity with that item's JSON.
 */
package com.daltatro.xiami.view.vip;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.JdWebView;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.GlideImageAdapter;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;
import com.youth.banner.util.BannerUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class VipNewRecyclerViewAdapter   extends RecyclerView.Adapter<VipNewRecyclerViewAdapter.ViewHolder> {
    /**
     * The constructor keeps the caller's list reference, so changes made by the fragment show up
     * on the next bind.
     */
    public List<JSONObject> data;
    private Context context;
    /**
     * The banner from the most recent bind of row 0, which the asynchronous banner callback fills
     * or hides.
     */
    private Banner banner;
    private Fragment fragment;
    /**
     * Kept in step with the banner image list, so that entry i is the link for banner page i.
     */
    public List<String> clickUrls;
    public VipNewRecyclerViewAdapter(Context context, Fragment fragment, List<JSONObject> data) {
        this.context = context;
        this.fragment = fragment;
        this.data = data;
        this.clickUrls = new ArrayList<String>();
    }


    protected void bindItemText(JSONObject item, View cellView) {
        TextView title = (TextView )cellView.findViewById(R.id.title);
        // Two leading spaces: the first is replaced by the logo span over index 0 to 1, and the
        // second leaves a gap before the title.
        SpannableString spannableString= new SpannableString("  " + item.getString("title"));
        Drawable drawable= null;
        if(null != context) {
            drawable = context.getResources().getDrawable(R.drawable.vip_logo);
        }else{
            drawable = fragment.getContext().getResources().getDrawable(R.drawable.vip_logo);
        }
        // The bounds are 40 by 40 pixels and are not scaled for screen density.
        drawable.setBounds(0, 0, 40, 40);
        // logo in front of the title
        spannableString.setSpan(new CenterAlignImageSpan(drawable), 0, 1, ImageSpan.ALIGN_BASELINE);
        title.setText(spannableString);
        TextView sale = (TextView) cellView.findViewById(R.id.sale);
        sale.setText(item.getString("sell_num"));
        TextView quanPrice = (TextView) cellView.findViewById(R.id.quanPrice);
        ImageView quanbg = (ImageView) cellView.findViewById(R.id.quanbg);
        if (item.getDoubleValue("coupon_discount") > 0) {
            // The label uses the same double value as the check above and the after-coupon price,
            // so a 5.5 coupon shows its fraction.
            quanPrice.setText(String.format(Locale.CHINESE, "%s元 券", Tools.getInstance().getShowNumStr(item.getDoubleValue("coupon_discount"))));
            quanPrice.setVisibility(View.VISIBLE);
            quanbg.setVisibility(View.VISIBLE);
        }else{
            quanPrice.setVisibility(View.GONE);
            quanbg.setVisibility(View.GONE);
        }
        TextView discount_price= (TextView)cellView.findViewById(R.id.discount_price);
        // With price 59.9 and coupon_discount 10, 49.9 goes to getShowNumStr; a missing coupon
        // reads as 0 through getDoubleValue, so the full price shows.
        String detailtprice = String.format(Locale.CHINESE, "券后¥ %s", Tools.getInstance().getShowNumStr(item.getDoubleValue("price") - item.getDoubleValue("coupon_discount")));
        SpannableString spannableString1= new SpannableString(detailtprice);
        // The price prefix is four characters, so from index 4 the number is bold and the prefix
        // before it is shrunk to 0.6 size.
        spannableString1.setSpan(new StyleSpan(Typeface.BOLD), 4, detailtprice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString1.setSpan(new RelativeSizeSpan(0.6f), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discount_price.setText(spannableString1);
        TextView shareTxt = (TextView)cellView.findViewById(R.id.shareTxt);
        String fanli = Tools.getInstance().getShowNumStr32(item.getDoubleValue("fanli"));
        shareTxt.setText( String.format(Locale.CHINESE, "预估返¥%s",fanli) );
        // Only is_vip equal to 1 on the signed-in user gets the gold style; no signed-in user
        // counts as 0.
        LCObject me = LCUser.getCurrentUser();
        int is_vip = 0;
        if (me != null) {is_vip = me.getInt("is_vip");}
        if (is_vip == 1) {shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));shareTxt.setTextColor(ContextCompat.getColor(context, R.color.gold));
        }else{shareTxt.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));shareTxt.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));}
        TextView price  = (TextView)cellView.findViewById(R.id.price);
        String price_item = String.format(Locale.CHINESE, "原价 %s", Tools.getInstance().getShowNumStr(item.getDoubleValue("price")));
        SpannableString spannableString2= new SpannableString(price_item);
        // The prefix is three characters, so the strike covers only the number.
        spannableString2.setSpan(new StrikethroughSpan( ), 3, price_item.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(spannableString2);
        TextView shopName  = (TextView)cellView.findViewById(R.id.shopName);
        shopName.setText(item.getString("shopname"));
    }
    protected void bindItemImage(JSONObject item, View cellView) {
        ImageView imageView = (ImageView )cellView.findViewById(R.id.itemImage);
        String itemImage =item.getString("image");
        // Half the screen width, for example 540 on a 1080-pixel screen, which matches the cell
        // width set in onBindViewHolder.
        int size = Tools.getInstance().screenWidth.intValue()/2;
        RequestOptions mRequestOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));
        if (fragment != null) {
            // Loading through the fragment ties the request to the fragment's lifecycle; the
            // context is used only when no fragment was given.
            GlideApp.with(fragment).load(itemImage).placeholder(R.drawable.pic_bg).override(size, size).apply(mRequestOptions).into(imageView);
        }else{
            GlideApp.with(context).load(itemImage).placeholder(R.drawable.pic_bg).override(size, size).apply(mRequestOptions).into(imageView);
        }
        Date now = new Date();
        TextView  store_is_good = cellView.findViewById(R.id.store_is_good);
        // Defaults to now: a date that cannot be parsed keeps now and a missing key gives null,
        // and both hide the tag, so only a start time strictly in the future shows it.
        Date coupon_start_time = now;
        try {
            coupon_start_time = item.getDate("coupon_start_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (coupon_start_time != null && coupon_start_time.after(now)) {
            // Cells are recycled, so both branches set visibility to clear what an earlier item
            // left behind.
            store_is_good.setVisibility(View.VISIBLE);
            store_is_good.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            store_is_good.setText("预告");
        }else{
            store_is_good.setVisibility(View.GONE);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Row 0 is the header; every bind of it fetches the banner list again.
        if (position == 0){
            banner = (Banner) holder.itemView.findViewById(R.id.banner_1);
            // Stops the earlier autoplay before the layout is resized and new images are set.
            banner.stop();
            ViewGroup.LayoutParams parenLayoutParams1 = banner.getLayoutParams();
            // 35% of the screen width, for example 378 pixels on a 1080-pixel screen.
            double bheight = Tools.getInstance().screenWidth.intValue() * 0.35;
            parenLayoutParams1.height = (int)bheight;
            banner.setLayoutParams(parenLayoutParams1);
            Map<String, Object> dParams = new HashMap<>();
            dParams.put("type","vip");
            LCCloud.<String>callFunctionInBackground("get_sub_banner", dParams).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException error) {
                    // A length over 2 rejects an empty array "[]" as well as short or missing
                    // results.
                    if (error == null && result != null && result.length() > 2 && !result.equals("error")) {
                        List<String> listItems =  new ArrayList<>();
                        JSONArray  banners = JSON.parseArray(result);
                        // Cleared before refilling so clickUrls indices line up with listItems.
                        clickUrls.clear();
                        for(int i= 0;i < banners.size();i++) {
                            JSONObject item = banners.getJSONObject(i);
                            listItems.add(item.getString("image"));
                            clickUrls.add(item.getString("click"));
                        }
                        GlideImageAdapter mBannerAdapter = new GlideImageAdapter(listItems);
                        banner.setAdapter(mBannerAdapter)
                                .setBannerRound(BannerUtils.dp2px(8))
                                .setIndicator(new CircleIndicator(context))
                                .start();
                        banner.setOnBannerListener(new OnBannerListener() {
                            @Override
                            public void OnBannerClick(Object o, int i) {
                                // The index is checked against the link list before it is used.
                                if (i < clickUrls.size()) {
                                    String clickurl = clickUrls.get(i);
                                    Tools.getInstance().handleAdClick(context, clickurl);
                                }
                            }
                        });

                    } else {
                        // Error, empty and "error" results all hide the banner instead of leaving
                        // an empty slot.
                        banner.setVisibility(View.GONE);
                    }
                }
            }));
            TextView go_tb = (TextView)holder.itemView.findViewById(R.id.go_tb);
            go_tb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cast below requires the adapter's context to be an Activity.
                    Intent intent = new Intent(context, JdWebView.class);
                    intent.putExtra("websiteUrl", "https://m.vip.com/index.html");
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
        }else {
            View cellView = holder.cellView;
            List<JSONObject> itemData = data;
            // Row to list indices: row 3 shows items 4 and 5.
            JSONObject leftItem = itemData.get((position - 1) * 2);
            View leftCell =  cellView.findViewById(R.id.left_cell);
            bindItemImage(leftItem,leftCell);
            bindItemText(leftItem,leftCell);
            // Each half is set to half the screen width, so the two cells fill the row.
            int size = Tools.getInstance().screenWidth.intValue()/2;
            ViewGroup.LayoutParams parenLayoutParams = leftCell.getLayoutParams();
            parenLayoutParams.width = size;
            leftCell.setLayoutParams(parenLayoutParams);
            // The item travels in the view tag, so the listener reads whatever item is bound when
            // the tap happens.
            leftCell.setTag(leftItem);
            leftCell.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    JSONObject goos =  (JSONObject) view.getTag();
                    Intent intent = new Intent(context, VipItemDetailActivity.class);
                    intent.putExtra("data",goos.toJSONString());
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition( R.anim.slide_left, R.anim.anim_no);

                }
            });

            // Because getItemCount rounds down, this index stays inside the list for every row:
            // with 21 items, row 10 uses indices 18 and 19.
            JSONObject rightItem = itemData.get((position - 1) * 2 + 1);
            View rightCell =  cellView.findViewById(R.id.right_cell);
            bindItemImage(rightItem,rightCell);
            bindItemText(rightItem,rightCell);
            ViewGroup.LayoutParams parenLayoutParams1 = rightCell.getLayoutParams();
            parenLayoutParams1.width = size;
            rightCell.setLayoutParams(parenLayoutParams1);
            rightCell.setTag(rightItem);
            rightCell.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    JSONObject goos =  (JSONObject) view.getTag();
                    Intent intent = new Intent(context, VipItemDetailActivity.class);
                    intent.putExtra("data",goos.toJSONString());
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition( R.anim.slide_left, R.anim.anim_no);
                }
            });
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // viewType comes from getItemViewType, where 0 is the header and 1 is a two-product row.
        if (viewType ==0) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.vip_buttons_cell, parent, false);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_new_two_cell, parent, false);
        }
        return new ViewHolder(view);
    }

    /**
     * With 20 items there are 11 rows; 21 items also give 11 rows, covering items 0 to 19.
     */
    @Override
    public int getItemCount() {
        // two items per row, plus the banner header row
        return data.size()/2 +1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }
    /**
     * cellView is the inflated root, the same view as itemView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View cellView;
        public ViewHolder(View view) {
            super(view);
            cellView = view;
        }
    }
}
