/*
 * Runs after the create_newbie_gift cloud function for a newly created account, whatever its
 * result or error. It refreshes the Me view, puts has_open_newbie_gift into the MMKV store, then
 * calls checkFriend.
 */
package com.daltatro.xiami.utils;

import android.content.SharedPreferences;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;

import com.tencent.mmkv.MMKV;

class NewUserGiftFunctionCallback extends FunctionCallback<String> {
    final NewUserSaveCallback owner;

    NewUserGiftFunctionCallback(NewUserSaveCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(String object, LCException e) {
        Tools.getInstance().refreshMeView();
        MMKV kv = MMKV.mmkvWithID("xmzk");
        SharedPreferences.Editor editor = kv.edit();
        editor.putBoolean("has_open_newbie_gift",true);
        // The owner chain is NewUserSaveCallback, NewUserLoginCallback, LeanCloudLoginCallback,
        // LoginRunnable, WxLoginListener; platform comes from the LoginRunnable.
        owner.owner.owner.owner.owner.tools.checkFriend(owner.owner.owner.owner.owner.activity,owner.owner.owner.owner.platform,owner.owner.owner.owner.owner.callback);
    }
}
