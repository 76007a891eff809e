/*
 * Loads a list of video ads from an HTTP API on a background thread, keeps those whose targeting
 * rules pass, and downloads the first ad's media into the app cache. loadVideos parses the
 * response into AdData entries and reports excluded packages when allowed. It then hands off to
 * showMedia, which fetches the video and its slide (or, in the newer response layout, a question
 * sheet and one file) and ends in onSuccess or onFailure. Those two set the loading, loaded and
 * status flags that isReady reads, and post the outcome to the registered listeners through a
 * Handler made on the constructing thread. isReady restarts a load when the first ad has expired
 * or the list is empty, and the inner Downloader does the same for a show that should follow once
 * the load ends.
 */
package ir.pelravik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class VideoAdManager {

    /**
     * Gets true as soon as the filtered list is non-empty, before any media is downloaded, and
     * false again from onFailure if the load or download then fails.
     */
    OnAvailableVideoListener availableListener;
    OnVideoDownloadCompleteListener downloadCompleteListener;
    /**
     * Replaced by each new Downloader; it is notified alongside downloadCompleteListener on both
     * success and failure.
     */
    OnVideoDownloadCompleteListener secondCompleteListener;
    OnVideoResultListener resultListener;

    /**
     * Cancelled by AutoShowListener once the pending load ends.
     */
    ProgressDialog progressDialog;

    HttpRequest request;
    SharedPreferences prefs;

    /**
     * Filled on the loading thread; after a load only ads that passed the rule check remain, and
     * the ad at index 0 is the one whose media is downloaded.
     */
    ArrayList<AdData> videos = new ArrayList<>();
    Activity activity;

    AdLoader helper;
    boolean reportEnabled;
    boolean loading;
    boolean newFormat;
    boolean loaded;
    /**
     * Set by isReady when the first ad has expired or none is left, and cleared when a reload
     * starts or a load succeeds.
     */
    boolean needReload = false;
    /**
     * Local file of the downloaded video, or in the new layout of the single downloaded file;
     * slidePath becomes "0" when the slide download fails.
     */
    String videoPath = "";
    String slidePath = "";
    String mobile;
    boolean cancelable = false;
    /**
     * Read and cleared by AutoShowListener; CancelAutoShowListener and Downloader.cancel also
     * clear it.
     */
    boolean autoShow;
    String exitMessage = "آیا می خواهید از این صفحه خارج شوید؟";

    /**
     * Created on the thread that builds the manager and bound to its Looper, so listener calls run
     * there rather than on the loading thread.
     */
    Handler handler = new Handler();

    /**
     * Reset to 0 by each load and used to number ads in server order, before filtering removes
     * any.
     */
    int index = 1;
    /**
     * 0 while the videos load, 1 once loaded, -2 when the load failed.
     */
    int status;
    Downloader downloader;

    /**
     * With an empty token from AdUtils.getToken only an error is logged and init is skipped, so
     * activity, prefs, request and helper stay null.
     */
    VideoAdManager(Activity activity) {
        if(AdUtils.getToken(activity).equals(""))
            Log.e("DGAD", "Please put token key into manifest");
        else
            init(activity);
    }

    /**
     * Same as the other constructor, but first stores the given token in AdState.
     */
    VideoAdManager(Activity activity, String token) {
        AdState.token = token;
        if(AdUtils.getToken(activity).equals(""))
            Log.e("DGAD", "Please put token key into manifest");
        else
            init(activity);
    }

    /**
     * True only when a load succeeded, the list is non-empty, the first ad's expireTime in seconds
     * is still ahead and no reload is pending; otherwise it may start a reload and returns false.
     */
    final boolean isReady(){
        boolean result = false;

        if(loaded && videos.size()>0 && videos.get(0).expireTime > System.currentTimeMillis()/1000 && !needReload){
            result = true;
        }
        else{
            // An expired first ad or an empty list marks a reload; the flag stays set while a load
            // runs, so a later call starts the reload once loading ends.
            try {
                if(videos.size()>0 && videos.get(0).expireTime <= System.currentTimeMillis()/1000)
                    needReload = true;
                else if(videos.size() == 0)
                    needReload = true;
            }
            catch (Exception ignored){}


            if(needReload){
                // Starting only when no load runs keeps two threads from filling the same list;
                // clearing first means an old first ad cannot count as ready.
                if(!loading) {
                    needReload = false;
                    videos.clear();
                    loadVideos();
                }
            }
        }

        return  result;
    }

    /**
     * A null exitMessage keeps the current text, while cancelable is always replaced.
     */
    final void configure(boolean cancelable, String exitMessage){
        this.cancelable = cancelable;
        if(exitMessage != null)
            this.exitMessage = exitMessage;
    }

    /**
     * Prepares the objects that loadVideos and showMedia rely on, then starts the first load at
     * once, so an ad may be ready before anyone asks.
     */
    private void init(Activity activity){
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        helper = new AdLoader(activity);

        // Creates the .v and .img cache folders that showMedia writes into; mkdirs leaves existing
        // folders alone.
        new File(activity.getCacheDir().getAbsolutePath()+"/.v/").mkdirs();
        new File(activity.getCacheDir().getAbsolutePath()+"/.img/").mkdirs();

        request = new HttpRequest();
        prefs = activity.getSharedPreferences("Dgad", Context.MODE_PRIVATE);

        AdUtils.init(activity);

        loadVideos();
    }

    /**
     * Clears mobile and marks a load as running on the calling thread, then does the network work
     * and parsing on a new thread; any exception there ends in onFailure.
     */
    private void loadVideos(){

        mobile = null;
        loading = true;
        status = 0;

        new Thread(new Runnable() {
            @Override
            public void run() {

                JSONObject response;
                HttpRequest cached;
                HttpRequest prepared;
                try {
                    request.url = "http://api.adserver.example/v2/video_receive.php";
                    request.params = helper.bannerParams(AdState.testMode, 0, "-1", true);
                    cached = request.cacheDir(activity.getCacheDir().getAbsolutePath());
                    cached.cacheName = "";
                    prepared = cached.prepare();
                    prepared.useCache = false;
                    response = prepared.connectTimeout(10000).readTimeout(10000).getJsonObject();

                    // A response carrying "red" names another URL; the same request is sent there
                    // once and only that second response is used.
                    if(response.has("red")){
                        request.url = response.getString("red");
                        request.params = helper.bannerParams(AdState.testMode, 0, "-1", true);
                        cached = request.cacheDir(activity.getCacheDir().getAbsolutePath());
                        cached.cacheName = "";
                        prepared = cached.prepare();
                        prepared.useCache = false;
                        response = prepared.connectTimeout(10000).readTimeout(10000).getJsonObject();
                    }

                    // An "r" of 1 enables reports and 0 disables them; any other number keeps the
                    // previous setting, and no "r" disables them.
                    if(response.has("r")){
                        int r = response.getInt("r");
                        if(r == 1)
                            reportEnabled = true;
                        if(r == 0)
                            reportEnabled = false;
                    }
                    else
                        reportEnabled = false;


                    // The presence of "p" selects the newer layout, which changes the columns
                    // parsed below and the media handling in showMedia.
                    newFormat = response.has("p");

                    if(response.has("mob")){
                        mobile = response.getString("mob");
                    }

                    // Each element of "a" is an array: key, media URL, then packages and rules
                    // (new layout) or link, packages and rules (old layout).
                    JSONArray videos_tmp = response.getJSONArray("a");

                    // Cleared here so a load never appends to an earlier list.
                    videos.clear();

                    index = 0;
                    for(int vv=0 ; vv<videos_tmp.length() ; vv++){
                        JSONArray video_arr = videos_tmp.getJSONArray(vv);

                        AdData data = new AdData();
                        data.index = index;

                        // parse click url
                        data.key = video_arr.getString(0);
                        // For "abc@2" the key becomes "abc" and cancelable becomes 2 (new layout:
                        // title "2"); for "abc@" split drops the empty tail, cClick[1] throws and
                        // only the key is trimmed.
                        if(data.key.contains("@")){
                            try{
                                String[] cClick = data.key.split("@");
                                data.key = cClick[0];

                                if(newFormat)
                                    data.title = cClick[1];
                                else
                                    data.cancelable = Integer.parseInt(cClick[1]);
                            }catch (Exception ignored){}
                        }

                        // parse cache time
                        data.mediaUrl = video_arr.getString(1);
                        int cacheTime = 3600;
                        // For "url@7200" the cache time is 7200 s; a non-numeric part after @
                        // leaves the URL trimmed and the default of 3600.
                        if(data.mediaUrl.contains("@")){
                            try{
                                String[] cCache = data.mediaUrl.split("@");
                                data.mediaUrl = cCache[0];
                                cacheTime = Integer.parseInt(cCache[1]);
                            }catch (Exception ignored){}
                        }
                        int fix = (int)(System.currentTimeMillis()/1000);
                        // Expiry is 90% of the cache time from now, in seconds: with the default
                        // 3600 an ad expires 3240 s after parsing.
                        data.expireTime = (int)(fix + cacheTime*0.9);

                        if(newFormat) {
                            // A null third column means no targeting, so packages and rules stay
                            // null and the ad is kept without checks below.
                            if(!video_arr.isNull(2)) {
                                data.appPackages = video_arr.getString(2);
                                data.targetRules = video_arr.getString(3);
                            }
                        }
                        else{
                            data.link = video_arr.getString(2);
                            // In the old layout "link@pkg" splits into link and packageName.
                            if(data.link.contains("@")){
                                try{
                                    String[] cAdditional = data.link.split("@");
                                    data.link = cAdditional[0];
                                    data.packageName = cAdditional[1];
                                }catch (Exception ignored){}
                            }
                            if(!video_arr.isNull(3)) {
                                data.appPackages = video_arr.getString(3);
                                data.targetRules = video_arr.getString(4);
                            }
                        }

                        // Every ad starts as type 0, which is removed below unless the rule check
                        // raises it to 1.
                        data.type = 0;
                        index++;
                        videos.add(data);
                    }

                    // "u" takes precedence over "i"; when both are null neither helper runs.
                    if(!response.isNull("u")) {
                        String url = response.getString("u");
                        AdUtils.processUrl(request, activity, url, helper);
                    }
                    else if(!response.isNull("i")) {
                        JSONArray images = response.getJSONArray("i");
                        AdUtils.processPackages(request, activity, images, helper);
                    }

                    final ArrayList<String> badVideos = new ArrayList<>();


                    // Keeps ads with neither packages nor rules, and those for which checkRules
                    // answers "0"; an answer like "-2@x" adds x to the report list, and any other
                    // answer leaves the ad excluded.
                    for(int v=0 ; v<videos.size() ; v++){
                        if(videos.get(v).appPackages == null && videos.get(v).targetRules == null) {
                            videos.get(v).type = 1;
                            continue;
                        }
                        final String validate = AdUtils.checkRules(activity, videos.get(v).appPackages.split("@"), videos.get(v).targetRules.split("@"));
                        if(validate.equals("0"))
                            videos.get(v).type = 1;
                        else if(validate.startsWith("-2")){
                            try {
                                badVideos.add(validate.split("@")[1]);
                            }
                            catch (Exception ignored){}
                        }
                    }

                    // The HashSet drops duplicate names so each is reported once, though the
                    // loop's order is lost.
                    Set<String> set = new HashSet<>();
                    set.addAll(badVideos);

                    badVideos.clear();
                    badVideos.addAll(set);

                    // Reports are sent only when the server enabled them with r=1.
                    if(reportEnabled && badVideos.size()>0){

                        final JSONArray badList = new JSONArray(badVideos);

                        helper.sendInstalls(request, helper, badList.toString());
                    }

                    // Removal happens after the loop so the list is not changed while it is
                    // iterated.
                    ArrayList<AdData> toRemove = new ArrayList<>();
                    for(AdData ad : videos){
                        if(ad.type == 0)
                            toRemove.add(ad);
                    }
                    videos.removeAll(toRemove);


                    // availableListener hears about the ads before their media exists; the media
                    // load in showMedia(1) still decides loaded.
                    if(videos.size()>0) {
                        if(availableListener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    availableListener.onResponse(true);
                                }
                            });
                        }

                        showMedia(1);
                        // These run right after showMedia(1) returns, which in the old layout is
                        // before its download has finished.
                        AdUtils.setupButton(activity, prefs, handler, "close", "clbn");
                        AdUtils.setupButton(activity, prefs, handler, "reload", "rlbn");
                        AdUtils.setupButton(activity, prefs, handler, "mute", "mubn");
                        AdUtils.setupButton(activity, prefs, handler, "sound", "subn");
                    }
                    else
                        onFailure();
                }
                catch (Exception ex){
                    onFailure();
                }

            }
        }).start();
    }

    /**
     * Works on the first ad only. Mode 1 fetches the video into .v and then calls mode 2, which
     * fetches the slide (URL plus "slide") into .img; the new layout ignores mode and fetches one
     * file.
     */
    final void showMedia(final int mode){
        final AdData data = videos.get(0);

        if(newFormat){
            try{
                final HttpRequest request = new HttpRequest();
                request.url = data.mediaUrl;
                HttpRequest cached = request.cacheDir(activity.getCacheDir().getAbsolutePath());
                cached.cacheName = "";
                HttpRequest prepared = cached.prepare();
                prepared.useCache = true;
                // The media URL returns a JSON array: element 0 is stored as backgroundColor and
                // is also the download source below, element 1 is the button text, and each later
                // element is a question.
                JSONArray array = prepared.connectTimeout(10000).readTimeout(10000).getJSONArray();
                ArrayList<AdRule> questions = new ArrayList<>();

                data.backgroundColor = array.getString(0);
                data.buttonText = array.getString(1);
                for(int i=2 ; i<array.length() ; i++){
                    AdRule rule = new AdRule();

                    // Split on a literal pipe because split takes a regex: "Q|A|B" gives question
                    // "Q" and answers ["A","B"]; element i gets weight i+1, so the first question
                    // weighs 3.
                    String[] split = array.getString(i).split("\\|");

                    rule.weight = i+1;
                    rule.question = split[0];
                    rule.answers = new String[split.length-1];
                    System.arraycopy(split, 1, rule.answers, 0, split.length-1);

                    questions.add(rule);
                }

                videos.get(0).questions = questions;

                final String bg = data.backgroundColor;
                final String fileName = AdUtils.hashName(data.backgroundColor);
                videoPath = activity.getCacheDir().getAbsolutePath()+"/.img/"+fileName;
                final File tmpFile = new File(videoPath);


                // cached files older than a week are downloaded again
                long cacheTime = prefs.getLong(fileName, 0);
                // Math.abs also forces a download when the saved time lies in the future, and a
                // missing entry reads as 0.
                if(Math.abs(System.currentTimeMillis()/1000 - cacheTime) > 604800L || cacheTime == 0)
                    tmpFile.delete();

                // An empty file counts as missing, so a zero-byte file is fetched again.
                if(tmpFile.exists() && tmpFile.length() != 0){
                    onSuccess();
                }
                else{
                    tmpFile.delete();

                    FileDownloader downloader = new FileDownloader();
                    downloader.source = bg;
                    downloader.destination = videoPath;
                    downloader.handler = handler;
                    downloader.callback = new FileDownloader.DownloadCallback() {
                        @Override
                        public void onProgress(String file, int size) {

                        }

                        @Override
                        public void onSuccess() {
                            // The download time is saved under the hashed name, which the age
                            // check above reads next time.
                            prefs.edit().putLong(fileName, System.currentTimeMillis()/1000).apply();
                            VideoAdManager.this.onSuccess();
                        }

                        @Override
                        public void onError(String error) {
                            // The error string is used as a file path and deleted before the load
                            // fails.
                            new File(error).delete();
                            onFailure();
                        }
                    };
                    downloader.start();
                }
            }
            catch (Exception ex){
                onFailure();
            }
            return;
        }

        // Appending "slide" gives the slide its own hashed name, separate from the video of the
        // same URL.
        final String video = AdUtils.hashName(data.mediaUrl+((mode==1)?"":"slide"));
        if(mode == 1){
            videoPath = activity.getCacheDir().getAbsolutePath()+"/.v/"+video;
        }
        else{
            slidePath = activity.getCacheDir().getAbsolutePath()+"/.img/"+video;
        }
        final String localPath = (mode==1)?videoPath:slidePath;

        final String downloadPath = data.mediaUrl+((mode==1)?"":"slide");

        final File tmpFile = new File(localPath);


        // cached files older than a week are downloaded again
        long cacheTime = prefs.getLong(video, 0);
        if(Math.abs(System.currentTimeMillis()/1000 - cacheTime) > 604800L || cacheTime == 0)
            tmpFile.delete();

        // A cached video goes straight to mode 2, so with both files cached the load ends in
        // onSuccess without any download.
        if(tmpFile.exists() && tmpFile.length() != 0){
            if(mode==1)
                showMedia(2);
            else
                onSuccess();
        }
        else{
            tmpFile.delete();

            FileDownloader downloader = new FileDownloader();
            downloader.source = downloadPath;
            downloader.destination = localPath;
            downloader.handler = handler;
            downloader.callback = new FileDownloader.DownloadCallback() {
                @Override
                public void onProgress(String file, int size) {

                }

                @Override
                public void onSuccess() {
                    prefs.edit().putLong(video, System.currentTimeMillis()/1000).apply();

                    if(mode==1){
                        showMedia(2);
                    }
                    else{
                        VideoAdManager.this.onSuccess();
                    }
                }

                @Override
                public void onError(String error) {
                    new File(error).delete();
                    // A missing slide is not fatal: slidePath becomes "0" and the load still
                    // succeeds, while a failed video ends the load with onFailure.
                    if(mode==2){
                        slidePath = "0";
                        VideoAdManager.this.onSuccess();
                    }
                    else
                        onFailure();
                }
            };
            downloader.start();
        }
    }

    /**
     * Marks the load as finished and ready, then posts the result to both completion listeners;
     * availableListener was already told in loadVideos.
     */
    final void onSuccess(){
        needReload = false;
        loaded = true;
        loading = false;
        status = 1;

        if(downloadCompleteListener != null){

            // The posted code reads loaded when it runs, not when it was posted, so the listener
            // sees any change made in between.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloadCompleteListener.onResponse(loaded);
                }
            });
        }


        if(secondCompleteListener != null){

            handler.post(new Runnable() {
                @Override
                public void run() {
                    secondCompleteListener.onResponse(loaded);
                }
            });
        }
    }

    /**
     * Posts false to all three listeners but leaves the videos list as it is, so isReady reloads
     * only once the first ad expires or the list is empty.
     */
    final void onFailure(){

        loaded = false;
        loading = false;
        status = -2;

        if(downloadCompleteListener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    downloadCompleteListener.onResponse(loaded);
                }
            });
        }
        if(availableListener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    availableListener.onResponse(loaded);
                }
            });
        }

        if(secondCompleteListener != null){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    secondCompleteListener.onResponse(loaded);
                }
            });
        }
    }

    /**
     * Waits for the videos on behalf of a showVideo that found none ready: starts a load when none
     * runs, and lets AutoShowListener show the video once it is ready.
     */
    final class Downloader {

        /**
         * Installs a new AutoShowListener in place of any earlier one, then starts a load only if
         * none runs; a load already running reports to the new listener when it ends.
         */
        Downloader(Activity activity) {
            secondCompleteListener = new AutoShowListener(VideoAdManager.this, activity);
            if (!loading) {
                videos.clear();
                loadVideos();
            }
        }

        /**
         * The load goes on, so that the video is ready later, but it is not shown when it is.
         */
        void cancel(boolean mayInterrupt) {
            autoShow = false;
        }
    }
}
