/*
 * Turns off auto-show when its dialog is cancelled, so a load that finishes afterwards does not
 * show the video.
 */
package ir.pelravik;

import android.content.DialogInterface;

final class CancelAutoShowListener implements DialogInterface.OnCancelListener {

    final VideoAdManager manager;

    CancelAutoShowListener(VideoAdManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        manager.autoShow = false;
    }
};
