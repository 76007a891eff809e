/*
 * Shrinks a TextView's text one pixel at a time until its estimated lines fit the padded box,
 * using the last size the caller set as the upper bound. Sizing runs again on each resize, each
 * text change and each setTextSize.
 */
package ir.pelravik;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose given text size is an upper bound: the text shrinks until it fits its box.
 */
final class AdTextView extends TextView {

    private float maxTextSize;

    AdTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // The bound is read after super so that it is in pixels; fit sets sizes through super,
        // which leaves this bound alone.
        maxTextSize = getTextSize();
        fit(getWidth(), getHeight());
    }

    int getMaxLine() {
        return getMaxLines();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fit(getWidth(), getHeight());
    }

    /**
     * The largest size up to maxTextSize at which the text's lines fit the width and height.
     */
    private void fit(int width, int height) {
        width -= getPaddingLeft() + getPaddingRight();
        height -= getPaddingTop() + getPaddingBottom();
        if (width <= 0 || height <= 0 || maxTextSize == 0)
            return;
        int lines = Math.max(1, getMaxLines());
        TextPaint paint = new TextPaint(getPaint());
        String text = getText().toString();
        float size = maxTextSize;
        for (; size > 1; size--) {
            paint.setTextSize(size);
            // Lines are estimated as text width over box width, rounded up: 250 px of text in a
            // 100 px box needs 3 lines.
            int needed = (int) Math.ceil(paint.measureText(text) / width);
            if (needed <= lines && Math.max(1, needed) * paint.getFontSpacing() <= height)
                break;
        }
        if (size != getTextSize())
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
