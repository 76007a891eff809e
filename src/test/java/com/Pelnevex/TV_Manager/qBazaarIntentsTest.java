/*
 * Checks that the three store calls start activities aimed at the store app. The developer page
 * and the app page use ACTION_VIEW, and the review page uses ACTION_EDIT. All three share one
 * shadowed runner activity, which records every intent it starts, and the test reads those intents
 * back.
 */
package com.Pelnevex.TV_Manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class qBazaarIntentsTest {

    @Test
    public void storePagesOpenInTheStoreApp() {
        // The shadow of the running activity records each intent it starts, so the calls below can
        // be read back without a real store installed.
        ShadowActivity runner = shadowOf(Robolectric.buildActivity(RunnerActivity.class).setup().get());
        qBazaarIntents ext = new qBazaarIntents();
        ext.bazaar_devpage("dev7");
        // Per the expected table, the review uses the same details URI as the app page and differs
        // from it only by ACTION_EDIT.
        ext.bazaar_review("com.example.game");
        ext.bazaar_showapp("com.example.game");

        // getNextStartedActivity gives the latest first.
        String[][] expected = {
                {Intent.ACTION_VIEW, "bazaar://details?id=com.example.game"},
                {Intent.ACTION_EDIT, "bazaar://details?id=com.example.game"},
                {Intent.ACTION_VIEW, "bazaar://collection?slug=by_author&aid=dev7"}};
        // The rows are in reverse call order because the intents are popped newest first: showapp,
        // then review, then devpage.
        for (String[] e : expected) {
            Intent started = runner.getNextStartedActivity();
            assertEquals(e[0], started.getAction());
            assertEquals(e[1], started.getDataString());
            // Setting the package pins each intent to the store app, so no other handler of the
            // URI scheme can take it.
            assertEquals("com.farsitel.bazaar", started.getPackage());
        }
    }
}
