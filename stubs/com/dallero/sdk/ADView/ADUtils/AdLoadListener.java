/*
 * Stand-in for the Dallero ad SDK's load listener (outside code, not part of this project): the
 * members DalleroSDK uses.
 */
package com.dallero.sdk.ADView.ADUtils;

public interface AdLoadListener {

    enum LoadErrorStatus {
        noInternetAccess, badTokenUsed, internalError, noAdReady, adunitDisabled, adUnitNotFound
    }

    void onAdReady(String token);

    void onLoadError(LoadErrorStatus loadErrorStatus);
}
