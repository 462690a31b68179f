/*
 * Opens this package's channel activities and fragments directly, since no screen navigates to
 * them, after seeding item rows or cloud answers on the backend. item builds a goods row with the
 * fields the lists show, and date builds a backend Date value relative to now. left waits for a
 * row, scrolls until its holder is bound and reads a text from the row's left cell. Each list test
 * dates its own goods apart from the other tests' goods and checks which one leads. The rank tests
 * answer getHdkSalesList2 with rows named after the category and sort they were asked for, and
 * check paging and sort switches.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The old channel screens of view/me nothing opens: each lists the goods seeded for it and opens one. */
@RunWith(RobolectricTestRunner.class)
public class OldMeScreensTest {

    /** Seeds a goods of LC item with what the old lists show; kv adds or overrides fields. */
    public static JSONObject item(String title, Object... kv) throws Exception {
        // item_id defaults to the title, and the image url points where no server answers.
        JSONObject o = new JSONObject().fluentPut("title", title).fluentPut("item_id", title).fluentPut("image", "http://127.0.0.1:1/p.jpg").fluentPut("shop_name", "店")
                .fluentPut("price", 30).fluentPut("discount_price", 20).fluentPut("quan_price", 10).fluentPut("sell_num", 500).fluentPut("rate", 20);
        // kv is read as key, value pairs after the defaults, so any key given there overrides its
        // default.
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return Backend.start().put("item", o);
    }

    /** A LeanCloud date {@code ms} from now. */
    public static JSONObject date(long ms) {
        // A backend typed Date holding an ISO instant. date(0) is now and date(-86400000) is one
        // day earlier.
        return new JSONObject().fluentPut("__type", "Date").fluentPut("iso", Instant.now().plusMillis(ms).toString());
    }

    /** The text of view {@code id} in the left cell of row {@code row} once the list shows it. */
    public static String left(RecyclerView list, int row, int id) throws Exception {
        // Waits until the adapter holds more than row rows.
        Backend.await(() -> list.getAdapter().getItemCount() > row);
        RecyclerView.ViewHolder h = null;
        // Up to 60 rounds of scrolling and 16 ms of main-looper time until the holder at row is
        // bound. If it never binds, h stays null and the read below throws.
        for (int i = 0; i < 60 && h == null; i++) {
            list.scrollToPosition(row);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            h = list.findViewHolderForAdapterPosition(row);
        }
        return ((TextView) h.itemView.findViewById(R.id.left_cell).findViewById(id)).getText().toString();
    }

