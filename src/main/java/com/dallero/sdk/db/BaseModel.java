package com.dallero.sdk.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * <h1>Base of the table models</h1>
 * Every call takes the helper's writable database, which opens it again after {@link #close()}.
 */
public abstract class BaseModel {

    private final SQLiteOpenHelper dbHandler;

    public BaseModel(SQLiteOpenHelper dbHandler) {
        this.dbHandler = dbHandler;
    }

    protected abstract ContentValues toContentValues(BaseItem baseItem);

    private SQLiteDatabase database() {
        return dbHandler.getWritableDatabase();
    }

    /**
     * @return the new row id; a constraint violation is thrown as SQLiteConstraintException
     */
    protected long insert(String table, ContentValues values) {
        return database().insertOrThrow(table, null, values);
    }

    protected int update(String table, ContentValues values, String where, String[] args) {
        return database().update(table, values, where, args);
    }

    protected int delete(String table, String where, String[] args) {
        return database().delete(table, where, args);
    }

    protected Cursor rawQuery(String sql, String[] args) {
        return database().rawQuery(sql, args);
    }

    protected void execSQL(String sql) {
        database().execSQL(sql);
    }

    protected void execSQL(String sql, Object[] args) {
        database().execSQL(sql, args);
    }

    /**
     * Closes the database; the next call opens it again.
     */
    public void close() {
        dbHandler.close();
    }
}
