package ir.pelravik;

/**
 * Events of the banner ad view, set with Dgad.setListener.
 */
public interface DgadListener extends Proguard {
    void AdShow();

    void AdReq();

    void AdFailed();

    void AdClick();
}
