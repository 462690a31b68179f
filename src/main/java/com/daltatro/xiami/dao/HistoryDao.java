/*
 * Stores viewed-product JSON in table history2 of its own database, using the favourites scheme:
 * each add checks for an existing key, inserts the JSON text, and clearHistory trims toward the
 * newest 300 rows. Only addHistory, isHasHistory and clearHistory catch SQLiteException; the
 * platform add and check methods, deleteAllRecords and getRecordsList let it reach the caller. PDD
 * keys come from goods_sign rather than an item id, and there are no per-item delete methods.
 */
package com.daltatro.xiami.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class HistoryDao {

    private HistorySQLiteOpenHelper historyHelper;

    /**
     * Reassigned by each method that opens the database and closed before that method returns.
     */
    private SQLiteDatabase historyDb;

    /**
     * Offset used by clearHistory; rows beyond the 300 newest are the ones it removes, up to 60
     * per call.
     */
    private int max_count = 300;

    //构造historyDao对象
    public HistoryDao(Context context) {
        historyHelper = new HistorySQLiteOpenHelper(context);
    }

    /**
     * 增加商品记录
     */
    public void addHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasHistory(obj)) {
            try {
                historyDb = historyHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                // Must match isHasHistory: item_id2 if non-empty, else item_id, then the text
                // after the first "-", so "7-99" is stored as "99".
                String itemidtmp = obj.getString("item_id2");
                if (itemidtmp == null || itemidtmp.length() < 1) {
                    itemidtmp = obj.getString("item_id");
                }

                if (itemidtmp.contains("-")) {
                    itemidtmp = itemidtmp.substring(itemidtmp.indexOf("-") + 1);
                }
                values.put("itemid", itemidtmp);
                values.put("objjson", obj.toString());
                historyDb.insert("history2", null, values);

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
            historyDb = historyHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Cut after the last "_": "c_d_555" gives "555" and key "pdd555". isHasPDDHistory
            // repeats this cut, and a missing goods_sign makes contains throw
            // NullPointerException.
            String goods_sign = obj.getString("goods_sign");
            if (goods_sign.contains("_")) {
                goods_sign = goods_sign.substring(goods_sign.lastIndexOf("_") + 1);
            }

            values.put("itemid", "pdd" + goods_sign);
            values.put("objjson", obj.toString());
            historyDb.insert("history2", null, values);

            historyDb.close();
        }
    }

    /**
     * 增加京东商品记录
     */
    public void addJdHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasJDHistory(obj)) {
            // Cuts after the first "_" only, so "jd_1_2" becomes "1_2" and the key "jd1_2", the
            // same as isHasJDHistory.
            String tmpstr = obj.getString("item_id");
            if (tmpstr.contains("_")) {
                tmpstr = tmpstr.substring(tmpstr.indexOf("_") + 1);
            }

            historyDb = historyHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("itemid", "jd" + tmpstr);
            values.put("objjson", obj.toString());
            historyDb.insert("history2", null, values);

            historyDb.close();
        }
    }

    /**
     * 增加快手商品记录
     */
    public void addKuaishouHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasKuaishouHistory(obj)) {
            historyDb = historyHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Raw item_id with prefix "ks". If getString returns null, concatenation gives
            // "ksnull".
            values.put("itemid", "ks" + obj.getString("item_id"));
            values.put("objjson", obj.toString());
            historyDb.insert("history2", null, values);

            historyDb.close();
        }
    }

    /**
     * 增加抖音商品记录
     */
    public void addDouyinHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasDouyinHistory(obj)) {
            historyDb = historyHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("itemid", "douyin" + obj.getString("item_id"));
            values.put("objjson", obj.toString());
            historyDb.insert("history2", null, values);

            historyDb.close();
        }
    }

    /**
     * 增加vip商品记录
     */
    public void addVipHistory(JSONObject obj) {
        //如果记录不存在，添加记录
        if (!isHasVipHistory(obj)) {
            historyDb = historyHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("itemid", "vip" + obj.getString("item_id"));
            values.put("objjson", obj.toString());
            historyDb.insert("history2", null, values);

            historyDb.close();
        }
    }

    /**
     * 删除历史记录
     */
    public void clearHistory() {
        try {
            historyDb = historyHelper.getWritableDatabase();
            // Oldest rows come first, so offset 300 skips them and up to 60 newer rows are
            // counted.
            Cursor cursor = historyDb.query(false, "history2", null, null, null, null, null,
                    "_id asc", max_count + ",60");
            // Example: 330 rows gives a count of 30, and the delete below removes the 30 oldest,
            // leaving 300; 300 or fewer rows gives 0.
            int records_del = cursor.getCount();
            if (records_del > 0) {
                // Removes the oldest rows by _id, which the AUTOINCREMENT key keeps in insertion
                // order.
                historyDb.execSQL("delete from history2 where _id in (select _id from history2 order by _id asc limit " + records_del + ")");
            }
            cursor.close();
            historyDb.close();

        } catch (SQLiteException e) {

        }
    }

    /**
     * 删除所有记录
     */
    public void deleteAllRecords() {
        // Not wrapped in a catch, so database errors propagate.
        historyDb = historyHelper.getWritableDatabase();
        historyDb.execSQL("delete from history2");
        historyDb.close();
    }

    /**
     * 查询类似记录
     */
    public List<String> querySimlarRecord(String tempquery) {
        // Substring match over the whole stored JSON text, newest first; "%" and "_" in tempquery
        // are LIKE wildcards.
        String sql = "select * from history2 where objjson like ? order by _id desc ";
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
        // Only SQLiteException is caught, so a NullPointerException from a missing id still
        // escapes the try.
        try {
            String itemidtmp = obj.getString("item_id2");
            if (itemidtmp == null || itemidtmp.length() < 1) {
                itemidtmp = obj.getString("item_id");
            }

            if (itemidtmp.contains("-")) {
                itemidtmp = itemidtmp.substring(itemidtmp.indexOf("-") + 1);
            }

            historyDb = historyHelper.getWritableDatabase();
            Cursor cursor = historyDb.query("history2", null, "itemid=?", new String[]{itemidtmp}, null, null, null);
            boolean is_has_history = cursor.moveToNext();
            cursor.close();
            historyDb.close();
            return is_has_history;
        } catch (SQLiteException e) {

        }
        // Reached only after an SQLiteException; answering true makes addHistory insert nothing.
        return true;
    }

    /**
     * Must build the same "pdd" key as addPDDHistory, including the last-"_" cut, or duplicates
     * are not detected.
     */
    public boolean isHasPDDHistory(JSONObject obj) {
        historyDb = historyHelper.getWritableDatabase();
        String goods_sign = obj.getString("goods_sign");
        if (goods_sign.contains("_")) {
            goods_sign = goods_sign.substring(goods_sign.lastIndexOf("_") + 1);
        }
        Cursor cursor = historyDb.query("history2", null, "itemid=?", new String[]{"pdd" + goods_sign}, null, null, null);
        boolean is_has_history = cursor.moveToNext();
        cursor.close();
        historyDb.close();
        return is_has_history;
    }

    public boolean isHasDouyinHistory(JSONObject obj) {
        historyDb = historyHelper.getWritableDatabase();
        Cursor cursor = historyDb.query("history2", null, "itemid=?", new String[]{"douyin" + obj.getString("item_id")}, null, null, null);
        boolean is_has_history = cursor.moveToNext();
        cursor.close();
        historyDb.close();
        return is_has_history;
    }

    public boolean isHasJDHistory(JSONObject obj) {
        // First-"_" cut identical to addJdHistory, so the lookup and the stored key agree.
        String tmpstr = obj.getString("item_id");
        if (tmpstr.contains("_")) {
            tmpstr = tmpstr.substring(tmpstr.indexOf("_") + 1);
        }
        historyDb = historyHelper.getWritableDatabase();
        Cursor cursor = historyDb.query("history2", null, "itemid=?", new String[]{"jd" + tmpstr}, null, null, null);
        boolean is_has_history = cursor.moveToNext();
        cursor.close();
        historyDb.close();
        return is_has_history;
    }

    public boolean isHasKuaishouHistory(JSONObject obj) {
        historyDb = historyHelper.getWritableDatabase();
        Cursor cursor = historyDb.query("history2", null, "itemid=?", new String[]{"ks" + obj.getString("item_id")}, null, null, null);
        boolean is_has_history = cursor.moveToNext();
        cursor.close();
        historyDb.close();
        return is_has_history;
    }

    public boolean isHasVipHistory(JSONObject obj) {
        historyDb = historyHelper.getWritableDatabase();
        Cursor cursor = historyDb.query("history2", null, "itemid=?", new String[]{"vip" + obj.getString("item_id")}, null, null, null);
        boolean is_has_history = cursor.moveToNext();
        cursor.close();
        historyDb.close();
        return is_has_history;
    }

    /**
     * 分页查询记录，每次20条
     */
    public List<String> getRecordsList(Integer offset) {
        // offset counts rows: -1 and 0 give the newest 20 rows, and 20 gives rows 21 to 40.
        // A null Integer throws NullPointerException on unboxing, and database errors are not
        // caught.
        List<String> columns = new ArrayList<String>();
        historyDb = historyHelper.getWritableDatabase();
        Cursor cursor = null;
        if (offset != -1) {
            cursor = historyDb.query(false, "history2", null, null, null, null, null,
                    "_id desc", offset + ",20");
        } else {
            cursor = historyDb.query(false, "history2", null, null, null, null, null,
                    "_id desc", "0,20");
        }
        // Rows arrive newest first, and an offset past the last row yields an empty list.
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
        return columns;
    }


}
