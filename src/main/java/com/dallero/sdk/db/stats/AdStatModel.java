/*
 * Writes and reads TABLE_AD_STAT rows for AdStat through BaseModel. insert returns the new row id,
 * which the update, increment and delete methods take as statId to change one row. Each update
 * writes only its named columns and leaves the rest. findById and findFirst read one row through
 * readStat and then call BaseModel's close.
 */
package com.dallero.sdk.db.stats;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallero.sdk.db.BaseItem;
import com.dallero.sdk.db.BaseModel;
import com.dallero.sdk.log.Logger;

/**
 * <h1> Database table Model</h1>
 * we use this class to do anything with the ad stat table such as: read / write / find anything
 */
public class AdStatModel extends BaseModel {
    /**
     * @param dbHandler database helper
     */
    public AdStatModel(SQLiteOpenHelper dbHandler) {
        super(dbHandler);

    }

    /**
     * Inserts a stat row.
     *
     * @param stat
     * @return the new row id, or -1 on a constraint failure
     */
    public long insert(AdStat stat) {
        // The row is built by toContentValues below, which leaves out KEY_ID so the table assigns
        // it.
        ContentValues content = toContentValues(stat);
        long statId;
        try {
            statId = super.insert("TABLE_AD_STAT", content);
        } catch (SQLiteConstraintException ex) {
            // -1 marks a constraint failure; any other exception from the base insert is not
            // caught here.
            statId = -1;
            Logger.log("StatModel: " + ex.toString(), 4);
        }
        return statId;
    }

    /**
     * our main method to convert our model to content values
     *
     * @return ContentValues , java n sqlite object
     */
    @Override
    protected ContentValues toContentValues(BaseItem baseItem) {
        AdStat item = (AdStat) baseItem;
        ContentValues contentValue = new ContentValues();
        contentValue.put("KEY_AD_ID", item.getAdvId());
        // This table's column is KEY_AD_MULTIMEDIA_ID, not the KEY_MULTIMEDIA_ID of the packages
        // table; readStat must use the same name.
        contentValue.put("KEY_AD_MULTIMEDIA_ID", item.getMultimediaId());
        contentValue.put("KEY_TOKEN", item.getAdToken());
        contentValue.put("KEY_BID", item.getBid());
        contentValue.put("KEY_IS_TEST_MODE", item.getTestMode());
        contentValue.put("KEY_VIEW_PERCENT", item.getViewPercent());
        contentValue.put("KEY_POSITION_VIEWED", item.getPositionViewed());
        contentValue.put("KEY_ACTION_CODE", item.getActionCode());
        contentValue.put("KEY_MUTED", item.getAdMuted());
        contentValue.put("KEY_UNIT_CODE", item.getUnitCode());
        contentValue.put("KEY_AD_CLOSED", item.getAdClosed());
        contentValue.put("KEY_STOP_NUMBER", item.getStopCount());
        contentValue.put("KEY_VIDEO_QUALITY", item.getVideoQuality());
        contentValue.put("KEY_DATE", item.getDate());
        return contentValue;
    }

    /**
     * @param id row id in Sqlite
     * @return AdStat if id exist null if not
     */
    public AdStat findById(long id) {
        // The id is joined in as a number, so findById(42) runs SELECT * FROM TABLE_AD_STAT  WHERE
        // KEY_ID =42  ; and readStat returns null when no row has that id.
        String countQuery = "SELECT * FROM TABLE_AD_STAT"
                + "  WHERE "
                + "KEY_ID ="
                + id
                + "  ;";
        return (readStat(super.rawQuery(countQuery, null), true));
    }

