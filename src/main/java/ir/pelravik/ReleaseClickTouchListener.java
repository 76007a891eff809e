package ir.pelravik;

import android.view.MotionEvent;
import android.view.View;

/**
 * Performs a click when the touch is released and does not consume the event.
 */
final class ReleaseClickTouchListener implements View.OnTouchListener {

    final VideoQuizController quiz;

    ReleaseClickTouchListener(VideoQuizController quiz) {
        this.quiz = quiz;
    }

    public boolean onTouch(View v, MotionEvent m) {
        switch (m.getAction()) {
            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
        }
        return false;
    }
}
