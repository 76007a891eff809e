package ir.pelravik;

import android.media.AudioManager;
import android.view.View;

/**
 * If the video has finished, hides the html view and replays the video from the start.
 * Otherwise toggles the music stream between muted and 70% of the max volume
 * and updates the volume icon.
 */
final class PlaybackClickListener implements View.OnClickListener {

    final VideoQuizController quiz;

    PlaybackClickListener(VideoQuizController quiz) {
        this.quiz = quiz;
    }

    public void onClick(View v) {

        try {
            if (quiz.videoCompleted) {

                quiz.htmlView.setVisibility(View.GONE);
                quiz.videoView.setVisibility(View.VISIBLE);
                quiz.progressBar.setVisibility(View.VISIBLE);

                quiz.updateVolumeIcon();
                quiz.videoView.seekTo(0);
                quiz.videoView.start();

                quiz.handler.removeCallbacks(quiz.progressTicker);
                quiz.handler.removeCallbacks(quiz.seekBarTicker);
                quiz.handler.post(quiz.progressTicker);
                quiz.handler.post(quiz.seekBarTicker);

                quiz.videoCompleted = false;
            } else {
                quiz.currentVolume = quiz.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (quiz.currentVolume == 0) {
                    final double desiredVolume = 0.7 * quiz.maxVolume;
                    quiz.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) desiredVolume, 0);
                } else {
                    quiz.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
                quiz.updateVolumeIcon();
            }
        } catch (Exception ignored) {
        }
    }
}
