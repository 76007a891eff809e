package ir.pelravik;

/**
 * State shared by all Dgad ads: the flags that keep two ads from showing at once and the managers.
 */
final class AdState {
    static boolean testMode;
    static String token;
    static boolean popupShowing, videoShowing, audioPlaying;
    static AdPopupManager fullAdManager;
    static VideoAdManager videoManager;
    static AudioAdManager audioManager;
}
