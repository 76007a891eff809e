package ir.pelravik;

/**
 * Events of the popups, the full ad and the app wall, set with Dgad.setPopupListener.
 */
public interface PopupListener extends Proguard {
    void AdShow();

    void AdReq();

    void AdFailed();

    void AdClick();

    void AdCancel();
}
