/*
 * Robolectric tests for DalleroSDK, which turns the ad SDK's callbacks into game runner events.
 * Each event is a map in RunnerJNILib.events, and its values joined with spaces form the strings
 * being compared. The first test goes through load, show and token checks in test mode and then
 * without it. The second test swaps in a Dallero subclass that captures listeners, then feeds them
 * every enum value to check the string each one produces.
 */
package com.Pelnevex.TV_Manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ADView.ADUtils.AdLoadListener;
import com.dallero.sdk.ADView.ADUtils.VerifyTokenListener;
import com.dallero.sdk.ADView.Dallero;
import com.yoyogames.runner.RunnerJNILib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DalleroSDKTest {

    private final DalleroSDK sdk = new DalleroSDK();

    @Before
    public void setUp() {
        // RunnerActivity is created and set up before each test. The event list is then cleared,
        // so each test only sees events raised by its own calls.
        Robolectric.buildActivity(RunnerActivity.class).setup();
        RunnerJNILib.events.clear();
    }

    /** The events raised since the last call, once the posted callbacks ran: each map's values. */
    private static List<String> events() {
        // Idling the main looper runs the callbacks the SDK posted, so their events are in the
        // list before it is read. Clearing afterwards makes each call return only the events
        // raised since the previous call.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<>();
        for (Map<String, String> e : RunnerJNILib.events)
            got.add(String.join(" ", e.values()));
        RunnerJNILib.events.clear();
        return got;
    }

    @Test
    public void gameLoadsShowsAndVerifiesAnAd() {
        // A delta of 0 demands exactly 5.0 for 2 plus 3.
        assertEquals(5.0, sdk.AddTwoVariable2(2, 3), 0);
        sdk.InitializeDallero("app-token");
        sdk.SetTestEnable(1);
        assertEquals("done", sdk.LoadAd("level-end"));
        // A load in test mode yields a single event: the load result with status 1 and
        // dalleroAdAvailable.
        assertEquals(List.of("DALLERO_AD_LOAD_RESULT 1 dalleroAdAvailable"), events());

        sdk.ShowAd("level-end");
        List<String> shown = events();
        // Splitting the first event on spaces gives the kind, the result and the code, so index 2
        // is the verify code that the show returned.
        String code = shown.get(0).split(" ")[2];
        assertTrue(code.startsWith("test-"));
        // A complete view produces two events in this order: the show result carrying the code,
        // then the reward naming the ad unit.
        assertEquals(List.of("DALLERO_AD_SHOW_RESULT dalleroAdViewCompletely " + code,
                "DALLERO_AD_REWARD_RESULT level-end"), shown);

        // The same code is checked twice and an unknown one once. The expected results show that a
        // code succeeds once, then reports expired, and a code never given is not found.
        sdk.VerfiyToken(code);
        sdk.VerfiyToken(code);
        sdk.VerfiyToken("never-issued");
        assertEquals(List.of("DALLERO_VERIFY_TOKEN_RESULT dalleroSuccess",
                "DALLERO_VERIFY_TOKEN_RESULT dalleroTokenExpired",
                "DALLERO_VERIFY_TOKEN_RESULT dalleroNotFound"), events());

        // With test mode off, the shown code must not start with "test-". In the expected results,
        // the second show without a new load comes fourth, after the load result and the first
        // show's two events, and reports no ad ready.
        sdk.SetTestEnable(0);
        sdk.LoadAd("level-end");
        sdk.ShowAd("level-end");
        sdk.ShowAd("level-end");
        List<String> again = events();
        assertFalse(again.get(1).contains("test-"));
        // The second show has an empty code, so joining the values leaves a trailing space after
        // dalleroNoAdReady.
        assertEquals("DALLERO_AD_SHOW_RESULT dalleroNoAdReady ", again.get(3));
    }

    /** Keeps the listener DalleroSDK hands over, so that every result the SDK has can be given. */
    private static class Listeners extends Dallero {
        /**
         * Holds the listener from the most recent call. Each test casts it to the type matching
         * the call just made.
         */
        Object last;

        /**
         * The override does not call super, so no real request is made; the listener is only
         * captured.
         */
        @Override
        public void loadAd(String adUnitId, AdLoadListener listener) {
            last = listener;
        }

        @Override
        public void showAd(String adUnitId, ADResultListener listener) {
            last = listener;
        }

        @Override
        public void verifyToken(String verifyCode, VerifyTokenListener listener) {
            last = listener;
        }
    }

    @Test
    public void eachSdkResultReachesTheGameAsItsOwnKindAndString() {
        Listeners d = new Listeners();
        // Replacing the dallero field routes DalleroSDK's calls to the capturing subclass.
        sdk.dallero = d;
        sdk.LoadAd("u");
        // values() runs in declaration order, so the expected list follows each enum's order.
        // Every load error is reported with status 0.
        for (AdLoadListener.LoadErrorStatus s : AdLoadListener.LoadErrorStatus.values())
            ((AdLoadListener) d.last).onLoadError(s);
        sdk.ShowAd("u");
        for (ADResultListener.ADResult r : ADResultListener.ADResult.values())
            ((ADResultListener) d.last).onAdResult(r, "c");
        sdk.VerfiyToken("c");
        for (VerifyTokenListener.TokenResult t : VerifyTokenListener.TokenResult.values())
            ((VerifyTokenListener) d.last).onTokenVerified(t);

        // Load failures carry status 0, show results end with the code "c" that was passed in, and
        // token checks carry only the result name.
        assertEquals(List.of(
                "DALLERO_AD_LOAD_RESULT 0 dalleroNoInternetAccess",
                "DALLERO_AD_LOAD_RESULT 0 dalleroBadTokenUsed",
                "DALLERO_AD_LOAD_RESULT 0 dalleroInternalError",
                "DALLERO_AD_LOAD_RESULT 0 dalleroNoAdReady",
                "DALLERO_AD_LOAD_RESULT 0 dalleroAdunitDisabled",
                "DALLERO_AD_LOAD_RESULT 0 dalleroAdunitNotFound",
                "DALLERO_AD_SHOW_RESULT dalleroNoInternetAccess c",
                "DALLERO_AD_SHOW_RESULT dalleroBadTokenUsed c",
                "DALLERO_AD_SHOW_RESULT dalleroInternalError c",
                "DALLERO_AD_SHOW_RESULT dalleroNoAdReady c",
                "DALLERO_AD_SHOW_RESULT dalleroAdVideoClosedOnView c",
                "DALLERO_AD_SHOW_RESULT dalleroAdViewCompletely c",
                "DALLERO_AD_SHOW_RESULT dalleroAdClicked c",
                "DALLERO_AD_SHOW_RESULT dalleroAdVideoClosedAfterFulView c",
                "DALLERO_AD_SHOW_RESULT dalleroAdImageClosed c",
                "DALLERO_VERIFY_TOKEN_RESULT dalleroSuccess",
                "DALLERO_VERIFY_TOKEN_RESULT dalleroTokenExpired",
                "DALLERO_VERIFY_TOKEN_RESULT dalleroNotUsed",
                "DALLERO_VERIFY_TOKEN_RESULT dalleroNotFound",
                "DALLERO_VERIFY_TOKEN_RESULT dalleroInternalError"), events());
    }
}
