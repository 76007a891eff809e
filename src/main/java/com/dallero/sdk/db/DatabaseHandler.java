/*
 * Opens the SDK's SQLite file through SQLiteOpenHelper and, on first open, creates the two tables
 * that PackagesModel and AdStatModel read and write. The models get their database from this
 * helper.
 */
package com.dallero.sdk.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <h1>SDK database</h1>
 * Holds the tables of PackagesModel and AdStatModel.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "dallero_sdk.db";
    /**
     * Raising the version makes the helper call onUpgrade on an existing file, which changes
     * nothing, so a new column would exist only in files created afterwards.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // KEY_ID AUTOINCREMENT supplies the row ids that insert returns; flag columns are INTEGER
        // because SQLite has no boolean type.
        db.execSQL("CREATE TABLE TABLE_PACKAGE_INSTALLED ("
                + "KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "KEY_AD_ID INTEGER, "
                + "KEY_PACKAGE_NAME TEXT, "
                + "KEY_AD_UNIT_ID TEXT, "
                + "KEY_MULTIMEDIA_ID INTEGER, "
                + "KEY_IS_INSTALL_SENT INTEGER, "
                + "KEY_IS_INSTALLED INTEGER, "
                + "KEY_IS_REMOVED INTEGER, "
                + "KEY_PRIZE_ENABLE INTEGER, "
                + "KEY_TOKEN TEXT, "
                + "KEY_BID INTEGER, "
                + "KEY_IS_REMOVE_SENT INTEGER, "
                + "KEY_DATE INTEGER, "
                + "KEY_CREATED_AD TEXT)");
        // onCreate runs only when the file does not exist yet, so both tables are made during that
        // first open.
        db.execSQL("CREATE TABLE TABLE_AD_STAT ("
                + "KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "KEY_AD_ID INTEGER, "
                + "KEY_AD_MULTIMEDIA_ID INTEGER, "
                + "KEY_TOKEN TEXT, "
                + "KEY_BID INTEGER, "
                + "KEY_IS_TEST_MODE INTEGER, "
                + "KEY_VIEW_PERCENT INTEGER, "
                + "KEY_POSITION_VIEWED INTEGER, "
                + "KEY_ACTION_CODE INTEGER, "
                + "KEY_MUTED INTEGER, "
                + "KEY_UNIT_CODE TEXT, "
                + "KEY_AD_CLOSED INTEGER, "
                + "KEY_STOP_NUMBER INTEGER, "
                + "KEY_VIDEO_QUALITY INTEGER, "
                + "KEY_DATE TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // version 1 is the only one: nothing to upgrade
    }
}
