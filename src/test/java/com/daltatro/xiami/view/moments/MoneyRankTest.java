/*
 * Puts twelve agent_rank rows on the server, opens MoneyRankActivity and checks which block of the
 * ranking is shown first and what the today tab shows. The test reads visibleItems straight from
 * the activity. The list is measured and laid out by hand before each holder lookup.
 */
package com.daltatro.xiami.view.moments;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The legacy income ranking: the top 20 by money, in two blocks of 10 that the two tabs switch between. */
@RunWith(RobolectricTestRunner.class)
public class MoneyRankTest {

    @Test
    public void rankShowsTheSecondBlockThenTheTopTen() throws Exception {
        Backend.start();
        for (int i = 0; i < 12; i++) {
            JSONObject o = new JSONObject();
            o.put("phone", "138****" + (1000 + i));
            // Money rises with i, from 0.0 for suffix 1000 up to 11 * 10.5 = 115.5 for suffix
            // 1011, so 1011 ranks first and 1000 ranks last.
            o.put("money", i * 10.5);
            Backend.server().put("agent_rank", o);
        }
        MoneyRankActivity a = Robolectric.buildActivity(MoneyRankActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.can_content_view);
        // Ranked by money, twelve rows fill a first block of ten and a second block of two, ranks
        // 11 and 12. Rank 11 is suffix 1001 (i = 1), the second poorest.
        Backend.await(() -> a.visibleItems.size() == 2);
        assertEquals("138****1001", a.visibleItems.get(0).getString("phone"));
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals("11", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rankIndex)).getText().toString());
        // The today tab switches to the first block: ten rows with rank 1 at position 0.
        a.findViewById(R.id.today).performClick();
        assertEquals(10, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder top = list.findViewHolderForAdapterPosition(0);
        assertEquals("1", ((TextView) top.itemView.findViewById(R.id.rankIndex)).getText().toString());
        assertEquals("138****1011", ((TextView) top.itemView.findViewById(R.id.phoneNum)).getText().toString());
        // 115.5 is the money for i = 11, shown after a ¥ sign.
        assertEquals("¥115.5", ((TextView) top.itemView.findViewById(R.id.money)).getText().toString());
    }
}
