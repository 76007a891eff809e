/*
 * Connects an ad SDK to the game runner. The runner calls the public String methods, and each one
 * hands its work to the shared dallero instance and returns "done" right away. Later, the SDK's
 * listener callbacks turn each outcome into a string map and post it as an async event.
 * InitializeDallero must run first, because it creates the instance that LoadAd, ShowAd,
 * VerfiyToken and SetTestEnable all use. Every posted map has a "type" key that names the kind of
 * result, plus string keys for the details, and the constants below supply those values.
 */
package com.Pelnevex.TV_Manager;

import android.util.Log;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ADView.ADUtils.AdLoadListener;
import com.dallero.sdk.ADView.ADUtils.VerifyTokenListener;
import com.dallero.sdk.ADView.Dallero;
import com.yoyogames.runner.RunnerJNILib;

public class DalleroSDK {


    /**
     * Values for the "type" key, one for each kind of posted event, so the game can tell load,
     * show and reward events apart by this key alone.
     */
    public static final String DALLERO_AD_LOAD_RESULT = "DALLERO_AD_LOAD_RESULT";
    public static final String DALLERO_AD_SHOW_RESULT = "DALLERO_AD_SHOW_RESULT";
    public static final String DALLERO_AD_REWARD_RESULT = "DALLERO_AD_REWARD_RESULT";


    /**
     * Values for the "result" key of load and show events. Load errors and show outcomes share the
     * no-internet, bad-token, internal-error and no-ad values.
     */
    public static final String DALLERO_AD_VIEW_COMPLETELY = "dalleroAdViewCompletely";
    public static final String DALLERO_AD_VIDEO_CLOSED_ON_VIEW = "dalleroAdVideoClosedOnView";
    public static final String DALLERO_AD_VIDEO_CLOSED_AFTER_FULL_VIEW = "dalleroAdVideoClosedAfterFulView";
    public static final String DALLERO_AD_IMAGE_CLOSED = "dalleroAdImageClosed";
    public static final String DALLERO_AD_CLICKED = "dalleroAdClicked";
    public static final String DALLERO_AD_REWARD = "dalleroAdReward";
    public static final String DALLERO_AD_AVAILABLE = "dalleroAdAvailable";
    public static final String DALLERO_AD_UNIT_NOT_FOUND = "dalleroAdunitNotFound";
    public static final String DALLERO_AD_UNIT_DISABLED = "dalleroAdunitDisabled";
    /**
     * Event kind passed to CreateAsynEventWithDSMap with every map this class posts.
     */
    private static final int EVENT_OTHER_SOCIAL = 70;
    public static final String DALLERO_NO_AD_READY = "dalleroNoAdReady";
    public static final String DALLERO_INTERNAL_ERROR = "dalleroInternalError";
    public static final String DALLERO_BAD_TOKEN_USED = "dalleroBadTokenUsed";
    public static final String DALLERO_NO_INTERNET_Access = "dalleroNoInternetAccess";

    /**
     * "type" value for token verification events, whose "result" comes from the token constants
     * below or DALLERO_INTERNAL_ERROR.
     */
    public static final String DALLERO_VERIFY_TOKEN_RESULT = "DALLERO_VERIFY_TOKEN_RESULT";


    public static final String DALLERO_TOKEN_NOT_FOUND = "dalleroNotFound";
    public static final String DALLERO_TOKEN_NOT_USED = "dalleroNotUsed";
    public static final String DALLERO_TOKEN_SUCCESS = "dalleroSuccess";
    public static final String DALLERO_TOKEN_EXPIRED = "dalleroTokenExpired";


    /**
     * Null until InitializeDallero runs. Every other ad method dereferences it, so calling one of
     * them first throws NullPointerException.
     */
    Dallero dallero;

    /**
     * Returns the plain sum of its arguments, e.g. 1.5 and 2 give 3.5, and touches no ad state.
     */
    public double AddTwoVariable2(double a, double b) {
        return a + b;
    }


    /**
     * Builds a new SDK instance tied to the activity that is current at call time and gives it the
     * asset token. A second call replaces the earlier instance. The returned "done" only means the
     * call ran, not that setup worked.
     */
    public String InitializeDallero(String assetToken) {
        dallero = Dallero.newInstance(RunnerActivity.CurrentActivity);
        dallero.setToken(assetToken);
        return "done";
    }

