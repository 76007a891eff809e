package ir.pelravik;

import ir.media.async.callback.ProgressCallback;

/**
 * Progress of a popup's image download: the banner counts as loading until all its bytes are in.
 */
final class DownloadCallback implements ProgressCallback {

    final AdPopupManager manager;

    DownloadCallback(AdPopupManager manager) {
        this.manager = manager;
    }

    @Override
    public void onProgress(long downloaded, long total) {
        manager.loadingBanner = total < 0 || downloaded < total;
    }
}
