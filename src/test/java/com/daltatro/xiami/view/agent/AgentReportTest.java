/*
 * Opens the earnings report from the Me tab, then the friends list and one friend's report, and
 * checks the figures each screen shows. The user and the friends are stored on the shared server
 * with fields from figures. Login and the lookup of views and dialogs use the helpers of
 * AgentOrderTest.
 */
package com.daltatro.xiami.view.agent;

import static com.daltatro.xiami.view.agent.agentOrder.AgentOrderTest.dialog;
import static com.daltatro.xiami.view.agent.agentOrder.AgentOrderTest.fromMe;
import static com.daltatro.xiami.view.agent.agentOrder.AgentOrderTest.iso;
import static com.daltatro.xiami.view.agent.agentOrder.AgentOrderTest.login;
import static com.daltatro.xiami.view.agent.agentOrder.AgentOrderTest.obj;
import static com.daltatro.xiami.view.agent.agentOrder.AgentOrderTest.row;
import static com.daltatro.xiami.view.agent.agentOrder.AgentOrderTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.agent.agentUser.MyFriendsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;

import cn.leancloud.LCUser;

/** The earnings report of the user (from the Me tab), and the friends list with each friend's report. */
@RunWith(RobolectricTestRunner.class)
public class AgentReportTest {

    /**
     * Returns key and value pairs for obj or login. Pending cash, total cash and today's order
     * count vary; today's cash is 1.25 and this month's orders are 6. agent_time is a LeanCloud
     * Date of now.
     */
    static Object[] figures(double pending, double total, int todayOrders) {
        return new Object[]{"agent_e_cash", pending, "agent_total_cash", total, "agent_today_order_num", todayOrders, "agent_today_e_cash", 1.25, "agent_this_month_order_num", 6,
                "agent_time", obj("__type", "Date", "iso", iso(Instant.now()))};
    }

    static String shown(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void reportShowsTheUsersFiguresAndExplainsThem() throws Exception {
        // A pending value of -2 is expected to show as 0.00, while 12.5 shows as 12.50.
        login("13800150011", figures(-2, 12.5, 3));
        Activity a = fromMe(R.id.report_btn);
        assertEquals(AgentReportActivity.class, a.getClass());
        assertEquals("0.00", shown(a, R.id.agent_e_cash));
        assertEquals("12.50", shown(a, R.id.agent_total_cash));
        assertEquals("1.25", shown(a, R.id.today_e_cash));
        assertEquals("3", shown(a, R.id.today_order_num));
        // Tapping desc1 opens the dialog that explains the pending amount.
        a.findViewById(R.id.desc1).performClick();
        assertTrue(dialog("待到账金额").isShowing());
    }

    @Test
    public void friendsListOpensAFriendsReport() throws Exception {
        LCUser me = login("13800150012", "invite_num", 2);
        JSONObject old = obj(figures(5, 7, 2));
        // This friend belongs to the user, has four friends and level 2, and was created one
        // second before the second friend.
        old.putAll(obj("username", "h15f1", "nickname", "老友", "parent_user_id", me.getObjectId(), "agent_lv", 2, "invite_num", 4, "createdAt", "2024-01-01T00:00:01.000Z"));
        Backend.server().put("_User", old);
        Backend.server().put("_User", obj("username", "h15f2", "nickname", "新友", "parent_user_id", me.getObjectId(), "agent_lv", 1, "is_elite", 1,
                "createdAt", "2024-01-01T00:00:02.000Z"));
        // This user belongs to another parent, so it must not appear in the list.
        Backend.server().put("_User", obj("username", "h15f3", "parent_user_id", "someone"));
        MyFriendsActivity a = (MyFriendsActivity) fromMe(R.id.agent_user);
        // The header shows the user's own invite_num, which is 2.
        assertEquals("总好友数：2", text(a.getWindow().getDecorView(), R.id.invite_num));
        RecyclerView list = a.findViewById(R.id.can_content_view);
        Backend.await(() -> list.getAdapter().getItemCount() == 2);
        // The friend created later comes first. Its is_elite flag gives the elite label even
        // though its level is 1.
        assertEquals("新友", text(row(list, 0), R.id.userName));
        assertEquals("精英合伙人", text(row(list, 0), R.id.level));
        View cell = row(list, 1);
        assertEquals("高级合伙人", text(cell, R.id.level));
        assertEquals("好友数：4", text(cell, R.id.invite_num));
        // The 6 comes from agent_this_month_order_num in figures.
        assertEquals("本月出单数：6", text(cell, R.id.order_num));

        // Tapping opens that friend's report with the figures stored for them: 5, 7 and 2.
        cell.findViewById(R.id.vp).performClick();
        Activity report = App.next(a);
        assertEquals(UserAgentReportActivity.class, report.getClass());
        assertEquals("5.00", shown(report, R.id.agent_e_cash));
        assertEquals("7.00", shown(report, R.id.agent_total_cash));
        assertEquals("2", shown(report, R.id.today_order_num));
    }
}
