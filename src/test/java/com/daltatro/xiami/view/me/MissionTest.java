/*
 * Exercises the missions tab (tab 3) and the screens it leads to, with a backend whose cloud
 * functions are replaced per test by lambdas. The lambdas record their parameters and return a
 * fixed answer, so each test can check who was paid and with what. Static helpers log a user in
 * with fields written straight onto the server's user row, mark WeChat as installed and bound, and
 * find views by exact text. Another helper scrolls a mission list to a titled cell and taps it.
 * The reward-video ad's ready flag is static, so it is cleared after every test.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.anythink.rewardvideo.api.ATRewardVideoAutoAd;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.widget.MissionData;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import cn.leancloud.LCUser;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import standin.leancloud.LeanCloudServer;

/** The missions tab (tab 3) and the screens it opens, with a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class MissionTest {

    @After
    public void noAd() {
        // The flag outlives a test, so clearing it keeps one test's ready ad from leaking into the
        // next.
        ATRewardVideoAutoAd.setTestReady(false);
    }

    /** Logs the phone user in with the given fields stored on its server record. */
    public static LCUser user(String phone, Object... fields) throws Exception {
        LCUser me = App.login(phone);
        // Writes the fields straight into the stored _User row of the new login. Fields alternate
        // key and value, so an odd count throws on the missing value.
        for (JSONObject u : Backend.server().all("_User")) {
            if (u.getString("objectId").equals(me.getObjectId())) {
                for (int i = 0; i < fields.length; i += 2) u.put((String) fields[i], fields[i + 1]);
            }
        }
        // Fetches so the local LCUser sees the fields just written on the server.
        Backend.result(me.fetchInBackground());
        return me;
    }

    /** A WeChat-bound user on a device with WeChat. */
    public static LCUser wxUser(String phone, Object... fields) throws Exception {
        // Installs the WeChat package, then stores wx_union_id on the user and saves it.
        install("com.tencent.mm");
        LCUser me = user(phone, fields);
        me.put("wx_union_id", "union_" + phone);
        Backend.result(me.saveInBackground());
        return me;
    }

    public static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // One placeholder signature is enough for the shadow package manager to list the package
        // as installed.
        info.signatures = new Signature[] {new Signature("00")};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Whether the dialog shows a view with exactly this text. */
    public static boolean shows(Dialog d, String text) {
        // Null when no dialog has been shown yet, so the check returns false instead of throwing.
        return d != null && find(d.getWindow().getDecorView(), text) != null;
    }

    public static View find(View v, String text) {
        // Depth-first search. EditText is a TextView, so searching for the empty string finds the
        // first empty input, which is how the invite tests reach the code field.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Scrolls the list (header row first) to the mission and taps its cell. */
    static void tap(RecyclerView list, List<MissionData> missions, String title) {
        int i = 0;
        while (!missions.get(i).title.equals(title)) i++;
        // Adapter position is index + 1 because position 0 is the header row. For example, the
        // third mission, index 2, is tapped at position 3. Scrolling and idling bind its holder
        // before the lookup.
        list.scrollToPosition(i + 1);
        idle();
        list.findViewHolderForAdapterPosition(i + 1).itemView.findViewById(R.id.mission_cell_vp).performClick();
        idle();
    }

    static MissionFragment missionTab(MainActivity main) {
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(3)).performClick();
        // Idles so the tab switch completes before the fragment is read from Tools.
        idle();
        return Tools.getInstance().missionFragment;
    }

    static RecyclerView list(MissionFragment f) {
        return f.getView().findViewById(R.id.can_content_view);
    }

    @Test
    public void listShowsTheMissionsAndTheDailySignInPaysOnce() throws Exception {
        LCUser me = user("13900016001", "score", 4321);
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        LeanCloudServer server = Backend.server();
        // Records the call and sets qiandao_days to 1 on the caller's server row, so the user
        // reads 1 after the app refreshes it.
        server.function("qiandao_7", p -> {
            asked.set(p);
            for (JSONObject u : server.all("_User")) {
                if (u.getString("objectId").equals(p.getString("user_id"))) u.put("qiandao_days", 1);
            }
            return "ok";
        });
        MainActivity main = App.main();
        MissionFragment f = missionTab(main);
        RecyclerView list = list(f);
        // Position 0 is the header, holding the score and the sign-in bar. The stored score of
        // 4321 shows as 4321.
        TextView score = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.score_num);
        assertEquals("4321", score.getText().toString());
        assertEquals("the streak bar runs over the eight labelled sections 0..7", 7, ((SeekBar) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.qd_progress)).getMax());
        String[] titles = {"填邀请码奖励1元", "邀好友 得红包", "查看省钱攻略", "看视频赚金币", "走路赚金币", "返现送红包券"};
        for (String t : titles) {
            assertTrue(t, f.missionArr.stream().anyMatch(m -> m.title.equals(t)));
        }

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.qiandao_btn).performClick();
        // The one-day streak in the dialog and the recorded user_id show the sign-in reached
        // qiandao_7 for this user.
        Backend.await(() -> shows(ShadowDialog.getLatestDialog(), "已经连续签到1天"));
        assertEquals(me.getObjectId(), asked.get().getString("user_id"));
        assertEquals(1, me.getInt("qiandao_days"));
    }

    @Test
    public void aWatchedRewardVideoPaysTheScore() throws Exception {
        wxUser("13900016002");
        AtomicReference<JSONObject> paid = new AtomicReference<>();
        Backend.server().function("video_score2", p -> {
            paid.set(p);
            return 100;
        });
        // Grants the permissions the video path checks before it plays.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MissionFragment f = missionTab(App.main());

        tap(list(f), f.missionArr, "看视频赚金币");
        // With no ad ready the tap only toasts, and video_score2 is never called.
        Backend.await(() -> "视频还没准备好，请稍等几秒再尝试".equals(toast()));
        assertNull(paid.get());

        // Once the ad reports ready, the watch completes and the 100 returned by video_score2
        // appears in the toast.
        ATRewardVideoAutoAd.setTestReady(true);
        tap(list(f), f.missionArr, "看视频赚金币");
        Backend.await(() -> "奖励100金币".equals(toast()));
        assertNotNull(paid.get());
    }

    @Test
    public void anInviteCodeRewardsOnceAndTheInviteMissionsOpenTheirScreens() throws Exception {
        // The friend's invite_id, 160016, is the number the pasted message carries between its two
        // asterisks.
        JSONObject friend = Backend.server().put("_User", new JSONObject().fluentPut("username", "h16friend").fluentPut("invite_id", 160016));
        LCUser me = wxUser("13900016003");
        AtomicReference<JSONObject> settled = new AtomicReference<>();
        Backend.server().function("invite_friend_suc_new", p -> {
            settled.set(p);
            return 1;
        });
        MainActivity main = App.main();
        MissionFragment f = missionTab(main);

        tap(list(f), f.missionArr, "填邀请码奖励1元");
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(popup.getWindow().getDecorView(), "")).setText("复制这条信息*160016*打开APP");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(() -> "已奖励1元".equals(toast()));
        // The settlement gets the friend's objectId and the user's, and a wx_invite_user row must
        // link the two.
        assertEquals(friend.getString("objectId"), settled.get().getString("friend_id"));
        assertEquals(me.getObjectId(), settled.get().getString("user_id"));
        assertTrue(Backend.server().all("wx_invite_user").stream().anyMatch(o -> me.getObjectId().equals(o.getString("user_id"))
                && friend.getString("objectId").equals(o.getString("invite_user_id"))));
        // Once rewarded, the invite-code mission leaves the list.
        assertFalse(f.missionArr.stream().anyMatch(m -> m.title.equals("填邀请码奖励1元")));

        tap(list(f), f.missionArr, "邀好友 得红包");
        assertEquals(Invite2Activity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        tap(list(f), f.missionArr, "邀好友关注小鹿公众号");
        assertEquals(InviteWechatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void walkingStepsTurnIntoScore() throws Exception {
        LCUser me = wxUser("13900016004");
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("steps_to_score2", p -> {
            asked.set(p);
            return "{\"code\":0}";
        });
        MainActivity main = App.main();
        MissionFragment f = missionTab(main);
        tap(list(f), f.missionArr, "走路赚金币");
        RunActivity run = (RunActivity) App.next(main);
        LeanCloudServer server = Backend.server();
        // Opening RunActivity must write a run_info row for this user, so the test waits for that
        // before reading the count.
        Backend.await(() -> server.all("run_info").stream().anyMatch(o -> me.getObjectId().equals(o.getString("user_id"))));
        assertEquals("0个", ((TextView) run.findViewById(R.id.invite_num)).getText().toString());

        run.findViewById(R.id.exchange_steps_btn).performClick();
        // The exchange button calls steps_to_score2 with this user's objectId.
        Backend.await(() -> asked.get() != null);
        assertEquals(me.getObjectId(), asked.get().getString("user_id"));
    }

    @Test
    public void aStepSharePosterThatFailsToDownloadEndsTheLoadingWithTheToast() throws Exception {
        wxUser("13900016006");
        // The short-url function answers, but the poster download fails, so the screen must end
        // its loading and show the error toast.
        Backend.server().function("get_normal_short_url", p -> "https://s.example/run");
        RunActivity run = Robolectric.buildActivity(RunActivity.class).setup().get();
        run.findViewById(R.id.step_share_btn).performClick();
        Backend.await(() -> "生成推广图出错，请重试 或 联系客服".equals(toast()));
        App.hudGone();
    }

    @Test
    public void legacyMissionScreenPaysAWatchedVideo() throws Exception {
        wxUser("13900016005");
        Backend.server().function("video_score", p -> 200);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        ATRewardVideoAutoAd.setTestReady(true);
        MissionActivity screen = Robolectric.buildActivity(MissionActivity.class).setup().get();
        // The legacy screen loads its missions from a query, so the tap waits until the list is
        // filled.
        Backend.await(() -> screen.missions.size() > 0);

        // tap counts a header row at position 0 here too.
        tap(screen.findViewById(R.id.can_content_view), screen.missions, "看视频赚金币");
        Backend.await(() -> "奖励200金币".equals(toast()));
    }

    @Test
    public void legacyMissionScreenRefusesACodeWithLettersBetweenTheStars() throws Exception {
        wxUser("13900016006");
        MissionActivity screen = Robolectric.buildActivity(MissionActivity.class).setup().get();
        Backend.await(() -> screen.missions.stream().anyMatch(m -> m.title.equals("填邀请码奖励1元")));
        tap(screen.findViewById(R.id.can_content_view), screen.missions, "填邀请码奖励1元");
        AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(popup.getWindow().getDecorView(), "")).setText("复制这条信息*abcde*打开APP");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(() -> "邀请码不正确".equals(toast()));
    }

    @Test
    public void theRefreshButtonEndsTheLoadingOverlay() throws Exception {
        wxUser("13900016007");
        MissionFragment f = missionTab(App.main());
        f.getView().findViewById(R.id.refresh_btn).performClick();
        // The click shows the loading dialog at once, and the dialog must close when the refresh
        // ends.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        Backend.await(() -> !hud.isShowing());
    }

    @Test
    public void centDetailPageShowsTheNewestItemsOfItsType() throws Exception {
        Backend.start();
        Backend.server().put("cent_items", new JSONObject().fluentPut("type", 1).fluentPut("title", "h16 cent item"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MissionCentDetailFragment page = new MissionCentDetailFragment();
        // type is set before the page is added, because it picks which items the page lists.
        page.type = 1;
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        // Marks the page as shown. The page is added without a pager, so this is set by hand.
        page.setUserVisibleHint(true);
        RecyclerView list = page.getView().findViewById(R.id.can_content_view);
        Backend.await(() -> list.getAdapter().getItemCount() > 0);
    }
}
