/*
 * Drives SubClassActivity through Robolectric against a server whose getHdkSuperSearch function
 * each test scripts, then reads the rows and titles of its RecyclerView. goods builds replies
 * whose titles carry the request's sort and min_id, so a listed title shows which request filled
 * that row. open registers the handler, counts every call and launches the screen with a
 * searchword extra. The tests cover a sort tapped while a load-more reply is pending, a refresh
 * replacing the rows, and the header, the listing and the tap through to ItemDetailActivity.
 */
package com.daltatro.xiami.view.superclass;

import static com.daltatro.xiami.view.me.OldMeScreensTest.left;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/** SubClassActivity searches its word through getHdkSuperSearch, lists the goods and opens one. */
@RunWith(RobolectricTestRunner.class)
public class SubClassTest {

    /** A getHdkSuperSearch reply of {@code n} goods titled "h19c" + sort + "-" + min_id + "-" + i (fewer than 20: no page follows by scrolling). */
    static String goods(JSONObject p, int n) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) {
            // The title encodes the request: with sort "0", min_id "1" and i 0 it is "h19c0-1-0",
            // the value the tests compare against row 0.
            String t = "h19c" + p.getString("sort") + "-" + p.getString("min_id") + "-" + i;
            a.add(new JSONObject().fluentPut("itemid", t).fluentPut("itemtitle", t).fluentPut("itemshorttitle", t).fluentPut("itempic", "http://127.0.0.1:1/p.jpg")
                    .fluentPut("itemprice", 30).fluentPut("itemendprice", 20).fluentPut("couponmoney", 10).fluentPut("itemsale", "500").fluentPut("shoptype", "C"));
        }
        // The reply's min_id is the request's plus one, so a request with min_id 1 gets back 2.
        return new JSONObject().fluentPut("code", 1).fluentPut("min_id", p.getIntValue("min_id") + 1).fluentPut("tb_p", 1).fluentPut("data", a).toJSONString();
    }

    /** Opens the screen over a server whose searches answer {@code answer} and counts them in {@code calls}. */
    static SubClassActivity open(AtomicInteger calls, Function<JSONObject, Object> answer) throws Exception {
        // The handler is registered before buildActivity, so the first search made during setup
        // already gets this answer and is counted.
        Backend.start().function("getHdkSuperSearch", p -> {
            calls.incrementAndGet();
            return answer.apply(p);
        });
        return Robolectric.buildActivity(SubClassActivity.class, new Intent().putExtra("searchword", "h19c鞋")).setup().get();
    }

    @Test
    public void aSortTappedWhileMoreGoodsLoadListsOnlyTheNewOrder() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Every search answers 6 goods, and the list shows them as 3 rows, two goods a row.
        SubClassActivity s = open(calls, p -> goods(p, 6));
        RecyclerView list = s.findViewById(R.id.can_content_view);
        assertEquals("h19c0-1-0", left(list, 0, R.id.title));
        // a pull-up: its search goes out, and its reply waits on the main looper while the sort is tapped
        int before = calls.get();
        s.onLoadMore();
        // Runs 60 ms of simulated main-looper time so the work onLoadMore posts can send its
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        // Polls at most 500 times at 10 ms, about 5 s, ending early once the count moves, and
        // falls through without failing if it never does.
        for (int i = 0; i < 500 && calls.get() == before; i++) {
            Thread.sleep(10);
        }
        s.findViewById(R.id.sale).performClick();
        Backend.await(() -> list.getAdapter().getItemCount() > 0);
        // "h19c2-1-0" carries sort 2 and min_id 1, so the sale search started again from the first
        // page rather than listing the pending load-more reply, whose titles would carry min_id 2.
        assertEquals("h19c2-1-0", left(list, 0, R.id.title));
        // 3 rows are the 6 sale goods alone; keeping the load-more goods as well would give 6
        // rows.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aRefreshReplacesTheListedGoods() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // The first call answers 6 goods (3 rows) and every later call 4 goods (2 rows), so the
        // row count tells which reply is shown.
        SubClassActivity s = open(calls, p -> goods(p, calls.get() == 1 ? 6 : 4));
        RecyclerView list = s.findViewById(R.id.can_content_view);
        assertEquals("h19c0-1-0", left(list, 0, R.id.title));
        s.onRefresh();
        Backend.await(() -> list.getAdapter().getItemCount() != 3);
        // 2 rows means the refresh replaced the list; appending to it would have given 5.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void subClassListsTheSearchedGoodsAndOpensOne() throws Exception {
        Backend.start().function("getHdkSuperSearch", p -> {
            JSONArray a = new JSONArray();
            for (int i = 0; i < 2; i++) {
                a.add(new JSONObject().fluentPut("itemid", "h19as" + i).fluentPut("itemtitle", p.getString("keyword") + i).fluentPut("itemshorttitle", p.getString("keyword") + i)
                        .fluentPut("itempic", "http://127.0.0.1:1/p.jpg").fluentPut("itemprice", 30).fluentPut("itemendprice", 20).fluentPut("couponmoney", 10).fluentPut("itemsale", "500")
                        .fluentPut("shoptype", "C").fluentPut("tkrates", 20).fluentPut("couponurl", "https://uland.taobao.com/quan?activityId=h19aq").fluentPut("couponendtime", "1900000000"));
            }
            return new JSONObject().fluentPut("code", 1).fluentPut("min_id", 2).fluentPut("tb_p", 2).fluentPut("data", a).toJSONString();
        });
        // The searchword holds a space between "h19a鞋" and "红".
        SubClassActivity s = Robolectric.buildActivity(SubClassActivity.class, new Intent().putExtra("searchword", "h19a鞋 红")).setup().get();
        // The header shows only the part before the space, while the titles below show that the
        // search went out with the whole word.
        assertEquals("h19a鞋", ((TextView) s.findViewById(R.id.app_name)).getText().toString());
        RecyclerView list = s.findViewById(R.id.can_content_view);
        assertTrue(left(list, 0, R.id.title).contains("h19a鞋 红0"));
        // Tapping the left cell of row 0 must start ItemDetailActivity, read from the next started
        // intent.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.left_cell).performClick();
        Intent detail = shadowOf(s).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
    }
}
