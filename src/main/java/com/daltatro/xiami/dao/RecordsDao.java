/*
 * Keeps a list of distinct name strings in the records table opened through
 * RecordSQLiteOpenHelper. addRecords stores a string only after isHasRecord finds no equal row,
 * clearHistory trims the oldest rows past max_count, and the readers return every name or those
 * containing a keyword. Most methods open a writable database into recordsDb and close it before
 * returning; querySimlarRecord opens one through the helper without assigning recordsDb.
 */
package com.daltatro.xiami.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

public class RecordsDao {
    RecordSQLiteOpenHelper recordHelper;
    SQLiteDatabase recordsDb;
    /**
     * Rows clearHistory keeps, oldest first; with 45 rows the query at offset 30 finds 15, and
     * those 15 oldest are deleted.
     */
    private int max_count = 30;

    public RecordsDao(Context context) {
        this.recordHelper = new RecordSQLiteOpenHelper(context);
    }

    public void addRecords(String record) {
        // Strings containing an apostrophe are refused outright, and a name already present is not
        // added again.
        if ((record.contains("'")) || (isHasRecord(record))) {
            return;
        }
        try {
            this.recordsDb = this.recordHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", record);
            this.recordsDb.insert("records", null, values);
            this.recordsDb.close();
            return;
        } catch (SQLiteException e) {
        }
    }

    // Counts the rows beyond max_count (at most 20) and deletes that many of the oldest ones.
    public void clearHistory() {
        try {
            this.recordsDb = this.recordHelper.getWritableDatabase();
            Cursor cursor = this.recordsDb.query(false, "records", null, null,
                    null, null, null, "_id asc", this.max_count + "," + 20);
            int count = cursor.getCount();
            if (count > 0) {
                this.recordsDb.execSQL("delete from records where _id in (select _id from records order by _id asc limit " + count + ")");
            }
            cursor.close();
            this.recordsDb.close();
            return;
        } catch (SQLiteException e) {
        }
    }

    public void deleteAllRecords() {
        this.recordsDb = this.recordHelper.getWritableDatabase();
        this.recordsDb.execSQL("delete from records");
        this.recordsDb.close();
    }

    /**
     * No orderBy is passed, so the order of names is left to SQLite; a SQLiteException returns
     * whatever was collected so far.
     */
    public List<String> getRecordsList() {
        List list = new ArrayList();
        try {
            this.recordsDb = this.recordHelper.getWritableDatabase();
            Cursor cursor = this.recordsDb.query("records", null, null,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                list.add(name);
            }
            cursor.close();
            this.recordsDb.close();
            return list;
        } catch (SQLiteException e) {
        }
        return list;
    }

    public boolean isHasRecord(String record) {
        try {
            this.recordsDb = this.recordHelper.getWritableDatabase();
            Cursor cursor = this.recordsDb.query("records", null, "name=?", new String[]{record}, null, null, null);
            boolean exists = cursor.moveToNext();
            cursor.close();
            this.recordsDb.close();
            return exists;
        } catch (SQLiteException e) {
        }
        // Reached only after a SQLiteException; answering true makes addRecords skip the insert.
        return true;
    }

    public List<String> querySimlarRecord(String keyword) {
        // Substring match on name, sorted alphabetically rather than by when rows were added.
        String sql = "select * from records where name like ? order by name ";
        List list = new ArrayList();
        Cursor cursor = this.recordHelper.getWritableDatabase().rawQuery(sql, new String[]{"%" + keyword + "%"});
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        }
        cursor.close();
        return list;
    }
}
