/*
 * Fills the favourite or history store with 24 plain items and one jd item, opens the matching
 * screen from the bottom tab bar, and clicks rows to see which detail activity each one starts and
 * with what extras. open waits first for a full first page and then scrolls to its last row to
 * pull in the rest, 24 plus 1 giving 25. click binds a fresh view holder through the adapter
 * instead of using laid-out children, so any row index can be clicked.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.App;
import com.daltatro.xiami.MainActivity;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.dao.HistoryDao;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.utils.Tools;
import com.daltatro.xiami.view.itemDetail.ItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.widget.SpecialTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.majiajie.pagerbottomtabstrip.PageNavigationView;

/** Favourites and history, opened from tab 4: the items the detail pages kept, newest first, 20 a page, each opening its detail page (deleting: FavouriteActivityTest). */
@RunWith(RobolectricTestRunner.class)
public class FavouritesHistoryTest {

    /**
     * Builds a plain item whose id is 6600 followed by i, so tb(23) has id 660023 and title t23.
     */
    private static JSONObject tb(int i) {
        JSONObject o = new JSONObject();
        o.put("item_id", "6600" + i);
        o.put("title", "t" + i);
        return o;
    }

    /**
     * Builds the single jd item with id 88001; the tests add it after all the plain items.
     */
    private static JSONObject jd() {
        JSONObject o = new JSONObject();
        o.put("item_id", "88001");
        o.put("mall", "jd");
        o.put("promotion_rate", 10);
        return o;
    }

    /** Opens tab 4's entry and returns the screen's list once it pages on to all 25 items. */
    private static RecyclerView open(int entry) throws Exception {
        // Child 4 of the tab bar is the fifth tab, the one that holds meFragment's entries; after
        // clicking it, the loop below drains every queued activity start.
        MainActivity main = App.main();
        ((SpecialTab) ((PageNavigationView) main.findViewById(R.id.tab)).getChildAt(4)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // Since started activities were drained just above, the next one read is the screen this
        // entry click opens.
        Tools.getInstance().meFragment.getView().findViewById(entry).performClick();
        RecyclerView list = App.next(main).findViewById(R.id.can_content_view);
        Backend.await(() -> list.getAdapter().getItemCount() == 20);
        // Row 19 is the last row of the first page, and scrolling to it is what makes the list ask
        // for the remaining 5 items.
        list.scrollToPosition(19);
        Backend.await(() -> list.getAdapter().getItemCount() == 25);
        return list;
    }

    /** Clicks the row at {@code at} as the adapter binds it. */
    private static Intent click(RecyclerView list, int at) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // The row is created and bound directly through the adapter, so it exists even when
        // position at is off screen.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(at));
        adapter.bindViewHolder(row, at);
        row.itemView.performClick();
        return shadowOf((Activity) list.getContext()).getNextStartedActivity();
    }

    @Test
    public void favouritesPageOnAndOpen() throws Exception {
        FavouriteDao dao = new FavouriteDao(RuntimeEnvironment.getApplication());
        dao.deleteAllRecords();
        for (int i = 0; i < 24; i++) dao.addHistory(tb(i));
        dao.addJDHistory(jd());
        RecyclerView list = open(R.id.fulijin);

        // Row 0 is the jd item because it was added last; its extras carry the whole item as JSON
        // under data rather than a bare id.
        Intent detail = click(list, 0);
        assertEquals(JdItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("88001", JSONObject.parseObject(detail.getStringExtra("data")).getString("item_id"));
        // Row 1 is tb(23), the last plain item added, and it is opened with only its item_id
        // extra.
        detail = click(list, 1);
        assertEquals(ItemDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("660023", detail.getStringExtra("item_id"));
    }

    @Test
    public void historyOpens() throws Exception {
        HistoryDao dao = new HistoryDao(RuntimeEnvironment.getApplication());
        dao.deleteAllRecords();
        for (int i = 0; i < 24; i++) dao.addHistory(tb(i));
        dao.addJdHistory(jd());
        RecyclerView list = open(R.id.history_btn);
        assertEquals(JdItemDetailActivity.class.getName(), click(list, 0).getComponent().getClassName());
        assertEquals("660023", click(list, 1).getStringExtra("item_id"));
    }
}
