/*
 * Opens the records.db SQLite database, whose single records table holds auto-numbered rows with a
 * name. The schema is version 1.
 */
package com.daltatro.xiami.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "records.db";
    private static final int DB_VERSION = 1;

    public RecordSQLiteOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public void onCreate(SQLiteDatabase database) {
        // IF NOT EXISTS makes a repeated create harmless.
        database.execSQL("CREATE TABLE IF NOT EXISTS records (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT);");
    }

    /**
     * Has no steps, so raising DB_VERSION changes no schema and existing rows stay as they are.
     */
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
