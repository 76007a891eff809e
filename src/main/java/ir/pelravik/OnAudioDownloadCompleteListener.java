package ir.pelravik;

public interface OnAudioDownloadCompleteListener extends Proguard {
    /**
     * Receives whether the audio ad finished downloading.
     */
    void onResponse(boolean result);
}
