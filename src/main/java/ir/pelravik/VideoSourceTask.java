/*
 * Loads a file path into the controller's video view and wires its player callbacks. On
 * preparation it starts playback, fills the duration fields and posts the tickers and the start
 * request; an error only sets playbackError, and completion turns that flag into a failed or OK
 * result before calling onVideoFinished.
 */
package ir.pelravik;

import android.media.MediaPlayer;
import android.view.View;

/**
 * Sets the video path on {@link VideoQuizController#videoView} and attaches
 * its error, completion and prepared listeners.
 */
final class VideoSourceTask implements Runnable {

    final VideoQuizController quiz;
    final String path;

    VideoSourceTask(VideoQuizController quiz, String path) {
        this.quiz = quiz;
        this.path = path;
    }

    @Override
    public void run() {

        // Reset before the new path is set, so an error from an earlier source does not mark this
        // one failed.
        quiz.playbackError = false;
        quiz.videoView.setVideoPath(path);
        final VideoQuizController controller = this.quiz;
        quiz.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                controller.playbackError = true;
                // Returning false leaves the error to VideoView's own handling; the flag is what
                // the completion listener checks.
                return false;
            }
        });
        quiz.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (controller.playbackError) {
                    controller.resultCode = Dgad.DGAD_RESULT_FAILED;
                    controller.watchedSeconds = 0;
                } else {
                    controller.resultCode = Dgad.DGAD_RESULT_OK;
                    // A normal completion credits the full length, e.g. 30 for a 30500 ms video,
                    // whatever progressTicker recorded.
                    controller.watchedSeconds = controller.totalSeconds;
                }
                controller.onVideoFinished();
            }
        });
        quiz.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                try {
                    controller.videoView.start();
                    controller.adManager.needReload = true;

                    // set time here
                    controller.durationMs = controller.videoView.getDuration();
                    controller.totalSeconds = controller.durationMs / 1000;
                    controller.progressBar.setMax(controller.durationMs);
                    controller.progressBar.setVisibility(View.VISIBLE);
                    // The close button is delayed only when cancelable lies strictly between 0 and
                    // totalSeconds, e.g. 5 on a 30 s video; a value of 0 or 40 leaves
                    // overlayPending false.
                    controller.overlayPending = controller.currentAd.cancelable > 0 && controller.currentAd.cancelable < controller.totalSeconds;
                    controller.handler.post(controller.progressTicker);
                    controller.handler.post(controller.seekBarTicker);
                    controller.handler.post(controller.sendStartRequest);
                } catch (Exception ignored) {
                    controller.resultCode = Dgad.DGAD_RESULT_FAILED;
                    controller.finishWithResult();
                }
            }
        });
    }
}
