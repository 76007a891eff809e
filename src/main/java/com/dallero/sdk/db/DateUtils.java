package com.dallero.sdk.db;

import android.content.Context;

import com.dallero.sdk.log.Logger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * <h1>Date helpers of the database layer</h1>
 */
public class DateUtils {

    /**
     * Each entry is the whole time from start to end counted in one unit, not a remainder:
     * {days, hours, minutes, seconds}. PackagesModel.cleanupItems compares index 1, the elapsed
     * hours, with the package expire limit (hours).
     */
    public static int[] getDifference(Date start, Date end) {
        long millis = end.getTime() - start.getTime();
        return new int[]{(int) TimeUnit.MILLISECONDS.toDays(millis),
                (int) TimeUnit.MILLISECONDS.toHours(millis),
                (int) TimeUnit.MILLISECONDS.toMinutes(millis),
                (int) TimeUnit.MILLISECONDS.toSeconds(millis)};
    }

    public static void reportError(Context context, Exception e) {
        Logger.log("DateUtils: " + e.toString(), 4);
    }
}
