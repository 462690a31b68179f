/*
 * Walks the group-buying screens TuanOrderActivity, TuanActivity, TuanBuyActivity and
 * TuaningActivity against a server seeded per test and scripted cloud functions, then checks the
 * tuan_order records written and the texts and toasts shown. buyer logs a phone number in, saves
 * its relation and nickname, and seeds one item and two orders for it. tuans reads back one user's
 * tuan_order records, list forces a layout so rows can be read by index, and page waits for a
 * fragment of a class. The static server field is set by buyer or by Backend.start, so tuans works
 * only after one of them has run.
 */
package com.daltatro.xiami.view.tuan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import cn.leancloud.LCUser;
import standin.leancloud.LeanCloudServer;

/** Group buying: a bought order opens a tuan, another user's open tuan is joined, both show in the tuan orders and the open-tuan list. */
@RunWith(RobolectricTestRunner.class)
public class TuanTest {

    /**
     * Takes alternating keys and values, so kv needs an even length and a String at every even
     * index.
     */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    /**
     * Formats now plus inMs in UTC with milliseconds and a trailing Z; a negative inMs gives a
     * past time.
     */
    static String iso(long inMs) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now().plusMillis(inMs));
    }

    static JSONObject date(long inMs) {
        // The LeanCloud date form, an object of __type "Date" with its iso string.
        return o("__type", "Date", "iso", iso(inMs));
    }

    static LeanCloudServer server;

    static LCUser buyer(String phone, String item) throws Exception {
        // Kept in the static field so tuans can read records after the screens have written them.
        server = Backend.server();
        LCUser me = App.login(phone);
        me.put("relation_id_and_pid", "rel20,pid20");
        me.put("nickname", "h20");
        Backend.result(me.saveInBackground());
        // The item costs 30 with a 5 coupon, giving discount_price 25, and its my_parent_cid_2 of
        // 3 becomes the cid of a tuan opened on it.
        Backend.server().put("item", o("item_id", item, "title", "拼团" + item, "image", "http://img.example/t.jpg", "price", 30.0, "quan_price", 5,
                "discount_price", 25.0, "rate", 10, "item_url", "https://item.taobao.com/item.htm?id=" + item, "my_parent_cid_2", 3, "sell_num", 9, "desc", "d"));
        // Two orders, item + "1" and item + "2", with createdAt 1 and 2 minutes ago, so the "1"
        // order is the newest; both are state 0.
        for (int i = 1; i <= 2; i++) {
            Backend.server().put("order", o("user_id", me.getObjectId(), "item_id", item, "state", 0, "mall", "taobao", "title", "拼团" + item,
                    "taobao_order_id", item + i, "income", 2.0, "createTime", date(0), "createdAt", iso(-60_000 * i)));
        }
        return me;
    }

    static List<JSONObject> tuans(String userId) {
        // Filters all tuan_order records by user_id and keeps their stored order.
        return server.all("tuan_order").stream().filter(t -> userId.equals(t.getString("user_id"))).collect(Collectors.toList());
    }

    static RecyclerView list(View root) {
        RecyclerView list = root.findViewById(R.id.can_content_view);
        // Forces a measure and a layout at 1080 by 1920 so the list has child views for getChildAt
        // to return.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void openJoinAndListTuans() throws Exception {
        LCUser me = buyer("13900020001", "t20a");
        // Rate "20" is what the tuan reward on the item page is worked out from.
        Backend.server().function("getFinalRate", p -> "20");
        Backend.server().function("del_order_2", p -> "ok,5");
        Backend.server().function("del_order", p -> "ok");
        Backend.server().function("tuan_suc", p -> "ok");
        // Another user's open tuan on the same item, in the first category and ending an hour from
        // now; the item page and the first open-tuan page both list it.
        Backend.server().put("tuan_order", o("user_id", "other20", "user_nickname", "别人", "item_id", "t20a", "state", 0, "tuan_id", "tid20",
                "title", "拼团t20a", "price", 30.0, "pin_price", 22.0, "cid", Tools.getInstance().catData.categoryList.get(0).categoryId, "tuan_end_time", date(3600_000)));

        // the user's bought, not yet grouped orders lead to the item's tuan page
        TuanOrderActivity orders = Robolectric.buildActivity(TuanOrderActivity.class).setup().get();
        ((ViewPager) orders.findViewById(R.id.vp_FindFragment_pager)).setCurrentItem(1);
        // setCurrentItem(1) just above shows the not-grouped page, and page waits for its
        // fragment.
        NoTuanOrderFragment noTuan = (NoTuanOrderFragment) page(orders, NoTuanOrderFragment.class);
        // Both orders seeded by buyer must be listed before a row is tapped.
        Backend.await(() -> noTuan.orders.size() == 2);
        list(noTuan.getView()).getChildAt(0).performClick();
        Backend.await(() -> shadowOf(orders).peekNextStartedActivity() != null);
        TuanActivity tuan = (TuanActivity) App.next(orders);
        Backend.await(() -> tuan.orders.size() == 1);
        assertEquals("该商品已开的拼团", ((TextView) tuan.findViewById(R.id.title)).getText().toString());
        // 30 minus the 5 coupon minus a 3.15 reward gives 21.85.
        assertEquals("淘宝价 ¥30.0 - 5元券 - 拼团奖励 3.15元\n= ¥21.85", ((TextView) tuan.findViewById(R.id.tuan_info)).getText().toString());

        // opening a tuan with the newest order
        tuan.findViewById(R.id.tuanBtn).performClick();
        TuanBuyActivity open = (TuanBuyActivity) App.next(tuan);
        Backend.await(() -> open.orderList.size() == 2);
        // Row 0 is the newest order, t20a1, as the record below confirms.
        list(open.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Backend.await(() -> tuans(me.getObjectId()).size() == 1);
        JSONObject opened = tuans(me.getObjectId()).get(0);
        assertEquals("t20a1", opened.getString("order_id"));
        assertEquals(23.7, opened.getDoubleValue("pin_price"), 0.001);
        // cid 3 comes from the item's my_parent_cid_2.
        assertEquals(3, opened.getIntValue("cid"));
        // Tapping the same order a second time ends in the already-joined toast.
        list(open.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Backend.await(() -> "该订单号已经参与团购了".equals(ShadowToast.getTextOfLatestToast()));

        // joining the other user's tuan with the other order
        list(tuan.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Intent join = shadowOf(tuan).getNextStartedActivity();
        // The join intent is built into a new activity by hand, since it was taken from the shadow
        // and not through App.next.
        TuanBuyActivity can = Robolectric.buildActivity(TuanBuyActivity.class, join).setup().get();
        assertEquals("选择参团的订单", ((TextView) can.findViewById(R.id.app_name)).getText().toString());
        Backend.await(() -> can.orderList.size() == 2);
        // Row 1 is t20a2, the order not yet used to open a tuan.
        list(can.findViewById(android.R.id.content)).getChildAt(1).performClick();
        Backend.await(() -> tuans(me.getObjectId()).size() == 2);
        // The joined record is the one with state 3, which tells it apart from the tuan opened
        // above.
        JSONObject joined = tuans(me.getObjectId()).stream().filter(t -> t.getIntValue("state") == 3).findFirst().get();
        assertEquals("tid20", joined.getString("tuan_id"));
        assertEquals("t20a2", joined.getString("order_id"));

        // both show in the user's tuans
        TuanOrderActivity again = Robolectric.buildActivity(TuanOrderActivity.class).setup().get();
        MyTuanFragment mine = (MyTuanFragment) page(again, MyTuanFragment.class);
        Backend.await(() -> mine.tuanOrders.size() == 2);
        // Row 1 shows that one more person is still needed.
        assertEquals("还差1人，剩余", ((TextView) list(mine.getView()).getChildAt(1).findViewById(R.id.info)).getText().toString());

        // the open-tuan list of the first category
        tuan.findViewById(R.id.moreTuan).performClick();
        TuaningActivity tuaning = (TuaningActivity) App.next(tuan);
        TuaningFragment first = (TuaningFragment) page(tuaning, TuaningFragment.class);
        Backend.await(() -> first.tuans.size() == 1);
        list(first.getView()).getChildAt(0).performClick();
        assertEquals(ItemDetailActivity.class.getName(), shadowOf(tuaning).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ordersThatNoLongerQualifyLeaveTheNotGroupedList() throws Exception {
        LCUser me = buyer("13900020008", "t40a");
        TuanOrderActivity orders = Robolectric.buildActivity(TuanOrderActivity.class).setup().get();
        ((ViewPager) orders.findViewById(R.id.vp_FindFragment_pager)).setCurrentItem(1);
        NoTuanOrderFragment noTuan = (NoTuanOrderFragment) page(orders, NoTuanOrderFragment.class);
        Backend.await(() -> noTuan.orders.size() == 2);
        // The orders are set to state 1 straight on the server, so only a fresh load can notice
        // the change.
        server.all("order").stream().filter(o -> me.getObjectId().equals(o.getString("user_id"))).forEach(o -> o.put("state", 1));
        noTuan.onRefresh();
        Backend.await(() -> noTuan.orders.isEmpty());
    }

    static Fragment page(FragmentActivity a, Class<?> cls) throws Exception {
        // Waits until a fragment of the class exists, then returns the first one found.
        Backend.await(() -> a.getSupportFragmentManager().getFragments().stream().anyMatch(cls::isInstance));
        return a.getSupportFragmentManager().getFragments().stream().filter(cls::isInstance).findFirst().get();
    }

    static AVObject item(String id) throws Exception {
        AtomicReference<AVObject> item = new AtomicReference<>();
        // The item is read back through the avoscloud query, and the reference stays null if
        // nothing matches or the query fails.
        new AVQuery<>("item").whereEqualTo("item_id", id).getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject o, AVException e) {
                item.set(o);
            }
        });
        Backend.await(() -> item.get() != null);
        return item.get();
    }

    @Test
    public void anOpenedTuanIsListedAsOpen() throws Exception {
        LCUser me = buyer("13900020003", "t20c");
        Backend.server().function("getFinalRate", p -> "20");
        Backend.server().function("del_order_2", p -> "ok,5");
        // The item object goes in as the "data" extra with type "item".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuanActivity.class).putExtra("data", item("t20c")).putExtra("type", "item");
        TuanActivity tuan = Robolectric.buildActivity(TuanActivity.class, intent).setup().get();
        Backend.await(() -> tuan.findViewById(R.id.tuanBtn).hasOnClickListeners()); // set up once the rate arrives
        tuan.findViewById(R.id.tuanBtn).performClick();
        TuanBuyActivity open = (TuanBuyActivity) App.next(tuan);
        Backend.await(() -> open.orderList.size() == 2);
        list(open.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Backend.await(() -> tuans(me.getObjectId()).size() == 1);

        // A second item page over the same intent lists the tuan this user opened.
        TuanActivity again = Robolectric.buildActivity(TuanActivity.class, intent).setup().get();
        Backend.await(() -> again.orders.size() == 1);
        assertEquals(me.getObjectId(), again.orders.get(0).getString("user_id"));
    }

    @Test
    public void orderingAtTheShopEndsUnpaid() throws Exception {
        LCUser me = buyer("13900020002", "t20b");
        Backend.server().function("set_user_info", p -> "ok");
        // gaoyong_json_v2 echoes the item_id and answers a coupon url and user_type.
        Backend.server().function("gaoyong_json_v2", p -> o("quan_url", "https://uland.taobao.com/x", "user_type", "1", "item_id", p.getString("item_id")));
        AVObject item = item("t20b");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuanBuyActivity.class).putExtra("isKaiTuan", true).putExtra("item_id", "t20b").putExtra("data", item);
        ActivityController<TuanBuyActivity> c = Robolectric.buildActivity(TuanBuyActivity.class, intent).setup();
        c.get().findViewById(R.id.tuanBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Backend.await(() -> "请先安装淘宝".equals(ShadowToast.getTextOfLatestToast()));
        // Pausing and resuming the activity brings up the dialog whose negative button reads
        // unpaid.
        c.pause().resume();
        Button unpaid = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("未付款", unpaid.getText().toString());
        unpaid.performClick();
        // Choosing unpaid writes no tuan_order for this user.
        assertTrue(tuans(me.getObjectId()).isEmpty());
    }

    @Test
    public void aSearchItemsTuanCountsItsTkRate() throws Exception {
        App.login("13900020004");
        Backend.server().put("search_item", o("item_id", "t20d", "title", "拼团t20d", "price", 30.0, "quan_price", 5, "discount_price", 25.0, "tkRate", 20,
                "item_url", "https://item.taobao.com/item.htm?id=t20d"));
        AtomicReference<AVObject> item = new AtomicReference<>();
        new AVQuery<>("search_item").whereEqualTo("item_id", "t20d").getFirstInBackground(new GetCallback<AVObject>() {
            @Override
            public void done(AVObject o, AVException e) {
                item.set(o);
            }
        });
        Backend.await(() -> item.get() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuanActivity.class).putExtra("data", item.get()).putExtra("type", "search_item");
        TuanActivity tuan = Robolectric.buildActivity(TuanActivity.class, intent).setup().get();
        assertEquals("淘宝价 ¥30.0 - 5元券 - 拼团奖励 3.15元\n= ¥21.85", ((TextView) tuan.findViewById(R.id.tuan_info)).getText().toString());
    }

    @Test
    public void anOrderAlreadyInATuanEndsTheLoadingWithItsToast() throws Exception {
        LCUser me = buyer("13900020005", "t20e");
        // An existing record for t20e1 makes the tap on that order hit the already-joined check.
        server.put("tuan_order", o("user_id", me.getObjectId(), "item_id", "t20e", "order_id", "t20e1", "state", 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuanBuyActivity.class).putExtra("isKaiTuan", true).putExtra("item_id", "t20e").putExtra("data", item("t20e"));
        TuanBuyActivity open = Robolectric.buildActivity(TuanBuyActivity.class, intent).setup().get();
        Backend.await(() -> open.orderList.size() == 2);
        list(open.findViewById(android.R.id.content)).getChildAt(0).performClick();
        Backend.await(() -> "该订单号已经参与团购了".equals(ShadowToast.getTextOfLatestToast()));
        App.hudGone();
    }

    @Test
    public void joiningATuanEndsTheLoading() throws Exception {
        LCUser me = buyer("13900020006", "t20f");
        Backend.server().function("getFinalRate", p -> "20");
        Backend.server().function("del_order", p -> "ok");
        Backend.server().function("tuan_suc", p -> "ok");
        // Another user's open tuan on t20f, the only row the item page lists.
        server.put("tuan_order", o("user_id", "other20f", "user_nickname", "别人", "item_id", "t20f", "state", 0, "tuan_id", "tid20f",
                "title", "拼团t20f", "price", 30.0, "pin_price", 22.0, "tuan_end_time", date(3600_000)));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TuanActivity.class).putExtra("data", item("t20f")).putExtra("type", "item");
        TuanActivity tuan = Robolectric.buildActivity(TuanActivity.class, intent).setup().get();
        Backend.await(() -> tuan.orders.size() == 1);
        list(tuan.findViewById(android.R.id.content)).getChildAt(0).performClick();
        TuanBuyActivity can = (TuanBuyActivity) App.next(tuan);
        Backend.await(() -> can.orderList.size() == 2);
        list(can.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // The join ends in the success toast and leaves exactly one record for this user.
        Backend.await(() -> "参团成功，确认收货后才有奖励哦～".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, tuans(me.getObjectId()).size());
        App.hudGone();
    }

    static boolean mens(Fragment f) {
        // Matches the TuaningFragment whose list holds t20g tuans, the page for the cid 2 tuans
        // seeded below.
        return f instanceof TuaningFragment && ((TuaningFragment) f).tuans.stream().anyMatch(t -> "t20g".equals(t.getString("item_id")));
    }

    @Test
    public void theOpenTuanListPagesOnPastTuansOfTheSamePriceOnce() throws Exception {
        server = Backend.start();
        // 22 open tuans in cid 2 with the same price, pin_price and price_order_key, so a price
        // sort cannot tell them apart.
        for (int i = 0; i < 22; i++) {
            server.put("tuan_order", o("user_id", "other20g", "item_id", "t20g", "state", 0, "cid", 2, "title", "拼团t20g" + i, "price", 30.0, "pin_price", 22.0,
                    "price_order_key", "99999020300101000000", "tuan_end_time", date(3600_000)));
        }
        TuaningActivity tuaning = Robolectric.buildActivity(TuaningActivity.class).setup().get();
        ((ViewPager) tuaning.findViewById(R.id.vp_FindFragment_pager)).setCurrentItem(1);
        Backend.await(() -> tuaning.getSupportFragmentManager().getFragments().stream().anyMatch(TuanTest::mens));
        TuaningFragment men = (TuaningFragment) tuaning.getSupportFragmentManager().getFragments().stream().filter(TuanTest::mens).findFirst().get();
        // Child 1 of the refresh layout is treated as its spinner and watched for the load to
        // finish.
        View spinner = ((ViewGroup) men.getView().findViewById(R.id.refresh)).getChildAt(1);
        // Tapping jiage reloads the list, and the wait on the spinner lets that load end.
        men.getView().findViewById(R.id.jiage).performClick();
        Backend.await(() -> spinner.getVisibility() == View.GONE);
        // The first page holds 20 of the 22.
        assertEquals(20, men.tuans.size());
        // Two pull-ups in a row, asking for the same next page twice.
        men.onLoadMore();
        men.onLoadMore();
        Backend.await(() -> men.tuans.size() >= 22);
        // 30 more rounds of 10 ms give a late duplicate page time to be listed before counting.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // 22 distinct ids and 22 rows together mean each tuan is listed once and none twice.
        assertEquals(22, men.tuans.stream().map(AVObject::getObjectId).distinct().count());
        assertEquals(22, men.tuans.size());
    }
}
