/*
 * Starts the SMS-login code flow for one phone number. A tap shows the HUD and queries _User for
 * the first account whose deviceid equals this device's UTDID. The result goes to a
 * SendCodeUserCheckCallback that is given this listener.
 */
package com.daltatro.xiami.view.login;

import android.view.View;

import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.convertor.ObserverBuilder;

import com.daltatro.xiami.utils.InitUtil;
import com.daltatro.xiami.utils.Tools;

class SendCodeClickListener implements View.OnClickListener {
    /**
     * Package-visible so the later callbacks in the chain can reach the screen and the number.
     */
    final CodeLoginView view;
    final String phone;

    SendCodeClickListener(CodeLoginView view, String phone) {
        this.view = view;
        this.phone = phone;
    }

    @Override
    public void onClick(View v) {
        // one account per device: look for a user already made on this device first
        Tools.getInstance().ShowHud(view);
        LCQuery<LCUser> query = new LCQuery<>("_User");
        query.whereEqualTo("deviceid", InitUtil.getUTDID(view));
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new SendCodeUserCheckCallback(this)));
    }
}
