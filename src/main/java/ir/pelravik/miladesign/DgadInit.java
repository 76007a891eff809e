package ir.pelravik.miladesign;

import android.app.Activity;

import ir.pelravik.Dgad;
import ir.pelravik.OnVideoResultListener;

/**
 * Video ads in two calls: init loads them with the token, showVideo shows one and reports its result.
 */
public class DgadInit {

    public static void init(Activity activity, String token) {
        Dgad.initVideo(activity, token);
    }

    public static void showVideo(Activity activity, final DgadVideoListener listener) {
        Dgad.setOnVideoResultListener(activity, new OnVideoResultListener() {
            @Override
            public void onResult(int result) {
                listener.setResult(result);
            }
        });
        Dgad.showVideo(activity);
    }
}
