/*
 * Handles the user refetch that follows a cloud reply announcing a deferred payout. It shows the
 * agent_cash balance, calls Tools.refreshMeView and closes the withdrawal screen.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.callback.GetCallback;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Tools;

import java.util.Locale;

class CashFailureCallback extends GetCallback<LCObject> {
    final CashFunctionCallback functionCallback;

    CashFailureCallback(CashFunctionCallback cashFunctionCallback) {
        this.functionCallback = cashFunctionCallback;
    }

    @Override
    public void done(LCObject lcObject, LCException e) {
        AgentOrderCallback agentCashCallback = functionCallback.agentOrderCallback;
        // This runs whether or not the fetch failed. The balance is read from the user held by
        // AgentOrderCallback and shown with one decimal, so 12.86 appears as 12.9.
        agentCashCallback.cashActivity.cashNumText.setText(String.format(Locale.CHINESE, "可提现(元)：%.1f元", agentCashCallback.user.getDouble("agent_cash")));
        Tools.getInstance().refreshMeView();
        agentCashCallback.cashActivity.finish();
        agentCashCallback.cashActivity.overridePendingTransition(R.anim.anim_no, R.anim.slide_right);
    }
}
