/*
 * Final gate before the dispute check, deciding whether the user must first contact support to
 * unlock withdrawals. It reaches GetCash back through LastCashOrderCallback and BindCheckCallback.
 * It either calls checkAndSubmitCash with the requested amount, or hides the HUD and shows a
 * dialog whose accept button is ContactServiceListener.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.GetCallback;

import com.daltatro.xiami.utils.Tools;

class PermissionAdCallback extends GetCallback<LCObject> {
    final LastCashOrderCallback lastOrderCallback;
    final String wechatGroupId;
    final int totalOrderNum;
    final int isWhite;

    PermissionAdCallback(LastCashOrderCallback lastCashOrderCallback, String wechatGroupId, int totalOrderNum, int isWhite) {
        this.lastOrderCallback = lastCashOrderCallback;
        this.wechatGroupId = wechatGroupId;
        this.totalOrderNum = totalOrderNum;
        this.isWhite = isWhite;
    }

    @Override
    public void done(LCObject lcObject, LCException e) {
        // OBJECT_NOT_FOUND means there is no state-2 order in the last 45 days, which lets the
        // withdrawal go straight on.
        if (e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
            Tools.getInstance().HideHud();
            Tools.getInstance().ShowError(lastOrderCallback.bindCheckCallback.submitListener.cashActivity, e);
            return;
        }
        if (lcObject == null) {
            lastOrderCallback.bindCheckCallback.submitListener.cashActivity.checkAndSubmitCash(lastOrderCallback.bindCheckCallback.cashAmount);
        } else {
            // The dialog appears only when all of these hold: Tools.join_wx_group is on,
            // wechat_group_id is empty, agent_total_order_num is above 0, is_white is not 2, and
            // the activity is alive. So is_white 2 always skips it, and any failed condition
            // continues to submission.
            if (Tools.getInstance().join_wx_group && (wechatGroupId == null || wechatGroupId.length() < 1) && (totalOrderNum > 0 && isWhite != 2) && !Tools.getInstance().isActivityDestory(lastOrderCallback.bindCheckCallback.submitListener.cashActivity)) {
                Tools.getInstance().HideHud();
                Tools.getInstance().showAd(lastOrderCallback.bindCheckCallback.submitListener.cashActivity,"开通提现权限","联系客服为您开通提现权限","立即开通","不了",new ContactServiceListener(this),new DismissClickListener(this));
            } else {
                lastOrderCallback.bindCheckCallback.submitListener.cashActivity.checkAndSubmitCash(lastOrderCallback.bindCheckCallback.cashAmount);
            }
        }
    }
}
