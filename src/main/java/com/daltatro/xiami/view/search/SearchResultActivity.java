/*
 * Takes a search string passed in by intent and decides whether it is a shop link, a share token
 * or plain text, then either jumps to a product detail screen or builds a tabbed results page for
 * it. initView cleans the string and routes it. Recognized link hosts go to host-specific
 * LeanCloud cloud functions, some after resolving a short link on a worker thread. Token-like text
 * goes to the token lookups, and the rest ends in searchByKeyword. Most successful paths either
 * start a detail activity and finish, or call showSearchResult, which builds the title bar and the
 * ViewPager tabs. The mutable keyword field is shared by all these steps and is rewritten by
 * lookups before showSearchResult reads it.
 */
package com.daltatro.xiami.view.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.BarUtils;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.QueryDao;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.ks.KsItemDetailActivity;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.widget.EventBusMessage;
import com.daltatro.xiami.widget.MyBaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The two worker threads in initView read only final copies of the link, and post their UI work
 * back to the main looper.
 */
public class SearchResultActivity extends MyBaseActivity {
    /**
     * Built in setupTabs from the tab titles and the keyword as it stands at that moment.
     */
    private SRFragmentAdapter pagerAdapter;
    /**
     * Assigned only in showSearchResult, so it stays null until the first result page is shown;
     * selectTab relies on that null check.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Starts as the "keyword" intent extra, is cleaned in initView, and may then be replaced by a
     * cloud-returned title, by auctionTitle2, or by fallback token text. The heading, the
     * search-word counter and the tabs all read whatever it holds when showSearchResult runs, so
     * callers set it first.
     */
    public String keyword;
    /**
     * Taken from the "title" extra and set to empty when that extra is absent; a non-empty value
     * replaces the default quoted heading.
     */
    public String title = "";
    /**
     * Read from the int extra "type" with default 0. It is the page selected after the tabs are
     * built, and the value 1 also makes setupTabs keep the existing shared mSearchWord.
     */
    public int startTab = 0;
    /**
     * Set to true only when getItemInfo answers with code 0; setupTabs copies it into
     * Tools.mHasTkl.
     */
    boolean hasCoupon = false;
    /**
     * Read and cleared in obtionMsg; when this URL and pendingTkl are both non-empty, the URL is
     * handled first and the token waits for a later message.
     */
    private String pendingTaobaoUrl = ""; // 保存待搜索的淘宝链接
    private String pendingTkl = ""; // 保存待搜索的淘口令
    private String pendingTklContent = ""; // 保存待搜索的完整淘口令内容（用于备用）

    /**
     * Blocking GET of a page body: returns the body decoded as UTF-8 on HTTP 200 and null on any
     * other status, while connect and read exceptions go to the caller. It is called only from the
     * worker thread of the short-link branch in initView, since Android rejects network calls on
     * the main thread.
     */
    private String downloadText(String urlString) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("user-agent","Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_4) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/75.0.3770.100 Safari/537.36");

