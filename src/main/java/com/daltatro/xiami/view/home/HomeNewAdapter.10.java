package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.t;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.util.e;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.CenterAlignImageSpan;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyClickSpan;
import com.daltatro.xiami.widget.RewritePopwindow;
import com.youth.banner.Banner;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Multi-item adapter for the home feed. The context is cast to Activity for navigation, store
 * links, popups and login, so it must be an Activity.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<FanliCell, BaseViewHolder> {
    public Banner banner;
    /**
     * Share data is filled in stages. showSharePopup checks the image, then the title, then the
     * bitmap, and shows the popup only when all three are set.
     */
    private String cachedShareTitle;
    String cachedShareImage;
    private Bitmap cachedBitmap;
    String cachedShareText;
    private String cachedShareUrl;
    String cachedShareDesc;
    Context context;
    private Fragment fragment;

    private void bindSingleItem(BaseViewHolder helper, FanliCell item) {
        LCObject data = item.data;
        bindPostItem(data,helper);
        bindProductItem(data,helper);

        View view = helper.itemView;
        // The click handler reads the item from the tag rather than capturing it, so a recycled
        // holder opens the item from its latest bind.
        view.setTag(item.data);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LCObject data = (LCObject) v.getTag();
                Intent in = new Intent(context, ItemDetailActivity.class);
                in.putExtra("item_id",data.getString("item_id"));
                context.startActivity(in);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    private void bindPostImage(BaseViewHolder helper, FanliCell item) {
        LCObject data = item.data;
        ImageView iv = helper.getView(R.id.postImage);
        String src = data.getString("image");
        // The requested image width matches the display size, 2/5 of the screen (1080 px gives
        // 432).
        src = QiniuImageUtil.setWidth(src,Tools.getInstance().screenWidth.intValue() * 2 / 5);
        src = QiniuImageUtil.setInterlace(src);
        int width = Tools.getInstance().screenWidth.intValue() * 2 / 5;
        // Loading through the fragment ties the request to its lifecycle. The context is used only
        // when no fragment was given.
        if (fragment != null) {
            GlideApp.with(fragment).load(src).placeholder(ContextCompat.getDrawable(context, R.drawable.pic_bg)).override(width, width).into(iv);
        }else{
            GlideApp.with(context).load(src).placeholder(ContextCompat.getDrawable(context, R.drawable.pic_bg)).override(width, width).into(iv);
        }

        TextView store_isgood = (TextView)helper.getView(R.id.store_is_good);
        store_isgood.setVisibility(View.GONE);
    }

    //bind店铺信息
    private void bindShopInfo(BaseViewHolder helper, FanliCell item) {
        final JSONObject shop = item.shopJson;
        ImageView shopImage = helper.getView(R.id.shopImage);
        // The icon is requested and displayed at 1/6 of the screen width (1080 px gives 180 px
        // square).
        String src = shop.getString("shop_icon");
        src = QiniuImageUtil.setWidth(src,Tools.getInstance().screenWidth.intValue() / 6);
        src = QiniuImageUtil.setInterlace(src);
        if (fragment != null) {
            Glide.with(fragment).load(src).into(shopImage);
        }else{
            Glide.with(context).load(src).into(shopImage);
        }
        int size = Tools.getInstance().screenWidth.intValue() / 6;
        ViewGroup.LayoutParams layoutParams = shopImage.getLayoutParams();
        layoutParams.height = size;
        layoutParams.width = size;
        shopImage.setLayoutParams(layoutParams);

        TextView shopName = helper.getView(R.id.shopName);
        shopName.setText(shop.getString("shop_name"));

        TextView gotoStore = helper.getView(R.id.gotoStore);
        gotoStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tools.getInstance().ShowHud(context);
                Map<String, Object> map = new HashMap<>();
                map.put("shopid", shop.getString("shop_id"));
                map.put("pid", Tools.getInstance().default_pid);
                LCCloud.callFunctionInBackground("get_shop_link", map)
                        .subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String url, LCException error) {
                        Tools.getInstance().HideHud();
                        // A null url or the literal "error" counts as a failure, just like an
                        // exception. In every case the HUD is hidden first.
                        if (error == null && url != null && !url.equals("error")) {
                            BuyUtil.ShowTaobaoByUrl((Activity) context, url);
                        }else {
                            //获取失败时打开店铺原始链接
                            BuyUtil.ShowTaobaoByUrl((Activity) context, shop.getString("shop_url"));
                        }
                    }
                }));
            }
        });

        ImageView shopLev = helper.getView(R.id.shopLev);
        // Only an item_url containing "taobao" gets the Taobao logo. Any other value, including
        // null, gets the Tmall badge.
        if (shop.getString("item_url") != null && shop.getString("item_url").contains("taobao")) {
            shopLev.setImageResource(R.drawable.taobaologo);
        }else {
            shopLev.setImageResource(R.drawable.tmall2);
        }

        TextView one = helper.getView(R.id.one);
        String oneStr = String.format(Locale.CHINESE,"商品描述 %.1f",shop.getDoubleValue("item_score"));
        SpannableString oneSpan = new SpannableString(oneStr);
        // Offsets 5..8 skip the four-character label and the space, so they color a score like
        // "4.8". A score of 10 or more would be only partly colored.
        oneSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        one.setText(oneSpan);

        TextView two = helper.getView(R.id.two);
        String twoStr = String.format(Locale.CHINESE,"卖家服务 %.1f",shop.getDoubleValue("service_score"));
        SpannableString twoSpan = new SpannableString(twoStr);
        twoSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        two.setText(twoSpan);

        TextView three = helper.getView(R.id.three);
        String threeStr = String.format(Locale.CHINESE,"物流服务 %.1f",shop.getDoubleValue("delivery_score"));
        SpannableString threeSpan = new SpannableString(threeStr);
        threeSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorPrimary)), 5, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        three.setText(threeSpan);
    }

    //bind两列商品
    private void bindDoubleItem(BaseViewHolder helper, FanliCell item) {
        View left = helper.getView(R.id.left_cell);
        bindCellPost(item.data, left);
        bindCellProduct(item.data, left);
        // Each cell takes half the screen width (1080 px gives 540).
        int width = Tools.getInstance().screenWidth.intValue() / 2;
        ViewGroup.LayoutParams leftParams = left.getLayoutParams();
        leftParams.width = width;
        left.setLayoutParams(leftParams);
        left.setTag(item.data);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LCObject data = (LCObject) v.getTag();
                Intent in = new Intent(context, ItemDetailActivity.class);
                in.putExtra("item_id",data.getString("item_id"));
                context.startActivity(in);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        View right = helper.getView(R.id.right_cell);
        bindCellPost(item.secondData, right);
        bindCellProduct(item.secondData, right);
        ViewGroup.LayoutParams rightParams = right.getLayoutParams();
        rightParams.width = width;
        right.setLayoutParams(rightParams);
        right.setTag(item.secondData);
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LCObject data = (LCObject) v.getTag();
                Intent in = new Intent(context, ItemDetailActivity.class);
                in.putExtra("item_id",data.getString("item_id"));
                context.startActivity(in);
                ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });
    }

    private void bindLiveNews(BaseViewHolder helper,FanliCell item){
        final ImageView imageView = helper.getView(R.id.postImage);
        // The post body is a JSON string holding images, platform, list and starttime.
        JSONObject json = JSON.parseObject(item.data.getString("json_str"));
        JSONArray imgs = json.getJSONArray("images");
        String url = "";
        if (imgs != null && imgs.size() >0)  url = imgs.getString(0);
        if (url == null)  url = "";

        // With no first image, the image view is hidden. Its tag still becomes the empty string.
        if (url.length() < 1) {
            imageView.setVisibility(View.GONE);
        }else{
            imageView.setVisibility(View.VISIBLE);
            RequestOptions options = RequestOptions.bitmapTransform(new t(20));
            int width = Tools.getInstance().screenWidth.intValue() * 2 / 5;
            if (fragment != null) {
                GlideApp.with(fragment).load(url).apply(options)
                        .placeholder(R.drawable.pic_bg).diskCacheStrategy(DiskCacheStrategy.b).override(width, width).into(imageView);
            }else {
                GlideApp.with(context).load(url).apply(options)
                        .placeholder(R.drawable.pic_bg).override(width, width).into(imageView);
            }
        }

        imageView.setClickable(true);
        imageView.setTag(url);
        imageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String url = (String)v.getTag();
                // Taps open the viewer only for a url longer than three characters, so the empty
                // tag of a hidden image does nothing.
                if (url != null && url.length()  > 3){
                    new XPopup.Builder(context)
                            .asImageViewer((ImageView) v, url, new e())
                            .show();
                }
            }
        });

        final TextView title = ((TextView) helper.getView(R.id.title));
        TextView content = helper.getView(R.id.content);
        //标题
        String platform = json.getString("platform");
        String title_str = "";
        // Only platform "2" is labeled JD. Every other value gets the Taobao title and icon.
        if (platform.equals("2")) {
            // Both titles start with two spaces, and the first one is replaced by the icon span
            // below.
            title_str = "  京东实时线报";
        }else {
            title_str = "  淘宝实时线报";
        }

        SpannableString ss = new SpannableString(title_str);
        Drawable dr = null;
        if (platform.equals("2")) {
            if (context != null) {
                dr = context.getResources().getDrawable(R.drawable.icon_jd2);
            }else {
                dr = fragment.getContext().getResources().getDrawable(R.drawable.icon_jd2);
            }
        }else {
            if (context != null) {
                dr = context.getResources().getDrawable(R.drawable.taobaologo);
            }else {
                dr = fragment.getContext().getResources().getDrawable(R.drawable.taobaologo);
            }
        }
        // An image span draws inside the drawable's bounds, so they must be set. Here the icon is
        // 40x40 px.
        dr.setBounds(0, 0, 40, 40);
        ss.setSpan(new CenterAlignImageSpan(dr), 0, 1, 1);
        title.setText(ss);

        // matchs and coupon_urls are appended together, so index i in one belongs to index i in
        // the other.
        List<String> matchs = new ArrayList<String>();
        List<String> coupon_urls = new ArrayList<String>();

        //内容
        JSONArray jsonArray = json.getJSONArray("list");
        String content_str = "";
        if (jsonArray != null) {
            for (int ii = 0; ii < jsonArray.size(); ii++) {
                JSONObject json_obj = jsonArray.getJSONObject(ii);
                String line_content = json_obj.getString("content");
                // A line without text becomes a buy link. coupon_url is used first, then item_id.
                // If both are empty, the line is dropped.
                if (line_content == null) {
                    String coupon_url = json_obj.getString("coupon_url");
                    if (coupon_url == null || coupon_url.length() < 1) {
                        coupon_url = json_obj.getString("item_id");
                    }
                    if ( coupon_url != null && coupon_url.length() > 0) {
                        line_content = "去购买>   ";
                        matchs.add(line_content);
                        coupon_urls.add(coupon_url);
                    }
                }
                if (line_content != null) {
                    if (content_str.length() < 1) {
                        content_str = line_content;
                    }else {
                        // Kept lines are joined with newlines and have no trailing separator.
                        content_str = String.format(Locale.CHINESE,"%s\n%s",content_str,line_content);
                    }
                }
            }
        }


        ss = new SpannableString(content_str);
        int index = 0;
        for (int i=0;i<matchs.size();i++) {
            String match = matchs.get(i);
            // All buy links share the same text, so each search resumes one character past the
            // last hit. The i-th occurrence therefore gets the i-th url. Example: with "x\n去购买>
            // \n去购买>   ", the hits are at 2 and then 11.
            index = content_str.indexOf(match,index);
            if(index != -1){
                if (i < coupon_urls.size()) {
                    String my_url = coupon_urls.get(i);
                    ss.setSpan(new MyClickSpan(context,0xFFFF0000,false,my_url), index, index + match.length(),Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                }
                index = index + 1;
            }
        }
        // Without a movement method, the TextView does not pass taps to the spans.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        content.setText(ss);
        //时间
        TextView time = helper.getView(R.id.time);
        String starttime = json.getString("starttime");
        // starttime is in seconds. Date needs milliseconds, so it is multiplied by 1000. A null or
        // non-numeric value makes parseLong throw.
        Date dt = new Date( Long.parseLong(starttime)  * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.CHINESE);
        String str = sdf.format(dt);
        time.setText(str);
    }

    //bind引导帖
    private void bindGuideEntries(BaseViewHolder helper) {
        TextView tb_tv = helper.getView(R.id.tb_tv);
        SpannableStringBuilder sbuilder = new SpannableStringBuilder("在 淘宝App 打\n开您想买的商品");
        ForegroundColorSpan obj = new ForegroundColorSpan(0xffff0000);
        // The offsets depend on the exact text. 2..7 is "淘宝App". Edit them together with the
        // string.
        sbuilder.setSpan(obj, 2, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        tb_tv.setText(sbuilder);

        TextView share_tv = helper.getView(R.id.share_tv);
        sbuilder = new SpannableStringBuilder("点击 分享\n然后 复制链接");
        obj = new ForegroundColorSpan(0xffff0000);
        // 3..5 is "分享" and 9..13 is "复制链接". The newline counts as one character.
        sbuilder.setSpan(obj, 3, 5, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        obj = new ForegroundColorSpan(0xffff0000);
        sbuilder.setSpan(obj, 9, 13, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        share_tv.setText(sbuilder);

        TextView huiw_tv = helper.getView(R.id.huiw_tv);
        sbuilder = new SpannableStringBuilder("返回 惠汪\n领取返现");
        obj = new ForegroundColorSpan(0xffff0000);
        sbuilder.setSpan(obj, 3, 7, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        huiw_tv.setText(sbuilder);
        TextView go_tb = helper.getView(R.id.go_tb);
        go_tb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This entry and bybt_btn open their link from the onlogin callback. The other
                // entries open theirs directly.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        String url = "activitylink2:20150318020019160";
                        Tools.getInstance().handleAdClick(context, url);
                    }
                }, (Activity)context);
            }
        });

        ViewGroup vp = helper.getView(R.id.tm_vp);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "activitylink2:20150318020013322";
                Tools.getInstance().handleAdClick(context, url);
            }
        });
        vp = helper.getView(R.id.cs_vp);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "activitylink2:20150318020022781";
                Tools.getInstance().handleAdClick(context, url);
            }
        });
        vp = helper.getView(R.id.gj_vp);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "activitylink2:20150318020004661";
                Tools.getInstance().handleAdClick(context, url);
            }
        });
        ViewGroup bybtn = helper.getView(R.id.bybt_btn);
        bybtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        String url = "activitylink2:20150318020019160";
                        Tools.getInstance().handleAdClick(context, url);
                    }
                }, (Activity)context);
            }
        });
        vp = helper.getView(R.id.fz_vp);
        vp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "activitylink2:20150318020024218";
                Tools.getInstance().handleAdClick(context, url);
            }
        });
    }

    /**
     * 根据参数创建、展示分享弹窗
     */
    final void showSharePopup(View view, JSONObject jo,String freeRemeng,String newUserTitle){
        if (cachedShareImage == null ){
            shareGaoyongWithView(jo,freeRemeng,newUserTitle,view);
            return;
        }
        if (cachedShareTitle == null){
            createShortLinkShare(jo,freeRemeng,newUserTitle,view);
            return;
        }
        if (cachedBitmap == null){
            createPosterImage(jo,freeRemeng,newUserTitle,view);
            return;
        }
        // A null newUserTitle gives an empty list. Otherwise the string is split on commas, so
        // "a,b" gives [a, b].
        String[] split = new String[0];
        if (newUserTitle != null){
            split = newUserTitle.split(",");
        }

        // Copied into an ArrayList because Arrays.asList returns a fixed-size list.
        final List<String> shareList = new ArrayList<String>(Arrays.asList(split));
        // The HUD is hidden just before the popup, once every cached share part is ready.
        Tools.getInstance().HideHud();
        RewritePopwindow popWin = new RewritePopwindow((Activity) context, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = (String) v.getTag();
                // The tag of the tapped button carries the share title. The poster always comes
                // from cachedBitmap.
                ShareUtil.shareImage((Activity) context,title,cachedBitmap,shareList,freeRemeng);
            }
        });
        popWin.setOnlyShowWechat();
        popWin.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }


}
