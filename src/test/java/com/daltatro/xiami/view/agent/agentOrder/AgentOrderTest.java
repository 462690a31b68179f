/*
 * Tests the agent order screens opened from the Me tab: the user's orders with paging and
 * deletion, friends' orders, group orders, team orders, the JD help share, lost-order claims,
 * order search and the legacy second-level list. Orders are rows that order puts on the shared
 * server, with createdAt spread over seconds of 2024 so the list order is known. Cloud functions
 * record or answer what the screens ask for. The static helpers here for login, JSON building,
 * list rows and dialogs are also used by AgentReportTest.
 */
package com.daltatro.xiami.view.agent.agentOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.me.GetOrder;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicReference;

import cn.leancloud.LCUser;
import me.majiajie.pagerbottomtabstrip.PageNavigationView;
import standin.leancloud.LeanCloudServer;

/** The orders screen (from the Me tab) with its tabs and actions, the order search, and the legacy order lists. */
@RunWith(RobolectricTestRunner.class)
public class AgentOrderTest {

    @After
    public void configOff() {
        // showDouble lives on the Tools singleton and outlives a test, so it is turned off after
        // each one.
        Tools.getInstance().showDouble = false;
    }

    /** Logs in the phone user, stored first with these fields and an account 30 days old. */
    public static LCUser login(String phone, Object... fields) throws Exception {
        // Caller fields go in first, so the username, phone and createdAt added next replace any
        // the caller gave.
        JSONObject u = obj(fields);
        u.putAll(obj("username", phone, "mobilePhoneNumber", phone, "createdAt", iso(Instant.now().minus(30, ChronoUnit.DAYS))));
        Backend.server().put("_User", u);
        return App.login(phone);
    }

