/*
 * Stand-in for the Adad ad SDK's interstitial listener (outside code, not part of this project):
 * the callbacks gmAdad's listener defines.
 */
package ir.adad.client;

import org.json.JSONObject;

public interface InterstitialAdListener {

    void onAdLoaded();

    void onAdFailedToLoad();

    void onInterstitialAdDisplayed();

    void onInterstitialClosed();

    void onRemoveAdsRequested();

    void onMessageReceive(JSONObject message);
}
