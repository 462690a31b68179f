/*
 * Checks three older goods screens against the stubbed backend: a tabbed multi-theme activity, a
 * single-theme activity and a category fragment hosted in a plain FragmentActivity. Each test
 * registers a cloud-function stub that copies its request parameter into the goods titles, builds
 * the screen, then passes a root view to listsAndOpens, which waits for the list, reads the first
 * row and clicks it. Because the copied parameter ends up in the expected title, a passing test
 * also proves which theme or category id the screen sent.
 */
package com.daltatro.xiami.view.jd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older JD screens nothing opens: theme tabs, one theme's list and the category list fragment. */
@RunWith(RobolectricTestRunner.class)
public class OldJdScreensTest {

    /**
     * Builds the JSON array text a stub returns: four goods whose id and title are the prefix plus
     * 0 to 3, so prefix "A-" gives titles A-0 through A-3, each with the same price, coupon, sales
     * and shop fields and a local image address.
     */
    static String goods(String name) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < 4; i++) {
            a.add(new JSONObject().fluentPut("item_id", name + i).fluentPut("title", name + i).fluentPut("image", "http://127.0.0.1:1/p.jpg")
                    .fluentPut("price", 30).fluentPut("coupon_discount", 5).fluentPut("sell_num", 7).fluentPut("shopname", "店"));
        }
        return a.toJSONString();
    }

    /** Waits for {@code root}'s list, checks row 0's left goods shows {@code title} and that it opens the JD detail. */
    static void listsAndOpens(View root, String title) throws Exception {
        RecyclerView list = root.findViewById(R.id.can_content_view);
        // The load is asynchronous, so the adapter is polled until it holds at least two entries
        // before any row is looked up.
        Backend.await(() -> list.getAdapter().getItemCount() >= 2);
        RecyclerView.ViewHolder row = null;
        // A view holder for position 0 exists only after layout, so the main looper is advanced in
        // 16 ms frames, at most 60 times (about one second), until RecyclerView has bound it; if
        // it never does, row stays null and the next line throws.
        for (int i = 0; i < 60 && (row = list.findViewHolderForAdapterPosition(0)) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        View cell = row.itemView.findViewById(R.id.left_cell);
        assertTrue(((TextView) cell.findViewById(R.id.title)).getText().toString().contains(title));
        cell.performClick();
        // The list's context is the activity that hosts it, which is the plain FragmentActivity in
        // the fragment test, so the started intent is read from there.
        Intent next = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(JdItemDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen receives the goods as the "data" extra, so the clicked goods' title
        // must appear inside it.
        assertTrue(next.getStringExtra("data").contains(title));
    }

    @Test
    public void multiShowsATabEachThemeAndListsTheFirst() throws Exception {
        // The stub copies eliteId into each title, so the first tab showing "…31-0" proves that
        // tab asked for theme 31, the first of the ids below.
        Backend.start().function("jd_api_v2", p -> goods("h19b主题" + p.getString("eliteId") + "-"));
        // themeIds and titles are parallel comma-separated lists, so tab 1 must carry the second
        // title.
        Intent in = new Intent().putExtra("themeIds", "31,32").putExtra("titles", "甲,乙").putExtra("title", "京东专题");
        JdMultiActivity a = Robolectric.buildActivity(JdMultiActivity.class, in).setup().get();
        assertEquals("京东专题", ((TextView) a.findViewById(R.id.app_name)).getText().toString());
        TabLayout tabs = a.findViewById(R.id.tab_FindFragment_title);
        assertEquals("乙", tabs.getTabAt(1).getText().toString());
        // The first fragment in the manager is taken as the first tab's page.
        Fragment first = a.getSupportFragmentManager().getFragments().get(0);
        listsAndOpens(first.getView(), "h19b主题31-0");
    }

    @Test
    public void themeListsItsGoods() throws Exception {
        Backend.start().function("jd_api_v2", p -> goods("h19b单题" + p.getString("eliteId") + "-"));
        Intent in = new Intent().putExtra("themeId", "33").putExtra("title", "好货");
        JdThemeActivity a = Robolectric.buildActivity(JdThemeActivity.class, in).setup().get();
        assertEquals("好货", ((TextView) a.findViewById(R.id.app_name)).getText().toString());
        // This screen's list is in the activity's own layout, so the whole decor view is searched.
        listsAndOpens(a.getWindow().getDecorView(), "h19b单题33-0");
    }

    @Test
    public void detailFragmentListsACategory() throws Exception {
        // This screen calls jd_api rather than jd_api_v2 and sends its category as cid1, which the
        // stub copies into the titles.
        Backend.start().function("jd_api", p -> goods("h19b类" + p.getString("cid1") + "-"));
        JdDetailFragment f = new JdDetailFragment();
        // The category is set before the fragment is attached, so its first load already uses it.
        f.setItemCat("9");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so f.getView() is non-null on the next
        // line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        listsAndOpens(f.getView(), "h19b类9-0");
    }
}
