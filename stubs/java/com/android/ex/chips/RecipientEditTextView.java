// Stand-in for the AOSP chips library's RecipientEditTextView (com.android.ex.chips), which no
// registry serves. Typed or appended addresses become recipient chips: when a comma or semicolon
// is typed, a suggestion is picked, the editor action runs, the view loses focus or text is
// appended, the text after the last chip is parsed with the RFC 822 tokenizer and each address
// is rewritten as "Name <address>, " under a RecipientChip span.
package com.android.ex.chips;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class RecipientEditTextView extends MultiAutoCompleteTextView {

    private final float chipHeight;
    private boolean committing;

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        chipHeight = 32 * context.getResources().getDisplayMetrics().density;
        addTextChangedListener(new TextWatcher() {
            private boolean separatorTyped;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                char last = count > 0 ? s.charAt(start + count - 1) : 0;
                separatorTyped = last == ',' || last == ';';
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (separatorTyped) {
                    separatorTyped = false;
                    commitChips(false);
                }
            }
        });
    }

    /** The height of a chip in pixels. */
    public float getChipHeight() {
        return chipHeight;
    }

    @Override
    public void append(CharSequence text, int start, int end) {
        super.append(text, start, end);
        commitChips(true);
    }

    @Override
    protected void replaceText(CharSequence text) {
        super.replaceText(text);
        commitChips(true);
    }

    @Override
    public void onEditorAction(int actionCode) {
        commitChips(true);
        super.onEditorAction(actionCode);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) {
            commitChips(true);
        }
    }

    /**
     * Turns the addresses after the last chip into chips: all of them when all is true, else
     * those before the last separator (the text after it is still being typed).
     */
    private void commitChips(boolean all) {
        Editable text = getText();
        if (committing || text == null) {
            return;
        }
        int start = 0;
        for (RecipientChip chip : text.getSpans(0, text.length(), RecipientChip.class)) {
            start = Math.max(start, text.getSpanEnd(chip));
        }
        int end = text.length();
        if (!all) {
            while (end > start && text.charAt(end - 1) != ',' && text.charAt(end - 1) != ';') {
                end--;
            }
        }
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text.subSequence(start, end));
        if (tokens.length == 0) {
            return;
        }
        // each chip is followed by ", "; the text from the last chip's end is written anew
        SpannableStringBuilder chips = new SpannableStringBuilder(start > 0 ? ", " : "");
        for (Rfc822Token token : tokens) {
            if (token.getAddress() == null || token.getAddress().isEmpty()) {
                continue;
            }
            int chipStart = chips.length();
            chips.append(token.toString());
            chips.setSpan(new RecipientChip(token), chipStart, chips.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            chips.append(", ");
        }
        committing = true;
        try {
            text.replace(start, end, chips);
            setSelection(text.length());
        } finally {
            committing = false;
        }
    }

    /** A recipient shown as a rounded chip with its name (or address when it has no name). */
    public static class RecipientChip extends ReplacementSpan {
        private final Rfc822Token token;

        RecipientChip(Rfc822Token token) {
            this.token = token;
        }

        public Rfc822Token getToken() {
            return token;
        }

        private String label() {
            String name = token.getName();
            return name != null && !name.isEmpty() ? name : token.getAddress();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return (int) Math.ceil(paint.measureText(label()) + paint.getTextSize());
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
            int color = paint.getColor();
            float pad = paint.getTextSize() / 2;
            paint.setColor(0xFFE0E0E0);
            canvas.drawRoundRect(new RectF(x, top, x + getSize(paint, text, start, end, null), bottom),
                    pad, pad, paint);
            paint.setColor(color);
            canvas.drawText(label(), x + pad, y, paint);
        }
    }
}