    /**
     * Returns null for a null or empty cursor; otherwise it reads the current row, first moving to
     * row one only when the cursor is still before it.
     */
    protected AdStat readStat(Cursor cursor, boolean canClose) {
        AdStat item = null;
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.getPosition() == -1)
                cursor.moveToFirst();
            item = new AdStat();
            item.setStatId(cursor.getLong(cursor.getColumnIndex("KEY_ID")));
            item.setUnitCode(cursor.getString(cursor.getColumnIndex("KEY_UNIT_CODE")));
            item.setAdvId(cursor.getInt(cursor.getColumnIndex("KEY_AD_ID")));
            item.setMultimediaId(cursor.getInt(cursor.getColumnIndex("KEY_AD_MULTIMEDIA_ID")));
            item.setBid(cursor.getInt(cursor.getColumnIndex("KEY_BID")));
            item.setTestMode(cursor.getInt(cursor.getColumnIndex("KEY_IS_TEST_MODE")));
            item.setPositionViewed(cursor.getInt(cursor.getColumnIndex("KEY_POSITION_VIEWED")));
            item.setViewPercent(cursor.getInt(cursor.getColumnIndex("KEY_VIEW_PERCENT")));
            item.setVideoQuality(cursor.getInt(cursor.getColumnIndex("KEY_VIDEO_QUALITY")));
            item.setActionCode(cursor.getInt(cursor.getColumnIndex("KEY_ACTION_CODE")));
            item.setAdClosed(cursor.getInt(cursor.getColumnIndex("KEY_AD_CLOSED")));
            item.setAdMuted(cursor.getInt(cursor.getColumnIndex("KEY_MUTED")));
            item.setAdToken(cursor.getString(cursor.getColumnIndex("KEY_TOKEN")));
            item.setStopCount(cursor.getInt(cursor.getColumnIndex("KEY_STOP_NUMBER")));
            item.setDate(cursor.getString(cursor.getColumnIndex("KEY_DATE")));
        }
        // With canClose set, BaseModel's close runs whether or not a row was found.
        if (canClose)
            super.close();
        return item;
    }

    public void updatePositionViewed(long statId, int currentPosition) {
        ContentValues content = new ContentValues();
        content.put("KEY_POSITION_VIEWED", currentPosition);

        // Changes only KEY_POSITION_VIEWED of the row whose KEY_ID is statId.
        super.update("TABLE_AD_STAT", content, " KEY_ID  = " + statId + " ", null);
    }

    /**
     * Writes view percent and action code in one update; KEY_POSITION_VIEWED stays as it was,
     * unlike in updateProgress.
     */
    public void updateViewPercentAndAction(long statId, int viewPercent, int actionCode) {
        ContentValues content = new ContentValues();
        content.put("KEY_VIEW_PERCENT", viewPercent);
        content.put("KEY_ACTION_CODE", actionCode);

        super.update("TABLE_AD_STAT", content, " KEY_ID  = " + statId + " ", null);
    }

    /**
     * Writes the three progress columns in one update, so they change together rather than through
     * three separate calls.
     */
    public void updateProgress(long statId, int viewPercent, int actionCode, int currentViewedPosition) {
        ContentValues content = new ContentValues();
        content.put("KEY_VIEW_PERCENT", viewPercent);
        content.put("KEY_ACTION_CODE", actionCode);
        content.put("KEY_POSITION_VIEWED", currentViewedPosition);
        super.update("TABLE_AD_STAT", content, " KEY_ID  = " + statId + " ", null);
    }

    public AdStat findFirst() {
        // LIMIT 1 with no ORDER BY, so SQLite picks which row comes back; the result is null when
        // the table is empty.
        String query = "SELECT * FROM TABLE_AD_STAT  limit 1;";
        return (readStat(super.rawQuery(query, null), true));
    }

    public void incrementStopCount(long statId) {
        // The addition runs in SQL, so no prior read is needed; both arguments are bound as text,
        // and, for example, statId 7 with KEY_STOP_NUMBER 2 becomes 3.
        super.execSQL("UPDATE TABLE_AD_STAT SET KEY_STOP_NUMBER = KEY_STOP_NUMBER + ? WHERE KEY_ID = ?",
                new String[]{"1", statId + ""});
    }

    public void updateViewPercent(long statId, int viewPercent) {
        ContentValues content = new ContentValues();
        content.put("KEY_VIEW_PERCENT", viewPercent);

        super.update("TABLE_AD_STAT", content, " KEY_ID  = " + statId + " ", null);

    }

    public void updateClosedAndAction(long statId, int adClosed, int actionCode) {
        ContentValues content = new ContentValues();
        content.put("KEY_AD_CLOSED", adClosed);
        content.put("KEY_ACTION_CODE", actionCode);

        super.update("TABLE_AD_STAT", content, " KEY_ID  = " + statId + " ", null);

    }

    public void deleteById(long id) {
        // Logs the value the base delete returns, cast to long, at level 1.
        Logger.log("Done with ->" + (long) super.delete("TABLE_AD_STAT", " KEY_ID  = " + id + " ", null), 1);
    }

    public void updateMuted(long statId, int adMuted) {
        ContentValues content = new ContentValues();
        content.put("KEY_MUTED", adMuted);

        super.update("TABLE_AD_STAT", content, " KEY_ID  = " + statId + " ", null);

    }

    public void updateVideoQuality(long statId, int videoQuality) {
        ContentValues content = new ContentValues();
        content.put("KEY_VIDEO_QUALITY", videoQuality);

        // Stores the quality for an existing row; insert writes it too, from getVideoQuality.
        super.update("TABLE_AD_STAT", content, " KEY_ID  = " + statId + " ", null);
    }
}