    /**
     * Starts an ad load for the unit and returns before any result exists. The outcome arrives
     * later as a DALLERO_AD_LOAD_RESULT event whose loadAdResult is "1" on success or "0" on
     * error.
     */
    public String LoadAd(String adUnitId) {
        Log.d("salam", "aleik");
        dallero.loadAd(adUnitId, new AdLoadListener() {
            @Override
            public void onAdReady(String token) {
                Log.wtf("DALLERO", "adAvailable");
                String res = DALLERO_AD_AVAILABLE;
                String isAvailable = "1";
                SendLoadAdResultToGameMaker(isAvailable, res);
            }

            @Override
            public void onLoadError(LoadErrorStatus loadErrorStatus) {
                String res = "";

                // There is no default branch, so a status outside these six cases leaves res
                // empty. An event with result "" and loadAdResult "0" is still posted.
                switch (loadErrorStatus) {
                    case noInternetAccess:
                        res = DALLERO_NO_INTERNET_Access;
                        Log.wtf("DALLERO", "noInternetAccess");
                        break;
                    case badTokenUsed:
                        res = DALLERO_BAD_TOKEN_USED;
                        Log.wtf("DALLERO", "badTokenUsed");
                        break;
                    case internalError:
                        res = DALLERO_INTERNAL_ERROR;
                        Log.wtf("DALLERO", "internalError");
                        break;
                    case noAdReady:
                        res = DALLERO_NO_AD_READY;
                        Log.wtf("DALLERO", "noAdReady");
                        break;
                    case adunitDisabled:
                        res = DALLERO_AD_UNIT_DISABLED;
                        Log.wtf("DALLERO", "adunitDisabled");
                        break;
                    case adUnitNotFound:
                        res = DALLERO_AD_UNIT_NOT_FOUND;
                        Log.wtf("DALLERO", "adUnitNotFound");
                        break;
                }

                SendLoadAdResultToGameMaker("0", res);

            }
        });
        return "done";
    }


    /**
     * Asks the SDK to show an ad for the unit. The result callback and the reward callback each
     * post their own event, so one show can produce a show-result event and, separately, a reward
     * event.
     */
    public String ShowAd(String adUnitId) {

        Log.d("salam2", "aleik2");
        dallero.showAd(adUnitId, new ADResultListener() {

            @Override
            public void onAdResult(ADResult adResult, String verifyCode) {
                Log.wtf("DALLERO", "token->" + verifyCode);
                String res = "";

                // Any result not listed falls to default and leaves res empty. The event is still
                // sent with whatever verifyCode the SDK passed, so the game must handle an empty
                // result.
                switch (adResult) {
                    case noInternetAccess:
                        res = DALLERO_NO_INTERNET_Access;
                        Log.wtf("DALLERO", "noInternetAccess");
                        break;
                    case badTokenUsed:
                        res = DALLERO_BAD_TOKEN_USED;
                        Log.wtf("DALLERO", "badTokenUsed");
                        break;
                    case internalError:
                        res = DALLERO_INTERNAL_ERROR;
                        Log.wtf("DALLERO", "internalError");
                        break;
                    case noAdReady:
                        res = DALLERO_NO_AD_READY;
                        Log.wtf("DALLERO", "noAdReady");
                        break;
                    case adVideoClosedOnView:
                        res = DALLERO_AD_VIDEO_CLOSED_ON_VIEW;
                        Log.wtf("DALLERO", "adVideoClosedOnView");
                        break;
                    case adViewCompletely:
                        res = DALLERO_AD_VIEW_COMPLETELY;
                        Log.wtf("DALLERO", "adViewCompletely");
                        break;
                    case adClicked:
                        res = DALLERO_AD_CLICKED;
                        Log.wtf("DALLERO", "adClicked");
                        break;
                    case adVideoClosedAfterFulView:
                        res = DALLERO_AD_VIDEO_CLOSED_AFTER_FULL_VIEW;
                        Log.wtf("DALLERO", "adVideoClosedAfterFulView");
                        break;
                    case adImageClosed:
                        res = DALLERO_AD_IMAGE_CLOSED;
                        Log.wtf("RESULT", "adImageClosed");
                        break;
                    default:
                        break;
                }


                // The SDK's verifyCode is forwarded unchanged under the "token" key, next to the
                // mapped result.
                SendShowAdResultToGameMaker(res, verifyCode);

            }

            @Override
            public void onRewardReady(String s) {
                SendAdRewardResultToGameMaker(s);
                Log.wtf("DALLERO", "reward->" + s);
            }
        });
        return "done";
    }

