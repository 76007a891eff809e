/*
 * Connects an interstitial and banner ad library to the game runner. The public methods queue
 * library calls onto RunnerActivity.ViewHandler, so each method returns before the library acts.
 * One shared listener turns the interstitial's load, failure, close and remove-ads callbacks into
 * maps posted as async events with type "adadInter". Posted tasks run in the order they were
 * posted, so calling adadInit first makes it run before the calls that follow.
 */
package com.Pelnevex.TV_Manager;

import android.app.Activity;

import com.yoyogames.runner.RunnerJNILib;

import ir.adad.client.Adad;
import ir.adad.client.InterstitialAdListener;

import org.json.JSONObject;

public class gmAdad extends Activity {

    /**
     * Event kind passed with every map posted here.
     */
    private static final int EVENT_OTHER_SOCIAL = 70;

    /**
     * Shared by every prepareAd call. Each handled callback sends the same "type" with a different
     * "result": adLoaded, adFailed, adClose or adRemove.
     */
    private InterstitialAdListener tAdListener = new InterstitialAdListener() {
        public void onInterstitialClosed() {
            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "adadInter");
            RunnerJNILib.DsMapAddString(dsMapIndex, "result", "adClose");
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
        }
        public void onAdLoaded () {
            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "adadInter");
            RunnerJNILib.DsMapAddString(dsMapIndex, "result", "adLoaded");
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
        }

        public void onAdFailedToLoad() {
            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "adadInter");
            RunnerJNILib.DsMapAddString(dsMapIndex, "result", "adFailed");
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
        }

        // Display and message callbacks post nothing, so the game gets no event for them.
        public void onInterstitialAdDisplayed() {

        }



        public void onMessageReceive(JSONObject message) {

        }

        public void onRemoveAdsRequested() {
            int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
            RunnerJNILib.DsMapAddString(dsMapIndex, "type", "adadInter");
            RunnerJNILib.DsMapAddString(dsMapIndex, "result", "adRemove");
            RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
        }

    };

    /**
     * Whether the ad loaded is reported only through tAdListener events, not through this method,
     * which returns before the prepare runs.
     */
    public void prepareAd() {
        RunnerActivity.ViewHandler.post(new Runnable() {
            public void run() {
                Adad.prepareInterstitialAd(tAdListener);

            }
        });
    }

    public void showAd() {
        RunnerActivity.ViewHandler.post(new Runnable() {
            public void run() {
                // Uses the activity that is current when the posted task runs, not when showAd was
                // called.
                Adad.showInterstitialAd(RunnerActivity.CurrentActivity);
            }
        });
    }

    public void adadInit() {
        RunnerActivity.ViewHandler.post(new Runnable() {
            public void run() {
                // Passes the application context rather than the activity itself.
                Adad.initialize(RunnerActivity.CurrentActivity.getApplicationContext());
            }
        });
    }

    public void adadEnableBanner() {
        RunnerActivity.ViewHandler.post(new Runnable() {
            public void run() {
                Adad.enableBannerAds();
            }
        });
    }

    public void adadDisableBanner() {
        RunnerActivity.ViewHandler.post(new Runnable() {
            public void run() {
                Adad.disableBannerAds();
            }
        });
    }


}
