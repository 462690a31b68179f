/*
 * Follows searches from MainActivity's search button through SearchActivity into
 * SearchResultActivity and SearchWordActivity. It checks the history and the sort and tab
 * behaviour of the result fragments. The handlers record the parameters they receive and echo them
 * into titles, so assertions can tell which request produced which row. page finds a tab's
 * fragment by class, title scrolls a list and reads a row's left-cell title, and jdPage builds a
 * full page of 20 goods. The last two tests pick a new sort while an earlier request is still
 * unanswered, and check that only the new order is listed.
 */
package com.daltatro.xiami.view.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.RecordsDao;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.widget.FlowLayout;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.leancloud.LCUser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.leancloud.LeanCloudServer;

/** Searching from the home tab's search bar: suggestions, the search, the history kept and cleared. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    private static SearchActivity openSearch(MainActivity main) throws Exception {
        main.findViewById(R.id.search).performClick();
        // App.next is expected to return the SearchActivity that the click started.
        return (SearchActivity) App.next(main);
    }

    @Test
    public void typingSuggestsAndSearchingKeepsHistoryUntilCleared() throws Exception {
        // Each typed word gets two suggestions, the word with two different suffixes, each as a
        // one-element array.
        Backend.start().function("getDtkSearchSuggestion", p -> "{\"result\":[[\"" + p.getString("keyWords") + "男\"],[\"" + p.getString("keyWords") + "女\"]]}");
        MainActivity main = App.main();
        SearchActivity search = openSearch(main);

        // With the box still empty, the button shows a toast instead of searching.
        search.findViewById(R.id.search_btn).performClick();
        assertEquals("忘记填要找的东西了？", ShadowToast.getTextOfLatestToast());

        AutoCompleteTextView text = search.findViewById(R.id.search_text);
        text.setText("保温杯");
        // Waits for both suggestions to arrive before reading index 1.
        Backend.await(() -> text.getAdapter().getCount() == 2);
        assertEquals("保温杯女", text.getAdapter().getItem(1));

        search.findViewById(R.id.search_btn).performClick();
        Intent result = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("保温杯", result.getStringExtra("keyword"));

        // A fresh SearchActivity reads the history again, which now holds the one word searched.
        search = openSearch(main);
        View history = search.findViewById(R.id.ll_history);
        FlowLayout tags = search.findViewById(R.id.his_flowLayout);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(1, tags.getChildCount());
        // Tapping a history tag searches that word directly.
        tags.getChildAt(0).performClick();
        assertEquals("保温杯", shadowOf(search).getNextStartedActivity().getStringExtra("keyword"));

        // Clearing asks for confirmation first, so the dialog's positive button is clicked next.
        search.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work queued by the confirm click finish before the view and the store
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Both the history section and the stored records must be empty.
        assertEquals(View.GONE, history.getVisibility());
        assertTrue(new RecordsDao(RuntimeEnvironment.getApplication()).getRecordsList().isEmpty());
    }

    private static <T extends Fragment> T page(FragmentActivity activity, Class<T> cls) {
        // Returns the first attached fragment of the class. A tab whose fragment is not attached
        // fails the test with the class's name.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError(cls.getSimpleName());
    }

    private static String title(RecyclerView list, int row) {
        // Scrolling and idling bind the row before its holder is read; the title is trimmed before
        // comparing.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.left_cell).findViewById(R.id.title)).getText().toString().trim();
    }

    @Test
    public void resultsOfAKeywordSortSwitchToJdAndOpenAnItem() throws Exception {
        LeanCloudServer server = Backend.start();
        List<JSONObject> asked = new CopyOnWriteArrayList<>();
        server.function("getHdkSuperSearch", p -> {
            // Records each request in order. The three goods put the request's sort value into
            // both itemid and title, as 77 + sort + index and 杯 + sort + index.
            asked.add(p);
            JSONArray data = new JSONArray();
            for (int i = 0; i < 3; i++) {
                data.add(new JSONObject().fluentPut("itemid", "77" + p.getString("sort") + i).fluentPut("itemshorttitle", "杯" + p.getString("sort") + i)
                        .fluentPut("shoptype", "C").fluentPut("itemendprice", 9.9).fluentPut("itemsale", 50).fluentPut("itemprice", "19.9"));
            }
            return new JSONObject().fluentPut("code", 1).fluentPut("min_id", 2).fluentPut("tb_p", 2).fluentPut("data", data).toJSONString();
        });
        // Answers one JD item titled with the keyword it received.
        server.function("jd_api", p -> "[{\"title\":\"京东" + p.getString("keyword") + "\",\"price\":20,\"shopname\":\"店\"}]");
        SearchActivity search = openSearch(App.main());
        ((TextView) search.findViewById(R.id.search_text)).setText("保温杯");
        search.findViewById(R.id.search_btn).performClick();
        SearchResultActivity result = (SearchResultActivity) App.next(search);
        assertEquals("\"保温杯\"搜索结果", ((TextView) result.findViewById(R.id.app_name)).getText().toString());

        View hdk = page(result, HdkSearchResultFragment.class).getView();
        RecyclerView list = hdk.findViewById(R.id.can_content_view);
        // Three goods at two per row make two rows.
        Backend.await(() -> list.getAdapter().getItemCount() == 2);
        // The first request carries the typed keyword, and its sort value 0 shows up in the first
        // title, 杯00.
        assertEquals("保温杯", asked.get(0).getString("keyword"));
        assertEquals("杯00", title(list, 0));

        hdk.findViewById(R.id.sale).performClick();
        // Tapping sale sends a second request and rebuilds the list from its answer.
        Backend.await(() -> asked.size() == 2 && list.getAdapter().getItemCount() == 2);
        // Sale is sent as sort 2, so row 0 becomes 杯20.
        assertEquals("2", asked.get(1).getString("sort"));
        assertEquals("杯20", title(list, 0));

        // The left cell of row 0 opens ItemDetailActivity with that goods' itemid, 77 + 2 + 0 =
        // 7720.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.left_cell).performClick();
        Intent item = shadowOf(result).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("7720", item.getStringExtra("item_id"));

        ((TabLayout) result.findViewById(R.id.tab_FindFragment_title)).getTabAt(1).select();
        // Tab 1 holds the JD results, which load when the tab is selected and use the same
        // keyword.
        RecyclerView jd = page(result, JdSearchResultFragment.class).getView().findViewById(R.id.can_content_view);
        Backend.await(() -> jd.getAdapter().getItemCount() > 0);
        assertEquals("京东保温杯", title(jd, 0));
    }

    @Test
    public void aShopCategoryListsItsGoodsByCategoryIdAndTheJdTabByItsFirstWord() throws Exception {
        LeanCloudServer server = Backend.start();
        List<JSONObject> asked = new CopyOnWriteArrayList<>();
        server.function("dtk_getGoodsList", p -> {
            // Records each dtk_getGoodsList request and answers with a list of one goods item
            // under code 0.
            asked.add(p);
            JSONObject goods = new JSONObject().fluentPut("goodsId", "6601").fluentPut("dtitle", "好物").fluentPut("actualPrice", 5);
            return new JSONObject().fluentPut("code", 0).fluentPut("data", new JSONObject().fluentPut("list", new JSONArray().fluentAdd(goods))).toJSONString();
        });
        server.function("jd_api", p -> "[{\"title\":\"京东" + p.getString("keyword") + "\",\"price\":20,\"shopname\":\"店\"}]");
        // A category opens SearchWordActivity with a two-word keyword, a category id and a title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchWordActivity.class)
                .putExtra("keyword", "优品生活 品牌精选").putExtra("cid", "1301").putExtra("title", "优品生活");
        SearchWordActivity words = Robolectric.buildActivity(SearchWordActivity.class, intent).setup().get();

        View hdk = page(words, HdkSearchWordFragment.class).getView();
        RecyclerView list = hdk.findViewById(R.id.can_content_view);
        Backend.await(() -> list.getAdapter().getItemCount() == 1);
        // The category id is sent as scid.
        assertEquals("1301", asked.get(0).getString("scid"));

        ((TabLayout) words.findViewById(R.id.tab_FindFragment_title)).getTabAt(2).select();
        // In this screen JD is tab 2, and its request uses only the keyword's first word, as the
        // expected title shows.
        RecyclerView jd = page(words, JdSearchResultFragment.class).getView().findViewById(R.id.can_content_view);
        Backend.await(() -> jd.getAdapter().getItemCount() > 0);
        assertEquals("京东优品生活", title(jd, 0));
    }

    @Test
    public void aRefusedCategoryPageTakesTheOverlayDown() throws Exception {
        // Answers every call with code 1, not the 0 of the success case above.
        Backend.start().function("dtk_getGoodsList", p -> "{\"code\":1}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchWordActivity.class)
                .putExtra("keyword", "优品生活").putExtra("cid", "1301").putExtra("title", "优品生活");
        Robolectric.buildActivity(SearchWordActivity.class, intent).setup();

        // The refusal shows a fixed toast; after it, the loading overlay must be dismissed.
        Backend.await(() -> "错误，请重试 或 联系客服".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("the loading overlay is still up", ShadowDialog.getLatestDialog().isShowing());
    }

    private static String jdPage(String title) {
        // A full page of 20 goods, whose ids and titles are the given title plus the index.
        JSONArray page = new JSONArray();
        for (int i = 0; i < 20; i++) {
            page.add(new JSONObject().fluentPut("item_id", title + i).fluentPut("title", title + i).fluentPut("price", 20).fluentPut("shopname", "店"));
        }
        return page.toJSONString();
    }

    @Test
    public void aSortTappedWhileTheNextJdPageLoadsListsTheNewOrderOnly() throws Exception {
        List<JSONObject> asked = new CopyOnWriteArrayList<>();
        Backend.start().function("jd_api", p -> {
            asked.add(p);
            // The price sort returns one full page and then empty pages.
            if ("price".equals(p.getString("sortname"))) return "1".equals(p.getString("pageindex")) ? jdPage("价") : "[]";
            // The default order answers page 1 at once, while later pages wait 300 ms and carry
            // their own title prefix, so stale rows would be recognisable.
            if ("1".equals(p.getString("pageindex"))) return jdPage("默认");
            try {
                Thread.sleep(300); // the second page comes back after the sort tab is tapped
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return jdPage("旧");
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("keyword", "保温杯");
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        ((TabLayout) result.findViewById(R.id.tab_FindFragment_title)).getTabAt(1).select();
        View jdPage = page(result, JdSearchResultFragment.class).getView();
        RecyclerView jd = jdPage.findViewById(R.id.can_content_view);
        // Twenty goods at two per row make ten rows.
        Backend.await(() -> jd.getAdapter().getItemCount() == 10);

        // Scrolling to the last row is expected to request page 2, the slow one.
        jd.scrollToPosition(9);
        // Waits until that request has been sent, then taps price while its handler is still
        // sleeping.
        Backend.await(() -> asked.size() == 2);
        jdPage.findViewById(R.id.price).performClick();
        Backend.await(() -> asked.size() >= 3 && jd.getAdapter().getItemCount() >= 10);
        assertEquals("价0", title(jd, 0));
        // Ten rows, not more, means the slow page 2 of the default order was not added to the
        // price results.
        assertEquals(10, jd.getAdapter().getItemCount());
    }

    @Test
    public void aPddSortChosenWhileTheFirstSearchIsOnItsWayListsOnlyTheNewSort() throws Exception {
        LCUser user = App.login("13900005501");
        user.put("pdd_auth", 1);
        // The user is saved with pdd_auth set, and the save is awaited, before the result screen
        // is built.
        Backend.result(user.saveInBackground());
        List<JSONObject> asked = new CopyOnWriteArrayList<>();
        Backend.server().function("pdd_api", p -> {
            asked.add(p);
            JSONArray data = new JSONArray();
            // Only page 1 returns goods, 20 of them with order_by in both id and title; every
            // other page comes back empty.
            for (int i = 0; p.getIntValue("page") == 1 && i < 20; i++) {
                data.add(new JSONObject().fluentPut("item_id", "55" + p.getString("order_by") + i).fluentPut("title", "拼" + p.getString("order_by") + "-" + i).fluentPut("price", 9.9));
            }
            return data.toJSONString();
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class).putExtra("keyword", "保温杯");
        SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();

        ((TabLayout) result.findViewById(R.id.tab_FindFragment_title)).getTabAt(2).select();
        View pdd = page(result, PddSearchResultFragment.class).getView();
        // The sale sort is tapped as soon as the tab is shown, while the first request may still
        // be pending.
        pdd.findViewById(R.id.sale).performClick();
        RecyclerView list = pdd.findViewById(R.id.can_content_view);
        // Both requests must have been sent and some rows shown before the settling wait.
        Backend.await(() -> asked.size() >= 2 && list.getAdapter().getItemCount() > 0);
        long settled = System.currentTimeMillis() + 500; // both answers have come back to the screen by then
        Backend.await(() -> System.currentTimeMillis() > settled);
        // The second request carries order_by 6, the sale sort.
        assertEquals("6", asked.get(1).getString("order_by"));
        assertEquals("拼6-0", title(list, 0));
        // Ten rows of two hold only the 20 goods of the new sort, not the two answers put
        // together.
        assertEquals(10, list.getAdapter().getItemCount());
    }
}
