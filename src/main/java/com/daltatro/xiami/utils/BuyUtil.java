/*
 * Turns a product reference into a jump to an external shopping app. It uses LeanCloud cloud
 * functions to get the links, then opens them through the Alibaba trade SDK, the Kepler SDK or a
 * WeChat mini program launch. Taobao-side entry points wait for the TbAuthUtils callback and call
 * gaoyong_json_v2. They rebuild its string map as JSON with toJsonStr, parse it with fastjson and
 * route it through gotoTaobao, gotoTaobao2 and gotoTbTjb. JD-side entry points wait for the
 * LoginUtils callback and call jd_api with a pid derived from the user's invite_id, then pass the
 * chosen link to openJdUrl or openJxUrl. State shared across calls lives in the Tools singleton:
 * the progress hud, the goJD flag and the mini program API.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.alibcprotocol.callback.AlibcTradeCallback;
import com.alibaba.alibcprotocol.param.AlibcShowParams;
import com.alibaba.alibcprotocol.param.AlibcTaokeParams;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.baichuan.nb_trade.AlibcTrade;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;
import com.kepler.jd.sdk.exception.KeplerAttachException;
import com.kepler.jd.sdk.exception.KeplerBufferOverflowException;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.daltatro.xiami.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class BuyUtil {
    /**
     * Built once when the class is first loaded, reading default_pid from the Tools singleton at
     * that moment, so Tools must be usable before BuyUtil is first touched; the two nulls are
     * passed to AlibcTaokeParams as given.
     */
    public static final AlibcTaokeParams alibcTaokeParams = new AlibcTaokeParams(Tools.getInstance().default_pid, null, null);

    /**
     * Used by ShowTaobaoCart, so the cart goes through the same install check and AlibcTrade call
     * as any other URL.
     */
    public static final String TAOBAO_CART_URL = "https://main.m.taobao.com/cart/index.html";

    //通过url打开淘宝
    public static void ShowTaobaoByUrl(Activity mContext, String url) {
        // A null Activity returns silently with no toast, since both ShowToast and AlibcTrade need
        // a context.
        if (mContext == null) {
            return;
        }
        // Only the presence of package com.taobao.taobao is checked; without it the user gets an
        // install prompt and AlibcTrade is never called.
        if (Tools.getInstance().isAppExist(mContext, "com.taobao.taobao")) {
            Tools.getInstance().ShowToast(mContext, "打开淘宝中...");
            AlibcShowParams alibcShowParams = new AlibcShowParams();
            alibcShowParams.setBackUrl("xiamenxiamizk://");
            // Both result callbacks are empty, so success or failure of the jump is never reported
            // to the caller.
            AlibcTrade.openByUrl(mContext, url, alibcShowParams, null, null, new AlibcTradeCallback() {
                @Override
                public void onSuccess(int code, Object result) {
                }

                @Override
                public void onFailure(int code, String msg) {
                }
            });
        } else {
            Tools.getInstance().ShowToast(mContext, "请先安装淘宝");
        }
    }

    public static void ShowTaobaoCart(Activity mContext) {
        ShowTaobaoByUrl(mContext, TAOBAO_CART_URL);
    }

    //通过领券链接打开淘宝
    public static void ShowTaobaoDetailByQuanUrl(Activity mContext, String quanUrl) {
        // Coupon links are opened exactly like any other URL; quanUrl is not inspected here.
        ShowTaobaoByUrl(mContext, quanUrl);
    }

