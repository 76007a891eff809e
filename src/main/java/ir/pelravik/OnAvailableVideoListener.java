package ir.pelravik;

public interface OnAvailableVideoListener extends Proguard {
    /**
     * Receives whether a video ad is available.
     */
    void onResponse(boolean result);
}
