/*
 * Validates a withdrawal request when the submit button is tapped, then hands it to
 * BindPhoneUtils.setBindPhone with a BindCheckCallback that starts the asynchronous server checks.
 * Each failed check shows a toast and returns before any network call.
 */
package com.daltatro.xiami.view.login;

import android.view.View;

import cn.leancloud.LCUser;

import com.daltatro.xiami.utils.BindPhoneUtils;
import com.daltatro.xiami.utils.Tools;

import java.util.Locale;

class SubmitCashListener implements View.OnClickListener {
    final GetCash cashActivity;

    SubmitCashListener(GetCash getCash) {
        this.cashActivity = getCash;
    }

    @Override
    public void onClick(View view) {
        // cashType -1 means no method is chosen. After that, the chosen method's binding is
        // rechecked against the current user.
        if (cashActivity.cashType == -1) {
            Tools.getInstance().ShowToast(cashActivity, "请先设置提现的账号");
            return;
        }
        LCUser currentUser = LCUser.getCurrentUser();
        String wxOpenid = currentUser.getString("app_wx_openid");
        String method = currentUser.getString("account");
        // Alipay needs an account of at least 12 characters without "@", and WeChat needs an
        // openid of at least 5 characters.
        if (cashActivity.cashType == 0 && (method == null || method.length() < 12 || method.contains("@"))) {
            Tools.getInstance().ShowToast(cashActivity, "请先设置提现的账号");
            return;
        }
        if (cashActivity.cashType == 1 && (wxOpenid == null || wxOpenid.length() < 5)) {
            Tools.getInstance().ShowToast(cashActivity, "请先设置提现的账号");
            return;
        }
        String numString = cashActivity.cashEdit.getText().toString();
        // Entries of 1 to 5 characters pass. "100000" is refused here by its length, while "99999"
        // passes and is stopped by the 200 cap below.
        if (numString.length() < 1) {
            Tools.getInstance().ShowToast(cashActivity, "请输入要提现的金额");
            return;
        } else if (numString.length() > 5) {
            Tools.getInstance().ShowToast(cashActivity, "请输入要提现的金额");
            return;
        }
        double allCash = currentUser.getDouble("agent_cash");
        currentUser.getInt("is_white");
        int cashNum = Integer.parseInt(numString);
        // The amount is compared with the double balance: with 12.8 available, 13 is refused and
        // 12 is allowed. Amounts below 5 or above 200 are then refused.
        if (cashNum > allCash) {
            Tools.getInstance().ShowToast(cashActivity, "提现金额不能大于拥有的现金");
            return;
        }
        if (cashNum < 5) {
            Tools.getInstance().ShowToast(cashActivity, String.format(Locale.CHINESE, "最低提现金额%d元", 5));
            return;
        }
        if (cashNum > 200) {
            Tools.getInstance().ShowToast(cashActivity, "每天最多提现200元");
            return;
        }

        // From here the flow continues in BindCheckCallback.onbind.
        BindPhoneUtils.setBindPhone(new BindCheckCallback(SubmitCashListener.this, currentUser, cashNum), cashActivity);

    }
}
