/*
 * Saves one favourite through FavouriteDao, opens FavouriteActivity under Robolectric, and checks
 * that its single row shows the saved title and that the row's delete button empties both the list
 * and the stored record.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.FavouriteDao;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FavouriteActivityTest {

    @Test
    public void favouriteIsListedAndItsDeleteKeyRemovesIt() throws Exception {
        Backend.start();
        JSONObject item = new JSONObject();
        item.put("item_id", "1-11");
        item.put("title", "shoes");
        item.put("image", "https://img.example/1.jpg");
        FavouriteDao dao = new FavouriteDao(RuntimeEnvironment.getApplication());
        // Stored before the activity is built, so that the list it shows already holds this one
        // item; the same item is later passed to isHasHistory.
        dao.addHistory(item);

        FavouriteActivity a = Robolectric.buildActivity(FavouriteActivity.class).setup().get();
        // Idling the main looper for 100 ms lets work posted to the main thread run before the
        // list's children are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = a.findViewById(R.id.can_content_view);
        assertEquals(1, list.getChildCount());
        assertEquals("shoes", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());

        // The delete view sits inside the row, so this one click must remove both the row on
        // screen and the database record checked next.
        list.getChildAt(0).findViewById(R.id.del).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, list.getChildCount());
        assertFalse(dao.isHasHistory(item));
    }
}
