/*
 * Opens the xmzk_store.db file for StoreDao and creates its store table of autoincrement _id, name
 * and value text on first use.
 */
package com.daltatro.xiami.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StoreSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "xmzk_store.db";
    private static final int DB_VERSION = 1;

    public StoreSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(SQLiteDatabase database) {
        // name has no unique constraint; StoreDao's isHasKey check is what keeps one row per name.
        database.execSQL("CREATE TABLE IF NOT EXISTS store (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT);");
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
