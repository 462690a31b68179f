/*
 * Tests for the channel pages that the home tiles open: Taobao, moments, Douyin, JD, PDD and
 * Vipshop. Each test first sets the backend's cloud-function answers or stored rows, then builds
 * the page. list() waits for the page's first list to fill, and open() clicks a row's left goods
 * and pops the intent that started. The PDD and Vipshop tests also record the parameters each
 * request sent, to check channel, order and page index.
 */
package com.daltatro.xiami.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.view.dy.DyActivity;
import com.daltatro.xiami.view.moments.CircleFragment;
import com.daltatro.xiami.view.moments.MomentsActivity;
import org.robolectric.RuntimeEnvironment;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.jd.JdNewFragment;
import com.daltatro.xiami.view.pdd.PDDDetailFragment;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.pdd.PDDNewDetailFragment;
import com.daltatro.xiami.view.pdd.PddActivity;
import com.daltatro.xiami.view.taobao.TaobaoActivity;
import com.daltatro.xiami.view.taobao.TaobaoNewFragment;
import com.daltatro.xiami.view.vip.VipActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;
import com.daltatro.xiami.view.vip.VipNewFragment;

import cn.leancloud.LCUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The channel pages the home tiles open: each lists its goods from its cloud function and opens a goods' detail. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPagesTest {

    /** Opens {@code page} as its tile does and returns its first list once it holds {@code rows} rows (or more: short lists page on by themselves). */
    static RecyclerView list(Class<? extends FragmentActivity> page, Class<?> first, int rows) throws Exception {
        // The page is built with an empty Intent, so it starts with no extras.
        FragmentActivity a = Robolectric.buildActivity(page, new Intent()).setup().get();
        // HomeTabsTest.fragment returns null when no fragment of that class exists, so a wrong
        // class fails here with a NullPointerException.
        RecyclerView list = HomeTabsTest.fragment(a, first).getView().findViewById(R.id.can_content_view);
        Backend.await(() -> list.getAdapter().getItemCount() >= rows);
        return list;
    }

    /** Clicks the left goods of row {@code row} and returns what it started. */
    static Intent open(RecyclerView list, int row) {
        HomeTabsTest.holder(list, row).itemView.findViewById(R.id.left_cell).performClick();
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    @Test
    public void taobaoListsNewGoods() throws Exception {
        // Answers with three items in a className/serverData object shape. Their createdAt days
        // run 3, 2 and 1, so h10tb0 is the newest.
        Backend.start().function("get_tb_items", p -> {
            com.alibaba.fastjson.JSONArray a = new com.alibaba.fastjson.JSONArray();
            for (int i = 0; i < 3; i++) {
                a.add("{\"className\":\"item\",\"serverData\":{\"objectId\":\"h10tb" + i + "\",\"item_id\":\"h10tb" + i + "\",\"title\":\"淘货" + i
                        + "\",\"price\":9.9,\"createdAt\":\"2026-01-0" + (3 - i) + "T00:00:00.000Z\"}}");
            }
            return a.toJSONString();
        });
        // Four rows are the three goods plus one other item. Row 1 holds h10tb0, the newest, which
        // the detail intent must carry.
        RecyclerView list = list(TaobaoActivity.class, TaobaoNewFragment.class, 4);
        HomeTabsTest.holder(list, 1).itemView.performClick();
        Intent detail = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("h10tb0", detail.getStringExtra("item_id"));
    }

    @Test
    public void momentsListsTheLatestPosts() throws Exception {
        Backend.start().put("hdk_jxdp", new JSONObject().fluentPut("content", "晒单h10").fluentPut("sola_image", "http://127.0.0.1:1/s.jpg").fluentPut("item_id", "h10m1"));
        RecyclerView list = list(MomentsActivity.class, CircleFragment.class, 1);
        assertEquals("晒单h10", ((TextView) HomeTabsTest.holder(list, 0).itemView.findViewById(R.id.desc)).getText().toString());
    }

    @Test
    public void aMomentsPostWithOnePictureCopiesItsCommand() throws Exception {
        LCUser user = App.login("13900001011");
        user.put("relation_id_and_pid", "rel_h10_1");
        user.put("is_tb_auth", 2);
        Backend.result(user.saveInBackground());
        // itempic is a JSON array holding a single URL, the one-picture case this test covers.
        Backend.server().put("hdk_jxdp", new JSONObject().fluentPut("content", "晒单h10b").fluentPut("itempic", "[\"http://127.0.0.1:1/one.jpg\"]")
                .fluentPut("title", "h10单图").fluentPut("item_id", "h10m2").fluentPut("price", 30).fluentPut("itemendprice", 20).fluentPut("quan_price", 10));
        Backend.server().function("gaoyong_json_v2", p -> new JSONObject().fluentPut("quan_url", "https://uland.taobao.com/h10").fluentPut("user_type", "1"));
        // The command is returned only when the request carries the post's one picture. The copied
        // text therefore also proves the image was sent.
        Backend.server().function("get_taokouling", p -> "http://127.0.0.1:1/one.jpg".equals(p.getString("image")) ? "￥h10code￥" : "no");
        RecyclerView list = list(MomentsActivity.class, CircleFragment.class, 1);
        HomeTabsTest.holder(list, 0).itemView.findViewById(R.id.tkl).performClick();
        ClipboardManager clipboard = (ClipboardManager) list.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy happens after backend calls, so the test polls until the clipboard holds a
        // clip.
        Backend.await(clipboard::hasPrimaryClip);
        assertEquals("0h10单图\n---------------\n￥h10code￥", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void douyinTileOpensTheActivityPageInDouyin() throws Exception {
        App.login("13900001010");
        Backend.server().function("douyin_api", p -> new JSONObject().fluentPut("code", 200)
                .fluentPut("data", new JSONObject().fluentPut("dy_deeplink", "snssdk1128://act/" + p.getString("activity_id"))).toJSONString());
        PackageInfo dy = new PackageInfo();
        dy.packageName = "com.ss.android.ugc.aweme";
        // The Douyin package is registered as installed, so the page follows its app path and
        // starts the deeplink.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(dy);
        DyActivity page = Robolectric.buildActivity(DyActivity.class).setup().get();
        page.findViewById(R.id.go_tb).performClick();
        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity below
        // still finds it.
        Backend.await(() -> shadowOf(page).peekNextStartedActivity() != null);
        assertEquals("snssdk1128://act/7208154716478685497", shadowOf(page).getNextStartedActivity().getDataString());
    }

    @Test
    public void jdListsGoods() throws Exception {
        // Goods are named after the requested page. For page "1" the four goods are 京东10 to 京东13,
        // and row 1's left cell opens 京东10.
        Backend.start().function("jd_api_v2", p -> HomeTabsTest.goods("京东" + p.getString("page"), 4));
        Intent detail = open(list(JdActivity.class, JdNewFragment.class, 3), 1);
        assertEquals(JdItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("京东10"));
    }

    @Test
    public void pddListsGoods() throws Exception {
        Backend.start().function("pdd_api", p -> HomeTabsTest.goods("拼多多", 4));
        Intent detail = open(list(PddActivity.class, PDDNewDetailFragment.class, 3), 1);
        assertEquals(PDDItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("拼多多0"));
    }

    @Test
    public void pddShowsTheLastOfAnOddNumberOfGoodsAlone() throws Exception {
        // Only offset "0" returns goods, three of them. With two goods per row, row 1 holds 拼多多0
        // and 拼多多1 and row 2 holds 拼多多2 alone.
        Backend.start().function("pdd_api", p -> HomeTabsTest.goods("拼多多", "0".equals(p.getString("offset")) ? 3 : 0));
        RecyclerView list = list(PddActivity.class, PDDNewDetailFragment.class, 3);
        View row = HomeTabsTest.holder(list, 2).itemView;
        assertTrue(((TextView) row.findViewById(R.id.left_cell).findViewById(R.id.title)).getText().toString().contains("拼多多2"));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.right_cell).getVisibility());
    }

    @Test
    public void pddPagesAskForTheOrderChosen() throws Exception {
        LCUser user = App.login("13900040007");
        user.put("pdd_auth", 1);
        // pdd_auth is saved before the page is built, so the page starts as an authorised user.
        Backend.result(user.saveInBackground());
        // The server handler may add entries on another thread while the test reads, so the list
        // is thread-safe.
        List<String> asked = new CopyOnWriteArrayList<>();
        Backend.server().function("pdd_api", p -> {
            asked.add(p.getString("channel_type") + ":" + p.getString("order_by"));
            return HomeTabsTest.goods("拼多多", "0".equals(p.getString("offset")) ? 20 : 0);
        });
        FragmentActivity a = Robolectric.buildActivity(PddActivity.class, new Intent()).setup().get();
        ((ViewPager) a.findViewById(R.id.vp_FindFragment_pager)).setCurrentItem(1);
        PddFragment old = new PddFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, old).commitNow();
        // Each page class is paired with the channel_type it must send. For PDDDetailFragment the
        // expected request after changeOrder("6") is "4:6".
        Object[][] pages = {{PDDNewDetailFragment.class, "1"}, {PDDDetailFragment.class, "4"}, {PddFragment.class, "1"}};
        for (Object[] page : pages) {
            Fragment f = HomeTabsTest.fragment(a, (Class<?>) page[0]);
            RecyclerView list = f.getView().findViewById(R.id.can_content_view);
            Backend.await(() -> list.getAdapter().getItemCount() >= 2);
            // Clearing here makes only the requests sent after changeOrder count.
            asked.clear();
            // Called by reflection because the three fragment classes share no declared type with
            // changeOrder.
            f.getClass().getMethod("changeOrder", String.class).invoke(f, "6");
            Backend.await(() -> asked.contains(page[1] + ":6"));
        }
    }

    @Test
    public void vipListsGoods() throws Exception {
        Backend.start().function("vip_api", p -> HomeTabsTest.goods("唯品", 4));
        Intent detail = open(list(VipActivity.class, VipNewFragment.class, 3), 1);
        assertEquals(VipItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("唯品0"));
    }

    /** Lets the page the list asked for come back. */
    static void settle() throws InterruptedException {
        // Thirty rounds each give 10 ms of main-looper time and 10 ms of real time, so both the
        // backend thread and the UI progress.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void vipReloadAsksForTheFirstPageAgain() throws Exception {
        List<String> pages = new CopyOnWriteArrayList<>();
        Backend.start().function("vip_api", p -> {
            // Requests for other channels, made by the page's other tabs, get four goods and are
            // not recorded.
            if (!"1".equals(p.getString("channelType"))) return HomeTabsTest.goods("唯品精选", 4);
            pages.add(p.getString("pageindex"));
            // Page indexes 1 and 2 return four goods each. Index 3 and beyond return "[]", so the
            // list ends after page 2.
            return Integer.parseInt(p.getString("pageindex")) < 3 ? HomeTabsTest.goods("唯品" + p.getString("pageindex") + "-", 4) : "[]";
        });
        FragmentActivity a = Robolectric.buildActivity(VipActivity.class, new Intent()).setup().get();
        VipNewFragment first = (VipNewFragment) HomeTabsTest.fragment(a, VipNewFragment.class);
        // Page 2 is asked for without any scroll, because the first page is short.
        Backend.await(() -> pages.contains("2"));
        settle();
        first.onLoadMore();
        Backend.await(() -> pages.contains("3"));
        settle();
        // The count before the refresh marks where its request lands. The entry at that index must
        // be page "1".
        int asked = pages.size();
        first.onRefresh();
        Backend.await(() -> pages.size() > asked);
        assertEquals("1", pages.get(asked));
    }
}
