/*
 * Runs a caller's callback only after the current user passes a VIP authorization check. setIAuth
 * waits for LoginUtils to report a login, then stores the callback and activity in static fields
 * and calls isAuth. isAuth skips the remote check when the current LeanCloud user already has a
 * non-empty vip_openid. Otherwise it asks UnionSdk, and on success it writes vip_openid and
 * proceeds. authSuc delivers the callback on the main thread, and every outcome ends in clear,
 * which drops both static references.
 */
package com.daltatro.xiami.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.union.sdk.UnionSdk;
import com.union.sdk.callback.CheckAuthorizeCallBack;

public class VipAuthUtils {

    public interface IAuth{  void onauth(); }

    /**
     * Read by the SDK callbacks and by authSuc; set in setIAuth only after login and reset by
     * clear, so a newer setIAuth replaces a request still pending.
     */
    private static IAuth iAuth;
    @SuppressLint("StaticFieldLeak")
    private static Activity activity;

    private static void authSuc(){
        if (iAuth != null){
            if(isMainThread()){
                iAuth.onauth();
                clear();
            }else{
                // Captured so the posted task calls the callback that was pending when it was
                // posted, and clears state only if no newer callback was stored in the meantime.
                final IAuth auth = iAuth;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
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

    public static void clear(){
        if (iAuth != null) {
            iAuth = null;
        }
        if (activity != null){
            activity = null;
        }
    }

    public static void isAuth(){
        LCObject currentUser = LCUser.getCurrentUser();
        String vip_openid = currentUser.getString("vip_openid");
        // A null or empty stored id means there has been no earlier success, so the SDK check
        // runs; a present id goes straight to authSuc.
        if (vip_openid == null || vip_openid.isEmpty()){
            UnionSdk.setUserId(currentUser.getObjectId());
            UnionSdk.checkAuthorize("huiw", new CheckAuthorizeCallBack() {
                @Override
                public void checkAuthorizeSuccess() {
                    LCObject currentUser = LCUser.getCurrentUser();
                    // Saving the object id as vip_openid makes later isAuth calls take the direct
                    // branch; authSuc runs without waiting for the background save to finish.
                    currentUser.put("vip_openid",currentUser.getObjectId());
                    currentUser.saveInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SaveCallback<LCObject>() {
                        @Override
                        public void done(LCException e) {
                        }
                    }));
                    authSuc();
                }

                @Override
                public void checkAuthorizeFail(int i, Exception e) {
                    // Uses the activity stored by setIAuth, read here before clear drops it.
                    Tools.getInstance().ShowToast(activity,e.getMessage());
                    clear();
                }

                @Override
                public void showAuthorizeDialog() {
                    clear();
                }
            });
        }else{
            UnionSdk.setUserId(currentUser.getObjectId());
            authSuc();
        }
    }

    private static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void setIAuth(IAuth irAuth,Activity iActivity){
        // The destroyed check is repeated inside onlogin because the login can finish after the
        // activity is gone.
        if (Tools.getInstance().isActivityDestory(iActivity)) return;
        LoginUtils.setIlogin(new LoginUtils.ILogin() {
            @Override
            public void onlogin() {
                if (Tools.getInstance().isActivityDestory(iActivity)) return;
                iAuth = irAuth;
                activity = iActivity;
                isAuth();
            }
        },iActivity);
    }
}
