/*
 * Opens the queryitem.db file for QueryDao and creates its queryitem table of autoincrement _id,
 * itemid and item JSON text on first use.
 */
package com.daltatro.xiami.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class QuerySQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "queryitem.db";
    private static final int DB_VERSION = 1;

    public QuerySQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(SQLiteDatabase database) {
        // itemid is not unique here; QueryDao's isHas checks are what keep one row per key.
        database.execSQL("CREATE TABLE IF NOT EXISTS queryitem (_id INTEGER PRIMARY KEY AUTOINCREMENT, itemid TEXT, objjson TEXT);");
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