    public static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        // Reads kv as key and value pairs. An odd count throws ArrayIndexOutOfBoundsException, a
        // non-String key throws ClassCastException, and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    public static String iso(Instant t) {
        // After truncation to milliseconds, Instant.toString omits a zero fraction, as in
        // 2024-01-01T00:00:01Z, which the replace turns into 2024-01-01T00:00:01.000Z. A non-zero
        // fraction such as .250Z already has three digits and does not match.
        return t.truncatedTo(ChronoUnit.MILLIS).toString().replaceAll("(\\d\\d:\\d\\d:\\d\\d)Z", "$1.000Z");
    }

    /** Stores an order of the user in {@code cls}, created {@code s} seconds into 2024. */
    static JSONObject order(String cls, String userId, int s, Object... fields) throws Exception {
        // The order number is 3150000 followed by s, so s = 5678 gives 31500005678, and a larger s
        // means a newer order. The defaults cover the fields the screens read.
        JSONObject o = obj("user_id", userId, "taobao_order_id", "3150000" + s, "title", "t" + s, "mall", "taobao",
                "state", 0, "is_del", 0, "pay", 10, "income", 1, "createdAt", iso(Instant.parse("2024-01-01T00:00:00Z").plusSeconds(s)));
        // Caller fields override the defaults, for example is_del 1 or a null mall.
        o.putAll(obj(fields));
        // The returned row carries the objectId the server assigned, which a test compares later.
        return Backend.server().put(cls, o);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a load the list started on its own (the list's end came into view) come back. */
    static void settle() throws InterruptedException {
        // Runs the looper and real time together for about 300 ms. It is a fixed wait because the
        // test has no result to poll for.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The app started, the Me tab chosen and the view tapped; the screen it opens. */
    public static Activity fromMe(int id) throws Exception {
        MainActivity main = App.main();
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        // Child 4 of the bottom navigation is the Me tab; its page views are found only after the
        // tab is chosen and the looper has run.
        idle();
        main.findViewById(id).performClick();
        return App.next(main);
    }

    static RecyclerView list(FragmentActivity a, Class<? extends Fragment> page) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            // Returns the first fragment of that class, so a screen holding two of the same class
            // gives the first.
            if (page.isInstance(f)) return f.getView().findViewById(R.id.can_content_view);
        }
        throw new AssertionError(page);
    }

    static RecyclerView host(FragmentActivity a, Fragment f) {
        // commitNow adds the fragment at once, so its view exists when the list is looked up.
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return f.getView().findViewById(R.id.can_content_view);
    }

    public static View row(RecyclerView list, int at) {
        // Scrolling, measuring and laying out at 1080 by 1920 binds a view holder for that
        // position; without these steps the lookup returns null.
        list.scrollToPosition(at);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(at).itemView;
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The showing dialog with this title (MainActivity's own popups may show above it). */
    public static AlertDialog dialog(String title) {
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Keeps the last matching dialog, so the newest of several with the same title wins;
            // returns null if none is showing.
            if (d instanceof AlertDialog && d.isShowing() && title.equals(shadowOf((AlertDialog) d).getTitle().toString())) found = (AlertDialog) d;
        }
        return found;
    }

    /** Picks an item of the list dialog, then types into the input dialog it opens and confirms. */
    static void enter(String list, int item, String text) {
        // The item index picks the action, and the input dialog's title must match for the typed
        // text to land.
        shadowOf(dialog(list)).clickOnItem(item);
        idle();
        AlertDialog input = dialog("填写订单号");
        ((EditText) shadowOf(input).getView()).setText(text);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void myOrdersPageOnAndADeletedOrderLeavesTheList() throws Exception {
        LCUser me = login("13800150001");
        // Stores 25 orders of the user, at seconds 0 to 24; the deleted order and the other user's
        // order must be left out.
        for (int s = 0; s < 25; s++) order("agent_order", me.getObjectId(), s);
        order("agent_order", me.getObjectId(), 30, "is_del", 1);
        order("agent_order", "someone", 31);
        LeanCloudServer server = Backend.server();
        // Marks the order named by order_id as deleted, so the next load skips it.
        server.function("del_agent_order", p -> {
            for (JSONObject o : server.all("agent_order")) {
                if (o.getString("objectId").equals(p.getString("order_id"))) o.put("is_del", 1);
            }
            return "ok";
        });
        AgentOrderActivity a = (AgentOrderActivity) fromMe(R.id.agent_order);
        RecyclerView list = list(a, MyAgentOrderFragment.class);
        // The first page holds 20 orders, newest first, so t24 leads.
        Backend.await(() -> list.getAdapter().getItemCount() == 20);
        assertEquals("t24", text(row(list, 0), R.id.itemTitle));
        assertEquals("付款：¥10.00\n返现：¥1", text(row(list, 0), R.id.income));
        // Bringing the last row into view loads the second page with the remaining 5, ending with
        // t0.
        list.scrollToPosition(19);
        Backend.await(() -> list.getAdapter().getItemCount() == 25);
        assertEquals("t0", text(row(list, 24), R.id.itemTitle));

        row(list, 0).findViewById(R.id.delete).performClick();
        idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The delete confirmation is an androidx AlertDialog, which dialog does not find, so
            // its positive button is pressed here.
            if (d instanceof androidx.appcompat.app.AlertDialog && d.isShowing()) ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Backend.await(() -> "已删除".equals(ShadowToast.getTextOfLatestToast()));
        // After t24 is deleted, the list reloads its first page of 20, now led by t23.
        Backend.await(() -> list.getAdapter().getItemCount() == 20 && "t23".equals(text(row(list, 0), R.id.itemTitle)));
    }

    @Test
    public void friendOrdersGroupOrdersAndTeamOrdersShowTheUsersRows() throws Exception {
        LCUser me = login("13800150002");
        // The order at s = 1 has state 1, the one at s = 2 is private, and the one at s = 3
        // belongs to someone else.
        order("next_agent_order", me.getObjectId(), 1, "state", 1);
        order("next_agent_order", me.getObjectId(), 2, "is_private", 1);
        order("next_agent_order", "someone", 3);
        Backend.server().put("wxq_order", obj("user_id", me.getObjectId(), "order_id", "777_1-2", "title", "w", "order_state", 2, "income", 3));
        order("next_agent_order_3", me.getObjectId(), 4);
        AgentOrderActivity a = (AgentOrderActivity) fromMe(R.id.agent_order);
        RecyclerView friends = list(a, NextAgentOrderFragment.class);
        Backend.await(() -> friends.getAdapter().getItemCount() == 2);
        // The private order at s = 2 is the newest, so it comes first, with its title hidden, no
        // delete control and only the income line.
        View hidden = row(friends, 0);
        assertEquals("已隐藏", text(hidden, R.id.itemTitle));
        assertEquals(View.INVISIBLE, hidden.findViewById(R.id.delete).getVisibility());
        assertEquals("返现：¥1", text(hidden, R.id.income));
        // Waits out the load the list starts when its end comes into view, so that load does not
        // land after the filter and change the count.
        settle();
        ((View) friends.getParent().getParent()).findViewById(R.id.suc).performClick();
        // The suc filter keeps only the order with state 1, which is t1.
        Backend.await(() -> friends.getAdapter().getItemCount() == 1);
        assertEquals("t1", text(row(friends, 0), R.id.itemTitle));

        ((com.google.android.material.tabs.TabLayout) a.findViewById(R.id.tab_FindFragment_title)).getTabAt(2).select();
        idle();
        RecyclerView group = list(a, WxqOrderFragment.class);
        Backend.await(() -> group.getAdapter().getItemCount() == 1);
        // Only the part of order_id before the underscore, 777, is shown, and order_state 2 gives
        // the state text asserted.
        assertEquals("777", text(row(group, 0), R.id.orderId));
        assertEquals("状态：退货，奖励退回", text(row(group, 0), R.id.state));

        // The fragment is hosted directly, and its rows come from next_agent_order_3.
        RecyclerView team = host(a, new TeamAgentOrderFragment());
        Backend.await(() -> team.getAdapter().getItemCount() == 1);
        assertEquals("t4", text(row(team, 0), R.id.itemTitle));
    }

    @Test
    public void aJdOrderSharesItsHelpLinkAfterStoringTheItemPicture() throws Exception {
        LCUser me = login("13800150003", "agent_total_order_num", 5, "wx_union_id", "union_13800150003");
        Tools.getInstance().showDouble = true;
        // A JD order with an empty image makes the help flow look up the item picture first.
        JSONObject o = order("agent_order", me.getObjectId(), 1, "mall", "jd", "item_id", "10086", "image", "");
        Backend.server().function("jd_api", p -> "{\"code\":200,\"itemData\":{\"title\":\"jd\",\"image\":\"https://img.example/" + p.getString("goods_id") + ".jpg\"}}");
        AtomicReference<JSONObject> picture = new AtomicReference<>();
        Backend.server().function("set_jd_order_image", p -> {
            picture.set(p);
            return "ok";
        });
        Backend.server().function("get_help_double_url2", p -> "https://help.example/" + p.getString("order_id"));
        AgentOrderActivity a = (AgentOrderActivity) fromMe(R.id.agent_order);
        // WeChat is installed after the screen opens but before the tap.
        PackageInfo wx = new PackageInfo();
        wx.packageName = "com.tencent.mm";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wx);
        RecyclerView list = list(a, MyAgentOrderFragment.class);
        Backend.await(() -> list.getAdapter().getItemCount() == 1);
        View help = row(list, 0).findViewById(R.id.double_vp);
        assertEquals(View.VISIBLE, help.getVisibility());
        // With showDouble on and the user's agent_total_order_num at 5, the help control shows
        // with this tip.
        assertEquals("可再助力3次至0元", text(row(list, 0), R.id.double_tip2));

        help.performClick();
        // The tap is expected to fetch the picture through jd_api and store it with
        // set_jd_order_image. It then copies the share text and shows this toast.
        Backend.await(() -> "分享文案已经复制".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("https://img.example/10086.jpg", picture.get().getString("image"));
        assertEquals(o.getString("objectId"), picture.get().getString("order_id"));
    }

    @Test
    public void anOrderWithoutAMallShowsNoHelpAndATapOpensNothing() throws Exception {
        LCUser me = login("13800150007", "agent_total_order_num", 5);
        Tools.getInstance().showDouble = true;
        // mall is stored as null, so the order has no shop to open.
        order("agent_order", me.getObjectId(), 1, "mall", null, "item_id", "10086");
        AgentOrderActivity a = (AgentOrderActivity) fromMe(R.id.agent_order);
        RecyclerView list = list(a, MyAgentOrderFragment.class);
        Backend.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.double_vp).getVisibility());

        row(list, 0).performClick();
        idle();
        // No activity is started, so the tap on an order without a mall is ignored.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void aLostOrderIsClaimedAndAnEmptyNumberIsRefused() throws Exception {
        LCUser me = login("13800150004");
        AtomicReference<JSONObject> asked = new AtomicReference<>();
        Backend.server().function("get_lost_order", p -> {
            asked.set(p);
            return 1;
        });
        AgentOrderActivity a = (AgentOrderActivity) fromMe(R.id.agent_order);
        a.findViewById(R.id.lost).performClick();
        idle();
        // Item 1 asks for a number. An empty number is refused with a toast before get_lost_order
        // is called.
        enter("找回订单", 1, "");
        assertEquals("不是正确的订单号", ShadowToast.getTextOfLatestToast());
        assertNull(asked.get());

        a.findViewById(R.id.lost).performClick();
        idle();
        enter("找回订单", 1, "1234567890123");
        Backend.await(() -> "已经帮您找回，请刷新".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(me.getObjectId(), asked.get().getString("user_id"));
        assertEquals("1234567890123", asked.get().getString("order_id"));

        a.findViewById(R.id.lost).performClick();
        idle();
        // Item 0 opens the GetOrder screen instead of asking for a number.
        shadowOf(dialog("找回订单")).clickOnItem(0);
        assertTrue(App.next(a) instanceof GetOrder);
    }

    @Test
    public void searchingAnOrderNumberFindsTheUsersOrders() throws Exception {
        LCUser me = login("13800150005");
        order("agent_order", me.getObjectId(), 5678, "title", "mine");
        // This order has the same number but another user's id, so the search must not find it.
        // The user's order at s = 1 has a different number.
        order("agent_order", "someone", 5678, "title", "theirs");
        order("agent_order", me.getObjectId(), 1);
        order("next_agent_order", me.getObjectId(), 5678, "title", "friend");
        order("next_agent_order_2", me.getObjectId(), 5678, "title", "second");
        AgentOrderActivity a = (AgentOrderActivity) fromMe(R.id.agent_order);
        a.findViewById(R.id.find).performClick();
        idle();
        // 31500005678 is the number that order gives for s = 5678.
        enter("查找订单", 1, "31500005678");
        FindAgentOrderActivity f = (FindAgentOrderActivity) App.next(a);
        RecyclerView mine = list(f, FindMyAgentOrderFragment.class);
        Backend.await(() -> mine.getAdapter().getItemCount() == 1);
        assertEquals("mine", text(row(mine, 0), R.id.itemTitle));
        RecyclerView friends = list(f, FindNextAgentOrderFragment.class);
        Backend.await(() -> friends.getAdapter().getItemCount() == 1);
        assertEquals("friend", text(row(friends, 0), R.id.itemTitle));

        FindNext2AgentOrderFragment second = new FindNext2AgentOrderFragment();
        // The number is set directly on the fragment's field before it is hosted.
        second.taobao_order_id = "31500005678";
        RecyclerView seconds = host(f, second);
        Backend.await(() -> seconds.getAdapter().getItemCount() == 1);
        assertEquals("second", text(row(seconds, 0), R.id.itemTitle));
    }

    @Test
    public void legacySecondLevelOrdersListAndPage() throws Exception {
        LCUser me = login("13800150006");
        // 35 rows make a first page of 30 and leave 5 for the next load.
        for (int s = 0; s < 35; s++) order("next_agent_order_2", me.getObjectId(), s);
        AgentOrderActivity a = (AgentOrderActivity) fromMe(R.id.agent_order);
        RecyclerView list = host(a, new Next2AgentOrderFragment());
        Backend.await(() -> list.getAdapter().getItemCount() == 30);
        list.scrollToPosition(29);
        Backend.await(() -> list.getAdapter().getItemCount() == 35);
        assertEquals("t0", text(row(list, 34), R.id.itemTitle));
    }
}
