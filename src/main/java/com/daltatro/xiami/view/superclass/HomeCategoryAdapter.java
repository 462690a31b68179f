/*
 * Binds an array of home-page category items to adapter-view rows and turns a tap on a row into
 * one of many destinations. getView fills a recycled row through a ViewHolder, then writes the
 * click payload onto the row's keyed tags: the item's url, or a synthesized "scid,keyword" string
 * when the item has none. The click handler reads those tags back and branches in three steps:
 * first on whether the payload holds a comma, then on the adapter's fixed cashbackType, and last
 * on the payload's prefix, where the first match wins. Many routes wait on a bind, login or auth
 * helper and a location-permission prompt before they call a LeanCloud cloud function. They then
 * open an in-app web activity, an external deep link or a WeChat mini program with the reply.
 * bindBrandWx and bindDoudianWx hold two of these chains, each shared by several prefixes.
 */
package com.daltatro.xiami.view.superclass;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.blankj.utilcode.util.AppUtils;
import com.hjq.permissions.permission.PermissionLists;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.BindPhoneUtils;
import com.daltatro.xiami.utils.BindWxUtils;
import com.daltatro.xiami.utils.BuyUtil;
import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.PddAuthUtils;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.jiukuai.FanliWebView;
import com.daltatro.xiami.view.jiukuai.JdWebView;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.jiukuai.StoreWebView;
import com.daltatro.xiami.view.me.Invite2Activity;
import com.daltatro.xiami.view.search.SearchWordActivity;
import com.daltatro.xiami.view.tuanyou.TuanYouActivity;
import com.daltatro.xiami.widget.GlideApp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

//首页分类条目适配器
public class HomeCategoryAdapter extends BaseAdapter {

    /**
     * Used to inflate rows and to start every destination. Most click routes cast it to Activity
     * to call startActivity and overridePendingTransition, so the adapter must be built with an
     * Activity, or the first such tap fails with ClassCastException.
     */
    private Context context;
    /**
     * Backing data, which may be null. getCount then reports 0 and the list asks for no rows. Each
     * element is read as a JSONObject with son_name and imgurl, plus optional url, rate, desc and
     * scid fields.
     */
    private JSONArray items;
    private String categoryName;
    /**
     * Chooses both how the rate line is shown and which routing table a tap uses. getView compares
     * it against two literal values. Any other value hides the rate line and sends non-search taps
     * through the short chain at the end of onClick. equals is called on the field itself, so it
     * must be non-null.
     */
    private String cashbackType;

    /**
     * Keeps the references it is given, so the array is shared with the caller rather than copied.
     * Edits the caller makes to it show up here once the host calls notifyDataSetChanged.
     */
    public HomeCategoryAdapter(Context context, JSONArray items, int resource,
                               String categoryName, String cashbackType) {
        // Stored as-is; every later step reads these fields without re-checking them.
        this.context = context;
        this.items = items;
        this.categoryName = categoryName;
        this.cashbackType = cashbackType;
    }

    @Override
    public int getCount() {
        // A null array is treated as empty rather than dereferenced, so an adapter built before
        // data arrives shows nothing instead of failing.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Returns the fastjson JSONObject stored at position. An index outside 0..size-1 throws
        // from the underlying list, and a null array throws here, so callers must stay within
        // getCount.
        return items.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position serves as the id. An item's id therefore
        // changes when items are inserted or removed before it.
        return position;
    }

    /**
     * Caches a row's three child views so that a recycled convertView skips findViewById. It is
     * stored as the row's plain tag, separate from the keyed tags that carry click data.
     */
    private static class ViewHolder {
        private TextView nameView;
        private TextView rateView;
        private ImageView imageView;
    }

