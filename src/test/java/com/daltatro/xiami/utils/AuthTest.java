/*
 * Exercises the authorisation helpers with each external SDK's test hook set first to refuse and
 * then to succeed. Every test logs in a fresh phone user and starts an auth flow whose callback
 * increments done. It then waits on toasts, dialogs or done, because the flows answer from SDK
 * threads through the main looper. Results are read back from the server's _User rows, MMKV and
 * started intents.
 */
package com.daltatro.xiami.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alibaba.alibclogin.AlibcLogin;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.view.jiukuai.PddWebView;
import com.daltatro.xiami.view.login.LoginTest;
import com.randy.alibcextend.auth.TopAuth;
import com.tencent.mmkv.MMKV;
import com.union.sdk.UnionSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.leancloud.LCUser;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.friends.Wechat;
import standin.leancloud.LeanCloudServer;

/** Binding WeChat and the Taobao, Pinduoduo and Vip authorisations a logged-in user goes through before an action. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * The shared Backend server, which stored reads to check what the flows saved.
     */
    LeanCloudServer server;
    MainActivity main;
    /**
     * Counts callbacks that ran; JUnit makes a new instance for each test, so it starts at zero
     * every time.
     */
    int done;

    /**
     * Clears each SDK hook, so the first attempt in every test fails unless the test sets the
     * hook. It also resets isStart on the Tools singleton.
     */
    @Before
    public void refusingServices() throws Exception {
        server = Backend.start();
        Tools.getInstance().isStart = false;
        Platform.setTestUser(Wechat.NAME, null, null, null, null, null);
        AlibcLogin.setTestUser(null, null, null);
        TopAuth.setTestAuth(null, null);
        UnionSdk.setTestAuthorized(false);
    }

    LCUser user(String phone) throws Exception {
        // Logging out first keeps the previous test's user from staying current.
        LCUser.logOut();
        LCUser u = App.login(phone);
        main = App.main();
        return u;
    }

    JSONObject stored(LCUser u) {
        // Finds the user's row by objectId; get throws if the server has no such row.
        return server.all("_User").stream().filter(x -> u.getObjectId().equals(x.getString("objectId"))).findFirst().get();
    }

    static void toast(String text) throws Exception {
        Backend.await(() -> ShadowToast.showedToast(text));
    }

    /** Confirms the AuthPopup with this title once it shows. */
    static void confirm(String title) throws Exception {
        // The title is matched on the latest dialog only while it shows, so an earlier closed
        // popup with the same title does not count.
        Backend.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.title);
            return t != null && title.equals(t.getText().toString());
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn).performClick();
    }

    @Test
    public void bindingWechatLinksTheAccountThenRunsTheAction() throws Exception {
        LCUser u = user("13801300011");
        LoginTest.installed("com.tencent.mm");
        // WeChat is installed but no test user is set, so binding fails with a toast and the
        // callback does not run.
        BindWxUtils.setBindWx(() -> done++, main);
        toast("绑定失败");

        // Supplies openid, unionid, token, nickname and avatar. The assertions below expect the
        // union id, the nickname and the weixinapp1 openid to be saved on the user.
        Platform.setTestUser(Wechat.NAME, "h13-openid-2", "h13-union-2", "h13-token-2", "微信用户13b", "http://127.0.0.1/b.png");
        BindWxUtils.setBindWx(() -> done++, main);
        Backend.await(() -> done == 1);
        JSONObject user = stored(u);
        assertEquals("h13-union-2", user.getString("wx_union_id"));
        assertEquals("微信用户13b", user.getString("nickname"));
        assertEquals("h13-openid-2", user.getJSONObject("authData").getJSONObject("weixinapp1").getString("openid"));
    }

    @Test
    public void taobaoAuthorisationGoesThroughThePopupTheLoginAndTheAuthDialog() throws Exception {
        LCUser u = user("13801300012");
        LoginTest.installed("com.taobao.taobao");
        // A one-element array lets the lambda hand the session it received back to the test.
        String[] session = new String[1];
        server.function("tbkScPublisherInfoSave", p -> {
            session[0] = p.getString("session");
            return "恭喜，授权成功";
        });
        server.function("save_tb_info", p -> "ok");
        TbAuthUtils.setIAuth(() -> done++, true, main);
        // With login refused, the flow shows a toast and writes an err_msg row whose classname is
        // tb_login.
        confirm("完成淘宝授权获取优惠");
        toast("Taobao login unavailable");
        Backend.await(() -> server.all("err_msg").stream().anyMatch(e -> "tb_login".equals(e.getString("classname"))));

        // Login and top authorisation now both succeed, so the session reaches
        // tbkScPublisherInfoSave and the open id is kept in the SP store of MMKV.
        AlibcLogin.setTestUser("h13-tb-open", "淘宝用户", "h13-top-token-abcdef");
        TopAuth.setTestAuth("h13-session", "86400");
        TbAuthUtils.setIAuth(() -> done++, true, main);
        confirm("完成淘宝授权获取优惠");
        Backend.await(() -> done == 1);
        assertEquals("h13-session", session[0]);
        assertEquals("h13-tb-open", MMKV.mmkvWithID("SP").getString("tb_openid", ""));
        assertEquals("abefcd", stored(u).getString("taobao_order_last_id"));
    }

    @Test
    public void pddAuthorisationOpensThePddPageAndEndsOnReturn() throws Exception {
        LCUser u = user("13801300013");
        LoginTest.installed("com.tencent.mm");
        // Held in an array so the reply can change mid-test; the first membership query answers
        // no, which sends the user to the Pdd page.
        String[] member = {"no"};
        // Membership queries get member[0]; any other api_type gets a URL list, and its first url
        // opens in PddWebView.
        server.function("pdd_api", p -> p.getString("api_type").equals("MEMBER_AUTHORITY_QUERY") ? member[0]
                : "{\"rp_promotion_url_generate_response\":{\"url_list\":[{\"url\":\"https://mobile.yangkeduo.com/h13\"}]}}");
        PddAuthUtils.setIAuth(() -> done++, main);
        confirm("完成拼多多授权获取优惠");
        Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(PddWebView.class.getName(), page.getComponent().getClassName());
        assertEquals("https://mobile.yangkeduo.com/h13", page.getStringExtra("websiteUrl"));

        // The next membership query answers ok, so returning from the page completes the flow and
        // sets pdd_auth.
        member[0] = "ok";
        PddAuthUtils.goPddBeianBack();
        Backend.await(() -> done == 1);
        assertEquals(1, stored(u).getIntValue("pdd_auth"));
    }

    @Test
    public void vipAuthorisationIsRefusedUnlessTheSdkGrantsIt() throws Exception {
        LCUser u = user("13801300014");
        // Without the SDK granting authorisation, a toast shows and done stays zero.
        VipAuthUtils.setIAuth(() -> done++, main);
        toast("Vip authorisation unavailable");
        assertEquals(0, done);

        UnionSdk.setTestAuthorized(true);
        VipAuthUtils.setIAuth(() -> done++, main);
        // Once authorisation is granted, vip_openid is stored as the user's own objectId.
        Backend.await(() -> done == 1 && u.getObjectId().equals(stored(u).getString("vip_openid")));
    }
}
