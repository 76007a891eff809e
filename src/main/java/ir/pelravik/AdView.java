/*
 * Builds a fixed-size banner view and keeps its child views in an AdBanner object that holds the
 * banner's context, handler and tasks. Each constructor hands the context to that object and,
 * outside the layout editor, calls setupViews on it. Each attach then rebuilds the view tree into
 * that object's fields. Detaching removes the three tasks it posted to its handler. The listener
 * and disabled fields are static, so every banner shares them, and Dgad sets them.
 */
package ir.pelravik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;

public class AdView extends LinearLayout implements Proguard{

    /**
     * Shared by every banner instance; Dgad.setListener writes it.
     */
    static DgadListener listener = null;
    /**
     * Static, so one Dgad.setDisabled call sets it for all banners at once.
     */
    static boolean disabled = false;
    /**
     * Holds this banner's context, child views, handler and tasks; the methods here only fill in
     * its fields.
     */
    AdBanner    adViewPrivate = new AdBanner(this);

    public AdView(Context context) {
        super(context);
        // The context is assigned before setupViews so the loader already has it.
        adViewPrivate.context = context;
        // isInEditMode is true in the layout editor preview, where setupViews is skipped and only
        // the view tree built on attach is shown.
        if (!isInEditMode())
            adViewPrivate.setupViews();

    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adViewPrivate.context = context;
        if (!isInEditMode())
            adViewPrivate.setupViews();
    }

    /**
     * Suppresses the lint API-level warning raised by the three-argument LinearLayout constructor.
     */
    @SuppressLint("NewApi")
    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        adViewPrivate.context = context;
        if (!isInEditMode())
            adViewPrivate.setupViews();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onAttachedToWindow() {

        super.onAttachedToWindow();
        // A banner attached again drops the views of its last attach before building new ones.
        removeAllViews();
        this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        // The params the parent supplied are changed in place, so the fixed size below replaces
        // whatever the layout asked for.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        DisplayMetrics metrices = this.getContext().getResources().getDisplayMetrics();
        float density = metrices.density;
        // The banner is 320 by 48 dp in pixels; at density 2.0 that is 640 by 96 px, and at 1.5 it
        // is 480 by 72, with the int cast truncating any fraction.
        final int width = (int) (320 * density);
        final int height = (int) (48 * density);
        params.width = width;
        params.height = height;
        setMeasuredDimension(width, height);
        setLayoutParams(params);
        this.setBackgroundColor(Color.parseColor("#AAAAAA"));

        // bannerLayout, a horizontal row, holds waitLayout, contentLayout and bannerImage in that
        // order; contentLayout, a vertical column, holds titleView, textSwitcher and imageView.
        adViewPrivate.bannerLayout = new LinearLayout(adViewPrivate.context);
        adViewPrivate.bannerLayout.setOrientation(HORIZONTAL);
        adViewPrivate.bannerLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        adViewPrivate.contentLayout = new LinearLayout(adViewPrivate.context);
        adViewPrivate.contentLayout.setOrientation(VERTICAL);
        adViewPrivate.contentLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        adViewPrivate.titleView = new AdTextView(adViewPrivate.context);
        adViewPrivate.titleView.setText("ADVERTISE VIEW");
        adViewPrivate.titleView.setTextSize(100);
        adViewPrivate.titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        adViewPrivate.titleView.setSingleLine(true);
        adViewPrivate.titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        adViewPrivate.titleView.setTextColor(0xff000000);
        adViewPrivate.titleView.setPadding(10,2,10,2);
        adViewPrivate.titleView.setEllipsize(null);
        // Height 0 with weight 0.6, against the switcher's 0.4, splits the column 60/40; a 96 px
        // banner gives about 57.6 and 38.4 px.
        adViewPrivate.contentLayout.addView(adViewPrivate.titleView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.6f));