    /**
     * Asks the SDK to check a token and returns at once. The verdict arrives later as a
     * DALLERO_VERIFY_TOKEN_RESULT event.
     */
    public String VerfiyToken(String token) {
        dallero.verifyToken(token, new VerifyTokenListener() {
            @Override
            public void onTokenVerified(TokenResult tokenResult) {

                String res = "";

                // Each comparison calls equals on the constant, so a null tokenResult matches
                // nothing. Null, like any value not listed, sends an empty result.
                if (TokenResult.SUCCESS.equals(tokenResult)) {
                    res = DALLERO_TOKEN_SUCCESS;
                } else if (TokenResult.TOKEN_EXPIRED.equals(tokenResult)) {
                    res = DALLERO_TOKEN_EXPIRED;
                } else if (TokenResult.NOT_USED.equals(tokenResult)) {
                    res = DALLERO_TOKEN_NOT_USED;
                } else if (TokenResult.TOKEN_NOT_FOUND.equals(tokenResult)) {
                    res = DALLERO_TOKEN_NOT_FOUND;
                } else if (TokenResult.INTERNAL_ERROR.equals(tokenResult)) {
                    res = DALLERO_INTERNAL_ERROR;
                }


                SendVerifyAdResultToGameMaker(res);

            }
        });
        return "done";
    }


    /**
     * The runner passes numbers as doubles, so only exactly 0 turns test mode off. Any other
     * value, e.g. 0.5 or -1, turns it on, and so does NaN, because NaN == 0 is false.
     */
    public String SetTestEnable(double b) {
        if (b == 0) {
            dallero.setTestEnable(false);
        } else {
            dallero.setTestEnable(true);
        }
        return "done";
    }


    /**
     * Example from onAdReady: type "DALLERO_AD_LOAD_RESULT", loadAdResult "1", result
     * "dalleroAdAvailable".
     */
    public void SendLoadAdResultToGameMaker(String loadAdRes, String res) {
        // Each Send method follows the same steps: create a map, add string entries, then post it
        // by index. The entries must be added before CreateAsynEventWithDSMap, which hands the map
        // to the runner.
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMapIndex, "type", DALLERO_AD_LOAD_RESULT);
        RunnerJNILib.DsMapAddString(dsMapIndex, "loadAdResult", loadAdRes);
        RunnerJNILib.DsMapAddString(dsMapIndex, "result", res);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
    }




    /**
     * Posts the keys type, result and token for every show outcome, including one whose result is
     * empty.
     */
    public void SendShowAdResultToGameMaker(String res, String token) {
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMapIndex, "type", DALLERO_AD_SHOW_RESULT);
        RunnerJNILib.DsMapAddString(dsMapIndex, "result", res);
        RunnerJNILib.DsMapAddString(dsMapIndex, "token", token);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
    }



    /**
     * Posts only the keys type and reward; there is no result key.
     */
    public void SendAdRewardResultToGameMaker(String reward) {
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMapIndex, "type", DALLERO_AD_REWARD_RESULT);
        RunnerJNILib.DsMapAddString(dsMapIndex, "reward", reward);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
    }


    /**
     * Posts the keys type and result, and result may be empty when the verdict matched no branch.
     */
    public void SendVerifyAdResultToGameMaker(String res) {
        int dsMapIndex = RunnerJNILib.jCreateDsMap(null, null, null);
        RunnerJNILib.DsMapAddString(dsMapIndex, "type", DALLERO_VERIFY_TOKEN_RESULT);
        RunnerJNILib.DsMapAddString(dsMapIndex, "result", res);
        RunnerJNILib.CreateAsynEventWithDSMap(dsMapIndex, EVENT_OTHER_SOCIAL);
    }


}
