/*
 * Stores a history of items as JSON text in the SQLite table queryitem, keyed by itemid, which is
 * a prefix such as tb, jd, pdd, vip, ks or douyin joined to the item's id. Each add method first
 * calls its matching isHas method with the same key and inserts only when no row exists, so the
 * two key builders in each pair must stay in step. Readers return the stored JSON strings newest
 * first, by page, by key prefix or by substring. clearHistory trims the oldest rows once the table
 * passes max_count. Most methods open a writable database into the shared historyDb field and
 * close it before returning.
 */
package com.daltatro.xiami.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alibaba.fastjson.JSONObject;
import com.daltatro.xiami.utils.BuyUtil;

import java.util.ArrayList;
import java.util.List;

public class QueryDao {
    private QuerySQLiteOpenHelper historyHelper;
    /**
     * Holds the handle most recently opened here; each method that assigns it closes it on its
     * normal path, so it is not meant to be used between calls.
     */
    private SQLiteDatabase historyDb;
    /**
     * Number of oldest rows clearHistory keeps before it deletes anything; with 650 rows the query
     * at offset 600 finds 50, so the 50 oldest go.
     */
    private int max_count = 600;

    public QueryDao(Context context) {
        this.historyHelper = new QuerySQLiteOpenHelper(context);
    }

    public void addDouyinHistory(JSONObject object) {
        // isHasDouyinHistory opens and closes its own connection, so the database is opened again
        // below for the insert.
        if (isHasDouyinHistory(object)) {
            return;
        }
        this.historyDb = this.historyHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The key is douyin plus the raw item_id, the same string isHasDouyinHistory looks for;
        // changing one without the other lets duplicates in.
        values.put("itemid", "douyin"+object.getString("item_id"));
        values.put("objjson", object.toString());
        this.historyDb.insert("queryitem", null, values);
        this.historyDb.close();
    }

    public void addHistory(JSONObject object) {
        if (isHasHistory(object)) {
            return;
        }
        // A SQLiteException while opening or inserting is swallowed, so the item is simply not
        // recorded.
        try {
            this.historyDb = this.historyHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The id comes from BuyUtil.getTaobaoItemIdInSearch, the same call isHasHistory uses
            // to build its key.
            values.put("itemid", "tb" + BuyUtil.getTaobaoItemIdInSearch(object));
            values.put("objjson", object.toString());
            this.historyDb.insert("queryitem", null, values);
            this.historyDb.close();
            return;
        } catch (SQLiteException e) {
        }
    }

    public void addJdHistory(JSONObject object) {
        if (isHasJDHistory(object)) {
            return;
        }
        // The stored jd key uses the id returned by BuyUtil.getJdItemId, not item_id itself,
        // exactly as isHasJDHistory does.
        String jdItemId = BuyUtil.getJdItemId(object.getString("item_id"));
        this.historyDb = this.historyHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("itemid", "jd"+jdItemId);
        values.put("objjson", object.toString());
        this.historyDb.insert("queryitem", null, values);
        this.historyDb.close();
    }

    public void addKuaishouHistory(JSONObject object) {
        if (isHasKuaishouHistory(object)) {
            return;
        }
        this.historyDb = this.historyHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("itemid", "ks"+object.getString("item_id"));
        values.put("objjson", object.toString());
        this.historyDb.insert("queryitem", null, values);
        this.historyDb.close();
    }

    public void addPDDHistory(JSONObject object) {
        if (isHasPDDHistory(object)) {
            return;
        }
        this.historyDb = this.historyHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The pdd id is taken from the whole object by BuyUtil.getPddItemId, the same call
        // isHasPDDHistory makes.
        values.put("itemid", "pdd"+BuyUtil.getPddItemId(object));
        values.put("objjson", object.toString());
        this.historyDb.insert("queryitem", null, values);
        this.historyDb.close();
    }

    public void addVipHistory(JSONObject object) {
        if (isHasVipHistory(object)) {
            return;
        }
        this.historyDb = this.historyHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("itemid", "vip"+object.getString("item_id"));
        values.put("objjson", object.toString());
        this.historyDb.insert("queryitem", null, values);
        this.historyDb.close();
    }

    // Counts the rows beyond max_count (at most 60) and deletes that many of the oldest ones.
    public void clearHistory() {
        try {
            this.historyDb = this.historyHelper.getWritableDatabase();
            // The limit 600,60 skips the 600 oldest rows and returns at most 60 more; with 700
            // rows it yields 60, so one call leaves 640 and a second call is needed to reach 600.
            Cursor cursor = this.historyDb.query(false, "queryitem", null, null, null,
                    null, null, "_id asc", this.max_count + "," + 60);
            int count = cursor.getCount();
            if (count > 0) {
                // count is an int, so only digits enter this SQL; the smallest _id values are the
                // earliest inserts because AUTOINCREMENT ids only grow.
                this.historyDb.execSQL("delete from queryitem where _id in (select _id from queryitem order by _id asc limit " + count + ")");
            }
            cursor.close();
            this.historyDb.close();
            return;
        } catch (SQLiteException e) {
        }
    }

    public void deleteAllRecords() {
        // Empties the table without resetting AUTOINCREMENT, so new rows keep counting up from the
        // old highest _id.
        this.historyDb = this.historyHelper.getWritableDatabase();
        this.historyDb.execSQL("delete from queryitem");
        this.historyDb.close();
    }

