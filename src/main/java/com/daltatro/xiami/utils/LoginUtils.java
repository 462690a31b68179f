package com.daltatro.xiami.utils;

import android.app.Activity;
import android.content.Intent;

import com.daltatro.xiami.view.login.LoginView2;

import cn.leancloud.LCUser;

/**
 * Login gate: an action runs at once for a logged-in user; otherwise the login screen opens and the
 * action waits until the screen reports the login (isLogin) or its end without one (clear).
 */
public class LoginUtils {

    public interface ILogin {
        void onlogin();
    }

    private static ILogin pending;

    public static void setIlogin(ILogin iLogin, Activity activity) {
        if (LCUser.getCurrentUser() != null) {
            pending = iLogin;
            isLogin();
        } else {
            pending = iLogin;
            activity.startActivity(new Intent(activity, LoginView2.class));
        }
    }

    public static void isLogin() {
        ILogin iLogin = pending;
        pending = null;
        if (iLogin != null) {
            iLogin.onlogin();
        }
    }

    public static void clear() {
        pending = null;
    }
}