        adViewPrivate.textSwitcher = new TextSwitcher(adViewPrivate.context);
        // The factory comes from the shared object and creates the views the switcher alternates
        // between.
        adViewPrivate.textSwitcher.setFactory(adViewPrivate.viewFactory);
        // The new text fades in over 500 ms. The old text holds for 250 ms and then fades out over
        // 500 ms, so both are on screen until 750 ms.
        Animation in = new AlphaAnimation(0f, 1f);
        in.setInterpolator(new DecelerateInterpolator());
        in.setDuration(500);
        adViewPrivate.textSwitcher.setInAnimation(in);
        Animation out = new AlphaAnimation(1f, 0f);
        out.setInterpolator(new DecelerateInterpolator());
        out.setDuration(500);
        out.setStartOffset(250);
        adViewPrivate.textSwitcher.setOutAnimation(out);
        // The switcher, the wait row, the spinner and both images all start hidden.
        adViewPrivate.textSwitcher.setVisibility(GONE);
        adViewPrivate.textSwitcher.setPadding(10, 0, 0, 0);
        adViewPrivate.contentLayout.addView(adViewPrivate.textSwitcher, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 0.4f));

        adViewPrivate.waitLayout = new LinearLayout(adViewPrivate.context);
        adViewPrivate.waitLayout.setOrientation(HORIZONTAL);
        adViewPrivate.waitLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        adViewPrivate.messageView = new AdTextView(adViewPrivate.context);
        adViewPrivate.messageView.setTextSize(500);
        adViewPrivate.messageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        adViewPrivate.messageView.setSingleLine(true);
        adViewPrivate.messageView.setPadding(10,5, 10,5);
        adViewPrivate.messageView.setTextColor(Color.parseColor("#222222"));
        adViewPrivate.messageView.setEllipsize(null);
        LinearLayout.LayoutParams linlp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        adViewPrivate.messageView.setLayoutParams(linlp);
        adViewPrivate.waitLayout.addView(adViewPrivate.messageView);
        // A small indeterminate spinner is placed next to the message inside the wait row.
        adViewPrivate.progressBar = new ProgressBar(adViewPrivate.context,null,android.R.attr.progressBarStyleSmall);
        adViewPrivate.progressBar.setVisibility(GONE);
        adViewPrivate.waitLayout.addView(adViewPrivate.progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        adViewPrivate.waitLayout.setVisibility(GONE);
        adViewPrivate.waitLayout.setPadding(5,5,15,5);
        adViewPrivate.bannerLayout.addView(adViewPrivate.waitLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        adViewPrivate.imageView = new ImageView(adViewPrivate.context);
        adViewPrivate.contentLayout.addView(adViewPrivate.imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        adViewPrivate.imageView.setVisibility(GONE);

        // Width 0 with weight 1 lets contentLayout take the width that waitLayout and bannerImage
        // leave over.
        adViewPrivate.bannerLayout.addView(adViewPrivate.contentLayout, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));

        adViewPrivate.bannerImage = new ImageView(adViewPrivate.context);
        adViewPrivate.bannerImage.setVisibility(GONE);
        adViewPrivate.bannerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        adViewPrivate.bannerImage.setPadding(5,2,15,2);
        // The side image is height+16 px wide and the full banner height tall; a 96 px banner
        // gives 112 by 96.
        adViewPrivate.bannerImage.setLayoutParams(new LayoutParams(height+16,height));
        adViewPrivate.bannerLayout.addView(adViewPrivate.bannerImage);

        addView(adViewPrivate.bannerLayout, new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT ));
        // At runtime the whole banner starts hidden. In the editor preview it stays visible,
        // showing the placeholder title on the grey background.
        if(!isInEditMode())
        adViewPrivate.bannerLayout.setVisibility(GONE);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removing the refresh, text-rotation and click tasks keeps them from running after the
        // view is detached. Any exception is swallowed, so detach still finishes.
        try {
            adViewPrivate.handler.removeCallbacks(adViewPrivate.refreshTask);
            adViewPrivate.handler.removeCallbacks(adViewPrivate.textRotator);
            adViewPrivate.handler.removeCallbacks(adViewPrivate.clickTask);
        } catch (Exception e) {
        }
    }
}
