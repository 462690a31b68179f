/*
 * Acts as a small persistent string map in the store table: addValue writes a name and value pair
 * only when isHasKey finds no row with that name, and getValueByKey reads the value back. Stored
 * values therefore cannot be replaced through this class, and clearHistory removes the oldest
 * pairs past max_count. Methods open a writable database into storeDb and close it on their normal
 * path.
 */
package com.daltatro.xiami.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class StoreDao {
    StoreSQLiteOpenHelper storeHelper;
    SQLiteDatabase storeDb;
    private int max_count = 30;

    public StoreDao(Context context) {
        this.storeHelper = new StoreSQLiteOpenHelper(context);
    }

    public void addValue(String key, String value) {
        // A stored name is never overwritten: a second addValue with the same key is ignored, as
        // is any key containing an apostrophe.
        if ((key.contains("'")) || isHasKey(key)) {
            return;
        }
        try {
            this.storeDb = this.storeHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", key);
            values.put("value", value);
            this.storeDb.insert("store", null, values);
            this.storeDb.close();
            return;
        } catch (SQLiteException e) {
        }
    }

    // Counts the rows beyond max_count (at most 20) and deletes that many of the oldest ones.
    public void clearHistory() {
        try {
            this.storeDb = this.storeHelper.getWritableDatabase();
            Cursor cursor = this.storeDb.query(false, "store", null, null,
                    null, null, null, "_id asc", this.max_count + "," + 20);
            int count = cursor.getCount();
            if (count > 0) {
                this.storeDb.execSQL("delete from store where _id in (select _id from store order by _id asc limit " + count + ")");
            }
            cursor.close();
            this.storeDb.close();
            return;
        } catch (SQLiteException e) {
        }
    }

    public String getValueByKey(String key) {
        // Returned unchanged when no row has this name or a SQLiteException occurs, so callers
        // cannot tell those cases apart.
        String value = "";
        try {
            this.storeDb = this.storeHelper.getWritableDatabase();
            Cursor cursor = this.storeDb.query("store", null, "name=?", new String[]{key}, null, null, null);
            if (cursor.moveToNext()) {
                value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
            }
            cursor.close();
            this.storeDb.close();
            return value;
        } catch (SQLiteException e) {
        }
        return value;
    }

    public boolean isHasKey(String key) {
        try {
            this.storeDb = this.storeHelper.getWritableDatabase();
            Cursor cursor = this.storeDb.query("store", null, "name=?", new String[]{key}, null, null, null);
            boolean exists = cursor.moveToNext();
            cursor.close();
            this.storeDb.close();
            return exists;
        } catch (SQLiteException e) {
        }
        // Reached only on SQLiteException; true makes addValue skip the write.
        return true;
    }
}
