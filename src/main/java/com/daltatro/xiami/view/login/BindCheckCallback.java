/*
 * Continues a withdrawal once BindPhoneUtils invokes onbind, carrying the submit listener, user
 * and amount forward. onbind shows the HUD and asks for the user's newest cash_order.
 * LastCashOrderCallback then uses that order's creation date to allow one withdrawal per day.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.convertor.ObserverBuilder;

import com.daltatro.xiami.utils.BindPhoneUtils;
import com.daltatro.xiami.utils.Tools;

class BindCheckCallback implements BindPhoneUtils.IBind {
    final LCUser user;
    final int cashAmount;
    final SubmitCashListener submitListener;

    BindCheckCallback(SubmitCashListener submitCashListener, LCUser currentUser, int cashAmount) {
        this.submitListener = submitCashListener;
        this.user = currentUser;
        this.cashAmount = cashAmount;
    }

    @Override
    public void onbind() {
        Tools.getInstance().ShowHud(submitListener.cashActivity);
        LCQuery<LCObject> query = new LCQuery<>("cash_order");
        query.whereEqualTo("user_id", user.getObjectId());
        // Descending creation order makes getFirstInBackground return the most recent order, the
        // only one the daily check needs.
        query.orderByDescending("createdAt");
        query.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new LastCashOrderCallback(BindCheckCallback.this)));
    }
}
