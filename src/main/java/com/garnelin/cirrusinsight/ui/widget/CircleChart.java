/*
 * Draws a circular gauge: a light grey full ring, a blue arc that starts at the top and sweeps
 * clockwise for a clamped percentage, and the value as centred text. The setters only store
 * numbers and invalidate, and onDraw works out all geometry from the current size on each pass.
 */
package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc for a percentage and a number in its middle. The arc follows the number
 * until setArcValue gives it its own percentage.
 */
public class CircleChart extends View {

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private int value;
    private int arcValue;
    /**
     * Nothing here clears this flag, so after setArcValue later setValue calls change only the
     * text.
     */
    private boolean arcSet;

    public CircleChart(Context context) {
        this(context, null);
    }

    public CircleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        // Stroke widths and text size are given in dp and scaled by density to pixels.
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(Color.LTGRAY);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
        textPaint.setColor(Color.DKGRAY);
    }

    private int getArcValue() {
        return arcSet ? arcValue : value;
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    /**
     * @param percent the share of the ring the arc covers, 0 to 100
     */
    public void setArcValue(int percent) {
        arcValue = percent;
        arcSet = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The inset is a full stroke width, while half of one would do because the stroke is
        // centred on the oval's edge, so the ring never clips.
        float inset = ringPaint.getStrokeWidth();
        // The shorter side is used, so the chart stays round and sits at the top-left of a view
        // that isn't square.
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawOval(bounds, ringPaint);
        // Clamped to 0..100: 150 draws a full ring and -5 draws no arc, while the text still shows
        // the raw value.
        int percent = Math.max(0, Math.min(100, getArcValue()));
        // -90 degrees is 12 o'clock, so 25 percent sweeps 90 degrees to 3 o'clock.
        canvas.drawArc(bounds, -90, 360f * percent / 100, false, arcPaint);
        // Ascent is negative, so subtracting half of ascent plus descent centres the glyphs on
        // size/2; ascent -15 and descent 4 give a baseline of size/2 + 5.5.
        float baseline = size / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(value), size / 2, baseline, textPaint);
    }
}