//通过 item_id 从服务器获得高佣链接
    public static void getGaoyong(Activity mContext, final JSONObject data, final String type, final OnGaoyongBackListener callback) {
        // The request is built inside onauth, so nothing is sent until TbAuthUtils invokes this
        // callback; the false flag and mContext are passed to TbAuthUtils as given.
        TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
            @Override
            public void onauth() {

                Tools.getInstance().ShowHud(mContext);
                Map<String, Object> params = new HashMap<>();
                // item_id comes from data, while activity_id and quan_price are optional;
                // fastjson's getIntValue yields 0 when quan_price is absent.
                String item_id =data.getString("item_id");
                params.put("item_id", item_id);
                params.put("sys", "android");
                params.put("type", type);
                String act_id = data.getString("activity_id");
                // An activity id is sent only when longer than five characters: "123456" is sent,
                // while "12345" or null is left out.
                if (act_id != null && act_id.length() > 5) {
                    params.put("act_id", act_id);
                }
                // Formatted with a fixed locale so the digits do not depend on the device default;
                // a quan_price of 15 becomes "15".
                params.put("quan_price", String.format(Locale.CHINESE, "%d", data.getIntValue("quan_price")));
                // The cloud function answers with a flat map of strings; done receives either that
                // map or an LCException.
                LCCloud.<Map<String, String>>callFunctionInBackground("gaoyong_json_v2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
                    @Override
                    public void done(Map<String, String> object, LCException e) {
                        if (e != null) {
                            // On error the failure is shown through Tools and callback is not
                            // called, so listeners only ever see parsed results.
                            Tools.getInstance().ShowError(mContext, e);
                        } else {
                            if (object != null) {
                                try {
                                    // The map is turned into JSON text by toJsonStr and reparsed,
                                    // giving the listener a fastjson JSONObject instead of a Map.
                                    String json = BuyUtil.toJsonStr(object);
                                    JSONObject result = JSON.parseObject(json);
                                    callback.onCallBack(result);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    Tools.getInstance().ShowToast(mContext, "网络错误");
                                }
                            } else {
                                // A null map without an exception is also treated as a network
                                // error.
                                Tools.getInstance().ShowToast(mContext, "网络错误");
                            }
                        }
                    }
                }));
            }
        }, false, mContext);
    }

    //通过 item_id 从服务器获得高佣链接
    public static void getGaoyong2(Activity mContext, final String item_id,
                                   final String activity_id,
                                   final int quan_price,
                                   final String type, final OnGaoyongBackListener callback) {
        // Same flow and request as getGaoyong, except that the item fields arrive as separate
        // arguments rather than inside a JSONObject.
        TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
            @Override
            public void onauth() {
                Tools.getInstance().ShowHud(mContext);
                Map<String, Object> params = new HashMap<>();
                params.put("item_id", item_id);
                params.put("sys", "android");
                params.put("type", type);
                if (activity_id != null && activity_id.length() > 5) {
                    params.put("act_id", activity_id);
                }
                params.put("quan_price", String.format(Locale.CHINESE, "%d", quan_price));
                LCCloud.<Map<String, String>>callFunctionInBackground("gaoyong_json_v2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
                    @Override
                    public void done(Map<String, String> object, LCException e) {
                        if (e != null) {
                            Tools.getInstance().ShowError(mContext, e);
                        } else {
                            if (object != null) {
                                try {
                                    String json = BuyUtil.toJsonStr(object);
                                    JSONObject result = JSON.parseObject(json);
                                    callback.onCallBack(result);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    Tools.getInstance().ShowToast(mContext, "网络错误");
                                }
                            } else {
                                Tools.getInstance().ShowToast(mContext, "网络错误");
                            }
                        }
                    }
                }));
            }
        }, false, mContext);
    }

    //以下为各种 获取 item_id 的方式

    public static String getJdItemId(String item_id) {
        // Keeps the text after the first underscore: "jd_100012" gives "100012" and "a_b_c" gives
        // "b_c"; ids without an underscore come back unchanged. item_id must be non-null.
        return item_id.contains("_") ? item_id.substring(item_id.indexOf("_") + 1) : item_id;
    }

    public static String getPddItemId(JSONObject result) {
        String item_id = result.getString("goods_sign");
        // Unlike getJdItemId, this cuts at the last underscore of goods_sign, so "a_b_c" gives
        // "c"; goods_sign must be present.
        return item_id.contains("_") ? item_id.substring(item_id.lastIndexOf("_") + 1) : item_id;
    }

    public static String getTaobaoItemIdInSearch(JSONObject result) {
        String item_id;
        String item_num_id = result.getString("itemid2");
        // A null itemid2, or one of five characters or fewer, switches to itemid, which must then
        // be present. Either way the text after the first hyphen is kept, so "abc-654321" gives
        // "654321".
        if (item_num_id == null || item_num_id.length() <= 5) {
            item_num_id = result.getString("itemid");
            item_id = item_num_id.contains("-") ? item_num_id.substring(item_num_id.indexOf("-") + 1) : item_num_id;
        } else {
            item_id = item_num_id.contains("-") ? item_num_id.substring(item_num_id.indexOf("-") + 1) : item_num_id;
        }
        return item_id;
    }

    //打开淘宝入口
    public static void gotoTaobao(Activity mContext, JSONObject result, boolean is_taote) {
        // gotoTaobao requires the main Taobao app before delegating, even though gotoTaobao2 can
        // route to the lite app on its own.
        boolean taobao_exist = Tools.getInstance().isAppExist(mContext, "com.taobao.taobao");
        if (taobao_exist) {
            gotoTaobao2(mContext, result, is_taote);
        } else {
            Tools.getInstance().ShowToast(mContext, "请先安装淘宝");
        }
    }

    public static void gotoTaobao2(Activity mContext, JSONObject result, boolean is_taote) {
        // The hud goes up before routing, and this method never hides it.
        Tools.getInstance().ShowHud(mContext, "即将打开淘宝");
        try {
            String quan_url = result.getString("quan_url");
            // user_type "3" sets is_first; user_type must be present, since equals is called on
            // it.
            boolean is_first = result.getString("user_type").equals("3");
            // Routing order: the lite app (com.taobao.litetao) when is_first or is_taote and it is
            // installed, otherwise the main app through AlibcTrade, otherwise the lite app if
            // present. If neither app is installed, nothing opens. Example: is_taote false,
            // user_type "1" and both apps installed opens the main app.
            if (is_first || is_taote) {
                boolean is_taoge_exist = Tools.getInstance().isAppExist(mContext, "com.taobao.litetao");
                if (is_taoge_exist) {
                    gotoTbTjb(mContext, quan_url);
                    return;
                }
            }
            boolean is_taobao_exist = Tools.getInstance().isAppExist(mContext, "com.taobao.taobao");
            if (is_taobao_exist) {
                AlibcShowParams show_params = new AlibcShowParams();
                show_params.setBackUrl("xiamenxiamizk://");
                AlibcTrade.openByUrl(mContext, quan_url, show_params, null, null, new AlibcTradeCallback() {
                    @Override
                    public void onSuccess(int code, Object result) {
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                    }
                });
            } else {
                // Reached only when gotoTaobao2 is called directly without the main app, because
                // gotoTaobao already requires it.
                boolean is_taoge_exist2 = Tools.getInstance().isAppExist(mContext, "com.taobao.litetao");
                if (is_taoge_exist2) {
                    gotoTbTjb(mContext, quan_url);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            Tools.getInstance().ShowToast(mContext, "出错啦");
        }
    }

    //打开淘宝特价版
    public static void gotoTbTjb(Activity mContext, String url) {
        Tools.getInstance().ShowHud(mContext, "即将打开淘特");
        boolean taoge_exist = Tools.getInstance().isAppExist(mContext, "com.taobao.litetao");
        if (taoge_exist) {
            if (url.startsWith("https://")){
                url = url.replace("https://", "taobaolite://");
            }else if (url.startsWith("http://")){
                url = url.replace("http://", "taobaolite://");
            }else if (url.startsWith("//")){
                url = url.replace("//", "taobaolite://");
            }

            Intent tjb_intent = new Intent();
            tjb_intent.setAction("Android.intent.action.VIEW");
            tjb_intent.setData(Uri.parse(url));
            // The intent names an explicit activity inside com.taobao.litetao, so it is delivered
            // to that component, and FLAG_ACTIVITY_NEW_TASK starts it in its own task.
            tjb_intent.setClassName("com.taobao.litetao", "com.taobao.ltao.maintab.MainFrameActivity");
            tjb_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(tjb_intent);
            // Applies this app's slide_left and anim_no animations to the switch.
            mContext.overridePendingTransition(R.anim.slide_left, R.anim.anim_no);
        } else {
            Tools.getInstance().ShowToast(mContext, "未安装淘特");
        }
    }

    //赚点购物
    public static void mdBuy(Activity mContext, String item_id, String md_price) {
        // Spends the user's md_point balance: it refreshes the user, compares the balance with
        // md_price, and only then asks gaoyong_json_v2 for a link of type "md".
        TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
            @Override
            public void onauth() {
                Tools.getInstance().ShowHud(mContext);
                // Requires a logged-in LeanCloud user, whose record is refreshed in the background
                // before the balance check.
                LCUser currentUser = LCUser.getCurrentUser();
                currentUser.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                    @Override
                    public void done(LCObject object, LCException e) {
                        // The balance needed is the whole part of md_price plus one: "2.5" needs 3
                        // points and "3" needs 4. md_price must parse as a number, or parseDouble
                        // throws.
                        int need_md_price = (int) Double.parseDouble(md_price) + 1;
                        // The locally cached balance is the fallback when the refresh returns no
                        // object, so a failed fetch still compares against the last known value; e
                        // is not examined.
                        double md_point = currentUser.getDouble("md_point");
                        if (object != null) {
                            md_point = object.getDouble("md_point");
                        }
                        // A balance equal to the need is enough, e.g. 3 points against "2.5".
                        if (md_point >= need_md_price) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("item_id", item_id);
                            params.put("sys", "android");
                            params.put("type", "md");
                            // md_price is sent as the original string, not the rounded need.
                            params.put("md_price", md_price);

                            LCCloud.<Map<String, String>>callFunctionInBackground("gaoyong_json_v2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
                                @Override
                                public void done(Map<String, String> object, LCException e) {
                                    if (e != null) {
                                        Tools.getInstance().ShowError(mContext, e);
                                    } else {
                                        if (object != null) {
                                            Tools.getInstance().ShowToast(mContext, "即将打开淘宝");
                                            String json = BuyUtil.toJsonStr(object);

                                            try {
                                                JSONObject result = JSON.parseObject(json);
                                                String quan_url = result.getString("quan_url");
                                                // Unlike gotoTaobao2, only user_type "3" selects the
                                                // lite app here. The other branches call AlibcTrade
                                                // without checking that the main app is installed.
                                                boolean is_first = result.getString("user_type").equals("3");
                                                if (is_first) {
                                                    boolean is_taoge_exist = Tools.getInstance().isAppExist(mContext, "com.taobao.litetao");
                                                    if (is_taoge_exist) {
                                                        gotoTbTjb(mContext, quan_url);
                                                    } else {
                                                        AlibcShowParams show_params = new AlibcShowParams();
                                                        show_params.setBackUrl("xiamenxiamizk://");
                                                        AlibcTrade.openByUrl(mContext, quan_url, show_params, null, null, new AlibcTradeCallback() {
                                                            @Override
                                                            public void onSuccess(int code, Object result) {
                                                            }

                                                            @Override
                                                            public void onFailure(int code, String msg) {
                                                            }
                                                        });

                                                    }
                                                } else {
                                                    AlibcShowParams show_params = new AlibcShowParams();
                                                    show_params.setBackUrl("xiamenxiamizk://");
                                                    AlibcTrade.openByUrl(mContext, quan_url, show_params, null, null, new AlibcTradeCallback() {
                                                        @Override
                                                        public void onSuccess(int code, Object result) {
                                                        }

                                                        @Override
                                                        public void onFailure(int code, String msg) {
                                                        }
                                                    });

                                                }
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                                Tools.getInstance().ShowToast(mContext, "出错啦");
                                            }
                                        } else {
                                            Tools.getInstance().ShowToast(mContext, "网络错误");
                                        }

                                    }
                                }
                            }));
                        } else {  //去赚点
                            // With too few points, the hud is hidden and a dialog explains how to
                            // earn them. Its first button opens a second dialog listing the ways
                            // to get points, and its second button does nothing.
                            Tools.getInstance().HideHud();
                            Tools.getInstance().showAd(mContext, "免单点不足", "做任务就可以获得免单点哦！" + "\n\n新人免单请在大礼包中领取，不懂的联系客服姐姐帮您解决", "查看免单点任务", "知道了", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Tools.getInstance().ShowDialogOneBtnContentLeft(mContext, "如何获取免单点", "1.邀请好友: 奖励3免单点\n\n2.购物: 奖励一定数量的免单点\n\n买越多 奖越多\n\n3.乐享举办的活动\n");
                                        }
                                    }
                                    , new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    });
                        }
                    }
                }));
            }
        }, false, mContext);
    }

