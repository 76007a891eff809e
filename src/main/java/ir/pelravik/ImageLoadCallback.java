package ir.pelravik;

import android.view.View;

import java.io.File;

import ir.media.async.callback.DownloadListener;

/**
 * Completion of a popup's image download: stamps the cached file, then shows the image in the ad's
 * row, or, in wall mode, in the full image and shows the popup that waited for it.
 */
final class ImageLoadCallback implements DownloadListener {

    final AdPopupManager manager;
    final AdData ad;

    ImageLoadCallback(AdPopupManager manager, AdData ad) {
        this.manager = manager;
        this.ad = ad;
    }

    @Override
    public void onComplete(Exception e, Object result) {
        if (result == null) {
            if (manager.wallMode)
                manager.listener.AdFailed();
            return;
        }
        String path = ((File) result).getAbsolutePath();
        manager.prefs.edit().putLong(ad.adId, System.currentTimeMillis() / 1000).apply();
        manager.loadingBanner = false;
        if (manager.popupLayout == null)
            return;
        if (manager.wallMode) {
            if (!manager.hasCustomView)
                manager.loadImage(manager.fullImageView, path);
            manager.showDialog(manager.popupLayout);
        } else {
            manager.loadImage((RoundedImageView) manager.popupLayout.findViewById(ad.index + 22), path);
            manager.popupLayout.findViewById(ad.index + 33).setVisibility(View.GONE);
        }
    }
}
