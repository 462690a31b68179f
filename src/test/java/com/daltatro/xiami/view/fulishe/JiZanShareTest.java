/*
 * Uses a WeChat user whose invite_id is 171011, and answers get_normal_short_url with a fixed
 * short link while keeping the request. JiZanActivity's first share finds no poster loaded, so it
 * shows an error toast and starts nothing. The test then hands the screen a bitmap, and the
 * moments share starts WeChat's timeline screen with the invite id in its text.
 */
package com.daltatro.xiami.view.fulishe;

import static com.daltatro.xiami.view.me.InviteTest.canShare;
import static com.daltatro.xiami.view.me.MissionTest.toast;
import static com.daltatro.xiami.view.me.MissionTest.wxUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cn.leancloud.LCUser;

/** JiZan's invite share: its poster's fixed address can't be reached here, so the first share reports the failure; a poster the screen holds is shared. */
@RunWith(RobolectricTestRunner.class)
public class JiZanShareTest {

    @Test
    public void theShareReportsAnUnloadedPosterAndSharesAHeldOne() throws Exception {
        LCUser me = wxUser("13900017101", "invite_id", 171011);
        // Keeps the parameters of the latest short-link request so the long URL can be checked.
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("get_normal_short_url", p -> {
            asked.set(p);
            return "https://s.example/h17j";
        });
        canShare();
        JiZanActivity screen = Robolectric.buildActivity(JiZanActivity.class).setup().get();
        screen.findViewById(R.id.share_to_wx).performClick();
        Backend.await(() -> "生成推广图出错，请重试 或 联系客服".equals(toast()));
        // The long URL sent for shortening ends in the user's objectId, even though the share then
        // fails.
        assertTrue(asked.get().getString("normal_url").endsWith(me.getObjectId()));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Assigning shareBitmap directly skips the poster download, which the failed first share
        // showed does not succeed here.
        screen.shareBitmap = Bitmap.createBitmap(750, 1700, Bitmap.Config.ARGB_8888);
        screen.findViewById(R.id.wx_circle).performClick();
        Backend.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
        // The invite id appears wrapped in asterisks in the shared text.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("*171011*"));
    }
}