    public List<String> getRecordsList(Integer offset) {
        List<String> list = new ArrayList();
        this.historyDb = this.historyHelper.getWritableDatabase();
        Cursor cursor;
        // offset is unboxed for this comparison, so null throws NullPointerException; -1 gives the
        // same first page as 0.
        if (offset != -1) {
            // Newest first, 30 per page: offset 30 returns the 31st to 60th most recent rows.
            cursor = this.historyDb.query(false, "queryitem", null, null, null, null, null, "_id desc", offset + ",30");
        } else {
            cursor = this.historyDb.query(false, "queryitem", null, null, null, null, null, "_id desc", "0,30");
        }
        // Rows come back as the stored JSON text without parsing; an empty table gives an empty
        // list.
        while (cursor.moveToNext()) {
            String json = cursor.getString(cursor.getColumnIndexOrThrow("objjson"));
            try {
                list.add(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        this.historyDb.close();
        return list;
    }

    /**
     * Exact match on itemid, true if at least one row has the key; the database is closed before
     * returning.
     */
    public boolean isHasDouyinHistory(JSONObject object) {
        this.historyDb = this.historyHelper.getWritableDatabase();
        Cursor cursor = this.historyDb.query("queryitem", null, "itemid=?",
                new String[]{"douyin" + object.getString("item_id")}, null, null, null);
        boolean exists = cursor.moveToNext();
        cursor.close();
        this.historyDb.close();
        return exists;
    }

    public boolean isHasHistory(JSONObject object) {
        try {
            // If any step here throws SQLiteException the method falls through to return true, so
            // addHistory treats the item as already stored.
            String taobaoItemId = BuyUtil.getTaobaoItemIdInSearch(object);
            this.historyDb = this.historyHelper.getWritableDatabase();
            Cursor cursor = this.historyDb.query("queryitem", null,
                    "itemid=?", new String[]{"tb" + taobaoItemId}, null, null, null);
            boolean exists = cursor.moveToNext();
            cursor.close();
            this.historyDb.close();
            return exists;
        } catch (SQLiteException e) {
        }
        return true;
    }

    public boolean isHasJDHistory(JSONObject object) {
        String jdItemId = BuyUtil.getJdItemId(object.getString("item_id"));
        this.historyDb = this.historyHelper.getWritableDatabase();
        Cursor cursor = this.historyDb.query("queryitem", null, "itemid=?", new String[]{"jd" + jdItemId}, null, null, null);
        boolean exists = cursor.moveToNext();
        cursor.close();
        this.historyDb.close();
        return exists;
    }

    public boolean isHasKuaishouHistory(JSONObject object) {
        this.historyDb = this.historyHelper.getWritableDatabase();
        Cursor cursor = this.historyDb.query("queryitem", null, "itemid=?",
                new String[]{"ks" + object.getString("item_id")}, null, null, null);
        boolean exists = cursor.moveToNext();
        cursor.close();
        this.historyDb.close();
        return exists;
    }

    public boolean isHasPDDHistory(JSONObject object) {
        this.historyDb = this.historyHelper.getWritableDatabase();
        Cursor cursor = this.historyDb.query("queryitem", null, "itemid=?", new String[]{"pdd" + BuyUtil.getPddItemId(object)}, null, null, null);
        boolean exists = cursor.moveToNext();
        cursor.close();
        this.historyDb.close();
        return exists;
    }

    public boolean isHasVipHistory(JSONObject object) {
        this.historyDb = this.historyHelper.getWritableDatabase();
        Cursor cursor = this.historyDb.query("queryitem", null, "itemid=?", new String[]{"vip" + object.getString("item_id")}, null, null, null);
        boolean exists = cursor.moveToNext();
        cursor.close();
        this.historyDb.close();
        return exists;
    }

    /**
     * Pages of 20 newest-first rows whose itemid starts with mallPrefix, so jd returns what
     * addJdHistory stored; LIKE also treats % and _ inside mallPrefix as wildcards.
     */
    public List<String> queryByMall(String mallPrefix, Integer offset) {
        List list = new ArrayList();
        this.historyDb = this.historyHelper.getWritableDatabase();
        Cursor cursor;
        // Same offset rule as getRecordsList: null throws on unboxing and -1 means offset 0.
        if (offset != -1) {
            cursor = this.historyDb.query(false, "queryitem", null, "itemid like ?", new String[]{mallPrefix + "%"}, null, null, "_id desc", offset + ",20");
        } else {
            cursor = this.historyDb.query(false, "queryitem", null, "itemid like ?", new String[]{mallPrefix + "%"}, null, null, "_id desc", "0,20");
        }
        while (cursor.moveToNext()) {
            String json = cursor.getString(cursor.getColumnIndexOrThrow("objjson"));
            try {
                list.add(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        this.historyDb.close();
        return list;
    }

    public List<String> querySimlarRecord(String keyword) {
        // Matches keyword anywhere in the stored JSON text, field names and punctuation included,
        // newest first and with no page limit.
        String sql = "select * from queryitem where objjson like ? order by _id desc ";
        List list = new ArrayList();
        // Uses the helper's database directly rather than historyDb, so historyDb is left as it
        // was.
        Cursor cursor = this.historyHelper.getWritableDatabase().rawQuery(sql, new String[]{"%" + keyword + "%"});
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndexOrThrow("objjson")));
        }
        cursor.close();
        return list;
    }
}
