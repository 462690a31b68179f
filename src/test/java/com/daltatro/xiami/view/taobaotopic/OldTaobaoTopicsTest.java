/*
 * Exercises MultiActivity, which gets one tab and one MultiDetailFragment per material id, and
 * TbAiMaterialActivity, against scripted getTbMaterial2 and getAiRecommens replies. listsAndOpens
 * waits for a first row, taps its left cell and checks that ItemDetailActivity gets that goods'
 * item_id. material builds pages whose ids name the material and the page, so the tests can tell
 * which request a row or a call came from. The last two tests check that an odd goods count leaves
 * a half-filled row and that a failed refresh does not move the page asked for next.
 */
package com.daltatro.xiami.view.taobaotopic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.taobaotopic.multi.MultiActivity;
import com.daltatro.xiami.view.taobaotopic.multi.MultiDetailFragment;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older Taobao material screens nothing opens: the material tabs and the AI material list. */
@RunWith(RobolectricTestRunner.class)
public class OldTaobaoTopicsTest {

    /** Waits for the list in {@code a}, checks row 0's left goods shows {@code id} and opens its detail. */
    static void listsAndOpens(FragmentActivity a, View root, String id) throws Exception {
        RecyclerView list = root.findViewById(R.id.can_content_view);
        // Items can be in the adapter before any row view exists, hence the loop below.
        Backend.await(() -> list.getAdapter().getItemCount() >= 1);
        RecyclerView.ViewHolder h = null;
        // Idles the main looper in 16 ms steps, at most 60 times, about 1 s of simulated time,
        // until position 0 has a holder; h stays null if none appears.
        for (int i = 0; i < 60 && (h = list.findViewHolderForAdapterPosition(0)) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        View cell = h.itemView.findViewById(R.id.left_cell);
        // contains rather than equals, so the title may show more than the id.
        assertTrue(((TextView) cell.findViewById(R.id.title)).getText().toString().contains(id));
        cell.performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent must carry the same id as item_id.
        assertEquals(id, detail.getStringExtra("item_id"));
    }

    @Test
    public void multiShowsATabEachMaterialAndListsTheFirst() throws Exception {
        Backend.start().function("getTbMaterial2", p -> {
            JSONArray a = new JSONArray();
            for (int i = 0; i < 2; i++) {
                // The id joins prefix, material and index: material 71 with i 0 gives "h19bm710".
                String id = "h19bm" + p.getString("material_id") + i;
                a.add(new JSONObject().fluentPut("item_id", id).fluentPut("title", id).fluentPut("pict_url", "//127.0.0.1:1/p.jpg").fluentPut("annual_vol", "9")
                        .fluentPut("zk_final_price", 30).fluentPut("quan_end_price", 25).fluentPut("coupon_amount", 5).fluentPut("shop_title", "店"));
            }
            // This reply has only a data field, no code.
            return new JSONObject().fluentPut("data", a).toJSONString();
        });
        // Both extras are comma-separated and paired by position: material 71 goes with tab 甲 and
        // 72 with tab 乙.
        Intent in = new Intent().putExtra("material_ids", "71,72").putExtra("titles", "甲,乙");
        MultiActivity a = Robolectric.buildActivity(MultiActivity.class, in).setup().get();
        // The header keeps this fixed text whatever the tab titles are.
        assertEquals("品牌好券", ((TextView) a.findViewById(R.id.app_name)).getText().toString());
        assertEquals("乙", ((TabLayout) a.findViewById(R.id.tab_FindFragment_title)).getTabAt(1).getText().toString());
        // Fragment 0 is the page of material 71, so its first goods is "h19bm710".
        listsAndOpens(a, a.getSupportFragmentManager().getFragments().get(0).getView(), "h19bm710");
    }

    @Test
    public void aiMaterialListsItsGoods() throws Exception {
        Backend.start().function("getAiRecommens", p -> {
            JSONArray a = new JSONArray();
            for (int i = 0; i < 2; i++) {
                String id = "h19ba" + p.getString("material_id") + i;
                a.add(new JSONObject().fluentPut("itemid", id).fluentPut("itemtitle", id).fluentPut("itempic", "http://127.0.0.1:1/p.jpg")
                        .fluentPut("itemprice", 30).fluentPut("itemendprice", 25).fluentPut("couponmoney", 5).fluentPut("shopname", "店"));
            }
            // Unlike the getTbMaterial2 replies, this one carries code 1 beside data.
            return new JSONObject().fluentPut("code", 1).fluentPut("data", a).toJSONString();
        });
        Intent in = new Intent().putExtra("material_id", "73").putExtra("title", "猜你喜欢");
        TbAiMaterialActivity a = Robolectric.buildActivity(TbAiMaterialActivity.class, in).setup().get();
        assertEquals("猜你喜欢", ((TextView) a.findViewById(R.id.app_name)).getText().toString());
        listsAndOpens(a, a.getWindow().getDecorView(), "h19ba730");
    }

    /** A getTbMaterial2 page of {@code n} goods with ids "h19bo" + material + "-" + page + "-" + i. */
    static String material(JSONObject p, int n) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) {
            // Material 75, page "1" and i 0 give "h19bo75-1-0".
            String id = "h19bo" + p.getString("material_id") + "-" + p.getString("page") + "-" + i;
            a.add(new JSONObject().fluentPut("item_id", id).fluentPut("title", id).fluentPut("pict_url", "//127.0.0.1:1/p.jpg").fluentPut("annual_vol", "9")
                    .fluentPut("zk_final_price", 30).fluentPut("quan_end_price", 25).fluentPut("coupon_amount", 5).fluentPut("shop_title", "店"));
        }
        return new JSONObject().fluentPut("data", a).toJSONString();
    }

    @Test
    public void anOddLastGoodsGetsARowOfItsOwn() throws Exception {
        // Page 1 answers 3 goods and every later page none, so only one page fills the list.
        Backend.start().function("getTbMaterial2", p -> material(p, "1".equals(p.getString("page")) ? 3 : 0));
        MultiActivity a = Robolectric.buildActivity(MultiActivity.class, new Intent().putExtra("material_ids", "74").putExtra("titles", "丙")).setup().get();
        RecyclerView list = a.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.can_content_view);
        Backend.await(() -> list.getAdapter().getItemCount() >= 1);
        // 3 goods two to a row make 2 rows: a full one and the odd goods on its own.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedRefreshLeavesPagingWhereItWas() throws Exception {
        // down switches the handler into failing, failed counts the failed calls and pages records
        // the page of each answered request.
        AtomicBoolean down = new AtomicBoolean();
        AtomicInteger failed = new AtomicInteger();
        List<String> pages = new CopyOnWriteArrayList<>();
        Backend.start().function("getTbMaterial2", p -> {
            if (down.get()) {
                failed.incrementAndGet();
                // Throwing fails the request before its page is recorded, so pages holds answered
                // pages only.
                throw new IllegalStateException("h19bo down");
            }
            pages.add(p.getString("page"));
            // 20 goods a page, which the list shows as 10 rows.
            return material(p, 20);
        });
        MultiActivity a = Robolectric.buildActivity(MultiActivity.class, new Intent().putExtra("material_ids", "75").putExtra("titles", "丁")).setup().get();
        MultiDetailFragment f = (MultiDetailFragment) a.getSupportFragmentManager().getFragments().get(0);
        Backend.await(() -> pages.size() > 0);
        RecyclerView list = f.getView().findViewById(R.id.can_content_view);
        // the list fills and pages on by itself while its end is in sight; waits until no page is asked for any more
        // and the last one asked for is listed (10 rows a page), so that no load is still on its way
        int seen;
        // Each round runs 300 ms on the main looper and sleeps 300 ms; it stops when a round added
        // no page and the rows equal 10 per page, e.g. 3 pages and 30 rows.
        do {
            seen = pages.size();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(300);
        } while (seen != pages.size() || list.getAdapter().getItemCount() != seen * 10);
        // n is the number of pages answered before the refresh.
        int n = seen;
        down.set(true);
        f.onRefresh();
        Backend.await(() -> failed.get() > 0);
        // Failing is switched off again so the coming pull-up is answered.
        down.set(false);
        // next is the page after the last one listed: if page "3" was last, next is "4".
        String next = String.valueOf(Integer.parseInt(pages.get(n - 1)) + 1);
        // a pull-up, repeated until the failed refresh has let go of the loading flag
        Backend.await(() -> {
            // onLoadMore is called on each poll only while no new page has been recorded, and the
            // wait ends once one has.
            if (pages.size() == n) {
                f.onLoadMore();
            }
            return pages.size() > n;
        });
        // The first page asked for after the failed refresh carries on from where paging stood.
        assertEquals(next, pages.get(n));
    }
}
