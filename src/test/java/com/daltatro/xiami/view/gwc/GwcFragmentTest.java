/*
 * Hosts GwcFragment in a bare AppCompatActivity and checks that its first child page lists only
 * the Taobao history row. One row is saved with addHistory and one JD row with addJdHistory, so
 * the page's list must leave the JD row out. The h1000dp qualifier gives the screen enough height
 * for both list children to be laid out.
 */
package com.daltatro.xiami.view.gwc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.QueryDao;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class GwcFragmentTest {

    @Test
    public void cartTabListsTheRowsSavedForItsMall() throws Exception {
        Backend.start();
        AppCompatActivity a = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        JSONObject tb = new JSONObject();
        tb.put("itemid", "1-11");
        tb.put("itemtitle", "shoes");
        JSONObject jd = new JSONObject();
        jd.put("item_id", "jd_22");
        jd.put("promotion_rate", 5);
        QueryDao dao = new QueryDao(a);
        dao.addHistory(tb);
        dao.addJdHistory(jd);

        GwcFragment cart = new GwcFragment();
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, cart).commitNow();
        // 100 ms of main-looper time lets the child page read its rows and lay them out before the
        // list's children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = ((TbGwcFragment) cart.getChildFragmentManager().getFragments().get(0)).getView().findViewById(R.id.can_content_view);
        // Two children are the saved Taobao row plus one other item at index 0. The JD row is not
        // among them, and the title is read from child 1.
        assertEquals(2, list.getChildCount());
        assertEquals("shoes", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
    }
}
