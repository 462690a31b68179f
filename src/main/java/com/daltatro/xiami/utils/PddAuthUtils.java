/*
 * Makes sure the logged-in LeanCloud user has completed Pdd authorization, then runs a caller's
 * IAuth callback. setIAuth waits for LoginUtils to report login, stores the callback and Activity
 * in static fields, and calls isAuth. A user whose pdd_auth is already 1 goes straight to authSuc.
 * Otherwise getPddAuth asks the "pdd_api" cloud function for member authority and either marks the
 * user or shows a popup that leads to goPddShouQuan, which opens a generated link and sets goPdd.
 * goPddBeianBack and goPddBeianFail handle the return from that link while goPdd is set, and the
 * finishing paths call clear() to reset the single pending request held in the static fields.
 */
package com.daltatro.xiami.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.daltatro.xiami.R;
import com.daltatro.xiami.widget.AuthPopup;

import java.util.HashMap;
import java.util.Map;

public class PddAuthUtils {

    /**
     * This callback runs on the main thread once authorization is confirmed.
     */
    public interface IAuth
    {
        void onauth();
    }

    /**
     * Callback of the pending request; it is set in onlogin and nulled by clear().
     */
    private static IAuth iAuth;

    /**
     * Activity used by the pending request for the hud, toasts and popups. It is held statically
     * until clear() releases it.
     */
    private static Activity activity;


    /**
     * Set only in goPddShouQuan when the link is opened and reset by clear(). It gates both return
     * handlers, so a call without an opened link does nothing.
     */
    private static boolean goPdd = false;

    public static void setIAuth(IAuth iAuth,Activity activity)
    {
        // A destroyed Activity abandons the request before login is checked. onlogin repeats the
        // check because login can complete after the Activity is gone.
        if(Tools.getInstance().isActivityDestory(activity))
        {
            return;
        }

        LoginUtils.setIlogin(new LoginUtils.ILogin()
        {

            @Override
            public void onlogin()
            {


                if(Tools.getInstance().isActivityDestory(activity))
                {
                    return;
                }

                // Assigning these here, after login, replaces the callback and Activity of any
                // earlier pending request.
                PddAuthUtils.iAuth = iAuth;
                PddAuthUtils.activity = activity;
                PddAuthUtils.isAuth();

                
            }
        },activity);



    }
    
