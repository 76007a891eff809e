/*
 * Drives AdStatModel through one row's lifetime against a database on the Robolectric application.
 * The test inserts a row and feeds the returned id to each targeted update. It then reads the
 * fields back through findById and findFirst, and finally deletes the row. A second test checks
 * that incrementStopCount adds to the stored count rather than setting it.
 */
package com.dallero.sdk.db.stats;

import static org.junit.Assert.*;

import com.dallero.sdk.db.DatabaseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdStatModelTest {
    private final AdStatModel model = new AdStatModel(new DatabaseHandler(RuntimeEnvironment.getApplication()));

    @Test
    public void recordsAViewThroughItsRow() {
        AdStat stat = new AdStat();
        stat.setUnitCode("unit");
        stat.setAdvId(5);
        stat.setAdToken("tok");
        stat.setDate("01/2/2024 10:00:00");
        // insert returns the row id, and every update below uses that id to select the row.
        long id = model.insert(stat);
        // Per the asserts, 50 becomes the view percent and 3000 the position viewed.
        model.updateProgress(id, 50, 2, 3000);
        model.updateMuted(id, 1);
        // The first value becomes adClosed (1) and the second the action code (4).
        model.updateClosedAndAction(id, 1, 4);
        model.updateVideoQuality(id, 720);
        AdStat read = model.findById(id);
        assertEquals("unit", read.getUnitCode());
        assertEquals("tok", read.getAdToken());
        assertEquals("01/2/2024 10:00:00", read.getDate());
        assertEquals(50, read.getViewPercent());
        assertEquals(3000, read.getPositionViewed());
        assertEquals(4, read.getActionCode());
        assertEquals(1, read.getAdMuted());
        assertEquals(1, read.getAdClosed());
        assertEquals(720, read.getVideoQuality());
        // This is the table's only row, so findFirst returns it; after the delete, both lookups
        // give null.
        assertEquals(id, model.findFirst().getStatId());
        model.deleteById(id);
        assertNull(model.findById(id));
        assertNull(model.findFirst());
    }

    @Test
    public void incrementStopCountAddsOneEachCall() {
        AdStat stat = new AdStat();
        stat.setStopCount(1);
        long id = model.insert(stat);
        // The row starts at 1, and two calls give 3, so each call adds one to the stored value.
        model.incrementStopCount(id);
        model.incrementStopCount(id);
        assertEquals(3, model.findById(id).getStopCount());
    }
}
