package ir.pelravik;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that fills the area given to it instead of keeping the video's aspect ratio.
 *
 * @see #onMeasure(int, int)
 */
public final class MeasuredVideoView extends VideoView {

    public MeasuredVideoView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public MeasuredVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public MeasuredVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMQS, int heightMQS) {
        setMeasuredDimension(getDefaultSize(0, widthMQS), getDefaultSize(0, heightMQS));
    }
}
