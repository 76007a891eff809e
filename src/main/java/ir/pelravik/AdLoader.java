package ir.pelravik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Builds the params of the ad server's requests and reports installed packages to it.
 */
final class AdLoader {

    /**
     * Receivers registered by clickParams; each is registered once.
     */
    private static final Set<BroadcastReceiver> receivers = new HashSet<>();

    Context context;

    AdLoader(Context context) {
        this.context = context;
    }

    static BasicNameValuePair commonParam() {
        return new BasicNameValuePair("version", Dgad.getVersion());
    }

    /**
     * Params of an ad list request: the app's token and package, the kind of ad asked for, the last
     * ad's id (or another marker of the caller) and the test mode.
     */
    List<NameValuePair> bannerParams(boolean testMode, int type, String id, boolean video) {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", AdUtils.getToken(context)));
        params.add(new BasicNameValuePair("package", context.getPackageName()));
        params.add(new BasicNameValuePair("type", String.valueOf(type)));
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("test", testMode ? "1" : "0"));
        params.add(new BasicNameValuePair("video", video ? "1" : "0"));
        params.add(new BasicNameValuePair("model", Build.MODEL));
        params.add(commonParam());
        return params;
    }

    /**
     * Params of a click on ad. Registers receiver for installed packages, so that the app the click
     * leads to is reported once it is installed.
     */
    List<NameValuePair> clickParams(AdData ad, BroadcastReceiver receiver) {
        synchronized (receivers) {
            if (receivers.add(receiver)) {
                IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
                filter.addDataScheme("package");
                context.getApplicationContext().registerReceiver(receiver, filter);
            }
        }
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", AdUtils.getToken(context)));
        params.add(new BasicNameValuePair("package", context.getPackageName()));
        params.add(new BasicNameValuePair("key", ad.key));
        params.add(new BasicNameValuePair("id", ad.adId));
        params.add(new BasicNameValuePair("type", String.valueOf(ad.type)));
        params.add(new BasicNameValuePair("test", AdState.testMode ? "1" : "0"));
        params.add(commonParam());
        return params;
    }

    /**
     * Reports packages, a JSON array of package names, as installed, on a thread of its own.
     */
    void sendInstalls(final HttpRequest request, final AdLoader loader, final String packages) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequest report = new HttpRequest();
                    report.url = "http://api.adserver.example/v2/installed.php";
                    List<NameValuePair> params = new ArrayList<>();
                    params.add(new BasicNameValuePair("token", AdUtils.getToken(loader.context)));
                    params.add(new BasicNameValuePair("package", loader.context.getPackageName()));
                    params.add(new BasicNameValuePair("list", packages));
                    params.add(commonParam());
                    report.params = params;
                    report.execute();
                } catch (Exception ignored) {
                }
            }
        }).start();
    }
}
