/*
 * Creates and versions the SQLite database Dialer.db, which holds one table, call_logs. Its rows
 * carry number, duration, name, thumbnail URI, call_type and a date_time that defaults to the time
 * of insertion. Any version change, in either direction, drops the table and rebuilds it empty, so
 * stored rows are discarded.
 */
package com.app.homecall;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Constructor.
     *
     * @param context The application context
     */
    public DatabaseHelper(final Context context) {
        super(context, "Dialer.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {

        final String createTable =
                "CREATE TABLE call_logs (_id INTEGER PRIMARY KEY,number TEXT,duration TEXT,date_time DATETIME " +
                        "DEFAULT CURRENT_TIMESTAMP,name TEXT,thumbnail_uri TEXT,call_type INTEGER )";
        db.execSQL(createTable);
    }

    @Override
    public void onDowngrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Delegating avoids the exception the base class throws on a downgrade.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Drop the old table and create a new one
        db.execSQL("DROP TABLE IF EXISTS call_logs");
        this.onCreate(db);
    }


}
