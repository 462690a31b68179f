/*
 * Finishes a successful withdrawal once the user has been refetched. It updates the balance line
 * only if the fetch worked, tells the user when the money arrives, calls Tools.refreshMeView and
 * closes the screen with the slide-out animation.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.GetCallback;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

import java.util.Locale;

class CashSuccessCallback extends GetCallback<LCObject> {
    final CashFunctionCallback functionCallback;

    CashSuccessCallback(CashFunctionCallback cashFunctionCallback) {
        this.functionCallback = cashFunctionCallback;
    }

    @Override
    public void done(LCObject lcObject, LCException e) {
        AgentOrderCallback agentCashCallback = functionCallback.agentOrderCallback;
        if (e == null) {
            agentCashCallback.cashActivity.cashNumText.setText(String.format(Locale.CHINESE, "可提现(元)：%.1f元", agentCashCallback.user.getDouble("agent_cash")));
        }
        // The amount decides first and the method second. 50 gives the 24-hour message whatever
        // the method. 49 with cashType 1 gives the WeChat message, and 49 with cashType 0 gives
        // the Alipay one.
        if(agentCashCallback.cashAmount >= 50) {
            Tools.getInstance().ShowToast(agentCashCallback.cashActivity, "最晚24小时内到账");
        } else if(agentCashCallback.cashActivity.cashType == 1) {
            Tools.getInstance().ShowToast(agentCashCallback.cashActivity, "1分钟内发放到您的微信上");
        } else {
            Tools.getInstance().ShowToast(agentCashCallback.cashActivity, "1分钟内发放到您的支付宝账号上");
        }
        Tools.getInstance().refreshMeView();
        agentCashCallback.cashActivity.finish();
        agentCashCallback.cashActivity.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
    }
}
