/*
 * Callback for loadFullAd, told whether the full-screen ad loaded.
 */
package ir.pelravik;

public interface OnFullAdLoadResultListener extends Proguard {
    public void onResult(boolean isLoaded);
}
