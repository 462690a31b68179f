/*
 * Shows a two-column product grid under one header row of shortcut buttons and a banner, all in a
 * RecyclerView. Position 0 is the header. Each time it is bound, it asks the get_sub_banner cloud
 * function for banner images and click targets. It also wires each shortcut button to a pdd_api
 * cloud call, whose reply is opened through Tools.openPdd2 or a WeChat mini program. Each later
 * position shows two consecutive entries of items, drawn by bindItemImage and fillItemCell, and a
 * tap opens PDDItemDetailActivity. getItemCount, getItemViewType and the index arithmetic in
 * onBindViewHolder depend on each other, and the click handlers cast context to Activity.
 */
package com.daltatro.xiami.view.pdd;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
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

/**
 * Adapter whose row 0 is the header (layout pdd_buttons_cell) and whose rows 1..n each hold a left
 * and right product cell (layout home_new_two_cell). The product data lives in items, and the
 * banner's click targets live in clickUrls.
 */
public class PDDNewRecyclerViewAdapter extends RecyclerView.Adapter<PDDNewRecyclerViewAdapter.ViewHolder> {
    /**
     * Used as the Glide lifecycle owner when non-null. fillItemCell also uses it to load the logo
     * drawable when context is null.
     */
    private Fragment fragment;
    private Context context;
    /**
     * Product entries as fastjson objects, read by key (title, price, coupon_discount, fanli,
     * image and so on). The list reference passed to the constructor is kept as is, so the caller
     * can change it and then notify the adapter.
     */
    public List<JSONObject> items;
    /**
     * Click targets for the banner, kept in the same order as the banner images. Index i of this
     * list belongs to banner page i, and the banner click listener relies on that pairing.
     */
    public List<String> clickUrls;
    /**
     * The banner view from the most recently bound header row. The asynchronous get_sub_banner
     * callback configures whichever banner this field holds when the reply arrives.
     */
    private Banner banner;

