package com.daltatro.xiami.utils;

import android.app.Activity;
import android.content.Intent;

import com.daltatro.xiami.view.login.CodeLoginView2;

import cn.leancloud.LCUser;

/**
 * Phone gate: an action runs at once when the current user has a phone number; otherwise the bind
 * screen opens and the action waits until it reports the bind (isBind) or its end without one (clear).
 */
public class BindPhoneUtils {

    public interface IBind {
        void onbind();
    }

    private static IBind pending;

    public static void setBindPhone(IBind iBind, Activity activity) {
        LCUser user = LCUser.getCurrentUser();
        String phone = user == null ? null : user.getMobilePhoneNumber();
        if (phone != null && phone.length() > 0) {
            pending = null;
            iBind.onbind();
        } else {
            pending = iBind;
            activity.startActivity(new Intent(activity, CodeLoginView2.class));
        }
    }

    public static void isBind() {
        IBind iBind = pending;
        pending = null;
        if (iBind != null) {
            iBind.onbind();
        }
    }

    public static void clear() {
        pending = null;
    }
}
