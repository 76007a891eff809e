/*
 * Stand-in for the Adad ad SDK (outside code, not part of this project). It keeps no server: a
 * prepare before initialize fails, a prepare after it loads an interstitial at once. Showing a
 * loaded interstitial opens a plain dialog with a text and a "Remove ads" button: the button asks
 * for the removal of ads and closes the dialog, and closing the dialog (back, or the button) reports
 * the interstitial closed. A show with nothing loaded does nothing. Banners are only a flag here.
 * Callbacks arrive on the main looper.
 */
package ir.adad.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Adad {

    private static Context context;
    /** The listener of the interstitial loaded and not shown yet, or null. */
    private static InterstitialAdListener loaded;
    static boolean bannerAdsEnabled = true;

    public static void initialize(Context context) {
        Adad.context = context;
    }

    public static void prepareInterstitialAd(final InterstitialAdListener listener) {
        final boolean ready = context != null;
        if (ready)
            loaded = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (ready)
                    listener.onAdLoaded();
                else
                    listener.onAdFailedToLoad();
            }
        });
    }

    public static void showInterstitialAd(Activity activity) {
        final InterstitialAdListener listener = loaded;
        if (listener == null)
            return;
        loaded = null;
        final Dialog dialog = new Dialog(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(activity);
        text.setText("Adad interstitial ad");
        layout.addView(text);
        Button remove = new Button(activity);
        remove.setText("Remove ads");
        remove.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listener.onRemoveAdsRequested();
                dialog.dismiss();
            }
        });
        layout.addView(remove);
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                listener.onInterstitialClosed();
            }
        });
        dialog.show();
        listener.onInterstitialAdDisplayed();
    }

    public static void enableBannerAds() {
        bannerAdsEnabled = true;
    }

    public static void disableBannerAds() {
        bannerAdsEnabled = false;
    }
}
