/*
 * Stand-in for the Dallero ad SDK's show listener (outside code, not part of this project): the
 * members DalleroSDK uses.
 */
package com.dallero.sdk.ADView.ADUtils;

public interface ADResultListener {

    enum ADResult {
        noInternetAccess, badTokenUsed, internalError, noAdReady, adVideoClosedOnView,
        adViewCompletely, adClicked, adVideoClosedAfterFulView, adImageClosed
    }

    void onAdResult(ADResult adResult, String verifyCode);

    void onRewardReady(String reward);
}
