/*
 * Stores 45 search words through RecordsDao, opens SearchActivity and checks how many history tags
 * it shows and how many records are left afterward.
 */
package com.daltatro.xiami.view.search;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.daltatro.xiami.R;
import com.daltatro.xiami.dao.RecordsDao;
import com.daltatro.xiami.utils.Backend;
import com.daltatro.xiami.widget.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history's limits (searching, showing and clearing it: SearchTest). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void screenKeepsTheNewest30AndShowsTheNewest12() throws Exception {
        Backend.start();
        RecordsDao dao = new RecordsDao(RuntimeEnvironment.getApplication());
        // Adds the words w0 to w44, oldest first.
        for (int i = 0; i < 45; i++) {
            dao.addRecords("w" + i);
        }
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        FlowLayout tags = a.findViewById(R.id.his_flowLayout);
        // Tags run newest first, so the 12 shown are w44 down to w33.
        assertEquals(12, tags.getChildCount());
        assertEquals("w44", ((TextView) tags.getChildAt(0)).getText().toString());
        assertEquals("w33", ((TextView) tags.getChildAt(11)).getText().toString());
        // After the screen has opened, the store holds 30 records, oldest first: the 15 oldest are
        // gone, leaving w15 through w44.
        assertEquals(30, dao.getRecordsList().size());
        assertEquals("w15", dao.getRecordsList().get(0));
    }
}