    static Intent openLeft(RecyclerView list, int row) {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.left_cell).performClick();
        // The list's context is the hosting activity, whose next started intent comes from the
        // tap.
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    @Test
    public void lastQuanHotListsCouponsEndingTodayNewestFirst() throws Exception {
        // Two goods end today and one in three days. Of today's two, the one with the later
        // createdAt, 临1, must lead.
        item("h19a临0", "quan_end_time", date(0), "createdAt", "2090-01-01T00:00:00.000Z");
        item("h19a临1", "quan_end_time", date(0), "createdAt", "2090-01-02T00:00:00.000Z");
        item("h19a远", "quan_end_time", date(3 * 86400_000L), "createdAt", "2090-01-03T00:00:00.000Z");
        RecyclerView list = Robolectric.buildActivity(LastQuanHotActivity.class).setup().get().findViewById(R.id.can_content_view);
        assertEquals("h19a临1", left(list, 0, R.id.itemTitle));
        Intent detail = openLeft(list, 0);
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void lastQuanHotShowsTheLastOfAnOddNumberOfGoods() throws Exception {
        for (int i = 0; i < 3; i++) item("h19a奇" + i, "quan_end_time", date(0), "createdAt", "2093-01-0" + (i + 1) + "T00:00:00.000Z");
        LastQuanHotActivity screen = Robolectric.buildActivity(LastQuanHotActivity.class).setup().get();
        Backend.await(() -> screen.lastData.size() > 0);
        // Three goods, or five with the earlier test's two, make an odd count, so the last index
        // is even and sits alone in the left cell of row last / 2. For example, 3 goods give last
        // = 2, shown in row 1.
        int last = screen.lastData.size() - 1;
        assertEquals(0, last % 2); // these three goods and the two of the test above, if it ran first
        assertEquals(screen.lastData.get(last).getString("title"), left(screen.findViewById(R.id.can_content_view), last / 2, R.id.itemTitle));
    }

    @Test
    public void yesterdayHotListsYesterdaysGoodsBySales() throws Exception {
        // Two goods dated yesterday and one today. By sales, 900001 must lead 900000, and today's
        // 900002 must not lead though it sells more.
        item("h19a昨0", "createdAt", date(-86400_000L).getString("iso"), "sell_num", 900000);
        item("h19a昨1", "createdAt", date(-86400_000L).getString("iso"), "sell_num", 900001);
        item("h19a今", "sell_num", 900002);
        RecyclerView list = Robolectric.buildActivity(YesterdayHotActivity.class).setup().get().findViewById(R.id.can_content_view);
        assertEquals("h19a昨1", left(list, 0, R.id.itemTitle));
    }

    @Test
    public void daeqListsBigCoupons() throws Exception {
        // The 49 coupon is the newest yet does not lead, so it falls below the cut. Of the two
        // that qualify, the newer 大1 leads the larger 60.
        item("h19a大0", "quan_price", 60, "createdAt", "2091-01-01T00:00:00.000Z");
        item("h19a大1", "quan_price", 50, "createdAt", "2091-01-02T00:00:00.000Z");
        item("h19a小", "quan_price", 49, "createdAt", "2091-01-03T00:00:00.000Z");
        RecyclerView list = Robolectric.buildActivity(DaeqActivity.class).setup().get().findViewById(R.id.can_content_view);
        assertEquals("h19a大1", left(list, 0, R.id.title));
    }

    @Test
    public void daeqLoadsEachNextPageOnce() throws Exception {
        // Thirty goods dated one per day in a long-past month, older than the other tests' goods,
        // so they spread over later pages.
        for (int i = 1; i <= 30; i++) item("h19a额" + i, "quan_price", 80, "createdAt", String.format("1990-01-%02dT00:00:00.000Z", i));
        DaeqActivity a = Robolectric.buildActivity(DaeqActivity.class).setup().get();
        Backend.await(() -> a.items.size() >= 10);
        a.onLoadMore(); // the layout's pull-up, while the list's own load may be on its way
        a.onLoadMore();
        // Waits a fixed second for any duplicate load to land, then checks that no objectId is
        // listed twice.
        long settled = System.currentTimeMillis() + 1000;
        Backend.await(() -> System.currentTimeMillis() > settled);
        assertEquals(a.items.size(), a.items.stream().map(h -> h.leanObjectFirst.getObjectId()).distinct().count());
    }

    @Test
    public void juListsJuGoods() throws Exception {
        // Only is_ju 1 goods qualify, so the newer non-ju goods must not lead.
        item("h19a聚0", "is_ju", 1, "createdAt", "2092-01-01T00:00:00.000Z");
        item("h19a聚1", "is_ju", 1, "createdAt", "2092-01-02T00:00:00.000Z");
        item("h19a非聚", "is_ju", 0, "createdAt", "2092-01-03T00:00:00.000Z");
        RecyclerView list = Robolectric.buildActivity(JuActivity.class).setup().get().findViewById(R.id.can_content_view);
        assertEquals("h19a聚1", left(list, 0, R.id.title));
    }

    /** One ranked goods of the answer to {@code p}, titled by its category and sort. */
    static JSONObject rankRow(JSONObject p) {
        // itemid and the short title carry the asked cid and type, so 榜0-1 is category 0 with sort
        // 1 and 榜0-2 is the same category with sort 2.
        return new JSONObject().fluentPut("itemid", "h19ar" + p.getString("cid")).fluentPut("itemshorttitle", "榜" + p.getString("cid") + "-" + p.getString("type"))
                .fluentPut("itemtitle", "榜").fluentPut("shoptype", "C").fluentPut("itempic", "http://127.0.0.1:1/p.jpg").fluentPut("itemsale2", "12").fluentPut("todaysale", "34")
                .fluentPut("itemsale", "56").fluentPut("itemendprice", 9.9).fluentPut("itemprice", 19.9).fluentPut("couponmoney", 10).fluentPut("tkrates", 20)
                .fluentPut("couponurl", "https://uland.taobao.com/quan?activityId=h19aq").fluentPut("couponendtime", "1900000000");
    }

    static void rankAnswer() throws Exception {
        Backend.start().function("getHdkSalesList2", p -> {
            JSONArray a = new JSONArray();
            a.add(rankRow(p));
            // The answer is a JSON string whose data array holds one row.
            return new JSONObject().fluentPut("data", a).toJSONString();
        });
    }

    /** The list of the rank page shown, once it holds rows. */
    static RecyclerView shownRank(FragmentManager fm) throws Exception {
        // Idles so the pager creates its fragments before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = null;
        for (Fragment f : fm.getFragments()) {
            // Takes the list of a RankFragment marked visible; if several are, the last one found
            // wins.
            if (f instanceof RankFragment && f.getUserVisibleHint()) list = f.getView().findViewById(R.id.can_content_view);
        }
        // l is an effectively final copy for the lambda. If no visible page was found it is null
        // and the wait throws.
        RecyclerView l = list;
        Backend.await(() -> l.getAdapter().getItemCount() > 0);
        return list;
    }

    static String rankTitle(RecyclerView list) {
        // findViewByPosition returns null while row 0 is not laid out, so callers read this only
        // after rows are shown.
        return ((TextView) list.getLayoutManager().findViewByPosition(0).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void rankListsTheSalesRankAndSwitchesToDaySales() throws Exception {
        rankAnswer();
        RankActivity a = Robolectric.buildActivity(RankActivity.class).setup().get();
        RecyclerView list = shownRank(a.getSupportFragmentManager());
        assertEquals("榜0-1", rankTitle(list));
        Backend.await(() -> list.getAdapter().getItemCount() > 1); // the short list pages on by itself first
        // day_sale switches the sort, and the first row must turn into 榜0-2.
        a.findViewById(R.id.day_sale).performClick();
        Backend.await(() -> rankTitle(list).equals("榜0-2"));
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    /** Full pages of 20, the first list's second page held until the sort has been switched: the switch waits for that page, then loads the new sort. */
    @Test
    public void aSortSwitchDuringAPageLoadLoadsTheNewSortOnceThatLoadEnds() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        AtomicBoolean held = new AtomicBoolean();
        Backend.start().function("getHdkSalesList2", p -> {
            // Only page 2 of sort 1 blocks, for up to 10 seconds, setting held so the test knows
            // that load is in flight.
            if (p.getIntValue("page") == 2 && "1".equals(p.getString("type"))) {
                held.set(true);
                try {
                    hold.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            JSONArray a = new JSONArray();
            // Pages 1 and 2 get 20 rows each, and page 3 on gets none, so the list ends after two
            // full pages.
            for (int i = 0; i < 20 && p.getIntValue("page") < 3; i++) a.add(rankRow(p));
            return new JSONObject().fluentPut("data", a).toJSONString();
        });
        RankActivity a = Robolectric.buildActivity(RankActivity.class).setup().get();
        RecyclerView list = shownRank(a.getSupportFragmentManager());
        // The switch is clicked while page 2 is held and the hold is released after it, so the
        // switch must wait for that load and then show sort 2.
        Backend.await(held::get);
        a.findViewById(R.id.day_sale).performClick();
        hold.countDown();
        Backend.await(() -> rankTitle(list).equals("榜0-2"));
        assertEquals(View.GONE, ((ViewGroup) list.getParent()).getChildAt(1).getVisibility());
    }

    @Test
    public void rankTabsWithoutCategoriesDoNotCrash() throws Exception {
        Backend.start();
        // With mTitles empty the pager has no category tabs, and switching the sort must still
        // store 2 in sale_rank_sort.
        Tools.getInstance().mTitles.clear();
        RankActivity a = Robolectric.buildActivity(RankActivity.class).setup().get();
        a.findViewById(R.id.day_sale).performClick();
        assertEquals("2", Tools.getInstance().sale_rank_sort);
    }

    @Test
    public void rankHomeFragmentListsTheSalesRank() throws Exception {
        rankAnswer();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RankHomeFragment f = new RankHomeFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // The home fragment keeps its rank pages in its child fragment manager.
        assertEquals("榜0-1", rankTitle(shownRank(f.getChildFragmentManager())));
    }

    @Test
    public void couponGuidesSizeTheirPicturesFromTheScreenWidth() {
        // screenWidth is set before either screen is built, because both size their pictures from
        // it when created.
        Tools.getInstance().screenWidth = 1000;
        Activity zq = Robolectric.buildActivity(ZhaoQuanActivity.class).setup().get();
        assertEquals(3048, zq.findViewById(R.id.image1).getLayoutParams().height);
        assertEquals(1791, zq.findViewById(R.id.image2).getLayoutParams().height);
        Activity lq = Robolectric.buildActivity(LingQuanActivity.class).setup().get();
        assertEquals(3438, lq.findViewById(R.id.image1).getLayoutParams().height);
        // The back button must finish the screen.
        lq.findViewById(R.id.back_btn).performClick();
        assertTrue(lq.isFinishing());
    }
}
