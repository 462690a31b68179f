/*
 * Runs after the login step for the two poster shares, action 0 or 1. If no poster exists or the
 * selected page differs from lastRenderedIndex, it shows the HUD and starts a background download.
 * Otherwise it shares the cached poster with the promo text. The download path comes back here
 * through loginThenShare once the poster is composed.
 */
package com.daltatro.xiami.view.me;

import com.daltatro.xiami.utils.LoginUtils;
import com.daltatro.xiami.utils.ShareUtil;
import com.daltatro.xiami.utils.Tools;

import java.util.Locale;

class LoginShareCallback implements LoginUtils.ILogin {

    final Invite2Activity activity;
    final int action;

    LoginShareCallback(Invite2Activity _activity, int _action) {
        this.activity = _activity;
        this.action = _action;
    }

    @Override
    public void onlogin() {
        // 分享逻辑
        if (null == activity.posterBitmap || (activity.selectedIndex != activity.lastRenderedIndex)) {
            // 下载
            Tools.getInstance().ShowHud(activity);
            new Thread(new ImageDownloadTask(this)).start();
        } else {
            String msg = String.format(Locale.CHINESE, "我用了几年了，客服良心服务！ \n------\n网购前，先去领隐藏优惠券～你可以比别人少花很多钱哦！\n关键的是，买完还能返现金，最高能返90%%！\n------\n✅立即查券👉%s", activity.shareUrl);
            switch (action) {
                case 0:
                    ShareUtil.shareImage(activity, "wechat", activity.posterBitmap, null, msg);
                    break;
                case 1:
                    ShareUtil.shareImage(activity, "wechat_circle", activity.posterBitmap, null, msg);
                    break;
            }
        }
    }
}
