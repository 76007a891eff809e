/*
 * Checks the interstitial's event stream as the game would receive it. The activity is built, and
 * the shared RunnerJNILib event list is emptied. The ad is prepared before and after init, shown,
 * cancelled, prepared again, and then dismissed through its "Remove ads" view. The test then
 * compares the type and result of each recorded event against one fixed sequence.
 */
package com.Pelnevex.TV_Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.yoyogames.runner.RunnerJNILib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class gmAdadTest {

    @Test
    public void interstitialFailsBeforeInitThenShowsClosesAndAsksToRemoveAds() {
        Robolectric.buildActivity(RunnerActivity.class).setup();
        // The event list is static and outlives earlier tests, so it is emptied here; otherwise
        // the final list comparison would also see their events.
        RunnerJNILib.events.clear();
        gmAdad ext = new gmAdad();
        // This call comes before adadInit, which is why the expected list opens with adFailed
        // rather than adLoaded.
        ext.prepareAd();
        ext.adadInit();
        ext.prepareAd();
        ext.showAd();
        // The dialog is shown through work posted to the main looper, so the looper must be idled
        // before the latest dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        // Cancelling the dialog is what yields the first adClose; the idle that follows lets the
        // posted close event run.
        ad.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        ext.prepareAd();
        ext.showAd();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> remove = new ArrayList<>();
        ShadowDialog.getLatestDialog().getWindow().getDecorView()
                .findViewsWithText(remove, "Remove ads", View.FIND_VIEWS_WITH_TEXT);
        // Clicking "Remove ads" records adRemove and then adClose, which are the last two entries
        // expected.
        remove.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> results = new ArrayList<>();
        for (Map<String, String> e : RunnerJNILib.events)
            results.add(e.get("type") + " " + e.get("result"));
        assertEquals(List.of("adadInter adFailed", "adadInter adLoaded", "adadInter adClose",
                "adadInter adLoaded", "adadInter adRemove", "adadInter adClose"), results);
    }
}
