/*
 * Tests TqgActivity's listing of records with is_tqg 1, newest first, shown two to a row. The
 * first test saves three items through the old AVObject SDK and waits for one row. The second
 * seeds 22 items on the backend and runs IO work on the calling thread. It calls onLoadMore twice
 * and checks the second page arrives once. Both read the activity's pairs list, which holds one
 * entry per row of two items.
 */
package com.daltatro.xiami.view.me;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.SaveCallback;
import com.daltatro.xiami.R;
import com.daltatro.xiami.utils.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** Old-SDK records saved with AVObject are found by the screen's AVQuery (is_tqg = 1, newest first). */
@RunWith(RobolectricTestRunner.class)
public class TqgActivityTest {

    @Test
    public void savedItemsAreListedByTheScreensQuery() throws Exception {
        Backend.start();
        // Item t1 gets is_tqg 0, so only t0 and t2 match.
        for (int i = 0; i < 3; i++) {
            AVObject item = new AVObject("item");
            item.put("title", "t" + i);
            item.put("is_tqg", i == 1 ? 0 : 1);
            AtomicBoolean saved = new AtomicBoolean();
            item.saveInBackground(new SaveCallback() {
                @Override
                public void done(AVException e) {
                    saved.set(e == null);
                }
            });
            // Each save finishes before the next starts, so creation order is t0, t1, t2.
            Backend.await(saved::get);
        }

        TqgActivity a = Robolectric.buildActivity(TqgActivity.class).setup().get();
        // Two items fill one pair; newest first puts t2 in the left cell and t0 in the right.
        Backend.await(() -> a.pairs.size() == 1);
        View row = ((RecyclerView) a.findViewById(R.id.can_content_view)).getChildAt(0);
        assertEquals("t2", ((TextView) row.findViewById(R.id.left_cell).findViewById(R.id.title)).getText().toString());
        assertEquals("t0", ((TextView) row.findViewById(R.id.right_cell).findViewById(R.id.title)).getText().toString());
    }

    /** The layout's pull-up while a load-more runs adds the next page once. The SDK's queries run on the calling thread here, so two loads of one page would land together. */
    @Test
    public void aPullUpDuringALoadMoreAddsThePageOnce() throws Exception {
        Backend.start();
        // Hides items left from other tests, so only the 22 seeded below match.
        for (JSONObject o : Backend.server().all("item")) o.put("is_tqg", 0); // only this test's items are listed
        for (int i = 0; i < 22; i++) {
            // Creation times are one second apart in the backend's millisecond format, so q21 is
            // newest and the order is fixed.
            Backend.server().put("item", new JSONObject().fluentPut("title", "q" + i).fluentPut("is_tqg", 1)
                    .fluentPut("createdAt", Instant.parse("2024-01-01T00:00:00Z").plusSeconds(i).toString().replace("Z", ".000Z")));
        }
        // The trampoline scheduler runs IO work at once on the calling thread.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try {
            TqgActivity a = Robolectric.buildActivity(TqgActivity.class).setup().get();
            // The first page holds 10 pairs, that is 20 items; 22 items leave 2 for the next page,
            // one more pair.
            Backend.await(() -> a.pairs.size() == 10);
            a.onLoadMore();
            a.onLoadMore();
            Backend.await(() -> a.pairs.size() >= 11);
            // Exactly 11 shows the second onLoadMore did not add the same page again, which would
            // give 12.
            assertEquals(11, a.pairs.size());
        } finally {
            // Restores the default IO scheduler and hides the seeded items, even when an assertion
            // fails.
            RxJavaPlugins.setIoSchedulerHandler(null);
            for (JSONObject o : Backend.server().all("item")) o.put("is_tqg", 0);
        }
    }
}
