/*
 * Receives a video ad's outcome as one of the DGAD_RESULT codes.
 */
package ir.pelravik;

public interface OnVideoResultListener extends Proguard {
    void onResult(int result);
}
