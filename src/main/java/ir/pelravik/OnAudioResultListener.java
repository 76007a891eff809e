package ir.pelravik;

public interface OnAudioResultListener extends Proguard {
    /**
     * Receives a Dgad result code, such as DGAD_RESULT_OK when the audio played to its end.
     */
    void onResult(int result);
}
