/*
 * Drives a login-then-authorize flow for a Taobao account. setIAuth waits for the app login,
 * stores the caller's IAuth, share flag and Activity in static fields, and then calls isAuth.
 * isAuth uses the current LeanCloud user to decide whether to show an authorization popup, bind a
 * relation id, or succeed at once. Authorization runs as a chain: Alibc login in getTBAuth, then
 * the TopAuth dialog in goTBShouQuan, then cloud functions that store the session. Success ends in
 * authSuc, which calls onauth on the main thread and clears the state; failure and decline paths
 * call clear. Because the state is static, a newer setIAuth replaces the listener of an older
 * flow.
 */
package com.daltatro.xiami.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.alibclogin.AlibcLogin;
import com.alibaba.alibcprotocol.callback.AlibcLoginCallback;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.randy.alibcextend.auth.AuthCallback;
import com.randy.alibcextend.auth.TopAuth;
import com.tencent.mmkv.MMKV;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.AuthPopup;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

//淘宝授权
public class TbAuthUtils {

    /**
     * Held statically from the login callback in setIAuth until clear, which drops the reference
     * so a finished flow does not keep the Activity alive.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;
    /**
     * Listener to notify when the flow succeeds; once it is null, authSuc only clears.
     */
    private static IAuth iAuth;
    /**
     * Set from setIAuth; when true, isAuth takes the bound-relation branch even if the Tools
     * relation flag is false.
     */
    private static boolean isShare;
    /**
     * Ends a successful flow: on the main thread the listener runs and the state is cleared at
     * once, and from any other thread the call is posted to the main looper.
     */
    private static void authSuc(){
        if(iAuth != null){
            //主线程执行回调
            if(isMainThread()){
                iAuth.onauth();
                clear();
            }else{
                // The listener is captured when posted; clear runs only if no newer request
                // replaced it meanwhile.
                final IAuth auth = iAuth;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        auth.onauth();
                        if (iAuth == auth) {
                            clear();
                        }
                    }
                });
            }
        }else{
            clear();
        }
    }
    //清除
    public static void clear(){
        if(iAuth != null){
            iAuth = null;
        }
        if(activity != null){
            activity = null;
        }
    }
    //淘宝登录
    private static void getTBAuth(Activity activity){
        // Shows the progress HUD for the login; onSuccess hides it before continuing.
        Tools.getInstance().ShowHud(activity);
        AlibcLogin.getInstance().showLogin(new AlibcLoginCallback(){
            @Override
            public void onSuccess(String openId, String nickName) {
                Tools.getInstance().HideHud();
                // Reads the stored open id from the MMKV instance "SP"; an empty value means no
                // account has been recorded yet, which gates the block below.
                MMKV mkv = MMKV.mmkvWithID("SP");
                String openid = mkv.getString("tb_openid","");
                Map<String, Object> userInfo = AlibcLogin.getInstance().getUserInfo();
                if(userInfo != null) {
                    if (openid != null && openid.isEmpty()) {
                        // Records the login's openId under both tb_user_id and tb_openid, with a
                        // blank nickname; goTBShouQuan later reads these keys back for
                        // save_tb_info.
                        SharedPreferences.Editor editor = mkv.edit();
                        editor.putString("tb_user_id", openId);
                        editor.putString("tb_nickname", "");
                        editor.putString("tb_openid", openId);
                        LCObject user = LCUser.getCurrentUser();
                        String sessionKey = (String) userInfo.get("topAccessToken");
                        // Derives taobao_order_last_id, only when the user has none yet, from the
                        // last six characters of the access token. The three two-character pairs
                        // are reordered first, third, second, so a tail "abcdef" is stored as
                        // "abefcd". Tokens of six characters or fewer are skipped.
                        if (sessionKey != null && sessionKey.length() > 6 && user != null) {
                            String taobao_order_last_id = user.getString("taobao_order_last_id");
                            if (taobao_order_last_id == null || taobao_order_last_id.isEmpty()) {
                                sessionKey = sessionKey.substring(sessionKey.length() - 6);
                                String a = sessionKey.substring(0, 2);
                                String b = sessionKey.substring(2, 4);
                                String c = sessionKey.substring(4, 6);
                                user.put("taobao_order_last_id", String.format(Locale.CHINESE,"%s%s%s", a, c, b));
                                // The save result is not inspected; the flow continues either way.
                                user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                    @Override
                                    public void done(LCException e) {

                                    }
                                }));
                            }
                        }
                    }
                }
                // Runs whether or not user info was returned, moving on to the authorization
                // dialog on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        goTBShouQuan(activity);
                    }
                });
            }
            @Override
            public void onFailure(int i, String s) {
                // A "busy control" message is replaced by a try-later text before it is toasted
                // and logged.
                if(s.contains("busy control")){
                    s = "请稍后再试";
                }
                Tools.getInstance().ShowToast(activity,s);
                // Logs the failure as an err_msg record; class name, channel meta-data and app
                // version are added only while the Activity is not destroyed.
                LCObject note = new LCObject("err_msg");
                note.put("code",i);
                note.put("desc",s);
                note.put("msg",s);
                note.put("sys","Android");
                if(!Tools.getInstance().isActivityDestory(activity)){
                    note.put("classname","tb_login");
                    note.put("channel",Tools.getAppMetaData(activity,"leancloud"));
                    String version = PackageUtil.getPackageInfo(activity).versionName;
                    note.put("version",version);
                }
                note.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                    @Override
                    public void done(LCException e) {
                    }
                }));
                // Ends the flow: the listener is dropped without being called.
                clear();
            }
        });
    }
    //去淘宝授权
    private static void goTBShouQuan(Activity activity){
        // Opens the TopAuth authorization dialog with the app icon and name; onSuccess passes the
        // granted session to the tbkScPublisherInfoSave cloud function.
        TopAuth.showAuthDialog(activity, R.drawable.app_icon, "惠汪", "24885770", new AuthCallback() {
            @Override
            public void onSuccess(String session,String s) {
                Tools.getInstance().ShowHud(activity);
                Map<String, Object> params = new HashMap<>();
                params.put("session", session);
                params.put("is_android", "1");
                LCCloud.<String>callFunctionInBackground("tbkScPublisherInfoSave",params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                    @Override
                    public void done(String res, LCException e) {
                        // The cloud reply decides the outcome. An exception shows the error,
                        // exactly "恭喜，授权成功" counts as success, "error" or null shows a
                        // network-error toast, and any other text is shown as is. Every outcome
                        // other than success clears the flow.
                        if (e != null) {
                            Tools.getInstance().ShowError(activity,e);
                            clear();
                        }else{
                            if(res != null){
                                if(!res.equals("error")){
                                    //授权成功
                                    if(res.equals("恭喜，授权成功")){
                                        // Reads back the ids getTBAuth stored, together with
                                        // tb_image, and sends them to save_tb_info without
                                        // inspecting its reply.
                                        MMKV mkv = MMKV.mmkvWithID("SP");
                                        //保存授权信息
                                        String openId = mkv.getString("tb_user_id","");
                                        String tb_image = mkv.getString("tb_image","");
                                        String openid = mkv.getString("tb_openid","");
                                        Map<String, Object> params = new HashMap<>();
                                        params.put("tb_user_id",openId);
                                        params.put("tb_image",tb_image);
                                        params.put("tb_openid",openid);
                                        LCCloud.<String>callFunctionInBackground("save_tb_info",params).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                                            @Override
                                            public void done(String res, LCException e) {

                                            }
                                        }));
                                        // Waits 1500 ms, then reloads the current user from the
                                        // server and finishes with a toast and authSuc, which run
                                        // whether or not the fetch succeeds.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        LCUser.getCurrentUser().fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                                            @Override
                                                            public void done(LCObject object, LCException e) {
                                                                Tools.getInstance().ShowToast(activity,"恭喜，授权成功");
                                                                authSuc();
                                                            }
                                                        }));
                                                    }
                                                });
                                            }
                                        },1500);
                                    }else{
                                        Tools.getInstance().ShowToast(activity,res);
                                        clear();
                                    }
                                }else {
                                    Tools.getInstance().ShowToast(activity,"网络错误");
                                    clear();
                                }
                            }else {
                                Tools.getInstance().ShowToast(activity,"网络错误");
                                clear();
                            }
                        }
                    }
                }));
            }
            @Override
            public void onError(String code, String message) {
                Tools.getInstance().ShowToast(activity,message);
                clear();
            }
        });
    }
    //判断授权
    public static void isAuth(){
        //用户信息
        LCObject user = LCUser.getCurrentUser();
        // Reads the current user without a null check, so it relies on being reached from the
        // login callback in setIAuth; is_tb_auth equal to 2 is treated as authorized.
        int isTbAuth = user.getInt("is_tb_auth");
        int totalOrder = user.getInt("agent_total_order_num");//订单总数
        String mRelationId = user.getString("relation_id_and_pid");
        //绑定了上级 或者为分享
        if(Tools.getInstance().getRelation || isShare){
            //未通过淘宝授权
            if(isTbAuth != 2){
                // Taobao must be installed, otherwise a toast ends the flow. In this
                // bound-or-shared branch, declining the popup clears without calling the listener,
                // so the caller does not proceed.
                if(Tools.getInstance().isTaobaoExist(activity)){//安装了淘宝
                    XPopup.Builder builder = new XPopup.Builder(activity);
                    BasePopupView popupView = new AuthPopup(activity, R.drawable.tb2, "完成淘宝授权获取优惠",
                            "根据淘宝官方政策，完成授权后才能将优惠发放到您指定的账户中","去淘宝授权", "不了", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //1、淘宝登录  2、去淘宝授权
                            getTBAuth(activity);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clear();
                        }
                    });
                    builder.asCustom(popupView);
                    popupView.show();
                }else{
                    Tools.getInstance().ShowToast(activity,"您未安装淘宝");
                    clear();
                }
            }else{
                //已授权
                authSuc();
            }
        }else{//未绑定了上级
            // Unbound users are asked to authorize only after at least three orders, and here
            // declining calls authSuc, so the caller proceeds anyway. For example, 5 orders with
            // is_tb_auth 0 shows the popup, while 2 orders skips to the relation check.
            if(totalOrder >= 3 && isTbAuth != 2){//淘宝订单总数不少于3,且未淘宝授权
                if(Tools.getInstance().isTaobaoExist(activity)){//安装了淘宝
                    XPopup.Builder builder = new XPopup.Builder(activity);
                    BasePopupView popupView = new AuthPopup(activity, R.drawable.tb2, "完成淘宝授权获取优惠",
                            "根据淘宝官方政策，完成授权后才能将优惠发放到您指定的账户中","去淘宝授权", "不了", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //1、淘宝登录  2、去淘宝授权
                            getTBAuth(activity);
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            authSuc();
                        }
                    });
                    builder.asCustom(popupView);
                    popupView.show();
                }else{
                    Tools.getInstance().ShowToast(activity,"您未安装淘宝");
                    clear();
                }
            }else{
                // A relation id that is null or at most three characters counts as unset: "abc"
                // triggers setRelation while "abcd" succeeds at once.
                if(mRelationId == null || mRelationId.length()<=3){//绑定上级
                    setRelation(activity);
                }else{
                    //设置过上级
                    authSuc();
                }
            }
        }
    }
    //判断主线程
    private static boolean isMainThread(){
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
    //授权开始
    //进入时验证登录状态 如果没登录则执行登录  登录成功后判断授权
    public static void setIAuth(IAuth authSuc,boolean is_share,Activity activity){
        // Returns before requesting login if the Activity is already gone; the check repeats in
        // the login callback because login may finish after the Activity is destroyed.
        if(Tools.getInstance().isActivityDestory(activity)){
            return;
        }
        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {
                if(Tools.getInstance().isActivityDestory(activity)){
                    return;
                }
                //是否为分享进入
                isShare = is_share;
                // The static state is written only here, after login, and isAuth reads it from
                // these fields instead of taking parameters.
                iAuth = authSuc;
                TbAuthUtils.activity = activity;
                isAuth();
            }
        },activity);
    }
    //绑定用户上级
    private static void setRelation(Activity activity){
        // Asks the set_user_relation_id cloud function to bind the relation; only a reply starting
        // with "ok" succeeds, after the user is refetched and the HUD hidden.
        Tools.getInstance().ShowHud(activity);
        LCCloud.<String>callFunctionInBackground("set_user_relation_id",new HashMap<>()).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            @Override
            public void done(String res, LCException e) {
                if(e != null){
                    Tools.getInstance().ShowError(activity,e);
                    clear();
                }else{
                    // Empty, "error", "waiting" and "none" replies all show the same retry toast
                    // and clear; any other reply not starting with "ok" is shown verbatim.
                    if(res != null && !res.isEmpty()) {
                        if (res.equals("error")) {
                            Tools.getInstance().ShowToast(activity,"请重试");
                            clear();
                        } else if (res.equals("waiting")) {
                            Tools.getInstance().ShowToast(activity,"请重试");
                            clear();
                        } else if (res.equals("none")) {
                            Tools.getInstance().ShowToast(activity,"请重试");
                            clear();
                        } else if (res.startsWith("ok")) {
                            // authSuc runs after the refetch whether or not it succeeded.
                            LCUser.getCurrentUser().fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new GetCallback<LCObject>() {
                                @Override
                                public void done(LCObject object, LCException e) {
                                    Tools.getInstance().HideHud();
                                    authSuc();
                                }
                            }));
                        } else {
                            Tools.getInstance().ShowToast(activity,res);
                            clear();
                        }
                    }else{
                        Tools.getInstance().ShowToast(activity,"请重试");
                        clear();
                    }
                }
            }
        }));
    }

    //授权回调接口
    public interface IAuth {
        /**
         * Invoked on the main thread by authSuc when the flow succeeds.
         */
        void onauth();
    }
}
