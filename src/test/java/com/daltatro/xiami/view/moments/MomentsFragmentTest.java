/*
 * Hosts MomentsFragment in a bare FragmentActivity and checks its second tab title, its two child
 * fragments and the first row of the first tab's list. One hdk_jxdp record is stored before the
 * fragment is added, so the list has a post to load. The test then waits in turn for the children,
 * the adapter and a bound view holder.
 */
package com.daltatro.xiami.view.moments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;
import com.google.android.material.tabs.TabLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The embedded moments tabs no activity hosts: two tabs, the first listing the latest posts, the second the hot-item live page. */
@RunWith(RobolectricTestRunner.class)
public class MomentsFragmentTest {

    @Test
    public void showsTheTabsAndListsTheLatestPosts() throws Exception {
        // The content of this record is the text that row 0's desc view must show.
        Backend.start().put("hdk_jxdp", new JSONObject().fluentPut("content", "晒单h19b").fluentPut("sola_image", "http://127.0.0.1:1/s.jpg").fluentPut("item_id", "h19bm1"));
        MomentsFragment f = new MomentsFragment();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so getView is already non-null on the
        // next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
        assertEquals("爆款直播", ((TabLayout) f.getView().findViewById(R.id.tab_FindFragment_title)).getTabAt(1).getText().toString());
        // The child fragments appear after the view is created, so the test polls until both exist
        // before it checks their types.
        Backend.await(() -> f.getChildFragmentManager().getFragments().size() == 2);
        assertTrue(f.getChildFragmentManager().getFragments().get(1) instanceof HhzcFragment);
        RecyclerView list = f.getChildFragmentManager().getFragments().get(0).getView().findViewById(R.id.can_content_view);
        Backend.await(() -> list.getAdapter().getItemCount() >= 1);
        RecyclerView.ViewHolder h = null;
        // Idles the main looper up to 60 times for 16 ms each, about one second in all, until row
        // 0 is laid out. If no holder appears, h stays null and the assertion below fails with a
        // NullPointerException.
        for (int i = 0; i < 60 && (h = list.findViewHolderForAdapterPosition(0)) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertEquals("晒单h19b", ((TextView) h.itemView.findViewById(R.id.desc)).getText().toString());
    }
}
