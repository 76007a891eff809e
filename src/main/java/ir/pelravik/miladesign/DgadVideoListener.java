package ir.pelravik.miladesign;

/**
 * Receives the result code of a video ad: Dgad.DGAD_RESULT_OK, _USER_CANCEL or _FAILED.
 */
public interface DgadVideoListener {
    void setResult(int result);
}