//打开京东 跳页入口
    public static void openJd(final Context mContext, final String item_id, final String coupon_url, final boolean isCache) {
        // Runs after LoginUtils confirms a login, builds a pid from the user's invite_id and asks
        // the jd_api cloud function for a link.
        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {
                LCUser logined_user = LCUser.getCurrentUser();
                int invite_id = logined_user.getInt("invite_id");
                // pid is "111" followed by the decimal invite_id, so invite_id 2048 gives
                // "1112048".
                final String pid = "111" + "" + invite_id;

                Tools.getInstance().ShowHud(mContext);
                Map<String, Object> hg_params = new HashMap<>();
                hg_params.put("api_type", "GENERATE_URL_5");
                hg_params.put("pid", pid);
                hg_params.put("goods_id", item_id);
                // A coupon URL is forwarded only when longer than five characters.
                if (coupon_url != null && coupon_url.length() > 5) {
                    hg_params.put("couponUrl", coupon_url);
                }
                LCCloud.<String>callFunctionInBackground("jd_api", hg_params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String object, LCException e) {
                        // The hud is hidden first. The callback then gives up if the Activity has
                        // been destroyed, so no toast or jump targets a closed screen. mContext
                        // must be an Activity, or the cast throws.
                        Tools.getInstance().HideHud();
                        if (Tools.getInstance().isActivityDestory((Activity) mContext)) {
                            return;
                        }
                        if (e != null || object == null) {
                            Tools.getInstance().ShowToast(mContext, "网络错误，请重试");
                        } else {
                            try {
                                final JSONObject result = JSON.parseObject(object);
                                int code = result.getIntValue("code");
                                String url = result.getString("url");
                                String url2 = result.getString("url2");
                                // Fallback chain: code 0 opens url. Otherwise an item_id that
                                // itself contains "http" is opened as a link, then url2 if longer
                                // than six characters, else the server's msg is shown. Example:
                                // code 1, item_id "12345" and url2 null shows msg.
                                if (code == 0) {
                                    openJdUrl(mContext, url);
                                } else {
                                    if (item_id.contains("http")) {
                                        openJdUrl(mContext, item_id);
                                    } else {
                                        if (url2 != null && url2.length() > 6){
                                            openJdUrl(mContext, url2);
                                        }else {
                                            Tools.getInstance().ShowToast(mContext, result.getString("msg"));
                                        }
                                    }
                                }
                            } catch (JSONException e1) {
                                Tools.getInstance().ShowToast(mContext, "网络错误，请重试");
                                e1.printStackTrace();
                            }
                        }
                    }
                }));
            }
        }, (Activity) mContext);
    }

    //唤醒SDK  打开京东  回调
    public static void openJdUrl(Context mContext, String url) {
        // Returns at once for a destroyed Activity; the cast means mContext must be an Activity.
        if (Tools.getInstance().isActivityDestory((Activity) mContext)) {
            return;
        }
        // Target order: the JD app through the Kepler SDK, then com.jd.pingou through openJxUrl,
        // then the WeChat mini program, else a toast asking for JD or WeChat.
        if (Tools.getInstance().isJdExist(mContext)) {
            OpenAppAction openAppAction = new OpenAppAction() {
                @Override
                public void onStatus(int status) {
                    // Status 3 sets the shared goJD flag on Tools; other statuses are ignored.
                    if (status == 3){
                        Tools.getInstance().goJD = true;
                    }
                }
            };
            KeplerAttachParameter keplerAttachParameter = new KeplerAttachParameter();
            try {
                // The user's object id is attached only when someone is logged in. Attach
                // exceptions are swallowed, so the open is still attempted with whatever
                // parameters were added.
                LCObject logined_user = LCUser.getCurrentUser();
                if (logined_user != null) {
                    keplerAttachParameter.putKeplerAttachParameter("id", logined_user.getObjectId());
                }
                keplerAttachParameter.putKeplerAttachParameter("appName", "乐享");
                keplerAttachParameter.putKeplerAttachParameter("appSchema", "sdkbackYOUR_KEPLER_APP_KEY");
                keplerAttachParameter.putKeplerAttachParameter("appBundleId", "com.daltatro.xiami");
            } catch (KeplerAttachException ignored) {
            } catch (KeplerBufferOverflowException ignored) {
            }
            try {
                // Any exception from the Kepler call falls back to the same mini program request
                // used when JD is not installed.
                KeplerApiManager.getWebViewService().openJDUrlPage(url, keplerAttachParameter, mContext, openAppAction, 5);
            }catch (Exception e){     //不支持京东时，开启微信小程序
                WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                req.userName = "gh_45b306365c3d"; // 填小程序原始id
                // The link is URI-encoded so its own query characters survive inside the spreadUrl
                // parameter.
                req.path = "/pages/union/proxy/proxy?spreadUrl=" + Uri.encode(url);                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
                req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
                Tools.getInstance().miniprograme_api.sendReq(req);
            }

        } else if (Tools.getInstance().isAppExist(mContext, "com.jd.pingou")) {
            openJxUrl(mContext, url);
        } else if (Tools.getInstance().isWechatExist(mContext)) {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "gh_45b306365c3d"; // 填小程序原始id
            req.path = "/pages/union/proxy/proxy?spreadUrl=" + Uri.encode(url);                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            Tools.getInstance().miniprograme_api.sendReq(req);
        } else {
            Tools.getInstance().ShowToast(mContext, "请先安装京东或微信");
        }
    }

