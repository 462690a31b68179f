/*
 * Ends the registration chain for a returning user on their first app login, once the
 * create_newbie_gift cloud function replies: it refreshes the Me view, marks the newbie gift as
 * opened and starts the friend check.
 */
package com.daltatro.xiami.utils;

import android.content.SharedPreferences;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;

import com.tencent.mmkv.MMKV;

class CreateNewbieGiftCallback extends FunctionCallback<String> {
    final SaveNewUserCallback parent;
    CreateNewbieGiftCallback(SaveNewUserCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(String data, LCException e) {
        Tools.getInstance().refreshMeView();
        MMKV p = MMKV.mmkvWithID("xmzk");
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean("has_open_newbie_gift", true);
        // The chain SaveNewUserCallback, WxAuthLoginCallback, WxLoginTask leads back to the task
        // that holds the listener and platform.
        WxLoginTask task = parent.parent.parent;
        WxLoginListener l = task.listener;
        l.tools.checkFriend(l.activity, task.platform, l.callback);
    }
}
