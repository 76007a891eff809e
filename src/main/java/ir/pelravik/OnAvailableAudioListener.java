package ir.pelravik;

public interface OnAvailableAudioListener extends Proguard {
    /**
     * Receives whether an audio ad is available.
     */
    void onResponse(boolean result);
}