    /**
     * Binds one item. It reuses or inflates the row, fills the name, the rate or description line
     * and the image, then writes the click payload into four keyed tags and attaches a new
     * listener. Each call replaces the listener and all four keyed tags, so a recycled row never
     * keeps the previous item's destination.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Read before the row is prepared. The same object feeds both the visible fields and the
        // click tags below.
        JSONObject jsonObject = items.getJSONObject(position);

        // Visibility of the rate view is set only when a row is first inflated. cashbackType never
        // changes after construction, so every recycled row already carries the right visibility.
        if (convertView == null) {
            // Inflated with a null parent, so the layout's root layout parameters are not resolved
            // against the list at inflation time.
            convertView = View.inflate(context, R.layout.item_home_category2, null);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.item_home_name);
            holder.imageView = convertView.findViewById(R.id.item_album);
            holder.rateView = convertView.findViewById(R.id.item_home_name3);
            if (!cashbackType.equals("商城返现")){
                holder.rateView.setVisibility(View.GONE);
            }else {
                holder.rateView.setVisibility(View.VISIBLE);
            }
            // The holder goes in the untyped tag slot; the click data uses keyed slots, so the two
            // never overwrite each other.
            convertView.setTag(holder);
        } else {
            // The recycled row's holder still points at that row's own child views, which are
            // about to be overwritten with the new item.
            holder = (ViewHolder) convertView.getTag();
        }

        // son_name is shown untrimmed here; only the search keyword below trims it.
        holder.nameView.setText(jsonObject.getString("son_name"));
        // For the first type the line reads "最高返 <rate>%": a rate of "5.5" gives "最高返 5.5%", and a
        // missing rate gives the text "null" in its place. For the second type desc is written
        // into a view that was hidden at inflation. For any other type the text is not touched.
        if (cashbackType.equals("商城返现")){
            holder.rateView.setText("最高返 "+jsonObject.getString("rate")+"%");

        }else if(cashbackType.equals("生活返现")){
            holder.rateView.setText(jsonObject.getString("desc"));
        }

        // imgurl is dereferenced right away, so every item needs it. For URLs containing the
        // marker string, replace swaps every literal "600" for "310": a path ending "_600x600.jpg"
        // becomes "_310x310.jpg", and a 600 inside an id in the same URL is rewritten too.
        String imgUrl = jsonObject.getString("imgurl");
        if (imgUrl.contains("haodanku")) {
            imgUrl = imgUrl.replace("600", "310");
        }

        // GlideApp is the generated Glide API. The load is tied to the context's lifecycle, and
        // fitCenter scales the whole image to fit inside the view. Calling into() on a reused
        // ImageView cancels any request still pending for the item it showed before.
        GlideApp.with(context).load(imgUrl).fitCenter().into(holder.imageView);

        // son_name is trimmed and the type is appended after one space: "  女装 " with the first
        // type gives "女装 商城返现". The format below then prefixes scid and a comma, for example scid
        // 12 gives "12,女装 商城返现". A missing scid becomes 0, because fastjson's getIntValue returns
        // 0 for an absent key. Any url value, even one with no comma, takes priority over this
        // string.
        String keyword = jsonObject.getString("son_name").trim() + ' ' + cashbackType;

        //生成假的URL
        String falseURL = String.format(Locale.CHINESE, "%d,%s",jsonObject.getIntValue("scid"), keyword);

        //点击用的数据
        convertView.setTag(R.id.tag_first,
                jsonObject.getString("url") != null ? jsonObject.getString("url") : falseURL);

        // Click data travels on the row view's keyed tags, not in the listener. The handler
        // therefore reads whatever the view was last bound to. tag_second is the title for every
        // route. tag_third and tag_forth are cleared when the item lacks a rate or desc field.
        convertView.setTag(R.id.tag_second, jsonObject.getString("son_name"));
        // getString turns a numeric rate into its text form, so "rate": 5 is stored as "5"; this
        // is the value FanliWebView later receives.
        if (jsonObject.getString("rate") != null) {
            convertView.setTag(R.id.tag_third, jsonObject.getString("rate"));
        } else {
            convertView.setTag(R.id.tag_third, null);
        }
        if (jsonObject.getString("desc") != null) {
            convertView.setTag(R.id.tag_forth, jsonObject.getString("desc"));
        } else {
            convertView.setTag(R.id.tag_forth, null);
        }
        // The listener captures only the adapter's fields and the clicked view, so one tap always
        // works on the data most recently bound to that row. Inside onClick the checks run top to
        // bottom and the first match wins. A prefix that begins a longer prefix must therefore
        // come after it to leave the longer one reachable.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Never null here, because getView always writes either the url or the synthesized
                // search string. It is final so that the nested bind, permission and cloud
                // callbacks can still read it after they complete.
                final String tag = (String) view.getTag(R.id.tag_first);

                // A comma marks the synthesized search payload, but a real url containing a comma
                // also takes this path. Index 0 becomes cid and index 1 the keyword: "12,女装 商城返现"
                // gives cid "12" and keyword "女装 商城返现". A son_name with its own comma cuts the
                // keyword at that comma.
                if (tag.contains(",")) {
                    String[] keyword_scid = tag.split(",");
                    // Opens the search screen with keyword, cid as a string and the row title. No
                    // cashbackType check applies here, so search works the same for every type.
                    Intent intent = new Intent(context, SearchWordActivity.class);
                    intent.putExtra("keyword", keyword_scid[1]);
                    intent.putExtra("cid", keyword_scid[0]);
                    intent.putExtra("title", (String) view.getTag(R.id.tag_second));
                    ((Activity) context).startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                } else {
                    //点击之前检查用户是否绑定微信
                    if (cashbackType.equals("商城返现")){
                        // In the first type every prefix route runs inside this bind callback, so
                        // nothing opens until BindWxUtils calls onbind. What an unbound user sees
                        // is decided inside that helper.
                        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                            @Override
                            public void onbind() {
                                // getParam strips the fanliweb wrapper to get the page URL. A URL
                                // containing the one host string checked first opens a fixed
                                // mobile home page in JdWebView. Any other URL is wrapped into a
                                // tracking link carrying the user's object id and the encoded page
                                // URL, and a second host check picks one of two link templates.
                                if (tag.startsWith("fanliweb")) {
                                    // Read before the host check, although only the wrapping path
                                    // uses it. getObjectId is called on it directly, so this route
                                    // relies on a signed-in user.
                                    LCObject user = LCUser.getCurrentUser();
                                    String h5url = Tools.getInstance().getParam(tag, "fanliweb");
                                    String url;
                                    if (h5url.contains("vip.com")){
                                        Intent intent = new Intent(context, JdWebView.class);
                                        intent.putExtra("websiteUrl", "https://m.vip.com/index.html");
                                        ((Activity) context).startActivity(intent);
                                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    }else {
                                        // Uri.encode percent-escapes the whole page URL. Its own
                                        // ?, & and = characters therefore stay inside the t
                                        // parameter instead of splitting the tracking query into
                                        // extra parameters.
                                        if (h5url.contains("dangdang")){
                                            //当当网多麦佣金
                                            url = String.format(Locale.CHINESE, "https://c.duomai.com/track.php?aid=64&site_id=YOUR_SITE_ID&euid=%s&dm_fid=16055&t=%s", user.getObjectId(), Uri.encode(h5url));
                                        }else {
                                            //其它多麦佣金
                                            url = String.format(Locale.CHINESE, "https://c.duomai.com/track.php?site_id=YOUR_SITE_ID&euid=%s&t=%s&dm_fid=16079", user.getObjectId(), Uri.encode(h5url));
                                        }
                                        // The web view also gets the row's title, rate and desc
                                        // tags. rate and desc arrive as null extras when the
                                        // bound item lacks those fields.
                                        Intent intent = new Intent(context, FanliWebView.class);
                                        intent.putExtra("websiteUrl", url);
                                        intent.putExtra("title", (String) view.getTag(R.id.tag_second));
                                        intent.putExtra("rate", (String) view.getTag(R.id.tag_third));
                                        intent.putExtra("desc", (String) view.getTag(R.id.tag_forth));
                                        ((Activity) context).startActivity(intent);
                                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    }
                                } else if (tag.startsWith("tbweb")) {
                                    // getParam strips the tbweb wrapper. The address goes to
                                    // StoreWebView with no title, unlike the last fallback of the
                                    // handler, which passes the row title.
                                    String websiteUrl = Tools.getInstance().getParam(tag, "tbweb");
                                    //店铺网址
                                    Intent intent = new Intent(context, StoreWebView.class);
                                    intent.putExtra("websiteUrl", websiteUrl);
                                    ((Activity) context).startActivity(intent);
                                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                } else if (tag.startsWith("activitylink2")) {
                                    // An activitylink2 payload goes whole to handleAdClick, which
                                    // does its own parsing. A plain activitylink tag does not
                                    // match this check and ends up at this table's SelItemWeb
                                    // fallback.
                                    Tools.getInstance().handleAdClick(context, tag);
                                } else if (tag.startsWith("totaobao")) {
                                    // Here the payload is cut with getParam. The short chain for
                                    // unrecognised types instead cuts a fixed nine characters.
                                    String taobaoUrl = Tools.getInstance().getParam(tag, "totaobao");
                                    BuyUtil.ShowTaobaoByUrl((Activity) context, taobaoUrl);
                                } else if (tag.startsWith("opentaobaoshop")) {
                                    // The extracted shop id goes to openTaobaoShop, which takes an
                                    // Activity.
                                    String shopid = Tools.getInstance().getParam(tag, "opentaobaoshop");
                                    Tools.getInstance().openTaobaoShop((Activity) context, shopid);
                                } else if (tag.startsWith("mtwm")) {
                                    // The HUD is shown before the background call and hidden first
                                    // thing in done. It is therefore dismissed on success, on an
                                    // exception and on the literal "error" reply alike.
                                    Tools.getInstance().ShowHud(context);
                                    LCCloud.<String>callFunctionInBackground("get_meituan_url", new HashMap<>()).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            // Success needs three things: no exception, a non-null
                                            // reply, and a reply other than the literal "error". A
                                            // reply of "error" with no exception reaches ShowError
                                            // with e equal to null.
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                // A reply that is not valid JSON makes parseObject
                                                // throw inside this callback. Only the pdd branches
                                                // further down catch JSONException.
                                                JSONObject result = JSON.parseObject(jsonString);
                                                // The installed-package check decides the route.
                                                // With the app present, deeplink_url opens through
                                                // ACTION_VIEW with FLAG_ACTIVITY_NEW_TASK. Otherwise
                                                // h5_url opens in FanliWebView, and only after
                                                // location permission is granted.
                                                boolean isMeituan = AppUtils.isAppInstalled("com.sankuai.meituan");
                                                if (isMeituan) {
                                                    Uri uri = Uri.parse(result.getString("deeplink_url"));
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    ((Activity) context).startActivity(intent);
                                                } else {
                                                    // requestPermission takes the Activity, a rationale
                                                    // text, a callback and the fine plus coarse location
                                                    // permissions from PermissionLists. A denial here
                                                    // does nothing.
                                                    Tools.getInstance().requestPermission((Activity) context, "美团外卖需要用到定位权限，用于获取附近的门店，请同意", new Tools.PermissionCallback() {
                                                        @Override
                                                        public void permissionCallback(boolean isGranted) {
                                                            if (isGranted) {
                                                                Intent intent = new Intent(context, FanliWebView.class);
                                                                // result is captured from the enclosing done
                                                                // callback, so the H5 address survives until the
                                                                // permission answer arrives.
                                                                intent.putExtra("websiteUrl", result.getString("h5_url"));
                                                                ((Activity) context).startActivity(intent);
                                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                            }
                                                        }
                                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("mtjd")) {
                                    // Same shape as the parameterless branch above, but it calls
                                    // get_meituan_url2 with actid "128" and the user's object id.
                                    // When the app is absent, the fallback is again the
                                    // permission-gated FanliWebView.
                                    Tools.getInstance().ShowHud(context);
                                    LCObject user = LCUser.getCurrentUser();
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("actid", "128");
                                    // The object id is read straight off the current user, so this
                                    // route needs a signed-in user.
                                    params.put("user_id", user.getObjectId());
                                    LCCloud.<String>callFunctionInBackground("get_meituan_url2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                boolean isMeituan = AppUtils.isAppInstalled("com.sankuai.meituan");
                                                if (isMeituan) {
                                                    Uri uri = Uri.parse(result.getString("deeplink_url"));
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    ((Activity) context).startActivity(intent);
                                                } else {
                                                    Tools.getInstance().requestPermission((Activity) context, "美团酒店需要用到定位权限，用于获取附近的门店，请同意", new Tools.PermissionCallback() {
                                                        @Override
                                                        public void permissionCallback(boolean isGranted) {
                                                            if (isGranted) {
                                                                Intent intent = new Intent(context, FanliWebView.class);
                                                                intent.putExtra("websiteUrl", result.getString("h5_url"));
                                                                ((Activity) context).startActivity(intent);
                                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                            }
                                                        }
                                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("mtsq")) {
                                    // No cloud call. A granted location permission opens a fixed
                                    // tracking URL in FanliWebView, and a denial is silent.
                                    Tools.getInstance().requestPermission((Activity) context, "美团美食需要用到定位权限，用于获取附近的门店，请同意", new Tools.PermissionCallback() {
                                        @Override
                                        public void permissionCallback(boolean isGranted) {
                                            if (isGranted) {
                                                Intent intent = new Intent(context, FanliWebView.class);
                                                intent.putExtra("websiteUrl", "https://c.duomai.com/track.php?k=TPklWYmsGek1jZwZiJ5kTPklGbmIzMzcjNy0DZp9VZ0l2cm02bj5ibhVHdpVWbukmRyUiRyUSQzUycwRHdo1DdmYzNyU");
                                                ((Activity) context).startActivity(intent);
                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            }
                                        }
                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                } else if (tag.startsWith("dyp")) {
                                    // Opens SelItemWeb on a fixed address that carries no
                                    // user-specific value. In the second table the same prefix
                                    // instead fetches a URL through get_jutui_url after phone
                                    // binding.
                                    Intent intent = new Intent(context, SelItemWeb.class);
                                    intent.putExtra("websiteUrl", "https://live.qianzhu8.com/api/v1/platform/login?nickname=test&platformId=YOUR_PLATFORM_ID&platformUniqueId=YOUR_PLATFORM_UNIQUE_ID&timestamp=1606917039098&sign=YOUR_SIGN");
                                    ((Activity)context).startActivity(intent);
                                    ((Activity)context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                } else if (tag.startsWith("meituan_ds")) {
                                    // meituan_ds and jutui payloads go whole to handleAdClick.
                                    // toxieyi first strips its wrapper with getParam, so only the
                                    // inner link is passed on.
                                    Tools.getInstance().handleAdClick(context, tag);
                                } else if (tag.startsWith("toxieyi")) {
                                    String link = Tools.getInstance().getParam(tag, "toxieyi");
                                    Tools.getInstance().handleAdClick(context, link);
                                } else if (tag.startsWith("jutui")) {
                                    Tools.getInstance().handleAdClick(context, tag);
                                } else {
                                    // Any payload left unmatched is treated as a URL and opened in
                                    // SelItemWeb. In this table that includes plain activitylink
                                    // tags and the kuaidi tag.
                                    Intent intent = new Intent(context, SelItemWeb.class);
                                    intent.putExtra("websiteUrl", tag);
                                    ((Activity) context).startActivity(intent);
                                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }
                            }
                        }, (Activity) context);
                    } else if(cashbackType.equals("生活返现")){
                        // The second routing table, also entered only through the bind callback.
                        // Overlapping prefixes make the order significant: activitylink catches
                        // activitylink2, and mtwmhb has to come before mtwm to be reachable.
                        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
                            @Override
                            public void onbind() {
                                if (tag.startsWith("tbweb")) {
                                    // Same tbweb handling as in the first table: the wrapper is
                                    // stripped and the bare address opens in StoreWebView without
                                    // a title.
                                    String websiteUrl = Tools.getInstance().getParam(tag, "tbweb");
                                    //店铺网址
                                    Intent intent = new Intent(context, StoreWebView.class);
                                    intent.putExtra("websiteUrl", websiteUrl);
                                    ((Activity) context).startActivity(intent);
                                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                } else if (tag.startsWith("fanliweb")) {
                                    // Unlike the first table there is one tracking template here,
                                    // with no second host check. The fixed JdWebView page for the
                                    // one host string is the same.
                                    LCObject user = LCUser.getCurrentUser();
                                    String h5url = Tools.getInstance().getParam(tag, "fanliweb");
                                    String url;
                                    if (h5url.contains("vip.com")){
                                        Intent intent = new Intent(context, JdWebView.class);
                                        intent.putExtra("websiteUrl", "https://m.vip.com/index.html");
                                        ((Activity) context).startActivity(intent);
                                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    }else {
                                        //多麦佣金
                                        url = String.format(Locale.CHINESE, "https://c.duomai.com/track.php?site_id=YOUR_SITE_ID&euid=%s&t=%s&dm_fid=16079", user.getObjectId(), Uri.encode(h5url));
                                        Intent intent = new Intent(context, FanliWebView.class);
                                        intent.putExtra("websiteUrl", url);
                                        // The title, rate and desc tags are read from the clicked
                                        // view at click time, so they belong to the item now bound
                                        // to that row.
                                        intent.putExtra("title", (String) view.getTag(R.id.tag_second));
                                        intent.putExtra("rate", (String) view.getTag(R.id.tag_third));
                                        intent.putExtra("desc", (String) view.getTag(R.id.tag_forth));
                                        ((Activity) context).startActivity(intent);
                                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    }

                                } else if (tag.startsWith("activitylink")) {
                                    if (tag.contains("1571715733668")) {
                                        Tools.getInstance().handleAdClick(context, tag);
                                    } else {
                                        Tools.getInstance().handleAdClick(context, tag);
                                    }
                                } else if (tag.startsWith("totaobao")) {
                                    // getParam strips the wrapper here as well. Only the chain for
                                    // unrecognised types uses a fixed offset.
                                    String taobaoUrl = Tools.getInstance().getParam(tag, "totaobao");
                                    BuyUtil.ShowTaobaoByUrl((Activity) context, taobaoUrl);
                                } else if (tag.startsWith("opentaobaoshop")) {
                                    String shopid = Tools.getInstance().getParam(tag, "opentaobaoshop");
                                    Tools.getInstance().openTaobaoShop((Activity) context, shopid);
                                } else if (tag.startsWith("kfc")) {
                                    // Three gates run in order: phone binding, then location
                                    // permission, then get_jutui_url with act_id "Kfc", the user's
                                    // id and mobile number. A reply with code 1 opens data.h5_url
                                    // in SelItemWeb, any other code shows a retry toast, and a
                                    // denied permission does nothing.
                                    BindPhoneUtils.setBindPhone(new BindPhoneUtils.IBind() {
                                        @Override
                                        public void onbind() {
                                            Tools.getInstance().requestPermission((Activity) context, "肯德基在线点餐需要用到定位权限，用于获取附近的门店，请同意",
                                                    new Tools.PermissionCallback() {
                                                        @Override
                                                        public void permissionCallback(boolean isGranted) {
                                                            if (isGranted) {
                                                                // The user is read only after the permission is
                                                                // granted, inside the innermost callback, so it
                                                                // reflects the state after phone binding has
                                                                // returned.
                                                                LCUser user = LCUser.getCurrentUser();
                                                                Tools.getInstance().ShowHud(context);
                                                                Map<String, Object> params = new HashMap<>();
                                                                params.put("user_id", user.getObjectId());
                                                                params.put("act_id", "Kfc");
                                                                // Unlike the login-only routes, the jutui routes
                                                                // that sit behind phone binding also send the mobile
                                                                // number.
                                                                params.put("mobile", user.getMobilePhoneNumber());
                                                                LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                                    @Override
                                                                    public void done(String jsonString, LCException e) {
                                                                        Tools.getInstance().HideHud();
                                                                        if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                                            JSONObject result = JSON.parseObject(jsonString);
                                                                            // code is read with getIntValue, so a reply without
                                                                            // code counts as 0 and takes the toast path, like
                                                                            // any value other than 1.
                                                                            if (result.getIntValue("code") == 1) {
                                                                                JSONObject data = result.getJSONObject("data");
                                                                                Intent intent = new Intent(context, SelItemWeb.class);
                                                                                // The URL key differs per act: this route reads
                                                                                // h5_url, while dyp and xjjy read long_h5 and tcyh,
                                                                                // hykq and dpcq read app_url.
                                                                                intent.putExtra("websiteUrl", data.getString("h5_url"));
                                                                                ((Activity) context).startActivity(intent);
                                                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                                            } else {
                                                                                Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                                            }
                                                                        } else {
                                                                            Tools.getInstance().ShowError((Activity) context, e);
                                                                        }
                                                                    }
                                                                }));
                                                            }
                                                        }
                                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                        }
                                    }, (Activity) context);

                                } else if (tag.startsWith("elehb")) {
                                    // Launches a mini program directly through the shared API
                                    // object that Tools holds, with a fixed id and path. No cloud
                                    // call is made and no gate applies beyond the outer bind.
                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                    req.userName = "gh_6506303a12bb";
                                    req.path = "ele-recommend-price/pages/guest-fire/index?inviterId=YOUR_INVITER_ID&actId=1";
                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                    // sendReq hands the request to the installed WeChat client;
                                    // this class does not look at its boolean result.
                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                } else if (tag.startsWith("mtwmhb")) {
                                    //打开H5
                                    boolean isMeituan = AppUtils.isAppInstalled("com.sankuai.meituan");
                                    // The fixed page URL is encoded into the url parameter of the
                                    // app's web-scheme deep link, so its ? and & are escaped
                                    // rather than read as part of the deep link. Without the app
                                    // only a toast appears.
                                    if (isMeituan) {
                                        String hbUrl = "https://market.waimai.meituan.com/gd/wm/2qyp4I?gdSource=wx_wallet&gundam_id=&activity_id=240561";
                                        String url = "imeituan://www.meituan.com/web?url=" + Uri.encode(hbUrl);
                                        Uri uri = Uri.parse(url);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        // NEW_TASK lets the external app start in its own task; it
                                        // is set on every deep-link intent in this class.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        ((Activity) context).startActivity(intent);
                                    } else {
                                        Tools.getInstance().ShowToast(context, "您未安装美团APP");
                                    }
                                } else if (tag.startsWith("zfbhb")) {
                                    //先判断是否安装支付宝
                                    boolean isAliPay = AppUtils.isAppInstalled("com.eg.android.AlipayGphone");
                                    // The installed-app check gates a fixed page, but that page
                                    // opens inside the in-app SelItemWeb rather than in the other
                                    // app. If the app is absent, only a toast appears.
                                    if (isAliPay) {
                                        //打开H5
                                        Intent intent = new Intent(context, SelItemWeb.class);
                                        intent.putExtra("websiteUrl", "https://app.rebate.example/zfb.html");
                                        ((Activity) context).startActivity(intent);
                                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                    } else {
                                        Tools.getInstance().ShowToast(context, "您未安装支付宝");
                                    }
                                } else if (tag.startsWith("mtwm")) {
                                    // Reached only by mtwm tags not already caught by the mtwmhb
                                    // branch. Without the app, the fallback here launches a mini
                                    // program with the reply's mini_path, not the permission-gated
                                    // web view used in the first table.
                                    Tools.getInstance().ShowHud(context);
                                    LCCloud.<String>callFunctionInBackground("get_meituan_url", new HashMap<>()).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                boolean isMeituan = AppUtils.isAppInstalled("com.sankuai.meituan");
                                                if (isMeituan) {
                                                    Uri uri = Uri.parse(result.getString("deeplink_url"));
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    ((Activity) context).startActivity(intent);
                                                } else {
                                                    //小程序
                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_870576f3c6f9";
                                                    // mini_path comes from the same cloud reply as
                                                    // deeplink_url, so one call covers both routes.
                                                    req.path = result.getString("mini_path");
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("mtyx")) {
                                    // Sends actid "85". The argument to AppUtils.isAppInstalled here is
                                    // "com.sankuai.youxuan" instead of the "com.sankuai.meituan"
                                    // used by the other Meituan branches, and the fallback mini
                                    // program id differs too.
                                    Tools.getInstance().ShowHud(context);
                                    LCObject user = LCUser.getCurrentUser();
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("actid", "85");
                                    params.put("user_id", user.getObjectId());
                                    // Same cloud function as mtjd with a different actid. The
                                    // reply fields used, deeplink_url and mini_path, are the same.
                                    LCCloud.<String>callFunctionInBackground("get_meituan_url2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                boolean isMeituan = AppUtils.isAppInstalled("com.sankuai.youxuan");
                                                if (isMeituan) {
                                                    Uri uri = Uri.parse(result.getString("deeplink_url"));
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    ((Activity) context).startActivity(intent);
                                                } else {
                                                    //小程序
                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_84b9766b95bc";
                                                    req.path = result.getString("mini_path");
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("mtsg")) {
                                    // actid "4". The reply is handled as in the other
                                    // get_meituan_url2 branches of this table: the deep link when
                                    // the app is installed, otherwise mini_path in the shared mini
                                    // program id.
                                    Tools.getInstance().ShowHud(context);
                                    LCObject user = LCUser.getCurrentUser();
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("actid", "4");
                                    params.put("user_id", user.getObjectId());
                                    LCCloud.<String>callFunctionInBackground("get_meituan_url2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                boolean isMeituan = AppUtils.isAppInstalled("com.sankuai.meituan");
                                                if (isMeituan) {
                                                    Uri uri = Uri.parse(result.getString("deeplink_url"));
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    ((Activity) context).startActivity(intent);
                                                } else {
                                                    //小程序
                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_870576f3c6f9";
                                                    req.path = result.getString("mini_path");
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("mtbd")) {
                                    // actid "146". The flow matches mtsg apart from the id sent.
                                    Tools.getInstance().ShowHud(context);
                                    LCObject user = LCUser.getCurrentUser();
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("actid", "146");
                                    params.put("user_id", user.getObjectId());
                                    LCCloud.<String>callFunctionInBackground("get_meituan_url2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                boolean isMeituan = AppUtils.isAppInstalled("com.sankuai.meituan");
                                                if (isMeituan) {
                                                    Uri uri = Uri.parse(result.getString("deeplink_url"));
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    ((Activity) context).startActivity(intent);
                                                } else {
                                                    //小程序
                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_870576f3c6f9";
                                                    req.path = result.getString("mini_path");
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("tjmp")) {
                                    // The mini program id comes from Tools.miniprograme_gc_id
                                    // rather than a literal, and the path carries a fixed type
                                    // query. No cloud call is made.
                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                    req.userName = Tools.getInstance().miniprograme_gc_id;
                                    req.path = "pages/jdng/jdng?type=tjmp";
                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                } else if (tag.startsWith("mtjd")) {
                                    // actid "128", as in the first table's mtjd. When the app is
                                    // missing, this table falls back to a mini program instead of
                                    // the permission-gated web view.
                                    Tools.getInstance().ShowHud(context);
                                    LCObject user = LCUser.getCurrentUser();
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("actid", "128");
                                    params.put("user_id", user.getObjectId());
                                    LCCloud.<String>callFunctionInBackground("get_meituan_url2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                boolean isMeituan = AppUtils.isAppInstalled("com.sankuai.meituan");
                                                if (isMeituan) {
                                                    Uri uri = Uri.parse(result.getString("deeplink_url"));
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    ((Activity) context).startActivity(intent);
                                                } else {
                                                    //小程序
                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_870576f3c6f9";
                                                    req.path = result.getString("mini_path");
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("mtsq")) {
                                    // Same permission gate as the first table's mtsq, but a
                                    // different fixed address opens in FanliWebView.
                                    Tools.getInstance().requestPermission((Activity) context, "美团美食需要用到定位权限，用于获取附近的门店，请同意", new Tools.PermissionCallback() {
                                        @Override
                                        public void permissionCallback(boolean isGranted) {
                                            if (isGranted) {
                                                Intent intent = new Intent(context, FanliWebView.class);
                                                intent.putExtra("websiteUrl", "https://act.meituan.com/clover/page/adunioncps/coupon_shop?utmSource=YOUR_UTM_SOURCE&utmMedium=YOUR_UTM_MEDIUM&promotionId=22030&activity=0AlN4OtEIa");
                                                ((Activity) context).startActivity(intent);
                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            }
                                        }
                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                } else if (tag.startsWith("dyp")) {
                                    //快速登录用户
                                    BindPhoneUtils.setBindPhone(new BindPhoneUtils.IBind() {
                                        // Phone binding, then location permission, then
                                        // get_jutui_url with act_id "76". A code 1 reply opens
                                        // data.long_h5 in SelItemWeb. A denial does nothing, and
                                        // any other code shows the retry toast.
                                        @Override
                                        public void onbind() {
                                            Tools.getInstance().requestPermission((Activity) context, "电影票在线购买需要用到定位权限，用于获取附近的门店，请同意",
                                                    new Tools.PermissionCallback() {
                                                        @Override
                                                        public void permissionCallback(boolean isGranted) {
                                                            if (isGranted) {
                                                                LCUser user = LCUser.getCurrentUser();
                                                                Tools.getInstance().ShowHud(context);
                                                                Map<String, Object> params = new HashMap<>();
                                                                params.put("user_id", user.getObjectId());
                                                                params.put("act_id", "76");
                                                                params.put("mobile", user.getMobilePhoneNumber());
                                                                LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                                    @Override
                                                                    public void done(String jsonString, LCException e) {
                                                                        Tools.getInstance().HideHud();
                                                                        if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                                            JSONObject result = JSON.parseObject(jsonString);
                                                                            if (result.getIntValue("code") == 1) {
                                                                                JSONObject data = result.getJSONObject("data");
                                                                                Intent intent = new Intent(context, SelItemWeb.class);
                                                                                intent.putExtra("websiteUrl", data.getString("long_h5"));
                                                                                ((Activity) context).startActivity(intent);
                                                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                                            } else {
                                                                                Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                                            }
                                                                        } else {
                                                                            Tools.getInstance().ShowError((Activity) context, e);
                                                                        }
                                                                    }
                                                                }));
                                                            }
                                                        }
                                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                        }
                                    }, (Activity) context);

                                } else if (tag.startsWith("mtchwl")) {
                                    // Gated by login rather than phone binding, with no permission
                                    // prompt and no mobile number. data.miniProgramPath from the
                                    // reply is launched in the shared mini program id.
                                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                        @Override
                                        public void onlogin() {
                                            LCObject user = LCUser.getCurrentUser();
                                            Tools.getInstance().ShowHud(context);
                                            Map<String, Object> params = new HashMap<>();
                                            params.put("user_id", user.getObjectId());
                                            params.put("act_id", "mtchwl");
                                            LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                @Override
                                                public void done(String jsonString, LCException e) {
                                                    Tools.getInstance().HideHud();
                                                    if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                        JSONObject result = JSON.parseObject(jsonString);
                                                        if (result.getIntValue("code") == 1) {
                                                            JSONObject data = result.getJSONObject("data");
                                                            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                            req.userName = "gh_870576f3c6f9";
                                                            req.path = data.getString("miniProgramPath");
                                                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                            Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                        } else {
                                                            Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowError((Activity) context, e);
                                                    }
                                                }
                                            }));
                                        }
                                    }, (Activity) context);
                                } else if (tag.startsWith("tcyh")) {
                                    //快速登录用户
                                    BindPhoneUtils.setBindPhone(new BindPhoneUtils.IBind() {
                                        // act_id "tcyh", reply key app_url. Unlike kfc and dyp, a
                                        // denied permission here shows a toast explaining that
                                        // location is needed.
                                        @Override
                                        public void onbind() {
                                            Tools.getInstance().requestPermission((Activity) context, "同城优惠需要用到定位权限，用于获取附近的门店，请同意",
                                                    new Tools.PermissionCallback() {
                                                        @Override
                                                        public void permissionCallback(boolean isGranted) {
                                                            if (isGranted) {
                                                                LCUser user = LCUser.getCurrentUser();
                                                                Tools.getInstance().ShowHud(context);
                                                                Map<String, Object> params = new HashMap<>();
                                                                params.put("user_id", user.getObjectId());
                                                                params.put("act_id", "tcyh");
                                                                params.put("mobile", user.getMobilePhoneNumber());
                                                                LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                                    @Override
                                                                    public void done(String jsonString, LCException e) {
                                                                        Tools.getInstance().HideHud();
                                                                        if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                                            JSONObject result = JSON.parseObject(jsonString);
                                                                            if (result.getIntValue("code") == 1) {
                                                                                JSONObject data = result.getJSONObject("data");
                                                                                Intent intent = new Intent(context, SelItemWeb.class);
                                                                                intent.putExtra("websiteUrl", data.getString("app_url"));
                                                                                ((Activity) context).startActivity(intent);
                                                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                                            } else {
                                                                                Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                                            }
                                                                        } else {
                                                                            Tools.getInstance().ShowError((Activity) context, e);
                                                                        }
                                                                    }
                                                                }));
                                                            } else {
                                                                Tools.getInstance().ShowToast((Activity) context, "需要知道您的位置，才能给您推送优惠信息");
                                                            }
                                                        }
                                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                        }
                                    }, (Activity) context);

                                } else if (tag.startsWith("xjjy")) {
                                    //快速登录用户
                                    BindPhoneUtils.setBindPhone(new BindPhoneUtils.IBind() {
                                        // act_id "58", reply key long_h5. A denial shows the same
                                        // location toast as tcyh.
                                        @Override
                                        public void onbind() {
                                            Tools.getInstance().requestPermission((Activity) context, "小桔加油需要用到定位权限，请同意",
                                                    new Tools.PermissionCallback() {
                                                        @Override
                                                        public void permissionCallback(boolean isGranted) {
                                                            if (isGranted) {
                                                                LCUser user = LCUser.getCurrentUser();
                                                                Tools.getInstance().ShowHud(context);
                                                                Map<String, Object> params = new HashMap<>();
                                                                params.put("user_id", user.getObjectId());
                                                                params.put("act_id", "58");
                                                                params.put("mobile", user.getMobilePhoneNumber());
                                                                LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                                    @Override
                                                                    public void done(String jsonString, LCException e) {
                                                                        Tools.getInstance().HideHud();
                                                                        if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                                            JSONObject result = JSON.parseObject(jsonString);
                                                                            if (result.getIntValue("code") == 1) {
                                                                                JSONObject data = result.getJSONObject("data");
                                                                                Intent intent = new Intent(context, SelItemWeb.class);
                                                                                intent.putExtra("websiteUrl", data.getString("long_h5"));
                                                                                ((Activity) context).startActivity(intent);
                                                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                                            } else {
                                                                                Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                                            }
                                                                        } else {
                                                                            Tools.getInstance().ShowError((Activity) context, e);
                                                                        }
                                                                    }
                                                                }));
                                                            } else {
                                                                Tools.getInstance().ShowToast((Activity) context, "需要知道您的位置，才能给您推送优惠信息");
                                                            }
                                                        }
                                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                        }
                                    }, (Activity) context);

                                } else if (tag.startsWith("hykq")) {
                                    //快速登录用户
                                    LoginUtils.setIlogin(new LoginUtils.ILogin() {
                                        // Login gate only, with no permission prompt. app_url from
                                        // the reply opens in SelItemWeb.
                                        @Override
                                        public void onlogin() {
                                            LCObject user = LCUser.getCurrentUser();
                                            Tools.getInstance().ShowHud(context);
                                            Map<String, Object> params = new HashMap<>();
                                            params.put("user_id", user.getObjectId());
                                            params.put("act_id", "hykq");
                                            LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                @Override
                                                public void done(String jsonString, LCException e) {
                                                    Tools.getInstance().HideHud();
                                                    if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                        JSONObject result = JSON.parseObject(jsonString);
                                                        if (result.getIntValue("code") == 1) {
                                                            JSONObject data = result.getJSONObject("data");
                                                            Intent intent = new Intent(context, SelItemWeb.class);
                                                            intent.putExtra("websiteUrl", data.getString("app_url"));
                                                            ((Activity) context).startActivity(intent);
                                                            ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                        } else {
                                                            Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowError((Activity) context, e);
                                                    }
                                                }
                                            }));
                                        }
                                    }, (Activity) context);

                                } else if (tag.startsWith("dpcq")) {
                                    //快速登录用户
                                    BindPhoneUtils.setBindPhone(new BindPhoneUtils.IBind() {
                                        // The same chain as tcyh with act_id "dpcq". It is the one
                                        // SelItemWeb start in this class that also passes a fixed
                                        // title extra.
                                        @Override
                                        public void onbind() {
                                            Tools.getInstance().requestPermission((Activity) context, "大牌餐券需要用到定位权限，用于获取附近的门店，请同意",
                                                    new Tools.PermissionCallback() {
                                                        @Override
                                                        public void permissionCallback(boolean isGranted) {
                                                            if (isGranted) {
                                                                LCUser user = LCUser.getCurrentUser();
                                                                Tools.getInstance().ShowHud(context);
                                                                Map<String, Object> params = new HashMap<>();
                                                                params.put("user_id", user.getObjectId());
                                                                params.put("act_id", "dpcq");
                                                                params.put("mobile", user.getMobilePhoneNumber());
                                                                LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                                    @Override
                                                                    public void done(String jsonString, LCException e) {
                                                                        Tools.getInstance().HideHud();
                                                                        if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                                            JSONObject result = JSON.parseObject(jsonString);
                                                                            if (result.getIntValue("code") == 1) {
                                                                                JSONObject data = result.getJSONObject("data");
                                                                                Intent intent = new Intent(context, SelItemWeb.class);
                                                                                intent.putExtra("title", "大牌餐券");
                                                                                intent.putExtra("websiteUrl", data.getString("app_url"));
                                                                                ((Activity) context).startActivity(intent);
                                                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                                            } else {
                                                                                Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                                            }
                                                                        } else {
                                                                            Tools.getInstance().ShowError((Activity) context, e);
                                                                        }
                                                                    }
                                                                }));
                                                            } else {
                                                                Tools.getInstance().ShowToast((Activity) context, "需要知道您的位置，才能给您推送优惠信息");
                                                            }
                                                        }
                                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                        }
                                    }, (Activity) context);

                                } else if (tag.startsWith("mcdonald")) {
                                    // The brand prefixes share bindBrandWx. They pass the literal
                                    // prefix, not the whole tag, so any suffix after the prefix is
                                    // dropped before it reaches act_id.
                                    bindBrandWx(context, "mcdonald");
                                } else if (tag.startsWith("electricity")) {
                                    bindBrandWx(context, "electricity");
                                } else if (tag.startsWith("meituan_ds")) {
                                    Tools.getInstance().handleAdClick(context, tag);
                                } else if (tag.startsWith("gddc")) {
                                    // No gate beyond the outer bind and no permission prompt.
                                    // wx_miniprogram_path from data is launched with a fixed mini
                                    // program id.
                                    LCObject user = LCUser.getCurrentUser();
                                    Tools.getInstance().ShowHud(context);
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("user_id", user.getObjectId());
                                    params.put("act_id", "gddc");
                                    LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                if (result.getIntValue("code") == 1) {
                                                    JSONObject data = result.getJSONObject("data");
                                                    String url = data.getString("click_url");
                                                    String pp = data.getString("wx_miniprogram_path");

                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_fabb739f7689";
                                                    req.path = pp;
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                } else {
                                                    Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("hxzdc")) {
                                    // The same flow as gddc with act_id "hxzdc" and a different
                                    // fixed mini program id.
                                    LCObject user = LCUser.getCurrentUser();
                                    Tools.getInstance().ShowHud(context);
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("user_id", user.getObjectId());
                                    params.put("act_id", "hxzdc");
                                    LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                if (result.getIntValue("code") == 1) {
                                                    JSONObject data = result.getJSONObject("data");
                                                    String url = data.getString("click_url");
                                                    String pp = data.getString("wx_miniprogram_path");

                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_6617da09780d";
                                                    req.path = pp;
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                } else {
                                                    Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("tcdc")) {
                                    // The reply nests the path one level deeper, under
                                    // data.we_app_info.page_path, and not directly under data.
                                    LCObject user = LCUser.getCurrentUser();
                                    Tools.getInstance().ShowHud(context);
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("user_id", user.getObjectId());
                                    params.put("act_id", "tcdc");
                                    LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                if (result.getIntValue("code") == 1) {
                                                    JSONObject data = result.getJSONObject("data");
                                                    JSONObject info = data.getJSONObject("we_app_info");
                                                    String url = info.getString("click_url");
                                                    String pp = info.getString("page_path");

                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_e72b6ccdd831";
                                                    req.path = pp;
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                } else {
                                                    Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("ele2hb")) {
                                    // act_id "80". The path comes from we_app_info as in tcdc, and
                                    // the mini program id is the same one that elehb launches
                                    // directly.
                                    LCObject user = LCUser.getCurrentUser();
                                    Tools.getInstance().ShowHud(context);
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("user_id", user.getObjectId());
                                    params.put("act_id", "80");
                                    LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                if (result.getIntValue("code") == 1) {
                                                    JSONObject data = result.getJSONObject("data");
                                                    JSONObject info = data.getJSONObject("we_app_info");
                                                    String url = info.getString("click_url");
                                                    String pp = info.getString("page_path");

                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_6506303a12bb";
                                                    req.path = pp;
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                } else {
                                                    Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("tpp")) {
                                    // act_id "51", with the same nested we_app_info.page_path
                                    // lookup as tcdc.
                                    LCObject user = LCUser.getCurrentUser();
                                    Tools.getInstance().ShowHud(context);
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("user_id", user.getObjectId());
                                    params.put("act_id", "51");
                                    LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String jsonString, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                JSONObject result = JSON.parseObject(jsonString);
                                                if (result.getIntValue("code") == 1) {
                                                    JSONObject data = result.getJSONObject("data");
                                                    JSONObject info = data.getJSONObject("we_app_info");
                                                    String pp = info.getString("page_path");

                                                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                    req.userName = "gh_0fc6cae8c0fe";
                                                    req.path = pp;
                                                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                                    Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                                } else {
                                                    Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                                }
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.equals("kuaidi")) {
                                    //快递入口不做处理
                                } else if (tag.startsWith("dddc")) {
                                    // Three prefixes go to bindDoudianWx, which picks the mini
                                    // program id from the name. The kuaidi check just above uses
                                    // equals, so only the exact tag is swallowed, and kuaidi with
                                    // any suffix reaches the SelItemWeb fallback.
                                    bindDoudianWx(context, "dddc");
                                } else if (tag.startsWith("ddjy")) {
                                    bindDoudianWx(context, "ddjy");
                                } else if (tag.startsWith("dddj")) {
                                    bindDoudianWx(context, "dddj");
                                } else if (tag.startsWith("pagoda")) {
                                    bindBrandWx(context, "pagoda");
                                } else if (tag.startsWith("nayuki")) {
                                    bindBrandWx(context, "nayuki");
                                } else if (tag.startsWith("luckin")) {
                                    bindBrandWx(context, "luckin");
                                } else if (tag.startsWith("spk")) {
                                    bindBrandWx(context, "spk");
                                } else if (tag.startsWith("heytea")) {
                                    bindBrandWx(context, "heytea");
                                } else if (tag.startsWith("tuanyou")) {
                                    //快速登录用户
                                    BindPhoneUtils.setBindPhone(new BindPhoneUtils.IBind() {
                                        // After phone binding and a granted permission it opens
                                        // TuanYouActivity directly, with no cloud call. A denial
                                        // is silent.
                                        @Override
                                        public void onbind() {
                                            Tools.getInstance().requestPermission((Activity) context, "一键加油需要用到定位权限，请同意",
                                                    new Tools.PermissionCallback() {
                                                        @Override
                                                        public void permissionCallback(boolean isGranted) {
                                                            if (isGranted) {
                                                                Intent intent = new Intent(context, TuanYouActivity.class);
                                                                ((Activity) context).startActivity(intent);
                                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                                            }
                                                        }
                                                    }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));
                                        }
                                    }, (Activity) context);

                                } else if (tag.startsWith("pdd_cz")) {
                                    // Gated by PddAuthUtils. pdd_api is called for a resource URL
                                    // built from Tools.pdd_agent_pid, resource_type "39997" and
                                    // the user's id as custom_parameters. The
                                    // resource_url_response object goes to openPdd2. A missing
                                    // object or a JSONException from parsing shows the network
                                    // toast instead.
                                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                                        @Override
                                        public void onauth() {
                                            LCObject user = LCUser.getCurrentUser();
                                            Tools.getInstance().ShowHud(context);
                                            Map<String, Object> params = new HashMap<>();
                                            params.put("api_type", "RESOURCE_URL_GEN");
                                            params.put("pid", Tools.getInstance().pdd_agent_pid);
                                            params.put("resource_type", "39997");
                                            params.put("custom_parameters", user.getObjectId());
                                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                @Override
                                                public void done(String jsonString, LCException e) {
                                                    Tools.getInstance().HideHud();
                                                    if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                        JSONObject jsondata = null;
                                                        try {
                                                            // The catch covers both parsing the reply and
                                                            // reading the nested object, so malformed JSON lands
                                                            // on the same toast as a missing field.
                                                            jsondata = JSON.parseObject(jsonString).getJSONObject("resource_url_response");
                                                            if (jsondata != null) {
                                                                Tools.getInstance().openPdd2(context, jsondata);
                                                            } else {
                                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                                            }
                                                        } catch (JSONException ex) {
                                                            ex.printStackTrace();
                                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowError((Activity) context, e);
                                                    }
                                                }
                                            }));
                                        }
                                    }, (Activity) context);
                                } else if (tag.startsWith("cz")) {
                                    // This check sits after pdd_cz, but pdd_cz does not start with
                                    // cz, so the order does not matter for it. Any tag beginning
                                    // with cz sends the fixed "huafei:" payload to handleAdClick,
                                    // and the rest of the tag is ignored.
                                    Tools.getInstance().handleAdClick(context, "huafei:");

                                } else if (tag.startsWith("hcp")) {
                                    // The same flow as pdd_cz with resource_type "50005".
                                    PddAuthUtils.setIAuth(new PddAuthUtils.IAuth() {
                                        @Override
                                        public void onauth() {
                                            LCObject user = LCUser.getCurrentUser();
                                            Tools.getInstance().ShowHud(context);
                                            Map<String, Object> params = new HashMap<>();
                                            params.put("api_type", "RESOURCE_URL_GEN");
                                            params.put("pid", Tools.getInstance().pdd_agent_pid);
                                            params.put("resource_type", "50005");
                                            params.put("custom_parameters", user.getObjectId());
                                            LCCloud.<String>callFunctionInBackground("pdd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                                @Override
                                                public void done(String jsonString, LCException e) {
                                                    Tools.getInstance().HideHud();
                                                    if (e == null && jsonString != null && !jsonString.equals("error")) {
                                                        JSONObject result = null;
                                                        try {
                                                            result = JSON.parseObject(jsonString).getJSONObject("resource_url_response");
                                                            if (result != null) {
                                                                Tools.getInstance().openPdd2(context, result);
                                                            } else {
                                                                Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                                            }
                                                        } catch (JSONException ex) {
                                                            ex.printStackTrace();
                                                            Tools.getInstance().ShowToast(context, "网络错误，请重试 或 联系客服");
                                                        }
                                                    } else {
                                                        Tools.getInstance().ShowError((Activity) context, e);
                                                    }
                                                }
                                            }));
                                        }
                                    }, (Activity) context);
                                } else if (tag.startsWith("taoquan")) {
                                    // getParam yields a product id. get_taoquan_url replies with
                                    // the page URL itself as a plain string rather than JSON, so
                                    // the reply is used directly with no parsing.
                                    String product_id = Tools.getInstance().getParam(tag, "taoquan");
                                    LCObject user = LCUser.getCurrentUser();
                                    Tools.getInstance().ShowHud(context);
                                    Map<String, Object> params = new HashMap<>();
                                    params.put("user_id", user.getObjectId());
                                    params.put("product_id", product_id);
                                    LCCloud.<String>callFunctionInBackground("get_taoquan_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                        @Override
                                        public void done(String result, LCException e) {
                                            Tools.getInstance().HideHud();
                                            if (e == null && result != null && !result.equals("error")) {
                                                String h5url = result;
                                                Intent intent = new Intent(context, SelItemWeb.class);
                                                intent.putExtra("websiteUrl", h5url);
                                                ((Activity) context).startActivity(intent);
                                                ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                            } else {
                                                Tools.getInstance().ShowError((Activity) context, e);
                                            }
                                        }
                                    }));
                                } else if (tag.startsWith("invite")) {
                                    // Opens the invite screen with no extras; the tag's remaining
                                    // text is not used.
                                    Intent intent = new Intent(context, Invite2Activity.class);
                                    ((Activity) context).startActivity(intent);
                                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                } else if (tag.startsWith("toxieyi")) {
                                    String link = Tools.getInstance().getParam(tag, "toxieyi");
                                    Tools.getInstance().handleAdClick(context, link);
                                } else if (tag.startsWith("jutui")) {
                                    Tools.getInstance().handleAdClick(context, tag);
                                } else {
                                    // Anything this table leaves unmatched is treated as a URL and
                                    // opened in SelItemWeb, as in the first table.
                                    Intent intent = new Intent(context, SelItemWeb.class);
                                    intent.putExtra("websiteUrl", tag);
                                    ((Activity) context).startActivity(intent);
                                    ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                                }
                            }
                        }, (Activity) context);
                    } else if (tag.contains("totaobao")) {
                        // Reached only when cashbackType is neither recognised value, so no bind
                        // gate applies. substring(9) drops the eight-letter prefix plus one
                        // separator: "totaobao:abc" gives "abc". Because the test uses contains, a
                        // tag with totaobao in its middle is also cut at index 9.
                        String taobaoUrl = tag.substring(9);
                        BuyUtil.ShowTaobaoByUrl((Activity) context, taobaoUrl);
                    } else if (tag.startsWith("opentaobaoshop")) {
                        String shopid = Tools.getInstance().getParam(tag, "opentaobaoshop");
                        Tools.getInstance().openTaobaoShop((Activity) context, shopid);
                    } else if (tag.contains("activitylink")) {
                        // contains rather than startsWith, so any tag that mentions activitylink
                        // goes whole to handleAdClick.
                        Tools.getInstance().handleAdClick(context, tag);
                    } else if (tag.startsWith("toxieyi")) {
                        String link = Tools.getInstance().getParam(tag, "toxieyi");
                        Tools.getInstance().handleAdClick(context, link);
                    } else {
                        // The last fallback for unrecognised types opens StoreWebView with the tag
                        // as the URL and the row title.
                        Intent intent = new Intent(context, StoreWebView.class);
                        intent.putExtra("websiteUrl", tag);
                        intent.putExtra("title", (String) view.getTag(R.id.tag_second));
                        ((Activity) context).startActivity(intent);
                        ((Activity) context).overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
                    }
                }
            }
        });
        // The same row view is returned whether it was inflated or recycled; its tags and listener
        // were refreshed above.
        return convertView;
    }

    /**
     * Shared flow for brand prefixes. WeChat binding comes first, then a location prompt whose
     * text starts with a label looked up from name, then get_jutui_url with act_id set to name. On
     * code 1, data.click_url is percent-encoded into the url query of a fixed pay page path and
     * launched in the shared mini program id. For example, a click_url ending "?a=1&b=2" is
     * appended as "%3Fa%3D1%26b%3D2".
     */
    private void bindBrandWx(Context context, String name) {
        //所有情况都要先进行微信绑定
        String type = "麦当劳";

        // The lookup goes by prefix and falls back to the initial label. A name matching none of
        // the listed prefixes, including the one the default stands for, keeps that label.
        if (name.startsWith("pagoda")) {
            type = "百果园";
        } else if (name.startsWith("nayuki")) {
            type = "奈雪的茶";
        } else if (name.startsWith("luckin")) {
            type = "瑞幸咖啡";
        } else if (name.startsWith("spk")) {
            type = "星巴克";
        } else if (name.startsWith("heytea")) {
            type = "喜茶";
        } else if (name.startsWith("dddc")) {
            type = "嘀嘀打车";
        } else if (name.startsWith("ddjy")) {
            type = "嘀嘀加油";
        } else if (name.startsWith("electricity")) {
            type = "电费";
        } else if (name.startsWith("gddc")) {
            type = "高德打车";
        }

        // Copied into an effectively final local so that the anonymous callbacks below can capture
        // it; type itself is reassigned and could not be.
        String finalType = type;
        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
            @Override
            public void onbind() {
                //绑定微信后请求定位权限
                Tools.getInstance().requestPermission((Activity) context, finalType + "在线点餐需要用到定位权限，用于获取附近的门店，请同意", new Tools.PermissionCallback() {
                    @Override
                    public void permissionCallback(boolean isGranted) {
                        // A denied permission ends the flow silently. The HUD and the cloud call
                        // start only after a grant.
                        if (isGranted) {
                            LCUser user = LCUser.getCurrentUser();
                            Tools.getInstance().ShowHud(context);
                            Map<String, Object> params = new HashMap<>();
                            params.put("user_id", user.getObjectId());
                            // name is the literal prefix passed by the caller, so the server sees
                            // the same act_id no matter what suffix the tag carried.
                            params.put("act_id", name);
                            LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                @Override
                                public void done(String jsonString, LCException e) {
                                    Tools.getInstance().HideHud();
                                    // The same three-part success test as the other cloud calls. A
                                    // reply of "error" without an exception reaches ShowError with
                                    // a null exception.
                                    if (e == null && jsonString != null && !jsonString.equals("error")) {
                                        JSONObject result = JSON.parseObject(jsonString);
                                        if (result.getIntValue("code") == 1) {
                                            JSONObject data = result.getJSONObject("data");
                                            String url = data.getString("click_url");
                                            // Uri.encode keeps click_url's own query characters
                                            // inside the single url parameter of the pay page
                                            // path.
                                            String path = "pages/pay/pay?url=" + Uri.encode(url);
                                            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                            req.userName = "gh_870576f3c6f9";
                                            req.path = path;
                                            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                            Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                                        } else {
                                            Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                                        }
                                    } else {
                                        Tools.getInstance().ShowError((Activity) context, e);
                                    }
                                }
                            }));
                        }
                    }
                }, Arrays.asList(PermissionLists.getAccessFineLocationPermission(), PermissionLists.getAccessCoarseLocationPermission()));

            }
        }, (Activity) context);
    }

    /**
     * Like bindBrandWx but with no permission prompt. After binding it calls get_jutui_url with
     * act_id set to name and launches data.click_url itself as the mini program path, without
     * wrapping or encoding it.
     */
    private void bindDoudianWx(Context context, String name) {
        //所有情况都要先进行微信绑定
        if (!name.startsWith("ddjy")) {
            name.startsWith("dddj");
        }

        BindWxUtils.setBindWx(new BindWxUtils.IBind() {
            @Override
            public void onbind() {
                //如果绑定了微信，打开微信
                LCUser user = LCUser.getCurrentUser();
                // The HUD is shown only once binding has completed, inside onbind, so no spinner
                // stays up while the bind helper is on screen.
                Tools.getInstance().ShowHud(context);
                Map<String, Object> params = new HashMap<>();
                params.put("user_id", user.getObjectId());
                params.put("act_id", name);
                LCCloud.<String>callFunctionInBackground("get_jutui_url", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String jsonString, LCException e) {
                        // HideHud runs before any check on the result, so the spinner is cleared
                        // on every outcome.
                        Tools.getInstance().HideHud();
                        if (e == null && jsonString != null && !jsonString.equals("error")) {
                            JSONObject result = JSON.parseObject(jsonString);
                            // code is read with getIntValue, so a reply without code counts as 0
                            // and shows the retry toast.
                            if (result.getIntValue("code") == 1) {
                                JSONObject data = result.getJSONObject("data");
                                String url = data.getString("click_url");

                                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                // The mini program id depends only on name: "dddc" picks the first
                                // fixed id, while "ddjy", "dddj" and any other name pick the
                                // second.
                                req.userName = name.startsWith("dddc") ? "gh_e72b6ccdd831" : "gh_6506303a12bb";
                                // click_url is used directly as the page path here, whereas
                                // bindBrandWx wraps it into a pay page query.
                                req.path = url;
                                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE; //此处填要拉起的小程序的版本类型
                                Tools.getInstance().miniprograme_api.sendReq(req);     //调用接口，拉起小程序
                            } else {
                                Tools.getInstance().ShowToast((Activity) context, "错误，请重试");
                            }
                        } else {
                            Tools.getInstance().ShowError((Activity) context, e);
                        }
                    }
                }));

            }
        }, (Activity) context);
    }

}
