/*
 * After the new user's gt_token save returns, looks up the wechat_user row whose union_id matches
 * this login's WeChat unionid.
 */
package com.daltatro.xiami.utils;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.callback.SaveCallback;
import cn.leancloud.convertor.ObserverBuilder;

class SaveGtTokenCallback extends SaveCallback<LCObject> {
    final NewUserRegistrationIdCallback parent;
    SaveGtTokenCallback(NewUserRegistrationIdCallback parent) {
        super();
        this.parent = parent;
    }

    @Override
    public void done(LCException e) {
        // The query runs whether or not the save succeeded, since done does not look at e.
        LCQuery<LCObject> query = new LCQuery<>("wechat_user");
        // Five parent hops reach WxLoginTask, whose platform database supplies the unionid.
        query.whereEqualTo("union_id", parent.parent.parent.parent.parent.platform.getDb().get("unionid"));
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new NewUserWechatQueryCallback(this)));
    }
}
