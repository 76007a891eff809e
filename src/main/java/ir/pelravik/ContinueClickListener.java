package ir.pelravik;

import android.view.View;

/**
 * Finishes the quiz when the video has finished, otherwise ends the video with an OK result.
 */
final class ContinueClickListener implements View.OnClickListener {

    final VideoQuizController quiz;

    ContinueClickListener(VideoQuizController quiz) {
        this.quiz = quiz;
    }

    @Override
    public void onClick(View v) {
        if (quiz.videoCompleted) {
            quiz.finishWithResult();
        } else {
            quiz.resultCode = Dgad.DGAD_RESULT_OK;
            quiz.onVideoFinished();
        }
    }
}
