/*
 * Each test starts the app with consent stored, sends it to the background, puts text on the
 * clipboard and brings it back. It then checks what MainActivity does with that text. An activity
 * code or an invite id is acted on and the clipboard emptied. A link or plain text brings a dialog
 * whose positive button opens a detail or search screen. A failed lookup ends with a toast and the
 * loading overlay closed. Server replies are registered before start, so they are in place
 * whenever the app asks.
 */
package com.daltatro.xiami;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.ClipBoardUtil;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.search.SearchResultActivity;
import com.tencent.mmkv.MMKV;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The clipboard the app reads when it comes back to the foreground. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    /**
     * Held across start and back, so the second can drive the lifecycle of the MainActivity the
     * first built.
     */
    private ActivityController<MainActivity> main;

    /** A later start up to MainActivity with its clipboard read. */
    private MainActivity start() throws Exception {
        Backend.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("hwsq", Context.MODE_PRIVATE).edit().putBoolean("sp_privacy", true).commit();
        Tools.getInstance().isStart = false;
        ActivityController<LoadActivity> load = Robolectric.buildActivity(LoadActivity.class).setup();
        // LoadActivity's start of MainActivity is first peeked and then taken. LoadActivity is
        // torn down, and MainActivity is built from that same intent, extras included.
        Backend.await(() -> shadowOf(load.get()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(load.get()).getNextStartedActivity();
        load.pause().stop().destroy();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the tasks MainActivity posted for up to one second before any test changes the
        // clipboard.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.get();
    }

    /** The app sent to the background, {@code clip} copied, the app brought back. */
    private void back(String clip) {
        main.pause().stop();
        ((ClipboardManager) main.get().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", clip));
        main.restart().resume();
        // Runs the work the resume posted, which is where the returned clipboard text gets
        // handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anActivityCodeOpensItsLink() throws Exception {
        // The xmzk_code record carries the number found in the copied text, and its url leads to
        // the item detail with id 8801.
        Backend.server().put("xmzk_code", new JSONObject().fluentPut("activity_id", 51234).fluentPut("url", "tb_detail:8801"));
        MainActivity main = start();
        back("快来&51234&领券");
        Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("8801", item.getStringExtra("item_id"));
        // The clipboard is emptied once the code has been handled.
        assertEquals("", ClipBoardUtil.paste(main));
    }

    @Test
    public void anInviteIdIsKeptForTheSignUp() throws Exception {
        MainActivity main = start();
        // The digits between the asterisks end up under xmzk_invite_id in the xmzk MMKV store.
        back("邀请码*80123*");
        assertEquals("80123", MMKV.mmkvWithID("xmzk").getString("xmzk_invite_id", ""));
        assertEquals("", ClipBoardUtil.paste(main));
    }

    @Test
    public void otherTextOffersToLookItUp() throws Exception {
        // jd_api answers two kinds of call. The GET_ITEM_ID call gets code 0 and the id; any other
        // call gets item data whose title embeds the goods_id it was sent. A title ending in
        // 100088 therefore shows that the id travelled through both calls.
        Backend.server().function("jd_api", p -> "GET_ITEM_ID".equals(p.getString("api_type"))
                ? "{\"code\":0,\"item_id\":\"100088\"}" : "{\"itemData\":{\"title\":\"京东" + p.getString("goods_id") + "\"}}");
        MainActivity main = start();
        back("看看这个 https://item.jd.com/100088.html 不错");
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        guide.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Backend.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(JdItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("京东100088", JSONObject.parseObject(detail.getStringExtra("data")).getString("title"));

        // Text with surrounding spaces and no link leads to a search whose keyword is trimmed. No
        // wait is needed here, because the search screen is started once the main looper is idle.
        back("  保温杯 ");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("保温杯", search.getStringExtra("keyword"));
    }

    @Test
    public void aKuaishouCodeWithoutAnItemEndsTheLoadingWithTheToast() throws Exception {
        // A code 500 reply carries no item. The test waits for the toast and then checks that the
        // overlay has been dismissed.
        Backend.server().function("kuaishou_api", p -> "{\"code\":500}");
        start();
        back("快手 ##AbCdEfGhIjKlMnO## 看看");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> ShadowToast.showedToast("没返现"));
        App.hudGone();
    }
}
