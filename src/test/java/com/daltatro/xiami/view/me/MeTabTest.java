/*
 * Checks the profile tab (tab 4) of the main screen in three states. Logged out, the login-only
 * entries route to LoginView2 and the rest open their own screens. Logged in, with profile fields
 * and a pending share mission stored on the backend, the fields show as formatted text and each
 * entry opens its screen. With 25 stored notices, the notice list loads a page of 20 and then the
 * remaining 5. The helpers open the tab, click an entry and name the started activity's class, or
 * read a text view.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.agent.AgentReportActivity;
import com.daltatro.xiami.view.agent.agentOrder.AgentOrderActivity;
import com.daltatro.xiami.view.agent.agentUser.MyFriendsActivity;
import com.daltatro.xiami.view.fulishe.ShareMissionActivity;
import com.daltatro.xiami.view.fulishe.XmCouponActivity;
import com.daltatro.xiami.view.jfb.AwardRecordActivity;
import com.daltatro.xiami.view.jiukuai.SelItemWeb;
import com.daltatro.xiami.view.login.GetCash;
import com.daltatro.xiami.view.login.LoginView2;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

import cn.leancloud.LCUser;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;

/** Tab 4, "我": the user's profile and balances, and the entries it opens, the login-only ones through the login gate. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    /**
     * Clicks the fifth tab and runs pending main-looper work. It then drains the started-activity
     * queue so later checks see only intents from their own clicks, and returns the fragment's
     * root view.
     */
    private static View open(MainActivity main) {
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return Tools.getInstance().meFragment.getView();
    }

    /**
     * Returns the class name of the activity the click started. If nothing was started, next is
     * null and the call throws, which fails the test.
     */
    private static String opens(MainActivity main, View me, int entry) {
        me.findViewById(entry).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    private static String text(View me, int id) {
        return ((TextView) me.findViewById(id)).getText().toString();
    }

    @Test
    public void loggedOutTheEntriesAskForTheLogin() throws Exception {
        // Logged out before App.main, so the tab is built in its logged-out state.
        LCUser.logOut();
        MainActivity main = App.main();
        View me = open(main);
        assertEquals(View.VISIBLE, me.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, me.findViewById(R.id.user_info).getVisibility());
        // With no user the balance reads 0.0.
        assertEquals("0.0", text(me, R.id.agent_cash_num));
        // Each of these seven entries needs a user, so each click must start LoginView2 instead of
        // its own screen.
        for (int entry : new int[]{R.id.me_vp, R.id.cash_record, R.id.hbq_vp, R.id.notify_btn, R.id.get_agnet_cash, R.id.agent_order, R.id.mini}) {
            assertEquals(LoginView2.class.getName(), opens(main, me, entry));
        }
        // These three entries open without a login.
        assertEquals(SettingActivity.class.getName(), opens(main, me, R.id.sys_btn));
        assertEquals(FavouriteActivity.class.getName(), opens(main, me, R.id.fulijin));
        assertEquals(HistoryActivity.class.getName(), opens(main, me, R.id.history_btn));
    }

    @Test
    public void theUserSeesProfileBalancesAndEntries() throws Exception {
        LCUser user = App.login("13914029001");
        user.put("nickname", "小米粒");
        user.put("invite_id", 802233);
        user.put("agent_cash", 12.5);
        user.put("agent_total_cash", 30.25);
        user.put("is_in_mission", 1);
        // Backend.result waits for the save, so the fields are on the server before the tab loads
        // them.
        Backend.result(user.saveInBackground());
        JSONObject order = new JSONObject();
        order.put("user_id", user.getObjectId());
        order.put("title", "分享任务");
        order.put("state", 1);
        // A mission order of this user with state 1. The tab must show it with its title and 审核中.
        Backend.server().put("mission_order", order);

        MainActivity main = App.main();
        View me = open(main);
        // The mission state comes from a query, so the test waits for it before reading the other
        // fields.
        Backend.await(() -> text(me, R.id.share_mission_state).equals("审核中"));
        assertEquals("小米粒", text(me, R.id.user_name));
        // Shows the formatting: invite_id 802233 gets the 邀请码： prefix, agent_cash 12.5 shows bare,
        // and agent_total_cash 30.25 is wrapped as 累计已返：30.25 元.
        assertEquals("邀请码：802233", text(me, R.id.state));
        assertEquals("12.5", text(me, R.id.agent_cash_num));
        assertEquals("累计已返：30.25 元", text(me, R.id.user_lv));
        assertEquals("分享任务", text(me, R.id.share_mission_title));

        // Logged in, me_vp starts no activity.
        me.findViewById(R.id.me_vp).performClick();
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals(AwardRecordActivity.class.getName(), opens(main, me, R.id.cash_record));
        // The balance number itself opens the award record too.
        assertEquals(AwardRecordActivity.class.getName(), opens(main, me, R.id.agent_cash_num));
        assertEquals(XmCouponActivity.class.getName(), opens(main, me, R.id.hbq_vp));
        assertEquals(Invite2Activity.class.getName(), opens(main, me, R.id.invite_btn));
        assertEquals(AgentReportActivity.class.getName(), opens(main, me, R.id.report_btn));
        assertEquals(GetCash.class.getName(), opens(main, me, R.id.get_agnet_cash));
        assertEquals(AgentOrderActivity.class.getName(), opens(main, me, R.id.agent_order));
        assertEquals(MyFriendsActivity.class.getName(), opens(main, me, R.id.agent_user));
        assertEquals(ShareMissionActivity.class.getName(), opens(main, me, R.id.share_mission_vp));
        assertEquals(OneKeyTransActivity.class.getName(), opens(main, me, R.id.mini));
        me.findViewById(R.id.md_vp).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(SelItemWeb.class.getName(), web.getComponent().getClassName());
        // The web entry passes the shop url with the user's objectId appended as user_id, under
        // the websiteUrl extra.
        assertEquals("https://shop.example/mdbuy?user_id=" + user.getObjectId(), web.getStringExtra("websiteUrl"));
    }

    @Test
    public void noticesListThroughTheNotifyEntry() throws Exception {
        LCUser user = App.login("13914029002");
        for (int i = 0; i < 25; i++) {
            JSONObject n = new JSONObject();
            n.put("user_id", user.getObjectId());
            n.put("content", "n" + i);
            // Each notice is one second later than the one before, so creation order is fixed. The
            // replace call turns the Instant text into the millisecond form ending .000Z.
            n.put("createdAt", Instant.parse("2024-01-01T00:00:00Z").plusSeconds(i).toString().replace("Z", ".000Z"));
            Backend.server().put("notify", n);
        }
        MainActivity main = App.main();
        open(main).findViewById(R.id.notify_btn).performClick();
        Activity notify = App.next(main);
        RecyclerView list = notify.findViewById(R.id.can_content_view);
        // The first page holds 20 of the 25 notices. Scrolling to the last row, position 19, loads
        // the next page, which adds the remaining 5.
        Backend.await(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        Backend.await(() -> list.getAdapter().getItemCount() == 25);
    }

    /** As RecordsTest's pull-up case: the SDK's queries run on the calling thread, so two loads of one page would land together. */
    @Test
    public void aPullUpDuringALoadAddsTheNoticesOnce() throws Exception {
        LCUser user = App.login("13914029004");
        for (int i = 0; i < 25; i++) {
            Backend.server().put("notify", new JSONObject().fluentPut("user_id", user.getObjectId()).fluentPut("content", "n" + i)
                    .fluentPut("createdAt", Instant.parse("2024-01-01T00:00:00Z").plusSeconds(i).toString().replace("Z", ".000Z")));
        }
        // Trampoline runs io-scheduled work at once on the calling thread, so each onLoadMore runs
        // its query synchronously. The finally block resets it so later tests get the normal io
        // scheduler.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try {
            NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class).setup().get();
            RecyclerView list = notify.findViewById(R.id.can_content_view);
            Backend.await(() -> list.getAdapter().getItemCount() == 20);
            // Two pull-ups for the same page. A duplicated second page would give 30 rows (20 + 5
            // + 5), so the count must settle at exactly 25.
            notify.onLoadMore();
            notify.onLoadMore();
            Backend.await(() -> list.getAdapter().getItemCount() >= 25);
            assertEquals(25, list.getAdapter().getItemCount());
        } finally {
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
    }
}
