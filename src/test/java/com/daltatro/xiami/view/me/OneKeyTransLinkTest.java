/*
 * Drives the one-key link converter from the Me tab with pasted text holding two links that point
 * at a closed local port, then completes the Taobao authorisation dialog and checks the link list
 * the backend receives. Stub backend functions answer the conversion, the authorisation save and
 * the account save. The conversion stub keeps the decoded request in an AtomicReference, which the
 * assertions read after the button turns to 分享. A test Alibc user and TOP session are set before
 * the screen opens, so the dialog's confirm can finish without a real login.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.alibclogin.AlibcLogin;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.login.LoginTest;
import com.daltatro.xiami.widget.SpecialTab;
import com.randy.alibcextend.auth.TopAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import standin.leancloud.LeanCloudServer;

/** Short links in the pasted text that the converter follows itself before the Taobao authorisation. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyTransLinkTest {

    @Test
    public void shortLinksWhoseHostCantBeReachedAreSentAsPastedOnceTaobaoIsAuthorised() throws Exception {
        // Binding port 0 makes the OS pick a free port, and the socket closes at once, so nothing
        // listens there and any request to these links fails to connect.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Both links point at that dead port; the assertions show the first is classed as taobao
        // and the second as dy.
        String tb = "https://127.0.0.1:" + port + "/tb.cn/h.x", dy = "https://127.0.0.1:" + port + "/douyin.com/y";
        LeanCloudServer server = Backend.start();
        AtomicReference<JSONObject> sent = new AtomicReference<>();
        server.function("oneKeyTranUrl", p -> {
            // The str parameter arrives URL-encoded twice, so it is decoded twice before it parses
            // as JSON; a later call would overwrite the stored request.
            sent.set(JSONObject.parseObject(Uri.decode(Uri.decode(p.getString("str")))));
            return "{\"code\":0,\"content\":\"我的短链\"}";
        });
        server.function("tbkScPublisherInfoSave", p -> "恭喜，授权成功");
        server.function("save_tb_info", p -> "ok");
        App.login("13800110011");
        MainActivity main = App.main();
        // The Taobao app is reported installed, and a test Alibc user and TOP session are set, so
        // the authorisation step can complete inside the test.
        LoginTest.installed("com.taobao.taobao");
        AlibcLogin.setTestUser("h11-tb-open", "淘宝用户", "h11-top-token");
        TopAuth.setTestAuth("h11-session", "86400");
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.mini).performClick();
        OneKeyTransActivity trans = (OneKeyTransActivity) App.next(main);
        ((ClipboardManager) trans.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "淘 " + tb + " 抖 " + dy));
        TextView text = trans.findViewById(R.id.search_text);
        TextView button = trans.findViewById(R.id.search_btn);
        // Clicking the empty search field pastes the clipboard into it, as the OneKeyTrans tests
        // confirm.
        text.performClick();
        button.performClick();

        // The conversion waits on the authorisation dialog; polling until it shows a confirm
        // button avoids clicking before the dialog exists.
        Backend.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.confirmBtn) != null;
        });
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmBtn).performClick();
        Backend.await(() -> button.getText().toString().equals("分享"));
        assertEquals("我的短链", text.getText().toString());
        // The taobao link is sent unchanged as pasted, while the unreachable dy link is sent with
        // the url "error" in its place.
        JSONArray links = sent.get().getJSONArray("url_arr");
        assertEquals("taobao", links.getJSONObject(0).getString("type"));
        assertEquals(tb, links.getJSONObject(0).getString("url"));
        assertEquals("dy", links.getJSONObject(1).getString("type"));
        assertEquals("error", links.getJSONObject(1).getString("url"));
    }
}
