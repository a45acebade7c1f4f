package com.garnelin.cirrusinsight.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.garnelin.cirrusinsight.R;

/**
 * The suffix is drawn right-aligned after the ellipsized main text; all of this is built once per
 * suffix and text in onMeasure.
 */
@Deprecated
/**
 * A basic TextView with text ellipsizing that will append a suffix to the text if space permits. A
 * suffix is a string that will appear to the right of the main text content and right-aligned in
 * the view.
 */
public class SuffixTextView extends TextView {
    private static final String TAG = SuffixTextView.class.getSimpleName();

    // The spannable string that will be the final string displayed in the view with appropriate
    // styling applied.
    private SpannableStringBuilder suffixBuilder = new SpannableStringBuilder();
    /**
     * The text as last passed in from outside, before ellipsizing and suffixing. getText returns
     * it, and onMeasure rebuilds the display from it.
     */
    private CharSequence originalText;
    private CharSequence suffix;
    /**
     * Stays null when the attribute is absent or white, so no color span is applied. A white
     * suffix color from XML therefore leaves the suffix in the text's own color.
     */
    private ForegroundColorSpan suffixColor;

    // Extra horizontal space reserved next to the suffix.
    private float suffixPadding;
    // Whether the suffix has been laid out during the measure pass. Reset when a new suffix or text
    // is set.
    private boolean suffixLaidOut = false;
    private StyleSpan suffixStyle;
    /**
     * Only recorded through setTypeface. Until a typeface is set there, onMeasure never builds the
     * suffix.
     */
    private Typeface typeface;

    public SuffixTextView(Context context) {
        this(context, null, 0);
    }

    public SuffixTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuffixTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attribute indices must match R.styleable.SuffixTextView: 0 suffix, 1 color, 2
        // padding, 3 style.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SuffixTextView, 0, 0);
        try {
            this.suffix = a.getString(0);
            // Padding defaults to 16dp, for example 32px at a density of 2.0.
            this.suffixPadding = a.getDimension(2, dpToPx(16));
            int suffixColor = a.getColor(1, Color.WHITE);
            int suffixStyle = a.getInt(3, 0);

            if(suffixColor != Color.WHITE) {
                this.suffixColor = new ForegroundColorSpan(suffixColor);
            }
            int textStyle;
            // Maps the attribute values 0..3 to Typeface constants. Any other value is passed
            // through unchanged as the style.
            switch(suffixStyle) {
                case 0:
                    textStyle = Typeface.NORMAL;
                    break;
                case 1:
                    textStyle = Typeface.BOLD;
                    break;
                case 2:
                    textStyle = Typeface.ITALIC;
                    break;
                case 3:
                    textStyle = Typeface.BOLD_ITALIC;
                    break;
                default:
                    textStyle = suffixStyle;
            }

            this.suffixStyle = new StyleSpan(textStyle);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }
    }

    /**
     * Converts density-independent pixels to pixels, for example 16dp at density 3.0 gives 48px.
     */
    private float dpToPx(int dp) {
        Resources r = getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public CharSequence getSuffix() {
        return suffix;
    }

    public float getSuffixPadding() {
        return suffixPadding;
    }

    /*
        Override getText to give access to the currently set, non-ellipsized text
     */
    @Override
    public CharSequence getText() {
        return originalText == null ? super.getText() : originalText;
    }

    /**
     * Runs once per suffix and text. suffixLaidOut is set before the setText calls below, so those
     * calls don't overwrite originalText with the suffixed text.
     */
    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Do nothing if the suffix has already been laid out or there is no typeface set
        if(suffixLaidOut || typeface == null) {
            return;
        }
        suffixLaidOut = true;

        CharSequence measuredText = originalText;
        TextPaint paint = getPaint();
        float suffixActualWidth = 0;
        if(suffix != null) {
            // The suffix's actual width is its desired width along with horizontal padding
            suffixActualWidth = Layout.getDesiredWidth(suffix, paint) + suffixPadding;
        }

        // For example, measured width 400 without padding and a suffix 80 wide with 16 padding
        // leave 304px for the main text. The view's own padding is not drawn on.
        float availableWidth = getMeasuredWidth() - getCompoundPaddingLeft()
                - getCompoundPaddingRight() - suffixActualWidth;
        measuredText = TextUtils.ellipsize(measuredText, paint,
                availableWidth, TextUtils.TruncateAt.END);
        suffixBuilder.clear();
        suffixBuilder.append(measuredText);
        // The whole main text takes the style of the current typeface.
        StyleSpan style = new StyleSpan(typeface.getStyle());
        suffixBuilder.setSpan(style, 0, suffixBuilder.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        // Don't bother adding anything else if there is no suffix
        if(suffix == null) {
            setText(suffixBuilder);
            return;
        }

        // Record length and desired width of the text without the suffix applied.
        int ellipsizedLength = suffixBuilder.length();
        // Target width for the padded result, for example main text 250 plus suffix 96 gives 346.
        float ellipsizedWidth = Layout.getDesiredWidth(suffixBuilder, paint) + suffixActualWidth;

        // Append the suffix, separated by a space from any main text.
        if(measuredText.length() > 0) {
            suffixBuilder.append(" ");
        }
        suffixBuilder.append(suffix);

        // Set the suffix's styles
        if(suffixColor != null) {
            // The span covers only the last suffix.length() characters, so it must be set after
            // appending. Spaces later inserted at ellipsizedLength lie before the span and only
            // shift it.
            suffixBuilder.setSpan(suffixColor, suffixBuilder.length() - suffix.length(),
                    suffixBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        suffixBuilder.setSpan(suffixStyle, suffixBuilder.length() - suffix.length(),
                suffixBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if(measuredText.length() == 0) {
            // There is no main text, so the suffix needs no spacing.
            setText(suffixBuilder);
            return;
        }

        // Otherwise, space the suffix out so it's right-aligned.
        while(Layout.getDesiredWidth(suffixBuilder, paint) < ellipsizedWidth) {
            // Keep adding spaces before the suffix until the whole text is as wide as the
            // ellipsized text plus the width reserved for the suffix.
            suffixBuilder.insert(ellipsizedLength, " ");
        }
        // The loop leaves one space too many; remove it.
        suffixBuilder.delete(ellipsizedLength, ellipsizedLength + 1);
        // suffixLaidOut is true here, so originalText keeps the unsuffixed text.
        setText(suffixBuilder);
    }

    /**
     * Does not request a layout itself; the new suffix is built on the next measure pass.
     */
    public void setSuffix(CharSequence suffix) {
        this.suffix = suffix;
        // Force a re-layout with the newly set suffix
        suffixLaidOut = false;
    }

    /**
     * Used only when the suffix is next built, which needs setSuffix to reset suffixLaidOut.
     */
    public void setSuffixPadding(float suffixPadding) {
        this.suffixPadding = suffixPadding;
    }

    /**
     * Null becomes "". While suffixLaidOut is true, text equal to the built text is shown but not
     * recorded as originalText.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if(text == null) {
            text = "";
        }

        /* Only change the original text if it's an incoming text and not the text set by this
           SuffixTextView (the built text, which TextView may also set again) */
        if(!suffixLaidOut || !TextUtils.equals(text, suffixBuilder)) {
            originalText = text;
            // Force a re-layout that builds the suffix again for the new text
            suffixLaidOut = false;
            requestLayout();
        }
        super.setText(text, type);
    }

    /**
     * Recording the typeface enables suffix layout in onMeasure.
     */
    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        this.typeface = tf;
    }
}
