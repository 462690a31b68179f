/*
 * Covers the old home and category screens by seeding data for each one and reading back what its
 * list shows. Cloud functions are stubbed through Backend with answers whose good names carry a
 * request parameter. Category screens instead read goods stored with item(...) under a parent
 * category id, and the newer createdAt is expected first. host attaches a fragment to a bare
 * activity, and list idles the main looper before finding a page's list among a fragment manager's
 * fragments. Tests that page through results wait for the no-more toast rather than for a fixed
 * count.
 */
package com.daltatro.xiami.view.home;

import static com.daltatro.xiami.view.me.OldMeScreensTest.item;
import static com.daltatro.xiami.view.me.OldMeScreensTest.left;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.MainPagerAdapter2;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The old home (HomeFragment and its tabs) and category screens nothing opens: each lists what is seeded for it. */
@RunWith(RobolectricTestRunner.class)
public class OldHomeScreensTest {

    /** A getAiRecommens / getTbYouLike answer of n goods named name0.. */
    static String hdk(String name, int n) {
        // Every good gets the same figures (price 30, 20 after a 10 coupon), and only id and title
        // vary, so tests tell goods apart by title alone.
        JSONArray a = new JSONArray();
        for (int i = 0; i < n; i++) {
            a.add(new JSONObject().fluentPut("itemid", name + i).fluentPut("itemtitle", name + i).fluentPut("itempic", "http://127.0.0.1:1/p.jpg").fluentPut("itemprice", 30)
                    .fluentPut("itemendprice", 20).fluentPut("couponmoney", 10).fluentPut("itemsale", 500).fluentPut("shopname", "店").fluentPut("tkrates", 20).fluentPut("shoptype", "C"));
        }
        // The answer wraps the goods under data beside code 1, the shape both getAiRecommens and
        // getTbYouLike stubs return.
        return new JSONObject().fluentPut("code", 1).fluentPut("data", a).toJSONString();
    }