//打开京喜 跳页入口
    public static void openJx(final Context mContext, final String item_id, final String coupon_url) {
        // Sends the same jd_api request as openJd, but has no destroyed-Activity check and routes
        // links through openJxUrl.
        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {
                LCUser logined_user = LCUser.getCurrentUser();
                int invite_id = logined_user.getInt("invite_id");
                final String pid = "111" + "" + invite_id;

                Tools.getInstance().ShowHud(mContext);
                Map<String, Object> params = new HashMap<>();
                params.put("api_type", "GENERATE_URL_5");
                params.put("pid", pid);
                params.put("goods_id", item_id);
                if (coupon_url != null && coupon_url.length() > 5) {
                    params.put("couponUrl", coupon_url);
                }

                LCCloud.<String>callFunctionInBackground("jd_api", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String object, LCException e) {
                        Tools.getInstance().HideHud();
                        if (e != null || object == null) {
                            Tools.getInstance().ShowToast(mContext, "网络错误，请重试");
                        } else {
                            try {
                                JSONObject result = JSON.parseObject(object);
                                int code = result.getIntValue("code");
                                final String url = result.getString("url");
                                String url2 = result.getString("url2");
                                if (code == 0) {
                                    // On success with a url2 longer than six characters, the user
                                    // picks from a centred list: position 0 opens url2 and any
                                    // other position opens url. Without url2, url opens straight
                                    // away.
                                    if (url2 != null && url2.length() > 6) {
                                        XPopup.Builder builder = new XPopup.Builder(mContext);
                                        builder.asCenterList("请先领取优惠券，再购买商品", new String[]{"1.领取优惠券", "2.购买商品"}, new OnSelectListener() {
                                            @Override
                                            public void onSelect(int position, final String text) {
                                                if (position == 0) {
                                                    openJxUrl(mContext,url2);
                                                } else {
                                                    openJxUrl(mContext,url);
                                                }
                                            }
                                        }).show();
                                    }else {
                                        openJxUrl(mContext,url);
                                    }
                                } else {
                                    // Failure follows the same chain as openJd: a link-like
                                    // item_id, then url2, then the server's msg.
                                    if (item_id.contains("http")) {
                                        openJxUrl(mContext, item_id);
                                    } else {
                                        if (url2 != null && url2.length() > 6){
                                            openJxUrl(mContext, url2);
                                        }else {
                                            Tools.getInstance().ShowToast(mContext, result.getString("msg"));
                                        }
                                    }
                                }
                            } catch (JSONException e1) {
                                Tools.getInstance().ShowToast(mContext, "网络错误，请重试");
                                e1.printStackTrace();
                            }
                        }
                    }
                }));
            }
        }, (Activity) mContext);
    }

    //唤醒SDK  打开京喜  回调
    public static void openJxUrl(Context mContext, String url) {
        // Only the presence of com.jd.pingou decides the route; otherwise a mini program whose id
        // differs from openJdUrl's is launched.
        if (Tools.getInstance().isAppExist(mContext, "com.jd.pingou")) {
            // mContext is never cast here, so any Context works.
            final LCObject user = LCUser.getCurrentUser();
            KeplerAttachParameter keplerAttachParameter = new KeplerAttachParameter();
            try {
                if (user != null) {
                    keplerAttachParameter.putKeplerAttachParameter("id", user.getObjectId());
                }
                keplerAttachParameter.putKeplerAttachParameter("appName", "乐享");
                keplerAttachParameter.putKeplerAttachParameter("appSchema", "sdkbackYOUR_KEPLER_APP_KEY");
                keplerAttachParameter.putKeplerAttachParameter("appBundleId", "com.daltatro.xiami");
            } catch (KeplerAttachException ignored) {
            } catch (KeplerBufferOverflowException ignored) {
            }
            // Status 3 sets Tools.goJD, as in openJdUrl.
            OpenAppAction openAppAction = new OpenAppAction() {
                @Override
                public void onStatus(int status) {
                    if (status == 3){
                        Tools.getInstance().goJD = true;
                    }
                }
            };
            KeplerApiManager.getWebViewService().openJXUrlPage(url, keplerAttachParameter, mContext, openAppAction, 5);
        } else {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = "gh_d227644b6f7c"; // 填小程序原始id
            req.path = "/pages/union/proxy/proxy?spreadUrl=" + Uri.encode(url);                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
            req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
            Tools.getInstance().miniprograme_api.sendReq(req);
        }
    }

    /**
     * 淘宝逻辑全过程跳转
     *
     * @param mContext  Activity
     * @param item_id   string
     * @param activity_id   string
     * @param quan_price   int
     */

    public static void openTaobaoByItem(final Activity mContext, final String item_id, final String activity_id,
                                        final int quan_price, String action) {
        // The server receives "normal_buy" in place of "normal_buy_taote", while the original
        // action is kept to set is_taote later; any other action, including null, is sent
        // unchanged.
        final String mAction = "normal_buy_taote".equals(action) ? "normal_buy" : action;
        TbAuthUtils.setIAuth(new TbAuthUtils.IAuth() {
            @Override
            public void onauth() {
                Tools.getInstance().ShowHud(mContext);
                Map<String, Object> params = new HashMap<>();
                params.put("item_id", item_id);
                params.put("sys", "android");
                params.put("type", mAction);
                if (activity_id != null && activity_id.length() > 5) {
                    params.put("act_id", activity_id);
                }
                params.put("quan_price", String.format(Locale.CHINESE, "%d", quan_price));
                LCCloud.<Map<String, String>>callFunctionInBackground("gaoyong_json_v2", params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<Map<String, String>>() {
                    @Override
                    public void done(Map<String, String> object, LCException e) {
                        if (e != null) {
                            Tools.getInstance().ShowError(mContext, e);
                        } else {
                            if (object != null) {
                                String json = BuyUtil.toJsonStr(object);
                                try {
                                    JSONObject result = JSON.parseObject(json);
                                    // is_taote comes from the unmapped action, so
                                    // "normal_buy_taote" makes gotoTaobao2 prefer the lite app.
                                    boolean is_taote = "normal_buy_taote".equals(action);
                                    gotoTaobao(mContext, result, is_taote);
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    Tools.getInstance().ShowToast(mContext, "出错啦");
                                }
                            } else {
                                Tools.getInstance().ShowToast(mContext, "网络错误");
                            }

                        }
                    }
                }));
            }
        }, false, mContext);
    }

    /**
     * Builds a flat JSON object by hand, quoting every value as a string and copying keys and
     * values verbatim in keySet order. {a=1, b=x} becomes {"a":"1","b":"x"}, and the substring
     * drops the trailing comma before the closing brace.
     */
    private static String toJsonStr(Map<String, String> o) {
        String s = "{";
        for (String key : o.keySet()) {
            s += "\"" + key + "\":\"" + o.get(key) + "\",";
        }
        return s.substring(0, s.length() - 1) + "}";
    }


    /**
     * Receives the parsed gaoyong_json_v2 result from getGaoyong and getGaoyong2, and is called
     * only when the request and parsing both succeed.
     */
    public interface OnGaoyongBackListener {
        void onCallBack(JSONObject url);
    }


    public interface OnTljBackListener {
        void onCallBack(String hg_item_id, String coupon_token);
    }


    public interface OnPasteListener {
        void onCallBack(String itemid2);
    }


    public interface OnTljResultListener {
        void onCallBack(String item_id);
    }


    public interface OnTuanBackListener {
        void onCallBack(String zhekou);
    }


}
