/*
 * Paints a scrim drawable over the strips covered by system window insets, on top of the layout's
 * normal drawing. init reads the drawable from the first ScrimInsetsView attribute and installs an
 * insets listener. Each inset dispatch updates a stored Rect, turns drawing on only if a scrim
 * exists, schedules a redraw, reports the Rect to the optional callback and consumes the insets so
 * children do not get them. draw then fills the four strips from that Rect.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.garnelin.cirrusinsight.R;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * A {@link FrameLayout} that allows an implementation to draw a semi-transparent scrim based
 * on the system inset values.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    public interface OnInsetsCallback {
        public void onInsetsChanged(Rect insets);
    }

    private Drawable scrim;
    /**
     * Null until the first insets arrive, which keeps draw from painting anything before then.
     * Afterwards the same Rect is reused and passed to the callback, so a kept reference sees
     * later updates.
     */
    private Rect insets;
    /**
     * Reused for each strip so drawing allocates nothing.
     */
    private Rect scrimBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        TypedArray typedValue = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsView,
                defStyle, 0);
        // If no TypedArray comes back, neither a scrim nor an insets listener is set up, and
        // nothing extra is drawn.
        if (typedValue == null) {
            return;
        }

        scrim = typedValue.getDrawable(0);
        typedValue.recycle();

        // Drawing stays off until insets are applied.
        setWillNotDraw(true);

        ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // Override the local insets reference
                if (ScrimInsetsFrameLayout.this.insets == null) {
                    ScrimInsetsFrameLayout.this.insets = new Rect();
                }

                ScrimInsetsFrameLayout.this.insets.set(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());

                // Don't draw the scrim if it isn't set. Sets the dispatch draw flag accordingly.
                ScrimInsetsFrameLayout.this.setWillNotDraw(scrim == null);

                ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
                if (insetsCallback != null) {
                    insetsCallback.onInsetsChanged(ScrimInsetsFrameLayout.this.insets);
                }

                return insets.consumeSystemWindowInsets();
            }
        });
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null) {
            int sc = canvas.save();

            // Undoing the scroll offset keeps the strips on the visible edges even when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top Scrim Frame
            scrimBounds.set(0, 0, width, insets.top);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Bottom Scrim Frame
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Left Scrim Frame
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            // Right Scrim Frame
            scrimBounds.set(width - insets.right, insets.top, width,
                    height - insets.bottom);
            scrim.setBounds(scrimBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registering this view as the drawable's callback lets it request redraws while
            // attached; it is cleared on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback l) {
        this.insetsCallback = l;
    }
}