        //设置连接超时为5秒
        conn.setConnectTimeout(5000);
        //设置请求类型为Get类型
        conn.setRequestMethod("GET");
        // The finally block disconnects on the success path, the non-200 path and the exception
        // path alike.
        try {
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                //获取返回的数据
                byte[] data = readStream(conn.getInputStream());
                // readStream has already closed the input stream; the bytes are decoded as UTF-8
                // whatever charset the server declares.
                return new String(data, "UTF-8");
            }
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Two-step lookup through the douyin_api cloud function: GET_ITEM_ID turns the share text into
     * ids, and when a goods id is usable GET_ITEM_DETAIL fetches the details, which reach
     * DyItemDetailActivity as the raw reply string. The HUD is shown here and hidden on every exit
     * of both callbacks.
     */
    private void lookupDouyinToken(String keyword) {

        Tools.getInstance().ShowHud(SearchResultActivity.this);

        Map<String, Object> map = new HashMap<>();
        map.put("api_type", "GET_ITEM_ID");
        map.put("content", keyword);
        LCCloud.<String>callFunctionInBackground("douyin_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {

                // The cloud function can report failure by exception, by a null reply or by the
                // literal text "error"; each of these ends in the network-error toast.
                if (e == null && s != null && !s.equals("error")){
                    JSONObject jsonObject = JSON.parseObject(s);
                    if (jsonObject != null) {
                        // These start as empty strings, but getString yields null for a missing
                        // key, which is why the checks below test both null and length.
                        String goods_id = "";
                        String acitivity_id = "";
                        String mix_activity_id = "";
                        String activity_url = "";
                        String author_buyin_id_ = "";
                        String product_id = "";
                        // Only code 200 reads the ids; any other code shows "没返现" (no cashback)
                        // and the screen stays as it is.
                        if (jsonObject.getIntValue("code") == 200){
                            JSONObject u = jsonObject.getJSONObject("data");
                            if (u != null){
                                goods_id = u.getString("goods_id");
                                acitivity_id = u.getString("activity_id");
                                mix_activity_id = u.getString("mix_activity_id");
                                activity_url = u.getString("activity_url");
                                author_buyin_id_ = u.getString("author_buyin_id");
                                product_id = u.getString("product_id");
                            }

                            // A goods id counts only with more than three characters, e.g. "12" is
                            // skipped and the activity and live-room fallbacks are tried instead.
                            if (goods_id != null && goods_id.length() > 3) {

                                Map<String, Object> mMap = new HashMap<>();
                                mMap.put("api_type", "GET_ITEM_DETAIL");
                                mMap.put("goods_id", goods_id);
                                LCCloud.<String>callFunctionInBackground("douyin_api", mMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String mString, LCException e) {

                                        Tools.getInstance().HideHud();
                                        if (e == null && mString != null && !mString.equals("error")) {

                                            // The detail reply counts as found when its text
                                            // contains "title" anywhere; otherwise the no-cashback
                                            // toast is shown and this screen stays.
                                            if (mString.contains("title")) {
                                                Intent intent = new Intent(SearchResultActivity.this, DyItemDetailActivity.class);
                                                intent.putExtra("data", mString);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                // Finishing removes this screen, so back from the
                                                // detail screen skips the empty search page.
                                                finish();
                                            } else {

                                                Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                                            }
                                        } else {
                                            Tools.getInstance().ShowToast(SearchResultActivity.this, "网络错误，请重试 或 联系客服");
                                        }
                                    }
                                }));

                            } else {

                                // Fallback order when there is no goods id: activity id (with mix
                                // activity id and activity url) first, then author_buyin_id with
                                // product_id, else the no-cashback toast.
                                if (acitivity_id != null && acitivity_id.length() > 0) {

                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().openDouyinAct(SearchResultActivity.this, acitivity_id, mix_activity_id, activity_url);

                                } else if (author_buyin_id_ != null && author_buyin_id_.length() > 0) {

                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().openDouyinLive(SearchResultActivity.this, author_buyin_id_, product_id);
                                } else {

                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                                }
                            }

                        } else {

                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                        }
                    } else {

                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(SearchResultActivity.this, "网络错误，请重试 或 联系客服");
                    }
                } else {

                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowToast(SearchResultActivity.this, "网络错误，请重试 或 联系客服");
                }
            }
        }));
    }

    /**
     * Same two-step shape as lookupDouyinToken but through kuaishou_api: the id comes from
     * data.product_id and there are no activity or live-room fallbacks. Unlike the Douyin version,
     * a failed detail call shows the no-cashback toast rather than the network-error one.
     */
    private void lookupKuaishouToken(String keyword) {

        Tools.getInstance().ShowHud(SearchResultActivity.this);

        Map<String, Object> map = new HashMap<>();
        map.put("api_type", "GET_ITEM_ID");
        map.put("content", keyword);
        LCCloud.<String>callFunctionInBackground("kuaishou_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String s, LCException e) {

                if (e == null && s != null && !s.equals("error")){
                    JSONObject jsonObject = JSON.parseObject(s);
                    if (jsonObject != null) {
                        String goods_id = "";
                        if (jsonObject.getIntValue("code") == 200){
                            JSONObject u = jsonObject.getJSONObject("data");
                            if (u != null){
                                goods_id = u.getString("product_id");
                            }

                            // Same threshold as the Douyin lookup: ids of three characters or
                            // fewer, or null, end in the no-cashback toast.
                            if (goods_id != null && goods_id.length() > 3) {

                                Map<String, Object> mMap = new HashMap<>();
                                mMap.put("api_type", "GET_ITEM_DETAIL");
                                mMap.put("goods_id", goods_id);
                                LCCloud.<String>callFunctionInBackground("kuaishou_api", mMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String mString, LCException e) {

                                        // The HUD is hidden before the reply is examined, so it is
                                        // gone on both the launch and the toast paths.
                                        Tools.getInstance().HideHud();
                                        if (e == null && mString != null && !mString.equals("error")) {

                                            if (mString.contains("title")) {
                                                Intent intent = new Intent(SearchResultActivity.this, KsItemDetailActivity.class);
                                                intent.putExtra("data", mString);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                finish();
                                            } else {

                                                Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                                            }
                                        } else {
                                            Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                                        }
                                    }
                                }));

                            } else {

                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                            }

                        } else {

                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                        }
                    } else {

                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(SearchResultActivity.this, "网络错误，请重试 或 联系客服");
                    }
                } else {

                    Tools.getInstance().HideHud();
                    Tools.getInstance().ShowToast(SearchResultActivity.this, "网络错误，请重试 或 联系客服");
                }
            }
        }));
    }


    /**
     * Decides whether the text needs server-side interpretation before searching. Text longer than
     * 30 characters, or containing a domain-like run, goes to getTaobaoItemTitle2; shorter plain
     * text goes straight to showSearchResult. For example "phone case" (10 characters, no dotted
     * run) is shown directly, while "see m.tb.cn/h.Ab1" is sent to the cloud.
     */
    final void searchByKeyword(){
        // Removes every '@'; initView may already have done this, and repeating it changes
        // nothing.
        if (keyword.contains("@")){

            keyword = keyword.replace("@", "");
        }

        // Matches word runs joined by dots with an optional path tail, so any dotted token
        // qualifies: "v2.0" matches through "v2" plus ".0" and sends the text to the cloud even
        // though it is not a link.
        Pattern p = Pattern.compile("[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?");
        Matcher mc = p.matcher(keyword);
        if (keyword.length() > 30 || mc.find()) {

            Tools.getInstance().ShowHud(SearchResultActivity.this);
            // The cloud call is posted to run 100 ms later on the main looper, after the HUD has
            // been shown.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {

                Map<String, Object> map = new HashMap<>();
                map.put("content", keyword);
                LCCloud.<String>callFunctionInBackground("getTaobaoItemTitle2", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, LCException e) {

                        Tools.getInstance().HideHud();
                        // An error or an empty reply falls back to showing results for the keyword
                        // unchanged.
                        if (e == null && s != null && s.length() > 0) {

                            JSONObject jsonObject = JSON.parseObject(s);
                            String type = jsonObject.getString("type");
                            // Reply type "title" replaces the keyword with the returned title;
                            // "tkl" passes the title and the token content to
                            // searchTaobaoItemWithFallback, where the content is what gets
                            // searched if the item lookup fails; any other type treats the title
                            // field as a link for handleAdClick.
                            if (type.equals("title")) {

                                keyword = jsonObject.getString("title");
                                showSearchResult(null);
                            } else if (type.equals("tkl")) {

                                // 找到淘口令，尝试搜索，如果没有返现则显示淘口令内容
                                String title = jsonObject.getString("title");
                                String tklContent = jsonObject.getString("content");
                                searchTaobaoItemWithFallback(title, tklContent);
                            } else {

                                String url = jsonObject.getString("title");
                                Tools.getInstance().handleAdClick(SearchResultActivity.this, url);
                            }
                        } else {

                            showSearchResult(null);
                        }
                    }
                }));
            }, 100);
        } else {

            showSearchResult(null);
        }
    }

    /**
     * The parameter named keyword shadows the field, so the field is reached as
     * SearchResultActivity.this.keyword. The lookup runs only while Tools.is_get_tk_title is true.
     * Without that flag, and on encoding failure, call error, "error" reply, bad JSON or an
     * unhandled code, it falls back to searchByKeyword, which works on the field and not on this
     * parameter; a canonical item URL passed in is therefore not what the fallback searches.
     */
    private void searchTaobaoItem(String keyword){

        if (Tools.getInstance().is_get_tk_title) {
            Tools.getInstance().ShowHud(SearchResultActivity.this);
            Map<String, Object> map = new HashMap<>();
            try {
                // The text is URL-encoded as UTF-8 for the itemid argument, e.g. "a b" becomes
                // "a+b".
                map.put("itemid", URLEncoder.encode(keyword, "utf-8"));
                LCCloud.<String>callFunctionInBackground("getItemInfo", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, LCException e) {

                        Tools.getInstance().HideHud();
                        if (e == null && s != null && !s.equals("error")) {

                            try {
                                JSONObject jhd = JSON.parseObject(s);
                                // Reply codes are handled as follows: 0 shows the item with its
                                // data, 3 opens the returned url, 5 shows the no-cashback toast, 1
                                // with a title searches similar items, and anything else goes to
                                // searchByKeyword.
                                if (jhd != null && jhd.getIntValue("code") == 0) {

                                    JSONObject pData = jhd.getJSONObject("data");
                                    // Copies the server's field names into the key names used for
                                    // the history record and for Tools.mSearchHdkItem; fanli is
                                    // read with getDoubleValue, which gives 0.0 when the field is
                                    // missing.
                                    JSONObject data = new JSONObject();
                                    data.put("itempic", pData.getString("pictUrl"));
                                    data.put("couponmoney", pData.getString("couponAmount"));
                                    data.put("itemprice", pData.getString("zkPrice"));
                                    data.put("itemendprice", pData.getString("quan_end_price"));
                                    data.put("itemsale", pData.getString("volume"));
                                    data.put("itemshorttitle", pData.getString("auctionTitle"));
                                    data.put("itemtitle", pData.getString("auctionTitle2"));
                                    data.put("shoptype", pData.getString("shoptype"));
                                    data.put("shopName", pData.getString("shopname"));
                                    data.put("itemid", pData.getString("auctionId"));
                                    data.put("itemid2", pData.getString("auctionId2"));
                                    data.put("activityid", pData.getString("activityid"));
                                    data.put("fanli", pData.getDoubleValue("fanli"));
                                    // hasCoupon and the new keyword must be set before
                                    // showSearchResult, because it and setupTabs read both.
                                    hasCoupon = true;
                                    SearchResultActivity.this.keyword = pData.getString("auctionTitle2");
                                    showSearchResult(data);
                                } else if (jhd != null && jhd.getIntValue("code") == 3) {

                                    BuyUtil.ShowTaobaoByUrl(SearchResultActivity.this, jhd.getString("url"));
                                } else if (jhd != null && jhd.getIntValue("code") == 5) {

                                    Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                                } else if (jhd != null && jhd.getIntValue("code") == 1 && jhd.getString("title") != null) {

                                    // When the current field keyword is longer than 30 characters
                                    // and contains ".tb.cn", getTaobaoItemTitle is asked for a
                                    // title after 100 ms; a non-empty reply wins, otherwise the
                                    // title from getItemInfo is used. Shorter text uses that title
                                    // at once.
                                    if (SearchResultActivity.this.keyword.length() > 30 && SearchResultActivity.this.keyword.contains(".tb.cn")) {
                                        new Handler(Looper.getMainLooper()).postDelayed(() -> {

                                            Map<String, Object> map = new HashMap<>();
                                            map.put("content", SearchResultActivity.this.keyword);
                                            LCCloud.<String>callFunctionInBackground("getTaobaoItemTitle", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                @Override
                                                public void done(String s, LCException e) {

                                                    Tools.getInstance().ShowToast(SearchResultActivity.this, "该商品没有优惠,推荐相似商品");
                                                    if (e == null && s != null && s.length() > 0) {

                                                        SearchResultActivity.this.keyword = s;
                                                    } else {

                                                        // jhd is effectively final, which lets this nested
                                                        // callback read the title from the outer reply.
                                                        SearchResultActivity.this.keyword = jhd.getString("title");
                                                    }

                                                    showSearchResult(null);
                                                }
                                            }));
                                        }, 100);
                                    } else {

                                        Tools.getInstance().ShowToast(SearchResultActivity.this, "该商品没有优惠,推荐相似商品");

                                        SearchResultActivity.this.keyword = jhd.getString("title");
                                        showSearchResult(null);
                                    }
                                } else {

                                    // Unhandled codes, and code 1 without a title, end in the
                                    // plain keyword search on the field.
                                    searchByKeyword();
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                searchByKeyword();
                            }
                        } else {

                            searchByKeyword();
                        }
                    }
                }));
            } catch (UnsupportedEncodingException e) {

                searchByKeyword();
            }
        } else {

            searchByKeyword();
        }
    }

    /**
     * Works like searchTaobaoItem but without the is_get_tk_title gate and with a different
     * failure path: any outcome other than codes 0, 3 and 5, including exceptions, error replies
     * and encoding failure, searches fallbackKeyword. Codes 3 and 5 leave keyword untouched. It is
     * called from the "tkl" branch of searchByKeyword and from obtionMsg.
     */
    private void searchTaobaoItemWithFallback(String keyword, String fallbackKeyword){
        Tools.getInstance().ShowHud(SearchResultActivity.this);
        Map<String, Object> map = new HashMap<>();
        try {
            map.put("itemid", URLEncoder.encode(keyword, "utf-8"));
            LCCloud.<String>callFunctionInBackground("getItemInfo", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {

                    Tools.getInstance().HideHud();
                    if (e == null && s != null && !s.equals("error")) {

                        try {
                            JSONObject jhd = JSON.parseObject(s);
                            // Code 0 fills the same history keys as searchTaobaoItem, sets
                            // hasCoupon and shows the item; keyword becomes auctionTitle2 before
                            // showSearchResult reads it.
                            if (jhd != null && jhd.getIntValue("code") == 0) {

                                JSONObject pData = jhd.getJSONObject("data");
                                JSONObject data = new JSONObject();
                                data.put("itempic", pData.getString("pictUrl"));
                                data.put("couponmoney", pData.getString("couponAmount"));
                                data.put("itemprice", pData.getString("zkPrice"));
                                data.put("itemendprice", pData.getString("quan_end_price"));
                                data.put("itemsale", pData.getString("volume"));
                                data.put("itemshorttitle", pData.getString("auctionTitle"));
                                data.put("itemtitle", pData.getString("auctionTitle"));
                                data.put("shoptype", pData.getString("shoptype"));
                                data.put("shopName", pData.getString("shopname"));
                                data.put("itemid", pData.getString("auctionId"));
                                data.put("itemid2", pData.getString("auctionId2"));
                                data.put("activityid", pData.getString("activityid"));
                                data.put("fanli", pData.getDoubleValue("fanli"));
                                hasCoupon = true;
                                SearchResultActivity.this.keyword = pData.getString("auctionTitle2");
                                showSearchResult(data);
                            } else if (jhd != null && jhd.getIntValue("code") == 3) {

                                BuyUtil.ShowTaobaoByUrl(SearchResultActivity.this, jhd.getString("url"));
                            } else if (jhd != null && jhd.getIntValue("code") == 5) {

                                Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                            } else {
                                // 如果没有返现信息，显示淘口令内容
                                Tools.getInstance().ShowToast(SearchResultActivity.this, "该商品没有优惠,推荐相似商品");
                                // The toast comes first, then the fallback text becomes the
                                // keyword so the heading and tabs show it.
                                SearchResultActivity.this.keyword = fallbackKeyword;
                                showSearchResult(null);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            // 出错时也显示淘口令内容
                            SearchResultActivity.this.keyword = fallbackKeyword;
                            // A malformed reply searches the fallback text without a toast.
                            showSearchResult(null);
                        }
                    } else {
                        // 搜索失败时也显示淘口令内容
                        SearchResultActivity.this.keyword = fallbackKeyword;
                        showSearchResult(null);
                    }
                }
            }));
        } catch (UnsupportedEncodingException e) {
            // 编码失败时也显示淘口令内容
            this.keyword = fallbackKeyword;
            // Outside the anonymous callback the field can be reached directly as this.keyword.
            showSearchResult(null);
        }
    }
    /**
     * Builds the results screen for the current keyword: optional search-word counting, an
     * optional history record, then heading, back button and tabs. data is non-null only on the
     * code-0 item paths and null everywhere else. Callers must set keyword beforehand, since every
     * step here reads it.
     */
    final void showSearchResult(JSONObject data){

        // Counting runs only when Tools.mIsUpSearchWord equals "1". It looks up the first
        // search_word row whose word equals the keyword; a found row gets count incremented, while
        // no match or a query error saves a new row holding only the word. Save results are
        // ignored. For example, a second search for "lamp" increments the row made by the first
        // one.
        if (Tools.getInstance().mIsUpSearchWord.equals("1")) {

            LCQuery<LCObject> query = new LCQuery<>("search_word");
            query.whereEqualTo("word", keyword);
            query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                @Override
                public void done(LCObject avObject, LCException e) {

                    if (e == null && avObject != null) {

                        avObject.increment("count");
                        avObject.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                            @Override
                            public void done(LCException e) {

                            }
                        }));
                    } else {

                        LCObject newWord = new LCObject("search_word");
                        newWord.put("word", keyword);
                        newWord.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                            @Override
                            public void done(LCException e) {

                            }
                        }));
                    }
                }
            }));
        }

        // Only an item result is written to QueryDao history, followed by an EventBus message of
        // type 11 carrying "tb".
        if (data != null) {

            QueryDao qDao = new QueryDao(SearchResultActivity.this);
            qDao.addHistory(data);
            EventBus.getDefault().post(new EventBusMessage(11, "tb"));
        }

        // Views are looked up here rather than in initView, so viewPager stays null until a result
        // is first shown.
        viewPager = findViewById(R.id.vp_FindFragment_pager);
        // Keeps two pages on each side of the current one alive when swiping between tabs.
        viewPager.setOffscreenPageLimit(2);

        TextView txtTitle = findViewById(R.id.app_name);
        // A non-empty title wins; otherwise the keyword is quoted, e.g. "lamp" gives the heading
        // "\"lamp\"搜索结果".
        if (title.length() > 0) {

            txtTitle.setText(title);
        } else {

            txtTitle.setText("\"" + keyword + "\"搜索结果");
        }

        ImageButton imgBackBtn = findViewById(R.id.back_btn);
        imgBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Finishes first and then sets the exit animation, the same order onKeyDown uses.
                finish();
                overridePendingTransition(R.anim.anim_no,  R.anim.slide_right);
            }
        });

        setupTabs(data);
    }

    /**
     * Needs an id longer than five characters; shorter ids only get a toast asking for a product
     * detail page. On success the reply is parsed and re-serialized into DyItemDetailActivity with
     * is_search true, and this screen finishes; an error reply or non-JSON text hides the HUD and
     * shows the no-cashback toast.
     */
    private void lookupDouyinItem(String goods_id){

        if (goods_id.length() > 5){

            Tools.getInstance().ShowHud(SearchResultActivity.this, "查券中");

            Map<String, Object> map = new HashMap<>();
            map.put("api_type", "GET_ITEM_DETAIL");
            map.put("goods_id", goods_id);
            LCCloud.<String>callFunctionInBackground("douyin_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {

                    if (e == null && s != null && !s.equals("error")) {

                        try {
                            // Parsing here is what makes non-JSON replies fall into the
                            // JSONException branch instead of being launched.
                            JSON jData = JSON.parseObject(s);
                            Intent intent = new Intent(SearchResultActivity.this, DyItemDetailActivity.class);
                            intent.putExtra("data", jData.toJSONString());
                            intent.putExtra("is_search", true);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                            finish();

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().HideHud();
                            Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                        }
                    } else {
                        Tools.getInstance().HideHud();
                        Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                    }
                }
            }));
        } else {

            Tools.getInstance().ShowToast(SearchResultActivity.this, "商品详情页才可查券");
        }

    }

    /**
     * The whole link, not an extracted id, is sent as goods_id with api_type GET_ITEM_DETAIL_2.
     * The request is issued inside the onauth callback handed to PddAuthUtils.setIAuth, so nothing
     * is sent until that utility calls onauth. Links of five characters or fewer only get the
     * toast.
     */
    private void lookupPddItem(String url){

        if (url.length() > 5){

            PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                @Override
                public void onauth() {
                    // The HUD appears only once onauth runs, not when the link is first
                    // recognized.
                    Tools.getInstance().ShowHud(SearchResultActivity.this, "查券中");

                    Map<String, Object> map = new HashMap<>();
                    map.put("api_type", "GET_ITEM_DETAIL_2");
                    map.put("goods_id", url);
                    LCCloud.<String>callFunctionInBackground("pdd_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                        @Override
                        public void done(String s, LCException e) {

                            if (e == null && s != null && !s.equals("error")) {

                                try {
                                    JSON jData = JSON.parseObject(s);
                                    Intent intent = new Intent(SearchResultActivity.this, PDDItemDetailActivity.class);
                                    intent.putExtra("data", jData.toJSONString());
                                    intent.putExtra("is_search", true);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    finish();

                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                                }
                            } else {
                                Tools.getInstance().HideHud();
                                Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                            }
                        }
                    }));
                }
            }, SearchResultActivity.this);

        } else {

            Tools.getInstance().ShowToast(SearchResultActivity.this, "商品详情页才可查券");
        }

    }


    /**
     * Copies the stream in 1024-byte chunks until read returns -1, closes it and returns the
     * collected bytes; a 2500-byte body arrives as reads of 1024, 1024 and 452 bytes.
     */
    private byte[] readStream(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        while( (len=inputStream.read(buffer)) != -1){
            bout.write(buffer, 0, len);
        }
        inputStream.close();
        return bout.toByteArray();
    }



    /**
     * Builds five or six tabs: with isdouyin true the list has six titles and six tabs are added,
     * otherwise five titles without the Douyin one and five tabs, so the list size matches the tab
     * count either way. It then writes the shared search state on the Tools singleton and binds
     * the adapter to the pager.
     */
    private void setupTabs(JSONObject data) {
        // 1. 先find tabLayout
        tabLayout = findViewById(R.id.tab_FindFragment_title);
        // 2. 调tabLayout.setTabMode()，
        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        // 3. 创建Titlelist，并逐个addTab
        List<String> titleList = Arrays.asList("淘宝", "京东", "拼多多", "唯品会", "抖音", "快手");
        // Arrays.asList gives a fixed-size list, so a second list is assigned instead of removing
        // one entry.
        if (!Tools.getInstance().isdouyin) {

            titleList = Arrays.asList("淘宝", "京东", "拼多多", "唯品会", "快手");
        }

        tabLayout.addTab(tabLayout.newTab().setText(titleList.get(0)));
        tabLayout.addTab(tabLayout.newTab().setText(titleList.get(1)));
        tabLayout.addTab(tabLayout.newTab().setText(titleList.get(2)));
        tabLayout.addTab(tabLayout.newTab().setText(titleList.get(3)));
        tabLayout.addTab(tabLayout.newTab().setText(titleList.get(4)));
        if (Tools.getInstance().isdouyin) {

            tabLayout.addTab(tabLayout.newTab().setText(titleList.get(5)));
        }

        // With startTab 1, mSplitWord is copied from the existing mSearchWord and mSearchWord
        // stays as it was; otherwise both are set to the keyword, e.g. startTab 0 with "lamp" sets
        // both to "lamp".
        if (startTab == 1){

            Tools.getInstance().mSplitWord = Tools.getInstance().mSearchWord;
        } else {

            Tools.getInstance().mSearchWord = keyword;
            Tools.getInstance().mSplitWord = keyword;
        }
        // mSearchHdkItem is null except on the code-0 item paths, and mHasTkl mirrors hasCoupon;
        // both are written before the adapter is created.
        Tools.getInstance().mSearchHdkItem = data;
        Tools.getInstance().mHasTkl = hasCoupon;

        // 4. 创建页面适配器
        pagerAdapter = new SRFragmentAdapter(getSupportFragmentManager(), titleList, keyword);

        // setupWithViewPager below fills the tab row from this adapter's page titles and keeps tab
        // selection and the visible page in step.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        //  第二步: 将TabLayout和ViewPager关联起来。
        tabLayout.setupWithViewPager(viewPager);

        // Applied after linking, so tab and page select together; e.g. type 2 opens the third
        // page, and ViewPager clamps values past the last page.
        viewPager.setCurrentItem(startTab);

    }

    /**
     * Layout holding the toolbar, heading, back button, tab row and pager that showSearchResult
     * and setupTabs look up by id.
     */
    @Override
    protected int getLayoutId() {
        //setContentView()加载activity
        return R.layout.activity_search_result_new;
    }

    /**
     * Entry point for a search: reads the extras, cleans the text, routes it by link host or token
     * type, and finally triggers the one-time search reward for signed-in users.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);

        ViewGroup toolbar = findViewById(R.id.toolbar);
        // Pushes the toolbar below the status bar, then colours the status bar white and gives the
        // view BarUtils returns the gradient background.
        BarUtils.addMarginTopEqualStatusBarHeight(toolbar);
        BarUtils.setStatusBarColor(this, getResources().getColor(R.color.white)).setBackground(ContextCompat.getDrawable(this, R.drawable.shape_liner_color3));

        keyword = getIntent().getStringExtra("keyword");
        title = getIntent().getStringExtra("title");
        if (title == null) {
            title = "";
        }

        // Without a keyword the method returns before EventBus registration and before any search,
        // leaving an empty screen with title set to "".
        if (keyword == null) {
            return;
        }

        // Registration is what lets obtionMsg receive EventBus messages for this screen.
        EventBus.getDefault().register(this);

        startTab = getIntent().getIntExtra("type", 0);

        keyword = keyword.replace('\u3000', ' ');
        keyword = keyword.replace('\u00A0', ' ');
        keyword = keyword.trim();

        // 从字符串中取出url
        Matcher mUrl = Pattern.compile("[\\w\\-_]+(\\.[\\w\\-_]+)+([\\w\\-\\.,@?^=%&amp;:/~\\+#]*[\\w\\-\\@?^=%&amp;/~\\+#])?").matcher(keyword);
        String mUrlStr = "";
        // Walks every link-like match in order; a match containing one of the known host markers
        // gets a scheme and ends the loop, while the others are cleared. In "see v2.0 and
        // m.tb.cn/h.x", "v2.0" is cleared and "m.tb.cn/h.x" is kept.
        while (mUrl.find()) {

            mUrlStr = mUrl.group();
            if (mUrlStr.contains("yangkeduo") || mUrlStr.contains("a.toutiaonanren.com") || mUrlStr.contains("jd.com") ||
                    mUrlStr.contains("jdh.com") || mUrlStr.startsWith("3.cn") || mUrlStr.contains("jingxi.com") || mUrlStr.contains("jd.hk") ||
                    mUrlStr.contains("p.pinduoduo.com") || mUrlStr.contains("pdd.cn") ||
                    mUrlStr.contains("taobao") || mUrlStr.contains("tmall") || mUrlStr.contains("ltao.com") || mUrlStr.contains("tb.cn") ||
                    mUrlStr.contains("vip.com") || mUrlStr.contains("douyin.com") || mUrlStr.contains("jinritemai.com") || mUrlStr.contains("vipglobal.hk")) {

                    if (mUrlStr.startsWith(":") || mUrlStr.startsWith("//")) {

                        if (mUrlStr.startsWith(":")) {

                            mUrlStr = "https" + mUrlStr;
                        } else if (mUrlStr.startsWith("//")) {

                            mUrlStr = "https:" + mUrlStr;
                        }
                    } else {

                        mUrlStr = "https://" + mUrlStr;
                    }
                    break;
            }
            // Clearing here means mUrlStr is empty after the loop unless the break above ran.
            mUrlStr = "";
        }

        // Branch order decides the route, since the first matching test wins; for example a
        // yangkeduo link goes to lookupPddItem before the JD test is reached.
        if (!mUrlStr.equals("")){

            if (mUrlStr.contains("a.toutiaonanren.com") || mUrlStr.contains("p.pinduoduo.com") || mUrlStr.contains("yangkeduo")){

                lookupPddItem(mUrlStr);
            } else if (mUrlStr.contains("jd.com") || mUrlStr.contains("jdh.com") ||
                    mUrlStr.contains("3.cn") || mUrlStr.contains("jd.hk") || mUrlStr.contains("jingxi.com")) { //京东

                // JD links: GET_ITEM_ID turns the link into an item id, then ITEM_DETAIL_2 fetches
                // details for JdItemDetailActivity; failed steps open the link through BuyUtil
                // instead.
                Tools.getInstance().ShowHud(SearchResultActivity.this);
                Map<String, Object> map = new HashMap<>();
                map.put("api_type", "GET_ITEM_ID");
                map.put("jd_url", mUrlStr);
                // Callbacks can capture only effectively final locals, and mUrlStr is reassigned
                // in the loop above, hence this copy (likewise vipUrl, shortUrl and tbUrl).
                final String jdUrl = mUrlStr;
                LCCloud.<String>callFunctionInBackground("jd_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, LCException e) {
                        if (e == null && s != null) {

                            JSONObject jhd = JSON.parseObject(s);
                            // A code other than 0 opens the link directly: coupon-page links
                            // through openJdUrl, all others through openJd.
                            if (jhd.getIntValue("code") == 0) {

                                String itemId = jhd.getString("item_id");

                                Map<String, Object> map = new HashMap<>();
                                map.put("api_type", "ITEM_DETAIL_2");
                                map.put("goods_id", itemId);
                                LCCloud.<String>callFunctionInBackground("jd_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                    @Override
                                    public void done(String s, LCException e) {
                                        Tools.getInstance().HideHud();
                                        if (e == null && s != null) {

                                            JSONObject jhd = JSON.parseObject(s);

                                            // The detail counts as found when the reply text
                                            // contains "title"; then only its itemData object is
                                            // passed on as JSON.
                                            if (s.contains("title")) {

                                                Intent intent = new Intent(SearchResultActivity.this, JdItemDetailActivity.class);
                                                intent.putExtra("data", jhd.getJSONObject("itemData").toJSONString());
                                                intent.putExtra("is_search", true);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                finish();
                                            } else {

                                                BuyUtil.openJd(SearchResultActivity.this, jdUrl, jdUrl, true);
                                            }

                                        } else {

                                            BuyUtil.openJd(SearchResultActivity.this, jdUrl, jdUrl, true);
                                        }
                                    }
                                }));
                            } else {

                                Tools.getInstance().HideHud();
                                if (jdUrl.contains("coupon.m.jd.com/coupons/show.action")) {

                                    BuyUtil.openJdUrl(SearchResultActivity.this, jdUrl);
                                } else {

                                    BuyUtil.openJd(SearchResultActivity.this, jdUrl, jdUrl, true);
                                }
                            }
                        } else {

                            Tools.getInstance().HideHud();
                            BuyUtil.openJd(SearchResultActivity.this, jdUrl, jdUrl, true);
                        }
                    }
                }));
            } else if (mUrlStr.contains("vip.com") || mUrlStr.contains("vipglobal.hk")) { //唯品会

                // Vip links: GET_ITEM_ID reports a link type per submitted link, which decides
                // between opening a landing link and looking up product details.
                Tools.getInstance().ShowHud(SearchResultActivity.this);
                Map<String, Object> map = new HashMap<>();
                map.put("api_type", "GET_ITEM_ID");
                map.put("content", mUrlStr);
                final String vipUrl = mUrlStr;
                LCCloud.<String>callFunctionInBackground("vip_api", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String s, LCException e) {

                        Tools.getInstance().HideHud();
                        if (e == null && s != null && !s.equals("error")){
                            JSONObject jsonObject = JSON.parseObject(s);
                            if (jsonObject != null) {
                                String goods_id = "";
                                String rId = "";
                                if (jsonObject.getIntValue("status_code") == 200){
                                    JSONObject u = jsonObject.getJSONObject("data");
                                    JSONObject successMap = u == null ? null : u.getJSONObject("successMap");
                                    if (successMap != null){
                                        // successMap is keyed by the exact link that was sent, so
                                        // a missing entry leaves goods_id empty and the original
                                        // link is opened.
                                        JSONObject current = successMap.getJSONObject(vipUrl);
                                        if (current != null){
                                            // Link type 1 reads goodsId, types 2 and 9 read
                                            // landUrl, and other types leave goods_id empty; rid
                                            // defaults to "" when absent.
                                            int linkType = current.getIntValue("linkType");
                                            if (linkType == 1){
                                                goods_id = current.getString("goodsId");
                                            } else if (linkType == 2 || linkType == 9){
                                                goods_id = current.getString("landUrl");
                                            }
                                            rId = current.getString("rid");
                                            if (rId == null) {

                                                rId = "";
                                            }
                                        }
                                    }

                                    // An id of three characters or fewer, e.g. "", opens the
                                    // original link with the rid.
                                    if (goods_id == null || goods_id.length() <= 3) {

                                        Tools.getInstance().openVip(SearchResultActivity.this, vipUrl, rId);
                                    } else {

                                        // A value containing "http" is opened as a landing link;
                                        // anything else is treated as a product id and looked up.
                                        if (goods_id.contains("http")){

                                            Tools.getInstance().openVip(SearchResultActivity.this, goods_id, rId);
                                        } else { //商品id

                                            Map<String, Object> mMap = new HashMap<>();
                                            mMap.put("api_type", "GET_ITEM_DETAIL");
                                            mMap.put("goods_id", goods_id);
                                            // rId is reassigned above, so this final copy is what
                                            // the nested callback captures.
                                            String finalRId = rId;
                                            LCCloud.<String>callFunctionInBackground("vip_api", mMap).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                @Override
                                                public void done(String s, LCException e) {

                                                    if (e == null && s != null && !s.equals("error")) {

                                                        if (s.contains("title")) {
                                                            Intent intent = new Intent(SearchResultActivity.this, VipItemDetailActivity.class);
                                                            intent.putExtra("data", s);
                                                            intent.putExtra("is_search", true);
                                                            // The rId extra is added only when non-empty, so the
                                                            // detail screen gets no key at all instead of an
                                                            // empty string.
                                                            if (finalRId.length() > 0) {

                                                                intent.putExtra("rId", finalRId);
                                                            }
                                                            startActivity(intent);
                                                            overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                            finish();
                                                        } else {

                                                            Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                                                        }
                                                    } else {

                                                        Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                                                    }
                                                }
                                            }));
                                        }
                                    }
                                } else {

                                    Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                                }
                            } else {

                                Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                            }
                        } else {

                            Tools.getInstance().ShowToast(SearchResultActivity.this, "没返现");
                        }
                    }
                }));
            } else if (mUrlStr.contains("jinritemai.com")) { //抖音

                // The id parameter is tried first; if it has five characters or fewer, product_id
                // is read from the detail_schema parameter, and when neither yields a longer id
                // the text goes to searchByKeyword.
                String item_id = Tools.getInstance().getUrlParam(mUrlStr, "id");
                if (item_id.length() > 5) {

                    lookupDouyinItem(item_id);
                } else {

                    String detail_schema = Tools.getInstance().getUrlParam(mUrlStr, "detail_schema");
                    if (detail_schema.length() > 5) {

                        try {

                            // If decoding throws, detail_schema keeps its raw value and product_id
                            // is read from that.
                            detail_schema = URLDecoder.decode(detail_schema.replaceAll("%", "%25"), "UTF-8");
                        } catch (UnsupportedEncodingException ex) {

                        }

                        item_id = Tools.getInstance().getUrlParam(detail_schema, "product_id");
                        if (item_id.length() > 5) {

                            lookupDouyinItem(item_id);
                        } else {

                            searchByKeyword();
                        }
                    } else {

                        searchByKeyword();
                    }
                }
            } else if (mUrlStr.contains("douyin.com")) { //抖音短链接
                // Douyin short links are resolved on a worker thread with OkHttp, which follows
                // redirects by default, so response.request().url() is the final address. Every
                // outcome is posted back to the main looper before touching the UI.
                Tools.getInstance().ShowHud(SearchResultActivity.this);
                final String shortUrl = mUrlStr;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // 处理重定向
                            OkHttpClient client = new OkHttpClient();
                            Request request = new Request.Builder()
                                    .url(shortUrl)
                                    .build();
                            Response response = client.newCall(request).execute();
                            response.close();
                            
                            if (response.isSuccessful()) {
                                String finalUrl = response.request().url().url().toString();
                                
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Tools.getInstance().HideHud();
                                        
                                        // 检查是否是团购链接
                                        if (finalUrl.contains("source=groupbuy")) {
                                            // 格式：dybd:{acitivity_id}
                                            String activity_id = Tools.getInstance().getUrlParam(finalUrl, "activity_id");
                                            // Group-buy links with an activity_id longer than five
                                            // characters go to handleAdClick as "dybd:" plus the
                                            // id; shorter or missing ids fall back to the keyword
                                            // search.
                                            if (activity_id.length() > 5) {
                                                Tools.getInstance().handleAdClick(SearchResultActivity.this, "dybd:" + activity_id);
                                            } else {
                                                // 没有activity_id，继续按原逻辑处理
                                                searchByKeyword();
                                            }
                                        } else if (Tools.getInstance().isdouyin) {
                                            // 处理普通商品链接
                                            String item_id = Tools.getInstance().getUrlParam(finalUrl, "id");
                                            // Ordinary product links need an id parameter longer
                                            // than five characters for the detail lookup.
                                            if (item_id.length() > 5) {
                                                lookupDouyinItem(item_id);
                                            } else {
                                                searchByKeyword();
                                            }
                                        } else {
                                            // With isdouyin false, non-group-buy links only get
                                            // the paused notice and nothing is searched.
                                            Tools.getInstance().ShowToast(SearchResultActivity.this, "抖音返现已暂停，恢复等通知");
                                        }
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Tools.getInstance().HideHud();
                                        Tools.getInstance().ShowToast(SearchResultActivity.this, "网络请求失败");
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any exception, including a bad URL or connection failure, ends with
                            // the same failure toast as an unsuccessful response.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowToast(SearchResultActivity.this, "网络请求失败");
                                }
                            });
                        }
                    }
                }).start();
            } else if (mUrlStr.contains("pdd.cn")){

                // pdd.cn links reach the same lookup as the other PDD hosts, only later in the
                // branch order.
                lookupPddItem(mUrlStr);
            } else if (mUrlStr.contains("tb.cn") || mUrlStr.contains("ltao.com")){ //短链接

                // Short links are downloaded on a worker thread and the redirect target is scraped
                // from the page text before the item lookup.
                Tools.getInstance().ShowHud(SearchResultActivity.this);


                final String tbUrl = mUrlStr;
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        String txt = "";
                        String url = "";

                        try {
                            // An exception hides the HUD, shows the failure toast and ends the
                            // thread; a null body from a non-200 reply instead leaves url empty,
                            // which later searches the raw keyword.
                            txt = downloadText(tbUrl);
                        } catch (Exception e) {
                            e.printStackTrace();

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {

                                    Tools.getInstance().HideHud();
                                    Tools.getInstance().ShowToast(SearchResultActivity.this, "网络请求失败");
                                }
                            });
                            return;
                        }

                        if (txt != null) {

                            // Scraping rule: find the marker text, then the first "http" after it,
                            // then the first single quote starting 30 characters after that http,
                            // and keep the span only if it is at least 35 characters. With http at
                            // 200, the quote search starts at 230; a quote at 250 keeps 50
                            // characters, while one at 232 gives 32 and is dropped.
                            String key = "目标地址";
                            int m = txt.indexOf(key);
                            if (m != -1) {

                                int j = txt.indexOf("http", m);
                                if (j != -1) {

                                    int k = txt.indexOf("'", j + 30);
                                    if (k != -1) {

                                        if ((k - j) >= 35) {

                                            url = txt.substring(j, k);
                                        }
                                    }
                                }
                            }
                        }

                        final String redirectUrl = url;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                Tools.getInstance().HideHud();
                                // Resolution order: no target searches the raw keyword; otherwise
                                // the id parameter, then the itemId parameter, then an id in an
                                // m.taobao.com/i path; a found id is rebuilt into an item.htm?id=
                                // URL for searchTaobaoItem.
                                if (redirectUrl.isEmpty()) {

                                    searchTaobaoItem(keyword);
                                } else {

                                    String url = redirectUrl;
                                    String itemId = Tools.getInstance().getUrlParam(url, "id");
                                    if (!itemId.isEmpty()) {

                                        url = "https://item.taobao.com/item.htm?id=" + itemId;
                                        searchTaobaoItem(url);
                                    } else {

                                        itemId = Tools.getInstance().getUrlParam(url, "itemId");
                                        if (!itemId.isEmpty()) {

                                            url = "https://item.taobao.com/item.htm?id=" + itemId;
                                            searchTaobaoItem(url);
                                        } else {

                                            int m = url.indexOf("m.taobao.com/i");
                                            if (m != -1) {

                                                String key2 = ".htm";
                                                int j = url.indexOf(key2, m + 6);
                                                if (j != -1) {

                                                    itemId = url.substring(m + "m.taobao.com/i".length(), j);
                                                }

                                                if (!itemId.isEmpty()) {

                                                    url = "https://item.taobao.com/item.htm?id=" + itemId;
                                                    searchTaobaoItem(url);
                                                } else {

                                                    searchTaobaoItem(keyword);
                                                }
                                            } else {

                                                searchTaobaoItem(keyword);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }).start();
            } else if (mUrlStr.contains("taobao") || mUrlStr.contains("tmall")) { //长链接
                // Coupon detail links are opened directly; other long links are looked up with the
                // whole cleaned keyword text rather than only the extracted link.
                if (mUrlStr.contains("uland.taobao.com/quan/detail")) {

                    BuyUtil.ShowTaobaoByUrl(SearchResultActivity.this, mUrlStr);
                } else {

                    searchTaobaoItem(keyword);
                }
            } else {

                searchByKeyword();
            }
        } else {

            //不是链接是搜索关键词
            if (keyword.contains("@")){

                // Plain text from here on: '@' is removed before the token checks below.
                keyword = keyword.replace("@", "");
            }
            
            // 检查快手口令
            if (Tools.getInstance().isKuaishouToken(keyword)) {
                // Kuaishou tokens are checked first, then Douyin tokens (served only while
                // isdouyin is true), then the 11-character token pattern.
                lookupKuaishouToken(keyword);
            } else if (Tools.getInstance().isDouyinToken(keyword)) {
                // 抖音口令
                if (Tools.getInstance().isdouyin) {
                    lookupDouyinToken(keyword);
                } else {
                    Tools.getInstance().ShowToast(SearchResultActivity.this, "抖音返现已暂停，恢复等通知");
                }
            } else {

                // Looks for 11 letters or digits with a non-dot character on each side.
                // "(AbC12dEf34G)" matches, while "AbC12dEf34G" alone does not, having no
                // neighbours; "x" plus 12 alphanumerics plus "y" also matches, since the
                // neighbours may themselves be alphanumeric.
                boolean foundToken = false;
                Pattern r = Pattern.compile("[^.]([A-Za-z0-9]{11})[^.]");
                Matcher m = r.matcher(keyword);
                if (m.find()) {

                    String tk = m.group();
                    String a = tk.substring(0, 1);
                    String b = tk.substring(tk.length() - 1, tk.length());
                    if (!a.equals(".") && !b.equals(".")) {

                        foundToken = true;
                    }
                }

                // Retry after removeEmoji: the keyword keeps the emoji removed even when no token
                // is found, so later searches use the stripped text.
                if (!foundToken){

                    // 去掉夹在字母数字间的表情后再找一次
                    keyword = removeEmoji(keyword);
                    Matcher m2 = r.matcher(keyword);
                    if (m2.find()){

                        foundToken = true;
                    }
                }

                // The long-text rule applies only when no token was found: more than 16 counted
                // words, a leading digit and a '/' mark the text as is_304_word.
                int wordCount = Tools.getInstance().chnWordCount(keyword);
                boolean is_304_word = false;
                if (!foundToken) {

                    if (wordCount > 16) { //长口令
                        char c = keyword.charAt(0);
                        if (Character.isDigit(c)) {

                            if (keyword.contains("/")) {

                                is_304_word = true;
                            }
                        }
                    }
                }

                // Token text, is_304_word text, or text containing "喵口令" goes to the item lookup;
                // the rest goes to the plain keyword search.
                if (foundToken || is_304_word || keyword.contains("喵口令")) {

                    searchTaobaoItem(keyword);
                } else {

                    searchByKeyword();
                }

            }
        }

        // Runs after routing, whichever branch was taken. A signed-in user whose local "is_search"
        // flag is false triggers set_user_info once; the flag is stored only after an "ok" reply,
        // so a failed call is retried on the next search.
        LCUser currentUser = LCUser.getCurrentUser();
        MMKV mmkv = MMKV.mmkvWithID("mission_data");
        boolean is_search_bool = mmkv.decodeBool("is_search", false);
        if (currentUser != null && !is_search_bool){

            Map<String, Object> map = new HashMap<>();
            map.put("type", "is_search");
            LCCloud.<String>callFunctionInBackground("set_user_info", map).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                @Override
                public void done(String s, LCException e) {

                    // On "ok" the flag is saved, the coin sound plays, the mission view refreshes
                    // and a reward dialog appears whose two buttons have empty handlers; any other
                    // reply shows the network-error toast.
                    if (e == null && s != null && s.equals("ok")) {

                        MMKV mmkv = MMKV.mmkvWithID("mission_data");
                        mmkv.putBoolean("is_search", true);
                        Tools.getInstance().playSound(R.raw.coin);
                        Tools.getInstance().refreshMissionView();
                        Tools.getInstance().showAd(SearchResultActivity.this, "搜索优惠券 奖励200金币", "淘宝、天猫、拼多多、京东、微信、抖音、唯品会\n上优惠信息都能搜",
                                "好的", "知道了", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }, new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {

                                    }
                                });
                    } else {

                        Tools.getInstance().ShowToast(SearchResultActivity.this, "网络错误，请重试 或 联系客服！");
                    }
                }
            }));
        }
    }


    /**
     * Finds the first character from the listed ranges that sits between 1 to 3 letters or digits
     * on each side, then removes every occurrence of that character from the whole string. For
     * example "Ab☀Cd xyz" becomes "AbCd xyz". Null is returned as null and text without such a
     * sandwich comes back unchanged.
     */
    public String removeEmoji(String source) {

        if (source != null) {

            String reg = "([A-Za-z0-9]{1,3})([\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff])([A-Za-z0-9]{1,3})";
            Pattern r = Pattern.compile(reg);
            Matcher m = r.matcher(source);
            if (m.find()){

                String word = m.group();
                reg = "[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]";
                r = Pattern.compile(reg);
                m = r.matcher(word);
                if (m.find()){

                    return source.replaceAll(m.group(), "");
                }

            }
        }
        return source;
    }

    /**
     * Runs on the main thread via EventBus for message types 2 and 12. A pending link is handled
     * before a pending token, and each field is cleared before the lookup, so a repeated message
     * does not run the same lookup again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void obtionMsg(final EventBusMessage message) {
        if (message.getType() == 2 || message.getType() == 12){
            // 检查是否有待搜索的淘宝链接
            if (pendingTaobaoUrl != null && pendingTaobaoUrl.length() > 0) {
                String url = pendingTaobaoUrl;
                pendingTaobaoUrl = "";
                searchTaobaoItem(url);
            } 
            // 检查是否有待搜索的淘口令
            else if (pendingTkl != null && pendingTkl.length() > 0) {
                String tkl = pendingTkl;
                pendingTkl = "";
                // 搜索完整的淘口令内容，如果没有返现则显示该内容
                searchTaobaoItemWithFallback(tkl, pendingTklContent);
            }
        }
    }

    /**
     * Back finishes with the same exit animation as the toolbar button; false is returned for
     * every key, so no key event is reported as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            overridePendingTransition(R.anim.anim_no,  R.anim.slide_right);
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Can be called from outside this class; it does nothing until showSearchResult has created
     * the pager.
     */
    public void selectTab(int index) {
        if (viewPager != null) {
            viewPager.setCurrentItem(index);
        }
    }
}