    /**
     * Compares thread identity so authSuc can choose between calling the callback now and posting
     * it to the main looper.
     */
    private static boolean isMainThread() {
        // 判断主线程的标志
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public  static void goPddBeianBack()
    {
        LCObject userInfo = LCUser.getCurrentUser();

        // Without goPdd there was no opened link to return from, so nothing is queried.
        if(goPdd && userInfo!=null)
        {

            Tools.getInstance().ShowHud(activity);
            Map<String, Object> data = new HashMap();
            // The same authority query as getPddAuth, repeated after the user returns, to learn
            // whether authorization was completed.
            data.put("api_type", "MEMBER_AUTHORITY_QUERY");
            data.put("pid", Tools.getInstance().pdd_agent_pid);
            data.put("custom_parameters",  userInfo.getObjectId());
            LCCloud.<String>callFunctionInBackground("pdd_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
                public void done(String response, LCException e) {
                    Tools.getInstance().HideHud();
                    if (e == null) {

                        if(response!=null && !response.equals("error"))
                        {
                            // "no" means authorization is still missing; the request is dropped
                            // here rather than showing the popup again.
                            if(response.equals("no"))
                            {
                                clear();
                            }
                            else
                            {

                                LCObject user = LCUser.getCurrentUser();
                                // Persisting pdd_auth = 1 lets later isAuth calls skip the cloud
                                // query entirely.
                                user.put("pdd_auth", 1);
                                user.setFetchWhenSave(true);
                                user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                    @Override
                                    public void done(LCException e) {


                                        authSuc();

                                    }
                                }));

                            }
                        }
                        else
                        {
                            if(e!=null)
                            {
                                Tools.getInstance().ShowError(activity,e);
                            }

                            clear();

                        }



                    } else {
                        Tools.getInstance().ShowError(activity,e);

                        clear();
                    }


                }
            }));
        }
    }


    public  static void goPddBeianFail()
    {
        // Acts only after the link was opened, so a call with no pending link leaves the state
        // untouched.
        if(goPdd)
        {
            clear();
        }
        
        
    }

    /**
     * Public so outside code can abandon a pending request. It resets all three static fields.
     */
    public static void clear()
    {
        if(iAuth!=null)
        {
            iAuth = null;
        }

        if(activity!=null)
        {
            activity = null;
        }

        goPdd = false;
    }


    private static void authSuc()
    {
        if(iAuth!=null)
        {
            // Whichever thread reports success, onauth runs on the main thread.
            if(isMainThread())
            {
                iAuth.onauth();
                clear();
            }
            else
            {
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

        }
        else
        {
            // With no callback left, this still resets goPdd and releases the Activity.
            clear();
        }


    }

    private static void goPddShouQuan(Activity activity)
    {

        Tools.getInstance().ShowHud(activity);
        // The user's objectId goes in custom_parameters, the same value that the authority queries
        // send, along with channel_type "10".
        Map<String, Object> data2 = new HashMap();
        data2.put("api_type", "GENERATE_RP_PROM_URL");
        data2.put("pid", Tools.getInstance().pdd_agent_pid);
        data2.put("channel_type",  "10");
        data2.put("custom_parameters",  LCUser.getCurrentUser().getObjectId());
        LCCloud.<String>callFunctionInBackground("pdd_api", data2).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            public void done(String response, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null) {

                    if(response!=null && !response.equals("error"))
                    {

                        try {


                            JSONObject object = JSON.parseObject(response);

                            JSONObject rdata = object.getJSONObject("rp_promotion_url_generate_response");
                            if(rdata!=null)
                            {

                                // Only the first url_list entry is opened. goPdd is set before
                                // opening so that goPddBeianBack and goPddBeianFail recognise this
                                // flow.
                                JSONObject urlInfo = rdata.getJSONArray("url_list").getJSONObject(0);

                                goPdd = true;
                                Tools.getInstance().openPdd2(activity,urlInfo);

                            }
                            else
                            {
                                // A response without the expected wrapper object is reported to
                                // the user and ends the request.
                                Tools.getInstance().ShowToast(activity,"网络错误，请重试 或 联系客服");

                                clear();

                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Tools.getInstance().ShowToast(activity,"网络错误，请重试 或 联系客服");

                            clear();
                        }




                    }
                    else
                    {
                        // A null or "error" response ends the request.
                        Tools.getInstance().ShowError(activity,e);
                        clear();
                    }


                } else {
                    Tools.getInstance().ShowError(activity,e);

                    clear();
                }


            }
        }));
    }

    //在确认登录情况下

    private static void getPddAuth(Activity activity)
    {

        // The current user's objectId tells the cloud function whose member authority to check.
        LCObject userInfo = LCUser.getCurrentUser();

        Tools.getInstance().ShowHud(activity);
        Map<String, Object> data = new HashMap();
        data.put("api_type", "MEMBER_AUTHORITY_QUERY");
        data.put("pid", Tools.getInstance().pdd_agent_pid);
        data.put("custom_parameters",  userInfo.getObjectId());
        LCCloud.<String>callFunctionInBackground("pdd_api", data).subscribe(ObserverBuilder.buildSingleObserver(new FunctionCallback<String>() {
            public void done(String response, LCException e) {
                Tools.getInstance().HideHud();
                if (e == null) {

                    if(response!=null && !response.equals("error"))
                    {
                        // "no" leads to the popup; any other non-error response counts as already
                        // authorized.
                        if(response.equals("no"))
                        {
                            //弹框说到拼多多授权

                            XPopup.Builder builder = new XPopup.Builder(activity);

                            // The accept button starts link generation, and the decline button
                            // abandons the request through clear().
                            BasePopupView basePopupView  = new AuthPopup(activity,R.drawable.pdd_logo, "完成拼多多授权获取优惠", "根据拼多多官方政策，完成授权后才能将优惠发放到您指定的账户中", "去拼多多授权", "不了", new View.OnClickListener() {
                                @Override
                                public void onClick(View v01) {

                                    goPddShouQuan(activity);

                                }
                            },new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    clear();
                                }
                            });

                            builder.asCustom(basePopupView);

                            basePopupView.show();


                        }
                        else
                        {
                            //更新拼多多授权

                            LCObject user = LCUser.getCurrentUser();
                            // Records the authorization on the user so the next isAuth goes
                            // straight to authSuc.
                            user.put("pdd_auth", 1);
                            user.setFetchWhenSave(true);
                            user.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                                @Override
                                public void done(LCException e) {


                                    authSuc();

                                }
                            }));

                        }


                    }
                    else
                    {
                        if(e!=null)
                        {
                            Tools.getInstance().ShowError(activity,e);
                        }

                        clear();
                    }



                } else {
                    Tools.getInstance().ShowError(activity,e);

                    clear();
                }


            }
        }));

    }

    /**
     * Reads the static activity, so it needs onlogin in setIAuth to have stored it first. A
     * pdd_auth of 1 short-circuits to authSuc without any network call.
     */
    public  static void isAuth()
    {
       
        LCObject userInfo = LCUser.getCurrentUser();

        // Any value other than 1 takes the check path, which continues only if isPddExist or
        // isWechatExist reports an installed app.
        if(userInfo.getInt("pdd_auth")!=1)
        {

            //确试是否有拼多多APP


            if(Tools.getInstance().isPddExist(activity) || Tools.getInstance().isWechatExist(activity))
            {
                getPddAuth(activity);
            }
            else
            {

                Tools.getInstance().ShowToast(activity,"您未安装拼多多");

                clear();
            }


        }
        else
        {
            authSuc();
       }
        
    }
    
}
