/*
 * Tests the one-key link converter reached from the Me tab. The open helper stubs oneKeyTranUrl,
 * logs in the given phone, opens the screen and pastes the clip by clicking the search field. The
 * stub stores the twice-decoded request in the shared sent field and returns a result that
 * includes the phone. The tests check the toast shown for text with no link, a jd link and its
 * saved search_word row, and a long douyin code that is sent once.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import standin.leancloud.LeanCloudServer;

/** Converting pasted share text into the user's own links, from the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class OneKeyTransTest {

    /**
     * Holds the last request the stub decoded; it is read only after the button shows 分享, so it
     * holds the finished call.
     */
    private final AtomicReference<JSONObject> sent = new AtomicReference<>();

    /** The screen as a logged-in user opens it, with {@code clip} pasted into it. */
    private OneKeyTransActivity open(String phone, String clip) throws Exception {
        // The reply embeds the phone, so a test can tell that the text it sees came from its own
        // stub.
        Backend.start().function("oneKeyTranUrl", p -> {
            sent.set(JSONObject.parseObject(Uri.decode(Uri.decode(p.getString("str")))));
            return "{\"code\":0,\"content\":\"我的链接 https://u.example/" + phone + "\"}";
        });
        App.login(phone);
        MainActivity main = App.main();
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.mini).performClick();
        OneKeyTransActivity trans = (OneKeyTransActivity) App.next(main);
        ((ClipboardManager) trans.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", clip));
        // This click fills the field from the clipboard; the first test asserts that the field
        // then equals the clip.
        trans.findViewById(R.id.search_text).performClick();
        return trans;
    }

    @Test
    public void aPastedLinkBecomesTheUsersOwn() throws Exception {
        OneKeyTransActivity trans = open("13800110001", "随便看看");
        TextView text = trans.findViewById(R.id.search_text);
        TextView button = trans.findViewById(R.id.search_btn);
        assertEquals("随便看看", text.getText().toString());
        // Text with no link produces only a toast and no call to the stub.
        button.performClick();
        assertEquals("未检测到任何可转链接", ShadowToast.getTextOfLatestToast());

        // Setting the text directly skips the clipboard and gives the converter a jd product URL
        // inside other words.
        text.setText("好物 https://item.jd.com/100099.html 快买");
        button.performClick();
        Backend.await(() -> button.getText().toString().equals("分享"));
        assertEquals("我的链接 https://u.example/13800110001", text.getText().toString());
        JSONObject link = sent.get().getJSONArray("url_arr").getJSONObject(0);
        assertEquals("jd", link.getString("type"));
        assertEquals("https://item.jd.com/100099.html", link.getString("url"));
        LeanCloudServer server = Backend.server();
        // The converted text is also stored as a search_word row whose result field holds it; the
        // check is polled because the row can arrive after the button text changes.
        Backend.await(() -> server.all("search_word").stream().anyMatch(w -> "我的链接 https://u.example/13800110001".equals(w.getString("result"))));
    }

    @Test
    public void aLongDouyinCodeIsSentOnceAsDouyin() throws Exception {
        // The 13-letter code after 抖音 has no URL around it, yet it is detected as a douyin code.
        OneKeyTransActivity trans = open("13800110002", "抖音 看看 AbCdEfGhIjKlM 好物");
        TextView button = trans.findViewById(R.id.search_btn);
        button.performClick();
        Backend.await(() -> button.getText().toString().equals("分享"));
        // Exactly one entry shows the code was not also sent as a second link.
        assertEquals(1, sent.get().getJSONArray("url_arr").size());
        JSONObject code = sent.get().getJSONArray("url_arr").getJSONObject(0);
        assertEquals("dy", code.getString("type"));
        assertEquals("AbCdEfGhIjKlM", code.getString("url"));
    }
}
