/*
 * Seeds an xmzk_code mission whose mission_json carries a share type, a title and a 1000×1900
 * picture, then opens ShareMissionActivity with activity_code 17006. Once the share title shows, a
 * WeChat share must start WeChat's image-share screen with a stream attached. The long URL sent
 * for shortening must end with the user's objectId, and the poster must keep the picture's width.
 */
package com.daltatro.xiami.view.fulishe;

import static com.daltatro.xiami.view.me.InviteTest.canShare;
import static com.daltatro.xiami.view.me.InviteTest.picture;
import static com.daltatro.xiami.view.me.MissionTest.wxUser;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import cn.leancloud.LCUser;

/** The share mission's poster: its picture stamped with the user's invite QR code and shared. */
@RunWith(RobolectricTestRunner.class)
public class MissionPosterTest {

    @Test
    public void theMissionPictureIsStampedWithTheInviteLinkAndShared() throws Exception {
        LCUser me = wxUser("13900017006");
        // mission_json is stored as a JSON string; the activity_id 17006 is what the screen's
        // "activity_code" extra "17006" looks up.
        Backend.server().put("xmzk_code", new JSONObject().fluentPut("activity_id", 17006).fluentPut("title", "h17 分享任务")
                .fluentPut("mission_json", new JSONObject().fluentPut("share_type", 1).fluentPut("share_title", "h17 share")
                        .fluentPut("share_image", picture(1000, 1900)).toJSONString()));
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("get_normal_short_url", p -> {
            asked.set(p);
            return "https://s.example/h17m";
        });
        canShare();
        ShareMissionActivity page = Robolectric.buildActivity(ShareMissionActivity.class, new Intent().putExtra("activity_code", "17006")).setup().get();
        // The share title appears only after the mission has loaded, and the share tap needs it
        // loaded.
        Backend.await(() -> "h17 share".equals(((TextView) page.findViewById(R.id.share_title)).getText().toString()));

        page.findViewById(R.id.share_to_wx).performClick();
        Backend.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", share.getComponent().getClassName());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(asked.get().getString("normal_url").endsWith(me.getObjectId()));
        // A poster 1000 wide means the stamped poster kept the mission picture's width; the height
        // is not checked.
        assertEquals(1000, page.shareBitmap.getWidth());
    }
}
