/*
 * Drives four channel fragments through one shared check. Each test stubs its channel's cloud
 * function so that every good's name carries one request parameter. listsAndOpens then hosts the
 * fragment in a bare activity and waits for the list to fill. It checks the first good's title and
 * which detail activity its left cell starts. The expected title therefore also pins the parameter
 * value each fragment sends for its first page.
 */
package com.daltatro.xiami.view.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.view.dy.DyItemDetailActivity;
import com.daltatro.xiami.view.jd.JdItemDetailActivity;
import com.daltatro.xiami.view.pdd.PDDItemDetailActivity;
import com.daltatro.xiami.view.vip.VipItemDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older one-list channel fragments no activity hosts: each lists its cloud function's goods and opens one. */
@RunWith(RobolectricTestRunner.class)
public class OldChannelFragmentsTest {

    /** Hosts {@code f}, waits for its first goods and checks the left goods of row 0 shows {@code title} and opens {@code detail}. */
    static void listsAndOpens(Fragment f, String title, Class<?> detail) throws Exception {
        // A bare FragmentActivity is enough as a host because the fragment only needs a container
        // to attach to.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so getView on the next line already
        // returns its inflated view.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        RecyclerView list = f.getView().findViewById(R.id.can_content_view);
        // The wait ends once at least two items are listed, which shows that the first answer from
        // the stubbed function has reached the adapter; a count is polled, not a fixed delay.
        Backend.await(() -> list.getAdapter().getItemCount() >= 2);
        RecyclerView.ViewHolder row = HomeTabsTest.holder(list, 0);
        assertTrue(((TextView) row.itemView.findViewById(R.id.title)).getText().toString().contains(title));
        // Tapping the left cell should start the channel's detail activity with the good's JSON in
        // the data extra, which is why the title is searched for inside that extra.
        row.itemView.findViewById(R.id.left_cell).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(detail.getName(), next.getComponent().getClassName());
        assertTrue(next.getStringExtra("data").contains(title));
    }

    @Test
    public void jdFragmentListsThemeGoods() throws Exception {
        // Names are built from the eliteId sent, so the expected title checks that the fragment
        // asks for eliteId 22 and that the first of the four goods leads row 0.
        Backend.start().function("jd_api_v2", p -> HomeTabsTest.goods("h19b京" + p.getString("eliteId") + "-", 4));
        listsAndOpens(new JdFragment(), "h19b京22-0", JdItemDetailActivity.class);
    }

    @Test
    public void pddFragmentListsRecommendedGoods() throws Exception {
        // Here the offset sent becomes part of each name, so the expected title shows that the
        // first request uses offset 0.
        Backend.start().function("pdd_api", p -> HomeTabsTest.goods("h19b拼" + p.getString("offset") + "-", 4));
        listsAndOpens(new PddFragment(), "h19b拼0-0", PDDItemDetailActivity.class);
    }

    @Test
    public void vipFragmentListsGoods() throws Exception {
        // The expected title shows that the first vip_api request sends pageindex 1.
        Backend.start().function("vip_api", p -> HomeTabsTest.goods("h19b唯" + p.getString("pageindex") + "-", 4));
        listsAndOpens(new VipFragment(), "h19b唯1-0", VipItemDetailActivity.class);
    }

    @Test
    public void dyFragmentListsRankGoods() throws Exception {
        // Names carry the api_type, so the expected title shows that the fragment asks douyin_api
        // for GET_RANK.
        Backend.start().function("douyin_api", p -> HomeTabsTest.goods("h19b抖" + p.getString("api_type") + "-", 4));
        listsAndOpens(new DyFragment(), "h19b抖GET_RANK-0", DyItemDetailActivity.class);
    }
}
