/*
 * Stores and queries TABLE_PACKAGE_INSTALLED rows through BaseModel, turning PackageTableItem
 * objects into ContentValues and cursors back into items. A row moves through 0/1 flags:
 * insertItem adds it, markInstalled or markRemoved set a state, findNextUnsent returns a row whose
 * state is set but not yet sent, and markInstallSent or markRemoveSent complete that step.
 * cleanupItems and deleteExpired delete rows whose removal was sent, or that have aged past a
 * limit. Single-row finds call BaseModel's close; readItems does not.
 */
package com.dallero.sdk.db.packages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dallero.sdk.db.BaseItem;
import com.dallero.sdk.db.BaseModel;
import com.dallero.sdk.db.DateUtils;
import com.dallero.sdk.db.settings.Settings;
import com.dallero.sdk.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * <h1>Installed packages table model</h1>
 */
public class PackagesModel extends BaseModel implements PackageRepository {

    public PackagesModel(SQLiteOpenHelper dbHandler) {
        super(dbHandler);
    }

    /**
     * our main method to convert our model to content values
     *
     * @return ContentValues , java n sqlite object
     */
    @Override
    protected ContentValues toContentValues(BaseItem baseItem) {
        // KEY_ID is not put, so insertItem leaves choosing the key to the table.
        PackageTableItem item = (PackageTableItem) baseItem;
        ContentValues content = new ContentValues();
        content.put("KEY_AD_ID", item.getAdvId());
        content.put("KEY_PACKAGE_NAME", item.getPackageName());
        content.put("KEY_AD_UNIT_ID", item.getAdUnitId());
        content.put("KEY_MULTIMEDIA_ID", item.getMultimediaId());
        content.put("KEY_IS_INSTALL_SENT", item.getInstallSent());
        content.put("KEY_IS_INSTALLED", item.getInstalled());
        content.put("KEY_IS_REMOVED", item.getRemoved());
        content.put("KEY_PRIZE_ENABLE", item.getPrizeEnable());
        content.put("KEY_TOKEN", item.getToken());
        content.put("KEY_BID", item.getBid());
        content.put("KEY_IS_REMOVE_SENT", item.getRemoveSent());
        content.put("KEY_DATE", item.getDate());
        content.put("KEY_CREATED_AD", item.getCreatedAt());
        return content;
    }

