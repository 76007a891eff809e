package ir.pelravik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the audio ads and caches the first one's file, as VideoAdManager does for videos.
 * Dgad.showAudio plays it with the views and the player kept here.
 */
final class AudioAdManager {

    OnAvailableAudioListener availableListener;
    OnAudioDownloadCompleteListener downloadCompleteListener;
    OnAudioResultListener resultListener;

    Activity activity;
    HttpRequest request;
    SharedPreferences prefs;
    AdLoader helper;
    ArrayList<AdData> audios = new ArrayList<>();

    boolean loading, loaded, reportEnabled;
    /**
     * playing while an ad plays, waiting while a showAudio waits for the download (pendingAction).
     */
    boolean playing, waiting, stopped = true, viewsCreated, supportAutomatedPlay;
    String audioPath = "";
    /**
     * 0 while the ads load, 1 once loaded, -2 when the load failed.
     */
    int status;
    int duration;

    MediaPlayer mediaPlayer;
    RelativeLayout progressContainer;
    CircleProgressView progressView;
    AudioPlayAction pendingAction;

    Handler handler = new Handler();

    AudioAdManager(Activity activity) {
        if (AdUtils.getToken(activity).equals(""))
            Log.e("DGAD", "Please put token key into manifest");
        else
            init(activity);
    }

    AudioAdManager(Activity activity, String token) {
        AdState.token = token;
        if (AdUtils.getToken(activity).equals(""))
            Log.e("DGAD", "Please put token key into manifest");
        else
            init(activity);
    }

    /**
     * An ad whose cache time has passed, or none at all, starts a new load.
     */
    final boolean isReady() {
        if (loaded && audios.size() > 0 && audios.get(0).expireTime > System.currentTimeMillis() / 1000)
            return true;
        if (!loading) {
            audios.clear();
            loadAudios();
        }
        return false;
    }

    private void init(Activity activity) {
        this.activity = activity;
        helper = new AdLoader(activity);
        request = new HttpRequest();
        prefs = activity.getSharedPreferences("Dgad", Context.MODE_PRIVATE);
        AdUtils.init(activity);
        loadAudios();
    }

    private void loadAudios() {
        loading = true;
        status = 0;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    request.url = "http://api.adserver.example/v2/audio_receive.php";
                    request.params = helper.bannerParams(AdState.testMode, 0, "-1", false);
                    request.useCache = false;
                    JSONObject response = request.connectTimeout(10000).readTimeout(10000).getJsonObject();
                    reportEnabled = response.optInt("r") == 1;
                    JSONArray list = response.getJSONArray("a");
                    ArrayList<String> installed = new ArrayList<>();
                    audios.clear();
                    for (int i = 0; i < list.length(); i++) {
                        JSONArray entry = list.getJSONArray(i);
                        AdData data = new AdData();
                        data.key = entry.getString(0);
                        String[] media = entry.getString(1).split("@");
                        data.mediaUrl = media[0];
                        int cacheTime = media.length > 1 ? Integer.parseInt(media[1]) : 3600;
                        data.expireTime = (int) (System.currentTimeMillis() / 1000 + cacheTime * 0.9);
                        String check = entry.isNull(2) ? "0" : AdUtils.checkRules(activity, entry.getString(2).split("@"), entry.getString(3).split("@"));
                        if (check.equals("0"))
                            audios.add(data);
                        else if (check.startsWith("-2"))
                            installed.add(check.split("@")[1]);
                    }
                    if (reportEnabled && installed.size() > 0)
                        helper.sendInstalls(request, helper, new JSONArray(installed).toString());
                    if (audios.size() == 0) {
                        onFailure();
                        return;
                    }
                    if (availableListener != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                availableListener.onResponse(true);
                            }
                        });
                    }
                    AdUtils.setupButton(activity, prefs, handler, "audioClose", "auclbn");
                    download(audios.get(0).mediaUrl);
                } catch (Exception ex) {
                    onFailure();
                }
            }
        }).start();
    }

    /**
     * Files cached for over a week are downloaded again.
     */
    private void download(String url) {
        final String name = AdUtils.hashName(url);
        final String path = activity.getCacheDir().getAbsolutePath() + "/.v/" + name;
        AdUtils.fetchCached(prefs, handler, url, path, name, new Runnable() {
            @Override
            public void run() {
                audioPath = path;
                onSuccess();
            }
        }, new Runnable() {
            @Override
            public void run() {
                onFailure();
            }
        });
    }

    final void onSuccess() {
        loaded = true;
        loading = false;
        status = 1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadCompleteListener != null)
                    downloadCompleteListener.onResponse(true);
                if (waiting && pendingAction != null)
                    pendingAction.run();
            }
        });
    }

    final void onFailure() {
        loaded = false;
        loading = false;
        status = -2;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (downloadCompleteListener != null)
                    downloadCompleteListener.onResponse(false);
                if (availableListener != null)
                    availableListener.onResponse(false);
            }
        });
    }

    void warnLowVolume() {
        playing = false;
        new AlertDialog.Builder(activity).setMessage("لطفا صدای گوشی را بیشتر کنید").setPositiveButton("باشه", null).show();
    }

    /**
     * The close button: the ad stops before its end, which the result listener hears as a cancel.
     */
    void stopAudio() {
        endAudio(Dgad.DGAD_RESULT_USER_CANCEL);
    }

    /**
     * Ends the ad before its end, at the close button or when the player fails to set up or to
     * play: the player is released, the overlay taken away, and the result listener hears result.
     */
    void endAudio(int result) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playing = false;
        stopped = true;
        AdState.audioPlaying = false;
        if (progressContainer != null)
            handler.post(progressTask);
        if (resultListener != null)
            resultListener.onResult(result);
    }

    /**
     * Moves the ring with the player's position; once the player stops, takes the views away.
     */
    Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (stopped || mediaPlayer == null) {
                if (progressContainer.getParent() != null)
                    ((ViewGroup) progressContainer.getParent()).removeView(progressContainer);
                viewsCreated = false;
                return;
            }
            viewsCreated = true;
            progressView.setProgress(mediaPlayer.getCurrentPosition());
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Plays the ad again once it has stopped, when automated play is on.
     */
    Runnable playTask = new Runnable() {
        @Override
        public void run() {
            if (stopped && supportAutomatedPlay)
                Dgad.showAudio(activity);
        }
    };

    /**
     * A showAudio that came before the download; it runs once the download is complete.
     */
    final class AudioPlayAction implements Runnable {

        final Activity activity;

        AudioPlayAction(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            pendingAction = null;
            Dgad.showAudio(activity);
        }
    }
}
