/*
 * Keeps product JSON objects in table favourite2, one row per item key, with add, existence check,
 * delete, trim, search and paged listing. The add, isHas and del methods for one platform all
 * build the key the same way. Plain items use the id after the first "-", and other platforms put
 * "pdd", "jd", "vip", "douyin" or "ks" in front of their id. Each add method first calls its isHas
 * method, which opens and closes the database itself, then opens the database again to insert.
 * Every method except querySimlarRecord stores its handle in the shared historyDb field and closes
 * it before returning.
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

public class FavouriteDao {

    /**
     * Creates the favourite2 table when the database is first opened; this object lives as long as
     * the DAO, while the database handle is reopened on each call.
     */
    private FavouriteSQLiteOpenHelper historyHelper;

    /**
     * Holds the handle from the latest getWritableDatabase call; each method that sets it closes
     * it before returning, so a value left from an earlier call is already closed.
     */
    private SQLiteDatabase historyDb;

    /**
     * Number of oldest-first rows clearHistory skips before counting rows to delete, so the newest
     * 300 rows are what it aims to keep.
     */
    private int max_count = 300;

    //构造FavouriteDao对象
    public FavouriteDao(Context context) {
        historyHelper = new FavouriteSQLiteOpenHelper(context);
    }

    /**
     * 增加商品记录
     */
    public void addHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasHistory(obj)) {
            try {
                // The key is computed inside the try, but only SQLiteException is caught, so a
                // NullPointerException from a missing id still reaches the caller.
                historyDb = historyHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // Prefers item_id2 and falls back to item_id when item_id2 is missing or empty;
                // isHasHistory and delByItemId must derive the same string or duplicate rows and
                // missed deletes follow.
                String itemidtmp = obj.getString("item_id2");
                if (itemidtmp == null || itemidtmp.length() < 1) {
                    itemidtmp = obj.getString("item_id");
                }
                // Keeps only the text after the first "-": "shop-12345" becomes "12345", and
                // "a-b-c" becomes "b-c".
                if (itemidtmp.contains("-")) {
                    itemidtmp = itemidtmp.substring(itemidtmp.indexOf("-") + 1);
                }
                values.put("itemid", itemidtmp);
                values.put("objjson", obj.toString());
                // Reached only when isHasHistory returned false; on a database error that check
                // answers true, so this insert is skipped rather than risking a second row.
                historyDb.insert("favourite2", null, values);

                historyDb.close();
            } catch (SQLiteException e) {

            }
        }
    }

    /**
     * 增加拼多多商品记录
     */
    public void addPDDHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasPDDHistory(obj)) {
            try {
                historyDb = historyHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // Stored key is "pdd" plus BuyUtil.getPddItemId's result, the same call
                // isHasPDDHistory makes, so the check and the insert agree for one object.
                String itemidtmp = BuyUtil.getPddItemId(obj);
                values.put("itemid", "pdd" + itemidtmp);
                values.put("objjson", obj.toString());
                historyDb.insert("favourite2", null, values);

                historyDb.close();
            } catch (SQLiteException e) {

            }
        }
    }

    /**
     * 增加京东商品记录
     */
    public void addJDHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasJDHistory(obj)) {
            try {
                String itemid = obj.getString("item_id");
                // Cuts through the first "_" only: "jd_100_2" gives "100_2" and the stored key
                // "jd100_2". isHasJDHistory and delByJdItemId apply the same cut.
                if (itemid.contains("_")) {
                    itemid = itemid.substring(itemid.indexOf("_") + 1);
                }

                historyDb = historyHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("itemid", "jd" + itemid);
                values.put("objjson", obj.toString());
                historyDb.insert("favourite2", null, values);

                historyDb.close();
            } catch (SQLiteException e) {

            }
        }
    }

    /**
     * 增加vip商品记录
     */
    public void addVipHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasVipHistory(obj)) {
            try {
                historyDb = historyHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // The raw item_id is appended uncut, so "88" is stored as "vip88"; delByVipItemId
                // must be given the same raw id.
                values.put("itemid", "vip" + obj.getString("item_id"));
                values.put("objjson", obj.toString());
                historyDb.insert("favourite2", null, values);

                historyDb.close();
            } catch (SQLiteException e) {

            }
        }
    }

    /**
     * 增加抖音商品记录
     */
    public void addDouyinHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasDouyinHistory(obj)) {
            try {
                historyDb = historyHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // If getString returns null, Java string concatenation yields the key
                // "douyinnull", and every such object then counts as the same item.
                values.put("itemid", "douyin" + obj.getString("item_id"));
                values.put("objjson", obj.toString());
                historyDb.insert("favourite2", null, values);

                historyDb.close();
            } catch (SQLiteException e) {

            }
        }
    }

    /**
     * 增加快手商品记录
     */
    public void addKsHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasKsHistory(obj)) {
            try {
                historyDb = historyHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // Raw item_id with prefix "ks", matching isHasKsHistory and delByKuaishouItemId,
                // neither of which cuts the id.
                values.put("itemid", "ks" + obj.getString("item_id"));
                values.put("objjson", obj.toString());
                historyDb.insert("favourite2", null, values);

                historyDb.close();
            } catch (SQLiteException e) {

            }
        }
    }

    /**
     * 删除历史记录
     */
    public void clearHistory() {
        // Trims the table toward the newest max_count rows, removing at most 60 rows per call.
        try {
            historyDb = historyHelper.getWritableDatabase();
            // Ascending _id is insertion order (AUTOINCREMENT), so offset 300 skips the 300 oldest
            // rows and the limit returns up to 60 of the rest.
            Cursor cursor = historyDb.query(false, "favourite2", null, null, null, null, null,
                    "_id asc", max_count + ",60");
            // Example: 350 rows gives a count of 50, and deleting the 50 oldest leaves 300. 420
            // rows gives 60 and leaves 360, so a second call is needed. With 300 or fewer rows the
            // count is 0 and nothing is deleted.
            int records_del = cursor.getCount();
            if (records_del > 0) {
                // The subquery takes the oldest rows by _id, the same ones skipped above, so newer
                // rows are never removed by this trim.
                historyDb.execSQL("delete from favourite2 where _id in (select _id from favourite2 order by _id asc limit " + records_del + ")");
            }
            cursor.close();
            historyDb.close();

        } catch (SQLiteException e) {

        }
    }

    /**
     * 删除一条历史记录
     */
    public boolean delByJdItemId(String itemid) {
        boolean is_del = false;
        try {
            // Applies addJDHistory's first-"_" cut before adding the "jd" prefix. Returns true
            // only when at least one row was removed, and false on no match or on a database
            // error.
            if (itemid.contains("_")) {
                itemid = itemid.substring(itemid.indexOf("_") + 1);
            }

            historyDb = historyHelper.getWritableDatabase();
            int numbers = historyDb.delete("favourite2", "itemid=?", new String[]{"jd" + itemid});
            if (numbers > 0) {
                is_del = true;
            }
            historyDb.close();
        } catch (SQLiteException e) {
        }
        return is_del;
    }

    /**
     * 删除一条历史记录
     */
    public boolean delPddByItemId(String itemid) {
        boolean is_del = false;
        try {
            // Cuts after the last "_": "a_b_77" leaves "77" and deletes key "pdd77". It only
            // matches when that equals what BuyUtil.getPddItemId returned at insert time.
            if (itemid.contains("_")) {
                itemid = itemid.substring(itemid.lastIndexOf("_") + 1);
            }

            historyDb = historyHelper.getWritableDatabase();
            int numbers = historyDb.delete("favourite2", "itemid=?", new String[]{"pdd" + itemid});
            if (numbers > 0) {
                is_del = true;
            }
            historyDb.close();
        } catch (SQLiteException e) {
        }
        return is_del;
    }

    /**
     * 删除一条历史记录
     */
    public boolean delByKuaishouItemId(String itemid) {
        boolean is_del = false;
        try {
            historyDb = historyHelper.getWritableDatabase();
            // The id is used exactly as given, matching the uncut item_id that addKsHistory
            // stored.
            int numbers = historyDb.delete("favourite2", "itemid=?", new String[]{"ks" + itemid});
            if (numbers > 0) {
                is_del = true;
            }
            historyDb.close();
        } catch (SQLiteException e) {
        }
        return is_del;
    }

    /**
     * 删除一条历史记录
     */
    public boolean delByDouyinItemId(String itemid) {
        boolean is_del = false;
        try {
            historyDb = historyHelper.getWritableDatabase();
            // No cutting here either; the caller's id must equal the item_id used when the row was
            // added.
            int numbers = historyDb.delete("favourite2", "itemid=?", new String[]{"douyin" + itemid});
            if (numbers > 0) {
                is_del = true;
            }
            historyDb.close();
        } catch (SQLiteException e) {
        }
        return is_del;
    }

    /**
     * 删除一条历史记录
     */
    public boolean delByVipItemId(String itemid) {
        boolean is_del = false;
        try {
            historyDb = historyHelper.getWritableDatabase();
            // Same pattern with prefix "vip"; a row is found only if the raw id matches byte for
            // byte.
            int numbers = historyDb.delete("favourite2", "itemid=?", new String[]{"vip" + itemid});
            if (numbers > 0) {
                is_del = true;
            }
            historyDb.close();
        } catch (SQLiteException e) {
        }
        return is_del;
    }

    /**
     * 删除一条历史记录
     */
    public boolean delByItemId(String itemid) {
        boolean is_del = false;
        try {
            // Uses addHistory's first-"-" cut and adds no prefix, so "shop-12345" deletes the
            // unprefixed key "12345". A null itemid throws NullPointerException, which the
            // SQLiteException catch does not handle.
            if (itemid.contains("-")) {
                itemid = itemid.substring(itemid.indexOf("-") + 1);
            }

            historyDb = historyHelper.getWritableDatabase();
            int numbers = historyDb.delete("favourite2", "itemid=?", new String[]{itemid});
            if (numbers > 0) {
                is_del = true;
            }
            historyDb.close();
        } catch (SQLiteException e) {
        }
        return is_del;
    }

    /**
     * 删除所有记录
     */
    public void deleteAllRecords() {
        // There is no catch here, so an SQLiteException goes to the caller.
        historyDb = historyHelper.getWritableDatabase();
        historyDb.execSQL("delete from favourite2");
        historyDb.close();
    }

    /**
     * 查询类似记录
     */
    public List<String> querySimlarRecord(String tempquery) {
        // Matches tempquery as a substring anywhere in the stored JSON text, keys as well as
        // values, newest first. Any "%" or "_" inside tempquery acts as a LIKE wildcard.
        String sql = "select * from favourite2 where objjson like ? order by _id desc ";
        List<String> names = new ArrayList<String>();
        Cursor cursor = historyHelper.getWritableDatabase().rawQuery(sql, new String[]{"%" + tempquery + "%"});
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndexOrThrow("objjson")));
        }
        cursor.close();
        return names;
    }

    /**
     * 检查历史记录
     */
    public boolean isHasHistory(JSONObject obj) {
        // The id is derived before the try, so if both item_id2 and item_id are missing the
        // contains call throws NullPointerException instead of returning.
        String itemidtmp = obj.getString("item_id2");
        if (itemidtmp == null || itemidtmp.length() < 1) {
            itemidtmp = obj.getString("item_id");
        }
        if (itemidtmp.contains("-")) {
            itemidtmp = itemidtmp.substring(itemidtmp.indexOf("-") + 1);
        }

        try {
            historyDb = historyHelper.getWritableDatabase();
            Cursor cursor = historyDb.query("favourite2", null, "itemid=?", new String[]{itemidtmp}, null, null, null);
            boolean is_has_history = cursor.moveToNext();
            cursor.close();
            historyDb.close();
            return is_has_history;
        } catch (SQLiteException e) {

        }
        // Reached only after an SQLiteException; answering true makes addHistory skip the insert.
        return true;
    }

    /**
     * On a database error this returns false, unlike isHasHistory, so addPDDHistory goes on to
     * attempt the insert, which catches its own error.
     */
    public boolean isHasPDDHistory(JSONObject obj) {
        boolean is_has_history = false;
        try {
            historyDb = historyHelper.getWritableDatabase();
            String itemid = BuyUtil.getPddItemId(obj);
            Cursor cursor = historyDb.query("favourite2", null, "itemid=?", new String[]{"pdd" + itemid}, null, null, null);
            is_has_history = cursor.moveToNext();
            cursor.close();
            historyDb.close();
            return is_has_history;
        } catch (SQLiteException e) {

        }
        return is_has_history;
    }

    /**
     * 检查历史记录
     */
    public boolean isHasDouyinHistory(JSONObject obj) {
        boolean is_has_history = false;
        try {
            historyDb = historyHelper.getWritableDatabase();
            Cursor cursor = historyDb.query("favourite2", null, "itemid=?", new String[]{"douyin" + obj.getString("item_id")}, null, null, null);
            is_has_history = cursor.moveToNext();
            cursor.close();
            historyDb.close();
            return is_has_history;
        } catch (SQLiteException e) {

        }
        return is_has_history;
    }

    /**
     * 检查历史记录
     */
    public boolean isHasJDHistory(JSONObject obj) {
        boolean is_has_history = false;
        try {
            // Same first-"_" cut as addJDHistory, so an "item_id" of "jd_5" is looked up as "jd5".
            String itemid = obj.getString("item_id");
            if (itemid.contains("_")) {
                itemid = itemid.substring(itemid.indexOf("_") + 1);
            }
            historyDb = historyHelper.getWritableDatabase();
            Cursor cursor = historyDb.query("favourite2", null, "itemid=?", new String[]{"jd" + itemid}, null, null, null);
            is_has_history = cursor.moveToNext();
            cursor.close();
            historyDb.close();
            return is_has_history;
        } catch (SQLiteException e) {

        }
        return is_has_history;
    }

    /**
     * 检查历史记录
     */
    public boolean isHasKsHistory(JSONObject obj) {
        boolean is_has_history = false;
        try {
            historyDb = historyHelper.getWritableDatabase();
            Cursor cursor = historyDb.query("favourite2", null, "itemid=?", new String[]{"ks" + obj.getString("item_id")}, null, null, null);
            is_has_history = cursor.moveToNext();
            cursor.close();
            historyDb.close();
            return is_has_history;
        } catch (SQLiteException e) {

        }
        return is_has_history;
    }

    /**
     * 检查历史记录
     */
    public boolean isHasVipHistory(JSONObject obj) {
        boolean is_has_history = false;
        try {
            historyDb = historyHelper.getWritableDatabase();
            Cursor cursor = historyDb.query("favourite2", null, "itemid=?", new String[]{"vip" + obj.getString("item_id")}, null, null, null);
            is_has_history = cursor.moveToNext();
            cursor.close();
            historyDb.close();
            return is_has_history;
        } catch (SQLiteException e) {

        }
        return is_has_history;
    }

    /**
     * 分页查询记录，每次20条
     */
    public List<String> getRecordsList(Integer offset) {
        // offset counts rows, not time. Both -1 and 0 give the newest 20 rows, and 20
        // gives rows 21 to 40, newest first. A null Integer throws NullPointerException on
        // unboxing.
        List<String> columns = new ArrayList<String>();
        try {
            historyDb = historyHelper.getWritableDatabase();
            Cursor cursor = null;
            if (offset != -1) {
                cursor = historyDb.query(false, "favourite2", null, null, null, null, null,
                        "_id desc", offset + ",20");
            } else {
                cursor = historyDb.query(false, "favourite2", null, null, null, null, null,
                        "_id desc", "0,20");
            }
            // Rows arrive newest first. An offset past the last row yields an empty list, and a
            // database error returns whatever was collected so far.
            while (cursor.moveToNext()) {
                String vale = cursor.getString(cursor.getColumnIndexOrThrow("objjson"));
                try {
                    columns.add(vale);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
            historyDb.close();
        } catch (SQLiteException e) {

        }
        return columns;
    }


}
