/*
 * Runs after create_newbie_gift for an existing user's first app login, whatever its result. It
 * refreshes the Me view, puts has_open_newbie_gift into the MMKV store, then calls checkFriend.
 */
package com.daltatro.xiami.utils;

import android.content.SharedPreferences;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;

import com.tencent.mmkv.MMKV;

class NewbieGiftFunctionCallback extends FunctionCallback<String> {
    final NewbieGiftSaveCallback owner;

    NewbieGiftFunctionCallback(NewbieGiftSaveCallback owner) {
        this.owner = owner;
    }

    @Override
    public void done(String object, LCException e) {
        Tools.getInstance().refreshMeView();
        MMKV kv = MMKV.mmkvWithID("xmzk");
        SharedPreferences.Editor editor = kv.edit();
        editor.putBoolean("has_open_newbie_gift",true);

        // The chain runs NewbieGiftSaveCallback, LeanCloudLoginCallback, LoginRunnable,
        // WxLoginListener; platform comes from the LoginRunnable.
        owner.owner.owner.owner.tools.checkFriend(owner.owner.owner.owner.activity,owner.owner.owner.platform,owner.owner.owner.owner.callback);
    }
}
