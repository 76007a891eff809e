/*
 * Full-screen activity that plays the prepared video ad, or shows a quiz for a poll, and returns a
 * DGAD_RESULT code to the caller. onCreate reads the path and poll extras and fills a
 * VideoQuizController, which holds the screen's views, flags and tasks. For a poll the controller
 * builds the layout. Otherwise onCreate builds the player: video view, hidden slide WebView,
 * progress ring, hidden close button and volume icon. It then posts a VideoSourceTask to start
 * playback. The key, back and focus handlers read and change the same controller, pausing and
 * resuming the video and reposting progressTicker.
 */
package ir.pelravik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class VideoActivity extends Activity implements Proguard  {

    /**
     * Shared with every listener and task class here, so all of them read and change the same
     * state.
     */
    VideoQuizController videoActivityH;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, which runs at the end of
        // onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        videoActivityH = new VideoQuizController(this);
        // Both extras are put in by Dgad.showVideo; a poll locks the screen to portrait and a
        // plain video to landscape.
        videoActivityH.isPoll = videoActivityH.activity.getIntent().getExtras().getBoolean("poll");
        if(videoActivityH.isPoll)
            videoActivityH.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            videoActivityH.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        videoActivityH.questionIndex = 0;
        videoActivityH.started = false;
        videoActivityH.adManager=AdState.videoManager;
        String path= videoActivityH.activity.getIntent().getExtras().getString("path");
        // Finishes at once with DGAD_RESULT_FAILED when the path is empty or the shared manager is
        // missing or not ready.
        if(path == null || path.equals("") || videoActivityH.adManager == null || !videoActivityH.adManager.isReady() ){
            videoActivityH.resultCode = Dgad.DGAD_RESULT_FAILED;
            videoActivityH.finishWithResult();
            return;
        }
        // Assumes videos has at least one entry; only the first ad is used.
        videoActivityH.currentAd = videoActivityH.adManager.videos.get(0);
        videoActivityH.adLoader = new AdLoader(videoActivityH.activity);
        videoActivityH.rootLayout = new RelativeLayout(videoActivityH.activity);
        videoActivityH.rootLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        videoActivityH.rootLayout.setBackgroundColor(0);
        videoActivityH.rootLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        videoActivityH.closeButton = new ImageView(videoActivityH.activity);
        videoActivityH.closeButton.setVisibility(View.GONE);



        // A poll builds its own layout and never creates the video view, which is why later video
        // calls are guarded by !isPoll.
        if(videoActivityH.isPoll){
            videoActivityH.buildLayout();

        }else{
            videoActivityH.videoView = new MeasuredVideoView(videoActivityH.activity);
            videoActivityH.videoView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            videoActivityH.rootLayout.addView(videoActivityH.videoView);

            // The slide WebView starts hidden and takes no focus, so it doesn't take key events
            // from the activity.
            videoActivityH.htmlView = new WebView(videoActivityH.activity);
            videoActivityH.htmlView.getSettings().setLoadWithOverviewMode(true);
            videoActivityH.htmlView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            videoActivityH.htmlView.setFocusable(false);
            videoActivityH.htmlView.setFocusableInTouchMode(false);
            videoActivityH.htmlView.setInitialScale(100);
            videoActivityH.htmlView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            videoActivityH.htmlView.setScrollbarFadingEnabled(false);
            videoActivityH.htmlView.setBackgroundColor(0);
            videoActivityH.htmlView.setVerticalScrollBarEnabled(false);
            videoActivityH.htmlView.setHorizontalScrollBarEnabled(false);
            videoActivityH.htmlView.getSettings().setUseWideViewPort(false);
            String reSizedImage = "<meta name='viewport' content='user-scalable=no'/><body style='align:center;margin:0;padding:0;'><img width=100% heigth=100% src=\"file://"+ videoActivityH.adManager.slidePath+"\">";
            videoActivityH.htmlView.loadDataWithBaseURL("", reSizedImage, "text/html", "utf-8", "");
            videoActivityH.htmlView.setVisibility(View.GONE);
            videoActivityH.htmlView.setOnTouchListener(new ReleaseClickTouchListener(videoActivityH));

            videoActivityH. htmlView.setOnClickListener(new StoreClickListener(videoActivityH));
            videoActivityH.rootLayout.addView(videoActivityH.htmlView);
            videoActivityH.progressBar = new CircleProgressView(videoActivityH.activity);
            // The ring is 13% of the screen size value; with 1080 that gives 140 px, 14 px
            // strokes, a 112 px close button, an 84 px volume icon and 14 px margins.
            int baseSize = (int) (AdUtils.getScreenSize(videoActivityH.activity) *0.13f);
            RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(baseSize, baseSize);

            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            videoActivityH.progressBar.setLayoutParams(lp);

            videoActivityH.progressBar.setFinishedStrokeWidth(baseSize / 10);
            videoActivityH.progressBar.setUnfinishedStrokeWidth(baseSize / 10);
            videoActivityH.progressBar.setFinishedStrokeColor(0xffcccccc);
            videoActivityH.progressBar.setUnfinishedStrokeColor(0x0);
            videoActivityH.progressBar.setTextColor(0xffcccccc);
            videoActivityH.rootLayout.addView(videoActivityH.progressBar);
            int m=(int)(baseSize*0.1);
            RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams((int)(baseSize*0.8),(int)(baseSize*0.8));
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rlp.setMargins(0,m,m,0);
            videoActivityH.closeButton.setLayoutParams(rlp);
            videoActivityH.closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
            // The close image is decoded from a file; a null bitmap leaves the button blank but
            // still clickable.
            Bitmap myBitmap2 = BitmapFactory.decodeFile(AdUtils.getFilePath(videoActivityH.activity,"clbn"));
            videoActivityH.closeButton.setImageBitmap(myBitmap2);
            videoActivityH.closeButton.setVisibility(View.GONE);
            videoActivityH.closeButton.setOnClickListener(new ContinueClickListener(videoActivityH));
            videoActivityH.rootLayout.addView(videoActivityH.closeButton);

            // Keeps the AudioManager and the music stream's maximum in the controller next to the
            // volume icon.
            videoActivityH.audioManager = (AudioManager)videoActivityH.activity. getSystemService(Context.AUDIO_SERVICE);
            videoActivityH.maxVolume = videoActivityH.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            videoActivityH.volumeIcon = new ImageView(videoActivityH.activity);
            rlp= new RelativeLayout.LayoutParams((int)(baseSize*0.6),(int)(baseSize*0.6));
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            rlp.setMargins(m,m,0,0);
            videoActivityH.volumeIcon.setLayoutParams(rlp);
            videoActivityH. volumeIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            videoActivityH. volumeIcon.setOnClickListener(new PlaybackClickListener(videoActivityH));
            // Sets the icon's image before it is added to the layout.
            videoActivityH. updateVolumeIcon();
            videoActivityH.rootLayout.addView(videoActivityH.volumeIcon);
        }

        videoActivityH. activity.setContentView(videoActivityH.rootLayout);

        if(!videoActivityH.isPoll) {
            try {
                // Posting defers setting the video source to the handler's queue. Only an
                // exception thrown by the post itself is caught here and ends with FAILED.
                videoActivityH.handler.post(new VideoSourceTask(videoActivityH, path));
            } catch (Exception e) {
                videoActivityH.resultCode = Dgad.DGAD_RESULT_FAILED;
                videoActivityH.finishWithResult();
            }
        }

    }

    /**
     * Volume keys refresh the icon after the system has changed the volume. Returning true
     * consumes only the key-up event.
     */
    @Override  public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_VOLUME_UP||keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) {
            videoActivityH.updateVolumeIcon();
            return true;
        }
        return super.onKeyUp(keyCode,event);
    }

    @Override
    public void onBackPressed() {
        // The checks run in order: completed keeps its result, and a visible close button closes
        // with OK. Only a cancelable video or a poll then asks for confirmation; otherwise back is
        // ignored.
        if(videoActivityH.videoCompleted) {
            videoActivityH.finishWithResult();
            return;
        }
        if(videoActivityH.closeButton.getVisibility()== View.VISIBLE) {
            videoActivityH.resultCode= Dgad.DGAD_RESULT_OK;
            videoActivityH.onVideoFinished();
            return;
        }

        // The Persian message comes from the manager; the buttons read yes and no.
        if (videoActivityH.adManager.cancelable||videoActivityH.isPoll) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(VideoActivity.this);
            dialog.setMessage(videoActivityH.adManager.exitMessage);
            dialog.setPositiveButton("بله",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The close button may have appeared while the dialog was open, so yes
                            // ends with OK in that case and with USER_CANCEL otherwise.
                            if(videoActivityH.closeButton.getVisibility()== View.VISIBLE) {
                                videoActivityH.resultCode= Dgad.DGAD_RESULT_OK;
                                videoActivityH.onVideoFinished();
                                return;
                            }
                            videoActivityH.resultCode= Dgad.DGAD_RESULT_USER_CANCEL;
                            videoActivityH. finishWithResult();

                        }
                    });

            dialog.setNegativeButton("خیر",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Removing any queued progressTicker before posting it again keeps a
                            // single ticker running after the video resumes.
                            dialog.cancel();
                            try {

                                if (!videoActivityH.isPoll) {

                                    videoActivityH.videoView.start();
                                    videoActivityH.handler.removeCallbacks(videoActivityH.progressTicker);
                                    videoActivityH.handler.post(videoActivityH.progressTicker);

                                }

                            } catch (Exception e) {
                            }
                        }
                    });

            dialog.show();
            // The video is paused only after the dialog is shown, and the no button starts it
            // again.
            if(!videoActivityH.isPoll)
                videoActivityH. videoView.pause();
        }
    }



    /**
     * Records whether the video was playing when focus was lost and resumes only in that case.
     * After the back dialog's own pause the flag is false, so closing that dialog leaves resuming
     * to its no button. Exceptions are swallowed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        boolean isLostFocus=!hasFocus;
        try {
            if(!videoActivityH.isPoll) {
                if(isLostFocus) {
                    videoActivityH.pausedByFocusLoss = videoActivityH.videoView.isPlaying();
                    videoActivityH.videoView.pause();
                }
                else {
                    if(videoActivityH.pausedByFocusLoss) {
                        videoActivityH.videoView.start();
                        videoActivityH.handler.removeCallbacks(videoActivityH.progressTicker);
                        videoActivityH.handler.post(videoActivityH.progressTicker);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

}
