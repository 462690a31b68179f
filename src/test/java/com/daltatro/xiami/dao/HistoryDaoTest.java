/*
 * Checks HistoryDao's browsing history on the Robolectric application. Repeat views of an item are
 * listed once, the last item added comes first, and a JD lookup finds a stored item. Deleting all
 * records empties the list, and a Pdd item added twice gives one record.
 */
package com.daltatro.xiami.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryDaoTest {

    /**
     * Builds a minimal history entry that holds only item_id and a title derived from it.
     */
    private static JSONObject item(String id) {
        JSONObject o = new JSONObject();
        o.put("item_id", id);
        o.put("title", "t" + id);
        return o;
    }

    @Test
    public void viewedItemsAreListedNewestFirstOnceEach() {
        HistoryDao dao = new HistoryDao(RuntimeEnvironment.getApplication());
        dao.addHistory(item("1-11"));
        dao.addHistory(item("2-22"));
        dao.addHistory(item("1-11"));
        dao.addJdHistory(item("x_33"));
        // The lookup id y_33 differs from the stored x_33 before the underscore, yet the check is
        // expected to succeed.
        assertTrue(dao.isHasJDHistory(item("y_33")));
        List<String> list = dao.getRecordsList(-1);
        // Four adds give three records, because 1-11 was added twice.
        assertEquals(3, list.size());
        assertEquals("x_33", JSONObject.parseObject(list.get(0)).getString("item_id"));
        // The repeat view of 1-11 keeps its first place instead of moving up, so the expected
        // order is x_33, 2-22, 1-11.
        assertEquals("1-11", JSONObject.parseObject(list.get(2)).getString("item_id"));
        dao.deleteAllRecords();
        assertEquals(0, dao.getRecordsList(0).size());
    }

    @Test
    public void aPddItemViewedTwiceIsListedOnce() {
        HistoryDao dao = new HistoryDao(RuntimeEnvironment.getApplication());
        JSONObject pdd = item("1");
        pdd.put("goods_sign", "x_9");
        dao.addPDDHistory(pdd);
        dao.addPDDHistory(pdd);
        assertEquals(1, dao.getRecordsList(-1).size());
    }
}
