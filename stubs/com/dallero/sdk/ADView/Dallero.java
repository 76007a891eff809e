/*
 * Stand-in for the Dallero ad SDK's front (outside code: an ad service's SDK, not part of this
 * project). It keeps no server: it answers from the calls made to it. A load without an app token
 * fails with badTokenUsed, an empty ad unit with adUnitNotFound; otherwise the unit is loaded and
 * gets a verify code. Showing a loaded unit reports the ad as viewed through at once (no ad is
 * drawn) with that code, and a reward naming the unit; a unit not loaded gives noAdReady. The
 * codes live in a static table that stands for the service: a code whose ad was not shown yet is
 * NOT_USED, a shown one verifies once as SUCCESS and then is TOKEN_EXPIRED, any other is
 * TOKEN_NOT_FOUND. In test mode the codes start with "test-". All work and callbacks run on the main
 * looper.
 */
package com.dallero.sdk.ADView;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ADView.ADUtils.AdLoadListener;
import com.dallero.sdk.ADView.ADUtils.VerifyTokenListener;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Dallero {

    /** Verify codes the service has issued, and what became of each. */
    private static final Map<String, VerifyTokenListener.TokenResult> codes = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Loaded ad units and the verify code each will be shown with. */
    private final Map<String, String> loaded = new HashMap<>();
    private String token;
    private boolean testEnable;

    protected Dallero() {
    }

    public static Dallero newInstance(Context context) {
        return new Dallero();
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTestEnable(boolean testEnable) {
        this.testEnable = testEnable;
    }

    public void loadAd(final String adUnitId, final AdLoadListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (token == null || token.isEmpty()) {
                    listener.onLoadError(AdLoadListener.LoadErrorStatus.badTokenUsed);
                } else if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onLoadError(AdLoadListener.LoadErrorStatus.adUnitNotFound);
                } else {
                    String code = loaded.get(adUnitId);
                    if (code == null) {
                        code = (testEnable ? "test-" : "") + UUID.randomUUID();
                        loaded.put(adUnitId, code);
                        codes.put(code, VerifyTokenListener.TokenResult.NOT_USED);
                    }
                    listener.onAdReady(code);
                }
            }
        });
    }

    public void showAd(final String adUnitId, final ADResultListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (token == null || token.isEmpty()) {
                    listener.onAdResult(ADResultListener.ADResult.badTokenUsed, "");
                    return;
                }
                String code = loaded.remove(adUnitId);
                if (code == null) {
                    listener.onAdResult(ADResultListener.ADResult.noAdReady, "");
                    return;
                }
                codes.put(code, VerifyTokenListener.TokenResult.SUCCESS);
                listener.onAdResult(ADResultListener.ADResult.adViewCompletely, code);
                listener.onRewardReady(adUnitId);
            }
        });
    }

    public void verifyToken(final String verifyCode, final VerifyTokenListener listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                VerifyTokenListener.TokenResult result = codes.get(verifyCode);
                if (result == VerifyTokenListener.TokenResult.SUCCESS)
                    codes.put(verifyCode, VerifyTokenListener.TokenResult.TOKEN_EXPIRED);
                listener.onTokenVerified(result == null ? VerifyTokenListener.TokenResult.TOKEN_NOT_FOUND : result);
            }
        });
    }
}
