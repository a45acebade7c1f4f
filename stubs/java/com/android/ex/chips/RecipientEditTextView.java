/*
 * Stand-in for com.android.ex.chips.RecipientEditTextView (AOSP frameworks/ex "chips"), which no
 * registry serves: the members the app calls, over a plain MultiAutoCompleteTextView. Addresses
 * stay text ("Name <address>, ") instead of becoming chips.
 */
package com.android.ex.chips;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class RecipientEditTextView extends MultiAutoCompleteTextView {

    public RecipientEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The height of one recipient: a line of text.
     */
    public float getChipHeight() {
        return getLineHeight();
    }
}
