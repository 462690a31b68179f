/*
 * Opens database file hstitem2.db at version 1 and, on first creation, builds table history2 with
 * an autoincrement _id, a text itemid key and the JSON text; onUpgrade does nothing, so the table
 * stays unchanged.
 */
package com.daltatro.xiami.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class HistorySQLiteOpenHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "hstitem2.db";

    private static final int DB_VERSION = 1;

    public HistorySQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS history2 (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemid TEXT, objjson TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
