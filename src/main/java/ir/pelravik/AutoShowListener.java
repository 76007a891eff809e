/*
 * Ends a pending show when a video load finishes, showing the video only if the load succeeded and
 * autoShow is still set.
 */
package ir.pelravik;

import android.app.Activity;

class AutoShowListener implements OnVideoDownloadCompleteListener {

    final VideoAdManager manager;
    final Activity activity;

    AutoShowListener(VideoAdManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public void onResponse(boolean isDownloaded) {
        if (isDownloaded && manager.autoShow) {
            Dgad.showVideo(activity);
        }
        // Cleared after every result, so later loads stay silent until the flag is set again.
        manager.autoShow = false;
        manager.progressDialog.cancel();
    }
};
