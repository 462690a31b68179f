/*
 * Exercises the cash-out screen reached from the fifth bottom tab of the main activity, with cloud
 * functions stubbed on the test server. cashScreen opens GetCash. The tests then check the
 * minimum-amount refusal and a paid request, an Alipay authorisation that ends in failure, a
 * WeChat account already bound to someone else, and saving an Alipay account on BindCashAccount.
 */
package com.daltatro.xiami.view.login;

import static com.daltatro.xiami.view.me.MissionTest.idle;
import static com.daltatro.xiami.view.me.MissionTest.install;
import static com.daltatro.xiami.view.me.MissionTest.toast;
import static com.daltatro.xiami.view.me.MissionTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cn.leancloud.LCUser;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import standin.leancloud.LeanCloudServer;

/** Cash-out from the "me" tab, and binding the Alipay account. */
@RunWith(RobolectricTestRunner.class)
public class CashTest {

    /**
     * Taps the fifth tab and idles the looper so the me page is laid out. It then opens GetCash
     * from its cash entry and idles again so the screen's first loads run.
     */
    static GetCash cashScreen() throws Exception {
        MainActivity main = App.main();
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        idle();
        main.findViewById(R.id.get_agnet_cash).performClick();
        GetCash cash = (GetCash) App.next(main);
        idle();
        return cash;
    }

    @Test
    public void cashOutBelowTheMinimumIsRefusedThenAnAllowedAmountIsPaid() throws Exception {
        LCUser me = user("13900016101", "account", "2088000000160101", "agent_cash", 50.0);
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        LeanCloudServer server = Backend.server();
        // Records the request and lowers the stored user's agent_cash from 50.0 to 40.0, as a paid
        // 10 would, so the screen's refresh can be checked.
        server.function("get_agent_cash_v3", p -> {
            asked.set(p);
            for (JSONObject u : server.all("_User")) {
                if (u.getString("objectId").equals(me.getObjectId())) u.put("agent_cash", 40.0);
            }
            return "ok";
        });
        GetCash cash = cashScreen();
        // The balance view is filled only after the user loads, so the test waits for it before
        // reading it.
        Backend.await(() -> cash.cashNumText != null);
        assertEquals("可提现(元)：50.0元", cash.cashNumText.getText().toString());

        EditText amount = cash.findViewById(R.id.cash);
        amount.setText("3");
        cash.findViewById(R.id.get_cash).performClick();
        // 3 is below the 5 yuan minimum, so the screen refuses it with a toast.
        assertEquals("最低提现金额5元", toast());

        amount.setText("10");
        cash.findViewById(R.id.get_cash).performClick();
        Backend.await(cash::isFinishing);
        // The amount reaches get_agent_cash_v3 as the typed string, together with type 0.
        assertEquals("10", asked.get().getString("cash"));
        assertEquals("0", asked.get().getString("type"));
        // 40.0 can only come from the server row the stub changed, so the screen reloaded the user
        // after paying.
        assertEquals("可提现(元)：40.0元", cash.cashNumText.getText().toString());
        assertEquals("1分钟内发放到您的支付宝账号上", toast());
    }

    @Test
    public void alipayAuthorisationThatCannotFinishIsReported() throws Exception {
        user("13900016102", "agent_cash", 50.0);
        install("com.eg.android.AlipayGphone");
        Backend.server().function("get_alipay_login_authInfo", p -> "{\"code\":0,\"authInfo\":\"apiname=com.alipay.account.auth&app_id=0&target_id=h16\"}");
        GetCash cash = cashScreen();
        assertEquals("未设置", ((TextView) cash.findViewById(R.id.zfb_account)).getText().toString());

        cash.findViewById(R.id.zfb_vp).performClick();
        // The stub's authInfo is handed over, but the authorisation does not complete here, so the
        // toast carries the resultStatus map and the account label stays unset.
        Backend.await(() -> toast() != null && toast().startsWith("授权失败"));
        assertTrue(toast(), toast().startsWith("授权失败 resultStatus={"));
        assertEquals("未设置", ((TextView) cash.findViewById(R.id.zfb_account)).getText().toString());
    }

    @Test
    public void aWechatAccountBoundToAnotherUserIsRefusedAndTheLoadingEnds() throws Exception {
        // A second user already owns union id h16-union, which is the union id the WeChat test
        // user below reports.
        Backend.server().put("_User", new JSONObject().fluentPut("username", "h16-other").fluentPut("wx_union_id", "h16-union"));
        user("13900016104", "agent_cash", 50.0);
        install("com.tencent.mm");
        Platform.setTestUser(Wechat.NAME, "h16-openid", "h16-union", "h16-token", "微信用户16", "http://127.0.0.1/a.png");
        GetCash cash = cashScreen();
        cash.findViewById(R.id.wx_vp).performClick();
        Backend.await(() -> "该微信号已经和其他账号绑定过了".equals(toast()));
        // Clears the WeChat test user so later tests start without one.
        Platform.setTestUser(Wechat.NAME, null, null, null, null, null);
        App.hudGone();
        assertEquals("未设置", ((TextView) cash.findViewById(R.id.wx_account)).getText().toString());
    }

    @Test
    public void bindingAnAlipayAccountStoresItOnTheUser() throws Exception {
        LCUser me = user("13900016103");
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("is_account_only", p -> {
            asked.set(p);
            // Even with is_account_only answering -2, the screen saves the account and finishes,
            // as the checks below show.
            return -2;
        });
        BindCashAccount bind = Robolectric.buildActivity(BindCashAccount.class).setup().get();
        ((TextView) bind.findViewById(R.id.cash_account)).setText("13800016103");
        ((TextView) bind.findViewById(R.id.cash_account_name)).setText("张三");
        bind.findViewById(R.id.bind).performClick();
        Backend.await(bind::isFinishing);
        assertEquals("13800016103", asked.get().getString("account"));
        assertEquals("13800016103", me.getString("account"));
        // account_name is checked on the server row, not on the local user object.
        assertTrue(Backend.server().all("_User").stream().anyMatch(u -> "张三".equals(u.getString("account_name")) && me.getObjectId().equals(u.getString("objectId"))));
    }
}
