/*
 * Draws a circular progress view. Every setter changes a paint or a value and then calls
 * invalidate. onDraw first paints the whole ring with the unfinished paint. Over it goes the
 * finished arc, starting at the top and covering progress out of max. Last comes the optional
 * centered text.
 */
package ir.pelravik;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring with the progress drawn as an arc over it, and a text in its middle unless hideText.
 */
final class CircleProgressView extends View {

    boolean hideText;

    private int max = 100, progress;
    private String text;
    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CircleProgressView(Context context) {
        super(context);
        finishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0xffffffff);
    }

    void setFinishedStrokeWidth(float width) {
        finishedPaint.setStrokeWidth(width);
        invalidate();
    }

    void setUnfinishedStrokeWidth(float width) {
        unfinishedPaint.setStrokeWidth(width);
        invalidate();
    }

    void setFinishedStrokeColor(int color) {
        finishedPaint.setColor(color);
        invalidate();
    }

    void setUnfinishedStrokeColor(int color) {
        unfinishedPaint.setColor(color);
        invalidate();
    }

    void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    void setText(String text) {
        this.text = text;
        invalidate();
    }

    void setMax(int max) {
        // A max of zero or less is stored as 1, so the sweep division in onDraw never divides by
        // zero.
        this.max = max > 0 ? max : 1;
        invalidate();
    }

    void setProgress(int progress) {
        // Progress is clamped to 0..max. With max 100, setProgress(150) stores 100, a full circle,
        // and setProgress(-5) stores 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rectangle is inset by half the wider stroke so that both strokes stay inside the
        // view. For example, a 10 px stroke in a 100 px view gives a rectangle from 5 to 95.
        float stroke = Math.max(finishedPaint.getStrokeWidth(), unfinishedPaint.getStrokeWidth());
        RectF ring = new RectF(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        canvas.drawArc(ring, 0, 360, false, unfinishedPaint);
        // The -90 degree start puts zero at the top. Multiplying by 360f first keeps the math in
        // float, so progress 25 of max 100 sweeps 90 degrees and does not fall to 0 through
        // integer division.
        canvas.drawArc(ring, -90, 360f * progress / max, false, finishedPaint);
        if (!hideText && text != null) {
            // The text size follows the view at a third of its height. Ascent is negative, so
            // subtracting ascent plus descent from the height centers the glyphs vertically around
            // the middle.
            textPaint.setTextSize(getHeight() / 3f);
            canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
        }
    }
}