    /** The list of the {@code cls} page of {@code fm}, the main looper run first. */
    static RecyclerView list(FragmentManager fm, Class<?> cls) {
        // Idling runs pending fragment transactions and page switches, so a page selected just
        // before this call has its fragment and view created by the time the loop looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return f.getView().findViewById(R.id.can_content_view);
        }
        // Fails the test, naming the class, when no fragment of that class was added.
        throw new AssertionError("no " + cls.getSimpleName());
    }

    static FragmentActivity host(Fragment f) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow makes the fragment's view available as soon as this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        return host;
    }

    @Test
    public void homeFragmentTabsListWireNewsGuessesAndCategoryGoods() throws Exception {
        // Seeds one wire-info record whose json_str holds a single news entry; the wire tab is
        // later expected to show that entry's content at position 6.
        Backend.start().put("hdk_wire_info", new JSONObject().fluentPut("createdAt", "2093-01-01T00:00:00.000Z").fluentPut("json_str", new JSONObject().fluentPut("platform", "1")
                .fluentPut("starttime", "1700000000").fluentPut("list", new JSONArray().fluentAdd(new JSONObject().fluentPut("content", "h19a线报"))).toJSONString()));
        // Answers carry the material_id in every name, so titles reveal which material each tab
        // asked for: 28026 for the guess tab and 3756 for the like tab.
        Backend.server().function("getAiRecommens", p -> hdk("h19a猜" + p.getString("material_id"), 4));
        // getTbYouLike answers with the same 28026 names, so the guess tab's check passes
        // whichever of the two functions it calls.
        Backend.server().function("getTbYouLike", p -> hdk("h19a猜28026", 4));
        // The rank helper's data array is reused as the dtk goods list under data.list with code
        // 0; the third tab is expected to show a good named 好物0 from it.
        Backend.server().function("dtk_getGoodsList2", p -> new JSONObject().fluentPut("code", 0).fluentPut("data", new JSONObject()
                .fluentPut("list", JSONObject.parseObject(HomeTabsTest.rank(0, 4)).getJSONArray("data"))).toJSONString());
        // Tools is a shared singleton; one category with cid 3 is set for this test and set back
        // to null at its end.
        Tools.getInstance().classify = new JSONArray().fluentAdd(new JSONObject().fluentPut("cid", 3));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewPager main = new ViewPager(host);
        // The pager gets its id before the adapter is set, because a pager whose adapter adds
        // fragments needs a view id to place them in.
        main.setId(R.id.vp_FindFragment_pager);
        host.setContentView(main);
        main.setAdapter(new MainPagerAdapter2(host.getSupportFragmentManager(), 1));
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the first fragment in the activity's manager is expected to be the
        // HomeFragment created by the adapter.
        HomeFragment home = (HomeFragment) host.getSupportFragmentManager().getFragments().get(0);
        FragmentManager tabs = home.getChildFragmentManager();
        ViewPager pager = home.getView().findViewById(R.id.vp_FindFragment_pager);

        RecyclerView wire = list(tabs, HomeNewFragment.class);
        // The wait asks for more than six items so that position 6 exists before its holder is
        // read.
        Backend.await(() -> wire.getAdapter().getItemCount() > 6);
        assertEquals("h19a线报", ((TextView) HomeTabsTest.holder(wire, 6).itemView.findViewById(R.id.content)).getText().toString());

        // The page is switched before list is called, so the idle inside list creates that tab's
        // fragment.
        pager.setCurrentItem(1);
        RecyclerView guess = list(tabs, HomeYouLikeFragment.class);
        assertTrue(left(guess, 0, R.id.title).contains("h19a猜280260"));
        // A tap on the left cell is expected to open ItemDetailActivity with the good's id as
        // item_id.
        guess.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.left_cell).performClick();
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("h19a猜280260", detail.getStringExtra("item_id"));

        pager.setCurrentItem(2);
        assertTrue(left(list(tabs, HomeNormalFragment2.class), 1, R.id.title).contains("好物0"));
        pager.setCurrentItem(3);
        assertTrue(left(list(tabs, HomeLikeFragment.class), 0, R.id.title).contains("h19a猜37560"));
        Tools.getInstance().classify = null;
    }

    @Test
    public void homeNormalFragmentListsItsCategorysGoods() throws Exception {
        // Two goods in category 1903 differ only in createdAt, so their order on screen shows the
        // sort.
        item("h19a类0", "my_parent_cid_2", 1903, "createdAt", "2094-01-01T00:00:00.000Z");
        item("h19a类1", "my_parent_cid_2", 1903, "createdAt", "2094-01-02T00:00:00.000Z");
        HomeNormalFragment f = new HomeNormalFragment();
        f.setItemCat(1903);
        host(f);
        // In this fragment goods start at position 2, and 类1, the later createdAt, is expected on
        // the left.
        assertTrue(left(f.getView().findViewById(R.id.can_content_view), 2, R.id.title).contains("h19a类1"));
    }

    @Test
    public void homeDealFragmentListsRecommendedDeals() throws Exception {
        Backend.start().function("getAiRecommens", p -> hdk("h19a惠", 4));
        HomeDealFragment f = new HomeDealFragment();
        host(f);
        // With no material_id in the name, the first of the four recommended goods is expected at
        // position 0.
        assertTrue(left(f.getView().findViewById(R.id.can_content_view), 0, R.id.title).contains("h19a惠0"));
    }

    @Test
    public void homeCatListsTheCategorysGoodsAndOpensOne() throws Exception {
        item("h19a猫0", "my_parent_cid_2", 1904, "createdAt", "2095-01-01T00:00:00.000Z");
        item("h19a猫1", "my_parent_cid_2", 1904, "createdAt", "2095-01-02T00:00:00.000Z");
        // The activity reads its category from item_cat and the heading shown in app_name from
        // name.
        HomeCatActivity a = Robolectric.buildActivity(HomeCatActivity.class, new Intent().putExtra("item_cat", 1904).putExtra("name", "h19a类")).setup().get();
        assertEquals("h19a类", ((TextView) a.findViewById(R.id.app_name)).getText().toString());
        RecyclerView list = a.findViewById(R.id.can_content_view);
        // Goods start at position 4 in this activity, newest first, so 猫1 is on the left.
        assertTrue(left(list, 4, R.id.title).contains("h19a猫1"));
        list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.left_cell).performClick();
        assertEquals(ItemDetailActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeCatPagesOnPastGoodsSharingTheLastSortValue() throws Exception {
        // All 26 goods share one createdAt, the value these screens order by, so page boundaries
        // fall among equal sort values.
        for (int i = 0; i < 26; i++) {
            item("h19a同" + i, "my_parent_cid_2", 1906, "createdAt", "2095-02-01T00:00:00.000Z");
        }
        RecyclerView list = Robolectric.buildActivity(HomeCatActivity.class, new Intent().putExtra("item_cat", 1906).putExtra("name", "h19a同类")).setup().get()
                .findViewById(R.id.can_content_view);
        // Each pass scrolls to the last item to load further pages, and the wait ends only when
        // the toast saying there are no more goods appears.
        Backend.await(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return "没有更多的优惠商品了".equals(ShadowToast.getTextOfLatestToast());
        });
        // 26 goods at two per row make 13 rows, plus the 4 positions that precede the goods in
        // this activity; a repeated or skipped good would change the count.
        assertEquals(4 + 13, list.getAdapter().getItemCount());
    }

    @Test
    public void homeSubCatListsTheSubcategorysCheapGoods() throws Exception {
        item("h19a子0", "my_parent_cid_2", 1905, "my_cid_2", 7, "discount_price", 9.9, "createdAt", "2096-01-01T00:00:00.000Z");
        item("h19a子1", "my_parent_cid_2", 1905, "my_cid_2", 7, "discount_price", 19.9, "createdAt", "2096-01-02T00:00:00.000Z");
        item("h19a子贵", "my_parent_cid_2", 1905, "my_cid_2", 7, "discount_price", 29.9, "createdAt", "2096-01-03T00:00:00.000Z");
        HomeSubCatActivity a = Robolectric.buildActivity(HomeSubCatActivity.class,
                new Intent().putExtra("parentCatId", 1905).putExtra("subCatId", 7).putExtra("isNine", true)).setup().get();
        // With isNine set, the 29.9 good is expected to be left out and the newer 19.9 good to
        // lead at position 0.
        assertTrue(left(a.findViewById(R.id.can_content_view), 0, R.id.title).contains("h19a子1"));
    }

    @Test
    public void homeSubCatShowsAnOddLastGoodsAloneThenHasNoMore() throws Exception {
        for (int i = 0; i < 3; i++) {
            // The day in createdAt counts down as i rises, so 子0 is the newest good and 子2 the
            // oldest.
            item("h40子" + i, "my_parent_cid_2", 4001, "my_cid_2", 1, "createdAt", "2097-01-0" + (3 - i) + "T00:00:00.000Z");
        }
        HomeSubCatActivity a = Robolectric.buildActivity(HomeSubCatActivity.class, new Intent().putExtra("parentCatId", 4001).putExtra("subCatId", 1)).setup().get();
        // Row 0 holds the two newest goods, which leaves the odd third good, 子2, alone on the left
        // of row 1.
        assertTrue(left(a.findViewById(R.id.can_content_view), 1, R.id.title).contains("h40子2"));
        a.loadNextPage();
        // Asking for a page past the last good must end in the no-more toast; String.valueOf
        // guards against a null result while no toast has been shown yet.
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("没有更多"));
    }
}
