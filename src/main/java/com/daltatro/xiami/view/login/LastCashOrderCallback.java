/*
 * Enforces one withdrawal per calendar day and the is_white block, using the newest cash_order
 * that BindCheckCallback found. If both checks pass, it queries the user's newest agent_order with
 * state 2 from the last 45 days. It hands that result, with the user's wechat_group_id,
 * agent_total_order_num and is_white, to PermissionAdCallback, which chooses between a permission
 * dialog and GetCash.checkAndSubmitCash.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCQuery;
import cn.leancloud.LCUser;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.daltatro.xiami.utils.Tools;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.time.DateUtils;

class LastCashOrderCallback extends GetCallback<LCObject> {

    final BindCheckCallback bindCheckCallback;

    LastCashOrderCallback(BindCheckCallback bindCheckCallback) {
        this.bindCheckCallback = bindCheckCallback;
    }

    @Override
    public void done(LCObject lcObject, LCException e) {
        // If the activity is already destroyed, the HUD is hidden and the chain stops.
        if (Tools.getInstance().isActivityDestory(bindCheckCallback.submitListener.cashActivity)) {
            Tools.getInstance().HideHud();
            return;
        }
        // OBJECT_NOT_FOUND means there was no earlier withdrawal, which leaves cashEnable true.
        if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
            Tools.getInstance().HideHud();
            Tools.getInstance().ShowError(bindCheckCallback.submitListener.cashActivity, e);
            return;
        }
        boolean cashEnable = true;
        if(lcObject != null) {
            // Compares year, month and day in the device's default time zone instead of a 24-hour
            // window. An order at 23:50 yesterday does not block a request at 00:10 today, but one
            // at 00:05 today blocks a request at 23:55.
            Calendar cal1 = Calendar.getInstance();
            cal1.setTime(new Date());
            int y1 = cal1.get(Calendar.YEAR);
            int m1 = cal1.get(Calendar.MONTH);
            int d1 = cal1.get(Calendar.DAY_OF_MONTH);

            Calendar cal2 = Calendar.getInstance();
            cal2.setTime(lcObject.getCreatedAt());
            int y2 = cal2.get(Calendar.YEAR);
            int m2 = cal2.get(Calendar.MONTH);
            int d2 = cal2.get(Calendar.DAY_OF_MONTH);

            if( y1 == y2 && m2 == m1 && d1 == d2) {
                cashEnable = false;
            }
        }
        if(!cashEnable) {
            Tools.getInstance().ShowToast(bindCheckCallback.submitListener.cashActivity, "今天您已经提现过了，等明天再来");
        } else {

            LCObject agentUser = LCUser.getCurrentUser();
            String weChatGroupId = agentUser.getString("wechat_group_id");
            final int totalOrderNum = agentUser.getInt("agent_total_order_num");
            final int isWhite = agentUser.getInt("is_white");
            if (isWhite == -1) {
                Tools.getInstance().ShowToast(bindCheckCallback.submitListener.cashActivity, "暂时没有权限");
            } else {
                // The 45-day window is taken from the device clock. The next step cares only
                // whether such an order exists, so the newest one is enough.
                Date date45 = DateUtils.addDays(new Date(), -45);
                LCQuery<LCObject> query45 = new LCQuery<>("agent_order");
                query45.whereEqualTo("user_id", agentUser.getObjectId());
                query45.whereEqualTo("state", 2);
                query45.whereGreaterThan("createdAt", date45);
                query45.orderByDescending("createdAt");
                query45.getFirstInBackground().subscribe(ObserverBuilder.buildSingleObserver(new PermissionAdCallback(LastCashOrderCallback.this, weChatGroupId, totalOrderNum, isWhite)));
            }
        }
    }
}
