/*
 * Feeds a RecyclerView of product listings from a list of fastjson objects: row 0 is a header of
 * shortcut buttons, and every later row shows two products side by side. getItemViewType and
 * onCreateViewHolder choose the header or the two-cell layout by position. getItemCount packs the
 * items two per row plus the header, and onBindViewHolder maps row n to items 2(n-1) and 2(n-1)+1.
 * For each product cell, bindItemImage loads the picture and a preview badge, while bindItemText
 * fills the title, sales, coupon, prices, rebate and shop name. Header buttons run their action
 * only through a login callback, and product cells open a detail screen with the item passed as a
 * JSON string.
 */
package com.daltatro.xiami.view.jd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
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

import cn.leancloud.LCObject;
import cn.leancloud.LCUser;

import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.JdWebView;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class JdNewRecyclerViewAdapter extends RecyclerView.Adapter<JdNewRecyclerViewAdapter.ViewHolder> {
            /**
             * Used for resources, colors, starting activities, and as the Glide target when
             * fragment is null. Click handlers cast it to Activity, so it must be an Activity or
             * clicks fail with ClassCastException.
             */
            private Context context;
            /**
             * Optional. When it is non-null, bindItemImage ties image loads to this fragment
             * rather than to context.
             */
            private Fragment fragment;
            /**
             * Public and kept by reference, so the list the caller passes is the one read on every
             * bind. Rows index into it two at a time, so its size drives getItemCount.
             */
            public List<JSONObject> items;
            public JdNewRecyclerViewAdapter(Context context,Fragment fra,List<JSONObject> items)
            {
                this.context=context;
                this.fragment=fra;
                this.items=items;
                new ArrayList<>();
            }



    @Override
    public int getItemViewType(int position) {
        // Only the first row is the header, and every other position uses type 1.
        // onCreateViewHolder depends on these two values.
        if (position == 0) {
            return 0;
        }
        return 1;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
                public final View rowView;
                public ViewHolder(View v){
                    super(v);
                    rowView=v;
                }
    }
    /**
     * Fills the text parts of one product cell inside itemView, which is either left_cell or
     * right_cell. All values are read from dict by key, and numeric keys that are missing read as
     * zero through the fastjson primitive getters.
     */
    protected void bindItemText(JSONObject dict,View itemView) {
        TextView textView = itemView.findViewById(R.id.title);
        String itemTitle = dict.getString("title");
        // The two leading spaces reserve position 0 for the logo span set below, and the second
        // space separates the logo from the title.
        SpannableString tmpString = new SpannableString("  " + itemTitle);
        Drawable itemImage;
        if(context!=null){
            itemImage = context.getResources().getDrawable(R.drawable.jd_logo);
        }else {
            itemImage = fragment.getContext().getResources().getDrawable(R.drawable.jd_logo);
        }
        // The bounds are fixed at 40 by 40 pixels, so the logo does not scale with screen density.
        itemImage.setBounds(0, 0, 40, 40);
        CenterAlignImageSpan span = new CenterAlignImageSpan(itemImage);
        tmpString.setSpan(span, 0, 1, 1);
        textView.setText(tmpString);
        //销量
        TextView saleVolBtn=itemView.findViewById(R.id.sale);
        // Large counts are shown in units of ten thousand, so 25000 passes 2.5 to getShowNumStr. A
        // count of 9999 is printed whole through %d.
        if (dict.getLongValue("sell_num")>=10000) {
            saleVolBtn.setText(String.format(Locale.CHINESE,"月销 %s万",Tools.getInstance().getShowNumStr((double)dict.getLongValue("sell_num")/10000)));
        }else{
            saleVolBtn.setText(String.format(Locale.CHINESE,"月销 %d件",dict.getLongValue("sell_num")));
        }
        //quanprice
        TextView quanPriceBtn=itemView.findViewById(R.id.quanPrice);
        ImageView quanbg=itemView.findViewById(R.id.quanbg);
        // The test is on the double value, but the label uses getIntValue, so a discount of 5.5
        // passes the test and is printed as 5.
        if ( dict.getDoubleValue("coupon_discount")>0) {
            quanPriceBtn.setText(String.format(Locale.CHINESE,"%d元 券",dict.getIntValue("coupon_discount")));
            quanPriceBtn.setVisibility(View.VISIBLE);
            quanbg.setVisibility(View.VISIBLE);
        }else{
            quanPriceBtn.setVisibility(View.GONE);
            quanbg.setVisibility(View.GONE);
        }
        //购买价格
        double btnPrice = dict.getDoubleValue("price")- dict.getDoubleValue("coupon_discount");
        TextView discount=itemView.findViewById(R.id.discount_price);
        String discountStr=String.format(Locale.CHINESE,"券后¥ %s", Tools.getInstance().getShowNumStr(btnPrice));
        SpannableString tmpString2 = new SpannableString(discountStr);
        // The prefix before the number is exactly four characters including the trailing space, so
        // index 4 is where the number starts. It is bolded, and the prefix is shrunk to 0.6 of the
        // text size.
        tmpString2.setSpan(new StyleSpan(Typeface.BOLD),4,discountStr.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tmpString2.setSpan(new RelativeSizeSpan(0.6f),0,4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        discount.setText(tmpString2);
        //返利
        TextView shareTextView=itemView.findViewById(R.id.shareTxt);
        String ffprice;
        // The rebate amount uses getShowNumStr32, while the prices in this method use
        // getShowNumStr.
        ffprice = Tools.getInstance().getShowNumStr32(dict.getDoubleValue("fanli"));
        shareTextView.setText(String.format(Locale.CHINESE,"预估返¥%s",ffprice));
        LCObject currentUser = LCUser.getCurrentUser();
        // A signed-out user counts as is_vip 0 and gets the non-VIP colors. Only the value 1
        // selects the gold style.
        if ((currentUser!=null?currentUser.getInt("is_vip"):0)==1) {
            shareTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_search_bg10));
            shareTextView.setTextColor(ContextCompat.getColor(context, R.color.gold));
        }else{
            shareTextView.setBackground(ContextCompat.getDrawable(context, R.drawable.shape_liner_color8));
            shareTextView.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
        //原价
        double originprice = dict.getDoubleValue("price");
        TextView price=itemView.findViewById(R.id.price);
        String orignalPrice=String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(originprice));
        SpannableString oPrice = new SpannableString(orignalPrice);
        // The prefix is three characters including its space, so the strike runs from index 3 over
        // the number only.
        oPrice.setSpan(new StrikethroughSpan(),3,orignalPrice.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        price.setText(oPrice);
        //店铺名
        TextView shopName=itemView.findViewById(R.id.shopName);
        shopName.setText(dict.getString("shopname"));
    }
    /**
     * Loads the product image into a square, half-screen-wide target with rounded corners, then
     * shows a preview badge if the coupon has not started yet.
     */
    protected void bindItemImage(JSONObject dict,View view) {
        ImageView sd = view.findViewById(R.id.itemImage);
        String imgUrl = dict.getString("image");
        int width=Tools.getInstance().screenWidth/2;
        RequestOptions myOptions = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // When a fragment is given, Glide ties the request to its lifecycle. Otherwise it falls
        // back to the context.
        if(fragment!=null){
            GlideApp.with(fragment).load(imgUrl).placeholder(R.drawable.pic_bg).override(width, width).apply(myOptions).into(sd);
        }else {
            GlideApp.with(context).load(imgUrl).placeholder(R.drawable.pic_bg).override(width, width).apply(myOptions).into(sd);
        }

        TextView is_good_btn=view.findViewById(R.id.store_is_good);
        Date nowdate=new Date();
        // Defaults to now so that an unparsable date, which throws and keeps this value, fails the
        // after(now) test and hides the badge.
        Date coupon_start_time=nowdate;
        try {
            coupon_start_time=dict.getDate("coupon_start_time");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing key yields null and also hides the badge. Only a start time later than the
        // moment of binding shows it.
        if(coupon_start_time!=null && coupon_start_time.after(nowdate)){
            is_good_btn.setVisibility(View.VISIBLE);
            is_good_btn.setBackground(ContextCompat.getDrawable(context, R.drawable.item_tip_blue));
            is_good_btn.setText("预告");
        }else {
            is_good_btn.setVisibility(View.GONE);
        }

    }
    /**
     * Binds either the header row or a two-product row. Listeners are set again on every bind,
     * which replaces whatever a recycled holder carried.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(final ViewHolder holder,final int position) {

        if (position==0) {
            TextView gotb=holder.itemView.findViewById(R.id.go_tb);
            gotb.setOnClickListener(new View.OnClickListener() {
                @Override
                public  void onClick(View v) {
                    // Opens the in-app web view on a fixed start page. The sliding transition is
                    // applied right after startActivity.
                    Intent intent = new Intent(context, JdWebView.class);
                    intent.putExtra("websiteUrl", "https://m.jd.com/");
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
            // Each shortcut button below follows the same pattern: the click hands a callback and
            // the activity to LoginUtils.setIlogin. The callback's onlogin passes a fixed tagged
            // page string to Tools.handleAdClick, so each action is gated behind that login step.
            View radioGroup=holder.rowView;
            ViewGroup btn=radioGroup.findViewById(R.id.bybt);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://prodev.m.jd.com/mall/active/DvFPmKRas9GYjDPZjT9NT14BAv6/index.html?babelChannel=ttt9");
                        }
                    },(Activity)context);
                }
            });
            btn=radioGroup.findViewById(R.id.jdms);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://jingfen.jd.com/item?u_act_p=union-activity&union_page_id=20125");
                        }
                    },(Activity)context);
                }
            });

            btn=radioGroup.findViewById(R.id.jdcs);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://pro.m.jd.com/mall/active/3xhqjGH1wMz5FaMgrfYhR22sFvqz/index.html?babelChannel=ttt192");
                        }
                    },(Activity)context);
                }
            });
            btn=radioGroup.findViewById(R.id.jdrm);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://jingfen.jd.com/item?u_act_p=union-activity&union_page_id=21217");
                        }
                    },(Activity)context);
                }
            });
            btn=radioGroup.findViewById(R.id.pyby);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://pro.m.jd.com/mall/active/3iXU1kvcZaGz6Xf9L3cJ9aCS6ShN/index.html");
                        }
                    },(Activity)context);
                }
            });
            btn=radioGroup.findViewById(R.id.jddq);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://prodev.m.jd.com/mall/active/8tHNdJLcqwqhkLNA8hqwNRaNu5f/index.html");
                        }
                    },(Activity)context);
                }
            });
            btn=radioGroup.findViewById(R.id.jdjd);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://prodev.m.jd.com/mall/active/2H8G6a7JecjqHH3t1ZWSoJjPtziP/index.html?babelChannel=ttt18");
                        }
                    },(Activity)context);
                }
            });
            btn=radioGroup.findViewById(R.id.jdld);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://jingfen.jd.com/item?u_act_p=union-radar");
                        }
                    },(Activity)context);
                }
            });
            btn=radioGroup.findViewById(R.id.jdzp);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://jingfen.jd.com/item?u_act_p=union-activity&union_page_id=30737");
                        }
                    },(Activity)context);
                }
            });
            btn=radioGroup.findViewById(R.id.xsyh);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                        @Override
                        public void onlogin() {
                            Tools.getInstance().handleAdClick(context,"jd_activity:https://jingfen.jd.com/item?u_act_p=union-activity&union_page_id=21576");
                        }
                    },(Activity)context);
                }
            });
        }else{
            View radioGroup=holder.rowView;
            // Row n holds items 2(n-1) and 2(n-1)+1, so with 6 items, row 2 shows indices 2 and 3
            // and row 3 shows indices 4 and 5.
            JSONObject dict= items.get((position-1)*2);
            View btn=radioGroup.findViewById(R.id.left_cell);
            bindItemImage(dict,btn);
            bindItemText(dict,btn);
            // Each cell is forced to half the screen width so that the two cells fill one row. The
            // same width is used for the image size in bindItemImage.
            int width=Tools.getInstance().screenWidth/2;
            ViewGroup.LayoutParams params =btn.getLayoutParams();
            params.width=width;
            btn.setLayoutParams(params);
            // The tag holds the item bound to this cell, and the listener reads it back at click
            // time instead of capturing dict.
            btn.setTag(dict);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject item=(JSONObject)v.getTag();
                    Intent intent=new Intent(context,JdItemDetailActivity.class);
                    // The detail screen receives the whole item serialized as a JSON string under
                    // the "data" extra.
                    intent.putExtra("data",item.toJSONString());
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });
            // The right cell uses the odd index of the pair and gets the same width, tag and click
            // handling as the left cell.
            JSONObject dict2= items.get((position-1)*2+1);
            btn=radioGroup.findViewById(R.id.right_cell);
            bindItemImage(dict2,btn);
            bindItemText(dict2,btn);
            params =btn.getLayoutParams();
            params.width=width;
            btn.setLayoutParams(params);
            btn.setTag(dict2);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JSONObject item=(JSONObject)v.getTag();
                    Intent intent=new Intent(context,JdItemDetailActivity.class);
                    intent.putExtra("data",item.toJSONString());
                    context.startActivity(intent);
                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

        }
    }



    @Override
    public int getItemCount() {
        // Two items per row plus one header row, with integer division: 6 items give 3 + 1 = 4
        // rows, and an empty list still yields the header row alone.
        return items.size()/2+1;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Only types 0 and 1 come from getItemViewType, so one of the two branches below
                // always assigns v.
                View v = null;
        if (viewType==0) {
            // The layout is inflated with attachToRoot false because RecyclerView attaches the
            // view itself. The parent is still passed so that the layout params from the XML
            // apply.
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.jd_buttons_cell, parent, false);
        }
        else if (viewType==1){
            // The two-cell layout holds the left_cell and right_cell views that onBindViewHolder
            // fills.
            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_new_two_cell, parent, false);
        }
        return new ViewHolder(v);
    }

}
