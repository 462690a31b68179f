/*
 * Opens ShareMissionActivity by activity code and waits for it to create the user's mission_order
 * and set is_in_mission. MainActivity's Me tab must then show the mission's title, and tapping it
 * opens the mission screen again. There the state reads as unfinished, and the prize button
 * refuses with a toast until the task is done.
 */
package com.daltatro.xiami.view.fulishe;

import static com.daltatro.xiami.view.me.MissionTest.idle;
import static com.daltatro.xiami.view.me.MissionTest.toast;
import static com.daltatro.xiami.view.me.MissionTest.user;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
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

import cn.leancloud.LCUser;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import standin.leancloud.LeanCloudServer;

/** The share mission, with a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class ShareMissionTest {

    @Test
    public void aShareMissionOrderIsCreatedAndThenFollowedFromTheMeTab() throws Exception {
        LCUser me = user("13900016203");
        LeanCloudServer server = Backend.server();
        // put returns the stored object with its objectId, which the order's activity_id must
        // match, rather than the numeric activity_id 16203.
        JSONObject mission = server.put("xmzk_code", new JSONObject().fluentPut("activity_id", 16203).fluentPut("title", "h16 分享任务")
                .fluentPut("mission_json", "{\"share_type\":1,\"share_title\":\"分享到朋友圈\",\"prize_btn\":\"领取奖励\"}"));
        ShareMissionActivity byCode = Robolectric.buildActivity(ShareMissionActivity.class,
                new Intent().putExtra("activity_code", "16203")).setup().get();
        Backend.await(() -> server.all("mission_order").stream().anyMatch(o -> me.getObjectId().equals(o.getString("user_id"))));
        assertEquals(mission.getString("objectId"), server.all("mission_order").stream().filter(o -> me.getObjectId().equals(o.getString("user_id")))
                .findFirst().get().getString("activity_id"));
        // The user object's is_in_mission flag turns 1, and the screen title shows the mission's
        // title.
        Backend.await(() -> me.getInt("is_in_mission") == 1 && "h16 分享任务".equals(((TextView) byCode.findViewById(R.id.app_name)).getText().toString()));

        MainActivity main = App.main();
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        // Lets the tab switch and the tab's loading work run.
        idle();
        TextView title = main.findViewById(R.id.share_mission_title);
        Backend.await(() -> "h16 分享任务".equals(title.getText().toString()));
        main.findViewById(R.id.share_mission_vp).performClick();
        ShareMissionActivity screen = (ShareMissionActivity) App.next(main);
        TextView share = screen.findViewById(R.id.share_title);
        Backend.await(() -> "分享到朋友圈".equals(share.getText().toString()));
        assertEquals("活动状态：未完成", ((TextView) screen.findViewById(R.id.state)).getText().toString());
        // landBtn is pressed while the mission is still unfinished, so it only shows a toast.
        screen.findViewById(R.id.landBtn).performClick();
        assertEquals("完成任务后，才能领取哦~", toast());
    }
}
