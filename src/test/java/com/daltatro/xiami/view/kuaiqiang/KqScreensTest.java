/*
 * Drives the flash-sale screens on Robolectric against goods seeded into the hdk_kq table, one row
 * per hour slot. seed fills the slots. openShown finds the slot page the user currently sees,
 * waits for its list, taps the first row and returns the detail screen that tap starts. The two
 * tests then check buying from a current slot and setting a reminder on a later one.
 */
package com.daltatro.xiami.view.kuaiqiang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.leancloud.LeanCloudServer;

/** The flash-sale screens (KqActivity, KqHomeFragment) list each slot's hdk_kq goods; KqItemDetail shows one, buys or reminds. */
@RunWith(RobolectricTestRunner.class)
public class KqScreensTest {

    /** Seeds a goods of each slot from {@code from} to {@code to}. */
    static void seed(String name, int from, int to) throws Exception {
        // The backend is started before the rows are put, and both bounds are inclusive, so
        // seed(name, 13, 13) writes a single row.
        Backend.start();
        for (int h = from; h <= to; h++) {
            // start_time uses the LeanCloud Date shape (__type plus iso), and material_info is
            // stored as a JSON string, not as a nested object.
            Backend.server().put("hdk_kq", new JSONObject().fluentPut("hour_type", h).fluentPut("shorttitle", "【" + name + h + "】").fluentPut("desc", "文案" + h)
                    .fluentPut("image", "http://127.0.0.1:1/p.jpg").fluentPut("item_url", "https://item.taobao.com/item.htm?id=1").fluentPut("discount_price", 9.9)
                    .fluentPut("quan_price", 5).fluentPut("item_desc", "好").fluentPut("sell_num", "12").fluentPut("rate", 20).fluentPut("main_video_cover", "/v.jpg")
                    .fluentPut("start_time", new JSONObject().fluentPut("__type", "Date").fluentPut("iso", "2097-01-02T00:00:00.000Z"))
                    .fluentPut("material_info", new JSONObject().fluentPut("seckill_content", new JSONArray().fluentAdd(new JSONObject().fluentPut("img", "m").fluentPut("text", "素材" + h))).toJSONString()));
        }
    }

    /** Opens row 0 of the slot page shown and returns the KqItemDetail it starts. */
    static KqItemDetail openShown(FragmentManager fm, Activity host, String title) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        KqDetailFragment shown = null;
        for (Fragment f : fm.getFragments()) {
            // Keeps the last fragment flagged user-visible. If none is, shown stays null and the
            // getView call below fails the test.
            if (f instanceof KqDetailFragment && f.getUserVisibleHint()) shown = (KqDetailFragment) f;
        }
        RecyclerView list = shown.getView().findViewById(R.id.can_content_view);
        Backend.await(() -> list.getAdapter().getItemCount() > 0);
        // Idles the looper again so the list lays out its rows, since findViewByPosition returns
        // null for a row not yet laid out.
        shadowOf(Looper.getMainLooper()).idle();
        TextView t = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.title);
        // Seeded titles are wrapped in 【】, so the row is matched with contains, while the detail's
        // app_name must equal the name plus the hour without the brackets.
        assertTrue(t.getText().toString().contains(title + shown.hourType));
        list.getLayoutManager().findViewByPosition(0).performClick();
        KqItemDetail d = (KqItemDetail) App.next(host);
        assertEquals(title + shown.hourType, ((TextView) d.findViewById(R.id.app_name)).getText().toString());
        return d;
    }

    @Test
    public void kqActivityListsTheCurrentSlotAndItsDetailBuys() throws Exception {
        seed("h19a快", 6, 10); // today's slots, one of them the current
        KqActivity a = Robolectric.buildActivity(KqActivity.class).setup().get();
        KqItemDetail d = openShown(a.getSupportFragmentManager(), a, "h19a快");
        d.findViewById(R.id.buy).performClick();
        // Buying from the flash-sale detail hands over to the general item detail screen.
        assertEquals(ItemDetailActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void kqHomeFragmentListsTomorrowsSlotAndItsDetailSetsAReminder() throws Exception {
        App.login("13900001901");
        seed("h19a明", 13, 13);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        KqHomeFragment home = new KqHomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        ((ViewPager) home.getView().findViewById(R.id.vp_FindFragment_pager)).setCurrentItem(12);
        // Only slot 13 is seeded, so the title checks in openShown pass only if the page at index
        // 12 shows hourType 13.
        KqItemDetail d = openShown(home.getChildFragmentManager(), host, "h19a明");
        assertEquals("明日开抢", ((TextView) d.findViewById(R.id.state)).getText().toString());
        d.findViewById(R.id.tixing).performClick();
        LeanCloudServer server = Backend.server();
        // The reminder is written to the tixing table asynchronously, and its content must carry
        // the seeded slot title.
        Backend.await(() -> server.all("tixing").stream().anyMatch(t -> t.getString("content").contains("h19a明13")));
        assertEquals("已设置", ((TextView) d.findViewById(R.id.tixing)).getText().toString());
    }
}