    /**
     * Stores the context, fragment and product list. clickUrls starts empty and stays empty until
     * the first banner reply is parsed.
     */
    public PDDNewRecyclerViewAdapter(Context context, Fragment fragment,List<JSONObject> items){
        this.context = context;
        this.fragment = fragment;
        this.items = items;
        clickUrls = new ArrayList<>();
        items = new ArrayList<>();

    }
    /**
     * Holds the inflated row root. Every lookup of a child view goes through cellContainer or
     * itemView with findViewById.
     */
    public  static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Root view of the row. For item rows it contains left_cell and right_cell.
         */
        public final View cellContainer;
        public ViewHolder(View v) {
            super(v);
            cellContainer = v;
        }
    }

    /**
     * Fills the text parts of one product cell: a title with a leading logo image, sales, a coupon
     * badge, the price after the coupon, the struck-out original price, the rebate label and the
     * shop name. It sets the visibility or style in every branch, so a recycled cell never keeps
     * the state of the product it showed before.
     */
    protected void fillItemCell(JSONObject data,View item){
        TextView tv_title = (TextView) item.findViewById(R.id.title);
        String titles = data.getString("title");
        // Two leading spaces are added. The first character is replaced by the logo image span
        // below, and the second keeps a gap between the logo and the title text.
        titles = "  " + titles;
        SpannableString spanString = new SpannableString(titles);
        Drawable drawable = null;
        if(this.context!=null) {
            // The logo comes from context when it is set, and from the fragment's resources
            // otherwise.
            drawable = this.context.getResources().getDrawable(R.drawable.pddlogo);
        }else {
            drawable = this.fragment.getResources().getDrawable(R.drawable.pddlogo);
        }
        // The logo is fixed at 40 by 40 pixels and vertically centred by CenterAlignImageSpan, so
        // it does not change the line height of the title.
        drawable.setBounds(0,0,40,40);
        CenterAlignImageSpan span = new CenterAlignImageSpan(drawable);
        // The span covers only index 0, the first of the two added spaces.
        spanString.setSpan(span,0,1,1);
        tv_title.setText(spanString);


        TextView sale = (TextView) item.findViewById(R.id.sale);
        String xl = data.getString("sales_tip");
        // sales_tip is inserted as a string, exactly as the server sent it, after the
        // monthly-sales prefix.
        sale.setText(String.format(Locale.CHINESE, "月销%s",xl));


        TextView quanPrice = (TextView) item.findViewById(R.id.quanPrice);
        // The coupon amount is read as a long, so for example a coupon_discount of 5 shows as "5元
        // 券". With fastjson, a missing key reads as 0.
        quanPrice.setText(String.format(Locale.CHINESE,"%d元 券",data.getLongValue("coupon_discount")));

        ImageView quanbg = item.findViewById(R.id.quanbg);
        // A coupon below 1, including a missing one that reads as 0, hides both the badge
        // background and its text. Any other value shows both again, which undoes an earlier hide
        // on a recycled cell.
        if(data.getLongValue("coupon_discount")<1){
            quanbg.setVisibility(View.GONE);
            quanPrice.setVisibility(View.GONE);
        }else {
            quanbg.setVisibility(View.VISIBLE);
            quanPrice.setVisibility(View.VISIBLE);
        }

        TextView discount_price = (TextView) item.findViewById(R.id.discount_price);
        // The price after the coupon is price minus the coupon, read as an int. For example, price
        // 29.9 and coupon_discount 5 give 24.9, which getShowNumStr then formats.
        String disc_str = String.format(Locale.CHINESE,"券后¥ %s", Tools.getInstance().getShowNumStr(data.getDoubleValue("price") - data.getIntValue("coupon_discount")));
        SpannableString spanString1 = new SpannableString(disc_str);
        // The prefix "券后¥ " is four characters long, including the space. So index 4 onward is
        // exactly the number, which is set in bold.
        spanString1.setSpan(new StyleSpan(Typeface.BOLD),4,disc_str.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The same four-character prefix is drawn at 60% size, so the number stands out against
        // it. Both spans depend on the prefix staying four characters long.
        spanString1.setSpan(new RelativeSizeSpan(0.6f),0,4,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        discount_price.setText(spanString1);


        TextView shareTxt = (TextView) item.findViewById(R.id.shareTxt);
        // The rebate amount fanli is formatted by getShowNumStr32 and shown after the
        // estimated-rebate prefix.
        String shareStr = Tools.getInstance().getShowNumStr32(data.getDoubleValue("fanli"));
        shareTxt.setText(String.format(Locale.CHINESE,"预估返¥%s",shareStr));
        // The style of the rebate label depends on the logged-in user's is_vip flag. Only the
        // value 1 gets the gold style.
        LCObject user = LCUser.getCurrentUser();
        if(user!=null) {
            int is_vip = user.getInt("is_vip");
            // VIP users get the shape_search_bg10 background with gold text. Non-VIP users and
            // guests fall through to the primary-colour style.
            if (is_vip == 1) {
                shareTxt.setBackground(ContextCompat.getDrawable(this.context, R.drawable.shape_search_bg10));
                shareTxt.setTextColor(ContextCompat.getColor(this.context, R.color.gold));
            } else {
                shareTxt.setBackground(ContextCompat.getDrawable(this.context, R.drawable.shape_liner_color8));
                shareTxt.setTextColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
            }
        }else{
            // With no logged-in user, the label uses the same non-VIP style. A recycled cell that
            // last showed VIP styling is therefore reset.
            shareTxt.setBackground(ContextCompat.getDrawable(this.context, R.drawable.shape_liner_color8));
            shareTxt.setTextColor(ContextCompat.getColor(this.context, R.color.colorPrimary));
        }




        TextView itemPrice = (TextView) item.findViewById(R.id.price);
        // The original price is shown with the prefix "原价 ", which is three characters long,
        // including the space.
        String pricestr = String.format(Locale.CHINESE,"原价 %s", Tools.getInstance().getShowNumStr(data.getDoubleValue("price")));
        SpannableString spanStringPrice = new SpannableString(pricestr);
        // The strikethrough starts at index 3, so only the number is crossed out and the prefix is
        // not. For example, "原价 29.9" strikes only "29.9".
        spanStringPrice.setSpan(new StrikethroughSpan(),3,pricestr.length(),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        itemPrice.setText(spanStringPrice);

        TextView shop_name = (TextView) item.findViewById(R.id.shopName);
        // The shop name comes from mall_name. A missing key leaves the view with whatever setText
        // does on null.
        shop_name.setText(data.getString("mall_name"));
    }

    /**
     * Loads the product image and sets the preview tag for a cell. onBindViewHolder calls it
     * before fillItemCell for each visible cell.
     */
    protected void bindItemImage(JSONObject data,View item){
        ImageView itemImage = (ImageView) item.findViewById(R.id.itemImage);
        String url = data.getString("image");

        // Each cell takes half the screen width, so the image is decoded at a square of that size.
        // For example, a 1080-pixel screen gives 540 by 540.
        int witdh = (Tools.getInstance().screenWidth / 2);
        // The image is clipped to rounded corners with a 20-pixel radius. The placeholder is shown
        // while the load is in progress.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(20));
        // Glide is tied to the fragment when there is one, so loads follow the fragment's
        // lifecycle. Otherwise they follow the context.
        if(this.fragment!=null) {
            GlideApp.with(this.fragment).load(url).placeholder(R.drawable.pic_bg).apply(options).override(witdh, witdh).into(itemImage);
        }else{
            GlideApp.with(this.context).load(url).placeholder(R.drawable.pic_bg).apply(options).override(witdh, witdh).into(itemImage);
        }
        TextView store_is_good = (TextView) item.findViewById(R.id.store_is_good);
        // The current time is taken once and compared with the coupon start time, to decide
        // whether the tag is shown.
        Date nowdate = new Date();
        try {
            Date startTime = data.getDate("coupon_start_time");
            // The tag is shown only when the coupon starts in the future. A missing start time or
            // one in the past hides it.
            if(startTime !=null && startTime.after(nowdate)){
                store_is_good.setVisibility(View.VISIBLE);
                store_is_good.setBackground(ContextCompat.getDrawable(this.context, R.drawable.item_tip_blue));
                store_is_good.setText("预告");
            }else {
                store_is_good.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // A coupon_start_time value that fastjson cannot convert to a Date ends here. The tag
            // is then hidden instead of breaking the bind.
            e.printStackTrace();
            store_is_good.setVisibility(View.GONE);
        }
    }

    /**
     * Binds either the header (position 0) or a product row. The header bind starts a banner
     * request and attaches listeners to all ten shortcut buttons. Each button follows the same
     * steps: run the request inside PddAuthUtils.IAuth.onauth, show the HUD, call the pdd_api
     * cloud function, hide the HUD, then open the reply or report the error.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Position 0 is always the header, matching getItemViewType.
        if(position == 0){
            this.banner = holder.itemView.findViewById(R.id.banner_1);
            // The banner is stopped before it is set up again. It only starts again once a new
            // banner reply has been applied.
            this.banner.stop();
            ViewGroup.LayoutParams pm = this.banner.getLayoutParams();
            // The banner height is 40% of the screen width. For example, a 1080-pixel screen gives
            // a banner 432 pixels tall.
            pm.height = (int) (Tools.getInstance().screenWidth * 0.4);
            this.banner.setLayoutParams(pm);

            final Map<String, Object> params = new HashMap<>();
            params.put("type", "pdd");
            // The get_sub_banner cloud function is asked for the banner list with type "pdd". The
            // reply arrives later, on the callback below.
            LCCloud.<String>callFunctionInBackground("get_sub_banner", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String object, LCException e) {
                    // The reply is accepted only when there is no error, it is not null, it is
                    // longer than two characters and it is not "error". The length check rejects
                    // an empty JSON array "[]". Any reply that is rejected hides the banner.
                    if(e==null && object !=null && object.length()>2 && !object.equals("error")){

                        List<String> urls = new ArrayList<>();
                        // clickUrls is cleared first, so the click targets of an earlier reply
                        // cannot stay in the list next to the new images.
                        clickUrls.clear();
                        // Each array entry adds its image to urls and its click to clickUrls at
                        // the same index. This keeps banner page i paired with click target i.
                        JSONArray banners = JSON.parseArray(object);
                        for(int i=0;i<banners.size();i++){
                            JSONObject jo = banners.getJSONObject(i);
                            urls.add(jo.getString("image"));
                            clickUrls.add(jo.getString("click"));
                        }

                        // A new image adapter is built for every reply. The banner is made visible
                        // again, because an earlier failed reply may have hidden it.
                        GlideImageAdapter glideImageAdapter = new GlideImageAdapter(urls);
                        banner.setVisibility(View.VISIBLE);

                        // Corners of 8 dp and a circle indicator are applied before start, which
                        // begins automatic paging.
                        banner.setAdapter(glideImageAdapter)
                                .setBannerRound(BannerUtils.dp2px(8))
                                .setIndicator(new CircleIndicator(context))
                                .start();

                        //添加图片点点击事件
                        banner.setOnBannerListener(new OnBannerListener() {
                            @Override
                            public void OnBannerClick(Object data, int position) {
                                // The position is checked against clickUrls, so a click on a page
                                // without a matching entry does nothing instead of throwing.
                                // Tools.handleAdClick then acts on the stored click value.
                                if(position < clickUrls.size()) {
                                    String url = clickUrls.get(position);
                                    Tools.getInstance().handleAdClick(context, url);
                                }
                            }
                        });

                    }else {
                        // On an error, a null or short reply, or "error", the banner is hidden so
                        // no empty space is left.
                        banner.setVisibility(View.GONE);
                    }
                }
            }));

            // This text view opens SelItemWeb with a fixed page address in the websiteUrl extra,
            // using the slide-in transition.
            TextView pddbijia = holder.itemView.findViewById(R.id.pddbijia);
            pddbijia.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(context, SelItemWeb.class);
                    it.putExtra("websiteUrl", "https://shop.example/pddfanli.html");
                    context.startActivity(it);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }
            });

            // This button turns the server reply into either a WeChat mini program launch or a
            // call to openPdd2. The other buttons always use openPdd2.
            TextView goTb = holder.itemView.findViewById(R.id.go_tb);
            goTb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is built inside onauth. That callback is handed to
                    // PddAuthUtils.setIAuth together with the activity, and the helper decides
                    // when it runs.
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            // The current user's objectId is sent as custom_parameters, which ties
                            // the generated link to this account.
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("api_type","GENERATE_CMS_PROM_URL");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            params.put("generate_mobile","true");
                            // This request uses api_type GENERATE_CMS_PROM_URL with
                            // generate_mobile set. The other buttons differ only in api_type and
                            // their channel or resource values.
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    // The HUD is hidden as soon as any reply arrives, before it is
                                    // checked, so it never stays on screen after a success or a
                                    // failure.
                                    Tools.getInstance().HideHud();
                                    // A reply that is neither an exception, null nor "error" is
                                    // parsed. The other cases go to ShowError with the exception,
                                    // which may be null when the reply was "error".
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            // The response object is read from
                                            // cms_promotion_url_generate_response. When that key
                                            // is missing, the user sees the network-error toast.
                                            JSONObject respObject = reply.getJSONObject("cms_promotion_url_generate_response");
                                            if( respObject != null ) {
                                                // Only the first entry of url_list is used.
                                                JSONObject urlEntry = respObject.getJSONArray("url_list").getJSONObject(0);

                                                // With WeChat installed, the mini program named in
                                                // we_app_info is launched at page_path, through the
                                                // request API held by Tools. Otherwise openPdd2
                                                // handles the entry.
                                                if (Tools.getInstance().isWechatExist(context)) {
                                                    JSONObject appObj = urlEntry.getJSONObject("we_app_info");
                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = appObj.getString("user_name"); // 填小程序原始id
                                                    req.path = appObj.getString("page_path");
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                                                    Tools.getInstance().miniprograme_api.sendReq(req);
                                                } else {
                                                    Tools.getInstance().openPdd2(context, urlEntry);
                                                }
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                // The wrapper object is missing, so the user is
                                                // shown the generic network error and no page is
                                                // opened.
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            // A reply that is not valid JSON, or whose values
                                            // cannot be converted, ends up here and shows the same
                                            // network-error toast.
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        // The cloud call failed or returned "error". ShowError is
                                        // given the activity and the exception.
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);
                }
            });

            // This button uses GENERATE_CMS_PROM_URL2 with channel_type 1, and always opens the
            // first url_list entry through openPdd2.
            ImageButton jrbk =  holder.itemView.findViewById(R.id.jrbk);
            jrbk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("api_type","GENERATE_CMS_PROM_URL2");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            params.put("generate_mobile","true");
                            // channel_type is the only request value that differs from the ppqc
                            // and ninenine buttons, which send 2 and 0.
                            params.put("channel_type","1");
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            JSONObject respObject = reply.getJSONObject("cms_promotion_url_generate_response");
                                            if( respObject != null ) {
                                                JSONObject urlEntry = respObject.getJSONArray("url_list").getJSONObject(0);
                                                // There is no WeChat check here, so the url_list
                                                // entry goes straight to openPdd2 and the rebate
                                                // toast follows.
                                                Tools.getInstance().openPdd2(context, urlEntry);
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);

                }
            });

            // This button sends the same request as jrbk, except that channel_type is 2. Its reply
            // is handled the same way.
            ImageButton ppqc =  holder.itemView.findViewById(R.id.ppqc);
            ppqc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("api_type","GENERATE_CMS_PROM_URL2");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            params.put("generate_mobile","true");
                            params.put("channel_type","2");
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            JSONObject respObject = reply.getJSONObject("cms_promotion_url_generate_response");
                                            if( respObject != null ) {
                                                JSONObject urlEntry = respObject.getJSONArray("url_list").getJSONObject(0);
                                                Tools.getInstance().openPdd2(context, urlEntry);
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);

                }
            });

            // This button uses RESOURCE_URL_GEN with resource_type 39996. Its reply has a
            // different shape from the promotion-URL buttons.
            ImageButton bybt =  holder.itemView.findViewById(R.id.bybt);
            bybt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            // RESOURCE_URL_GEN does not send generate_mobile or channel_type. It
                            // sends only pid, resource_type and the user id.
                            params.put("api_type","RESOURCE_URL_GEN");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            params.put("resource_type","39996");
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            // The reply object sits under resource_url_response,
                                            // not under a promotion response key.
                                            JSONObject respObject = reply.getJSONObject("resource_url_response");
                                            if( respObject != null ) {

                                                // The whole resource_url_response object goes to
                                                // openPdd2, because this reply has no url_list to
                                                // index into.
                                                Tools.getInstance().openPdd2(context, respObject);
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);
                }
            });

            // This button uses GENERATE_RP_PROM_URL with channel_type 5, and reads its reply from
            // rp_promotion_url_generate_response.
            ImageButton ygng =  holder.itemView.findViewById(R.id.ygng);
            ygng.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("api_type","GENERATE_RP_PROM_URL");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            // This request sends no generate_mobile. The other
                            // GENERATE_RP_PROM_URL buttons send channel_type 16 and 20.
                            params.put("channel_type","5");
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            // The first url_list entry under
                                            // rp_promotion_url_generate_response is opened.
                                            JSONObject respObject = reply.getJSONObject("rp_promotion_url_generate_response");
                                            if( respObject != null ) {
                                                JSONObject urlEntry = respObject.getJSONArray("url_list").getJSONObject(0);
                                                Tools.getInstance().openPdd2(context, urlEntry);
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);


                }
            });

            // This button uses GENERATE_CMS_PROM_URL2 with channel_type 0. Apart from that value
            // it matches jrbk and ppqc.
            ImageButton ninenine =  holder.itemView.findViewById(R.id.ninenine);
            ninenine.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("api_type","GENERATE_CMS_PROM_URL2");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            params.put("generate_mobile","true");
                            params.put("channel_type","0");
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            JSONObject respObject = reply.getJSONObject("cms_promotion_url_generate_response");
                                            if( respObject != null ) {
                                                JSONObject urlEntry = respObject.getJSONArray("url_list").getJSONObject(0);
                                                Tools.getInstance().openPdd2(context, urlEntry);
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);

                }
            });



            // This button uses RESOURCE_URL_GEN with resource_type 4, and passes
            // resource_url_response directly to openPdd2, as bybt does.
            ImageButton xsms =  holder.itemView.findViewById(R.id.xsms);
            xsms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("api_type","RESOURCE_URL_GEN");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            // resource_type is the only value that differs from the bybt and ttchb
                            // buttons, which send 39996 and 40000.
                            params.put("resource_type","4");
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            JSONObject respObject = reply.getJSONObject("resource_url_response");
                                            if( respObject != null ) {
                                                Tools.getInstance().openPdd2(context, respObject);
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);
                }
            });

            // This button uses RESOURCE_URL_GEN with resource_type 40000. Its reply is handled
            // exactly like bybt and xsms.
            ImageButton ttchb =  holder.itemView.findViewById(R.id.ttchb);
            ttchb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("api_type","RESOURCE_URL_GEN");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            params.put("resource_type","40000");
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            JSONObject respObject = reply.getJSONObject("resource_url_response");
                                            if( respObject != null ) {
                                                Tools.getInstance().openPdd2(context, respObject);
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);
                }
            });

            // This button uses GENERATE_RP_PROM_URL with channel_type 16 and opens the first rp
            // url_list entry.
            ImageView qwbt = (ImageView)holder.itemView.findViewById(R.id.qwbt);
            qwbt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("api_type","GENERATE_RP_PROM_URL");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            params.put("channel_type","16");
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            JSONObject respObject = reply.getJSONObject("rp_promotion_url_generate_response");
                                            if( respObject != null ) {
                                                JSONObject urlEntry = respObject.getJSONArray("url_list").getJSONObject(0);
                                                Tools.getInstance().openPdd2(context, urlEntry);
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);

                }
            });

            // This button uses GENERATE_RP_PROM_URL with channel_type 20. Apart from that value it
            // matches ygng and qwbt.
            ImageView ppxx = (ImageView)holder.itemView.findViewById(R.id.ppxx);
            ppxx.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                        @Override
                        public void onauth() {
                            LCObject user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("api_type","GENERATE_RP_PROM_URL");
                            params.put("pid",Tools.getInstance().pdd_agent_pid);
                            params.put("channel_type","20");
                            params.put("custom_parameters",user.getObjectId());
                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    if(e==null && object !=null && !object.equals("error")){
                                        try {
                                            JSONObject reply = JSON.parseObject(object);
                                            JSONObject respObject = reply.getJSONObject("rp_promotion_url_generate_response");
                                            if( respObject != null ) {
                                                JSONObject urlEntry = respObject.getJSONArray("url_list").getJSONObject(0);
                                                Tools.getInstance().openPdd2(context, urlEntry);
                                                Tools.getInstance().ShowToast(context, "直接下单就有返现！");
                                            }else {
                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                            }
                                        }catch (com.alibaba.fastjson.JSONException ja){
                                            ja.printStackTrace();
                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                        }
                                    }else {
                                        Tools.getInstance().ShowError((Activity) context,e);
                                    }
                                }
                            }));
                        }
                    },(Activity)context);

                }
            });
        }else{
            // Item rows map row position p to product indices 2(p-1) and 2(p-1)+1. The header
            // takes position 0.
            View cellContainer = holder.cellContainer;
            // For example, position 1 gives items 0 and 1, and position 3 gives items 4 and 5.
            int itemIndex = (position-1)*2;
            if(itemIndex < this.items.size()) {
                JSONObject data = this.items.get(itemIndex);
                // The left cell shows the first product of the pair. bindItemImage runs before
                // fillItemCell, on the same cell view.
                View item = cellContainer.findViewById(R.id.left_cell);
                this.bindItemImage(data,item);
                this.fillItemCell(data,item);
                int spanCount = 2;
                // Each cell is forced to half the screen width, so the two columns fill the row
                // exactly. For example, 1080 pixels gives 540 per cell.
                int columnWidth = Tools.getInstance().screenWidth / spanCount;
                ViewGroup.LayoutParams pm = item.getLayoutParams();
                pm.width = columnWidth;
                item.setLayoutParams(pm);
                // The product is stored as the view's tag. The click handler reads the data from
                // the view it receives, not from this bind call.
                item.setTag(data);
                item.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The tag holds the product last bound to this cell, so a recycled cell
                        // opens the product it currently shows.
                        JSONObject data = (JSONObject)v.getTag();
                        Intent it = new Intent(context,PDDItemDetailActivity.class);
                        // The detail screen gets the product as a JSON string in the "data" extra
                        // and parses it itself.
                        it.putExtra("data",data.toJSONString());
                        context.startActivity(it);
                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            }
            itemIndex+= 1;
            // The right cell is filled only when the pair's second item exists; otherwise it is
            // hidden, so a recycled row does not show the item it held before.
            if(itemIndex < this.items.size()) {
                JSONObject data = this.items.get(itemIndex);
                View item = cellContainer.findViewById(R.id.right_cell);
                // The cell is made visible again, because an earlier bind with an odd item count
                // may have made it invisible.
                item.setVisibility(View.VISIBLE);
                this.bindItemImage(data,item);
                this.fillItemCell(data,item);
                int spanCount = 2;
                int columnWidth = Tools.getInstance().screenWidth / spanCount;
                ViewGroup.LayoutParams pm = item.getLayoutParams();
                pm.width = columnWidth;
                item.setLayoutParams(pm);
                item.setTag(data);

                item.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        JSONObject data = (JSONObject)v.getTag();
                        Intent it = new Intent(context,PDDItemDetailActivity.class);
                        it.putExtra("data",data.toJSONString());
                        context.startActivity(it);
                        ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                });
            } else {
                // INVISIBLE, not GONE, keeps the space of the empty right cell, so the single left
                // cell stays at half width on the left.
                cellContainer.findViewById(R.id.right_cell).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Inflates the header layout for TYPE_HEADER and the two-cell row layout for TYPE_ITEM_ROW.
     * getItemViewType returns only these two values.
     */
    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View cellContainer = null;
        if(viewType == TYPE_HEADER) {
            cellContainer = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.pdd_buttons_cell, parent, false);
        }else if(viewType == TYPE_ITEM_ROW){
            cellContainer = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_new_two_cell, parent, false);
        }
        // The ViewHolder wraps whichever layout was inflated. For item rows it contains left_cell
        // and right_cell.
        return new ViewHolder(cellContainer);
    }

    @Override
    public int getItemCount() {
        // One header row plus one row per pair of items. For example, 4 items give 4/2+1 = 3 rows:
        // the header, then items 0–1, then items 2–3. An odd count rounds up so the last item gets its own row.
        return  (this.items.size()+1)/2+1;
    }

    /**
     * View type constants. getItemViewType returns them and onCreateViewHolder chooses a layout by
     * them.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM_ROW = 1;

    /**
     * Only position 0 is the header, and every other position is a two-product row. This matches
     * the single extra row counted in getItemCount.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM_ROW;
    }
}
