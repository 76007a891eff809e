package ir.pelravik;

public interface OnVideoDownloadCompleteListener extends Proguard {
    /**
     * Receives whether the video ad finished downloading.
     */
    void onResponse(boolean result);
}
