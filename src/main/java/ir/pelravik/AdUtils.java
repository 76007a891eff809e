package ir.pelravik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Helpers shared by the Dgad ads: managers, targeting, cached files and the device's ids.
 */
final class AdUtils {

    static void init(Context context) {
        new File(context.getCacheDir().getAbsolutePath() + "/.img/").mkdirs();
        getUniqueId(context);
    }

    static void checkAds(Activity activity) {
        if (AdState.fullAdManager == null)
            AdState.fullAdManager = new AdPopupManager(activity);
    }

    static void checkVideo(Activity activity) {
        if (AdState.videoManager == null)
            AdState.videoManager = new VideoAdManager(activity);
    }

    static void checkAudio(Activity activity) {
        if (AdState.audioManager == null)
            AdState.audioManager = new AudioAdManager(activity);
    }

    /**
     * The token given to initVideo or initAudio, else the manifest's meta-data "dgad_token", else "".
     */
    static String getToken(Context context) {
        if (AdState.token != null && !AdState.token.equals(""))
            return AdState.token;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle data = info.metaData;
            if (data != null && data.getString("dgad_token") != null)
                return data.getString("dgad_token");
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Decides whether an ad shows. appPackages lists the packages of the advertised apps and
     * targetRules the packages the device must have ("!package": must not have), separated by '@';
     * empty parts are no rule. Returns "0" when the ad shows, "-2@package" when its app is installed already (to be
     * reported), "-1" when the device is not targeted.
     */
    static String checkRules(Context context, String[] appPackages, String[] targetRules) {
        for (String pack : appPackages) {
            if (!pack.equals("") && isInstalled(context, pack))
                return "-2@" + pack;
        }
        for (String rule : targetRules) {
            if (rule.equals(""))
                continue;
            boolean not = rule.startsWith("!");
            if (isInstalled(context, not ? rule.substring(1) : rule) == not)
                return "-1";
        }
        return "0";
    }

    static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the package list at url and reports those installed.
     */
    static void processUrl(HttpRequest request, Context context, String url, AdLoader loader) {
        try {
            HttpRequest list = new HttpRequest();
            list.url = url;
            processPackages(request, context, list.getJSONArray(), loader);
        } catch (Exception ignored) {
        }
    }

    /**
     * Reports which of packages, a JSON array of names, are installed.
     */
    static void processPackages(HttpRequest request, Context context, JSONArray packages, AdLoader loader) {
        ArrayList<String> installed = new ArrayList<>();
        for (int i = 0; i < packages.length(); i++) {
            String pack = packages.optString(i);
            if (isInstalled(context, pack))
                installed.add(pack);
        }
        if (installed.size() > 0)
            loader.sendInstalls(request, loader, new JSONArray(installed).toString());
    }

    /**
     * Keeps the button image key of the server in the file name; it is fetched again after a week.
     */
    static void setupButton(Context context, SharedPreferences prefs, Handler handler, String key, String name) {
        fetchCached(prefs, handler, "http://api.adserver.example/v2/get_banner.php?key=" + key + "&type=1",
                getFilePath(context, name), name, null, null);
    }

    /**
     * Downloads url to path unless prefs holds, under name, a time under a week old for a file
     * there. Then runs done, or failed when the download fails; either may be null.
     */
    static void fetchCached(final SharedPreferences prefs, Handler handler, String url, String path,
                            final String name, final Runnable done, final Runnable failed) {
        if (new File(path).length() > 0 && Math.abs(System.currentTimeMillis() / 1000 - prefs.getLong(name, 0)) <= 604800L) {
            if (done != null)
                done.run();
            return;
        }
        FileDownloader downloader = new FileDownloader();
        downloader.source = url;
        downloader.destination = path;
        downloader.handler = handler;
        downloader.callback = new FileDownloader.DownloadCallback() {
            @Override
            public void onProgress(String file, int size) {
            }

            @Override
            public void onSuccess() {
                prefs.edit().putLong(name, System.currentTimeMillis() / 1000).apply();
                if (done != null)
                    done.run();
            }

            @Override
            public void onError(String error) {
                new File(error).delete();
                if (failed != null)
                    failed.run();
            }
        };
        downloader.start();
    }

    static String getFilePath(Context context, String name) {
        return context.getCacheDir().getAbsolutePath() + "/.img/" + name;
    }

    /**
     * The smaller side of the screen, in pixels.
     */
    static int getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }

    static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Width of a popup row's text: the popup is 0.87 of the screen and the text takes 0.6 of a row.
     */
    static float getTextAreaWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels * 0.87f * 0.6f;
    }

    static String hashName(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            return String.valueOf(text.hashCode());
        }
    }

    @SuppressLint("HardwareIds")
    static String getMacAddress(Context context) {
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * An id made once for this install and kept in the SDK's preferences.
     */
    static String getUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Dgad", Context.MODE_PRIVATE);
        String id = prefs.getString("uid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("uid", id).apply();
        }
        return id;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    static String getImei(Context context) {
        try {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            return "";
        }
    }
}
