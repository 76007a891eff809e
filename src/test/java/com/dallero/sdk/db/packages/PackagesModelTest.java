/*
 * Exercises PackagesModel against a database built from the Robolectric application. Rows are
 * inserted through add and read back by package name. Each test then drives one rule through the
 * model's mark and update calls: install tracking, unsent reports, expiry cleanup, duplicate
 * removal and name lookup. The assertions read the surviving rows through getAllItems, and expect
 * them in insertion order.
 */
package com.dallero.sdk.db.packages;

import static org.junit.Assert.*;

import android.content.Context;

import com.dallero.sdk.db.DatabaseHandler;
import com.dallero.sdk.db.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PackagesModelTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each test instance gets its own model, but all of them use the same application context. The
     * assertions on names() expect the table to hold only the rows the test itself adds.
     */
    private final PackagesModel model = new PackagesModel(new DatabaseHandler(context));

    /**
     * Inserts a row and then looks it up by name. The returned item therefore carries the item id
     * the database gave the row, which the mark and delete calls need.
     */
    private PackageTableItem add(String name, int advId, String createdAt, int date) {
        PackageTableItem item = new PackageTableItem();
        item.setPackageName(name);
        item.setAdvId(advId);
        item.setCreatedAt(createdAt);
        item.setDate(date);
        assertTrue(model.insertItem(item));
        return model.findByPackageName(name);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (PackageTableItem item : model.getAllItems()) names.add(item.getPackageName());
        return names;
    }

    @Test
    public void tracksAnInstallThroughItsRow() {
        PackageTableItem item = add("com.game.one", 7, null, 0);
        assertEquals(7, item.getAdvId());
        // A freshly added row with no flags set counts as uninstalled.
        assertEquals(1, model.getUninstalledItems().size());
        PackageTableItem ad = new PackageTableItem();
        ad.setToken("tok");
        ad.setAdvId(9);
        // The values come from ad, and item selects the row: the asserts below read back ad's
        // token "tok" and its advId 9 in place of 7.
        model.updateAdInfo(ad, item);
        model.markInstalled(item.getItemId());
        item = model.findByPackageName("com.game.one");
        assertEquals("tok", item.getToken());
        assertEquals(9, item.getAdvId());
        assertTrue(model.getUninstalledItems().isEmpty());
        model.deleteById(item.getItemId());
        assertTrue(model.getAllItems().isEmpty());
    }

    @Test
    public void cleanupExpiresAtAndPastTheLimitAndStampsRowsWithoutOne() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Local time is pinned to half past noon, so a stamp an hour older is in the morning.
        long now = System.currentTimeMillis();
        // 45000000 ms is 12.5 hours, and now % 86400000 is the time of day in UTC. If UTC is
        // 03:00, the offset is 45000000 - 10800000 = 34200000 (9.5 h), which puts local time at
        // 12:30. The offset always falls between about -11.5 h and +12.5 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (45000000L - now % 86400000L), "noon"));
        try {
            // The pattern uses an unpadded month and a 24-hour clock, and it has no milliseconds.
            SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
            // The limit is read in hours, so each stamp below is placed a whole number of hours
            // from now.
            long hour = 3600000L, limit = Settings.getPackageExpireLimit(context);
            // This stamp is exactly the limit old. The expected names show that it is removed
            // along with the older one, so cleanup expires rows at the limit as well as past it.
            add("at.limit", 1, format.format(new Date(now - limit * hour)), 0);
            add("past.limit", 2, format.format(new Date(now - (limit + 1) * hour)), 0);
            add("before.limit", 3, format.format(new Date(now - (limit - 1) * hour)), 0);
            // A row without a stamp survives cleanup and comes back stamped with the current time.
            add("no.stamp", 4, null, 0);
            int id = add("removed.sent", 5, format.format(new Date(now)), 0).getItemId();
            model.markRemoved(id);
            // Once a row is marked removed and its removal is marked sent, cleanup deletes it,
            // even though its stamp is fresh.
            model.markRemoveSent(id);
            model.cleanupItems(context, 0);
            assertEquals(List.of("before.limit", "no.stamp"), names());
            Date stamp = format.parse(model.findByPackageName("no.stamp").getCreatedAt());
            // The bound is one minute (60000 ms), which covers the dropped milliseconds and the
            // time the test takes to run.
            assertTrue(Math.abs(stamp.getTime() - now) < 60000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void badStampFallsBackToDeleteExpired() {
        // "yesterday" cannot be parsed. Per the expected names, this row is dropped and the rows
        // are then judged by their date field instead.
        add("bad.stamp", 1, "yesterday", 0);
        add("old.date", 2, null, 0);
        add("recent.date", 3, null, 99);
        model.markInstalled(add("installed", 4, null, 0).getItemId());
        // With 100 passed in, the uninstalled rows dated 0 go and the one dated 99 stays. The
        // installed row stays even though its date is 0.
        model.cleanupItems(context, 100);
        assertEquals(List.of("recent.date", "installed"), names());
    }

    @Test
    public void findNextUnsentFollowsTheSentFlags() {
        add("plain", 1, null, 0);
        // An uninstalled row has no report pending, so nothing is returned.
        assertNull(model.findNextUnsent());
        int id = add("com.game.two", 2, null, 0).getItemId();
        model.markInstalled(id);
        // Marking the row installed makes its install report due. Marking it removed later makes a
        // removal report due, and each report is cleared by its own sent flag.
        assertEquals(id, model.findNextUnsent().getItemId());
        model.markInstallSent(id);
        assertNull(model.findNextUnsent());
        model.markRemoved(id);
        assertEquals(id, model.findNextUnsent().getItemId());
        model.markRemoveSent(id);
        assertNull(model.findNextUnsent());
    }

    @Test
    public void removeDuplicatesKeepsOneRowPerAd() {
        add("a", 1, null, 0);
        add("b", 1, null, 0);
        add("c", 1, null, 0);
        add("d", 2, null, 0);
        // Three rows share advId 1, and afterwards one row is left per ad id. The test does not
        // check which of the three is kept.
        model.removeDuplicates();
        List<PackageTableItem> items = model.getAllItems();
        assertEquals(2, items.size());
        assertNotEquals(items.get(0).getAdvId(), items.get(1).getAdvId());
    }

    @Test
    public void findByPackageNameKeepsQuotesInTheName() {
        // An apostrophe inside the name must be stored and matched as written.
        add("it's.app", 1, null, 0);
        assertEquals("it's.app", model.findByPackageName("it's.app").getPackageName());
        // If this text were pasted into a quoted SQL condition, it would match every row. Because
        // it finds none here, the lookup must compare the name as a value.
        assertNull(model.findByPackageName("x' OR '1'='1"));
    }
}
