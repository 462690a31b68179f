package com.daltatro.xiami.view.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import cn.leancloud.LCObject;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.YmjApplication;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.QiniuImageUtil;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.TbAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.GlideApp;
import com.daltatro.xiami.widget.MyStaggeredGridLayoutManager;
import com.youth.banner.Banner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * Home feed adapter; each bind method below fills one row type: the category grid, the platform
 * tabs, a JD item card or a LeanCloud item card.
 */
public class HomeNewAdapter extends BaseMultiItemQuickAdapter<HomeItem, BaseViewHolder> {
    private List<LCObject> items;
    Context context;
    public Banner banner;
    private int categoryId;
    private Fragment fragment;
    private String cachedShareTitle;
    String cachedShareImage;
    private Bitmap cachedBitmap;
    String cacheKey;
    private String category;
    private JSONObject goodsInfo;
    String cachedGoodsQr;
    private Bitmap bgBitmap;

    /**
     * Builds the nested 4-column grid for the current categoryId, using the first "data" block's
     * "info" array of the matching classify entry.
     */
    private void bindCategoryList(BaseViewHolder helper) {
        RecyclerView canRefreshContent = helper.getView(R.id.can_content_view);
        canRefreshContent.setHasFixedSize(true);
        // Four columns, vertical, so category icons fill rows of four.
        StaggeredGridLayoutManager mLayoutManager = new MyStaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        canRefreshContent.setLayoutManager(mLayoutManager);

        String content = "";
        //装载分类数据
        if (Tools.getInstance().classify == null) {
            StringBuilder data = new StringBuilder();
            AssetManager assetManager = context.getAssets();
            BufferedReader bf;
            try {
                bf = new BufferedReader(new InputStreamReader(assetManager.open("superclass2.json")));
                String line;
                while ((line = bf.readLine()) != null) {
                    data.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failed read discards any partly read lines rather than parsing half a file.
                data.delete(0, data.length());
            }
            content = data.toString().trim();
            JSONObject categoryObject = JSON.parseObject(content);

            Tools.getInstance().classify = categoryObject.getJSONArray("general_classify");
        }

        JSONObject jsonObject = null;
        String title = "";
        JSONArray p_info = null;
        // If no entry's cid matches categoryId, jsonObject is left at the last entry, not null; it
        // stays null only when the list is empty.
        for (int i = 0; i < Tools.getInstance().classify.size(); i++) {
            jsonObject = Tools.getInstance().classify.getJSONObject(i);
            if (jsonObject.getIntValue("cid") == categoryId) {
                break;
            }
        }
        if (jsonObject != null) {
            title = jsonObject.getString("main_name");
            JSONArray data = jsonObject.getJSONArray("data");
            if (data != null && data.size() > 0) {
                JSONObject d = data.getJSONObject(0);
                if (d != null) {
                    p_info = d.getJSONArray("info");
                }
            }
        }

        // The grid adapter always gets a non-null list, empty when the entry has no data or info.
        if (p_info == null) {
            p_info = new JSONArray();
        }
        HomeCatRecyclerViewAdapter fragmentHomeCatgoryAdapter = new HomeCatRecyclerViewAdapter(this.context, fragment, p_info, title);
        canRefreshContent.setAdapter(fragmentHomeCatgoryAdapter);
    }

    private String lastGoodsId;
    /**
     * Fills a JD card from item.jsonData; the share, image and copy handlers read their row from
     * the view tag at click time.
     */
    private void bindJdItem(BaseViewHolder helper, HomeItem item) {
        JSONObject data = item.jsonData;

        TextView time = helper.getView(R.id.time);
        String date = data.getString("release_date");
        String t = data.getString("time");
        String dateStr = "";
        // Drops the first five characters of release_date, so a yyyy-MM-dd value shows as MM-dd
        // followed by the time; shorter or missing values show an empty label.
        if (date != null && data.getString("release_date").length() > 5) {
            date = data.getString("release_date").substring(5);
            dateStr = date + " " + t;
            time.setText(dateStr);
        } else {
            time.setText(dateStr);
        }
        //设置标题
        TextView desc = helper.getView(R.id.desc);
        JSONArray circle_content = data.getJSONArray("circle_content");
        if (circle_content != null && circle_content.size() > 0) {
            desc.setText(circle_content.getString(0));
        } else {
            desc.setText("");
        }

        String image = "";
        JSONArray pics = data.getJSONArray("img_info");
        if (pics != null && pics.size() > 0) {
            image = pics.getString(0);
        }
        ImageView iv = helper.getView(R.id.image);
        // The view is a square of half the screen width, while the image URL asks for twice that
        // width; on a 1080 px screen the view is 540x540 and the request is 1080 wide.
        int width = Tools.getInstance().screenWidth / 2;
        int height = width;
        int target_width = 2 * width;
        image = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(image, target_width));
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        iv.setLayoutParams(layoutParams);
        GlideApp.with(context).load(image).placeholder(R.drawable.pic_bg).override(width, height).into(iv);

        JSONObject goodsInfo = data.getJSONObject("goods_info");
        TextView shareView = helper.getView(R.id.share);
        // The row data rides on the view tag, so a recycled view's listener always shares the row
        // it is bound to now, not the one it was first built for.
        shareView.setTag(data);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share action runs only from the login callback, once the user is logged in.
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        JSONObject data = (JSONObject) view.getTag();
                        JSONArray p_info = data.getJSONArray("circle_content");
                        String desc = p_info.getString(0);

                        JSONArray image_arr = data.getJSONArray("img_info");

                        String image = image_arr.getString(0);
                        ShareUtil.showShareMenuWithImageUrl((Activity) context, image, desc);
                    }
                }, (Activity) context);
            }
        });

        //设置图片点击事件
        iv.setTag(data.getString("itemId"));
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String goodsID = (String) v.getTag();
                Intent goodsDetail = new Intent(context, JdItemDetailActivity.class);
                goodsDetail.putExtra("goodsid", goodsID);
                context.startActivity(goodsDetail);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        //获取淘口令
        TextView itemcode = helper.getView(R.id.tkl);

        itemcode.setTag(data);
        itemcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoginUtils.setIlogin(new LoginUtils.ILogin() {
                    @Override
                    public void onlogin() {
                        JSONObject data = (JSONObject) view.getTag();
                        // lastGoodsId marks the goods whose poster is cached; switching to
                        // different goods clears the cached QR and background so they are rebuilt
                        // for the new goods.
                        if (lastGoodsId == null || !lastGoodsId.equals(data.getString("goods_id"))) {
                            lastGoodsId = data.getString("goods_id");
                            //清空缓存的海报
                            cachedGoodsQr = null;
                            bgBitmap = null;
                        }

                        copyShareLink(data);
                    }
                }, (Activity) context);
            }
        });
        // The stored "jd_circle_share_fanli" flag decides whether the copy text includes the extra
        // savings line and download link.
        boolean showMoney = MMKV.mmkvWithID("xmzk").getBoolean("jd_circle_share_fanli", false);
        TextView tklContent = helper.getView(R.id.tkl_content);
        if (showMoney) {
            double itemendprice = goodsInfo.getDoubleValue("goods_price")-goodsInfo.getIntValue("discount_price");
            double rate = goodsInfo.getDoubleValue("commissionShare");
            // Savings figure is final price times rate percent times 0.55; a final price of 100 at
            // rate 20 gives 100 * 20 / 100 * 0.55 = 11.
            double show_rate = itemendprice * rate / 100 * 0.55;
            tklContent.setText(String.format(Locale.CHINESE,
                    "%s\n【惠汪下单】再省%s\n【下载链接】✅" + Tools.getInstance().download_url + "\n---------------\n限时秒杀:{购买链接}", goodsInfo.getString("short_name"), Tools.getInstance().getShowNumStr2(show_rate)));
        } else {
            tklContent.setText(String.format(Locale.CHINESE, "%s\n---------------\n限时秒杀:{购买链接}", goodsInfo.getString("short_name")));
        }
    }


    /**
     * Adds the four platform tabs once and posts an EventBus message with code 10 and the platform
     * key when one is selected.
     */
    private void setupTabs(BaseViewHolder helper) {

        TabLayout tabLayout = helper.getView(R.id.tab_FindFragment_title);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions 0 to 3 must stay in the same order as the labels in tabData, since the
                // position alone picks the platform key.
                int i = tab.getPosition();
                if (i == 0) {
                    EventBus.getDefault().post(new EventBusMessage(10, "taobao"));
                } else if (i == 1) {
                    EventBus.getDefault().post(new EventBusMessage(10, "jd"));
                } else if (i == 2) {
                    EventBus.getDefault().post(new EventBusMessage(10, "pdd"));
                } else if (i == 3) {
                    EventBus.getDefault().post(new EventBusMessage(10, "vip"));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Tabs are added only when the layout has none, so binding the same view again does not
        // add a second set.
        if (tabLayout.getTabCount() < 1) {
            List<String> tabData = new ArrayList<>();
            // Only the first label differs: it depends on whether the device id is longer than
            // five characters and contains neither run of zeros.
            if (YmjApplication.getDeviceId() != null && YmjApplication.getDeviceId().length() > 5 && !YmjApplication.getDeviceId().contains("0000-0000-") && !YmjApplication.getDeviceId().contains("00000000")) {
                tabData.add("猜你喜欢");
                tabData.add("京东热卖");
                tabData.add("拼多多榜");
                tabData.add("唯品会榜");

            } else {
                tabData.add("淘宝热卖");
                tabData.add("京东热卖");
                tabData.add("拼多多榜");
                tabData.add("唯品会榜");

            }
            for (int i = 0; i < tabData.size(); i++) {
                tabLayout.addTab(tabLayout.newTab());
                tabLayout.getTabAt(i).setText(tabData.get(i));
            }
        }

    }


    /**
     * Fills a card from a LeanCloud object; the share and copy handlers build goodsInfo lazily and
     * cache it per item.
     */
    private void bindLeanCloudItem(BaseViewHolder helper, HomeItem item) {
        LCObject data = item.lcObject;


        //设置时间
        TextView time = helper.getView(R.id.time);

        Calendar date = Calendar.getInstance();
        date.setTime(data.getCreatedAt());
        // Calendar.MONTH counts from zero, hence the +1; the label reads as MM月dd日 HH:mm.
        String dateStr = String.format(Locale.CHINESE, "%02d月%02d日 %02d:%02d", date.get(Calendar.MONTH) + 1, date.get(Calendar.DATE), date.get(Calendar.HOUR_OF_DAY), date.get(Calendar.MINUTE));

        time.setText(dateStr);
        //设置标题
        TextView desc = helper.getView(R.id.desc);
        // The content field stores line breaks as escaped br tags; they are turned into real
        // newlines for display.
        desc.setText(data.getString("content").replaceAll("&lt;br&gt;", "\n"));

        String image = data.getString("sola_image");
        // Without a sola_image, the first URL of the itempic JSON array is used.
        if (image == null || image.length() < 1) {
            JSONArray pics = JSON.parseArray(data.getString("itempic"));
            image = pics.getString(0);
        }
        ImageView iv = helper.getView(R.id.image);
        int width = Tools.getInstance().screenWidth / 2;
        int height = width;
        int target_width = 2 * width;
        image = QiniuImageUtil.setInterlace(QiniuImageUtil.setWidth(image, target_width));
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        iv.setLayoutParams(layoutParams);
        GlideApp.with(context).load(image).placeholder(R.drawable.pic_bg).override(width, height).into(iv);


        TextView shareView = helper.getView(R.id.share);
        shareView.setTag(data);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share action runs only from the auth callback.
                TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        LCObject data = (LCObject) view.getTag();
                        String desc = data.getString("content").replaceAll("&lt;br&gt;", "\n") + "\r\n【购买步骤】：长按图片识别二维码购买";
                        // The category field holds the item_id that goodsInfo was last built for;
                        // goodsInfo is rebuilt only when another item is shared.
                        if (category == null || !category.equals(data.getString("item_id"))) {
                            category = data.getString("item_id");
                            String itempic = data.getString("sola_image");
                            if (itempic == null || itempic.length() < 1) {
                                JSONArray pics = JSON.parseArray(data.getString("itempic"));
                                itempic = pics.getString(0);
                            }
                            goodsInfo = new JSONObject();
                            goodsInfo.put("image", itempic);
                            goodsInfo.put("quan_price", data.getInt("quan_price"));
                            goodsInfo.put("price", data.getDouble("price"));
                            goodsInfo.put("discount_price", data.getDouble("itemendprice"));
                            // random sales count between 3000 and 4999
                            int sell_num = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2000 + 3000;
                            goodsInfo.put("sell_num", sell_num);
                            goodsInfo.put("title", data.getString("title"));
                            goodsInfo.put("desc", desc);
                            goodsInfo.put("item_url", data.getString("item_url"));
                            goodsInfo.put("item_id", data.getString("item_id"));

                            goodsInfo.put("activity_id", data.getString("activity_id"));
                            Date now = new Date();
                            Calendar calendar = new GregorianCalendar();
                            calendar.setTime(now);
                            // The coupon end time is set to 7 days and 8 hours after the moment of
                            // sharing.
                            calendar.add(Calendar.DATE, 7);

                            calendar.add(Calendar.HOUR, 8);
                            Date timeEnd = calendar.getTime();

                            goodsInfo.put("quan_end_time", timeEnd);
                            goodsInfo.put("quan_start_time", now);

                            // Share caches are cleared so a title, image or bitmap built for the
                            // previous item is not reused for this one.
                            cachedShareTitle = null;
                            cachedShareImage = null;
                            cachedBitmap = null;
                            cacheKey = null;
                        }
                        showSharePopup(view, goodsInfo, desc, null);
                    }
                }, false, (Activity) context);
            }
        });


        //设置图片点击事件
        iv.setTag(data);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LCObject data = (LCObject) v.getTag();
                String itemID = data.getString("item_id");
                String activity_id = data.getString("activity_id");
                int quan_price = data.getInt("quan_price");

                double itemendprice = data.getDouble("itemendprice");
                Intent goodsDetail = new Intent(context, ItemDetailActivity.class);
                goodsDetail.putExtra("item_id", itemID);
                // Coupon extras are passed only when activity_id is longer than ten characters;
                // otherwise the detail screen gets just the item id.
                if (activity_id != null && activity_id.length() > 10) {
                    goodsDetail.putExtra("quan_id", activity_id);
                    goodsDetail.putExtra("quan_price", quan_price);
                    goodsDetail.putExtra("discount_price", itemendprice);
                    goodsDetail.putExtra("price", data.getDouble("price"));
                }
                context.startActivity(goodsDetail);
                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
            }
        });

        //获取淘口令
        TextView itemcode = helper.getView(R.id.tkl);

        itemcode.setTag(data);
        itemcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
                    @Override
                    public void onauth() {
                        LCObject object = (LCObject) view.getTag();
                        JSONArray pics = JSON.parseArray(object.getString("itempic"));
                        String desc = object.getString("content").replaceAll("&lt;br&gt;", "\n") + "\r\n【购买步骤】：长按图片识别二维码购买";
                // Unlike the share path, this one also rebuilds when goodsInfo is still null, even
                // if category already matches.
                if (goodsInfo == null || category == null || !category.equals(object.getString("item_id"))) {
                    category = object.getString("item_id");
                    String itempic = object.getString("sola_image");
                    if (itempic == null || itempic.length() < 1) {
                        itempic = pics.getString(1);
                    }
                    goodsInfo = new JSONObject();
                    goodsInfo.put("image", itempic);
                    goodsInfo.put("quan_price", object.getInt("quan_price"));
                    goodsInfo.put("price", object.getDouble("price"));
                    goodsInfo.put("discount_price", object.getDouble("itemendprice"));
                    int sell_num = Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 2000 + 3000;
                    goodsInfo.put("sell_num", sell_num);
                    goodsInfo.put("title", object.getString("title"));
                    goodsInfo.put("desc", desc);
                    goodsInfo.put("item_url", object.getString("item_url"));
                    goodsInfo.put("item_id", object.getString("item_id"));

                    goodsInfo.put("activity_id", object.getString("activity_id"));
                    Date now = new Date();
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(now);
                    calendar.add(Calendar.DATE, 7);

                    calendar.add(Calendar.HOUR, 8);
                    Date timeEnd = calendar.getTime();

                    goodsInfo.put("quan_end_time", timeEnd);
                    goodsInfo.put("quan_start_time", now);

                    cachedShareTitle = null;
                    cachedShareImage = null;
                    cachedBitmap = null;
                    cacheKey = null;
                }
                copyShareCommand(goodsInfo);
                    }
                }, false, (Activity) context);
            }
        });


        // This row type reads its own flag, "circle_share_fanli", separate from the JD flag.
        boolean showMoney = MMKV.mmkvWithID("xmzk").getBoolean("circle_share_fanli", false);
        TextView tklContent = helper.getView(R.id.tkl_content);
        if (showMoney) {
            // A final price of 50 at rate 10 gives 50 * 10 / 100 * 0.55 = 2.75.
            double money = data.getDouble("itemendprice") * data.getDouble("rate") / 100 * 0.55;
            tklContent.setText(String.format(Locale.CHINESE, "0%s\n【惠汪下单】再省%s元\n【下载链接】✅" + Tools.getInstance().download_url + "\n---------------\n{购买链接}", data.getString("title"), Tools.getInstance().getShowNumStr2(money)));
        } else {
            tklContent.setText(String.format(Locale.CHINESE, "0%s\n---------------\n{购买链接}", data.getString("title")));
        }
    }
}
