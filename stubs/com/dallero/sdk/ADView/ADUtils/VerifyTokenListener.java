/*
 * Stand-in for the Dallero ad SDK's verify listener (outside code, not part of this project): the
 * members DalleroSDK uses.
 */
package com.dallero.sdk.ADView.ADUtils;

public interface VerifyTokenListener {

    enum TokenResult {
        SUCCESS, TOKEN_EXPIRED, NOT_USED, TOKEN_NOT_FOUND, INTERNAL_ERROR
    }

    void onTokenVerified(TokenResult tokenResult);
}
