/*
 * Turns pasted share text into a product page. parseContent strips odd spaces, scans the text for
 * link-like substrings and hands the first one whose host is on its list to a per-host branch.
 * Each branch either opens a detail activity at once or first asks LeanCloud cloud functions for
 * an item id and then for detail JSON, which reaches the detail activity in the "data" extra. When
 * no listed link is found, the text is tested as a kuaishou or douyin token through Tools, then as
 * a taobao-style command, and otherwise goes to the search screen or a toast. Page fetches and
 * redirect lookups run on plain worker threads and post back through a main-looper Handler; most
 * callbacks cast the context to Activity, so callers pass an Activity.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.ks.KsItemDetailActivity;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.search.SearchResultActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SearchUtil {
    /**
     * Finds the first spot where 1 to 3 letters or digits, one symbol from the listed ranges and 1
     * to 3 more letters or digits sit together, then deletes that one symbol everywhere in the
     * string. For "ab★cd" (★ is U+2605) the window is "ab★cd", the symbol is ★ and the result is
     * "abcd". Other symbols stay, even ones in the same ranges, and so does a symbol with no
     * letter or digit on both sides; a null source comes back as null.
     */
    public static String filterEmoji(String source) {
        if (source != null) {
            // Java regex reads each surrogate pair in the pattern as one code point, so the first
            // two classes span supplementary code points while the third spans the block U+2600 to
            // U+27FF.
            Pattern emoji = Pattern.compile("([A-Za-z0-9]{1,3})([\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff])([A-Za-z0-9]{1,3})");
            Matcher  matcher = emoji.matcher(source);
            if (matcher.find()) {
                String s = matcher.group();
                // The same symbol classes, run on the small matched window only, pick the symbol
                // out from its alphanumeric neighbours.
                Matcher matcher2 = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]").matcher(s);
                if (matcher2.find()) {
                    // replaceAll removes all copies, not just the one inside the window, so "a★b
                    // ★" becomes "ab ".
                    source = source.replaceAll(matcher2.group(), "");
                }
            }
        }
        return source;
    }


    /**
     * Returns null for any status other than 200. The body is always decoded as UTF-8, whatever
     * the response declares. The connect and read timeouts are 5000 ms.
     */
    private static String getHtml(String wantUrl) throws Exception {
        URL url = new URL(wantUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("user-agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36");
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        connection.setRequestMethod("GET");
        if (connection.getResponseCode() == 200) {
            byte[] data = read(connection.getInputStream());
            String content = new String(data, "UTF-8");
            return content;
        }

        return null;
    }

    /**
     * Copies the stream into memory in 1024-byte chunks until read returns -1, then closes the
     * input, so the whole body is held at once.
     */
    private static byte[] read(InputStream inputStream) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
        inputStream.close();

        return outputStream.toByteArray();
    }

    //拉取淘宝商品页，回调内容始终为空串
    public static void getTaobaoTitle(final Context mContext, String shortUrl, final BuyUtil.OnPasteListener listener) {
        String url = "https://item.taobao.com/item.htm?id=" + shortUrl;
        Tools.getInstance().ShowHud(mContext);
        final String fin_url = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String html = getHtml(fin_url);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                                            /* UI thread */
                            if (listener != null) {
                                listener.onCallBack("");
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                                            /* UI thread */
                            if (listener != null) {
                                listener.onCallBack("");
                            }
                        }
                    });
                }
            }
        }).start();


    }

    //打开抖音商品
    private static void openDouyinItemDetail(Context mContext, String goods_id) {
        // Ids of 5 characters or fewer get the 没返现 toast without any request.
        if (goods_id.length() > 5) {
            Tools.getInstance().ShowHud(mContext, "查券中");
            Map<String, Object> params = new HashMap<>();
            String content = goods_id;
            params.put("api_type", "GET_ITEM_DETAIL");
            params.put("goods_id", content);

            // Asks the "douyin_api" cloud function for detail JSON; the callback hides the HUD
            // first, so it comes down on success and on failure.
            LCCloud.<String>callFunctionInBackground("douyin_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    Tools.getInstance().HideHud();
                    // Once the HUD is down, a destroyed activity ends the callback here, so no
                    // intent or toast is raised on it.
                    if (Tools.getInstance().isActivityDestory((Activity)mContext))return ;
                    // A LeanCloud exception, a null result and the literal string "error" all
                    // count as failure and lead to the toast.
                    if (e == null && result != null && !result.equals("error")) {
                        try {
                            // Parsing and re-serializing checks that the result is JSON: malformed
                            // text throws JSONException and ends in the toast instead of opening
                            // the page.
                            JSON data  = JSON.parseObject(result);
                            Intent intent = new Intent(mContext, DyItemDetailActivity.class);
                            intent.putExtra("data", data.toJSONString());
                            intent.putExtra("is_search", true);
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            Tools.getInstance().ShowToast(mContext, "没返现");
                        }

                    } else {
                        Tools.getInstance().ShowToast(mContext, "没返现");
                    }
                }
            }));

        } else
            Tools.getInstance().ShowToast(mContext, "没返现");
    }

    //打开拼多多商品
    private static void openPddItemDetail(Context mContext, String item_id) {
        // Both callers in parseContent pass a whole normalized link here, not a bare id, so the
        // length check only filters out near-empty input; under 6 characters gives the 商品详情页才可查券
        // toast.
        if (item_id.length() > 5) {
            // No request is made here: the HUD, the cloud call and the navigation all sit inside
            // onauth, so they run only if PddAuthUtils calls that method back for this activity.
            PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                @Override
                public void onauth() {
                    Tools.getInstance().ShowHud(mContext, "查券中");
                    Map<String, Object> params = new HashMap<>();
                    // The link is sent as goods_id with api_type GET_ITEM_DETAIL_2 to "pdd_api";
                    // the reply is handled as in openDouyinItemDetail but opens
                    // PDDItemDetailActivity.
                    params.put("api_type", "GET_ITEM_DETAIL_2");
                    params.put("goods_id", item_id);

                    LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String result, LCException e) {
                            Tools.getInstance().HideHud();
                            if (Tools.getInstance().isActivityDestory((Activity)mContext))return ;
                            if (e == null && result != null && !result.equals("error")) {
                                try {
                                    JSON data  = JSON.parseObject(result);
                                    Intent intent = new Intent(mContext, PDDItemDetailActivity.class);
                                    intent.putExtra("data", data.toJSONString());
                                    intent.putExtra("is_search", true);
                                    mContext.startActivity(intent);
                                    ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                                } catch (JSONException e2) {
                                    e2.printStackTrace();
                                    Tools.getInstance().ShowToast(mContext, "没返现");
                                }

                            } else {
                                Tools.getInstance().ShowToast(mContext, "没返现");
                            }
                        }
                    }));
                }
            }, (Activity)mContext);

        } else
            Tools.getInstance().ShowToast(mContext, "商品详情页才可查券");
    }

    //打开快手商品
    private static void goKuaishou(Context mContext,String msearchKey) {
        Tools.getInstance().ShowHud(mContext);
        // The share text, with '@' already removed by parseContent, goes as "content" with
        // api_type GET_ITEM_ID to "kuaishou_api".
        Map<String, Object> params = new HashMap<>();
        String content = msearchKey;
        params.put("api_type", "GET_ITEM_ID");
        params.put("content", content);

        LCCloud.<String>callFunctionInBackground("kuaishou_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                // First call turns the share text into a product id, and the second fetches the
                // detail. The HUD is hidden in the second callback, or here when the first call
                // gives no id.
                if (e == null && result != null && !result.equals("error")) {
                    // A reply that parses to null, a code other than 200 or a product_id of 3
                    // characters or fewer each hide the HUD and show the toast.
                    JSONObject resp = JSON.parseObject(result);

                    if (resp != null) {
                        if (resp.getIntValue("code") == 200) {
                            JSONObject data = resp.getJSONObject("data");
                            String product_id = "";
                            if (data != null) {
                                product_id = data.getString("product_id");
                            }

                            if (product_id != null && product_id.length() > 3) {
                                Map<String, Object> params2 = new HashMap<>();
                                params2.put("api_type", "GET_ITEM_DETAIL");
                                params2.put("goods_id", product_id);
                                // Second call on the same function, with api_type GET_ITEM_DETAIL
                                // and the resolved product id as goods_id.
                                LCCloud.<String>callFunctionInBackground("kuaishou_api", params2).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String result2, LCException e) {
                                        Tools.getInstance().HideHud();
                                        if (e == null && result2 != null && !result2.equals("error")) {
                                            // The detail reply is accepted if its raw text
                                            // contains "title" anywhere; it is not parsed here and
                                            // goes to KsItemDetailActivity unchanged.
                                            if (result2.contains("title")) {
                                                Intent intent = new Intent(mContext, KsItemDetailActivity.class);
                                                intent.putExtra("data", result2);
                                                mContext.startActivity(intent);
                                                ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            } else {
                                                Tools.getInstance().ShowToast(mContext, "没返现");
                                            }

                                        } else {
                                            Tools.getInstance().ShowToast(mContext, "没返现");
                                        }
                                    }
                                }));

                            } else {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(mContext, "没返现");
                            }
                        } else {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(mContext, "没返现");
                        }
                    } else {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(mContext, "没返现");
                    }

                } else {
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowToast(mContext, "没返现");
                }
            }
        }));
    }

    //打开淘宝商品
    private static void goTaobaoDetail(Context mContext, String msearchKey, String hasUrl,boolean isTbSearchMore) {
        Tools.getInstance().ShowHud(mContext);

        Map<String, Object> params = new HashMap<>();
        try {
            // The key, which may be a whole pasted message, a link or a canonical item URL built
            // by parseContent, is URL-encoded as UTF-8 and sent as "itemid" to the "getItemInfo"
            // cloud function; "a b" is sent as "a+b".
            params.put("itemid", URLEncoder.encode(msearchKey, "utf-8"));

            LCCloud.<String>callFunctionInBackground("getItemInfo", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    Tools.getInstance().HideHud();
                    if (e == null && result != null && !result.equals("error")) {
                        try {
                            JSONObject json = JSON.parseObject(result);
                            // The reply's "code" picks the path: 0 means an item was found, 3
                            // means the reply carries a "url" to open through
                            // BuyUtil.ShowTaobaoByUrl, and anything else is treated as no match.
                            if (json != null && json.getIntValue("code") == 0) {
                                JSONObject data = json.getJSONObject("data");
                                String quan_id = data.getString("activityid");
                                // In search-more mode a found item still goes to
                                // SearchResultActivity with the original key as "keyword"; only
                                // the other mode opens the detail page.
                                if (isTbSearchMore){
                                    Intent intent = new Intent(mContext, SearchResultActivity.class);
                                    intent.putExtra("keyword", msearchKey);
                                    mContext.startActivity(intent);
                                    ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }else {
                                    Intent intent = new Intent(mContext, ItemDetailActivity.class);
                                    // The detail page gets its item id from "auctionId", whatever
                                    // form the search key had.
                                    intent.putExtra("item_id", data.getString("auctionId"));

                                    // Coupon extras are added only when "activityid" is longer
                                    // than 10 characters; otherwise ItemDetailActivity opens with
                                    // item_id alone. couponAmount is read as an int,
                                    // quan_end_price and zkPrice as doubles.
                                    if (quan_id != null && quan_id.length() > 10) {
                                        int quan_price = data.getIntValue("couponAmount");
                                        double discount_price = data.getDoubleValue("quan_end_price");
                                        double price = data.getDoubleValue("zkPrice");

                                        intent.putExtra("quan_id", quan_id);
                                        intent.putExtra("quan_price", quan_price);
                                        intent.putExtra("discount_price", discount_price);
                                        intent.putExtra("price", price);

                                    }

                                    mContext.startActivity(intent);
                                    ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }


                            } else if (json != null && json.getIntValue("code") == 3) {
                                BuyUtil.ShowTaobaoByUrl((Activity) mContext, json.getString("url"));
                            } else {
                                if (isTbSearchMore) {
                                    // In search-more mode, code 1 with a non-null "title" still
                                    // goes to the search screen; any other miss shows the dialog
                                    // below.
                                    if ((json != null && json.getIntValue("code") == 1) && json.getString("title") != null) {
                                        Intent intent = new Intent(mContext, SearchResultActivity.class);
                                        intent.putExtra("keyword", msearchKey);
                                        mContext.startActivity(intent);
                                        ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else {
                                        // Dialog with a confirm and a cancel listener. Confirm
                                        // tries, in order: the key itself when it starts with
                                        // "http", then hasUrl when it is non-null, then launching
                                        // the app's welcome activity if Tools.isTaobaoExist says
                                        // it is installed; a missing install shows the 未安装淘宝
                                        // toast.
                                        Tools.getInstance().showAd((Activity) mContext, "暂未搜到补贴商品", "试试复制商品标题找优惠", "去复制标题", "不了", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                if (msearchKey.startsWith("http")) {
                                                    BuyUtil.ShowTaobaoByUrl((Activity) mContext, msearchKey);
                                                } else {
                                                    if (hasUrl != null) {
                                                        BuyUtil.ShowTaobaoByUrl((Activity) mContext, hasUrl);
                                                    } else {
                                                        if (Tools.getInstance().isTaobaoExist(mContext)) {
                                                            try {
                                                                // An explicit component intent with
                                                                // FLAG_ACTIVITY_NEW_TASK; an
                                                                // ActivityNotFoundException from startActivity is
                                                                // caught below and shown as the same toast as a
                                                                // missing install.
                                                                Intent originalIntent = new Intent();
                                                                originalIntent.setAction("Android.intent.action.VIEW");
                                                                originalIntent.setClassName("com.taobao.taobao", "com.taobao.tao.welcome.Welcome");
                                                                originalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                ((Activity) mContext).startActivity(originalIntent);


                                                            } catch (android.content.ActivityNotFoundException e) {
                                                                Tools.getInstance().ShowToast((Activity) mContext, "未安装淘宝，无法打开");
                                                            }
                                                        } else {
                                                            Tools.getInstance().ShowToast((Activity) mContext, "未安装淘宝，无法打开");
                                                        }

                                                    }
                                                }
                                            }
                                        }, new View.OnClickListener() {
                                            // The cancel listener does nothing.
                                            @Override
                                            public void onClick(View view) {
                                            }
                                        });

                                    }
                                }else{
                                    // Outside search-more mode, each miss other than code 3 ends
                                    // in this toast.
                                    Tools.getInstance().ShowToast(mContext, "没返现");
                                }

                            }

                        } catch (com.alibaba.fastjson.JSONException e2) {
                            e2.printStackTrace();
                            Tools.getInstance().ShowToast(mContext, "没返现");
                        }

                    } else {
                        Tools.getInstance().ShowToast(mContext, "没返现");
                    }

                }
            }));
        } catch (UnsupportedEncodingException e2) {
            Tools.getInstance().ShowToast(mContext, "没返现");
        }
    }

    private static void openJdItemDetail(Context mContext, String msearchKey) {
        if (msearchKey.length() > 5) {
            Tools.getInstance().ShowHud(mContext, "查券中");
            Map<String, Object> params = new HashMap<>();
            String content = msearchKey;
            params.put("api_type", "GET_ITEM_DETAIL_2");
            params.put("goods_id", content);

            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String result, LCException e) {
                    Tools.getInstance().HideHud();
                    if (Tools.getInstance().isActivityDestory((Activity)mContext))return ;
                    if (e == null && result != null && !result.equals("error")) {
                        try {
                            JSON data  = JSON.parseObject(result);
                            Intent intent = new Intent(mContext, PDDItemDetailActivity.class);
                            intent.putExtra("data", data.toJSONString());
                            intent.putExtra("is_search", true);
                            mContext.startActivity(intent);
                            ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);

                        } catch (JSONException e2) {
                            e2.printStackTrace();
                            Tools.getInstance().ShowToast(mContext, "没返现");
                        }

                    } else {
                        Tools.getInstance().ShowToast(mContext, "没返现");
                    }
                }
            }));

        } else
            Tools.getInstance().ShowToast(mContext, "商品详情页才可查券");
    }


    /**
     * Entry point: the key is normalized, scanned for a link and dispatched. isTbSearchMore sends
     * misses and found taobao items to SearchResultActivity instead of a toast or a detail page.
     * Nothing is returned; outcomes are navigations, dialogs or toasts, most of them after an
     * async call.
     */
    public static void parseContent(Context mContext,String mSearchKey,boolean isTbSearchMore) {
        String regex = "[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?";
        // U+3000 ideographic space and U+00A0 no-break space become plain spaces first, because
        // trim() only strips characters up to U+0020 and would leave them at the ends.
        mSearchKey = mSearchKey.replace('\u3000', ' ');
        mSearchKey = mSearchKey.replace('\u00A0', ' ');
        mSearchKey = mSearchKey.trim();


        Pattern pat = Pattern.compile(regex);
        Matcher mat = pat.matcher(mSearchKey);

        // Two copies of the cleaned key: msearchKey is changed later for the token checks, while
        // finalMSearchKey stays as trimmed so the anonymous classes below can capture it.
        String msearchKey = mSearchKey;
        final String finalMSearchKey = mSearchKey;
        // Stays empty unless a listed link is found; the check after the loop relies on this.
        String url = "";
        // Candidates are tested in turn; unlisted hosts are skipped, and the first listed one is
        // dispatched and ends the loop with break, so at most one link in the text is acted on.
        while (mat.find()) {
            url = mat.group();
            // A host missing from this list is skipped even if a branch below tests for it. 3.cn
            // is matched with startsWith here because the https prefix has not been added yet.
            if (url.contains("yangkeduo") || url.contains("a.toutiaonanren.com") || url.contains("jd.com") || url.contains("jdh.com") || url.startsWith("3.cn") || url.contains("jingxi.com") || url.contains("jd.hk") || url.contains("p.pinduoduo.com") || url.contains("pdd.cn")
                    || url.contains("taobao") || url.contains("tmall") || url.contains("ltao.com") || url.contains("tb.cn")
                    || url.contains("vip.com") || url.contains("douyin.com") || url.contains("jinritemai.com") || url.contains("vipglobal.hk")) {
                if (url.startsWith(":") || url.startsWith("//")) {
                    if (url.startsWith(":"))
                        url = "https" + url;
                    else if (url.startsWith("//"))
                        url = "https:" + url;
                } else
                    url = "https://" + url;
            } else {
                // Reset so that an unlisted last candidate leaves url empty for the token path
                // after the loop.
                url = "";
                continue;
            }

            // These hosts are tested before the jd branch and the full link goes to
            // openPddItemDetail; pdd.cn links take the same path further down.
            if (url.contains("a.toutiaonanren.com")||url.contains("p.pinduoduo.com") ||url.contains("yangkeduo")){
                openPddItemDetail(mContext, url);
                break;
            }

            // Two-step lookup on "jd_api": GET_ITEM_ID turns the link into item_id, then
            // ITEM_DETAIL_2 fetches detail. The HUD stays up across both calls, and failures fall
            // back to BuyUtil.openJd with the normalized link.
            if (url.contains("jd.com") || url.contains("jdh.com") || url.contains("3.cn") || url.contains("jd.hk") || url.contains("jingxi.com")) {
                Tools.getInstance().ShowHud(mContext);

                Map<String, Object> params = new HashMap<>();
                String jd_url = url;
                params.put("api_type", "GET_ITEM_ID");
                params.put("jd_url", jd_url);

                LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        if (e == null && result != null && !result.equals("error")) {
                            com.alibaba.fastjson.JSONObject json = JSON.parseObject(result);
                            int code = json.getIntValue("code");
                            // Code 0 means the link resolved to an item; otherwise the HUD comes
                            // down and the link is opened directly.
                            if (code == 0) {
                                String item_id = json.getString("item_id");
                                Map<String, Object> params2 = new HashMap<>();
                                params2.put("api_type", "ITEM_DETAIL_2");
                                params2.put("goods_id", item_id);
                                LCCloud.<String>callFunctionInBackground("jd_api", params2).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String result2, LCException e) {
                                        Tools.getInstance().HideHud();
                                        if (e == null && result2 != null && !result2.equals("error")) {
                                            JSONObject json = JSON.parseObject(result2);

                                            // A reply containing "title" anywhere opens
                                            // JdItemDetailActivity with only its "itemData"
                                            // object; otherwise the link is opened via
                                            // BuyUtil.openJd.
                                            if (result2.contains("title")) {
                                                Intent intent = new Intent(mContext, JdItemDetailActivity.class);
                                                intent.putExtra("data", json.getJSONObject("itemData").toJSONString());
                                                intent.putExtra("is_search", true);
                                                mContext.startActivity(intent);
                                                ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            } else {
                                                BuyUtil.openJd(mContext, jd_url, jd_url, true);
                                            }

                                        } else {
                                            BuyUtil.openJd(mContext, jd_url, jd_url, true);
                                        }
                                    }
                                }));


                            } else {
                                Tools.getInstance().HideHud();
                                // Coupon pages under coupon.m.jd.com/coupons/show.action that do
                                // not resolve to an item go to BuyUtil.openJdUrl rather than
                                // openJd.
                                if (jd_url.contains("coupon.m.jd.com/coupons/show.action")) {
                                    BuyUtil.openJdUrl(mContext, jd_url);
                                } else {
                                    BuyUtil.openJd(mContext, jd_url, jd_url, true);
                                }
                            }
                        } else {
                            Tools.getInstance().HideHud();
                            BuyUtil.openJd(mContext, jd_url, jd_url, true);
                        }

                    }
                }));

                break;
            }else if (url.contains("vip.com") ||url.contains("vipglobal.hk") ){
                Tools.getInstance().ShowHud(mContext);
                Map<String, Object> params = new HashMap<>();
                String vip_url = url;
                params.put("api_type", "GET_ITEM_ID");
                params.put("content", vip_url);

                LCCloud.<String>callFunctionInBackground("vip_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String result, LCException e) {
                        Tools.getInstance().HideHud();
                        if (e == null && result != null && !result.equals("error")) {
                            com.alibaba.fastjson.JSONObject json = JSON.parseObject(result);
                            if (json != null) {
                                // Unlike the other branches, this reply reports success as
                                // "status_code" 200.
                                int state = json.getIntValue("status_code");
                                if (state==200) {
                                    JSONObject data = json.getJSONObject("data");
                                    JSONObject sucmap = null;
                                    JSONObject cur=null;
                                    //linkType 为 2 或 9 时这里存的是落地页链接
                                    String goods_id = "";
                                    String rid = "";
                                    if (data != null&& (sucmap = data.getJSONObject("successMap")) != null&&(cur = sucmap.getJSONObject(vip_url))!=null){
                                            int link_type = cur.getIntValue("linkType");
                                            if (link_type == 1) {
                                                goods_id = cur.getString("goodsId");
                                            }else if (link_type == 2||link_type==9) {
                                                goods_id = cur.getString("landUrl");
                                            }
                                            rid = cur.getString("rid");
                                            if (rid==null)
                                                rid = "";

                                    }
                                    // A value over 3 characters that contains "http" is opened as
                                    // a page with Tools.openVip, and any other such value is
                                    // fetched as detail; shorter or empty values open the original
                                    // link with openVip.
                                    if (goods_id != null && goods_id.length() > 3) {
                                        if (goods_id.contains("http")) {
                                            Tools.getInstance().openVip(mContext, goods_id, rid);
                                        } else {
                                            Map<String, Object> params2 = new HashMap<>();
                                            params2.put("api_type", "GET_ITEM_DETAIL");
                                            params2.put("goods_id", goods_id);
                                            String finalRid = rid;
                                            LCCloud.<String>callFunctionInBackground("vip_api", params2).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                @Override
                                                public void done(String result2, LCException e) {
                                                    if (e == null && result2 != null && !result2.equals("error")) {
                                                        if (result2.contains("title")) {
                                                            Intent intent = new Intent(mContext, VipItemDetailActivity.class);
                                                            intent.putExtra("data", result2);
                                                            intent.putExtra("is_search", true);
                                                            // rId is added only when the first lookup returned a
                                                            // non-empty rid.
                                                            if (finalRid.length() > 0)
                                                                intent.putExtra("rId", finalRid);
                                                            mContext.startActivity(intent);
                                                            ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                        } else
                                                            Tools.getInstance().ShowToast(mContext, "没返现");
                                                    } else
                                                        Tools.getInstance().ShowToast(mContext, "没返现");
                                                }
                                            }));
                                        }
                                    } else {
                                        Tools.getInstance().openVip(mContext, vip_url, rid);
                                    }
                                }else {
                                    Tools.getInstance().ShowToast(mContext, "没返现");
                                }
                            }else
                                Tools.getInstance().ShowToast(mContext, "没返现");
                        }else
                            Tools.getInstance().ShowToast(mContext, "没返现");
                    }
                }));
                break;
            }else if (url.contains("jinritemai.com")) {
                // A link whose "id" query parameter is longer than 5 characters goes straight to
                // openDouyinItemDetail with that id.
                String  item_id = Tools.getInstance().getUrlParam(url, "id");
                if (item_id.length() > 5) {
                    openDouyinItemDetail(mContext, item_id);
                    break;

                }

                // Otherwise the id is sought as "product_id" inside the "detail_schema" parameter,
                // which carries a URL of its own. If neither yields an id longer than 5
                // characters, the toast shows and the loop ends.
                String  detail_schema = Tools.getInstance().getUrlParam(url, "detail_schema");
                if (detail_schema.length() > 5) {
                    try {
                        detail_schema = detail_schema.replaceAll("%","%25");
                        detail_schema = URLDecoder.decode(detail_schema, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                    }

                    String product_id = Tools.getInstance().getUrlParam(detail_schema, "product_id");
                    if (product_id.length() > 5) {
                        openDouyinItemDetail(mContext, product_id);
                        break;

                    }

                }

                Tools.getInstance().ShowToast(mContext, "没返现");
                break;
            }else if (url.contains("douyin.com")) {
                // Short links are resolved on a worker thread: OkHttp follows redirects by
                // default, so response.request().url() is the final address after them, and only
                // that URL is used, not the body.
                Tools.getInstance().ShowHud(mContext);
                final String fin_url = url;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .url(fin_url)
                                    .build();
                            Response response = client.newCall(request).execute();
                            response.close();
                            if (response.isSuccessful()) {
                                HttpUrl resp_url = response.request().url() ;
                                String share_url = resp_url.url().toString();
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                            /* UI thread */
                                        Tools.getInstance().HideHud();

                                        // Group-buy links (source=groupbuy) are handled before the
                                        // isdouyin switch, so they open through handleAdClick with
                                        // "dybd:" plus activity_id even while douyin cashback is
                                        // off; an activity_id of 5 characters or fewer gives the
                                        // toast.
                                        if (share_url.contains("source=groupbuy")){
                                            String activity_id = "";
                                            activity_id = Tools.getInstance().getUrlParam(share_url, "activity_id");

                                            if (activity_id.length() > 5) {
                                                Tools.getInstance().handleAdClick(mContext, "dybd:" + activity_id);
                                            } else
                                                Tools.getInstance().ShowToast(mContext, "没返现");
                                            return;
                                        }
                                        /*抖音开关*/
                                        if (!Tools.getInstance().isdouyin) {
                                            // For other links the switch is checked next; when
                                            // off, this toast shows and no id is read or looked
                                            // up.
                                            Tools.getInstance().ShowToast(mContext, "抖音返现已暂停，恢复等通知");
                                            return;
                                        }

                                        String goods_id = "";
                                        // The final URL's "id" parameter must be longer than 5
                                        // characters to be looked up.
                                        goods_id = Tools.getInstance().getUrlParam(share_url, "id");

                                        if (goods_id.length() > 5)
                                            openDouyinItemDetail(mContext, goods_id);
                                        else
                                            Tools.getInstance().ShowToast(mContext, "没返现");
                                    }
                                });
                            } else{
                                // Non-2xx responses, and exceptions in the catch below, end with
                                // the HUD down and the 网络请求失败 toast, posted to the main thread
                                // because both are UI work.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                            /* UI thread */
                                        Tools.getInstance().HideHud();
                                        Tools.getInstance().ShowToast(mContext, "网络请求失败");
                                    }
                                });
                            }
                        } catch (Exception e) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                            /* UI thread */
                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowToast(mContext, "网络请求失败");
                                }
                            });

                        }
                    }
                }).start();
                break;
            }else if (url.contains("pdd.cn")) {
                openPddItemDetail(mContext, url);
                break;
            }else if (url.contains("tb.cn") || url.contains("ltao.com")) {
                // Short links: the page is fetched and the real target is cut from its HTML; each
                // path, including a failed fetch, ends in goTaobaoDetail on the main thread.
                Tools.getInstance().ShowHud(mContext);
                final String fin_url = url;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            //短链页面中“目标地址”之后是跳转的真实链接
                            String location = "";
                            String html = getHtml(fin_url);
                            if (html != null) {
                                int idx = html.indexOf("目标地址");
                                if (idx != -1) {
                                    // The link starts at the first "http" after the marker and
                                    // ends at the first single quote found from 30 characters past
                                    // that start; it is kept only if at least 35 characters long.
                                    // With "http" at index 100, a quote at 160 gives a
                                    // 60-character link; a quote at 132 gives 32, and location
                                    // stays "".
                                    int start = html.indexOf("http", idx);
                                    if (start != -1) {
                                        int end = html.indexOf("'", start + 30);
                                        if (end != -1 && end - start >= 35) {
                                            location = html.substring(start, end);
                                        }
                                    }
                                }
                            }

                            final String share_url = location;
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                            /* UI thread */
                                    Tools.getInstance().HideHud();
                                    String goods_id = "";
                                    // No target found: the whole pasted text goes to
                                    // goTaobaoDetail, with the short link as hasUrl for the
                                    // dialog's fallback.
                                    if (share_url.length() < 1) {
                                        goTaobaoDetail(mContext, finalMSearchKey, fin_url, isTbSearchMore);
                                        return;
                                    }
                                    // The item id is taken from the target's "id" parameter, then
                                    // "itemId", then the path form "m.taobao.com/i<id>.htm"; each
                                    // found id is rebuilt into a canonical item URL and sent with
                                    // an empty hasUrl.
                                    goods_id = Tools.getInstance().getUrlParam(share_url, "id");

                                    if (goods_id.length() > 0) {
                                        String url2 = "https://item.taobao.com/item.htm?id=" + goods_id;
                                        goTaobaoDetail(mContext, url2, "",isTbSearchMore);
                                    } else {
                                        goods_id = Tools.getInstance().getUrlParam(share_url, "itemId");
                                        if (goods_id.length() > 0) {
                                            String url2 = "https://item.taobao.com/item.htm?id=" + goods_id;
                                            goTaobaoDetail(mContext, url2, "",isTbSearchMore);
                                        } else {

                                            // The substring starts 14 characters after idx, the
                                            // length of "m.taobao.com/i":
                                            // ".../m.taobao.com/i12345.htm" yields "12345". If no
                                            // ".htm" follows, goods_id stays empty and the
                                            // full-text lookup runs.
                                            int idx = share_url.indexOf("m.taobao.com/i");
                                            if (idx != -1) {
                                                int idx2 = share_url.indexOf(".htm", idx + 6);
                                                if (idx2 != -1)
                                                    goods_id = share_url.substring(idx + 6 + 8, idx2);
                                                if (goods_id.length() > 0) {
                                                    String url2 = "https://item.taobao.com/item.htm?id=" + goods_id;
                                                    goTaobaoDetail(mContext, url2, "",isTbSearchMore);
                                                }else
                                                    goTaobaoDetail(mContext, finalMSearchKey, fin_url,isTbSearchMore);

                                            } else {
                                                goTaobaoDetail(mContext, finalMSearchKey, fin_url,isTbSearchMore);
                                            }

                                        }

                                    }

                                }
                            });

                        } catch (Exception e) {
                            // An exception while fetching or scanning falls back to the full-text
                            // lookup, with the short link as hasUrl.
                            e.printStackTrace();
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                            /* UI thread */
                                    Tools.getInstance().HideHud();
                                    goTaobaoDetail(mContext, finalMSearchKey, fin_url,isTbSearchMore);
                                }
                            });
                        }
                    }
                }).start();

                break;
            }else if (url.contains("taobao") || url.contains("tmall")) {
                // Coupon landing pages (uland.taobao.com/quan/detail) open directly; other taobao
                // or tmall links send the whole pasted text, not just the link, to goTaobaoDetail
                // with the link as hasUrl.
                if (url.contains("uland.taobao.com/quan/detail")){
                    BuyUtil.ShowTaobaoByUrl((Activity) mContext, url);
                }else {
                    goTaobaoDetail(mContext, finalMSearchKey, url,isTbSearchMore);
                }

                break;
            }else {
                if (isTbSearchMore){
                    //去搜索
                    Intent intent = new Intent(mContext, SearchResultActivity.class);
                    intent.putExtra("keyword", finalMSearchKey);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }else
                Tools.getInstance().ShowToast(mContext, "不支持，请联系客服");
                break;
            }
        }

        // A dispatched link leaves url non-empty, since each branch ends with break before any
        // reset, so the token checks below run only when no listed host was found.
        if (!url.isEmpty())
            return;

        // '@' characters are removed before the token checks, and the stripped text is what the
        // later lookups receive.
        if (msearchKey.contains("@"))
            msearchKey = msearchKey.replace("@", "");

        // Kuaishou tokens are checked before douyin ones, so text matching both goes to
        // goKuaishou; only the douyin path is gated by Tools.isdouyin.
        if (Tools.getInstance().isKuaishouToken(msearchKey)){
            goKuaishou(mContext,msearchKey);
        }else if (Tools.getInstance().isDouyinToken(msearchKey)) {

            /*抖音开关*/
            if (Tools.getInstance().isdouyin) {
                goDouyin(mContext, msearchKey);
            }else
                Tools.getInstance().ShowToast(mContext, "抖音返现已暂停，恢复等通知");

        } else {
            // Looks for 11 letters or digits with one non-dot character on each side, so the run
            // needs a neighbour at both ends and cannot touch a dot: "(AbCdEfGhIjK)" matches,
            // while "AbCdEfGhIjK" on its own does not.
            Pattern pattern = Pattern.compile("[^.]([A-Za-z0-9]{11})[^.]");
            Matcher matcher = pattern.matcher(msearchKey);
            boolean is_tao = false;
            if (matcher.find()) {
                String str = matcher.group();
                String start = str.substring(0, 1);
                String end = str.substring(str.length() - 1, str.length());
                is_tao = true;
            }

            // A symbol inside the run breaks it, so the test is repeated after filterEmoji:
            // "(Ab★CdEfGhIjK)" fails first and matches as "(AbCdEfGhIjK)". The filtered text
            // replaces msearchKey and is what goTaobaoDetail receives.
            if (!is_tao) {
                msearchKey = filterEmoji(msearchKey);
                matcher = pattern.matcher(msearchKey);
                if (matcher.find()) {
                    is_tao = true;
                }
            }

            // Tools.chnWordCount supplies the length used in the long-command test below.
            int tao_cmd_len = Tools.getInstance().chnWordCount(msearchKey);

            // Three ways in: a token run from above, a count over 16 for text that starts with a
            // digit and contains '/', or the 喵口令 marker. hasUrl is null here, so the dialog's
            // confirm action skips to launching the app unless the key starts with "http".
            if (is_tao || (tao_cmd_len > 16 && Character.isDigit(msearchKey.charAt(0)) && msearchKey.contains("/")) || msearchKey.contains("喵口令")) {
                goTaobaoDetail(mContext,msearchKey,null,isTbSearchMore);
            } else {
                // Anything else goes to the search screen in search-more mode, or ends with the
                // 不支持 toast.
                if (isTbSearchMore){
                    Intent intent = new Intent(mContext, SearchResultActivity.class);
                    intent.putExtra("keyword", msearchKey);
                    mContext.startActivity(intent);
                    ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                }else
                Tools.getInstance().ShowToast(mContext, "不支持，请联系客服");
            }
        }

    }

    /**
     * Resolves a douyin share token with GET_ITEM_ID on "douyin_api"; the HUD stays up until this
     * reply, or until the second reply when a goods id comes back.
     */
    private static void goDouyin(Context mContext, String msearchKey) {
        Tools.getInstance().ShowHud(mContext);
        Map<String, Object> params = new HashMap<>();
        String content = msearchKey;
        params.put("api_type", "GET_ITEM_ID");
        params.put("content", content);

        LCCloud.<String>callFunctionInBackground("douyin_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String result, LCException e) {
                if (e == null && result != null && !result.equals("error")) {
                    JSONObject resp = JSON.parseObject(result);

                    if (resp != null) {
                        if (resp.getIntValue("code") == 200) {
                            JSONObject data = resp.getJSONObject("data");
                            String goods_id = "";
                            String activity_id="";
                            String mix_activity_id = "";
                            String activity_url = "";
                            String author_buyin_id = "";
                            String product_id = "";
                            if (data != null) {
                                goods_id = data.getString("goods_id");
                                activity_id = data.getString("activity_id");
                                mix_activity_id = data.getString("mix_activity_id");
                                activity_url = data.getString("activity_url");
                                author_buyin_id = data.getString("author_buyin_id");
                                product_id = data.getString("product_id");
                            }

                            // Priority of the returned fields: a goods_id over 3 characters
                            // fetches detail; else a non-empty activity_id goes to
                            // Tools.openDouyinAct with mix_activity_id and activity_url; else a
                            // non-empty author_buyin_id goes to Tools.openDouyinLive with
                            // product_id; else the toast shows.
                            if (goods_id != null && goods_id.length() > 3){
                                Map<String, Object> params2 = new HashMap<>();
                                params2.put("api_type", "GET_ITEM_DETAIL");
                                params2.put("goods_id", goods_id);
                                LCCloud.<String>callFunctionInBackground("douyin_api", params2).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String result2, LCException e) {
                                        Tools.getInstance().HideHud();
                                        if (e == null && result2 != null && !result2.equals("error")){
                                            // As in goKuaishou, the raw reply must contain "title"
                                            // and goes unparsed to DyItemDetailActivity; this path
                                            // sets no is_search extra.
                                            if (result2.contains("title")) {
                                                Intent intent = new Intent(mContext, DyItemDetailActivity.class);
                                                intent.putExtra("data", result2);
                                                mContext.startActivity(intent);
                                                ((Activity) mContext).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            } else {
                                                Tools.getInstance().ShowToast(mContext, "没返现");
                                            }
                                        }else {
                                            Tools.getInstance().ShowToast(mContext, "没返现");
                                        }
                                    }
                                }));
                            } else if (activity_id != null && activity_id.length() > 0) {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().openDouyinAct(mContext, activity_id, mix_activity_id, activity_url);
                            } else if (author_buyin_id != null && author_buyin_id.length() > 0){
                                Tools.getInstance().HideHud();
                                Tools.getInstance().openDouyinLive(mContext,author_buyin_id ,product_id);
                            }else {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(mContext, "没返现");
                            }

                        } else {
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(mContext, "没返现");
                        }
                    }else {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(mContext, "没返现");
                    }

                } else {
                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowToast(mContext, "没返现");
                }
            }
        }));
    }


}
