/*
 * Static entry points for the host app. Each call forwards to a manager held in AdState, covering
 * full-screen ads, video and audio, or sets a static listener field. initVideo and initAudio
 * create the shared video and audio managers on the first call. The other video and audio methods
 * run AdUtils.checkVideo or checkAudio first and then use that manager. showVideo either starts
 * VideoActivity for a result or, while the file isn't ready, shows the manager's wait dialog;
 * showAudio plays inline over the activity. The AdState flags videoShowing and audioPlaying keep a
 * video ad and an audio ad from running together.
 */
package ir.pelravik;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Dgad implements Proguard {

    public final static int DGAD_VERSION = 5;

    /**
     * showVideo passes this request code to startActivityForResult. The result codes below are
     * what VideoActivity sets and what the video and audio result listeners receive.
     */
    public static int DGAD_REQUEST_CODE = 28;
    public static int DGAD_RESULT_OK = 1;
    public static int DGAD_RESULT_USER_CANCEL = -1;
    public static int DGAD_RESULT_FAILED = -2;

    public static void setListener(DgadListener dgadListener) {
        AdView.listener = dgadListener;
    }

    public static void setDisabled(boolean disabled){
        AdView.disabled = disabled;
    }

    /**
     * فعالسازی حالت تستی
     */

    public static void setTest(boolean isTest) {
        AdState.testMode = isTest;
    }

    /**
     * Returns the same number as DGAD_VERSION, but as a string.
     */
    public static String getVersion() {
        return "5";
    }

    /**
     * Asks showAd for type 1; showFullAd(Activity) uses 2 and showRandomPopup uses 3.
     */
    public static void showAppWall(Activity activity) {
        AdUtils.checkAds(activity);
        AdState.fullAdManager.showAd(activity,1);
    }

    public static void loadFullAd(Activity activity,boolean autoShow,boolean downloadOnWifiOnly,
                                  OnFullAdLoadResultListener onFullAdShowListener ) {
        AdUtils.checkAds(activity);
        // Passes false where showFullAd passes true, and a new ImageView instead of one from the
        // caller; the two calls use different argument lists.
        AdState.fullAdManager.showFullAd(activity, false, new ImageView(activity), autoShow, onFullAdShowListener,downloadOnWifiOnly);
    }

    public static void showFullAd(Activity activity) {
        AdUtils.checkAds(activity);
        AdState.fullAdManager.showAd(activity,2);
    }

    public static void showFullAd(Activity activity, boolean downloadOnWifiOnly, ImageView imageView, boolean isMainContainerView) {
        AdUtils.checkAds(activity);
        AdState.fullAdManager.showFullAd(activity,true, imageView,downloadOnWifiOnly,null,isMainContainerView);
    }

    public static void showRandomPopup(Activity activity) {
        AdUtils.checkAds(activity);
        AdState.fullAdManager.showAd(activity,3);

    }

    /**
     * The manager is created once. Later calls keep it, even with a different token, and only call
     * isReady on it.
     */
    public static void initVideo(Activity activity, String token) {
        if (AdState.videoManager == null) {
            AdState.videoManager = new VideoAdManager(activity, token);
        }else{
            AdState.videoManager.isReady();
        }
    }

    public static void initVideo(Activity activity) {
        if (AdState.videoManager == null) {
            AdState.videoManager = new VideoAdManager(activity);
        }else{
            AdState.videoManager.isReady();
        }
    }

    /**
     * Like every video method below, this runs checkVideo before reading AdState.videoManager.
     */
    public static boolean isReadyVideoToShow(Activity activity) {
        AdUtils.checkVideo(activity);
        return AdState.videoManager.isReady();
    }

    public static void showVideo(Activity activity) {
        AdUtils.checkVideo(activity);
        VideoAdManager videoManager=AdState.videoManager;

        try {
            // A missing or empty path counts as not ready, even when isReady returns true.
            if(!videoManager.isReady() || videoManager.videoPath == null || videoManager.videoPath.equals("")) {
                // A dialog already on screen means a wait is in progress, so a repeated call does
                // nothing.
                if (videoManager.progressDialog.isShowing())
                    return;
                // autoShow stays set while waiting. It is cleared when the dialog is cancelled or
                // when the activity is launched.
                videoManager.autoShow = true;
                videoManager.downloader= videoManager.new Downloader(activity);
                videoManager.progressDialog.setMessage("لطفا کمی صبر کنید");
                videoManager.progressDialog.setCanceledOnTouchOutside(false);
                // On cancel, status 0 cancels the running download and status -2 reports
                // DGAD_RESULT_FAILED to the result listener. Any other status only clears
                // autoShow.
                videoManager.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        switch (videoManager.status){
                            case 0:
                                videoManager.downloader.cancel(true);
                                break;

                            case -2:
                                if (videoManager.resultListener != null)
                                    videoManager.resultListener.onResult(DGAD_RESULT_FAILED);
                                break;
                            default:
                                break;
                        }
                        videoManager.autoShow = false;
                    }
                });
                videoManager.progressDialog.show();

                return;
            }
            // Only one video or audio ad may run. videoShowing is set before the activity starts,
            // so a second tap returns here.
            if (AdState.videoShowing || AdState.audioPlaying)
                return;
            AdState.videoShowing = true;
            Intent intent = new Intent(activity, VideoActivity.class);
            // The poll extra makes VideoActivity choose between the portrait quiz layout and the
            // landscape player.
            intent.putExtra("path", videoManager.videoPath);
            intent.putExtra("poll", videoManager.newFormat);
            videoManager.autoShow = false;
            activity.startActivityForResult(intent, DGAD_REQUEST_CODE);
        } catch (Exception e) {
        }
    }

    public static void setOnVideoResultListener(Activity activity, OnVideoResultListener receiver) {
        AdUtils.checkVideo(activity);
        AdState.videoManager.resultListener = receiver;
    }

    /**
     * If the file is already ready, the listener is called at once with true and is not stored.
     * Otherwise it is stored and replaces any earlier one.
     */
    public static void setOnVideoDownloadCompleteListener(Activity activity, OnVideoDownloadCompleteListener downListener) {
        AdUtils.checkVideo(activity);
        if (AdState.videoManager.isReady())
            downListener.onResponse(true);
        else
            AdState.videoManager.downloadCompleteListener = downListener;
    }

    public static void setOnAvailableVideoListener(Activity activity, OnAvailableVideoListener listener) {
        AdUtils.checkVideo(activity);
        if (AdState.videoManager.isReady())
            listener.onResponse(true);
        else
            AdState.videoManager.availableListener = listener;
    }

    /**
     * With a message, that text is what VideoActivity later shows in its back-press confirmation.
     */
    public static void cancelableVideo(Activity activity, boolean isCancelable, String message) {
        AdUtils.checkVideo(activity);
        AdState.videoManager.configure(isCancelable,message);
    }

    /**
     * Sets cancelability with a null message.
     */
    public static void cancelableVideo(Activity activity, boolean isCancelable) {
        AdUtils.checkVideo(activity);
        AdState.videoManager.configure(isCancelable,null);
    }

    /**
     * Same create-once rule as initVideo: later calls keep the existing manager and only call
     * isReady.
     */
    public static void initAudio(Activity activity, String token) {
        if (AdState.audioManager == null) {
            AdState.audioManager = new AudioAdManager(activity, token);
        }else{
            AdState.audioManager.isReady();
        }
    }

    public static void initAudio(Activity activity) {
        if (AdState.audioManager == null) {
            AdState.audioManager = new AudioAdManager(activity);
        } else {
            AdState.audioManager.isReady();
        }
    }

    public static boolean isReadyAudioToShow(Activity activity) {
        AdUtils.checkAudio(activity);
        return AdState.audioManager.isReady();
    }

    public static void showAudio(Activity activity) {
        AdUtils.checkAudio(activity);
        AudioAdManager am=AdState.audioManager;
        try {
            // Same readiness test as showVideo. When it fails, the call is stored as an
            // AudioPlayAction instead of being played.
            if (am.isReady() && am.audioPath != null && !am.audioPath.equals("")) {
                am.waiting = false;
                am.playing = true;
                AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                int maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Below 20% of the music stream's maximum, warnLowVolume is called instead of
                // playing; with a maximum of 15 the threshold is 3.0, so volume 2 warns and volume
                // 3 plays.
                if (currentVolume < maxVolume * 0.2) {
                    am.warnLowVolume();
                } else {
                    // Refuses to start while another audio or video ad is running; the flag set
                    // next blocks any later call.
                    if (AdState.audioPlaying || AdState.videoShowing)
                        return;
                    AdState.audioPlaying = true;
                    // The corner ring and its stop button are built only while viewsCreated is
                    // false.
                    if (!am.viewsCreated) {
                        // The ring side is 10% of the screen size value; with 1080 that gives a
                        // 108 px ring, 10 px strokes, a 64 px icon and 18 px margins.
                        int baseSize = (int) (AdUtils.getScreenSize(activity) * 0.1);
                        am.progressContainer = new RelativeLayout(activity);
                        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(baseSize, baseSize);
                        am.progressContainer.setLayoutParams(flp);
                        am.progressView = new CircleProgressView(activity);
                        am.progressView.setLayoutParams(flp);
                        am.progressView.setFinishedStrokeWidth(baseSize / 10);
                        am.progressView.setUnfinishedStrokeWidth(baseSize / 10);
                        am.progressView.setFinishedStrokeColor(0xffcccccc);
                        am.progressView.setUnfinishedStrokeColor(0x0);
                        am.progressView.hideText = true;
                        am.progressView.setText(null);
                        am.progressContainer.addView(am.progressView);
                        ImageView imageView = new ImageView(activity);
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) (baseSize * 0.6), (int) (baseSize * 0.6));
                        rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        rlp.addRule(RelativeLayout.CENTER_VERTICAL);
                        imageView.setLayoutParams(rlp);
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        // The stop icon is decoded from a file; decodeFile returns null when the
                        // file can't be read, which leaves the image empty.
                        Bitmap myBitmap = BitmapFactory.decodeFile(AdUtils.getFilePath(activity, "auclbn"));
                        imageView.setImageBitmap(myBitmap);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping the icon stops playback through the manager.
                                am.stopAudio();
                            }
                        });
                        am.progressContainer.addView(imageView);
                        FrameLayout.LayoutParams layerlp = new FrameLayout.LayoutParams(baseSize, baseSize);
                        layerlp.gravity = Gravity.LEFT | Gravity.BOTTOM;
                        layerlp.leftMargin = baseSize / 6;
                        layerlp.bottomMargin = baseSize / 6;
                        // addContentView lays the ring over the activity's existing content
                        // instead of replacing it.
                        activity.addContentView(am.progressContainer, layerlp);
                    }


                    // A new MediaPlayer is made for each play. The completion handler stops,
                    // resets and releases it, then clears the field.
                    am.stopped = false;
                    am.mediaPlayer = new MediaPlayer();
                    am.mediaPlayer.setDataSource(am.audioPath);
                    // prepare is synchronous. A failure throws into the outer catch, which ends the
                    // ad as failed.
                    am.mediaPlayer.prepare();

                    // The duration is in milliseconds and becomes the ring's maximum before
                    // progressTask is posted.
                    am.duration = am.mediaPlayer.getDuration();

                    if (!am.viewsCreated) {
                        am.progressView.setMax(am.duration);
                        am.handler.post(am.progressTask);
                    }

                    am.mediaPlayer.start();
                    am.handler.post(am.playTask);
                    am.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // A playback error ends the ad as failed. Returning true marks the
                            // error as handled, so MediaPlayer does not then call the completion
                            // listener.
                            am.endAudio(DGAD_RESULT_FAILED);
                            return true;
                        }
                    });
                    // On completion, the player is released, audioPlaying is cleared so another ad
                    // may start, and OK is reported. With supportAutomatedPlay set, playTask is
                    // posted again after 30 seconds.
                    am.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {

                            int targetVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                            if (targetVolume < currentVolume)
                                currentVolume = targetVolume;
                            audio.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                            am.playing = false;
                            am.stopped = true;
                            am.mediaPlayer.stop();
                            am.mediaPlayer.reset();
                            am.mediaPlayer.release();
                            am.mediaPlayer = null;
                            AdState.audioPlaying = false;
                            if (am.resultListener != null)
                                am.resultListener.onResult(DGAD_RESULT_OK);
                            if (!am.supportAutomatedPlay)
                                return;
                            am.handler.postDelayed(am.playTask, 30000);
                        }
                    });
                }

            } else {
                // The pending action keeps the activity, and waiting marks that a play was
                // requested before the file was ready.
                am.waiting = true;
                am.pendingAction = am.new AudioPlayAction(activity);
            }
        } catch (Exception e) {
            // Any exception, including a failed setDataSource or prepare, ends the ad with
            // DGAD_RESULT_FAILED.
            am.endAudio(DGAD_RESULT_FAILED);
        }
    }

    public static void setOnAudioDownloadCompleteListener(Activity activity, OnAudioDownloadCompleteListener downListener) {
        AdUtils.checkAudio(activity);
        if (AdState.audioManager.isReady())
            downListener.onResponse(true);
        else
            AdState.audioManager.downloadCompleteListener = downListener;
    }

    public static void setOnAvailableAudioListener(Activity activity, OnAvailableAudioListener listener) {
        AdUtils.checkAudio(activity);
        if (AdState.audioManager.isReady())
            listener.onResponse(true);
        else
            AdState.audioManager.availableListener = listener;
    }

    public static void setOnAudioResultListener(Activity activity, OnAudioResultListener receiver) {
        AdUtils.checkAudio(activity);
        AdState.audioManager.resultListener = receiver;
    }

    /**
     * Static, so the same popup listener applies to every popup.
     */
    public static void setPopupListener(PopupListener popupListener) {
        AdPopupManager.staticListener = popupListener;
    }
}
