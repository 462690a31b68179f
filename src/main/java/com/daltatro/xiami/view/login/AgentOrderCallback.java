/*
 * Receives the newest disputed agent_order that GetCash.checkAndSubmitCash looked up, and decides
 * whether the withdrawal goes to the server. With no such order it calls the get_agent_cash_v3
 * cloud function with the amount and the activity's cashType, both as strings.
 * CashFunctionCallback handles the reply and reads back the activity, amount and user held here.
 * With a disputed order it hides the HUD and shows a notice whose two buttons run no code.
 */
package com.daltatro.xiami.view.login;

import android.view.View;
import android.widget.Toast;

import cn.leancloud.LCCloud;
import cn.leancloud.LCException;
import cn.leancloud.LCObject;
import cn.leancloud.LCUser;
import cn.leancloud.callback.GetCallback;
import cn.leancloud.convertor.ObserverBuilder;

import com.daltatro.xiami.utils.Tools;

import java.util.HashMap;
import java.util.Map;

class AgentOrderCallback  extends GetCallback<LCObject> {
    final GetCash cashActivity;
    final int cashAmount;
    final LCUser user;
    AgentOrderCallback(GetCash getCash, int cashNum, LCUser currentUser) {
        this.cashActivity = getCash;
        this.cashAmount = cashNum;
        this.user = currentUser;
    }

    @Override
    public void done(LCObject lcObject, LCException e) {
        // A not-found error only means the user has no disputed order, so it falls through to the
        // submit path. Any other failure with no result ends the chain here with a toast.
        if (lcObject == null && e != null && e.getCode() != LCException.OBJECT_NOT_FOUND) {
            Tools.getInstance().HideHud();
            Toast.makeText(cashActivity, "查询失败，请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        if (lcObject == null) {
            Map<String, Object> dictionary = new HashMap<String, Object>();
            dictionary.put("cash", String.valueOf(cashAmount));
            dictionary.put("type",String.valueOf(cashActivity.cashType));
            LCCloud.<String>callFunctionInBackground("get_agent_cash_v3", dictionary).subscribe(ObserverBuilder.buildSingleObserver(new CashFunctionCallback(AgentOrderCallback.this)));
        } else {
            Tools.getInstance().HideHud();
            Tools.getInstance().showAd(cashActivity, "您有维权中订单", "需要等维权订单，维权结束后才能提现，如有问题，请联系客服", "知道了", "好的", new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
        }
    }
}
