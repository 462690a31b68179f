/*
 * Interprets the string reply of the get_agent_cash_v3 cloud function. The exact reply "ok" counts
 * as success and triggers a user refetch handled by CashSuccessCallback. Any other text is shown
 * as a toast.
 */
package com.daltatro.xiami.view.login;

import cn.leancloud.LCException;
import cn.leancloud.callback.FunctionCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.daltatro.xiami.utils.Tools;

class CashFunctionCallback extends FunctionCallback<String> {
    final AgentOrderCallback agentOrderCallback;

    CashFunctionCallback(AgentOrderCallback agentCashCallback) {
        this.agentOrderCallback = agentCashCallback;
    }

    @Override
    public void done(String s, LCException e) {
        Tools.getInstance().HideHud();
        // The HUD is hidden before branching, since no branch below keeps a request visible to the
        // user.
        if (e != null || s == null) {
            Tools.getInstance().ShowError(agentOrderCallback.cashActivity, e);
        } else {
            if (s.equals("ok")) {
                agentOrderCallback.user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CashSuccessCallback(CashFunctionCallback.this)));
            } else {
                Tools.getInstance().ShowToast(agentOrderCallback.cashActivity, s);
                // Only a reply containing the deferred-payout phrase also refetches the user and
                // closes the screen through CashFailureCallback. Other refusals leave the screen
                // open for another attempt.
                if(s.contains("8点为您发放")) {
                    agentOrderCallback.user.fetchInBackground().subscribe(ObserverBuilder.buildSingleObserver(new CashFailureCallback(CashFunctionCallback.this)));
                }
            }
        }
    }
}
