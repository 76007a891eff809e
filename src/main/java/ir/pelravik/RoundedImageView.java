/*
 * Clips drawing to a rounded rectangle the size of the view before ImageView draws. The image
 * therefore gets the corners set by setCornerRadius, and a radius of 0 leaves them square.
 */
package ir.pelravik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An ImageView with rounded corners.
 */
final class RoundedImageView extends ImageView {

    private float cornerRadius;
    private final Path clip = new Path();

    RoundedImageView(Context context) {
        super(context);
    }

    void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on every draw so that it follows the view's current size. The single
        // Path instance is reused instead of allocated each time.
        clip.reset();
        clip.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