    /**
     * Returns null for a null or empty cursor; otherwise it reads the current row. It moves to the
     * first row only when the cursor is still before it, so readItems can call it row by row
     * without resetting the position.
     */
    protected PackageTableItem readItem(Cursor cursor, boolean canClose) {
        PackageTableItem item = null;
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.getPosition() == -1)
                cursor.moveToFirst();
            item = new PackageTableItem();
            item.itemId = cursor.getInt(cursor.getColumnIndex("KEY_ID"));
            item.advId = cursor.getInt(cursor.getColumnIndex("KEY_AD_ID"));
            item.prizeEnable = cursor.getInt(cursor.getColumnIndex("KEY_PRIZE_ENABLE"));
            item.multimediaId = cursor.getInt(cursor.getColumnIndex("KEY_MULTIMEDIA_ID"));
            item.packageName = cursor.getString(cursor.getColumnIndex("KEY_PACKAGE_NAME"));
            item.token = cursor.getString(cursor.getColumnIndex("KEY_TOKEN"));
            item.adUnitId = cursor.getString(cursor.getColumnIndex("KEY_AD_UNIT_ID"));
            item.isSent = cursor.getInt(cursor.getColumnIndex("KEY_IS_INSTALL_SENT"));
            item.isRemoved = cursor.getInt(cursor.getColumnIndex("KEY_IS_REMOVED"));
            item.isRemoveSent = cursor.getInt(cursor.getColumnIndex("KEY_IS_REMOVE_SENT"));
            item.bid = cursor.getInt(cursor.getColumnIndex("KEY_BID"));
            item.date = cursor.getInt(cursor.getColumnIndex("KEY_DATE"));
            item.isInstalled = cursor.getInt(cursor.getColumnIndex("KEY_IS_INSTALLED"));
            item.createdAt = cursor.getString(cursor.getColumnIndex("KEY_CREATED_AD"));
        }
        // canClose runs BaseModel's close even when no item was read; readItems passes false so it
        // is not called between rows.
        if (canClose)
            super.close();
        return item;
    }


    protected Vector<PackageTableItem> readItems(Cursor cursor) {
        Vector<PackageTableItem> items = new Vector<PackageTableItem>();
        // The do-while reads the first row before moveToNext is tested, so a cursor with 3 rows
        // gives 3 items and an empty one gives an empty Vector.
        cursor.moveToFirst();
        if (cursor.getCount() > 0) {
            do {
                items.add(readItem(cursor, false));
            } while (cursor.moveToNext());
        }

        return items;
    }

    /**
     * @param id must mark as installed
     */
    public void markInstalled(int id) {
        ContentValues content = new ContentValues();
        content.put("KEY_IS_INSTALLED", 1);
        super.update("TABLE_PACKAGE_INSTALLED", content, " KEY_ID  =  " + id, null);
    }

    /**
     * Reads every row once before the loop, so a row deleted mid-loop, by a delete here or by
     * deleteExpired, is still visited, and its update or delete then matches nothing.
     */
    public void cleanupItems(Context context, int detectionMatrix) {
        Vector<PackageTableItem> items = getAllItems();
        for (PackageTableItem item : items) {
            String where = "KEY_ID =  " + item.getItemId();
            if (item.getRemoved() == 1 && item.getRemoveSent() == 1) {// if user uninstalled the app and server notified about it let's delete item
                super.delete("TABLE_PACKAGE_INSTALLED", where, null);
            } else {
                // now is formatted and later parsed with the same pattern, so both dates carry
                // whole seconds and compare like for like.
                SimpleDateFormat dateOne = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
                Date dateNow = new Date();
                String now = dateOne.format(dateNow);
                Logger.debug("item id->" + item.getItemId() + " || created_at->" + item.getCreatedAt());
                // A row with no creation time gets the current one and is kept this pass; it can
                // only expire on a later call.
                if ("".equals(item.getCreatedAt()) || item.getCreatedAt() == null) {
                    ContentValues cv = new ContentValues();
                    cv.put("KEY_CREATED_AD", now);
                    super.update("TABLE_PACKAGE_INSTALLED",
                            cv, where, null);
                } else {
                    String oldTime = item.getCreatedAt();
                    try {
                        Date oldDate = dateOne.parse(oldTime);
                        // Takes index 1 of the array DateUtils.getDifference returns and compares
                        // it with Settings.getPackageExpireLimit; a value equal to the limit
                        // already deletes the row.
                        int diff = (DateUtils.getDifference(oldDate, dateOne.parse(now)))[1];
                        if (diff >= Settings.getPackageExpireLimit(context)) {
                            super.delete("TABLE_PACKAGE_INSTALLED", where, null);
                        }
                    } catch (ParseException | NullPointerException e1) {
                        DateUtils.reportError(context, e1);
                        deleteExpired(detectionMatrix);
                    }
                }
            }
        }
    }

    /**
     * @param adInfo source of the new ad values
     * @param item   row to update
     */
    public void updateAdInfo(PackageTableItem adInfo, PackageTableItem item) {
        // Only item's id is read; the four ad columns come from adInfo, and every other column of
        // the row stays as it was.
        ContentValues content = new ContentValues();
        content.put("KEY_TOKEN", adInfo.getToken());
        content.put("KEY_AD_ID", adInfo.getAdvId());
        content.put("KEY_AD_UNIT_ID", adInfo.getAdUnitId());
        content.put("KEY_MULTIMEDIA_ID", adInfo.getMultimediaId());

        super.update("TABLE_PACKAGE_INSTALLED", content, " KEY_ID  =  " + item.getItemId(), null);
    }

    /**
     * @param item
     * @return boolean successful or failed
     */
    public boolean insertItem(PackageTableItem item) {
        // Returns true only for a row id above 0; a constraint violation is logged at level 4 and
        // gives false instead of throwing.
        ContentValues content = toContentValues(item);
        boolean result = false;
        try {
            long rowAffected = super.insert("TABLE_PACKAGE_INSTALLED", content);
            if (rowAffected > 0)
                result = true;
            else
                result = false;
        } catch (SQLiteConstraintException e) {
            result = false;
            Logger.log("PackagesModel: " + e.toString(), 4);
        }
        return result;
    }

    public PackageTableItem findByPackageName(String packageName) {
        // quotes are doubled so the name stays inside the SQL literal
        String query = "SELECT * FROM TABLE_PACKAGE_INSTALLED WHERE KEY_PACKAGE_NAME  =  '"
                + String.valueOf(packageName).replace("'", "''") + "' ";
        // String.valueOf turns a null name into the text null, which is then searched for; when
        // several rows match, only the first the cursor returns is read.
        return (readItem(super.rawQuery(query, null), true));
    }

    public Vector<PackageTableItem> getUninstalledItems() {
        // Returns rows added but not yet marked installed, or an empty Vector when there are none.
        String query = "SELECT * FROM TABLE_PACKAGE_INSTALLED WHERE KEY_IS_INSTALLED = 0";
        return readItems(super.rawQuery(query, null));
    }

    public void markRemoved(int id) {
        ContentValues content = new ContentValues();
        content.put("KEY_IS_REMOVED", 1);

        super.update("TABLE_PACKAGE_INSTALLED", content,
                " KEY_ID  =  " + id, null);
    }

    public Vector<PackageTableItem> getAllItems() {
        String countQuery = "SELECT * FROM TABLE_PACKAGE_INSTALLED";
        return readItems(super.rawQuery(countQuery, null));
    }

    public void markRemoveSent(int id) {
        ContentValues content = new ContentValues();
        content.put("KEY_IS_REMOVE_SENT", 1);
        super.update("TABLE_PACKAGE_INSTALLED", content,
                " KEY_ID  =  " + id, null);
    }

    public PackageTableItem findNextUnsent() {
        // Matches a row with a pending install report or a pending removal report. With no ORDER
        // BY, which matching row comes first is up to SQLite, and null means nothing is pending.
        String query = "SELECT * FROM TABLE_PACKAGE_INSTALLED WHERE ("
                + "KEY_IS_INSTALLED  =  1"
                + "  AND  KEY_IS_INSTALL_SENT  =  0"
                + " ) OR ("
                + "KEY_IS_REMOVED  =  1 "
                + " AND  "
                + "KEY_IS_REMOVE_SENT =  0"
                + " )";

        return (readItem(super.rawQuery(query, null), true));
    }

    public void markInstallSent(int id) {
        ContentValues content = new ContentValues();
        content.put("KEY_IS_INSTALL_SENT", 1);
        super.update("TABLE_PACKAGE_INSTALLED", content,
                " KEY_ID  =  " + id, null);
    }

    /**
     * Keeps a single row per ad id.
     */
    public void removeDuplicates() {
        // Each group yields one KEY_ID, a bare column that SQLite takes from one of the group's
        // rows, so which duplicate survives is not chosen by this query.
        String query = "delete " +
                "FROM " +
                "TABLE_PACKAGE_INSTALLED where KEY_ID not in " +
                "(" +
                "SELECT KEY_ID FROM" +
                " TABLE_PACKAGE_INSTALLED" +
                " group by KEY_AD_ID" +
                " ) ";
        super.execSQL(query);
    }

    /**
     * Deletes rows not installed whose date lags behind the given one,
     * and removed rows whose removal was already sent.
     */
    public void deleteExpired(int detectionMatrix) {
        // detectionMatrix is joined into the SQL as text with KEY_DATE subtracted from it; for
        // example, 100 and a stored 97 give 3, which is above 2, so that row matches if it is not
        // installed.
        String mediumNotInstalledDeleteQuery = detectionMatrix + "  -  KEY_DATE  > "
                + 2 + "  OR ";

        String normalNotInstalledDeleteQuery = detectionMatrix + "  -  KEY_DATE  > "
                + 71 + "  OR ";

        String deepInstallDeleteQuery = detectionMatrix + "  -  KEY_DATE  > "
                + 8871 + "  ";

        // Deletes a row when it is not installed and any age test holds, or when its removal is
        // marked and sent, whatever its age.
        String delete = "(( "
                + mediumNotInstalledDeleteQuery
                + normalNotInstalledDeleteQuery
                + deepInstallDeleteQuery
                + ")"
                + "  AND  KEY_IS_INSTALLED  =  0 ) OR "
                + " (KEY_IS_REMOVED = 1"
                + "  AND  "
                + "KEY_IS_REMOVE_SENT =  1 ) ";

        super.delete("TABLE_PACKAGE_INSTALLED", delete, null);
    }

    public void deleteById(int id) {
        super.delete("TABLE_PACKAGE_INSTALLED", " KEY_ID  =  " + id, null);

    }
}
