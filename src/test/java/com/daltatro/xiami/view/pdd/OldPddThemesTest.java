/*
 * Tests PddThemeListActivity, PddThemeListFragment and PddThemeItemsActivity against a pdd_api
 * handler installed before each test. The handler tells GET_THEME_LIST apart from every other call
 * by api_type. It builds two themes, or two goods named after the requested theme_id, so the
 * assertions can see which theme led to which goods. row waits for the adapter to fill, then
 * scrolls and idles until the wanted holder is bound. title reads a cell's title text.
 */
package com.daltatro.xiami.view.pdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older PDD theme screens nothing opens: the theme list (activity and fragment) and one theme's goods. */
@RunWith(RobolectricTestRunner.class)
public class OldPddThemesTest {

    @Before
    public void themes() throws Exception {
        Backend.start().function("pdd_api", p -> {
            JSONArray a = new JSONArray();
            for (int i = 0; i < 2; i++) {
                // The theme ids are h19b0 and h19b1. Goods for theme T are named T货0 and T货1, so
                // opening h19b1 lists h19b1货0 first.
                a.add("GET_THEME_LIST".equals(p.getString("api_type"))
                        ? new JSONObject().fluentPut("id", "h19b" + i).fluentPut("name", "h19b专题" + i).fluentPut("image_url", "http://127.0.0.1:1/t.jpg")
                        : new JSONObject().fluentPut("goods_sign", p.getString("theme_id") + "货" + i).fluentPut("title", p.getString("theme_id") + "货" + i)
                                .fluentPut("image", "http://127.0.0.1:1/p.jpg").fluentPut("price", 30).fluentPut("coupon_discount", 5).fluentPut("mall_name", "店"));
            }
            // The theme list comes back wrapped in theme_list_get_response.theme_list, while the
            // goods come back as a bare array.
            return "GET_THEME_LIST".equals(p.getString("api_type"))
                    ? new JSONObject().fluentPut("theme_list_get_response", new JSONObject().fluentPut("theme_list", a)).toJSONString() : a.toJSONString();
        });
    }

    /** Row {@code position} of {@code root}'s list once it holds {@code rows} rows. */
    static View row(View root, int rows, int position) throws Exception {
        RecyclerView list = root.findViewById(R.id.can_content_view);
        // Rows are bound only after the server answers. The count is a lower bound, so a list that
        // has grown further still passes.
        Backend.await(() -> list.getAdapter().getItemCount() >= rows);
        RecyclerView.ViewHolder h = null;
        // Scrolling on each pass brings an off-screen position into layout. The 60 frames of 16 ms
        // cap the wait near one second; after that h is null and the caller gets a
        // NullPointerException.
        for (int i = 0; i < 60 && (h = list.findViewHolderForAdapterPosition(position)) == null; i++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        return h.itemView;
    }

    static String title(View cell) {
        return ((TextView) cell.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void themeListOpensAThemeThatListsItsGoods() throws Exception {
        Activity themes = Robolectric.buildActivity(PddThemeListActivity.class).setup().get();
        // Row 1 of the two themes is the second theme, h19b1.
        View theme = row(themes.getWindow().getDecorView(), 2, 1);
        assertEquals("h19b专题1", title(theme));
        theme.performClick();
        // App.next is expected to return the activity that the click started; its title bar shows
        // the theme's name.
        Activity goods = App.next(themes);
        assertEquals("h19b专题1", ((TextView) goods.findViewById(R.id.app_name)).getText().toString());
        // Goods are laid out two to a row in left and right cells, so with two goods, row 0's left
        // cell holds goods 0.
        View cell = row(goods.getWindow().getDecorView(), 1, 0).findViewById(R.id.left_cell);
        assertTrue(title(cell).contains("h19b1货0"));
        cell.performClick();
        // Clicking a goods cell starts the detail page, with the goods JSON in the data extra.
        Intent detail = shadowOf(goods).getNextStartedActivity();
        assertEquals(PDDItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra("data").contains("h19b1货0"));
    }

    @Test
    public void aThemeShowsTheLastOfAnOddNumberOfGoodsAlone() throws Exception {
        // Replaces the handler for this test only: three goods for any api_type, with no coupon or
        // mall fields.
        Backend.server().function("pdd_api", p -> {
            JSONArray a = new JSONArray();
            for (int i = 0; i < 3; i++) {
                a.add(new JSONObject().fluentPut("goods_sign", "h40货" + i).fluentPut("title", "h40货" + i).fluentPut("image", "http://127.0.0.1:1/p.jpg").fluentPut("price", 30));
            }
            return a.toJSONString();
        });
        // Opens the goods screen directly, with the theme_id and name extras that a theme click
        // passes.
        Activity goods = Robolectric.buildActivity(PddThemeItemsActivity.class, new Intent().putExtra("theme_id", "h40").putExtra("name", "h40专题")).setup().get();
        // Three goods at two per row need two rows, and row 1 holds only goods 2.
        View last = row(goods.getWindow().getDecorView(), 2, 1);
        assertTrue(title(last.findViewById(R.id.left_cell)).contains("h40货2"));
        // The unused right cell is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, last.findViewById(R.id.right_cell).getVisibility());
    }

    @Test
    public void themeListFragmentListsThemes() throws Exception {
        PddThemeListFragment f = new PddThemeListFragment();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        // Opened through the fragment, row 0 is h19b0, and that id travels in the started
        // activity's theme_id extra.
        View theme = row(f.getView(), 2, 0);
        assertEquals("h19b专题0", title(theme));
        theme.performClick();
        assertEquals("h19b0", shadowOf(host).getNextStartedActivity().getStringExtra("theme_id"));
    }
}
